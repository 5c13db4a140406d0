package platform.viewers;

import common.ScreenUtilities;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.function.BiFunction;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.Timer;

import platform.Emulicious;

/**
 * The window of the palette, sprite and pixel viewers, laid out as the tile viewer's: the canvas,
 * the labels beside it, Auto Refresh and Refresh below them. The viewer refreshes while its canvas
 * shows, on its own or as a tab of the combined window.
 */
abstract class Viewer {
	final Window window;
	final ViewerWindow viewerWindow = new ViewerWindow();
	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	private final JPanel labels = new JPanel(new GridLayout(0, 1));
	/**
	 * 50 ms means up to 20 refreshes a second while showing.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		private int exceptionCounter;
		@Override
		public void actionPerformed(ActionEvent e) {
			try {
				update();
				// Any success resets the count, so only failures in a row add up.
				exceptionCounter = 0;
			} catch (RuntimeException ex) {
				// As in the tile viewer, two failures in a row switch auto refresh off.
				if (++exceptionCounter >= 2) {
					// Unchecking fires the item listener, which stops the timer.
					autoRefresh.setSelected(false);
					// The first failure is only printed. The second is rethrown to the event
					// thread's handler.
					throw ex;
				}
				ex.printStackTrace();
			}
		}
	});

	Viewer(Window owner, boolean useFrame, String title) {
		window = useFrame ? new JFrame(Emulicious.TITLE + " - " + title) : new JDialog(owner, Emulicious.TITLE + " - " + title);
		window.setIconImages(owner.getIconImages());
		JPanel viewerWrapper = new JPanel(new BorderLayout());
		viewerWrapper.add(viewerWindow, BorderLayout.CENTER);
		viewerWrapper.setBorder(BorderFactory.createLoweredBevelBorder());
		JPanel rightPanel = new JPanel(new BorderLayout());
		rightPanel.add(labels, BorderLayout.NORTH);
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(autoRefresh);
		JButton refresh = new JButton("Refresh");
		refresh.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				update();
			}
		});
		buttonPanel.add(refresh);
		rightPanel.add(buttonPanel, BorderLayout.SOUTH);
		Container contentPane = ((RootPaneContainer) window).getContentPane();
		contentPane.add(viewerWrapper, BorderLayout.CENTER);
		contentPane.add(rightPanel, BorderLayout.EAST);
		viewerWindow.setBackground(window.getBackground());
		// This runs the subclass's getDimension before the subclass's own fields exist, so that
		// method may use only static state.
		viewerWindow.setDimensions(getDimension());
		viewerWindow.addHierarchyListener(new HierarchyListener() {
			@Override
			public void hierarchyChanged(HierarchyEvent e) {
				// Only showing changes matter. Switching tabs in the combined window hides and
				// shows the canvas too.
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
					if (viewerWindow.isShowing()) {
						update();
						restartRefreshTimer();
					} else {
						refreshTimer.stop();
					}
				}
			}
		});
		autoRefresh.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				restartRefreshTimer();
			}
		});
		// A missing setting parses as false. The listener runs here too, but the timer stays off
		// since nothing shows yet.
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + getClass().getSimpleName())));
	}

	/**
	 * Sizes and places the window as it was left, or at twice the canvas's size on the owner; the
	 * viewer's constructor calls it once its labels are in place. The labels describe what the
	 * canvas shows first, so the window is packed wide enough for them.
	 */
	void placeWindow(Window owner) {
		render();
		updateLabels();
		window.pack();
		// The packed size is the floor, so a smaller saved size cannot squeeze the labels or
		// buttons.
		window.setMinimumSize(window.getSize());
		// A saved size or place that cannot be read as a number falls back to double scale,
		// centred on the owner.
		try {
			window.setSize(
					Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
					Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			window.setLocation(
					Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
					Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
		} catch (NumberFormatException e) {
			viewerWindow.setScale(2);
			window.pack();
			window.setLocationRelativeTo(owner);
		}
		// A saved top-left corner that lies on no screen is dropped for a place on the owner.
		if (ScreenUtilities.getScreenAt(window.getX(), window.getY()) == null) {
			window.setLocationRelativeTo(owner);
		}
	}

	/**
	 * Adds a label with the given title beside the canvas
	 */
	JLabel addLabel(String title) {
		JLabel label = new JLabel(" ");
		label.setBorder(BorderFactory.createTitledBorder(title));
		labels.add(label);
		return label;
	}

	abstract Dimension getDimension();

	abstract void render();

	abstract void updateLabels();

	private void restartRefreshTimer() {
		// The timer runs only while Auto Refresh is checked and the canvas shows.
		if (autoRefresh.isSelected() && viewerWindow.isShowing()) {
			refreshTimer.restart();
		} else {
			refreshTimer.stop();
		}
	}

	/**
	 * Draws the canvas anew from the renderer and updates the labels, while the canvas shows
	 */
	void update() {
		if (viewerWindow.isShowing()) {
			viewerWindow.setDimensions(getDimension());
			// Cleared first so dots the renderer leaves untouched show the background.
			viewerWindow.fill(viewerWindow.getBackgroundRGB());
			render();
			viewerWindow.repaint();
			updateLabels();
		}
	}

	/**
	 * The viewer's content for the combined window; its own window is disposed
	 */
	Container stealContentPane() {
		// The pane outlives its disposed window and is moved into the combined window's tab.
		Container contentPane = ((RootPaneContainer) window).getContentPane();
		window.dispose();
		return contentPane;
	}

	/**
	 * Shows the viewer, made by create when there is none yet, or its tab once the video viewers
	 * are combined; returns the viewer
	 */
	static <V extends Viewer> V open(V viewer, Window owner, String tab, BiFunction<Window, Boolean, V> create) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, tab, false);
		} else {
			// Frames or dialogs follow the global setting.
			viewer = viewer != null ? viewer : create.apply(owner, Emulicious.isUseFrames());
			viewer.window.setVisible(true);
		}
		return viewer;
	}

	/**
	 * Keeps the window's place and Auto Refresh of a viewer that is open in the settings and
	 * disposes its window; returns null, the viewer there is afterwards
	 */
	static <V extends Viewer> V close(Viewer viewer) {
		// Nothing is saved for a viewer that was never made.
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", "" + viewer.window.getX());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", "" + viewer.window.getY());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", "" + viewer.window.getWidth());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", "" + viewer.window.getHeight());
			Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "" + viewer.autoRefresh.isSelected());
			viewer.refreshTimer.stop();
			viewer.window.dispose();
		}
		// Callers assign this to their static field, so the next open makes a fresh viewer.
		return null;
	}
}
