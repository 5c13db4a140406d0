package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * All state is static and shared, so every call works on the same tables; setCode is synchronized
 * because it reads and rewrites them.
 */
public class Z80Disassembler {
	static final RamRomMap defaultRamRomMap;
	protected static String FORMAT_RAM_LABEL;
	private static String FORMAT_SRAM_LABEL;
	protected static String FORMAT_PORT_LABEL;
	private static PrintStream ERROR_STREAM;

	/**
	 * Stands in for a table state when a rewritten data line lies in no known jump or pointer
	 * table.
	 */
	private static final State DUMMY_STATE;

	/**
	 * A run of bytes that is written out as data.
	 */
	static final class DataBlock {
		public final int start;
		public final int length;

		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			return new StringBuilder(String.valueOf(Integer.toHexString(start).toUpperCase())).append(" to ")
					.append(Integer.toHexString(start + length - 1).toUpperCase()).toString();
		}
	}

	/**
	 * Marks the given address as code, traces the code reachable from it and
	 * merges the new code into the source lines. Returns whether the source
	 * lines were changed.
	 */
	public static synchronized boolean setCode(List<SourceLine> source, int[] rom, RamRomMap ramRomMap, int address,
			int bank0, int bank1, int bank2, int bank3, int expectedAddress, boolean sramEnabled, int sramBank,
			Map<List<Symbols.Symbol>> symbols, Map<String> portNames, SectionProvider provider) {
		// Without the code markers nothing can be traced, so the call reports no change.
		if (code == null) {
			return false;
		}
		boolean changed = false;
		try {
			State state = new State();
			state.setBank0(new Value(bank0));
			state.setBank1(new Value(bank1));
			state.setBank2(new Value(bank2));
			state.setBank3(new Value(bank3));
			state.setSRAMenabled(sramEnabled);
			state.setSRAMbank(new Value(sramBank));
			getInstance();
			// Bank resolution is applied only when all four banks are known (non-negative);
			// otherwise the address is used as given.
			int resolved = bank0 >= 0 && bank1 >= 0 && bank2 >= 0 && bank3 >= 0
					? RESOLVE_ADDRESS(address, ramRomMap, state, -1) : address;
			// Tracing only starts where no instruction exists yet, and, when expectedAddress is
			// non-negative, only if the resolved address equals it.
			if (!isInstruction(resolved) && (expectedAddress < 0 || resolved == expectedAddress)) {
				if (resolved < code.length && code[resolved] > 0) {
					setData(source, rom, ramRomMap, resolved, symbols);
				}
				if (ramRomMap == null) {
					ramRomMap = defaultRamRomMap;
				}
				int ramCount = ramSeen.size();
				int sramCount = sramSeen.size();
				int portCount = portSeen.size();
				// These snapshots must be taken before tracing; afterwards new code and vanished
				// references are found by comparing against them.
				byte[] previousCode = new byte[code.length];
				System.arraycopy(code, 0, previousCode, 0, code.length);
				HashMap previousSeen = new HashMap<>(seen);
				HashMap previousDataSeen = new HashMap<>(dataSeen);
				IntDeque newCode = new ArrayIntDeque();
				boolean traced = setCode(rom, ramRomMap, address, bank0, bank1, bank2, bank3, sramEnabled, sramBank,
						newCode, true);
				// Runs before the traced check, so code addresses are cleared from dataSeen even
				// when tracing fails.
				removeCodeFromDataSeen();
				if (!traced) {
					return false;
				}
				BitSet romSymbolKeys = Symbols.getRomSymbolKeys(symbols);
				BitSet ramSymbolKeys = Symbols.getRamSymbolKeys(symbols);
				BitSet dataKeys = dataSeen.keyBitSet();
				TreeSet newLabels = new TreeSet<>();
				// New code lines, grouped by the address at which their run of code starts.
				Map codeRuns = new HashMap<>();
				int lastAddress = -1;
				int lastRunStart = -1;
				while (!newCode.isEmpty()) {
					int codeAddress = newCode.removeLast();
					Z80Instruction instruction = getInstruction(codeAddress);
					// Only addresses that were not code before this call produce new lines;
					// already known ones can only contribute labels.
					if (previousCode[codeAddress] <= 0) {
						// Walk back to the start of the contiguous run of new code within the bank.
						int runStart = codeAddress;
						// The mask assumes a power-of-two bank size, so the walk never crosses a
						// bank start; with 0x4000, address 0x4000 masks to 0 and stops.
						while ((runStart & dummyCartridge.getBankSize() - 1) > 0 && isCode(runStart - 1)
								&& previousCode[runStart - 1] == 0) {
							// Reaching the previously handled address reuses its run start instead
							// of walking the same bytes again.
							if (--runStart == lastAddress) {
								runStart = lastRunStart;
							}
						}
						lastAddress = codeAddress;
						lastRunStart = runStart;
						TreeSet run = (TreeSet) codeRuns.get(runStart);
						if (run == null) {
							// Lines are kept in address order; a second line with the same address
							// compares equal and is not added.
							run = new TreeSet<>(new Comparator<SourceLine>() {
								@Override
								public int compare(SourceLine first, SourceLine second) {
									return first.getAddress() - second.getAddress();
								}
							});
							codeRuns.put(runStart, run);
						}
						// A run gets a label at its first instruction, where the byte before is
						// not code.
						if (!isCode(codeAddress - 1)) {
							addLabel(codeAddress);
						}
						String inlineComment = null;
						for (String comment : Symbols.findComment(codeAddress, symbols)) {
							// A comment whose second character is ';' becomes the inline comment;
							// if several match, the last one wins.
							if (comment.length() > 1 && comment.charAt(1) == ';') {
								inlineComment = comment.substring(1);
							}
						}
						// In the RGBDS dialect no line is made for an address following an
						// instruction with opcode 16, unless the run is still empty.
						if (dialect instanceof RgbdsDialect && !run.isEmpty()) {
							Z80Instruction previous = getInstruction(codeAddress - 1);
							if (previous != null && previous.getOpCode() == 16) {
								continue;
							}
						}
						run.add(new SourceLine(codeAddress,
								new StringBuilder("\t")
								.append(injectSymbols(codeAddress, instruction, inlineComment, ramRomMap, symbols,
								romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), instruction));
						continue;
					}
					// The start address was checked above not to be an instruction, so meeting it
					// here as old code points to inconsistent tables.
					if (codeAddress == address) {
						ERROR_STREAM.println(new StringBuilder("Inconsistent state! Code doesn't have a corresponding SourceLine at ")
								.append(Integer.toHexString(codeAddress)).toString());
					}
					if (hasLabel(codeAddress)) {
						newLabels.add(codeAddress);
					}
				}
				changed = !codeRuns.isEmpty();
				// Definitions are only rewritten when the source begins with the head comment, and
				// only if tracing added RAM, SRAM or port references.
				if (source.get(0) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
					if (ramSeen.size() != ramCount || sramSeen.size() != sramCount) {
						dialect.updateRAMdefinitions(source, symbols, provider, ramSeen, sramSeen, ramSizes, sramSizes,
								FORMAT_RAM_LABEL, FORMAT_SRAM_LABEL);
						changed = true;
					}
					if (portSeen.size() != portCount) {
						dialect.updatePortDefinitions(source, portNames, portSeen, FORMAT_PORT_LABEL);
						changed = true;
					}
				}
				// Replace the data blocks that the new code runs overlap.
				for (Map.Entry entry : (Set<Map.Entry>) codeRuns.entrySet()) {
					SourceLine firstLine = (SourceLine) ((TreeSet) entry.getValue()).first();
					for (int blockIndex = 0; blockIndex < dataBlocks.size(); blockIndex++) {
						DataBlock block = dataBlocks.get(blockIndex);
						// The early break relies on dataBlocks being ordered by start.
						if (block.start > firstLine.getAddress()) {
							break;
						}
						// True when the run's first line lies inside this block, start <= address
						// < start + length.
						if (firstLine.getAddress() - block.start < block.length) {
							int blockEnd = block.start + block.length;
							for (int index = findBeginningOfDisassembly(source); index < source.size()
									&& source.get(index).getAddress() <= block.start + block.length; index++) {
								if (source.get(index).getAddress() == block.start) {
									int insertAt = removeDataBlock(source, index, blockIndex);
									// While the run reaches past blockEnd, following lines are
									// consumed: stale instruction lines and unaddressed lines not
									// followed by a label are removed, an adjacent data block is
									// merged, and otherwise the run's last line is dropped.
									while (((SourceLine) ((TreeSet) entry.getValue()).last()).getAddress()
											+ ((SourceLine) ((TreeSet) entry.getValue()).last()).getSize() > blockEnd) {
										while (source.get(insertAt).getInstruction() != null
												&& getInstruction(source.get(insertAt).getAddress()) == null
												|| source.get(insertAt).getAddress() < 0
												&& !hasLabel(source.get(insertAt + 1).getAddress())) {
											SourceLine removed = removeLine(source, insertAt);
											if (removed.getAddress() >= 0) {
												blockEnd = removed.getAddress() + removed.getSize();
											}
										}
										if (((SourceLine) ((TreeSet) entry.getValue()).last()).getAddress()
												+ ((SourceLine) ((TreeSet) entry.getValue()).last()).getSize() > blockEnd) {
											if (dataBlocks.get(blockIndex).start == blockEnd) {
												blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
												insertAt = removeDataBlock(source, insertAt, blockIndex);
												continue;
											}
											SourceLine polled = (SourceLine) ((TreeSet) entry.getValue()).pollLast();
											if (!polled.getInstruction().equals(getInstruction(polled.getAddress()))) {
												ERROR_STREAM.println("Conflicting instructions.");
											}
										}
									}
									// Rewrite what lies between the block start and the new code.
									int position = block.start;
									while (firstLine.getAddress() > position) {
										Z80Instruction instruction = getInstruction(position);
										for (; instruction != null && position < firstLine.getAddress(); position += instruction.getSize(), instruction = getInstruction(position)) {
											if (position + instruction.getSize() > firstLine.getAddress()) {
												if (dataBlocks.get(blockIndex).start >= position + instruction.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ")
															.append(Integer.toHexString(position)).toString());
													position = firstLine.getAddress();
													break;
												}
												int blockCount = dataBlocks.size();
												blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
												insertAt = removeDataBlock(source, insertAt, blockIndex);
												// Removing or splitting blocks shifts indexes, so
												// blockIndex is moved by the change in list size to
												// stay on the same block.
												blockIndex += dataBlocks.size() - blockCount;
											}
											String inlineComment = null;
											for (String comment : Symbols.findComment(position, symbols)) {
												if (comment.length() <= 1) {
													addLine(source, insertAt++, SourceLine.EMPTY_LINE);
													continue;
												}
												if (comment.charAt(1) != ';') {
													addLine(source, insertAt++, new SourceLine(comment));
													continue;
												}
												inlineComment = comment.substring(1);
											}
											if (hasLabel(position)) {
												// This opcode test also appears at the other places
												// where an empty line follows an instruction; the
												// checks must stay in agreement.
												if (insertAt > 0 && source.get(insertAt - 1) != null
														&& source.get(insertAt - 1).getInstruction() != null
														&& (source.get(insertAt - 1).getInstruction().getOpCode()
														== 24 || source.get(insertAt - 1).getInstruction()
														.getOpCode() == 195 || source.get(insertAt - 1)
														.getInstruction().getOpCode() == 201 || source.get(insertAt
														- 1).getInstruction().getOpCode() == 233
														|| (source.get(insertAt - 1).getInstruction().getOpCode()
														& 0xedc7) == 60741)) {
													addLine(source, insertAt++, SourceLine.EMPTY_LINE);
												}
												int lineCount = source.size();
												writeCodeLabels(source, insertAt, position, symbols);
												insertAt += source.size() - lineCount;
											}
											addLine(source, insertAt++,
													new SourceLine(position,
													new StringBuilder("\t")
													.append(injectSymbols(position, instruction, inlineComment, ramRomMap, symbols,
													romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), instruction));
											if (instruction.getOpCode() == 24 || instruction.getOpCode() == 195
													|| instruction.getOpCode() == 201 || instruction.getOpCode() == 233
													|| (instruction.getOpCode() & 0xedc7) == 60741) {
												addLine(source, insertAt++, SourceLine.EMPTY_LINE);
											}
										}
										if (firstLine.getAddress() > position) {
											int dataStart = position;
											position = firstLine.getAddress();
											int blockCount = dataBlocks.size();
											insertAt = addDataBlock(source, rom, ramRomMap, dataStart, position, insertAt,
													blockIndex, symbols);
											blockIndex += dataBlocks.size() - blockCount;
										}
									}
									// When the line before the run is data or ends with one of the
									// listed opcodes, a blank line is added and the run's first
									// address gets a label.
									Z80Instruction instruction = source.get(insertAt - 1).getInstruction();
									if (source.get(insertAt - 1) != SourceLine.EMPTY_LINE && (instruction == null
											|| instruction.getOpCode() == 24 || instruction.getOpCode() == 195
											|| instruction.getOpCode() == 201 || instruction.getOpCode() == 233
											|| (instruction.getOpCode() & 0xedc7) == 60741)) {
										addLine(source, insertAt++, SourceLine.EMPTY_LINE);
										addLabel(firstLine.getAddress());
									}
									// Insert the new code run itself.
									List newLines = new ArrayList<>();
									while (!((TreeSet) entry.getValue()).isEmpty()) {
										SourceLine polled = (SourceLine) ((TreeSet) entry.getValue()).pollFirst();
										if (hasLabel(polled.getAddress())) {
											writeCodeLabels(newLines, polled.getAddress(), symbols);
										}
										for (String comment : Symbols.findComment(position, symbols)) {
											if (comment.length() <= 1) {
												newLines.add(SourceLine.EMPTY_LINE);
												continue;
											}
											if (comment.charAt(1) != ';') {
												newLines.add(new SourceLine(comment));
											}
										}
										newLines.add(polled);
										Z80Instruction lineInstruction = polled.getInstruction();
										if (lineInstruction.getOpCode() == 24 || lineInstruction.getOpCode() == 195
												|| lineInstruction.getOpCode() == 201 || lineInstruction.getOpCode() == 233
												|| (lineInstruction.getOpCode() & 0xedc7) == 60741) {
											newLines.add(SourceLine.EMPTY_LINE);
										}
										position = polled.getAddress() + lineInstruction.getSize();
									}
									// Avoids two empty lines in a row where the run meets an
									// existing empty line.
									if (insertAt < source.size()
											&& source.get(insertAt) == SourceLine.EMPTY_LINE
											&& newLines.get(newLines.size() - 1) == SourceLine.EMPTY_LINE) {
										newLines.remove(newLines.size() - 1);
									}
									source.addAll(insertAt, newLines);
									// Rewrite what lies between the new code and the block end.
									int after = insertAt + newLines.size();
									// The part of the block after the run is re-emitted the same
									// way; runs met here have their overlapping data blocks
									// removed first.
									while (blockEnd > position) {
										Z80Instruction lineInstruction = getInstruction(position);
										for (; lineInstruction != null && position < blockEnd; position += lineInstruction.getSize(), lineInstruction = getInstruction(position)) {
											TreeSet run = (TreeSet) codeRuns.get(position);
											if (run != null) {
												int blockCount;
												for (; ((SourceLine) run.first()).getAddress()
														<= dataBlocks.get(blockIndex).start && ((SourceLine) run.last())
														.getAddress() >= dataBlocks.get(blockIndex).start; blockIndex += dataBlocks.size()
														- blockCount + 1) {
													blockCount = dataBlocks.size();
													blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
													after = removeDataBlock(source, after, blockIndex);
												}
											}
											if (position + lineInstruction.getSize() > blockEnd) {
												if (dataBlocks.get(blockIndex).start >= position + lineInstruction.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ")
															.append(Integer.toHexString(position)).toString());
													position = blockEnd;
													break;
												}
												int blockCount = dataBlocks.size();
												blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
												after = removeDataBlock(source, after, blockIndex);
												blockIndex += dataBlocks.size() - blockCount;
											}
											String inlineComment = null;
											for (String comment : Symbols.findComment(position, symbols)) {
												if (comment.length() <= 1) {
													addLine(source, after++, SourceLine.EMPTY_LINE);
													continue;
												}
												if (comment.charAt(1) != ';') {
													addLine(source, after++, new SourceLine(comment));
													continue;
												}
												inlineComment = comment.substring(1);
											}
											if (hasLabel(position)) {
												addLine(source, after++, SourceLine.EMPTY_LINE);
												int lineCount = source.size();
												writeCodeLabels(source, after, position, symbols);
												after += source.size() - lineCount;
											}
											SourceLine codeLine = new SourceLine(position,
													new StringBuilder("\t")
													.append(injectSymbols(position, lineInstruction, inlineComment, ramRomMap, symbols,
													romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), lineInstruction);
											addLine(source, after++, codeLine);
											if (lineInstruction.getOpCode() == 24 || lineInstruction.getOpCode() == 195
													|| lineInstruction.getOpCode() == 201
													|| lineInstruction.getOpCode() == 233
													|| (lineInstruction.getOpCode() & 0xedc7) == 60741) {
												addLine(source, after++, SourceLine.EMPTY_LINE);
											}
										}
										if (blockEnd > position) {
											int dataStart = position;
											position = blockEnd;
											int blockCount = dataBlocks.size();
											after = addDataBlock(source, rom, ramRomMap, dataStart, position, after, blockIndex, symbols);
											blockIndex += dataBlocks.size() - blockCount - 1;
										}
									}
									break;
								}
							}
							break;
						}
					}
				}
				// Newly referenced data gets a label.
				int[] dataSeenKeys = dataSeen.keySet();
				for (int k = 0; k < dataSeenKeys.length; k++) {
					int dataAddress = dataSeenKeys[k];
					if (!previousDataSeen.containsKey(dataAddress)
							&& (!(instance instanceof LR35902Disassembler) || dataAddress < 260 || dataAddress >= 336)) {
						newLabels.add(dataAddress);
						addLabel(dataAddress);
					}
				}
				// Lines that referred to targets which are no longer seen are rewritten.
				TreeSet staleReferences = new TreeSet<>();
				int[] previousSeenKeys = previousSeen.keySet();
				for (int k = 0; k < previousSeenKeys.length; k++) {
					int target = previousSeenKeys[k];
					if (!seen.containsKey(target)) {
						int[] referrers = ((IntHashSet) previousSeen.get(target)).keys();
						for (int r = 0; r < referrers.length; r++) {
							staleReferences.add(referrers[r]);
						}
					}
				}
				int[] previousDataSeenKeys = previousDataSeen.keySet();
				for (int k = 0; k < previousDataSeenKeys.length; k++) {
					int target = previousDataSeenKeys[k];
					if (!dataSeen.containsKey(target)) {
						int[] referrers = ((IntHashSet) previousDataSeen.get(target)).keys();
						for (int r = 0; r < referrers.length; r++) {
							staleReferences.add(referrers[r]);
						}
					}
				}
				Integer pending = null;
				String bytePrefix = dialect.getDataPrefix(1);
				String wordPrefix = dialect.getDataPrefix(2);
				// Source lines and pending addresses are both ascending, so a single pass matches
				// them; the loop ends once no address is left.
				for (int index = findBeginningOfDisassembly(source); index < source.size(); index++) {
					SourceLine line = source.get(index);
					if (pending == null || line.getAddress() > pending.intValue()) {
						if (staleReferences.isEmpty()) {
							break;
						}
						changed = true;
						pending = (Integer) staleReferences.pollFirst();
					}
					Z80Instruction instruction = line.getInstruction();
					if (pending.intValue() >= line.getAddress()
							&& pending.intValue() < line.getAddress() + line.getSize()) {
						if (instruction != null) {
							String inlineComment = null;
							for (String comment : Symbols.findComment(line.getAddress(), symbols)) {
								if (comment.length() <= 1) {
									// The index moves with each inserted line so it stays on the
									// instruction line being replaced.
									addLine(source, index++, SourceLine.EMPTY_LINE);
									continue;
								}
								if (comment.charAt(1) != ';') {
									addLine(source, index++, new SourceLine(comment));
									continue;
								}
								inlineComment = comment.substring(1);
							}
							source.set(index,
									new SourceLine(line.getAddress(),
									new StringBuilder("\t")
									.append(injectSymbols(line.getAddress(), instruction, inlineComment, ramRomMap, symbols,
									romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), instruction));
						} else {
							State tableState = DUMMY_STATE;
							// Only dialect prefixes exactly three characters long can match this
							// prefix.
							String prefix = line.toString().substring(0, 3);
							if (wordPrefix.equals(prefix)) {
								Table table = null;
								// Jump tables are checked before pointer tables; a word line in
								// neither uses DUMMY_STATE.
								for (Table jumpTable : jumpTables) {
									if (line.getAddress() >= jumpTable.start && line.getAddress() < jumpTable.end) {
										table = jumpTable;
										break;
									}
								}
								if (table == null) {
									for (Table pointerTable : pointerTables) {
										if (line.getAddress() >= pointerTable.start && line.getAddress() < pointerTable.end) {
											table = pointerTable;
											break;
										}
									}
								}
								if (table != null) {
									tableState = table.state;
								}
							}
							if (bytePrefix.equals(prefix)) {
								source.set(index,
										new SourceLine(line.getAddress(), line.getSize(),
										getDataBlockLine(rom, ramRomMap, line.getAddress(), line.getAddress() + line.getSize(),
										1, tableState, symbols)));
							} else if (wordPrefix.equals(prefix)) {
								source.set(index,
										new SourceLine(line.getAddress(), line.getSize(),
										getDataBlockLine(rom, ramRomMap, line.getAddress(), line.getAddress() + line.getSize(),
										2, tableState, symbols)));
							}
						}
						pending = null;
					}
				}
				// Write the new labels, splitting data blocks where a label falls inside one.
				Integer pendingLabel = null;
				// A new label inside a data line splits its block: the block is removed and
				// re-added from its start to the label and from the label to its end.
				for (int index = findBeginningOfDisassembly(source); index < source.size(); index++) {
					SourceLine line = source.get(index);
					if (pendingLabel == null || line.getAddress() > pendingLabel.intValue()) {
						if (newLabels.isEmpty()) {
							// Returns as soon as every new label has been placed.
							return changed;
						}
						changed = true;
						pendingLabel = (Integer) newLabels.pollFirst();
					}
					if (pendingLabel.intValue() >= line.getAddress()
							&& pendingLabel.intValue() < line.getAddress() + line.getSize()) {
						if (!isCode(pendingLabel)) {
							for (int blockIndex = 0; blockIndex < dataBlocks.size(); blockIndex++) {
								DataBlock block = dataBlocks.get(blockIndex);
								if (line.getAddress() >= block.start && line.getAddress() < block.start + block.length) {
									int resumeIndex = index;
									// Walks back over unaddressed lines to the line where the
									// block starts.
									for (; source.get(index).getAddress() < 0
											|| source.get(index).getAddress() > block.start; index--) {}
									if (source.get(index).getAddress() == block.start
											&& !isCode(block.start)) {
										int insertAt = removeDataBlock(source, index, blockIndex);
										if (pendingLabel.intValue() != block.start) {
											insertAt = addDataBlock(source, rom, ramRomMap, block.start,
													pendingLabel.intValue(), insertAt, symbols);
										}
										addDataBlock(source, rom, ramRomMap, pendingLabel.intValue(), block.start + block.length,
												insertAt, symbols);
									} else {
										ERROR_STREAM.println(new StringBuilder("Failed to create label for ")
												.append(Integer.toHexString(pendingLabel.intValue())).toString());
									}
									pendingLabel = null;
									// The list changed, so the scan restarts from the saved
									// position; minus one offsets the loop increment.
									index = resumeIndex - 1;
									break;
								}
							}
							continue;
						}
						if (hasLabel(line.getAddress())) {
							// After an instruction line the labels are written before this line;
							// otherwise a preceding line starting with '+' or '-' is updated in
							// place.
							if (source.get(index - 1).getInstruction() != null) {
								int lineCount = source.size();
								writeCodeLabels(source, index, line.getAddress(), symbols);
								index += source.size() - lineCount;
							} else {
								String previous = source.get(index - 1).toString();
								if (!previous.isEmpty()) {
									char first = previous.charAt(0);
									if (first == '+' || first == '-') {
										updateLabel(line.getAddress(), ramRomMap, symbols, romSymbolKeys, ramSymbolKeys, dataKeys,
												portNames, source, index - 1);
									}
								}
							}
						}
					}
				}
				return changed;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return changed;
	}

	/**
	 * seen and dataSeen map a target address to the set of addresses that refer to it.
	 */
	protected static HashMap<IntHashSet>
	seen,
	dataSeen,
	ramSeen,	// RAM addresses that were referenced.
	sramSeen,	// SRAM addresses that were referenced.
	portSeen;	// I/O ports that were referenced.

	// Sizes of the RAM and SRAM definitions.
	private static HashIntMap
	ramSizes,
	sramSizes;
	
	// Per-address markers of what has been disassembled as code.
	protected static byte[] code;
	
	/*
	 * Known jump tables and pointer tables; their state is used when data
	 * lines inside them are rewritten.
	 */
	private static TreeSet<Table>
	jumpTables,
	pointerTables;

	/**
	 * Expected in ascending start order, as the scan in setCode stops at the first block starting
	 * past an address.
	 */
	private static ArrayList<DataBlock> dataBlocks;
	
	// This dummy cartridge is used to determine the bank size.
	private static Cartridge dummyCartridge;

	protected static Z80Disassembler instance;
	
	protected static AssemblerDialect dialect;
}
