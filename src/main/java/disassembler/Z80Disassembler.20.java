package disassembler;
import assembler.SourceMap;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import java.io.File;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Wrapper to disassemble Z80 instructions
 * Makes use of sources of Z80 instructions and
 * maintains addresses of instructions visited
 */
public class Z80Disassembler {
	/** Default ROMRAM map */
	static final RamRomMap	defaultRamRomMap;

	protected static Z80Disassembler	instance;

	private static int[]			indexMinValues;
	private static BitSet			memoryJump;
	private static BitSet			memoryTableRead;
	private static BitSet			memoryTableReadRead;
	private static BitSet			entriesOfTablePointToTablesOfPointerTables;
	private static HashMap<IntHashSet>	entriesOfTablePointToTablesOfTablesOfPointerTables;
	private static BitSet			entriesOfTablePointToTablesOfJumpTables;
	private static HashMap<List<Value>>	memoryPointers;
	private static HashMap<State>		memoryPointerStates;
	private static HashMap<Table>		memoryTables;
	private static HashMap<MemoryJump>	memoryJumps;
	private static HashMap<RamCodeWrite>	ramCodeWrites;
	private static TreeSet<Table>		jumpTables;

	private static int[] slots;

	/** Stores potential RAM code addresses */
	protected static HashIntBiMap ramCode;

	/** Dummy cartridge for monitoring writes to cartridge registers */
	private static Cartridge dummyCartridge;

	/** Stores locations that RAM code is written */
	static final class RamCodeWrite {
		private final int address;
		private final int romAddress;
		private final int fromAddress;
		private final State state;

		public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
			this.address = address;
			this.romAddress = romAddress;
			this.fromAddress = fromAddress;
			this.state = unmodifiableState(state);
		}

		public int getAddress() {
			return address;
		}

		public int getRomAddress() {
			return romAddress;
		}

		public int getFromAddress() {
			return fromAddress;
		}

		public State getState() {
			return state;
		}
	}

	/**
	 * Replays one symbolic byte write against the tracked machine state. The dummy cartridge
	 * learns any banking or SRAM change, the RAM and SRAM contents are recorded, and the write is
	 * checked for patterns of RAM code and jump tables. Addresses outside 0 to 0xFFFF throw, and
	 * port addresses are ignored.
	 */
	private static final void WRITE_BYTE(int[] memory, RamRomMap ramRomMap, int address, Value value, State state) {
		if (address < 0 || address >= 0x10000) {
			throw new ArrayIndexOutOfBoundsException(address);
		}

		if (instance.isPortAddress(address)) {
			// writes to ports do not have any effect
			return;
		}

		// The dummy cartridge is loaded with the lower bound of each bank range, so the
		// comparisons below are made against the state's minimums.
		dummyCartridge.setBank0(state.getBank0().getMin());
		dummyCartridge.setBank1(state.getBank1().getMin());
		dummyCartridge.setBank2(state.getBank2().getMin());
		dummyCartridge.setBank3(state.getBank3().getMin());
		dummyCartridge.setSRAMenabled(state.isSRAMenabled());
		dummyCartridge.setSRAMbank(state.getSRAMbank().getMin());
		int val = value.getMin();
		// A zero value whose source is a single RAM address is replaced by the value tracked at
		// that address, when that value is unique and nonzero.
		if (val == 0 && value.getSource() != null && value.getSource().isUnique() && value.getSource().isRamAddress()) {
			Value v = state.getRAMvalue(value.getSource().getMin());
			if (v.isUnique() && val != v.getMin()) {
				val = v.getMin();
			}
		}
		dummyCartridge.processWrite(address, val, 0);

		if (dummyCartridge instanceof SMSCartridge && ((SMSCartridge)dummyCartridge).isDBMapper()) {
			throw new UnsupportedOperationException("DB Mapper is unsupported");
		}

		// At most one register change is recorded per write, checked in the order SRAM bank, bank
		// 3, bank 2, bank 1, bank 0. A new Value replaces a range only when the cartridge's bank
		// falls outside the state's min..max; a bank inside the range keeps the existing range.
		if (state.getSRAMbank().getMin() != dummyCartridge.getSRAMbank()) {
			if (dummyCartridge.getSRAMbank() < state.getSRAMbank().getMin()
					|| dummyCartridge.getSRAMbank() > state.getSRAMbank().getMax()) {
				state.setSRAMbank(new Value(dummyCartridge.getSRAMbank(), value.getSource()));
			}
		} else {
			if (state.getBank3().getMin() != dummyCartridge.getBank3()) {
				if (dummyCartridge.getBank3() < state.getBank3().getMin()
						|| dummyCartridge.getBank3() > state.getBank3().getMax()) {
					state.setBank3(new Value(dummyCartridge.getBank3(), value.getSource()));
					// Records which slot a bank was last paged into. Bank 0 and banks at or beyond
					// slots.length are never recorded.
					if (state.getBank3().getMin() > 0 && state.getBank3().getMin() < slots.length) {
						slots[state.getBank3().getMin()] = 3;
					}
				}
			} else {
				if (state.getBank2().getMin() != dummyCartridge.getBank2()) {
					if (dummyCartridge.getBank2() < state.getBank2().getMin()
							|| dummyCartridge.getBank2() > state.getBank2().getMax()) {
						state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
						if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) {
							slots[state.getBank2().getMin()] = 2;
						}
					}
				} else {
					if (state.getBank1().getMin() != dummyCartridge.getBank1()) {
						if (dummyCartridge.getBank1() < state.getBank1().getMin()
								|| dummyCartridge.getBank1() > state.getBank1().getMax()) {
							state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
							if (state.getBank1().getMin() > 0 && state.getBank1().getMin() < slots.length) {
								slots[state.getBank1().getMin()] = 1;
							}
						}
					} else {
						if (state.getBank0().getMin() != dummyCartridge.getBank0()) {
							if (dummyCartridge.getBank0() < state.getBank0().getMin()
									|| dummyCartridge.getBank0() > state.getBank0().getMax()) {
								state.setBank0(new Value(dummyCartridge.getBank0(), value.getSource()));
								if (state.getBank0().getMin() > 0 && state.getBank0().getMin() < slots.length) {
									slots[state.getBank0().getMin()] = 0;
								}
							}
						} else {
							// even if the bank numbers haven't changed,
							// the addresses might have been mapped to a different ROM/RAM bank
							if (instance.hasBank3()) {
								// This branch checks only the highest slot the mapper has. The
								// bank 1 case below updates the range but never touches slots.
								if (dummyCartridge.getBank3() < state.getBank3().getMin()
										|| dummyCartridge.getBank3() > state.getBank3().getMax()) {
									state.setBank3(new Value(dummyCartridge.getBank3(), value.getSource()));
									if (state.getBank3().getMin() > 0 && state.getBank3().getMin() < slots.length) {
										slots[state.getBank3().getMin()] = 3;
									}
								}
							} else {
								if (instance.hasBank2()) {
									if (dummyCartridge.getBank2() < state.getBank2().getMin()
											|| dummyCartridge.getBank2() > state.getBank2().getMax()) {
										state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
										if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) {
											slots[state.getBank2().getMin()] = 2;
										}
									}
								} else {
									if (dummyCartridge.getBank1() < state.getBank1().getMin()
											|| dummyCartridge.getBank1() > state.getBank1().getMax()) {
										state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
									}
								}
							}
						}
					}
				}
			}
		}

		// even if nothing changes, it is possible that RAM and ROM addresses
		// have been toggled
		state.setSRAMenabled(dummyCartridge.isSRAMenabled());

		// SRAM is stored before the RAM check, so an SRAM write is kept even when the method
		// returns below.
		if (instance.isSRAMaddress(address, state)) {
			state.setSRAMvalue(address, value);
		}

		if (!instance.isRAMaddress(address)) {
			return;
		}

		state.setRAMvalue(address, value);

		// The mapped address is the key into ramCode and gates the jump table checks. RAM code
		// handling needs the value to come from exactly one ROM address, and skips a unique 0xC3
		// because that case is handled as a JP opcode further down.
		int romAddress = instance.mapRAMaddress(address);

		// possible RAM code?
		if (ramCode.containsKey(romAddress)
				&& value.getSource() != null
				&& value.getSource().isUnique()
				&& value.getSource().isRomAddress()
				&& (!value.isUnique() || value.getMin() != 0xC3)) {
			// read the instruction two bytes before this address
			int initialAddress = romAddress;
			boolean isCode = false;
			// Integer.MIN_VALUE means no instruction is recorded two bytes before this address.
			int instruction = ramCode.get(initialAddress - 2);
			if (instruction != Integer.MIN_VALUE) {
				Z80Instruction inst = getInstruction(instruction);
				if (inst != null && inst.isBranch()) {
					// is branching to a ROM address?
					// possibility of self-modifying code!
					int branchTo = (state.getRAMvalue(initialAddress).getMin() << 8)
							| state.getRAMvalue(initialAddress - 1).getMin();
					// The branch target is little-endian, with the high byte at initialAddress and
					// the low byte one below. For example, 0x34 then 0x12 gives 0x1234.
					if (instance.isROMaddress(branchTo, state)) {
						Address source = value.getSource();
						if (source != null && source.getSource() != null) {
							source = source.getSource();
							// The write is keyed by the source's own source when one exists,
							// otherwise by the current state's address.
							ramCodeWrites.put(source.getMin(), new RamCodeWrite(branchTo, branchTo, source.getMin(), state));
						} else {
							ramCodeWrites.put(state.getAddress(ramRomMap), new RamCodeWrite(branchTo, branchTo, state.getAddress(ramRomMap), state));
						}
					}
				}
			}
			// in case of JP nn
			if (ramCode.containsKey(romAddress - 1) && ramCode.containsKey(romAddress - 2)
					 && state.getRAMvalue(romAddress - 2).isUnique()
					 && state.getRAMvalue(romAddress - 2).getMin() == 0xC3) {
				// The two bytes before this one are RAM code, and the first of them is a unique
				// JP, so this write is the high operand byte. The start moves back to the opcode.
				isCode = true;
				initialAddress -= 2;
			}
			// Only the first byte of a run of RAM code is recorded. A byte whose predecessor is
			// also RAM code is skipped.
			if (!ramCode.containsKey(initialAddress - 1)) {
				// Shifts the start back into the written address space by the difference between
				// address and its mapped form. For example, address 0xE105 mapped to 0xC105 with
				// start 0xC103 gives 0xE103.
				initialAddress = initialAddress + (address - romAddress);
				Address source = state.getRAMvalue(initialAddress).getSource();
				int fromAddress;
				if (source != null && source.getSource() != null) {
					fromAddress = source.getSource().getMin();
				} else {
					fromAddress = state.getAddress(ramRomMap);
				}

				if (isCode) {
					int branchTo = (state.getRAMvalue(initialAddress + 2).getMin() << 8)
							| state.getRAMvalue(initialAddress + 1).getMin();
					if (instance.isRAMaddress(branchTo)) {
						Value v = state.getRAMvalue(instance.mapRAMaddress(branchTo));
						if (v.getSource() != null && v.getSource().isUnique() && v.getSource().isRomAddress()) {
							ramCodeWrites.put(v.getSource().getMin(),
									new RamCodeWrite(initialAddress, v.getSource().getMin(), fromAddress, state));
						}
					}
				}
				// The write itself is always recorded under its ROM source address. A later write
				// from the same source replaces the entry.
				ramCodeWrites.put(value.getSource().getMin(), new RamCodeWrite(initialAddress, value.getSource().getMin(), fromAddress, state));
			}
		}

		if (romAddress > 0) {
			// check possible jump tables
			if (value.getSource() != null && !value.getSource().isRamAddress()) {
				// writing a source address
				if (value.isUnique() && value.getMin() == 0xC3) {
					// writing unique JP xxxx value ...
					// could be start of a jump table
					Address srcAddress = value.getSource();
					// A JP opcode was written, so the two following bytes may already hold its
					// operand. The minimum bytes give newAddress and the maximum bytes give
					// maxAddress.
					Value value2 = state.getRAMvalue(address + 1);
					if (value2.getSource() != null) {
						Value value3 = state.getRAMvalue(address + 2);
						if (value3.getSource() != null) {
							int newAddress = ((value3.getMin() << 8) | (value2.getMin() & 0xFF));
							int maxAddress = ((value3.getMax() << 8) | (value2.getMax() & 0xFF));
							Value newValue = value2.newValue(newAddress, maxAddress);
							if (newValue.isUnique()) {
								// the jump target word follows the JP opcode
								address++;
								// From here on, address is the location of the operand word rather
								// than the opcode.
								Table table = memoryTables.get(address);
								if (table != null && memoryJump.get(address)) {
									// write target must be within ROM
									if (instance.isROMaddress(value2.getSource().getMin(), state)) {
										// The key packs the source ROM address into the upper 16
										// bits and the table address into the lower 16. For
										// example, 0x1234 and 0xC101 give 0x1234C101.
										memoryJumps.put((value2.getSource().getMin() << 16) | (address), new MemoryJump(value2.getSource().getMin(), newAddress, table.state));
									}
								} else {
									if (instance.isROMaddress(newAddress, state)) {
										memoryJump.set(address);
										if (!memoryTables.containsKey(address)) {
											memoryTables.put(address, new Table(newAddress, maxAddress, srcAddress, null, state));
										}
									}
								}

								// Each pointer location keeps a list of distinct targets. A target
								// is read at once only when a state was already stored for that
								// location.
								List<Value> pointers = memoryPointers.get(address);
								if (pointers == null) {
									pointers = new ArrayList<>();
									memoryPointers.put(address, pointers);
								}
								if (!pointers.contains(newValue)) {
									pointers.add(newValue);

									State s = memoryPointerStates.get(address);
									if (s != null) {
										READ_BYTE(memory, ramRomMap, newValue, s);
									}
								}
							}
						}
					}
				}

				// default
				int address2 = address - 1;
				// Treats this write as the high byte of a little-endian word whose low byte sits
				// at address - 1. For example, 0x12 written after 0x34 gives 0x1234.
				Value value2 = state.getRAMvalue(address2);
				Address srcAddress = value2.getSource();
				if (srcAddress == null) {
					// no possible jump table here
					return;
				}
				int newAddress = ((value.getMin() << 8) | (value2.getMin() & 0xFF));
				int maxAddress = ((value.getMax() << 8) | (value2.getMax() & 0xFF));
				Value newValue = value2.newValue(newAddress, maxAddress);
				if (newValue.isUnique()) {
					// if writing xx yy, then use the address of yy
					// as the pointer to the jump table
					// and xxyy as the target pointed to
					// Writes to RAM used as pointers during initialisation could
					// occasionally generate this false
					Table table = memoryTables.get(address2);
					// When the location is already a known jump, the target is checked against the
					// state saved with the table, not the current one.
					if (table != null && memoryJump.get(address2) && instance.isROMaddress(newAddress, table.state)) {
						memoryJumps.put((srcAddress.getMin() << 16) | (address2), new MemoryJump(srcAddress.getMin(), newAddress, table.state));
					} else {
						Value value3 = state.getRAMvalue(address2 - 1);
						// Otherwise, a unique JP opcode just before the word marks a newly found
						// jump.
						if (value3.isUnique() && value3.getMin() == 0xC3 && instance.isROMaddress(newAddress, state)) {
							// found some jump table
							memoryJump.set(address2);
							if (!memoryTables.containsKey(address2)) {
								memoryTables.put(address2, new Table(newAddress, maxAddress, srcAddress, null, state));
							}
						}
					}

					List<Value> pointers = memoryPointers.get(address2);
					if (pointers == null) {
						pointers = new ArrayList<>();
						memoryPointers.put(address2, pointers);
					}
					if (!pointers.contains(newValue)) {
						pointers.add(newValue);

						State s = memoryPointerStates.get(address2);
						if (s != null) {
							READ_BYTE(memory, ramRomMap, newValue, s);
						}
					}
				} else if (srcAddress.isRomAddress() && ((srcAddress.getMultiplier() == 2)
							|| (srcAddress.getMultiplier() == 16) // this is not the best criterion but a table at 16 could be a table consisting of pointers in pairs.
							// could be a table of addresses
							|| (srcAddress.getSource() != null && srcAddress.getSource().getMultiplier() == 2))) { // a table of jump table pointers??
					// read directly from ROM
					List<Value> pointers = memoryPointers.get(address2);
					if (pointers == null) {
						pointers = new ArrayList<>();
						memoryPointers.put(address2, pointers);
					}
					if (!pointers.contains(newValue)) {
						pointers.add(newValue);

						State s = memoryPointerStates.get(address2);
						if (s != null) {
							READ_BYTE(memory, ramRomMap, newValue, s);
						}
					}
					// A non-unique value read from a ROM table is handled as a read of a pointer
					// table. Its source is tagged according to how address2 was previously used.
					if (memoryJump.get(address2)) {
						if (srcAddress.getSource() != null &&
								!srcAddress.getSource().isUnique() &&
								memoryTables.get(address2) != null) {
							entriesOfTablePointToTablesOfJumpTables.set(srcAddress.getSource().getMin());
						}
					}
					if (memoryTableRead.get(address2)) {
						if (srcAddress.getSource() != null && !srcAddress.getSource().isUnique()) {
							entriesOfTablePointToTablesOfPointerTables.set(srcAddress.getSource().getMin());
						}
					}
					if (memoryTableReadRead.get(address2)) {
						if (srcAddress.getSource() != null && !srcAddress.getSource().isUnique()) {
							IntHashSet set = entriesOfTablePointToTablesOfTablesOfPointerTables.get(srcAddress.getSource().getMin());
							if (set == null) {
								set = new IntHashSet();
								entriesOfTablePointToTablesOfTablesOfPointerTables.put(srcAddress.getSource().getMin(), set);
							}
							// Collects the offsets of every entry in the outer table that led
							// here.
							set.add(srcAddress.getOffset());
						}
					}
				}

				// The scan continues only for a ROM source that spans several entries with a
				// stride of at least 2.
				if (!srcAddress.isRomAddress() || srcAddress.isUnique() || srcAddress.getMultiplier() < 2) {
					// unique value or not a table
					return;
				}
				// length starts as the table's first address and is advanced past each valid
				// entry.
				int length = srcAddress.getMin();
				if (length == 0) {
					// likely to be a jump rather than a table
					return;
				}

				// For example, min 0x1000 and max 0x100F give 0x10 bytes, which is 8 word entries.
				// A value of zero or less skips the scan.
				int bytesToRead = Math.min(memory.length - 1, srcAddress.getMax() + 1) - length;
				// may occasionally get bytesToRead <= 0;

				Address src = null;
				if (srcAddress.getSource() != null) {
					src = srcAddress.getSource().getAdditional();
				}
				// Skips 2 bytes for each index value known to be below the counter's minimum.
				if (src != null && src.isRamAddress() && src.isUnique()) {
					// use minimum value of counter to skip leading elements
					length += 2 * indexMinValues[instance.mapRAMaddress(src.getMin())];
				}

				// A table starting on code skips its first word.
				if (isCode(length)) {
					length += 2;
					bytesToRead -= 2;
				}

				// check to make sure the entries point to ROM first
				int oldLength = length;
				int index = 0;
				// The scan stops at the first word that is labelled, points outside ROM, or
				// resolves into the middle of an instruction.
				while ((index < bytesToRead) && !hasLabel(length) && !hasLabel(length + 1)
						&& instance.isROMaddress(READ_WORD(memory, length), state)) {
					int readAddr = RESOLVE_ADDRESS(READ_WORD(memory, length), ramRomMap, state);

					if (!instance.isROMaddress(READ_WORD(memory, length), state)) {
						break;
					}

					if (isSubInstructionByte(readAddr)) {
						break;
					}
					length += 2;
					index += 2;
				}
				if (length > oldLength) {
					if (bytesToRead != (srcAddress.getMax() - srcAddress.getMin())) {
						// only do this if the length is fixed
						// otherwise this will result in getting a shorter than expected length
						if (src != null && src.isRamAddress()) {
							// Only ever raises the minimum index. For example, oldLength 0x1004
							// with min 0x1000 gives 2.
							if (indexMinValues[instance.mapRAMaddress(src.getMin())] < (oldLength - srcAddress.getMin())/2) {
								indexMinValues[instance.mapRAMaddress(src.getMin())] = (oldLength - srcAddress.getMin())/2;
							}
						}
					}

					Table table = memoryTables.get(address2);
					if (table != null) {
						// update addresses to visit
						if (memoryJump.get(address2)) {
							// Entries between oldLength and length become jump targets, using the
							// state stored with the table.
							addTable(jumpTables, oldLength, length, srcAddress, src, table.state);
						}
					} else {
						if (!memoryTables.containsKey(address2)) {
							memoryTables.put(address2, new Table(oldLength, length, srcAddress, src, state));
						}
					}
				}
			}
		}
	}

	protected static final class DisassemblerState {
		/** Memory being disassembled */
		protected final int[]	memory;

		/** Maximum number of addresses to visit */
		protected final int maxAddressesToVisit;

		/** Map which determines ROM/RAM addresses */
		protected final RamRomMap	ramRomMap;

		/** Current position on stack */
		protected int			retAddressStackPos;

		protected Value retAddressValue;

		protected final List<State> conditionalRetStates = new ArrayList<>();

		protected int addressesSinceLastDiscovery;

		private DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit, int addressesSinceLastDiscovery) {
			this.memory = memory;
			// A null map falls back to defaultRamRomMap.
			this.ramRomMap = (ramRomMap != null) ? ramRomMap : defaultRamRomMap;
			this.maxAddressesToVisit = maxAddressesToVisit;
			this.addressesSinceLastDiscovery = addressesSinceLastDiscovery;
		}

		/**
		 * Constructs a fresh DisassemblerState with system default ROM/RAM map
		 *
		 * @param memory The memory to disassemble
		 * @param maxAddressesToVisit Maximum addresses to visit
		 */
		public DisassemblerState(int[] memory, int maxAddressesToVisit) {
			this(memory, null, maxAddressesToVisit);
		}

		/**
		 * Constructs a fresh DisassemblerState with the specified ram/rom map
		 * @param memory The memory to disassemble
		 * @param ramRomMap ROM/RAM map
		 * @param maxAddressesToVisit Maximum addresses to visit
		 */
		public DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit) {
			this(memory, ramRomMap, maxAddressesToVisit, 0);
		}

		/**
		 * Constructs a DisassemblerState using the memory, map, limit and discovery count of DisassemblerState old
		 *
		 * @param old The DisassemblerState from which to copy
		 */
		public DisassemblerState(DisassemblerState old) {
			// The memory array is shared, not copied. The stack position, return value and
			// conditional return states start fresh.
			this(old.memory, old.ramRomMap, old.maxAddressesToVisit, old.addressesSinceLastDiscovery);
		}
	}

	public static class CpuLines {
		/** 2D list of blocks of CPUlines */
		private final List<SourceLine>[]	blocks;
		private final int						numberOfBlocks;

		public CpuLines(int numberOfBlocks) {
			this.numberOfBlocks = numberOfBlocks;
			blocks = new List[numberOfBlocks];
			for (int i = 0; i < blocks.length; i++) {
				blocks[i] = new ArrayList<>();
			}
		}

		public int getNumberOfBlocks() {
			return numberOfBlocks;
		}

		public List<SourceLine> getLines(int block) {
			return blocks[block];
		}

		/**
		 * Walks the blocks in order, subtracting each block's size. An index past the total
		 * returns null, and a negative index throws from List.get.
		 */
		public synchronized SourceLine get(int index) {
			int block;
			for (block = 0; block < blocks.length && index >= blocks[block].size(); block++) {
				index -= blocks[block].size();
			}
			if (block >= blocks.length) {
				return null;
			}
			return blocks[block].get(index);
		}

		/**
		 * Needs at least one block, otherwise blocks[0] throws.
		 */
		public synchronized int size() {
			int count = blocks[0].size();
			for (int i = 1; i < blocks.length; i++) {
				count += blocks[i].size();
			}
			return count;
		}

		public void clear() {
			for (List<SourceLine> block : blocks) {
				block.clear();
			}
		}
	}

	/** Pair of starting and ending addresses of blocks of data */
	static final class DataBlock {
		public final int start;
		public final int length;

		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			// The end is inclusive. Start 0x100 with length 0x10 prints "100 to 10F".
			return Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(start + length - 1).toUpperCase();
		}
	}

	/**
	 * SourceMap implementation for connecting disassembled source lines
	 * and actual addresses of those lines
	 */
	static final class DisassemblerSourceMap implements SourceMap {
		/** Array storing memory line numbers */
		private final int[]		lineMap;
		/** Array storing memory filenames */
		private final File[]	fileMap;

		/**
		 * Constructs a DisassemblerSourceMap with the specified size
		 * @param size Must be enough to store all memory addresses
		 */
		DisassemblerSourceMap(int size) {
			lineMap = new int[size];
			fileMap = new File[size];
		}

		@Override
		public int getLineNumberROM(int address) {
			if (address < 0 || address >= lineMap.length) {
				return -1;
			}
			return lineMap[address];
		}

		@Override
		public File getFileROM(int address) {
			if (address < 0 || address >= fileMap.length) {
				return null;
			}
			return fileMap[address];
		}

		@Override
		public int getAddressROM(File file, int line) {
			for (int address = 0; address < lineMap.length; address++) {
				// Only file names are compared, so files with the same name in different
				// directories match. The lowest matching address wins.
				if (lineMap[address] == line && file.getName().equals(fileMap[address].getName())) {
					return address;
				}
			}
			return -1;
		}

		/**
		 * Adds a mapping between a Z80SourceLine and SourceLine
		 * @param srcLine The source line
		 * @param dstLine The destination (disassembled) line
		 */
		public void addMapping(Z80SourceLine srcLine, SourceLine dstLine) {
			// must be a map between disassembly and ROM
			int dstAddress = dstLine.getAddress();
			if (dstAddress < 0 || dstAddress >= lineMap.length) {
				// silently ignore addresses outside of range
				return;
			}

			int srcLineNumber = srcLine.getLineNumber();
			File srcFile = srcLine.getFile();

			int numBytes = dstLine.getSize();

			// could be more than one byte per line address in the disassembly
			for (int i = 0; i < numBytes; i++) {
				// Every byte of a multi-byte line maps to the same source line.
				lineMap[dstAddress + i] = srcLineNumber;
				fileMap[dstAddress + i] = srcFile;
			}
		}
	}

	/**
	 * SourceMap implementation for connecting disassembled source lines
	 * and actual addresses of those lines, backed by hash maps
	 */
	static final class DisassemblerCSourceMap extends AbstractCSourceMap {
		/** Maps addresses to filenames */
		private final Map<String> filenameMap = new HashMap<>();

		/** Maps addresses to line number */
		private final IntMap lineMap = new HashIntMap();

		/**
		 * Constructs a DisassemblerCSourceMap for the specified file
		 * @param file Input file
		 */
		public DisassemblerCSourceMap(File file) {
			super(file);
		}

		@Override
		public int getLineNumberROM(int address) {
			return lineMap.get(address);
		}

		@Override
		public File getFileROM(int address) {
			return findFile(filenameMap.get(address));
		}

		@Override
		public int getAddressROM(File file, int line) {
			Iterator iterator = filenameMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Iteration follows hash order, so when several addresses match, the one returned
				// is not necessarily the lowest.
				if (lineMap.get(entry.getKey()) == line && file.getName().equals(entry.getValue())) {
					return entry.getKey();
				}
			}
			return -1;
		}

		public void addMapping(int address, String filename, int lineNumber) {
			filenameMap.put(address, filename);
			lineMap.put(address, lineNumber);
		}

		@Override
		public boolean isValid() {
			// The map is valid as soon as any mapping has been added.
			return !filenameMap.isEmpty();
		}
	}

	/**
	 * Tree map using Integers as keys and IntegerTreeMaps as values
	 */
	public static final class IntegerTreeMap extends TreeMap<Integer, IntegerTreeMap> {
		public IntegerTreeMap() {
			super();
		}

		public IntegerTreeMap(IntegerTreeMap m, Comparator<Integer> comparator) {
			super(comparator);
			// Keys are reordered by the new comparator, while the nested maps are shared by
			// reference.
			putAll(m);
		}
	}
}
