/*
 * Shows a small Swing window that starts and stops an embedded Jetty server hosting two web
 * applications, csnoserv and csnofinder. START checks the port, stores a new Server in the static
 * field and starts a thread named CSNOFinderService. That thread runs a fresh Launcher's launch
 * method, which sets up the contexts and blocks until the server stops. The service counts as
 * running while a thread with that name exists. STOP and window closing both stop the shared
 * server, and closing also exits the JVM. Web application and property paths are worked out from
 * where the ImportService jar lives.
 */
package in.cdac.medinfo.csnotk.launch;

import in.cdac.medinfo.csnotk.csnolib.service.ImportService;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.Image;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Properties;
import java.util.Set;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;

import org.eclipse.jetty.jmx.MBeanContainer;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Launcher shows a small window to start and stop the CSNOFinder service
 * running in an embedded Jetty server.
 * 
 */
public class Launcher extends Thread {
	/**
	 * Set by the GUI instance on START, before the worker thread starts, and then configured and
	 * started by the worker's launch method. The two Launcher instances share it only because it
	 * is static.
	 */
	static Server server;

	private JFrame frmCsnofinderService;
	private JTextField textPort;
	/**
	 * Set on each successful START and read by the click listener when the link is clicked, so a
	 * click opens the latest URL.
	 */
	URI url_open;
	/**
	 * Launch the application.
	 */
	public static void main(String[] args) {
		// The window is built and shown on the event dispatch thread, as Swing requires.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				try {
					Launcher window = new Launcher();
					window.frmCsnofinderService.setVisible(true);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		});
	}

	/**
	 * Every construction builds a complete frame with its listeners, but only the instance created
	 * in main is ever made visible.
	 */
	public Launcher() {
		initialize();
	}

	private void initialize() {

		frmCsnofinderService = new JFrame();
		frmCsnofinderService.getContentPane().setForeground(Color.BLUE);
		frmCsnofinderService.setIconImage(Toolkit.getDefaultToolkit().getImage(Launcher.class.getClassLoader().getResource("CSNOFinder-logo_256_4.png")).getScaledInstance(60, 60, Image.SCALE_DEFAULT));
		frmCsnofinderService.setForeground(SystemColor.textHighlight);
		frmCsnofinderService.setResizable(false);
		frmCsnofinderService.setTitle("CSNOFinder Service");
		frmCsnofinderService.getContentPane().setBackground(Color.WHITE);
		frmCsnofinderService.getContentPane().setFont(
				new Font("Tahoma", Font.PLAIN, 14));
		frmCsnofinderService.setBounds(100, 100, 450, 300);
		// Closing is handled only by the window listener added at the end of initialize, which
		// stops the server and exits.
		frmCsnofinderService.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		// With no layout manager, every component below is placed by its absolute bounds in the
		// 450x300 frame.
		frmCsnofinderService.getContentPane().setLayout(null);
		 frmCsnofinderService.setLocationRelativeTo(null);
		
		JLabel lblPort = new JLabel("Port");
		lblPort.setFont(new Font("Tahoma", Font.PLAIN, 17));
		lblPort.setBounds(115, 91, 53, 30);
		frmCsnofinderService.getContentPane().add(lblPort);

		textPort = new JTextField();
		textPort.setFont(new Font("Tahoma", Font.PLAIN, 17));
		textPort.setToolTipText("Enter Available Port Number");
		textPort.setText("8080");
		textPort.setBounds(156, 94, 154, 25);
		frmCsnofinderService.getContentPane().add(textPort);
		textPort.setColumns(10);

 JPanel panelURL = new JPanel();
		panelURL.setBackground(Color.WHITE);
		panelURL.setBounds(10, 198, 424, 30);
		frmCsnofinderService.getContentPane().add(panelURL);
		final JTextPane lblURL = new JTextPane();
		lblURL.setForeground(new Color(66, 139, 202));
		lblURL.setFont(new Font("Tahoma", Font.BOLD | Font.ITALIC, 14));
		lblURL.setEditable(false);
		panelURL.add(lblURL);

		final JButton btnStart = new JButton("START");
		btnStart.setBackground(new Color(66, 139, 202));
		btnStart.setForeground(SystemColor.textHighlightText);
		btnStart.setFont(new Font("Tahoma", Font.PLAIN, 17));
		btnStart.addActionListener(new ActionListener() {

			public void actionPerformed(ActionEvent e) {
				btnStart.setFocusable(false);
				JFrame jFrame = new JFrame();
				// One button serves both roles: its action command switches between START and STOP
				// to choose the branch.
				if (e.getActionCommand().equalsIgnoreCase("START")) {
					// The thread is created before the checks but started only when they all pass.
					// Its name is what isCSNOServiceRunning looks for.
					Thread t = new Thread(new Launcher(), "CSNOFinderService");
					if (!isCSNOServiceRunning()) {
						String text = textPort.getText();
						int portNumber = 0;
						try {
							// Text that is not a number leaves portNumber at 0, which fails the
							// range check. For example, "80a" gives 0 and the Invalid Port
							// message.
							portNumber = Integer.parseInt(text);
						} catch (NumberFormatException e1) {

						}
						if (portNumber > 0 && portNumber <= 65535) {
							if (isAvailable(portNumber)) {
								// The server must be assigned before t.start(), because the
								// worker's launch reads this static field.
								server = new Server(portNumber);
								t.start();
								textPort.setEditable(false);
								btnStart.setActionCommand("STOP");
								btnStart.setText("STOP");

								btnStart.setBackground(new Color(255, 0, 0));
								try {
									url_open = new URI("http://localhost:" + portNumber
											+ "/" + getURIFromPropertiesFile());
									
									lblURL.setText(url_open.toString());
									 lblURL.setCursor(new Cursor(Cursor.HAND_CURSOR));
									 lblURL.addMouseListener(new MouseAdapter() {
										 
										 @Override
										public void mouseClicked(
												MouseEvent e) {
											 // This method throws an IOException
												try {
													Desktop.getDesktop().browse(url_open);
												} catch (IOException ioe) {
													ioe.printStackTrace();
												}
												
											}
										});
									// This method throws an
									// IOException
									
									 if ( Desktop.isDesktopSupported( ) ){
										// The browser is opened right after the worker thread
										// starts, without waiting for Jetty to finish starting.
										Desktop.getDesktop().browse(url_open);
									}
								} catch (Exception e1) {
									e1.printStackTrace();
								}
							} else {
								JOptionPane.showMessageDialog(jFrame,
										"Port is not available", "Busy Port",
										JOptionPane.ERROR_MESSAGE);
							}
						} else {
							JOptionPane.showMessageDialog(jFrame,
									"Enter Correct Port Number",
									"Invalid Port", JOptionPane.ERROR_MESSAGE);
						}

					} else {
						JOptionPane.showMessageDialog(jFrame,
								"CSNOFinder Service is already running.",
								"Already Running", JOptionPane.ERROR_MESSAGE);
					}
				} else if (e.getActionCommand().equalsIgnoreCase("STOP")) {
					try {
						// Stopping the server lets server.join() in launch return, so the named
						// worker thread can end and the service no longer counts as running.
						server.stop();

					} catch (Exception e1) {
						e1.printStackTrace();
					}
					// The controls go back to the START state even if stopping failed.
					lblURL.setText("");
					textPort.setEditable(true);
					btnStart.setText("START");
					btnStart.setActionCommand("START");
					btnStart.setBackground(new Color(66, 139, 202));
				}

			}

			// Loads system.properties from three folders above the ImportService jar. Exactly
			// "true" for config.flag selects csnoserv, and any other value or a missing key
			// selects csnofinder. If the path is empty or the file cannot be read, the catch path
			// falls back to csnoserv.
			private String getURIFromPropertiesFile() {
				Properties properties = null;
				try {
					properties = new Properties();
					properties
							.load(new FileInputStream(
									new File(
											resolvePathFromLibraryJar(true))));

					if (properties.getProperty("config.flag") != null
							&& properties.getProperty(
									"config.flag").equals(
									"true")) {
						return "csnoserv";
					} else {
						return "csnofinder";
					}
				} catch (Exception e) {
					System.out.println(e.getMessage());
				}

				return "csnoserv";
			}

			/**
			 * Checks whether no server is listening on the given local port.
			 * 
			 * @param portNumber the port to check
			 * @return true if the port is free
			 */
			private boolean isAvailable(int portNumber) {
				Socket s;
				try {
					// A successful connection means something is already listening, so the port is
					// busy. Any IOException, including a refused connection, counts as free.
					s = new Socket("localhost", portNumber);
					s.close();
					return false;
				} catch (IOException e1) {
					return true;
				}
			}

		});

		btnStart.setBounds(115, 144, 195, 30);
		frmCsnofinderService.getContentPane().add(btnStart);

		JPanel panelLogo = new JPanel();
		panelLogo.setBackground(Color.WHITE);

		 JLabel lblLogo = new JLabel();
		 lblLogo.setIcon(new ImageIcon(Toolkit.getDefaultToolkit().getImage(Launcher.class.getClassLoader().getResource("CSNOFinder.png")).getScaledInstance(100, 47, Image.SCALE_DEFAULT)));
		 panelLogo.add(lblLogo);

		panelLogo.setBounds(10, 11, 424, 57);
		frmCsnofinderService.getContentPane().add(panelLogo);
		
		frmCsnofinderService.addWindowListener(new java.awt.event.WindowAdapter() {
			        @Override
			        public void windowClosing(java.awt.event.WindowEvent windowEvent) {
			        	// The server is stopped only when the named worker thread exists.
			        	// System.exit then ends the JVM, including any other threads.
			        	if (isCSNOServiceRunning()) {
			        		try {
								server.stop();
							} catch (Exception e1) {
								e1.printStackTrace();
							}
			        		System.out.println("Server Stopped");
			 			}
			        	frmCsnofinderService.dispose();
			        	System.exit(0);
			        }
			    });
	}
	
	/**
	 * Searches every live thread in the JVM by name, ignoring case, so any thread named
	 * CSNOFinderService counts as the service.
	 */
	public boolean isCSNOServiceRunning() {
		boolean res = false;
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for (Thread t : threadSet) {
		    if (t.getName().equalsIgnoreCase("CSNOFinderService")){
		        res = true;
		        System.out.println("Running");
		        break;
		    }
		}
		return res;
	}
	
	/**
	 * Resolves a path relative to the location of the library jar.
	 * 
	 * @param useConfigProperties true for the system.properties file, false for
	 *            the directory holding the web applications
	 * @return the resolved path, or an empty string on error
	 */
	private String resolvePathFromLibraryJar(boolean useConfigProperties) {

		// This empty string is returned when the jar location cannot be resolved. A null parent
		// folder raises an exception that the generic catch handles in the same way.
		String propertiesPath = "";
		File jar = null;
		try {
			 jar = new File(ImportService.class.getProtectionDomain()
						.getCodeSource().getLocation().toURI().getPath());
			
			if (useConfigProperties) {
				// For a jar at /a/b/c/d/lib.jar, three parents give /a/b, so the result is
				// /a/b/system.properties.
				propertiesPath = jar.getParentFile().getParentFile()
						.getParentFile().getPath()
						+ File.separator
						+ "system.properties";
			} else {
				// For the same jar, four parents give /a, so the result is /a/ and launch appends
				// the application folder name, such as /a/csnoserv.
				propertiesPath = jar.getParentFile().getParentFile()
						.getParentFile().getParentFile().getPath()
						+ File.separator;
			}
		} catch (URISyntaxException e) {
			System.out.println(e.getMessage());
		} catch (Exception e) {
			System.out.println(e.getMessage());
		}
		
		return propertiesPath;
	}

	public void launch() {
		// Registers the server's components with the platform MBean server, so they can be
		// inspected over JMX.
		MBeanContainer mbeanContainer = new MBeanContainer(
				ManagementFactory.getPlatformMBeanServer());
		server.addBean(mbeanContainer);
		// A JVM shutdown hook stops the server when the process exits.
		server.setStopAtShutdown(true);

		WebAppContext csnoServapp = new WebAppContext();
		csnoServapp.setContextPath("/csnoserv");
		csnoServapp.setPersistTempDirectory(false);
		// If the resolved base is empty, the war path becomes csnoserv relative to the working
		// directory before getAbsolutePath resolves it.
		csnoServapp.setWar(new File(
				resolvePathFromLibraryJar(false) + "csnoserv")
				.getAbsolutePath());
		// Tells Jetty's default servlet to serve static files without memory-mapping them.
		csnoServapp.setInitParameter(
		         "org.eclipse.jetty.servlet.Default.useFileMappedBuffer",
		         "false");


		WebAppContext csnoFinderapp = new WebAppContext();
		csnoFinderapp.setContextPath("/csnofinder");
		csnoFinderapp.setPersistTempDirectory(false);
		csnoFinderapp.setWar(new File(
				resolvePathFromLibraryJar(false) + "csnofinder")
				.getAbsolutePath());
		csnoFinderapp.setInitParameter(
		         "org.eclipse.jetty.servlet.Default.useFileMappedBuffer",
		         "false");
		
		ContextHandlerCollection contextHandlers = new ContextHandlerCollection();
		// Both applications share the one server and port, and requests are routed by context
		// path, /csnoserv or /csnofinder.
		contextHandlers.setHandlers(new Handler[] { csnoServapp, csnoFinderapp});

		server.setHandler(contextHandlers);
		
		try {
			// join() blocks until the server stops, which is why launch runs on its own named
			// thread and not on the event thread.
			server.start();
			// Prints the started server's component tree to standard error.
			server.dumpStdErr();
			server.join();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void run() {
		// A fresh instance is used only for its launch method. It works because the server is
		// static, but the constructor also builds a frame that is never shown.
		Launcher launcher = new Launcher();
		launcher.launch();
	}
	
}
