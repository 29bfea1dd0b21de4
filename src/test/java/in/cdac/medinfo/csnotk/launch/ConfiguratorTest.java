/*
 * Checks that importing a tiny RF2 release fills the H2 tables and that a repeated import replaces
 * the content instead of adding to it. A second test checks that a folder under a Full directory
 * is refused before any database is made, and that a file that is not valid UTF-8 stops the
 * import. writeRelease builds the release tree that both tests use.
 */
package in.cdac.medinfo.csnotk.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import in.cdac.medinfo.csnotk.csnolib.exception.FullReleaseDirectoryException;
import in.cdac.medinfo.csnotk.csnolib.service.ImportService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Imports a tiny RF2 release as Configurator and ImportService do.
 * 
 */
public class ConfiguratorTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes two RF2 files under folder/Snapshot/Terminology, two concept rows and one description
	 * row.
	 */
	private Path writeRelease(String folder) throws Exception {
		Path terminology = tmp.getRoot().toPath().resolve(folder).resolve("Snapshot/Terminology");
		Files.createDirectories(terminology);
		Files.write(terminology.resolve("sct2_Concept_Snapshot_INT_20230131.txt"), List.of(
				"id\teffectiveTime\tactive\tmoduleId\tdefinitionStatusId",
				"138875005\t20020131\t1\t900000000000207008\t900000000000074008",
				"404684003\t20020131\t1\t900000000000207008\t900000000000074008"));
		// tableName cuts "sct2_Description_Snapshot-en_INT_20230131" at "Snapshot", drops the
		// trailing underscore and upper-cases it, giving SCT2_DESCRIPTION.
		Files.write(terminology.resolve("sct2_Description_Snapshot-en_INT_20230131.txt"), List.of(
				"id\teffectiveTime\tactive\tmoduleId\tconceptId\tlanguageCode\ttypeId\tterm\tcaseSignificanceId",
				"517038013\t20020131\t1\t900000000000207008\t404684003\ten\t900000000000013009\tClinical finding\t900000000000448009"));
		// Returns the folder that holds Snapshot, so that createDb itself steps down into it.
		return terminology.getParent().getParent();
	}

	@Test
	public void modeZeroImportsTheReleaseOnceIntoSnomedDb() throws Exception {
		// Takes the directory above where the Configurator class is loaded from; the settings file
		// is written under csnoserv there.
		File target = new File(Configurator.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		Path settings = target.toPath().resolve("csnoserv/system.properties");
		Files.createDirectories(settings.getParent());
		Files.write(settings, List.of("data.directory=" + tmp.getRoot() + "/data", "log.directory=" + tmp.getRoot() + "/logs"));
		String release = writeRelease("release").toString();

		Configurator.main(new String[] { "0", release });
		// The second run goes through DROP ALL OBJECTS, so the count stays at 2 rather than 4.
		Configurator.main(new String[] { "0", release });

		try (Connection con = DriverManager.getConnection("jdbc:h2:" + tmp.getRoot() + "/data/snomed")) {
			ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM SCT2_CONCEPT");
			rs.next();
			assertEquals(2, rs.getInt(1));
			rs = con.createStatement().executeQuery("SELECT TERM FROM SCT2_DESCRIPTION WHERE CONCEPTID = '404684003'");
			rs.next();
			assertEquals("Clinical finding", rs.getString(1));
		}
		// Two files per run over two runs, and the log is opened for appending, so there are four
		// lines.
		assertEquals(4, Files.readAllLines(tmp.getRoot().toPath().resolve("logs/import.log")).size());
	}

	@Test
	public void fullReleaseIsRefusedAndABrokenFileFailsTheImport() throws Exception {
		ImportService importService = new ImportService();
		importService.init(tmp.getRoot() + "/data", tmp.getRoot() + "/logs", null, null, null);
		// The Full folder is an ancestor of the path given, and that is enough to be refused.
		String full = writeRelease("Full").resolve("Snapshot").toString();

		assertThrows(FullReleaseDirectoryException.class, () -> importService.createSNOMEDdb(full));
		// The refusal comes before any connection is opened, so no data directory is created.
		assertFalse(new File(tmp.getRoot(), "data").exists());

		Path latin1 = writeRelease("latin1");
		// é and è in ISO-8859-1 are not valid UTF-8, so the UTF-8 reader fails and createDb wraps
		// the IOException.
		Files.write(latin1.resolve("Snapshot/Terminology/sct2_Description_Snapshot-fr_INT_20230131.txt"),
				"id\tterm\n1\tMaladie de M\u00e9ni\u00e8re\n".getBytes(StandardCharsets.ISO_8859_1));
		assertThrows(IllegalStateException.class, () -> importService.createSNOMEDdb(latin1.toString()));
	}

}
