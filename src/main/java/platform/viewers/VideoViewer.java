package platform.viewers;

import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import platform.Emulicious;

/**
 * The video viewers combined in one window, a tab each. Once combined, the viewers open here.
 */
public final class VideoViewer {

	/**
	 * Never reset in this class, so once combined the viewers stay combined.
	 */
	private static Window window;
	private static JTabbedPane tabs;

	private VideoViewer() {
	}

	public static boolean isCombined() {
		return window != null;
	}

	/**
	 * Opens the combined window on the tab of the given title ("Tiles", "Tilemap", "Palette",
	 * "Sprites" or "Pixels"); an open window is only brought up when minimized is false
	 */
	public static void open(Window owner, String tab, boolean minimized) {
		if (window == null) {
			window = Emulicious.isUseFrames() ? new JFrame(Emulicious.TITLE + " - Video Viewer") : new JDialog(owner, Emulicious.TITLE + " - Video Viewer");
			window.setIconImages(owner.getIconImages());
			tabs = new JTabbedPane();
			// Each stealContentPane disposes that viewer's own window. Tiles and Tilemap must stay
			// at indices 0 and 1, which refreshSelectedTab relies on.
			tabs.addTab("Tiles", TileViewer.stealContentPane(owner));
			tabs.addTab("Tilemap", TilemapViewer.stealContentPane(owner));
			tabs.addTab("Palette", PaletteViewer.stealContentPane(owner));
			tabs.addTab("Sprites", SpriteViewer.stealContentPane(owner));
			tabs.addTab("Pixels", PixelViewer.stealContentPane(owner));
			((RootPaneContainer) window).setContentPane(tabs);
			// Added after the tabs, so filling the pane does not start refreshes.
			tabs.addChangeListener(new ChangeListener() {
				@Override
				public void stateChanged(ChangeEvent e) {
					refreshSelectedTab();
				}
			});
			window.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					// Only the tile and tilemap viewers keep timers that outlive their canvas
					// hiding; the others stop when their canvas stops showing.
					TileViewer.stopRefreshTimer();
					TilemapViewer.stopRefreshTimer();
				}
			});
			window.pack();
			window.setLocationRelativeTo(owner);
			// A newly made window always shows, whatever minimized says.
			minimized = false;
		}
		// An unknown title gives -1, so the first tab is selected.
		tabs.setSelectedIndex(Math.max(0, tabs.indexOfTab(tab)));
		if (!minimized) {
			window.setVisible(true);
		}
		// refreshing waits until the window shows, since the viewers skip a refresh while hidden
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				refreshSelectedTab();
			}
		});
	}

	/**
	 * Lets only the viewer on the selected tab refresh itself, and refreshes it (the palette, sprite
	 * and pixel viewers do so on their own while they show)
	 */
	private static void refreshSelectedTab() {
		TileViewer.stopRefreshTimer();
		TilemapViewer.stopRefreshTimer();
		if (tabs.getSelectedIndex() == 0) {
			TileViewer.restartRefreshTimer();
			TileViewer.refresh();
		} else if (tabs.getSelectedIndex() == 1) {
			TilemapViewer.restartRefreshTimer();
			TilemapViewer.refresh();
		}
	}
}
