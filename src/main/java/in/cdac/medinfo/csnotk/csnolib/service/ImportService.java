package in.cdac.medinfo.csnotk.csnolib.service;

import in.cdac.medinfo.csnotk.csnolib.exception.FullReleaseDirectoryException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * ImportService loads SNOMED CT RF2 release files into the H2 databases of the
 * toolkit's data directory.
 * 
 */
public class ImportService {

	/** The number of rows inserted in one batch. */
	private static final int BATCH_SIZE = 10000;

	private String dataDirectory;
	private String logDirectory;
	private Integer searchReturnLimit;
	private Integer suggestReturnLimit;
	private Integer topSuggestReturnLimit;

	/**
	 * Keeps the toolkit's settings.
	 * 
	 * @param dataDirectory
	 *            the directory that holds the databases
	 * @param logDirectory
	 *            the directory that holds import.log
	 * @param searchReturnLimit
	 *            the most search results, or null
	 * @param suggestReturnLimit
	 *            the most suggestions, or null
	 * @param topSuggestReturnLimit
	 *            the most top suggestions, or null
	 */
	public void init(String dataDirectory, String logDirectory, Integer searchReturnLimit,
			Integer suggestReturnLimit, Integer topSuggestReturnLimit) {
		this.dataDirectory = dataDirectory;
		this.logDirectory = logDirectory;
		this.searchReturnLimit = searchReturnLimit;
		this.suggestReturnLimit = suggestReturnLimit;
		this.topSuggestReturnLimit = topSuggestReturnLimit;
	}

	/**
	 * Builds the snomed database from the international release in the directory.
	 * 
	 * @param directory
	 *            the release directory
	 * @throws FullReleaseDirectoryException
	 *             when the directory is a Full release folder
	 */
	public void createSNOMEDdb(String directory) throws FullReleaseDirectoryException {
		createDb("snomed", directory);
	}

	/**
	 * Builds the extension database from the extension release in the directory.
	 * 
	 * @param directory
	 *            the release directory
	 * @throws FullReleaseDirectoryException
	 *             when the directory is a Full release folder
	 */
	public void createExtensiondb(String directory) throws FullReleaseDirectoryException {
		createDb("extension", directory);
	}

	/**
	 * Builds the refset database from the reference sets in the directory.
	 * 
	 * @param directory
	 *            the release directory
	 * @throws FullReleaseDirectoryException
	 *             when the directory is a Full release folder
	 */
	public void createRefsetdb(String directory) throws FullReleaseDirectoryException {
		createDb("refset", directory);
	}

	/**
	 * Builds the snomedrefset database from the SNOMED CT reference sets in the
	 * directory.
	 * 
	 * @param directory
	 *            the release directory
	 * @throws FullReleaseDirectoryException
	 *             when the directory is a Full release folder
	 */
	public void createSNOMEDRefsetdb(String directory) throws FullReleaseDirectoryException {
		createDb("snomedrefset", directory);
	}

	/**
	 * Replaces the content of one database with the RF2 files under the
	 * directory, under its Snapshot folder when it has one. A file or database
	 * error stops the import with an IllegalStateException.
	 */
	private void createDb(String name, String directory) throws FullReleaseDirectoryException {
		File dir = new File(directory);
		// Every ancestor of the absolute path is checked, so a folder named exactly "Full"
		// anywhere above refuses the import, e.g. /r/Full/Snapshot. This runs before anything is
		// created, so a refusal leaves the data directory untouched.
		for (File f = dir.getAbsoluteFile(); f != null; f = f.getParentFile()) {
			if (f.getName().equals("Full")) {
				throw new FullReleaseDirectoryException(directory);
			}
		}
		// Either the release root or its Snapshot folder may be given.
		if (new File(dir, "Snapshot").isDirectory()) {
			dir = new File(dir, "Snapshot");
		}
		// FileWriter does not create missing parent folders.
		new File(logDirectory).mkdirs();
		String url = "jdbc:h2:" + new File(dataDirectory, name).getAbsolutePath();
		try (Stream<Path> walk = Files.walk(dir.toPath());
				Connection con = DriverManager.getConnection(url);
				PrintWriter log = new PrintWriter(new FileWriter(new File(logDirectory, "import.log"), true))) {
			// Only .txt files are loaded, in sorted path order, so the tables are built in the
			// same order every run.
			List<Path> files = walk.filter(p -> p.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
			// This empties the whole database, so a second import replaces the rows instead of
			// doubling them. It runs before auto-commit is turned off, so it is committed at once;
			// files loaded before a later failure stay committed.
			con.createStatement().execute("DROP ALL OBJECTS");
			con.setAutoCommit(false);
			for (Path file : files) {
				String table = tableName(file);
				log.println(file + "\t" + table + "\t" + load(con, file, table));
			}
		} catch (IOException | SQLException e) {
			throw new IllegalStateException("Import into " + name + " failed: " + directory, e);
		}
	}

	/**
	 * Names the table of an RF2 file from its name before "Snapshot".
	 */
	private static String tableName(Path file) {
		// Example: "sct2_Description_Snapshot-en_INT_20230131.txt" gives "sct2_Description_", then
		// "SCT2_DESCRIPTION". A name without "Snapshot" keeps everything but ".txt". Files that
		// map to the same name share one table.
		String name = file.getFileName().toString().replaceAll("\\.txt$", "");
		int snapshot = name.indexOf("Snapshot");
		if (snapshot >= 0) {
			name = name.substring(0, snapshot).replaceAll("_$", "");
		}
		return name.toUpperCase();
	}

	/**
	 * Streams one tab-separated file with a header line into its table.
	 * 
	 * @return the number of rows loaded
	 */
	private static long load(Connection con, Path file, String table) throws IOException, SQLException {
		// Bytes that are not valid UTF-8 raise an IOException, which fails the whole import.
		try (BufferedReader in = Files.newBufferedReader(file, StandardCharsets.UTF_8);
				Statement st = con.createStatement()) {
			// The first line must be the header. An empty file returns null here and throws
			// NullPointerException.
			String[] columns = in.readLine().toUpperCase().split("\t");
			// Names are upper-cased and every column is VARCHAR, so queries can name columns like
			// CONCEPTID unquoted. An existing table keeps the columns of the first file that
			// created it.
			st.execute("CREATE TABLE IF NOT EXISTS \"" + table + "\" (\""
					+ String.join("\" VARCHAR, \"", columns) + "\" VARCHAR)");
			String marks = String.join(", ", Collections.nCopies(columns.length, "?"));
			long rows = 0;
			try (PreparedStatement insert = con.prepareStatement("INSERT INTO \"" + table + "\" VALUES (" + marks + ")")) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					// The -1 limit keeps trailing empty fields. A line with fewer fields than the
					// header throws ArrayIndexOutOfBoundsException, and extra fields are ignored.
					String[] values = line.split("\t", -1);
					for (int i = 0; i < columns.length; i++) {
						insert.setString(i + 1, values[i]);
					}
					insert.addBatch();
					// Sends every 10000 rows; 25000 rows go as 10000, 10000, then 5000 below.
					if (++rows % BATCH_SIZE == 0) {
						insert.executeBatch();
					}
				}
				insert.executeBatch();
			}
			// One commit per file.
			con.commit();
			return rows;
		}
	}

}
