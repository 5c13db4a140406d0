package components.cpu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Runs small programs through the CPU the way GameBoy drives it: a MemoryMap that hands FF00-FFFF to
 * the CPU, and a PortMap that stores the I/O registers in the CPU's io array.
 */
class LR35902Test {

	/**
	 * Covers 0000-FEFF only; the map hands FF00 and up to the CPU, so io holds those 256 bytes.
	 */
	private final int[] memory = new int[0xff00];

	private final int[] io = new int[0x100];

	/** accesses as { address, offset, 'r' or 'w' } */
	private final List<List<Integer>> accesses = new ArrayList<>();

	/** port writes as { port, value, offset } */
	private final List<List<Integer>> ports = new ArrayList<>();

	private final List<String> oamBugs = new ArrayList<>();

	private final LR35902.OamBugHandler oamBugHandler = new LR35902.OamBugHandler() {

		@Override
		public void handleOamBugInc(int cycles) {
			oamBugs.add("inc@" + cycles);
		}

		@Override
		public void handleOamBugIncRead(int cycles) {
			oamBugs.add("incRead@" + cycles);
		}
	};

	private final MemoryMap memoryMap = new MemoryMap() {

		@Override
		public int getMemoryLength() {
			return 0x10000;
		}

		@Override
		public int readByte(int address, int cycleOffset) {
			accesses.add(List.of(address, cycleOffset, (int) 'r'));
			// The cpu field is read when an access happens, so this map also reaches the LR35902
			// that replaces the first one.
			return address >= 0xff00 ? cpu.readByte(address) : memory[address];
		}

		@Override
		public void writeByte(int address, int value, int cycleOffset) {
			accesses.add(List.of(address, cycleOffset, (int) 'w'));
			if (address >= 0xff00)
				cpu.writeByte(address, value);
			else
				memory[address] = value;
		}
	};

	private final PortMap portMap = new PortMap() {

		@Override
		public int readPort(int port, int cycleOffset) {
			return 0;
		}

		@Override
		public void writePort(int port, int value, int cycleOffset) {
			ports.add(List.of(port, value, cycleOffset));
			// Port 0x0f always reads with its top three bits set, so a pending bit 0 shows as
			// 0xe1.
			if (port == 0x0f)
				io[port] = 0xe0 | value;
			else if (port < 0x100)
				io[port] = value;
		}
	};

	private LR35902 cpu = new LR35902(false, oamBugHandler, memoryMap, portMap, io);

	/**
	 * Places the program at 0x100 and points PC at it.
	 */
	private void load(int... program) {
		for (int i = 0; i < program.length; i++)
			memory[0x100 + i] = program[i];
		// Register 7 is PC.
		cpu.setRegValue(7, 0x100);
		// Clears the pending interrupt bits an earlier case may have left.
		io[0x0f] = 0xe0;
	}

	/**
	 * @return the cycles of the next instruction (or interrupt call)
	 */
	private int step() {
		return cpu.execute(1);
	}

	private int a() {
		return cpu.getRegisterValue(3) >> 8;
	}

	private int f() {
		return cpu.getRegisterValue(3) & 0xff;
	}

	@Test
	void loadsWithIncrementAndTheHighPage() {
		load(0x21, 0x00, 0xc0, // LD HL,$C000
				0x3e, 0x5a, // LD A,$5A
				0x22, // LD (HL+),A
				0x32, // LD (HL-),A
				0x2a, // LD A,(HL+)
				0xe0, 0x80, // LDH ($80),A (HRAM)
				0x0e, 0x47, // LD C,$47
				0xe2, // LD (C),A (port)
				0xf0, 0x05, // LDH A,($05) (port)
				0xfa, 0x80, 0xff); // LD A,($FF80)
		io[0x05] = 0x33;
		assertEquals(12, step());
		assertEquals(8, step());
		assertEquals(8, step());
		assertEquals(0xc001, cpu.getRegisterValue(2));
		assertEquals(8, step());
		assertEquals(0xc000, cpu.getRegisterValue(2));
		assertEquals(0x5a, memory[0xc000]);
		assertEquals(0x5a, memory[0xc001]);
		memory[0xc000] = 0x77;
		assertEquals(8, step());
		assertEquals(0x77, a());
		assertEquals(0xc001, cpu.getRegisterValue(2));
		ports.clear();
		// LDH to $80 reaches HRAM in io through the memory map, not the port map.
		assertEquals(12, step());
		assertEquals(0x77, io[0x80]);
		assertTrue(ports.isEmpty(), "HRAM is no port");
		assertEquals(8, step());
		assertEquals(8, step());
		// The port write falls 4 cycles into LD (C),A.
		assertEquals(List.of(List.of(0x47, 0x77, 4)), ports);
		assertEquals(0x77, io[0x47]);
		assertEquals(12, step());
		assertEquals(0x33, a());
		assertEquals(16, step());
		assertEquals(0x77, a());
	}

	@Test
	void addSPAndLoadHLFromSPTakeHalfCarryAndCarryFromTheLowByte() {
		// { SP, e, result, F }
		int[][] cases = {
				{ 0x00ff, 0x01, 0x0100, 0x30 },
				{ 0x000f, 0x01, 0x0010, 0x20 },
				{ 0x0000, 0xff, 0xffff, 0x00 },
				{ 0x0001, 0xff, 0x0000, 0x30 },
				{ 0x00f0, 0x10, 0x0100, 0x10 },
		};
		// Flags come from adding e to SP's low byte: 0xff + 0x01 carries out of bits 3 and 7
		// (0x30), while 0x00 + 0xff gives 0xffff with no carry at all.
		for (int[] c : cases) {
			load(0xe8, c[1], 0xf8, c[1]); // ADD SP,e; LD HL,SP+e
			// A and F start as all ones, so the expected F also shows Z and N cleared.
			cpu.setRegValue(3, 0xffff);
			cpu.setRegValue(6, c[0]);
			assertEquals(16, step());
			assertEquals(c[2], cpu.getSP());
			assertEquals(c[3], f(), "ADD SP flags for " + Arrays.toString(c));
			// ADD SP,e changed SP, so the same start value is set again for LD HL,SP+e.
			cpu.setRegValue(6, c[0]);
			cpu.setRegValue(3, 0xffff);
			assertEquals(12, step());
			assertEquals(c[2], cpu.getRegisterValue(2));
			assertEquals(c[3], f(), "LD HL,SP+e flags for " + Arrays.toString(c));
		}
	}

	@Test
	void swapAndDaa() {
		load(0xcb, 0x37, // SWAP A
				0xcb, 0x36, // SWAP (HL)
				0xc6, 0x27, // ADD A,$27
				0x27, // DAA
				0xd6, 0x29, // SUB $29
				0x27, // DAA
				0xc6, 0x01, // ADD A,$01
				0x27); // DAA
		// A = 0x51 with all flags set; SWAP A gives 0x15 and clears every flag.
		cpu.setRegValue(3, 0x51f0);
		// HL points at zeroed memory, so SWAP (HL) leaves 0 and sets only Z.
		cpu.setRegValue(2, 0xc000);
		assertEquals(8, step());
		assertEquals(0x1500, cpu.getRegisterValue(3));
		assertEquals(16, step());
		assertEquals(0x80, f()); // Z
		step();
		assertEquals(4, step());
		assertEquals(0x42, a()); // 15 + 27
		step();
		step();
		assertEquals(0x13, a()); // 42 - 29
		assertEquals(0x40, f() & 0x50);
		// A = 0x99 with flags clear: 0x99 + 1 = 0x9a, which DAA turns into 0x00 with Z and C.
		cpu.setRegValue(3, 0x9900);
		step();
		step();
		assertEquals(0x0090, cpu.getRegisterValue(3)); // 99 + 1 = 100: Z and C
	}

	@Test
	void cycleCountsOfBranchesAndStackInstructions() {
		// { cycles, opcode bytes... } with Z and C clear
		int[][] cases = {
				{ 12, 0x20, 0x00 }, // JR NZ taken
				{ 8, 0x28, 0x00 }, // JR Z not taken
				{ 16, 0xc2, 0x00, 0x02 }, // JP NZ taken
				{ 12, 0xda, 0x00, 0x02 }, // JP C not taken
				{ 24, 0xd4, 0x00, 0x02 }, // CALL NC taken
				{ 12, 0xcc, 0x00, 0x02 }, // CALL Z not taken
				{ 20, 0xc0 }, // RET NZ taken
				{ 8, 0xd8 }, // RET C not taken
				{ 16, 0xc9 }, // RET
				{ 16, 0xff }, // RST $38
				{ 16, 0xc5 }, // PUSH BC
				{ 12, 0xc1 }, // POP BC
				{ 4, 0xe9 }, // JP (HL)
				{ 8, 0xf9 }, // LD SP,HL
				{ 20, 0x08, 0x00, 0xc0 }, // LD (nn),SP
				{ 8, 0x03 }, // INC BC
				{ 8, 0x09 }, // ADD HL,BC
				{ 12, 0x34 }, // INC (HL)
				{ 12, 0x36, 0x00 }, // LD (HL),n
				{ 8, 0xcb, 0x11 }, // RL C
				{ 12, 0xcb, 0x46 }, // BIT 0,(HL)
				{ 16, 0xcb, 0xc6 }, // SET 0,(HL)
		};
		// Each case starts with F = 0, HL = 0xc000 and SP = 0xd000, so NZ and NC hold while Z and
		// C fail.
		for (int[] c : cases) {
			load(Arrays.copyOfRange(c, 1, c.length));
			cpu.setRegValue(3, 0);
			cpu.setRegValue(2, 0xc000);
			cpu.setRegValue(6, 0xd000);
			assertEquals(c[0], step(), "cycles of " + Arrays.toString(c));
		}
		// POP AF keeps only the flag bits of F
		load(0xf1);
		// The byte 0xff popped into F comes back as 0xf0.
		memory[0xd000] = 0xff;
		memory[0xd001] = 0x12;
		step();
		assertEquals(0x12f0, cpu.getRegisterValue(3));
	}

	@Test
	void memoryAccessesFallOnTheirMachineCycles() {
		load(0x00, // NOP
				0xcd, 0x00, 0x02); // CALL $0200
		memory[0x200] = 0x34; // INC (HL)
		memory[0x201] = 0x00;
		cpu.setRegValue(2, 0xc000);
		cpu.setRegValue(6, 0xd000);
		// the run is cut short after the second instruction
		accesses.clear();
		// The budget of 8 ends the run once CALL completes, NOP 4 plus CALL 24; the high byte of
		// 0x0104 goes to 0xcfff before the low byte to 0xcffe.
		assertEquals(28, cpu.execute(8));
		assertEquals(List.of(List.of(0x100, 0, (int) 'r'), List.of(0x101, 4, (int) 'r'), List.of(0x102, 8, (int) 'r'),
				List.of(0x103, 12, (int) 'r'), List.of(0xcfff, 20, (int) 'w'), List.of(0xcffe, 24, (int) 'w')), accesses);
		assertEquals(0x0104, memory[0xcffe] | memory[0xcfff] << 8);
		// cycles a stall adds move the later accesses; sync ends the run after the instruction
		accesses.clear();
		// The next run's offsets start at 4, as the fetch at 0x200 and the total of 4 + 112 show.
		cpu.reduceCycleCount(4);
		MemoryMap stalling = new MemoryMap() {

			@Override
			public int getMemoryLength() {
				return 0x10000;
			}

			@Override
			public int readByte(int address, int cycleOffset) {
				if (address == 0xc000) {
					// The stall adds 100 cycles, so the write back to 0xc000 falls at 8 + 4 + 100
					// = 112.
					cpu.reduceCycleCount(100);
					cpu.sync();
				}
				return memoryMap.readByte(address, cycleOffset);
			}

			@Override
			public void writeByte(int address, int value, int cycleOffset) {
				memoryMap.writeByte(address, value, cycleOffset);
			}
		};
		cpu.setMemoryMap(stalling);
		assertEquals(4 + 112, cpu.execute(1000));
		assertEquals(List.of(List.of(0x200, 4, (int) 'r'), List.of(0xc000, 8, (int) 'r'), List.of(0xc000, 112, (int) 'w')),
				accesses);
		assertFalse(cpu.isAccurateTiming());
		assertEquals(0x201, cpu.getPC());
	}

	@Test
	void haltBugFetchesTheNextByteTwice() {
		load(0x76, // HALT
				0x3c, // INC A
				0x00);
		// IE 0x01, bit 0 pending and IME clear: HALT does not halt, and INC A at 0x101 runs twice,
		// leaving A = 2.
		io[0xff] = 0x01;
		io[0x0f] = 0xe1;
		assertEquals(4, step());
		assertEquals(List.of(List.of(0x276, 0x100, 4)), ports);
		assertEquals(0x101, cpu.getPC());
		assertFalse(cpu.isHalted() || cpu.isJustHalted());
		step();
		step();
		assertEquals(2, a());
		assertEquals(0x102, cpu.getPC());
	}

	@Test
	void haltWaitsForAnEnabledInterruptEvenWithIMEClear() {
		load(0x76, // HALT
				0x3c); // INC A
		// No interrupt is both enabled and pending, so HALT halts even with IME clear.
		io[0xff] = 0x04;
		io[0x0f] = 0xe1; // VBlank is not enabled
		assertEquals(4, cpu.execute(100));
		assertTrue(cpu.isJustHalted());
		assertEquals(List.of(List.of(0x176, 1, 4)), ports);
		// While halted the run ends on a multiple of 4 cycles, 99 becoming 100.
		assertEquals(100, cpu.execute(99));
		assertTrue(cpu.isHalted());
		cpu.setInterruptLine(0x04, true);
		ports.clear();
		// Waking and INC A take 8 cycles together; with IME clear no call happens and IF keeps bit
		// 2.
		assertEquals(8, step());
		assertEquals(List.of(List.of(0x176, 0, 0)), ports);
		assertEquals(1, a());
		assertEquals(0xe5, io[0x0f]);
	}

	@Test
	void interruptsAreCalledByPriority() {
		load(0x00);
		cpu.setRegValue(6, 0xd000);
		cpu.setInterruptsEnabled(true);
		io[0xff] = 0x1c;
		cpu.setInterruptLine(0x10, true);
		cpu.setInterruptLine(0x02, true); // not enabled
		cpu.setInterruptLine(0x04, true);
		// Bits 2 and 4 are pending and enabled; the lower bit wins: vector 0x40 + 2 * 8 = 0x50,
		// and only its IF bit clears, leaving 0xf2.
		assertEquals(20, step());
		assertEquals(0x50, cpu.getPC());
		assertEquals(0xf2, io[0x0f]);
		assertEquals(0x100, memory[0xcffe] | memory[0xcfff] << 8);
		assertFalse(cpu.isInterruptsEnabled());
		// the push of the high byte can overwrite IE and cancel the call
		load(0x00);
		// PC 0x200 makes the high byte pushed to 0xffff equal 0x02, which removes bit 0 from IE;
		// the call then goes to 0 and IF keeps bit 0.
		cpu.setRegValue(7, 0x200);
		cpu.setInterruptsEnabled(true);
		cpu.setRegValue(6, 0x0000);
		io[0xff] = 0x01;
		io[0x0f] = 0xe1;
		assertEquals(20, step());
		assertEquals(0, cpu.getPC());
		assertEquals(0xe1, io[0x0f]);
	}

	@Test
	void eiTakesEffectAfterTheNextInstructionButRetiAtOnce() {
		load(0xfb, // EI
				0x00, // NOP
				0x00);
		memory[0x40] = 0xd9; // RETI
		cpu.setRegValue(6, 0xd000);
		io[0xff] = 0x03;
		// IE and IF hold bits 0 and 1; after the NOP bit 0 is called first, and RETI enables at
		// once, so bit 1 is called before any instruction at 0x102.
		io[0x0f] = 0xe3;
		step();
		assertFalse(cpu.isInterruptsEnabled());
		assertEquals(4, step());
		assertEquals(0x102, cpu.getPC());
		assertEquals(20, step());
		assertEquals(0x40, cpu.getPC());
		assertEquals(16, step());
		assertEquals(0x102, cpu.getPC());
		assertEquals(20, step());
		assertEquals(0x48, cpu.getPC());
		assertEquals(0x102, memory[0xcffe] | memory[0xcfff] << 8);
		// EI, HALT with an interrupt pending: the HALT bug makes the call return to the HALT
		load(0xfb, 0x76, 0x00);
		cpu.setRegValue(6, 0xd000);
		// IE still holds 0x03 from the first part.
		io[0x0f] = 0xe1;
		step();
		step();
		assertEquals(20, step());
		assertEquals(0x101, memory[0xcffe] | memory[0xcfff] << 8);
		// DI right after EI keeps interrupts off
		load(0xfb, 0xf3, 0x00);
		io[0x0f] = 0xe1;
		step();
		step();
		// DI cancels the pending EI, so the NOP at 0x102 runs in 4 cycles.
		assertEquals(4, step());
		assertEquals(0x103, cpu.getPC());
	}

	@Test
	void illegalOpcodeLocksUp() {
		load(0xdd);
		cpu.setInterruptsEnabled(true);
		// Opcode 0xdd reports port 0x1dd with its address and then spends every cycle of the run.
		assertEquals(40, cpu.execute(40));
		assertEquals(List.of(List.of(0x1dd, 0x100, 4)), ports);
		io[0xff] = 0x01;
		io[0x0f] = 0xe1;
		// Even an enabled, pending interrupt does not leave the lock-up: PC stays 0x101 and IF is
		// unchanged.
		assertEquals(100, cpu.execute(100));
		assertEquals(0x101, cpu.getPC());
		assertEquals(0xe1, io[0x0f]);
	}

	@Test
	void debugHooks() {
		load(0x40, // LD B,B
				0x52, 0x18, 0x04, 0x64, 0x64, 0x00, 0x00, // LD D,D; JR +4; DW $6464, $0000
				0x52, 0x00, // LD D,D without a message
				0x10, 0x00); // STOP
		// LD B,B reports port 0x100, LD D,D followed by JR and 0x6464 reports port 0x152; each
		// carries its own address.
		step();
		step();
		step();
		assertEquals(0x108, cpu.getPC());
		assertEquals(List.of(List.of(0x100, 0x100, 4), List.of(0x152, 0x101, 4)), ports);
		ports.clear();
		// LD D,D at 0x108 has no JR after it and reports nothing; STOP reports 0x178 and skips its
		// operand byte.
		step();
		step();
		assertEquals(4, step());
		assertEquals(List.of(List.of(0x178, 0x10a, 4)), ports);
		assertEquals(0x10c, cpu.getPC());
	}

	@Test
	void oamBugOnIncrementsOfOamAddresses() {
		load(0x23, // INC HL
				0x2a, // LD A,(HL+)
				0xc5, // PUSH BC
				0xc1, // POP BC
				0x03); // INC BC
		// HL and SP lie inside FE00-FEFF, BC outside.
		cpu.setRegValue(2, 0xfe10);
		cpu.setRegValue(6, 0xfe40);
		cpu.setRegValue(0, 0xc000);
		cpu.execute(1000);
		// Each event falls 4 cycles into its instruction: INC HL at 0, LD A,(HL+) at 8, PUSH at
		// 16, POP at 32; INC BC of 0xc000 reports none.
		assertEquals(List.of("inc@4", "incRead@12", "inc@20", "incRead@36"), oamBugs);
		// not on the Game Boy Color
		oamBugs.clear();
		// True as the first argument builds the Game Boy Color variant.
		cpu = new LR35902(true, oamBugHandler, memoryMap, portMap, io);
		load(0x23);
		cpu.setRegValue(2, 0xfe10);
		step();
		assertTrue(oamBugs.isEmpty());
	}
}
