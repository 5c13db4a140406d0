package platform;
import common.FileChangeWatcher;
import common.ImprovedTabbedPaneUI;
import common.MenuItem;

import components.OutputListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.TabbedPaneUI;

import util.map.HashIntMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntSet;

public class MemoryEditor extends JPanel {
	/**
	 * Event IDs are consecutive from 0; EVENT_ID_ADDITIONAL_CHANGED is the last fixed one.
	 */
	public static final int EVENT_ID_ROM_CHANGED = 0;
	public static final int EVENT_ID_RAM_CHANGED = EVENT_ID_ROM_CHANGED + 1;
	public static final int EVENT_ID_VRAM_CHANGED = EVENT_ID_RAM_CHANGED + 1;
	public static final int EVENT_ID_SRAM_CHANGED = EVENT_ID_VRAM_CHANGED + 1;
	public static final int EVENT_ID_PAL_CHANGED = EVENT_ID_SRAM_CHANGED + 1;
	public static final int EVENT_ID_CPU_BYTE_CHANGED = EVENT_ID_PAL_CHANGED + 1;
	public static final int EVENT_ID_ADDITIONAL_CHANGED = EVENT_ID_CPU_BYTE_CHANGED + 1;
	
	private static interface BackgroundColorProvider {
		Color getBackground(int address);
	}
	
	private static interface PopupMenuProvider {
		void showPopupMenu(int address, int rightClickAddress, java.awt.Component invoker, java.awt.Point point);
	}
	
	/**
	 * hasDataType is true when any single data-type check is true; subclasses may replace it with
	 * one direct query.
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
	
	private static abstract class ArrayMemoryModel implements MemoryEditorModel.MemoryModel {
		public ArrayMemoryModel(String name, int[] array, int eventID) {
			this.name = name;
			this.array = array;
			this.eventID = eventID;
		}
		
		public int readByte(int address) {
			return array[address];
		}
		
		/**
		 * Writes go straight into the shared array; a change event is sent only when eventID is 0
		 * or more, so a negative ID gives a silent model.
		 */
		public void writeByte(int address, int b) {
			array[address] = b;
			if (eventID >= 0) {
				fireOutputAvailable(eventID, address);
			}
		}
		
		public int length() {
			return array.length;
		}
		
		public String getName() {
			return name;
		}
		
		private final String name;
		private final int[] array;
		private final int eventID;
	}
		
	private static final int ANNOTATION_VRAM_ADDRESS = -1;
	
	private static final Color UNINITIALIZED_COLOR = Color.GRAY;
	private static final Color CODE_COLOR = new Color(0x164F6F);
	private static final Color TILE_COLOR = new Color(0xD30011);
	private static final Color PALETTE_COLOR = new Color(0x00ADCD);
	private static final Color TILEMAP_COLOR = new Color(0x721E72);
	private static final Color SPRITE_COLOR = new Color(0x941C37);
	private static final Color SOUND_COLOR = new Color(0x808080);
	
	private static FindDialog findDialog;
	private static MemoryEditorWindow window;
	
	private static LinkedList<OutputListener> listenerList = new LinkedList<>();
	private static OutputListener[] listeners = new OutputListener[0];;
	
	final MemoryEditorModel model;
	
	private MemoryEditorModel.MemoryModel[] additionalMemoryModels;
	
	private final JLabel statusBarLabel = new JLabel(" ") {
		// Scratch graphics used only for that off-screen paint; never shown.
		private final Graphics2D dummyGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		
		// Painting once into a 1x1 off-screen image before measuring lets the label settle its
		// font and text first, so the preferred size matches what is drawn.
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
	private final FlowLayout followRegisterPanelFlowLayout = new FlowLayout(FlowLayout.CENTER, 0, 0);
	private final GridLayout followRegisterPanelGridLayout = new GridLayout();
	private final Container followRegisterContainer = new Container() {
		{
			setLayout(followRegisterPanelFlowLayout);
		}
		
		// Minimum width 0 lets the editor shrink below the buttons' width; validateTree then wraps
		// them into two rows.
		public Dimension getMinimumSize() {
			Dimension d = super.getMinimumSize();
			d.width = 0;
			return d;
		}
		
		private Font prevMemoryEditorFont;
		private Font font;
		
		public Font getFont() {
			Font memoryEditorFont = MemoryEditor.this.getFont();
			// The derived font is rebuilt only when the editor's font object changes, so repeated
			// calls return the same instance.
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
	private HexEditorPanel[] additionalPanels;
	
	private Color selectionForeground = null;
	private Color selectionBackground = null;
	
	private final int tabPlacement;
	
	private HexEditorPanel sramPanel;
	
	private JButton followRegisterButton;
	
	private final ChangeWatcher changeWatcher;
	
	private boolean selectingFollowRegister;
	
	private int followRegister = -1;
	private JRadioButton buttonFollowRegisterNone;
	
	private final IntMap romAnnotations = new HashIntMap();
	private final IntMap ramAnnotations = new HashIntMap();
	private final IntMap vramAnnotations = new HashIntMap();
	private final IntMap sramAnnotations = new HashIntMap();
	private IntMap[] additionalMemoryAnnotations = new IntMap[0];
	
	private boolean showRegisters;
	private boolean showLabels;
	private boolean showDebuggerHighlighting;
	
	private File romFile;
	private File ramFile;
	private File vramFile;
	private File sramFile;
	private File palFile;
	
	Map<String> table;
	IntSet tablePrefixBytes;
	private File tableFile;
	FileChangeWatcher tableFileChangeWatcher;
	

	private MemoryEditor(MemoryEditorModel stateMachine, int tabPlacement,
			int tabLayout, boolean doStatusBar) {
		this.model = stateMachine;
		
		// Watcher size 1 << 6 is 64.
		changeWatcher = new ChangeWatcher(1 << 6);
		this.tabPlacement = tabPlacement;
		
		setLayout(new BorderLayout());
		setOpaque(false);
		setBackground(null);
		
		// Display flags are read from saved properties; a missing property parses as false.
		showLabels = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowLabels"));
		showRegisters = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowRegisters"));
		showDebuggerHighlighting = Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorShowDebuggerHighlighting"));
		
		final Container statusBarContainer = new Container();
		statusBarContainer.setLayout(new BorderLayout());
		add(statusBarContainer, BorderLayout.CENTER);
		
		tabbedPane = new JTabbedPane(tabPlacement, tabLayout) {
			JTabbedPane parentPane;
			
			@Override
			public void setUI(TabbedPaneUI ui) {
				// Only when this editor sits inside a JTabbedPane using ImprovedTabbedPaneUI is
				// the given UI replaced by one that borrows the parent's highlight and shadow
				// colors. Otherwise the UI passed in is used unchanged.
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
								// Removes the content-area color while the border paints, so the
								// parent's look shows through; the old value is put back right
								// after. Passing -1 as the selected index paints the border as if
								// no tab were selected.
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
				// Tabs take the parent's first tab colors so the nested pane matches it; a null
				// parent color falls back to this pane's own color for the tab.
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
		
		tabbedPane.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent event) {
				// Selection is cleared on the panel that is current after the switch, and the
				// status text is blanked.
				HexEditorPanel panel = getCurrentPanel();
				if (panel != null) {
					panel.clearSelection();
				}
				statusBarLabel.setText(" ");
				
				// A tab switch resets the follow register to none, unless the switch itself comes
				// from choosing a follow register.
				if (!selectingFollowRegister) {
					buttonFollowRegisterNone.setSelected(true);
					setFollowRegister(-1);
				}
			}
		});
		
		statusBarLabel.addMouseListener(new MouseAdapter() {
			public void mouseReleased(MouseEvent event) {
				handleMouseEvent(event);
			}
			
			public void mousePressed(MouseEvent event) {
				handleMouseEvent(event);
			}
			
			private void handleMouseEvent(MouseEvent event) {
				// Handled on both press and release because platforms differ in which one is the
				// popup trigger.
				if (event.isPopupTrigger()) {
					HexEditorPanel panel = getCurrentPanel();
					int selectedAddress = panel.getFirstSelectedAddress();
					// Nothing is offered when no address is selected, which is shown by a negative
					// index.
					if (selectedAddress < 0)
						return;
					
					int lastSelectedAddress = panel.getLastSelectedAddress();
					
					// One address gives "Copy Address"; a span gives "Copy Address Range".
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
		// setUI reads MemoryEditor's parent, which is only known once the editor is in a
		// hierarchy, so the UI is rebuilt here to pick up the parent pane's colors.
		tabbedPane.updateUI();
	}
	
	@Override
	public Font getFont() {
		// Once the ROM panel exists its font is the editor's font, which the status bar and
		// follow-register container also use.
		return romPanel != null ? romPanel.getFont() : super.getFont();
	}
	
	@Override
	protected void validateTree() {
		// Records whether the selected address was on screen before layout, so it can be scrolled
		// back into view if relayout pushes it out.
		boolean isSelectedAddressVisible = getCurrentPanel().isSelectedAddressVisible();
		
		if (followRegisterContainer.getWidth() > 0) {
			// Each pass starts from the flow layout so the preferred width is measured as one row
			// before deciding whether two rows are needed.
			if (!(followRegisterContainer.getLayout() instanceof FlowLayout)) {
				followRegisterContainer.setLayout(followRegisterPanelFlowLayout);
			}
			
			// When the single centered row is wider than the space, the buttons switch to a
			// two-row grid. Example: 7 buttons give (7 + 1) / 2 = 4 columns.
			if (followRegisterContainer.getLayout() instanceof FlowLayout && followRegisterContainer.getWidth() < followRegisterContainer.getPreferredSize().width) {
				followRegisterPanelGridLayout.setRows(2);
				followRegisterPanelGridLayout.setColumns((followRegisterContainer.getComponentCount() + 1) / 2); //Horizontal Rounding Up
				followRegisterContainer.setLayout(followRegisterPanelGridLayout);
			}
		}
		// Side-placed tabs move to the bottom when the pane is too short to hold their headers,
		// and return to the requested placement once there is room. Top and bottom placements are
		// never changed.
		if (tabbedPane.getHeight() > 0 && tabPlacement != JTabbedPane.BOTTOM && tabPlacement != JTabbedPane.TOP) {
			if (tabbedPane.getHeight() <= calcMinimumTabHeaderHeight()) {
				tabbedPane.setTabPlacement(JTabbedPane.BOTTOM);
			} else {
				tabbedPane.setTabPlacement(tabPlacement);
			}
		}
		super.validateTree();
		if (isSelectedAddressVisible && !getCurrentPanel().isSelectedAddressVisible()) {
			// Deferred so the scroll runs after this layout pass has finished and sizes are final.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					getCurrentPanel().scrollSelectedAddressToVisible();
				}
			});
		}
	}
	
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
	
	public JButton createFollowRegisterButton() {
		JButton button = new JButton("   ", new Icon() {
			final Color DARK_YELLOW = new Color(128, 128, 0);
			
			public void paintIcon(Component c, Graphics g, int x, int y) {
				Color color = g.getColor();
				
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
			// Takes the grandparent's foreground so the button matches the surrounding text
			// colors.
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
				
				for (int i = 0; i < followRegisterContainer.getComponentCount(); i++) {
					Component c = followRegisterContainer.getComponent(i);
					if (c instanceof JRadioButton) {
						JRadioButton radioButton = (JRadioButton)c;
						JRadioButtonMenuItem menuItem = new JRadioButtonMenuItem(radioButton.getText());
						// Each menu item shares the radio button's model, so picking from the
						// popup selects the same radio button and the two stay in sync.
						menuItem.setModel(radioButton.getModel());
						popup.add(menuItem);
					}
				}
				
				// Right-aligns the popup with the button and opens it just below.
				popup.show(button, button.getX() + button.getWidth() - popup.getPreferredSize().width, button.getY() + button.getHeight());
			}
		});
		
		followRegisterButton = button;
		return button;
	}
	
	
	private HexEditorPanel addRomHexEditorPanel() {
		return addHexEditorPanel(new ArrayMemoryModel("ROM", model.getROM(), EVENT_ID_ROM_CHANGED) {
			public boolean hasLabel(int address) {
				return model.hasLabel(address);
			}
			public List<String> getLabels(int address) {
				// Labels are returned only where the model reports one; other addresses give null.
				if (model.hasLabel(address)) {
					return model.getLabels(address);
				} else {
					return null;
				}
			}
			
			public String getSource(int address) {
				return null;
			}
			
			// Every ROM address counts as initialized.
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
		return addHexEditorPanel(new ArrayMemoryModel("RAM", model.getRAM(), EVENT_ID_RAM_CHANGED) {
			// Length comes from the model, not from the RAM array's size.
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
}
