/*
 * Runs the emulator's main window and keeps its settings in one static Properties, loaded from and
 * saved to an .ini file in a hidden home folder. Opening a file, possibly from a .zip and with a
 * same-named .ips patch beside it, first unloads any running program. It then builds a Game Boy,
 * Master System, Game Gear or MSX with matching display, sound and input, and starts a daemon
 * thread that runs one frame of cycles per round. Menu actions that touch the running system go
 * through a task queue that this thread drains before each frame, under the same monitor as
 * setCheats and gameBoyState.
 */
package platform;

import cheats.CheatHandler;

import common.Properties;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.MasterEverdrive;
import components.cartridge.SMSCartridge;
import components.communication.GearToGear;
import components.input.ButtonInputProvider;
import components.input.MSXInputDevice;
import components.input.MSXJoystick;
import components.input.MSXMouse;
import components.input.PointerInputProvider;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.input.SMSLightPhaser;
import components.input.SMSPad;
import components.input.SMSPaddleControl;
import components.input.SMSSportsPad;
import components.input.SegaMegaMouse;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.plaf.FontUIResource;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import hexeditor.HexEditor;

import jinput.JInputHandler;
import msx.MSXDisk;
import msx.MSXKeyboard;
import network.Link;
import network.Network;
import patching.IPS;
import output.GBDisplayWindow;
import output.GBSoundOutput;
import output.MSXDisplayWindow;
import output.MSXSoundOutput;
import output.PaletteRenderer;
import output.PixelProvider;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import output.SpriteRenderer;
import output.TilemapRenderer;
import output.TilesetRenderer;
import platform.debugger.DAPDebugger;
import platform.debugger.Debugger;
import platform.viewers.PaletteViewer;
import platform.viewers.PixelViewer;
import platform.viewers.SpriteViewer;
import platform.viewers.TileViewer;
import platform.viewers.TilemapViewer;
import ralnovio.gameboy.BGBSaveState;
import ralnovio.gameboy.GBSaveState;
import system.DebuggableSystem;
import system.EmulatableSystem;
import system.GameBoy;
import system.GameBoyColor;
import system.GameGear;
import system.MSX;
import system.MasterSystem;

/**
 * The main class: opens the main window with the emulator screen and keeps the settings
 */

public final class Emulicious {

	public static final String TITLE = "Emulicious";

	private static final String PROPERTIES_FILE = "Emulicious.ini";
	private static final int SAMPLE_RATE = 44100;
	private static final int SOUND_BUFFER_SIZE = 4096;
	/**
	 * Caps the list addRecentFile keeps under RecentFile0, RecentFile1 and so on.
	 */
	private static final int RECENT_FILES = 8;
	/** The file types opened from a .zip, by their ending */
	private static final String[] ROM_TYPES = { ".sms", ".gg", ".gb", ".gbc", ".rom", ".mx1", ".mx2" };

	/** Keys of the first key map by button id, as InputSetupDialog sets them by default */
	private static final int[][] DEFAULT_KEYS = {
		{ 0, KeyEvent.VK_S }, { 1, KeyEvent.VK_A }, { 2, KeyEvent.VK_SHIFT }, { 3, KeyEvent.VK_ENTER },
		{ 4, KeyEvent.VK_RIGHT }, { 5, KeyEvent.VK_LEFT }, { 6, KeyEvent.VK_UP }, { 7, KeyEvent.VK_DOWN },
		{ 8, KeyEvent.VK_UP }, { 9, KeyEvent.VK_DOWN }, { 10, KeyEvent.VK_LEFT }, { 11, KeyEvent.VK_RIGHT }, { 12, KeyEvent.VK_A }, { 13, KeyEvent.VK_S },
		{ 14, KeyEvent.VK_I }, { 15, KeyEvent.VK_K }, { 16, KeyEvent.VK_J }, { 17, KeyEvent.VK_L }, { 18, KeyEvent.VK_G }, { 19, KeyEvent.VK_H },
		{ 23, KeyEvent.VK_ENTER }, { 28, KeyEvent.VK_ENTER },
		{ 256, KeyEvent.VK_UP }, { 257, KeyEvent.VK_DOWN }, { 258, KeyEvent.VK_LEFT }, { 259, KeyEvent.VK_RIGHT }, { 260, KeyEvent.VK_A }, { 261, KeyEvent.VK_S },
		{ 262, KeyEvent.VK_I }, { 263, KeyEvent.VK_K }, { 264, KeyEvent.VK_J }, { 265, KeyEvent.VK_L }, { 266, KeyEvent.VK_G }, { 267, KeyEvent.VK_H },
	};
	/** Mouse buttons (0 left, 1 right, 2 middle) by button id, for the devices that take a pointer */
	private static final int[][] MOUSE_BUTTONS = {
		{ 12, 0 }, { 13, 1 }, { 25, 2 }, { 18, 0 }, { 19, 1 }, { 27, 2 }, { 260, 0 }, { 261, 1 }, { 266, 0 }, { 267, 1 },
	};
	/** The settings of InputSetupDialog's controller choices (GB, SMS A, SMS B, SMS console, MSX A, MSX B): gamepad, stick threshold, "Also Use Keyboard" */
	private static final String[][] GAMEPAD_PROPERTIES = {
		{ "GBGamepad", "GBGamepadThreshold", "GBGamepadKeyboard" }, { "SMSGamepadA", "SMSGamepadAThreshold", "SMSGamepadAKeyboard" },
		{ "SMSGamepadB", "SMSGamepadBThreshold", "SMSGamepadBKeyboard" }, { "SMSbuttonsGamepad", "SMSbuttonsThreshold", "SMSbuttonsKeyboard" },
		{ "MSXGamepadA", "MSXGamepadAThreshold", "MSXGamepadAKeyboard" }, { "MSXGamepadB", "MSXGamepadBThreshold", "MSXGamepadBKeyboard" },
	};

	/** Video recording settings until the settings dialog sets them: ffmpeg from the PATH, its own default preset */
	private static final String[][] RECORDING_DEFAULTS = { { "FFMPEGPath", "ffmpeg" }, { "VideoRecordingEncodingPreset", "medium" }, { "VideoRecordingAudioCodec", "flac" } };

	/**
	 * Shared by all static helpers; main loads it before the window exists, because the
	 * constructor already reads key maps and display options from it.
	 */
	private static final Properties properties = new Properties();
	/**
	 * Set once on the event thread by main; the static getters return null until then.
	 */
	private static Emulicious instance;

	private final JFrame frame;
	private final DisplayWindow displayWindow;
	private final KeyboardInput keyboardInput;
	private final MouseInput mouseInput;
	/**
	 * One input per controller known at start-up; a gamepad setting beyond this count falls back
	 * to the keyboard in getGamepadInput.
	 */
	private final GamepadInput[] gamepadInputs = new GamepadInput[JInputHandler.getControllerNames().length];
	/** The key maps by slot (0 the keyboard, 1 + n gamepad n) and assignment (primary, alternative), as InputSetupDialog edits them */
	private int[][][] buttonMaps = new int[1 + gamepadInputs.length][2][268];
	/**
	 * Link for Game Boy serial transfers; the Game Gear uses gearToGear instead, as currentLink
	 * picks.
	 */
	private final Network network = new Network();
	private final GearToGear gearToGear = new GearToGear();
	private File romFile;
	/**
	 * Null while nothing is loaded; most menu actions check this and do nothing then.
	 */
	private EmulatableSystem system;
	private Cartridge cartridge;
	private CheatHandler cheatHandler;
	/**
	 * The cheat text last applied, offered again when the cheat editor opens.
	 */
	private String cheats = "";
	private SoundOutput soundOutput;
	private MemoryEditorModel memoryEditorModel;
	private Thread emulation;
	/**
	 * Filled on the event thread by onEmulation and drained by the emulation thread at the start
	 * of each round, inside the same monitor that setCheats and gameBoyState take.
	 */
	private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
	/**
	 * Cleared by unload, which then joins the thread; the loop checks it once per round, so the
	 * current frame always finishes first.
	 */
	private volatile boolean running;
	/**
	 * Set by the Pause menu box; while set, the loop still runs queued tasks but no cycles,
	 * sleeping 20 ms per round.
	 */
	private volatile boolean paused;
	/**
	 * Set only at the end of the constructor, so isReady stays false until the window has been
	 * shown and drawn once.
	 */
	private volatile boolean ready;

	private Emulicious() {
		frame = new JFrame(TITLE);
		// Closing is routed through exit so the program is unloaded and the settings are saved
		// before the frame goes.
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
		// the frame's containers keep their preferred size until invalidated, which a pack that resized nothing leaves undone
		displayWindow.addPropertyChangeListener("preferredSize", e -> displayWindow.invalidate());
		keyboardInput = new KeyboardInput(frame);
		mouseInput = new MouseInput(displayWindow);
		// Two assignments of 268 button ids, -1 meaning unmapped; only the primary one gets
		// MOUSE_BUTTONS, so id 12 maps to the left button and id 13 to the right.
		int[][] mouseButtons = new int[2][268];
		java.util.Arrays.fill(mouseButtons[0], -1);
		java.util.Arrays.fill(mouseButtons[1], -1);
		for (int[] button : MOUSE_BUTTONS)
			mouseButtons[0][button[0]] = button[1];
		mouseInput.setButtonMap(mouseButtons);
		for (int i = 0; i < gamepadInputs.length; i++)
			gamepadInputs[i] = new GamepadInput(displayWindow, i);
		// Each map starts all -1; slot 0's primary map then takes DEFAULT_KEYS, and a stored
		// ButtonMap<slot>_<assignment> setting overwrites it from id 0 upward.
		for (int slot = 0; slot < buttonMaps.length; slot++) {
			for (int assignment = 0; assignment < 2; assignment++) {
				int[] map = buttonMaps[slot][assignment];
				java.util.Arrays.fill(map, -1);
				if (slot == 0 && assignment == 0)
					for (int[] key : DEFAULT_KEYS)
						map[key[0]] = key[1];
				String codes = properties.getProperty("ButtonMap" + slot + "_" + assignment);
				if (codes != null) {
					String[] code = codes.split(",");
					// A stored list such as 65,83 sets ids 0 and 1 only and leaves the rest as
					// they were; entries past 268 are ignored, and a non-number throws
					// NumberFormatException out of the constructor.
					for (int id = 0; id < code.length && id < map.length; id++)
						map[id] = Integer.parseInt(code[id].trim());
				}
			}
		}
		// Both Master System ports default to device 1, which plugInInputDevices turns into an
		// SMSPad.
		properties.putIfAbsent("SMSInputDeviceA", "1");
		properties.putIfAbsent("SMSInputDeviceB", "1");
		applyButtonMaps();

		JMenuBar menuBar = new JMenuBar();
		JMenu fileMenu = new JMenu("File");
		addItem(fileMenu, "Open...", this::chooseFile);
		addItem(fileMenu, "Close", this::unload);
		addItem(fileMenu, "Save State...", () -> gameBoyState(true));
		addItem(fileMenu, "Load State...", () -> gameBoyState(false));
		addItem(fileMenu, "Save Screenshot", this::saveScreenshot);
		JMenu linkMenu = new JMenu("Link");
		addItem(linkMenu, "Listen", () -> link(true));
		addItem(linkMenu, "Connect", () -> link(false));
		// The link is picked at click time, so this closes whichever one the loaded system uses.
		addItem(linkMenu, "Disconnect", () -> currentLink().disconnect());
		fileMenu.add(linkMenu);
		addItem(fileMenu, "Exit", this::exit);
		menuBar.add(fileMenu);
		JMenu emulationMenu = new JMenu("Emulation");
		// Queued so the reset happens between frames on the emulation thread; with nothing loaded,
		// onEmulation drops it.
		addItem(emulationMenu, "Reset", () -> onEmulation(() -> system.reset()));
		JCheckBoxMenuItem pause = new JCheckBoxMenuItem("Pause");
		pause.addActionListener(e -> paused = pause.isSelected());
		emulationMenu.add(pause);
		JCheckBoxMenuItem everdrive = new JCheckBoxMenuItem("Master Everdrive", Boolean.parseBoolean(properties.getProperty("Everdrive")));
		// setEverdrive may refuse when no menu ROM gets chosen, so the box is set back to what it
		// returns.
		everdrive.addActionListener(e -> everdrive.setSelected(setEverdrive(everdrive.isSelected())));
		emulationMenu.add(everdrive);
		addItem(emulationMenu, "Cheats...", this::editCheats);
		menuBar.add(emulationMenu);
		JMenu settingsMenu = new JMenu("Settings");
		addItem(settingsMenu, "Input...", this::showInputSetup);
		menuBar.add(settingsMenu);
		addViewMenus(menuBar);
		JMenu toolsMenu = new JMenu("Tools");
		addItem(toolsMenu, "Debugger", () -> openDebugger(false));
		JCheckBoxMenuItem remoteDebugging = new JCheckBoxMenuItem();
		remoteDebugging.addActionListener(e -> setRemoteDebugging(remoteDebugging.isSelected()));
		toolsMenu.add(remoteDebugging);
		// The label and tick are refreshed each time the menu opens, the tick from the setting
		// rather than from the server's state.
		toolsMenu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				remoteDebugging.setText("Remote Debugging: " + DAPDebugger.getStatus());
				remoteDebugging.setSelected(Boolean.parseBoolean(properties.getProperty("RemoteDebugging")));
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		addItem(toolsMenu, "Memory Editor", () -> {
			if (system != null)
				MemoryEditor.open(frame, getMemoryEditorModel(), false);
		});
		addItem(toolsMenu, "Tile Viewer", () -> {
			if (system != null)
				TileViewer.open(frame, false);
		});
		addItem(toolsMenu, "Tilemap Viewer", () -> {
			if (system != null)
				TilemapViewer.open(frame, false);
		});
		addItem(toolsMenu, "Palette Viewer", () -> {
			if (system != null)
				PaletteViewer.open(frame);
		});
		addItem(toolsMenu, "Sprite Viewer", () -> {
			if (system != null)
				SpriteViewer.open(frame);
		});
		addItem(toolsMenu, "Pixel Viewer", () -> {
			if (system != null)
				PixelViewer.open(frame);
		});
		addItem(toolsMenu, "Start/Stop Video Recording", this::toggleVideoRecording);
		addItem(toolsMenu, "Video Recording Settings...", () -> new VideoRecordingSettingsDialog(frame));
		menuBar.add(toolsMenu);
		frame.setJMenuBar(menuBar);

		frame.pack();
		frame.setLocationRelativeTo(null);
		frame.setVisible(true);
		displayWindow.init(256, 192);
		displayWindow.renderFrame(false);
		ready = true;
	}

	public static void main(String[] args) throws Exception {
		// Settings load before anything else, because the constructor reads them.
		loadProperties();
		for (String[] setting : RECORDING_DEFAULTS)
			properties.putIfAbsent(setting[0], setting[1]);
		String rom = null;
		// Given -remotedebug 4711 game.gb, remote debugging is turned on with port 4711 and
		// game.gb is opened; any other argument becomes the program, the last one winning, and a
		// trailing -remotedebug with no port is itself taken as the program.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-remotedebug") && i + 1 < args.length) {
				properties.setProperty("RemoteDebugging", "true");
				properties.setProperty("RemoteDebuggingPort", args[++i]);
			} else
				rom = args[i];
		}
		// Set before the window is built so tables created from now on use the configured font
		// size.
		UIManager.put("Table.font", getFont());
		// invokeAndWait makes instance exist before the remote debugger or openFile below can use
		// it.
		SwingUtilities.invokeAndWait(() -> instance = new Emulicious());
		if (Boolean.parseBoolean(properties.getProperty("RemoteDebugging")))
			setRemoteDebugging(true);
		// Called from the main thread, so openFile runs open on the event thread and waits for it.
		if (rom != null)
			openFile(new File(rom), null, false, false);
	}

	/**
	 * Starts or stops the Debug Adapter Protocol server on the port of the setting RemoteDebuggingPort
	 */

	private static void setRemoteDebugging(boolean enabled) {
		// The setting is stored even when the server can't start, so the next start tries again.
		properties.setProperty("RemoteDebugging", Boolean.toString(enabled));
		if (!enabled)
			DAPDebugger.dispose();
		else
			try {
				// Port 58870 unless RemoteDebuggingPort is set.
				DAPDebugger.create(properties.getInt("RemoteDebuggingPort", 58870));
			} catch (IOException e) {
				// A failure only prints the debugger's status; the Tools menu shows it too when
				// opened.
				System.err.println("Remote debugging: " + DAPDebugger.getStatus());
			}
	}

	private static JMenuItem addItem(JMenu menu, String text, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.addActionListener(e -> action.run());
		menu.add(item);
		return item;
	}

	/**
	 * unload first stops the emulation thread, then the viewers and link close and the settings
	 * are written; the frame goes last.
	 */
	private void exit() {
		unload();
		TileViewer.close();
		TilemapViewer.close();
		PaletteViewer.close();
		SpriteViewer.close();
		PixelViewer.close();
		network.disconnect();
		saveProperties();
		frame.dispose();
	}

	private void chooseFile() {
		// Starts in the last used folder; the parent of the chosen file is kept for next time.
		JFileChooser chooser = new JFileChooser(properties.getProperty("LastDirectory"));
		if (chooser.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
			properties.setProperty("LastDirectory", chooser.getSelectedFile().getParent());
			open(chooser.getSelectedFile(), null);
		}
	}

	/**
	 * Opens a program file
	 * @param file the file
	 * @param system the system to run it on (sms, gg, msx), or null to go by the file's type
	 * @throws IllegalStateException with the reason, when a remote debugging launch can't open it
	 */

	public static void openFile(File file, String system, boolean noDebug, boolean debug) {
		// Entry point for other threads such as the remote debugger; open itself must run on the
		// event thread.
		Runnable open = () -> {
			instance.open(file, system, debug);
		};
		if (SwingUtilities.isEventDispatchThread()) {
			open.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(open);
		} catch (InvocationTargetException e) {
			// A RuntimeException from open, such as the IllegalStateException it throws during a
			// remote debugging launch, reaches the caller unchanged so its message carries the
			// reason; anything else is wrapped.
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Opens the debugger on the running program, or brings it to the front
	 * @param toFront whether the main window is to stay behind the debugger
	 * @return false when no program runs
	 */

	public static boolean openDebugger(boolean toFront) {
		// Off the event thread, it calls itself there and carries the result out through a
		// one-element array.
		if (!SwingUtilities.isEventDispatchThread()) {
			final boolean[] opened = new boolean[1];
			try {
				SwingUtilities.invokeAndWait(() -> opened[0] = openDebugger(toFront));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			return opened[0];
		}
		if (instance.system == null)
			return false;
		Debugger debugger = Debugger.open((DebuggableSystem) instance.system, instance.romFile);
		if (toFront)
			debugger.toFront();
		return true;
	}

	public static void unloadROM() {
		// Queued on the event thread; returns before the program is unloaded.
		SwingUtilities.invokeLater(() -> instance.unload());
	}

	private void open(File file, String systemName) {
		open(file, systemName, false);
	}

	private void open(File file, String systemName, boolean debug) {
		// The previous program is stopped and cleared before anything new is built.
		unload();
		String name = file.getName().toLowerCase();
		String path = file.getPath();
		try {
			// For games.zip holding Tetris.gb, path becomes the zip path, a separator and
			// Tetris.gb, and name becomes tetris.gb, so the type comes from the entry.
			if (name.endsWith(".zip")) {
				path = romInZip(file);
				name = path.toLowerCase();
			}
			// An explicit system name wins; otherwise it is the text after the last dot, or the
			// whole name when there is no dot, which the default case rejects.
			String type = systemName != null ? systemName.toLowerCase() : name.substring(name.lastIndexOf('.') + 1);
			// The patch is looked for beside the opened file and named after it, not after a zip
			// entry: game.sms and game.zip both look for game.ips, while a name whose only dot is
			// at the start, like .sms, stays whole and looks for .sms.ips.
			String ipsName = file.getName().lastIndexOf('.') > 0 ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
			File ipsFile = new File(file.getAbsoluteFile().getParentFile(), ipsName + ".ips");
			// A malformed patch throws IOException here, which aborts the open through the handler
			// below.
			IPS ips = ipsFile.exists() ? new IPS(ipsFile) : null;
			switch (type) {
				case "sms":
				case "gg": {
					if (Boolean.parseBoolean(properties.getProperty("SMSSGColors")))
						SMSDisplayWindow.useSGtmsColors();
					SMSDisplayWindow window = new SMSDisplayWindow(displayWindow, 0, false);
					SMSSoundOutput sound = new SMSSoundOutput(TITLE, SAMPLE_RATE, SOUND_BUFFER_SIZE, 2);
					soundOutput = sound;
					MasterSystem masterSystem;
					// Game Gear and Master System share the MasterSystem type, so the rest of this
					// case serves both.
					if (type.equals("gg")) {
						GameGear gameGear = new GameGear(window, sound, properties.getInt("GGRegion", 0x40));
						// Only the Game Gear gets the Gear-to-Gear link, matching currentLink.
						gameGear.setGearToGear(gearToGear);
						masterSystem = gameGear;
					} else
						masterSystem = new MasterSystem(Boolean.parseBoolean(properties.getProperty("SMSPAL")), window, sound,
								properties.getInt("SMSPSGOption", 0), Boolean.parseBoolean(properties.getProperty("SMSFM")));
					plugInInputDevices(masterSystem);
					// The BIOS setting applies to .sms only, never to .gg.
					if (properties.getProperty("SMSBIOS") != null && type.equals("sms"))
						masterSystem.setBIOS(new SMSCartridge(properties.getProperty("SMSBIOS"), null));
					// With the Everdrive setting on, the program is loaded through its menu ROM
					// and given the recent files list; addRecentFile already runs here, so the
					// file joins that list even if opening fails later.
					cartridge = Boolean.parseBoolean(properties.getProperty("Everdrive"))
							? new MasterEverdrive(properties.getProperty("EverdriveROM"), properties.getProperty("EverdriveFont"), path, addRecentFile(file), ips, false, type.equals("gg"))
							: new SMSCartridge(path, ips);
					masterSystem.insertCartridge(cartridge);
					system = masterSystem;
					setRenderers(window);
					break;
				}
				case "gb":
				case "gbc": {
					GBCartridge gbCartridge = new GBCartridge(path, ips);
					// A .gbc file, or a cartridge that reports colour support, runs on the Game
					// Boy Color.
					boolean colour = type.equals("gbc") || gbCartridge.isCGBSupported();
					GBDisplayWindow window = new GBDisplayWindow(displayWindow);
					GBSoundOutput sound = new GBSoundOutput(TITLE, SAMPLE_RATE, SOUND_BUFFER_SIZE);
					soundOutput = sound;
					sound.setHighPassCoefficient(Double.parseDouble(properties.getProperty("GBHighPassCoefficient", "0.999958")));
					// Controller choice 0 is the Game Boy row of GAMEPAD_PROPERTIES.
					ButtonInputProvider buttons = getButtonInputProvider(0, false);
					GameBoy gameBoy = colour ? new GameBoyColor(window, buttons, sound, network) : new GameBoy(window, buttons, sound, network);
					GBDisplayWindow.setDmgColors(properties.getInts("GBDMGColors"));
					int[] correction = properties.getInts("GBCGBColorCorrection");
					// Without a stored correction, nine zeros are passed.
					GBDisplayWindow.setCgbColorCorrection(correction != null ? correction : new int[9]);
					// the joypad takes the choice when it is made anew
					gameBoy.setAllowPressingOppositeDirections(Boolean.parseBoolean(properties.getProperty("GBAllowOppositeDirections")));
					plugInInputDevices(gameBoy);
					// The boot ROM is built to match the model chosen above.
					gameBoy.setBootROM(colour ? GameBoyColor.createEmuliciousBootROM() : GameBoy.createEmuliciousBootROM());
					gameBoy.insertCartridge(cartridge = gbCartridge);
					system = gameBoy;
					setRenderers(window);
					break;
				}
				case "rom":
				case "mx1":
				case "mx2":
				case "dsk":
				case "msx": {
					MSXDisplayWindow window = new MSXDisplayWindow(displayWindow);
					MSXSoundOutput sound = new MSXSoundOutput(TITLE, SAMPLE_RATE, SOUND_BUFFER_SIZE, 2);
					soundOutput = sound;
					// mx1 forces MSX1 and mx2 forces MSX2; other types follow the MSX2 setting,
					// which defaults to true, so game.rom runs on an MSX2 unless MSX2 is set to
					// false.
					boolean msx2 = type.equals("mx1") ? false : type.equals("mx2") || Boolean.parseBoolean(properties.getProperty("MSX2", "true"));
					MSX msx = new MSX(Boolean.parseBoolean(properties.getProperty("MSXPAL")), window, sound, properties.getInt("MSXRAMSizeShift", 0), msx2);
					msx.plugInInputDevice(0, new MSXKeyboard(keyboardInput));
					plugInInputDevices(msx);
					// These paths come straight from the settings and are null when unset.
					msx.setBIOS(properties.getProperty("MSXBIOS"));
					msx.setSubROM(properties.getProperty("MSXSubROM"));
					msx.setDiskROM(properties.getProperty("MSXDiskROM"));
					msx.setFmPacROM(properties.getProperty("MSXFmPacROM"));
					msx.setFmPacRamFilename(properties.getProperty("MSXFmPacRAM"));
					msx.setMSXDOS2ROM(properties.getProperty("MSXDOS2ROM"));
					msx.setSccCartridgeEnabled(Boolean.parseBoolean(properties.getProperty("MSXSCC")));
					// ROM_TYPES has no .dsk, so a disk image never comes from a zip and the file
					// itself is used.
					cartridge = name.endsWith(".dsk") ? new MSXDisk(file) : new MSXCartridge(path, ips);
					msx.insertCartridge(cartridge);
					system = msx;
					setRenderers(window);
					break;
				}
				default:
					throw new IOException("Unknown file type: " + file.getName());
			}
			// The RAM folder setting applies to every system's cartridge.
			if (properties.getProperty("RAMFolder") != null)
				cartridge.setRamFolder(new File(properties.getProperty("RAMFolder")));
		} catch (IOException | RuntimeException e) {
			// Nothing from the failed attempt may run, and its sound output is closed; the
			// previous program was already unloaded.
			system = null;
			if (soundOutput != null)
				soundOutput.close();
			// During a remote debugging launch the error goes back to the caller as an exception;
			// otherwise it is shown in a dialog.
			if (DAPDebugger.isLaunching())
				throw new IllegalStateException("Could not open " + file + ": " + e.getMessage(), e);
			else
				JOptionPane.showMessageDialog(frame, "Could not open " + file + ":\n" + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
			return;
		}
		// Reached only after a successful load; the memory tracer is hooked up before the
		// emulation thread starts.
		MemoryTracer.trace((DebuggableSystem) system);
		addRecentFile(file);
		romFile = file;
		// Each program gets its own cheat handler and starts with no cheat text.
		cheatHandler = new CheatHandler(system);
		cheats = "";
		cartridge.setCheatHandler(cheatHandler);
		frame.setTitle(TITLE + " - " + file.getName());
		// Packed so the frame fits the new system's display.
		frame.pack();
		// The debugger opens before the first frame runs.
		if (debug)
			openDebugger(true);
		start();
	}

	/**
	 * Lets the video viewers show what the display window of the system renders
	 */

	private static <R extends TilesetRenderer & TilemapRenderer & PaletteRenderer & SpriteRenderer & PixelProvider> void setRenderers(R renderer) {
		// The display window implements all five viewer interfaces, so every viewer is handed the
		// same object.
		TileViewer.setTilesetRenderer(renderer);
		TilemapViewer.setTilemapRenderer(renderer);
		PaletteViewer.setPaletteRenderer(renderer);
		SpriteViewer.setSpriteRenderer(renderer);
		PixelViewer.setPixelProvider(renderer);
	}

	private void start() {
		running = true;
		// The thread keeps the system it was started with, so unload setting the field to null
		// can't reach a running frame.
		final EmulatableSystem system = this.system;
		emulation = new Thread(() -> {
			// Whatever execute returns is added to the next frame's budget: with a per-frame count
			// of 1000 and a return of -12, the next call asks for 988.
			int left = 0;
			while (running) {
				// Same monitor as the synchronized setCheats and gameBoyState, so those never run
				// in the middle of a frame; queued tasks run before the frame.
				synchronized (this) {
					for (Runnable task; (task = tasks.poll()) != null;)
						task.run();
					// Paused rounds skip execution but still run tasks, so Reset or cheats apply
					// while paused.
					if (!paused)
						left = system.execute(system.getCyclesPerFrame() + left);
				}
				if (paused) {
					try {
						Thread.sleep(20);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}, "Emulation");
		// A daemon, so this thread alone doesn't keep the JVM alive.
		emulation.setDaemon(true);
		emulation.start();
	}

	/**
	 * Runs a task on the running system between two frames, or at once when none runs. A system the debugger holds
	 * suspended runs it when it goes on.
	 */

	private void onEmulation(Runnable task) {
		// With nothing loaded the task is dropped; otherwise it waits for the next round of the
		// emulation thread, which runs it even while paused.
		if (system == null)
			return;
		tasks.add(task);
	}

	private void unload() {
		if (system == null)
			return;
		Debugger.close();
		// The loop sees this at its next check, so join waits for the current round to finish.
		running = false;
		try {
			emulation.join();
		} catch (InterruptedException e) {
			// The interrupt is kept for the caller; unloading goes on regardless.
			Thread.currentThread().interrupt();
		}
		// Tasks still queued are dropped, so none runs on the next system.
		tasks.clear();
		MemoryTracer.trace(null);
		// Shut down only after the thread has stopped, so no frame runs on a shut-down system.
		system.shutdown();
		soundOutput.close();
		displayWindow.clearLightPhasers();
		system = null;
		cartridge = null;
		cheatHandler = null;
		// Dropped so getMemoryEditorModel builds one for the next program.
		memoryEditorModel = null;
		MemoryEditor.close();
		romFile = null;
		frame.setTitle(TITLE);
	}

	/**
	 * Finds the program in a .zip file
	 * @return the path of its first entry of a known type, as the cartridges read it (zip path, separator, entry)
	 */

	static String romInZip(File file) throws IOException {
		// Entries are tried in the zip's order and the first match wins.
		try (ZipFile zip = new ZipFile(file)) {
			for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
				String entry = entries.nextElement().getName();
				// the cartridges take the entry after the path's last separator, so only entries at the top level
				for (String type : ROM_TYPES)
					if (entry.toLowerCase().endsWith(type) && entry.indexOf('/') < 0)
						return file.getPath() + File.separator + entry;
			}
		}
		// Reached when no top-level entry has a known ending, for example when the only program
		// lies in sub/game.gb.
		throw new IOException(file.getName() + " holds no program");
	}

	/**
	 * Puts a file first in the recently opened files kept in the settings
	 * @return the recently opened files, the given one first
	 */

	private static List<File> addRecentFile(File file) {
		// The new file goes first; stored entries follow from RecentFile0 up to the first missing
		// number, skipping the new file and stopping at RECENT_FILES, so opening b with stored a,
		// b, c yields b, a, c.
		List<File> files = new ArrayList<>();
		files.add(file.getAbsoluteFile());
		for (int i = 0; properties.getProperty("RecentFile" + i) != null; i++) {
			File recent = new File(properties.getProperty("RecentFile" + i));
			// File.equals compares paths, so a stored entry counts as the same file only when its
			// path matches the new file's absolute path.
			if (!recent.equals(files.get(0)) && files.size() < RECENT_FILES)
				files.add(recent);
		}
		for (int i = 0; i < files.size(); i++)
			properties.setProperty("RecentFile" + i, files.get(i).getPath());
		return files;
	}

	/**
	 * Turns running Master System and Game Gear programs through the Master Everdrive on or off,
	 * asking for its menu ROM if none is set
	 * @return whether it is on
	 */

	private boolean setEverdrive(boolean on) {
		// Asks for the menu ROM only when turning on without one; cancelling leaves the setting
		// unchanged and returns false.
		if (on && properties.getProperty("EverdriveROM") == null) {
			JFileChooser chooser = new JFileChooser(properties.getProperty("LastDirectory"));
			chooser.setDialogTitle("Master Everdrive menu ROM");
			if (chooser.showOpenDialog(frame) != JFileChooser.APPROVE_OPTION)
				return false;
			properties.setProperty("EverdriveROM", chooser.getSelectedFile().getPath());
		}
		// Read only by open, so the choice takes effect with the next program opened.
		properties.setProperty("Everdrive", Boolean.toString(on));
		return on;
	}

	private void editCheats() {
		if (cheatHandler == null)
			return;
		JTextArea text = new JTextArea(cheats, 10, 24);
		if (JOptionPane.showConfirmDialog(frame, new Object[] { "address:value (hex), one a line", new JScrollPane(text) }, "Cheats",
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) != JOptionPane.OK_OPTION)
			return;
		// Applied on the emulation thread between frames; an error is shown back on the event
		// thread, and the previous cheats stay because setCheats parses everything before
		// clearing.
		onEmulation(() -> {
			try {
				setCheats(text.getText());
			} catch (RuntimeException e) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, "Cheats: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE));
			}
		});
	}

	/**
	 * Hands cheats to the running cartridge: a value at an address of ROM replaces what the program reads there,
	 * one at any other address is written there each frame
	 * @param text lines of a hexadecimal address, a colon and a hexadecimal value
	 */

	synchronized void setCheats(String text) {
		List<int[]> codes = new ArrayList<>();
		for (String line : text.split("\n")) {
			if (line.isBlank())
				continue;
			// Spaces around the colon are allowed: C000 : ff gives address 0xC000 and value 0xFF,
			// while 1:2:3 has three parts and is rejected.
			String[] parts = line.trim().split("\\s*:\\s*");
			if (parts.length != 2)
				throw new IllegalArgumentException("not address:value: " + line);
			// Non-hex text throws NumberFormatException, which editCheats reports like the message
			// above.
			codes.add(new int[] { Integer.parseInt(parts[0], 16), Integer.parseInt(parts[1], 16) });
		}
		// Cleared only after every line has parsed.
		cheatHandler.clear();
		for (int[] code : codes) {
			// The running system decides whether the address is ROM.
			if (system.isROMaddress(code[0]))
				cheatHandler.addRomCheat(code[0], code[1]);
			else
				cheatHandler.addRamCheat(code[0], code[1]);
		}
		// Kept only when all codes were handed over.
		cheats = text;
	}

	/**
	 * Opens the input settings and applies what they save: the key maps, the gamepads and the devices on the ports
	 */
	private void showInputSetup() {
		// The dialog edits copies, so cancelling leaves the current maps untouched.
		int[][][] maps = new int[buttonMaps.length][2][];
		for (int slot = 0; slot < maps.length; slot++)
			for (int assignment = 0; assignment < 2; assignment++)
				maps[slot][assignment] = buttonMaps[slot][assignment].clone();
		InputSetupDialog dialog = new InputSetupDialog(frame, JInputHandler.getControllerNames(), maps,
				Boolean.parseBoolean(properties.getProperty("RequireWindowFocus")), properties, system);
		if (!dialog.isApplyChanges())
			return;
		buttonMaps = maps;
		for (int slot = 0; slot < maps.length; slot++)
			for (int assignment = 0; assignment < 2; assignment++)
				properties.setProperty("ButtonMap" + slot + "_" + assignment, java.util.Arrays.toString(maps[slot][assignment]).replaceAll("[\\[\\] ]", ""));
		for (int choice = 0; choice < GAMEPAD_PROPERTIES.length; choice++) {
			properties.setProperty(GAMEPAD_PROPERTIES[choice][0], Integer.toString(dialog.getSelectedGamepad(choice)));
			properties.setProperty(GAMEPAD_PROPERTIES[choice][1], Integer.toString(dialog.getThreshold(choice)));
			properties.setProperty(GAMEPAD_PROPERTIES[choice][2], Boolean.toString(dialog.isGamepadKeyboard(choice)));
		}
		properties.setProperty("SMSInputDeviceA", Integer.toString(dialog.getSMSPlayerAselectedDevice()));
		properties.setProperty("SMSInputDeviceB", Integer.toString(dialog.getSMSPlayerBselectedDevice()));
		properties.setProperty("MSXInputDeviceA", Integer.toString(dialog.getMSXPlayerAselectedDevice()));
		properties.setProperty("MSXInputDeviceB", Integer.toString(dialog.getMSXPlayerBselectedDevice()));
		properties.setProperty("RequireWindowFocus", Boolean.toString(dialog.isRequireWindowFocus()));
		dialog.getProperties().forEach(properties::put);
		saveProperties();
		applyButtonMaps();
		// Plugged in between frames; dropped when nothing runs, and the next open plugs in from
		// the settings anyway.
		onEmulation(() -> plugInInputDevices(system));
	}

	private void applyButtonMaps() {
		// The keyboard takes slot 0 and gamepad i takes slot 1 + i.
		boolean requireWindowFocus = Boolean.parseBoolean(properties.getProperty("RequireWindowFocus"));
		keyboardInput.setButtonMap(buttonMaps[0]);
		keyboardInput.setRequireWindowFocus(requireWindowFocus);
		for (int i = 0; i < gamepadInputs.length; i++) {
			gamepadInputs[i].setButtonMap(buttonMaps[1 + i]);
			gamepadInputs[i].setRequireWindowFocus(requireWindowFocus);
		}
		// Thresholds are stored in percent, so the default 50 becomes 0.5; choices without a
		// gamepad are skipped.
		for (String[] names : GAMEPAD_PROPERTIES) {
			int gamepad = properties.getInt(names[0], -1);
			if (gamepad >= 0)
				JInputHandler.setThreshold(gamepad, properties.getInt(names[1], 50) / 100f);
		}
	}

	/**
	 * Adds the View menu, whose display options are kept in the settings (named like them without spaces) and applied at once,
	 * and the Sound menu, whose check boxes mute the running program's channels
	 */
	private void addViewMenus(JMenuBar menuBar) {
		JMenu viewMenu = new JMenu("View");
		// Each choice list stores its value under its name without spaces, such as
		// PixelAspectRatio.
		addChoices(viewMenu, "Scale", value -> displayWindow.setScale(Float.parseFloat(value)), "1", "2", "3");
		addChoices(viewMenu, "Pixel Aspect Ratio", value -> displayWindow.setPixelAspectRatio(Float.parseFloat(value)), "1", "1.5");
		addChoices(viewMenu, "Frameskip", value -> displayWindow.setFrameskip(Integer.parseInt(value)), "0", "1", "2");
		// Same order as the setters and getters below; the settings drop the spaces, so Integer
		// Scaling is stored as IntegerScaling.
		String[] options = { "Stretch", "Integer Scaling", "Filter", "Scanlines", "Disable Frame Blending" };
		List<Consumer<Boolean>> setters = List.of(displayWindow::setStretch, displayWindow::setIntegerScaling, displayWindow::setFilterEnabled,
				displayWindow::setScanlinesEnabled, displayWindow::setFrameBlendingDisabled);
		List<BooleanSupplier> getters = List.of(displayWindow::isStretch, displayWindow::isIntegerScaling, displayWindow::isFilterEnabled,
				displayWindow::isScanlinesEnabled, displayWindow::isFrameBlendingDisabled);
		JCheckBoxMenuItem[] boxes = new JCheckBoxMenuItem[options.length];
		// stretch and integer scaling turn each other off, so all boxes and settings follow the display window
		Runnable keep = () -> {
			// Boxes and settings are read back from the display window, not taken from the click.
			for (int i = 0; i < boxes.length; i++) {
				boxes[i].setSelected(getters.get(i).getAsBoolean());
				properties.setProperty(options[i].replace(" ", ""), Boolean.toString(boxes[i].isSelected()));
			}
		};
		for (int i = 0; i < options.length; i++) {
			Consumer<Boolean> option = setters.get(i);
			JCheckBoxMenuItem box = boxes[i] = new JCheckBoxMenuItem(options[i]);
			// A missing setting reads as false.
			option.accept(Boolean.parseBoolean(properties.getProperty(options[i].replace(" ", ""))));
			box.addActionListener(e -> {
				option.accept(box.isSelected());
				keep.run();
			});
			viewMenu.add(box);
		}
		// Run once so the boxes show what the display window took.
		keep.run();
		menuBar.add(viewMenu);
		JMenu soundMenu = new JMenu("Sound");
		soundMenu.addMenuListener(new MenuListener() {
			// The output the menu items were last built for; null when nothing ran.
			private SoundOutput listed;

			@Override
			public void menuSelected(MenuEvent e) {
				// the channels are listed anew, unmuted, when another program runs
				SoundOutput running = system != null ? soundOutput : null;
				// Same output as last time: the existing items and their mute ticks stay.
				if (running == listed)
					return;
				listed = running;
				soundMenu.removeAll();
				String[] names = running != null ? running.getChannelNames() : new String[0];
				for (int i = 0; i < names.length; i++) {
					int channel = i;
					JCheckBoxMenuItem mute = new JCheckBoxMenuItem("Mute " + names[i]);
					// Bound to the output listed at build time, so a click never reaches a later
					// program's output.
					mute.addActionListener(a -> running.setChannelMuted(channel, mute.isSelected()));
					soundMenu.add(mute);
				}
			}

			@Override
			public void menuDeselected(MenuEvent e) {
			}

			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		menuBar.add(soundMenu);
	}

	/**
	 * Adds a submenu of choices for a display option, kept in the setting named like it without spaces and applied at once
	 */
	private void addChoices(JMenu menu, String text, Consumer<String> option, String... values) {
		// Unset settings select and apply the first value, such as Scale 1.
		String setting = text.replace(" ", "");
		JMenu choices = new JMenu(text);
		ButtonGroup group = new ButtonGroup();
		for (String value : values) {
			JRadioButtonMenuItem item = new JRadioButtonMenuItem(value, value.equals(properties.getProperty(setting, values[0])));
			item.addActionListener(e -> {
				properties.setProperty(setting, value);
				option.accept(value);
				frame.pack();
			});
			group.add(item);
			choices.add(item);
		}
		option.accept(properties.getProperty(setting, values[0]));
		menu.add(choices);
	}

	/**
	 * Plugs the devices chosen in the input settings into the ports of a Master System, Game Gear or MSX, or the
	 * buttons into a Game Boy
	 */
	private void plugInInputDevices(EmulatableSystem system) {
		// True for the Game Gear too, since open handles it as a MasterSystem.
		boolean sms = system instanceof MasterSystem;
		if (sms)
			((MasterSystem) system).setButtons(new SMSButtons(getButtonInputProvider(3, false)));
		else if (system instanceof GameBoy)
			((GameBoy) system).setInputProvider(getButtonInputProvider(0, false));
		if (!sms && !(system instanceof MSX))
			return;
		for (int port = 0; port < 2; port++) {
			String player = port == 0 ? "A" : "B";
			// Index into GAMEPAD_PROPERTIES: SMS A is 1 and B is 2, MSX A is 4 and B is 5.
			int choice = (sms ? 1 : 4) + port;
			// Device 0, and any number without a case below, plugs in the null device.
			int device = properties.getInt((sms ? "SMSInputDevice" : "MSXInputDevice") + player, 0);
			// The mouse's buttons join in for pointer devices: SMS device 4 and above, MSX device
			// 2.
			ButtonInputProvider buttons = getButtonInputProvider(choice, sms ? device >= 4 : device == 2);
			// A chosen gamepad also serves as pointer; otherwise the mouse does.
			PointerInputProvider pointer = getGamepadInput(choice) != null ? getGamepadInput(choice) : mouseInput;
			system.plugInInputDevice(port, sms ? switch (device) {
				// the MD pads answer like an SMS pad, with B and C as 1 and 2
				case 1, 2, 3 -> new SMSPad(port, buttons);
				case 4 -> new SMSLightPhaser(port, buttons, pointer);
				case 6 -> new SMSPaddleControl(port, Boolean.parseBoolean(properties.getProperty("SMSPaddleControlExport" + player)), buttons, pointer);
				case 7 -> new SegaMegaMouse(port, buttons, pointer);
				case 8 -> new SMSSportsPad(port, buttons, pointer);
				default -> SMSInputDevice.NULL_DEVICE;
			} : switch (device) {
				case 1 -> new MSXJoystick(port, buttons);
				case 2 -> new MSXMouse(port, buttons, pointer);
				default -> MSXInputDevice.NULL_DEVICE;
			});
		}
	}

	/**
	 * Returns the gamepad of a controller choice of the input settings, or null for the keyboard
	 */
	private GamepadInput getGamepadInput(int choice) {
		// -1 means the keyboard; a stored index beyond the controllers found at start-up also
		// yields null.
		int gamepad = properties.getInt(GAMEPAD_PROPERTIES[choice][0], -1);
		return gamepad >= 0 && gamepad < gamepadInputs.length ? gamepadInputs[gamepad] : null;
	}

	/**
	 * Returns the buttons of a controller choice of the input settings: the chosen gamepad, with the keyboard if it is
	 * also used, else the keyboard, with the mouse for the devices that take a pointer
	 */
	private ButtonInputProvider getButtonInputProvider(int choice, boolean pointer) {
		GamepadInput gamepad = getGamepadInput(choice);
		if (gamepad == null)
			return pointer ? either(keyboardInput, mouseInput) : keyboardInput;
		// With Also Use Keyboard on, a button counts as down from either the gamepad or the
		// keyboard.
		return Boolean.parseBoolean(properties.getProperty(GAMEPAD_PROPERTIES[choice][2])) ? either(gamepad, keyboardInput) : gamepad;
	}

	/**
	 * Returns buttons that are down while they are down in either provider
	 */
	private static ButtonInputProvider either(ButtonInputProvider first, ButtonInputProvider second) {
		// Each listener is registered with both providers, so it hears presses from either.
		return new ButtonInputProvider() {
			@Override
			public boolean isButtonDown(int id) {
				return first.isButtonDown(id) || second.isButtonDown(id);
			}

			@Override
			public void addButtonListener(ButtonListener listener) {
				first.addButtonListener(listener);
				second.addButtonListener(listener);
			}

			@Override
			public void removeButtonListener(ButtonListener listener) {
				first.removeButtonListener(listener);
				second.removeButtonListener(listener);
			}
		};
	}

	/**
	 * Writes the screen as a PNG to the recordings folder, named after the program (name.png, name_1.png, ...).
	 */
	private File saveScreenshot() {
		// Uses the recording folder and its crop setting.
		File folder = recordingSettings.getDestinationFolder();
		folder.mkdirs();
		// The full file name is kept, extension included: game.gb is saved as game.gb.png, then
		// game.gb_1.png if that exists.
		String name = romFile != null ? romFile.getName() : TITLE;
		File file = new File(folder, name + ".png");
		for (int i = 1; file.exists(); i++)
			file = new File(folder, name + "_" + i + ".png");
		displayWindow.writeScreenToFile(file, recordingSettings.isCropBorders());
		return file;
	}

	private void toggleVideoRecording() {
		VideoRecorder recorder = VideoRecorder.getInstance();
		// A running recording is stopped and handed to encoding; a failure is shown on the event
		// thread, and a progress update with an empty value means the video is saved.
		if (VideoRecorder.isRecording()) {
			recorder.stopRecording(recordingSettings, System.err,
					() -> SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, "Encoding the video failed", TITLE, JOptionPane.ERROR_MESSAGE)),
					(key, value) -> {
						if (key.equals("progress") && value.isEmpty())
							System.out.println("Video saved to " + recordingSettings.getDestinationFolder());
					});
			return;
		}
		// No new recording without a program, or while the previous one is still encoding.
		if (system == null || VideoRecorder.isEncoding())
			return;
		try {
			recordingSettings.getDestinationFolder().mkdirs();
			// FFMPEGPath is always set here, since main fills in ffmpeg when it is missing.
			recorder.startRecording(displayWindow, romFile, recordingSettings, system.getCyclesPerSecond(), system.getCyclesPerFrame(),
					properties.getProperty("FFMPEGPath"));
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "Could not start the video recording:\n" + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
		}
	}

	/** The video recording settings as VideoRecordingSettingsDialog writes them */
	private final VideoRecorder.Settings recordingSettings = new VideoRecorder.Settings() {
		// Each getter reads the settings when called, so changes made in the settings dialog apply
		// to the next recording.
		public File getDestinationFolder() { return getVideoRecordingsDirectory(); }
		public int getRecordingCompression() { return properties.getInt("VideoRecordingRecordingCompression", 1); }
		public float getScale() { return properties.getInt("VideoRecordingScale", 1); }
		public boolean isCropBorders() { return Boolean.parseBoolean(properties.getProperty("VideoRecordingCropBorders")); }
		// An empty or missing thread count gives -1.
		public int getThreads() { return properties.getProperty("VideoRecordingThreads", "").isEmpty() ? -1 : properties.getInt("VideoRecordingThreads"); }
		public float getPixelAspectRatio() {
			String par = properties.getProperty("VideoRecordingPAR", "");
			// Without a stored ratio, the display window's current one is used.
			return par.isEmpty() ? displayWindow.getPixelAspectRatio() : Float.parseFloat(par);
		}
		public String getEncodingPreset() { return properties.getProperty("VideoRecordingEncodingPreset"); }
		public int getCRF() { return properties.getInt("VideoRecordingCRF", 17); }
		public String getAudioCodec() { return properties.getProperty("VideoRecordingAudioCodec"); }
		public boolean isUseYUV420pColorSpace() { return Boolean.parseBoolean(properties.getProperty("VideoRecordingUseYUV420pColorSpace")); }
	};

	/**
	 * Saves or loads a BGB save state of the running Game Boy
	 */

	private void gameBoyState(boolean save) {
		// Only a Game Boy or Game Boy Color has states here; on other systems the menu items do
		// nothing.
		if (!(system instanceof GameBoy))
			return;
		JFileChooser chooser = new JFileChooser(romFile.getParentFile());
		if ((save ? chooser.showSaveDialog(frame) : chooser.showOpenDialog(frame)) != JFileChooser.APPROVE_OPTION)
			return;
		// Done on the emulation thread between frames; errors come back to the event thread as a
		// dialog.
		onEmulation(() -> {
			try {
				gameBoyState(save, chooser.getSelectedFile());
			} catch (Exception e) {
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(frame, "State: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE));
			}
		});
	}

	synchronized void gameBoyState(boolean save, File file) throws Exception {
		// A saved state carries an MD5 digest of the ROM file's bytes.
		if (save)
			new BGBSaveState((GameBoy) system, romFile, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(romFile.toPath()))).writeToFile(file);
		else {
			GBSaveState state = BGBSaveState.from(file, romFile);
			// A file BGBSaveState doesn't recognize is rejected rather than loaded.
			if (state == null)
				throw new IOException("not a save state");
			system.setState(state.getState(), true, true);
		}
	}

	static Emulicious getInstance() {
		return instance;
	}

	private MemoryEditorModel getMemoryEditorModel() {
		if (memoryEditorModel == null)
			memoryEditorModel = new SystemMemoryEditorModel((DebuggableSystem) system, cartridge);
		return memoryEditorModel;
	}

	/**
	 * Opens the memory editor on the VRAM tab at the given address
	 */

	public static void openMemoryEditorVRAM(int address) {
		if (instance.system != null)
			MemoryEditor.openVRAMaddress(instance.frame, instance.getMemoryEditorModel(), address, address);
	}

	/**
	 * Adds the font size choice to a tool window's View menu; the font applies to the window's hex editors and to
	 * those that open later
	 */

	public static void addFontMenus(final JMenu menu) {
		JMenu fontMenu = new JMenu("Font Size");
		for (final int size : new int[] { 10, 12, 14, 16, 18 }) {
			JMenuItem item = new JMenuItem(size + " pt");
			item.addActionListener(e -> {
				// The size is stored for the whole program, but only the window holding this menu
				// is refreshed now.
				properties.setProperty("FontSize", Integer.toString(size));
				applyFont(SwingUtilities.getWindowAncestor(menu));
			});
			fontMenu.add(item);
		}
		menu.add(fontMenu);
	}

	private static Font getFont() {
		return new FontUIResource(Font.MONOSPACED, Font.PLAIN, properties.getInt("FontSize", 12));
	}

	private static void applyFont(Component window) {
		Font font = getFont();
		UIManager.put("Table.font", font);
		// the hex editors first: the address columns beside them take their row height
		setFont(window, HexEditor.class, font);
		setFont(window, JList.class, font);
	}

	private static void setFont(Component component, Class<?> type, Font font) {
		if (type.isInstance(component))
			component.setFont(font);
		if (component instanceof Container)
			for (Component child : ((Container) component).getComponents())
				setFont(child, type, font);
	}

	private Link currentLink() {
		// Any system other than the Game Gear, or none at all, uses the Game Boy network link.
		return system instanceof GameGear ? gearToGear : network;
	}

	private void link(boolean listen) {
		// Uses localhost and port 5887 unless LinkHost or LinkPort is set.
		String host = properties.getProperty("LinkHost", "localhost");
		int port = properties.getInt("LinkPort", 5887);
		try {
			// Listening waits in the background; connecting blocks until the other side answers or
			// the attempt fails.
			if (listen)
				currentLink().listen(host, port);
			else
				currentLink().connect(host, port);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(frame, "Link: " + e.getMessage(), TITLE, JOptionPane.ERROR_MESSAGE);
		}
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

	static EmulatableSystem getSystem() {
		return instance == null ? null : instance.system;
	}

	static DisplayWindow getDisplayWindow() {
		return instance == null ? null : instance.displayWindow;
	}

	private static void loadProperties() {
		File file = new File(getHomeDirectory(), PROPERTIES_FILE);
		// Without the file the program starts with defaults; a read error is only printed.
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
		// Overwrites the whole file with the current settings; a write error is only printed.
		try (OutputStream out = new FileOutputStream(file)) {
			properties.store(out, TITLE);
		} catch (IOException e) {
			System.err.println("Could not write " + file + ": " + e.getMessage());
		}
	}
}
