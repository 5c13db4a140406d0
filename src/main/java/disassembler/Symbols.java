/*
 * Loads symbol tables written by several assemblers and linkers (sym, TNIasm, ASxxxx, LST, SDCC
 * map, RGBDS map, CDB and z88dk map files) and indexes them for a disassembler. loadSymbols picks
 * a reader by file extension; loadMapSymbols tries several map dialects in turn and records in a
 * shared static cache whether a map file was an RGBDS one. getSymbolsByAddress then files the
 * loaded list into a util.map.Map keyed by mapped ROM offset or by raw RAM/SRAM address. The find
 * and get methods filter those per-key lists by address range, taking 0xC000 as the ROM/RAM
 * boundary, and by whether the label is empty, since an empty label marks an entry that only
 * carries a comment.
 */
package disassembler;

import assembler.rgbds.RGBDSMapFile;

import components.cartridge.Cartridge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import sdcc.CDBParser;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;

import system.EmulatableSystem;

public class Symbols {

	/**
	 * Shared across all calls: written only by loadMapSymbols and read by isRGBDSMapSymbols, so a
	 * file's entry exists only after it has been loaded once.
	 */
	private static final Map<File,Boolean> rgbdsMapFiles = new HashMap<>();


	/**
	 * Immutable symbol entry. A symbol with an empty label must have a comment, and the lookup
	 * methods treat such an entry as a comment-only line rather than as a label.
	 */
	public static class Symbol {

		private final int bank, address;
		private final String label;
		private final String comment;

		/**
		 * Rejects a null label, and rejects an empty label that also has no comment, so every
		 * instance carries either a name or a comment.
		 */
		protected Symbol(int bank, int address, String label, String comment) {
			if (label == null)
				throw new IllegalArgumentException("Label must not be null");
			if (label.isEmpty() && comment == null)
				throw new IllegalArgumentException("A symbol without label and without comment makes no sense.");
			this.bank = bank;
			this.address = address;
			this.label = label;
			this.comment = comment;
		}


		public int getBank() {
			return bank;
		}


		public int getAddress() {
			return address;
		}


		public String getLabel() {
			return label;
		}


		public String getComment() {
			return comment;
		}


		@Override
		public String toString() {
			// For bank 1, address 0x4000 and label "Main" this gives "0001:4000 Main"; the bank is
			// zero-padded to four digits but the address is not padded.
			return String.format("%04x", bank) + ":" + Integer.toHexString(address) + " " + label;
		}

	}




	/**
	 * Walks keys 0xC000 to 0xFFFF in ascending order and keeps only symbols whose own address
	 * equals the key. This drops ROM entries whose mapped offset happens to fall in that key
	 * range, because their stored address is below 0xC000. Returns null, not an empty list, when
	 * the map is null.
	 */
	public static List<Symbol> getRAMsymbols(util.map.Map<List<Symbol>> map) {
		if (map == null)
			return null;

		List<Symbol> list = new ArrayList<>();;
		for (int i=0xC000; i<0x10000; i++) {
			List<Symbol> symbols = map.get(i);
			if (symbols != null) {
				for (Symbol s : symbols) {
					if (s.getAddress() == i)
						list.add(s);
				}
			}
		}
		return list;
	}




	/**
	 * The address is a map key (a ROM offset), not a CPU address. The list is scanned from its
	 * end, so the most recently added labelled ROM symbol wins; comment-only and RAM entries are
	 * passed over.
	 */
	public static Symbol findSymbol(int address, util.map.Map<List<Symbol>> symbols) {
		if (symbols == null)
			return null;

		List<Symbol> list = symbols.get(address);
		if (list == null)
			return null;

		for (int i=list.size()-1; i>=0; i--) {
			Symbol s = list.get(i);
			if (s.getAddress() < 0xC000 && !s.getLabel().isEmpty())
				return s;
		}
		return null;
	}




	/**
	 * Collects {@code Map} keys for which a valid symbol is defined
	 * for an address in ROM.
	 */
	public static BitSet getRomSymbolKeys(util.map.Map<List<Symbol>> symbols) {
		// Each key is set at most once, because the inner loop breaks at the first labelled ROM
		// symbol in its list.
		BitSet set = new BitSet();

		if (symbols != null) {
			for (util.map.Map.Entry<List<Symbol>> entry : symbols.entrySet()) {
				List<Symbol> list = entry.getValue();
				for (Symbol s : list) {
					if (s.getAddress() < 0xC000 && !s.getLabel().isEmpty()) {
						set.set(entry.getKey());
						break;
					}
				}
			}
		}

		return set;
	}




	/**
	 * Collects RAM addresses for which a symbol is defined.
	 */
	public static BitSet getRamSymbolKeys(util.map.Map<List<Symbol>> symbols) {
		BitSet set = new BitSet();

		if (symbols != null) {
			for (util.map.Map.Entry<List<Symbol>> entry : symbols.entrySet()) {
				List<Symbol> list = entry.getValue();
				for (Symbol s : list) {
					if (s.getAddress() >= 0xC000 && s.getAddress() < 0x10000) {
						// Unlike getRomSymbolKeys, this sets the symbol's own address rather than
						// the map key, and it stops after the first symbol in the range 0xC000 to
						// 0xFFFF in each list.
						set.set(s.getAddress());
						break;
					}
				}
			}
		}

		return set;
	}




	/**
	 * Collects, in list order, only the comments of comment-only ROM entries at this key. Comments
	 * attached to labelled symbols are not returned. Yields an empty list, never null, for a null
	 * map or an absent key.
	 */
	public static List<String> findComment(int address, util.map.Map<List<Symbol>> symbols) {
		if (symbols == null)
			return Collections.emptyList();

		List<Symbol> list = symbols.get(address);
		if (list == null)
			return Collections.emptyList();

		List<String> comments = new ArrayList<>();
		for (Symbol s : list) {
			String comment = s.getComment();
			if (comment != null) {
				if (s.getAddress() < 0xC000 && s.getLabel().isEmpty()) {
					comments.add(comment);
				}
			}
		}
		return comments;
	}




	/**
	 * Returns every labelled ROM symbol stored at the key, in insertion order, where findSymbol
	 * returns only the last one.
	 */
	public static List<Symbol> findSymbols(int address, util.map.Map<List<Symbol>> symbols) {
		if (symbols == null)
			return Collections.emptyList();

		List<Symbol> list = symbols.get(address);
		if (list == null)
			return Collections.emptyList();

		List<Symbol> msg = new ArrayList<>();
		for (Symbol s : list) {
			if (s.getAddress() < 0xC000 && !s.getLabel().isEmpty()) {
				msg.add(s);
			}
		}
		return msg;
	}




	/**
	 * Keeps labelled symbols at or above 0xC000. There is no upper bound here; the map builders
	 * mask addresses to 16 bits before storing them.
	 */
	public static List<Symbol> findRamSymbols(int address, util.map.Map<List<Symbol>> symbols) {
		if (symbols == null)
			return Collections.emptyList();

		List<Symbol> list = symbols.get(address);
		if (list == null)
			return Collections.emptyList();

		List<Symbol> msg = new ArrayList<>();
		for (Symbol s : list) {
			if (s.getAddress() >= 0xC000 && !s.getLabel().isEmpty()) {
				msg.add(s);
			}
		}
		return msg;
	}




	/**
	 * Scans forward and returns the first symbol whose address equals the key, including a
	 * comment-only one.
	 */
	public static Symbol findRAMSymbol(int address, util.map.Map<List<Symbol>> symbols) {
		if (symbols == null)
			return null;

		List<Symbol> list = symbols.get(address);
		if (list == null)
			return null;

		for (Symbol s : list) {
			if (address == s.getAddress())
				return s;
		}
		return null;
	}




	/**
	 * Takes a CPU address plus bank. Only ROM addresses (below 0xC000) are converted with
	 * cartridge.mapAddress, so the cartridge is dereferenced only on that path. RAM addresses are
	 * used as keys directly.
	 */
	public static Symbol findSymbol(int address, int bank, Cartridge cartridge, util.map.Map<List<Symbol>> symbols) {
		if (symbols == null)
			return null;

		int key = (address >= 0xC000) ? address : cartridge.mapAddress(address, bank);
		List<Symbol> list = symbols.get(key);
		if (list == null)
			return null;

		// Both branches search from the end of the list, so the last matching entry added wins.
		// findRAMSymbol, by contrast, returns the first one.
		if (address >= 0xC000) {
			// RAM
			for (int i=list.size()-1; i>=0; i--) {
				Symbol s = list.get(i);
				if (address == s.getAddress())
					return s;
			}
		} else {
			// ROM
			for (int i=list.size()-1; i>=0; i--) {
				Symbol s = list.get(i);
				if (s.getAddress() < 0xC000 && !s.getLabel().isEmpty())
					return s;
			}
		}
		return null;
	}




	/**
	 * Returns a Map of symbol names and the
	 * associated {@code Symbol} objects.
	 */
	public static Map<String, List<Symbol>> getSymbolsByName(util.map.Map<List<Symbol>> symbols) {
		// Delegates with a new HashMap, so the result is a fresh mutable map unless symbols is
		// null.
		return getSymbolsByName(symbols, new HashMap<>());
	}




	/**
	 * Returns a Map of symbol names and the associated
	 * {@code Symbol} objects.
	 */
	public static Map<String, List<Symbol>> getSymbolsByName(util.map.Map<List<Symbol>> symbols,Map<String, List<Symbol>> map) {
		// A null input returns an immutable empty map rather than the map passed in. Otherwise the
		// passed map is filled in place, so results can be merged over several calls.
		if (symbols == null)
			return Collections.emptyMap();

		Iterator<List<Symbol>> iter = symbols.values().iterator();
		while (iter.hasNext()) {
			List<Symbol> list = iter.next();
			for (Symbol s : list) {
				// Comment-only entries have no name to index by. A label defined at several
				// addresses collects all of its symbols in one list.
				if (s.getLabel().isEmpty())
					continue;

				List<Symbol> namedList = map.get(s.getLabel());
				if (namedList == null) {
					namedList = new ArrayList<>();
					map.put(s.getLabel(), namedList);
				}
				namedList.add(s);
			}
		}

		return map;
	}




	public static util.map.Map<List<Symbol>> getSymbolsByAddress(List<Symbol> list, EmulatableSystem system) {
		// Passing null offset maps skips the extra RAM and SRAM offset indexing.
		return getSymbolsByAddress(list, null, null, system);
	}




	/**
	 * A symbol can be stored in more than one branch if the system classifies its address as more
	 * than one kind. ROM symbols are keyed by system.mapAddress(address, bank, true), while RAM
	 * and SRAM symbols are keyed by their raw address. When offset maps are given, those RAM/SRAM
	 * symbols that have no additional memory location are also added to the caller's maps, keyed
	 * by the two-argument mapAddress. Each insertion stores a new Symbol instance.
	 */
	public static util.map.Map<List<Symbol>> getSymbolsByAddress(List<Symbol> list, util.map.Map<List<Symbol>> addressesAtOffsets, util.map.Map<List<Symbol>> sramAddressesAtOffsets, EmulatableSystem system) {
		util.map.Map<List<Symbol>> map = new util.map.HashMap<>();;

		for (Symbol s : list) {
			if (system.isROMaddress(s.getAddress(), true)) {
				int key = system.mapAddress(s.getAddress(), s.getBank(), true);
				List<Symbol> symbols = map.get(key);
				if (symbols == null) {
					symbols = new ArrayList<>();
					map.put(key, symbols);
				}
				// The mask keeps only the low 16 bits of the address, so an input address of
				// 0x14000 is stored as 0x4000.
				symbols.add(new Symbol(s.getBank(), s.getAddress() & 0xFFFF, s.getLabel(), s.getComment()));
			}

			if (system.isRAMaddress(s.getAddress(), true)) {
				List<Symbol> symbols = map.get(s.getAddress());
				if (symbols == null) {
					symbols = new ArrayList<>();
					map.put(s.getAddress(), symbols);
				}
				symbols.add(new Symbol(s.getBank(), s.getAddress() & 0xFFFF, s.getLabel(), s.getComment()));

				if (addressesAtOffsets != null && system.getAdditionalMemoryLocationAt(s.getAddress()) == null) {
					int offset = system.mapAddress(s.getAddress(), s.getBank());
					symbols = addressesAtOffsets.get(offset);
					if (symbols == null) {
						symbols = new ArrayList<>();
						addressesAtOffsets.put(offset, symbols);
					}
					symbols.add(new Symbol(s.getBank(), s.getAddress() & 0xFFFF, s.getLabel(), s.getComment()));
				}
			}

			if (system.isSRAMaddress(s.getAddress())) {
				List<Symbol> symbols = map.get(s.getAddress());
				if (symbols == null) {
					symbols = new ArrayList<>();
					map.put(s.getAddress(), symbols);
				}
				symbols.add(new Symbol(s.getBank(), s.getAddress() & 0xFFFF, s.getLabel(), s.getComment()));

				if (sramAddressesAtOffsets != null && system.getAdditionalMemoryLocationAt(s.getAddress()) == null) {
					int offset = system.mapAddress(s.getAddress(), s.getBank());
					symbols = sramAddressesAtOffsets.get(offset);
					if (symbols == null) {
						symbols = new ArrayList<>();
						sramAddressesAtOffsets.put(offset, symbols);
					}
					symbols.add(new Symbol(s.getBank(), s.getAddress() & 0xFFFF, s.getLabel(), s.getComment()));
				}
			}
		}

		return map;
	}




	/**
	 * Loads symbols from the given symbol file.
	 * The format is chosen by the file extension (.cdb, .map, .lst),
	 * any other file is read as a sym file.
	 *
	 * @param	symFile	symbol file to load
	 * @return			list of symbols from the specified file, or an
	 * 					empty list if symFile is null or non-existent or
	 * 					the file could not be loaded
	 */
	public static List<Symbol> loadSymbols(File symFile) {
		if (symFile == null || !symFile.exists()) {
			return Collections.emptyList();
		}
		// Extension checks are case-insensitive, so ".MAP" and ".map" both go to the map loaders.
		if (symFile.getName().toLowerCase().endsWith(".cdb")) {
			return loadCdbSymbols(symFile);
		}
		if (symFile.getName().toLowerCase().endsWith(".map")) {
			return loadMapSymbols(symFile);
		}
		if (symFile.getName().toLowerCase().endsWith(".lst")) {
			return loadLSTSymbols(symFile);
		}
		return loadSymSymbols(symFile);
	}




	/**
	 * Each line is read as an optional hex "bank:" prefix, a hex address, whitespace, then a name.
	 * Text from ';' onward becomes a pending comment that is attached to the next symbol created.
	 * A failure on one line is printed and that line is skipped. Example: "00:0150 Start ; entry"
	 * gives bank 0, address 0x150, name "Start" and comment "; entry".
	 */
	public static List<Symbol> loadSymSymbols(File symFile) {
		List<Symbol> symbols = new ArrayList<>();
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(symFile), "UTF-8"));
			boolean symHeaderFound = false;
			boolean shouldBeFirstLine = true;
			String comment = null;
			for (String line=in.readLine(); line!=null; line=in.readLine()) {
				try {
					// Only the very first line is checked for the ": equ " form. If it matches,
					// the rest of the stream goes to the TNIasm reader, and the outer loop then
					// ends because the reader is exhausted. That first line itself is added as
					// the first symbol.
					if (shouldBeFirstLine && line.contains(": equ ")) {
						// TNIasm sym file ?
						addTniAsmSymbol(line, symbols);
						loadTniAsmSymbols(in, symbols);
						continue;
					}

					shouldBeFirstLine = false;

					// Only the first non-TNIasm line reaches this test while the flag is false. If
					// that line is the header, reading stops with an empty list.
					if (!symHeaderFound && line.contains("ASxxxx Assembler")) {
						// ASxxxx assembler header line ?
						break;
					}
					// not the ASxxxx header line, thus no longer expected
					symHeaderFound = true;

					// A blank line discards any pending comment, so a comment block separated by a
					// blank line is not attached to the symbol after it.
					if (line.trim().isEmpty()) {
						comment = null;
					}
					// The stored comment keeps its leading ';'. A line holding only an address and
					// a comment keeps the comment pending, because the address-only remainder is
					// skipped further down.
					int ix = line.indexOf(';');
					if (ix >= 0) {
						comment = line.substring(ix);
						line = line.substring(0, ix);
						if (comment.startsWith("; no$gmb")) {
							comment = null;
						}
					}
					line = line.trim();
					if (line.isEmpty() || line.charAt(0) == '[') {
						// empty line or section header?
						continue;
					}
					// "01:4000 Main" becomes bank 1 and the remainder "4000 Main"; without a colon
					// the bank stays 0.
					int bank = 0x000;
					int colon = line.indexOf(':');
					if (colon >= 0) {
						bank = Integer.parseInt(line.substring(0, colon), 16);
						line = line.substring(colon + 1);
					}
					// Advances to the first whitespace or control character (code 32 or lower). If
					// there is none, the line is an address with no name and is skipped.
					int o = 0;
					for (; o<line.length(); o++) {
						if (line.charAt(o) <= 32) {
							break;
						}
					}
					if (o >= line.length()) {
						continue;
					}
					// xxxx:xxxx *
					String hex = line.substring(0, o);
					// Skips the separating whitespace; if nothing follows it, no name exists and
					// the line is dropped.
					for (; o<line.length(); o++) {
						if (line.charAt(o) > 32) {
							break;
						}
					}
					if (o >= line.length()) {
						continue;
					}

					int address = Integer.parseInt(hex, 16);
					String name = line.substring(o);
					// Names starting with "_sizeof_" are never added.
					if (name.isEmpty() && ix < 0 || name.startsWith("_sizeof_")) {
						continue;
					}
					symbols.add(new Symbol(bank, address, name, comment));
					// The pending comment is consumed by this symbol, so it is not carried on to
					// later ones.
					comment = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return symbols;
	}




	/**
	 * Drains the rest of the shared reader, which is why the caller's loop ends right after a
	 * TNIasm first line.
	 */
	private static List<Symbol> loadTniAsmSymbols(BufferedReader in, List<Symbol> symbols) throws IOException {
		for (String line=in.readLine(); line!=null; line=in.readLine()) {
			addTniAsmSymbol(line, symbols);
		}
		return symbols;
	}


	/**
	 * Example: "start: equ 4123h" gives name "start", text "4123", value 0x4123, then 0x0123 after
	 * the mask, since addresses below 0xC000 keep only their in-bank offset. The bank is always
	 * stored as 0.
	 */
	private static void addTniAsmSymbol(String line, List<Symbol> symbols) {
		String name = line.substring(0, line.indexOf(": equ "));
		String equ = line.substring(name.length() + ": equ ".length());
		equ = equ.substring(0, equ.indexOf('h'));
		int address = (int)Long.parseLong(equ, 16);
		if (address < 0xC000) {
			address &= 0x3FFF;
		}
		symbols.add(new Symbol(0, address, name, null));
	}




	/**
	 * Merges into the caller's map, which must not be null. ROM keys are bank*0x4000 | (address &
	 * 0x3FFF): bank 2, address 0x5678 gives 0x8000 | 0x1678 = 0x9678. Addresses from 0xC000 up are
	 * used as keys unchanged.
	 */
	public static util.map.Map<List<Symbol>> loadLSTSymbols(File file, util.map.Map<List<Symbol>> map) {
		List<Symbol> symbols = loadLSTSymbols(file);

		for (Symbol symbol : symbols) {
			int address = symbol.getAddress();
			int key = (address >= 0xC000) ? address : symbol.getBank() * 0x4000 | (address & 0x3FFF);

			List<Symbol> list = map.get(key);
			if (list == null) {
				list = new ArrayList<>();
				map.put(key, list);
			}
			list.add(new Symbol(symbol.getBank(), symbol.getAddress() & 0xFFFF, symbol.getLabel(), symbol.getComment()));
		}

		return map;
	}




	/**
	 * Ignores everything up to a trimmed line equal to "LABELS", then parses rows until a line
	 * starting "Output:". A row whose first space-separated token has a colon yields a hex bank
	 * and a hex address, and its label is the last space-separated word. A missing file yields an
	 * empty list without a trace.
	 */
	public static List<Symbol> loadLSTSymbols(File lstFile) {
		List<Symbol> symbols = new ArrayList<>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(lstFile));
			boolean symbolsFound = false;
			for (String line=in.readLine(); line!=null; line=in.readLine()) {
				try {
					line = line.trim();
					if (symbolsFound) {
						if (line.startsWith("Output:"))
							break;
						int ix = 0;
						String[] s = line.split(" ");
						ix = s[0].indexOf(':');
						if (s.length > 1 && ix >= 0) {
							int bank = Integer.parseInt(s[0].substring(0, ix), 16);
							int address = (int)Long.parseLong(s[0].substring(ix + 1), 16);
							ix = line.lastIndexOf(' ');
							String labelName = line.substring(ix + 1);
							symbols.add(new Symbol(bank, address, labelName, null));
						}
					} else if ("LABELS".equals(line)) {
						symbolsFound = true;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			in.close();
		} catch (FileNotFoundException e) {
			// nop
		} catch (IOException e) {
			e.printStackTrace();
		}

		return symbols;
	}




	/**
	 * Only an existing ".map" file can qualify. On a cache miss, loadMapSymbols runs only for its
	 * side effect of filling the cache, and the symbols it returns are discarded.
	 */
	public static boolean isRGBDSMapSymbols(File mapFile) {
		if (mapFile != null && mapFile.exists() && mapFile.getName().toLowerCase().endsWith(".map")) {
			Boolean value = rgbdsMapFiles.get(mapFile);
			if (value == null) {
				loadMapSymbols(mapFile);
				value = rgbdsMapFiles.get(mapFile);
			}
			return value != null && value.booleanValue();
		}
		return false;
	}




	/**
	 * Tries, in order, SDCC map parsing, a sibling .cdb file, an RGBDS map parse, and a sibling
	 * .sym file, stopping at the first that yields symbols. If none does and the RGBDS parse found
	 * no banks, the z88dk reader runs last. The cache records true only when the RGBDS parse
	 * returned at least one bank.
	 */
	public static List<Symbol> loadMapSymbols(File mapFile) {
		boolean isRgbdsMapFile = false;
		List<Symbol> symbols = loadSDCCMapSymbols(mapFile);
		if (symbols.isEmpty()) {
			String path = mapFile.getAbsolutePath();
			File cdbFile = new File(path.substring(0, path.lastIndexOf('.')) + ".cdb");
			if (cdbFile.exists()){
				symbols = loadCdbSymbols(cdbFile);
			}
			if (symbols.isEmpty()) {
				try {
					RGBDSMapFile map = RGBDSMapFile.parse(mapFile);
					symbols = loadRgbdsMapSymbols(map);
					// Set from the bank list rather than from the symbol list, so an RGBDS map
					// with banks but no symbols still counts as RGBDS and can still fall back to
					// the .sym file.
					isRgbdsMapFile = !map.getBanks().isEmpty();
					if (symbols.isEmpty()){
						File rgbdsSymFile = new File(path.substring(0, path.lastIndexOf('.')) + ".sym");
						if (rgbdsSymFile.exists()){
							symbols = loadSymSymbols(rgbdsSymFile);
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (isRgbdsMapFile || !symbols.isEmpty()) {
			rgbdsMapFiles.put(mapFile, isRgbdsMapFile);
		} else {
			symbols = loadZ88dkMapSymbols(mapFile);
			rgbdsMapFiles.put(mapFile, false);
		}
		return symbols;
	}




	/**
	 * Flattens banks, then sections, then symbols, in the map's own order. Each symbol's offset is
	 * used as its address with its bank's number, and no comment is attached.
	 */
	public static List<Symbol> loadRgbdsMapSymbols(RGBDSMapFile map) {
		List<Symbol> symbols = new ArrayList<>();

		for (RGBDSMapFile.Bank bank : map.getBanks()) {

			for (RGBDSMapFile.Section section : bank.getSections()) {

				for (RGBDSMapFile.Symbol symbol : section.getSymbols()) {
					int address = symbol.getOffset();

					symbols.add(new Symbol(bank.getBankNumber(), address, symbol.getName(), null));
				}
			}
		}

		return symbols;
	}




	/**
	 * Runs a line-driven state machine over the map. curSection 1 means ROM rows follow, 2 RAM, 3
	 * a RAM area at 0x8000-0xBFFF, and 4 the constants that follow "User Global Definitions". Area
	 * header lines start with '_' and set the section and bank. The radix lines change how later
	 * addresses are parsed. Afterwards, names that were cut short are lengthened from a sibling
	 * .noi, .sym or .cdb file.
	 */
	public static List<Symbol> loadSDCCMapSymbols(File mapFile) {
		List<Symbol> symbols = new ArrayList<>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(mapFile));
			boolean ramMultiBank = false;
			int curSection = 0;
			int curBank = 0;
			int addrRadix = 16;
			String lastSymbolName = null;
			for (String line=in.readLine(); line!=null; line=in.readLine()) {
				try {
					line = line.trim();
					if (line.isEmpty()) {
						continue;
					}
					// In the constants section, "NAME=0x1234" lines become bank-0 symbols. Lines
					// that do not parse fall through to the header checks below.
					if (curSection == 4) {
						// C constants
						String[] s = line.split("=");
						if (s.length > 1 && s[1].startsWith("0x")) {
							try {
								int address = Integer.parseInt(s[1].substring(2), 16);
								symbols.add(new Symbol(0, address & 0xFFFF, s[0], null));
								continue;
							} catch (Exception ex) {
								// nop
							}
						}
					}

					if (line.startsWith("User Global Definitions")) {
						// constants follow
						curSection = 4;

					} else if (curSection != 4 && line.charAt(0) == '_') {
						String[] s = line.split("\\s+");
						if (s.length >= 3) {
							String name = s[0];
							if (name.startsWith("_CODE")) {
								// code follows
								curSection = 1;
								curBank = 0;

							} else if (name.startsWith("_DATA") || "_INITIALIZED".equals(name) || "_BSS".equals(name)) {
								// RAM
								curSection = 2;
								curBank = 0;

							} else {
								// Repeated header lines for the same area are ignored, so the RAM
								// bank advances only once per new area. The area's start address
								// divided by 0x4000 picks its kind: 0x8000 gives 2, which means a
								// RAM area, whose bank starts at 2 and then counts up.
								if (!name.equals(lastSymbolName)) {
									int address = Integer.parseInt(s[1], addrRadix);
									address /= 0x4000;
									if (address == 2) {
										// section at 0x8000-0xBFFF: next RAM bank
										curSection = 3;
										if (curBank == 0) {
											curBank = 2;
										} else {
											curBank++;
										}

									} else {
										curSection = 1;
									}
								}
								lastSymbolName = name;
							}
						}

					} else if (line.startsWith("Octal  [")) {
						addrRadix = 8;

					} else if (line.startsWith("Decimal  [")) {
						addrRadix = 10;

					} else if (line.startsWith("Hexadecimal  [")) {
						addrRadix = 16;

					} else if (curSection > 0) {
						// ROM, RAM or HRAM symbols
						for (String unit : line.split("\\|")) {
							String[] s = unit.trim().split("\\s+");
							if (s.length <= 1) {
								continue;
							}
							try {
								int address = Integer.parseInt(s[0], addrRadix);
								// Deriving the ROM bank: 0x24000 is at least 0x10000, so bank =
								// 0x24000 >> 16 = 2. 0x6000 with the flag clear gives (0x6000 -
								// 0x4000) / 0x2000 = 1. Once the flag is set, 0x6000 gives 0x6000
								// / 0x4000 = 1, and 0x8000 gives 2.
								if (curSection == 1) {
									// ROM: code or data
									if (address >= 0x10000) {
										curBank = address >> 16;
									} else {
										if (!ramMultiBank && address >= 0x4000) {
											curBank = (address - 0x4000) / 0x2000;
										} else {
											// address not bank-compensated
											curBank = address / 0x4000;
										}
									}
								}
								// Set by any symbol in any section with bank 0 below 0x4000. It
								// changes the bank formula only for ROM symbols read after it.
								if (curBank == 0 && address < 0x4000) {
									ramMultiBank = true;
								}

								symbols.add(new Symbol(curBank, address & 0xFFFF, s[1], null));

							} catch (NumberFormatException ex) {
								// lines split by '|' may not contain any symbol data
							}
						}

					} else {
						// A "ROM0" line seen outside any section stops parsing, and the list
						// collected so far is kept.
						if (line.startsWith("ROM0")) {
							// not an SDCC map file
							break;
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		// Complete truncated symbol names from a .noi, .sym or .cdb
		// file next to the map file.

		if (!symbols.isEmpty()) {
			// The sibling name is built by dropping the last four characters of the map's name.
			// Symbols are indexed by (bank << 16) | address, so a .noi value of 0x14000 finds the
			// bank-1 symbol at 0x4000.
			File targetFile = new File(mapFile.getParentFile(), mapFile.getName().substring(0, mapFile.getName().length() - 4) + ".noi");
			if (targetFile.exists()) {
				util.map.Map<List<Integer>> symbolIndexes = new util.map.HashMap<>();
				for (int i=0; i<symbols.size(); i++) {
					Symbol symbol = symbols.get(i);
					int key = (symbol.getBank() << 16) | symbol.getAddress();
					List<Integer> list = symbolIndexes.get(key);
					if (list == null) {
						list = new ArrayList<>();
						symbolIndexes.put(key, list);
					}
					list.add(i);
				}

				try {
					BufferedReader in = new BufferedReader(new FileReader(targetFile));
					for (String line=in.readLine(); line!=null; line=in.readLine()) {
						try {
							if (line.startsWith("DEF")) {
								String[] s = line.split(" ");
								if (s.length == 3 && s[2].startsWith("0x")) {
									int address = Integer.parseInt(s[2].substring(2), 16);
									String name = s[1];

									List<Integer> list = symbolIndexes.get(address);
									if (list != null) {
										for (int index : list) {
											Symbol symbol = symbols.get(index);
											// The first symbol at that key whose label is a prefix
											// of the full name is replaced, and only when the full
											// name is longer. For example "_very_lon" becomes
											// "_very_long_name". The loop stops after the first
											// prefix match either way.
											if (name.startsWith(symbol.getLabel())) {
												if (name.length() > symbol.getLabel().length()) {
													symbols.set(index, new Symbol(symbol.getBank(), symbol.getAddress(), name, symbol.getComment()));
												}
												break;
											}
										}
									}
								}
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
					in.close();

				} catch (IOException e) {
					e.printStackTrace();
				}

			} else {
				// Tried only when no .noi file exists. The .sym file is read with loadSymSymbols,
				// and its bank and address form the same key.
				targetFile = new File(mapFile.getParentFile(), mapFile.getName().substring(0, mapFile.getName().length() - 4) + ".sym");
				if (targetFile.exists()) {
					util.map.Map<List<Integer>> symbolIndexes = new util.map.HashMap<>();
					for (int i=0; i<symbols.size(); i++) {
						Symbol symbol = symbols.get(i);
						int key = (symbol.getBank() << 16) | symbol.getAddress();
						List<Integer> list = symbolIndexes.get(key);
						if (list == null) {
							list = new ArrayList<>();
							symbolIndexes.put(key, list);
						}
						list.add(i);
					}

					for (Symbol symbol : loadSymSymbols(targetFile)) {
						int key = (symbol.getBank() << 16) | symbol.getAddress();
						String name = symbol.getLabel();

						List<Integer> list = symbolIndexes.get(key);
						if (list != null) {
							for (int index : list) {
								Symbol s = symbols.get(index);
								if (name.startsWith(s.getLabel())) {
									if (name.length() > s.getLabel().length()) {
										symbols.set(index, new Symbol(s.getBank(), s.getAddress(), name, s.getComment()));
									}
									break;
								}
							}
						}
					}

				} else {
					// Tried only when neither a .noi nor a .sym file exists. Its symbols come from
					// loadCdbSymbols, so they carry the '_' prefix used for matching.
					targetFile = new File(mapFile.getParentFile(), mapFile.getName().substring(0, mapFile.getName().length() - 4) + ".cdb");
					if (targetFile.exists()) {
						util.map.Map<List<Integer>> symbolIndexes = new util.map.HashMap<>();
						for (int i=0; i<symbols.size(); i++) {
							Symbol symbol = symbols.get(i);
							int key = (symbol.getBank() << 16) | symbol.getAddress();
							List<Integer> list = symbolIndexes.get(key);
							if (list == null) {
								list = new ArrayList<>();
								symbolIndexes.put(key, list);
							}
							list.add(i);
						}

						for (Symbol symbol : loadCdbSymbols(targetFile)) {
							int key = (symbol.getBank() << 16) | symbol.getAddress();
							String name = symbol.getLabel();

							List<Integer> list = symbolIndexes.get(key);
							if (list != null) {
								for (int index : list) {
									Symbol s = symbols.get(index);
									if (name.startsWith(s.getLabel())) {
										if (name.length() > s.getLabel().length()) {
											symbols.set(index, new Symbol(s.getBank(), s.getAddress(), name, s.getComment()));
										}
										break;
									}
								}
							}
						}
					}
				}
			}
		}

		return symbols;
	}




	/**
	 * Keeps only linker symbol records whose scope starts with 'G', and prefixes each name with
	 * '_'. Bank: 0x24123 gives 2 and a stored address of 0x4123; 0x5000 gives 0x5000 / 0x4000 = 1;
	 * addresses from 0xC000 to 0xFFFF get bank 0.
	 */
	public static List<Symbol> loadCdbSymbols(File cdbFile) {
		List<Symbol> symbols = new ArrayList<>();
		try {
			for (Record rc : CDBParser.parse(cdbFile)) {
				if (rc instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord record = (LinkerSymbolRecord)rc;
					String scope = record.getScope();
					if (scope.charAt(0) == 'G') {
						String label = "_" + record.getName();
						int addr = record.getAddress();
						int bank = 0;
						if (addr >= 0x10000) {
							bank = addr >> 16;
						} else if (addr < 0xC000 ) {
							bank = addr / 0x4000;
						}
						symbols.add(new Symbol(bank, addr & 0xFFFF, label, null));
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return symbols;
	}




	/**
	 * Reads whitespace-separated lines with at least three tokens and a non-empty first token, so
	 * lines with leading whitespace are skipped. The third token is either "$hex" or hex followed
	 * by one suffix character, as in "1234h". The bank is address / 0x4000, and the address is
	 * stored unmasked.
	 */
	public static List<Symbol> loadZ88dkMapSymbols(File mapFile) {
		List<Symbol> symbols = new ArrayList<>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(mapFile));
			for (String line=in.readLine(); line!=null; line=in.readLine()) {
				try {
					String[] s = line.split("\\s+");
					if (s.length < 3 || s[0].isEmpty()) {
						continue;
					}
					long addr = 0x10000l;
					if (s[2].charAt(0) == '$') {
						addr = Long.parseLong(s[2].substring(1), 16);
					} else {
						addr = Long.parseLong(s[2].substring(0, s[2].length() - 1), 16);
					}
					int address = (int)addr;
					// A value that turns negative when cast to int, such as 0xFFFFFFFF, which
					// becomes -1, is skipped.
					if (address < 0) {
						continue;
					}
					int bank = address / 0x4000;

					symbols.add(new Symbol(bank, address, s[0], null));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return symbols;
	}
}
