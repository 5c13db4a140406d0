package platform;
import common.CheckBoxMenuItem;
import common.FileChangeWatcher;
import common.FileChooser;
import common.HistoryBox;
import common.ImprovedTabbedPaneUI;
import common.MenuItem;
import common.Properties;
import common.ScreenUtilities;

import components.OutputListener;

import hexeditor.AbstractHexEditorModel;
import hexeditor.DefaultHexEditorAnnotationModel;
import hexeditor.DefaultHexEditorColorModel;
import hexeditor.DefaultHexEditorStyleModel;
import hexeditor.HexEditor;
import hexeditor.HexEditorSelectionEvent;
import hexeditor.HexEditorSelectionListener;
import hexeditor.HexEditorSelectionModel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.KeyStroke;
import javax.swing.RootPaneContainer;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.plaf.TabbedPaneUI;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;

import patching.IPS;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;
import util.set.IntSet;
import util.string.StringUtilities;

/**
 * A Panel that displays the memories of the emulated system in tabs. It also provides menus which can be
 * added to the menu of the containing window.
 *
 * Changes are tracked for Undo/Redo.
 */
@SuppressWarnings("serial")
public class MemoryEditor extends JPanel {
	/**
	 * Event IDs passed to OutputListeners through fireOutputAvailable, numbered 0 to 6 in this
	 * order. The SRAM, palette and CPU models pass the literals 3, 4 and 5, which equal the SRAM,
	 * PAL and CPU_BYTE constants here, so renumbering these constants also means changing those
	 * literals.
	 */
	public static final int EVENT_ID_ROM_CHANGED = 0;
	public static final int EVENT_ID_RAM_CHANGED = EVENT_ID_ROM_CHANGED + 1;
	public static final int EVENT_ID_VRAM_CHANGED = EVENT_ID_RAM_CHANGED + 1;
	public static final int EVENT_ID_SRAM_CHANGED = EVENT_ID_VRAM_CHANGED + 1;
	public static final int EVENT_ID_PAL_CHANGED = EVENT_ID_SRAM_CHANGED + 1;
	public static final int EVENT_ID_CPU_BYTE_CHANGED = EVENT_ID_PAL_CHANGED + 1;
	public static final int EVENT_ID_ADDITIONAL_CHANGED = EVENT_ID_CPU_BYTE_CHANGED + 1;
	
	/**
	 * Supplies a per-address background colour for debugger highlighting. A null result leaves the
	 * hex editor's own background. The colour model asks for it only while
	 * showDebuggerHighlighting is on.
	 */
	private static interface BackgroundColorProvider {
		Color getBackground(int address);
	}
	
	/**
	 * Shows a context menu for the current selection. HexEditorPanel calls it with the first and
	 * last selected addresses, the hex editor as invoker and the mouse point in that editor.
	 */
	private static interface PopupMenuProvider {
		void showPopupMenu(int address, int rightClickAddress, java.awt.Component invoker, java.awt.Point point);
	}
	
	/**
	 * Derives hasDataType as the OR of the six type checks, so a subclass only has to implement
	 * those checks. The ROM provider overrides it to ask the model directly instead.
	 */
	private static abstract class AbstractDataTypeProvider implements DataTypeProvider {
		public boolean hasDataType(int address) {
			return isCode(address)
				|| isTileData(address)
				|| isPaletteData(address)
				|| isTilemapData(address)
				|| isSpriteData(address)
				|| isSoundData(address);
		}
	}

	// Memory model backed by an int array; writes fire an output event when eventID is non-negative
	private static abstract class ArrayMemoryModel implements MemoryEditorModel.MemoryModel {

		private final String name;
		private final int[] array;
		/**
		 * A negative ID disables events. Each subclass in this class passes a non-negative ID
		 * (SRAM passes the literal 3), so every write through these models notifies the listeners.
		 */
		private final int eventID;

		public ArrayMemoryModel(String name, int[] array, int eventID) {
			this.name = name;
			this.array = array;
			this.eventID = eventID;
		}

		@Override
		public int readByte(int address) {
			// No bounds check is made here; an address outside the array throws
			// ArrayIndexOutOfBoundsException.
			return array[address];
		}

		@Override
		public void writeByte(int address, int value) {
			// Stores the value as given; HexEditorPanel's setValueAt has already masked it to
			// 0..255 before calling this.
			array[address] = value;
			if (eventID >= 0)
				fireOutputAvailable(eventID, address);
		}

		@Override
		public int length() {
			// Drives the row count of the hex editor. The RAM subclass overrides it to report the
			// model's RAM length instead of the array length.
			return array.length;
		}

		@Override
		public String getName() {
			return name;
		}

	}
		
	/**
	 * Annotation value for the VRAM address marker. updateAnnotations stores the literal -1 for
	 * it, and the annotation model renders -1 as "VA" instead of a register name.
	 */
	private static final int ANNOTATION_VRAM_ADDRESS = -1;
	
	/**
	 * Cell foreground colours: gray for bytes that are not initialized, and one colour per data
	 * type. The status bar uses the same colours to tint the data type name.
	 */
	private static final Color UNINITIALIZED_COLOR = Color.GRAY;
	private static final Color CODE_COLOR = new Color(0x164F6F);
	private static final Color TILE_COLOR = new Color(0xD30011);
	private static final Color PALETTE_COLOR = new Color(0x00ADCD);
	private static final Color TILEMAP_COLOR = new Color(0x721E72);
	private static final Color SPRITE_COLOR = new Color(0x941C37);
	private static final Color SOUND_COLOR = new Color(0x808080);
	
	/**
	 * Shared by every editor. FindDialog.open creates it once and rebinds it to the editor that
	 * opened it; close saves its state, disposes it and sets this back to null.
	 */
	private static FindDialog findDialog;
	/**
	 * The single editor window. open creates it lazily and close disposes it and sets it to null;
	 * the static open*address helpers reach the editor through this field.
	 */
	private static MemoryEditorWindow window;
	
	/**
	 * listenerList is the editable list, and listeners is an array snapshot of it rebuilt on every
	 * add or remove. fireOutputAvailable therefore walks a fixed array even if a listener is added
	 * or removed during dispatch.
	 */
	private static LinkedList<OutputListener> listenerList = new LinkedList<>();
	private static OutputListener[] listeners = new OutputListener[0];;
	
	/**
	 * The source of every memory, label, data type, register value and address mapping used by the
	 * panels and providers below.
	 */
	final MemoryEditorModel model;
	
	/**
	 * Refreshed from the model by each updateModel. Index i here matches additionalPanels[i] and
	 * additionalMemoryAnnotations[i].
	 */
	private MemoryEditorModel.MemoryModel[] additionalMemoryModels;
	
	/**
	 * Status line under the tabs. Its font comes from the editor and its colour from the editor's
	 * parent, so it follows the hosting component's look.
	 */
	private final JLabel statusBarLabel = new JLabel(" ") {
		private final Graphics2D dummyGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		
		public Dimension getPreferredSize() {
			// paints once off-screen before the size is queried
			paint(dummyGraphics);
			return super.getPreferredSize();
		}
		
		public Font getFont() {
			return MemoryEditor.this.getFont();
		}
		
		public Color getForeground() {
			Container parent = MemoryEditor.this.getParent();
			if (parent != null)
				return parent.getForeground();
			else
				return super.getForeground();
		}
	};
	
	private final JTabbedPane tabbedPane;
	/**
	 * The follow-register controls normally sit in one centred row with no gaps. validateTree
	 * swaps in the two-row grid when that row is wider than the space it has.
	 */
	private final FlowLayout followRegisterPanelFlowLayout = new FlowLayout(FlowLayout.CENTER, 0, 0);
	private final GridLayout followRegisterPanelGridLayout = new GridLayout();
	/**
	 * Holds the "Follow Register:" label and the radio buttons. Reporting a minimum width of 0
	 * lets the window shrink below the row's width, which is what lets validateTree detect the
	 * overflow and rewrap the buttons.
	 */
	private final Container followRegisterContainer = new Container() {
		{
			setLayout(followRegisterPanelFlowLayout);
		}
		
		public Dimension getMinimumSize() {
			Dimension d = super.getMinimumSize();
			d.width = 0;
			return d;
		}
		
		private Font prevMemoryEditorFont;
		private Font font;
		
		// Caches a derived copy of the editor font and derives it again only when the editor
		// returns a different Font object, compared by identity.
		public Font getFont() {
			Font memoryEditorFont = MemoryEditor.this.getFont();
			if (memoryEditorFont != prevMemoryEditorFont) {
				font = memoryEditorFont.deriveFont(memoryEditorFont.getStyle());
				prevMemoryEditorFont = memoryEditorFont;
			}
			
			return font;
		}
		
		public Color getForeground() {
			Container parent = MemoryEditor.this.getParent();
			if (parent != null)
				return parent.getForeground();
			else
				return super.getForeground();
		}
	};
	private HexEditorPanel romPanel;
	private HexEditorPanel ramPanel;
	private HexEditorPanel cpuPanel;
	private HexEditorPanel palPanel;
	private HexEditorPanel vramPanel;
	/**
	 * Indexed like additionalMemoryModels. Set to null when updateModel runs without a ROM file.
	 */
	private HexEditorPanel[] additionalPanels;
	
	/**
	 * Set through the setters. When null, the colour model fills them on first use with the
	 * inverse of the panel's colours, and all panels then share the cached result.
	 */
	private Color selectionForeground = null;
	private Color selectionBackground = null;
	
	/**
	 * The placement requested at construction. validateTree can move side tabs to the bottom and
	 * restores this value once there is room again.
	 */
	private final int tabPlacement;
	
	/**
	 * Null while the model has no SRAM. update adds this tab later if SRAM appears while the
	 * editor is showing.
	 */
	private HexEditorPanel sramPanel;
	
	private JButton followRegisterButton;
	
	private final ChangeWatcher changeWatcher;
	
	/**
	 * True only while selectFollowRegister moves the selection. This keeps the tab change listener
	 * from resetting following to None when that move brings another tab to the front.
	 */
	private boolean selectingFollowRegister;
	
	/**
	 * A value of 0 or more is a register index, -1 follows nothing, and -2 follows the VRAM
	 * address (the "VA" button).
	 */
	private int followRegister = -1;
	private JRadioButton buttonFollowRegisterNone;
	
	/**
	 * Each map goes from an address already mapped into its memory to the index of the register
	 * pointing there, or to -1 for the VRAM address. updateAnnotations rebuilds all of them, and
	 * the annotation model treats Integer.MIN_VALUE from get as no entry.
	 */
	private final IntMap romAnnotations = new HashIntMap();
	private final IntMap ramAnnotations = new HashIntMap();
	private final IntMap vramAnnotations = new HashIntMap();
	private final IntMap sramAnnotations = new HashIntMap();
	private IntMap[] additionalMemoryAnnotations = new IntMap[0];
	
	/**
	 * Read from properties in the constructor and changed by the View menu. showRegisters decides
	 * whether annotations are hidden, showLabels controls underlining and showDebuggerHighlighting
	 * controls background colours.
	 */
	private boolean showRegisters;
	private boolean showLabels;
	private boolean showDebuggerHighlighting;
	
	/**
	 * The last file each memory was saved to. Save writes there again, and Save As starts in its
	 * folder. updateModel clears all of them.
	 */
	private File romFile;
	private File ramFile;
	private File vramFile;
	private File sramFile;
	private File palFile;
	
	/**
	 * Maps a code to its symbol, where a code is one byte or several bytes packed big-endian into
	 * an int, such as 0x1234 for the bytes 12 34. It is null when no table file is loaded.
	 */
	Map<String> table;
	/**
	 * Holds every leading part of each multi-byte code in the table, so getLongestPotentialMatchAt
	 * knows when to read one more byte.
	 */
	IntSet tablePrefixBytes;
	private File tableFile;
	/**
	 * Polls the loaded table file for changes. At most one exists at a time, and it is non-null
	 * only while reloading on change is enabled.
	 */
	FileChangeWatcher tableFileChangeWatcher;
	// The text of the last search, see find
	private String prevFindText;
	

	/**
	 * Private; instances come from create. The tabbed pane is built first and then filled by
	 * updateModel. The tab change listener is attached only after that, so adding the first tabs
	 * does not run it.
	 */
	private MemoryEditor(MemoryEditorModel stateMachine, int tabPlacement,
			int tabLayout, boolean doStatusBar) {
		this.model = stateMachine;
		
		// The undo history keeps at most 1 << 6 = 64 changes; ChangeWatcher drops the oldest entry
		// beyond that.
		changeWatcher = new ChangeWatcher(1 << 6);
		this.tabPlacement = tabPlacement;
		
		setLayout(new BorderLayout());
		// Transparent with no background of its own, so the hosting container's background shows
		// through.
		setOpaque(false);
		setBackground(null);
		
		// Boolean.parseBoolean returns false for a missing property, so each of these flags starts
		// off until a value has been stored.
		showLabels = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels"));
		showRegisters = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters"));
		showDebuggerHighlighting = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting"));
		
		final Container statusBarContainer = new Container();
		statusBarContainer.setLayout(new BorderLayout());
		add(statusBarContainer, BorderLayout.CENTER);
		
		// When the editor sits inside a parent JTabbedPane using ImprovedTabbedPaneUI, this inner
		// pane borrows the parent's highlight and shadow colours and its background and
		// foreground, so the nested tabs blend into the outer pane.
		tabbedPane = new JTabbedPane(tabPlacement, tabLayout) {
			JTabbedPane parentPane;
			
			@Override
			public void setUI(TabbedPaneUI ui) {
				// Runs on every updateUI. During construction the parent is still null, which is
				// why addNotify calls updateUI again once the editor has been added to a
				// container.
				Container parent = MemoryEditor.this.getParent();
				if (parent instanceof JTabbedPane) {
					parentPane = (JTabbedPane)parent;
					if (parentPane.getUI() instanceof ImprovedTabbedPaneUI) {
						final ImprovedTabbedPaneUI parentUI = (ImprovedTabbedPaneUI)parentPane.getUI();
						ui = new ImprovedTabbedPaneUI() {
							@Override
							public Color getLightHighlight() {
								return parentUI.getLightHighlight();
							}
							
							@Override
							public Color getShadow() {
								return parentUI.getShadow();
							}
							
							@Override
							public Color getDarkShadow() {
								return parentUI.getDarkShadow();
							}
							
							@Override
							protected void paintContentBorder(Graphics g, int tabPlacement, int selectedIndex) {
								// Paints the content border as if no tab were selected (index -1),
								// with the UIManager content-area colour entry removed for that
								// call and put back afterward.
								Color contentAreaColor = (Color)UIManager.getDefaults().remove("TabbedPane.contentAreaColor");
								super.paintContentBorder(g, tabPlacement, -1);
								UIManager.put("TabbedPane.contentAreaColor", contentAreaColor);
							}
						};						
					}
				}
				
				super.setUI(ui);
			}
			
			@Override
			public Color getBackground() {
				return parentPane != null ? parentPane.getBackground() : super.getBackground();
			}
			
			@Override
			public Color getForeground() {
				return parentPane != null ? parentPane.getForeground() : super.getForeground();
			}
			
			@Override
			public Color getBackgroundAt(int index) {
				// Every inner tab takes the colours of the parent's first tab, so all inner tabs
				// look alike whichever one is selected.
				Color background = parentPane != null ? parentPane.getBackgroundAt(0) : null;
				return background != null ? background : super.getBackgroundAt(index);
			}
			
			@Override
			public Color getForegroundAt(int index) {
				Color foreground = parentPane != null ? parentPane.getForegroundAt(0) : null;
				return foreground != null ? foreground : super.getForegroundAt(index);
			}
		};
		updateModel();
		statusBarContainer.add(tabbedPane, BorderLayout.CENTER);
		
		// After a tab switch getCurrentPanel returns the newly shown panel, so this clears that
		// panel's selection and blanks the status bar. Unless the switch came from
		// selectFollowRegister, it also resets following to None.
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				HexEditorPanel panel = getCurrentPanel();
				if (panel != null) {
					panel.clearSelection();
				}
				statusBarLabel.setText(" ");
				
				if (!selectingFollowRegister) {
					buttonFollowRegisterNone.setSelected(true);
					setFollowRegister(-1);
				}
			}
		});
		
		// Both press and release are checked because the popup trigger arrives on press on some
		// platforms and on release on others.
		statusBarLabel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent event) {
				handleMouseEvent(event);
			}
			
			public void mousePressed(MouseEvent event) {
				handleMouseEvent(event);
			}
			
			private void handleMouseEvent(MouseEvent event) {
				if (event.isPopupTrigger()) {
					HexEditorPanel panel = getCurrentPanel();
					// A negative address means nothing is selected, and then no menu is shown.
					int selectedAddress = panel.getFirstSelectedAddress();
					if (selectedAddress < 0)
						return;
					
					int lastSelectedAddress = panel.getLastSelectedAddress();
					
					String menuText = selectedAddress == lastSelectedAddress ? "Copy Address" : "Copy Address Range";
					JPopupMenu popupMenu = new JPopupMenu();
					MenuItem copyAddressMenuItem = new MenuItem(menuText);
					popupMenu.add(copyAddressMenuItem);
					copyAddressMenuItem.addActionListener(new ActionListener() {
						public void actionPerformed(ActionEvent event) {
							copySelectedAddressToClipboard();
						}
					});
					
					popupMenu.show(statusBarLabel, event.getX(), event.getY());
				}
			}
		});
		
		// Without a status bar the label is still kept up to date, but updateStatusBar returns
		// early because the label is not showing.
		if (doStatusBar) {
			JPanel statusBarPanel = new JPanel(new BorderLayout());
			statusBarPanel.setBackground(null);
			statusBarPanel.setBorder(BorderFactory.createLoweredBevelBorder());
			statusBarPanel.setOpaque(false);
			statusBarPanel.add(statusBarLabel);
			statusBarContainer.add(statusBarPanel, BorderLayout.SOUTH);
		}
		
		add(followRegisterContainer, BorderLayout.SOUTH);
	}
	
	@Override
	public void addNotify() {
		super.addNotify();
		tabbedPane.updateUI();
	}
	
	@Override
	public Font getFont() {
		return romPanel != null ? romPanel.getFont() : super.getFont();
	}
	
	@Override
	protected void validateTree() {
		// Remembers whether the selected cell is visible before layout, so the check after
		// super.validateTree can tell whether layout pushed it out of view.
		boolean isSelectedAddressVisible = getCurrentPanel().isSelectedAddressVisible();
		
		if (followRegisterContainer.getWidth() > 0) {
			// The layout goes back to the single row first, so the preferred width used in the
			// next check is always the width of one row.
			if (!(followRegisterContainer.getLayout() instanceof FlowLayout)) {
				followRegisterContainer.setLayout(followRegisterPanelFlowLayout);
			}
			
			if (followRegisterContainer.getLayout() instanceof FlowLayout && followRegisterContainer.getWidth() < followRegisterContainer.getPreferredSize().width) {
				followRegisterPanelGridLayout.setRows(2);
				// Splits the components into two rows with half of them per row, rounded up: 7
				// components give (7 + 1) / 2 = 4 columns.
				followRegisterPanelGridLayout.setColumns((followRegisterContainer.getComponentCount() + 1) / 2); //Horizontal Rounding Up
				followRegisterContainer.setLayout(followRegisterPanelGridLayout);
			}
		}
		// Applies only to LEFT or RIGHT placement, where the tabs stack vertically. If the pane is
		// no taller than the summed tab heights, the tabs move to the bottom; otherwise the
		// requested placement is restored.
		if (tabbedPane.getHeight() > 0 && tabPlacement != JTabbedPane.BOTTOM && tabPlacement != JTabbedPane.TOP) {
			if (tabbedPane.getHeight() <= calcMinimumTabHeaderHeight()) {
				tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
			} else {
				tabbedPane.setTabPlacement(tabPlacement);
			}
		}
		super.validateTree();
		if (isSelectedAddressVisible && !getCurrentPanel().isSelectedAddressVisible()) {
			// Scrolls after the current layout pass has finished, when the cell rectangles have
			// their new positions.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getCurrentPanel().scrollSelectedAddressToVisible();
				}
			});
		}
	}
	
	/**
	 * Default editor with tabs on top, wrapping tab rows and a status bar.
	 */
	public static MemoryEditor create(MemoryEditorModel model) {
		return create(model,
				JTabbedPane.TOP, JTabbedPane.WRAP_TAB_LAYOUT, true);
	}
	
	public static MemoryEditor create(MemoryEditorModel model,
			int tabPlacement, int tabLayout, boolean doStatusBar) {
		return new MemoryEditor(model, tabPlacement, tabLayout, doStatusBar);
	}
	
	public JLabel getStatusBarLabel() {
		return statusBarLabel;
	}
	
	/**
	 * Creates a toolbar button whose popup mirrors the radio buttons in followRegisterContainer.
	 * Each menu item shares its radio button's model, so picking an item selects that radio button
	 * and fires its item listener. setFollowRegister later writes the chosen register's name on
	 * this button.
	 */
	public JButton createFollowRegisterButton() {
		JButton button = new JButton("   ", new Icon() {
			final Color DARK_YELLOW = new Color(128, 128, 0);
			
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Color color = g.getColor();
				
				// Draws a yellow arrowhead with a dark outline and a small box beside it inside
				// the 8x8 icon area, then restores the Graphics colour.
				int[] xPoints = new int[]{x + 3, x + 3, x + 10};
				int[] yPoints = new int[]{y, y + 9, y + 4};
				g.setColor(Color.YELLOW);
				g.fillPolygon(xPoints, yPoints, xPoints.length);
				g.setColor(DARK_YELLOW);
				g.drawPolygon(xPoints, yPoints, xPoints.length);

				g.setColor(DARK_YELLOW);
				g.drawRect(x, y + 2, 3, 5);
				g.setColor(Color.YELLOW);
				g.fillRect(x + 1, y + 3, 4, 3);
				
				g.setColor(color);
			}
			
			public int getIconWidth() {
				return 8;
			}
			
			public int getIconHeight() {
				return 8;
			}
		}) {
			// Takes the foreground from the button's grandparent, so the text matches the
			// toolbar's host.
			public Color getForeground() {
				Container parent = getParent();
				Container grandparent;
				if (parent != null && (grandparent = parent.getParent()) != null)
					return grandparent.getForeground();
				else
					return super.getForeground();
			}
		};
		button.setToolTipText("Follow Register");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				JPopupMenu popup = new JPopupMenu();
				
				// Only JRadioButtons are mirrored, so the leading label is skipped. The popup is
				// rebuilt on every click, so it always reflects the buttons that updateModel
				// created most recently.
				for (int i = 0; i < followRegisterContainer.getComponentCount(); i++) {
					Component c = followRegisterContainer.getComponent(i);
					if (c instanceof JRadioButton) {
						JRadioButton radioButton = (JRadioButton)c;
						JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(radioButton.getText());
						menuItem.setModel(radioButton.getModel());
						popup.add(menuItem);
					}
				}
				
				popup.show(button, button.getX() + button.getWidth() - popup.getPreferredSize().width, button.getY() + button.getHeight());
			}
		});
		
		followRegisterButton = button;
		return button;
	}
	
	
	private HexEditorPanel addRomHexEditorPanel() {
		// ROM tab backed directly by the model's ROM array. Writes fire EVENT_ID_ROM_CHANGED, and
		// labels, data types, highlighting and popup menus are forwarded to the model's ROM
		// methods.
		return addHexEditorPanel(new ArrayMemoryModel("ROM", model.getROM(), EVENT_ID_ROM_CHANGED) {
			public boolean hasLabel(int address) {
				return model.hasLabel(address);
			}
			public List<String> getLabels(int address) {
				// Returns null when the address has no label, which the status bar and tooltip
				// code treat as no label.
				if (model.hasLabel(address)) {
					return model.getLabels(address);
				} else {
					return null;
				}
			}
			
			public String getSource(int address) {
				return null;
			}
			
			// Every ROM byte counts as initialized, so the ROM tab never shows the gray
			// uninitialized colour.
			public boolean isInitialized(int address) {
				return true;
			}
			
			public String addressToString(int address) {
				return model.romAddressToString(address);
			}
		}, new AbstractDataTypeProvider() {
			public boolean hasDataType(int address) {
				return model.hasDataType(address);
			}
			
			public boolean isCode(int address) {
				return model.isCode(address);
			}
			
			public boolean isTileData(int address) {
				return model.isTileData(address);
			}
			
			public boolean isPaletteData(int address) {
				return model.isPaletteData(address);
			}
			
			public boolean isTilemapData(int address) {
				return model.isTilemapData(address);
			}
			
			public boolean isSpriteData(int address) {
				return model.isSpriteData(address);
			}
			
			public boolean isSoundData(int address) {
				return model.isSoundData(address);
			}
		}, new BackgroundColorProvider() {
			public Color getBackground(int address) {
				return model.getBackgroundROM(address);
			}
		}, romAnnotations, new PopupMenuProvider() {
			public void showPopupMenu(int address, int rightClickAddress, Component invoker, Point point) {
				model.showPopupMenuROM(address, rightClickAddress, invoker, point);
			}
		});
	}
	
	private HexEditorPanel addRamHexEditorPanel() {
		// RAM tab backed by the model's RAM array. Its length comes from getRAMlength instead of
		// the array length, and the hex editor's getRowCount notices when that value changes.
		return addHexEditorPanel(new ArrayMemoryModel("RAM", model.getRAM(), EVENT_ID_RAM_CHANGED) {
			public int length() {
				return model.getRAMlength();
			}
			
			public boolean hasLabel(int address) {
				return model.hasRAMlabel(address);
			}
			
			public List<String> getLabels(int address) {
				return model.getRAMlabels(address);
			}
			
			public String getSource(int address) {
				// The RAM source goes through sourceToString, while VRAM and the CPU view format
				// their sources with traceToString.
				return model.sourceToString(model.getRAMsource(address));
			}
			
			public boolean isInitialized(int address) {
				return model.isRamInitialized(address);
			}
			
			public String addressToString(int address) {
				return model.ramAddressToString(address);
			}
		}, new AbstractDataTypeProvider() {
			public boolean isCode(int address) {
				return model.isRAMcode(address);
			}
			
			public boolean isTileData(int address) {
				return model.isTileDataInRAM(address);
			}
			
			public boolean isPaletteData(int address) {
				return model.isPaletteDataInRAM(address);
			}
			
			public boolean isTilemapData(int address) {
				return model.isTilemapDataInRAM(address);
			}
			
			public boolean isSpriteData(int address) {
				return model.isSpriteDataInRAM(address);
			}
			
			public boolean isSoundData(int address) {
				return model.isSoundDataInRAM(address);
			}
		}, new BackgroundColorProvider() {
			public Color getBackground(int address) {
				return model.getBackgroundRAM(address);
			}
		}, ramAnnotations, new PopupMenuProvider() {
			public void showPopupMenu(int address, int rightClickAddress, Component invoker, Point point) {
				model.showPopupMenuRAM(address, rightClickAddress, invoker, point);
			}
		});
	}
	
	private HexEditorPanel addVramHexEditorPanel() {
		// VRAM tab. It passes no data type provider, so VRAM cells are never bold or
		// type-coloured, and the status bar shows no data type for them.
		return addHexEditorPanel(new ArrayMemoryModel("VRAM", model.getVRAM(), EVENT_ID_VRAM_CHANGED) {
			public boolean hasLabel(int address) {
				return model.hasVRAMlabel(address);
			}
			
			public List<String> getLabels(int address) {
				return model.getVRAMlabels(address);
			}
			
			public String getSource(int address) {
				return model.traceToString(model.getVRAMsource(address));
			}
			
			public boolean isInitialized(int address) {
				return model.isVramInitialized(address);
			}
			
			public String addressToString(int address) {
				return model.vramAddressToString(address);
			}
		}, null, new BackgroundColorProvider() {
			public Color getBackground(int address) {
				return model.getBackgroundVRAM(address);
			}
		}, vramAnnotations, new PopupMenuProvider() {
			public void showPopupMenu(int address, int rightClickAddress, Component invoker, Point point) {
				model.showPopupMenuVRAM(address, rightClickAddress, invoker, point);
			}
		});
	}

	private HexEditorPanel addSramHexEditorPanel() {
		// SRAM tab. The literal 3 passed as event ID equals EVENT_ID_SRAM_CHANGED.
		return addHexEditorPanel(new ArrayMemoryModel("SRAM", model.getSRAM(),
				3) {
			@Override
			public boolean hasLabel(int address) {
				return model.hasSRAMlabel(address);
			}

			@Override
			public List<String> getLabels(int address) {
				if (model.hasSRAMlabel(address))
					return model.getSRAMlabels(address);
				return null;
			}

			@Override
			public String getSource(int address) {
				return model.sourceToString(model.getSRAMsource(address));
			}

			@Override
			public boolean isInitialized(int address) {
				return model.isSramInitialized(address);
			}
			
			public String addressToString(int address) {
				return model.sramAddressToString(address);
			}

		}, new AbstractDataTypeProvider() {
			@Override
			public boolean isCode(int address) {
				// SRAM never reports code; the other types come from the model's SRAM checks.
				return false;
			}

			@Override
			public boolean isTileData(int address) {
				return model.isTileDataInSRAM(address);
			}

			@Override
			public boolean isPaletteData(int address) {
				return model.isPaletteDataInSRAM(address);
			}

			@Override
			public boolean isTilemapData(int address) {
				return model.isTilemapDataInSRAM(address);
			}

			@Override
			public boolean isSpriteData(int address) {
				return model.isSpriteDataInSRAM(address);
			}

			@Override
			public boolean isSoundData(int address) {
				return model.isSoundDataInSRAM(address);
			}
		}, new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				return model.getBackgroundSRAM(address);
			}
		}, sramAnnotations, new PopupMenuProvider() {
			@Override
			public void showPopupMenu(int selectionStart, int selectionEnd,
					Component component, Point p) {
				model.showPopupMenuSRAM(selectionStart, selectionEnd, component,
						p);
			}
		});
	}

	private HexEditorPanel addCpuHexEditorPanel() {

		// Views the whole CPU address space through getByte and setByte. Each lookup first checks
		// whether the address belongs to an additional memory, then whether it lies in ROM, RAM,
		// SRAM or VRAM, and passes model.mapAddress(address) to that memory's own methods. The CPU
		// tab therefore shows the same labels, types and highlighting as the tab that owns the
		// byte.
		return addHexEditorPanel(new MemoryEditorModel.MemoryModel() {
			@Override
			public String getName() {
				return "CPU";
			}

			@Override
			public int length() {
				return model.getMemoryLength();
			}

			@Override
			public int readByte(int address) {
				return model.getByte(address);
			}

			@Override
			public void writeByte(int address, int value) {
				model.setByte(address, value);
				// Fires event 5, which equals EVENT_ID_CPU_BYTE_CHANGED.
				fireOutputAvailable(5, value);
			}

			@Override
			public boolean hasLabel(int address) {
				// Inside an additional memory the only label is that memory's name for the
				// address.
				if (model.getAdditionalMemoryLocationAt(address) != null) {
					if (MemoryEditor.this.model.getMemoryName(address) != null) {
						return true;
					}
					return false;
				} else if (model.isROMaddress(address))
					return model.hasLabel(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.hasRAMlabel(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.hasSRAMlabel(model.mapAddress(address));
				else if (model.isVRAMaddress(address))
					return model.hasVRAMlabel(model.mapAddress(address));
				else if (MemoryEditor.this.model.getMemoryName(address) != null) {
					return true;
				}
				return false;
			}

			@Override
			public List<String> getLabels(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					final String memoryName = MemoryEditor.this.model
							.getMemoryName(address);
					return memoryName != null ? Arrays.asList(memoryName) : null;
				} else if (model.isROMaddress(address))
					return model.getLabels(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.getRAMlabels(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.getSRAMlabels(model.mapAddress(address));
				else if (model.isVRAMaddress(address))
					return model.getVRAMlabels(model.mapAddress(address));
				else {
					final String memoryName = MemoryEditor.this.model
							.getMemoryName(address);
					return memoryName != null ? Arrays.asList(memoryName) : null;
				}
			}

			@Override
			public String getSource(int address) {
				// Additional memories and ROM report no source. RAM, SRAM and VRAM sources are
				// formatted with traceToString.
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return null;
				} else if (model.isRAMaddress(address))
					return model.traceToString(model.getRAMsource(model
							.mapAddress(address)));
				else if (model.isSRAMaddress(address))
					return model.traceToString(model.getSRAMsource(model
							.mapAddress(address)));
				else if (model.isVRAMaddress(address))
					return model.traceToString(model.getVRAMsource(model
							.mapAddress(address)));
				return null;
			}

			@Override
			public boolean isInitialized(int address) {
				return model.isCpuMemoryInitialized(address);
			}

			@Override
			public String addressToString(int address) {
				return model.cpuAddressToString(address);
			}
		}, new AbstractDataTypeProvider() {
			@Override
			public boolean isCode(int address) {
				// In the CPU view only ROM and RAM can hold code.
				if (model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isCode(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isRAMcode(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isTileData(int address) {
				// Additional memories have no data types. ROM, RAM and SRAM answer through their
				// own checks, and VRAM and unmapped addresses answer false.
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isTileData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isTileDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isTileDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isPaletteData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isPaletteData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isPaletteDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isPaletteDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isTilemapData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isTilemapData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isTilemapDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isTilemapDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isSpriteData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isSpriteData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isSpriteDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isSpriteDataInSRAM(model.mapAddress(address));
				return false;
			}

			@Override
			public boolean isSoundData(int address) {
				if (MemoryEditor.this.model.getAdditionalMemoryLocationAt(address) != null) {
					return false;
				} else if (model.isROMaddress(address))
					return model.isSoundData(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return model.isSoundDataInRAM(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return model.isSoundDataInSRAM(model.mapAddress(address));
				return false;
			}
		}, new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				// An additional memory is looked up by its name first; ROM, RAM, SRAM and VRAM
				// follow in that order, and addresses in none of them get no highlight.
				String memoryName = model
						.getAdditionalMemoryLocationAt(address);
				if (memoryName != null) {
					return model.getBackgroundAdditionalMemoryModel(memoryName,
							model.mapAddress(address));
				}
				if (model.isROMaddress(address))
					return model.getBackgroundROM(model.mapAddress(address));
				if (model.isRAMaddress(address))
					return model.getBackgroundRAM(model.mapAddress(address));
				if (model.isSRAMaddress(address))
					return model.getBackgroundSRAM(model.mapAddress(address));
				if (model.isVRAMaddress(address))
					return model.getBackgroundVRAM(model.mapAddress(address));
				return null;
			}
		},

		// Read-only view that routes annotation lookups to the map of the addressed memory
		new IntMap() {
			@Override
			public int get(int address) {
				// indexOfAdditionalMemory returns -1 for a null name. The bounds check also covers
				// the annotations array being empty, which it is until updateModel sizes it after
				// this panel has been built.
				int i = indexOfAdditionalMemory(MemoryEditor.this.model
						.getAdditionalMemoryLocationAt(address));
				if (i >= 0 && i < additionalMemoryAnnotations.length) {
					return additionalMemoryAnnotations[i].get(model
							.mapAddress(address));
				} else if (model.isROMaddress(address))
					return romAnnotations.get(model.mapAddress(address));
				else if (model.isRAMaddress(address))
					return ramAnnotations.get(model.mapAddress(address));
				else if (model.isSRAMaddress(address))
					return sramAnnotations.get(model.mapAddress(address));
				else if (model.isVRAMaddress(address))
					return vramAnnotations.get(model.mapAddress(address));
				// The annotation model in HexEditorPanel treats Integer.MIN_VALUE as no annotation
				// for the cell.
				return Integer.MIN_VALUE;
			}

			@Override
			public int remove(int address) {
				// The annotation model in HexEditorPanel only calls get on this map. Every other
				// operation throws, because this view has no storage of its own.
				throw new UnsupportedOperationException();
			}

			@Override
			public int put(int address, int annotation) {
				throw new UnsupportedOperationException();
			}

			@Override
			public void clear() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean isEmpty() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean containsKey(int address) {
				throw new UnsupportedOperationException();
			}

			@Override
			public int size() {
				throw new UnsupportedOperationException();
			}

			@Override
			public BitSet keyBitSet() {
				throw new UnsupportedOperationException();
			}

			@Override
			public Set<Entry> entrySet() {
				throw new UnsupportedOperationException();
			}

			@Override
			public boolean containsValue(int annotation) {
				throw new UnsupportedOperationException();
			}
		}, new PopupMenuProvider() {
			@Override
			public void showPopupMenu(final int selectionStart,
					final int selectionEnd, Component component, Point p) {
				// Chooses the menu by the memory that owns the first selected address and maps
				// both ends of the selection. An address in none of the memories shows no menu.
				String memoryName = model.getAdditionalMemoryLocationAt(selectionStart);
				if(memoryName != null)
				{
					model.showPopupMenuAdditionalMemoryModel(memoryName, model.mapAddress(selectionStart), model.mapAddress(selectionEnd), component, p);
				}
				else
				{
					if (model.isROMaddress(selectionStart)) {
						model.showPopupMenuROM(model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					} else if (model.isRAMaddress(selectionStart)) {
						model.showPopupMenuRAM(model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					} else if (model.isSRAMaddress(selectionStart)) {
						model.showPopupMenuSRAM(
								model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					} else if (model.isVRAMaddress(selectionStart)) {
						model.showPopupMenuVRAM(
								model.mapAddress(selectionStart),
								model.mapAddress(selectionEnd), component, p);
					}
				}
			}
		});
	}

	private HexEditorPanel addPalHexEditorPanel() {

		// Palette tab. Bytes go through getPaletteByte and setPaletteByte, and labels are palette
		// names. It has no data types and passes a null annotation map, so no register marks
		// appear here.
		final MemoryEditorModel.MemoryModel palModel = new MemoryEditorModel.MemoryModel() {
			@Override
			public String getName() {
				return "Palettes";
			}

			@Override
			public int length() {
				return model.getNumberOfPaletteBytes();
			}

			@Override
			public int readByte(int address) {
				return model.getPaletteByte(address);
			}

			@Override
			public void writeByte(int address, int value) {
				model.setPaletteByte(address, value);
				// Fires event 4, which equals EVENT_ID_PAL_CHANGED, with the palette byte's
				// address.
				fireOutputAvailable(4, address);
			}

			@Override
			public boolean hasLabel(int address) {
				// A byte has a label exactly when getLabels finds a palette name for it.
				if (getLabels(address) != null)
					return true;
				return false;
			}

			@Override
			public List<String> getLabels(int address) {
				String paletteName = model.getPaletteName(address);
				return paletteName != null ? Arrays.asList(paletteName) : null;
			}

			@Override
			public String getSource(int address) {
				return model.traceToString(model.getColorSource(address));
			}

			@Override
			public boolean isInitialized(int address) {
				return model.isPaletteInitialized(address);
			}
			
			public String addressToString(int address) {
				return model.palAddressToString(address);
			}
		};

		final PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
			@Override
			public void showPopupMenu(final int selectionStart,
					final int selectionEnd, Component component, Point p) {
				// Palette popup menus and backgrounds go through the model's additional-memory
				// methods under the name "Palettes".
				model.showPopupMenuAdditionalMemoryModel("Palettes", selectionStart, selectionEnd, component, p);
			}
		};

		return addHexEditorPanel(palModel, null, new BackgroundColorProvider() {

			@Override
			public Color getBackground(int address) {
				return model.getBackgroundAdditionalMemoryModel("Palettes",
						address);
			}
		}, null, popupMenuProvider);
	}

	private HexEditorPanel addAdditionalHexEditorPanel(final int memoryModelID) {

		// Builds the tab for additionalMemoryModels[memoryModelID] and routes its popups and
		// backgrounds by the memory's name. additionalMemoryAnnotations must already be sized to
		// that index; updateModel allocates it before this is called.
		final MemoryEditorModel.MemoryModel additionalMemoryModel = additionalMemoryModels[memoryModelID];
		final PopupMenuProvider popupMenuProvider = new PopupMenuProvider() {
			@Override
			public void showPopupMenu(final int selectionStart,
					final int selectionEnd, Component component, Point p) {
				model.showPopupMenuAdditionalMemoryModel(additionalMemoryModel.getName(), selectionStart, selectionEnd, component, p);
			}
		};
		final BackgroundColorProvider backgroundProvider = new BackgroundColorProvider() {
			@Override
			public Color getBackground(int address) {
				return model.getBackgroundAdditionalMemoryModel(
						additionalMemoryModel.getName(), address);
			}
		};

		return addHexEditorPanel(additionalMemoryModels[memoryModelID], null,
				backgroundProvider, additionalMemoryAnnotations[memoryModelID],
				popupMenuProvider);
	}

	/**
	 * Per-address data type checks used for cell colour, bold text and the status bar's data type.
	 * hasDataType tells whether any type applies at all.
	 */
	private interface DataTypeProvider {
		boolean isCode(int addr);

		boolean isTileData(int addr);

		boolean isPaletteData(int addr);

		boolean isTilemapData(int addr);

		boolean isSpriteData(int addr);

		boolean isSoundData(int addr);

		boolean hasDataType(int addr);

	}

	private HexEditorPanel addHexEditorPanel(final MemoryEditorModel.MemoryModel model, DataTypeProvider dataTypes, BackgroundColorProvider backgrounds, IntMap annotations, PopupMenuProvider popupMenuProvider) {
		// Wraps the panel in a scroll pane whose viewport takes the panel's background and whose
		// border copies that of an enclosing JTabbedPane. The tab is titled with the memory's name
		// and added last, so the tab order follows the order of calls in updateModel.
		final HexEditorPanel panel = new HexEditorPanel(model, dataTypes, backgrounds, annotations, popupMenuProvider);
		final JScrollPane scrollPane = new JScrollPane(panel) {
			@Override
			protected JViewport createViewport() {
				return new JViewport() {
					@Override
					public Color getBackground() {
						return panel.getBackground();
					}
				};
			}

			@Override
			protected void paintBorder(Graphics g) {

				Container c = MemoryEditor.this.getParent();
				if (c instanceof JTabbedPane) {
					Border b = ((JTabbedPane) c).getBorder();
					if (getBorder() != b) {
						setBorder(b);
					}
				}
				super.paintBorder(g);
			}
		};
		// When a table is loaded, passes its symbols to the hex editor's symbol width so the text
		// column fits them.
		if (table != null)
			panel.updateCharWidth(table.values());
		// Annotations start hidden unless Show Registers is on.
		panel.setHideAnnotations(!showRegisters);
		tabbedPane.addTab(model.getName(), scrollPane);

		return panel;

	}

	public void dispose() {
		// Passing null takes the else branch of updateModel, which drops the table and every panel
		// reference. The tabs already added stay in the tabbed pane.
		updateModel(null);
	}

	public void updateModel() {
		// Rebuilds the tabs for the ROM file that is currently loaded.
		updateModel(Emulicious.getROMfile());
	}

	@SuppressWarnings("boxing")
	private void updateModel(File romFile) {
		// Resets the save files, undo history and all annotation maps. For a non-null ROM it
		// rebuilds every tab in a fixed order (CPU, ROM, RAM, VRAM, Palettes, SRAM if present,
		// then the additional memories) and the follow-register buttons. For a null file it only
		// forgets the table and the panels.
		additionalMemoryModels = model.getAdditionalMemoryModels();

		// The parameter romFile hides the field of the same name, hence this.romFile here.
		this.romFile = this.ramFile = vramFile = sramFile = palFile = tableFile = null;
		// During construction the tabbed pane is still empty, so setRomHasChanges finds no tab and
		// never uses romPanel while it is still null.
		changeWatcher.reset();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();
		// Emptied first, so while the CPU panel is built its annotation view finds no additional
		// memory entries. The array is allocated again just before the additional panels are
		// built.
		additionalMemoryAnnotations = new IntMap[0];
		if (romFile != null) {
			// Look for "<rom>.tbl" first, then the ROM name with its extension replaced by ".tbl".
			// A path with no '.' has no extension to replace, so only "<rom>.tbl" is tried.
			File tableFile = new File(romFile.getPath() + ".tbl");
			// For roms/game.sms this tries roms/game.sms.tbl first and roms/game.tbl second.
			if (!tableFile.exists() && romFile.getPath().lastIndexOf('.') >= 0) {
				tableFile = new File(romFile.getPath().substring(0, romFile.getPath().lastIndexOf('.')) + ".tbl");
			}
			// loadTable returns null when neither file can be read, so table is null for ROMs
			// without a table.
			table = loadTable(tableFile);
			// Removes the old tabs before adding new ones, so nothing from the previous ROM stays
			// visible.
			tabbedPane.removeAll();
			cpuPanel = addCpuHexEditorPanel();
			romPanel = addRomHexEditorPanel();
			// The offset display setting is read again here because each rebuild creates a new ROM
			// panel.
			romPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
			ramPanel = addRamHexEditorPanel();
			vramPanel = addVramHexEditorPanel();
			palPanel = addPalHexEditorPanel();
			if (model.hasSRAM()) {
				sramPanel = addSramHexEditorPanel();
				sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			}

			// Allocated before addAdditionalHexEditorPanel runs, because that method hands
			// additionalMemoryAnnotations[i] to the new panel.
			additionalMemoryAnnotations = new IntMap[additionalMemoryModels.length];
			for (int i = 0; i < additionalMemoryAnnotations.length; i++) {
				additionalMemoryAnnotations[i] = new HashIntMap();

			}
			additionalPanels = new HexEditorPanel[additionalMemoryModels.length];
			for (int i = 0; i < additionalPanels.length; i++) {
				additionalPanels[i] = addAdditionalHexEditorPanel(i);

			}

			// Rebuilt on each updateModel, because the set of registers that can be followed may
			// differ from model to model.
			followRegisterContainer.removeAll();
			followRegisterContainer.add(new JLabel("Follow Register: ") {
				@Override
				public Font getFont() {
					return followRegisterContainer.getFont();
				}

				@Override
				public Color getForeground() {
					return followRegisterContainer.getForeground();
				}
			});
			ButtonGroup buttonGroup = new ButtonGroup();
			// One zero-inset object shared by every radio button, so the buttons sit tightly
			// together.
			final Insets insets = new Insets(0, 0, 0, 0);
			// None is selected from the start, matching followRegister's initial value of -1.
			buttonFollowRegisterNone = new JRadioButton("None", true) {
				@Override
				public Font getFont() {
					return followRegisterContainer.getFont();
				}

				@Override
				public Color getForeground() {
					return followRegisterContainer.getForeground();
				}

				@Override
				public Insets getMargin() {
					return insets;
				}
			};
			buttonFollowRegisterNone.setOpaque(false);
			buttonFollowRegisterNone.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Deselecting the previously chosen button in the group also fires an item
					// event, so only SELECTED events act here.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						setFollowRegister(-1);
						// Jumps to the target at once instead of waiting for the next timer tick.
						selectFollowRegister();
						buttonFollowRegisterNone.requestFocusInWindow();
					}
				}
			});
			buttonGroup.add(buttonFollowRegisterNone);
			followRegisterContainer.add(buttonFollowRegisterNone);
			// One button per register the model allows to be followed. The index is copied into a
			// final local so each listener keeps its own register.
			for (int i = 0; i < model.getRegisterNames().length; i++) {
				if (model.canFollowRegister(i)) {
					final int register = i;
					final JRadioButton button = new JRadioButton(model.getRegisterNames()[register]) {
						@Override
						public Font getFont() {
							return followRegisterContainer.getFont();
						}

						@Override
						public Color getForeground() {
							return followRegisterContainer.getForeground();
						}

						@Override
						public Insets getMargin() {
							return insets;
						}
					};
					button.setOpaque(false);
					button.addItemListener(new ItemListener() {
						@Override
						public void itemStateChanged(ItemEvent e) {
							if (e.getStateChange() == ItemEvent.SELECTED) {
								setFollowRegister(register);
								selectFollowRegister();
								button.requestFocusInWindow();
							}
						}
					});
					buttonGroup.add(button);
					followRegisterContainer.add(button);
				}
			}
			// The VA button exists only when the model reports a VRAM address of 0 or more, and
			// choosing it sets followRegister to -2.
			if (model.getVRAMaddress() >= 0) {
				final JRadioButton buttonVA = new JRadioButton("VA") {
					@Override
					public Font getFont() {
						return followRegisterContainer.getFont();
					}

					@Override
					public Color getForeground() {
						return followRegisterContainer.getForeground();
					}

					@Override
					public Insets getMargin() {
						return insets;
					}
				};
				buttonVA.setOpaque(false);
				buttonVA.addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							setFollowRegister(-2);
							selectFollowRegister();
							buttonVA.requestFocusInWindow();
						}
					}
				});
				buttonGroup.add(buttonVA);
				followRegisterContainer.add(buttonVA);
			}
			repaint();
		} else {
			// Without a ROM file all panel references are cleared. Methods that use the panels,
			// such as updateCharWidth, need updateModel to have run with a ROM first.
			table = null;
			cpuPanel = null;
			romPanel = null;
			ramPanel = null;
			vramPanel = null;
			palPanel = null;
			sramPanel = null;
			additionalPanels = null;
		}

	}

	private Map<String> loadTable(File tableFile) {
		// Watches the file for changes only when the ReloadTableFileOnChange property is "true".
		return loadTable(tableFile, Boolean.parseBoolean(Emulicious.getProperties().getProperty("ReloadTableFileOnChange")));
	}

	private Map<String> loadTable(File tableFile, boolean watchChanges) {
		// Reads the file as UTF-8, one entry per line. The text before the first '=' is a hex code
		// and everything after it is the symbol, which may be empty or contain more '=' signs.
		// Returns null and clears tablePrefixBytes when the file cannot be opened or read.
		try {
			// Drops the watcher when watching is off, or when it watches a different File object.
			// Files are compared by identity, so a new File object for the same path also counts
			// as different.
			if (!watchChanges || tableFileChangeWatcher != null && tableFile != tableFileChangeWatcher.getFile()) {
				removeTableFileChangeWatcher();
			}
			Map<String> localTable = new HashMap<String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile), "UTF-8"));
			// A fresh set for each load, so prefixes from an earlier table do not linger.
			tablePrefixBytes = new IntHashSet();

			String s = br.readLine();
			int eq;
			while (s != null) {
				try {
					// A line with no '=' or with '=' as its first character is ignored. A code
					// that is not valid hex prints a stack trace, and only that line is skipped.
					if ((eq = s.indexOf('=')) > 0) {
						int code = Integer.parseInt(s.substring(0, eq), 16);
						localTable.put(code, s.substring(eq + 1));
						// Records every leading part of a multi-byte code. Code 0x1234 adds 0x12,
						// and code 0x123456 adds 0x1234 and then 0x12.
						if (code >= 0x100) {
							int i = code >> 8;
							do {
								tablePrefixBytes.add(i);
								i >>= 8;
							} while (i > 0);
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				s = br.readLine();
			}
			br.close();
			System.out.println("Tablefile loaded: " + tableFile.getName());
			this.tableFile = tableFile;
			// createTableFileChangeWatcher does nothing if a watcher already exists, so a watcher
			// on the same File object keeps running.
			if (watchChanges)
				createTableFileChangeWatcher();
			return localTable;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only after an exception; a missing file is ignored silently and other I/O errors
		// print a stack trace.
		tablePrefixBytes = null;
		return null;
	}

	private void reloadTable() {
		// Reads tableFile again and resizes every panel's symbol column. If the file can no longer
		// be read, table becomes null and the panels go back to plain bytes.
		table = loadTable(tableFile);
		updateCharWidth(table != null ? table.values() : null);
	}

	private void unloadTable() {
		// Stops watching first so a pending poll cannot load the table again after it has been
		// dropped.
		removeTableFileChangeWatcher();
		table = null;
		tablePrefixBytes = null;
		updateCharWidth(null);
	}

	String getTableSymbolAt(MemoryEditorModel.MemoryModel model, final int address) {
		// Returns the symbol for the byte at address and handles multi-byte codes. It first looks
		// up to three bytes back for a code in the table that starts earlier and still covers this
		// address, and returns a space for such continuation bytes. Otherwise it tries the longest
		// code starting here, dropping one byte at a time from the end, and finally the single
		// byte. table and tablePrefixBytes must not be null.
		int data = model.readByte(address);
		int i = -address;
		// i is clamped to -3 and never goes below -address, so the look-back stays inside memory:
		// at address 1 only address 0 is checked.
		if (i < -3)
			i = -3;
		int k, l;
		// a multi-byte code starting up to 3 bytes earlier may cover this address
		while (i < 0) {
			k = getLongestPotentialMatchAt(model, address + i);
			l = getPrefixLength(k);

			if (table.containsKey(k)) {
				// The code found at address + i reaches this address when it has at least -i
				// further bytes. Example: with 0x1234 in the table and bytes 12 34 at 9 and 10, at
				// address 10 the code starting at 9 has a prefix length of 1, which covers i = -1,
				// so " " is returned.
				if (l >= -i) {
					return " ";
				}
				// A code that ends before this address is skipped whole, so its own continuation
				// bytes are not tested as starting points.
				i += l;
			}
			i++;
		}

		k = getLongestPotentialMatchAt(model, address);
		// Shifting right by 8 drops the last byte read: 0x123456, then 0x1234, then 0x12. The loop
		// ends at 0, and the last line then looks up the plain byte, which covers a zero byte as
		// well.
		while (k != 0) {
			String s = table.get(k);
			if (s != null)
				return s;
			k >>>= 8;
		}

		return table.get(data);

	}

	/**
	 * @return the number of bytes above the lowest byte of the given code
	 */
	private static int getPrefixLength(int i) {
		int l = 0;
		// Counts how many shifts by 8 leave a non-zero value: 0x12 gives 0, 0x1234 gives 1 and
		// 0x123456 gives 2.
		while ((i >>>= 8) != 0)
			l++;
		return l;

	}

	private int getLongestPotentialMatchAt(MemoryEditorModel.MemoryModel model, final int address) {
		// Returns 0 at or past the end of memory; getTableSymbolAt stops its loop on 0.
		if (address >= model.length())
			return 0;
		int data = model.readByte(address);
		int i = 1;
		// Appends bytes big-endian while the packed value so far is a known prefix and memory has
		// more bytes, at most 4 times. Example with prefixes {0x12, 0x1234} and bytes 12 34 56:
		// 0x12, then 0x1234, then 0x123456, which is not a prefix, so the loop stops there.
		for (; i <= 4 && address + i < model.length() && tablePrefixBytes.contains(data); i++)
			data = data << 8 | model.readByte(address + i);
		return data;

	}

	void createTableFileChangeWatcher() {
		// Creates a watcher only if none exists. It passes 1000 to startWatching, and on each
		// notification reloads the table if the file still exists. It watches tableFile, so it
		// should follow a successful load.
		if (tableFileChangeWatcher == null) {
			tableFileChangeWatcher = new FileChangeWatcher(tableFile);
			tableFileChangeWatcher.startWatching(1000, new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					if (tableFileChangeWatcher.getFile().exists())
						reloadTable();

				}
			});
		}

	}

	void removeTableFileChangeWatcher() {
		// Safe to call repeatedly; the watcher is stopped and forgotten only once.
		if (tableFileChangeWatcher != null) {
			tableFileChangeWatcher.stopWatching();
			tableFileChangeWatcher = null;
		}
	}

	void updateCharWidth(Collection<String> table) {
		// The ROM, RAM, VRAM, CPU and palette panels must exist, so updateModel must have run with
		// a ROM. The SRAM panel is optional. A null collection is passed on unchanged when the
		// table is unloaded.
		romPanel.updateCharWidth(table);
		ramPanel.updateCharWidth(table);
		vramPanel.updateCharWidth(table);
		cpuPanel.updateCharWidth(table);
		palPanel.updateCharWidth(table);
		if (sramPanel != null)
			sramPanel.updateCharWidth(table);
		for (HexEditorPanel p : additionalPanels)
			p.updateCharWidth(table);

	}

	void setHideAnnotations(boolean hidden) {
		// Same preconditions as updateCharWidth; true hides the register marks in every panel.
		romPanel.setHideAnnotations(hidden);
		ramPanel.setHideAnnotations(hidden);
		vramPanel.setHideAnnotations(hidden);
		cpuPanel.setHideAnnotations(hidden);
		palPanel.setHideAnnotations(hidden);
		if (sramPanel != null)
			sramPanel.setHideAnnotations(hidden);
		for (HexEditorPanel p : additionalPanels)
			p.setHideAnnotations(hidden);

	}

	void updateAnnotations() {
		// Rebuilds every annotation map from the current register values. Each register that is
		// not an additional register is treated as a CPU address, and its index is stored under
		// the mapped address in the memory that owns it, with additional memories checked first.
		// Registers pointing at no memory get no mark. Finally the VRAM address gets -1, which
		// renders as "VA".
		String[] registerNames = model.getRegisterNames();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();
		for (IntMap a : additionalMemoryAnnotations) {
			a.clear();
		}
		for (int i = 0; i < registerNames.length; i++) {
			if (!model.isAdditionalRegister(i)) {
				int address = model.getRegisterValue(i);
				int m = indexOfAdditionalMemory(model.getAdditionalMemoryLocationAt(address));
				if (m >= 0 && m < additionalMemoryAnnotations.length) {
					additionalMemoryAnnotations[m].put(model.mapAddress(address), i);

				} else if (model.isROMaddress(address))
					romAnnotations.put(model.mapAddress(address), i);
				else if (model.isRAMaddress(address)) {
					ramAnnotations.put(model.mapAddress(address), i);

				} else if (model.isVRAMaddress(address))
					vramAnnotations.put(model.mapAddress(address), i);
				else if (model.isSRAMaddress(address))
					sramAnnotations.put(model.mapAddress(address), i);
			}
		}
		int vra = model.getVRAMaddress();
		if (vra >= 0) {
			// The VRAM address is a CPU-side value, so it is mapped before it is stored, like the
			// register addresses.
			vramAnnotations.put(model.mapAddress(vra), -1);
		}

	}

	int indexOfAdditionalMemory(String m) {
		// Requires an exact, case-sensitive name match and returns -1 for null or no match. The
		// static overload further down compares names ignoring case.
		if (m != null) {
			for (int i = 0; i < additionalMemoryModels.length; i++) {
				if (m.equals(additionalMemoryModels[i].getName()))
					return i;

			}
			return -1;

		}
		return -1;

	}

	public void setFollowRegisterContainerVisible(boolean b) {
		followRegisterContainer.setVisible(b);

	}

	void setFollowRegister(int follow) {
		// Sets the followed target and updates the toolbar button's text: "VA" for -2, three
		// spaces for -1, otherwise the register's name.
		this.followRegister = follow;
		if (followRegisterButton != null)
			followRegisterButton.setText(follow < 0 ? follow == -2 ? "VA" : "   "
					: model.getRegisterNames()[follow]);

	}

	void selectFollowRegister() {
		// Selects the cell the followed register points at with isClick false, so following is not
		// cancelled. On the CPU tab the raw address is used. On any other tab the owning memory's
		// panel selects the mapped address, which also brings that tab to the front. The flag
		// keeps the tab change listener from resetting the choice meanwhile.
		selectingFollowRegister = true;
		if (followRegister >= 0) {
			int address = model.getRegisterValue(followRegister);

			HexEditorPanel e = getCurrentPanel();

			if (e == cpuPanel)
				cpuPanel.setSelectedAddress(address, false);
			else {
				int m = indexOfAdditionalMemory(model.getAdditionalMemoryLocationAt(address));
				// The bounds check also covers the case where additionalPanels is shorter than the
				// model's list of memories.
				if (m >= 0 && m < additionalPanels.length)
					additionalPanels[m].setSelectedAddress(model.mapAddress(address), false);
				else if (model.isROMaddress(address))
					romPanel.setSelectedAddress(model.mapAddress(address), false);
				else if (model.isRAMaddress(address))
					ramPanel.setSelectedAddress(model.mapAddress(address), false);
				else if (model.isVRAMaddress(address))
					vramPanel.setSelectedAddress(model.mapAddress(address), false);
				else if (model.isSRAMaddress(address))
					sramPanel.setSelectedAddress(model.mapAddress(address), false);
				else
					cpuPanel.setSelectedAddress(address, false);
			}

		} else if (followRegister == -2) {
			// For VA the VRAM address is selected in the VRAM tab as given, without mapping.
			vramPanel.setSelectedAddress(model.getVRAMaddress(), false);
		}
		selectingFollowRegister = false;
	}

	public void update() {
		// Called on each refresh timer tick; while the editor is not showing it does nothing.
		if (!isShowing())
			return;

		// A NullPointerException anywhere in this block, for example after updateModel has cleared
		// the panels, turns the refresh into a no-op until the next tick.
		try {
			// Adds the SRAM tab when SRAM appears, copying the ROM panel's colours so it matches
			// the other tabs.
			if (sramPanel == null && model.hasSRAM()) {

				sramPanel = addSramHexEditorPanel();
				sramPanel.setForeground(romPanel.getForeground());
				sramPanel.setBackground(romPanel.getBackground());

				sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			} else if (sramPanel != null && !model.hasSRAM()) {
				tabbedPane.remove(sramPanel);

			}

			// Annotations are rebuilt before following, so both use the same register values for
			// this tick.
			updateAnnotations();
			selectFollowRegister();
			updateStatusBar();
			getCurrentPanel().hexEditor.repaint();
			// The CPU view's address column is repainted as well.
			if (getCurrentPanel() == cpuPanel)
				cpuPanel.addressColumn.repaint();
		} catch (NullPointerException e) {
		}

	}

	public void romChanged() {
		// Empties the undo and redo history and takes the current ROM as the saved state, then
		// sets the "*" mark on the ROM tab.
		changeWatcher.reset();
		changeWatcher.clearChangesFlag();
		changeWatcher.setRomHasChanges(true);
	}
	
	void updateStatusBar(){
		// Fills the status bar for the current panel. A single byte shows its address, up to two
		// labels, its value in hex, binary and padded decimal, whether it is initialized, a
		// coloured data type and its source, all as one HTML line. A range shows both ends and the
		// byte count.
		if(!statusBarLabel.isShowing()){
			return;
		}
		
		//Determine the selection
		HexEditorPanel panel = getCurrentPanel();
		int start = panel.getFirstSelectedAddress();
		
		//Update the status bar
		if(start < 0) {
			//No selection -> blank status
			statusBarLabel.setText(" ");
		} else {
			// end is read only once something is selected. For a range the byte count is end -
			// start + 1, so 0x10 to 0x1F reports 16 bytes.
			int end = panel.getLastSelectedAddress();
			String text;
			if (start == end) {
				//Single address selection → byte value details
				int value = panel.getValueAt(start);
				boolean initialized = panel.isInitialized(start);
				
				//Get label data
				LabelProvider labels = panel.getLabelProvider();
				List<String> labelList = labels != null ? labels.getLabels(start) : null;
				// A list holding only one empty label counts as no label. With two or more labels
				// the first two are joined with ", ", and ", ..." is added when there are more
				// than two, so [a, b, c] gives "a, b, ...".
				String allLabels = labelList != null && !labelList.isEmpty() && (labelList.size() > 1 || !labelList.get(0).isEmpty()) ?
						labelList.size() > 1 ?
								labelList.get(0) + ", " + labelList.get(1) + (labelList.size() > 2 ? ", ..." : "")
											: labelList.get(0)
										: null;
				int newlineIndex = allLabels != null ? allLabels.indexOf('\n') : -1;
				//Masking turns a missing newline (-1) into Integer.MAX_VALUE so the whole text is kept
				int labelEnd = allLabels != null ? Math.min(allLabels.length(), newlineIndex & 0x7FFFFFFF) : -1;
				// Keeps only the text before the first line break and wraps it in parentheses:
				// "main\nloop" gives " (main)".
				String firstLabelStr = allLabels != null ? " (" + allLabels.substring(0, labelEnd) + ")" : "";
				
				//Get data type
				String dataType = null;
				Color dataTypeColor = null;
				DataTypeProvider dataTypeProvider = panel.getDataTypeProvider();
				if(dataTypeProvider != null){
					// The types are tested in the same order as the colour model uses, so the
					// status bar names the type whose colour the cell shows. A byte that is both
					// tile data and code is reported as Tile.
					if(!dataTypeProvider.hasDataType(start)){
						dataType = "Unknown";
						dataTypeColor = null;
					}
					else if(dataTypeProvider.isTileData(start)){
						dataType = "Tile";
						dataTypeColor = TILE_COLOR;
					}
					else if(dataTypeProvider.isPaletteData(start)){
						dataType = "Palette";
						dataTypeColor = PALETTE_COLOR;
					}
					else if(dataTypeProvider.isTilemapData(start)){
						dataType = "Tilemap";
						dataTypeColor = TILEMAP_COLOR;
					}
					else if(dataTypeProvider.isSpriteData(start)){
						dataType = "Sprite";
						dataTypeColor = SPRITE_COLOR;
					}
					else if(dataTypeProvider.isSoundData(start)){
						dataType = "Sound";
						dataTypeColor = SOUND_COLOR;
					}
					else if(dataTypeProvider.isCode(start)){
						dataType = "Code";
						dataTypeColor = CODE_COLOR;
					}
					else{
						dataType = "Unknown";
						dataTypeColor = null;
					}
				}
				// OR-ing 0x1000000 forces seven hex digits, and substring(1) leaves exactly six
				// with their leading zeros: CODE_COLOR 0x164F6F gives "1164f6f" and then "164f6f".
				String dataTypeStr = dataTypeColor != null ?
								"<font color='#" + Integer.toHexString(0x1000000 | (dataTypeColor.getRGB() & 0xFFFFFF)).substring(1) + "'>" + dataType + "</font>"
								: dataType;
				String dataTypeString = dataType != null ? 
								"   <b>Data&nbsp;type</b>:&nbsp;" + dataTypeStr
								: "";
				
				//Get source file and line number details
				SourceProvider sourceProvider = panel.getSourceProvider();
				String source = sourceProvider != null ? sourceProvider.getSource(start) : null;
				String sourceString = source != null ? "   <b>Source</b>:&nbsp;" 
							+ source
							: "";
				
				// The arguments fill, in order: the address, the label text, the value as $XX, the
				// binary digits, the padded decimal and the uninitialized note. 0x100 | value
				// gives nine binary digits, and dropping the first leaves eight: 5 gives
				// "100000101" and then "00000101". Decimal is padded to three places with &nbsp;,
				// so 7 becomes "&nbsp;&nbsp;7". Afterwards each pair of spaces becomes " &nbsp;",
				// because HTML would otherwise collapse the three-space gaps.
				text = String.format(panel.FORMAT_ADDRESS_AND_VALUE_WITH_LABELS, panel.addressToString(start),
						firstLabelStr,
						value, Integer.toBinaryString(0x100 | value).substring(1),
						value >= 100 ? Integer.toString(value) : (value >= 10 ? "&nbsp;" + Integer.toString(value) : "&nbsp;&nbsp;" + Integer.toString(value)),
						initialized ? "" : "&nbsp;(uninitialized)") + dataTypeString + sourceString;
					
				//Format into single line HTML
				text = "<html>" + text.replace("  ", " &nbsp;") + "</html>";
			} else {
				//More than one byte in selection → show range and number of bytes selected
				text = String.format("<html>" + panel.FORMAT_ADDRESS_WITH_LABEL + 
						"&nbsp;-&nbsp;" + panel.FORMAT_ADDRESS + "&nbsp;(%d&nbsp;bytes)" + "</html>", panel.addressToString(start), 
						panel.addressToString(end), end - start + 1);
				}
			statusBarLabel.setText(text);
			}
		}
	
	String selectionToString(){
		// Plain-text form of the selection for the Save Selection dialog title: an empty string
		// for no selection, "addr" for one byte, and "start - end (n bytes)" for a range.
		HexEditorPanel panel = getCurrentPanel();
		int start = panel.getFirstSelectedAddress();
		if(start < 0) {
			return "";
		} else {
			int end = panel.getLastSelectedAddress();
			if(start == end){
				return panel.addressToString(start);
			}
			return panel.addressToString(start) + " - " + panel.addressToString(end) + " (" + (end - start + 1) + " bytes)";
		}
	}
	
	public JMenu makeMenuFile(Window owner) {
		// Save writes the current tab to the file it was last saved to and asks for a file when
		// there is none; the ROM is written as IPS when that file name ends in .ips. Save As
		// always asks and also covers additional memories. The Save items are enabled from canSave
		// while the menu is open and enabled again when it closes, so their shortcuts keep working
		// while the menu is closed.
		JMenu menu = new JMenu("File");
		menu.setMnemonic(KeyEvent.VK_F);
		
		MenuItem fileSaveItem = new MenuItem("Save", 115);
		menu.add(fileSaveItem);
		fileSaveItem.setAction(new AbstractAction(fileSaveItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					HexEditorPanel panel = getCurrentPanel();
					if(panel == romPanel){
						if(romFile == null){
							showSaveROMFileChooser(owner);
						}
						else{
							if(romFile.getName().toLowerCase().endsWith(".ips")){
								saveIPS(romFile);
							}
							else{
								saveROM(romFile);
							}
						}
					}
					else if(panel == ramPanel){
						if(ramFile == null){
							showSaveRAMFileChooser(owner);
						}
						else{
							saveRAM(ramFile);
						}
					}
					else if(panel == vramPanel){
						if(vramFile == null){
							showSaveVRAMFileChooser(owner);
						}
						else{
							saveVRAM(vramFile);
						}
					}
					else if(panel == sramPanel){
						if(sramFile == null){
							showSaveSRAMFileChooser(owner);
						}
						else{
							saveSRAM(sramFile);
						}
					}
					else if(panel == palPanel){
						if(palFile == null){
							showSavePalettesFileChooser(owner);
						}
						else{
							savePalettes(palFile);
						}
					}
					//Other panels cannot currently be saved
				}
				catch(IOException ex){
					// Errors are shown through the shared static window's message dialog.
					window.showMessageDialog("An error occured while saving: " + ex.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fileSaveItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		MenuItem fileSaveAsItem = new MenuItem("Save As...", 97);
		menu.add(fileSaveAsItem);
		fileSaveAsItem.setAction(new AbstractAction(fileSaveAsItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					HexEditorPanel panel = getCurrentPanel();
					if(panel == romPanel){
						showSaveROMFileChooser(owner);
					}
					else if(panel == ramPanel){
						showSaveRAMFileChooser(owner);
					}
					else if(panel == vramPanel){
						showSaveVRAMFileChooser(owner);
					}
					else if(panel == sramPanel){
						showSaveSRAMFileChooser(owner);
					}
					else if(panel == palPanel){
						showSavePalettesFileChooser(owner);
					}
					else{
						for(int i = 0; i < additionalPanels.length; i++){
							if(panel == additionalPanels[i]){
								showSaveAdditionalMemoryFileChooser(owner, i);
								break;
							}
						}
					}
				}
				catch(IOException ex){
					window.showMessageDialog("An error occured while saving: " + ex.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fileSaveAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		MenuItem fileSaveSelectionAsItem = new MenuItem("Save Selection As...", 99);
		menu.add(fileSaveSelectionAsItem);
		fileSaveSelectionAsItem.setAction(new AbstractAction(fileSaveSelectionAsItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				try{
					showSaveSelectionFileChooser(owner);
				}
				catch(IOException ex){
					window.showMessageDialog("An error occured while saving: " + ex.getMessage(), "Error saving file", JOptionPane.ERROR_MESSAGE);
				}
			}
		});
		fileSaveSelectionAsItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.ALT_DOWN_MASK));
		
		menu.addSeparator();
		
		MenuItem fileLoadTableItem = new MenuItem("Load Table File...", 116);
		menu.add(fileLoadTableItem);
		fileLoadTableItem.setAction(new AbstractAction(fileLoadTableItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Loads a chosen table and resizes every panel's symbol column to fit it.
				showTableFileChooser(owner);
			}
		});
		
		MenuItem fileReloadTableItem = new MenuItem("Reload Table File");
		menu.add(fileReloadTableItem);
		fileReloadTableItem.setAction(new AbstractAction(fileReloadTableItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				reloadTable();
			}
		});
		
		// The checkbox starts from the stored property. Toggling it stores the choice and starts
		// or stops the watcher at once.
		CheckBoxMenuItem fileReloadTableOnChangeItem = new CheckBoxMenuItem("Reload Table File On Change", Boolean.parseBoolean(Emulicious.getProperties().getProperty("ReloadTableFileOnChange")));
		menu.add(fileReloadTableOnChangeItem);
		fileReloadTableOnChangeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Emulicious.getProperties().setProperty("ReloadTableFileOnChange", Boolean.toString(fileReloadTableOnChangeItem.isSelected()));
				if(fileReloadTableOnChangeItem.isSelected()){
					createTableFileChangeWatcher();
				}
				else{
					removeTableFileChangeWatcher();
				}
			}
		});
		
		MenuItem fileUnloadTableItem = new MenuItem("Unload Table File");
		menu.add(fileUnloadTableItem);
		fileUnloadTableItem.setAction(new AbstractAction(fileUnloadTableItem.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				unloadTable();
			}
		});
		
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				// CPU has no save target, so Save and Save As are disabled while that tab is
				// shown.
				boolean enabled = canSave();
				fileSaveItem.setEnabled(enabled);
				fileSaveAsItem.setEnabled(enabled);
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {
				fileSaveItem.setEnabled(true);
				fileSaveAsItem.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}
	
	public JMenu makeMenuEdit(Window owner) {
		// Undo and Redo go through the ChangeWatcher; Copy, Copy Text and Paste act on the current
		// panel's hex editor. Items are enabled from the current state while the menu is open and
		// enabled again when it closes, so their shortcuts stay active.
		JMenu menu = new JMenu("Edit");
		menu.setMnemonic(KeyEvent.VK_E);
		
		MenuItem menuItemUndo = new MenuItem("Undo", 117);
		menu.add(menuItemUndo);
		menuItemUndo.setAction(new AbstractAction(menuItemUndo.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				undo();
			}
		});
		menuItemUndo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Z, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		MenuItem menuItemRedo = new MenuItem("Redo", 114);
		menu.add(menuItemRedo);
		menuItemRedo.setAction(new AbstractAction(menuItemRedo.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				redo();
			}
		});
		menuItemRedo.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_Y, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menu.addSeparator();
		
		MenuItem menuItemCopy = new MenuItem("Copy", 99);
		menu.add(menuItemCopy);
		menuItemCopy.setAction(new AbstractAction(menuItemCopy.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getCurrentPanel().copyToClipboard();
			}
		});
		menuItemCopy.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		MenuItem menuItemCopyAsText = new MenuItem("Copy Text", 116);
		menu.add(menuItemCopyAsText);
		menuItemCopyAsText.setAction(new AbstractAction(menuItemCopyAsText.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getCurrentPanel().copyTextToClipboard();
			}
		});
		menuItemCopyAsText.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() | InputEvent.SHIFT_DOWN_MASK));
		
		MenuItem menuItemPaste = new MenuItem("Paste", 112);
		menu.add(menuItemPaste);
		menuItemPaste.setAction(new AbstractAction(menuItemPaste.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				getCurrentPanel().pasteFromClipboard();
			}
		});
		menuItemPaste.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menu.addSeparator();
		
		MenuItem menuItemFind = new MenuItem("Find...", 102);
		menu.add(menuItemFind);
		menuItemFind.setAction(new AbstractAction(menuItemFind.getText()) {
			@Override
			public void actionPerformed(ActionEvent e) {
				openFindDialog(owner);
			}
		});
		menuItemFind.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
				menuItemUndo.setEnabled(canUndo());
				menuItemRedo.setEnabled(canRedo());
				menuItemCopy.setEnabled(getCurrentPanel().canCopyToClipboard());
				menuItemCopyAsText.setEnabled(getCurrentPanel().canCopyToClipboard());
				menuItemPaste.setEnabled(getCurrentPanel().canPasteFromClipboard());
			}
			
			@Override
			public void menuDeselected(MenuEvent e) {
				menuItemUndo.setEnabled(true);
				menuItemRedo.setEnabled(true);
				menuItemCopy.setEnabled(true);
				menuItemCopyAsText.setEnabled(true);
				menuItemPaste.setEnabled(true);
			}
			
			@Override
			public void menuCanceled(MenuEvent e) {}
		});
		
		return menu;
	}

    public JMenu makeMenuView() {
        // Each toggle writes its property, updates the matching field and repaints. The Show
        // options store "false" when turned off and remove the key when turned on. The offset
        // options store "true" when turned on and remove the key when turned off. Opening the menu
        // syncs every checkbox from the properties.
        JMenu menu = new JMenu("View");
        menu.setMnemonic('v');
        Emulicious.addFontMenus(menu);
        menu.addSeparator();
        final JCheckBoxMenuItem menuItemShowRegisters = new JCheckBoxMenuItem("Show Registers");
        menu.add(menuItemShowRegisters);
        menuItemShowRegisters.setAction(new AbstractAction(menuItemShowRegisters.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!menuItemShowRegisters.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorShowRegisters", "false");
                } else {
                    // Removing the key means on, since menuSelected reads it with a default of
                    // "true".
                    Emulicious.getProperties().remove("MemoryEditorShowRegisters");
                }
                showRegisters = menuItemShowRegisters.isSelected();
                // Hides or shows the register marks in every panel, which needs the panels to
                // exist.
                setHideAnnotations(!showRegisters);
                tabbedPane.repaint();
            }
        });
        final JCheckBoxMenuItem menuItemShowLabels = new JCheckBoxMenuItem("Show Labels");
        menu.add(menuItemShowLabels);
        menuItemShowLabels.setAction(new AbstractAction(menuItemShowLabels.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!menuItemShowLabels.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorShowLabels", "false");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorShowLabels");
                }
                showLabels = menuItemShowLabels.isSelected();
                tabbedPane.repaint();
            }
        });
        final JCheckBoxMenuItem menuItemDebuggerHighlighting = new JCheckBoxMenuItem("Show Debugger Highlighting");
        menu.add(menuItemDebuggerHighlighting);
        menuItemDebuggerHighlighting.setAction(new AbstractAction(menuItemDebuggerHighlighting.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (!menuItemDebuggerHighlighting.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorShowDebuggerHighlighting", "false");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorShowDebuggerHighlighting");
                }
                showDebuggerHighlighting = menuItemDebuggerHighlighting.isSelected();
                tabbedPane.repaint();
            }
        });

        final JCheckBoxMenuItem menuItemDisplayFileOffsetsForROM = new JCheckBoxMenuItem("Display File Offsets For ROM");
        menu.add(menuItemDisplayFileOffsetsForROM);
        menuItemDisplayFileOffsetsForROM.setAction(new AbstractAction(menuItemDisplayFileOffsetsForROM.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (menuItemDisplayFileOffsetsForROM.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForROM", "true");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForROM");
                }
                // Switches the ROM address column between the model's address format and plain hex
                // offsets.
                romPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForROM.isSelected());
            }
        });

        final JCheckBoxMenuItem menuItemDisplayFileOffsetsForSRAM = new JCheckBoxMenuItem("Display File Offsets For SRAM");
        menu.add(menuItemDisplayFileOffsetsForSRAM);
        menuItemDisplayFileOffsetsForSRAM.setAction(new AbstractAction(menuItemDisplayFileOffsetsForSRAM.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (menuItemDisplayFileOffsetsForSRAM.isSelected()) {
                    Emulicious.getProperties().setProperty("MemoryEditorDisplayFileOffsetsForSRAM", "true");
                } else {
                    Emulicious.getProperties().remove("MemoryEditorDisplayFileOffsetsForSRAM");
                }
                // SRAM may not exist, so the setting is only stored until an SRAM tab is built.
                if (sramPanel != null) {
                    sramPanel.setDisplayOffsets(menuItemDisplayFileOffsetsForSRAM.isSelected());
                }
            }
        });

        menu.addMenuListener(new MenuListener() {

            @Override
            public void menuSelected(MenuEvent e) {
                // These options are on unless explicitly stored as "false"
                menuItemShowRegisters.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters", "true")));
                menuItemShowLabels.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels", "true")));
                menuItemDebuggerHighlighting.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting", "true")));
                menuItemDisplayFileOffsetsForROM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
                menuItemDisplayFileOffsetsForSRAM.setSelected(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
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
     * Constructs the Navigate menu with a Go To item.
     *
     * @param window the Window that contains the menu. Used for modal dialogs
     * @return Navigate Menu
     */
    public JMenu makeMenuNavigate(final Window window) {
        JMenu menu = new JMenu("Navigate");
        menu.setMnemonic('n');

        MenuItem item = new MenuItem("Go To", 103);
        menu.add(item);
        item.setAction(new AbstractAction(item.getText()) {
            @Override
            public void actionPerformed(ActionEvent e) {
                openGoToDialog(window);
            }
        });
        item.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_G, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

        return menu;
    }

    private static String hexToText(String hex, boolean backwards) {
        // Turns hex digits into a string with one char per byte, so the byte search can reuse the
        // text search. Whitespace is removed, an odd digit count gets a leading 0, and backwards
        // reverses the byte order. "ABC" becomes "0ABC", which gives chars 0x0A and 0xBC, or 0xBC
        // and 0x0A backwards. Returns null if a pair does not parse as hex.
        hex = hex.replaceAll("\\s", "");
        if (hex.length() % 2 != 0) {
            hex = "0" + hex;
        }

        String text = "";
        try {
            if (backwards) {
                for (int i = hex.length() - 2; i >= 0; i -= 2) {
                    text += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
                }
            } else {
                for (int i = 0; i < hex.length(); i += 2) {
                    text += (char) Integer.parseInt(hex.substring(i, i + 2), 16);
                }
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return text;
    }

    String findPrevHex(String hex, boolean backwards, boolean wrap, boolean allowChanges, boolean replace) {
        // Invalid hex reports "Input invalid" instead of searching.
        String text = hexToText(hex, backwards);
        if (text == null) {
            return "Input invalid";
        }
        return findPrev(text, true, false, wrap, allowChanges, replace);
    }

    String findPrev(String str, boolean matchCase, boolean wrap, boolean regex, boolean allowChanges, boolean replace) {
        // Hands the flags on in the same order to the current panel's findPrev and returns its
        // notification text.
        HexEditorPanel currentPanel = getCurrentPanel();
        return currentPanel.findPrev(str, matchCase, wrap, regex, allowChanges, replace);
    }

    String findNextHex(String hex, boolean backwards, boolean wrap, boolean allowChanges, boolean replace, boolean findAll) {
        // Searches the raw bytes, never the table symbols; invalid hex reports "Input invalid".
        String text = hexToText(hex, backwards);
        if (text == null) {
            return "Input invalid";
        }
        return findNext(text, true, false, wrap, allowChanges, replace, findAll);
    }

    String findNext(String str, boolean matchCase, boolean wrap, boolean regex, boolean allowChanges, boolean replace, boolean findAll) {
        // Hands the flags on in the same order to the current panel's findNext and returns its
        // notification text.
        HexEditorPanel currentPanel = getCurrentPanel();
        return currentPanel.findNext(str, matchCase, wrap, regex, allowChanges, replace, findAll);
    }

    /**
     * Searches the current tab as the Find dialog is set, for text (read through the table file
     * when one is loaded) or for hex bytes, and selects the match.
     *
     * @return whether a match was found
     */
    boolean find(FindDialog dialog, boolean textMode, boolean backwards) {
        String text = dialog.find.getText();
        boolean wrap = dialog.checkBoxWrapSearch.isSelected();
        // A changed text is looked for from the selection itself, so the match stays in place
        // while the text is typed; the same text again moves on to the next match.
        boolean inclusive = !text.equals(prevFindText);
        prevFindText = text;
        String notification;
        try {
            // Passing table != null makes the text search read memory through the table when one
            // is loaded.
            if (textMode) {
                boolean matchCase = dialog.checkBoxCSorLE.isSelected();
                boolean wholeWord = dialog.checkBoxWholeWord.isSelected();
                boolean regex = dialog.checkBoxRegularExpression.isSelected();
                notification = backwards
                        ? findPrev(text, matchCase, table != null, wholeWord, regex, wrap)
                        : findNext(text, matchCase, table != null, wrap, wholeWord, regex, inclusive);
            } else {
                // In hex mode the first option tells whether the bytes are little endian.
                boolean littleEndian = dialog.checkBoxCSorLE.isSelected();
                notification = backwards
                        ? findPrevHex(text, littleEndian, false, false, wrap)
                        : findNextHex(text, littleEndian, wrap, false, false, inclusive);
            }
        } catch (PatternSyntaxException e) {
            // An invalid regular expression counts as not found instead of raising an error.
            return false;
        }
        // A text searched for while it is typed is not remembered yet: remembering sets the text
        // anew, which would start another search.
        if (!dialog.checkBoxSearchWhileTyping.isSelected()) {
            dialog.find.rememberCurrentText();
        }
        // Success means an empty notification or "Wrapped search"; "Not Found" and "Input invalid"
        // count as failure.
        return notification.isEmpty() || notification.equals("Wrapped search");
    }

    static int indexOfRegEx(CharSequence source, String regEx, boolean matchCase, boolean wholeWordOnly, boolean useRegularExpressions, int fromIndex) {
        // Returns the start of the first match at or after fromIndex, or -1. Whole-word search
        // without regex quotes the text and wraps it in \b word boundaries. Regex search compiles
        // the text as given, adding CASE_INSENSITIVE when matchCase is false. Plain search uses
        // StringUtilities. The pattern is compiled on every call, and a bad one throws
        // PatternSyntaxException.
        Pattern p;
        if (wholeWordOnly || useRegularExpressions) {
            if (!useRegularExpressions) {
                p = Pattern.compile("\\b" + Pattern.quote(regEx) + "\\b");
            } else if (wholeWordOnly) {
                if (matchCase) {
                    p = Pattern.compile("\\b" + regEx + "\\b");
                } else {
                    p = Pattern.compile("\\b" + regEx + "\\b", Pattern.CASE_INSENSITIVE);
                }
            } else {// useRegularExpressions
                if (matchCase) {
                    p = Pattern.compile(regEx);
                } else {
                    p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                }
            }
            Matcher matcher = p.matcher(source);
            // find(fromIndex) resets the matcher and starts scanning at fromIndex.
            if (matcher.find(fromIndex)) {
                return matcher.start();
            } else {
                return -1;
            }
        } else {
            return matchCase ? StringUtilities.indexOf(source, regEx, fromIndex) : StringUtilities.indexOfIgnoreCase(source, regEx, fromIndex);
        }
    }

    private static int lastIndexOfRegEx(CharSequence source, String regEx, boolean matchCase, boolean wholeWordOnly, boolean useRegularExpressions, int endIndex) {
        // Returns the start of the last match that lies wholly in [0, endIndex), or -1. The region
        // limits the scan to that range, and each find continues after the previous match, so
        // matches found this way do not overlap. Plain search uses StringUtilities.
        Pattern p;
        if (wholeWordOnly || useRegularExpressions) {
            if (!useRegularExpressions) {
                p = Pattern.compile("\\b" + Pattern.quote(regEx) + "\\b");
            } else if (wholeWordOnly) {
                if (matchCase) {
                    p = Pattern.compile("\\b" + regEx + "\\b");
                } else {
                    p = Pattern.compile("\\b" + regEx + "\\b", Pattern.CASE_INSENSITIVE);
                }
            } else {// useRegularExpressions
                if (matchCase) {
                    p = Pattern.compile(regEx);
                } else {
                    p = Pattern.compile(regEx, Pattern.CASE_INSENSITIVE);
                }
            }
            int f = -1;
            Matcher matcher = p.matcher(source);
            // Restricting the region keeps any match from running past endIndex.
            matcher.region(0, endIndex);
            while (matcher.find()) {
                f = matcher.start();
            }
            return f;
        } else {
            return matchCase ? StringUtilities.lastIndexOf(source, regEx, endIndex) : StringUtilities.lastIndexOfIgnoreCase(source, regEx, endIndex);
        }
    }

    public int getFirstSelectedAddress() {
        return getCurrentPanel().getFirstSelectedAddress();
    }

    HexEditorPanel getCurrentPanel() {
        // Every tab holds a JScrollPane whose view is the HexEditorPanel, so callers expect at
        // least one tab to exist.
        JScrollPane tab = (JScrollPane) tabbedPane.getSelectedComponent();
        HexEditorPanel currentPanel = (HexEditorPanel) ((tab != null) ? tab.getViewport().getView() : tabbedPane.getTabComponentAt(0));
        return currentPanel;
    }

    boolean canUndo() {
        return changeWatcher.canUndo();
    }

    boolean canRedo() {
        return changeWatcher.canRedo();
    }

    void undo() {
        changeWatcher.undo();
    }

    void redo() {
        changeWatcher.redo();
    }

    boolean canSave() {
        // True for the ROM, RAM, VRAM, SRAM, palette and additional tabs, and false for the CPU
        // tab. A null sramPanel never equals the current panel.
        HexEditorPanel currentPanel = getCurrentPanel();
        for (int i = 0; i < additionalPanels.length; i++) {
            if (currentPanel == additionalPanels[i]) {
                return true;
            }
        }
        if (currentPanel == romPanel || currentPanel == ramPanel || currentPanel == vramPanel || currentPanel == sramPanel || currentPanel == palPanel) {
            return true;
        }
        return false;
    }

    void copySelectedAddressToClipboard() {
        // The text is built from the selection at copy time, so a later change of the selection
        // or tab doesn't change what is pasted.
        HexEditorPanel currentPanel = getCurrentPanel();
        int selectionStart = currentPanel.getFirstSelectedAddress();
        int selectionEnd = currentPanel.getLastSelectedAddress();
        // A negative start means nothing is selected, so an empty string is pasted. A single
        // address is shown alone. A range is written as "start - end" using the panel's address
        // format.
        final String text = selectionStart < 0 ? ""
                : selectionStart == selectionEnd ? String.format(currentPanel.FORMAT_ADDRESS, currentPanel.addressToString(selectionStart))
                : String.format(currentPanel.FORMAT_ADDRESS + " - " + currentPanel.FORMAT_ADDRESS, currentPanel.addressToString(selectionStart), currentPanel.addressToString(selectionEnd));
        // Offers only the string flavour and registers no clipboard owner.
        Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new Transferable() {

            @Override
            public boolean isDataFlavorSupported(DataFlavor flavor) {
                return DataFlavor.stringFlavor.equals(flavor);
            }

            @Override
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[]{DataFlavor.stringFlavor};
            }

            @Override
            public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException {
                if (!isDataFlavorSupported(flavor)) {
                    throw new UnsupportedFlavorException(flavor);
                }
                return text;
            }

        }, null);
    }

    public void openFindDialog(Window window) {
        // Reuses the shared find dialog and points it at this editor.
        FindDialog.open(window, this);
    }

    public void openGoToDialog(Window window) {
        // Collects the current memory's labels that AnonymousLabelRejector lets through for the
        // dialog's list and jumps as text is typed. "bank:addr" or "addr" in hex goes through
        // goTo; text that is not hex is looked up as a label. A null result, the dialog being
        // dismissed without a choice, restores the selection made before it opened.
        final HexEditorPanel currentPanel = getCurrentPanel();

        final LabelProvider labelProvider = currentPanel.getLabelProvider();
        List labels = (labelProvider != null)
                ? LabelProviderUtilities.getAllLabels(labelProvider, currentPanel.getMemoryLength(), AnonymousLabelRejector.getInstance())
                : Collections.emptyList();
        int selectedAddress = currentPanel.getFirstSelectedAddress();
        Object selectedLabel = GoToDialog.open(window, "Enter Address (HEX) or label:", labels, new DocumentListener() {
            private String prevText;

            @Override
            public void insertUpdate(DocumentEvent e) {
                Document document = e.getDocument();
                try {
                    String text = document.getText(0, document.getLength());
                    // Acts only when the text differs from the previous event. removeUpdate is
                    // ignored, so deleting characters does not move the selection.
                    if (!text.equals(prevText)) {
                        try {
                            String bankStr = null, addrStr = text;
                            String[] split = text.split(":");
                            // More than one colon is treated like text that is not a number, so
                            // the whole text is tried as a label.
                            if (split.length > 2) {
                                throw new NumberFormatException();
                            } else if (split.length == 2) {
                                bankStr = split[0];
                                addrStr = split[1];
                            }
                            // Without a bank, the ROM and CPU tabs pass -1, which goTo uses
                            // without mapping, and other tabs pass bank 0. "2:4000" on the ROM tab
                            // gives bank 2 and address 0x4000, which goTo maps through
                            // model.mapAddress(0x4000, 2).
                            int bank = bankStr != null ? Integer.parseInt(bankStr, 16) : (currentPanel == romPanel || currentPanel == cpuPanel ? -1 : 0);
                            int addr = Integer.parseInt(addrStr, 16);
                            currentPanel.goTo(addr, bank);
                        } catch (NumberFormatException ex1) {
                            int addr = LabelProviderUtilities.getLabelAddress(labelProvider, currentPanel.getMemoryLength(), text);
                            if (addr >= 0) {
                                // A label jump counts as a click, so it cancels register
                                // following.
                                currentPanel.setSelectedAddress(addr);
                            }
                        }
                    }
                    prevText = text;
                } catch (BadLocationException ex1) {
                    // Don't care
                }
            }

            @Override
            public void removeUpdate(DocumentEvent e) {
                // Don't care
            }

            @Override
            public void changedUpdate(DocumentEvent e) {
                // Don't care
            }
        });
        if (selectedLabel == null) {
            currentPanel.setSelectedAddress(selectedAddress);
        }
    }

    public static void openCPUaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        // Opens with autoSelect true, so the window does not restore the saved tab over this
        // selection, then selects the address in the given bank.
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().cpuPanel.setSelectedAddress(address, bank);
    }

    public static void openROMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().romPanel.setSelectedAddress(address, bank);
    }

    public static void openRAMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().ramPanel.setSelectedAddress(address, bank);
    }

    public static void openSRAMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        // Acts only when the existing window already has an SRAM tab.
        if (MemoryEditor.window.getEditor().sramPanel != null) {
            open(window, memoryEditorModel, true, false);
            MemoryEditor.window.getEditor().sramPanel.setSelectedAddress(address, bank);
        }
    }

    public static void openVRAMaddress(Window window, MemoryEditorModel memoryEditorModel, int address, int bank) {
        open(window, memoryEditorModel, true, false);
        MemoryEditor.window.getEditor().vramPanel.setSelectedAddress(address, bank);
    }

    public static void openAddressAdditionalMemory(Window window, MemoryEditorModel memoryEditorModel, String name, int address, int bank) {
        // Finds the memory by name ignoring case; an unknown name does nothing.
        int id = indexOfAdditionalMemory(memoryEditorModel, name);
        if (id >= 0) {
            open(window, memoryEditorModel, true, false);
            MemoryEditor.window.getEditor().additionalPanels[id].setSelectedAddress(address, bank);
        }
    }

    private static int indexOfAdditionalMemory(MemoryEditorModel memoryEditorModel, String name) {
        // The same search as the instance method, but it compares names ignoring case and reads
        // the list straight from the given model.
        for (int i = 0; i < memoryEditorModel.getAdditionalMemoryModels().length; i++) {
            if (memoryEditorModel.getAdditionalMemoryModels()[i].getName().equalsIgnoreCase(name)) {
                return i;
            }
        }
        return -1;
    }

    public static void open(Window window, MemoryEditorModel memoryEditorModel, boolean silent) {
        // Opens with autoSelect false, so a newly created window restores the saved tab, scroll
        // position and selection.
        open(window, memoryEditorModel, false, silent);
    }

    private static void open(Window window, MemoryEditorModel memoryEditorModel, boolean autoSelect, boolean silent) {
        // The window is created once, and the first call always makes it visible even when silent.
        // Later calls show it unless silent. The refresh timer restarts whenever the window is
        // showing.
        if (MemoryEditor.window == null) {
            MemoryEditor.window = new MemoryEditorWindow(window, memoryEditorModel, autoSelect, Emulicious.isUseFrames());
            MemoryEditor.window.setVisible(true);
        } else if (!silent) {
            MemoryEditor.window.setVisible(true);
        }
        if (MemoryEditor.window.isShowing()) {
            MemoryEditor.window.refreshTimer.restart();
        }
    }

    public static void systemUpdated() {
        // Rebuilds the editor on the event dispatch thread, running inline when already on it.
        if (window != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    window.updateModel();
                }
            };
            if (!SwingUtilities.isEventDispatchThread()) {
                SwingUtilities.invokeLater(r);
            } else {
                r.run();
            }
        }
    }

    public String getNameOfSelectedTab() {
        // An index of -1 (no tab selected) becomes 0, and the "*" unsaved mark is stripped so the
        // saved name matches the tab title later.
        int index = Math.max(0, tabbedPane.getSelectedIndex());
        String name = tabbedPane.getTitleAt(index).replace("*", "");
        return name;
    }

    public void selectTabByName(String name, final String visibleRectStr, int markedAddress) {
        // Restores a tab, a selection and a scroll rectangle saved as "x,y,w,h" by
        // getTabVisibleRect. Titles are compared without their "*" mark. The scroll is deferred so
        // it runs after layout. A null or unknown name changes nothing.
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            if (tabbedPane.getTitleAt(i).replace("*", "").equals(name)) {
                tabbedPane.setSelectedIndex(i);
                // setSelectedAddress counts this as a click, so restoring a tab also resets
                // register following.
                getCurrentPanel().setSelectedAddress(markedAddress);
                if (visibleRectStr != null) {
                    final String[] split = visibleRectStr.split(",");
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            getCurrentPanel().scrollRectToVisible(new Rectangle(Integer.parseInt(split[0]),
                                    Integer.parseInt(split[1]), Integer.parseInt(split[2]),
                                    Integer.parseInt(split[3])));
                        }
                    });
                }
                return;
            }
        }
    }

    public String getTabVisibleRect() {
        // Saved as "x,y,width,height", the form selectTabByName splits on commas.
        Rectangle rect = getCurrentPanel().getVisibleRect();
        return rect.x + "," + rect.y + "," + rect.width + "," + rect.height;
    }

    int calcMinimumTabHeaderHeight() {
        // Sum of all tab heights, which is the height the tabs need when stacked one per row on a
        // side: six tabs of 20 px give 120.
        int height = 0;
        for (int i = 0; i < tabbedPane.getTabCount(); i++) {
            height += tabbedPane.getUI().getTabBounds(tabbedPane, i).height;
        }
        return height;
    }

    public void setEditorForeground(Color col) {
        // Needs the panels to exist. The status text is blanked and built again after the colour
        // change.
        romPanel.setForeground(col);
        ramPanel.setForeground(col);
        cpuPanel.setForeground(col);
        palPanel.setForeground(col);
        vramPanel.setForeground(col);
        if (sramPanel != null) {
            sramPanel.setForeground(col);
        }
        for (HexEditorPanel hep : additionalPanels) {
            hep.setForeground(col);
        }
        statusBarLabel.setText(" ");
        updateStatusBar();
    }

    public void setEditorBackground(Color col) {
        // Sets the background of every panel, which also sets it on each panel's hex editor.
        romPanel.setBackground(col);
        ramPanel.setBackground(col);
        cpuPanel.setBackground(col);
        palPanel.setBackground(col);
        vramPanel.setBackground(col);
        if (sramPanel != null) {
            sramPanel.setBackground(col);
        }
        for (HexEditorPanel hep : additionalPanels) {
            hep.setBackground(col);
        }
    }

	/**
	 * Saves the current settings and closes the Memory Editor.
	 */
	public static void close() {
		// Saves the window's visibility, position, size, selected tab, scroll rectangle and
		// selected address before disposing anything, so the next open can restore them. Then it
		// disposes the editor, the window and the find dialog and clears both static fields.
		if (window != null) {
			// Keys are "Window" + "MemoryEditor" + a suffix, such as WindowMemoryEditorX.
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Open", "" + window.isVisible());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "X", "" + window.getX());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Y", "" + window.getY());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Width", "" + window.getWidth());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Height", "" + window.getHeight());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab", window.getEditor().getNameOfSelectedTab());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "TabVisibleRect", window.getEditor().getTabVisibleRect());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress", "" + window.getEditor().getFirstSelectedAddress());

			// The find dialog's history and options are saved before it is disposed below.
			if (findDialog != null)
				findDialog.saveState(Emulicious.getProperties());
			
			// The timer is stopped before disposal so no tick calls update on a disposed editor.
			window.refreshTimer.stop();
			window.editor.dispose();
			window.dispose();
			window = null;
			
			if (findDialog != null)
				findDialog.dispose();
			
			findDialog = null;
		}		
	}
	public void setSelectionForeground(Color selectionForeground) {
		// A null value lets the colour model compute the inverse of the panel's colour again on
		// next use.
		this.selectionForeground = selectionForeground;
	}

	public void setSelectionBackground(Color selectionBackground) {
		this.selectionBackground = selectionBackground;
	}

	
	private void showTableFileChooser(Component parent) {
		// Starts in the loaded table's folder, or else in the ROM's folder. Accepts directories
		// and names ending in "tbl", with no dot required.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (tableFile != null)
			lastDir = tableFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setSelectedFile(tableFile);
		fc.setDialogTitle("Load Table File...");
		fc.setAcceptAllFileFilterUsed(false);
		
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "Table files (*.tbl)";
			}
			
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith("tbl") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.setFileFilter(filter);
		
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {	
			this.table = loadTable(fc.getSelectedFile());
			updateCharWidth(this.table != null ? this.table.values() : null);
		}
	}
	
	private void showSavePalettesFileChooser(Component parent) throws IOException {
		// Starts where palettes were last saved, or else in the ROM's folder. The default name
		// swaps the ROM's extension for .pal, which expects the ROM's name to contain a '.'.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (palFile != null)
			lastDir = palFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setDialogTitle("Save Palettes As...");
		fc.setAcceptAllFileFilterUsed(false);
		
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "Palette files (*.pal)";
			}
			
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".pal") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(filter);

		if (palFile != null)
			fc.setSelectedFile(palFile);
		else {
			String name = Emulicious.getROMfile().getName();
			name = name.substring(0, name.lastIndexOf('.'));
			fc.setSelectedFile(new File(name + ".pal"));
		}
		
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			savePalettes(fc.getSelectedFile());
	}
	
	private void showSaveSRAMFileChooser(Component parent) throws IOException {
		// Same pattern as the palette chooser, with .sav files.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (sramFile != null)
			lastDir = sramFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setDialogTitle("Save SRAM As...");
		fc.setAcceptAllFileFilterUsed(false);
		
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "SRAM files (*.sav)";
			}
			
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sav") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(filter);

		if (sramFile != null)
			fc.setSelectedFile(sramFile);
		else {
			String name = Emulicious.getROMfile().getName();
			name = name.substring(0, name.lastIndexOf('.'));
			fc.setSelectedFile(new File(name + ".sav"));
		}
		
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			saveSRAM(fc.getSelectedFile());
	}
	
	private void showSaveVRAMFileChooser(Component parent) throws IOException {
		// Same pattern as the palette chooser, with .vrm files.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (vramFile != null)
			lastDir = vramFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setDialogTitle("Save VRAM As...");
		fc.setAcceptAllFileFilterUsed(false);
		
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "VRAM files (*.vrm)";
			}
			
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".vrm") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(filter);

		if (vramFile != null)
			fc.setSelectedFile(vramFile);
		else {
			String name = Emulicious.getROMfile().getName();
			name = name.substring(0, name.lastIndexOf('.'));
			fc.setSelectedFile(new File(name + ".vrm"));
		}
		
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			saveVRAM(fc.getSelectedFile());
	}

	private void showSaveRAMFileChooser(Component parent) throws IOException {
		// Same pattern as the palette chooser, with .ram files.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (ramFile != null)
			lastDir = ramFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setDialogTitle("Save RAM As...");
		fc.setAcceptAllFileFilterUsed(false);
		
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "RAM files (*.ram)";
			}
			
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".ram") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(filter);

		if (ramFile != null)
			fc.setSelectedFile(ramFile);
		else {
			String name = Emulicious.getROMfile().getName();
			name = name.substring(0, name.lastIndexOf('.'));
			fc.setSelectedFile(new File(name + ".ram"));
		}
		
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			saveRAM(fc.getSelectedFile());
	}

	private void showSaveROMFileChooser(Component parent) throws IOException {
		// The default name is the ROM's name with .ips, so Save As offers a patch unless the user
		// changes it. The extension chosen decides between saveIPS and saveROM.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (romFile != null)
			lastDir = romFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setDialogTitle("Save ROM As...");
		fc.setAcceptAllFileFilterUsed(false);
		
		FileFilter filter = new FileFilter() {
			public String getDescription() {
				return "All supported files (*.sms;*.gg;*.gb;*.gbc;*.ips)";
			}
			
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".sms") || f.getName().toLowerCase().endsWith(".gg") ||
					f.getName().toLowerCase().endsWith(".gb") || f.getName().toLowerCase().endsWith(".gbc") ||  
					f.getName().toLowerCase().endsWith(".ips") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(filter); 

		if (romFile != null)
			fc.setSelectedFile(romFile);
		else {
			String name = Emulicious.getROMfile().getName();
			name = name.substring(0, name.lastIndexOf('.'));
			fc.setSelectedFile(new File(name + ".ips"));
		}
		
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION) {
			if (fc.getSelectedFile().getName().toLowerCase().endsWith(".ips"))
				saveIPS(fc.getSelectedFile());
			else
				saveROM(fc.getSelectedFile());
		}
	}
	
	private void showSaveAdditionalMemoryFileChooser(Component parent, int memoryModelIndex) throws IOException {
		// Starts in the folder of the last saved ROM file and suggests <rom>.bin. The chosen file
		// is not remembered for later saves.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (romFile != null)
			lastDir = romFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		fc.setDialogTitle("Save " + additionalMemoryModels[memoryModelIndex].getName() + " As...");
		FileFilter binFilter = new FileFilter() {
			public String getDescription() {
				return "Binary files (*.bin)";
			}
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".bin") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(binFilter);
		fc.setFileFilter(binFilter);
		String name = Emulicious.getROMfile().getName();
		name = name.substring(0, name.lastIndexOf('.'));
		fc.setSelectedFile(new File(name + ".bin"));	
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			saveAdditionalMemory(fc.getSelectedFile(), memoryModelIndex);
	}
	
	private void showSaveSelectionFileChooser(Component parent) throws IOException {
		// Titles the dialog with the tab name and selection, such as "Save RAM Selection (C000 -
		// C00F (16 bytes)) As...", and suggests <rom>.bin.
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (romFile != null)
			lastDir = romFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		String nameOfSelectedTab = getNameOfSelectedTab();
		fc.setDialogTitle("Save " + nameOfSelectedTab + " Selection (" + selectionToString() + ") As...");
		FileFilter binFilter = new FileFilter() {
			public String getDescription() {
				return "Binary files (*.bin)";
			}
			public boolean accept(File f) {
				if (f.getName().toLowerCase().endsWith(".bin") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.addChoosableFileFilter(binFilter);
		fc.setFileFilter(binFilter);
		String name = Emulicious.getROMfile().getName();
		name = name.substring(0, name.lastIndexOf('.'));
		fc.setSelectedFile(new File(name + ".bin"));	
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			saveSelection(fc.getSelectedFile());
	}

	private void savePalettes(File file) throws IOException {
		// Copies the palette bytes through getPaletteByte, then remembers the file for the next
		// Save.
		int[] data = new int[model.getNumberOfPaletteBytes()];
		for (int i = 0; i < data.length; i++)
			data[i] = model.getPaletteByte(i);

		saveData(file, data);
		palFile = file;
	}

	private void saveSRAM(File file) throws IOException {
		// Writes the SRAM array as it is and remembers the file.
		int[] data = model.getSRAM();
		saveData(file, data);
		sramFile = file;
	}
	
	private void saveVRAM(File file) throws IOException {
		int[] data = model.getVRAM();
		saveData(file, data);
		vramFile = file;
	}
	
	private void saveRAM(File file) throws IOException {
		int[] data = model.getRAM();
		saveData(file, data);
		ramFile = file;
	}

	private void saveROM(File file) throws IOException {
		// Writes the full ROM as raw bytes and takes the current ROM state as saved, which clears
		// the "*" mark.
		int[] data = model.getROM();
		saveData(file, data);
		romFile = file;
		changeWatcher.clearChangesFlag();
	}

	private void saveAdditionalMemory(File file, int memoryModelIndex) throws IOException {
		// Reads every byte through the memory model; the file is not remembered.
		MemoryEditorModel.MemoryModel model = additionalMemoryModels[memoryModelIndex];
		int[] data = new int[model.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = model.readByte(i);
		saveData(file, data);
	}

	private static void saveData(File file, int[] data) throws IOException {
		// Writes the low 8 bits of each int, so 0x1FF is written as 0xFF.
		OutputStream os = new FileOutputStream(file);
		byte[] dataAsBytes = new byte[data.length];
		for (int i = 0; i < dataAsBytes.length; i++)
			dataAsBytes[i] = (byte)data[i];
		os.write(dataAsBytes);
		os.close();
	}

	private void saveIPS(File file) throws IOException {
		// Hands the current ROM data and the loaded ROM file to IPS and writes the result to file.
		// Afterwards it behaves like saveROM: the file is remembered and the "*" mark is cleared.
		IPS ipsPatch = new IPS(model.getROM(), Emulicious.getROMfile());
		ipsPatch.writeToFile(file);
		romFile = file;
		changeWatcher.clearChangesFlag();
	}

	private void saveSelection(File file) throws IOException {
		// Writes the selected bytes of the current tab, keeping the low 8 bits of each.
		OutputStream os = new FileOutputStream(file);
		int[] data = getCurrentPanel().getSelectedBytes();
		byte[] dataAsBytes = new byte[data.length];
		for (int i = 0; i < dataAsBytes.length; i++)
			dataAsBytes[i] = (byte)data[i];
		os.write(dataAsBytes);
		os.close();
	}
	
	/**
	 * Snapshot of size bytes starting at address in one panel, taken before an edit overwrites
	 * them. Undo writes oldValues back. For address 0x123 holding 0x4F, toString gives "Address:
	 * 00123 OldValue: 4F".
	 */
	private final class Change {
		private HexEditorPanel editor;	
		private int address;
		private int[] oldValues;
		
		public Change(HexEditorPanel editor, int address, int size) {
			this.editor = editor;	
			this.address = address;
			this.oldValues = new int[size];
			for (int i = 0; i < size; i++)
				this.oldValues[i] = editor.getValueAt(address + i);
		}

		public String toString() {
			return String.format("Address: %05X OldValue: %02X", address, oldValues[0]);
		}
	}
	
	/**
	 * Bounded undo and redo stacks of Changes, plus the number of ROM changes at the last save,
	 * which decide whether the ROM tab shows the "*" mark.
	 */
	private final class ChangeWatcher {
		private LinkedList<Change> undoStack = new LinkedList<Change>();
		private LinkedList<Change> redoStack = new LinkedList<Change>();
		/**
		 * The number of ROM changes on the undo stack when the ROM was last saved. -1 means undo
		 * and redo can no longer bring the ROM back to that saved state, so the mark stays on.
		 */
		private int savedNumRomChanges;
		private int size;
		
		public ChangeWatcher(int size) {
			this.size = size;
		}
		
		public void undo() {
			if (!canUndo())
				return;
			
			// Snapshots the current values into a new Change on the redo stack before restoring,
			// so redo can swap them back. valueAdjusting keeps setValueAt from recording the
			// restore as a new change. The restored range is then selected, and the mark is
			// recomputed: saved with 2 ROM changes, one more edit makes 3 and sets the mark, and
			// undoing back to 2 clears it.
			Change change = undoStack.pop();
			int[] oldValues = change.oldValues;
			redoStack.push(new Change(change.editor, change.address, oldValues.length));
			change.editor.setValueAdjusting(true);
			for (int i = 0; i < oldValues.length; i++)
				change.editor.setValueAt(oldValues[i], change.address + i);
			change.editor.setValueAdjusting(false);
			change.editor.setSelectedAddress(change.address, change.address + change.oldValues.length - 1);

			setRomHasChanges(countRomChanges() != savedNumRomChanges);
		}
		
		public void redo() {
			if (!canRedo())
				return;
			
			Change change = redoStack.pop();
			int[] oldValues = change.oldValues;
			// Mirrors undo: the current values go to the undo stack, and the redone values are
			// written without being recorded.
			undoStack.push(new Change(change.editor, change.address, oldValues.length));
			change.editor.setValueAdjusting(true);
			for (int i = 0; i < oldValues.length; i++)
				change.editor.setValueAt(oldValues[i], change.address + i);
			change.editor.setValueAdjusting(false);
			change.editor.setSelectedAddress(change.address, change.address + change.oldValues.length - 1);

			setRomHasChanges(countRomChanges() != savedNumRomChanges);
		}
		
		public boolean canUndo() {
			return !undoStack.isEmpty();
		}
		
		public boolean canRedo() {
			return !redoStack.isEmpty();
		}
		
		public void setRomHasChanges(boolean changed) {
			// Finds the tab whose scroll pane shows romPanel and adds or removes a leading "*",
			// adding it only when it is not already there. It stops at the ROM tab.
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				Component tabComponent = tabbedPane.getComponentAt(i);
				if (tabComponent instanceof JScrollPane) {
					Component view = ((JScrollPane)tabComponent).getViewport().getView();
					if (romPanel.equals(view)) {
						if (changed) {
							if (tabbedPane.getTitleAt(i).charAt(0) != '*')
								tabbedPane.setTitleAt(i, "*" + tabbedPane.getTitleAt(i));		
						}
						else
							tabbedPane.setTitleAt(i, tabbedPane.getTitleAt(i).replace("*", ""));
						
						return;
					}
				}
									
			}
		}
		
		public void clearChangesFlag() {
			// Clears the mark and takes the current number of ROM changes on the stack as the
			// saved state.
			setRomHasChanges(false);
			savedNumRomChanges = countRomChanges();
		}
		
		public void changeOccurring(Change change) {
			// The count is taken before the push. If it is below the saved count, the saved state
			// has been undone past, and clearing the redo stack makes it unreachable, hence -1.
			int numChanges = countRomChanges();
			if (numChanges < savedNumRomChanges)
				savedNumRomChanges = -1;
			
			undoStack.push(change);
			redoStack.clear();

			// Over 64 entries the oldest is dropped. Unless the count before this edit equalled
			// the saved count, the saved state is then treated as unreachable.
			if (undoStack.size() > size) {
				undoStack.removeLast();
				if (numChanges != savedNumRomChanges)
					savedNumRomChanges = -1;
			}
			
			// Only ROM edits set the mark here; edits to other memories leave it alone.
			if (change.editor == romPanel)
				setRomHasChanges(true);
		}
		
		private int countRomChanges() {
			// Counts the entries on the undo stack whose panel is the ROM panel.
			int count = 0;
			for (Change change : undoStack) {
				if (change.editor == romPanel)
					count++;
			}
			return count;
		}
		
		public void reset() {
			// Empties both stacks, makes zero ROM changes the saved state and clears the mark.
			undoStack.clear();
			redoStack.clear();
			savedNumRomChanges = 0;
			setRomHasChanges(false);
		}
	}
	
	protected static final void fireOutputAvailable(int eventID, int offset) {
		// Calls every listener, the most recently added first because add uses addFirst, with the
		// event ID, the offset and 0.
		for (OutputListener listener : listeners) {
			listener.outputAvailable(eventID, offset, 0);
		}
	}

	/**
	 * Adds a new {@code OutputListener}.
	 * @param listener
	 */
	public static final void addOutputListener(OutputListener listener) {
		// Adding the same listener twice has no effect.
		if (listenerList.contains(listener) == false) {
			listenerList.addFirst(listener);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Removes a {@code OutputListener}.
	 * @param listener
	 */
	public static final void removeOutputListener(OutputListener listener) {
		// The snapshot array is rebuilt only when something was actually removed.
		if (listenerList.remove(listener))
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	/**
	 * Presents memory as text read through the table, so a text search matches table symbols. Each
	 * byte gives the first char of its symbol, continuation bytes of a multi-byte code give ' ',
	 * and bytes without a symbol give char 0. Without a table it reads the raw bytes.
	 */
	private class TableBasedMemoryCharSequence extends MemoryCharSequence {
		public TableBasedMemoryCharSequence(MemoryEditorModel.MemoryModel memory) {
			super(memory);
		}

		@Override
		public char charAt(int index) {
			if (table == null) {
				return super.charAt(index);
			}
			String symbol = getTableSymbolAt(memory, index);
			if (symbol == null || symbol.isEmpty()) {
				return 0;
			}
			return symbol.charAt(0);
		}
	}

	/**
	 * Each byte becomes one char with the same value, 0 to 255, so Pattern and StringUtilities can
	 * search memory directly. subSequence throws UnsupportedOperationException.
	 */
	private static class MemoryCharSequence implements CharSequence {
		protected final MemoryEditorModel.MemoryModel memory;

		public MemoryCharSequence(MemoryEditorModel.MemoryModel memory) {
			this.memory = memory;
		}

		@Override
		public int length() {
			return this.memory.length();
		}

		@Override
		public char charAt(int index) {
			return (char) this.memory.readByte(index);
		}

		@Override
		public CharSequence subSequence(int start, int end) {
			throw new UnsupportedOperationException();
		}
	}

	/**
	 * A modeless search dialog; one instance is shared and rebound to the editor that opened it.
	 * The Find buttons and search-while-typing call editor.find and show "Not found" on failure.
	 * Escape and the close box only hide it, so its fields and history stay until
	 * MemoryEditor.close disposes it.
	 */
	static class FindDialog extends JDialog {
		final HistoryBox find;
		final JCheckBox checkBoxCSorLE;
		final JCheckBox checkBoxWrapSearch;
		final JCheckBox checkBoxWholeWord;
		final JCheckBox checkBoxSearchWhileTyping;
		final JCheckBox checkBoxRegularExpression;
		MemoryEditor editor;

		private FindDialog(Window window) {
			super(window, "Find");
			this.find = new HistoryBox("MemoryEditorFind", 16);
			this.checkBoxCSorLE = new JCheckBox("Case sensitive");
			this.checkBoxWrapSearch = new JCheckBox("Wrap search");
			this.checkBoxWholeWord = new JCheckBox("Whole word");
			this.checkBoxSearchWhileTyping = new JCheckBox("Search while typing");
			this.checkBoxRegularExpression = new JCheckBox("Regular expression");

			JPanel panelFormat = new JPanel(new GridLayout(1, 2));
			panelFormat.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
			panelFormat.add(new JLabel("Find:"));
			panelFormat.add(this.find);

			add(panelFormat, BorderLayout.NORTH);
			// Seven controls in four rows of two: the two mode radio buttons and the five
			// checkboxes.
			JPanel panelData = new JPanel(new GridLayout(4, 2));
			panelData.setBorder(BorderFactory.createTitledBorder("Options"));

			ButtonGroup group = new ButtonGroup();
			final JRadioButton textStringButton = new JRadioButton("Text", true);
			group.add(textStringButton);
			panelData.add(textStringButton);

			final JRadioButton hexRadioButton = new JRadioButton("HEX", false);
			group.add(hexRadioButton);
			panelData.add(hexRadioButton);

			// the first option switches between case sensitivity for text and byte order for hex
			ActionListener actionListenerTextOrHex = new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					boolean textSelected = textStringButton.isSelected();
					// Only the label changes. find reads the same checkbox as case sensitivity in
					// text mode and as byte order in hex mode.
					checkBoxCSorLE.setText(textSelected ? "Case sensitive" : "Little endian");
				}

			};
			textStringButton.addActionListener(actionListenerTextOrHex);
			hexRadioButton.addActionListener(actionListenerTextOrHex);

			panelData.add(this.checkBoxCSorLE);
			panelData.add(this.checkBoxWrapSearch);
			panelData.add(this.checkBoxWholeWord);
			panelData.add(this.checkBoxSearchWhileTyping);
			panelData.add(this.checkBoxRegularExpression);
			add(panelData, BorderLayout.CENTER);
			JPanel panelButtons = new JPanel(new GridLayout(2, 2));
			panelButtons.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			final JLabel output = new JLabel();

			JButton bFindPrev = new JButton("Find Previous");
			bFindPrev.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// take into account if hex or string is selected
					boolean found = editor.find(FindDialog.this, textStringButton.isSelected(), true);
					output.setText(found ? "" : "Not found");
				}
			});
			JButton bFindNext = new JButton("Find Next");
			bFindNext.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent evt) {
					// take into account if hex or string is selected
					boolean found = editor.find(FindDialog.this, textStringButton.isSelected(), false);
					output.setText(found ? "" : "Not found");
				}
			});
			JButton closeButton = new JButton(new AbstractAction("Close") {
				@Override
				public void actionPerformed(ActionEvent event) {
					setVisible(false);

				}
			});
			// Binds Escape to the Close button's action anywhere in the dialog.
			getRootPane().getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), "Close");
			getRootPane().getActionMap().put("Close", closeButton.getAction());
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			panelButtons.add(bFindPrev);
			panelButtons.add(bFindNext);
			panelButtons.add(output);
			panelButtons.add(closeButton);
			add(panelButtons, BorderLayout.SOUTH);
			pack();
			// Enter triggers Find Next.
			getRootPane().setDefaultButton(bFindNext);
			loadState(Emulicious.getProperties());

			// Add in a document listener that will actually handle the search-while-typing part
			((JTextComponent) find.getEditor().getEditorComponent()).getDocument().addDocumentListener(new DocumentListener() {
				@Override
				public void insertUpdate(DocumentEvent evt) {
					doSearch();
				}

				@Override
				public void removeUpdate(DocumentEvent evt) {
					doSearch();
				}

				@Override
				public void changedUpdate(DocumentEvent evt) {
				}

				// Runs on insertions and removals, so each keystroke searches while the option is
				// on; attribute changes do not search.
				private void doSearch() {
					if (checkBoxSearchWhileTyping.isSelected()) {
						boolean found = editor.find(FindDialog.this, textStringButton.isSelected(), false);
						output.setText(found ? "" : "Not found");
					}
				}
			});

		}

		public void loadState(Properties properties) {
			// The checkboxes start from their stored values, and each is off when its key is
			// missing.
			find.loadHistory(Emulicious.getProperties());
			checkBoxCSorLE.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindCaseSensitive")));
			checkBoxWrapSearch.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWrapSearch")));
			checkBoxWholeWord.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindWholeWord")));
			checkBoxSearchWhileTyping.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindSearchWhileTyping")));
			checkBoxRegularExpression.setSelected(Boolean.parseBoolean(properties.getProperty("MemoryEditorFindRegularExpression")));
		}

		public void saveState(Properties properties) {
			// Stores the history and every option so loadState can restore them next time.
			find.saveHistory(properties);
			properties.setProperty("MemoryEditorFindCaseSensitive", Boolean.toString(checkBoxCSorLE.isSelected()));
			properties.setProperty("MemoryEditorFindWrapSearch", Boolean.toString(checkBoxWrapSearch.isSelected()));
			properties.setProperty("MemoryEditorFindWholeWord", Boolean.toString(checkBoxWholeWord.isSelected()));
			properties.setProperty("MemoryEditorFindSearchWhileTyping", Boolean.toString(checkBoxSearchWhileTyping.isSelected()));
			properties.setProperty("MemoryEditorFindRegularExpression", Boolean.toString(checkBoxRegularExpression.isSelected()));
		}

		private void setEditor(MemoryEditor editor) {
			this.editor = editor;
		}

		private static void open(Window window, MemoryEditor editor) {
			// Created once with the first window passed in. Later calls only move it next to the
			// given window, rebind it to the editor and show it.
			if (findDialog == null) {
				findDialog = new FindDialog(window);
			}
			findDialog.setLocationRelativeTo(window);
			findDialog.setEditor(editor);
			findDialog.find.requestFocus();
			findDialog.setVisible(true);
		}
	}

	/**
	 * Pairs a HexEditor over one MemoryModel with an address column and lays memory out 16 bytes
	 * per row, so address = row * 16 + column. It adapts the memory to the hex editor's value,
	 * colour, style and annotation models, records undo Changes on edits, shows label tooltips and
	 * popup menus, and offers selection, search and go-to helpers that work in byte addresses.
	 */
	private class HexEditorPanel extends JPanel implements Scrollable {
		private final MemoryEditorModel.MemoryModel memory;
		private final JList<String> addressColumn;
		private final HexEditor hexEditor;
		private final DataTypeProvider dataTypeProvider;
		private final String FORMAT_OFFSETS;
		private final String FORMAT_ADDRESS;
		private final String FORMAT_ADDRESS_WITH_LABEL;
		private final String FORMAT_ADDRESS_AND_VALUE_WITH_LABELS;
		private final String[] REGISTER_NAMES;
		private final MemoryCharSequence MEMORY_CHAR_SEQUENCE;
		private final MemoryCharSequence TABLE_BASED_MEMORY_CHAR_SEQUENCE;
		/**
		 * When true, addresses show as plain hex offsets instead of the memory's own address
		 * format.
		 */
		private boolean displayOffsets;
		/**
		 * True while undo or redo writes values back, so setValueAt does not record those writes
		 * as new changes.
		 */
		private boolean valueAdjusting;

		public HexEditorPanel(final MemoryEditorModel.MemoryModel memory, final DataTypeProvider dataTypeProvider, final BackgroundColorProvider backgroundColorProvider, final IntMap annotations, final PopupMenuProvider popupMenuProvider) {
			super(new BorderLayout());

			if (memory == null) {
				throw new IllegalArgumentException("memory must not be null");
			}

			this.memory = memory;
			this.dataTypeProvider = dataTypeProvider;
			this.MEMORY_CHAR_SEQUENCE = new MemoryCharSequence(memory);
			this.TABLE_BASED_MEMORY_CHAR_SEQUENCE = new TableBasedMemoryCharSequence(memory);

			// number of hex digits needed for the highest offset
			int x = memory.length() - 1;
			int y = 0;
			while (x > 0) {
				x /= 16;
				y++;
			}
			// A length of 0x8000 gives x = 0x7FFF, which needs 4 digits, so the format is "%04X".
			// A length of 1 gives y = 0, and Math.max keeps one digit.
			FORMAT_OFFSETS = "%0" + Math.max(1, y) + "X";
			FORMAT_ADDRESS = "%s";
			FORMAT_ADDRESS_WITH_LABEL = "<b>Address</b>:&nbsp;" + FORMAT_ADDRESS;
			// "%%" yields a literal '%' in front of the binary digits.
			FORMAT_ADDRESS_AND_VALUE_WITH_LABELS = FORMAT_ADDRESS_WITH_LABEL + "%s   <b>Value</b>:&nbsp;$%02X&nbsp;|&nbsp;%%%s&nbsp;|&nbsp;%s%s";
			// Register names taken when the panel is built; the annotation model indexes into this
			// array.
			REGISTER_NAMES = model.getRegisterNames();

			hexEditor = new HexEditor(new AbstractHexEditorModel() {
				// The last known length, so getRowCount can tell when the memory's length changes.
				private int length = memory.length();

				@Override
				public int getValueAt(int row, int column) {
					return memory.readByte(indexAt(row, column));
				}

				// With a table, shows the byte's table symbol or "." when it has none. Without
				// one, zero bytes show "." and other bytes show the default model's symbol.
				@Override
				public String getSymbolAt(int row, int column) {
					if (table != null) {
						String symbol = getTableSymbolAt(memory, indexAt(row, column));
						if (symbol == null || symbol.isEmpty()) {
							return ".";
						}
						return symbol;
					}
					if (getValueAt(row, column) == 0) {
						return ".";
					}
					return super.getSymbolAt(row, column);
				}

				@Override
				public void setValueAt(int value, int row, int column) {
					int addr = indexAt(row, column);
					// Only the write to the first selected cell records a Change, and that Change
					// snapshots the whole selection before any byte in it is overwritten. Writes
					// across the selection that start at its first cell are therefore undone
					// together.
					if (!valueAdjusting && row == hexEditor.getFirstSelectedRow() && column == hexEditor.getFirstSelectedColumn()) {
						int startRow = hexEditor.getFirstSelectedRow();
						int startColumn = hexEditor.getFirstSelectedColumn();
						int endRow = hexEditor.getLastSelectedRow();
						int endColumn = hexEditor.getLastSelectedColumn();
						// Counts the bytes from the first to the last selected cell: the rest of
						// the first row, plus whole rows, minus the cells after the last column in
						// the last row. For rows 0 to 1 and columns 14 to 1 this is 16 - 14 + 16 *
						// 1 - (16 - 1 - 1) = 4, which covers addresses 14 to 17.
						int length = getColumnCount(startRow) - startColumn + getColumnCount(startRow) * (endRow - startRow) - (getColumnCount(endRow) - endColumn - 1);
						changeWatcher.changeOccurring(new Change(HexEditorPanel.this, addr, length));
					}
					// Masks to one byte, so 0x1AB is stored as 0xAB.
					memory.writeByte(addr, value & 0xFF);
				}

				@Override
				public int getRowCount() {
					// Also notices when the memory's length has changed since the last call and
					// fires a model change so the view resizes.
					int newLength = memory.length();
					if (newLength != this.length) {
						this.length = newLength;
						fireModelChanged();
					}
					if (newLength == 0) {
						return 0;
					}
					else {
						// Rows are a ceiling division by 16 that never yields zero for a non-empty
						// memory: a length of 17 gives (17 + 15) / 16 = 2 rows, and a length
						// of 16 gives 1 row. Empty memory returns 0 before this formula is
						// reached.
						return (newLength + 15) / 16;
					}
				}

				@Override
				public int getColumnCount(final int row) {
					// Only the last row can be short: a length of 20 gives 2 rows, and the last
					// row has 20 % 16 = 4 columns.
					if ((row == getRowCount() - 1) && (memory.length() % 16 != 0)) {
						return memory.length() % 16;
					}
					else {
						return 16;
					}
				}

				private int indexAt(final int row, final int column) {
					return row * 16 + column;
				}

			});
			hexEditor.getSelectionModel().addHexEditorSelectionListener(new HexEditorSelectionListener() {
				@Override
				public void valueChanged(final HexEditorSelectionEvent e) {
					// Each selection change refreshes the status bar, which returns early when the
					// label is not showing.
					updateStatusBar();
				}
			});
			hexEditor.setColorModel(new DefaultHexEditorColorModel() {
				@Override
				public Color getForegroundAt(int row, int column) {
					// Uninitialized bytes are gray whatever their type. Types are then tested as
					// tile, palette, tilemap, sprite, sound and code, in the same order the status
					// bar uses.
					int index = row * 16 + column;
					if (!memory.isInitialized(index)) {
						return UNINITIALIZED_COLOR;
					}
					// A byte that has a type but none of the six listed gets the default colour,
					// returned as null.
					if (dataTypeProvider != null && dataTypeProvider.hasDataType(index)) {
						if (dataTypeProvider.isTileData(index)) {
							return TILE_COLOR;
						}
						else if (dataTypeProvider.isPaletteData(index)) {
							return PALETTE_COLOR;
						}
						else if (dataTypeProvider.isTilemapData(index)) {
							return TILEMAP_COLOR;
						}
						else if (dataTypeProvider.isSpriteData(index)) {
							return SPRITE_COLOR;
						}
						else if (dataTypeProvider.isSoundData(index)) {
							return SOUND_COLOR;
						}
						else if (dataTypeProvider.isCode(index)) {
							return CODE_COLOR;
						}
						return null;
					}
					else {
						return null;
					}

				}

				@Override
				public Color getBackgroundAt(final int row, final int column) {
					// Highlighting is drawn only when it is turned on and the tab has a background
					// provider.
					if (showDebuggerHighlighting && backgroundColorProvider != null) {
						return backgroundColorProvider.getBackground(row * 16 + column);
					}
					return null;
				}

				@Override
				public Color getSelectionForegroundAt(final int row, final int column) {
					// Computed once from the panel's foreground by inverting each RGB channel, so
					// white becomes black, then cached in the editor and shared by all panels
					// until it is set again.
					if (MemoryEditor.this.selectionForeground == null) {
						Color foreground = HexEditorPanel.this.getForeground();
						MemoryEditor.this.selectionForeground = new Color(foreground.getRed() ^ 0xFF, foreground.getGreen() ^ 0xFF, foreground.getBlue() ^ 0xFF);
					}
					return MemoryEditor.this.selectionForeground;
				}

				@Override
				public Color getSelectionBackgroundAt(final int row, final int column) {
					if (MemoryEditor.this.selectionBackground == null) {
						Color background = HexEditorPanel.this.getBackground();
						MemoryEditor.this.selectionBackground = new Color(background.getRed() ^ 0xFF, background.getGreen() ^ 0xFF, background.getBlue() ^ 0xFF);
					}
					return MemoryEditor.this.selectionBackground;
				}
			});
			hexEditor.setStyleModel(new DefaultHexEditorStyleModel() {
				@Override
				public boolean isUnderlined(int row, int column) {
					// Bytes with labels are underlined only while Show Labels is on.
					if (!showLabels) {
						return false;
					}
					return memory.hasLabel(row * 16 + column);
				}

				@Override
				public boolean isBold(int row, int column) {
					// Any byte with a known data type is drawn bold.
					if (dataTypeProvider != null) {
						int index = row * 16 + column;
						if (dataTypeProvider.hasDataType(index)) {
							return true;
						}
					}
					return false;
				}
			});

			if (annotations != null) {
				hexEditor.setAnnotationModel(new DefaultHexEditorAnnotationModel() {
					@Override
					public String getAnnotation(int row, int column) {
						// Returns nothing while Show Registers is off. Integer.MIN_VALUE means no
						// register, -1 is the VRAM address shown as "VA", and any other value is
						// an index into REGISTER_NAMES.
						if (!showRegisters) {
							return null;
						}
						int index = row * 16 + column;
						int registerIndex = annotations.get(index);
						if (registerIndex == Integer.MIN_VALUE) {
							return null;
						}
						else if (registerIndex == -1) {
							return "VA";
						}
						else {
							return REGISTER_NAMES[registerIndex];
						}
					}
				});
			}
			hexEditor.addMouseMotionListener(new MouseMotionAdapter() {
				@Override
				public void mouseMoved(MouseEvent e) {
					// Joins all labels into an HTML tooltip. Spaces become &nbsp; before the '\n'
					// separators are turned into "<br />", so the space inside the tag is left
					// alone. ["a b", "c"] gives "<html>a&nbsp;b<br />c</html>". A single empty
					// label shows no tooltip.
					int row = hexEditor.rowAtPoint(e.getPoint());
					int column = hexEditor.columnAtPoint(e.getPoint());
					if (row < 0 || column < 0) {
						return;
					}
					List<String> labels = memory.getLabels(row * 16 + column);
					if (labels != null && !labels.isEmpty() && !(labels.size() == 1 && labels.get(0).isEmpty())) {
						StringBuilder txt = new StringBuilder("<html>");
						for (int i = 0; i < labels.size(); i++) {
							if (i != 0) {
								txt.append('\n');
							}
							txt.append(labels.get(i));
						}
						hexEditor.setToolTipText(txt.append("</html>").toString().replace(" ", "&nbsp;").replace("\n", "<br />"));
					}
					else {
						hexEditor.setToolTipText(null);
					}
				}
			});
			// The cursor blink delay comes from a property and defaults to 500.
			hexEditor.setCursorBlinkDelay(Emulicious.getProperties().getInt("MemoryEditorCursorBlinkDelay", 500));
			if (popupMenuProvider != null) {
				// On a popup trigger outside the current selection, that cell is selected first,
				// so the menu always acts on a selection. The listener checks both press and
				// release because the trigger comes at different times on different platforms.
				this.hexEditor.addMouseListener(new MouseAdapter() {

					@Override
					public void mouseReleased(MouseEvent e) {
						if (e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if (!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int selectionFirstAddress = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
							int selectionLastAddress = hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
							popupMenuProvider.showPopupMenu(selectionFirstAddress, selectionLastAddress, hexEditor, e.getPoint());
						}
					}

					@Override
					public void mousePressed(MouseEvent e) {
						if (e.isPopupTrigger()) {
							int row = hexEditor.rowAtPoint(e.getPoint());
							int column = hexEditor.columnAtPoint(e.getPoint());
							if (!hexEditor.getSelectionModel().isSelected(row, column)) {
								hexEditor.setSelection(row, column);
							}
							int selectionFirstAddress = hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
							int selectionLastAddress = hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
							popupMenuProvider.showPopupMenu(selectionFirstAddress, selectionLastAddress, hexEditor, e.getPoint());
						}
					}
				});
			}
			// The address column sits at the left of the hex editor.
			addressColumn = makeAddressColumn();
			add(addressColumn, BorderLayout.WEST);
			add(hexEditor, BorderLayout.CENTER);
		}

		@Override
		public void setForeground(Color fg) {
			super.setForeground(fg);
			if (hexEditor != null) {
				hexEditor.setForeground(fg);
			}
		}

        private JList<String> makeAddressColumn() {
            // A JList with one entry per hex row that shows the address of the row's first byte.
            // Its row height, colours and font follow the hex editor, and the selection setters
            // are overridden to do nothing, so clicks never select a row.
            JList<String> list = new JList<String>(new AbstractListModel<String>() {
                private final HexEditor hexEditor;

                {
                    hexEditor = HexEditorPanel.this.hexEditor;
                }

                @Override
                public String getElementAt(int index) {
                    // Multiplies by row 0's column count, which is 16 unless memory is shorter
                    // than one row, so row 3 shows the address of byte 48.
                    return addressToString(index * hexEditor.getModel().getColumnCount(0));
                }

                @Override
                public int getSize() {
                    return hexEditor.getModel().getRowCount();
                }
            }) {
                private final HexEditor hexEditor;

                private int prototypeCellValueLength;

                {
                    hexEditor = HexEditorPanel.this.hexEditor;
                }

                @Override
                public int getFixedCellWidth() {
                    String value = getModel().getElementAt(0);
                    if (value != null) {
                        int charWidth = getFontMetrics(getFont()).charWidth('0');
                        // The width is the first address's length plus three, times the width of
                        // '0': "0000" with an 8 px '0' gives 8 * 7 = 56 px.
                        return charWidth * (value.length() + 3);
                    }
                    return hexEditor.getColumnWidth();
                }

                @Override
                public int getFixedCellHeight() {
                    return hexEditor.getRowHeight();
                }

                @Override
                public Color getForeground() {
                    return hexEditor != null ? hexEditor.getForeground() : super.getForeground();
                }

                @Override
                public Color getBackground() {
                    return hexEditor != null ? hexEditor.getBackground() : super.getBackground();
                }

                @Override
                public Font getFont() {
                    return hexEditor != null ? hexEditor.getFont() : super.getFont();
                }

                @Override
                public void setSelectionInterval(int anchor, int lead) {
                }

                @Override
                public void setSelectedIndex(int index) {
                }

                @Override
                public void setSelectedIndices(int[] indices) {
                }

                @Override
                public void setSelectedValue(Object anObject, boolean shouldScroll) {
                }

                @Override
                protected void paintComponent(Graphics g) {
                    String value = getModel().getElementAt(0);
                    // Updates the prototype whenever the length of the address text changes, for
                    // example when offsets are switched on, so the list measures its cells again.
                    if (value != null && value.length() != prototypeCellValueLength) {
                        setPrototypeCellValue(value);
                        prototypeCellValueLength = value.length();
                    }
                    super.paintComponent(g);
                }
            };
            list.setCellRenderer(new DefaultListCellRenderer() {
                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                              boolean cellHasFocus) {
                    // Removes the renderer's border so each address lines up with its hex row.
                    Component cc = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (cc instanceof JComponent) {
                        ((JComponent) cc).setBorder(null);
                    }
                    return cc;
                }
            });
            list.setFocusable(false);
            return list;
        }

        public String findPrev(String text, boolean matchCase, boolean tableBased, boolean regex, boolean handleNewLines,
                               boolean wrapSearch) {
            // Searches backwards from just before the selection. With wrap on and no match, it
            // searches again from the end and reports "Wrapped search". A match is selected, which
            // cancels following; otherwise it reports "Not Found". tableBased chooses the table
            // view of memory over raw bytes.
            CharSequence searchSequence = tableBased ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;
            // With the selection at 0x40 the search ends at 0x3F. With no selection, -1 - 1 is
            // clamped to 0.
            int match = lastIndexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines,
                    Math.max(0, getFirstSelectedAddress() - 1));
            String notification = "";
            if (wrapSearch && match < 0) {
                notification = "Wrapped search";
                match = lastIndexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines,
                        searchSequence.length());
            }

            if (match >= 0) {
                setSelectedAddress(match);
            } else {
                notification = "Not Found";
            }
            return notification;
        }

        public String findNext(String text, boolean matchCase, boolean tableBased, boolean wrapSearch, boolean regex,
                               boolean handleNewLines, boolean inclusive) {
            // Searches forward from the selection when inclusive, or from one past it otherwise,
            // and wraps to 0 in the same way as findPrev.
            CharSequence searchSequence = tableBased ? TABLE_BASED_MEMORY_CHAR_SEQUENCE : MEMORY_CHAR_SEQUENCE;
            // With the selection at 0x40 and inclusive false, the search starts at 0x41. With no
            // selection, -1 is clamped to 0.
            int match = indexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines,
                    Math.max(0, getFirstSelectedAddress() + (inclusive ? 0 : 1)));
            String notification = "";
            if (wrapSearch && match < 0) {
                notification = "Wrapped search";
                match = indexOfRegEx(searchSequence, text, matchCase, regex, handleNewLines, 0);
            }

            if (match >= 0) {
                setSelectedAddress(match);
            } else {
                notification = "Not Found";
            }
            return notification;
        }

        public void updateCharWidth(Collection<String> values) {
            hexEditor.updateSymbolWidth(values);
        }

        public void setHideAnnotations(boolean hideAnnotations) {
            hexEditor.setHideAnnotations(hideAnnotations);
        }

        public boolean canCopyToClipboard() {
            return hexEditor.canCopyToClipboard();
        }

        public void copyToClipboard() {
            hexEditor.copyToClipboard();
        }

        public void copyTextToClipboard() {
            hexEditor.copyTextToClipboard();
        }

        public boolean canPasteFromClipboard() {
            return hexEditor.canPasteFromClipboard();
        }

        public void pasteFromClipboard() {
            hexEditor.pasteFromClipboard();
        }

        public int getFirstSelectedAddress() {
            // Passes the hex editor's negative row through unchanged when nothing is selected, so
            // callers test for a result below 0.
            if (hexEditor.getSelectedRow() < 0) {
                return hexEditor.getSelectedRow();
            }
            return hexEditor.getFirstSelectedRow() * 16 + hexEditor.getFirstSelectedColumn();
        }

        public int getLastSelectedAddress() {
            if (hexEditor.getSelectedRow() < 0) {
                return hexEditor.getSelectedRow();
            }
            return hexEditor.getLastSelectedRow() * 16 + hexEditor.getLastSelectedColumn();
        }

        public void goTo(int offset, int bank) {
            // With offsets shown and bank 0, the number is taken as a plain offset. Otherwise a
            // non-negative bank maps the address through the model, and -1 uses it as it is.
            if (displayOffsets && bank == 0) {
                setSelectedAddress(offset);
            } else {
                setSelectedAddress(bank >= 0 ? model.mapAddress(offset, bank) : offset);
            }
        }

        public void setSelectedAddress(int address) {
            setSelectedAddress(address, true);
        }

        public void setSelectedAddress(int address, boolean isClick) {
            setSelectedAddress(address, address, isClick);
        }

        public void setSelectedAddress(int selBegin, int selEnd) {
            setSelectedAddress(selBegin, selEnd, true);
        }

        public void setSelectedAddress(int selBegin, int selEnd, boolean isClick) {
            // isClick true cancels register following. The end is clamped to the last byte, and a
            // range with begin after end does nothing. The method walks up to the component
            // directly inside a JTabbedPane, which is the scroll pane, selects that tab, and then
            // selects begin to end: 0x25 becomes row 2, column 5.
            if (isClick) {
                buttonFollowRegisterNone.setSelected(true);
                setFollowRegister(-1);
            }
            if (selEnd >= getMemoryLength()) {
                selEnd = getMemoryLength() - 1;
            }
            if (selBegin <= selEnd) {
                // find the tab that contains this panel and bring it to front
                Container tab;
                for (tab = HexEditorPanel.this.getParent(); tab != null; ) {
                    if (tab.getParent() instanceof JTabbedPane) {
                        break;
                    } else {
                        tab = tab.getParent();
                    }
                }
                if (tab != null && tab.getParent() instanceof JTabbedPane) {
                    ((JTabbedPane) tab.getParent()).setSelectedComponent(tab);
                }
                hexEditor.setSelection(selBegin / 16, selBegin % 16);
                hexEditor.setSelectionEnd(selEnd / 16, selEnd % 16);
            }
        }

        public int[] getSelectedBytes() {
            return hexEditor.getSelectedBytes();
        }

        public void scrollSelectedAddressToVisible() {
            // Clears the current selection and sets the same range again; validateTree calls this
            // after layout when the selected cell has left the view.
            HexEditorSelectionModel selectionModel = hexEditor.getSelectionModel();
            int firstRow = selectionModel.getFirstSelectedRow();
            int firstColumn = selectionModel.getFirstSelectedColumn();
            int lastRow = selectionModel.getLastSelectedRow();
            int lastColumn = selectionModel.getLastSelectedColumn();
            selectionModel.clearSelection();
            selectionModel.setSelection(firstRow, firstColumn, lastRow, lastColumn);
        }

        public boolean isSelectedAddressVisible() {
            // Compares the selected cell's rectangle with the visible part of the panel.
            Rectangle rect = hexEditor
                    .getCellRect(hexEditor.getSelectedRow(), hexEditor.getSelectedColumn());
            return getVisibleRect().contains(rect);
        }

        public void clearSelection() {
            hexEditor.clearSelection();
        }

        public boolean isInitialized(int address) {
            return memory.isInitialized(address);
        }

        public int getValueAt(int address) {
            // Reads through the hex editor's model, so the address is split into row and column:
            // 0x25 is row 2, column 5.
            return hexEditor.getModel().getValueAt(address / 16, address % 16);
        }

        public void setValueAdjusting(boolean valueAdjusting) {
            this.valueAdjusting = valueAdjusting;
        }

        public void setDisplayOffsets(boolean displayOffsets) {
            // Revalidates the address column so its width follows the new address text.
            this.displayOffsets = displayOffsets;
            addressColumn.revalidate();
            addressColumn.repaint();
        }

        public void setValueAt(int value, int address) {
            // Goes through the model's setValueAt, so the write is recorded as an undo step unless
            // valueAdjusting is set.
            hexEditor.getModel().setValueAt(value, address / 16, address % 16);
        }

        @Override
        public Color getForeground() {
            return hexEditor != null ? hexEditor.getForeground() : super.getForeground();
        }

        @Override
        public Color getBackground() {
            return hexEditor != null ? hexEditor.getBackground() : super.getBackground();
        }

        @Override
        public void setBackground(Color bg) {
            super.setBackground(bg);
            if (hexEditor != null) {
                hexEditor.setBackground(bg);
            }
        }

        @Override
        public Font getFont() {
            return hexEditor != null ? hexEditor.getFont() : super.getFont();
        }

        @Override
        public Dimension getPreferredScrollableViewportSize() {
            // The preferred viewport width is the hex editor's plus the address column's.
            int w = hexEditor.getPreferredScrollableViewportSize().width
                    + addressColumn.getPreferredScrollableViewportSize().width;
            return new Dimension(w, hexEditor.getPreferredScrollableViewportSize().height);
        }

        @Override
        public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
            return hexEditor.getScrollableBlockIncrement(visibleRect, orientation, direction);
        }

        @Override
        public boolean getScrollableTracksViewportHeight() {
            return hexEditor.getScrollableTracksViewportHeight();
        }

        @Override
        public boolean getScrollableTracksViewportWidth() {
            return hexEditor.getScrollableTracksViewportWidth();
        }

        @Override
        public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
            return hexEditor.getScrollableUnitIncrement(visibleRect, orientation, direction);
        }

        public int getMemoryLength() {
            return memory.length();
        }

        public DataTypeProvider getDataTypeProvider() {
            return dataTypeProvider;
        }

        public LabelProvider getLabelProvider() {
            // The MemoryModel also serves as LabelProvider and SourceProvider.
            return memory;
        }

        public SourceProvider getSourceProvider() {
            return memory;
        }

        public String addressToString(int address) {
            // Offsets use FORMAT_OFFSETS, zero-padded to the width of the highest offset;
            // otherwise the memory formats its own addresses.
            if (displayOffsets) {
                return String.format(FORMAT_OFFSETS, address);
            } else {
                return memory.addressToString(address);
            }
        }

	}

    /**
     * Holds either a JFrame, when frames are enabled, or a JDialog containing one MemoryEditor. It
     * builds the menu bar, restores the saved size, position and tab, and drives refreshes with a
     * Swing Timer.
     */
    static class MemoryEditorWindow {
        private final Window window;
        final MemoryEditor editor;
        /**
         * Each tick calls update. The period comes from a property and defaults to 100.
         */
        final Timer refreshTimer = new Timer(Emulicious.getProperties().getInt("MemoryEditorUpdateMillis", 100),
                (ActionEvent e) -> {
                    getEditor().update();
                });

        /**
         * showAddress true skips restoring the saved tab, because the caller selects an address
         * right afterwards.
         */
        public MemoryEditorWindow(Window parent, MemoryEditorModel model, boolean showAddress, boolean enableResize) {
            window = enableResize ? new JFrame() : new JDialog();
            setTitle(Emulicious.TITLE + " - Memory Editor");
            window.setIconImages(parent.getIconImages());
            window.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosed(WindowEvent e) {
                    // Closing the window stops the refreshes.
                    refreshTimer.stop();
                }

            });

            setContentPane(editor = MemoryEditor.create(model));
            if (!showAddress) {
                getEditor().selectTabByName(Emulicious.getProperties()
                                .getProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab"), Emulicious
                                .getProperties().getProperty("Window" + MemoryEditor.class.getSimpleName() + "TabVisibleRect"),
                        Emulicious.getProperties()
                                .getInt("Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress", -1));
            }
            JMenuBar bar = new JMenuBar();
            setJMenuBar(bar);
            bar.add(makeMenuFile());
            bar.add(editor.makeMenuEdit(window));
            bar.add(editor.makeMenuView());
            bar.add(editor.makeMenuNavigate(window));

            // A newly built window is not visible yet, so the saved size and position are applied.
            // A missing or bad value makes getInt throw NumberFormatException, and the code falls
            // back to pack or to centring on the parent.
            if (window == null || !window.isVisible()) {
                try {
                    window.setSize(
                            Emulicious.getProperties().getInt("Window" + MemoryEditor.class.getSimpleName() + "Width"),
                            Emulicious.getProperties()
                                    .getInt("Window" + MemoryEditor.class.getSimpleName() + "Height"));
                } catch (NumberFormatException e) {
                    window.pack();
                }
                try {
                    window.setLocation(
                            Emulicious.getProperties().getInt("Window" + MemoryEditor.class.getSimpleName() + "X"),
                            Emulicious.getProperties().getInt("Window" + MemoryEditor.class.getSimpleName() + "Y"));
                } catch (NumberFormatException e) {
                    window.setLocationRelativeTo(parent);
                }
            }
            // If the saved position lies on no screen, the window is centred on the parent.
            if (ScreenUtilities.getScreenAt(getX(), getY()) == null) {
                window.setLocationRelativeTo(parent);
            }
        }

        MemoryEditor getEditor() {
            return editor;
        }

        private void setTitle(String title) {
            if (window instanceof JFrame) {
                ((JFrame) window).setTitle(title);
            } else if (window instanceof JDialog) {
                ((JDialog) window).setTitle(title);
            }
        }

        private void setContentPane(Container contentPane) {
            if (window instanceof RootPaneContainer) {
                ((RootPaneContainer) window).setContentPane(contentPane);
            }
        }

        private void setJMenuBar(JMenuBar menuBar) {
            if (window instanceof JFrame) {
                ((JFrame) window).setJMenuBar(menuBar);
            } else if (window instanceof JDialog) {
                ((JDialog) window).setJMenuBar(menuBar);
            }
        }

        private JMenu makeMenuFile() {
            // The editor's File menu plus a Close item.
            JMenu menu = editor.makeMenuFile(window);
            menu.addSeparator();
            {
                MenuItem item = new MenuItem("Close", 108);
                menu.add(item);
                item.setAction(new AbstractAction(item.getText()) {
                    @Override
                    public void actionPerformed(ActionEvent e) {
                        // Saves the tab state and rebuilds before disposing the window;
                        // windowClosed then stops the timer.
                        updateModel();
                        window.dispose();
                    }
                });
            }
            return menu;
        }

        void updateModel() {
            // Saves the current tab, scroll rectangle and selection, stops the timer, and rebuilds
            // the editor. It then restores that state into the new tabs and restarts the timer if
            // the window is showing.
            if (window != null) {
                Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab",
                        getEditor().getNameOfSelectedTab());
                Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "TabVisibleRect",
                        getEditor().getTabVisibleRect());
                Emulicious.getProperties().setProperty(
                        "Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress",
                        "" + getEditor().getFirstSelectedAddress());
            }
            refreshTimer.stop();
            getEditor().updateModel();
            getEditor().selectTabByName(
                    (Emulicious.getProperties()
                            .getProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab")),
                    Emulicious.getProperties().getProperty("Window" + MemoryEditor.class.getSimpleName()
                            + "TabVisibleRect"),
                    Emulicious.getProperties()
                            .getInt("Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress", -1));
            if (isShowing()) {
                refreshTimer.restart();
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

        void setVisible(boolean flag) {
            window.setVisible(flag);
        }

        void showMessageDialog(Object message, String string, int error) {
            // Shows the message modally over this window.
            JOptionPane.showMessageDialog(window, message, string, error);
        }
    }
}
