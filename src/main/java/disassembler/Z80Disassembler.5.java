package disassembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;

import disassembler.dialects.AssemblerDialect;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import msx.MSXDisk;

import system.DebuggableSystem;
import system.RamRomMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	
	static final RamRomMap defaultRamRomMap;

	private static int MAX_DATA_BLOCK_SIZE;
	private static int DSB_DATA_BLOCK_SIZE;
	private static String FORMAT_CODE_LABEL;
	private static String FORMAT_DATA_LABEL;
	protected static String FORMAT_RAM_LABEL;
	private static String FORMAT_SRAM_LABEL;
	protected static String FORMAT_PORT_LABEL;
	private static boolean CREATE_LINK_FILE;
	private static boolean USE_ANONYMOUS_LABELS;
	private static boolean USE_UPPERCASE_MNEMONICS;
	private static boolean PAD_MNEMONICS;
	
	private static PrintStream ERROR_STREAM;
	
	protected static Z80Disassembler instance;
	protected static HashMap<IntHashSet> dataSeen;
	protected static HashMap<IntHashSet> ramSeen;
	protected static HashMap<IntHashSet> sramSeen;
	protected static HashMap<IntHashSet> portSeen;
	private static HashIntMap ramSizes;
	private static HashIntMap sramSizes;
	private static HashIntMap tableEntrySeen;
	private static BitSet labels;
	protected static byte[] code;
	private static BitSet instructionStart;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	private static int[] slots;
	private static ArrayList<DataBlock> dataBlocks;
	private static int beginningOfDisassembly;
	private static Cartridge dummyCartridge;
	protected static AssemblerDialect dialect;

	protected static String[] singleByteDataBlockLines;
	
	static final class DataBlock {
		public final int start;
		public final int length;
		
		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}
		
		@Override
		public String toString() {
			return new StringBuilder(Integer.toHexString(start).toUpperCase())
			.append(" to ")
			.append(Integer.toHexString(start + length - 1).toUpperCase())
			.toString();
		}
	}

	static void forceSetInstruction(int address, Z80Instruction instruction, int[] memory, RamRomMap ramRomMap) {
		if (getInstruction(address) != null) {
			return;
		}
		if (isCode(address)) {
			// Z80 instructions are at most four bytes long, so the instruction that covers address
			// must start one to four bytes before it.
			for (int i = 1; i <= 4; i++) {
				Z80Instruction other = getInstruction(address - i);
				if (other != null) {
					for (int j = 0; j < other.getSize(); j++) {
						code[address - i + j] = 1;
					}
					undoCode(address - i, ramRomMap);
					break;
				}
			}
		}
		for (int i = 0; i < instruction.getSize(); i++) {
			if (isCode(address + i)) {
				int j = 0;
				// Checks the current byte and up to three before it for an instruction start.
				// Every code byte in the new instruction's range is expected to belong to one
				// found here.
				for (; j < 4; j++, i--) {
					if (getInstruction(address + i) != null) {
						break;
					}
				}
				Z80Instruction other = getInstruction(address + i);
				for (int k = 0; k < other.getSize(); k++) {
					code[address + i + k] = 1;
				}
				undoCode(address + i, ramRomMap);
				// Skips past the instruction just undone; the loop's i++ then lands on the byte
				// after it.
				i += other.getSize() - 1;
			}
		}
		setCode(memory, ramRomMap, address);
	}
	
	private static void forceSetData(int address, int length, RamRomMap ramRomMap) {
		for (int i = 0; i < length; i++) {
			if (isCode(address + i)) {
				int j = 0;
				for (; j < 4; j++, i--) {
					if (getInstruction(address + i) != null) {
						break;
					}
				}
				Z80Instruction other = getInstruction(address + i);
				for (int k = 0; k < other.getSize(); k++) {
					code[address + i + k] = 1;
				}
				undoCode(address + i, ramRomMap);
				i += other.getSize() - 1;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static int resolveUndeterminedRept(ParsingState state, String line, int location) {
		final List<SourceLine> lines = state.lines;
		final List<Z80SourceLine> parsedLines = state.parseResult.getLines();
		final BitSet mapped = state.mapped;
		final List<SourceLine> toAdd = new ArrayList<>();
		int start = lines.size() - 1;
		// Walks back to the nearest zero-size REPT directive. If none is found, start stops at 0
		// and the body is taken from line 1.
		for (; start > 0; start--) {
			SourceLine sourceLine = lines.get(start);
			if (sourceLine.getSize() == 0) {
				String upperLine = sourceLine.toString().trim().toUpperCase();
				if (upperLine.startsWith(".REPT") || upperLine.startsWith(".REPEAT") || upperLine.startsWith("REPT")) {
					break;
				}
			}
		}
		start++;
		int currentLocation = location;
		int previousLocation = -1;
		boolean incorrect = false;
		// Replays the body over memory until a line mismatches or a whole pass adds no bytes.
		// Lines matched before a mismatch in the last pass stay in toAdd and in mapped.
		while (!incorrect && currentLocation != previousLocation) {
			previousLocation = currentLocation;
			for (int j = start; !incorrect && j < lines.size(); j++) {
				Z80Instruction instructionAtLocation = getInstruction(currentLocation);
				Z80Instruction sourceInstruction = lines.get(j).getInstruction();
				if (instructionAtLocation != null && sourceInstruction != null && instructionAtLocation.getOpCode() != sourceInstruction.getOpCode()
						|| (instructionAtLocation != null) ^ (sourceInstruction != null)
						|| sourceInstruction == null && !parsedLines.get(j).startsWith(state.memory, currentLocation)) {
					incorrect = true;
				} else if (lines.get(j).getSize() > 0) {
					// A repetition may not overlap bytes already claimed by other lines.
					if (mapped.get(currentLocation, currentLocation + lines.get(j).getSize()).cardinality() > 0) {
						incorrect = true;
						break;
					}
					if (instructionAtLocation != null) {
						toAdd.add(new SourceLine(currentLocation, lines.get(j).toString(), instructionAtLocation));
					} else {
						toAdd.add(new SourceLine(currentLocation, lines.get(j).getSize(), lines.get(j).toString()));
					}
					mapped.set(currentLocation, currentLocation + lines.get(j).getSize());
					currentLocation += lines.get(j).getSize();
				}
			}
		}
		// The REPT directive and its closing line are kept only as comments. The expansion is
		// stored under the index the closing line gets.
		lines.set(start - 1, new SourceLine(";" + lines.get(start - 1).toString()));
		if (!toAdd.isEmpty()) {
			state.putUndeterminedRept(lines.size(), toAdd);
		}
		lines.add(new SourceLine(";" + line));
		return currentLocation;
	}
	
	public static List<SourceLine> generateLines(int[] memory, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols, Map<String> portLabels, AssemblerDialect dialect, SectionProvider sectionProvider, int maxDataBlockSize, int dataStatementBlockSize,
												 boolean doCreateLinkFile, String codeLabelFormat, String dataLabelFormat, String ramLabelFormat, String sramLabelFormat, String portLabelFormat,
												 boolean doUseAnonymousLabels, boolean doUseUppercaseMnemonics, boolean doPadMnemonics) {
		if (ramRomMap == null) {
			ramRomMap = defaultRamRomMap;
		}
		// The cached single-byte data lines are dialect-specific, so switching dialect drops them.
		if (Z80Disassembler.dialect != null && Z80Disassembler.dialect != dialect) {
			Arrays.fill(singleByteDataBlockLines, null);
		}
		Z80Disassembler.dialect = dialect;
		MAX_DATA_BLOCK_SIZE = maxDataBlockSize;
		CREATE_LINK_FILE = doCreateLinkFile;
		FORMAT_CODE_LABEL = codeLabelFormat;
		FORMAT_DATA_LABEL = dataLabelFormat;
		FORMAT_RAM_LABEL = ramLabelFormat;
		FORMAT_SRAM_LABEL = sramLabelFormat;
		FORMAT_PORT_LABEL = portLabelFormat;
		USE_ANONYMOUS_LABELS = doUseAnonymousLabels && dialect.supportsAnonymousLabels();
		USE_UPPERCASE_MNEMONICS = doUseUppercaseMnemonics;
		PAD_MNEMONICS = doPadMnemonics;
		DSB_DATA_BLOCK_SIZE = dataStatementBlockSize;
		boolean segaBranded = dummyCartridge instanceof SMSCartridge && ((SMSCartridge) dummyCartridge).hasSEGAbranding();
		// Branding counts only if every slot from index 2 maps a bank of at least 2. Slot 1 is
		// then forced to bank 1.
		for (int i = 2; i < slots.length && segaBranded; i++) {
			if (slots[i] < 2) {
				segaBranded = false;
			}
		}
		if (segaBranded && slots.length > 1) {
			slots[1] = 1;
		}

		dataBlocks.clear();
		final ArrayList<SourceLine> sourceLines = new ArrayList<>();
		beginningOfDisassembly = sourceLines.size();
		sourceLines.add(SourceLine.DISASSEMBLY_HEAD_COMMENT);
		dialect.writeHeader(sourceLines, memory, segaBranded);
		dialect.writeRAMdefinitions(sourceLines,symbols, sectionProvider,ramSeen, sramSeen, ramSizes, sramSizes, ramLabelFormat, sramLabelFormat);
		dialect.writePortDefinitions(sourceLines, portLabels, portSeen, portLabelFormat);

		int i = 0;
		int jumpTableStart = 0;
		int nextJumpTableEnd = 0;
		boolean jummpTableIsPointerTable = false;
		State jumpTableState = null;
		Address tableIndexedBy = null;
		BitSet jumpTableStarts = new BitSet();
		HashMap<Table> jump = new HashMap<>();
		for (Table table : jumpTables) {
			jump.put(table.start, table);
			jumpTableStarts.set(table.start);
		}
		for (Table table : pointerTables) {
			jump.put(table.start, table);
			jumpTableStarts.set(table.start);
		}
		int headerPosition;
		if (dummyCartridge instanceof MSXCartridge && !(dummyCartridge instanceof MSXDisk)) {
			headerPosition = ((MSXCartridge) dummyCartridge).getHeaderAddress();
		} else {
			headerPosition = -1;
		}
		// Only the LR35902 subclass has a GB header; -1 disables that branch.
		int gbcHeaderEnd = instance instanceof LR35902Disassembler ? 0x104 : -1;
		BitSet dataSeenPositions = dataSeen.keyBitSet();
		// MSX disks use no ROM symbols, and the RAM set is the same empty set.
		BitSet romSymbols = dummyCartridge instanceof MSXDisk ? new BitSet(0) : Symbols.getRomSymbolKeys(symbols);
		BitSet ramSymbols = dummyCartridge instanceof MSXDisk ? romSymbols : Symbols.getRamSymbolKeys(symbols);
		BitSet tableEntrySeenPositions = tableEntrySeen.keyBitSet();
		if (gbcHeaderEnd >= 0) {
			// Marking 0x104 forces a data block break where the GB header starts.
			dataSeenPositions.set(gbcHeaderEnd);
		}
		int nextInstructionStart = -1;
		int nextJumpTableStart = -1;
		int nextDataSeenPosition = -1;
		int nextRomSymbol = -1;
		int nextTableEntry = -1;
		// With SEGA branding the first bank ends at 0x7FF0, then continues at 0x8000. For example,
		// with a bank size of 0x4000 the starts are 0x7FF0, 0x8000, 0xC000.
		int nextBankStart = Math.min(memory.length, segaBranded ? 0x7FF0 : dummyCartridge.getBankSize());
		if (sectionProvider == null) {
			dialect.writeStartOfBank(sourceLines, 0, slots[0]);
		}
		labels.or(romSymbols);
		while (i < memory.length) {
			if (sectionProvider != null) {
				Section section = sectionProvider.getRomSection(i);
				if (section != null) {
					dialect.writeSection(sourceLines, section);
				}
			}
			if (i >= nextBankStart) {
				if (sectionProvider == null && i == nextBankStart) {
					dialect.writeStartOfBank(sourceLines, getRomBank(i), getSlotAt(i)); // starting new bank
				}
				nextBankStart = Math.min(memory.length, nextBankStart == 0x7FF0 ? 0x8000 : nextBankStart + dummyCartridge.getBankSize());
			}

			if (i == headerPosition) {
				int sizeOfHeader = writeMSXcartridgeHeader(sourceLines, memory, ramRomMap, symbols);
				dataBlocks.add(new DataBlock(i, sizeOfHeader));
				i += sizeOfHeader;
			}
			// Bytes from i up to 0x104 go out as plain data, then the header runs to 0x150. This
			// only applies when the area was not decoded as code.
			if (i <= gbcHeaderEnd && i >= 0x100 && !isCode(i)) {
				if (i < 0x104) {
					writeDataBlock(sourceLines, memory, ramRomMap, i, 0x104, null, 1, null, false, symbols);
					dataBlocks.add(new DataBlock(i, 0x104 - i));
				}
				LR35902Disassembler.writeGBcartridgeHeader(sourceLines, (GBCartridge) dummyCartridge, memory);
				dataBlocks.add(new DataBlock(i, 0x150 - i));
				i = 0x150;
			}
			// Using >= lets a table that begins exactly where the previous one ends be picked up.
			if (i >= nextJumpTableEnd) { // It's important to be >= because we can have consecutive jump tables
				if (i > nextTableEntry) {
					// Masking turns nextSetBit's -1 (no more bits) into Integer.MAX_VALUE, so the
					// Math.min at the block-boundary step ignores an exhausted set.
					nextTableEntry = tableEntrySeenPositions.nextSetBit(i) & Integer.MAX_VALUE;
				}
				 // not a jump table, check if there's a jump tables entry
				if (i == nextTableEntry) {
					writeEntryComment(sourceLines, memory, tableEntrySeen.get(i), i, ramRomMap, symbols);
				}
			}
			if (i >= nextInstructionStart) {
				 // Find next instruction offset only if needed
				nextInstructionStart = instructionStart.nextSetBit(i) & Integer.MAX_VALUE;
			}
			final Z80Instruction instructionAt = i == nextInstructionStart ? getInstruction(i) : null;
			if (instructionAt != null) {
				i = instance.writeInstruction(sourceLines, i, ramRomMap, instructionAt, symbols, romSymbols, ramSymbols, dataSeenPositions, portLabels);
				continue;
			}
			// we don't start a new instruction, but we might stop a data block when the next instruction starts
			int startOfDataBlock = i;
			if (i >= nextRomSymbol) {
				// Find next symbol offset only if needed
				nextRomSymbol = romSymbols.nextSetBit(i + 1) & Integer.MAX_VALUE; // Note: +1, symbol is not start of data block, unless if the data block naturally is after the symbol
			}
			if (i >= nextDataSeenPosition) {
				// Find next data seen offset only if needed
				nextDataSeenPosition = dataSeenPositions.nextSetBit(i + 1) & Integer.MAX_VALUE; // Note: +1, symbol is not start of data block, unless if the data block naturally is after the .data statement
			}
			if (i >= nextJumpTableEnd) {
				if (i > nextJumpTableStart) {
					nextJumpTableStart = jumpTableStarts.nextSetBit(i) & Integer.MAX_VALUE;
				}
				final Table table = i == nextJumpTableStart ? jump.get(i) : null; // It's a jump table, no instruction there
				if (table != null) {
					jumpTableStart = table.start;
					nextJumpTableEnd = table.end;
					jumpTableState = table.state;
					tableIndexedBy = table.indexedBy;
					if (tableIndexedBy != null && !tableIndexedBy.isRamAddress()) {
						 // only RAM addresses are kept as table index
						tableIndexedBy = null;
					}
					jummpTableIsPointerTable = pointerTables.contains(table);
				} else {
					jumpTableState = null;
				}
			}
			// Inside a table, nextJumpTableEnd wins over symbols, data marks and bank starts, so
			// those do not split a table; only an instruction start can end the block earlier.
			// Outside a table nextJumpTableEnd is at most i and drops out.
			i = Math.min(nextInstructionStart, Math.max(nextJumpTableEnd, Math.min(nextJumpTableStart, Math.min(nextRomSymbol, Math.min(nextDataSeenPosition, nextBankStart)))));
			if (startOfDataBlock < i) {
				// Entries are two bytes wide only when the block lies inside the current table.
				writeDataBlock(sourceLines, memory, ramRomMap, startOfDataBlock, i, jumpTableState, (startOfDataBlock >= jumpTableStart && startOfDataBlock < nextJumpTableEnd) ? 2 : 1, tableIndexedBy, jummpTableIsPointerTable, symbols);
				try {
					dataBlocks.add(new DataBlock(startOfDataBlock, i - startOfDataBlock));
				} catch (Exception e) {
					e.printStackTrace(ERROR_STREAM);
				}
			} else {
				// No boundary lies ahead of i, so step one byte to keep the loop advancing.
				i++;
			}
		}
		sourceLines.trimToSize();
		return sourceLines;
	}
	
	@SuppressWarnings("unchecked")
	public static CpuLines generateCpuLines(DebuggableSystem system, CpuLines previousCpuLines, CpuLines referenceCpuLines, int[] positions, long changedPages, List<SourceLine> sourceLines, int[] directives, Map<List<Symbols.Symbol>> symbols, BitSet romSymbols, BitSet ramSymbols, Map<String> portLabels) {
		if (Z80Disassembler.dialect == null) {
			throw new IllegalStateException("dialect must be set");
		}
		final int curPC = system.getPrevPC();
		int[] bytesSinceLabel = null;
		final BitSet emptyBitSet = new BitSet(0);
		StringBuilder sb = null;
		// Each block covers an equal share of the address space. For example, 0x10000 bytes over
		// 64 blocks gives 0x400 per block.
		final int blockSize = system.getMemoryLength() / previousCpuLines.getNumberOfBlocks();
		SourceLine lastSourceLine = null;
		boolean inPC = false;
		for (int i = 0; i < previousCpuLines.getNumberOfBlocks(); i++) {
			final List<SourceLine> lines = (List<SourceLine>) previousCpuLines.getLines(i);
			final List<? extends SourceLine> similarLines = referenceCpuLines.getLines(i);
			// changedPages holds one bit per block. A set bit discards the block's cached lines so
			// they are rebuilt.
			if ((changedPages & 1L << i) != 0L) {
				lines.clear();
			}
			if (lines.isEmpty()) {
				int index = 0;
				for (SourceLine similar : similarLines) {
					if (similar.getAddress() >= 0) {
						// positions maps an address to its index in the reference lines. The index
						// can be stale, so a reused line must also start at position.
						positions[similar.getAddress()] = index;
					}
					index++;
				}
				int end = (i + 1) * blockSize;
				for (int position = i * blockSize; position < end; position++) {
					final int lineIndex = positions[position];
					SourceLine equalLine = lineIndex < similarLines.size() ? similarLines.get(lineIndex) : null;
					if (equalLine != null && position != equalLine.getAddress()) {
						equalLine = null;
					}
					if (system.isROMaddress(position)) {
						final int globalAddress = system.mapAddress(position);
						final SourceLine sourceLine = globalAddress >= 0 && globalAddress < directives.length && directives[globalAddress] < sourceLines.size() ? sourceLines.get(directives[globalAddress]) : SourceLine.EMPTY_LINE;
						// A source line is used only when it starts exactly at this mapped
						// address.
						if (sourceLine.getAddress() == globalAddress) {
							boolean ok = true;
							if (sourceLine.getInstruction() != null) {
								// Separates a run of data from a following instruction with a
								// blank line.
								SourceLine lastLine = lines.isEmpty() ? SourceLine.EMPTY_LINE : lines.get(lines.size() - 1);
								if (lastLine != SourceLine.EMPTY_LINE && lastLine.getInstruction() == null) {
									lines.add(SourceLine.EMPTY_LINE);
								}
								final Z80Instruction instruction = sourceLine.getInstruction();
								if (equalLine != null && instruction.equals(equalLine.getInstruction())) {
									lines.add(equalLine);
								} else {
									lines.add(position == sourceLine.getAddress() ? sourceLine : new SourceLine(position, sourceLine.toString(), instruction));
								}
								if ((instruction.isRet() || instruction.isJump()) && !instruction.isConditional()) {
									lines.add(SourceLine.EMPTY_LINE);
								}
							} else if (inPC || curPC >= position && curPC < position + sourceLine.getSize()) {
								inPC = true;
								if (equalLine != null && equalLine.getInstruction() != null) {
									final Z80Instruction instruction = equalLine.getInstruction();
									lines.add(equalLine);
									position += equalLine.getSize() - 1;
									if (instruction.isRet() || instruction.isJump()) {
										if (!instruction.isConditional()) {
											lines.add(SourceLine.EMPTY_LINE);
											inPC = false;
										}
									}
									continue;
								} else {
									ok = false;
								}
							} else if (equalLine != null && equalLine.toString() == sourceLine.toString()) {
								lines.add(equalLine);
							} else {
								lines.add(position == sourceLine.getAddress() ? sourceLine : new SourceLine(position, sourceLine.getSize(), sourceLine.toString()));
							}
							if (ok) {
								inPC = false;
								position += sourceLine.getSize() - 1;
								// With blockSize 0x100 and end 0x200, a line ending at 0x2FF moves
								// i on by one block, so that block is not rebuilt separately.
								if (position > end) {
									i += (position - end - 1) / blockSize + 1;
									if (i >= previousCpuLines.getNumberOfBlocks()) {
										break;
									}
									end = (i + 1) * blockSize;
								}
								continue;
							}
						}
					}
					Z80Instruction instruction = null;
					// VRAM bytes are decoded only while the PC itself runs in VRAM.
					if (!system.isVRAMaddress(position) || system.isVRAMaddress(curPC)) {
						if (equalLine != null && equalLine.getInstruction() != null && isMatchingInstruction(system, position, equalLine.getInstruction())) {
							instruction = equalLine.getInstruction();
						} else {
							//search for opcode
							if (bytesSinceLabel == null) {
								// Eight bytes are read ahead so the decoder has enough input for
								// any instruction.
								bytesSinceLabel = new int[8];
							}
							for (int j = 0; j < bytesSinceLabel.length; j++) {
								bytesSinceLabel[j] = system.peekByte(position + j);
							}
							instruction = instance.getInstruction(bytesSinceLabel, 0);
						}
					}
					
					// An instruction whose span holds the PC past its first byte is refused. The
					// bytes then come out one at a time until decoding lines up with the PC.
					if (instruction != null && instruction.isValid() && (curPC <= position || curPC >= position + instruction.getSize())) {
						if (equalLine != null && instruction.equals(equalLine.getInstruction())) {
							// Copies labels and directives (negative address, not blank) that
							// precede the reused line.
							for (int j = lineIndex - 1; j >= 0 && similarLines.get(j).getAddress() < 0 && similarLines.get(j) != SourceLine.EMPTY_LINE; j--) {
								lines.add(similarLines.get(j)); // add statements preceding the line
							}
							lines.add(equalLine);
						} else {
							if (system.isRAMaddress(position)) {
								for (Symbols.Symbol symbol : Symbols.findRamSymbols(position, symbols)) {
									if (symbol.getBank() == system.getBank(position)) {
										if (sb == null) {
											sb = new StringBuilder();
										} else {
											sb.setLength(0);
										}
										lines.add(new SourceLine(sb.append(symbol.getLabel()).append(':').toString()));
									}
								}
							}
							// Text is reused only for non-relative instructions, whose rendering
							// does not depend on position.
							if (lastSourceLine != null && !instruction.isRelative() && lastSourceLine.getInstruction().equals(instruction)) {
								lines.add(new SourceLine(position, lastSourceLine.toString(), lastSourceLine.getInstruction()));
							} else {
								if (sb == null) {
									sb = new StringBuilder();
								} else {
									sb.setLength(0);
								}
								lastSourceLine = new SourceLine(position, sb.append('\t').append(injectSymbols(position, instruction, null, defaultRamRomMap, symbols, romSymbols, ramSymbols, emptyBitSet, portLabels)).toString(), instruction);
								lines.add(lastSourceLine);
							}
						}
						if (instruction.isRet() || instruction.isJump()) {
							if (!instruction.isConditional()) {
								lines.add(SourceLine.EMPTY_LINE);
							}
						}
						position += instruction.getSize() - 1;
					} else {
						if (bytesSinceLabel == null) {
							bytesSinceLabel = new int[8];
						}
						bytesSinceLabel[0] = system.peekByte(position);
						final String dataLine = getDataBlockLine(bytesSinceLabel, defaultRamRomMap, 0, 1, 1, null, symbols);
						if (equalLine != null && equalLine.toString() == dataLine) {
							lines.add(equalLine);
						} else {
							lines.add(new SourceLine(position, 1, dataLine));
						}
					}
				}
			}
		}
		return previousCpuLines;
	}
	
	public static boolean isMatchingInstruction(DebuggableSystem system, int position, Z80Instruction instruction) {
		// For single-byte instructions only the opcode is compared.
		if (instruction.getSize() == 1) {
			if (system.peekByte(position) == instruction.getOpCode()) {
				return true;
			}
			return false;
		}
		// Bytes are matched in encoding order: prefix, high opcode byte, then the displacement
		// before the last opcode byte for two-byte opcodes, otherwise after it. The argument
		// follows, low byte first. For example, DD CB 05 46 has prefix DD, high byte CB,
		// displacement 05 and opcode byte 46.
		int prefix = instruction.getPrefix();
		if (prefix > 0 && system.peekByte(position++) != prefix) {
			return false;
		}
		int opCode = instruction.getOpCode();
		if (opCode >= 0x100 && system.peekByte(position++) != (opCode >> 8)) {
			return false;
		}
		if (opCode >= 0x100 && instruction.hasDisplacement() && system.peekByte(position++) != (instruction.getDisplacement() & 255)) {
			return false;
		}
		if (system.peekByte(position++) != (opCode & 255)) {
			return false;
		}
		if (opCode < 0x100 && instruction.hasDisplacement() && system.peekByte(position++) != (instruction.getDisplacement() & 255)) {
			return false;
		}
		if (instruction.hasArg()) {
			if (system.peekByte(position++) != (instruction.getArg() & 255)) {
				return false;
			}
			if (instruction.getArgSize() > 1 && system.peekByte(position++) != (instruction.getArg() >> 8)) {
				return false;
			}
		}
		return true;
	}

	public static AssemblerDialect getDialect() {
		return dialect;
	}
	
}
