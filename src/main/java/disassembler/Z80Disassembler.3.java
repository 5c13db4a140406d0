package disassembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.sjasm.SjasmParser;

import components.cartridge.Cartridge;

import filesystem.FAT;
import filesystem.MemoryFAT;
import java.io.IOException;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.ConcurrentModificationException;
import java.util.List;

import msx.MSXDisk;
import system.RamRomMap;
import util.map.Map;

public class Z80Disassembler {
	static final RamRomMap defaultRamRomMap;

	private static PrintStream ERROR_STREAM;

	protected static boolean msx_2;

	private static Cartridge dummyCartridge;

	protected static Z80Disassembler instance;

	private static BitSet labels;

	private static void readSjasmLines(final List<SourceLine> lines, final int[] memory,
			final BitSet written, final SjasmParser.ParseResult parseResult,
			final java.util.Map<String, List<Symbols.Symbol>> namedSymbols, final Map<List<Symbols.Symbol>> symbols) {
		// A one-element array because the anonymous RamRomMap below must see later changes, and
		// captured locals must be effectively final.
		int[] pointerOffset = new int[1];
		// Starts at 0x100, the load address that toRomAddress subtracts.
		int end = 0x100;
		RamRomMap ramRomMap = null;
		boolean prevWasOrg = false;
		String labelName = null;
		final BitSet labels = new BitSet();
		final List parsed = parseResult.getLines();
		for (int parsedIndex = 0; parsedIndex < parsed.size(); parsedIndex++) {
			final Z80SourceLine line = (Z80SourceLine) parsed.get(parsedIndex);
			int indexColon, shift;
			if (line.getSize() >= 0) {
				String content = line.toString();
				// strip leading "label:" prefixes, remembering the last label seen
				do {
					// Masking turns -1 (no quote) into 0x7FFFFFFF, so a colon counts as ending a
					// label only when it comes before any quote; colons inside string literals are
					// ignored.
					indexColon = content.indexOf('"') & Integer.MAX_VALUE;
					if (indexColon > content.indexOf(':')) {
						indexColon = content.indexOf(':');
					} else {
						indexColon = -1;
					}
					String label =
							indexColon > 0 && Character.isJavaIdentifierPart(content.charAt(indexColon - 1))
							? content.substring(0, indexColon)
							: "";
					if (label.isEmpty()) {
						break;
					}
					shift = Math.max(indexColon, label.length());
					labelName = label;
					while (shift < content.length() && ": \t".indexOf(content.charAt(shift)) >= 0) {
						++shift;
					}
					content = content.substring(shift);
				} while (content.indexOf(':') > 0 && Character.isJavaIdentifierPart(content.charAt(content.indexOf(':') - 1)));
				content = content.trim().toLowerCase();
				// The offset is adjusted at the next line that emits bytes, since the org line
				// itself has no size.
				if (content.startsWith("org")) {
					prevWasOrg = true;
				}
				if (line.getSize() > 0) {
					int address = line.getAddress();
					if (msx_2 && dummyCartridge instanceof MSXDisk) {
						if (ramRomMap == null) {
							final FAT fat = new MemoryFAT(12, memory);
							try {
								for (final filesystem.File file : fat.listFiles()) {
									if (file.getSize() > 0) {
										if (line.startsWith(memory, file.mapAddress(0))) {
											final Z80SourceLine nextLine = (Z80SourceLine) parsed.get(parsedIndex + 1);
											// Both this line and the next must match at
											// consecutive file offsets, so a file whose first
											// bytes match only by chance is not picked.
											if (nextLine.startsWith(memory, file.mapAddress(line.getSize()))) {
												ramRomMap = new RamRomMap() {
													@Override
													public int toRomAddress(final int ramAddress) {
														try {
															// Only 0x4000-0xBFFF and 0xC100 upward are mapped;
															// anything else yields Integer.MIN_VALUE, which
															// fails the address check below, so the line is
															// emitted as plain text.
															return ramAddress >= 0x4000
																	&& (ramAddress < 0xC000 || ramAddress >= 0xC100)
																			? file.mapAddress(pointerOffset[0]
																					+ Z80Disassembler.instance.mapRAMaddress(ramAddress) - 0x100)
																			: Integer.MIN_VALUE;
														} catch (final IOException e) {
															e.printStackTrace();
														}
														return Integer.MIN_VALUE;
													}

													@Override
													public int toRamAddress(final int romAddress) {
														throw new UnsupportedOperationException();
													}
												};
												break;
											}
										}
									}
								}
							} catch (final IOException e) {
								e.printStackTrace();
							}
						}
						if (ramRomMap == null) {
							// Without a matching file, all output is replaced by this single
							// message.
							lines.clear();
							lines.add(new SourceLine("; Failed to locate corresponding file in dsk image."));
							return;
						}
						if (prevWasOrg) {
							// This keeps file positions continuous across an org: a block ending
							// at 0x300 followed by org 0xC000 adds 0x300 - 0xC000, so 0xC000 is
							// read from where the previous block stopped.
							pointerOffset[0] += end - line.getAddress();
							prevWasOrg = false;
						}
						if (labelName != null) {
							adjustMsxDiskSymbol(labelName, ramRomMap, symbols, namedSymbols);
						}
						address = ramRomMap.toRomAddress(instance.mapRAMaddress(line.getAddress()));
					} else {
						ramRomMap = defaultRamRomMap;
					}
					// Bytes already claimed by an earlier source line are not claimed again.
					if (address >= 0 && !written.get(address)) {
						end = line.getAddress() + line.getSize();
						if (labelName != null) {
							addLabel(address);
						} else {
							removeLabel(address);
						}
						labelName = null;
						Z80Instruction instruction = getInstruction(address);
						final Z80Instruction lineInstruction = line.getInstruction();
						if (lineInstruction != null) {
							if (instruction == null) {
								try {
									forceSetInstruction(address, lineInstruction, memory, ramRomMap);
									instruction = getInstruction(address);
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
							// Mismatched lines are kept as text and their bytes stay unmarked.
							if (instruction == null || !line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(address) + " in "
										+ line + ": " + instruction + " != " + lineInstruction);
								lines.add(new SourceLine(line.toString()));
								continue;
							} else {
								lines.add(new SourceLine(address, line.toString(), instruction));
							}
							written.set(address, address + line.getSize());
							continue;
						} else {
							forceSetData(address, line.getSize(), ramRomMap);
							if (!line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(address) + " in "
										+ line + ": "
										+ (address < memory.length ? Integer.toHexString(memory[address]) : "EOF")
										+ " != " + Integer.toHexString(line.getFirstByte()));
								lines.add(new SourceLine(line.toString()));
								continue;
							} else {
								lines.add(new SourceLine(address, line.getSize(), line.toString()));
							}
							written.set(address, address + line.getSize());
							continue;
						}
					}
				}
			}
			lines.add(new SourceLine(line.toString()));
		}
		for (int address = labels.nextSetBit(0); address >= 0; address = labels.nextSetBit(address + 1)) {
			addLabel(address);
		}
		pointerOffset[0] = 0;
	}


	private static void readLines(int addr, final ParsingState p) {
		final List lines = p.parseResult.getLines();
		final int size = lines.size();
		for (int line = 0; line < size; ++line) {
			addr = readLine(p, (Z80SourceLine) lines.get(line), addr , line);
			// Outside sdcc mode, readLine must add exactly one output line per parsed line.
			if (lines.size() != size || !p.sdcc && (line + 1) != p.lines.size()) {
				throw new ConcurrentModificationException();
			}
		}
		for (int address = p.labels.nextSetBit(0); address >= 0; address = p.labels.nextSetBit(address + 1)) {
			addLabel(address);
		}
	}
}
