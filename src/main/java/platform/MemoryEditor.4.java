package platform;

import common.CheckBoxMenuItem;
import common.MenuItem;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

public class MemoryEditor extends JPanel {
	private final static Color CODE_COLOR = new Color(0x164F6F);
	private final static Color TILE_COLOR = new Color(0xD30011);
	private final static Color PALETTE_COLOR = new Color(0x00ADCD);
	private final static Color TILEMAP_COLOR = new Color(0x721E72);
	private final static Color SPRITE_COLOR = new Color(0x941C37);
	private final static Color SOUND_COLOR = new Color(0x808080);
	
	private HexEditorPanel romPanel;
	private HexEditorPanel ramPanel;
	private HexEditorPanel palPanel;
	private HexEditorPanel vramPanel;
	private HexEditorPanel[] additionalPanels;
	private HexEditorPanel sramPanel;
	private File romFile;
	private File ramFile;
	private File vramFile;
	private File sramFile;
	private File palFile;
	private static MemoryEditorWindow window;
	
	private interface DataTypeProvider{
		boolean isCode(int address);
		boolean isTileData(int address);
		boolean isPaletteData(int address);
		boolean isTilemapData(int address);
		boolean isSpriteData(int address);
		boolean isSoundData(int address);
		boolean hasDataType(int address);
	}
	
	/**
	 * Refreshes the status bar from the selection in the current panel. It does nothing while the
	 * label is not visible, so hidden windows skip the formatting work.
	 */
	void updateStatusBar(){
		if(!statusBarLabel.isShowing()){
			return;
		}
		
		//Determine the selection
		HexEditorPanel panel = getCurrentPanel();
		// A negative start address means that nothing is selected.
		int start = panel.getFirstSelectedAddress();
		
		//Update the status bar
		if(start < 0) {
			//No selection -> blank status
			statusBarLabel.setText(" ");
		} else {
			int end = panel.getLastSelectedAddress();
			String text;
			if (start == end) {
				//Single address selection → byte value details
				int value = panel.getValueAt(start);
				boolean initialized = panel.isInitialized(start);
				
				//Get label data
				LabelProvider labels = panel.getLabelProvider();
				List<String> labelList = labels != null ? labels.getLabels(start) : null;
				// Shows at most two labels, adding ", ..." when there are more; a list holding
				// only one empty label counts as no label, so no empty parentheses appear.
				String allLabels = labelList != null && !labelList.isEmpty() && (labelList.size() > 1 || !labelList.get(0).isEmpty()) ?
						labelList.size() > 1 ?
								labelList.get(0) + ", " + labelList.get(1) + (labelList.size() > 2 ? ", ..." : "")
											: labelList.get(0)
										: null;
				int newlineIndex = allLabels != null ? allLabels.indexOf('\n') : -1;
				//Masking turns a missing newline (-1) into Integer.MAX_VALUE so the whole text is kept
				int labelEnd = allLabels != null ? Math.min(allLabels.length(), newlineIndex & 0x7FFFFFFF) : -1;
				String firstLabelStr = allLabels != null ? " (" + allLabels.substring(0, labelEnd) + ")" : "";
				
				//Get data type
				String dataType = null;
				Color dataTypeColor = null;
				DataTypeProvider dataTypeProvider = panel.getDataTypeProvider();
				if(dataTypeProvider != null){
					// The order of the checks sets the precedence when an address carries several
					// types: tile data wins over palette, tilemap, sprite and sound, and code
					// comes last. Reordering them changes what the status bar reports for
					// overlapping types.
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
				// A null color ("Unknown") is printed without a font tag; a null dataType (no
				// provider) leaves out the data type section entirely.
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
	
	/**
	 * Plain-text version of the status bar's selection summary: "" when nothing is selected, a
	 * single address for one byte, and otherwise the range with an inclusive byte count.
	 */
	String selectionToString(){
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
	
	/**
	 * Builds the File menu. Save writes to the file last remembered for the current panel, and
	 * asks for a target file first when none is known yet.
	 */
	public JMenu makeMenuFile(Window owner) {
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
							// A ROM whose target name ends in .ips is written as a patch rather
							// than as a full image; the check ignores case.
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
						// Finds which additional panel is current so that its index can be passed
						// along; if no panel matches, nothing happens.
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
		
		// The initial checkbox state comes from the stored property. Since parseBoolean treats a
		// missing value as false, watching the file is off by default.
		CheckBoxMenuItem fileReloadTableOnChangeItem = new CheckBoxMenuItem("Reload Table File On Change", Boolean.parseBoolean(Emulicious.getProperties().getProperty("ReloadTableFileOnChange")));
		menu.add(fileReloadTableOnChangeItem);
		fileReloadTableOnChangeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The new state is written to the properties before the watcher is started or
				// removed, so the setting is kept even if that step fails.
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
		
		// Save and Save As are enabled according to canSave() only while the menu is open, and are
		// re-enabled when it closes. Their keyboard accelerators therefore still fire afterwards,
		// so the actions have to cope with panels that cannot be saved.
		menu.addMenuListener(new MenuListener() {
			@Override
			public void menuSelected(MenuEvent e) {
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
	
	/**
	 * Builds the Edit menu. The items are enabled according to the current panel only while the
	 * menu is open; once it closes they are all enabled again so that the shortcuts keep working.
	 */
	public JMenu makeMenuEdit(Window owner) {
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
				// Copy Text uses the same condition as Copy, because both depend on having
				// something to copy.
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
}
