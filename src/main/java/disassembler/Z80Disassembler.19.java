package disassembler;
import assembler.Z80Instruction;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.TreeSet;
import system.RamRomMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;

/**
 * <h2>Z80 disassembler.</h2>
 *
 * Build instruction tables, data tables and build source code for the generated
 * assembler file.
 */
public class Z80Disassembler {
	/**
	 * An instance used for all operations.<br>
	 */
	protected static Z80Disassembler instance;

	/**
	 * Map. key = address of an instruction holding one half of a data pointer,
	 * value = address of the instruction holding the other half.
	 */
	private static HashIntMap dataSeenPartial;
	/** The code of the application/source file. */
	protected static byte[] code;

	/** Decoded instructions of the application. */
	private static HashMap<Z80Instruction> instructions;
	/**
	 * Minimum index value, indexed by mapped RAM address. It is scaled by the element size before
	 * it is added to a table address.
	 */
	private static int[] indexMinValues;
	/** <code>instructions.get(i) != null</code> iff <code>instructionStart.get(i)</code> */
	private static BitSet instructionStart;
	/**
	 * Set at RAM addresses whose content was used as an offset into a table.
	 */
	private static BitSet memoryTableRead;
	/**
	 * Table base is stored in a register.
	 */
	private static BitSet memoryTableReadRead;
	/**
	 * Map. key = table start address, value = tables referenced by the entries of that table, keyed by offset.
	 */
	private static HashMap<Map<Table>> entriesOfTablePointToTables;
	/**
	 * Map. key = address, value = list of addresses where stored.
	 */
	private static HashMap<List<Value>> memoryPointers;
	/**
	 * State for pointers in memoryPointers.
	 */
	private static HashMap<State> memoryPointerStates;
	/** Map. key = address, value = the table. */
	private static HashMap<Table> memoryTables;
	/** Tables in Z80 code. */
	private static TreeSet<Table> pointerTables;
	/**
	 * Map. Bank0 for address (key) to page. ROM 0-16383, RAM without paging.
	 */
	private static HashMap<Value> bank0;
	/**
	 * Map. Bank1 for address (key) to page. ROM 16384-32767, RAM without paging.
	 */
	private static HashMap<Value> bank1;
	/**
	 * Map. Bank2 for address (key) to page. ROM 32768-49151, RAM without paging.
	 */
	private static HashMap<Value> bank2;
	/**
	 * Map. Bank3 for address (key) to page. ROM 49152-65535, RAM without paging.
	 */
	private static HashMap<Value> bank3;
	/**
	 * BitSet. Address of Konami SCC and MegaROM mappers SRAM is enabled, set = enabled.
	 */
	private static BitSet sramEnabled;
	/**
	 * SRAM bank of Konami SCC and MegaROM mappers.
	 * Map. SRAM page for address (key) to page.
	 */
	private static HashMap<Value> sramBank;

	/** MSX of type 2 or newer*/
	protected static boolean msx_2 = false;

	/**
	 * Read the Z80 memory.
	 *
	 * @param memory    All memory.
	 * @param unaligned Offset added to the address.
	 * @param mem       Memory address to read from.
	 * @return Value read.
	 */
	protected static final Value READ_BYTE(int[] memory, RamRomMap mapper, Value mem, int unaligned, State state) {
		if (mem.isUnique()) {
			if (mem.getSource() != null && mem.getSource().isUnique()) {
				Address source = mem.getSource();
				Z80Instruction instruction = getInstruction(source);
				if (instruction != null && instruction.hasArg()) {
					Z80Instruction instruction2 = instance.getInstruction(memory, source.getMin() + instruction.getSize());
					// The argument matches either as one address within the same 16K page (low 14
					// bits), or as a pointer split over two instructions: the low byte comes from
					// this argument and bits 8-13 from the next instruction's argument.
					if (instruction2 != null && ((instruction.getArg() & 0x3fff) == (mem.getMin() & 0x3fff) ||
							((instruction2.hasArg() && (instruction.getArg() & 0xff) == (mem.getMin() & 0xff) &&
							(instruction2.getArg() & 0x3f) == ((mem.getMin() >> 8)& 0x3f))))) {
						if (toAddress(mem, mapper, state).isRomAddress()) {
							markDataSeen(mem, mapper, state, source);
							if (instruction.getArgSize() == 1 && instruction2.hasArg()
									&& (instruction2.getArg() & 0x3f) == ((mem.getMin() >> 8) & 0x3f)) {
								try {
									// Both directions are recorded. If markDataSeen throws, the
									// first entry stays and the reverse entry is not added.
									dataSeenPartial.put(source.getMin(), source.getMin() + instruction.getSize());
									markDataSeen(mem, mapper, state, source.getMin() + instruction.getSize());
									dataSeenPartial.put(source.getMin()+instruction.getSize(), source.getMin());
								} catch (ResolveAddressException e) {
									// Ignore
								}
							}
						} else if (toAddress(mem, mapper, state).isRamAddress()) {
							markRAMseen(mem, source, 1);
						} else if (toAddress(mem, mapper, state).isSramAddress()) {
							markSRAMseen(mem, state, source, 1);
						} else if (toAddress(mem, mapper, state).isPortAddress()) {
							markPortSeen(mem);
						}
					}
				}
			}
			// Always discards the RAM value stored at the address; the bookkeeping above has
			// already run.
			return READ_BYTE(memory, mapper, mem, unaligned, state, true);
		} else {
		  Value srcValue = mem;
		  if (srcValue.getSource() != null) {
		    Address stateSource;
			// A range of 0-65535 carries no address information, so the additional address is used
			// instead, unless the source is ROM with its own source.
			if (srcValue.getMin() == 0 && srcValue.getMax() == 65535
					&& (!srcValue.getSource().isRomAddress() || srcValue.getSource().getSource() == null)) {
				stateSource = srcValue.getSource().getAdditional();
			} else {
				stateSource = srcValue.getSource();
			}
		    if (stateSource != null && stateSource.getSource() != null) {
				if (stateSource.isRomAddress()) {
					Address tableStart = stateSource.getSource().getAdditional();
					Address tableOffset;
					// When the source's additional address is a known non-unique ROM pointer
					// table, the roles swap: it is the offset and the source is the start.
					if (tableStart != null && (!stateSource.getSource().isRomAddress() || stateSource.getSource().isUnique())
							&& tableStart.isRomAddress() && !tableStart.isUnique()
							&& getPointerTableStartingAt(tableStart.getMin()) != null) {
						tableOffset = tableStart;
						tableStart = stateSource.getSource();
					} else {
						tableOffset = stateSource.getSource();
					}
					if (tableOffset.isRamAddress() && tableOffset.isUnique()) {
						Table tableDef = memoryTables.get(tableOffset.getMin());
						if (tableDef != null) {
							// Table definition fetched. Table offset for memoryTables stored if needed.
							Map<Table> states = entriesOfTablePointToTables.get(tableDef.start);
							if (states == null) {
								states = new HashMap<Table>();
								entriesOfTablePointToTables.put(tableDef.start, states);
							}
							states.put(stateSource.getOffset(), new Table(tableDef.start, tableDef.end, stateSource, tableStart, new State(state, false)));
						}
						if (tableStart != null && tableStart.getSource() != null && tableStart.getSource().isRamAddress()
								&& tableStart.getSource().isUnique()) {
							memoryTableReadRead.set(tableStart.getSource().getMin());
						}
						memoryTableRead.set(tableOffset.getMin());
					} else if (tableOffset.isRomAddress() && !tableOffset.isUnique()) {
						Table tableDef = getPointerTableStartingAt(tableOffset.getMin());
						if (tableDef == null) {
							// The offset may point 2 bytes before the table's first entry.
							tableDef = getPointerTableStartingAt(tableOffset.getMin() + 2);
						}
						if (tableDef != null) {
							Map<Table> states = entriesOfTablePointToTables.get(tableDef.start);
							if (states == null) {
								states = new HashMap<Table>();
								entriesOfTablePointToTables.put(tableDef.start, states);
							}
							states.put(stateSource.getOffset(), new Table(tableDef.start, tableDef.end, stateSource, tableStart, new State(state, false)));
						}
					}
					int tableStartValue = stateSource.getMin();
					Address dataAddr = tableOffset;
					Z80Instruction instruction = getInstruction(dataAddr);
					// Uses whichever of the two addresses holds an instruction whose argument lies
					// 0 to 2 bytes below the table start within the 16K page. For example,
					// argument 0x4000 with table start 0x4002 gives -2 and is accepted.
					if (tableStart != null &&
							(instruction == null || !instruction.hasArg() ||
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) > 0 ||
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) < -2)) {
						dataAddr = tableStart;
						tableStart = tableOffset;
						instruction = getInstruction(dataAddr);
					}
					if (instruction != null && instruction.hasArg() &&
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) <= 0 &&
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) >= -2) {
						int tableStart_2 = stateSource.getMin();
						int tableEnd_2 = Math.min(memory.length-1, stateSource.getMax() + 1) - tableStart_2;
						// A length of -1 or -2 means the range gives no usable size. In that case
						// the 256 bytes before the start are scanned, e.g. start 0x5000 scans
						// 0x4F00-0x4FFF.
						if (tableStart_2 > 256 && (tableEnd_2 == -1 || tableEnd_2 == -2)) {
							tableEnd_2 = 256;
							tableStart_2 = tableStart_2 - tableEnd_2;
						}
						if (tableStart != null && tableStart.isRamAddress() && tableStart.isUnique()) {
								// Word entries: each step of the minimum index value moves the
								// start by 2 bytes.
								tableStart_2 += 2 * indexMinValues[instance.mapRAMaddress(tableStart.getMin())];
						}
						int tableEnd = tableStart_2;
						int intEnd = Math.min(1024, tableEnd_2);
						// Records of 16 bytes are walked one record at a time; anything else is
						// treated as a table of 2-byte words.
						int step = stateSource.getMultiplier() == 16 ? stateSource.getMultiplier() : 2;
						int val;
						for (int i = 0; i < intEnd; i+= step) {
							val = READ_WORD(memory, tableEnd);
							// 0xffff ends the table. Reads past the end of memory give 0, not
							// 0xffff.
							if (val == 0xffff) {
								// Unavaliable
								break;
							}
							if (instance.isROMaddress(val, state)) {
								// It is a rom address. It is not a pointer for the first dimension.
								if (tableEnd != tableStart_2 && isCode(tableEnd)) {
									// This value is not part of a table.
									break;
								}
								int tempAddr = RESOLVE_ADDRESS((val), mapper, state);
								if (tempAddr < val) {
									// Two dimensional not reached.
									break;
								}
								// The scan is cut at the nearest ROM address an entry points to,
								// so the table never covers the data it references. The
								// subtraction is masked to 31 bits, so a target below the table
								// start becomes a huge positive number and leaves intEnd
								// unchanged.
								intEnd = Math.min((tempAddr - tableStart_2 & 0X7FFFFFFF), intEnd);
							}
							tableEnd += step;
						}
						// Only tables of 1 to 1023 bytes are recorded.
						if (tableEnd > tableStart_2 && tableEnd - tableStart_2 < 1024) {
							if (step == 16) {
								// Stops at the first entry that points to code.
								for (int index = tableStart_2; index < tableEnd && (!instance.isROMaddress(READ_WORD(memory, index), state)
										|| !isCode(RESOLVE_ADDRESS(READ_WORD(memory, index), mapper, state))); index += stateSource.getMultiplier()) {
									addTable(pointerTables, index, index + 2, stateSource, tableStart, state);
								}
							} else {
								addTable(pointerTables, tableStart_2, tableEnd, stateSource, tableStart, state);
							}
						}
							
						markDataSeen(tableStartValue, dataAddr);
					}
				}
		    }
		    // Below happens when a filled table has a pointer that points beyond the table but the state contains an index value for the table within limits
		    Value extraValue = srcValue;
		    Address memIndexOffset = srcValue.getSource().getAdditional();
		    if (memIndexOffset != null && memIndexOffset.isRamAddress() && memIndexOffset.isUnique()) {
		    	// The table pointer may point past the table while the index stays within limits,
		    	// so it is moved back by the minimum index times the element size.
		    	extraValue = extraValue.add(indexMinValues[instance.mapRAMaddress(memIndexOffset.getMin())] * srcValue.getMultiplier());
		    }
		    if (toAddress(extraValue, mapper, state).isRomAddress()) {
		    	// A code byte here marks the next element, not data, so one element is skipped.
		    	boolean seemsCode = isCode(toAddress(extraValue, mapper, state).getMin());
	    		if (seemsCode) {
	    			// this it the adress of the next element in the table and NOT data bytes
			    	extraValue = extraValue.add(srcValue.getMultiplier());
		    	}
		    }
		    Address dataAddr = srcValue.getSource();
		    Z80Instruction instruction = getInstruction(dataAddr);
		    if (instruction != null && instruction.hasArg() &&
		    		(instruction.getArg() & 0x3fff) == (srcValue.getMin() & 0x3fff)) {
		    // Mark forward and backward references as pointer read.
			  Address memIndex2 = toAddress(extraValue, mapper, state);
			  if (memIndex2.isRomAddress()) {
				markDataSeen(memIndex2, dataAddr);
		    } else if (memIndex2.isRamAddress()) {
				markRAMseen(extraValue, dataAddr, 1);
			  } else if (memIndex2.isSramAddress()) {
				markSRAMseen(extraValue, state, dataAddr, 1);
			  } else if (memIndex2.isPortAddress()) {
				markPortSeen(extraValue);
			  }
		    }
		  	// A RAM pointer keeps every value stored into it. Each read re-reads all known
		  	// targets, and only the first state seen is kept.
		  	if (isRAMaddress(dataAddr)) {
		  		List<Value> pointerTarget = memoryPointers.get(dataAddr.getMin());
		  		if (pointerTarget == null) {
		  			pointerTarget = new ArrayList<Value>();
		  			memoryPointers.put(dataAddr.getMin(), pointerTarget);
		  		}
		  		if (!memoryPointerStates.containsKey(dataAddr.getMin())) {
		  			memoryPointerStates.put(dataAddr.getMin(), unmodifiableState(state));
		  		}
		  		for (Value i : pointerTarget) {
		  			READ_BYTE(memory, mapper, toAddress(i, mapper, state), state);
		  		}
		  		Table tableDef = memoryTables.get(dataAddr.getMin());
		  		if (tableDef != null && tableDef.start > 0) {
		  			// With bank 2 in use, an existing table is replaced only when it was seen
		  			// under the same bank 2 page.
		  			if (instance.hasBank2() && tableDef.state.getBank2().getMin() == state.getBank2().getMin()) {
		  				removeTable(pointerTables, tableDef);
		  			}
		  			pointerTables.add(new Table(tableDef, state));
		  		}
		  	}
		}
		// The byte's content is never known here. Only its address is carried as the source.
		return Value.newUnknownValue(toAddress(srcValue, mapper, state), 0xff);
	  }
	}

	/**
	 * Get instruction starting at this address.
	 * @param addr
	 * @return
	 */
	private static final Z80Instruction getInstruction(Address addr) {
		if (addr != null && addr.isRomAddress()) {
			return getInstruction(addr.getMin());
		}
		return null;
	}

	/**
	 * Get instruction starting at this address.
	 * @param addr
	 * @return
	 */
	static final Z80Instruction getInstruction(int addr) {
		if (!isInstruction(addr))
			return null;
		return instructions.get(addr);
	}

	/**
	 * <code>true</code> if an instruction starting at this address,
	 * <code>false</code> if the byte is data or otherwise unavaliable.
	 * @param addr
	 * @return
	 */
	public static final boolean isInstruction(int addr) {
		// The explicit check avoids the exception BitSet throws for a negative index.
		if (addr >= 0 && instructionStart.get(addr))
			return true;
		return false;
	}

	/**
	 * <code>true</code> if this is the second or later byte of an instruction,
	 * <code>false</code> if the byte is data, an instruction starts at this position
	 * or otherwise unavaliable.
	 * @param addr
	 * @return
	 */
	private static final boolean isSubInstructionByte(int addr) {
		if (isCode(addr) && ! instructionStart.get(addr))
			return true;
		return false;
	}

	private static final Z80Instruction getPrevInstruction(int addr) {
		// Looks back 1 to 3 bytes for the instruction that covers the previous byte.
		if (!isCode(addr - 1)) {
			return null;
		}
		for (int i = 1; i <= 3; ++i) {
			Z80Instruction instruction = getInstruction(addr - i);
			if (instruction != null) {
				return instruction;
			}
		}
		return null;
	}

	private static final void setInstruction(int addr, Z80Instruction instr) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// The first instruction stored at an address wins. Addresses at or past the code length
		// are silently ignored.
		if (addr < code.length && !instructionStart.get(addr)) {
			instructions.put(addr, instr);
			instructionStart.set(addr);
		}
	}

	private static final void removeInstruction(int addr) {
		instructions.remove(addr);
		instructionStart.clear(addr);
	}

	/**
	 * The ROM bank at address 0-16383.
	 * @param addr
	 * @return
	 */
	private static final Value getBank0(int addr) {
		Value res = bank0.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank0(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// Page 0 is never stored because a missing entry already reads as Value.ZERO.
		if (bank.getMin() > 0) {
			bank0.put(addr, bank);
		}
	}

	/**
	 * The ROM bank at address 16384-32767.
	 * @param addr
	 * @return
	 */
	static final Value getBank1(int addr) {
		Value res = bank1.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank1(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			bank1.put(addr, bank);
		}
	}

	/**
	 * The ROM bank at address 32768-49151.
	 * @param addr
	 * @return
	 */
	static final Value getBank2(int addr) {
		Value res = bank2.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank2(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			bank2.put(addr, bank);
		}
	}

	/**
	 * The ROM bank at address 49152-65535.
	 * @param addr
	 * @return
	 */
	static final Value getBank3(int addr) {
		Value res = bank3.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank3(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			bank3.put(addr, bank);
		}
	}

	/**
	 * Set whether SRAM is enabled at this address.
	 * @param addr
	 * @param enabled <code>true</code> if SRAM should be enabled,
	 */
	private static final void setSRAMenabled(int addr, boolean enabled) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		sramEnabled.set(addr, enabled);
	}

	/**
	 * <code>true</code> if SRAM is enabled at this address.
	 * @param addr
	 * @return
	 */
	private static final boolean isSRAMenabled(int addr) {
		return sramEnabled.get(addr);
	}

	/**
	 * The mapped SRAM bank.
	 * @param addr
	 * @return
	 */
	private static final Value getSRAMbank(int addr) {
		Value res = sramBank.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setSRAMbank(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			sramBank.put(addr, bank);
		}
	}

	private static final Value READ_BYTE(int[] memory, RamRomMap mapper, Value mem, int unaligned, State state, boolean discardStoredValue) {
		if (mem.isStackPointerValue()) {
			int oldOffset = mem.getOffset();
			// Each 2-byte stack offset maps to 3 stack slots, and slot 0 is skipped: offset 0 ->
			// 1, 1 -> 2, 2 -> 4, 3 -> 5. Negative offsets stay negative and read as unknown.
			int offset = oldOffset >= 0 ? ((oldOffset / 2) * 3) + (oldOffset % 2) + 1 : oldOffset;
			if (offset >= 0 && offset < state.getStack().size()) {
				Value value = (Value) state.getStack().get(offset);
				if (value == null) {
					throw new IllegalStateException("Reading null from stack");
				} else {
					return value;
				}
			} else {
				return Value.newUnknownValue(255);
			}
		} else if (mem instanceof Address) {
			Address mem2 = (Address) mem;
			if (unaligned != 0) {
				mem = mem.add(unaligned);
			}
			if (!mem2.isRomAddress()) {
				return READ_BYTE(memory, mapper, mem.getMin(), null, state, discardStoredValue);
			} else {
				return new Value(memory[mem.getMin()], mem2);
			}
		} else {
			return READ_BYTE(memory, mapper, mem.getMin() + unaligned, toAddress(new Value(mem.getMin() + unaligned, mem.getSource()), mapper, state), state, discardStoredValue);
		}
	}

	private static final Value READ_BYTE(int[] memory, RamRomMap mapper, int addr, Address addrAddr, State state, boolean discardStoredValue) {
		if (addrAddr == null) {
			addrAddr = toAddress(addr, mapper, state);
		}
		// On MSX1 the mask 0xdfff matches both 0xdffc-0xdfff and 0xfffc-0xffff, e.g. 0xfffd &
		// 0xdfff = 0xdffd. These addresses return the paging registers, not memory.
		if (!msx_2 && !(instance instanceof LR35902Disassembler)) {
			if ((addr & 0xdfff) == 0xdffc) {
				// MSX RAM paging.
				return state.getRAMvalue(addr);
			} else if ((addr & 0xdfff) == 0xdffd) {
				// MSX RAM paging.
				return state.getBank0().newSource(addrAddr);
			} else if ((addr & 0xdfff) == 0xdffe) {
				// MSX RAM paging.
				return state.getBank1().newSource(addrAddr);
			} else if ((addr & 0xdfff) == 0xdfff) {
				// MSX RAM paging.
				return state.getBank2().newSource(addrAddr);
			}
		}
		// One byte past 0xffff wraps to 0x0000, so a word read at 0xffff still works.
		if (addr == 0x10000) {
			// Address wraps around to 0x0000.
			return new Value(memory[0], toAddress(0, mapper, state));
		}
		if (addr < 0 || addr > 0xffff) {
			throw new ArrayIndexOutOfBoundsException(addr);
		}
		if (addrAddr.isUnknown())
			return Value.newUnknownValue(addrAddr, 0xff);
		else if (addrAddr.isRomAddress()) {
			// ROM
			if (memory != null && RESOLVE_ADDRESS(addr, mapper, state) < memory.length) {
				return new Value(memory[RESOLVE_ADDRESS(addr, mapper, state)], addrAddr);
			} else {
				return Value.newUnknownValue(addrAddr, 0xff);
			}
		} else if (addrAddr.isRamAddress()) {
			// RAM
			Value value = state.getRAMvalue(addr);
			// The stored value is dropped but its source is kept, so the origin of the pointer is
			// still tracked.
			if (!discardStoredValue) {
				return value;
			} else {
				return Value.newUnknownValue(toAddress(addrAddr.newSource(value.getSource()), mapper, state), 0xff);
			}
		} else if (addrAddr.isSramAddress()) {
			// Rombank SRAM / expansion cartridge.
			Value value = state.getSRAMvalue(addr);
			if (!discardStoredValue) {
				return value;
			} else {
				return Value.newUnknownValue(toAddress(addrAddr.newSource(value.getSource()), mapper, state), 0xff);
			}
		} else {
			return Value.newUnknownValue(addrAddr, 0xff);
		}
	}

	private static final int READ_BYTE(int[] memory, int addr) {
		if (addr >= memory.length) {
			return 0;
		}
		return memory[addr];
	}

	private static final int READ_WORD(int[] memory, int addr) {
		// Little-endian: low byte first. Bytes past the end of memory read as 0.
		return (READ_BYTE(memory, addr + 1) << 8) | READ_BYTE(memory, addr);
	}

	/**
	 * Read two consecutive bytes to a RegisterPair.<br>
	 * Call markDataSeen() if read from instruction argument to store correct memory offset should it be use to access a table.<br>
	 * Updates the register to distinguish between the case it is Unknown for the same source value.<br>
	 *
	 * @param reg
	 * @param memory    Memory to read from.
	 * @param mem       Memory address to read from.
	 */
	private static final void READ_WORD(RegisterPair reg, int[] memory, RamRomMap mapper, Value mem, State state) {
		if (mem.isUnique() && mem.getSource() != null && mem.getSource().isUnique()) {
			Address source = mem.getSource();
			Z80Instruction instruction = getInstruction(source);
			if (instruction != null && instruction.hasArg()) {
				// Unlike the byte read, the argument must match the address exactly, not just
				// within the 16K page.
				if (instruction.getArg() == mem.getMin()) {
					Address memIndex2 = toAddress(mem, mapper, state);
					if (memIndex2.isRomAddress()) {
						markDataSeen(memIndex2, source);
					} else if (memIndex2.isRamAddress()) {
						markRAMseen(memIndex2, source, 2);
					} else if (memIndex2.isSramAddress()) {
						markSRAMseen(memIndex2, state, source, 2);
					} else if (memIndex2.isPortAddress()) {
						markPortSeen(memIndex2);
					}
				}
			}
		}
		reg.lo.ld(READ_BYTE(memory, mapper, mem, state));
		reg.hi.ld(READ_BYTE(memory, mapper, mem.inc(), state));
		// If the pair was read from RAM holding unique values set by an instruction, use those values.
		Address memPointer = reg.getSource();
		// When both RAM bytes hold unique values written by a known instruction, those values
		// replace the unknown values that were read.
		if (memPointer != null && memPointer.isRamAddress()) {
			Value el1 = state.getRAMvalue(memPointer.getMin());
			Value el2 = state.getRAMvalue(memPointer.getMin() + 1);
			if ((el1.isUnique() && el2.isUnique()) && getInstruction(el1.getSource()) != null) {
				reg.lo.ld(el1);
				reg.hi.ld(el2);
			}
		}
	}

	private static final void WRITE_WORD(int[] memory, RamRomMap mapper, Value addrValue, Value lo, Value hi, State state) {
		// Writes to a non-unique address are not simulated.
		if (addrValue.isUnique()) {
			if (addrValue.getSource() != null && addrValue.getSource().isUnique()) {
				Address source = addrValue.getSource();
				Z80Instruction instruction = getInstruction(source);
				if (instruction != null && instruction.hasArg()) {
					if (instruction.getArg() == addrValue.getMin()) {
						if (instance.isRAMaddress(addrValue)) {
							markRAMseen(addrValue, source, 2);
						} else if (instance.isSRAMaddress(addrValue, state)) {
							markSRAMseen(addrValue, state, source, 2);
						} else if (instance.isPortAddress(addrValue)) {
							markPortSeen(addrValue);
						}
					}
				}
			}
			WRITE_BYTE(memory, mapper, addrValue.getMin(), lo, state);
			WRITE_BYTE(memory, mapper, addrValue.getMin() + 1, hi, state);
		}
	}

	/**
	 * Writes to simulated memory.
	 * @param addrValue
	 * @param value
	 */
	protected static final void WRITE_BYTE(int[] memory, RamRomMap mapper, Value addrValue, Value value, State state) {
		WRITE_BYTE(memory, mapper, addrValue, 0, value, state);
	}

	/**
	 * Writes to simulated memory.
	 * @param addrValue
	 * @param unaligned Offset to write to 1 or 0.
	 * @param value
	 */
	protected static final void WRITE_BYTE(int[] memory, RamRomMap mapper, Value addrValue, int unaligned, Value value, State state) {
		// Stack writes are not simulated through this path.
		if (addrValue.isStackPointerValue()) {
			return;
		} else if (addrValue.isUnique()) {
			if (addrValue.getSource() != null && addrValue.getSource().isUnique()) {
				Address source = addrValue.getSource();
				Z80Instruction instruction = getInstruction(source);
				if (instruction != null && instruction.hasArg()) {
					if (instruction.getArg() == addrValue.getMin()) {
					  if (instance.isRAMaddress(addrValue.getMin())) {
						markRAMseen(addrValue, source, 1);
					  } else if (instance.isSRAMaddress(addrValue.getMin(), state)) {
						markSRAMseen(addrValue, state, source, 1);
					  } else if (instance.isPortAddress(addrValue.getMin())) {
						  markPortSeen(addrValue);
					  }
					}
				}
			}
			WRITE_BYTE(memory, mapper, addrValue.getMin() + unaligned, value, state);
		} else if (addrValue.getSource() != null && addrValue.getSource().isRomAddress()
				&& (addrValue.getSource().getMultiplier() == 2
					|| (addrValue.getSource().getSource() != null && addrValue.getSource().getSource().getMultiplier() == 2))) {
			READ_BYTE(memory, mapper, addrValue, state);
		}
	}

}
