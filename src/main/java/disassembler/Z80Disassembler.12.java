package disassembler;

import assembler.LR35902Instruction;
import assembler.Z80Instruction;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.TreeSet;
import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashMap;

/**
 * Follows execution paths through Z80 and LR35902 code, tracking register, stack and RAM values,
 * to find code reached through jumps, calls, restarts, returns and pointers held in memory.
 */
public class Z80Disassembler {

	/** Flag to indicate if we allow call instructions to unknown RAM areas. */
	private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;
	private static PrintStream ERROR_STREAM;
	/** The disassembler instance. */
	protected static Z80Disassembler instance;
	/** Source addresses of return addresses taken from the stack, whose analysis overrides regular returns. */
	private static BitSet overridingRet;
	/** Return addresses that lead to bad code. */
	private static BitSet badCode;
	/** The code to disassemble */
	protected static byte[] code; // Will permanently be modified
	/** All addresses that seem to point to some code that is not directly called from anywhere else. */
	private static BitSet functionPointers;
	
	/** All RAM addresses following a jump opcode in RAM, holding the address jumped to.<br>
	 * These addresses also have a {@link Table} in {@link #memoryTables}.
	 */
	private static BitSet memoryJump;
	/** All tables by the address of the lowest byte containing the memory address jumped to.<br>
	 * This map has the same keys as {@link #memoryJump}
	 */
	private static HashMap<Table> memoryTables;
	/** All the memory jumps by the source address of the {@link Table} (upper 16 bits) and the address of the
	 * lowest byte containing the memory address jumped to (lower 16 bits).
	 */
	private static HashMap<MemoryJump> memoryJumps;
	/** A set of all jump tables. */
	private static TreeSet<Table> jumpTables;
	/** The return addresses of the calls and restarts currently being analyzed. */
	private static IntDeque retAddresses;
	
	protected static Boolean			shouldReturn;
	
	/** Analyzes a single instruction.
	 * @param dis disassembler state holding the memory and the RAM/ROM map
	 * @param currOp current instruction to analyze
	 * @param addr address following the instruction
	 * @param op2 previous instruction
	 * @param st register states
	 * @param handler entry point the analysis started from
	 * @param last address of the last jump in the first element
	 * @param ownPaths collects the analyzed paths
	 * @param depth current recursion depth
	 * @return address to continue from
	 */
	protected int analyzeInstruction(final DisassemblerState dis, final Z80Instruction currOp, int addr, final Z80Instruction op2, State st, final int handler, final int[] last, final IntDeque ownPaths, final int depth) {
		final int[] memory = dis.memory;
		final RamRomMap map = dis.ramRomMap;
		
		final Register[] regs = st.getRegs();
		final RegisterPair[] pairs = st.getRegPairs();
		final LinkedList<Value> stack = st.getStack();
		
		// The index prefix picks which pair stands in for HL. A prefix of 0xdd gives (6 & 5) = 4
		// and 0xfd gives (7 & 5) = 5; with no prefix the HL slot 2 is used.
		final int indexReplacement = currOp.getPrefix() > 0 ? (currOp.getPrefix() >> 5) & 5 : 2;
		
		if ((currOp.getOpCode() >> 6) == 0 && ((currOp.getOpCode() & 0xf) == 1 || (currOp.getOpCode() & 7) == 6)) {
			// 16 bit ld or 8 bit ld
            if ((currOp.getOpCode() & 0xf) == 1) {
            	// 16 bit ld
            	int pair = currOp.getOpCode() >> 4;
            	if (pair < 3) {
                    if (pair == 2)
                        pair = indexReplacement;
                    pairs[pair].ld(currOp.getArg(), addr-currOp.getSize(), false);
            	} else {
            		// Change stack pointer
            		// This invalidates all stack values
            		stack.clear();
            		// A new SP value makes every tracked stack entry and the return slot
            		// meaningless, so all of them are reset.
            		dis.retAddressStackPos = 0;
            		dis.retAddressValue = null;
            		st.setSpOffset(0);
            	}
            } else if ((currOp.getOpCode() & 7) == 6) {
                // 8 bit ld
                // Take bits 3, 4 and 5 to determine what registers to load into
                final int target = (currOp.getOpCode() >> 3) & 7;
                if (target == 6) {
                    // ld into memory
                	if (currOp.getPrefix() > 0 && op2.getOpCode() == currOp.getOpCode() && currOp.getDisplacement()-op2.getDisplacement() == 1 && op2.getDisplacement() == 0) {
                		final int pointer = (currOp.getArg() << 8) | op2.getArg();
                		if (pointer > 0 && pointer < 0x8000 && !isCode(pointer))
                			functionPointers.set(pointer);
                	}
                    WRITE_BYTE(memory, map, pairs[indexReplacement].getValue(), currOp.getDisplacement(), new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), st);
                } else {
                    // ld into register
                    regs[target].ld(new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)));
                }
            }
            
        } else if ((currOp.getOpCode() >> 6) == 0 && ((currOp.getOpCode() & 7) == 3 || (currOp.getOpCode() & 7) == 4 || (currOp.getOpCode() & 7) == 5)) {
        	// 16 bit inc or dec
            // 8 bit inc or dec
            if ((currOp.getOpCode() & 7) == 3) {
            	// 16 bit inc or dec
            	int pair = currOp.getOpCode() >> 4;
            	if (pair < 3) {
	            	if (pair == 2) {
	            		pair = indexReplacement;
	            	}
		            // Dec or inc
            		if ((currOp.getOpCode() & 8) != 0)
	                    pairs[pair].dec();
            		else
	                    pairs[pair].inc();
            	} else {
            		// Adjust stack pointer
	            	dis.retAddressStackPos += (currOp.getOpCode() & 8) != 0 ? 1 : -1;
            		st.setSpOffset(st.getSpOffset() + ((currOp.getOpCode() & 8) != 0 ? -1 : 1));
            	}
            } else if ((currOp.getOpCode() & 7) == 4) {
            	// inc
                // Take bits 3, 4 and 5 to determine what register to increment
                final int target = (currOp.getOpCode() >> 3) & 7;
                // The flag is true only when the previous instruction is JR NC with offset 1,
                // which jumps over exactly this one-byte INC.
                if (target != 6)
                    regs[target].inc(op2 != null && op2.getOpCode() == 0x30 && op2.getArg() == 1);
                else
                    WRITE_BYTE(memory, map, pairs[indexReplacement].getValue(), currOp.getDisplacement(), Value.newUnknownValue(0xff), st);
			} else if ((currOp.getOpCode() & 7) == 5) {
            	// dec
                // Take bits 3, 4 and 5 to determine what register to decrement
                final int target = (currOp.getOpCode() >> 3) & 7;
                if (target != 6)
                    regs[target].dec();
                else
                    WRITE_BYTE(memory, map, pairs[indexReplacement].getValue(), currOp.getDisplacement(), Value.newUnknownValue(0xff), st);
			}
            
		} else if ((currOp.getOpCode() >> 6) == 1) {
			LD_r_r(currOp, st, memory, map, indexReplacement);
            
        } else if ((currOp.getOpCode() >> 6) == 2) {
        	ALUOP_A_r(currOp, st, memory, map, indexReplacement);
        	
		} else if ((currOp.getOpCode() & 0xff00) == 0xcb00) {
            CB(currOp, st, memory, map, indexReplacement);
            
		} else if ((currOp.getOpCode() & 0xcf) == 0xc1) {
			// pop
			
            int pair = (currOp.getOpCode() >> 4) & 3;
            if (pair == 2)
                pair = indexReplacement;

            if (!stack.isEmpty()) {
            	// There is a previous push(), so we can use its values
	            pairs[pair].value = stack.pop();
            	
            	// Each push adds three entries: the high byte, then the low byte, then the pair
            	// value on top. A sits in the odd slot regs[7] while F is regs[6], so AF swaps the
            	// parity compared to BC (B = regs[0], C = regs[1]). The pops mirror the push
            	// order.
            	if (pair == 3) {
                    regs[pair << 1].setValue(stack.pop());
                    regs[(pair << 1) | 1].setValue(stack.pop());
            	} else {
                    regs[(pair << 1) | 1].setValue(stack.pop());
                    regs[pair << 1].setValue(stack.pop());
            	}
            	// A position of 0 means this pop takes the word where the return address was
            	// stored, so it is kept as the popped return value.
            	if (dis.retAddressStackPos == 0) {
            		dis.retAddressValue = pairs[pair].getValue();
            	}
            } else {
            	// There was no push preceding this, so the values are unknown
            	pairs[pair].value = null;
            	regs[(pair << 1) | 1].setValue(Value.newUnknownValue(0xff));
            	regs[pair << 1].setValue(Value.newUnknownValue(0xff));
            }
            
            // SP offset and return-address position move in opposite directions; a pop raises SP
            // by 2 and brings the return slot 2 bytes closer.
            st.setSpOffset(st.getSpOffset() + 2);
            dis.retAddressStackPos -= 2;
			
		} else if ((currOp.getOpCode() & 0xcf) == 0xc5) {
			// push
			
            int pair = (currOp.getOpCode() >> 4) & 3;
            if (pair == 2)
                pair = indexReplacement;
            
            // Push the pair to the stack
            if (pair == 3) {
            	stack.push(regs[(pair << 1) | 1].getValue());
            	stack.push(regs[pair << 1].getValue());
            } else {
            	stack.push(regs[pair << 1].getValue());
            	stack.push(regs[(pair << 1) | 1].getValue());
            }
            // The pair value is pushed last so that a pop sees it first.
            stack.push(pairs[pair].value);
            
            st.setSpOffset(st.getSpOffset() - 2);
            dis.retAddressStackPos += 2;
		
        } else {
		
			switch (currOp.getOpCode()) {
				
			case 0x02 :
				// LD (BC), A
	            WRITE_BYTE(memory, map, pairs[0].getValue(), regs[7].getValue(), st);
				break;
				
			case 0x07 :
				// RLCA
    			regs[7].rlc();
				break;
				
			case 0x08 :
				st.exAF();
				break;
				
			case 0x09 :
				// ADD HL,BC
				pairs[indexReplacement].add(pairs[0]);
				break;
				
			case 0x0a :
				// LD A, (BC)
				regs[7].setValue(READ_BYTE(memory, map, pairs[0].getValue(), st));
				break;
				
			case 0x0f:
			    // RRCA
    			regs[7].rrca();
			    break;
				
			case 0x10 :
				// DJNZ $xx
				// This is for jr only and will therefore be relative
				if (!isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize())) {
					final State newState = new State(st);
					newState.djnz();
	                if (isRAMaddress(st.getPC()))
	        			setRAMcodeAddress(mapRAMaddress(st.getPC()+currOp.getArg()), addr+currOp.getArg());
	                markSeen((st.getPC() + currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
					// An offset of 0 targets the next instruction, which the fall-through already
					// covers. A failed branch does not end the path when it started at the first
					// entry point.
					if (currOp.getArg()==0 || analyze(dis, (st.getPC()+currOp.getArg()) & 0xffff, addr-currOp.getSize(), -1, last, newState, depth+1, ownPaths) || getEntryPoints().length > 0 && handler == getEntryPoints()[0]) {
						break;
					} else {
						shouldReturn = Boolean.FALSE;
						return addr;
					}
				}
				break;

			case 0x12 :
				// LD (DE), A
	            WRITE_BYTE(memory, map, pairs[1].getValue(), regs[7].getValue(), st);
				break;
				
			case 0x17 :
				// RLA
    			regs[7].rl();
				break;

			case 0x18 :
				// JR +XXH
				if (currOp.getArg() == -currOp.getSize()) {
					// jr $ is often used to wait for an interrupt
					addPath(addr-currOp.getSize(), last[0]);
                    markSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
					shouldReturn = Boolean.TRUE;
					st.popPC();
					return addr;	// Do not follow through
				} else if (currOp.getArg() < 0 && isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize()) && isLoop(addr-currOp.getSize())) {	// Backward jump into an already seen loop
					shouldReturn = Boolean.TRUE;
					return addr;
                } else {
                    if (isRAMaddress(st.getPC()))
            			setRAMcodeAddress(mapRAMaddress(st.getPC()+currOp.getArg()), addr+currOp.getArg());
                    addPath(addr-currOp.getSize(), last[0]);
                    last[0] = addr-currOp.getSize();
                    markSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
                    // The PC wraps to 16 bits; for example, 0xfffe + 4 becomes 0x0002.
                    st.addToPC(currOp.getArg());
                    st.setPC(st.getPC() & 0xffff);
                }
				break;
				
			case 0x19 :
				// ADD HL,DE
				pairs[indexReplacement].add(pairs[1]);
				break;
				
			case 0x1a :
				// LD A, (DE)
				regs[7].setValue(READ_BYTE(memory, map, pairs[1].getValue(), st));
				break;
				
			case 0x1f:
				// RRA
    			regs[7].rr();
				break;
				
			case 0x20 :
				// JR NZ
			case 0x28 :
				// JR Z
				addr = JR_cc(dis, currOp, st, addr, handler, last, depth+1, ownPaths);
				if (shouldReturn != null)
					return addr;
				break;
				
			case 0x22 :
				// LD (nn), HL
				LD_nn_rr(currOp, st, memory, map, pairs[indexReplacement]);
				break;
				
			case 0x27 :
				// DAA
				regs[7].setValue(Value.newUnknownValue(regs[7].getSource(), 0x99));
				break;
				
			case 0x29 :
				// ADD HL,HL
				pairs[indexReplacement].add(pairs[indexReplacement]);
				break;
				
			case 0x2a :
				// LD HL, (nn)
				READ_WORD(pairs[indexReplacement], memory, map, new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), st);
				break;
				
			case 0x2f :
				// CPL
    			regs[7].cpl();
				break;
				
			case 0x30 :
				// JR NC
				
                if (op2.getOpCode() == 0xfe) {
                	// $fe is cp
                	// Since we compare like this:
                	//   a>x
                	// We adjust the following as such:
                	//   a = (a_min, x-1]  a = (x, a_max]
                	if (!isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize())) {
                    	markSeen((st.getPC() + currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
                    	final State correctedState = new State(st);
                        if (op2.getArg() > regs[7].getValue().getMin())
                    		correctedState.getRegs()[7].setValue(regs[7].getValue().newValue(op2.getArg(), regs[7].getValue().getMax()));
                    	if (currOp.getArg()==0 || analyze(dis, (st.getPC()+currOp.getArg()) & 0xffff, addr-currOp.getSize(), -1, last, correctedState, depth+1, ownPaths) || getEntryPoints().length > 0 && handler == getEntryPoints()[0]) {
                    	} else {
    						shouldReturn = Boolean.FALSE;
    						return addr;
    					}
                	}
					// With n <= 0, A can never be below n, so the fall-through cannot be reached.
					// The path ends unless this is the first entry point's handler.
					if (op2.getArg() <= 0 && (getEntryPoints().length <= 0 || handler != getEntryPoints()[0])) {
						// Stop going back
						shouldReturn = Boolean.TRUE;
						return addr;
					}
                	if (op2.getArg() <= regs[7].getValue().getMax())
                		regs[7].setValue(regs[7].getValue().newValue(regs[7].getValue().getMin(), op2.getArg()-1));
                	
                } else {
					addr = JR_cc(dis, currOp, st, addr, handler, last, depth+1, ownPaths);
					if (shouldReturn != null)
						return addr;
                }
				break;
				
			case 0x32 :
				// LD (nn), A
				WRITE_BYTE(memory, map, new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), regs[7].getValue(), st);
				break;
				
			case 0x38 :
				// JR C
				
                if (op2.getOpCode() == 0xfe && op2.getArg() > 0) {
                	// $fe is cp
                	// Since we compare like this:
                	//   a<x
                	// We adjust the following as such:
                	//   a = (a_min, x-1]  a = (x, a_max]
                	if (!isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize())) {
                    	markSeen((st.getPC() + currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
                    	final State correctedState = new State(st);
                        if (op2.getArg() <= regs[7].getValue().getMax())
                    		correctedState.getRegs()[7].setValue(regs[7].getValue().newValue(regs[7].getValue().getMin(), op2.getArg()-1));
                    	if (currOp.getArg()==0 || analyze(dis, (st.getPC()+currOp.getArg()) & 0xffff, addr-currOp.getSize(), -1, last, correctedState, depth+1, ownPaths) || getEntryPoints().length > 0 && handler == getEntryPoints()[0]) {
                    	} else {
    						shouldReturn = Boolean.FALSE;
    						return addr;
    					}
                	}
                	if (op2.getArg() > regs[7].getValue().getMin())
                		regs[7].setValue(regs[7].getValue().newValue(op2.getArg(), regs[7].getValue().getMax()));
                	
                } else if (op2 instanceof LR35902Instruction && (op2.getOpCode() & 0xfff8) == 0xcb30) {
					// After a SWAP, rewrite the bytes as RET NZ and NOP and decode them again
                    addr -= currOp.getSize();
                    removeInstruction(addr);
                    code[addr] = (byte) 0xc0;
                    code[addr+1] = 0;
                    st.setPC(st.getPC()-1);
					
				} else {
					addr = JR_cc(dis, currOp, st, addr, handler, last, depth+1, ownPaths);
					if (shouldReturn != null)
						return addr;
                }
				break;
				
			case 0x39 :
				// ADD HL,SP
				pairs[indexReplacement].addSP();
				break;
				
			case 0x3a :
				// LD A, (nn)
				regs[7].setValue(READ_BYTE(memory, map, new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), st));
				break;
				
			case 0xc0 :
				// RET NZ
			case 0xc8 :
				// RET Z
			case 0xd0 :
				// RET NC
			case 0xd8 :
				// RET C
			case 0xe0 :
				// RET PO
			case 0xe8 :
				// RET PE
			case 0xf0 :
				// RET P
			case 0xf8 : {
				// RET M
				if (dis.retAddressStackPos > 0 && !stack.isEmpty()) {
					// Follow the return address on the stack in a copy of the state
					final State retState = new State(st);
					retState.getStack().pop();
					final Value returnAddrLO = (Value) retState.getStack().pop();
					final Value returnAddrHI = (Value) retState.getStack().pop();
					if (!returnAddrLO.isUnique() || !returnAddrHI.isUnique() || returnAddrHI.getSource().getMin()-returnAddrLO.getSource().getMin() != 1)
						break;
					final int convergence = returnAddrHI.getMin()<<8 | returnAddrLO.getMin();
					if (!isROMaddress(convergence, st) || isSeen(convergence, map, retState, returnAddrLO.getSource().getMin()))
						break;
					// Targets already proven bad are never analyzed again. On failure, the found
					// code and any label created here are removed.
					if (!badCode.get(convergence)) {
						final boolean preexisted = hasLabel(convergence);
						markSeen(convergence, map, retState, returnAddrLO.getSource().getMin());
						overridingRet.set(returnAddrLO.getSource().getMin());
						final ArrayIntDeque newPaths = new ArrayIntDeque();
						if (!analyze(dis, convergence, returnAddrLO.getSource().getMin(), -1, new int[] {-1}, retState, depth+1, newPaths)) {
							// Remove the code found along this path again
							undoCode(newPaths, map);
							if (!preexisted)
								removeLabel(convergence);
							badCode.set(convergence);
						} else
							ownPaths.pushAll(newPaths);
					}
				}
				// The state is saved as a snapshot because st goes on along the not-taken side of
				// the return.
				dis.conditionalRetStates.add(unmodifiableState(st));
				break;
			}
				
			case 0xc2 :
				// JP NZ, $xxxx
			case 0xca :
				// JP Z, $xxxx
			case 0xd2 :
				// JP NC, $xxxx
			case 0xda :
				// JP C, $xxxx
			case 0xe2 :
				// JP PO, $xxxx
			case 0xea :
				// JP PE, $xxxx
			case 0xf2 :
				// JP P, $xxxx
			case 0xfa :
				// JP M, $xxxx
				if (!isSeen(currOp.getArg(), map, st, addr-currOp.getSize())) {
					markSeen(currOp.getArg(), map, st, addr-currOp.getSize());
					if (!analyze(dis, currOp.getArg(), addr-currOp.getSize(), -1, new int[] {-1}, new State(st), depth+1, ownPaths) && !(getEntryPoints().length > 0 && handler == getEntryPoints()[0])) {
						shouldReturn = Boolean.FALSE;
						return addr;
					}
				}
				break;
				
			case 0xc3 : {
				// JP $xxxx
				for (final int entryPoint : instance.getEntryPoints()) {
					if (currOp.getArg() == entryPoint && isCode(entryPoint)) {
						// Jump back to an entry point
						shouldReturn = Boolean.TRUE;
						return addr;
					}
				}
				// RAM that holds a known JP nn (0xc3, low, high) is followed to its target. For
				// example, C3 34 12 at 0xc000 jumps to 0x1234. The table is keyed by 0xc001, the
				// address of the low byte, which keeps memoryJump and memoryTables in step.
				if (instance.isRAMaddress(currOp.getArg())) {
					final Value localValue = st.getRAMvalue(currOp.getArg());
					if (localValue != null && localValue.isUnique() && localValue.getMin() == 0xc3 && st.getRAMvalue(currOp.getArg()+1) != null && st.getRAMvalue(currOp.getArg()+1).isUnique() && st.getRAMvalue(currOp.getArg()+2) != null && st.getRAMvalue(currOp.getArg()+2).isUnique()) {
						// Jump to a known jump instruction in RAM
						final int target = st.getRAMvalue(currOp.getArg()+2).getMin() << 8 | st.getRAMvalue(currOp.getArg()+1).getMin();
						if (isSeen(target, map, st, addr-currOp.getSize()) && isLoop(addr-currOp.getSize())) {
							shouldReturn = Boolean.TRUE;
							return addr;
						}
						addPath(addr-currOp.getSize(), last[0]);
						last[0] = addr-currOp.getSize();
						markSeen(target, map, st, addr-currOp.getSize());
						st.setPC(target);
						// Add the memory table so we can create the memory jumps later
						if (!memoryTables.containsKey(currOp.getArg()+1)) {
							memoryTables.put(currOp.getArg()+1, new Table(0, 0, toAddress(currOp.getArg()+1, map, st), null, st));
							memoryJump.set(currOp.getArg()+1);
						}
						break;
					}
				} else if (isBiosAddress(currOp.getArg(), st)) {
					// BIOS jump
					shouldReturn = Boolean.TRUE;
					return addr;
				}
				if (isSeen(currOp.getArg(), map, st, addr-currOp.getSize()) && isLoop(addr-currOp.getSize())) {
					shouldReturn = Boolean.TRUE;
					return addr;
				}
				addPath(addr-currOp.getSize(), last[0]);
				last[0] = addr-currOp.getSize();
				markSeen(currOp.getArg(), map, st, addr-currOp.getSize());
				st.setPC(currOp.getArg());
				// The bytes after an unconditional jump do not continue this path, so -1 is
				// returned and the new PC holds the continuation.
				addr = -1;
				break;
			}
				
			case 0xc6 :
				// ADD A,$xx
            	regs[7].add(currOp.getArg());
				break;
				
			case 0xcc :
				// CALL Z, $xxxx
			case 0xdc :
				// CALL C, $xxxx
			case 0xfc :
				// CALL M, $xxxx
			case 0xd4 :
				// CALL NC, $xxxx
			case 0xf4 :
				// CALL P, $xxxx
			case 0xe4 :
				// CALL PO, $xxxx
			case 0xec :
				// CALL PE, $xxxx
			case 0xc4 :
				// CALL NZ, $xxxx
			case 0xcd : {
				// CALL $xxxx
				if (isBiosAddress(currOp.getArg(), st)) {
					// BIOS call
					break;
				}
				
				final State stateBefore = st;
				// A conditional call works on a copy, which is merged back into the original state
				// after the call. An unconditional call changes st directly.
				if (currOp.getOpCode() != 0xcd)
					st = new State(st);
				
				final int pcBefore = st.getPC();
				
				try {
					boolean resolved = false;
	                if (instance.isRAMaddress(currOp.getArg())) {
	                	// Check to see if we have prematurely encountered a function pointer to the RAM address
	                	if (memoryJump.get(currOp.getArg()+1)) {
	                		// Already seen this address, so we know a memory table follows
	                		// Check to see if we need to create a memory jump
	                		final Table table = memoryTables.get(currOp.getArg()+1);
	                		if (table != null) {
		                		if (table.start != 0)
		                			memoryJumps.put(table.source.getMin() << 16 | currOp.getArg()+1, new MemoryJump(table.source.getMin(), table.start, st));
		                		resolved = true;
	                		}
	                	} else {
		                	final Value localValue = st.getRAMvalue(currOp.getArg());
		                	if (localValue != null && localValue.isUnique() && localValue.getMin() == 0xc3 && st.getRAMvalue(currOp.getArg()+1) != null && st.getRAMvalue(currOp.getArg()+1).isUnique() && st.getRAMvalue(currOp.getArg()+2) != null && st.getRAMvalue(currOp.getArg()+2).isUnique()) {
		        				final int addr2 = st.getRAMvalue(currOp.getArg()+2).getMin() << 8 | st.getRAMvalue(currOp.getArg()+1).getMin();
		        				// Known jump instruction in RAM, so follow its target
		        				markSeen(addr2, map, st, addr-currOp.getSize());
		        		        if (!analyze(dis, addr2, addr-currOp.getSize(), -1, new int[] {-1}, st, depth+1, ownPaths) && !(getEntryPoints().length > 0 && handler == getEntryPoints()[0])) {
		    						shouldReturn = Boolean.FALSE;
		    						return addr;
		        		        }
		        				resolved = true;
		                	}
		                	// Add the memory table so we can create the memory jumps later
		                	if (!memoryTables.containsKey(currOp.getArg()+1)) {
		                		memoryTables.put(currOp.getArg()+1, new Table(0, 0, toAddress(currOp.getArg()+1, map, st), null, st));
		                		memoryJump.set(currOp.getArg()+1);
		                	}
	                	}
					}
	                if (!resolved) {
	                    // Check whether the called routine starts with a pop, taking the return address off the stack
	                    final int regSPold = st.getSpOffset();
	                    // A called ROM routine that starts with POP takes the return address off
	                    // the stack. For these the real return address is pushed and recorded, so
	                    // what the routine does with it can be checked afterwards.
	                    final boolean isRetCall = instance.isROMaddress(currOp.getArg(), st) && (getInstruction(memory, RESOLVE_ADDRESS(currOp.getArg(), map, st)).getOpCode() & 0xcf) == 0xc1;
	                    // Adjust stack pointer
	                    st.setSpOffset((op2 != null && op2.getOpCode() == 0x33) ? 1 : 0);
	                    if (isRetCall) {
	    					retAddresses.push(addr);
	    					// Pseudo push to SP
	    					st.pushPC();
	                    } else {
	    					// Pseudo push to SP
	    					st.setSpOffset(st.getSpOffset()+2);
	                    }
	                    // Remember stack size
	                    final int stackSize = stack.size();
	                    markSeen(currOp.getArg(), map, st, addr-currOp.getSize());
				        // On failure, the pseudo push and the SP offset are undone before the path
				        // is dropped.
				        if (!analyze(dis, currOp.getArg(), addr-currOp.getSize(), -1, new int[] {-1}, st, depth+1, ownPaths) && !(getEntryPoints().length > 0 && handler == getEntryPoints()[0])) {
	    					if (isRetCall)
	    						st.popPC();
	    					st.setSpOffset(regSPold);
	    					shouldReturn = Boolean.FALSE;
	    					return addr;
				        }
	                    // Restore SP
						st.setSpOffset(regSPold);
	                    // Restore stack
	    				if (isRetCall) {
	                        // Stack entries come in threes per pushed pair, so they are removed
	                        // three at a time until the stack is back to its size before the call.
	                        while (stack.size() > stackSize) {
	                            stack.pop();
	                            stack.pop();
	                            stack.pop();
	                        }
	                        st.setPC(pcBefore);
	        				final int returnAddr = st.popPC();
	        				// If the recorded return address was replaced, or the popped PC is not
	        				// the one before the call, the routine does not return to the call
	        				// site and this path ends.
	        				if (retAddresses.pop() != addr) {
	        					// A different return address than the one of this call was popped
	        					shouldReturn = Boolean.TRUE;
	        					return addr;
	        				}
	        				if (returnAddr != pcBefore) {
	        					// We return to a different position than originally intended
	        					shouldReturn = Boolean.TRUE;
	        					return addr;
	        				}
	    				}
	                }
				} catch (final ResolveAddressException e) {
					// A call into RAM whose contents are not known either ends the path with an
					// error or, if allowed, is stepped over.
					if (!ALLOW_CALLS_TO_UNKNOWN_RAM) {
						ERROR_STREAM.println("Call to unknown RAM from "+Integer.toHexString(addr-currOp.getSize()));
						shouldReturn = Boolean.FALSE;
						return addr;
					}
				}
				
				// The not-taken state takes in the result of the call, and both continue at the
				// instruction after the call.
				if (st != stateBefore)
					stateBefore.union(st);
				stateBefore.setPC(pcBefore);
				break;
			}
				
			case 0xc7 :	// RST 00H
			case 0xd7 :	// RST 10H
			case 0xdf :	// RST 18H
			case 0xe7 :	// RST 20H
			case 0xef :	// RST 28H
			case 0xf7 :	// RST 30H
			case 0xff :	// RST 38H
			case 0xcf : {	// RST 08H
				if (currOp.getOpCode() == 0xc7 && !allowRST0H()) {
					// Reset
					shouldReturn = Boolean.TRUE;
					return addr;
				}
				// The RST target is the opcode minus 0xc7; for example, 0xcf gives 0x08 and 0xff
				// gives 0x38. An RST placed at its own target would loop forever, so its code is
				// removed and the path fails.
				if (addr-currOp.getSize() == currOp.getOpCode()-0xc7) {
					// Reset loop
					ERROR_STREAM.println("RST "+Integer.toHexString(currOp.getOpCode()-0xc7)+"H encountered that loops to itself from "+Integer.toHexString(handler)+"!");
					shouldReturn = Boolean.FALSE;
					undoCode(addr-currOp.getSize(), map);
					return addr;
                } else if (currOp.getOpCode() == 0xff) {
    				// A second 0xff right after RST 38H, or RST 38H inside the 0x38 handler
    				// itself, is treated as invalid code.
    				if (memory[addr] == currOp.getOpCode()) {
    					ERROR_STREAM.println("Consecutive RST "+Integer.toHexString(currOp.getOpCode()-0xc7)+"H encountered at "+Integer.toHexString(addr-currOp.getSize())+"!");
    					shouldReturn = Boolean.FALSE;
    					return addr;
                    } else if (handler == 0x38) {
    					ERROR_STREAM.println("RST 38H encountered in interrupt handler at "+Integer.toHexString(addr-currOp.getSize())+"!");
    					shouldReturn = Boolean.FALSE;
    					return addr;
                    } else if (!allowRST38H()) {
    					ERROR_STREAM.println("RST "+Integer.toHexString(currOp.getOpCode()-0xc7)+"H encountered at "+Integer.toHexString(addr-currOp.getSize())+"!");
    					shouldReturn = Boolean.FALSE;
    					return addr;
                    } else if (isSeen(0x38, map, st, addr-currOp.getSize())) {
    					shouldReturn = Boolean.TRUE;
    					return addr;
                    }
                }
				
				// Push to retAddresses stack
				retAddresses.push(addr);
				
				// This holds the PC to return to, not a stack pointer.
				int currSP = st.getPC();
				st.pushPC();
                    final int stackSize = stack.size();
                    markSeen(currOp.getOpCode()-0xc7, map, st, addr-currOp.getSize());
			        if (!analyze(dis, currOp.getOpCode()-0xc7, addr-currOp.getSize(), -1, new int[] {-1}, st, depth+1, ownPaths)) {
				    					st.popPC();
				    					shouldReturn = Boolean.FALSE;
				    					return addr;
				        }
                    // Restore stack
                    while (stack.size() > stackSize) {
                        stack.pop();
                        stack.pop();
                        stack.pop();
                    }
                    
                    st.setPC(currSP);
				final int convergence = st.popPC();
				// The restart routine may move the return address up to 3 bytes past the RST to
				// skip inline data. For example, a delta of 2 resumes 2 bytes later. Any other
				// change ends the path.
				final int retDelta = retAddresses.pop() - addr;
				if (retDelta > 0 && retDelta <= 3) {
					// The return address was moved up to three bytes past the RST
                    st.addToPC(retDelta);
					currSP += retDelta;
				} else if (retDelta != 0) {
    					shouldReturn = Boolean.TRUE;
    					return addr;
				}
				// If the popped PC does not match the expected return point, the path ends after
				// this instruction.
				if (convergence != currSP)
				// Check convergence
					shouldReturn = Boolean.TRUE;
				break;
			}
				
			case 0xc9 :
				// RET
			case 0xed45 :
				// RETN
			case 0xed4d :
				// RETI
			case 0xed55 :
			case 0xed5d :
			case 0xed65 :
			case 0xed6d :
			case 0xed75 :
			case 0xed7d :
				// A RET right after LD SP,nn (0x31) returns to the word stored at nn. This is not
				// done when that target was already seen and this is a loop.
				if (op2.getOpCode() == 0x31 && (!isSeen(READ_WORD(memory, op2.getArg()), map, st, addr-currOp.getSize()) || !isLoop(addr-currOp.getSize()))) {
					// Stack pointer was set directly, so return to the word it points to
					addPath(addr-currOp.getSize(), last[0]);
					last[0] = addr-currOp.getSize();
                    markSeen(READ_WORD(memory, op2.getArg()), map, st, addr-currOp.getSize());
					st.setPC(READ_WORD(memory, op2.getArg()));
					break;
				}
				// PUSH rr followed by RET is handled as a jump through rr.
				if ((op2.getOpCode() & 0xcf) == 0xc5) {
					// PUSH rr followed by RET means jumping/calling into the address pointed to by rr
					int pair = (op2.getOpCode() >> 4) & 3;
					if (pair == 2)
						pair = indexReplacement;
					if (JP_rr(dis, currOp, st, pair, addr, depth+1, ownPaths))
						return addr;
				}

				if (dis.retAddressStackPos > 0 && !stack.isEmpty()) {
					// Follow the return address that was put on the stack
					stack.pop();
					Value returnAddrLO = stack.pop();
					Value returnAddrHI = stack.pop();
					// The value is not taken as a return address if its high byte can take more
					// than two values, if either byte has no source, or if the high byte was not
					// read one byte above the low byte or its extra source.
					if (returnAddrHI.getMax()-returnAddrHI.getMin()>1 || returnAddrHI.getSource() == null || returnAddrLO.getSource() == null || returnAddrHI.getSource().getMin()-returnAddrLO.getSource().getMin() != 1 && (returnAddrLO.getSource().getAdditional() == null || returnAddrHI.getSource().getMin()-returnAddrLO.getSource().getAdditional().getMin() != 1)) {
						// Do not treat as call
						shouldReturn = Boolean.TRUE;
						return addr;
					}
                        final int convergence = returnAddrHI.getMin()<<8 | returnAddrLO.getMin();
                        if (!isROMaddress(convergence, st) || isSeen(convergence, map, st, returnAddrLO.getSource().getMin())) {
                            // Do not treat as call
    						shouldReturn = Boolean.TRUE;
    						return addr;
                        } else {
						    // Save it as a jump table/function pointer
                        	if (returnAddrLO.getSource().getSource() != null && !isCode(returnAddrLO.getSource().getMin()))
                                addTable(jumpTables, returnAddrLO.getSource().getMin(), returnAddrLO.getSource().getMin()+2, returnAddrLO.getSource().getSource(), null, st);
	                        if (!badCode.get(convergence)) {
		                        final boolean preexisted = hasLabel(convergence);
		                        markSeen(convergence, map, st, returnAddrLO.getSource().getMin());
		                        overridingRet.set(returnAddrLO.getSource().getMin());
		                        final ArrayIntDeque newPaths = new ArrayIntDeque();
		                        if (!analyze(dis, convergence, returnAddrLO.getSource().getMin(), -1, new int[] {-1}, st, depth+1, newPaths)) {
		    						// Remove the code found along this path again
                                    undoCode(newPaths, map);
                                    if (!preexisted)
                                        removeLabel(convergence);
                                    badCode.set(convergence);
		                        } else
		                        	ownPaths.pushAll(newPaths);
	                        }
                        }
				}
				// A plain return always ends the current path.
				shouldReturn = Boolean.TRUE;
				return addr;

			case 0xce:
				// ADC A, $xx
				regs[7].adc(currOp.getArg());
				break;
				
			case 0xd3 :
				// OUT (nn), A
				markPortSeen(currOp.getArg(), addr-currOp.getSize());
				break;
				
			case 0xd6 :
			// SBC A,n (0xde) is tracked like SUB, without the carry.
			case 0xde :
				// SUB A,$xx
            	regs[7].sub(currOp.getArg());
				break;
				
			case 0xd9 :
				// EXX
				st.exx();
				break;
				
			case 0xdb :
				// IN A, (nn)
				regs[7].setValue(Value.newUnknownValue(0xff));
				markPortSeen(currOp.getArg(), addr-currOp.getSize());
				break;
			
			case 0xe3 : {
				// EX (SP), HL
				EX_SP_HL(dis, st, indexReplacement, addr);
			}
				break;

			case 0xe6 :
				// AND
            	regs[7].and(currOp.getArg());
				break;
				
			case 0xe9:
				// JP (HL)
				if (!JP_rr(dis, currOp, st, indexReplacement, addr, depth+1, ownPaths)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xeb :
				// EX DE, HL
				pairs[1].ex(pairs[2]);
				break;
			
			case 0xee :
				// XOR
            	regs[7].xor(currOp.getArg());
				break;

			case 0xf6:
				// OR A, $xx
            	regs[7].or(currOp.getArg());
				break;
				
			case 0xf9:
				// SP,HL
				st.ldSP(pairs[indexReplacement]);
				break;

			case 0xed40:
			case 0xed48:
			case 0xed50:
			case 0xed58:
			case 0xed60:
			case 0xed68:
			case 0xed70:
			case 0xed78:
				// IN r, (C)
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xed41:
			case 0xed49:
			case 0xed51:
			case 0xed59:
			case 0xed61:
			case 0xed69:
			case 0xed71:
			case 0xed79:
				// OUT (C), r
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xed42:
				// SBC HL, BC
				pairs[indexReplacement].sub(pairs[0]);
				break;
				
			case 0xed43:
				// LD (nn), BC
				LD_nn_rr(currOp, st, memory, map, pairs[0]);
				break;
				
			case 0xed44:
				// NEG
				regs[7].neg();
				break;
				
			case 0xed4a:
				// ADC HL, BC
				pairs[indexReplacement].add(pairs[0]);
				break;
				
			case 0xed4b:
				// LD BC, (nn)
				READ_WORD(pairs[0], memory, map, new Value(currOp.getArg(), toAddress(st.getPC()-currOp.getSize(), map, st)), st);
				break;
				
			case 0xed52:
				// SBC HL, DE
				pairs[indexReplacement].sub(pairs[1]);
				break;
				
			case 0xed53:
				// LD (nn), DE
				LD_nn_rr(currOp, st, memory, map, pairs[1]);
				break;
				
			case 0xed5a:
				// ADC HL, DE
				pairs[indexReplacement].add(pairs[1]);
				break;
				
			case 0xed5b:
				// LD DE, (nn)
				READ_WORD(pairs[1], memory, map, new Value(currOp.getArg(), toAddress(st.getPC()-currOp.getSize(), map, st)), st);
				break;
				
			case 0xed5f:
				// LD A, R
                regs[7].ld(Value.newUnknownValue(0xff));
				break;
				
			case 0xed62:
				// SBC HL, HL
				pairs[indexReplacement].sub(pairs[indexReplacement]);
				break;
				
			case 0xed6a:
				// ADC HL, HL
				pairs[indexReplacement].add(pairs[indexReplacement]);
				break;
				
			case 0xed73:
				// LD (nn), SP
				LD_nn_SP(currOp, st);
				break;
				
			case 0xeda0 :
				// LDI
				WRITE_BYTE(memory, map, pairs[1].getValue(), READ_BYTE(memory, map, pairs[2].getValue(), st), st);
				pairs[0].dec();
				pairs[1].inc();
				pairs[2].inc();
				break;
				
			case 0xeda2 :
			case 0xedaa :
			case 0xedb2 :
			case 0xedba :
				// INI, IND, INIR, INDR
				// (HL) should be unknown
				WRITE_BYTE(memory, map, pairs[2].getValue(), Value.newUnknownValue(0xff), st);
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xeda3 :
				// OUTI
				READ_BYTE(memory, map, pairs[2].getValue(), st);
				// Increment after read
				pairs[2].inc();
				// Decrement after write
				regs[0].dec();
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xeda8 :
				// LDD
				WRITE_BYTE(memory, map, pairs[1].getValue(), READ_BYTE(memory, map, pairs[2].getValue(), st), st);
				pairs[0].dec();
				pairs[1].dec();
				pairs[2].dec();
				break;
				
			case 0xedab :
				// OUTD
				READ_BYTE(memory, map, pairs[2].getValue(), st);
				// Decrement after read
				pairs[2].dec();
				// Decrement after write
				regs[0].dec();
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xedb0 :
				// LDIR
				if (!LDIR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xedb3 :
				// OTIR
				if (!OTIR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xedb8:
				// LDDR
				if (!LDDR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xedbb:
				// OTDR
				if (!OTDR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			}
		}
		
		return addr;
	}

}
