package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Comparator;
import java.util.TreeSet;
import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Z80 disassembler.
 *
 */
public class Z80Disassembler {
protected static Z80Disassembler instance;

protected static HashMap<IntHashSet> dataSeen;

private static HashIntMap tableEntrySeen;

/**
 * Set if the address have already a label
 */
private static BitSet labels;

/** Tables whose entries point to other tables, keyed by the table start. */
private static HashMap<Map<Table>> entriesOfTablePointToTables;

/** Tables that points to pointer tables. */
private static BitSet entriesOfTablePointToTablesOfPointerTables;

private static HashMap<IntHashSet> entriesOfTablePointToTablesOfTablesOfPointerTables;

/** Tables that points to jump tables. */
private static BitSet entriesOfTablePointToTablesOfJumpTables;

/** Tables that jumps to jump tables. */
private static BitSet entriesOfTablePointToJumpTables;

/** Memory jumps. */
private static HashMap<MemoryJump> memoryJumps;

private static HashMap<RamCodeWrite> ramCodeWrites;

private static TreeSet<Table> jumpTables;

/** Pointer tables. */
private static TreeSet<Table> pointerTables;

protected static boolean msx_2;

private static Cartridge dummyCartridge;

static final class RamCodeWrite {
	private final int	address;
	private final int	romAddress;
	private final int	fromAddress;
	private final State	state;
	
	public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
		super();
		this.address = address;
		this.romAddress = romAddress;
		this.fromAddress = fromAddress;
		// Callers build a new State from this before analysis.
		this.state = Z80Disassembler.unmodifiableState(state);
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

private static final void analyzePointerTables(int[] gb, RamRomMap ramRomMap) {
	var seenPointerTables = new IntHashSet();
	int oldPointerTableCount = 0;
	int pointerTableCount = 0;
	int changed = 0;
	
	/* Remove broken pointer table from jump table position */
	var jumpTableMap = new BitSet();
	for (var table : jumpTables) {
		jumpTableMap.set(table.start, table.end);
	}
	for (var it = pointerTables.iterator();it.hasNext();) {
		var pointerTable = it.next();
		var set = jumpTableMap.get(pointerTable.start);
		if (set) {
			var table = getJumpTableAt(pointerTable.start);
			it.remove();
			// The data-seen mark is released only when the pointer table does not start exactly at
			// the jump table's start.
			if (pointerTable.start != table.start) {
				var value = pointerTable.source.getSource();
				if (value != null && value.isUnique()) {
					unmarkDataSeen(pointerTable.start, value.getMin());
				}
			}
		}
	}
	
	/* Remove broken pointer table from start */
	var arrayList = new ArrayList<Table>(pointerTables);
	for (var table : arrayList) {
		int p = table.start;
		while (p < table.end) {
			if (!isCode(p)) {
				/* Allow also pointer table inside other pointer table. */
				int pointer = READ_WORD(gb, p);
				if (!instance.isROMaddress(pointer, table.state)) {
					break;
				}
				int address = RESOLVE_ADDRESS(pointer, ramRomMap, table.state);
				if (!isCode(address)) {
					break;
				}
			}
			p += 2;
		}
		// A table with leading code or entries that point to code is restarted at the first data
		// entry, unless its start is fixed. The sub table is not added when that entry lies in a
		// jump table, and the data-seen mark moves from the old start to p.
		if (table.start != p) {
			removeTable(pointerTables, table);
			/* Sub table */
			if (!table.fixedStart && table.end - p > 0) {
				Value value = table.source.getSource();
				if (value != null && value.isUnique()) {
					unmarkDataSeen(table.start, value.getMin());
				}
				if (!jumpTableMap.get(p)) {
				pointerTables.add(new Table(table, p, table.end));
				/* Mark data seen */
				if (value != null && value.isUnique()) {
					markDataSeen(p, value.getMin(), true);
				}
				}
			}
		}
	}
	
	/* Remove broken pointer table from ending. */
	arrayList = new ArrayList<Table>(pointerTables);
	for (var table : arrayList) {
		/* The size of each entry. Align does matter, because of padding. */
		int entrySize = 2;
		/* A jump table starting inside the table shrinks the table */
		int end = Math.min(table.end, jumpTableMap.nextSetBit(table.start) & 0x7fffFFFF);
		// Rounds the end down to whole 2-byte entries, e.g. start 0x4000 and end 0x4007 give
		// 0x4006.
		int p = end - (end - table.start) % entrySize;
		/* Drop trailing empty entries */
		while (p > table.start && READ_WORD(gb, p - entrySize) <= 0) {
			p -= entrySize;
		}
		if (table.end != p) {
			removeTable(pointerTables, table);
			int tableSize = p - table.start;
			if (tableSize > 0) {
				tableSize = tableSize % entrySize;
				pointerTables.add(new Table(table, table.start, p - tableSize));
			} else {
				Value value = table.source.getSource();
				if (value != null && value.isUnique()) {
					unmarkDataSeen(table.start, value.getMin());
				}
			}
		}
	}
	
	/* Perform scan */
	var pointerTableTree = new TreeSet<Table>(new Comparator<Table>() {

		@Override
		public int compare(Table o1, Table o2) {
			// Orders by start, then by end. Two tables with equal start and end are one element
			// here, and higher() returns the next start or the longer table at the same start.
			return o1.start == o2.start ? o1.end - o2.end : o1.start - o2.start;
		}
		
	});
	pointerTableTree.addAll(pointerTables);
	// Repeats until a full pass neither changes the table count nor reshapes a table; changed
	// forces another round even when the count stays the same.
	for (pointerTableCount = pointerTables.size(); pointerTableCount != oldPointerTableCount || changed != 0; pointerTableCount = pointerTables.size()) {
		changed = 0;
		oldPointerTableCount = pointerTableCount;
		for (Table table : new ArrayList<Table>(pointerTables)) {
			int tableEnd = table.end;
			/* Correct overlapping -> Shrink end to begin of the table next */
			Table nextTable = pointerTableTree.higher(table);
			
			if (nextTable != null) {
				if (nextTable.start > table.start && tableEnd > nextTable.start) {
					// Ends the scan before the next table, e.g. this table at 0x4000-0x4010 and
					// the next at 0x4008 give 0x4007, so entries 0x4000 to 0x4006 are read.
					tableEnd = nextTable.start - 1;
				} else if (table.start == nextTable.start && table.end < nextTable.end) {
					if (table.indexedBy != null && table.indexedBy.equals(nextTable.indexedBy)) {
						/* The state is the same, then extend to the longer table. */
						if (table.state.getBank1().equals(nextTable.state.getBank1()) && (!instance.hasBank2() || table.state.getBank2().equals(nextTable.state.getBank2()))) {
							tableEnd = nextTable.end - 1;
						}
					} else {
						/* Avoid duplication */
						tableEnd = table.start - 1;
					}
				}
			}
			
			/* Resolve by labels too */
			tableEnd = Math.min(tableEnd, (labels.nextSetBit(table.start + 1) & 0x7fffFFFF) - 1);
			
			/* Start checking from table start */
			int pointer = table.start;
			// The label limit above uses the same mask, so with no later label the bound stays
			// near Integer.MAX_VALUE and only tableEnd applies.
			while (pointer < tableEnd) {
				int pointerValue = READ_WORD(gb, pointer);
				/* Stop at an empty entry. */
				if (pointerValue == 0xFFFF) {
					break;
				}
				if (instance.isROMaddress(pointerValue, table.state) && isCode(RESOLVE_ADDRESS(pointerValue, ramRomMap, table.state))) {
					break;
				}
				/* If pointer table follows, then work with the pointer table. */
				if (pointer != table.start && dataSeen.containsKey(pointer)) {
					if (!instance.isROMaddress(pointerValue, table.state)) {
						break;
					}
					if (!hasVisitedEntryAt(table, gb, ramRomMap, pointer)) {
						break;
					}
				}
				pointer += 2;
			}
			// The table becomes [start, pointer). This can be shorter, or longer when tableEnd was
			// extended to a longer table at the same start. An empty result frees the data-seen
			// mark only if no other table still starts there.
			if (table.end != pointer) {
				removeTable(pointerTables, table);
				pointerTableTree.remove(table);
				/* Sub table */
				if (pointer - table.start > 0) {
					Table pointerTable = new Table(table, table.start, pointer);
					
					pointerTables.add(pointerTable);
					pointerTableTree.add(pointerTable);
				} else {
					Value value = table.source.getSource();
					if (value != null && value.isUnique()) {
						if (getPointerTableStartingAt(table.start) == null) {
							unmarkDataSeen(table.start, value.getMin());
						}
					}
				}
				changed = 1;
			}
			
			/* Scan entries */
			tableEnd = table.end;
			// changed is shared by the whole pass, so once any table was reshaped, the remaining
			// tables skip the entry scan until the next round.
			if (changed == 0)
			for (pointer = table.start; pointer < tableEnd; pointer += 2) {
				int pointerValue = READ_WORD(gb, pointer);
				if (instance.isROMaddress(pointerValue, table.state)) {
					markDataSeen(pointerValue, ramRomMap, table.state, pointer, true);
					
					// tableEntrySeen makes each target address handled by only one table entry,
					// across all tables and passes.
					if (pointerValue > 0 && !tableEntrySeen.containsKey(RESOLVE_ADDRESS(pointerValue, ramRomMap, table.state))) {
						Map<Table> tables = entriesOfTablePointToTables.get(table.start);
						if (tables == null) {
							// A table that starts one entry after a registered table uses that
							// table's registrations.
							tables = entriesOfTablePointToTables.get(table.start - 2);
						}
						/* Pointer entry to jump table. There can be false positive to point to a table. So don't limit. */
						if (tables != null) {
							/* Pointer position */
							seenPointerTables.add(table.start);
							
							/* Entry point of the pointer table */
							int entryPointerTableAddress = READ_WORD(gb, table.start);
							if (!instance.isROMaddress(entryPointerTableAddress, table.state)) {
								// If the first word is not a ROM address, the current entry serves
								// as the entry point.
								entryPointerTableAddress = pointerValue;
							}
							entryPointerTableAddress = RESOLVE_ADDRESS(entryPointerTableAddress, ramRomMap, table.state);
							/* Alternative pointer table if multiple */
							int entryPointerTableAddress2;
							// Needs at least two entries, e.g. 4 bytes give (4)/2 = 2.
							if ((table.end - table.start) / 2 >= 2 && instance.isROMaddress(READ_WORD(gb, table.start + 2), table.state)) {
								entryPointerTableAddress2 = READ_WORD(gb, table.start + 2);
								entryPointerTableAddress2 = RESOLVE_ADDRESS(entryPointerTableAddress2, ramRomMap, table.state);
							} else {
								entryPointerTableAddress2 = entryPointerTableAddress;
							}
							/* The second pointer may only be the target of the first entry */
							if (entryPointerTableAddress2 != entryPointerTableAddress) {
								final int value;
								value = READ_WORD(gb, entryPointerTableAddress);
								if (instance.isROMaddress(value, table.state) && entryPointerTableAddress2 == RESOLVE_ADDRESS(value, ramRomMap, table.state)) {
									entryPointerTableAddress2 = entryPointerTableAddress;
								}
							}
							
							for (final var otherTableEntry : tables.entrySet()) {
								/* Entry point of pointer table to table. */
								Table otherTable = otherTableEntry.getValue();
								// When the map came from the fallback one entry earlier, its
								// tables start elsewhere, and the loop stops at the first of them.
								if (otherTable.start != table.start) {
									break;
								}
								Address source = otherTable.source;
								int entry = otherTableEntry.getKey();
								
								/* Different size if subtable. */
								if (tables.containsKey(entry - 2)) {
									continue;
								}
								
								State state = otherTable.state;
								
								/* Bank 2 taken from RAM: select the bank byte the table source reads */
								if (instance.hasBank2() && state.getBank2().getSource() != null
										&& state.getBank2().getSource().isRamAddress()) {
									Value ramValue = state.getRAMvalue(state.getBank2().getSource().getMin());
									if (source.getSource() == null || ramValue.getSource() == null
											|| !source.getSource().equals(ramValue.getSource().getSource())) {
										// Skips when the RAM bank value was not loaded from the
										// same source the table is read from.
										continue;
									}
									int offset = ramValue.getSource().getOffset();
									if (instance.isROMaddress(pointerValue + offset, state)) {
										// The bank-2 change goes into a copy of the state and a
										// copy of the table, so otherTable's original state is not
										// altered. The bank byte read passes through
										// dummyCartridge before it is stored.
										state = new State(state, false);
										dummyCartridge.setBank2(READ_BYTE(gb, RESOLVE_ADDRESS(pointerValue + offset, ramRomMap, state)));
										state.setBank2(new Value(dummyCartridge.getBank2()));
										otherTable = new Table(otherTable, state);
									}
								}
								
								/* Skip entries that are code or point to code already */
								while (entry < 2) {
									if (!isCode(entryPointerTableAddress + entry)) {
										final int pointer2;
										pointer2 = READ_WORD(gb, entryPointerTableAddress + entry);
										if (!instance.isROMaddress(pointer2, state)) {
											break;
										}
										if (!isCode(RESOLVE_ADDRESS(pointer2, ramRomMap, state))) {
											break;
										}
									}
									entry++;
								}

								while (entry < 2) {
									if (!isCode(entryPointerTableAddress2 + entry)) {
										final int pointer2;
										pointer2 = READ_WORD(gb, entryPointerTableAddress2 + entry);
										if (!instance.isROMaddress(pointer2, state)) {
											break;
										}
										if (!isCode(RESOLVE_ADDRESS(pointer2, ramRomMap, state))) {
											break;
										}
									}
									entry++;
								}
								
								if (instance.isROMaddress(pointerValue + entry, state) && !isCode(RESOLVE_ADDRESS(pointerValue + entry, ramRomMap, state))) {
									final int entryPointerTableAddress_ = RESOLVE_ADDRESS(pointerValue + entry, ramRomMap, state);
									if (jumpTableMap.get(entryPointerTableAddress_)) {
										break;
									}
									// A fixed-start candidate spans 256 entries (512 bytes). Later
									// passes trim its end, and a broken start never moves it.
									var compileEntry = new Table(otherTable, entryPointerTableAddress_, entryPointerTableAddress_ + 256*2, true);

									/* Destroy a table with the same source just before the address the new table points to */
									final int entryPointerTableAddress_2 = READ_WORD(gb, entryPointerTableAddress_);
									if (instance.isROMaddress(entryPointerTableAddress_2, state)) {
										final int jumpTableAddress2 = RESOLVE_ADDRESS(entryPointerTableAddress_2, ramRomMap, state);
										for (var parentTable : new ArrayList<Table>(pointerTables)) {
											// Only parent tables that start within 256 bytes at or
											// after the target are considered.
											if (parentTable.start < jumpTableAddress2 || parentTable.start - jumpTableAddress2 >= 256) {
												continue;
											}
											var pointer2_ = parentTable.source.add(0);
											if (pointer2_.equals(compileEntry.source.add(0))) {
												int value = parentTable.source.getOffset();
												// Drops a table whose source offset places its base
												// at the target, e.g. a parent at 0x5004 with offset
												// 4 and a target of 0x5000.
												if (jumpTableAddress2 >= parentTable.start - value && jumpTableAddress2 < parentTable.start) {
													removeTable(pointerTables, parentTable);
													pointerTableTree.remove(parentTable);
												}
											}
										}
									}
									
									var set2 = entriesOfTablePointToTablesOfTablesOfPointerTables.get(table.start);
									if (set2 == null) {
										/* Shared jump to table checking */
										set2 = entriesOfTablePointToTablesOfTablesOfPointerTables.get(table.start - 2);
									}
									if (set2 != null && set2.contains(entry)) {
										entriesOfTablePointToTablesOfPointerTables.set(compileEntry.start);
									}
									var set_ = entriesOfTablePointToTablesOfJumpTables.get(table.start);
									// The table.start >= 2 check keeps BitSet.get from receiving a
									// negative index, which would throw.
									if (set_) {
										entriesOfTablePointToJumpTables.set(entryPointerTableAddress_);
									} else
									if (entriesOfTablePointToTablesOfPointerTables.get(table.start)
										|| table.start >= 2 && entriesOfTablePointToTablesOfPointerTables.get(table.start - 2)) {
										/* Insert pointer table for checking */
										Map<Table> tt = entriesOfTablePointToTables.get(compileEntry.start);
										if (tt == null) {
											tt = new HashMap<Table>();
											entriesOfTablePointToTables.put(compileEntry.start, tt);
										}
										// Registering under key 0 makes the new table's own
										// entries count as pointers to tables in the next pass.
										tt.put(0, compileEntry);
									}
									
									pointerTables.add(compileEntry);
									pointerTableTree.add(compileEntry);
								}
							}
						}
						
						/* Alter table end for labels */
						int entryAddress = RESOLVE_ADDRESS(pointerValue, ramRomMap, table.state);
						tableEntrySeen.put(entryAddress, pointer);
						// A target inside this table ends the table at that target, aligned to an
						// entry, e.g. start 0x6000 and target 0x6005 give 0x6004.
						if (entryAddress >= pointer && entryAddress < tableEnd) {
							tableEnd = entryAddress - (entryAddress - table.start) % 2;
						}
					}
				}
				else if (instance.isRAMaddress(pointerValue)) {
					markRAMseen(pointerValue, pointer, 1);
				}
				else if (instance.isSRAMaddress(pointerValue, table.state)) {
					markSRAMseen(pointerValue, table.state, pointer, 1);
				}
			}
			if (tableEnd != table.end) {
				removeTable(pointerTables, table);
				pointerTableTree.remove(table);
				/* Sub table */
				if (tableEnd - table.start > 0) {
					Table pointerTable = new Table(table, table.start, tableEnd);
					pointerTables.add(pointerTable);
					pointerTableTree.add(pointerTable);
				} else {
					Value value = table.source.getSource();
					if (value != null && value.isUnique()) {
						unmarkDataSeen(table.start, value.getMin());
					}
					// A table that vanishes also loses its mark as pointing to jump tables.
					entriesOfTablePointToJumpTables.clear(table.start);
				}
				changed = 1;
			}
		}
	}
	
	/* Keep only the longest of the tables starting at the same address */
	for (Table table : new ArrayList<Table>(pointerTables)) {
		for (var otherTable : pointerTables) {
			if (otherTable.equals(table)) {
				continue;
			}
			if (table.start == otherTable.start) {
				if (table.end > otherTable.end) {
					/* Other table have to be removed */
					removeTable(pointerTables, otherTable);
				} else
				if (table.end < otherTable.end) {
					/* This very table has to be removed */
					removeTable(pointerTables, table);
				}
				// Stops right after a removal so the loop over pointerTables is not advanced after
				// the set changed. Equal ends remove neither table.
				break;
			}
		}
	}
	
	/* Find jump tables from jump tables of pointer tables */
	for (int a = entriesOfTablePointToJumpTables.nextSetBit(0); a >= 0; a = entriesOfTablePointToJumpTables.nextSetBit(a + 1)) {
		Table table = getPointerTableStartingAt(a);
		if (table == null) {
			continue;
		}
		for (int pos = table.start; pos < table.end; pos += 2) {
			int value = READ_WORD(gb, pos);
			if (!instance.isROMaddress(value,table.state)) {
				break;
			}
			value = RESOLVE_ADDRESS(value, ramRomMap, table.state);
			int address = value;
			int a2 = 0;
			/* Analyze if it is 256 list table */
			while (a2 < 256 && !hasLabel(address)
				&& !hasLabel(address + 1)
				&& instance.isROMaddress(READ_WORD(gb, address), table.state)
				&& !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(gb, address), ramRomMap, table.state))) {
				// a2 counts bytes in steps of 2, so at most 128 entries are accepted.
				address += 2;
				a2+= 2;
			}
			// No entry qualified, so no jump table is made at this target.
			if (address <= value) {
				continue;
			}
			boolean exist = false;
			// A jump table already starting at this address is not added a second time.
			for (var table_ : jumpTables) {
				if (table_.start == value) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				addTable(jumpTables, value, address, table.source, null, table.state);
			}
		}
	}
}
	
/**
 * Linear scan over the half-open range [start, end); the first match in set order wins.
 */
private static Table getPointerTableAt(int address) {
		for (var pointerTable : pointerTables) {
			if (address >= pointerTable.start && address < pointerTable.end) {
				return (pointerTable);
			}
		}
		return (null);
	}
	
private static Table getJumpTableAt(int address) {
		for (var pointerTable : jumpTables) {
			if (address >= pointerTable.start && address < pointerTable.end) {
				return (pointerTable);
			}
		}
		return (null);
	}
	
/**
 * Matches only an exact start; returns null when no table starts there.
 */
private static Table getPointerTableStartingAt(int address) {
	for (var pointerTable : pointerTables) {
		if (pointerTable.start == address) {
			return (pointerTable);
					}
				}
		return (null);
	}
	
private static void analyzeMemoryJumps(int[] gb, RamRomMap ramRomMap) {
	// The default budget is 16384 * 32 = 524288 instructions.
	analyzeMemoryJumps(gb, ramRomMap, null, 16384 * 32);
}

private static void analyzeMemoryJumps(int[] gb, RamRomMap ramRomMap, IntDeque newInstructions, int maxInstructionCount) {
	int oldMemoryJumpCount = 0;
	int memoryJumpCount = 0;
	
	/* Alter jumps that changes memory */
	for (memoryJumpCount = memoryJumps.size(); memoryJumpCount != oldMemoryJumpCount; memoryJumpCount = memoryJumps.size()) {
		oldMemoryJumpCount = memoryJumpCount;
		
		/* Scan labels */
		for (var label : new ArrayList<MemoryJump>(memoryJumps.values())) {
				Z80Instruction instruction = getInstruction(label.getSource());
			// Skips jumps whose source instruction no longer has this address as its argument.
			if (instruction == null || instruction.getArg() != label.getAddress())
				{
					continue;
				}
			
			/* Skip if it is already compiled */
			if (isSeen(label.getAddress(), ramRomMap, label.getState(), label.getSource())) {
					continue;
				}
			
			int resolvedLabelAddress = RESOLVE_ADDRESS(label.getAddress(), ramRomMap, label.getState());
			// Whether a label was there is read before analysis, so a failed analysis only removes
			// a label it created.
			boolean canRemoveLabel = !hasLabel(resolvedLabelAddress);
			
				/* Compile */
				{
					// Marked as seen before analysis and unmarked again if analysis fails.
					markSeen(label.getAddress(), ramRomMap, label.getState(), label.getSource());
					
					var stack = new ArrayIntDeque();
					// Analysis works on a copy of the label's state and gets half of the
					// instruction budget.
					if (!instance.analyze(gb, ramRomMap, label.getAddress(), label.getSource(), -1, new int[]{-1}, new State(label.getState()), stack, maxInstructionCount / 2)) {
						/* Remove labels, the new instructions can have conflict */
						undoCode(stack, ramRomMap);
						/* Cannot follow labels, then remove them, if it is necessary */
						unmarkSeen(label.getAddress(), ramRomMap, label.getState(), label.getSource());
						if (canRemoveLabel) {
							removeLabel(resolvedLabelAddress);
				}
			}
					else if (newInstructions != null) {
			newInstructions.pushAll(stack);
		}
				}
			}
			}
			}

/**
 * Scan RAM code writes.
 * 
 * @param gb
 * @param ramRomMap
 */
private static void analyzeRamCodeWrites(int[] gb, RamRomMap ramRomMap) {
	analyzeRamCodeWrites(gb, ramRomMap, null);
}

/**
 * Scan RAM code writes.
 * 
 * @param gb
 * @param ramRomMap
 * @param newInstructions
 *            Receives the new instructions, may be null
 */
private static void analyzeRamCodeWrites(int[] gb, RamRomMap ramRomMap, IntDeque newInstructions) {
	int oldRamCodeWriteCount = 0;
	int ramCodeWriteCount;
	
	/* Alter jumps that changes memory */
	for (ramCodeWriteCount = ramCodeWrites.size(); ramCodeWriteCount != oldRamCodeWriteCount; ramCodeWriteCount = ramCodeWrites.size()) {
		oldRamCodeWriteCount = ramCodeWriteCount;
		
		/* Scan labels */
		for (var ramCodeWrite : new ArrayList<RamCodeWrite>(ramCodeWrites.values())) {
			State state = ramCodeWrite.getState();
			final int address;
			final int pcOfLabel;
			final int romCodeStartAddress;
			address = ramCodeWrite.getAddress();
			romCodeStartAddress = ramCodeWrite.getRomAddress();
			pcOfLabel = ramCodeWrite.getFromAddress();
			
			/* Skip if it is already compiled */
			if (isSeen(address, ramRomMap, state, pcOfLabel)) {
					continue;
				}
			
			/* Compile */
				{
				if (instance.isRAMaddress(address)) {
					// Links the RAM address to its ROM code start before analysis.
					setRAMcodeAddress(instance.mapRAMaddress(address), romCodeStartAddress);
				}
				
					var tmpNewInstructions = new ArrayIntDeque();
					markSeen(address, ramRomMap, state, pcOfLabel);
					// Each RAM code write is analyzed with a budget of 16384 instructions.
					if (!instance.analyze(gb, ramRomMap, address, pcOfLabel, -1, new int[]{-1}, new State(state), tmpNewInstructions, 16384)) {
						/* Remove labels, the new instructions can have conflict */
						undoCode(tmpNewInstructions, ramRomMap);
				}
					else {
						if (newInstructions != null) {
							newInstructions.pushAll(tmpNewInstructions);
				}
						
if (!isCode(romCodeStartAddress) && instance.isRAMaddress(address)) {
							setRAMcodeAddress(instance.mapRAMaddress(address), romCodeStartAddress);
							
							/* Second analyze with the written RAM value unknown */
							var state2 = new State(state);
							tmpNewInstructions.clear();
							
							state2.setRAMvalue(address, new Value(255, Z80Disassembler.toAddress(pcOfLabel, ramRomMap, state)));
							if (!instance.analyze(gb, ramRomMap, address, pcOfLabel, -1, new int[]{-1}, state2, tmpNewInstructions, 16384)) {
								/* Remove labels, the new instructions can have conflict */
								undoCode(tmpNewInstructions, ramRomMap);
							} else {
								if (newInstructions != null) {
									newInstructions.pushAll(tmpNewInstructions);
								}
							}
						}
				}
			}
				}
			}
		}

/**
 * Convert pointer value to address
 * 
 * @param value
 * @param ramRomMap
 * @param state
 * @return
 */
private static final Address toAddress(Value value, RamRomMap ramRomMap, State state) {
	// The check order matters: an Address is returned as is, then RAM, SRAM and port addresses are
	// checked, then other non-ROM values, and only ROM values are mapped to a bank.
	if (value instanceof Address) {
			return ((Address)value);
		}
	if (instance.isRAMaddress(value)) {
		return (new Address(value, false, true, false, false));
		}
		if (instance.isSRAMaddress(value, state)) {
			return (new Address(value, false, false, true, false));
		}
		if (instance.isPortAddress(value)) {
			return (new Address(value, false, false, false, true));
		}
		if (!instance.isROMaddress(value, state)) {
			return (new Address(value, false, false, false, false));
		}
		// Resolves the minimum and maximum separately. A resolve failure yields an unknown
		// address.
		if (msx_2) {
			try {
				value = value.newValue(RESOLVE_ADDRESS(value.getMin(), ramRomMap, state), RESOLVE_ADDRESS(value.getMax(), ramRomMap, state));
			} catch (ResolveAddressException e) {
				return (Address.asUnknown(value));
			}
			return (new Address(value, true, false, false, false));
		}
		
		int address;
		
		// Banks 1 to 3 come from the state. An ambiguous bank source, or a bank number of 0, gives
		// an unknown address. A bank loaded from RAM uses the RAM value when that value is unique.
		// Other banks use bank 0 without the zero check.
		final int gameBoyBank = getRomBank(value.getMin());
		switch (gameBoyBank) {
		case 3:
			if (state.getBank3().getSource() != null && !state.getBank3().getSource().isUnique()) {
				/* Ambiguous bank state */
				return (Address.asUnknown(value));
			}
			address = state.getBank3().getMin();
			if (state.getBank3().getSource() != null && state.getBank3().getSource().isUnique()
				&& state.getBank3().getSource().isRamAddress()) {
				var stateBank = state.getRAMvalue(state.getBank3().getSource().getMin());
				if (stateBank.isUnique()) {
					address = stateBank.getMin();
			}
			}
			if (address == 0) {
				return (Address.asUnknown(value));
			}
			break;
		case 2:
			if (state.getBank2().getSource() != null && !state.getBank2().getSource().isUnique()) {
				/* Ambiguous bank state */
				return (Address.asUnknown(value));
			}
			address = state.getBank2().getMin();
			if (state.getBank2().getSource() != null && state.getBank2().getSource().isUnique()
					&& state.getBank2().getSource().isRamAddress()) {
				var stateBank = state.getRAMvalue(state.getBank2().getSource().getMin());
				if (stateBank.isUnique()) {
					address = stateBank.getMin();
			}
			}
			if (address == 0) {
				return (Address.asUnknown(value));
			}
			break;
		case 1:
			if (state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
				/* Ambiguous bank state */
				return (Address.asUnknown(value));
			}
			address = state.getBank1().getMin();
			if (state.getBank1().getSource() != null && state.getBank1().getSource().isUnique() && state.getBank1().getSource().isRamAddress()) {
				var stateBank = state.getRAMvalue(state.getBank1().getSource().getMin());
				if (stateBank.isUnique()) {
					address = stateBank.getMin();
			}
			}
			if (address == 0) {
				return (Address.asUnknown(value));
			}
			break;
		default:
			address = state.getBank0().getMin();
		}
		value = value.mapToBank(address, dummyCartridge.getBankSize());
		return (new Address(value,  true, false, false, false));
				}

protected static final Address toAddress(int address, final RamRomMap ramRomMap, State state) {
	// Only addresses in banks 0 to 2 are resolved; others keep their raw value.
	if (getRomBank(address) <= 2 && instance.isROMaddress(address, state)) {
		return (new Address(RESOLVE_ADDRESS(address, ramRomMap, state), instance.isROMaddress(address, state), instance.isRAMaddress(address), instance.isSRAMaddress(address, state), instance.isPortAddress(address)));
	}

	return (new Address(address, instance.isROMaddress(address, state), instance.isRAMaddress(address), instance.isSRAMaddress(address, state), instance.isPortAddress(address)));
}

/**
 * Any exception from resolving is swallowed and defaultValue is returned.
 */
protected static final int RESOLVE_ADDRESS(int romAddress, final RamRomMap ramRomMap, State state, int defaultValue) {
				try {
					return (RESOLVE_ADDRESS(romAddress, ramRomMap, state));
				} catch (Exception e) {
				}
				return (defaultValue);
}

}
