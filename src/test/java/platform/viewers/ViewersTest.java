/*
 * Starts the emulator once for the whole class, loads a Master System program into it, then opens
 * each video viewer through the main window's menu and checks what it draws and what its labels
 * say. Colours are read by painting a viewer's canvas into an off-screen image, and clicks and
 * hovers are synthetic mouse events dispatched on the event dispatch thread. The tests share one
 * emulator and its windows, so @Order fixes their sequence: the palette test clicks the tile
 * viewer opened earlier, test 6 loads a Game Boy program into the viewers still open, and test 7
 * combines them into tabs.
 */
package platform.viewers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static platform.SwingTestHelper.onEdt;
import static platform.SwingTestHelper.waitFor;

import common.ClickableJLabel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.function.Predicate;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;
import platform.MemoryEditor;
import platform.MemoryTracerWindow;
import platform.SwingTestHelper;

/**
 * The video viewers opened from the main class's Tools menu on the program it runs
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ViewersTest {
	/**
	 * 24-bit colours with no alpha byte, matching what pixel returns after its mask.
	 */
	private static final int RED = 0xff0000, GREEN = 0x00ff00;

	@TempDir
	static File home;

	/**
	 * A hand-assembled Master System program: its code at $008E copies tile 1 (red) and tile 2
	 * (green) to VRAM $0020, then it fills the tilemap at $3800 with a checkerboard of them,
	 * tile 1 at (0,0).
	 */
	@BeforeAll
	static void runAMasterSystemProgram() throws Exception {
		// Set before the main class starts, so any of its code that reads the user.home property
		// sees the temporary folder.
		System.setProperty("user.home", home.getPath());
		File file = platform.EmuliciousTest.smsProgram(home);
		Emulicious.main(new String[0]);
		Emulicious.openFile(file, null, false, false);
		// A fixed wait with no check, giving the program time to fill VRAM before the first viewer
		// reads it.
		Thread.sleep(500);
	}

	@AfterAll
	static void exit() throws Exception {
		// After test 6 the main window's title names test.gb, so that is the frame closed here, as
		// a user closing it would.
		SwingUtilities.invokeAndWait(() -> {
			Window frame = showing(Emulicious.TITLE + " - test.gb");
			frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING));
		});
	}

	@Test
	@Order(1)
	void theTileViewerShowsTheTilesAndAClickOnTheIndexOpensTheirVRAM() throws Exception {
		Window window = open("Tile Viewer");
		// Refreshing on the event dispatch thread before taking the canvas makes it show the
		// current VRAM.
		ViewerWindow tileset = onEdt(() -> {
			TileViewer.refresh();
			return TileViewer.viewer.viewerWindow;
		});
		// 16 tiles a row: tile 0 (black), tile 1 (red), tile 2 (green)
		assertEquals(0x000000, pixel(tileset, 4, 4));
		// Tiles are 8 canvas dots wide, so x 12 falls in tile 1 (dots 8 to 15) and x 20 in tile 2
		// (dots 16 to 23).
		assertEquals(RED, pixel(tileset, 12, 4));
		assertEquals(GREEN, pixel(tileset, 20, 4));

		mouse(tileset, MouseEvent.MOUSE_PRESSED, 12, 4);
		// A Master System tile takes 32 bytes, so tile 1 starts at 1 × 32 = $0020.
		assertEquals("1 ($1) @ VRAM 0020", find(window, ClickableJLabel.class).getText());
		assertEquals("ROM00:008E", find(window, MemoryTracerWindow.SourceLabel.class).getText(), "the code that wrote the tile");
		assertMemoryEditorOpensAt(window, 0x20);
	}

	@Test
	@Order(2)
	void theTilemapViewerShowsTheMapAndAClickOnTheIndexOpensItsEntry() throws Exception {
		Window window = open("Tilemap Viewer");
		ViewerWindow tilemap = onEdt(() -> {
			TilemapViewer.refresh();
			// This viewer's canvas is found by searching its window rather than through a static
			// field.
			return find(window, ViewerWindow.class);
		});
		// The checkerboard puts red at map cells (0,0) and (1,1) and green at (1,0).
		assertEquals(RED, pixel(tilemap, 4, 4));
		assertEquals(GREEN, pixel(tilemap, 12, 4));
		assertEquals(RED, pixel(tilemap, 12, 12));

		mouse(tilemap, MouseEvent.MOUSE_PRESSED, 12, 12);
		// Dot (12,12) is row 1, column 1; with 32 entries a row the index is 1 × 32 + 1 = 33, and
		// at two bytes an entry its address is $3800 + 33 × 2 = $3842.
		assertTrue(find(window, ClickableJLabel.class).getText().startsWith("33 ($21) @ VRAM 3842 | row: 1 | column: 1"));
		assertMemoryEditorOpensAt(window, 0x3842);
	}

	@Test
	@Order(3)
	void thePaletteViewerShowsTheColoursAndMarksTheOneTheTileViewerPointsAt() throws Exception {
		Window window = open("Palette Viewer");
		ViewerWindow palette = refreshed(PaletteViewer.viewer);
		// 16 colours a row, 8 dots each: colour 1 red, colour 2 green
		assertEquals(RED, pixel(palette, 8, 0));
		assertEquals(GREEN, pixel(palette, 20, 4));

		// the top left pixel of tile 1, which the tile viewer still shows
		Container tileViewer = ((JFrame) showing(Emulicious.TITLE + " - Tile Viewer")).getContentPane();
		// Component 1 of the tile viewer's content pane is searched for a canvas to press on.
		mouse(find((Container) tileViewer.getComponent(1), ViewerWindow.class), MouseEvent.MOUSE_PRESSED, 0, 0);
		assertEquals("1 | $03 | RGB 3, 0, 0", label(window, "Selected Color:"));
		// Marking the selected colour changes what is drawn in colour 1's cell, so it is no longer
		// plain red.
		assertTrue(pixel(palette, 8, 0) != RED, "colour 1 is marked");
	}

	@Test
	@Order(4)
	void theSpriteViewerShowsTheSpritesAndDescribesTheOneUnderThePointer() throws Exception {
		Window window = open("Sprite Viewer");
		ViewerWindow sprites = refreshed(SpriteViewer.viewer);
		assertEquals(0xffffff, pixel(sprites, 4, 4));
		// A move, not a press, is enough for the hover labels to describe the sprite under the
		// pointer.
		mouse(sprites, MouseEvent.MOUSE_MOVED, 4, 4);
		assertEquals("0 | Y: 90 X: 120 | Tile: 1 | 8x8", label(window, "Sprite:"));
		// Sprite 0's Y sits at the table base $3F00, its X at base + $80 and its tile number in
		// the byte after that.
		assertEquals("VRAM Y: 3F00 X: 3F80 Tile: 3F81", label(window, "Sprite Table:"));
	}

	@Test
	@Order(5)
	void thePixelViewerShowsTheFrameWithItsBlankingAndDescribesTheDotUnderThePointer() throws Exception {
		Window window = open("Pixel Viewer");
		ViewerWindow frame = refreshed(PixelViewer.viewer);
		// the picture starts at dot 31 (18 + the left border) of the first line
		assertEquals(RED, pixel(frame, 35, 4));
		assertEquals(0xbfffff, pixel(frame, 0, 230), "vertical blanking");
		mouse(frame, MouseEvent.MOUSE_MOVED, 35, 4);
		assertEquals("<html>M4</html>", label(window, "Mode:"));
		assertEquals("1 (Background)", label(window, "Pixel:"));
	}

	@Test
	@Order(6)
	void aGameBoyProgramOpenedNextIsWhatTheOpenViewerShows() throws Exception {
		// Loading test.gb changes the main window's title, which exit and test 7 look windows up
		// by.
		File file = system.GBTestPrograms.write(system.GBTestPrograms.picture(), new File(home, "test.gb"));
		Emulicious.openFile(file, null, false, false);
		Thread.sleep(500);
		// The tile viewer opened in test 1 is still open, so refreshing it shows the Game Boy's
		// VRAM.
		ViewerWindow tileset = onEdt(() -> {
			TileViewer.refresh();
			return TileViewer.viewer.viewerWindow;
		});
		// tile $20, solid colour 3, starts row 2 of 16 tiles; tile $22 is empty
		assertEquals(0x000000, pixel(tileset, 4, 20));
		assertEquals(0xffffff, pixel(tileset, 20, 20));
	}

	@Test
	@Order(7)
	void combiningTheViewersPutsThemInTabsOfOneWindow() throws Exception {
		onEdt(() -> {
			VideoViewer.open(TileViewer.viewer.owner, "Tilemap", false);
			return null;
		});
		// The combined window's content pane is the tabbed pane itself.
		JTabbedPane tabs = (JTabbedPane) ((JFrame) waitFor(() -> showing(Emulicious.TITLE + " - Video Viewer"))).getContentPane();
		// A fixed pause before reading which tab is selected.
		Thread.sleep(200);
		ViewerWindow tilemap = onEdt(() -> {
			assertEquals("Tilemap", tabs.getTitleAt(tabs.getSelectedIndex()));
			// Five tabs, as many as the viewers the earlier tests opened.
			assertEquals(5, tabs.getTabCount());
			return find((Container) tabs.getSelectedComponent(), ViewerWindow.class);
		});
		// the Game Boy's map: tile $20 at (0,0) and (1,1)
		assertEquals(0x000000, pixel(tilemap, 4, 4));
		assertEquals(0xffffff, pixel(tilemap, 12, 4));
		onEdt(() -> {
			// With the viewers combined, the menu item selects the Tiles tab rather than showing a
			// separate frame.
			menuItem(Emulicious.TITLE + " - test.gb", "Tile Viewer").doClick();
			assertEquals("Tiles", tabs.getTitleAt(tabs.getSelectedIndex()));
			return null;
		});
	}

	/**
	 * Opens the viewer from the main class's Tools menu and returns its window
	 */
	private static Window open(String viewer) throws Exception {
		onEdt(() -> {
			// The menu is looked up in the frame titled for test.sms, so this only works while the
			// Master System program is loaded.
			menuItem(Emulicious.TITLE + " - test.sms", viewer).doClick();
			return null;
		});
		// Polls for up to five seconds until the viewer's frame shows.
		return waitFor(() -> showing(Emulicious.TITLE + " - " + viewer));
	}

	/**
	 * Needs an exact title match; null lets waitFor keep polling.
	 */
	private static Window showing(String title) {
		for (Window window : Window.getWindows())
			if (window.isShowing() && window instanceof JFrame && ((JFrame) window).getTitle().equals(title))
				return window;
		return null;
	}

	/**
	 * Clicks the index label in the viewer's window and checks the memory editor shows the VRAM address
	 */
	private static void assertMemoryEditorOpensAt(Window window, int address) throws Exception {
		onEdt(() -> {
			ClickableJLabel index = find(window, ClickableJLabel.class);
			// Two dots right of the left inset at half the height puts the click inside the
			// label's content rather than on its border.
			index.dispatchEvent(new MouseEvent(index, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0,
					index.getInsets().left + 2, index.getHeight() / 2, 1, false, MouseEvent.BUTTON1));
			return null;
		});
		MemoryEditor editor = (MemoryEditor) ((JFrame) waitFor(() -> showing(Emulicious.TITLE + " - Memory Editor"))).getContentPane();
		onEdt(() -> {
			assertEquals("VRAM", editor.getNameOfSelectedTab());
			// The editor's selection starts at the address the index label gave.
			assertEquals(address, editor.getFirstSelectedAddress());
			return null;
		});
	}

	/**
	 * The canvas of the palette, sprite or pixel viewer, drawn anew
	 */
	private static ViewerWindow refreshed(Viewer viewer) throws Exception {
		return onEdt(() -> {
			viewer.update();
			return viewer.viewerWindow;
		});
	}

	/**
	 * The colour the viewer shows at the given pixel of its canvas
	 */
	private static int pixel(ViewerWindow viewerWindow, int x, int y) throws Exception {
		return onEdt(() -> {
			// Painting into an image the component's size reads what it would draw without
			// capturing the screen.
			BufferedImage image = new BufferedImage(viewerWindow.getWidth(), viewerWindow.getHeight(), BufferedImage.TYPE_INT_RGB);
			Graphics graphics = image.getGraphics();
			viewerWindow.paint(graphics);
			graphics.dispose();
			// getRGB returns the alpha byte too; the mask keeps only red, green and blue for
			// comparison with RED and GREEN.
			return image.getRGB(toWindowX(viewerWindow, x), toWindowY(viewerWindow, y)) & 0xffffff;
		});
	}

	private static void mouse(ViewerWindow viewerWindow, int id, int x, int y) throws Exception {
		onEdt(() -> {
			viewerWindow.dispatchEvent(new MouseEvent(viewerWindow, id, System.currentTimeMillis(), 0,
					toWindowX(viewerWindow, x), toWindowY(viewerWindow, y), 1, false, MouseEvent.BUTTON1));
			return null;
		});
	}

	/**
	 * Scans window x from 0 to the first value whose canvas x reaches the target; if toScreenX
	 * halved its argument, canvas x 12 would give window x 24.
	 */
	private static int toWindowX(ViewerWindow viewerWindow, int x) {
		int windowX = 0;
		while (viewerWindow.toScreenX(windowX) < x)
			windowX++;
		return windowX;
	}

	private static int toWindowY(ViewerWindow viewerWindow, int y) {
		int windowY = 0;
		while (viewerWindow.toScreenY(windowY) < y)
			windowY++;
		return windowY;
	}

	private static <T extends Component> T find(Container container, Class<T> type) {
		return type.cast(find(container, type::isInstance));
	}

	/**
	 * Depth first in component order, testing a container before its children; null when nothing
	 * matches.
	 */
	private static Component find(Container container, Predicate<Component> test) {
		for (Component component : container.getComponents()) {
			if (test.test(component))
				return component;
			if (component instanceof Container) {
				Component found = find((Container) component, test);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * The text of the label with the given title
	 */
	private static String label(Container container, String title) throws Exception {
		// Values are found by the caption on the label's titled border, as they appear on screen.
		return onEdt(() -> ((JLabel) find(container, component -> component instanceof JLabel
				&& ((JLabel) component).getBorder() instanceof TitledBorder
				&& ((TitledBorder) ((JLabel) component).getBorder()).getTitle().equals(title))).getText());
	}

	/**
	 * Searches the whole menu bar of the showing frame with that title, submenus included.
	 */
	private static JMenuItem menuItem(String frameTitle, String text) {
		return SwingTestHelper.menuItem(((JFrame) showing(frameTitle)).getJMenuBar(), text);
	}
}
