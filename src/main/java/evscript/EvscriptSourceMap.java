package evscript;

import assembler.SourceMap;

import disassembler.Symbols;

import java.io.File;
import java.util.List;
import java.util.Map;

import system.DebuggableSystem;

import util.map.HashMap;

/**
 * Maps the bytecode of evscript scripts to their source lines and everything else through the source map it is laid
 * over.
 */
public class EvscriptSourceMap implements SourceMap {

	private final SourceMap parent;
	private final HashMap<EvscriptDebugInfo.Entry> entries = new HashMap<>();
	private final File rootFolder;

	/**
	 * Places each entry of the debug info at the ROM address of its label (from the symbols by name) plus its offset;
	 * entries whose label is not known are left out.
	 */
	public EvscriptSourceMap(EvscriptDebugInfo info, SourceMap parent, Map<String, List<Symbols.Symbol>> symbols, DebuggableSystem system, File rootFolder) {
		this.parent = parent;
		this.rootFolder = rootFolder;
		for (EvscriptDebugInfo.Entry entry : info.getEntries()) {
			List<Symbols.Symbol> list = symbols.get(entry.getLabel());
			if (list != null && !list.isEmpty()) {
				// When a label has several symbols, only the first one is used.
				Symbols.Symbol symbol = list.get(0);
				// Keys are addresses from mapAddress, so the source map must be queried with
				// addresses in that same form.
				entries.put(system.mapAddress(symbol.getAddress(), symbol.getBank()) + entry.getOffset(), entry);
			}
		}
	}

	private File file(EvscriptDebugInfo.Entry entry) {
		File file = new File(entry.getFile());
		// A relative path resolves against rootFolder when one is given, and otherwise against the
		// working directory.
		return file.isAbsolute() || rootFolder == null ? file : new File(rootFolder, entry.getFile());
	}

	@Override
	public File getFileROM(int address) {
		EvscriptDebugInfo.Entry entry = entries.get(address);
		if (entry != null) {
			return file(entry);
		}
		// An address with no evscript entry falls back to the parent source map, and gives null
		// when there is no parent.
		return parent != null ? parent.getFileROM(address) : null;
	}

	/**
	 * Returns the line counted from 0, like the other source maps.
	 */
	@Override
	public int getLineNumberROM(int address) {
		EvscriptDebugInfo.Entry entry = entries.get(address);
		if (entry != null) {
			return entry.getLine() - 1;
		}
		// Gives -1 when neither this map nor the parent knows the address.
		return parent != null ? parent.getLineNumberROM(address) : -1;
	}

	@Override
	public int getAddressROM(File file, int line) {
		int found = -1;
		for (util.map.Map.Entry<EvscriptDebugInfo.Entry> entry : entries.entrySet()) {
			// Only file names are compared, so files with the same name in different folders
			// match; of several matches, the lowest address wins.
			if (entry.getValue().getLine() - 1 == line && file.getName().equals(file(entry.getValue()).getName()) && (found < 0 || entry.getKey() < found)) {
				found = entry.getKey();
			}
		}
		if (found >= 0) {
			return found;
		}
		return parent != null ? parent.getAddressROM(file, line) : -1;
	}
}
