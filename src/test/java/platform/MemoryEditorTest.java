/*
 * Tests the memory editor while a Master System is running. Once per class, a small ROM is written
 * to a temp folder together with a table file and opened in the emulator. The ROM holds a program
 * that turns the display on and keeps copying RAM 0xC000 to 0xC001, plus some text and bytes to
 * look for. The Memory Editor window is then opened from the Tools menu. Tests work Swing on the
 * event thread through onEdt: they select a tab and an address, type by calling the hex editor's
 * key listeners, and then check the emulated RAM, the screen, the dialogs and the saved patches.
 * The tests share one editor and one system, so each one selects its own tab and address first.
 */
package platform;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static platform.SwingTestHelper.onEdt;
import static platform.SwingTestHelper.waitFor;

import components.cartridge.SMSCartridge;

import hexeditor.HexEditor;
import hexeditor.HexEditorModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import patching.IPS;
import system.MasterSystem;

/**
 * The memory editor opened on a running Master System
 */
class MemoryEditorTest {
	/**
	 * ROM offsets where the fixture puts the text EMU, the bytes 12 34 56 and the table codes 1 2
	 * 3. PATCHED is the byte the patch test changes, which is zero in the file.
	 */
	private static final int TEXT = 0x150, BYTES = 0x200, TABLE_CODES = 0x180, PATCHED = 0x300;

	@TempDir
	static File dir;
	private static File romFile;
	private static MasterSystem system;
	private static JFrame window;
	private static MemoryEditor editor;

	@BeforeAll
	static void openOnARunningMasterSystem() throws Exception {
		// Pointing user.home at the temp folder sends whatever the program keeps there into that
		// folder.
		System.setProperty("user.home", dir.getPath());
		byte[] rom = new byte[0x4000];
		// mode 4 with the left column blank (the backdrop, colour 16), display on:
		// ld a,$24 / out ($BF),a / ld a,$80 / out ($BF),a / ld a,$40 / ... $81 / xor a / ... $87
		// loop: ld a,($C000) / ld ($C001),a / jr loop
		byte[] program = { 0x3E, 0x24, (byte) 0xD3, (byte) 0xBF, 0x3E, (byte) 0x80, (byte) 0xD3, (byte) 0xBF, 0x3E, 0x40, (byte) 0xD3, (byte) 0xBF,
				0x3E, (byte) 0x81, (byte) 0xD3, (byte) 0xBF, (byte) 0xAF, (byte) 0xD3, (byte) 0xBF, 0x3E, (byte) 0x87, (byte) 0xD3, (byte) 0xBF,
				0x3A, 0x00, (byte) 0xC0, 0x32, 0x01, (byte) 0xC0, 0x18, (byte) 0xF8 };
		System.arraycopy(program, 0, rom, 0, program.length);
		System.arraycopy("EMU".getBytes(), 0, rom, TEXT, 3);
		System.arraycopy(new byte[] { 0x12, 0x34, 0x56 }, 0, rom, BYTES, 3);
		System.arraycopy(new byte[] { 1, 2, 3 }, 0, rom, TABLE_CODES, 3);
		romFile = new File(dir, "rom.sms");
		Files.write(romFile.toPath(), rom);
		// found next to the ROM when the editor opens
		Files.write(new File(dir, "rom.tbl").toPath(), "45=E\n4D=M\n55=U\n01=a\n0203=bc\n".getBytes());

		// Starts the whole program and then loads the ROM; the cast expects the .sms file to bring
		// up a MasterSystem.
		Emulicious.main(new String[0]);
		Emulicious.openFile(romFile, null, false, false);
		system = (MasterSystem) Emulicious.getSystem();
		// The menu click runs on the event thread, but the window shows up later, so waitFor polls
		// for a showing frame whose title ends with Memory Editor.
		SwingUtilities.invokeAndWait(() -> menuItem(Emulicious.getFrame(), "Tools", "Memory Editor").doClick());
		window = (JFrame) waitFor(() -> find(Window.getWindows(), w2 -> w2 instanceof JFrame && ((JFrame) w2).getTitle().endsWith("Memory Editor") && w2.isShowing()));
		// The content pane of that frame is the MemoryEditor itself.
		editor = (MemoryEditor) window.getContentPane();
	}

	@AfterAll
	static void close() throws Exception {
		SwingUtilities.invokeAndWait(MemoryEditor::close);
	}

	@Test
	void aRamByteEditedIsWhatTheProgramReads() throws Exception {
		onEdt(() -> {
			editor.selectTabByName("RAM", null, 0);
			// Two hex digits make one byte, written at the selected address 0.
			type("42");
			return null;
		});
		assertEquals(0x42, system.getRAM()[0]);
		// The running program copies 0xC000 to 0xC001 in a loop, so after a short wait RAM[1]
		// holds the edited 0x42 as well.
		Thread.sleep(100);
		assertEquals(0x42, system.getRAM()[1]);
	}

	@Test
	void aPaletteByteEditedShowsOnTheScreen() throws Exception {
		onEdt(() -> {
			// Palette offset 0x10 is colour 16, the backdrop that the program's setup shows in the
			// blank left column.
			editor.selectTabByName("Palettes", null, 0x10);
			type("0F");
			return null;
		});
		Thread.sleep(100);
		// Pixel (0, 0) lies in that blank column; masking with 0xffffff compares the colour
		// without its alpha.
		assertEquals(0xffff00, Emulicious.getDisplayWindow().getCurrentImage(1f, true).getRGB(0, 0) & 0xffffff, "the left column, in the backdrop colour");
	}

	@Test
	void undoRestoresTheByte() throws Exception {
		// Written directly, so undo has a known value to go back to.
		system.getRAM()[0x20] = 0x5A;
		onEdt(() -> {
			editor.selectTabByName("RAM", null, 0x20);
			type("99");
			return null;
		});
		assertEquals(0x99, system.getRAM()[0x20]);
		Thread.sleep(300); // the editor refreshes meanwhile
		onEdt(() -> {
			menuItem(window, "Edit", "Undo").doClick();
			return null;
		});
		assertEquals(0x5A, system.getRAM()[0x20]);
	}

	@Test
	void findLandsOnTextAndOnHexBytes() throws Exception {
		MemoryEditor.FindDialog dialog = onEdt(() -> {
			editor.selectTabByName("ROM", null, 0);
			editor.openFindDialog(window);
			// The find dialog is its own window, so it is looked up among all open windows.
			return (MemoryEditor.FindDialog) find(Window.getWindows(), w -> w instanceof MemoryEditor.FindDialog);
		});
		onEdt(() -> {
			search(dialog, "EMU", "Find Next");
			// The search starts at the selected address 0, and the first EMU from there is at
			// TEXT.
			assertEquals(TEXT, editor.getFirstSelectedAddress());

			button(dialog, "HEX").doClick();
			dialog.checkBoxCSorLE.setSelected(true); // little endian
			// With little endian on, the hex 563412 is looked for as 12 34 56, which the test
			// expects at BYTES.
			search(dialog, "563412", "Find Next");
			assertEquals(BYTES, editor.getFirstSelectedAddress());

			// The same check box, still selected, now stands for case sensitivity, so a search for
			// emu finds nothing and the selection stays at BYTES. Once the box is cleared, Find
			// Previous goes back to TEXT.
			button(dialog, "Text").doClick(); // case sensitive
			search(dialog, "emu", "Find Previous");
			assertEquals(BYTES, editor.getFirstSelectedAddress());
			dialog.checkBoxCSorLE.setSelected(false);
			search(dialog, "emu", "Find Previous");
			assertEquals(TEXT, editor.getFirstSelectedAddress());

			// with nothing selected a regular expression is looked for from the start
			hexEditor().clearSelection();
			dialog.checkBoxRegularExpression.setSelected(true);
			search(dialog, "E.U", "Find Next");
			assertEquals(TEXT, editor.getFirstSelectedAddress());
			dialog.checkBoxRegularExpression.setSelected(false);
			dialog.setVisible(false);
			return null;
		});
	}

	@Test
	void goToLandsOnAnAddressOrALabel() throws Exception {
		// Gives TEXT the label Title and 0x10 the label -, so the Go To list can be checked for
		// which labels it offers.
		SystemMemoryEditorModel.setDebugInfo(new SystemMemoryEditorModel.DebugInfo() {
			public List<String> getLabels(int romAddress) {
				return romAddress == TEXT ? Arrays.asList("Title") : romAddress == 0x10 ? Arrays.asList("-") : null;
			}

			public List<String> getRAMlabels(int ramAddress) {
				return null;
			}

			public List<String> getSRAMlabels(int sramAddress) {
				return null;
			}

			public boolean isCode(int romAddress) {
				return false;
			}

			public boolean isRAMcode(int ramAddress) {
				return false;
			}
		});
		// The finally block removes these labels again, so other tests never see them.
		try {
			onEdt(() -> {
				editor.selectTabByName("RAM", null, 0);
				return null;
			});
			// C010 is a CPU address in RAM, so the editor switches to the RAM tab and selects
			// offset 0x10.
			goTo("C010");
			assertEquals("RAM", editor.getNameOfSelectedTab());
			assertEquals(0x10, editor.getFirstSelectedAddress());

			// a copied address is the one selected when it was copied
			String copied = onEdt(() -> {
				editor.copySelectedAddressToClipboard();
				return (String) Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor);
			});
			assertTrue(copied.contains("C010"), copied);

			onEdt(() -> {
				editor.selectTabByName("ROM", null, 0);
				return null;
			});
			assertEquals(Arrays.asList("Title"), goTo("Title"), "anonymous labels are not offered");
			assertEquals(TEXT, editor.getFirstSelectedAddress());
			// Going to a label must leave the copied address on the clipboard.
			assertEquals(copied, onEdt(() -> Toolkit.getDefaultToolkit().getSystemClipboard().getData(DataFlavor.stringFlavor)));

			// as the viewers open it on a VRAM address
			onEdt(() -> {
				Emulicious.openMemoryEditorVRAM(0x3800);
				return null;
			});
			assertEquals("VRAM", editor.getNameOfSelectedTab());
			assertEquals(0x3800, editor.getFirstSelectedAddress());
		} finally {
			SystemMemoryEditorModel.setDebugInfo(null);
		}
	}

	@Test
	void aTableFileShowsText() throws Exception {
		HexEditorModel model = onEdt(() -> {
			editor.selectTabByName("ROM", null, 0);
			return hexEditor().getModel();
		});
		// The table maps 01 to a and the pair 02 03 to bc, so the bytes 1, 2, 3 read as a, bc and
		// a blank. EMU reads through 45, 4D and 55, and the zero byte after it has no entry.
		assertEquals("a", symbolAt(model, TABLE_CODES));
		assertEquals("bc", symbolAt(model, TABLE_CODES + 1));
		assertEquals(" ", symbolAt(model, TABLE_CODES + 2), "the second byte of a two-byte code");
		assertEquals("E", symbolAt(model, TEXT));
		assertEquals(".", symbolAt(model, TEXT + 3), "no text for this byte");
	}

	@Test
	void romSavedAsIpsPatchRedoesTheEditWhenLoaded() throws Exception {
		JTabbedPane tabs = onEdt(() -> {
			editor.selectTabByName("ROM", null, PATCHED);
			type("77");
			return (JTabbedPane) find(components(editor), c -> c instanceof JTabbedPane);
		});
		// The tab title of a changed ROM starts with an asterisk.
		int romTab = tabs.indexOfTab("*ROM");
		assertTrue(romTab >= 0, "the ROM is marked as changed");

		File patch = new File(dir, "edit.ips");
		// The click is queued rather than waited for, because it opens a file chooser that the
		// test has to find and approve while it is showing.
		SwingUtilities.invokeLater(() -> menuItem(window, "File", "Save As...").doClick());
		JFileChooser chooser = (JFileChooser) waitFor(() -> find(showingComponents(), c -> c instanceof JFileChooser));
		onEdt(() -> {
			chooser.setSelectedFile(patch);
			chooser.approveSelection();
			return null;
		});
		// An empty task on the event thread waits until whatever the approval queued has run, and
		// only then is the title checked.
		onEdt(() -> null);
		// Saving removes the asterisk again.
		assertEquals("ROM", tabs.getTitleAt(romTab));

		// The untouched ROM file loaded with the patch gives 0x77 at PATCHED, while without the
		// patch the byte is still 0. So the edit went into the patch, not into the ROM file.
		assertEquals(0x77, new SMSCartridge(romFile.getPath(), new IPS(patch)).getRom()[PATCHED]);
		assertEquals(0, new SMSCartridge(romFile.getPath(), null).getRom()[PATCHED]);
	}

	/** Opens Go To, enters text and confirms; returns the labels offered */
	private static List<Object> goTo(String text) throws Exception {
		// Queued for the same reason as Save As: the dialog has to be found and answered while it
		// is showing.
		SwingUtilities.invokeLater(() -> editor.openGoToDialog(window));
		JOptionPane optionPane = (JOptionPane) waitFor(() -> find(showingComponents(), c -> c instanceof JOptionPane));
		List<Object> labels = onEdt(() -> {
			JComboBox<?> comboBox = (JComboBox<?>) find(components(optionPane), c -> c instanceof JComboBox);
			List<Object> items = new ArrayList<>();
			for (int i = 0; i < comboBox.getItemCount(); i++)
				items.add(comboBox.getItemAt(i));
			((JTextComponent) comboBox.getEditor().getEditorComponent()).setText(text);
			// Setting the value closes the option pane as if OK had been pressed, and the editor
			// then goes to the text.
			optionPane.setValue(JOptionPane.OK_OPTION);
			return items;
		});
		onEdt(() -> null);
		return labels;
	}

	private static void search(MemoryEditor.FindDialog dialog, String text, String button) {
		((JTextComponent) dialog.find.getEditor().getEditorComponent()).setText(text);
		button(dialog, button).doClick();
	}

	private static String symbolAt(HexEditorModel model, int address) {
		// The model is read by row and column, 16 bytes to a row, e.g. 0x181 is row 24, column 1.
		return model.getSymbolAt(address / 16, address % 16);
	}

	/** Types hex digits into the hex editor of the current tab */
	private static void type(String digits) {
		HexEditor hexEditor = hexEditor();
		for (char c : digits.toCharArray()) {
			// Keys go straight to the listeners instead of the event queue, so the typing is
			// finished when this returns. Callers run it on the event thread.
			KeyEvent e = new KeyEvent(hexEditor, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c);
			for (KeyListener l : hexEditor.getKeyListeners())
				l.keyTyped(e);
		}
	}

	private static HexEditor hexEditor() {
		JTabbedPane tabs = (JTabbedPane) find(components(editor), c -> c instanceof JTabbedPane);
		// Searches only inside the selected tab, because each tab holds a hex editor of its own.
		return (HexEditor) find(components((Container) tabs.getSelectedComponent()), c -> c instanceof HexEditor);
	}

	private static AbstractButton menuItem(JFrame window, String menu, String item) {
		for (int i = 0; i < window.getJMenuBar().getMenuCount(); i++) {
			JMenu m = window.getJMenuBar().getMenu(i);
			if (m.getText().equals(menu))
				for (Component c : m.getMenuComponents())
					if (c instanceof AbstractButton && ((AbstractButton) c).getText().equals(item))
						return (AbstractButton) c;
		}
		throw new AssertionError(menu + " > " + item);
	}

	private static AbstractButton button(Container container, String text) {
		return (AbstractButton) find(components(container), c -> c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()));
	}

	/**
	 * Collects every descendant depth first, leaving out the container itself.
	 */
	private static List<Component> components(Container container) {
		List<Component> all = new ArrayList<>();
		for (Component c : container.getComponents()) {
			all.add(c);
			if (c instanceof Container)
				all.addAll(components((Container) c));
		}
		return all;
	}

	private static List<Component> showingComponents() {
		List<Component> all = new ArrayList<>();
		for (Window w : Window.getWindows())
			if (w.isShowing())
				all.addAll(components(w));
		return all;
	}

	private static <T> T find(Iterable<T> items, Predicate<T> predicate) {
		for (T item : items)
			if (predicate.test(item))
				return item;
		// Returns null when nothing matches; callers cast that result directly.
		return null;
	}

	private static <T> T find(T[] items, Predicate<T> predicate) {
		return find(Arrays.asList(items), predicate);
	}
}
