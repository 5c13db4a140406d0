package jinput;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.java.games.input.Component;
import net.java.games.input.Component.Identifier;
import net.java.games.input.Controller;
import net.java.games.input.ControllerEnvironment;

/**
 * The gamepads found by JInput. Their buttons, stick directions and hat directions are delivered
 * as key events on the event dispatch thread, each with a code of its own: the component's index
 * times 4 plus 0 for a button, 0 or 1 for the negative or positive side of an axis, and 0 to 3 for
 * up, down, left and right of a hat. Without gamepads, or where JInput's native library does not
 * load, there are no pads.
 */
public final class JInputHandler {

	/** The native libraries in JInput's natives jar */
	private static final String[] NATIVE_LIBRARIES = {
		"libjinput-linux64.so", "libjinput-osx.jnilib", "jinput-dx8_64.dll", "jinput-raw_64.dll", "jinput-wintab.dll"
	};
	/**
	 * Pause after each round of polling all pads. A press and release within one pause may go
	 * unseen.
	 */
	private static final int POLL_MILLIS = 10;
	/**
	 * An empty AWT component, since KeyEvent needs one as its source. Events from all pads share
	 * it, so it does not tell pads apart.
	 */
	private static final java.awt.Component SOURCE = new java.awt.Component() {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Found once, when the class loads. Pads plugged in later are not seen.
	 */
	private static final Controller[] controllers = findControllers();
	/**
	 * One list per pad, indexed like controllers. Copy-on-write lists let the event thread iterate
	 * while other threads add or remove.
	 */
	private static final List<CopyOnWriteArrayList<KeyListener>> listeners = new ArrayList<>();
	/**
	 * The codes held down at the last poll, per pad. Only the polling thread reads or replaces
	 * them.
	 */
	private static final BitSet[] pressed = new BitSet[controllers.length];
	/**
	 * Set from any thread by setThreshold and read by the polling thread.
	 */
	private static final float[] thresholds = new float[controllers.length];
	/**
	 * The latest stick position per pad, written by the polling thread.
	 */
	private static final float[] x = new float[controllers.length];
	private static final float[] y = new float[controllers.length];

	static {
		// Static fields start in text order, so controllers is already filled and the arrays are
		// sized to it.
		for (int pad = 0; pad < controllers.length; pad++) {
			listeners.add(new CopyOnWriteArrayList<>());
			pressed[pad] = new BitSet();
			// By default a stick counts as pushed halfway.
			thresholds[pad] = .5f;
		}
		if (controllers.length > 0) {
			// No thread runs without pads. As a daemon it does not keep the JVM alive.
			Thread thread = new Thread(JInputHandler::poll, "JInput");
			thread.setDaemon(true);
			thread.start();
		}
	}

	private JInputHandler() {
	}

	/**
	 * Returns the names of the gamepads, indexed by pad number
	 */
	public static String[] getControllerNames() {
		String[] names = new String[controllers.length];
		for (int pad = 0; pad < names.length; pad++)
			names[pad] = controllers[pad].getName();
		return names;
	}

	public static void addKeyListener(int pad, KeyListener listener) {
		// Pad numbers out of range are ignored. addIfAbsent keeps one listener from getting each
		// event twice.
		if (pad >= 0 && pad < controllers.length)
			listeners.get(pad).addIfAbsent(listener);
	}

	public static void removeKeyListener(int pad, KeyListener listener) {
		if (pad >= 0 && pad < controllers.length)
			listeners.get(pad).remove(listener);
	}

	/**
	 * Sets how far (0 to 1) a stick must be pushed for its direction to count as pressed
	 */
	public static void setThreshold(int pad, float threshold) {
		if (pad >= 0 && pad < controllers.length)
			thresholds[pad] = threshold;
	}

	/**
	 * Returns the stick's horizontal position, from -1 (left) to 1 (right)
	 */
	public static float getX(int pad) {
		// 0, the centre, for a pad that does not exist.
		return pad >= 0 && pad < controllers.length ? x[pad] : 0;
	}

	/**
	 * Returns the stick's vertical position, from -1 (up) to 1 (down)
	 */
	public static float getY(int pad) {
		return pad >= 0 && pad < controllers.length ? y[pad] : 0;
	}

	public static String getComponentName(int pad, int code) {
		// code / 4 is the component index and code & 3 the direction. E.g. code 13 is component 3,
		// direction 1: "Down" for a hat, " +" for an axis.
		Component component = getComponent(pad, code / 4);
		if (component == null)
			return "Unknown " + code;
		if (isPov(component))
			return component.getName() + " " + new String[] { "Up", "Down", "Left", "Right" }[code & 3];
		if (component.isAnalog())
			return component.getName() + ((code & 3) == 0 ? " -" : " +");
		return component.getName();
	}

	public static int getPovUp(int pad) {
		return getCode(pad, Identifier.Axis.POV, 0);
	}

	public static int getPovDown(int pad) {
		return getCode(pad, Identifier.Axis.POV, 1);
	}

	public static int getPovLeft(int pad) {
		return getCode(pad, Identifier.Axis.POV, 2);
	}

	public static int getPovRight(int pad) {
		return getCode(pad, Identifier.Axis.POV, 3);
	}

	public static int getStickUp(int pad) {
		return getCode(pad, Identifier.Axis.Y, 0);
	}

	public static int getStickDown(int pad) {
		return getCode(pad, Identifier.Axis.Y, 1);
	}

	public static int getStickLeft(int pad) {
		return getCode(pad, Identifier.Axis.X, 0);
	}

	public static int getStickRight(int pad) {
		return getCode(pad, Identifier.Axis.X, 1);
	}

	public static int getAButton(int pad) {
		// Falls back to the pad's first button (n = 0) when none is identified as A. B falls back
		// to the second.
		return getButtonCode(pad, Identifier.Button.A, 0);
	}

	public static int getBButton(int pad) {
		return getButtonCode(pad, Identifier.Button.B, 1);
	}

	public static int getStartButton(int pad) {
		// n = -1 means no fallback, so a pad without a START button gets -1.
		return getButtonCode(pad, Identifier.Button.START, -1);
	}

	public static int getSelectButton(int pad) {
		return getButtonCode(pad, Identifier.Button.SELECT, -1);
	}

	private static Component getComponent(int pad, int index) {
		if (pad < 0 || pad >= controllers.length || index < 0)
			return null;
		Component[] components = controllers[pad].getComponents();
		return index < components.length ? components[index] : null;
	}

	/**
	 * Returns the code of a component's direction, or -1 if the pad has no such component
	 */
	private static int getCode(int pad, Identifier identifier, int direction) {
		if (pad < 0 || pad >= controllers.length)
			return -1;
		Component[] components = controllers[pad].getComponents();
		// The first component with the identifier wins.
		for (int i = 0; i < components.length; i++)
			if (components[i].getIdentifier() == identifier)
				return i * 4 + direction;
		return -1;
	}

	/**
	 * Returns the code of the button with the given identifier, else of the pad's n-th button,
	 * or -1
	 */
	private static int getButtonCode(int pad, Identifier identifier, int n) {
		int code = getCode(pad, identifier, 0);
		// getCode's -1 does not tell a missing pad from a missing button, so the pad range is
		// checked again before the fallback.
		if (code >= 0 || pad < 0 || pad >= controllers.length)
			return code;
		Component[] components = controllers[pad].getComponents();
		for (int i = 0; i < components.length; i++)
			if (components[i].getIdentifier() instanceof Identifier.Button && n-- == 0)
				return i * 4;
		return -1;
	}

	private static boolean isPov(Component component) {
		return component.getIdentifier() == Identifier.Axis.POV;
	}

	private static void poll() {
		while (true) {
			for (int pad = 0; pad < controllers.length; pad++)
				if (controllers[pad].poll())
					update(pad);
			try {
				Thread.sleep(POLL_MILLIS);
			} catch (InterruptedException e) {
				// An interrupt ends polling for all pads.
				return;
			}
		}
	}

	/**
	 * Reads a pad's components and sends key events for the codes that were pressed or released
	 * since the last poll
	 */
	private static void update(final int pad) {
		Component[] components = controllers[pad].getComponents();
		// Built fresh on each poll, so a code not set here counts as released.
		BitSet now = new BitSet();
		for (int i = 0; i < components.length; i++) {
			Component component = components[i];
			float value = component.getPollData();
			// If a pad lists several X or Y axes, the last one ends up in x or y.
			if (component.getIdentifier() == Identifier.Axis.X)
				x[pad] = value;
			else if (component.getIdentifier() == Identifier.Axis.Y)
				y[pad] = value;
			if (isPov(component)) {
				// A centred hat sets none of its four codes. A diagonal sets two, e.g. UP_RIGHT
				// sets up and right. Left wraps around: it spans from DOWN_LEFT up to the highest
				// value and from the lowest value up to UP_LEFT.
				if (value != Component.POV.OFF) {
					now.set(i * 4, value >= Component.POV.UP_LEFT && value <= Component.POV.UP_RIGHT);
					now.set(i * 4 + 1, value >= Component.POV.DOWN_RIGHT && value <= Component.POV.DOWN_LEFT);
					now.set(i * 4 + 2, value >= Component.POV.DOWN_LEFT || value <= Component.POV.UP_LEFT);
					now.set(i * 4 + 3, value >= Component.POV.UP_RIGHT && value <= Component.POV.DOWN_RIGHT);
				}
			} else if (component.isAnalog()) {
				// Relative axes report motion, not position, so they give no codes.
				if (!component.isRelative()) {
					// The negative side is code i*4 and the positive side i*4+1. E.g. with
					// threshold .5, a value of -.7 presses the negative side.
					now.set(i * 4, value <= -thresholds[pad]);
					now.set(i * 4 + 1, value >= thresholds[pad]);
				}
			} else
				now.set(i * 4, value > .5f);
		}
		// now XOR the last state: exactly the codes pressed or released since the last poll.
		BitSet changed = (BitSet) now.clone();
		changed.xor(pressed[pad]);
		// Replaced before sending, so the next poll compares with this state.
		pressed[pad] = now;
		for (int code = changed.nextSetBit(0); code >= 0; code = changed.nextSetBit(code + 1)) {
			final KeyEvent event = new KeyEvent(SOURCE, now.get(code) ? KeyEvent.KEY_PRESSED : KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
			// Delivered on the event dispatch thread, in ascending code order within one poll. The
			// listener list is read at delivery, so a listener added in between also gets the
			// event.
			EventQueue.invokeLater(() -> {
				for (KeyListener listener : listeners.get(pad)) {
					if (event.getID() == KeyEvent.KEY_PRESSED)
						listener.keyPressed(event);
					else
						listener.keyReleased(event);
				}
			});
		}
	}

	/**
	 * Returns the gamepads and joysticks JInput finds, after putting its native libraries where
	 * it looks for them
	 */
	private static Controller[] findControllers() {
		try {
			// deleteOnExit deletes in reverse order of registration. The directory, registered
			// first, therefore goes after the files in it, since a directory that still holds
			// files is not deleted.
			File dir = Files.createTempDirectory("jinput").toFile();
			dir.deleteOnExit();
			for (String name : NATIVE_LIBRARIES) {
				try (InputStream in = JInputHandler.class.getResourceAsStream("/" + name)) {
					// Libraries missing from the class path are skipped.
					if (in != null) {
						File file = new File(dir, name);
						Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						file.deleteOnExit();
					}
				}
			}
			// The natives jar has Linux natives for x86-64 only; elsewhere the system's JInput library
			// (Debian's libjinput-jni) stands in under the name JInput loads
			String arch = System.getProperty("os.arch");
			if (!arch.equals("amd64") && !arch.equals("x86_64")) {
				for (String path : System.getProperty("java.library.path").split(File.pathSeparator)) {
					File library = new File(path, System.mapLibraryName("jinput"));
					if (library.exists()) {
						File file = new File(dir, NATIVE_LIBRARIES[0]);
						Files.copy(library.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
						file.deleteOnExit();
						// Only the first match on the library path is used.
						break;
					}
				}
			}
			// Set before the environment is first created below, as JInput reads it when loading
			// its natives.
			System.setProperty("net.java.games.input.librarypath", dir.getAbsolutePath());
			List<Controller> pads = new ArrayList<>();
			for (Controller controller : ControllerEnvironment.getDefaultEnvironment().getControllers())
				if (controller.getType() == Controller.Type.GAMEPAD || controller.getType() == Controller.Type.STICK)
					pads.add(controller);
			return pads.toArray(new Controller[0]);
		} catch (IOException | LinkageError | RuntimeException e) {
			System.err.println("No gamepads: " + e);
			return new Controller[0];
		}
	}
}
