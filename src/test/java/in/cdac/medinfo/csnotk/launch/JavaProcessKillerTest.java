package in.cdac.medinfo.csnotk.launch;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Finds the java process of the Configurator among other java processes
 * without killing it: main is never called here.
 * 
 */
public class JavaProcessKillerTest {

	/**
	 * Stays alive as a java process whose command line names the Configurator.
	 * 
	 * @param args
	 *            ignored
	 * @throws InterruptedException
	 *             when interrupted
	 */
	public static void main(String[] args) throws InterruptedException {
		// Sixty seconds outlasts the test, and destroy ends the process sooner.
		Thread.sleep(60000);
	}

	@Test
	public void findsTheConfiguratorAmongJavaProcesses() throws Exception {
		// The trailing "Configurator" argument puts that name on the child's command line; its pid
		// must be the one returned.
		Process configurator = new ProcessBuilder(ProcessHandle.current().info().command().get(), "-cp",
				System.getProperty("java.class.path"), getClass().getName(), "Configurator").start();
		try {
			assertEquals(String.valueOf(configurator.pid()), new JavaProcessKiller().isProcessRunning());
		} finally {
			// In finally so the child never outlives a failed assertion.
			configurator.destroy();
		}
	}

}
