package platform;
import common.FileChooser;

import components.OutputListener;
import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.filechooser.FileFilter;

import patching.IPS;
import util.map.Map;

public class MemoryEditor extends JPanel {
	private static OutputListener [] listeners = new OutputListener[0];
	private static LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();	
	
	private static MemoryEditorWindow window;
	private static FindDialog findDialog;

	/**
	 * Saves the current settings and closes the Memory Editor.
	 */
	public static void close() {
		// Does nothing if the window was never opened or is already closed.
		if (window != null) {
			// Window geometry, tab, scroll position and selected address are stored so the editor
			// can reopen in the same state.
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Open", "" + window.isVisible());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "X", "" + window.getX());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Y", "" + window.getY());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Width", "" + window.getWidth());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "Height", "" + window.getHeight());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedTab", window.getEditor().getNameOfSelectedTab());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "TabVisibleRect", window.getEditor().getTabVisibleRect());
			Emulicious.getProperties().setProperty("Window" + MemoryEditor.class.getSimpleName() + "SelectedAddress", "" + window.getEditor().getFirstSelectedAddress());

			// The find dialog's state is saved before it is disposed.
			if (findDialog != null)
				findDialog.saveState(Emulicious.getProperties());
			
			// The refresh timer is stopped before disposal so it no longer fires against a
			// released window.
			window.refreshTimer.stop();
			window.editor.dispose();
			window.dispose();
			window = null;
			
			if (findDialog != null)
				findDialog.dispose();
			
			findDialog = null;
		}		
	}
	
	final MemoryEditorModel model;
	private MemoryEditorModel.MemoryModel[] additionalMemoryModels;
	private final JTabbedPane tabbedPane;
	private HexEditorPanel romPanel;
	private Color selectionForeground;
	private Color selectionBackground;
	public void setSelectionForeground(Color selectionForeground) {
		this.selectionForeground = selectionForeground;
	}

	public void setSelectionBackground(Color selectionBackground) {
		this.selectionBackground = selectionBackground;
	}

	private final ChangeWatcher changeWatcher;

	private File romFile;
	private File ramFile;
	private File vramFile;
	private File sramFile;
	private File palFile;
	
	
	private File tableFile;
	Map<String> table;

	
	private void showTableFileChooser(Component parent) {
		// Starts in the ROM's folder unless a table file was chosen before.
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
				// Matches any name ending in "tbl", with or without the dot.
				if (f.getName().toLowerCase().endsWith("tbl") || f.isDirectory())
					return true;
				return false;
			}
		};
		fc.setFileFilter(filter);
		
		if (fc.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {	
			this.table = loadTable(fc.getSelectedFile());
			// Character widths are recomputed from the loaded table, or reset when loading
			// returned null.
			updateCharWidth(this.table != null ? this.table.values() : null);
		}
	}
	
	private void showSavePalettesFileChooser(Component parent) throws IOException {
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
			// Strips the extension to propose a default name; a ROM name without a dot gives -1
			// here and throws.
			name = name.substring(0, name.lastIndexOf('.'));
			fc.setSelectedFile(new File(name + ".pal"));
		}
		
		if (fc.showSaveDialog(parent) == JFileChooser.APPROVE_OPTION)
			savePalettes(fc.getSelectedFile());
	}
	
	private void showSaveSRAMFileChooser(Component parent) throws IOException {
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
			// The extension picks the format: .ips writes a patch against the ROM file on disk,
			// any other name writes the full ROM image.
			if (fc.getSelectedFile().getName().toLowerCase().endsWith(".ips"))
				saveIPS(fc.getSelectedFile());
			else
				saveROM(fc.getSelectedFile());
		}
	}
	
	private void showSaveAdditionalMemoryFileChooser(Component parent, int memoryModelIndex) throws IOException {
		File lastDir = Emulicious.getROMfile().getParentFile();
		// Reuses the ROM save folder as the starting directory; this choice is not remembered
		// afterwards.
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
		File lastDir = Emulicious.getROMfile().getParentFile();
		if (romFile != null)
			lastDir = romFile.getParentFile();
		
		JFileChooser fc = new FileChooser(lastDir);
		String nameOfSelectedTab = getNameOfSelectedTab();
		// The dialog title names the active tab and the current selection range.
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
		int[] data = new int[model.getNumberOfPaletteBytes()];
		for (int i = 0; i < data.length; i++)
			data[i] = model.getPaletteByte(i);

		saveData(file, data);
		palFile = file;
	}

	private void saveSRAM(File file) throws IOException {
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
		int[] data = model.getROM();
		saveData(file, data);
		// Saving a full ROM or an IPS patch both count as saving, so both reset the dirty mark.
		romFile = file;
		changeWatcher.clearChangesFlag();
	}

	private void saveAdditionalMemory(File file, int memoryModelIndex) throws IOException {
		MemoryEditorModel.MemoryModel model = additionalMemoryModels[memoryModelIndex];
		int[] data = new int[model.length()];
		for (int i = 0; i < data.length; i++)
			data[i] = model.readByte(i);
		saveData(file, data);
	}

	/**
	 * Writes only the low 8 bits of each value; for example 0x1FF is stored as 0xFF. The file is
	 * truncated or created.
	 */
	private static void saveData(File file, int[] data) throws IOException {
		OutputStream os = new FileOutputStream(file);
		byte[] dataAsBytes = new byte[data.length];
		for (int i = 0; i < dataAsBytes.length; i++)
			dataAsBytes[i] = (byte)data[i];
		os.write(dataAsBytes);
		os.close();
	}

	private void saveIPS(File file) throws IOException {
		// The patch is built from the edited ROM and the original ROM file, so it contains only
		// the differences.
		IPS ipsPatch = new IPS(model.getROM(), Emulicious.getROMfile());
		ipsPatch.writeToFile(file);
		romFile = file;
		changeWatcher.clearChangesFlag();
	}

	private void saveSelection(File file) throws IOException {
		OutputStream os = new FileOutputStream(file);
		int[] data = getCurrentPanel().getSelectedBytes();
		byte[] dataAsBytes = new byte[data.length];
		for (int i = 0; i < dataAsBytes.length; i++)
			dataAsBytes[i] = (byte)data[i];
		os.write(dataAsBytes);
		os.close();
	}
	
	/**
	 * Snapshot of the values of a range in one editor before it is modified; the same values are
	 * written back on undo or redo.
	 */
	private final class Change {
		private HexEditorPanel editor;	
		private int address;
		private int[] oldValues;
		
		/**
		 * Reads size values starting at address from the editor at construction time, so it must
		 * be created before the write it records.
		 */
		public Change(HexEditorPanel editor, int address, int size) {
			this.editor = editor;	
			this.address = address;
			this.oldValues = new int[size];
			for (int i = 0; i < size; i++)
				this.oldValues[i] = editor.getValueAt(address + i);
		}

		public String toString() {
			// Shows only the first old value even when the change spans several bytes; this call
			// throws if size was zero.
			return String.format("Address: %05X OldValue: %02X", address, oldValues[0]);
		}
	}
	
	/**
	 * Keeps bounded undo and redo stacks across all editor panels and tracks whether the ROM
	 * differs from its last saved state.
	 */
	private final class ChangeWatcher {
		private LinkedList<Change> undoStack = new LinkedList<Change>();
		private LinkedList<Change> redoStack = new LinkedList<Change>();
		private int savedNumRomChanges;
		private int size;
		
		public ChangeWatcher(int size) {
			this.size = size;
		}
		
		public void undo() {
			if (!canUndo())
				return;
			
			Change change = undoStack.pop();
			int[] oldValues = change.oldValues;
			// Captures the current values at the same range before restoring, so the redo entry
			// holds what undo is about to overwrite. Redo mirrors this, which lets one Change type
			// serve both stacks.
			redoStack.push(new Change(change.editor, change.address, oldValues.length));
			// Value adjusting is set around the writes, presumably so the editor does not record
			// them as new changes and clear the redo stack.
			change.editor.setValueAdjusting(true);
			for (int i = 0; i < oldValues.length; i++)
				change.editor.setValueAt(oldValues[i], change.address + i);
			change.editor.setValueAdjusting(false);
			change.editor.setSelectedAddress(change.address, change.address + change.oldValues.length - 1);

			// Re-derives the ROM dirty mark by comparing the number of ROM edits on the undo stack
			// with the count recorded at the last save, so undoing back to the saved state clears
			// the asterisk.
			setRomHasChanges(countRomChanges() != savedNumRomChanges);
		}
		
		public void redo() {
			if (!canRedo())
				return;
			
			Change change = redoStack.pop();
			int[] oldValues = change.oldValues;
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
			for (int i = 0; i < tabbedPane.getTabCount(); i++) {
				Component tabComponent = tabbedPane.getComponentAt(i);
				if (tabComponent instanceof JScrollPane) {
					Component view = ((JScrollPane)tabComponent).getViewport().getView();
					// Only the tab whose scroll pane shows the ROM panel gets the dirty mark; the
					// loop stops at the first match.
					if (romPanel.equals(view)) {
						if (changed) {
							// Adds the asterisk only once; repeated changes would otherwise stack
							// up several prefixes.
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
			setRomHasChanges(false);
			// The count is taken after the flag is cleared, recording the number of ROM edits on
			// the undo stack that now equals the saved file.
			savedNumRomChanges = countRomChanges();
		}
		
		public void changeOccurring(Change change) {
			int numChanges = countRomChanges();
			// Fewer ROM edits than at the last save means the saved state was undone past and a
			// new edit now branches away from it; -1 can never equal a count, so the ROM stays
			// marked changed until the next save.
			if (numChanges < savedNumRomChanges)
				savedNumRomChanges = -1;
			
			// Any new change invalidates the redo history.
			undoStack.push(change);
			redoStack.clear();

			// Drops the oldest change once the stack exceeds its limit. If the saved state is not
			// the current one, losing an entry could make the counts match by accident, so the
			// saved count is invalidated.
			if (undoStack.size() > size) {
				undoStack.removeLast();
				if (numChanges != savedNumRomChanges)
					savedNumRomChanges = -1;
			}
			
			if (change.editor == romPanel)
				setRomHasChanges(true);
		}
		
		private int countRomChanges() {
			int count = 0;
			for (Change change : undoStack) {
				if (change.editor == romPanel)
					count++;
			}
			return count;
		}
		
		public void reset() {
			undoStack.clear();
			redoStack.clear();
			savedNumRomChanges = 0;
			setRomHasChanges(false);
		}
	}
	
	private interface DataTypeProvider {
		boolean isCode(int address);
		boolean isTileData(int address);
		boolean isPaletteData(int address);
		boolean isTilemapData(int address);
		boolean isSpriteData(int address);
		boolean isSoundData(int address);
		boolean hasDataType(int address);
	}
	
	private interface BackgroundColorProvider {
		Color getBackground(int position);
	}
	
	/**
	 * Derives hasDataType from the six individual checks, so subclasses only implement those.
	 */
	private abstract static class AbstractDataTypeProvider implements DataTypeProvider {		
		public boolean hasDataType(int position) {			
			return isCode(position) || isTileData(position) || isPaletteData(position) || isTilemapData(position) || isSpriteData(position) || isSoundData(position);			
		}
	}
	
	private abstract static class ArrayMemoryModel implements MemoryEditorModel.MemoryModel {
		private final String name;
		private final int[] array;
		private final int eventID;
			
		public ArrayMemoryModel(String name, int[] array, int eventID) {
			this.name = name;
			this.array = array;
			this.eventID = eventID;
		}
		
		public int readByte(int position) {
			return array[position];
		}
		
		public void writeByte(int position, int value) {
			array[position] = value;
			// A negative event ID disables notification for this memory.
			if (eventID >= 0)
				MemoryEditor.fireOutputAvailable(eventID, position);
		}
		
		public int length() {
			return array.length;
		}
		
		public String getName() {
			return name;
		}
	}
	
	/**
	 * Notifies every registered listener with a length of 0; reads the array snapshot, so
	 * listeners added during the loop are not called this round.
	 */
	protected static final void fireOutputAvailable(int eventID, int offset) {
		for (OutputListener listener : listeners) {
			listener.outputAvailable(eventID, offset, 0);
		}
	}

	/**
	 * Adds a new {@code OutputListener}.
	 * @param listener
	 */
	public static final void addOutputListener(OutputListener listener) {
		if (listenerList.contains(listener) == false) {
			listenerList.addFirst(listener);
			// Listeners are copied into an array so fireOutputAvailable can iterate without
			// touching the list; new listeners go first and duplicates are ignored.
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Removes a {@code OutputListener}.
	 * @param listener
	 */
	public static final void removeOutputListener(OutputListener listener) {
		if (listenerList.remove(listener))
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}
}
