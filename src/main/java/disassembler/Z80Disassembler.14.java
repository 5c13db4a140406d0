package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.TreeSet;
import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

@SuppressWarnings("deprecation")
public class Z80Disassembler{
	
	private static PrintStream ERROR_STREAM;

	protected static Z80Disassembler instance;

	/**
	 * These maps are keyed by address, and each holds the set of pcs that reached or accessed that
	 * address.
	 */
	protected static HashMap<IntHashSet> seen;
	protected static HashMap<IntHashSet> dataSeen;
	protected static HashMap<IntHashSet> ramSeen;
	protected static HashMap<IntHashSet> sramSeen;
	protected static HashMap<IntHashSet> portSeen;
	private static HashMap<IntHashSet> path;
	
	private static HashIntMap ramSizes;
	private static HashIntMap sramSizes;
	
	private static BitSet dataSeenExact;
	private static BitSet overridingRet;

	private static int[] indexMinValues;
	private static BitSet memoryJump;
	private static BitSet entriesOfTablePointToTablesOfJumpTables;
	private static HashMap<Table> memoryTables;

	private static TreeSet<Table> jumpTables;
	private static IntDeque retAddresses;

	private static boolean abort;
	protected static boolean msx_2;

	private boolean JP_rr(DisassemblerState dState, Z80Instruction instruction, State state, int regPairIndex, int pc, int depth, IntDeque branchLabels){
		int[] memory = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		int retAddressStackPos = dState.retAddressStackPos;

		RegisterPair[] regs = state.getRegPairs();
		if (regs[regPairIndex].getValue().isUnique()){
			//register pair holds a unique value
			Value destinations = regs[regPairIndex].getValue();
			// This is an identity check: only the very Value object holding the return address
			// counts as a return, and no new path is followed.
			if (destinations == dState.retAddressValue){
				return false;
			}
			//add to paths and labels
			Address source = null;
			if (regs[regPairIndex].getSource() != null){
				source = regs[regPairIndex].getSource();
			}
			else if (regs[regPairIndex].lo.getSource() != null){
				source = regs[regPairIndex].lo.getSource();
			}
			int lastLabelPos = pc - instruction.getSize();
			// pc already points past this instruction. The seen-mark is keyed by where the pointer
			// was loaded from, falling back to this instruction's own address.
			int baseposition = source != null ? source.getMin() : lastLabelPos;
			if (isROMaddress(destinations, state) && !isSeen(destinations.getMin(), ramRomMap, state, baseposition)){
				if (source != null && source.getSource() != null && !isCode(baseposition)){
						addTable(jumpTables, baseposition, baseposition + 2, source.getSource(), null, state);
				}
				markSeen(destinations.getMin(), ramRomMap, state, baseposition);
				state.setPC(destinations.getMin());
				return true;
			}
			else {
				return false;
			}
		}
		else {
			//instruction uses indeterminate value
			Address address = regs[regPairIndex].getSource();
			if (address != null){
				if (regs[regPairIndex].isRAMsource()){
					Table table = memoryTables.get(address.getMin());
					// A new empty table is made only when the key is absent; a key already present
					// with a null value stays as it is.
					if (table == null){
						if (!memoryTables.containsKey(address.getMin())){
							table = new Table(0, 0, address, null, state);
							memoryTables.put(address.getMin(), table);
						}
					}
					else if (table.start > 0){
						// A copy of the table is queued so that it is tied to the current state.
						jumpTables.add(new Table(table, state));
					}
					memoryJump.set(address.getMin());
				}
				else if (!address.isUnique() && address.getMin() > 0){
					int tableStart = address.getMin();
					int remainingEntries = Math.min(memory.length - 1, address.getMax() + 1) - tableStart;
					// Entries are 3 bytes apart when the multiplier is 3, otherwise 2 (one word).
					int offset = address.getMultiplier() == 3 ? address.getMultiplier() : 2;
					
					// A span of -1 or -2 is treated as a 256-byte table that ends at the original
					// start address.
					if (tableStart > 256 && (remainingEntries == -1 || remainingEntries == -2)){
						remainingEntries = 256;
						tableStart -= remainingEntries;
					}
					
					Address indexAddress = address.getSource() != null ? address.getSource().getAdditional() : null;
					if (indexAddress != null && indexAddress.isRamAddress() && indexAddress.isUnique()){
						// Code just before a table that does not start with code means the table
						// begins here, so the index minimum resets to 0. Otherwise the start skips
						// index values already known not to occur: a minimum of 4 with offset 2
						// moves it 8 bytes.
						if (isCode(tableStart - 1) && !isCode(tableStart)){
							indexMinValues[mapRAMaddress(indexAddress.getMin())] = 0;
						}
						else {
							tableStart += indexMinValues[mapRAMaddress(indexAddress.getMin())] * offset;
						}
					}
					
					// Leading entries that are code or do not hold a ROM address are skipped.
					while (remainingEntries > 0){
						if (isCode(tableStart) || !isROMaddress(READ_WORD(memory, tableStart), state)){
							tableStart += offset;
							remainingEntries -= offset;
						}
						else {
							break;
						}
					}
					
					if (remainingEntries > 0 && indexAddress != null && indexAddress.isRamAddress()){
						// Records the lowest index that gives a usable entry. A start moved from
						// 0x5000 to 0x5006 with offset 2 gives 3.
						if (indexMinValues[mapRAMaddress(indexAddress.getMin())] < (tableStart - address.getMin())/offset){
							indexMinValues[mapRAMaddress(indexAddress.getMin())] = (tableStart - address.getMin())/offset;
						}
					}

					int tableStop = tableStart;
					int remainingEntries2 = 0;
					// The table ends at the first entry that has a label on either byte, holds no
					// ROM address, or points into the middle of an instruction.
					while (remainingEntries2 < remainingEntries && !hasLabel(tableStop) && !hasLabel(tableStop + 1) && isROMaddress(READ_WORD(memory, tableStop), state)){
						if (isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(memory, tableStop), ramRomMap, state))){
							break;
						}
						tableStop += offset;
						remainingEntries2 += offset;
					} // go through possible jump table entries

					if (tableStop > tableStart){
						addTable(jumpTables, tableStart, tableStop, regs[regPairIndex].getSource(), indexAddress, state);
					}
				}
				else if (regs[regPairIndex].getMinValue() > 0){
					int jumpTableStart = RESOLVE_ADDRESS(regs[regPairIndex].getMinValue(), ramRomMap, state);
					Address indexAddress = null;
					if (regs[regPairIndex].getSource() != null){
						indexAddress = regs[regPairIndex].getSource().getAdditional();
					}
					
					// Walks back over earlier 0xC3 (JP nn) bytes that are not code yet to find the
					// first entry of a table of 3-byte jumps; jumpTableStart - 3 stays
					// non-negative.
					while (jumpTableStart > 3){
						if (memory[jumpTableStart - 3] == 0xc3 && !isCode(jumpTableStart - 3)){
							jumpTableStart -= 3;
						}
						else {
							break;
						}
					}
					
					int jumpTableStop = jumpTableStart;
					while (memory[jumpTableStop] == 0xc3){
						// The word after the 0xC3 opcode is the jump target.
						if (isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(memory, jumpTableStop + 1), ramRomMap, state))){
							break;
						}
						jumpTableStop += 3;
					}
					if (jumpTableStop > jumpTableStart){
						addTable(jumpTables, jumpTableStart, jumpTableStop, toAddress(regs[regPairIndex].getValue(), ramRomMap, state), indexAddress, state);
					}
				}
				else if (regs[regPairIndex].isROMsource() && !isCode(address.getMin())){
					// handle pointer to some subroutine
					int subroutinePointer = READ_WORD(memory, address.getMin());
					if (instance.isROMaddress(subroutinePointer, state) && !isSubInstructionByte(RESOLVE_ADDRESS(subroutinePointer, ramRomMap, state))){
						
						ArrayIntDeque subBranchLabels = new ArrayIntDeque();
						// If the sub-analysis fails, the code it marked is undone; if it succeeds,
						// its branch labels pass to the caller.
						if (!analyze(dState, subroutinePointer, pc - instruction.getSize(), -1, new int[]{-1}, state, depth + 1, subBranchLabels)){
							undoCode(subBranchLabels, ramRomMap);
						}
						else{
							branchLabels.pushAll(subBranchLabels);
						}
					}
				}
				else if (address.getSource() != null){
					Address nextAddress = address.getSource().getAdditional();
					nextAddress = nextAddress != null ? nextAddress.getSource() : null;
					nextAddress = nextAddress != null ? nextAddress.getAdditional() : null;
					if (nextAddress != null && nextAddress.isRomAddress() && !nextAddress.isUnique()){
						entriesOfTablePointToTablesOfJumpTables.set(nextAddress.getMin());
					}
					else if (address.getMultiplier() == 2 && address.getSource().isRamAddress()){
						Table table = memoryTables.get(address.getSource().getMin());
						if (table == null){
							if (!memoryTables.containsKey(address.getSource().getMin())){
								table = new Table(0, 0, address.getSource(), null, state);
								memoryTables.put(address.getSource().getMin(), table);
							}
						}
						memoryJump.set(address.getSource().getMin());
					}
				}
			}
		}


		// With a return address tracked on the stack, the jump may really act as a return through
		// a word built on a copy of the state. The copy's stack needs three entries: the top is
		// dropped, then the low and high bytes are popped, and LinkedList.pop throws when it runs
		// out.
		if (retAddressStackPos != 0 && !state.getStack().isEmpty()){
			State stateCopy = new State(state);
			LinkedList<Value> stack = stateCopy.getStack();
			stack.pop();
			Value low = stack.pop();
			Value high = stack.pop();
			if (low.getSource() == null || high.getSource() == null || !low.isUnique() || !high.isUnique()){
				return false;
			}
			// Both bytes must come from adjacent memory, the high byte one above the low, so they
			// form one little-endian word. Low 0x34 from 0x8000 and high 0x12 from 0x8001 give
			// 0x1234.
			if ((high.getSource().getMin() - low.getSource().getMin()) != 1){
				return false;
			}
			int dest = (high.getMin() << 8) | low.getMin();
			
			if (isROMaddress(dest, state) && !isSeen(dest, ramRomMap, state, low.getSource().getMin())){
				boolean label = hasLabel(dest);
				markSeen(dest, ramRomMap, state, low.getSource().getMin());
				overridingRet.set(low.getSource().getMin());
				ArrayIntDeque subBranchLabels = new ArrayIntDeque();
				if (!analyze(dState, dest, low.getSource().getMin(), -1, new int[]{-1}, stateCopy, depth + 1, subBranchLabels)){
					undoCode(subBranchLabels, ramRomMap);
					// The label is removed only if it did not exist before markSeen added it, so
					// older labels survive a failed sub-analysis.
					if (!label){
						removeLabel(dest);
					}
				}
				else{
					branchLabels.pushAll(subBranchLabels);
				}
				// This path always returns false; JP_rr returns true only when it has set the
				// state's PC to a new unique target.
				return false;
			}
		}
		
		return false;
	}

	private static void EX_SP_HL(DisassemblerState dState, State state, int regPairIndex, int pc){
		int[] memory = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		int retAddressStackPos = dState.retAddressStackPos;

		RegisterPair[] rp = state.getRegPairs();
		// EX (SP),HL followed by RET (0xC9) jumps to the value the register pair held.
		if (memory[pc] == 0xc9){
			//followed by RET
			Address address = rp[regPairIndex].getSource();
			
			if (rp[regPairIndex].isRAMsource()){
				Table table = memoryTables.get(address.getMin());
				if (table == null){
					if (!memoryTables.containsKey(address.getMin())){
						table = new Table(0, 0, address, null, state);
						memoryTables.put(address.getMin(), table);
					}
					memoryJump.set(address.getMin());
				}
				else if (table.start > 0){
					jumpTables.add(table);
				}
			}
			else if (rp[regPairIndex].hasMultipleSources() && address.isRomAddress()){
				int remainingEntries = Math.min(memory.length - 1, address.getMax() + 1) - address.getMin();
				if (!address.isUnique()){
					int tableStart = address.getMin();
					
					Address indexAddress = address.getSource().getAdditional();
					if (indexAddress != null && indexAddress.isUnique() && indexAddress.isRamAddress()){
						tableStart += indexMinValues[instance.mapRAMaddress(indexAddress.getMin())] * 2;
					}
	
					// An entry that is already code cannot belong to the table, so the first one
					// is skipped.
					if (isCode(tableStart)){
						tableStart += 2; remainingEntries -= 2;
					}
					
					int tableEnd = tableStart;
					int remainingEntries2 = 0;
					while (remainingEntries2 < remainingEntries && !hasLabel(tableEnd) && !hasLabel(tableEnd + 1) && instance.isROMaddress(READ_WORD(memory, tableEnd), state)){
						int destination = RESOLVE_ADDRESS(READ_WORD(memory, tableEnd), ramRomMap, state);
						if (!instance.isROMaddress(READ_WORD(memory, tableEnd), state) || isSubInstructionByte(destination)){
							break;
						}
						tableEnd += 2;
						remainingEntries2 += 2;
					}
	
					if (tableEnd > tableStart){
						if (remainingEntries != address.getMax() - address.getMin() && indexAddress != null && indexAddress.isUnique() && indexAddress.isRamAddress() && indexMinValues[instance.mapRAMaddress(indexAddress.getMin())] < (tableStart - address.getMin())/2){
							indexMinValues[instance.mapRAMaddress(indexAddress.getMin())] = (tableStart - address.getMin())/2;
						}
						addTable(jumpTables, tableStart, tableEnd, rp[regPairIndex].getSource(), indexAddress, state);
					}
				}
			}
		}
		
		// This swaps the tracked return-address marker the way the exchange does: 0 on top is
		// replaced by the register's value (resolved when in ROM), and anything else is replaced
		// by 0.
		if (retAddressStackPos == 0){
			if (!retAddresses.isEmpty()){
				if (retAddresses.pop() == 0){
					if (instance.isROMaddress(rp[regPairIndex].getMinValue(), state)){
						retAddresses.push(RESOLVE_ADDRESS(rp[regPairIndex].getMinValue(), ramRomMap, state));
					}
					else{
						retAddresses.push(rp[regPairIndex].getMinValue());
					}
				}
				else{
					retAddresses.push(0);
				}
			}
		}
		// The exchange runs only after the pre-exchange register value has been used above.
		state.exStackTopHL(regPairIndex);
	}
	
	protected static final void LD_nn_SP(Z80Instruction instruction, State state){
		state.saveSP(instruction.getArg());
	}

	private static final void LD_nn_rr(Z80Instruction instruction, State state, int[] memory, RamRomMap ramRomMap, RegisterPair rp){
		WRITE_WORD(memory, ramRomMap, 
				new Value(instruction.getArg(), toAddress(state.getPC() - instruction.getSize(), ramRomMap, state)), 
				rp.lo.getValue(), 
				rp.hi.getValue(), 
				state);
	}
	
	protected static void markPortSeen(Value port){
		// Only port values loaded from ROM are recorded, keyed by mapped port and the loading
		// address.
		if (port.getSource() != null && port.getSource().isRomAddress()){
			markPortSeen(instance.mapPortAddress(port.getMin()), port.getSource().getMin());
		}
	}

	protected static void markPortSeen(int port, int pc){
		IntHashSet addressesSeen = portSeen.get(port);
		if (addressesSeen == null){
			addressesSeen = new IntHashSet();
			portSeen.put(port, addressesSeen);
		}
		addressesSeen.add(pc);
	}

	private static void unmarkPortSeen(int port, int pc){
		try{
			IntHashSet addressesSeen = portSeen.get(port);
			if (addressesSeen != null && addressesSeen.contains(pc)){
				addressesSeen.remove(pc);
				// Empty sets are removed so that a missing key always means "not seen".
				if (addressesSeen.isEmpty()){
					portSeen.remove(port);
				}
			}
		}
		catch (Exception e){}
	}

	private static boolean isPortSeen(int port, int pc){
		// A pc that is not code never counts as having seen a port.
		if (!isCode(pc)){
			return false;
		}
		IntHashSet addressesSeen = portSeen.get(port);
		if (addressesSeen != null && addressesSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static boolean isPortRead(int mappedAddress, int pc){

		if (!isPortSeen(mappedAddress, pc)){
			return false;
		}
		Z80Instruction instr = getInstruction(pc);
		if (instr == null){
			return false;
		}
		if (instr.isPortRead()){
			return true;
		}
		else if (instr.isPortWrite()){
			return false;
		}
		
		// The direction is decided by the first port read or write found in this instruction and
		// up to three that follow it, looking one jump deep into each jump target. If none turns
		// up, the port counts as not read.
		pc += instr.getSize();
		int tries = 0;
		while (tries < 3){
			instr = getInstruction(pc);
			if (instr == null){
				return false;
			}
			if (instr.hasDestination()){
				Z80Instruction instr2 = getInstruction(instr.getDestination(pc, 0));
				if (instr2 != null){
					if (instr2.isPortRead()){
						return true;
					}
					else if (instr2.isPortWrite()){
						return false;
					}
				}
			}
			if (instr.isPortRead()){
				return true;
			}
			else if (instr.isPortWrite()){
				return false;
			}
			
			pc += instr.getSize();
			tries++;
		}
		
		return false;
	}

	private static void markRAMseen(Value seen, Address pc, int size){
		markRAMseen(seen, pc.getMin(), size);
	}

	private static void markRAMseen(Value seen, int pc, int size){
		markRAMseen(seen.getMin(), pc, size);
	}
	
	protected static void markRAMseen(int seen, int pc, int size){
		if (size <= 0){
			throw new IllegalArgumentException("size must be a natural number: " + size);
		}
		// Addresses outside RAM are ignored without error.
		if (instance.isRAMaddress(seen)){
			int mappedAddress = instance.mapRAMaddress(seen);
			IntHashSet pcsSeen = ramSeen.get(mappedAddress);
			if (pcsSeen == null){
				pcsSeen = new IntHashSet();
				ramSeen.put(mappedAddress, pcsSeen);
			}
			pcsSeen.add(pc);
			
			// Keeps the largest access size per mapped RAM address: a byte access and then a word
			// access leave 2.
			if (!ramSizes.containsKey(mappedAddress) || ramSizes.get(mappedAddress) < size){
				ramSizes.put(mappedAddress, size);
			}
		}
	}

	protected static boolean isRAMseen(int seen, int pc){
		IntHashSet pcsSeen = ramSeen.get(seen);
		if (pcsSeen != null && pcsSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}

	private static void markSRAMseen(Value seen, State state, Address pc, int size){
		markSRAMseen(seen, state, pc.getMin(), size);
	}

	private static void markSRAMseen(Value seen, State state, int pc, int size){
		markSRAMseen(seen.getMin(), state, pc, size);
	}
	
	private static void markSRAMseen(int seen, State state, int pc, int size){
		if (size <= 0){
			throw new IllegalArgumentException("size must be a natural number: " + size);
		}
		int mappedAddress = instance.mapSRAMaddress(seen, state);
		IntHashSet pcsSeen = sramSeen.get(mappedAddress);
		if (pcsSeen == null){
			pcsSeen = new IntHashSet();
			sramSeen.put(mappedAddress, pcsSeen);
		}
		pcsSeen.add(pc);
		// Any SRAM access also marks SRAM as enabled at this pc, and there is no RAM-range check
		// here.
		setSRAMenabled(pc, true);
		
		if (!sramSizes.containsKey(mappedAddress) || sramSizes.get(mappedAddress) < size){
			sramSizes.put(mappedAddress, size);
		}
	}
	
	private static boolean isSRAMseen(int seen, State state, int pc){
		IntHashSet pcsSeen = sramSeen.get(instance.mapSRAMaddress(seen, state));
		if (pcsSeen != null && pcsSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}

	private static void markDataSeen(int value, RamRomMap ramRomMap, State state, int pc, boolean singlePixel){
		if (!instance.isROMaddress(value, state)){
			throw new IllegalArgumentException(Integer.toHexString(value) + " is no ROM address.");
		}
		markDataSeen(RESOLVE_ADDRESS(value, ramRomMap, state), pc, singlePixel);
	}
	
	private static void markDataSeen(Value value, RamRomMap ramRomMap, State state, Address pc){
		markDataSeen(value, ramRomMap, state, pc.getMin());
	}

	private static void markDataSeen(Value value, RamRomMap ramRomMap, State state, int pc){
		Address a = toAddress(value, ramRomMap, state);
		markDataSeen(a, pc);
		// Records the bank mapping that was active at the accessing pc.
		setBank0(pc, state.getBank0());
		setBank1(pc, state.getBank1());
		setBank2(pc, state.getBank2());
		setBank3(pc, state.getBank3());
	}
	
	private static void markDataSeen(Address value, Address pc){
		if (!pc.isRomAddress()){
			throw new IllegalArgumentException(Integer.toHexString(pc.getMin()) + " is no ROM address.");
		}
		markDataSeen(value, pc.getMin());
	}
	
	private static void markDataSeen(Address value, int pc){
		if (!value.isRomAddress()){
			throw new IllegalArgumentException(Integer.toHexString(value.getMin()) + " is no ROM address.");
		}
		markDataSeen(value.getMin(), pc);
	}
	
	private static void markDataSeen(int value, Address pc){
		markDataSeen(value, pc.getMin());
	}

	private static void markDataSeen(int value, int pc){
		markDataSeen(value, pc, false);
	}

	/**
	 * Code bytes are never recorded as data. For word reads, a set within ±2 bytes is shared, and
	 * a non-exact set one byte higher is moved down to this address. For single-pixel reads,
	 * non-exact sets one or two bytes lower are moved up. Exact addresses are never moved
	 * afterwards.
	 */
	private static void markDataSeen(int value, int pc, boolean singlePixel){
		if (!isCode(value)){
			IntHashSet pcsSeen = dataSeen.get(value);
			if (!singlePixel){
				if (pcsSeen == null && !dataSeenExact.get(value + 1)){
					pcsSeen = dataSeen.get(value + 1);
					if (pcsSeen != null){
						dataSeen.put(value, pcsSeen); //HashSet von vorne nach hinten verschieben
						dataSeen.remove(value + 1);
					}
				}
				if (pcsSeen == null){
					pcsSeen = dataSeen.get(value + 2);
				}
				if (pcsSeen == null){
					pcsSeen = dataSeen.get(value - 1);
				}
				if (pcsSeen == null){
					pcsSeen = dataSeen.get(value - 2);
				}
			}
			else{
				if (pcsSeen == null && value > 1 && !dataSeenExact.get(value - 1)){
					pcsSeen = dataSeen.get(value - 1);
					if (pcsSeen != null){
						dataSeen.put(value, pcsSeen); //HashSet von hinten nach vorne verschieben
						dataSeen.remove(value - 1);
					}
				}
				if (pcsSeen == null && value > 2 && !dataSeenExact.get(value - 2)){
					pcsSeen = dataSeen.get(value - 2);
					if (pcsSeen != null){
						dataSeen.put(value, pcsSeen); //HashSet von hinten nach vorne verschieben
						dataSeen.remove(value - 2);
					}
				}
			}
			
			if (pcsSeen == null){
				pcsSeen = new IntHashSet();
				dataSeen.put(value, pcsSeen);
			}
			// Marking this address exact keeps later reads from moving its set.
			if (singlePixel){
				dataSeenExact.set(value);
			}
			pcsSeen.add(pc);
		}
	}

	private static void unmarkDataSeen(int value, RamRomMap ramRomMap, State state, int pc){
		try{
			unmarkDataSeen(RESOLVE_ADDRESS(value, ramRomMap, state), pc);
		}
		catch (Exception e){}
	}

	private static void unmarkDataSeen(int value, int pc){
		try{
			IntHashSet pcsSeen = dataSeen.get(value);
			if (pcsSeen != null && pcsSeen.contains(pc)){
				pcsSeen.remove(pc);
				if (pcsSeen.isEmpty()){
					dataSeen.remove(value);
				}
			}
		}
		catch (Exception e){}
	}

	private static boolean isDataSeen(int address, RamRomMap ramRomMap, State state, int pc){
		IntHashSet pcsSeen = dataSeen.get(RESOLVE_ADDRESS(address, ramRomMap, state));
		if (pcsSeen != null && pcsSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}

	private static boolean isLoop(int destination){
		return isLoop(destination, 1, new HashMap<Boolean>());
	}
	
	private static boolean isLoop(int destination, int level, Map<Boolean> loopRecord){
		// Recursion stops at depth 32 or on abort, and the memo is shared only within one
		// top-level call.
		if (level > 32 || abort){
			return false;
		}
		Boolean knownLoop = loopRecord.get(destination);
		if (knownLoop != null){
			return knownLoop;
		}
		
		IntHashSet refs1 = path.get(destination);
		if (refs1 == null){
			loopRecord.put(destination, false);
			return false;
		}
		
		// path maps a target to its sources, so this follows the first predecessor backwards. Two
		// sets being the same object means they belong to the same node.
		IntHashSet refs2 = path.get(refs1.keys()[0]);
		if (refs2 == null){
			loopRecord.put(destination,false);
			return false;
		}

		// refs1 advances one step, refs2 two steps per iteration
		while (refs1 != null && refs2 != null){
			if (refs1 == refs2){
				loopRecord.put(destination, true);
				return true;
			}
			
			// A node with several predecessors is checked through each of them, except the
			// starting destination itself.
			if (refs1.size() > 1){
				for (int refLabel: refs1.keys()){
					if (refLabel == destination){
						continue;
					}
					if (isLoop(refLabel, level + 1, loopRecord)){
						loopRecord.put(destination, true);
						return true;
					}
				}
			}
			
			IntHashSet refs3 = path.get(refs2.keys()[0]);
			if (refs3 == null){
				loopRecord.put(destination, false);
				return false;
			}
			if (refs3 == refs1){
				loopRecord.put(destination, true);
				return true;
			}
			
			refs2 = path.get(refs3.keys()[0]);
			refs1 = path.get(refs1.keys()[0]);
		}
		loopRecord.put(destination, false);
		return false;
	}
	
	private static void addPath(int from, int to){
		// Edges are stored in reverse: the key is the target and the set holds the sources.
		IntHashSet refs = path.get(to);
		if (refs == null){
			refs = new IntHashSet();
			path.put(to, refs);
		}
		refs.add(from);
	}
	

	private static void markSeen(int destination, RamRomMap ramRomMap, State state, int pc){
		if (instance.isROMaddress(destination, state)){
			// Without msx_2, ROM addresses from 0x4000 to 0x7FFF need bank 1 mapped. At 0x8000 and
			// above, bank 2 must be non-zero in every mode. Otherwise nothing is marked.
			if (msx_2 || destination < 0x8000){
				if (!msx_2 && destination >= 0x4000 && state.getBank1().getMin() == 0){
					ERROR_STREAM.println("Didn't mark " + Integer.toHexString(destination) + " as seen from " + Integer.toHexString(pc));
					return;
				}
			}
			else{
				if (state.getBank2().getMin() == 0){
					ERROR_STREAM.println("Didn't mark " + Integer.toHexString(destination) + " as seen from " + Integer.toHexString(pc));
					return;
				}
			}
		}

		int dest = RESOLVE_ADDRESS(destination, ramRomMap, state);
		// Targets inside an instruction are rejected, and no label is added for them.
		if (isSubInstructionByte(dest)){
			ERROR_STREAM.println("Address to be seen is unaligned.");
			return;
		}
		IntHashSet pcsSeen = seen.get(dest);
		if (pcsSeen == null){
			pcsSeen = new IntHashSet();
			seen.put(dest, pcsSeen);
		}
		pcsSeen.add(pc);
		addLabel(dest);
	}

}
