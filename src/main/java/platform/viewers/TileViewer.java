/*
 * Shows the emulator's tile graphics as a clickable tileset grid, with a ten-times zoomed preview
 * of one tile, a palette chooser and an 8x8 or 8x16 arrangement switch. One TileViewer at a time
 * is kept in the static viewer field and drawn through the static tilesetRenderer, which must be
 * set before a viewer is built. Mouse listeners on the grid and the preview set the highlighted
 * and selected tile and pixel, then call updateLabels, which redraws the preview and passes
 * colours on to PaletteViewer. Refreshing comes from open, the Refresh button, menu changes or a
 * 50 ms timer driven by the Auto Refresh checkbox, and window size, position and options are kept
 * in Emulicious properties.
 */
package platform.viewers;

import common.CheckBoxMenuItem;
import common.ClickableJLabel;
import common.MacUtilities;
import common.ScreenUtilities;
import common.WindowsUtilities;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.ListCellRenderer;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import output.TilesetRenderer;
import output.ViewerCache;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class TileViewer {
	/**
	 * Either a JFrame or a JDialog, picked in the constructor, so title and menu-bar calls are
	 * routed through the helper methods below.
	 */
	final Window window;
	final Window owner;
	/**
	 * Zoomed preview of the current tile, given its size by updateLabels and shown at scale 10.
	 */
	private final ViewerWindow tileWindow = new ViewerWindow();
	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	/**
	 * Its text always starts with the tile number in decimal followed by a space, because getIndex
	 * reads the current tile back out of this text.
	 */
	private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {
		@Override
		protected boolean canClick(int pos) {
			return true;
		}
		@Override
		protected void indexClicked(int pos) {
			// Any click opens the VRAM memory editor at the address of the tile whose number the
			// label is showing.
			Emulicious.openMemoryEditorVRAM(tilesetRenderer.getTileVRAMaddress(TileViewer.this.getIndex()));
		}
	};
	private final JComboBox<String> paletteSelection;
	private final JRadioButton[] buttons8x16 = new JRadioButton[2];
	private final MemoryTracerWindow.SourceLabel source = MemoryTracerWindow.createSourceLabel();
	static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();
	/**
	 * Per-byte VRAM source info from MemoryTracer, renewed on each refresh and indexed by VRAM
	 * address in updateLabels; null until the first refresh.
	 */
	private long[] sources;
	private final ViewerCache viewerCache = new ViewerCache();
	/**
	 * Pixel indices inside the preview, counted as y * tileWidth + x; -1 means no pixel is
	 * highlighted or selected.
	 */
	int highlightedPixel = -1;
	int selectedPixel = -1;
	/**
	 * Tile picked by clicking the grid; labels return to this tile when the mouse leaves the grid
	 * or hovers over empty space.
	 */
	int selectedTile;
	/**
	 * Shared by every static helper and the constructor; the constructor reads palette names from
	 * it before its own null check, so it must be set first.
	 */
	static TilesetRenderer tilesetRenderer;
	static TileViewer viewer;
	final ViewerWindow viewerWindow = new ViewerWindow();
	/**
	 * Runs refresh every 50 ms while Auto Refresh is on; the item listener on autoRefresh starts
	 * and stops it.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		private int exceptionCounter;
		@Override
		public void actionPerformed(ActionEvent e) {
			// A success resets the count, so only two failures in a row turn auto refresh off; a
			// single failure is just printed.
			try {
				refresh();
				exceptionCounter = 0;
			} catch (RuntimeException ex) {
				exceptionCounter++;
				if (exceptionCounter >= 2) {
					// Clearing the checkbox fires its item listener, which stops the timer before
					// the exception is thrown again.
					autoRefresh.setSelected(false);
					throw ex;
				}
				ex.printStackTrace();
			}
		}
	});
	
	private TileViewer(Window owner, boolean useFrame) {
		if (useFrame) {
			window = new JFrame();
		} else {
			window = new JDialog();
		}
		this.owner = owner;
		setTitle(Emulicious.TITLE + " - Tile Viewer");
		window.setIconImages(owner.getIconImages());
		ButtonGroup buttonGroup = new ButtonGroup();
		final Runnable refreshRunnable = new Runnable() {
			@Override
			public void run() {
				refresh();
			}
		};
		JPanel sidePanel = new JPanel();
		sidePanel.setLayout(new BoxLayout(sidePanel, BoxLayout.Y_AXIS));
		// On platforms other than macOS and Windows, the preferred height is taken from the cell
		// renderer drawing the current item into a spare list, which keeps the combo box as short
		// as one row.
		paletteSelection = new JComboBox<String>(tilesetRenderer.getPaletteNames()) {
			private final JList<String> DUMMY_LIST = new JList<String>();
			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				if (!MacUtilities.isMacOS() && !WindowsUtilities.isWindows()) {
					ListCellRenderer<? super String> renderer = getRenderer();
					Component listCellRendererComponent = renderer.getListCellRendererComponent(DUMMY_LIST, getSelectedItem().toString(), 0, false, false);
					preferredSize.height = listCellRendererComponent.getPreferredSize().height;
				}
				return preferredSize;
			}
		};
		// Removes the border and margins from the combo box's first child component so it fits the
		// compact side panel.
		if (paletteSelection.getComponentCount() > 0) {
			Component component = paletteSelection.getComponent(0);
			if (component instanceof JComponent) {
				((JComponent)component).setBorder(null);
				if (component instanceof AbstractButton) {
					((AbstractButton)component).setMargin(new Insets(0, 0, 0, 0));
				}
			}
		}
		paletteSelection.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Refreshes at once when already on the Swing event thread, otherwise hands the
				// refresh to that thread.
				if (SwingUtilities.isEventDispatchThread()) {
					refreshRunnable.run();
				} else {
					SwingUtilities.invokeLater(refreshRunnable);
				}
			}
		});

		JPanel arrangement = new JPanel(new GridLayout(1, 2));
		buttons8x16[0] = new JRadioButton("8x8", true);
		buttons8x16[1] = new JRadioButton("8x16", false);
		buttonGroup.add(buttons8x16[0]);
		buttonGroup.add(buttons8x16[1]);
		arrangement.add(buttons8x16[0]);
		arrangement.add(buttons8x16[1]);
		window.setLayout(new BorderLayout());
		JPanel viewerWrapper = new JPanel(new BorderLayout());
		viewerWrapper.add(viewerWindow, BorderLayout.CENTER);
		viewerWrapper.setBorder(BorderFactory.createLoweredBevelBorder());
		// Keeps the largest preferred size seen so far, so the side panel never gets narrower; for
		// example, widths of 120, then 150, then 130 all report the 150-wide size.
		JPanel rightPanel = new JPanel(new BorderLayout()) {
			private Dimension maxWidthDimension = new Dimension();
			@Override
			public Dimension getPreferredSize() {
				Dimension result = super.getPreferredSize();
				if (result.width > maxWidthDimension.width) {
					maxWidthDimension = new Dimension(result.width, result.height);
				}
				return maxWidthDimension;
			}
		};
		rightPanel.add(sidePanel, BorderLayout.CENTER);
		window.add(viewerWrapper, BorderLayout.CENTER);
		window.add(rightPanel, BorderLayout.EAST);
		tileWindow.setBorder(BorderFactory.createLoweredBevelBorder());
		JPanel tilePanel = new JPanel(new BorderLayout());
		tilePanel.add(tileWindow, BorderLayout.CENTER);
		tilePanel.setBorder(BorderFactory.createTitledBorder("Tile:"));
		sidePanel.add(tilePanel);
		JPanel tileInfoPanel = new JPanel(new GridLayout(2, 1));
		tilePanel.add(tileInfoPanel, BorderLayout.SOUTH);
		index.setBorder(BorderFactory.createTitledBorder("Tile Index:"));
		tileInfoPanel.add(index);
		source.setBorder(BorderFactory.createTitledBorder("Pixel Source:"));
		tileInfoPanel.add(source);
		arrangement.setBorder(BorderFactory.createTitledBorder("Arrangement:"));
		sidePanel.add(arrangement);
		JPanel paletteSelectionPanel = new JPanel();
		paletteSelectionPanel.add(paletteSelection);
		paletteSelectionPanel.setBorder(BorderFactory.createTitledBorder("Palette:"));
		sidePanel.add(paletteSelectionPanel);
		JPanel buttonPanel = new JPanel();
		rightPanel.add(buttonPanel, BorderLayout.SOUTH);
		buttonPanel.add(autoRefresh);
		buttonPanel.add(createRefreshButton());
		viewerWindow.setBackground(window.getBackground());
		// The property is absent on first start, and parseBoolean of null gives false, so integer
		// scaling starts off.
		viewerWindow.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling")));
		
		viewerWindow.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(java.awt.event.MouseEvent e) {
				// The tileset size is worked out for the current columns, arrangement and grid, so
				// a pointer over the gray margin beyond the last tile counts as outside.
				Dimension dimension = tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid());
				int numberOfColumns = getNumberOfColumns();
				final boolean is8x16 = is8x16();
				final int x = viewerWindow.toScreenX(e.getX());
				final int y = viewerWindow.toScreenY(e.getY());
				final int w = tilesetRenderer.getTileWidth(is8x16);
				final int h = is8x16 ? 16 : 8;
				
				final int tile = tilesetRenderer.getTileAt(x, y, numberOfColumns, is8x16, isShowGrid());
				// Only a point inside the drawn tileset that maps to a valid tile is highlighted;
				// anything else clears the highlight and shows the selected tile's details again.
				if (x >= 0 && x < dimension.width && y >= 0 && y < dimension.height && tilesetRenderer.isTileValid(tile)) {
					viewerWindow.setHighlightCursor(
							tilesetRenderer.getTileX(tile, numberOfColumns, is8x16, isShowGrid()),
							tilesetRenderer.getTileY(tile, numberOfColumns, is8x16, isShowGrid()),
							w, h);
					updateLabels(tile);
					viewerWindow.setCursor(HAND_CURSOR);
					// The colour sent to PaletteViewer is that of the selected pixel within the
					// hovered tile, so hovering over tiles previews the same pixel position across
					// all of them.
					PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette(), viewerCache));
				} else {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();
					updateLabels(selectedTile);
				}
			};
		});
		viewerWindow.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				Dimension dimension = tilesetRenderer.getTilesetDimension(getNumberOfColumns(), is8x16(), isShowGrid());
				int numberOfColumns = getNumberOfColumns();
				final boolean is8x16 = is8x16();
				final int x = viewerWindow.toScreenX(e.getX());
				final int y = viewerWindow.toScreenY(e.getY());
				final int w = tilesetRenderer.getTileWidth(is8x16);
				final int h = is8x16 ? 16 : 8;
				
				final int tile = tilesetRenderer.getTileAt(x, y, numberOfColumns, is8x16, isShowGrid());
				// Same hit test as hovering, but a hit also becomes selectedTile; a miss keeps the
				// old selection and reports its colour again.
				if (x >= 0 && x < dimension.width && y >= 0 && y < dimension.height && tilesetRenderer.isTileValid(tile)) {
					viewerWindow.setSelectionCursor(
							tilesetRenderer.getTileX(tile, numberOfColumns, is8x16, isShowGrid()),
							tilesetRenderer.getTileY(tile, numberOfColumns, is8x16, isShowGrid()),
							w, h);
					updateLabels(tile);
					viewerWindow.setCursor(HAND_CURSOR);
					TileViewer.this.selectedTile = tile;
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, selectedPixel, viewer.getSelectedPalette(), viewerCache));
				} else {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					updateLabels(TileViewer.this.selectedTile);
					viewerWindow.hideHighlightCursor();
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette(), viewerCache));
				}
			};
			@Override
			public void mouseExited(java.awt.event.MouseEvent e) {
				// Leaving the grid resets the labels and the highlighted colour to the selected
				// tile.
				viewerWindow.setCursor(DEFAULT_CURSOR);
				updateLabels(TileViewer.this.selectedTile);
				viewerWindow.hideHighlightCursor();
				PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(selectedTile, selectedPixel, viewer.getSelectedPalette(), viewerCache));
			};
		});
		tileWindow.addMouseMotionListener(new MouseMotionAdapter() {
			@Override
			public void mouseMoved(java.awt.event.MouseEvent e) {
				final int x = tileWindow.toScreenX(e.getX());
				final int y = tileWindow.toScreenY(e.getY());
				final int tile = getIndex();
				final int w = tilesetRenderer.getTileWidth(is8x16());
				// Rows 8 to 15 count only in 8x16 mode; the width check uses the renderer's tile
				// width, which can be more than 8.
				if (x >= 0 && y >= 0 && x < w && (y < 8 || is8x16() && y < 16)) {
					// Pixel indices here use the renderer's tile width as row width, the same
					// width updateLabels divides by.
					highlightedPixel = y * w + x;
					updateLabels(tile);
					tileWindow.setCursor(HAND_CURSOR);
					PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, highlightedPixel, viewer.getSelectedPalette(), viewerCache));
				} else {
					tileWindow.setCursor(DEFAULT_CURSOR);
					highlightedPixel = -1;
					updateLabels(tile);
					PaletteViewer.setHighlightedColor(-1);
				}
			};
		});
		tileWindow.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(java.awt.event.MouseEvent e) {
				final int x = tileWindow.toScreenX(e.getX());
				final int y = tileWindow.toScreenY(e.getY());
				final int tile = getIndex();
				final int w = tilesetRenderer.getTileWidth(is8x16());
				if (x >= 0 && y >= 0 && x < w && (y < 8 || is8x16() && y < 16)) {
					// Moves the selected pixel within the current tile; for example, with width 8,
					// a click at x 3, y 5 selects pixel 43.
					selectedPixel = y * w + x;
					updateLabels(tile);
					tileWindow.setCursor(HAND_CURSOR);
					PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, TileViewer.this.selectedPixel, viewer.getSelectedPalette(), viewerCache));
				} else {
					tileWindow.setCursor(DEFAULT_CURSOR);
					// A click outside the tile clears only the highlighted pixel; the selected
					// pixel stays, but the selected colour is cleared with -1.
					highlightedPixel = -1;
					updateLabels(tile);
					PaletteViewer.setSelectedColor(-1);
				}
			};
			@Override
			public void mouseExited(MouseEvent e) {
				final int tile = getIndex();
				tileWindow.setCursor(DEFAULT_CURSOR);
				highlightedPixel = -1;
				updateLabels(tile);
				PaletteViewer.setHighlightedColor(-1);
			}
		});
		window.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				// Stops the timer when the user closes the window, so refresh work does not carry
				// on for a hidden window.
				refreshTimer.stop();
			}
		});
		autoRefresh.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (((JCheckBox)e.getSource()).isSelected()) {
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});
		// Restores the saved checkbox state; a stored "true" fires the listener above and starts
		// the timer.
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + getClass().getSimpleName())));
		JMenuBar menuBar = new JMenuBar();
		setJMenuBar(menuBar);
		menuBar.add(makeMenuView());
		// The grid and preview are sized only when a renderer exists; otherwise they keep their
		// defaults until the first refresh.
		if (tilesetRenderer != null) {
			final int numberOfColumns = getNumberOfColumns();
			viewerWindow.setDimensions(tilesetRenderer.getTilesetDimension(numberOfColumns, is8x16(), isShowGrid()));
			tileWindow.setDimensions(new Dimension(tilesetRenderer.getTileWidth(is8x16()), is8x16() ? 16 : 8));
			tileWindow.setScale(10);
		}
		viewerWindow.setScale(1);
		// Packing at scale 1 and using that size as the minimum stops the window from shrinking
		// below its controls.
		window.pack();
		window.setMinimumSize(window.getSize());
		// The saved size and position are used only when no visible viewer exists; if the stored
		// size can't be read as numbers, the grid is packed at scale 2 instead.
		if (viewer == null || !viewer.isVisible()) {
			try {
				window.setSize(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException e) {
				viewerWindow.setScale(2);
				window.pack();
			}
			try {
				window.setLocation(
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"),
						Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException e) {
				window.setLocationRelativeTo(owner);
			}
		}
		
		// If the restored position is on no screen, for example after a monitor is removed, the
		// window is centred on its owner.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
			window.setLocationRelativeTo(owner);
		}
	}
	
	/**
	 * Window has no title or menu-bar methods, so these helpers cast to whichever of JFrame or
	 * JDialog the constructor made.
	 */
	private void setTitle(String title) {
		if (window instanceof JFrame) {
			JFrame jFrame = (JFrame)window;
			jFrame.setTitle(title);
		} else if (window instanceof JDialog) {
			JDialog jDialog = (JDialog)window;
			jDialog.setTitle(title);
		}
	}
	
	/**
	 * Both window kinds the constructor makes are RootPaneContainers, so null comes back only for
	 * some other Window.
	 */
	private Container getContentPane() {
		if (window instanceof RootPaneContainer) {
			RootPaneContainer rootPaneContainer = (RootPaneContainer)window;
			return rootPaneContainer.getContentPane();
		}
		return null;
	}
	
	private void setJMenuBar(JMenuBar menuBar) {
		if (window instanceof JFrame) {
			JFrame jFrame = (JFrame)window;
			jFrame.setJMenuBar(menuBar);
		} else if (window instanceof JDialog) {
			JDialog jDialog = (JDialog)window;
			jDialog.setJMenuBar(menuBar);
		}
	}
	
	void dispose() {
		window.dispose();
	}
	
	int getX() {
		return window.getX();
	}
	
	int getY() {
		return window.getY();
	}
	
	int getWidth() {
		return window.getWidth();
	}
	
	int getHeight() {
		return window.getHeight();
	}

	boolean isShowing() {
		return window.isShowing();
	}
	
	boolean isVisible() {
		return window.isVisible();
	}
	
	void setVisible(boolean b) {
		window.setVisible(b);
	}
	
	private JMenu makeMenuView() {
		final JMenu menu = new JMenu("View");
		menu.setMnemonic('v');
		// The menu is rebuilt each time it opens, so the marked column item and the check boxes
		// always match the stored properties.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				final int selectedColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);
				// Offers column counts from 8 to 32, leaving out those the renderer does not
				// support.
				for (int i = 0; i <= 24; i++) {
					final int columns = i + 8;
					if (tilesetRenderer.isLayoutSupported(columns)) {
						JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns + " column layout", columns == selectedColumns);
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								// Stores the choice, which getNumberOfColumns then reads on each
								// refresh.
								Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
								refresh();
							}
						});
						menu.add(item);
					}
				}
				
				menu.addSeparator();
				final CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", viewerWindow.isIntegerScaling());
				menuItemIntegerScaling.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						TileViewer.setIntegerScaling(menuItemIntegerScaling.isSelected());
					}
				});
				menu.add(menuItemIntegerScaling);
				final CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", TileViewer.isShowGrid());
				menuItemShowGrid.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(menuItemShowGrid.isSelected()));
					}
				});
				menu.add(menuItemShowGrid);
				
				menu.addSeparator();
				final JMenuItem combineItem = new JMenuItem("Combine Video Viewers");
				combineItem.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						// Hands the tile view over to the combined video viewer under the "Tiles"
						// name.
						VideoViewer.open(owner, "Tiles", false);
					}
				});
				menu.add(combineItem);
			}
			@Override
			public void menuDeselected(MenuEvent e) {
			}
			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}
	
	/**
	 * Static column-only version of the View menu's layout items, usable without a TileViewer; it
	 * still needs tilesetRenderer to be set.
	 */
	static JMenu makeLayoutMenu() {
		final JMenu menu = new JMenu("Tile Viewer Layout");
		menu.setMnemonic('v');
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menu.removeAll();
				final int selectedColumns = Emulicious.getProperties().getInt("TileViewerColumns", 32);
				for (int i = 0; i <= 24; i++) {
					final int columns = i + 8;
					if (tilesetRenderer.isLayoutSupported(columns)) {
						JRadioButtonMenuItem item = new JRadioButtonMenuItem(columns + " column layout", columns == selectedColumns);
						item.addActionListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent e) {
								Emulicious.getProperties().setProperty("TileViewerColumns", Integer.toString(columns));
								refresh();
							}
						});
						menu.add(item);
					}
				}
			}
			@Override
			public void menuDeselected(MenuEvent e) {
			}
			@Override
			public void menuCanceled(MenuEvent e) {
			}
		});
		return menu;
	}
	
	/**
	 * Redraws the zoomed preview for the given tile and rewrites the index and pixel-source
	 * labels; the grid listeners, refresh and the static tile setters all go through here.
	 */
	void updateLabels(int tile) {
		final boolean is8x16 = is8x16();
		final int w = tilesetRenderer.getTileWidth(is8x16);
		// Names the tall arrangement after the renderer's tall tile width: 12 gives "12x16", any
		// other width gives "8x16".
		final String is8x16text = tilesetRenderer.getTileWidth(true) == 8 ? "8x16" : tilesetRenderer.getTileWidth(true) == 12 ? "12x16" : "8x16";
		if (!buttons8x16[1].getText().equals(is8x16text)) {
			buttons8x16[1].setText(is8x16text);
		}
		tileWindow.setDimensions(new Dimension(w, is8x16() ? 16 : 8));
		// The preview is cleared to its background before drawing, so no pixels from a wider
		// previous tile are left behind.
		tileWindow.fill(tileWindow.getBackgroundRGB());
		tilesetRenderer.renderTile(tileWindow, tile, getSelectedPalette(), is8x16, isShowGrid(), viewerCache);
		tileWindow.repaint();
		if (highlightedPixel >= 0) {
			// Turns the stored pixel index back into column and row; for example, index 43 with
			// width 8 gives x 3, y 5.
			tileWindow.setHighlightCursor(highlightedPixel % w, highlightedPixel / w, 1, 1);
		} else {
			tileWindow.hideHighlightCursor();
		}
		if (selectedPixel >= 0) {
			tileWindow.setSelectionCursor(selectedPixel % w, selectedPixel / w, 1, 1);
		}
		final int tileVRAMaddress = tilesetRenderer.getTileVRAMaddress(tile);
		final String tileCPUaddress = tilesetRenderer.getTileCPUaddress(tile);
		if (tileCPUaddress != null) {
			// The hex part shows only the low byte of the tile number; for example, tile 300 reads
			// "300 ($2C)".
			index.setText(String.format("%d ($%X) @ VRAM %s", tile, tile & 0xFF, tileCPUaddress));
		} else {
			index.setText(String.format("%d ($%X) @ VRAM %04X", tile, tile & 0xFF, tileVRAMaddress));
		}
		// The source shown is for the highlighted pixel when there is one, otherwise the selected
		// pixel, with the renderer turning that pixel into a byte offset from the tile's VRAM
		// address.
		if (sources != null && tileVRAMaddress < sources.length) {
			source.setSource(sources[tileVRAMaddress + tilesetRenderer.getTilePixelOffset(highlightedPixel >= 0 ? highlightedPixel : selectedPixel)]);
		} else {
			source.setSource(0);
		}
	}
	
	/**
	 * Reloads palette names from the current renderer and keeps the previous index if the new list
	 * still has that many entries.
	 */
	private void updatePaletteNames() {
		int selectedIndex = paletteSelection.getSelectedIndex();
		paletteSelection.setModel(new DefaultComboBoxModel<String>(tilesetRenderer.getPaletteNames()));
		if (selectedIndex < paletteSelection.getItemCount()) {
			paletteSelection.setSelectedIndex(selectedIndex);
		}
	}
	
	private static JButton createRefreshButton() {
		final JButton button = new JButton("Refresh");
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}
		});
		return button;
	}
	
	int getSelectedPalette() {
		return paletteSelection.getSelectedIndex();
	}
	
	/**
	 * Falls back to 16 columns when the stored count is not supported by the current renderer; the
	 * stored value itself is left unchanged.
	 */
	static int getNumberOfColumns() {
		final int columns = Emulicious.getProperties().getInt("TileViewerColumns", 16);
		if (tilesetRenderer.isLayoutSupported(columns)) {
			return columns;
		} else {
			return 16;
		}
	}
	
	/**
	 * The radio button is ignored when the renderer has no tall tiles, so all layout and
	 * hit-testing code sees false.
	 */
	boolean is8x16() {
		if (tilesetRenderer.is8x16supported() && buttons8x16[1].isSelected()) {
			return true;
		} else {
			return false;
		}
	}
	
	int getIndex() {
		// Parses the decimal number before the first space of the index label; the starting text
		// "0 ($0)" gives 0.
		return Integer.parseInt(index.getText().substring(0, index.getText().indexOf(' ')));
	}
	
	static void setShowGrid(boolean b) {
		Emulicious.getProperties().setProperty("TileViewerShowGrid", Boolean.toString(b));
	}

	static boolean isShowGrid() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerShowGrid"));
	}
	
	/**
	 * The setting is stored only when a viewer exists to apply it to.
	 */
	static void setIntegerScaling(boolean b) {
		if (viewer != null) {
			viewer.viewerWindow.setIntegerScaling(b);
			Emulicious.getProperties().setProperty("TileViewerIntegerScaling", Boolean.toString(b));
		}
	}

	static boolean isIntegerScaling() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TileViewerIntegerScaling"));
	}

	/**
	 * A negative tile falls back to the selected tile; an invalid tile only hides the highlight.
	 */
	static void setHighlightedTile(int tile) {
		if (viewer != null && tilesetRenderer != null) {
			if (tile < 0) {
				tile = viewer.selectedTile;
			}
			if (tilesetRenderer.isTileValid(tile)) {
				final int numberOfColumns = getNumberOfColumns();
				final boolean is8x16 = viewer.is8x16();
				final int h = is8x16 ? 16 : 8;
				viewer.viewerWindow.setHighlightCursor(
						tilesetRenderer.getTileX(tile, numberOfColumns, is8x16, isShowGrid()),
						tilesetRenderer.getTileY(tile, numberOfColumns, is8x16, isShowGrid()),
						8, h);
				viewer.updateLabels(tile);
				PaletteViewer.setHighlightedColor(tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette(), viewer.viewerCache));
			} else {
				viewer.viewerWindow.hideHighlightCursor();
			}
		}
	}
	
	static void setSelectedTile(int tile) {
		// Invalid tiles are ignored, leaving the previous selection untouched.
		if (viewer != null && tilesetRenderer != null && tilesetRenderer.isTileValid(tile)) {
			final int numberOfColumns = getNumberOfColumns();
			final boolean is8x16 = viewer.is8x16();
			final int h = is8x16 ? 16 : 8;
			viewer.selectedTile = tile;
			viewer.viewerWindow.setSelectionCursor(
					tilesetRenderer.getTileX(tile, numberOfColumns, is8x16, isShowGrid()),
					tilesetRenderer.getTileY(tile, numberOfColumns, is8x16, isShowGrid()),
					8, h);
			viewer.updateLabels(tile);
			PaletteViewer.setSelectedColor(tilesetRenderer.getTilePixelColor(tile, viewer.selectedPixel, viewer.getSelectedPalette(), viewer.viewerCache));
		}
	}
	
	public static boolean isOpen() {
		if (viewer != null && viewer.isVisible()) {
			return true;
		}
		return false;
	}
	
	public static void open(Window owner, boolean minimized) {
		// When viewers are combined, the tile view opens inside the video viewer instead.
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, "Tiles", minimized);
		} else {
			// The first call builds and shows the window even when minimized is requested; later
			// calls show it only when not minimized.
			if (viewer == null) {
				viewer = new TileViewer(owner, Emulicious.isUseFrames());
				viewer.setVisible(true);
			} else if (!minimized) {
				viewer.setVisible(true);
			}
			if (viewer.isShowing() && viewer.autoRefresh.isSelected()) {
				viewer.refreshTimer.restart();
			}
			// Refresh draws only when the grid is showing, so it is queued on the event thread to
			// run after the window has been displayed.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
		}
	}
	
	/**
	 * Builds a dialog-based viewer if needed, takes its content pane for another window to host,
	 * and disposes the empty dialog; viewer stays set, so the static methods keep working on the
	 * moved components.
	 */
	static Container stealContentPane(Window owner) {
		if (viewer == null) {
			viewer = new TileViewer(owner, false);
		}
		if (viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
		Container contentPane = viewer.getContentPane();
		viewer.dispose();
		return contentPane;
	}
	
	static void stopRefreshTimer() {
		if (viewer != null) {
			viewer.refreshTimer.stop();
		}
	}

	static void restartRefreshTimer() {
		if (viewer != null && viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
	}
	
	public static void setTilesetRenderer(TilesetRenderer tileRenderer) {
		TileViewer.tilesetRenderer = tileRenderer;
		if (tileRenderer != null && viewer != null) {
			viewer.updatePaletteNames();
		}
	}
	
	public static void close() {
		if (viewer != null) {
			// Saves open state, position and size under keys built from the class name, read back
			// by the constructor.
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", "" + viewer.isVisible());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", "" + viewer.getX());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", "" + viewer.getY());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", "" + viewer.getWidth());
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", "" + viewer.getHeight());
			// The auto refresh choice is recorded before the checkbox is cleared below.
			if (viewer.autoRefresh.isSelected()) {
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}
			viewer.refreshTimer.stop();
			viewer.autoRefresh.setSelected(false);
			viewer.dispose();
			// Clearing the field makes the next open build a fresh viewer.
			viewer = null;
		}
	}
	
	static void refresh() {
		// Does nothing unless the viewer exists and its grid is showing, which also covers a
		// content pane hosted elsewhere.
		if (viewer != null && viewer.viewerWindow.isShowing()) {
			// The previous array is passed in so MemoryTracer can fill the new sources from it.
			viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);
			final int numberOfColumns = getNumberOfColumns();
			viewer.viewerWindow.setDimensions(tilesetRenderer.getTilesetDimension(numberOfColumns, viewer.is8x16(), isShowGrid()));
			// Gray fill first, so space not covered by tiles or grid lines shows as gray.
			viewer.viewerWindow.fill(DisplayWindow.COLOR_GRAY);
			tilesetRenderer.renderTileset(viewer.viewerWindow, viewer.getSelectedPalette(), getNumberOfColumns(), viewer.is8x16(), isShowGrid(), viewer.viewerCache);
			viewer.viewerWindow.repaint();
			// Redraws the preview for the tile whose number the index label holds, so the preview
			// follows new VRAM contents.
			viewer.updateLabels(viewer.getIndex());
		}
	}
}
