package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.TreeSet;
import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.set.IntHashSet;

public class Z80Disassembler {

	private static PrintStream ERROR_STREAM;

	private static final State DUMMY_STATE;

	protected static Z80Disassembler instance;

	protected static HashMap<IntHashSet> seen;

	protected static HashMap<IntHashSet> dataSeen;
	private static HashIntMap tableEntrySeen;
	private static BitSet labels;
	private static BitSet functionPointers;
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	private static boolean abort;

	private void analyzeTables(int[] bytes, RamRomMap map) {
		analyzeRamCodeWrites(bytes, map);

		analyzeMemoryJumps(bytes, map);
		analyzeJumpTables(bytes, map);
		int lastSize = jumpTables.size();
		analyzePointerTables(bytes, map);
		// Jump and pointer tables feed each other. lastSize++ keeps the loop running after pointer
		// tables changed, with at most 10 extra rounds.
		for (int i = 0; jumpTables.size() != lastSize && i < 10; i++) {
			lastSize = jumpTables.size();
			int lastSizePT = pointerTables.size();
			analyzeJumpTables(bytes, map);
			if (pointerTables.size() != lastSizePT) {
				analyzePointerTables(bytes, map);
				lastSize++;
			}
		}

		// A data mark is dropped once its position is code or lies strictly inside a table; a
		// table's start byte keeps its mark.
		for (int pos : dataSeen.keySet()) {
			if (isCode(pos)) {
				dataSeen.remove(pos);
			}
			for (Table table : jumpTables) {
				if (pos > table.start && pos < table.end) {
					dataSeen.remove(pos);
				}
			}
			for (Table table : pointerTables) {
				if (pos > table.start && pos < table.end) {
					dataSeen.remove(pos);
				}
			}
		}
	}

	public static void printStatistics() {
		for (Table table : jumpTables) {
			if (table.end > table.start)
				System.out.println(table);
		}
		for (Table table : jumpTables) {
			// Size is given in 2-byte entries: 0x1000 to 0x1010 gives 8. Tables with end <= start
			// are not printed but are still counted in the totals.
			if (table.end > table.start)
				System.out.print(String.format(", { 0x%x, %d }", table.start, (table.end - table.start) / 2));
		}
		System.out.println();
		System.out.println(jumpTables.size() + " jump tables found!");

		for (Table table : pointerTables) {
			if (table.end > table.start)
				System.out.print(String.format(", { 0x%x, %d }", table.start, (table.end - table.start) / 2));
		}
		System.out.println();
		System.out.println(pointerTables.size() + " pointer tables found!");
		for (Table table : pointerTables) {
			if (table.end > table.start)
				System.out.println(table);
		}

		for (int i = functionPointers.nextSetBit(0); i >= 0; i = functionPointers.nextSetBit(i + 1)) {
			System.out.print(Integer.toHexString(i) + " ");
		}
		System.out.println();
		System.out.println(functionPointers.cardinality() + " function pointers found!");
	}

	/**
	 * Tables are half-open [start, end); each overlapping pair is printed twice, once in each
	 * order.
	 */
	public static boolean checkOverlap(PrintStream out) {
		boolean overlapFound = false;
		for (Table t1 : jumpTables) {
			for (Table t2 : jumpTables) {
				if (t1 == t2)
					continue;
				if (t1.end <= t2.start || t2.end <= t1.start)
					continue;
				overlapFound = true;
				out.println("Jump Table " + t2 + " overlaps with " + t1);
			}
		}
		for (Table t1 : pointerTables) {
			for (Table t2 : pointerTables) {
				if (t1 == t2)
					continue;
				if (t1.end <= t2.start || t2.end <= t1.start)
					continue;
				overlapFound = true;
				out.println("Pointer Table " + t2 + " overlaps with " + t1);
			}
		}
		if (overlapFound)
			out.println();

		return overlapFound;
	}

	private static boolean hasVisitedEntryAt(Table table, int[] bytes, RamRomMap map, int pos) {
		try {
			int destAddress = RESOLVE_ADDRESS(READ_WORD(bytes, pos), map, table.state);
			return tableEntrySeen.containsKey(destAddress);
		} catch (ResolveAddressException e) {
			return true;
		}
	}

	private void analyzeJumpTables(int[] bytes, RamRomMap map) {
		// The analysis budget is the ROM size, but at least 0x800000 bytes.
		analyzeJumpTables(bytes, map, null, Math.max(bytes.length, 0x800000));
	}

	private void analyzeJumpTables(int[] bytes, RamRomMap map, IntDeque codeStack, int byteLimit) {
		final int WORD = 2;
		final int SEP = 3;

		BitSet failedAddresses = new BitSet();

		int lastSize = 0, _lastSize = 0;
		ArrayList<Table> tableList;

		// Tables are replaced during a pass, so each pass walks a copy and restarts as soon as one
		// changes (_lastSize = 1); it ends when a full pass leaves the set unchanged.
		while (jumpTables.size() != lastSize || _lastSize != 0) {
			if (abort) {
				throw new AbortException("Abort by user.");
			}

			_lastSize = 0;
			lastSize = jumpTables.size();
			tableList = new ArrayList<Table>(jumpTables);

			tableLoop: for (Table table : tableList) {
				if(_lastSize != 0) { //Abort this run as soon as a table has been changed.
					break tableLoop;
				}

				int length = WORD;
				int ldSize = 1;
				int jumpRegTarget = 2;

				// The register pair whose source starts at the table start is taken, default 2; a
				// source multiplier of 3 (SEP) gives 3-byte entries, otherwise 2-byte words.
				if (table.state.getRegPairs()[0].getSource() != null && table.state.getRegPairs()[0].getSource().getMin() == table.start)
					jumpRegTarget = 0;
				if (table.state.getRegPairs()[1].getSource() != null && table.state.getRegPairs()[1].getSource().getMin() == table.start)
					jumpRegTarget = 1;
				if (table.state.getRegPairs()[2].getSource() != null && table.state.getRegPairs()[2].getSource().getMin() == table.start)
					jumpRegTarget = 2;
				if (table.state.getRegPairs()[jumpRegTarget].getSource() != null && table.state.getRegPairs()[jumpRegTarget].getSource().getMin() > 0) {
					ldSize = table.state.getRegPairs()[jumpRegTarget].getSource().getMin();
					if (table.state.getRegPairs()[jumpRegTarget].getSource().getMultiplier() == SEP) {
						length = table.state.getRegPairs()[jumpRegTarget].getSource().getMultiplier();
					}
				}

				Z80Instruction ldInstr = getInstruction(ldSize);
				// LD HL,nn
				if (ldInstr != null && ldInstr.getOpCode() == 0x21 && !isRAMaddress(ldInstr.getArg())) {
					// The JP scan stops one byte before any later table's start.
					int limit = table.end;

					for (Table t : jumpTables) {
						if (t.start > table.start && limit > t.start) {
							limit = t.start - 1;
						}
					}

					// Table of JP nn instructions: stop at the first entry that is no jump to an instruction start
					int i;
					for (i = table.start; i < limit && bytes[i] == 0xc3
							&& !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(bytes, i + 1), map, table.state)); i += 3) {
					}
					// A shorter run of JPs shrinks the table to [start, i), or drops it when
					// empty; the cut entries' analysis is undone and the pass restarts.
					if (table.end != i) {
						Table temp = null;
						removeTable(jumpTables, table);
						if (i - table.start > 0) {
							temp = new Table(table, table.start, i);
							jumpTables.add(temp);
							_lastSize = 1;
						}
						cleanUpJumpTable(temp, table, bytes, map);
						break tableLoop;
					}

					for (i = table.start; i < table.end; i += 3) {
						if (table.visitedAddresses.containsKey(i)) {
							continue;
						}
						try {
							IntDeque addressQueue = new ArrayIntDeque();
							table.visitedAddresses.put(i, addressQueue);
							// Each JP entry is decoded as code at its own position; byteLimit
							// shrinks by the number of addresses decoded.
							boolean analyzed = analyze(bytes, map, UNRESOLVE_ADDRESS(i, table.state), i, -1, new int[] { -1 }, new State(table.state), addressQueue, byteLimit);
							byteLimit -= addressQueue.size();
							if (!analyzed) {
								undoCode(addressQueue, map);
								// If the first JP fails, the table moves forward by one 3-byte
								// entry.
								if (i == table.start) {
									Table temp = null;
									removeTable(jumpTables, table);
									if (table.start + 3 < table.end) {
										temp = new Table(table, table.start + 3, table.end);
										jumpTables.add(temp);
										_lastSize = 1;
									}
									break;
								}
							}
							if (codeStack != null) {
								codeStack.pushAll(addressQueue);
							}
						} catch (ResolveAddressException e) {
							continue;
						}
					}
					continue tableLoop;
				} else {
					int i;
					for (i = table.start; i < table.end; i += length) {
						if (!isCode(i)) {
							break;
						}
					}
					// If the first entry is not code, the entries are checked; otherwise the
					// leading entries already decoded as code are cut off.
					if (table.start == i) {
						i = table.end;
						boolean foundInvalidEntry = false;
						int z;
						// Skip trailing empty entries
						for (z = table.end; z > table.start; z -= length) {
							if (READ_WORD(bytes, z - length) > 0) {
								break;
							}
						}
						for (Table t : jumpTables) {
							if (t == table)
								continue;
							if (t.start > table.start && z > t.start) {
								int x;
								for (x = table.start; x < z; x += length) {
									if (!hasVisitedEntryAt(table, bytes, map, x)) {
										break;
									}
								}
								// Another table starts inside this one. If this table has an
								// unseen entry before the other's end, and either ends inside it
								// or the other is at least half as long as this table's overhang
								// past it, this table stops before it; otherwise the other is
								// dropped. E.g. this 0x100-0x140, other 0x120-0x130: 0x20 >= 0x10,
								// so z becomes 0x11f.
								if (x < t.end && (table.end <= t.end || (t.end - t.start) * 2 >= table.end - t.end)) {
									z = t.start - 1;
									continue;
								}
								removeTable(jumpTables, t);
								break;
							}
							if (table.start != t.start) {
								continue;
							}
							// Same start: with the same index register and bank 1 the longer table
							// survives, otherwise the shorter one does.
							if (table.indexedBy != null && table.indexedBy.equals(t.indexedBy) && table.state.getBank1().equals(t.state.getBank1())) {
								if (table.end > t.end) {
									removeTable(jumpTables, t);
								} else if (table.end < t.end) {
									z = t.end - 1;
								}
							} else {
								if (table.end < t.end) {
									removeTable(jumpTables, t);
								} else if (table.end > t.end) {
									z = table.start - 1;
								}
							}
							break;
						}
						int j = table.start;
						dataLoop: for (; j < table.end && _lastSize == 0; j += length) {
							// A label after the start also ends the table; with no label
							// nextSetBit gives -1, which the mask turns into 0x7fffffff, too large
							// to limit anything.
							z = Math.min(z, (labels.nextSetBit(table.start + 1) & Integer.MAX_VALUE) - 1);
							int x = j;
							int lastLen = -1;

							// Find the first entry that is not a valid code address
							while (x < z) {
								int b = READ_WORD(bytes, x);
								// A word equal to the previous one was already checked.
								if (b == lastLen) {
									x += length;
									continue;
								}
								lastLen = b;

								if (!isROMaddress(b, table.state)) {
									ERROR_STREAM.println("Non-ROM entry " + Integer.toHexString(READ_WORD(bytes, x)) + " in " + table);
									break;
								} else {
									// DUMMY_STATE is a shared scratch copy of the banks, so
									// checking an entry leaves table.state unchanged.
									DUMMY_STATE.setBank0(table.state.getBank0());
									DUMMY_STATE.setBank1(table.state.getBank1());
									DUMMY_STATE.setBank2(table.state.getBank2());
									DUMMY_STATE.setBank3(table.state.getBank3());
									DUMMY_STATE.setSRAMenabled(table.state.isSRAMenabled());
									DUMMY_STATE.setSRAMbank(table.state.getSRAMbank());
									// With 3-byte entries and a non-unique bank source, the bank
									// is read per entry, at the source minimum plus the entry's
									// offset in the table.
									if (length == 3) {
										if (DUMMY_STATE.getBank1().getSource() != null && !DUMMY_STATE.getBank1().getSource().isUnique()) {
											DUMMY_STATE
													.setBank1(READ_BYTE(bytes, map, DUMMY_STATE
															.getBank1()
															.getSource()
															.newValue(
																	DUMMY_STATE.getBank1().getSource().getMin() + x - table.start,
																	DUMMY_STATE.getBank1().getSource().getMin() + x - table.start), DUMMY_STATE));
										}
										if (hasBank2()) {
											if (DUMMY_STATE.getBank2().getSource() != null && !DUMMY_STATE.getBank2().getSource().isUnique()) {
												DUMMY_STATE
														.setBank2(READ_BYTE(bytes, map, DUMMY_STATE
																.getBank2()
																.getSource()
																.newValue(
																		DUMMY_STATE.getBank2().getSource().getMin() + x - table.start,
																		DUMMY_STATE.getBank2().getSource().getMin() + x - table.start), DUMMY_STATE));
											}
										}
									}
									// An entry that points into the middle of an instruction ends
									// the table.
									if (isSubInstructionByte(RESOLVE_ADDRESS(b, map, DUMMY_STATE))) {
										break;
									}
								}
								x += length;
							}
							
							if (x < table.end) {
								Table temp = null;
								removeTable(jumpTables, table);
								if (x - table.start > 0) {
									temp = new Table(table, table.start, x);
									jumpTables.add(temp);
									_lastSize = 1;
								}
								cleanUpJumpTable(temp, table, bytes, map);
								break dataLoop;
							}

							int address = READ_WORD(bytes, j);

							State state = table.state;
							if (length == 3) {
								state = new State(table.state);
								if (state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
									state.setBank1(READ_BYTE(bytes, map,
											state.getBank1().getSource().newValue(state.getBank1().getSource().getMin() + j - table.start, state.getBank1().getSource().getMin() + j - table.start), state));
								}
								if (hasBank2()) {
									if (state.getBank2().getSource() != null && !state.getBank2().getSource().isUnique()) {
										state.setBank2(READ_BYTE(bytes, map,
												state.getBank2().getSource().newValue(state.getBank2().getSource().getMin() + j - table.start, state.getBank2().getSource().getMin() + j - table.start), state));
									}
								}
							}

							int destAddress = RESOLVE_ADDRESS(address, map, state);
							
							if (foundInvalidEntry && failedAddresses.get(destAddress)) {
								break dataLoop;
							}
							
							// i holds the proposed end. It equals table.end until the first failed
							// entry sets it to that entry's position; a second failure ends the
							// scan there.
							if (address > 0 && !tableEntrySeen.containsKey(destAddress)) {
								if (failedAddresses.get(destAddress)) {
									if (i != table.end) {
										break dataLoop;
									}
									i = j;
								} else {
									IntDeque addressQueue = new ArrayIntDeque();
									table.visitedAddresses.put(destAddress, addressQueue);

									boolean analyzed = analyze(bytes, map, address, j, -1, new int[] { -1 }, new State(state), addressQueue, byteLimit);
									byteLimit -= addressQueue.size();
									if (!analyzed) {
										failedAddresses.set(destAddress);
										undoCode(addressQueue, map);
										if (i == table.end) {
											i = j;
											foundInvalidEntry = true;
										} else {
											break dataLoop;
										}
									} else {
										markSeen(address, map, state, j);
									}
									// Only the first table position that targets an address is
									// recorded.
									if (!tableEntrySeen.containsKey(destAddress)) {
										tableEntrySeen.put(destAddress, j);
									}
									if (codeStack != null) {
										codeStack.pushAll(addressQueue);
									}
								}
							}
							if (address > 0 && tableEntrySeen.containsKey(destAddress) && !isSeen(address, map, state, j) && isCode(destAddress)) {
								markSeen(address, map, state, j);
							}
							
							// While a cut is pending, a later entry that resolves to code moves i
							// past that entry, so one bad entry followed by good ones does not
							// shorten the table.
							if (i != table.end && j != table.start && isCode(destAddress)) {
								i = j + length;
							}
						}

						if (_lastSize == 0 && i != table.end) {
							Table temp = null;
							removeTable(jumpTables, table);
							if (i - table.start > 0) {
								temp = new Table(table, table.start, i);
								jumpTables.add(temp);
								_lastSize = 1;
							}
							cleanUpJumpTable(temp, table, bytes, map);
							break tableLoop;
						}
					} else {
						Table temp = null;
						removeTable(jumpTables, table);
						if (table.end > i) {
							temp = new Table(table, i, table.end);
							jumpTables.add(temp);
							_lastSize = 1;
						}
						cleanUpJumpTable(temp, table, bytes, map);
						break tableLoop;
					}
				}
			}
		}

		// Once stable, a table loaded through a unique address chain marks its start as data from
		// that load. The undo records are then cleared.
		for (Table table : jumpTables) {
			Value addressChain = table.source.getSource();

			if (addressChain != null && addressChain.isUnique()) {
				markDataSeen(table.start, addressChain.getMin(), true);
			}

			table.visitedAddresses.clear();
		}
	}

	/**
	 * Undoes the analysis of oldTable entries that newTable no longer holds: those before
	 * newTable.start and from newTable.end on, or the whole table when newTable is null. A target
	 * stays in tableEntrySeen while it is still seen from elsewhere.
	 */
	private static void cleanUpJumpTable(Table newTable, Table oldTable, int[] bytes, RamRomMap map) {
		int leftEnd = oldTable.end;
		int rightStart = oldTable.start;

		if (newTable != null) {
			leftEnd = newTable.start;
			rightStart = newTable.end;
		}

		if (leftEnd > oldTable.start) {
			// Stops once no visited entries remain.
			for (int j = oldTable.start; j < leftEnd && !oldTable.visitedAddresses.isEmpty(); j += 2) {
				if (!instance.isROMaddress(READ_WORD(bytes, j), oldTable.state)) {
					ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, j)) + " in " + oldTable);
				} else {
					int destAddress = RESOLVE_ADDRESS(READ_WORD(bytes, j), map, oldTable.state);

					if (oldTable.visitedAddresses.containsKey(destAddress)) {
						unmarkSeen(READ_WORD(bytes, j), map, oldTable.state, j);
						if (!isSeen(READ_WORD(bytes, j), map, oldTable.state, j)) {
							tableEntrySeen.remove(destAddress);
						}
						undoCode(oldTable.visitedAddresses.get(destAddress), map);
						oldTable.visitedAddresses.remove(destAddress);
					}
				}
			}
		}

		if (rightStart < oldTable.end) {
			for (int j = oldTable.end - 2; j >= rightStart && !oldTable.visitedAddresses.isEmpty(); j -= 2) {
				if (!instance.isROMaddress(READ_WORD(bytes, j), oldTable.state)) {
					ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, j)) + " in " + oldTable);
				} else {
					int destAddress = RESOLVE_ADDRESS(READ_WORD(bytes, j), map, oldTable.state);

					if (oldTable.visitedAddresses.containsKey(destAddress)) {
						// On this side the analysis is undone only if the entry was still marked
						// seen.
						boolean seen = isSeen(READ_WORD(bytes, j), map, oldTable.state, j);
						unmarkSeen(READ_WORD(bytes, j), map, oldTable.state, j);
						if(seen) {
							if (!isSeen(READ_WORD(bytes, j), map, oldTable.state, j)) {
								tableEntrySeen.remove(destAddress);
							}
							undoCode(oldTable.visitedAddresses.get(destAddress), map);
							oldTable.visitedAddresses.remove(destAddress);
						}
					}
				}
			}
		}
	}
}
