package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import system.MasterSystem;

/**
 * The input settings as the main class saves them from InputSetupDialog and applies them to a running Master System
 */
class InputSettingsTest {

	@Test
	void aKeyRemappedInTheDialogMovesThePadAndIsReadAtTheNextStart() throws Exception {
		// The home is kept so that the second start below reads the settings file the first run
		// saved there.
		File home = start();
		changeSMSSettings(sms -> {
			Component right = find(sms, c -> c instanceof JLabel && ((JLabel) c).getText().equals("Right"));
			// The key selector for a direction is taken to be the component right after its label
			// in the same container.
			Component selector = right.getParent().getComponent(indexOf(right) + 1);
			// Pressing D on the selector for Right is what remaps Right to D.
			for (KeyListener listener : selector.getKeyListeners())
				listener.keyPressed(key(selector, KeyEvent.KEY_PRESSED, KeyEvent.VK_D));
		});
		assertPadRightWithKeyD();

		// Closing saves the settings and clears the properties, so the new start can only get the
		// mapping back from the file under home.
		close();
		Emulicious.main(new String[] { new File(home, "game.sms").getPath() });
		assertPadRightWithKeyD();
	}

	@Test
	void theLightPhaserChosenForPortAReadsTheMouse() throws Exception {
		start();
		// The first combo box listing "Unplugged" is taken as port A, which the assertion on
		// device 0 checks, and item 4 as the light phaser.
		changeSMSSettings(sms -> ((JComboBox<?>) find(sms, c -> c instanceof JComboBox && ((JComboBox<?>) c).getItemAt(0).equals("Unplugged"))).setSelectedIndex(4));
		MasterSystem system = (MasterSystem) Emulicious.getSystem();
		DisplayWindow window = Emulicious.getDisplayWindow();
		// the devices are plugged in between two frames, the light phaser's cursor hidden last
		for (int i = 0; i < 200 && !"Invisible".equals(window.getCursor().getName()); i++)
			Thread.sleep(10);
		// The wait above gives up after 200 × 10 ms = 2 s, so these assertions fail rather than
		// hang.
		assertEquals("SMS Light Phaser", system.getInputDeviceName(0));
		assertEquals("SMS Pad", system.getInputDeviceName(1));
		assertEquals("Invisible", window.getCursor().getName());
		assertFalse(system.isButtonDown(0, 0));
		// A left press at (20,20) on the display window must register as button 0 of port A.
		SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new MouseEvent(window, MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON1_DOWN_MASK,
				20, 20, 1, false, MouseEvent.BUTTON1)));
		assertTrue(system.isButtonDown(0, 0));
	}

	/** Closes the program, which saves its settings, and forgets them */
	@AfterEach
	void close() throws Exception {
		SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(new WindowEvent(Emulicious.getFrame(), WindowEvent.WINDOW_CLOSING)));
		Emulicious.getProperties().clear();
	}

	/** Starts the program on a Master System program that loops, with a home of its own; returns the home */
	private static File start() throws Exception {
		// Pointing user.home at a fresh directory keeps the saved settings apart from the real
		// user's and from other tests.
		File home = Files.createTempDirectory("home").toFile();
		System.setProperty("user.home", home.getPath());
		File rom = new File(home, "game.sms");
		Files.write(rom.toPath(), new byte[] { (byte) 0xf3, 0x18, (byte) 0xfe });
		// Cleared before the start so properties left by an earlier run in the same JVM don't
		// apply.
		Emulicious.getProperties().clear();
		Emulicious.main(new String[] { rom.getPath() });
		return home;
	}

	/** Opens Settings > Input, makes a change on the Master System tab and presses OK */
	private static void changeSMSSettings(Consumer<Container> change) throws Exception {
		JMenuItem item = (JMenuItem) find(Emulicious.getFrame().getJMenuBar(), c -> c instanceof JMenuItem && ((JMenuItem) c).getText().equals("Input..."));
		// invokeLater, not invokeAndWait: the dialog is modal and would block this thread until it
		// closed.
		SwingUtilities.invokeLater(item::doClick);
		InputSetupDialog dialog = null;
		// Polls up to 100 times at 100 ms, ten seconds, for the dialog to show.
		for (int i = 0; i < 100 && dialog == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows())
				if (window instanceof InputSetupDialog && window.isShowing())
					dialog = (InputSetupDialog) window;
		}
		Container root = dialog;
		SwingUtilities.invokeAndWait(() -> {
			// Tab 1 of the dialog is the Master System tab; the change and OK both run on the
			// event dispatch thread.
			change.accept((Container) ((JTabbedPane) find(root, JTabbedPane.class::isInstance)).getComponentAt(1));
			((JButton) find(root, c -> c instanceof JButton && ((JButton) c).getText().equals("OK"))).doClick();
		});
		// the main class applies the settings once the dialog's event loop has ended
		SwingUtilities.invokeAndWait(() -> {});
	}

	/** Holds Right, then D, on the main window and reads the pad's Right on port A */
	private static void assertPadRightWithKeyD() throws Exception {
		MasterSystem system = (MasterSystem) Emulicious.getSystem();
		// Right alone must no longer press the pad's Right, only D does; each key is released
		// before the next one.
		for (int code : new int[] { KeyEvent.VK_RIGHT, KeyEvent.VK_D }) {
			SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(key(Emulicious.getFrame(), KeyEvent.KEY_PRESSED, code)));
			assertEquals(code == KeyEvent.VK_D, system.isButtonDown(0, 3));
			SwingUtilities.invokeAndWait(() -> Emulicious.getFrame().dispatchEvent(key(Emulicious.getFrame(), KeyEvent.KEY_RELEASED, code)));
		}
	}

	private static KeyEvent key(Component source, int id, int code) {
		return new KeyEvent(source, id, System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED);
	}

	private static int indexOf(Component component) {
		Component[] siblings = component.getParent().getComponents();
		for (int i = 0; i < siblings.length; i++)
			if (siblings[i] == component)
				return i;
		// -1 when the component is not among its parent's children.
		return -1;
	}

	/** Returns the first component in the tree, depth first, that matches */
	private static Component find(Component root, Predicate<Component> match) {
		if (match.test(root))
			return root;
		// A JMenu's items sit in its popup, not among its children, so getMenuComponents is needed
		// to reach them.
		Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents()
				: root instanceof Container ? ((Container) root).getComponents() : new Component[0];
		for (Component child : children) {
			Component found = find(child, match);
			if (found != null)
				return found;
		}
		return null;
	}
}
