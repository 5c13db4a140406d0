package platform;
import common.FileChangeWatcher;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collection;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JViewport;
import javax.swing.border.Border;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;
import util.set.IntSet;

@SuppressWarnings("serial")
public class MemoryEditor extends JPanel {

	private interface DataTypeProvider {
		boolean isCode(int addr);

		boolean isTileData(int addr);

		boolean isPaletteData(int addr);

		boolean isTilemapData(int addr);

		boolean isSpriteData(int addr);

		boolean isSoundData(int addr);

		boolean hasDataType(int addr);

	}

	private interface BackgroundColorProvider {
		Color getBackground(int address);

	}

	private interface PopupMenuProvider {
		void showPopupMenu(int x, int y, Component source, Point point);

	}

	final MemoryEditorModel model;

	private MemoryEditorModel.MemoryModel[] additionalMemoryModels;

	private final JTabbedPane tabbedPane;

	private HexEditorPanel romPanel, ramPanel, cpuPanel, palPanel, vramPanel;
	private HexEditorPanel[] additionalPanels;
	private HexEditorPanel sramPanel;

	private JButton followRegisterButton;

	private final ChangeWatcher changeWatcher;
	private boolean selectingFollowRegister;
	private int followRegister = -1;

	private JRadioButton buttonFollowRegisterNone;

	private final IntMap romAnnotations = new HashIntMap(), ramAnnotations = new HashIntMap(), vramAnnotations = new HashIntMap(), sramAnnotations = new HashIntMap();
	private IntMap[] additionalMemoryAnnotations = new IntMap[0];
	private boolean showRegisters;
	private File romFile, ramFile, vramFile, sramFile, palFile, tableFile;
	Map<String> table;
	IntSet tablePrefixBytes;
	FileChangeWatcher tableFileChangeWatcher;

	private HexEditorPanel addHexEditorPanel(final MemoryEditorModel.MemoryModel model, DataTypeProvider dataTypes, BackgroundColorProvider backgrounds, IntMap annotations, PopupMenuProvider popupMenuProvider) {
		final HexEditorPanel panel = new HexEditorPanel(model, dataTypes, backgrounds, annotations, popupMenuProvider);
		// The viewport takes its background from the panel, and the scroll pane copies the border
		// of the surrounding tabbed pane at paint time, so it matches the look of the tabs.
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
		// Panels made after a table loads must get the table's character widths at once.
		if (table != null)
			panel.updateCharWidth(table.values());
		panel.setHideAnnotations(!showRegisters);
		tabbedPane.addTab(model.getName(), scrollPane);

		return panel;

	}

	public void dispose() {
		updateModel(null);
	}

	public void updateModel() {
		updateModel(Emulicious.getROMfile());
	}

	@SuppressWarnings("boxing")
	private void updateModel(File romFile) {
		additionalMemoryModels = model.getAdditionalMemoryModels();

		// Reset all per-ROM state before building new panels so nothing from the previous ROM
		// survives; the null case used by dispose stops here after clearing.
		this.romFile = this.ramFile = vramFile = sramFile = palFile = tableFile = null;
		changeWatcher.reset();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();
		additionalMemoryAnnotations = new IntMap[0];
		if (romFile != null) {
			// Look for "<rom>.tbl" first, then the ROM name with its extension replaced by ".tbl".
			// A path with no '.' makes lastIndexOf return -1, and the substring call then throws.
			File tableFile = new File(romFile.getPath() + ".tbl");
			if (!tableFile.exists()) {
				tableFile = new File(romFile.getPath().substring(0, romFile.getPath().lastIndexOf('.')) + ".tbl");
			}
			table = loadTable(tableFile);
			// Tabs are rebuilt from scratch; the order of the add calls fixes the tab order.
			tabbedPane.removeAll();
			cpuPanel = addCpuHexEditorPanel();
			romPanel = addRomHexEditorPanel();
			romPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForROM")));
			ramPanel = addRamHexEditorPanel();
			vramPanel = addVramHexEditorPanel();
			palPanel = addPalHexEditorPanel();
			if (model.hasSRAM()) {
				sramPanel = addSramHexEditorPanel();
				sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			}

			additionalMemoryAnnotations = new IntMap[additionalMemoryModels.length];
			for (int i = 0; i < additionalMemoryAnnotations.length; i++) {
				additionalMemoryAnnotations[i] = new HashIntMap();

			}
			additionalPanels = new HexEditorPanel[additionalMemoryModels.length];
			for (int i = 0; i < additionalPanels.length; i++) {
				additionalPanels[i] = addAdditionalHexEditorPanel(i);

			}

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
			// One zero Insets is shared by all the follow buttons to keep them compact.
			final Insets insets = new Insets(0, 0, 0, 0);
			// "None" starts selected and maps to followRegister -1; the "VA" button uses -2, and
			// register buttons use their index, as setFollowRegister and selectFollowRegister
			// expect.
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
					if (e.getStateChange() == ItemEvent.SELECTED) {
						setFollowRegister(-1);
						selectFollowRegister();
						buttonFollowRegisterNone.requestFocusInWindow();
					}
				}
			});
			buttonGroup.add(buttonFollowRegisterNone);
			followRegisterContainer.add(buttonFollowRegisterNone);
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
			// The VA choice is offered only when the model reports a VRAM address, that is, one
			// that is not negative.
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
		return loadTable(tableFile, Boolean.parseBoolean(Emulicious.getProperties().getProperty("ReloadTableFileOnChange")));
	}

	private Map<String> loadTable(File tableFile, boolean watchChanges) {
		try {
			// Drop the watcher when watching is off or when it watches a different File object.
			// The check compares references, so an equal path in a new File still resets the
			// watcher.
			if (!watchChanges || tableFileChangeWatcher != null && tableFile != tableFileChangeWatcher.getFile()) {
				removeTableFileChangeWatcher();
			}
			Map<String> localTable = new HashMap<String>();
			BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(tableFile), "UTF-8"));
			tablePrefixBytes = new IntHashSet();

			String s = br.readLine();
			int eq;
			while (s != null) {
				try {
					// Lines need a key before '='; a line starting with '=' or without one is
					// ignored. A key that is not hex throws, and the per-line catch skips only
					// that line.
					if ((eq = s.indexOf('=')) > 0) {
						int code = Integer.parseInt(s.substring(0, eq), 16);
						localTable.put(code, s.substring(eq + 1));
						// Codes longer than one byte record every higher-order part as a prefix;
						// e.g. 0x123456 adds 0x1234 and 0x12, so getLongestPotentialMatchAt knows
						// to keep reading.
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
			if (watchChanges)
				createTableFileChangeWatcher();
			return localTable;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Clearing the prefixes on failure keeps them from pointing at a table that is no longer
		// loaded.
		tablePrefixBytes = null;
		return null;
	}

	private void reloadTable() {
		table = loadTable(tableFile);
		updateCharWidth(table != null ? table.values() : null);
	}

	private void unloadTable() {
		removeTableFileChangeWatcher();
		table = null;
		tablePrefixBytes = null;
		updateCharWidth(null);
	}

	String getTableSymbolAt(MemoryEditorModel.MemoryModel model, final int address) {
		int data = model.readByte(address);
		// Start up to 3 bytes before the address (never before address 0), so a multi-byte code
		// that began earlier and spans this address is recognised. For address 1, i starts at -1;
		// for address 10, at -3.
		int i = -address;
		if (i < -3)
			i = -3;
		int k, l;
		// a multi-byte code starting up to 3 bytes earlier may cover this address
		while (i < 0) {
			k = getLongestPotentialMatchAt(model, address + i);
			l = getPrefixLength(k);

			if (table.containsKey(k)) {
				// The code found at address+i has l bytes after its first, so it reaches address
				// when l >= -i; such a continuation byte shows a blank instead of its own symbol.
				if (l >= -i) {
					return " ";
				}
				// Skip the bytes the found code covers so that its inner bytes are not taken as
				// starting codes of their own.
				i += l;
			}
			i++;
		}

		// Try the longest code first, then drop the last byte each step (k >>>= 8) until a table
		// entry matches; e.g. 0x1234 is tried as 0x1234, then 0x12.
		k = getLongestPotentialMatchAt(model, address);
		while (k != 0) {
			String s = table.get(k);
			if (s != null)
				return s;
			k >>>= 8;
		}

		// With no multi-byte match, fall back to the single byte at the address, which may also be
		// missing, giving null.
		return table.get(data);

	}

	/**
	 * @return the number of bytes above the lowest byte of the given code
	 */
	private static int getPrefixLength(int i) {
		// For example, 0x1234 gives 1 and 0x123456 gives 2; a single byte or 0 gives 0.
		int l = 0;
		while ((i >>>= 8) != 0)
			l++;
		return l;

	}

	/**
	 * Returns 0 past the end of the model. Otherwise bytes are appended while the bytes read so
	 * far form a known prefix, up to 4 more bytes; a value packed into an int keeps only its low
	 * 32 bits.
	 */
	private int getLongestPotentialMatchAt(MemoryEditorModel.MemoryModel model, final int address) {
		if (address >= model.length())
			return 0;
		int data = model.readByte(address);
		int i = 1;
		for (; i <= 4 && address + i < model.length() && tablePrefixBytes.contains(data); i++)
			data = data << 8 | model.readByte(address + i);
		return data;

	}

	void createTableFileChangeWatcher() {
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
		if (tableFileChangeWatcher != null) {
			tableFileChangeWatcher.stopWatching();
			tableFileChangeWatcher = null;
		}
	}

	void updateCharWidth(Collection<String> table) {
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
		String[] registerNames = model.getRegisterNames();
		romAnnotations.clear();
		ramAnnotations.clear();
		vramAnnotations.clear();
		sramAnnotations.clear();
		for (IntMap a : additionalMemoryAnnotations) {
			a.clear();
		}
		for (int i = 0; i < registerNames.length; i++) {
			// Each register value is placed in the annotations of exactly one memory, checked in
			// the order additional, ROM, RAM, VRAM, SRAM; a value that fits none gets no
			// annotation.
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
			// The VRAM address is annotated as -1, which no register index can be.
			vramAnnotations.put(model.mapAddress(vra), -1);
		}

	}

	int indexOfAdditionalMemory(String m) {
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
		this.followRegister = follow;
		if (followRegisterButton != null)
			followRegisterButton.setText(follow < 0 ? follow == -2 ? "VA" : "   "
					: model.getRegisterNames()[follow]);

	}

	void selectFollowRegister() {
		// This flag is set while the selection moves programmatically, to tell those moves apart
		// from user selection.
		selectingFollowRegister = true;
		if (followRegister >= 0) {
			int address = model.getRegisterValue(followRegister);

			HexEditorPanel e = getCurrentPanel();

			// On the CPU tab the raw register value is selected without mapping, so the view stays
			// on the CPU address space.
			if (e == cpuPanel)
				cpuPanel.setSelectedAddress(address, false);
			else {
				int m = indexOfAdditionalMemory(model.getAdditionalMemoryLocationAt(address));
				if (m >= 0 && m < additionalPanels.length)
					additionalPanels[m].setSelectedAddress(model.mapAddress(address));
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
			vramPanel.setSelectedAddress(model.getVRAMaddress(), false);
		}
		selectingFollowRegister = false;
	}

	public void update() {
		// Hidden editors skip the update, which saves the work of refreshing.
		if (!isShowing())
			return;

		try {
			// SRAM may appear or go away after loading, so its tab is added or removed here.
			if (sramPanel == null && model.hasSRAM()) {

				sramPanel = addSramHexEditorPanel();
				sramPanel.setForeground(romPanel.getForeground());
				sramPanel.setBackground(romPanel.getBackground());

				sramPanel.setDisplayOffsets(Boolean.parseBoolean(Emulicious.getProperties().getProperty("MemoryEditorDisplayFileOffsetsForSRAM")));
			} else if (sramPanel != null && !model.hasSRAM()) {
				tabbedPane.remove(sramPanel);

			}

			updateAnnotations();
			selectFollowRegister();
			updateStatusBar();
			getCurrentPanel().hexEditor.repaint();
			if (getCurrentPanel() == cpuPanel)
				cpuPanel.addressColumn.repaint();
		} catch (NullPointerException e) {
		}

	}

	public void romChanged() {
		// Clears the tracked changes and then marks the ROM as changed.
		changeWatcher.reset();
		changeWatcher.clearChangesFlag();
		changeWatcher.setRomHasChanges(true);
	}

}
