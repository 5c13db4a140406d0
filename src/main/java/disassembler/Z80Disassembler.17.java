package disassembler;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;

import disassembler.dialects.AssemblerDialect;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;

import msx.MSXDisk;
import system.RamRomMap;

import util.IntIterator;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Supports getting a disassembly for Z80 programs.
 */
public class Z80Disassembler {

	/** Stream for printing error messages */
	private static PrintStream ERROR_STREAM;

	/** Dummy state for disassembling without any state information. */
	private static final State DUMMY_STATE;

	/**
	 * The used instance of the {@code Z80Disassembler}; it should always be of
	 * the same type, so we don't need to instantiate a new one every time.
	 */
	protected static Z80Disassembler instance;

	/**
	 * Collection of addresses mentioned in the code and their referrers.
	 * The keys are the absolute addresses in ROM and RAM.
	 */
	protected static HashMap<IntHashSet> seen;

	/**
	 * Collection of addresses mentioned in the code that seem to refer to data.
	 */
	protected static HashMap<IntHashSet> dataSeen;

	/**
	 * Code markings per memory address; a negative value marks the start of an
	 * instruction.
	 */
	protected static byte[] code;

	/**
	 * Locations set using RAM, where an instruction was placed.
	 */
	private static HashMap<MemoryJump> memoryJumps;

	/**
	 * List of code parts that writes code to RAM.
	 */
	private static HashMap<RamCodeWrite> ramCodeWrites;

	/**
	 * Set of the jump {@link Table}s mentioned in the code.
	 */
	private static TreeSet<Table> jumpTables;

	/**
	 * Set of the pointer {@link Table}s mentioned in the code.
	 */
	private static TreeSet<Table> pointerTables;

	/**
	 * Information about what slots the Bank 0,1,2 and 3 correspond to.
	 */
	private static int[] slots;

	/**
	 * Given data block locations and their lengths in the ROM, e.g. the GB ROM
	 * header (0x0104-0x014F).
	 */
	private static ArrayList<DataBlock> dataBlocks;

	/**
	 * Internal boolean that indicates that a disassembly should be aborted.
	 */
	private static boolean abort;

	/**
	 * Internally stored first line of real disassembly.
	 */
	private static int beginningOfDisassembly;

	/**
	 * Flag for disassembling for MSX 2+
	 */
	protected static boolean msx_2;

	/**
	 * Instance of the dummy cartridge.
	 */
	private static Cartridge dummyCartridge;

	/**
	 * Used dialect of Assembler language.
	 */
	protected static AssemblerDialect dialect;

	/**
	 * Class for storing data blocks area locations, e.g. as used in the GB ROM
	 * header.
	 */
	static final class DataBlock {

		/** Location in the ROM where this datablock starts */
		public final int start;

		/** Length of the datablock */
		public final int length;

		/**
		 * Constructor storing the given location and length.
		 */
		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			// The end is inclusive. For example, start 0x104 with length 0x4C prints "104 to 14F".
			return Integer.toHexString(this.start).toUpperCase()
					+ " to " + Integer.toHexString(this.start + this.length - 1).toUpperCase();
		}

	}

	/**
	 * Sets the given single raw location to be part of machine code, but
	 * assuming all ROMs are paged in.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	static boolean setCode(int[] memory, RamRomMap map, int address) {
		// Bank values of -1 request auto detection of the bank from the raw address.
		return setCode(memory, map, address, -1, -1, -1, -1, false, 0);
	}

	/**
	 * Sets the given single raw location to be part of machine code.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	private static boolean setCode(int[] memory, RamRomMap map, int addresss, int slot) {
		// For Game Boy cartridges, bank 1 defaults to 1 rather than 0.
		int b0 = 0, b1 = (dummyCartridge instanceof GBCartridge)? 1 : 0, b2 = 0, b3 = 0;
		if(slot>=slots.length) {
			return false;
		}
		if(msx_2 && dummyCartridge.getBankSize() == 0x2000) {
			// With 8 KiB banks, the page is taken relative to 0x4000, so page 0 starts there. With
			// 16 KiB banks, page 3 is not assigned.
			int page = getRomBank(addresss - 0x4000);
			if(page == 3) {
				b3 = slot;
			} else if(page == 2) {
				b2 = slot;
			} else if(page == 1) {
				b1 = slot;
			} else if(page == 0) {
				b0 = slot;
			}
		} else {
			int page = addresss/0x4000;
			if(page == 2) {
				b2 = slot;
			} else if(page == 1) {
				b1 = slot;
			} else if(page == 0) {
				b0 = slot;
			}
		}
		return setCode(memory, map, addresss, b0, b1, b2, b3, false, 0);
	}

	/**
	 * Sets the given single raw location to be part of machine code.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	private static boolean setCode(int[] memory, RamRomMap map, int addressss,
				int b0, int b1, int b2, int b3, boolean sramEnabled, int sramBank) {
		// This starts with a fresh stack and skips the table, RAM write and memory jump follow-up
		// passes.
		return setCode(memory, map, addressss, b0, b1, b2, b3, sramEnabled, sramBank, new ArrayIntDeque(), false);
	}

	/**
	 * Sets the given single raw location to be part of machine code.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	private synchronized static boolean setCode(int[] memory, RamRomMap map, int addressss,
			int b0, int b1, int b2, int b3, boolean sramEnabled, int sramBank, IntDeque recursiveStack, boolean checkUndocumentedDataArea) {
		int origAddresss = -1;
		// Any negative bank means the bank and the CPU address are derived from the raw address
		// and the slot layout.
		if(b0<0 || b1<0 || b2<0 || b3<0) {
			// -1 used for auto detection of bank
			origAddresss = addressss;
			b0 = 0;
			b1 = (dummyCartridge instanceof GBCartridge)? 1 : 0;
			b2 = 0;
			b3 = 0;
			int bank = getRomBank(addressss);
			if(bank>=slots.length) {
				return false;
			}
			// In MSX 2 mode, code is never marked on disk images.
			if(msx_2 && dummyCartridge instanceof MSXDisk) {
				// Code is not set in disks in MSX 2 mode
				return false;
			}
			// With 8 KiB banks, slot 0..3 selects the window at 0x4000, 0x6000, 0x8000 or 0xA000.
			// For example, raw 0x12345 in slot 2 becomes 0x8000 | 0x0345 = 0x8345.
			if(msx_2 && dummyCartridge.getBankSize() == 0x2000) {
				if(slots[bank] == 3) {
					b3 = bank;
					addressss = 0xA000 | addressss&0x1FFF;
				} else if(slots[bank] == 2) {
					b2 = bank;
					addressss = 0x8000 | addressss&0x1FFF;
				} else if(slots[bank] == 1) {
					b1 = bank;
					addressss = 0x6000 | addressss&0x1FFF;
				} else if(slots[bank] == 0) {
					b0 = bank;
					addressss = 0x4000 | addressss&0x1FFF;
				}
			} else {
				// With 16 KiB banks, slot 0..2 selects 0x0000, 0x4000 or 0x8000. For example, raw
				// 0x12345 in slot 1 becomes 0x4000 | 0x2345 = 0x6345.
				if(slots[bank] == 2) {
					b2 = bank;
					addressss = 0x8000 | addressss&0x3FFF;
				} else if(slots[bank] == 1) {
					b1 = bank;
					addressss = 0x4000 | addressss&0x3FFF;
				} else if(slots[bank] == 0) {
					b0 = bank;
					addressss &= 0x3FFF;
				}
				if(msx_2) {
					// This shifts by the gap between the first page and the header address, never
					// below zero. For example, first page 1 with header 0 adds 0x4000.
					addressss += Math.max(0, ((MSXCartridge)dummyCartridge).getFirstPage() * 0x4000 - ((MSXCartridge)dummyCartridge).getHeaderAddress());
				}
			}
		}
		// The abort flag is cleared for every new disassembly run.
		abort = false;
		State state = new State();
		state.setBank0(new Value(b0));
		state.setBank1(new Value(b1));
		state.setBank2(new Value(b2));
		state.setBank3(new Value(b3));
		state.setSRAMenabled(sramEnabled);
		state.setSRAMbank(new Value(sramBank));
		Z80Disassembler inst = getInstance();
		int address = RESOLVE_ADDRESS(addressss, map, state);
		// The raw address did not map back to itself under this bank state, so retry it as a plain
		// CPU address. That only makes sense below 0x10000, and it fails if that address also
		// resolves elsewhere.
		if(origAddresss >= 0 && address != origAddresss) {
			if(origAddresss >= 0x10000) {
				return false;
			}
			addressss = origAddresss;
			address = RESOLVE_ADDRESS(addressss, map, state);
			if(address != origAddresss) {
				return false;
			}
		}
		// A negative marking is the start of an earlier instruction; its bytes are cleared so it
		// can be analysed again. A positive marking is the middle of an instruction, so that
		// address is refused.
		if(address<code.length) {
			if(code[address]<0) {
				// Existing code here, reset.
				for(int i=inst.getInstruction(memory, address).getSize()-1; i>=0; --i) {
					code[address+i] = 0;
				}
			} else if(code[address]>0) {
				// Already marked here, do nothing.
				return false;
			}
		}
		// The label state before analysis decides below whether an added label must be kept.
		boolean label = hasLabel(address);
		// These are taken before analysis so that new tables, RAM code writes and memory jumps
		// found by it can be detected afterwards.
		int beforeJumpTableHash = jumpTables.hashCode();
		int beforePointerTableHash = pointerTables.hashCode();
		int beforeRamCodeWrites = ramCodeWrites.size();
		int beforeMemoryJumps = memoryJumps.size();
		// The analysis budget is at least 0x20000 and grows with the memory size. For example, 4
		// MiB of memory gives 0x40000.
		if(!inst.analyze(memory, map, addressss, addressss, -1, new int[] { -1 }, state, recursiveStack, Math.max(0x020000, memory.length/16))) {
			if(recursiveStack.isEmpty()) {
				recursiveStack.push(addressss);
			}
			IntDeque savedStack = new ArrayIntDeque();
			// At most 8 addresses are saved from undoing. Each one also keeps the chain of jumps
			// reaching it, for as long as the destination lists the jumping address as a referrer.
			while(!recursiveStack.isEmpty() && savedStack.size() < 8) {
				// Follow branch chains back from the failing addresses and keep them apart
				int a = recursiveStack.removeLast();
				savedStack.add(a);
				while(getInstruction(a) != null && getInstruction(a).getDestination(a, getSlotAt(a)) >= 0) {
					int destinationAddress = getInstruction(a).getDestination(a, getSlotAt(a));
					IntHashSet destinationReferences = seen.get(destinationAddress);
					if(destinationAddress == a || destinationReferences == null
							|| (!destinationReferences.contains(a))) {
						break;
					}
					a = destinationAddress;
					if(inst.isROMaddress(a, state)) {
						a = RESOLVE_ADDRESS(a, map, state);
					}
					if(recursiveStack.removeLastOccurrence(a)) {
						savedStack.add(a);
					}
				}
			}
			// Everything left on the stack is undone; the saved chains are then put back for the
			// later steps.
			undoCode(recursiveStack, map);
			while(!savedStack.isEmpty()) {
				recursiveStack.push(savedStack.pop());
			}
		}
		// Later steps work from the last address on the stack instead of the requested one.
		if(!recursiveStack.isEmpty()) {
			addressss = recursiveStack.getLast(); // Continue from the last address on the stack
		}
		if(!hasLabel(addressss) && getPrevInstruction(addressss) == null) {
			addLabel(addressss);
		}
		if(checkUndocumentedDataArea) {
			boolean tableInCode = false;
			for(Table table : jumpTables) {
				for(int tableIndex=table.start; tableIndex < table.end && !tableInCode; ++tableIndex) {
					if(isCode(tableIndex)) {
						tableInCode = true;
					}
				}
				if(tableInCode) {
					break;
				}
			}
			boolean pointerTableInCode = false;
			for(Table table : pointerTables) {
				for(int tableIndex=table.start; tableIndex < table.end && !pointerTableInCode; ++tableIndex) {
					if(isCode(tableIndex)) {
						pointerTableInCode = true;
					}
				}
				if(pointerTableInCode) {
					break;
				}
			}
			if(ramCodeWrites.size() != beforeRamCodeWrites) {
				analyzeRamCodeWrites(memory, map, recursiveStack);
			}
			if(memoryJumps.size() != beforeMemoryJumps) {
				analyzeMemoryJumps(memory, map, recursiveStack, Math.max(0x010000, memory.length/32));
			}
			if(tableInCode || jumpTables.hashCode() != beforeJumpTableHash) {
				inst.analyzeJumpTables(memory, map, recursiveStack, Math.max(0x020000, memory.length/16));
			}
			if(pointerTableInCode || pointerTables.hashCode() != beforePointerTableHash) {
				// When Jump Tables are found and we have new Pointer Tables, repeat the Jump Table analysis
				int jumpTableSize = jumpTables.size();
				analyzePointerTables(memory, map);
				// This loop is bounded at 10 rounds. Growth of the pointer tables bumps
				// jumpTableSize so that another jump table pass runs.
				for(int max=0; jumpTables.size() != jumpTableSize && max<10; ++max) {
					jumpTableSize = jumpTables.size();
					int pointerTableSize = pointerTables.size();
					inst.analyzeJumpTables(memory, map, recursiveStack, Math.max(0x020000, memory.length/16));
					if(pointerTables.size() != pointerTableSize) {
						analyzePointerTables(memory, map);
						++jumpTableSize;
					}
				}
			}
		}
		// Stack addresses where no instruction was decoded have the code linked from them undone
		// and are removed from the stack.
		if(!recursiveStack.isEmpty()) {
			IntIterator toConfirm = recursiveStack.intIterator();
			int a = toConfirm.next();
			while(toConfirm.hasNext()) {
				if(getInstruction(a) == null) {
					// There is no instruction found at this stack address. Undo code linked down.
					undoCode(a, map);
					toConfirm.remove();
				}
				a = toConfirm.next();
			}
		}
		// A label is dropped only if it was added here and the previous instruction can fall
		// through, being conditional or neither a jump nor a ret. Otherwise a label is required.
		if(!label && hasLabel(addressss) && getPrevInstruction(addressss) != null
				&& (getPrevInstruction(addressss).isConditional()
					|| (!getPrevInstruction(addressss).isJump() && !getPrevInstruction(addressss).isRet()))) {
			// The previous instruction may flow into this address; the added label is not needed.
			removeLabel(addressss);
		} else if (!hasLabel(addressss) && (getPrevInstruction(addressss) == null
				|| (!getPrevInstruction(addressss).isConditional()
					&& (getPrevInstruction(addressss).isJump() || getPrevInstruction(addressss).isRet())))) {
			// The previous instruction does not flow into this address, so we need a label.
			addLabel(addressss);
		}
		if(getInstruction(addressss) == null) {
			undoCode(recursiveStack, map);
			// The starting instruction could not be disassembled.
			ERROR_STREAM.println("Failed to disassemble from "+Integer.toHexString(addressss));
			return false;
		}
		return true;
	}

	/**
	 * Removes all {@link #dataSeen} addresses that point to code.
	 */
	private static void removeCodeFromDataSeen() {
		BitSet seenKeys = dataSeen.keyBitSet();
		for(int i=seenKeys.nextSetBit(0x00); i>=0; i=seenKeys.nextSetBit(i+1)) {
			if(isCode(i)) {
				dataSeen.remove(i);
			}
		}
		for(Table table : jumpTables) {
			// nextSetBit returns -1 when no key is left; the mask makes that 0x7FFFFFFF, which is
			// never below table.end and so ends the loop. Starting at start+1 keeps the key at the
			// table start itself.
			for(int tableIndex=seenKeys.nextSetBit(table.start+1) & Integer.MAX_VALUE;
					tableIndex < table.end;
					tableIndex=seenKeys.nextSetBit(tableIndex+1) & Integer.MAX_VALUE) {
				dataSeen.remove(tableIndex);
			}
		}
		for(Table table : pointerTables) {
			for(int tableIndex=seenKeys.nextSetBit(table.start+1) & Integer.MAX_VALUE;
					tableIndex < table.end;
					tableIndex=seenKeys.nextSetBit(tableIndex+1) & Integer.MAX_VALUE) {
				dataSeen.remove(tableIndex);
			}
		}
	}

	/**
	 * Updates the disassembly lines at the given address, converting a code
	 * block to data or vice versa.
	 * @return {@code true} if the lines were updated
	 */
	public static boolean updateLines(List<SourceLine> disassemblyLines, int[] memory, RamRomMap map, int address,
			Map<List<Symbols.Symbol>> useAutomaticVariableNames, Map<String> memoryLocationAliases, SectionProvider sectionProvider) {
		int lineAddress = address;
		if(isCode(lineAddress)) {
			// Code here; make sure we began with the beginning of the instruction
			while(isSubInstructionByte(lineAddress)) {
				--lineAddress;
			}
			// The non-short-circuit | makes both setData and setCode run; the result is true if
			// either changed the lines.
			return setData(disassemblyLines, memory, map, lineAddress, useAutomaticVariableNames)
					| setCode(disassemblyLines, memory, map, lineAddress, useAutomaticVariableNames,
							memoryLocationAliases, sectionProvider);
		}
		final String dataPrefix = dialect.getDataPrefix(1);
		final String dataWordPrefix= dialect.getDataPrefix(2);
		final String dataBlockPrefix = dialect.getDataPrefix(8);
		// Game Boy header data blocks lie only within 0x0104-0x014F.
		if(lineAddress < 0x0150 && lineAddress >= 0x0104 && instance instanceof LR35902Disassembler) {
			// Check if the given location is part of a data block
			for(int i=0; i<dataBlocks.size(); ++i) {
				DataBlock dataBlock = dataBlocks.get(i);
				// This relies on dataBlocks being sorted by start address.
				if(dataBlock.start>address) {
					break;
				}
				if(address>=dataBlock.start && address<dataBlock.start+dataBlock.length) {
					for(int j=findBeginningOfDisassembly(disassemblyLines); j<disassemblyLines.size(); ++j) {
						if(disassemblyLines.get(j).getAddress()==dataBlock.start &&
										dataBlock.start == 0x0104 && dataBlock.length == 0x004C) {
							int atLine = removeDataBlock(disassemblyLines, j, i);
							// Rewrite the cartridge header
							ArrayList<SourceLine> newDataBlock = new ArrayList<>();
							LR35902Disassembler.writeGBcartridgeHeader(newDataBlock, (GBCartridge)dummyCartridge, memory);
							// The block is put back at its index after removal, so dataBlocks
							// keeps its order.
							dataBlocks.add(i, dataBlock);
							disassemblyLines.addAll(atLine, newDataBlock);
							return true; // Header done; return
						}
					}
				}
			}
		}
		// First see if the given location is already part of the disassembly
		for(int j=findBeginningOfDisassembly(disassemblyLines); j<disassemblyLines.size(); ++j) {
			SourceLine disassemblyLine = disassemblyLines.get(j);
			if(address>=disassemblyLine.getAddress() && address-disassemblyLine.getAddress()<disassemblyLine.getSize()) {
				// Restart from three lines back when that line is a non-branching instruction
				if(j>=3 && disassemblyLines.get(j-3).getInstruction() != null && !disassemblyLines.get(j-3).getInstruction().isBranch()) {
					return updateLines(disassemblyLines, memory, map, disassemblyLines.get(j-3).getAddress(),
							useAutomaticVariableNames, memoryLocationAliases, sectionProvider);
				}
				State state = null;
				// Found it!!
				String firstPositions = disassemblyLine.toString().substring(0, Math.min(disassemblyLine.toString().length(), dataBlockPrefix.length())).trim();
				if(dataWordPrefix.equals(firstPositions)) {
					// Find the jump table if possible
					for(Table table : jumpTables) {
						if(disassemblyLine.getAddress()>=table.start && disassemblyLine.getAddress()<table.end) {
							// We are in a table; determine in which location
							state = table.state;
							// The offset is rounded down to an even value, one 2-byte entry. For
							// example, start+5 reads the word at start+4.
							int codeLocation = READ_WORD(memory, table.start + ((address - table.start) & ~1));
							setData(disassemblyLines, memory, map, codeLocation, useAutomaticVariableNames);
							setCode(disassemblyLines, memory, map, codeLocation, useAutomaticVariableNames,
									memoryLocationAliases, sectionProvider);
							// Lines have been rearranged; go to new position
							disassemblyLine = disassemblyLines.get(j);
							// Search alternately backwards and forwards from j for the line that
							// now holds the address.
							for(int k=0; k<=j || j+k<disassemblyLines.size(); ++k) {
								if(k<=j) {
									disassemblyLine = disassemblyLines.get(j-k);
								}
								if(address>=disassemblyLine.getAddress() && address-disassemblyLine.getAddress()<disassemblyLine.getSize()) {
									j -= k;
									break;
								}
								if(j+k<disassemblyLines.size()) {
									disassemblyLine = disassemblyLines.get(j+k);
								}
								if(address>=disassemblyLine.getAddress() && address-disassemblyLine.getAddress()<disassemblyLine.getSize()) {
									j += k;
									break;
								}
							}
							break;
						}
					}
					if(state == null) {
						for(Table table : pointerTables) {
							if(disassemblyLine.getAddress()>=table.start && disassemblyLine.getAddress()<table.end) {
								// We are in a table; determine in which location
								state = table.state;
								// This aligns to the word within the line. For example, for a line
								// at 0x1000, address 0x1003 gives 0x1002.
								int addressHai = address - ((address - disassemblyLine.getAddress()) & 1);
								int addressToMakeData = -1;
								// Only the first data reference from this word is removed. Its
								// target is then re-rendered as data.
								for(Map.Entry dataSeenEntry : dataSeen.entrySet()) {
									IntHashSet dataSeenReferences = (IntHashSet) dataSeenEntry.getValue();
									if(dataSeenReferences.remove(addressHai)) {
										// Remove the link, as the data is overruling this.
										addressToMakeData = dataSeenEntry.getKey();
										if(dataSeenReferences.isEmpty()) {
											dataSeen.remove(dataSeenEntry.getKey());
										}
										break;
									}
								}
								int codeLocation = READ_WORD(memory, addressHai);
								markDataSeen(codeLocation, map, state, addressHai, true);
								if(addressToMakeData >= 0) {
									int removedLink = addressToMakeData;
									for(int index=j; index<disassemblyLines.size() && disassemblyLines.get(index).getAddress()<=removedLink; ++ index) {
										if(removedLink>=disassemblyLines.get(index).getAddress()
												&& removedLink<disassemblyLines.get(index).getAddress()+disassemblyLines.get(index).getSize()) {
											for(int i=0; i<dataBlocks.size(); ++i) {
												DataBlock dataBlock = dataBlocks.get(i);
												if(dataBlock.start>removedLink) {
													break;
												}
												if(removedLink>=dataBlock.start && removedLink<dataBlock.start+dataBlock.length) {
													// Found it; put the data lines in this data block instead.
													// First, remove the present data block.
													int atLine = removeDataBlock(disassemblyLines, index, i);
													if(removedLink == dataBlock.start) {
														// Put the full datablock in data lines
														addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													} else {
														// The source line holds more data; first
														// part first
														atLine = addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																removedLink,
																atLine, useAutomaticVariableNames);
														// Then the rest
														addDataBlock(disassemblyLines, memory, map, removedLink,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													}
													break;
												}
											}
											break;
										}
									}
								}
								if(instance.isROMaddress(codeLocation, state)) {
									int resolvedCodeLocation = RESOLVE_ADDRESS(codeLocation, map, state);
									// If the data refers to a location in the data block, split the data block there
									for(int index=j; index<disassemblyLines.size() && disassemblyLines.get(index).getAddress()<=resolvedCodeLocation; ++ index) {
										if(resolvedCodeLocation>=disassemblyLines.get(index).getAddress()
												&& resolvedCodeLocation<disassemblyLines.get(index).getAddress()+disassemblyLines.get(index).getSize()) {
											for(int i=0; i<dataBlocks.size(); ++i) {
												DataBlock dataBlock = dataBlocks.get(i);
												if(dataBlock.start>resolvedCodeLocation) {
													break;
												}
												if(resolvedCodeLocation>=dataBlock.start && resolvedCodeLocation<dataBlock.start+dataBlock.length) {
													// Found it; put the data lines in this data block instead.
													// First, remove the present data block.
													int atLine = removeDataBlock(disassemblyLines, index, i);
													if(resolvedCodeLocation == dataBlock.start) {
														// Put the full datablock in data lines
														addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													} else {
														// The source line holds more data; first
														// part first
														atLine = addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																resolvedCodeLocation,
																atLine, useAutomaticVariableNames);
														// Then the rest
														addDataBlock(disassemblyLines, memory, map, resolvedCodeLocation,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													}
													break;
												}
											}
											break;
										}
									}
								}
								break;
							}
						}
					}
				}
				// Data lines outside any table are re-rendered without bank information.
				if(state == null) {
					state = DUMMY_STATE;
				}
				if(dataPrefix.equals(firstPositions)) {
					disassemblyLines.set(j, new SourceLine(disassemblyLine.getAddress(), disassemblyLine.getSize(),
							getDataBlockLine(memory, map, disassemblyLine.getAddress(), disassemblyLine.getAddress()+disassemblyLine.getSize(), 1, state, useAutomaticVariableNames)));
				} else if(dataWordPrefix.equals(firstPositions)) {
					disassemblyLines.set(j, new SourceLine(disassemblyLine.getAddress(), disassemblyLine.getSize(),
							getDataBlockLine(memory, map, disassemblyLine.getAddress(), disassemblyLine.getAddress()+disassemblyLine.getSize(), 2, state, useAutomaticVariableNames)));
				} else if(dataBlockPrefix.equals(firstPositions)) {
					disassemblyLines.remove(j);
					List<SourceLine> replacedLines = new ArrayList<>();
					writeDataBlock(replacedLines, memory, map, disassemblyLine.getAddress(),
							disassemblyLine.getAddress()+disassemblyLine.getSize(),
							null, 1, null, false, useAutomaticVariableNames);
					int k=0;
					while(k<replacedLines.size() && replacedLines.get(k).getSize() == 0) {
						++k; // Skip leading lines without data
					}
					disassemblyLines.addAll(j, replacedLines.subList(k, replacedLines.size()-1));
				} else {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Internal method to find the beginning of the disassembly.
	 * @param disassemblyLines List of source lines that contains the disassembly
	 * @return Line number where we found the {@link SourceLine#DISASSEMBLY_HEAD_COMMENT}
	 */
	public static int findBeginningOfDisassembly(List<SourceLine> disassemblyLines) {
		// The cached index is reused only while that line is still the same head comment object.
		if(beginningOfDisassembly < disassemblyLines.size()
				&& disassemblyLines.get(beginningOfDisassembly) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
			return beginningOfDisassembly;
		}
		if(!disassemblyLines.isEmpty()
				&& disassemblyLines.get(0) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
			beginningOfDisassembly = 0;
			return 0;
		}
		// lastIndexOf gives -1 when the head comment is absent; masking with Integer.MAX_VALUE
		// turns that into 0x7FFFFFFF, so loops that start here and run to size() do nothing.
		return beginningOfDisassembly = disassemblyLines.lastIndexOf(SourceLine.DISASSEMBLY_HEAD_COMMENT) & Integer.MAX_VALUE;
	}

}
