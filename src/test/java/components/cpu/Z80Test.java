package components.cpu;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class Z80Test {

	/**
	 * Indices for getRegisterValue and setRegValue.
	 */
	private static final int BC = 0, DE = 1, HL = 2, AF = 3, IX = 4, IY = 5, SP = 6;

	private final int[] memory = new int[0x10000];
	/** Port writes as {port, value, PC at the time} */
	private final List<int[]> portWrites = new ArrayList<>();
	private final MemoryMap memoryMap = new MemoryMap() {
		public int getMemoryLength() {
			return memory.length;
		}
		public int readByte(int address, int cycleOffset) {
			return memory[address];
		}
		public void writeByte(int address, int value, int cycleOffset) {
			memory[address] = value;
		}
	};
	private final PortMap portMap = new PortMap() {
		public int readPort(int port, int cycleOffset) {
			return 0xFF;
		}
		public void writePort(int port, int value, int cycleOffset) {
			// Records PC when the write happens, which shows where a debug message was read from.
			portWrites.add(new int[] { port, value, cpu.getPC() });
		}
	};
	private Z80 cpu = new Z80(memoryMap, portMap);

	private void load(int address, int... bytes) {
		for (int i = 0; i < bytes.length; i++)
			memory[address + i] = bytes[i];
	}

	/** Runs one instruction or interrupt response and returns its cycles */
	private int step() {
		return cpu.execute(0);
	}

	private void steps(int count) {
		for (int i = 0; i < count; i++)
			step();
	}

	@Test
	void arithmeticSetsAllFlags() {
		load(0, 0x3E, 0x7F, // LD A,7Fh
				0xC6, 0x01, // ADD A,1: signed overflow and half carry
				0x37, 0xCE, 0x7F, // SCF; ADC A,7Fh: carry out, zero
				0xD6, 0x01, // SUB 1: borrow, bits 3 and 5 from the result
				0xDE, 0x7F, // SBC A,7Fh with carry: overflow
				0x3E, 0x15, 0xC6, 0x27, 0x27, // LD A,15h; ADD A,27h; DAA
				0xD6, 0x15, 0x27); // SUB 15h; DAA
		step();
		// 0x7f + 1 = 0x80 sets S, H and P/V: F = 0x94.
		assertEquals(7, step());
		assertEquals(0x8094, cpu.getRegisterValue(AF));
		steps(2);
		// 0x80 + 0x7f + carry = 0x100 leaves A = 0 with Z, H and C: F = 0x51.
		assertEquals(0x0051, cpu.getRegisterValue(AF));
		step();
		// 0 - 1 = 0xff: S, bits 5 and 3, H, N and C give F = 0xbb.
		assertEquals(0xFFBB, cpu.getRegisterValue(AF));
		step();
		// 0xff - 0x7f - 1 = 0x7f, as signed -1 - 127 - 1 = -129, an overflow: F = 0x3e.
		assertEquals(0x7F3E, cpu.getRegisterValue(AF));
		steps(2);
		assertEquals(4, step());
		// DAA turns 0x3c into 0x42; H and even parity give F = 0x14.
		assertEquals(0x4214, cpu.getRegisterValue(AF));
		steps(2);
		// 0x42 - 0x15 = 0x2d becomes 0x27, with bit 5, parity and N: F = 0x26.
		assertEquals(0x2726, cpu.getRegisterValue(AF));
	}

	@Test
	void bitTakesBits3And5FromOperandMemptrOrIndexAddress() {
		load(0, 0x3E, 0x80, 0x37, 0xCB, 0x7F, // LD A,80h; SCF; BIT 7,A
				0x3A, 0xFF, 0x27, // LD A,(27FFh) sets MEMPTR to 2800h
				0x21, 0x00, 0x40, 0xCB, 0x46, // LD HL,4000h; BIT 0,(HL)
				0xDD, 0x21, 0xF0, 0x07, 0xDD, 0xCB, 0x10, 0x46); // LD IX,07F0h; BIT 0,(IX+10h)
		steps(3);
		// BIT 7,A on 0x80 sets S and H and keeps C from SCF; bits 3 and 5 of 0x80 are clear: 0x91.
		assertEquals(0x91, cpu.getRegisterValue(AF) & 0xFF);
		steps(2);
		assertEquals(12, step());
		// Zero at 4000h gives Z, H and P/V, C is kept, and bits 3 and 5 come from MEMPTR's high
		// byte 0x28: 0x7d.
		assertEquals(0x7D, cpu.getRegisterValue(AF) & 0xFF);
		step();
		assertEquals(20, step());
		// IX + 10h = 0800h, whose high byte 0x08 sets bit 3: 0x5d.
		assertEquals(0x5D, cpu.getRegisterValue(AF) & 0xFF);
	}

	@Test
	void blockInstructionsRepeatWithTheirCyclesAndFlags() {
		load(0, 0xAF, // XOR A
				0x21, 0x00, 0x40, 0x11, 0x00, 0x50, 0x01, 0x03, 0x00, 0x3E, 0x10, // LD HL,4000h; LD DE,5000h; LD BC,3; LD A,10h
				0xED, 0xB0, // LDIR
				0x21, 0x00, 0x40, 0x01, 0x05, 0x00, 0x3E, 0x02, // LD HL,4000h; LD BC,5; LD A,2
				0xED, 0xB1, // CPIR
				0x21, 0x00, 0x40, 0x01, 0xBE, 0x02, // LD HL,4000h; LD BC,02BEh
				0xED, 0xB3); // OTIR
		load(0x4000, 1, 2, 3);
		steps(5);
		// LDIR takes 21 cycles while it repeats and 16 on the last byte.
		assertArrayEquals(new int[] { 21, 21, 16 }, new int[] { step(), step(), step() });
		assertArrayEquals(new int[] { 1, 2, 3 }, new int[] { memory[0x5000], memory[0x5001], memory[0x5002] });
		assertArrayEquals(new int[] { 0x4003, 0x5003, 0 }, new int[] { cpu.getRegisterValue(HL), cpu.getRegisterValue(DE), cpu.getRegisterValue(BC) });
		assertEquals(0x60, cpu.getRegisterValue(AF) & 0xFF); // Z kept, bit 5 from bit 1 of A plus the byte
		assertEquals(0x0E, cpu.getPC());

		steps(3);
		// CPIR stops at the second byte, 2, with BC still 3.
		assertArrayEquals(new int[] { 21, 16 }, new int[] { step(), step() });
		assertArrayEquals(new int[] { 0x4002, 3 }, new int[] { cpu.getRegisterValue(HL), cpu.getRegisterValue(BC) });
		assertEquals(0x46, cpu.getRegisterValue(AF) & 0xFF); // found: Z, and P/V as BC is not 0

		steps(2);
		// OTIR with B = 2 sends bytes 1 and 2 to port 0xbe.
		assertEquals(21, step());
		assertEquals(0x04, cpu.getRegisterValue(AF) & 0xFF); // P/V is the parity of (byte + L) & 7 xor B
		assertEquals(16, step());
		assertEquals(2, portWrites.size());
		assertArrayEquals(new int[] { 0xBE, 1, 0xBE, 2 }, new int[] { portWrites.get(0)[0], portWrites.get(0)[1], portWrites.get(1)[0], portWrites.get(1)[1] });
		assertEquals(0x40, cpu.getRegisterValue(AF) & 0xFF);
	}

	@Test
	void indexedInstructionsUseSignedDisplacements() {
		load(0, 0xDD, 0x21, 0x00, 0x40, 0xFD, 0x21, 0x00, 0x60, // LD IX,4000h; LD IY,6000h
				0xDD, 0x36, 0xFE, 0x55, // LD (IX-2),55h
				0xDD, 0x7E, 0xFE, // LD A,(IX-2)
				0xFD, 0x34, 0x7F, // INC (IY+7Fh)
				0xFD, 0xCB, 0x81, 0x00, // RLC (IY-7Fh) and copy to B
				0xDD, 0x66, 0x01, // LD H,(IX+1): H, not IXH
				0xDD, 0x26, 0x12); // LD IXH,12h
		memory[0x607F] = 0x7F;
		memory[0x5F81] = 0x81;
		memory[0x4001] = 0x99;
		steps(2);
		// IX - 2 = 3FFEh.
		assertEquals(19, step());
		assertEquals(0x55, memory[0x3FFE]);
		assertEquals(19, step());
		assertEquals(0x55, cpu.getRegisterValue(AF) >> 8);
		// 0x7f + 1 at 607Fh sets S, H and P/V.
		assertEquals(23, step());
		assertEquals(0x80, memory[0x607F]);
		assertEquals(0x94, cpu.getRegisterValue(AF) & 0xFE); // S, H and overflow; carry kept
		// IY - 7Fh = 5F81h; RLC of 0x81 gives 0x03 with carry.
		assertEquals(23, step());
		assertEquals(0x03, memory[0x5F81]);
		assertEquals(0x03, cpu.getRegisterValue(BC) >> 8);
		assertTrue(cpu.isFlagSet(0));
		steps(2);
		assertEquals(0x99, cpu.getRegisterValue(HL) >> 8);
		// IX was 4000h, so only its high byte changes.
		assertEquals(0x1200, cpu.getRegisterValue(IX));
		assertEquals(0x6000, cpu.getRegisterValue(IY));
	}

	@Test
	void interruptModesJumpWithTheirCycles() {
		// { second opcode byte, target, cycles }: IM 0 and IM 1 both reach 38h in 13, IM 2 reads
		// 3000h from 12FFh in 19.
		int[][] modes = { { 0x46, 0x38, 13 }, { 0x56, 0x38, 13 }, { 0x5E, 0x3000, 19 } };
		load(0x12FF, 0x00, 0x30); // IM 2 vector at I*256+FFh
		for (int[] mode : modes) {
			cpu.reset();
			// Lowers the line the previous mode left high.
			cpu.setInterruptLine(1, false);
			load(0, 0xED, mode[0], 0x3E, 0x12, 0xED, 0x47, 0xFB, 0x00, 0x00); // IM n; LD A,12h; LD I,A; EI; NOP; NOP
			steps(5);
			cpu.setInterruptLine(1, true);
			assertEquals(mode[2], step());
			assertEquals(mode[1], cpu.getPC());
			// Return address 0008h sits at FFFD-FFFE, so SP stood at FFFFh after reset.
			assertArrayEquals(new int[] { 0x08, 0x00 }, new int[] { memory[0xFFFD], memory[0xFFFE] });
			assertFalse(cpu.isInterruptsEnabled());
			step(); // the line is still high, but interrupts are now disabled
			assertEquals(mode[1] + 1, cpu.getPC());
		}
	}

	@Test
	void nmiEndsHaltOnItsEdgeAndRetnRestoresInterrupts() {
		load(0, 0x31, 0x00, 0xD0, 0xFB, 0x76, 0x00, 0x00); // LD SP,D000h; EI; HALT; NOP; NOP
		load(0x66, 0xED, 0x45); // RETN
		steps(3);
		assertTrue(cpu.isHalted());
		// While halted the CPU spends the whole budget and PC stays on the HALT at 4.
		assertEquals(1000, cpu.execute(1000));
		assertEquals(4, cpu.getPC());
		cpu.setInterruptLine(2, true);
		assertTrue(cpu.getState().isNmiPending());
		// The NMI response takes 11 cycles and pushes 5, the address after HALT.
		assertEquals(11, step());
		assertEquals(0x66, cpu.getPC());
		assertEquals(5, memory[0xCFFE]);
		assertFalse(cpu.isHalted());
		assertFalse(cpu.isInterruptsEnabled());
		assertEquals(List.of(0x176, 1, 0x176, 0), List.of(portWrites.get(0)[0], portWrites.get(0)[1], portWrites.get(1)[0], portWrites.get(1)[1]));
		// RETN takes 14 cycles and brings back the enabled state from before the NMI.
		assertEquals(14, step());
		assertTrue(cpu.isInterruptsEnabled());
		cpu.setInterruptLine(2, true); // the line staying high is no new edge
		step();
		assertEquals(6, cpu.getPC());
		cpu.setInterruptLine(2, false);
		// Low then high again is a new edge.
		cpu.setInterruptLine(2, true);
		assertTrue(cpu.getState().isNmiPending());
	}

	@Test
	void eiDelaysTheInterruptPastTheNextInstruction() {
		load(0, 0x31, 0x00, 0xD0, 0xED, 0x56, 0xFB, 0x76, 0x00); // LD SP,D000h; IM 1; EI; HALT; NOP
		// The line is high before EI runs.
		cpu.setInterruptLine(1, true);
		steps(3);
		assertEquals(4, step()); // HALT runs before the interrupt
		assertTrue(cpu.isHalted());
		assertEquals(13, step());
		assertEquals(0x38, cpu.getPC());
		assertEquals(7, memory[0xCFFE]); // returns after the HALT
	}

	@Test
	void debugHooksForBreakpointAndMessage() {
		load(0, 0x40, // LD B,B
				0x52, 0x18, 0x08, 0x64, 0x64, 0x00, 0x00, 'H', 'i', 0x00, 0x00, // LD D,D; JR over "dd", mode 0 and the text
				0x52, 0x00); // LD D,D without a message
		steps(4);
		assertEquals(2, portWrites.size());
		assertArrayEquals(new int[] { 0x100, 0 }, new int[] { portWrites.get(0)[0], portWrites.get(0)[1] });
		assertEquals(0x152, portWrites.get(1)[0]);
		assertEquals(2, portWrites.get(1)[2]); // the message is read from the PC after LD D,D
		assertEquals(0x0D, cpu.getPC());
	}

	@Test
	void cyclesComeFromTheCpuInfo() {
		// A CpuInfo with one wait state per instruction, as on the MSX
		cpu = new Z80(new Z80Info() {
			@Override
			public int getMinCycles(int opcode, int prefix) {
				return super.getMinCycles(opcode, prefix) + 1;
			}
			@Override
			public int getMaxCycles(int opcode, int prefix) {
				return super.getMaxCycles(opcode, prefix) + 1;
			}
		}, memoryMap, portMap);
		load(0, 0xAF, 0x20, 0x00, 0x28, 0x00, 0xED, 0x56, 0xFB, 0x76); // XOR A; JR NZ,$+2; JR Z,$+2; IM 1; EI; HALT
		step();
		// XOR A sets Z: JR NZ not taken 7 + 1, JR Z taken 12 + 1, IM 1 8 + 1, EI and HALT 4 + 1.
		assertArrayEquals(new int[] { 8, 13, 9, 5, 5 }, new int[] { step(), step(), step(), step(), step() });
		// 18 rounds up to four rounds of HALT's 5 cycles.
		assertEquals(20, cpu.execute(18)); // halted in rounds of HALT's cycles
		cpu.setInterruptLine(1, true);
		assertEquals(14, step()); // RST 38h plus 2
	}

	@Test
	void stateCloneRestoresExecution() {
		load(0, 0x21, 0x00, 0x40, 0x34, 0x23, 0x3E, 0x77, 0xED, 0x4F, 0xFB, 0x18, 0xF7); // LD HL,4000h; L: INC (HL); INC HL; LD A,77h; LD R,A; EI; JR L
		steps(6);
		// Saved right after EI, so the restored state still carries EI's one-instruction delay.
		Z80.State saved = cpu.getState().clone();
		int[] registers = new int[14];
		for (int i = 0; i < 14; i++)
			registers[i] = cpu.getRegisterValue(i);
		steps(5);
		cpu.setState(saved);
		for (int i = 0; i < 14; i++)
			assertEquals(registers[i], cpu.getRegisterValue(i), "register " + i);
		assertTrue(cpu.isInterruptsEnabled());
		cpu.setInterruptLine(1, true);
		assertEquals(12, step()); // EI was the last instruction: JR runs first
		assertEquals(13, step());
		assertEquals(0x38, cpu.getPC());
	}
}
