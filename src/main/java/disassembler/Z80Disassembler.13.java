package disassembler;
import assembler.Z80Instruction;
import java.io.PrintStream;
import system.RamRomMap;
import util.deque.IntDeque;

public class Z80Disassembler
{
	/**
	 * This is cleared when a branch path fails to analyse away from the first entry point.
	 */
	protected static Boolean shouldReturn;

	private static PrintStream ERROR_STREAM;

	/**
	 * The static instruction handlers reach the RAM and SRAM address checks through this object.
	 */
	protected static Z80Disassembler instance;


	private static final void ALUOP_A_r(Z80Instruction inst,
			 							State state,
										int[] RAM,
										RamRomMap memoryMap, 
										int PC)
	{
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		// Índice 6 indica operando em memória, (HL) ou (IX/IY+d)
		int srcIndex = inst.getOpCode() & 0x07;
		
		// Bits 5-3 select the operation and bits 2-0 the source. The result always goes to
		// regs[7], the accumulator slot in the Z80 register encoding.
		switch((inst.getOpCode() >> 3) & 0x07)
		{
		case 0x00:		// ADD
			if(srcIndex == 0x06)
			{
				// For a memory operand both the resolved address and the byte read there are
				// passed on.
				regs[7].add(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].add(regs[srcIndex]);
			}
			break;
		case 0x01:		// ADC
			if(srcIndex == 0x06)
			{
				regs[7].adc(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].adc(regs[srcIndex]);
			}
			break;
		case 0x02:		// SUB
		case 0x03:		// SBC: tratado como SUB, sem o carry
			if(srcIndex == 0x06)
			{
				regs[7].sub(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].sub(regs[srcIndex]);
			}
			break;
		case 0x04:		// AND
			if(srcIndex == 0x06)
			{
				regs[7].and(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].and(regs[srcIndex]);
			}
			break;
		case 0x05:		// XOR
			if(srcIndex == 0x06)
			{
				regs[7].xor(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].xor(regs[srcIndex]);
			}
			break;
		case 0x06:		// OR
			if(srcIndex == 0x06)
			{
				regs[7].or(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].or(regs[srcIndex]);
			}
			break;
		case 0x07:		// CP
			
			break;
		}
	}
	
	private static final void CB(Z80Instruction inst, 
								 State state,
								 int[] RAM,
								 RamRomMap memoryMap,
								 int PC)
	{
		int tempInt;
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		tempInt = (inst.getOpCode() >> 3) & 0x07;
		
		// Bits 7-6 select the group: shift/rotate, BIT, RES or SET. Bits 5-3 give the operation or
		// bit number, and bits 2-0 the register, where 6 means a memory operand. Example: 0xC6 is
		// 11 000 110, which is SET 0 on memory.
		switch((inst.getOpCode() >> 6) & 0x03)
		{
		case 0x00:
			switch((inst.getOpCode() >> 3) & 0x07)
			{
			case 0x00:	// RLC
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rlc(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rlc();
				}
				break;
			case 0x01:	// RRC
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rrc(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rrc();
				}
				break;
			case 0x02:	// RL
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rl(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rl();
				}
				break;
			case 0x03:	// RR
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rr(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rr();
				}
				break;
			case 0x04:	// SLA
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).sla(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].sla();
				}
				break;
			case 0x05:	// SRA
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).sra(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].sra();
				}
				break;
			case 0x06:	// SLL
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).sll(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].sll();
				}
				break;
			case 0x07:	// SRL
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).srl(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].srl();
				}
				break;
			}
			break;
		case 0x01:	// BIT
			if((inst.getOpCode() & 0x07) == 0x06)
			{
				// The value is discarded. Only the read itself matters for BIT, and BIT on a
				// register changes nothing here.
				READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state);
			}
			break;
		case 0x02:	// RES
			if((inst.getOpCode() & 0x07) == 0x06)
			{
				WRITE_BYTE(RAM, 
						  memoryMap, 
						  regPairs[PC].getValue(),
						  inst.getDisplacement(),
						  READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).resBit(tempInt),
						  state);
			}
			else
			{
				regs[inst.getOpCode() & 0x07].res(tempInt);
			}
			break;
		case 0x03:	// SET
			if((inst.getOpCode() & 0x07) == 0x06)
			{
				WRITE_BYTE(RAM, 
						  memoryMap, 
						  regPairs[PC].getValue(),
						  inst.getDisplacement(),
						  READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).setBit(tempInt),
						  state);
			}
			else
			{
				regs[inst.getOpCode() & 0x07].set(tempInt);
			}
			break;
		}
	}
	
	
	private static final void LD_r_r(Z80Instruction inst,
									 State state,
									 int[] RAM,
									 RamRomMap memoryMap,
									 int PC)
	{
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		int destIndex = (inst.getOpCode() >> 3) & 0x07;
		int srcIndex = inst.getOpCode() & 0x07;
		
		// Both fields equal to 6 is opcode 0x76, HALT in the Z80 encoding and not a load, so
		// nothing is done for it.
		if(srcIndex == 6)
		{
			if(destIndex != 6)
			{
				regs[destIndex].ld(READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
		}
		else
		{
			if(destIndex == 6)
			{
				WRITE_BYTE(RAM, 
						memoryMap, 
						regPairs[PC].getValue(),
						inst.getDisplacement(),
						regs[srcIndex].getValue(),
						state);
			}
			else
			{
				regs[destIndex].ld(regs[srcIndex]);
			}
		}

	}

	
	private static final boolean LDIR(Z80Instruction inst,
										State state,
										int currentAddress, 
										RamRomMap memoryMap, 
										int[] RAM)
	{
		RegisterPair[] regPairs = state.getRegPairs();
		
		// The block is expanded byte by byte only when BC (pair 0) and DE (pair 1) each hold a
		// single value and BC is above zero. Any other case copies just one byte, from HL to DE.
		if(regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0)
		{	
			int bc = regPairs[0].getMinValue();
			int de = regPairs[1].getMinValue();
			int hl = regPairs[2].getMinValue();
			
			
			// This rejects a block that would run past 0xFFFF. Example: DE=0xFFF0 with BC=0x10
			// gives exactly 0x10000 and is allowed, ending at 0xFFFF. BC=0x11 is rejected. The HL
			// bound is only checked when HL holds a single value.
			if(regPairs[2].getValue().isUnique() && ((de + bc > 0x10000) || (hl + bc > 0x10000)))
			{
				ERROR_STREAM.println("Invalid LDIR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				// The destination starts inside the source block, so the forward copy re-reads
				// bytes it has already written. The range is marked from HL with length BC + (DE -
				// HL) to cover both blocks. Example: HL=0x8000, DE=0x8001, BC=0x10 marks 0x11
				// bytes.
				if(de >= hl && de < hl + bc)
				{
					if(instance.isSRAMaddress(hl, state))
					{
						markSRAMseen(hl, state, (regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()), bc + (de - hl));
						markSRAMseen(hl, state, (regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()), bc + (de - hl));
					}
					else
					{	
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc + (de - hl));
						markRAMseen(hl, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc + (de - hl));
					}
				}
				else
				{
					if(instance.isRAMaddress(de))
					{
						markRAMseen(de, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isRAMaddress(hl))
					{	
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(de, state))
					{
						markSRAMseen(de, 
								state, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(hl, state))
					{	
						markSRAMseen(hl, 
								state, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					
					WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
							READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
									 state);
				}
				
				
				Value hlValue=null;

				// DE = HL + 1: preenchimento com um único byte
				if((de == (hl + 1)))
				{
					hlValue = READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
				}

				// The do-while runs at least once, which is sound because the guard above requires
				// BC > 0. The write address comes from the local de counter, while HL is read from
				// the register pair as it advances.
				do
				{
					WRITE_BYTE(RAM, memoryMap, de++, (hlValue != null ? hlValue : READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state)), state);
					regPairs[1].inc();
					regPairs[2].inc();
					regPairs[0].dec();
				}while(--bc > 0);
			}
		}
		else
		{
			WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
					   READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
					   state);
		}
		
		return true;
	}

	
	private static final boolean LDDR(Z80Instruction inst,
									  State state,
									  int currentAddress, 
									  RamRomMap memoryMap, 
									  int[] RAM)
	{
		RegisterPair[] regPairs = state.getRegPairs();
		
		if(regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0)
		{
			int bc = regPairs[0].getMinValue();
			int de = regPairs[1].getMinValue();
			int hl = regPairs[2].getMinValue();
			
			
			if(regPairs[2].getValue().isUnique() && ((de - bc < 0) || (hl - bc < 0)))
			{
				ERROR_STREAM.println("Invalid LDDR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				// This is the mirror of the LDIR overlap test. The destination lies inside the
				// source block counted downward from HL.
				if(de <= hl && de > hl - bc)
				{
					if(instance.isSRAMaddress(hl, state))
					{ 
						markSRAMseen(hl, 
								state, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()), 
								bc + (hl - de));
					
						markSRAMseen(hl, 
								state, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()), 
								bc + (hl - de));
					}
					else
					{	
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc + (hl - de));
						markRAMseen(hl, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc + (hl - de));
					}
				}
				else
				{
					if(instance.isRAMaddress(de))
					{
						markRAMseen(de, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isRAMaddress(hl))
					{
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(de, state))
					{
						markSRAMseen(de, 
								state, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(hl, state))
					{
						markSRAMseen(hl, 
								state, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					
					WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
							READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
									 state);
				}
				
				// Unlike LDIR there is no cached fill value. Every step reads the byte at the
				// current HL.
				Value hlValue;
				
				do
				{
					hlValue = READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
					
					WRITE_BYTE(RAM, memoryMap, de--, hlValue, state);
					
					regPairs[1].dec();
					regPairs[2].dec();
					regPairs[0].dec();
				}while(--bc > 0);
			}
		}
		else
		{	
	
			WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
					   READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
					   state);
		}
			
		return true;
	}
	

	private static final boolean OTIR(Z80Instruction inst,
								   State state,
								   int currentAddress, 
								   RamRomMap memoryMap, 
								   int[] RAM)
	{
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		// B (regs[0]) is the count and must hold a single value above zero. Otherwise only one
		// byte is read. The port comes from C (regs[1]).
		if(regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0)
		{
			int b = regs[0].getValue().getMin();
			int hl = regPairs[2].getMinValue();
				
			// This rejects a read run past 0xFFFF. Example: HL=0xFFF0 with B=0x10 reaches exactly
			// 0x10000 and is allowed.
			if(regPairs[2].getValue().isUnique() && ((hl + b > 0x10000)))
			{
				ERROR_STREAM.println("Invalid OTIR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				markPortSeen(regs[1].getValue());
				
				if(instance.isRAMaddress(hl))
				{
					markRAMseen(hl, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				if(instance.isSRAMaddress(hl, state))
				{
					markSRAMseen(hl, 
							state, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				
				// Output goes to a port, so memory is only read and never written. HL advances
				// once per byte.
				do
				{
					READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
					regPairs[2].inc();
					regs[0].dec();
				}while(--b > 0);
			}
		}
		else
		{
			markPortSeen(regs[1].getValue());
			
			READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
		}
		
		return true;
	}
	
	
	private static final boolean OTDR(Z80Instruction inst,
									   State state,
									   int currentAddress, 
									   RamRomMap memoryMap,
									   int[] RAM)
	{	
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		if(regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0)
		{
			int b = regs[0].getValue().getMin();
			int hl = regPairs[2].getMinValue();
				
			// This rejects a downward run where HL minus the count falls below zero.
			if(regPairs[2].getValue().isUnique() && ((hl - b < 0)))
			{
				ERROR_STREAM.println("Invalid OTDR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				markPortSeen(regs[1].getValue());
				
				if(instance.isRAMaddress(hl))
				{
					markRAMseen(hl, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				if(instance.isSRAMaddress(hl, state))
				{
					markSRAMseen(hl, 
							state, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				
				do
				{
					READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
					regPairs[2].dec();
					regs[0].dec();
				}while(--b > 0);
			}
		}
		else
		{
			markPortSeen(regs[1].getValue());
			
			READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
		}
		
		return true;

	}
	
	
	private int JR_cc(final DisassemblerState disassemblerState,
						Z80Instruction inst,
						State state,
						int currentAddress,
						int entryPoint,
						int[] RAM,
						int recursion, 
						IntDeque invalidCodeAddresses)
	{
		RamRomMap memoryMap = disassemblerState.ramRomMap;
		
		if(isRAMaddress(state.getPC()))
		{
			setRAMcodeAddress(mapRAMaddress(state.getPC() + inst.getArg()), currentAddress + inst.getArg());
		}
		
		// An offset of 1 skips a single byte. The fall-through path, starting at the current PC,
		// is analysed on a copy of the state.
		if(inst.getArg() == 0x01)
		{	
			// Targets wrap at 0xFFFF. Example: PC=0xFFFF with offset 1 gives 0x0000.
			markSeen((state.getPC() + inst.getArg()) & 0xFFFF, 
					memoryMap,
					state,
					(currentAddress - inst.getSize()));
			
			int pc = (state.getPC() + inst.getArg()) & 0xFFFF;
			
			State stateAux = new State(state);
		
			
			if(!analyze(disassemblerState,
					state.getPC(), 
					currentAddress - inst.getSize(),
					pc,
					RAM, 
					stateAux,
					recursion + 1,
					invalidCodeAddresses))
			{
				// A failure below the first entry point is ignored and analysis goes on. Anywhere
				// else it clears shouldReturn and stops here.
				if(getEntryPoints().length > 0 && entryPoint == getEntryPoints()[0])
				{
					;
				}
				else
				{
					shouldReturn = false;

					return currentAddress;
				}
			}
			
			// The states are merged only if the copied path stopped exactly at the branch target,
			// so both paths meet there. Otherwise the state is left as it was and only PC moves.
			if(stateAux.getPC() == pc)
			{
				state.union(stateAux);
				
				currentAddress = stateAux.getAddress(memoryMap);
			}
			
			state.setPC(pc);
		}
		else
		{
			// The target is marked before it is analysed, so a loop that jumps back to it is not
			// followed again.
			if(!isSeen((state.getPC() + inst.getArg()) & 0xFFFF, 
					memoryMap,
					state,
					(currentAddress - inst.getSize())))
			{
				markSeen((state.getPC() + inst.getArg()) & 0xFFFF, 
						memoryMap,
						state,
						(currentAddress - inst.getSize())); // Marca a instrução como *já* executada
		
				// An offset of 0 targets the next instruction, which the caller reaches anyway, so
				// no separate path is analysed.
				if(inst.getArg() != 0x00)
				{
					if(!analyze(disassemblerState,
							(state.getPC() + inst.getArg()) & 0xFFFF,
							currentAddress - inst.getSize(),
							-1,
							RAM, 
							new State(state),
							recursion + 1,
							invalidCodeAddresses))
					{
						if(getEntryPoints().length > 0 && entryPoint == getEntryPoints()[0])
						{
							;
						}
						else
						{
							shouldReturn = false;
						
							return currentAddress;
						}
					}
				}
			}
		}
		
		return currentAddress;
	}
	

}
