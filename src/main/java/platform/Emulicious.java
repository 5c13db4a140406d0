package platform;

import common.Properties;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main class: opens the main window with the emulator screen and keeps the settings
 */

public final class Emulicious {

	public static final String TITLE = "Emulicious";

	private static final String PROPERTIES_FILE = "Emulicious.ini";

	private static final Properties properties = new Properties();
	private static Emulicious instance;

	private final JFrame frame;
	private final DisplayWindow displayWindow;
	private final JMenu fileMenu;
	private File romFile;
	private volatile boolean ready;

	private Emulicious() {
		frame = new JFrame(TITLE);
		frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		displayWindow = new DisplayWindow();
		displayWindow.init(256, 192);
		frame.add(displayWindow, BorderLayout.CENTER);

		JMenuBar menuBar = new JMenuBar();
		fileMenu = new JMenu("File");
		JMenuItem exit = new JMenuItem("Exit");
		exit.addActionListener(e -> exit());
		fileMenu.add(exit);
		menuBar.add(fileMenu);
		frame.setJMenuBar(menuBar);

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		displayWindow.init(256, 192);
		displayWindow.renderFrame(false);
		ready = true;
	}

	public static void main(String[] args) throws Exception {
		loadProperties();
		SwingUtilities.invokeAndWait(() -> instance = new Emulicious());
	}

	private void exit() {
		saveProperties();
		frame.dispose();
	}

	public static Properties getProperties() {
		return properties;
	}

	public static File getHomeDirectory() {
		File home = new File(System.getProperty("user.home"), "." + TITLE.toLowerCase());
		home.mkdirs();
		return home;
	}

	public static File getVideoRecordingsDirectory() {
		return new File(properties.getProperty("VideoRecordingsDir", new File(getHomeDirectory(), "Recordings").getPath()));
	}

	public static File getROMfile() {
		return instance == null ? null : instance.romFile;
	}

	public static boolean isReady() {
		return instance != null && instance.ready;
	}

	public static boolean isUseFrames() {
		return Boolean.parseBoolean(properties.getProperty("UseFrames", "true"));
	}

	static JFrame getFrame() {
		return instance == null ? null : instance.frame;
	}

	static DisplayWindow getDisplayWindow() {
		return instance == null ? null : instance.displayWindow;
	}

	private static void loadProperties() {
		File file = new File(getHomeDirectory(), PROPERTIES_FILE);
		if (file.exists()) {
			try (InputStream in = new FileInputStream(file)) {
				properties.load(in);
			} catch (IOException e) {
				System.err.println("Could not read " + file + ": " + e.getMessage());
			}
		}
	}

	static void saveProperties() {
		File file = new File(getHomeDirectory(), PROPERTIES_FILE);
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, TITLE);
		} catch (IOException e) {
			System.err.println("Could not write " + file + ": " + e.getMessage());
		}
	}
}
