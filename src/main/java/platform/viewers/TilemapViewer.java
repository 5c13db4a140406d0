/*
 * Shows one tilemap, drawn by a shared static TilemapRenderer into a scalable ViewerWindow, in a
 * single frame or dialog kept in the static viewer field, with labels describing the hovered or
 * clicked entry. The static refresh pulls tilemap data and VRAM sources, redraws the image and
 * rewrites the labels; it runs from the Refresh button, from open, and every 50 ms while Auto
 * Refresh is checked. Mouse motion and presses turn a pixel position into an entry index, move the
 * highlight or selection rectangle and tell TileViewer which tile to mark. The current entry index
 * lives in the text of the index label, which refresh parses back through getIndex, so that label
 * must keep the decimal index as its first word. Grid, integer scaling, window geometry and auto
 * refresh settings are kept in Emulicious properties.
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
import java.awt.FlowLayout;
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
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import output.TilemapRenderer;
import output.ViewerCache;

import platform.DisplayWindow;
import platform.Emulicious;
import platform.MemoryTracer;
import platform.MemoryTracerWindow;

public class TilemapViewer {
	
	/**
	 * Shared by all viewer code; it must be set before the constructor runs, since the constructor
	 * reads base address names from it at once. Replacing it through setTilemapRenderer rebuilds
	 * the info panel of an existing viewer.
	 */
	static TilemapRenderer tilemapRenderer;
	
	static final Cursor HAND_CURSOR = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR);
	static final Cursor DEFAULT_CURSOR = Cursor.getDefaultCursor();	
	
	/**
	 * Window the viewer was opened for; new or off-screen windows are centred on it, and Combine
	 * passes it to VideoViewer.
	 */
	final Window owner;
	/**
	 * Either a JFrame or a JDialog, chosen by the constructor, which is why title, menu bar and
	 * content pane go through the type-checking helpers below.
	 */
	final Window window;
	private final ViewerWindow viewerWindow = new ViewerWindow();
	
	final JCheckBox autoRefresh = new JCheckBox("Auto Refresh");
	
	private final JComboBox<String> baseAddressSelection;
	private final JComboBox<String> tileBaseAddressSelection;
	private final JLabel displayOnMode = new JLabel();
	private final JLabel scrollHscrollV = new JLabel();
	private final JCheckBox autoPalette = new JCheckBox("Auto Palette", true);
	/**
	 * Its text begins with the current entry's decimal index, which getIndex parses back; clicking
	 * opens the VRAM memory editor at that entry's address under the selected base address.
	 */
	private final ClickableJLabel index = new ClickableJLabel("0 ($0)") {

				@Override
				protected boolean canClick(int button) {
					return true;
				}

				@Override
				protected void indexClicked(int button) {
					Emulicious.openMemoryEditorVRAM(tilemapRenderer.getVRAMAddressOfTilemapEntry(TilemapViewer.this.getIndex(), getSelectedBaseAddress(), viewerCache));
				}};

	private final JLabel tile = new JLabel();
	private final JPanel tileIndex = new JPanel(new BorderLayout());
	
	private final JLabel attributes = new JLabel();
	private final JPanel tileAttributes = new JPanel(new BorderLayout());

	private final MemoryTracerWindow.SourceLabel sourceTile = MemoryTracerWindow.createSourceLabel();
	private final MemoryTracerWindow.SourceLabel sourceAttributes = MemoryTracerWindow.createSourceLabel();
	
	/**
	 * Info panels rebuilt by updateInfoPanel: north holds the address selectors and Auto Palette,
	 * west the captions and east the matching values, one per grid row.
	 */
	JPanel north;
	JPanel west;
	JPanel east;
	
	/**
	 * Both layouts are kept so updateNorthLayout can switch north between one flowing row and a
	 * single column as the width changes.
	 */
	final FlowLayout northFlowLayout = new FlowLayout();
	final GridLayout northGridLayout = new GridLayout();
	
	/**
	 * Tilemap size saved by the last in-bounds mouse event; mouseExited passes it back to
	 * updateLabels, and while it is still null updateLabels leaves the entry labels unchanged.
	 */
	Dimension dimension;
	/**
	 * Entry last clicked inside the tilemap; the labels fall back to it when the pointer leaves
	 * the image. Starts at 0.
	 */
	int selectedIndex;
	
	/**
	 * Together with displayOn, the last values read for an index in range; kept so the display and
	 * scroll labels can still be written when updateLabels gets an unusable index.
	 */
	private int scrollH = 0;
	private boolean displayOn = false;
	
	String[] baseAddressNames;
	
	String[] tileBaseAddressNames;	

	/**
	 * Entry data from the last refresh, passed back into the renderer on the next one; null until
	 * the first refresh, which keeps updateLabels from reading entries.
	 */
	int[] tilemapData;
	/**
	 * Source values from MemoryTracer indexed by VRAM address; looked up at the VRAM address of an
	 * entry and of its attributes.
	 */
	private long[] sources;
	
	/**
	 * Only replaced when a mode name is asked for, so it keeps the last name otherwise.
	 */
	private String modeName;
	
	private final ViewerCache viewerCache = new ViewerCache();
	
	/**
	 * The one viewer instance used by all static methods; null before open or stealContentPane and
	 * after close.
	 */
	private static TilemapViewer viewer;
	
	/**
	 * Fires every 50 ms and calls refresh. A single exception is printed and the timer keeps
	 * going; two in a row uncheck Auto Refresh, which stops the timer through its item listener,
	 * and the second exception is rethrown.
	 */
	private final Timer refreshTimer = new Timer(50, new ActionListener() {
		private int exceptionCounter;
		@Override
		public void actionPerformed(ActionEvent event) {
			try {
				refresh();
				
				exceptionCounter = 0;
			} catch (RuntimeException ex)
			{
				// Only consecutive failures count: fail, succeed, fail prints both, since the
				// success in between sets the count back to 0; fail, fail stops on the second.
				if (++exceptionCounter >= 2)
				{
					autoRefresh.setSelected(false);

					throw ex;
				} else {
					ex.printStackTrace();
				}
			}
		}});
	
	private final BaseAddressSelectionModel baseAddressSelectionModel;

	/**
	 * Builds the whole window, restores its saved size and position and sets the saved auto
	 * refresh state. Expects tilemapRenderer to be set with at least one base address name.
	 */
	private TilemapViewer(Window owner, boolean useFrame) {
		if (useFrame) {
			this.window = new JFrame();
		} else {
			this.window = new JDialog();
		}
		this.owner = owner;
		
		setTitle(Emulicious.TITLE + " - Tilemap Viewer");
		
		window.setIconImages(owner.getIconImages());
		
		// validateTree runs before each layout pass, so the north row is reconsidered whenever the
		// window is validated, for example after a resize.
		JPanel background = new JPanel(new BorderLayout()) {
			@Override
			protected void validateTree() {
				updateNorthLayout();
				super.validateTree();
			}
		};
		
		northFlowLayout.setHgap(2);
		
		north = new JPanel(northFlowLayout);
		background.add(north, BorderLayout.NORTH);
		
		// Captions on the west and values in the centre share one row count so each caption lines
		// up with its value; updateInfoPanel sets it to 4 or 5.
		west = new JPanel(new GridLayout(4, 1, 0, 8));
		background.add(west, BorderLayout.WEST);
		
		east = new JPanel(new GridLayout(4, 1, 0, 8));
		east.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
		west.setBorder(east.getBorder());
		background.add(east, BorderLayout.CENTER);
		
		background.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		
		JPanel panefreze = new JPanel(new GridLayout(1, 2));
		panefreze.add(autoRefresh);
		panefreze.add(createRefreshButton());
		background.add(panefreze, BorderLayout.SOUTH);
		
		// Must be assigned before the model is created: BaseAddressSelectionModel's field
		// initializer reads element 0 of this array, so an empty array fails here.
		baseAddressNames = tilemapRenderer.getBaseAddressNames();
		
		// Outside macOS and Windows the preferred height is taken from the list renderer's cell
		// for the selected item, rendered against a spare JList, so it matches one list row.
		baseAddressSelection = new JComboBox<>(baseAddressSelectionModel = new BaseAddressSelectionModel()) {
			private final JList<String> DUMMY_LIST = new JList<>();
			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				
				if (!MacUtilities.isMacOS() && !WindowsUtilities.isWindows())
				{
					preferredSize.height = (getRenderer().getListCellRendererComponent(DUMMY_LIST, getSelectedItem().toString(), 0, false, false).getPreferredSize().height);
				}
				
				return preferredSize;
			}
		};
		
		// The combo's first child, when it is a Swing component, loses its border, and a button
		// also its margin, which makes the control smaller.
		if (baseAddressSelection.getComponentCount() > 0)
		{
			Component component = baseAddressSelection.getComponent(0);

			if (component instanceof JComponent) {
				((JComponent)component).setBorder(null);

				if (component instanceof AbstractButton)
				{
					((AbstractButton)component).setMargin(new Insets(0, 0, 0, 0));
				}
			}
		}
		
		// At most 10 entries show in the drop-down before it scrolls.
		baseAddressSelection.setMaximumRowCount(10);
		
		tileBaseAddressNames = tilemapRenderer.getTileBaseAddressNames();
		
		// Same sizing and border handling as the base address combo, over the tile base address
		// names.
		tileBaseAddressSelection = new JComboBox<>(tileBaseAddressNames) {
			private final JList<String> DUMMY_LIST = new JList<>();
			@Override
			public Dimension getPreferredSize() {
				Dimension preferredSize = super.getPreferredSize();
				
				if (!MacUtilities.isMacOS() && !WindowsUtilities.isWindows())
				{
					preferredSize.height = (getRenderer().getListCellRendererComponent(DUMMY_LIST, getSelectedItem().toString(), 0, false, false).getPreferredSize().height);
				}
				
				return preferredSize;
			}
		};
		if (tileBaseAddressSelection.getComponentCount() > 0)
		{
			Component component = tileBaseAddressSelection.getComponent(0);

			if (component instanceof JComponent) {
				((JComponent)component).setBorder(null);

				if (component instanceof AbstractButton)
				{
					((AbstractButton)component).setMargin(new Insets(0, 0, 0, 0));
				}
			}
		}
		
		tileBaseAddressSelection.setMaximumRowCount(10);
		
		window.setLayout(new BorderLayout());
		
		// The image fills the window centre; info rows and refresh controls sit below it.
		JPanel tileIndexPanel = new JPanel(new BorderLayout());
		tileIndexPanel.add(viewerWindow, BorderLayout.CENTER);
		tileIndexPanel.setBorder(BorderFactory.createLoweredBevelBorder());
		
		JPanel sourcePanel = new JPanel(new BorderLayout());
		sourcePanel.add(new JLabel(" | Source: "), BorderLayout.WEST);
		sourcePanel.add(sourceTile);
		
		// The tile and attributes rows each pair a value label with a source label fed from the
		// sources array.
		tileIndex.add(tile, BorderLayout.WEST);
		tileIndex.add(sourcePanel, BorderLayout.CENTER);
		
		JPanel attributesPanel = new JPanel(new BorderLayout());
		attributesPanel.add(new JLabel(" | Source: "), BorderLayout.WEST);
		attributesPanel.add(sourceAttributes);
		
		tileAttributes.add(attributes, BorderLayout.WEST);
		tileAttributes.add(attributesPanel, BorderLayout.CENTER);
		
		// Needs baseAddressSelection, its model and the tile and attribute panels built above,
		// since it re-reads the names and adds these to the panels.
		updateInfoPanel();
		
		window.add(tileIndexPanel, BorderLayout.CENTER);
		window.add(background, BorderLayout.SOUTH);
	
		viewerWindow.setBackground(window.getBackground());
		// An absent property parses as false, so integer scaling starts off by default.
		viewerWindow.setIntegerScaling(Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling")));
		
		// Maps the pointer to screen coordinates; outside the image it restores the labels to the
		// selected entry and clears TileViewer's highlight, inside it highlights the hovered entry
		// and shows its labels.
		viewerWindow.addMouseMotionListener(new MouseMotionAdapter() {

			@Override
			public void mouseMoved(MouseEvent e) {
				Dimension dimension = tilemapRenderer.getTilemapDimension(isShowGrid());
				int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
				int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
				
				int x = viewerWindow.toScreenX(e.getX());
				int y = viewerWindow.toScreenY(e.getY());
				
				if (x < 0 || x >= dimension.width || y < 0 || y >= dimension.height) {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();

					updateLabels(selectedIndex, dimension);

					TileViewer.setHighlightedTile(-1);
				} else {
					// Row-major index: column x/tileWidth plus row y/tileHeight times the column
					// count, which is the ceiling of width/tileWidth. For width 256 and tileWidth
					// 8 there are 32 columns, so x=20, y=10 gives 2 + 1*32 = 34.
					int index = (x / tileWidth) + (y / tileHeight) * (((dimension.width - 1) / tileWidth) + 1);

					// Snaps the rectangle to the tile's top-left corner; with the grid shown it is
					// one pixel smaller in each direction.
					viewerWindow.setHighlightCursor(x - (x % tileWidth), y - (y % tileHeight), tileWidth - (isShowGrid() ? 1 : 0), tileHeight - (isShowGrid() ? 1 : 0));
					updateLabels(index, dimension);
					viewerWindow.setCursor(HAND_CURSOR);
					
					// Saved so mouseExited can reuse it.
					TilemapViewer.this.dimension = dimension;
					
					TileViewer.setHighlightedTile(tilemapRenderer.getTilemapEntryTile(index, tilemapData, viewerCache));
				}
			}
			
		});
		
		// Same hit test as mouseMoved, but a press inside the image also stores the selection; a
		// press outside clears TileViewer's selected tile and keeps selectedIndex.
		viewerWindow.addMouseListener(new MouseAdapter() {

			@Override
			public void mousePressed(MouseEvent e) {
				Dimension dimension = tilemapRenderer.getTilemapDimension(isShowGrid());
				int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());
				int tileHeight = tilemapRenderer.getTilemapTileHeight(isShowGrid());
				
				int x = viewerWindow.toScreenX(e.getX());
				int y = viewerWindow.toScreenY(e.getY());
				
				if (x < 0 || x >= dimension.width || y < 0 || y >= dimension.height) {
					viewerWindow.setCursor(DEFAULT_CURSOR);
					viewerWindow.hideHighlightCursor();

					updateLabels(selectedIndex, dimension);
					
					TileViewer.setSelectedTile(-1);
				} else {
					int index = (x / tileWidth) + (y / tileHeight) * (((dimension.width - 1) / tileWidth) + 1);
					viewerWindow.setSelectionCursor(x - (x % tileWidth), y - (y % tileHeight), tileWidth - (isShowGrid() ? 1 : 0), tileHeight - (isShowGrid() ? 1 : 0));
					updateLabels(index, dimension);
					viewerWindow.setCursor(HAND_CURSOR);
					
					TilemapViewer.this.selectedIndex = index;
					TilemapViewer.this.dimension = dimension;
					
					TileViewer.setSelectedTile(tilemapRenderer.getTilemapEntryTile(index, tilemapData, viewerCache));
				}
			}

			// Restores the labels to the selected entry; dimension is null if no in-bounds event
			// came yet, in which case only the display and scroll labels are rewritten.
			@Override
			public void mouseExited(MouseEvent e) {
				viewerWindow.setCursor(DEFAULT_CURSOR);
				viewerWindow.hideHighlightCursor();

				updateLabels(selectedIndex, dimension);
				
				TileViewer.setHighlightedTile(-1);
			}			
			
		});
		
		// Closing only stops the timer; close() is what saves settings and clears the singleton.
		window.addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				refreshTimer.stop();
			}
			
		});
		
		// Checking starts the timer and unchecking stops it, including the uncheck done by close
		// and by the timer after repeated failures.
		autoRefresh.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				if (((JCheckBox)e.getSource()).isSelected())
				{
					refreshTimer.restart();
				} else {
					refreshTimer.stop();
				}
			}
		});
		
		// Default to an OFF state
		autoRefresh.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("AutoRefresh" + getClass().getSimpleName())));
		
		JMenuBar menubar = new JMenuBar();
		setJMenuBar(menubar);
		
		menubar.add(makeMenuView());
		
		// Sizes the image before the first pack so the packed window fits it.
		if (tilemapRenderer != null)
		{
			viewerWindow.setDimensions(tilemapRenderer.getTilemapDimension(isShowGrid()));
		}
		
		// Packed at scale 1 first; that size becomes the minimum.
		viewerWindow.setScale(1);
		
		window.pack();
		window.setMinimumSize(window.getSize());
		
		// Saved geometry is applied only when no other visible instance exists; viewer is not yet
		// this instance here. If reading width or height throws NumberFormatException, scale 1.5
		// and a fresh pack are used instead; the same failure for the position centres on the
		// owner.
		if (viewer == null || !viewer.isVisible()) {
			try {
				window.setSize(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Width"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Height"));
			} catch (NumberFormatException ex) {
				viewerWindow.setScale(1.5f);
				
				window.pack();
			}
			
			try {
				window.setLocation(Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "X"), Emulicious.getProperties().getInt("Window" + getClass().getSimpleName() + "Y"));
			} catch (NumberFormatException ex) {
				window.setLocationRelativeTo(owner);
			}
		}
		
		// A window whose top-left corner ScreenUtilities places on no screen is moved back next to
		// the owner.
		if (ScreenUtilities.getScreenAt(getX(), getY()) == null)
		{
			window.setLocationRelativeTo(owner);
		}
	}
	
	/**
	 * Runs before each validation. Once north has a width it is reset to the flow layout, whose
	 * preferred width is one row of all panels, and if north is narrower than that it switches to
	 * the 3x1 grid; resetting first lets the row come back when the window grows.
	 */
	void updateNorthLayout() {
		if (north.getWidth() > 0) { // Check that we've been rendered at least once

			if (!(north.getLayout() instanceof FlowLayout)) {
				// Probably unset from the grid layout -> set it back
				north.setLayout(northFlowLayout);
			}

			// Can only be FlowLayout for the preferred size to work
			if ((north.getLayout() instanceof FlowLayout) && north.getWidth() < north.getPreferredSize().width) {
				northGridLayout.setRows(3);
				northGridLayout.setColumns(1);
				
				north.setLayout(northGridLayout);
			}

		}
	}
	
	/**
	 * Rebuilds the north selectors and the caption and value rows from scratch. Renderers with
	 * attributes get a fifth row; the tile base selector only appears when there is at least one
	 * tile base name.
	 */
	private void updateInfoPanel() {
		updateBaseAddressNames();
		
		north.removeAll();
		west.removeAll();
		east.removeAll();

		int rows;
		
		if (tilemapRenderer.hasTilemapAttributes())
		{
			rows = 5;
		} else {
			rows = 4;
		}
		
		((GridLayout)west.getLayout()).setRows(rows);
		((GridLayout)east.getLayout()).setRows(rows);
		
		JPanel basePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		basePanel.add(new JLabel("Base Address:"));
		basePanel.add(baseAddressSelection);
		
		north.add(basePanel);
		
		if (tileBaseAddressNames.length > 0)
		{
			JPanel tileBasePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
			tileBasePanel.add(new JLabel("Tile Base Address:"));
			tileBasePanel.add(tileBaseAddressSelection);

			north.add(tileBasePanel);
		}
		
		JPanel autoPalettePanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 0, 0));
		autoPalettePanel.add(autoPalette);
		
		north.add(autoPalettePanel);
		
		
		west.add(new JLabel("Display / Mode: "));
		east.add(displayOnMode);
		
		west.add(new JLabel("Horiz. / Vert. scroll: "));
		east.add(scrollHscrollV);
		
		west.add(new JLabel("Index: "));
		east.add(index);
		
		west.add(new JLabel("Tile Index: "));
		east.add(tileIndex);
		
		if (tilemapRenderer.hasTilemapAttributes())
		{
			west.add(new JLabel("Attributes: "));
			east.add(tileAttributes);
		}
	}
	
	/**
	 * Window has no title or menu bar methods of its own, so these helpers cast to the concrete
	 * JFrame or JDialog.
	 */
	private void setTitle(String title) {
		if (window instanceof JFrame) {
			((JFrame)window).setTitle(title);
		} else if (window instanceof JDialog) {
			((JDialog)window).setTitle(title);
		}
	}

	private Container getContentPane() {
		if (window instanceof RootPaneContainer) {
			return ((RootPaneContainer)window).getContentPane();
		} else {
			return null;
		}
	}

	private void setJMenuBar(JMenuBar menubar) {
		if (window instanceof JFrame) {
			((JFrame)window).setJMenuBar(menubar);
		} else if (window instanceof JDialog) {
			((JDialog)window).setJMenuBar(menubar);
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
	
	void setVisible(boolean isVisible) {
		window.setVisible(isVisible);
	}
	
	/**
	 * Show Grid only writes the property; all code reads the grid state through isShowGrid, so the
	 * next refresh and mouse event pick it up.
	 */
	private JMenu makeMenuView() {
		JMenu menuView = new JMenu("View");
		menuView.setMnemonic('v');
		
		CheckBoxMenuItem menuItemIntegerScaling = new CheckBoxMenuItem("Always Scale to Integer Multiples", viewerWindow.isIntegerScaling());
		menuItemIntegerScaling.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				setIntegerScaling(menuItemIntegerScaling.isSelected());
			}});
		
		menuView.add(menuItemIntegerScaling);
		
		CheckBoxMenuItem menuItemShowGrid = new CheckBoxMenuItem("Show Grid", isShowGrid());
		menuItemShowGrid.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(menuItemShowGrid.isSelected()));
			}});
		menuView.add(menuItemShowGrid);
		
		menuView.addSeparator();
		
		JMenuItem menuItemCombine = new JMenuItem("Combine Video Viewers");
		menuItemCombine.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				VideoViewer.open(owner, "Tilemap", false);
			}
		});		
		menuView.add(menuItemCombine);
		
		return menuView;
	}
	
	/**
	 * Re-reads the mode name only when the renderer says it varies with the index.
	 */
	void updateLabels(int index, Dimension dimension) {
		updateLabels(index, tilemapRenderer.isModeNameDependsOnIndex(), dimension);
	}
	
	/**
	 * Entry labels are only updated when dimension and tilemapData exist and index is below the
	 * data length; the display, mode and scroll labels are always rewritten, from the last stored
	 * values when the index was unusable.
	 */
	void updateLabels(int index, boolean hasMode, Dimension dimension) {
		if (dimension != null && tilemapData != null && index < tilemapData.length)
		{
			this.displayOn = tilemapRenderer.isDisplayOn(index);
			this.scrollH = tilemapRenderer.getHorizontalScroll(index);
			
			if (hasMode) {
				modeName = tilemapRenderer.getModeName(index);
			}
			
			int vramAddress = tilemapRenderer.getVRAMAddressOfTilemapEntry(index, getSelectedBaseAddress(), viewerCache);
			int vramAddressOfAttributes = tilemapRenderer.getVRAMAddressOfTilemapEntryAttributes(index, getSelectedBaseAddress(), viewerCache);
			
			int tileWidth = tilemapRenderer.getTilemapTileWidth(isShowGrid());

			String cpuAddressOfEntry = tilemapRenderer.getCPUAddressOfTilemapEntry(index, getSelectedBaseAddress(), viewerCache);
			
			// Uses the same column count as the mouse hit test, so index 34 at 32 columns is row
			// 1, column 2.
			int row = index / ((dimension.width - 1) / tileWidth + 1);
			int column = index % ((dimension.width - 1) / tileWidth + 1);
			
			// A CPU address string from the renderer is preferred; otherwise the VRAM address is
			// shown as four hex digits.
			if (cpuAddressOfEntry != null)
			{
				this.index.setText(String.format("%d ($%X) @ VRAM %s | row: %d | column: %d", index, index, cpuAddressOfEntry, row, column));				
				
			} else {
				this.index.setText(String.format("%d ($%X) @ VRAM %04X | row: %d | column: %d", index, index, vramAddress, row, column));				
			}
			
			int tile = tilemapRenderer.getTilemapEntryTile(index, tilemapData, viewerCache);
			int tileVramAddress = tilemapRenderer.getTileVRAMaddress(tile);
			String tileCpuAddress = tilemapRenderer.getTileCPUaddress(tile);
			
			if (tileCpuAddress != null)
			{
				// The decimal part shows the full tile number but the hex part only its low byte:
				// tile 300 reads 300 ($2C).
				this.tile.setText(String.format("%d ($%X) @ VRAM %s", tile, tile & 0xff, tileCpuAddress));
			} else {
				this.tile.setText(String.format("%d ($%X) @ VRAM %04X", tile, tile & 0xff, tileVramAddress));
			}
			
			this.attributes.setText(tilemapRenderer.getTilemapEntryAttributes(index, tilemapData));
			// Addresses outside the sources array, or no sources yet, show source 0.
			if (sources == null || vramAddress >= sources.length) {
				sourceTile.setSource(0);
			} else {
				sourceTile.setSource(sources[vramAddress]);
			}
			
			if (sources == null || vramAddressOfAttributes >= sources.length) {
				sourceAttributes.setSource(0);
			} else {
				sourceAttributes.setSource(sources[vramAddressOfAttributes]);
			}
		}
		
		this.displayOnMode.setText((displayOn ? "on" : "off") + (modeName != null ? " / " + modeName : ""));
		// Horizontal scroll comes from the entry, vertical scroll from the renderer, each shown as
		// two hex digits and as decimal.
		this.scrollHscrollV.setText(String.format("$%02X / $%02X | %d / %d", scrollH, tilemapRenderer.getVerticalScroll(), scrollH, tilemapRenderer.getVerticalScroll()));
	}
	
	/**
	 * Keeps the selected base address by position when it still exists and falls back to the first
	 * otherwise; an index of -1 passes through and leaves nothing selected. The tile base combo
	 * gets a new model, which selects its first name, so that selection is not kept.
	 */
	private void updateBaseAddressNames() {
		int item = baseAddressSelection.getSelectedIndex();
		baseAddressNames = tilemapRenderer.getBaseAddressNames();
				
		// The model reads baseAddressNames directly, so it must be told after the field is
		// replaced.
		baseAddressSelectionModel.fireBaseAddressesChanged();

		if (item < baseAddressSelection.getItemCount()) {
			baseAddressSelection.setSelectedIndex(item);
		} else {
			baseAddressSelection.setSelectedIndex(0);
		}
		
		tileBaseAddressNames = tilemapRenderer.getTileBaseAddressNames();
		tileBaseAddressSelection.setModel(new DefaultComboBoxModel<>(tileBaseAddressNames));
	}
	
	/**
	 * Base addresses are identified by their position in the name list, not by name.
	 */
	int getSelectedBaseAddress() {
		return baseAddressSelection.getSelectedIndex();
	}
	
	int getSelectedTileBaseAddress() {
		return tileBaseAddressSelection.getSelectedIndex();
	}
	
	/**
	 * Takes its preferred size from the checkbox so both halves of the bottom row match.
	 */
	private JButton createRefreshButton() {
		JButton refreshButton = new JButton("Refresh") {

			@Override
			public Dimension getPreferredSize() {
				return autoRefresh.getPreferredSize();
			}};
			
		refreshButton.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				refresh();
			}});
			
		return refreshButton;
	}
	
	/**
	 * Parses the decimal number before the first space of the index label, e.g. 34 from "34 ($22)
	 * @ VRAM ...". This is how refresh keeps showing the entry last hovered or selected.
	 */
	int getIndex() {
		return Integer.parseInt(index.getText().substring(0, index.getText().indexOf(' ')));
	}

	/**
	 * Grid and integer scaling state are stored only as Emulicious properties, not in fields.
	 */
	static void setShowGrid(boolean showGrid) {
		Emulicious.getProperties().setProperty("TilemapViewerShowGrid", Boolean.toString(showGrid));
	}
	
	static boolean isShowGrid() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerShowGrid"));
	}
	
	/**
	 * Does nothing, not even store the property, while no viewer exists.
	 */
	static void setIntegerScaling(boolean integerScaling) {
		if (viewer != null) {
			viewer.viewerWindow.setIntegerScaling(integerScaling);
			Emulicious.getProperties().setProperty("TilemapViewerIntegerScaling", Boolean.toString(integerScaling));
		}
	}
	
	static boolean isIntegerScaling() {
		return Boolean.parseBoolean(Emulicious.getProperties().getProperty("TilemapViewerIntegerScaling"));
	}
	
	public static boolean isOpen() {
		if (viewer != null && viewer.isVisible()) {
			return true;
		} else {
			return false;
		}
	}
		
	/**
	 * With combined video viewers the request goes to VideoViewer. Otherwise a first call creates
	 * and shows the viewer whatever notVisible says; later calls show it unless notVisible is set.
	 * The refresh is queued on the event thread, and refresh returns early unless the image is
	 * showing.
	 */
	public static void open(Window owner, boolean notVisible) {
		if (VideoViewer.isCombined()) {
			VideoViewer.open(owner, "Tilemap", notVisible);
		} else {

			if (viewer == null) {
				viewer = new TilemapViewer(owner, Emulicious.isUseFrames());
				viewer.setVisible(true);
			} else if (!notVisible) {
				viewer.setVisible(true);
			}

			if (viewer.isShowing() && viewer.autoRefresh.isSelected()) {
				viewer.refreshTimer.restart();
			}

			SwingUtilities.invokeLater(new Runnable() {

				@Override
				public void run() {
					TilemapViewer.refresh();
				}
			});
		}
	}
	
	/**
	 * Builds the viewer as a dialog if needed, takes its content pane for use in another window
	 * and disposes the emptied dialog. The singleton stays assigned, so the static refresh and the
	 * timer keep driving the moved panel.
	 */
	static Container stealContentPane(Window owner) {
		if (viewer == null) {
			viewer = new TilemapViewer(owner, false);
		}
		
		if (viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
		
		Container container = viewer.getContentPane();
		viewer.dispose();
		
		return container;
	}
	
	static void stopRefreshTimer() {
		if (viewer != null) {
			viewer.refreshTimer.stop();
		}
	}
	
	/**
	 * Resumes only when Auto Refresh is checked, so a pause from stopRefreshTimer does not
	 * override the user's choice.
	 */
	static void restartRefreshTimer() {
		if (viewer != null && viewer.autoRefresh.isSelected()) {
			viewer.refreshTimer.restart();
		}
	}
	
	/**
	 * A null renderer is stored without touching the viewer.
	 */
	public static void setTilemapRenderer(TilemapRenderer newTilemapRenderer) {
		tilemapRenderer = newTilemapRenderer;
		
		if (tilemapRenderer != null && viewer != null)
		{
			viewer.updateInfoPanel();
		}
	}
	
	/**
	 * Saves visibility, position and size under keys built from the class name, stops and unchecks
	 * auto refresh, disposes the window and drops the singleton so the next open builds a fresh
	 * viewer.
	 */
	public static void close() {
		if (viewer != null) {
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Open", viewer.isVisible() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "X", viewer.getX() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Y", viewer.getY() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Width", viewer.getWidth() + "");
			Emulicious.getProperties().setProperty("Window" + viewer.getClass().getSimpleName() + "Height", viewer.getHeight() + "");

			// Either branch makes the constructor read auto refresh as off next time, since an
			// absent property parses as false.
			if (viewer.autoRefresh.isSelected()) {
				// Property for turned on auto refresh is not stored
				Emulicious.getProperties().remove("AutoRefresh" + viewer.getClass().getSimpleName());
			} else {
				Emulicious.getProperties().setProperty("AutoRefresh" + viewer.getClass().getSimpleName(), "false");
			}
			viewer.refreshTimer.stop();
			viewer.autoRefresh.setSelected(false);

			viewer.dispose();

			viewer = null;
		}
	}
	
	/**
	 * Runs only while a viewer exists and its image is showing.
	 */
	static void refresh() {
		if (viewer != null && viewer.viewerWindow.isShowing())
		{
			// Compares by reference: names are re-read only when the renderer hands back a
			// different array object.
			if(tilemapRenderer.getBaseAddressNames() != viewer.baseAddressNames) {
				viewer.updateBaseAddressNames();
			}
			
			// Data is read for the selected base address with the previous arrays passed in; the
			// image is then sized, cleared to gray and rendered with the current grid, tile base
			// and palette choices.
			viewer.tilemapData = tilemapRenderer.getTilemapData(viewer.getSelectedBaseAddress(), viewer.tilemapData, viewer.viewerCache);
			viewer.sources = MemoryTracer.getVRAMSources(viewer.sources);
			Dimension dimension = tilemapRenderer.getTilemapDimension(isShowGrid());
			viewer.viewerWindow.setDimensions(dimension);
			
			viewer.viewerWindow.fill(DisplayWindow.COLOR_GRAY);
			
			tilemapRenderer.renderTilemap(viewer.viewerWindow, viewer.getSelectedBaseAddress(), viewer.getSelectedTileBaseAddress(), isShowGrid(), viewer.autoPalette.isSelected(), viewer.viewerCache);
			viewer.viewerWindow.repaint();
				
			// Passing true re-reads the mode name on every refresh; the index comes from the
			// label, so the entry last shown stays shown.
			viewer.updateLabels(viewer.getIndex(), true, dimension);
		}
		
	}
	
	/**
	 * Combo model backed directly by the outer baseAddressNames array, so its size and elements
	 * follow whatever that field holds; the selection is kept separately as an object.
	 */
	class BaseAddressSelectionModel extends AbstractListModel<String> implements ComboBoxModel<String> {
		/**
		 * Runs at construction, so baseAddressNames must already hold at least one name.
		 */
		private Object selectedItem = getElementAt(0);

		@Override
		public int getSize() {
			return baseAddressNames.length;
		}

		@Override
		public String getElementAt(int index) {
			return baseAddressNames[index];
		}
		
		/**
		 * Announces a change over the whole list so the combo re-reads it.
		 */
		public void fireBaseAddressesChanged() {
			fireContentsChanged(this, 0, getSize());
		}

		@Override
		public void setSelectedItem(Object anItem) {
			selectedItem = anItem;
		}

		@Override
		public Object getSelectedItem() {			
			return selectedItem;
		}
	}

}
