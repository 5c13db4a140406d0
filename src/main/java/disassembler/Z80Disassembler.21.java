package disassembler;

import assembler.HexStrings;
import assembler.LR35902Instruction;
import assembler.MemoryMap;
import assembler.NoMemoryMap;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.mastersystem.DefaultROMBankMap;
import assembler.wladx.WLAParser;

import components.cartridge.Cartridge;

import disassembler.dialects.AssemblerDialect;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import system.RamRomMap;
import util.map.HashMap;
import util.map.Map;

/**
 * Supports disassembling both Z80 and LR35902 code.
 */
public class Z80Disassembler {

	/** Relates a jump from one address to another to a ROM state. */
	static final class MemoryJump {
		private final int source;
		private final int address;
		private final State state;

		/**
		 * Constructor.
		 */
		public MemoryJump(int source, int address, State state) {
			this.source = source;
			this.address = address;
			// For a ROM destination in slot 3, 2 or 1 (tested from the highest down), a slot whose
			// bank has minimum 0 is filled from the source address's bank. The state is copied
			// first so the caller's state is not changed. For example, with 0x4000-byte banks,
			// 0x8000 is checked against slot 2.
			if (instance.isROMaddress(address, state)) {
				if (address >= dummyCartridge.getBankSize()*3) {
					if (state.getBank3().getMin() == 0 && getBank3(source).getMin() != 0) {
						// fix missing
						state = new State(state);
						state.setBank3(getBank3(source));
					}
				} else if (address >= dummyCartridge.getBankSize()*2) {
					if (state.getBank2().getMin() == 0 && getBank2(source).getMin() != 0) {
						// fix missing
						state = new State(state);
						state.setBank2(getBank2(source));
					}
				} else if (address >= dummyCartridge.getBankSize()) {
					if (state.getBank1().getMin() == 0 && getBank1(source).getMin() != 0) {
						// fix missing
						state = new State(state);
						state.setBank1(getBank1(source));
					}
				}
				this.state = Z80Disassembler.unmodifiableState(state);
			} else {
				throw new IllegalArgumentException("A memory jump must jump to ROM.");
			}
		}

		/**
		 * Gets the source address of the jump.
		 */
		public int getSource() {
			return source;
		}

		/**
		 * Gets the destination address of the jump.
		 */
		public int getAddress() {
			return address;
		}

		/**
		 * Gets the ROM state at that moment.
		 */
		public State getState() {
			return state;
		}

		@Override
		public String toString() {
			return new StringBuilder(Integer.toHexString(source)).append(" ").
					append(Integer.toHexString(address)).toString();
		}
	}

	/** Contains data relevant to a parsing state for the self-validating disassembler. */
	private static class ParsingState {

		int bank;

		int slot;

		int returnOrg;

		int sectionEnd = Integer.MAX_VALUE;

		int indexPrevParsedLineWithSize;

		String sectionName;

		boolean beginningOfSection;

		boolean sectionDiscarded;

		boolean prevWasMismatched;

		boolean prevWasLabel;

		int addrBeforeChangeByLabel;

		/** Array with the ROM file's contents. */
		final int[] memory;

		/** Symbols. */
		final java.util.Map<String, List<Symbols.Symbol>> symbols;

		/** The disassembly lines. */
		final List<SourceLine> lines;

		/** The source sections. */
		final List<assembler.Section> sections;

		/** Sections grouped by bank -- the value at key -1 is the list for SUPERFREE sections. */
		final Map<List<assembler.Section>> sectionsByBank;

		/** The root/trunk/parent label. */
		String prevLabel;

		/** The stack of child/branch/leaf labels. */
		final LinkedList<String> childLabelStack = new LinkedList<>();

		/** Whether we're inside a DSTRUCT pseudo instruction. */
		boolean withinDstruct;

		/** Rept statements that are not determined yet, in reverse order of their key. */
		final java.util.Map<Integer, List<SourceLine>> undeterminedRepts = new TreeMap<>(Collections.reverseOrder());

		String lastAmbiguousLabel;

		/** The SDCC data area does not contain executable code. */
		boolean sdccDataArea;

		/** The result of parsing the computed source code. */
		final Z80ParseResult parseResult;

		/** Section provider for the disassembly feature, may be <code>null</code>. */
		final SectionProvider sectionProvider;

		/** Whether the source code is SDCC generated. */
		final boolean sdcc;

		/** The ROM bank map for this disassembly. */
		final ROMBankMap romBankMap;

		/** The memory map for this disassembly. */
		final MemoryMap memoryMap;

		/** Whether to insert NOP after a HALT instruction. */
		boolean autoNopAfterHalt;

		final Set<String> sectionMapped = new HashSet<>();

		final BitSet mapped = new BitSet();

		final BitSet labels = new BitSet();

		public ParsingState(List<SourceLine> lines, int[] memory, java.util.Map<String, List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, Z80ParseResult parseResult, boolean sdcc) {
			this.lines = lines;
			this.memory = memory;
			this.symbols = symbols;
			this.sectionProvider = sectionProvider;
			this.sdcc = sdcc;
			this.parseResult = parseResult;

			ROMBankMap romBankMap = parseResult.getROMBankMap();
			// SDCC code without a ROM bank map gets a default one with as many banks as the bank
			// of the ROM's last byte plus one. Other code without a map keeps null, and the
			// mapping methods then return early.
			this.romBankMap = sdcc && romBankMap == null ?
					new DefaultROMBankMap(getRomBank(memory.length-1)+1, dummyCartridge.getBankSize()) : romBankMap;
			MemoryMap memoryMap = parseResult.getMemoryMap();
			this.memoryMap = memoryMap != null ? memoryMap : new NoMemoryMap();
			if (sectionProvider != null) {
				this.sections = new ArrayList<>(sectionProvider.getNumberOfSections());
				// With a section provider, only sections it gives an address for are kept.
				for (assembler.Section section : parseResult.getSections()) {
					if (sectionProvider.getSectionAddress(section.getName().toString()) >= 0) {
						sections.add(section);
					}
				}
			} else {
				this.sections = parseResult.getSections();	
			}
			this.sectionsByBank = groupSectionsByBank(sections);
		}

		private static Map<List<assembler.Section>> groupSectionsByBank(List<assembler.Section> sections) {
			Map<List<assembler.Section>> bankSections = new HashMap<>();
			for (assembler.Section section : sections) {
				// Empty, FORCE and OVERWRITE sections are never grouped; SUPERFREE ones go under
				// key -1.
				if (section.getSize() <= 0 || section.getMode() == assembler.Section.Mode.FORCE || section.getMode() == assembler.Section.Mode.OVERWRITE) {
					continue;
				}
				int bank = section.getMode() == assembler.Section.Mode.SUPERFREE ? -1 : section.getBank();
				List<assembler.Section> bankList = bankSections.get(bank);
				if (bankList == null) {
					bankList = new ArrayList<>();
					bankSections.put(bank, bankList);
				}
				bankList.add(section);
			}
			return bankSections;
		}

		public void setPrevLabel(String prevLabel) {
			// The label must be non-empty. Labels starting with '+' or '-', and labels inside a
			// DSTRUCT, never replace the parent, and a new parent clears the child stack.
			if (!withinDstruct && "+-".indexOf(prevLabel.charAt(0)) < 0) {
				this.prevLabel = prevLabel;
				childLabelStack.clear();
			}
		}

		public String resolveChildLabel(String label) {
			char c = label.charAt(0);
			String branch = label;
			while (!branch.isEmpty() && branch.charAt(0) == c) {
				branch = branch.substring(1);
			}
			// The level is the count of leading repeats of the first character, e.g. "..loop" has
			// level 2. Entries at that level or deeper are popped before the name is joined to the
			// nearest remaining parent.
			int level = label.length() - branch.length();
			while (!childLabelStack.isEmpty() && level <= childLabelStack.size()) {
				childLabelStack.pop();
			}
			if (childLabelStack.isEmpty()) {
				return this.prevLabel + c + branch;
			} else {
				return childLabelStack.peek() + c + branch;
			}
		}

		public void pushChildLabel(String label) {
			if (!withinDstruct) {
				childLabelStack.push(label);
			}
		}

		/**
		 * Builds the source map from the data established during parsing including the disassembly.
		 */
		public SourceMap createSourceMap() {
			DisassemblerSourceMap sourceMap = new DisassemblerSourceMap(memory.length);
			List<SourceLine> sourceLines = lines;
			List<Z80SourceLine> z80SourceLines = parseResult.getLines();
			// Lines are paired by index, up to the shorter of the two lists.
			for (int i = 0, l = Math.min(sourceLines.size(), z80SourceLines.size()); i < l; i++) {
				SourceLine sourceLine = sourceLines.get(i);
				sourceMap.addMapping(z80SourceLines.get(i), sourceLine);
			}
			return sourceMap;
		}

		public void mapEmptySections() {
			// identify empty spaces
			if (romBankMap == null || sectionProvider == null) {
				return;
			}
			int empty = -1;
			boolean mode = true;
			java.util.List<Section>[] emptySectionsPerBank = sectionProvider.getEmptyRomSections();
			// The number of banks is the ROM length divided by the size of bank 0.
			for (int bankNr = 0; bankNr < memory.length / romBankMap.getBankSize(0); bankNr++) {
				java.util.List<Section> emptySections;
				if (bankNr < emptySectionsPerBank.length) {
					emptySections = emptySectionsPerBank[bankNr];
				} else {
					emptySections = null;
				}
				if (emptySections != null) {
					for (Section section : emptySections) {
						int index = romBankMap.resolveAddress(bankNr, section.getOrg());
						int size = section.getSize();
						if (empty < 0) {
							// The fill byte is taken from the last byte of the first empty section
							// examined, and every later empty region must consist of that same
							// byte.
							empty = memory[index+size-1];
						}
						boolean equal = true;
						for (int i = size-1; equal && i >= 0; i--) {
							if (mapped.get(index+i) || memory[index+i] != empty) {
								equal = false;
							}
						}
						if (equal) {
							if (mode) {
								lines.add(SourceLine.EMPTY_LINE);
								lines.add(new SourceLine(";; EMPTY space"));
								mode = false;
							}
							lines.add(new SourceLine(section.toString()));
							lines.add(new SourceLine(index, size, dialect.getDataPrefix(8) + " " + size + "," + HexStrings.PREFIXED_HEX_STRINGS[empty]));
							mapped.set(index, index + size);
						}
					}
				} else if (!mode) {
					int index = romBankMap.getBankAddress(bankNr);
					int size = romBankMap.getBankSize(bankNr);
					boolean equal = true;
					for (int i = size-1; equal && i >= 0; i--) {
						if (mapped.get(index+i) || memory[index+i] != empty) {
							equal = false;
						}
					}
					if (equal) {
						lines.add(new SourceLine("; EMPTY space from " + Integer.toHexString(index).toUpperCase() + " to " +
										Integer.toHexString(index + size - 1).toUpperCase() + " (" + size + " bytes)"));
						lines.add(new SourceLine(index, size, dialect.getDataPrefix(8) + " " + size + "," + HexStrings.PREFIXED_HEX_STRINGS[empty]));
						mapped.set(index, index + size);
					}
				}
			}
		}

		public void mapFreeSections() {
			mapFreeSections(false);
		}

		public void mapSuperFreeSections() {
			mapFreeSections(true);
		}

		private void mapFreeSections(boolean superFree) {
			if (romBankMap == null) {
				return;
			}
			RamRomMap ramRomMap = defaultRamRomMap;
			// Larger sections come first. Ties are broken by smaller line span, then sections with
			// a sized line before those without, then a known first byte before an unknown one,
			// then by first byte, then by the second sized line's first byte. The TreeSet keeps
			// only one of any two sections that compare equal.
			Set<assembler.Section> freeSections = new TreeSet<assembler.Section>(new Comparator<assembler.Section>() {
				@Override
				public int compare(assembler.Section s1, assembler.Section s2) {
					if (s1.getSize() == s2.getSize()) {
						// put lesser overall size up front
						int s1OverallSize = s1.getEnd()-s1.getBegin();
						int s2OverallSize = s2.getEnd()-s2.getBegin();
						if (s1OverallSize != s2OverallSize) {
							return Integer.compare(s1OverallSize, s2OverallSize);
						}
						int s1IndexFirst = indexOfLineWithSize(s1);
						int s2IndexFirst = indexOfLineWithSize(s2);
						if (s1IndexFirst < 0) {
							if (s2IndexFirst < 0) {
								return 0;
							} else {
								return 1;
							}
						} else if (s2IndexFirst < 0) {
							return -1;
						}
						int s1First = parseResult.getLines().get(s1IndexFirst).getFirstByte();
						int s2First = parseResult.getLines().get(s2IndexFirst).getFirstByte();
						if (s1First < 0) {
							if (s2First < 0) {
								return 0;
							} else {
								return 1;
							}
						} else if (s2First < 0) {
							return -1;
						}
						if (s1First != s2First) {
							return Integer.compare(s1First, s2First);
						}
						int s1IndexLast = indexOfLineWithSize(s1, s1IndexFirst+1);
						int s2IndexLast = indexOfLineWithSize(s2, s2IndexFirst+1);
						if (s1IndexLast >= 0 && s2IndexLast >= 0) {
							return Integer.compare(
									parseResult.getLines().get(s1IndexLast).getFirstByte(),
									parseResult.getLines().get(s2IndexLast).getFirstByte());
						}
						return 0;
					}
					return Integer.compare(s2.getSize(), s1.getSize());
				}
			});
			for (assembler.Section section : sections) {
				// The XOR picks SUPERFREE sections only when superFree is set, and all other
				// non-FORCE, non-OVERWRITE sections otherwise.
				if (section.getMode() != assembler.Section.Mode.FORCE && section.getMode() != assembler.Section.Mode.OVERWRITE &&
						!(superFree ^ section.getMode() == assembler.Section.Mode.SUPERFREE) && !sectionMapped.contains(section.getName().toString())) {
					freeSections.add(section);
				}
			}
			List<Z80SourceLine> sourceLines = parseResult.getLines();
			// Disassembly lines and parsed lines are paired by index below, so both lists must
			// have the same length.
			if (lines.size() != sourceLines.size()) {
				throw new IllegalStateException("Cannot map free sections because the number of parsed lines does not match the number of disassembly lines.");
			}
			for (assembler.Section section : freeSections) {
				boolean mode = false;
				int i;
				// Leading size-0 lines are skipped; a label among them is attached to the first
				// placed byte.
				for (i = section.getBegin(); i < section.getEnd() && sourceLines.get(i).getSize() <= 0; i++) {
					if (hasLabel(i)) {
						mode = true;
					}
				}
				// Only sections whose first sized line has no address yet are placed.
				if (i < section.getEnd() && (lines.get(i).getAddress() < 0)) {
					int freeSpace = findSection(section);
					if (freeSpace >= 0 && !mapped.get(freeSpace) &&
							mapped.get(freeSpace, freeSpace+adjustRGBDSsectionSize(section)).cardinality() == 0) {
						while (i < section.getEnd()) {
							Z80SourceLine z80line = sourceLines.get(i);
							if (z80line.getSize() > 0) {
								if (mode) {
									addLabel(freeSpace);
									mode = false;
								}
								SourceLine line = lines.get(i);
								int firstByte = z80line.getFirstByte();
								// A line already holding an address, or a known first byte that
								// differs from memory or lies past its end, means this placement
								// fails.
								if ((firstByte >= 0 && (freeSpace >= memory.length || memory[freeSpace] != firstByte)) || line.getAddress() >= 0) {
									if (freeSpace < memory.length && instance instanceof LR35902Disassembler) {
										// The parsed 0xfa, 0xea or RST line is stored in memory's
										// compact or matching form. The line takes the size
										// decoded at freeSpace rather than the parsed size.
										if ((firstByte == 0xfa && memory[freeSpace] == 0xf0) ||
												(firstByte == 0xea && memory[freeSpace] == 0xe0) ||
												(firstByte == 0xc7 && (memory[freeSpace] & 0xc7) == 0xc7)) {
											// special case for the compact opcodes of the LR35902
											forceSetInstruction(freeSpace, z80line.getInstruction(), memory, ramRomMap);
											Z80Instruction regularInstruction = getInstruction(freeSpace);
											lines.set(i, new SourceLine(freeSpace, line.toString(), regularInstruction));
											mapped.set(freeSpace, freeSpace + regularInstruction.getSize());
											freeSpace += regularInstruction.getSize();
											i++;
											continue;
										} else if (memory[freeSpace] == 0) {
											// a STOP or HALT followed by padding: attach the extra byte to the previous instruction and retry this line
											int fs = freeSpace-1;
											if (fs >= 0 && memory[freeSpace-1] == 0) {
												--fs;
											}
											if (memory[fs] == 0x10 || memory[fs] == 0x76) {
												// attach extra byte
												int lowest = i-1;
												while (lowest >= 0 && (lines.get(lowest).getInstruction() == null ||
														lines.get(lowest).getInstruction().getOpCode() == 0)) {
													lowest--;
												}
												SourceLine sourceLine = lines.get(lowest);
												lines.set(lowest, new SourceLine(sourceLine.getAddress(), sourceLine.getSize()+1,
														sourceLine.toString(), sourceLine.getInstruction()));
												freeSpace += 1;
												continue;
											}
										}
									}
									// revert
									while (--i >= section.getBegin()) {
										line = lines.get(i);
										if (line.getSize() > 0) {
											// not a label
											mapped.clear(line.getAddress(), line.getAddress()+line.getSize());
											lines.set(i, new SourceLine(sourceLines.get(i).toString()));
										}
									}
									break;
								} else if (z80line.getInstruction() != null) {
									forceSetInstruction(freeSpace, z80line.getInstruction(), memory, ramRomMap);
								} else if (isCode(freeSpace)) {
									forceSetData(freeSpace, z80line.getSize(), ramRomMap);
								}
								lines.set(i, new SourceLine(freeSpace, z80line.getSize(), line.toString(), getInstruction(freeSpace)));
								mapped.set(freeSpace, freeSpace + z80line.getSize());
								freeSpace += z80line.getSize();
							} else if (hasLabel(i)) {
								mode = true;
							}
							i++;
						}
						// A section counts as mapped only when every line up to its end was
						// placed.
						if (i >= section.getEnd()) {
							sectionMapped.add(section.getName().toString());
						}
					}
				}
			}
		}

		private boolean hasLabel(int index) {
			String text = lines.get(index).toString();
			CharSequence prefix = WLAParser.parseLabel(text);
			// A line has a label if an identifier character comes right before the colon, or if
			// its label prefix starts with '+' or '-'.
			int label = text.length() > prefix.length() && text.charAt(prefix.length()) == ':' ? prefix.length() : -1;
			if ((label > 0 && Character.isJavaIdentifierPart(text.charAt(label-1))) ||
					(prefix.length() > 0 && "+-".indexOf(prefix.charAt(0)) >= 0)) {
				return true;
			}
			return false;
		}

		public int findSection(assembler.Section section) {
			if (romBankMap == null) {
				return -1;
			}
			if (sectionProvider != null) {
				int addr = sectionProvider.getSectionAddress(section.getName().toString());
				// A provider address past the end of the ROM gives -1.
				return addr < memory.length ? addr : -1;
			}
			int size = adjustRGBDSsectionSize(section);
			if (section.getMode() == assembler.Section.Mode.SUPERFREE) {
				int nrOfBanks = romBankMap.getNumberOfROMBanks();

				int min, prefixSize = 0;
				Z80SourceLine sourceLine = null;
				int index = indexOfLineWithSize(section);
				// This finds the first sized line with a known first byte; the sizes of sized
				// lines before it add up to prefixSize, so matching starts that far into a
				// candidate. With no such line the section cannot be located.
				while (index >= 0 && (sourceLine == null || sourceLine.getFirstByte() < 0)) {
					if (sourceLine != null) {
						prefixSize += sourceLine.getSize();
					}
					sourceLine = parseResult.getLines().get(index);
					index = indexOfLineWithSize(section, index+1);
				}
				if (sourceLine == null) {
					return -1;
				} else if (sourceLine.getFirstByte() < 0) {
					return -1;
				}

				int maxOffset = -1;
				min = prefixSize;
				int superFreePrefix = getLengthOfCommonPrefix(section, -1);
				for (int b = 0; b < nrOfBanks; b++) {
					int m = Math.max(superFreePrefix, getLengthOfCommonPrefix(section, b));
					int offset = romBankMap.getBankAddress(b);
					int max = offset + romBankMap.getBankSize(b);
					// Sections spanning 10 or more lines need a match at least 3 long, and never
					// shorter than the prefix shared with sections in the same bank or in
					// SUPERFREE.
					int minAdj = Math.max(min, section.getEnd()-section.getBegin() < 10 ? m : Math.max(3, m));
					int p = offset;
					int q = 0;
					for (int freeSpace = mapped.nextClearBit(offset); freeSpace+section.getSize() <= max && freeSpace < memory.length; freeSpace = mapped.nextClearBit(freeSpace+1)) {
						// q holds what is left of the current free run; it shrinks by the distance
						// moved since the last candidate p, and is recomputed only once the run is
						// used up.
						q -= (freeSpace - p);
						p = freeSpace;
						if (q <= 0) {
							// nextSetBit returns -1 when nothing after freeSpace is mapped, and
							// masking the negative difference with Integer.MAX_VALUE turns it into
							// a huge run length, so the rest of memory counts as one unbounded
							// free run. For example, freeSpace 0x100 gives -0x101, which becomes
							// 0x7FFFFEFF.
							q = (mapped.nextSetBit(freeSpace) - freeSpace) & Integer.MAX_VALUE;
						}
						if (q < size) {
							// The run is shorter than the section, so the search jumps to its end
							// and the loop's nextClearBit moves on to the next run.
							freeSpace += q-1;
							continue;
						}
						if (sourceLine.startsWith(memory, freeSpace+prefixSize)) {
							// keep the offset with the longest match
							m = getLengthOfMatch(section, freeSpace, minAdj);
							int x = freeSpace, y = maxOffset;
							// Each time a candidate x beats the best length so far, it is compared
							// with the previous best y at the raised minimum. The longer match
							// becomes maxOffset, and min carries over to every later candidate and
							// bank.
							while (m > min) {
								min = m;
								minAdj = min;
								m = getLengthOfMatch(section, y, min);
								if (min >= m) {
									maxOffset = x;
								} else {
									int t = x;
									x = y;
									y = t;
								}
							}
						}
					}
				}
				return maxOffset;
			}
			int min = getLengthOfCommonPrefix(section);
			min = section.getEnd()-section.getBegin() < 10 ? min : Math.max(3, min);
			int maxOffset = -1, m;
			int prefixSize = 0;
			Z80SourceLine sourceLine = null;
			int index = indexOfLineWithSize(section);
			while (index >= 0 && (sourceLine == null || sourceLine.getFirstByte() < 0)) {
				if (sourceLine != null) {
					prefixSize += sourceLine.getSize();
				}
				sourceLine = parseResult.getLines().get(index);
				index = indexOfLineWithSize(section, index+1);
			}
			if (sourceLine == null) {
				return -1;
			} else if (sourceLine.getFirstByte() < 0) {
				return -1;
			}

			int offset = romBankMap.getBankAddress(section.getBank());
			int max = offset + romBankMap.getBankSize(section.getBank());
			int p = offset;
			int q = 0;
			for (int freeSpace = mapped.nextClearBit(offset); freeSpace+section.getSize() <= max && freeSpace < memory.length; freeSpace = mapped.nextClearBit(freeSpace+1)) {
				q -= (freeSpace - p);
				p = freeSpace;
				if (q <= 0) {
					q = (mapped.nextSetBit(freeSpace) - freeSpace) & Integer.MAX_VALUE;
				}
				if (q < size) {
					freeSpace += q-1;
					continue;
				}
				if (sourceLine.startsWith(memory, freeSpace+prefixSize)) {
					// keep the offset with the longest match
					m = getLengthOfMatch(section, freeSpace, min);
					int x = freeSpace, y = maxOffset;
					while (m > min) {
						min = m;
						m = getLengthOfMatch(section, y, min);
						if (min >= m) {
							maxOffset = x;
						} else {
							int t = x;
							x = y;
							y = t;
						}
					}
				}
			}
			return maxOffset;
		}

		private int getLengthOfMatch(assembler.Section section, int address, int minLength) {
			// A negative address means no candidate has been kept yet, so it matches nothing.
			if (address < 0) {
				return 0;
			}
			int length = 0;
			int index = -1;
			// Counting stops once length exceeds minLength, so the result is exact only up to
			// about minLength plus one line; callers use it only to beat a minimum.
			while (length <= minLength && address < memory.length) {
				index = indexOfLineWithSize(section, index+1);
				Z80SourceLine sourceLine = index >= 0 ? parseResult.getLines().get(index) : null;
				if (sourceLine != null && sourceLine.startsWith(memory, address)) {
					if (sourceLine.getInstruction() != null) {
						Z80Instruction instruction = instance.getInstruction(memory, address);
						if (instruction != null && instruction.getSize() != sourceLine.getSize()) {
							// An LR35902 byte-sized encoding (0xf0 or 0xe0) may stand for a parsed
							// 0xfa or 0xea line. The match length still grows, but the address
							// advances by the shorter size found in memory.
							if (instruction instanceof LR35902Instruction && ((instruction.getOpCode() == 0xf0 && sourceLine.getInstruction().getOpCode() == 0xfa) ||
									(instruction.getOpCode() == 0xe0 && sourceLine.getInstruction().getOpCode() == 0xea))) {
								// special case for the compact opcodes of the LR35902
								length += sourceLine.getPrefixLength();
								address += instruction.getSize();
								continue;
							}
							break;
						}
					}
					length += sourceLine.getPrefixLength();
					address += sourceLine.getSize();
				} else {
					break;
				}
			}
			return length;
		}

		private int indexOfLineWithSize(assembler.Section section) {
			return indexOfLineWithSize(section, 0);
		}

		/**
		 * Returns the first line from max(begin, offset) to the section end with a positive size,
		 * or -1.
		 */
		private int indexOfLineWithSize(assembler.Section section, int offset) {
			List<Z80SourceLine> sourceLines = parseResult.getLines();
			for (int i = Math.max(section.getBegin(), offset); i < section.getEnd(); i++) {
				Z80SourceLine sourceLine = sourceLines.get(i);
				if (sourceLine.getSize() > 0) {
					return i;
				}
			}
			return -1;
		}

		private int getLengthOfCommonPrefix(assembler.Section section) {
			// The common prefix is the larger of the one shared with SUPERFREE sections and the
			// one shared with the section's own bank.
			return Math.max(getLengthOfCommonPrefix(section, -1), getLengthOfCommonPrefix(section, section.getBank()));
		}

		/**
		 * Find the length of the largest prefix common to all the sections.
		 * 
		 * @param section the section from which to compute the largest common prefix
		 * @param bank the id of the bank to search; use -1 to search superfree sections
		 */
		private int getLengthOfCommonPrefix(assembler.Section section, int bank) {
			List<assembler.Section> sections = sectionsByBank.get(bank);
			return getLengthOfCommonPrefix(section, sections);
		}

	}

	static final RamRomMap defaultRamRomMap;
	protected static AssemblerDialect dialect;
	protected static Z80Disassembler instance;
	private static Cartridge dummyCartridge;

}
