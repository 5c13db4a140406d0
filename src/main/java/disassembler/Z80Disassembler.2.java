package disassembler;
import assembler.LR35902Assembler;
import assembler.MemoryMap;
import assembler.NoMemoryMap;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.gb.GBParserMultiplexer;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.sjasm.SjasmParser;
import assembler.wladx.WLAParser;

import components.cartridge.Cartridge;

import disassembler.dialects.AssemblerDialect;

import evscript.EvscriptDebugInfo;
import evscript.EvscriptSourceMap;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import sdcc.CDBParser;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerAsmRecord;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;

import system.DebuggableSystem;
import system.RamRomMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	private static final PrintStream NIRVANA;
	static final RamRomMap defaultRamRomMap;
	private static PrintStream ERROR_STREAM;

	protected static Z80Disassembler instance;
	private static HashMap<IntHashSet> path;
	private static BitSet labels;
	private static Cartridge dummyCartridge;

	private static SourceMap sourceMap;
	protected static AssemblerDialect dialect;

	public static List<SourceLine> analyze(int[] machineCode, RamRomMap ramRomMap, File file, boolean show, util.map.Map<List<Symbols.Symbol>> symbolMap, util.map.Map<String> nameMap, AssemblerDialect dialect, SectionProvider sectionProvider, int romBank, int key, boolean showSymbols, String hex, String labelPrefix, String labelSuffix, String commentPrefix, String commentSuffix, boolean resolveMessages, boolean showAsciiMessages, boolean showRemarks, boolean resolveRstXY) {
		// The dialect is stored statically before analysis, so later line generation uses it.
		Z80Disassembler.dialect = dialect;
		instance.analyze(machineCode, ramRomMap, file, show, resolveRstXY);

		try {
			return generateLines(machineCode, ramRomMap, symbolMap, nameMap, dialect, sectionProvider, Integer.MAX_VALUE, key, showSymbols, hex, labelPrefix, labelSuffix, commentPrefix, commentSuffix, resolveMessages, showAsciiMessages, showRemarks);
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure during line generation is printed and reduced to a single error line.
			return Arrays.<SourceLine> asList(new SourceLine("An error occurred."));
		}
	}

	private static List<File> loadSDCCMapLinkedFiles(File mapFile) {
		List<File> list = new ArrayList<File>();

		int offset;

		try {
			BufferedReader br = new BufferedReader(new FileReader(mapFile));
			boolean beforeLinkedFile = true;
			String line;
			String previous = "";
			int line_n = 0;

			for(line = br.readLine(); line != null; line = br.readLine()) {
				try {
					if(line_n != 0)
						line = previous + line;

					if(!line.isEmpty())
						if(beforeLinkedFile) {
							// Only entries between "Files Linked" and "Libraries Linked" are
							// taken. Each path is the text before the first space.
							if(line.startsWith("Files Linked"))
								beforeLinkedFile = false;
						} else {
							if(line.startsWith("Libraries Linked"))
								break;

							boolean not_multiline = line.indexOf('[') < 0;

							if((offset = line.indexOf(' ')) >= 0)
								list.add(new File(line.substring(0, offset)));

							line_n = not_multiline ? 1 : 0;
						}
				} catch(Exception e) {
					e.printStackTrace();
				}

				previous = line;
			}

			br.close();
		} catch(IOException e) {
			e.printStackTrace();
		}

		return list;
	}

	public static SourceMap getSourceMap() {
		return sourceMap;
	}

	public static boolean isSourceMapped(int address) {
		return sourceMap != null && sourceMap.getFileROM(address) != null;
	}

	public static int mapAddress(int address, int bank) {
		return dummyCartridge.mapAddress(address, bank);
	}

	public static boolean loadCDBfileIfAvailable(File mapFile, File binFile, java.util.Map<String, List<Symbols.Symbol>> symbolMap, int[] machineCode) {
		// Only the first SDCC cdb file is used. Once a CDB source map is in place, later calls do
		// nothing.
		if(sourceMap instanceof CDBSourceMap)	// SDCC cdb debug file loaded only if it's the first one
			return false;

		String filename = mapFile.getName();
		// The cdb file is looked for next to the map file, then in a "build" folder there, then
		// next to the binary using the binary's base name.
		File cdbFile = new File(mapFile.getParentFile(), filename.substring(0, filename.lastIndexOf('.')) + ".cdb");

		if(!cdbFile.exists())
			cdbFile = new File(new File(cdbFile.getParentFile(), "build"), cdbFile.getName());

		if(!cdbFile.exists())
			cdbFile = new File(binFile.getParentFile(), binFile.getName().substring(0, binFile.getName().lastIndexOf('.')) + ".cdb");

		if(!cdbFile.exists())
			return false;

		boolean updated = false;

		try {
			List<Record> list = CDBParser.parse(cdbFile);
			Set<String> functions = new HashSet<String>();

			sourceMap = new CDBSourceMap(cdbFile.getParentFile(), list, symbolMap, dummyCartridge);

			BitSet oldLabels = new BitSet();

			// Records are handled in file order. A linker symbol counts as a function only if its
			// function or symbol record appeared earlier in the list.
			for(Record r : list) {
				if(r instanceof FunctionRecord)
					functions.add(((FunctionRecord) r).getName());
				else if(r instanceof SymbolRecord) {
					SymbolRecord record = (SymbolRecord) r;

					if(record.getTypeRecord().isFunction())
						functions.add(record.getName());
				}

				if(r instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord record = (LinkerSymbolRecord) r;

					if(!functions.contains(record.getName()))
						continue;

					// Symbols are looked up by the key scope$name$level$block. Without a match,
					// the record address carries the bank above bit 16: 0x24000 gives address
					// 0x4000 and bank 2.
					String key = record.getScope() + "$" + record.getName() + "$" + record.getLevel() + "$" + record.getBlock();

					List<Symbols.Symbol> l = symbolMap.get(key);

					int address;
					int bank;

					if(l == null || l.isEmpty()) {
						address = record.getAddress() & 0xFFFF;
						bank = record.getAddress() / 65536;
					} else {
						address = l.get(0).getAddress();
						bank = l.get(0).getBank();
					}

					// Only addresses newly marked as code get a label.
					if(setCode(machineCode, defaultRamRomMap, address, bank)) {
						addLabel(dummyCartridge.mapAddress(address, bank));
						updated = true;
					}
				} else if(r instanceof LinkerCRecord) {
					LinkerCRecord record = (LinkerCRecord) r;

					String key = "C$" + record.getFilename() + '$' + record.getLineNumber() + '$' + record.getLevel() + '$' + record.getBlock();

					List<Symbols.Symbol> l = symbolMap.get(key);

					int address;
					int bank;

					if(l == null || l.isEmpty()) {
						address = record.getEndAddress() & 0xFFFF;
						bank = record.getEndAddress() / 65536;
					} else {
						address = l.get(0).getAddress();
						bank = l.get(0).getBank();
					}

					// C and asm line records use the end address and only mark addresses not
					// already known as code.
					if(!isCode(dummyCartridge.mapAddress(address, bank)))
						if(setCode(machineCode, defaultRamRomMap, address, bank))
							updated = true;
				} else if(r instanceof LinkerAsmRecord) {
					LinkerAsmRecord record = (LinkerAsmRecord) r;

					String key = "A$" + record.getFilename() + '$' + record.getLineNumber();

					List<Symbols.Symbol> l = symbolMap.get(key);

					int address;
					int bank;

					if(l == null || l.isEmpty()) {
						address = record.getEndAddress() & 0xFFFF;
						bank = record.getEndAddress() / 65536;
					} else {
						address = l.get(0).getAddress();
						bank = l.get(0).getBank();
					}

					if(!isCode(dummyCartridge.mapAddress(address, bank)))
						if(setCode(machineCode, defaultRamRomMap, address, bank))
							updated = true;
				}
			}

			// Tables are re-analyzed only when new code was found.
			if(updated) {
				labels.or(oldLabels);
				removeCodeFromDataSeen();
				instance.analyzeTables(machineCode, defaultRamRomMap);
			}

			return updated;
		} catch(FileNotFoundException e) {
			// ignored
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static EvscriptDebugInfo loadEvscriptDebugInfo(File debugFile, java.util.Map<String, List<Symbols.Symbol>> symbolMap, DebuggableSystem system, File rootDir) {
		EvscriptDebugInfo info;

		try {
			info = EvscriptDebugInfo.parse(debugFile);
			// The previous source map is wrapped, not replaced. On a missing or unreadable file it
			// is left as it was and null is returned.
			sourceMap = new EvscriptSourceMap(info, sourceMap, symbolMap, system, rootDir);
		} catch(FileNotFoundException e) {	// ignored
			info = null;
		} catch(IOException e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	private static SourceMap createCSourceMap(File rootDir, List<SourceLine> lines) {
		DisassemblerCSourceMap map = new DisassemblerCSourceMap(rootDir);
		String filename = null;
		int line_n = -1;

		for(SourceLine line : lines) {
			if(line.getAddress() >= 0) {
				if(filename != null) {
					// A pending C location is attached to the next line that has an address, one
					// lower than the listed number, and is then cleared.
					map.addMapping(line.getAddress(), filename, line_n - 1);
					filename = null;
					line_n = -1;
				}

				continue;
			}

			String str = line.toString();
			// The later of the ".c:" and ".h:" matches wins. The path starts after the nearest
			// whitespace or ';' before it. For example, "; src/main.c:42:" gives src/main.c and
			// line 42.
			int filePos = Math.max(str.indexOf(".c:"), str.indexOf(".h:"));

			if(filePos >= 0) {
				int begin;

				for(begin = filePos; begin > 0; begin--)
					if(str.charAt(begin - 1) <= ' ' || str.charAt(begin - 1) == ';')
						break;

				File fileC = new File(str.substring(begin, filePos + 2));

				str = str.substring(filePos + ".c:".length());
				line_n = Integer.parseInt(str.substring(0, str.indexOf(':')));
				filename = fileC.getPath();
			}
		}

		// Returns null when nothing usable was collected.
		return map.isValid() ? map : null;
	}

	public static List<SourceLine> readLines(File file, int[] machineCode, java.util.Map<String, List<Symbols.Symbol>> symbolMap, util.map.Map<List<Symbols.Symbol>> addressSymbolMap, SectionProvider sectionProvider, ExpressionEvaluator evaluator) throws IOException {
		List<SourceLine> list = new ArrayList<SourceLine>();

		if(file.getName().toLowerCase().endsWith(".lst")) {
			Z80Assembler assembler = new Z80Assembler(evaluator) {
				final Pattern SINGLE_QUOTE_CHAR = Pattern.compile("\"([^\"])\"");

				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					// Sjasm syntax is rewritten for the assembler. "x" becomes 'x', a quoted quote
					// becomes $27, low/high become < and >, and brackets become parentheses.
					return super.assemble(SINGLE_QUOTE_CHAR.matcher(line).replaceAll("'$1'").replace("'''", "$27").replace("low ", "<").replace("high ", ">").replace('[', '(').replace(']', ')'));
				}
			};

			// Both symbol maps are cleared and rebuilt from the listing, so earlier symbols are
			// lost.
			addressSymbolMap.clear();
			Symbols.loadLSTSymbols(file, addressSymbolMap);
			symbolMap.clear();
			Symbols.getSymbolsByName(addressSymbolMap, symbolMap);

			SjasmParser.ParseResult result = SjasmParser.readLines(file, assembler, evaluator);

			if(ERROR_STREAM != NIRVANA)
				for(Exception e : result.getExceptions())
					e.printStackTrace(ERROR_STREAM);

			readSjasmLines(list, machineCode, new BitSet(), result, symbolMap, addressSymbolMap);

			DisassemblerSourceMap map = new DisassemblerSourceMap(machineCode.length);
			List sjasmLines = result.getLines();
			// Listing lines and parsed lines are paired by index, up to the shorter list.
			int linesLength = Math.min(list.size(), sjasmLines.size());
			int i = 0;

			for(i = 0; i < linesLength; i++) {
				SourceLine line = list.get(i);

				map.addMapping((Z80SourceLine) sjasmLines.get(i), line);
			}

			sourceMap = map;
		} else if(file.getName().toLowerCase().endsWith(".map")) {	// SDCC
			final Pattern DECIMAL_NUMERIC = Pattern.compile("#(\\d+)");
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				final Pattern LDHL_PATTERN = Pattern.compile("ldhl\\s+sp,\\s*(.*)|lda\\s+HL,\\s*(\\d+)\\(SP\\)");

				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					// SDCC GB syntax: #0x becomes $, and both ldhl forms become "ld hl, sp+n".
					// Then "#123" becomes plain decimal 123.
					return super.assemble(DECIMAL_NUMERIC.matcher(LDHL_PATTERN.matcher(line.replace("#0x", "$")).replaceAll("ld hl, sp+$1$2")).replaceAll("$1"));
				}
			} : new Z80Assembler(evaluator) {
				final Pattern IXIY_PATTERN = Pattern.compile("(-?\\d+) \\((ix|iy)\\)");

				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					// SDCC index syntax "5 (ix)" becomes "(ix+5)".
					return super.assemble(IXIY_PATTERN.matcher(line.replace("#0x", "$")).replaceAll("\\($2+$1\\)"));
				}
			};
			List<File> files = loadSDCCMapLinkedFiles(file);
			File rootDir = null;

			for(File f : files) {
				String filename;

				// Relative paths and paths whose folder exists are used as given. Otherwise a root
				// found for an earlier file is reused when the folder names match.
				if(!f.isAbsolute() || f.getParentFile() == null || f.getParentFile().exists())
					filename = f.getPath();
				else if(rootDir != null && f.getParentFile().getName().equals(rootDir.getName())) {
					filename = new File(rootDir, f.getName()).getPath();
				} else {
					rootDir = null;

					// Walks up from the map file's folder. At each level it tries ever longer
					// tails of the file's folder path (first "src", then "proj/src") until one
					// exists there.
					for(File d = file.getParentFile(); d != null; d = d.getParentFile()) {
						File fi = f.getParentFile();
						File relativePath = new File("");

						while(fi != null) {
							relativePath = new File(fi.getName(), relativePath.getPath());
							fi = fi.getParentFile();

							File f_ = new File(d, relativePath.getPath());

							if(f_.exists()) {
								rootDir = f_;
								break;
							}
						}

						if(rootDir != null)
							break;
					}

					if(rootDir != null)
						filename = new File(rootDir, f.getName()).getPath();
					else
						filename = f.getPath();
				}

				int i = filename.lastIndexOf('.');

				if(i >= 0) {
					File asmFile = new File(filename.substring(0, i) + ".asm");

					if(!asmFile.exists())
						asmFile = new File(filename.substring(0, i) + ".s");

					// Relative names are also tried against the map file's folder and up to two
					// levels above it, .asm before .s.
					if(!f.isAbsolute()) {
						if(!asmFile.exists())
							asmFile = new File(file.getParentFile(), filename.substring(0, i) + ".asm");
						if(!asmFile.exists() && file.getParentFile() != null)
							asmFile = new File(file.getParentFile().getParentFile(), filename.substring(0, i) + ".asm");
						if(!asmFile.exists() && file.getParentFile().getParentFile() != null)
							asmFile = new File(file.getParentFile().getParentFile().getParentFile(), filename.substring(0, i) + ".asm");
						if(!asmFile.exists()) {
							if(!asmFile.exists())
								asmFile = new File(file.getParentFile(), filename.substring(0, i) + ".s");
							if(!asmFile.exists() && file.getParentFile() != null)
								asmFile = new File(file.getParentFile().getParentFile(), filename.substring(0, i) + ".s");
							if(!asmFile.exists() && file.getParentFile().getParentFile() != null)
								asmFile = new File(file.getParentFile().getParentFile().getParentFile(), filename.substring(0, i) + ".s");
						}
					}

					if(asmFile.exists()) {
						WLAParser.ParseResult result = WLAParser.readLines(asmFile, assembler, evaluator);

						if(ERROR_STREAM != NIRVANA)
							for(Exception e : result.getExceptions())
								e.printStackTrace(ERROR_STREAM);

						readLines(-1, new ParsingState(list, machineCode, symbolMap, sectionProvider, result, true));
					}
				}
			}

			// The C-comment source map is only a fallback when no assembler source produced a map.
			if(sourceMap == null)
				sourceMap = createCSourceMap(file.getParentFile(), list);
		} else {
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					return super.assemble(line.replace('[', '(').replace(']', ')'));
				}
			} : new Z80Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					return super.assemble(line.replace('[', '(').replace(']', ')').replace("$-", "-"));
				}
			};
			Z80ParseResult result = instance instanceof LR35902Disassembler ? GBParserMultiplexer.readLines(file, assembler, evaluator) : WLAParser.readLines(file, assembler, evaluator);

			if(ERROR_STREAM != NIRVANA)
				for(Exception e : result.getExceptions())
					e.printStackTrace(ERROR_STREAM);

			ParsingState state = new ParsingState(list, machineCode, symbolMap, sectionProvider, result, false);

			readLines(-1, state);

			// Empty, free and superfree sections are placed in this order. An
			// IllegalStateException silently skips the rest.
			try {
				state.mapEmptySections();
				state.mapFreeSections();
				state.mapSuperFreeSections();
			} catch(IllegalStateException e) {
				// ignored
			}

			// The source map is built before repts are resolved and symbols are moved to their
			// banked addresses.
			sourceMap = state.createSourceMap();
			state.resolveUndeterminedRepts();
			adjustSymbols(addressSymbolMap, result.getROMBankMap(), result.getMemoryMap());
		}

		// This runs for every format so tables are re-scanned against the final code marks.
		removeCodeFromDataSeen();
		instance.analyzeTables(machineCode, defaultRamRomMap);

		return list;
	}

	private static void adjustSymbols(Map<List<Symbols.Symbol>> addressSymbolMap, ROMBankMap romBankMap, MemoryMap memoryMap) {
		// Without a ROM bank map, symbol addresses are left untouched. A missing memory map falls
		// back to NoMemoryMap.
		if(romBankMap == null)
			return;

		if(memoryMap == null)
			memoryMap = new NoMemoryMap();

		for(int address : addressSymbolMap.keySet()) {
			List<Symbols.Symbol> list = addressSymbolMap.get(address);
			// Only the first symbol of each list decides where the whole list is moved.
			Symbols.Symbol sym = list.get(0);

			if(instance.isROMaddress(sym.getAddress(), false)) {
				try {
					int slot = memoryMap.findSlotForAddress(sym.getAddress());
					int mapAddress = romBankMap.resolveAddress(sym.getBank(), memoryMap.resolveAddress(slot, sym.getAddress()));

					if(mapAddress != address) {
						addressSymbolMap.remove(address);
						addressSymbolMap.put(mapAddress, list);
					}
				} catch(ArrayIndexOutOfBoundsException e) {
					// ignored
				}
			}
		}
	}

	private static void adjustMsxDiskSymbol(String symbolName, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbolMap, java.util.Map<String, List<Symbols.Symbol>> symbolsByName) {
		if(ramRomMap == null)
			return;

		try {
			List<Symbols.Symbol> list = symbolsByName.get(symbolName);

			if(list != null) {
				Symbols.Symbol sym = list.get(0);
				int romAddress = ramRomMap.toRomAddress(instance.mapRAMaddress(sym.getAddress()));

				// MIN_VALUE means the RAM address has no ROM counterpart. In that case, or when
				// the address is unchanged, the symbol stays as it is.
				if(romAddress != Integer.MIN_VALUE && romAddress != sym.getAddress()) {
					// The copy takes bank -1 and replaces the first symbol in both the by-name
					// list and the by-address list.
					Symbols.Symbol newSym = new Symbols.Symbol(-1, romAddress, sym.getLabel(), sym.getComment());

					list.set(0, newSym);

					// Address-map keys for ROM symbols combine the bank with the low 14 bits. For
					// example, bank 3 and 0x4123 give 0xC000 | 0x0123 = 0xC123. Any other address
					// is its own key.
					List<Symbols.Symbol> symbols = symbolMap.get(instance.isROMaddress(sym.getAddress(), false) ? (sym.getBank() * 16384) | (sym.getAddress() & 0x3FFF) : sym.getAddress());

					symbols.set(symbols.indexOf(sym), newSym);
				}
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			// ignored
		}
	}
}
