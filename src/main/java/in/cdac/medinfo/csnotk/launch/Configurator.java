/*
 * Reads a system.properties file from a csnoserv folder next to the directory holding this class's
 * code, then uses it to set up an ImportService with directory paths and result limits. It then
 * runs one of four import operations, chosen by a numeric code in the first argument, and passes
 * the second argument to that operation. Exactly two arguments are required, but this is checked
 * only after the properties are loaded. If loading fails, the trace is printed and the service is
 * set up with null values.
 */
package in.cdac.medinfo.csnotk.launch;

import in.cdac.medinfo.csnotk.csnolib.exception.FullReleaseDirectoryException;
import in.cdac.medinfo.csnotk.csnolib.service.ImportService;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class Configurator {

	public static void main(String[] args) {
		
		Properties props = new Properties();
		
		File jarPath = null;
		
		try {
			// The code source location is this class's jar or class folder; for a jar at
			// /opt/app/tool.jar, the path built is /opt/app/csnoserv/system.properties.
			jarPath = new File(Configurator.class.getProtectionDomain()
					.getCodeSource().getLocation().toURI().getPath());

			String propertiesPath = jarPath.getParentFile().getPath()
					+ File.separator + "csnoserv" + File.separator
					+ "system.properties";

			props.load(new FileInputStream(new File(propertiesPath)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Any other argument count ends the program silently, without calling the import service.
		if (args.length != 2) {
			return;
		}
		ImportService importService = new ImportService();
		System.out.println(props.getProperty("data.directory"));
		// A missing limit is passed as null, while a non-numeric one makes Integer.valueOf throw a
		// NumberFormatException that nothing here catches.
		importService
				.init(props.getProperty("data.directory"), props.getProperty("log.directory"), props.getProperty("search.returnlimit")==null? null : Integer.valueOf(props.getProperty("search.returnlimit")), props.getProperty("suggest.returnlimit")==null? null : Integer.valueOf(props.getProperty("suggest.returnlimit")), props.getProperty("top.suggest.returnlimit")==null? null : Integer.valueOf(props.getProperty("top.suggest.returnlimit")));
		
		try {
			// The codes are compared as strings and are all distinct, so at most one branch runs;
			// any other code does nothing.
			if (args[0].equalsIgnoreCase("0")) {
				importService.createSNOMEDdb(args[1]);
			}
			
			if (args[0].equalsIgnoreCase("1")) {
				importService.createExtensiondb(args[1]);
			}
			if (args[0].equalsIgnoreCase("2")) {
				importService.createRefsetdb(args[1]);
			}
			
			if (args[0].equalsIgnoreCase("3")) {
				importService.createSNOMEDRefsetdb(args[1]);
			}
			
		} catch (FullReleaseDirectoryException e) {
			e.printStackTrace();
		}
		
	}

}
