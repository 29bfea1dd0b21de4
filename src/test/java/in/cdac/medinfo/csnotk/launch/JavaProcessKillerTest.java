package in.cdac.medinfo.csnotk.launch;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Finds a java process without killing it: main is never called here.
 * 
 */
public class JavaProcessKillerTest {

	@Test
	public void findsTheIdOfALiveJavaProcess() {
		String id = new JavaProcessKiller().isProcessRunning();
		assertTrue(ProcessHandle.of(Long.parseLong(id.trim())).isPresent());
	}

}
