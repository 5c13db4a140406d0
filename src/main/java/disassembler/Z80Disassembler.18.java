package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import components.cartridge.MSXCartridge;

import disassembler.dialects.AssemblerDialect;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.TreeSet;
import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * The Z80 disassembler.
 */
public class Z80Disassembler {

	static final RamRomMap defaultRamRomMap;

	static final class DataBlock {

		public final int start;
		public final int length;

		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			// The end shown is inclusive; start 0x4010 with length 6 prints "4010 to 4015".
			return Integer.toHexString(start).toUpperCase() + " to " + Integer.toHexString(start+length-1).toUpperCase();
		}
		
	}

	private static PrintStream ERROR_STREAM;
	private static final State DUMMY_STATE;
	private static final State UNMODIFIABLE_DUMMY_STATE;
	protected static Z80Disassembler instance;
	/**
	 * maps destination addresses to source addresses:
	 * <br><code>map : destination_address => {set of source_addresses}</code>
	 */
	protected static HashMap<IntHashSet> seen;
	private static HashIntMap tableEntrySeen;
	protected static byte[] code;
	private static TreeSet<Table> jumpTables, pointerTables;
	private static ArrayList<DataBlock> dataBlocks;
	private static Cartridge dummyCartridge;
	protected static AssemblerDialect dialect;

	private static int writeMSXcartridgeHeader(List<SourceLine> list, int[] memory, RamRomMap map, Map<List<Symbols.Symbol>> symbols) {
		final MSXCartridge dummyCartridge = (MSXCartridge) Z80Disassembler.dummyCartridge;
		int headerAddress = dummyCartridge.getHeaderAddress();
		int initAddress = dummyCartridge.getInitAddress();
		int statementAddress = dummyCartridge.getStatementAddress();
		int deviceAddress = dummyCartridge.getDeviceAddress();
		int textAddress = dummyCartridge.getTextAddress();
		addLabel(headerAddress);
		int headerLength = 10;
		if(initAddress > 0 && dummyCartridge.isROMaddress(initAddress)) {
			addTable(jumpTables, headerAddress + 2, headerAddress + 4, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
			markSeen(initAddress, map, DUMMY_STATE, headerAddress+2);
			// Recording the resolved target here makes undoCode keep its label even when no
			// instruction refers to it any more.
			Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(initAddress, map, DUMMY_STATE), headerAddress+2);
			// When the init routine starts inside the ten header bytes after the ID, those bytes
			// are code, so the header is cut short at the init address. The 0x3FFF mask compares
			// offsets within a 16 KB page. For example, a header at 0x4000 with init at 0x4006
			// gives a header length of 6.
			if((initAddress & 0x3FFF) <= (headerAddress & 0x3FFF) + 10) {
				headerLength = (initAddress & 0x3FFF) - (headerAddress & 0x3FFF);
			}
		}
		// A header of 4 bytes or less holds only the ID and the init pointer, so the statement,
		// device and text pointers are not read as table entries.
		if(headerLength > 4) {
			if(statementAddress > 0 && dummyCartridge.isROMaddress(statementAddress)) {
				addTable(jumpTables, headerAddress + 4, headerAddress + 6, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
				markSeen(statementAddress, map, DUMMY_STATE, headerAddress+4);
				Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(statementAddress, map, DUMMY_STATE), headerAddress+4);
			}
			if(deviceAddress > 0 && dummyCartridge.isROMaddress(deviceAddress)) {
				addTable(jumpTables, headerAddress + 6, headerAddress + 8, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
				markSeen(deviceAddress, map, DUMMY_STATE, headerAddress+6);
				Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(deviceAddress, map, DUMMY_STATE), headerAddress+6);
			}
			if(textAddress > 0 && dummyCartridge.isROMaddress(textAddress)) {
				addTable(jumpTables, headerAddress + 8, headerAddress + 10, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
				markSeen(textAddress, map, DUMMY_STATE, headerAddress+8);
				Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(textAddress, map, DUMMY_STATE), headerAddress+8);
			}
		}
		list.add(new SourceLine("MSXcartridgeHeader:"));
		list.add(new SourceLine(headerAddress+0, 2, dialect.getDataPrefix(1)+" \""+dummyCartridge.getID()+"\""));
		list.add(new SourceLine(headerAddress+2, headerLength-2, Z80Disassembler.getDataBlockLine(memory,map, headerAddress+2, headerAddress+2+headerLength-2, 2, null, symbols)));
		list.add(SourceLine.EMPTY_LINE);
		return headerLength;
	}

	/**
	 * Turns the block of instructions containing an address into data.
	 * @param list disassembly to change
	 * @param memory array containing code/data
	 * @param map memory map
	 * @param address address inside the instructions to turn into data
	 * @param symbols symbol table
	 * @return True when the instructions were turned into data.
	 */
	public static synchronized boolean setData(
			List<SourceLine> list,
			int[] memory,
			RamRomMap map,
			int address,
			Map<List<Symbols.Symbol>> symbols) {

		if(!isCode(address)) {
			return false;
		}
		if(map == null) {
			map = defaultRamRomMap;
		}


		int listindex = findBeginningOfDisassembly(list);
		SourceLine line;
		int instructionBlockAddress;
		while(listindex < list.size()) {
			line = list.get(listindex);
			if(address>=line.getAddress() && address-line.getAddress()<line.getSize()) {
				//address is here
				instructionBlockAddress = line.getAddress();
				while(list.get(listindex-1).getAddress()<0 && line!=SourceLine.EMPTY_LINE) {
					//go back to the beginning of the block of instructions
					listindex--;
					line = list.get(listindex);
				}
				while(line.getAddress() < 0) {
					//remove all lines of current datablock
					removeLine(list,listindex);
					line = list.get(listindex);
				}
				while(true) {
					//remove all lines of consecutive instructions
					
					
					int i = 0;
					// Forcing every byte's count to 1 makes the undoCode below drop it to 0 and
					// remove the instruction, however many paths had marked it.
					for(; i < line.getInstruction().getSize() ; i++) {
						Z80Disassembler.code[line.getAddress()+i] = 1;
					}
					// undoCode clears the seen entry for this address, so it is saved here and put
					// back below to keep the incoming references.
					final IntHashSet seenBefore = seen.get(line.getAddress());
					final boolean hasLabel = hasLabel(line.getAddress());
					undoCode(line.getAddress(), map);
					if(hasLabel) {
						//undoCode may have removed the label, add it back
						addLabel(line.getAddress());
					}
					if(seenBefore!=null && !seenBefore.isEmpty()) {
						seen.put(line.getAddress(), seenBefore);
					}
					final int destination = line.getInstruction().getDestination(line.getAddress(), Z80Disassembler.getSlotAt(line.getAddress()));
					boolean destInList = false;
					// The line before the destination is dropped only when the destination has no
					// label of its own and the preceding byte is still code. That line is then a
					// separator that would otherwise split the listing.
					if(destination>=0 && !Z80Disassembler.hasLabel(destination) && Z80Disassembler.isCode(destination-1) && list.get(listindex-2).getAddress()>=0){
						destInList = true;	
					}

					//listindex of destination code unknown
					if(destInList) {
						if(destination != line.getAddress()) {
							if(destination<line.getAddress()) {
								for(int j = listindex-1; j > 0 ; j--) {
									final SourceLine s = list.get(j);
									if(destination == s.getAddress()) {
										if(list.get(j-1).getAddress()<0) {
											removeLine(list, j-1);
											listindex--;
										}
										break;
									}
									if(s.getAddress()<destination) {
										break;									
									}
								}
							}else {
								for(int j = listindex+1; j < list.size(); j++) {
									final SourceLine s = list.get(j);
									if(destination == s.getAddress()) {
										if(list.get(j-1).getAddress()<0) {
											removeLine(list, j-1);
										}
										break;
									}
									if(s.getAddress()>=0 && s.getAddress()>destination) {
										break;
									}
								}
							}
						}else if(list.get(listindex-1).getAddress() < 0){
							//instruction jumping to itself with a datablock line or SourceLine.EMPTY_LINE in front
							listindex--;
							removeLine(list,listindex);
						}
					}

					// Instructions are removed one at a time until the next line is a
					// non-instruction line or an instruction that carries a label.
					removeLine(list, listindex);
					line = list.get(listindex);
					if(line.getInstruction() != null) {
						if(hasLabel(line.getAddress())) {
							break;
						}
					}else {
						break;
					}
				}
				// If the new data block ends right where an unlabelled data block starts, both are
				// replaced by one block covering both ranges.
				if(line.getInstruction()==null) {
					int tmpIndex = listindex;
					while(line.getAddress()<0) {
						line = list.get(++tmpIndex);
					}
					if(!hasLabel(line.getAddress())) {
						for(int j = 0; j < dataBlocks.size(); j++) {
							DataBlock b = dataBlocks.get(j);
							if(b.start > line.getAddress()) {
								break;
							}
							if(line.getAddress() == b.start) {
								//end of previous datablock equals start of next datablock
								//remove next datablock and add one datablock for both
								listindex = removeDataBlock(list, tmpIndex, j);
								addDataBlock(list,memory,map,instructionBlockAddress, b.start+b.length, listindex, j, symbols);
								return true;
							}
						}
					}
				}

				addDataBlock(list, memory, map, instructionBlockAddress, line.getAddress(), listindex,symbols);
				return true;
			}
			listindex++;
		}
		// The address was not found in the listing, but code marks are still released so later
		// disassembly does not treat it as code.
		if(findBeginningOfDisassembly(list)>0) {
			undoCode(address, map);
		}
		return false;
	}


	private static SourceLine removeLine(List<SourceLine> list, int index) {
		return list.remove(index);
	}

	private static void addLine(List<SourceLine> list, int index, SourceLine line) {
		list.add(index, line);
	}

	private static void addTable(
			Collection<Table> tables,
			int start,
			int end,
			Address indexedBy,
			Address definedBy,
			State state) {

		// Tables with an unmodifiable state are always added. Any other table is added only when
		// the collection has no entry equal to the same range with the unmodifiable dummy state.
		if(state instanceof UnmodifiableState) {
			tables.add(new Table(start, end, indexedBy, definedBy, state));
		}else {
			final Table table2Check = new Table(start, end, indexedBy, definedBy, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
			if(!tables.contains(table2Check)) {
				tables.add(new Table(start, end, indexedBy, definedBy, state));
			}
		}
	}

	private static void removeTable(
			Collection<Table> tables,
			Table table) {
		tables.remove(table);
	}

	private static int removeDataBlock(List<SourceLine> list, int listindex, int b) {
		final DataBlock dataBlock = dataBlocks.get(b);
		SourceLine line = list.get(listindex);
		while(listindex < list.size()) {
			if(list.get(listindex).getAddress()>=0) {
				break;
			}
			listindex++;
		}
		if(list.get(listindex).getAddress() != dataBlock.start) {
			ERROR_STREAM.println("Failed to remove datablock because it is not in the given line."+dataBlock);
			return listindex;
		}
		// This walks back over the label and empty lines in front of the block, but stops at ORG
		// and SECTION lines so they stay in the listing.
		while(list.get(listindex-1).getAddress()<0 && line!=SourceLine.EMPTY_LINE) {
			//stop at ORG or section lines
			if(list.get(listindex-1).toString().startsWith(".ORG") || list.get(listindex-1).toString().startsWith("SECTION")) {
				break;
			}
			listindex--;
			line = list.get(listindex);
		}
		dataBlocks.remove(b);
		int i = listindex;
		//for each line till next instruction or setData address:
		while(line.getAddress() < 0) {
			line = list.get(++i);
		}
		// The scan stops on the block's last line, whose end equals the block end, and the
		// increment after the loop includes that line in the removal.
		while(line!=null 
				&& (line.getAddress()<0 
					|| (line.getAddress() >= dataBlock.start 
						&& line.getAddress()+line.getSize() < dataBlock.start + dataBlock.length
					)
				)
		) {
			if(i+1 < list.size()) {
				line = list.get(++i);
			}else {
				line = null;
			}
		}
		i++;
		//also remove the empty line after the datablock
		if(i<list.size() && list.get(i)==SourceLine.EMPTY_LINE) {
			i++;
		}
		// Returns the index where the removed block began, so a merged block can be inserted in
		// its place.
		list.subList(listindex, i).clear();

		return listindex;
	}

	private static int addDataBlock(
			List<SourceLine> list,
			int[] memory,
			RamRomMap map,
			int BLOCKstart,
			int BLOCKend,
			int listindex,
			Map<List<Symbols.Symbol>> symbols) {
		return addDataBlock(list, memory, map, BLOCKstart, BLOCKend, listindex, -1, symbols);
	}

	private static int addDataBlock(
			List<SourceLine> list,
			int[] memory,
			RamRomMap map,
			int BLOCKstart,
			int BLOCKend,
			int listindex,
			int b,
			Map<List<Symbols.Symbol>> symbols) {

		if(BLOCKend<=BLOCKstart) {
			throw new IllegalArgumentException("Datablock is empty!");
		}
		// With no position given, the new block goes before the first block starting at or after
		// BLOCKstart, which keeps dataBlocks sorted by start.
		if(b < 0) {
			b = dataBlocks.size();
			for(int j = 0 ; j < dataBlocks.size() ; j++) {
				if(dataBlocks.get(j).start>=BLOCKstart) {
					if(BLOCKstart == dataBlocks.get(j).start) {
						ERROR_STREAM.println("Datablocks starting at same address!");
					}
					b = j;
					break;
				}
			}
		}
		// Every data block is preceded by exactly one empty line.
		if(list.get(listindex-1) != SourceLine.EMPTY_LINE) {
			addLine(list, listindex++, SourceLine.EMPTY_LINE);		
		}

		State state = null;
		Address indexedBy = null;
		int bytes_per_row = 1;
		boolean isPointerTable = false;
		final List<Table> tmpList = new ArrayList<Table>(jumpTables);
		tmpList.addAll(pointerTables);
		for(Table table : tmpList) {
			if(BLOCKstart != table.start) {
				//not same start address
				if(table.start > BLOCKstart) {
					if(table.start < BLOCKend) {
						//split datablock at the start of the table
						final int dataBlocksSize = dataBlocks.size();
						// The recursive calls may insert several blocks, so b is advanced by the
						// number actually added to keep the second half after the first.
						listindex = addDataBlock(list, memory, map, BLOCKstart, table.start, listindex, b, symbols);
						b += dataBlocks.size() - dataBlocksSize;
						listindex = addDataBlock(list, memory, map, table.start, BLOCKend, listindex, b, symbols);
						return listindex;
					}
				}
			}else {
				//start addresses are the same
				if(BLOCKend > table.end) {
					//split datablock at the end of the table
					final int dataBlocksSize = dataBlocks.size();
					listindex = addDataBlock(list, memory, map, table.start, table.end, listindex, b, symbols);
					b += dataBlocks.size() - dataBlocksSize;
					listindex = addDataBlock(list, memory, map, table.end, BLOCKend, listindex, b, symbols);
					return listindex;
				}else {
					state = table.state;
					indexedBy = table.indexedBy;
					// A table of at least 2 bytes is printed as 16-bit entries.
					if(BLOCKend - BLOCKstart >= 2) {
						bytes_per_row = 2;
					}
					isPointerTable = pointerTables.contains(table);
					break;
				}
			}
		}

		final List<SourceLine> tmp = new ArrayList<SourceLine>();
		writeDataBlock(
			tmp,
			memory,
			map,
			BLOCKstart,
			BLOCKend,
			state,
			bytes_per_row,
			indexedBy,
			isPointerTable,
			symbols
		);
		list.addAll(listindex, tmp);

		listindex += tmp.size();
		// Only blocks that needed no further split reach here, so each dataBlocks entry matches
		// one written run of lines.
		dataBlocks.add(b, new DataBlock(BLOCKstart, BLOCKend-BLOCKstart));
		return listindex;
	}


	private static void undoCode(IntDeque stack, RamRomMap map) {

		while(!stack.isEmpty()) {
			// This pops and undoes every address, leaving the stack empty.
			undoCode(stack.pop(), map);
		}

	}

	private static void undoCode(int address, RamRomMap map) {

		// Addresses past the code array, and bytes whose count is 0x7F, are left untouched.
		if(address >= Z80Disassembler.code.length || Z80Disassembler.code[address]==0x7F) {
			return;
		}
		final Z80Instruction instruction = getInstruction(address);
		if(instruction != null) {
			for(int i = 0; i < instruction.getSize(); i++) {
				// The code array counts, per byte, how many decoded instructions cover it. The
				// address stops being code only when its count reaches 0.
				Z80Disassembler.code[address+i]--;
			}
		}
		if(Z80Disassembler.code[address] == 0) {
			if(instruction != null && instruction.hasDestination() && Z80Disassembler.instance.isROMaddress(instruction.getDestination(address, Z80Disassembler.getSlotAt(address)), Z80Disassembler.isSRAMenabled(address))) {
				// This reuses the shared DUMMY_STATE and overwrites its banks and SRAM settings
				// with those recorded for this address.
				final State state = DUMMY_STATE;
				state.setBank0(Z80Disassembler.getBank0(address));
				state.setBank1(Z80Disassembler.getBank1(address));
				state.setBank2(Z80Disassembler.getBank2(address));
				state.setBank3(Z80Disassembler.getBank3(address));
				state.setSRAMenabled(Z80Disassembler.isSRAMenabled(address));
				state.setSRAMbank(Z80Disassembler.getSRAMbank(address));
				unmarkSeen(instruction.getDestination(address, Z80Disassembler.getSlotAt(address)), map, state, address);
				if(!instruction.isBranch()) {
					unmarkDataSeen(instruction.getArg(), map, state, address);
				}
			}
			if(instruction != null && instruction.isPortAccess()) {
				unmarkPortSeen(instruction.getArg(), address);
			}
			removeInstruction(address);
			Z80Disassembler.seen.remove(address);
			// Labels of jump-table and pointer-table targets are kept even when the instruction is
			// removed.
			if(!Z80Disassembler.tableEntrySeen.containsKey(address)) {
				removeLabel(address);
			}
		} else if(Z80Disassembler.code[address] < 0) {
			// A negative count means more undos than marks for this byte.
			ERROR_STREAM.println(Integer.toHexString(address).toUpperCase()+": Too much undo!");
		}
	}

	protected static final Value READ_BYTE(int[] memory, RamRomMap map, Value address, State state) {
		return READ_BYTE(memory, map, address, 0, state);
	}
}
