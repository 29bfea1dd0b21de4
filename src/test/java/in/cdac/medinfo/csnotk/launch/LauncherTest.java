/*
 * Drives the Launcher window through its text field and button. It starts the server on a free
 * port, waits for HTTP to answer, then stops it and checks that the port refuses connections.
 */
package in.cdac.medinfo.csnotk.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Frame;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Starts and stops the server through the window that Launcher.main builds
 * (needs a display: run under xvfb-run).
 * 
 */
public class LauncherTest {

	/**
	 * Searches only the direct children of the container and returns the first match, or null.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
		}
		return null;
	}

	@Test
	public void startServesThePortAndStopClosesIt() throws Exception {
		Launcher.main(new String[0]);
		// Waits until events already queued on the event thread have run, so the frame exists.
		EventQueue.invokeAndWait(() -> { });
		JFrame frame = (JFrame) Frame.getFrames()[0];
		JTextField port = find(frame.getContentPane(), JTextField.class);
		JButton button = find(frame.getContentPane(), JButton.class);
		int free;
		// Binds port 0 to get a free port, then closes the socket so the server can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			free = s.getLocalPort();
		}

		EventQueue.invokeAndWait(() -> {
			port.setText(String.valueOf(free));
			button.doClick();
		});
		int status = 0;
		// Polls up to 100 times with 100 ms pauses; any response code, 404 included, counts as
		// serving.
		for (int i = 0; i < 100 && status == 0; i++) {
			try {
				status = ((HttpURLConnection) new URL("http://localhost:" + free + "/csnofinder/").openConnection()).getResponseCode();
			} catch (IOException e) {
				Thread.sleep(100);
			}
		}
		assertTrue(status > 0);
		assertEquals("STOP", button.getText());

		EventQueue.invokeAndWait(button::doClick);
		// A refused connection shows that stopping closed the port.
		assertThrows(IOException.class, () -> new Socket("localhost", free).close());
		assertEquals("START", button.getText());
	}

}
