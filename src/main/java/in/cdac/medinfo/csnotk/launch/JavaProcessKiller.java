package in.cdac.medinfo.csnotk.launch;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * This class is used to know whether a <b>java</b> process is already running
 * and to kill that process.
 * 
 */
public class JavaProcessKiller {

	/** The command for getting the java.exe process running. */
	private static final String windowscommand = " tskill java /V";

	/** The command for listing java processes with their arguments on Mac. */
	private static final String maccommand = "pgrep -lf java";

	/** The command for listing java processes with their command lines on Linux. */
	private static final String linuxcommand = "pgrep -a java";

	/** The killcommand. */
	private String killcommand = "kill -9 ";

	/**
	 * The main method to carry out the tasks.
	 * 
	 * @param args
	 *            the command line arguments
	 */
	public static void main(String[] args) {
		// isProcessRunning must run before killProcess because on Windows it replaces the kill
		// command.
		JavaProcessKiller javaProcessKiller = new JavaProcessKiller();
		String processId = javaProcessKiller.isProcessRunning();
		if (processId != null) {
			javaProcessKiller.killProcess(processId);
		}
	}

	/**
	 * Method to kill the process when it is running.
	 * 
	 * @param processId
	 *            the process id that needs to be killed in the OS.
	 */
	private void killProcess(String processId) {
		try {
			// The message prints once the command is started. Its exit status is not read.
			Runtime.getRuntime().exec(killcommand + processId);
			System.out.println(" killed successfully!");
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method to check whether a java process running the Configurator is
	 * running or not, using an OS-specific command.
	 * 
	 * @return the process id if the java process is running else null
	 */
	public String isProcessRunning() {
		try {
			String os = System.getProperty("os.name").toLowerCase();
			Process process = null;
			if (os.indexOf("win") >= 0) {
				process = Runtime.getRuntime().exec(windowscommand);
				// The Windows branch replaces the kill command on this instance, so killProcess
				// depends on this call having run first.
				killcommand = "tskill End Process";
			} else if (os.indexOf("mac") >= 0) {
				process = Runtime.getRuntime().exec(maccommand);
			} else if (os.indexOf("nix") >= 0 || os.indexOf("nux") >= 0
					|| os.indexOf("aix") > 0) {
				process = Runtime.getRuntime().exec(linuxcommand);
			} else {
				System.out.println("OS is not support!!");
			}
			// On an OS not matched above nothing is listed, so nothing is killed.
			if (process == null) {
				return null;
			}

			BufferedReader bufReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()));
			String line = null;
			// Every line of output is echoed. Only the first line that mentions Configurator is
			// used.
			while ((line = bufReader.readLine()) != null) {
				System.out.println("line : "+line);
				if (line.contains("Configurator")) {
					// The first space-separated token is taken as the process id, which is where
					// pgrep -l and pgrep -a print it.
					return line.split(" ")[0];
				}
			}
		} catch (IOException | SecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

}
