package components.cpu;

import java.io.Serializable;
import java.lang.instrument.UnmodifiableClassException;

/**
 * The Game Boy CPU (Sharp LR35902).
 * Every memory access goes through the MemoryMap at its own machine cycle: the cycle offset passed
 * along is the number of cycles run since the start of the current execute call, taken at the
 * beginning of the access's machine cycle. The registers FF00-FFFF live in the io array; the system
 * reaches them through readByte(int) and writeByte(int,int), which hand the I/O ports to the PortMap.
 * Writes to the pseudo-ports from 0x100 on tell the system about debug events.
 */

public class LR35902 {

	/**
	 * Corrupts OAM when the CPU's 16-bit incrementer works on an address in FE00-FEFF (DMG only).
	 */
	public interface OamBugHandler {

		/**
		 * A register holding an address in FE00-FEFF was incremented or decremented.
		 * @param cycles the cycle offset of the machine cycle within the current run
		 */
		public void handleOamBugInc(int cycles);

		/**
		 * A read from FE00-FEFF whose address register is incremented or decremented in the same
		 * machine cycle (LD A,(HL+), LD A,(HL-), the first read of POP and RET). The read itself
		 * follows.
		 * @param cycles the cycle offset of the machine cycle within the current run
		 */
		public void handleOamBugIncRead(int cycles);
	}

	public interface State {

		State clone();

		/**
		 * Views of a running CPU throw UnmodifiableClassException here.
		 */
		void setState(State state) throws UnmodifiableClassException;

		/**
		 * @return whether the next opcode fetch leaves PC unchanged (the HALT bug)
		 */
		boolean isSkip();

		/**
		 * @return whether HALT was executed in the last run; the CPU is halted from the next run on
		 */
		boolean isJustHalted();

		boolean isHalted();

		/**
		 * @return whether an illegal opcode has stopped the CPU
		 */
		boolean isLockedUp();

		boolean isFlagIME();

		/**
		 * @return whether EI was executed and IME is set after the next instruction
		 */
		boolean isAfterEI();

		int getRegPC();

		int getRegAF();

		int getRegBC();

		int getRegDE();

		int getRegHL();

		int getRegSP();

		/**
		 * @return the cycles carried into the next run; negative when the CPU owes cycles
		 */
		int getCycleCount();
	}

	public static abstract class UnmodifiableState implements State {

		@Override
		public abstract State clone();

		@Override
		public void setState(State state) throws UnmodifiableClassException {
			// A view reads the live CPU, so it must not be written through.
			throw new UnmodifiableClassException();
		}
	}

	private static class StateClone implements State, Serializable {
		private static final long serialVersionUID = 3518210742956325131L;
		private boolean skip;
		private boolean justHalted;
		private boolean halted;
		private boolean lockedUp;
		private boolean flagIME;
		private boolean afterEI;
		private int regPC;
		private int regAF;
		private int regBC;
		private int regDE;
		private int regHL;
		private int regSP;
		private int cycleCount;

		/**
		 * Copies every value now, so later changes to the source are not seen.
		 */
		public StateClone(State state) {
			setState(state);
		}

		@Override
		public void setState(State state) {
			skip = state.isSkip();
			justHalted = state.isJustHalted();
			halted = state.isHalted();
			lockedUp = state.isLockedUp();
			flagIME = state.isFlagIME();
			afterEI = state.isAfterEI();
			regPC = state.getRegPC();
			regAF = state.getRegAF();
			regBC = state.getRegBC();
			regDE = state.getRegDE();
			regHL = state.getRegHL();
			regSP = state.getRegSP();
			cycleCount = state.getCycleCount();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public boolean isSkip() {
			return skip;
		}

		@Override
		public boolean isJustHalted() {
			return justHalted;
		}

		@Override
		public boolean isHalted() {
			return halted;
		}

		@Override
		public boolean isLockedUp() {
			return lockedUp;
		}

		@Override
		public boolean isFlagIME() {
			return flagIME;
		}

		@Override
		public boolean isAfterEI() {
			return afterEI;
		}

		@Override
		public int getRegPC() {
			return regPC;
		}

		@Override
		public int getRegAF() {
			return regAF;
		}

		@Override
		public int getRegBC() {
			return regBC;
		}

		@Override
		public int getRegDE() {
			return regDE;
		}

		@Override
		public int getRegHL() {
			return regHL;
		}

		@Override
		public int getRegSP() {
			return regSP;
		}

		@Override
		public int getCycleCount() {
			return cycleCount;
		}
	}

	private static final int FLAG_Z = 0x80;
	private static final int FLAG_N = 0x40;
	private static final int FLAG_H = 0x20;
	private static final int FLAG_C = 0x10;

	/**
	 * The indices follow the Z80's (0 BC, 1 DE, 2 HL, 3 AF, 6 SP, 7 PC); 4 and 5 (IX and IY there)
	 * do not exist on this CPU.
	 */
	private static final String[] REGISTER_NAMES = { "BC", "DE", "HL", "AF", "", "", "SP", "PC" };

	/**
	 * Flag i is bit 4+i of F.
	 */
	private static final String[] FLAG_NAMES = { "C", "H", "N", "Z" };

	// debug events sent to the PortMap
	private static final int PORT_BREAKPOINT = 0x100;
	private static final int PORT_MESSAGE = 0x152;
	private static final int PORT_HALT = 0x176;
	private static final int PORT_STOP = 0x178;
	private static final int PORT_ILLEGAL_INSTRUCTION = 0x1dd;
	private static final int PORT_HALT_BUG = 0x276;

	private final OamBugHandler oamBugHandler;

	private MemoryMap memoryMap;

	private final PortMap portMap;

	/**
	 * FF00-FFFF: IF is io[0x0f], IE is io[0xff].
	 */
	private final int[] io;

	private int a, f, b, c, d, e, h, l, sp, pc;

	private int prevPC, prevSP;

	private boolean ime, afterEI, halted, justHalted, skip, lockedUp;

	/**
	 * Cycles left in the current run. It drops below 0 when the last instruction overshoots, and a
	 * reduceCycleCount between runs carries over into the next run.
	 */
	private int cycleCount;

	/**
	 * cycleStart - cycleCount is the cycle offset of the current machine cycle within the run.
	 */
	private int cycleStart;

	private boolean executing;

	/**
	 * @param cgb whether this is the CPU of a Game Boy Color, which has no OAM bug
	 * @param oamBugHandler the LCD's OAM bug, null on the Game Boy Color
	 * @param memoryMap the memory
	 * @param portMap the I/O ports FF00-FF7F and FFFF, and the debug events
	 * @param io the 0x100 registers FF00-FFFF
	 */
	public LR35902(boolean cgb, OamBugHandler oamBugHandler, MemoryMap memoryMap, PortMap portMap, int[] io) {
		// On the Game Boy Color the handler is always dropped, whatever is passed.
		this.oamBugHandler = cgb ? null : oamBugHandler;
		this.memoryMap = memoryMap;
		this.portMap = portMap;
		this.io = io;
	}

	public void reset() {
		a = f = b = c = d = e = h = l = sp = pc = 0;
		prevPC = prevSP = 0;
		ime = afterEI = halted = justHalted = skip = lockedUp = false;
		cycleCount = 0;
	}

	public void setMemoryMap(MemoryMap memoryMap) {
		this.memoryMap = memoryMap;
	}

	/**
	 * Runs whole instructions until the given cycles are used up.
	 * @param cycles the cycles to run
	 * @return the cycles actually run, which may be more than asked for
	 */
	public int execute(int cycles) {
		// cycleStart is fixed for the run; offsets are measured from it.
		cycleStart = cycles;
		// Adds to any carry: after reduceCycleCount(8) between runs, execute(100) starts at 92, so
		// the first offset is 8.
		cycleCount += cycles;
		executing = true;
		// HALT entered in the last run takes effect only now.
		if (justHalted) {
			justHalted = false;
			halted = true;
		}
		while (cycleCount > 0) {
			if (lockedUp) {
				// Burns the rest of the run rounded up to whole machine cycles: 10 left subtracts
				// 12, leaving -2.
				cycleCount -= cycleCount + 3 & ~3;
				break;
			}
			// Only the five interrupt bits of IE & IF count.
			int pending = io[0xff] & io[0x0f] & 0x1f;
			if (halted) {
				if (pending == 0) {
					// Interrupts are requested between runs, so the CPU sleeps through this one in
					// whole machine cycles.
					cycleCount -= cycleCount + 3 & ~3;
					break;
				}
				// any enabled interrupt ends HALT, even with IME clear; waking up takes a machine
				// cycle
				halted = false;
				// Value 0 reports the end of HALT; 1 reports its start.
				portMap.writePort(PORT_HALT, 0, cycleStart - cycleCount);
				cycleCount -= 4;
			}
			// An interrupt is taken before the instruction after EI runs.
			if (ime && pending != 0)
				dispatchInterrupt();
			else if (afterEI) {
				// EI sets IME only once the following instruction is done
				step();
				// Checked again because the instruction after EI may be DI, which clears afterEI
				// and must not be undone.
				if (afterEI) {
					afterEI = false;
					ime = true;
				}
			} else
				step();
		}
		executing = false;
		// Includes any overshoot, which is returned rather than carried into the next run.
		int executed = cycleStart - cycleCount;
		cycleCount = 0;
		return executed;
	}

	/**
	 * Ends the current run after the current instruction, so the system can react to a change that
	 * moves its next event.
	 */
	public void sync() {
		if (cycleCount > 0) {
			// Keeps the current offset cycleStart - cycleCount unchanged while ending the loop:
			// start 100, count 40 becomes start 60, count 0.
			cycleStart -= cycleCount;
			cycleCount = 0;
		}
	}

	/**
	 * Lets the given cycles pass without the CPU running (e.g. while a DMA stalls it). Between runs
	 * they are counted at the start of the next run.
	 */
	public void reduceCycleCount(int cycles) {
		// During a run this takes from the run's budget and moves later offsets on; between runs a
		// negative count is carried into execute.
		cycleCount -= cycles;
	}

	/**
	 * @return whether memory accesses come with the exact cycle offset within a run, so the system
	 * may bring its timers and DMA up to it; true while the CPU runs.
	 */
	public boolean isAccurateTiming() {
		return executing;
	}

	/**
	 * Reads FF00-FFFF: the I/O ports (FF00-FF7F and IE) through the PortMap, HRAM directly.
	 */
	public int readByte(int address) {
		int index = address & 0xff;
		// readPort only lets the system update io[index]; the value returned always comes from io.
		// Outside a run the offset is 0.
		if (index < 0x80 || index == 0xff)
			portMap.readPort(index, executing ? cycleStart - cycleCount : 0);
		return io[index];
	}

	/**
	 * Writes FF00-FFFF: the PortMap stores the I/O ports (FF00-FF7F and IE), HRAM is stored directly.
	 */
	public void writeByte(int address, int value) {
		int index = address & 0xff;
		// I/O ports and IE are not stored in io here.
		if (index < 0x80 || index == 0xff)
			portMap.writePort(index, value, executing ? cycleStart - cycleCount : 0);
		else
			io[index] = value;
	}

	/**
	 * @param ifBit the interrupt's bit in IF: 0x01 VBlank, 0x02 STAT, 0x04 timer, 0x08 serial, 0x10 joypad
	 */
	public void setInterruptLine(int ifBit, boolean asserted) {
		if (asserted)
			io[0x0f] |= ifBit;
		else
			io[0x0f] &= ~ifBit;
	}

	public int getPC() {
		return pc;
	}

	/**
	 * @return the address of the last instruction fetched
	 */
	public int getPrevPC() {
		return prevPC;
	}

	public int getSP() {
		return sp;
	}

	/**
	 * @return SP before the last instruction
	 */
	public int getPrevSP() {
		return prevSP;
	}

	public String[] getRegisterNames() {
		return REGISTER_NAMES;
	}

	public int indexOfPC() {
		return 7;
	}

	/**
	 * @return whether the register does not hold an address
	 */
	public boolean isAdditionalRegister(int index) {
		// Indices 4 and 5 have no register and read as 0.
		return index == 4 || index == 5;
	}

	public int getRegisterValue(int index) {
		switch (index) {
		case 0:
			return b << 8 | c;
		case 1:
			return d << 8 | e;
		case 2:
			return h << 8 | l;
		case 3:
			return a << 8 | f;
		case 6:
			return sp;
		case 7:
			return pc;
		default:
			return 0;
		}
	}

	public void setRegValue(int index, int value) {
		// Values are masked to 16 bits before the split.
		value &= 0xffff;
		switch (index) {
		case 0:
			b = value >> 8;
			c = value & 0xff;
			break;
		case 1:
			d = value >> 8;
			e = value & 0xff;
			break;
		case 2:
			h = value >> 8;
			l = value & 0xff;
			break;
		case 3:
			a = value >> 8;
			// The low nibble of F is always 0.
			f = value & 0xf0;
			break;
		case 6:
			sp = value;
			break;
		case 7:
			pc = value;
			break;
		}
	}

	public String[] getFlagNames() {
		return FLAG_NAMES;
	}

	public boolean isFlagSet(int flag) {
		// Flag i is bit i + 4: flag 3 (Z) is bit 7.
		return (f >> flag + 4 & 1) != 0;
	}

	public boolean isHalted() {
		return halted;
	}

	public boolean isJustHalted() {
		return justHalted;
	}

	public boolean isInterruptsEnabled() {
		return ime;
	}

	public void setInterruptsEnabled(boolean interruptsEnabled) {
		ime = interruptsEnabled;
		// Drops a pending EI, so IME is not set later behind this call.
		afterEI = false;
	}

	/**
	 * @return a view of the current state; clone() takes a detached copy
	 */
	public State getLR35902State() {
		// Reads the live fields, so its values change as the CPU runs.
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public boolean isSkip() {
				return skip;
			}

			@Override
			public boolean isJustHalted() {
				return justHalted;
			}

			@Override
			public boolean isHalted() {
				return halted;
			}

			@Override
			public boolean isLockedUp() {
				return lockedUp;
			}

			@Override
			public boolean isFlagIME() {
				return ime;
			}

			@Override
			public boolean isAfterEI() {
				return afterEI;
			}

			@Override
			public int getRegPC() {
				return pc;
			}

			@Override
			public int getRegAF() {
				return a << 8 | f;
			}

			@Override
			public int getRegBC() {
				return b << 8 | c;
			}

			@Override
			public int getRegDE() {
				return d << 8 | e;
			}

			@Override
			public int getRegHL() {
				return h << 8 | l;
			}

			@Override
			public int getRegSP() {
				return sp;
			}

			@Override
			public int getCycleCount() {
				return cycleCount;
			}
		};
	}

	public void setLR35902State(State state) {
		skip = state.isSkip();
		justHalted = state.isJustHalted();
		halted = state.isHalted();
		lockedUp = state.isLockedUp();
		ime = state.isFlagIME();
		afterEI = state.isAfterEI();
		// prevPC and prevSP match the new state, so no earlier instruction is reported.
		pc = prevPC = state.getRegPC();
		setRegValue(3, state.getRegAF());
		setRegValue(0, state.getRegBC());
		setRegValue(1, state.getRegDE());
		setRegValue(2, state.getRegHL());
		sp = prevSP = state.getRegSP();
		cycleCount = state.getCycleCount();
	}

	// ----- machine cycles -----

	private int read(int address) {
		// The offset is taken at the start of the machine cycle, before its 4 cycles are counted.
		int value = memoryMap.readByte(address, cycleStart - cycleCount);
		cycleCount -= 4;
		return value;
	}

	private int fetch() {
		int value = memoryMap.readByte(pc, cycleStart - cycleCount);
		// PC wraps from FFFF to 0000.
		pc = pc + 1 & 0xffff;
		cycleCount -= 4;
		return value;
	}

	private void write(int address, int value) {
		memoryMap.writeByte(address, value, cycleStart - cycleCount);
		cycleCount -= 4;
	}

	/**
	 * A machine cycle in which the 16-bit incrementer works on the given address.
	 */
	private void incCycle(int address) {
		// Only the DMG has a handler, and only addresses FE00-FEFF trigger it.
		if (oamBugHandler != null && (address & 0xff00) == 0xfe00)
			oamBugHandler.handleOamBugInc(cycleStart - cycleCount);
		cycleCount -= 4;
	}

	/**
	 * A read whose address register is incremented or decremented in the same machine cycle.
	 */
	private int readInc(int address) {
		if (oamBugHandler != null && (address & 0xff00) == 0xfe00)
			oamBugHandler.handleOamBugIncRead(cycleStart - cycleCount);
		return read(address);
	}

	private void push(int value) {
		// An internal cycle on SP, then the high byte at SP-1 and the low byte at SP-2: 12 cycles.
		incCycle(sp);
		sp = sp - 1 & 0xffff;
		write(sp, value >> 8);
		sp = sp - 1 & 0xffff;
		write(sp, value & 0xff);
	}

	private int pop() {
		// Low byte first; only the first read has the incrementer working on an address that can
		// trigger the OAM bug.
		int value = readInc(sp);
		sp = sp + 1 & 0xffff;
		value |= read(sp) << 8;
		sp = sp + 1 & 0xffff;
		return value;
	}

	/**
	 * Calls the enabled and requested interrupt of the highest priority (the lowest IF bit).
	 * It takes 5 machine cycles; the interrupt is chosen after the high byte of PC is pushed, so a
	 * push that overwrites IE can change it or cancel it (PC then becomes 0).
	 */
	private void dispatchInterrupt() {
		// Five machine cycles of 4: two internal, two writes, one more internal.
		ime = false;
		int returnAddress = pc;
		if (skip) {
			// EI, HALT with an interrupt pending: the interrupt returns to the HALT
			skip = false;
			returnAddress = pc - 1 & 0xffff;
		}
		cycleCount -= 4;
		incCycle(sp);
		sp = sp - 1 & 0xffff;
		write(sp, returnAddress >> 8);
		// Read after the high byte is written: with SP 0000 that byte goes to FFFF (IE) and can
		// change or cancel the interrupt.
		int pending = io[0xff] & io[0x0f] & 0x1f;
		sp = sp - 1 & 0xffff;
		write(sp, returnAddress & 0xff);
		if (pending == 0)
			pc = 0;
		else {
			// Lowest set bit wins: pending 0x14 picks 0x04, vector 0x40 + 2 * 8 = 0x50.
			int ifBit = pending & -pending;
			io[0x0f] &= ~ifBit;
			pc = 0x40 + (Integer.numberOfTrailingZeros(ifBit) << 3);
		}
		cycleCount -= 4;
	}

	// ----- instructions -----

	private boolean isConditionMet(int opcode) {
		// Bits 4-3 of the opcode select NZ, Z, NC, C.
		switch (opcode >> 3 & 3) {
		case 0:
			return (f & FLAG_Z) == 0;
		case 1:
			return (f & FLAG_Z) != 0;
		case 2:
			return (f & FLAG_C) == 0;
		default:
			return (f & FLAG_C) != 0;
		}
	}

	/**
	 * @param r B, C, D, E, H, L, (HL), A as 0-7
	 */
	private int getR(int r) {
		switch (r) {
		case 0:
			return b;
		case 1:
			return c;
		case 2:
			return d;
		case 3:
			return e;
		case 4:
			return h;
		case 5:
			return l;
		case 6:
			// (HL) costs a machine cycle here and in setR.
			return read(h << 8 | l);
		default:
			return a;
		}
	}

	private void setR(int r, int value) {
		switch (r) {
		case 0:
			b = value;
			break;
		case 1:
			c = value;
			break;
		case 2:
			d = value;
			break;
		case 3:
			e = value;
			break;
		case 4:
			h = value;
			break;
		case 5:
			l = value;
			break;
		case 6:
			write(h << 8 | l, value);
			break;
		default:
			a = value;
		}
	}

	/**
	 * ADD, ADC, SUB, SBC, AND, XOR, OR, CP as 0-7
	 */
	private void alu(int operation, int value) {
		int result;
		switch (operation) {
		case 0:
			result = a + value;
			// H is the carry into bit 4 moved to bit 5; C is bit 8 moved to bit 4. E.g. 0x0f +
			// 0x01 sets H, 0xf0 + 0x20 sets C.
			f = ((result & 0xff) == 0 ? FLAG_Z : 0) | ((a ^ value ^ result) & 0x10) << 1 | result >> 4 & FLAG_C;
			a = result & 0xff;
			break;
		case 1: {
			int carry = f >> 4 & 1;
			result = a + value + carry;
			// The carry counts in the nibble sum: 0x0f + 0x00 + 1 sets H.
			f = ((result & 0xff) == 0 ? FLAG_Z : 0) | ((a & 0xf) + (value & 0xf) + carry > 0xf ? FLAG_H : 0) | result >> 4 & FLAG_C;
			a = result & 0xff;
			break;
		}
		case 2:
			result = a - value;
			// A negative result is a borrow and sets C.
			f = ((result & 0xff) == 0 ? FLAG_Z : 0) | FLAG_N | ((a & 0xf) < (value & 0xf) ? FLAG_H : 0) | (result < 0 ? FLAG_C : 0);
			a = result & 0xff;
			break;
		case 3: {
			int carry = f >> 4 & 1;
			result = a - value - carry;
			f = ((result & 0xff) == 0 ? FLAG_Z : 0) | FLAG_N | ((a & 0xf) - (value & 0xf) - carry < 0 ? FLAG_H : 0) | (result < 0 ? FLAG_C : 0);
			a = result & 0xff;
			break;
		}
		case 4:
			a &= value;
			f = (a == 0 ? FLAG_Z : 0) | FLAG_H;
			break;
		case 5:
			a ^= value;
			f = a == 0 ? FLAG_Z : 0;
			break;
		case 6:
			a |= value;
			f = a == 0 ? FLAG_Z : 0;
			break;
		default:
			// Flags as for SUB, but A is kept.
			result = a - value;
			f = ((result & 0xff) == 0 ? FLAG_Z : 0) | FLAG_N | ((a & 0xf) < (value & 0xf) ? FLAG_H : 0) | (result < 0 ? FLAG_C : 0);
		}
	}

	private int inc(int value) {
		value = value + 1 & 0xff;
		// C is kept; H is set when the low nibble wraps to 0, e.g. 0x0f to 0x10.
		f = f & FLAG_C | (value == 0 ? FLAG_Z : 0) | ((value & 0xf) == 0 ? FLAG_H : 0);
		return value;
	}

	private int dec(int value) {
		value = value - 1 & 0xff;
		// C is kept; H is set on a borrow from bit 4, e.g. 0x10 to 0x0f.
		f = f & FLAG_C | FLAG_N | (value == 0 ? FLAG_Z : 0) | ((value & 0xf) == 0xf ? FLAG_H : 0);
		return value;
	}

	/**
	 * RLC, RRC, RL, RR, SLA, SRA, SWAP, SRL as 0-7; sets all flags.
	 */
	private int shift(int operation, int value) {
		int carry;
		switch (operation) {
		case 0:
			carry = value >> 7;
			value = (value << 1 | carry) & 0xff;
			break;
		case 1:
			carry = value & 1;
			value = value >> 1 | carry << 7;
			break;
		case 2:
			carry = value >> 7;
			// The old carry (F bit 4) enters bit 0.
			value = (value << 1 | f >> 4 & 1) & 0xff;
			break;
		case 3:
			carry = value & 1;
			// The old carry moves from bit 4 to bit 7.
			value = value >> 1 | (f & FLAG_C) << 3;
			break;
		case 4:
			carry = value >> 7;
			value = value << 1 & 0xff;
			break;
		case 5:
			carry = value & 1;
			// Bit 7 is kept, so the sign stays.
			value = value >> 1 | value & 0x80;
			break;
		case 6:
			carry = 0;
			value = (value << 4 | value >> 4) & 0xff;
			break;
		default:
			carry = value & 1;
			value >>= 1;
		}
		// Value is 0-255 here, so carry is 0 or 1; N and H are always cleared.
		f = (value == 0 ? FLAG_Z : 0) | carry << 4;
		return value;
	}

	private void addHL(int value) {
		int hl = h << 8 | l;
		int result = hl + value;
		// Z is kept; H is the carry out of bit 11 and C out of bit 15, e.g. 0x0fff + 1 sets H.
		f = f & FLAG_Z | ((hl ^ value ^ result) & 0x1000) >> 7 | result >> 12 & FLAG_C;
		h = result >> 8 & 0xff;
		l = result & 0xff;
	}

	/**
	 * SP plus a signed byte, for ADD SP,e and LD HL,SP+e: H and C come from the unsigned addition
	 * of the low bytes, Z and N are cleared.
	 */
	private int addSP(int offset) {
		// Sign-extends: 0xfe becomes -2.
		offset = (byte) offset;
		int result = sp + offset;
		// Bits 4 and 8 hold the carries of the unsigned low-byte addition, e.g. SP 0x00ff plus 1
		// sets H and C.
		int carries = sp ^ offset ^ result;
		f = (carries & 0x10) << 1 | (carries & 0x100) >> 4;
		return result & 0xffff;
	}

	private void daa() {
		int value = a;
		if ((f & FLAG_N) == 0) {
			// Checked on the unadjusted value; the low nibble stays unchanged by adding 0x60.
			if ((f & FLAG_C) != 0 || value > 0x99) {
				value += 0x60;
				f |= FLAG_C;
			}
			// E.g. 0x45 + 0x38 = 0x7d: no 0x60 correction, then 0x06 gives 0x83.
			if ((f & FLAG_H) != 0 || (value & 0xf) > 9)
				value += 0x06;
		} else {
			if ((f & FLAG_C) != 0)
				value -= 0x60;
			if ((f & FLAG_H) != 0)
				value -= 0x06;
		}
		a = value & 0xff;
		// H is cleared, N kept; C stays set once it was set.
		f = f & (FLAG_N | FLAG_C) | (a == 0 ? FLAG_Z : 0);
	}

	private void jumpRelative(int offset) {
		// A taken jump costs an extra machine cycle.
		cycleCount -= 4;
		// Relative to the byte after the operand: 0xfe at 0x0100 jumps back to 0x0100.
		pc = pc + (byte) offset & 0xffff;
	}

	private void executeCB() {
		int opcode = fetch();
		int r = opcode & 7;
		// Read before the switch, so (HL) is always read, and RES and SET also write it back.
		int value = getR(r);
		int bit = opcode >> 3 & 7;
		switch (opcode >> 6) {
		case 0:
			setR(r, shift(bit, value));
			break;
		case 1: // BIT
			// C is kept, N cleared, H set.
			f = f & FLAG_C | FLAG_H | ((value >> bit & 1) == 0 ? FLAG_Z : 0);
			break;
		case 2: // RES
			setR(r, value & ~(1 << bit));
			break;
		default: // SET
			setR(r, value | 1 << bit);
		}
	}

	/**
	 * Fetches and executes one instruction.
	 */
	private void step() {
		prevPC = pc;
		prevSP = sp;
		// Not fetch(), since after the HALT bug PC must stay where it is.
		int opcode = memoryMap.readByte(pc, cycleStart - cycleCount);
		// after the HALT bug the byte is fetched once more
		if (skip)
			skip = false;
		else
			pc = pc + 1 & 0xffff;
		cycleCount -= 4;
		int value;
		switch (opcode) {
		case 0x00: // NOP
			break;
		case 0x01: // LD BC,nn
			c = fetch();
			b = fetch();
			break;
		case 0x11: // LD DE,nn
			e = fetch();
			d = fetch();
			break;
		case 0x21: // LD HL,nn
			l = fetch();
			h = fetch();
			break;
		case 0x31: // LD SP,nn
			value = fetch();
			sp = fetch() << 8 | value;
			break;
		case 0x02: // LD (BC),A
			write(b << 8 | c, a);
			break;
		case 0x12: // LD (DE),A
			write(d << 8 | e, a);
			break;
		case 0x22: // LD (HL+),A
			value = h << 8 | l;
			write(value, a);
			value = value + 1 & 0xffff;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0x32: // LD (HL-),A
			value = h << 8 | l;
			write(value, a);
			value = value - 1 & 0xffff;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0x0a: // LD A,(BC)
			a = read(b << 8 | c);
			break;
		case 0x1a: // LD A,(DE)
			a = read(d << 8 | e);
			break;
		case 0x2a: // LD A,(HL+)
			value = h << 8 | l;
			a = readInc(value);
			value = value + 1 & 0xffff;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0x3a: // LD A,(HL-)
			value = h << 8 | l;
			a = readInc(value);
			value = value - 1 & 0xffff;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0x03: // INC BC
			value = b << 8 | c;
			incCycle(value);
			value = value + 1 & 0xffff;
			b = value >> 8;
			c = value & 0xff;
			break;
		case 0x13: // INC DE
			value = d << 8 | e;
			incCycle(value);
			value = value + 1 & 0xffff;
			d = value >> 8;
			e = value & 0xff;
			break;
		case 0x23: // INC HL
			value = h << 8 | l;
			incCycle(value);
			value = value + 1 & 0xffff;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0x33: // INC SP
			incCycle(sp);
			sp = sp + 1 & 0xffff;
			break;
		case 0x0b: // DEC BC
			value = b << 8 | c;
			incCycle(value);
			value = value - 1 & 0xffff;
			b = value >> 8;
			c = value & 0xff;
			break;
		case 0x1b: // DEC DE
			value = d << 8 | e;
			incCycle(value);
			value = value - 1 & 0xffff;
			d = value >> 8;
			e = value & 0xff;
			break;
		case 0x2b: // DEC HL
			value = h << 8 | l;
			incCycle(value);
			value = value - 1 & 0xffff;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0x3b: // DEC SP
			incCycle(sp);
			sp = sp - 1 & 0xffff;
			break;
		case 0x04: // INC r
		case 0x0c:
		case 0x14:
		case 0x1c:
		case 0x24:
		case 0x2c:
		case 0x3c:
			// For opcodes below 0x40, opcode >> 3 is already 0-7.
			setR(opcode >> 3, inc(getR(opcode >> 3)));
			break;
		case 0x34: // INC (HL)
			value = h << 8 | l;
			write(value, inc(read(value)));
			break;
		case 0x05: // DEC r
		case 0x0d:
		case 0x15:
		case 0x1d:
		case 0x25:
		case 0x2d:
		case 0x3d:
			setR(opcode >> 3, dec(getR(opcode >> 3)));
			break;
		case 0x35: // DEC (HL)
			value = h << 8 | l;
			write(value, dec(read(value)));
			break;
		case 0x06: // LD r,n
		case 0x0e:
		case 0x16:
		case 0x1e:
		case 0x26:
		case 0x2e:
		case 0x36:
		case 0x3e:
			setR(opcode >> 3, fetch());
			break;
		case 0x07: // RLCA
		case 0x0f: // RRCA
		case 0x17: // RLA
		case 0x1f: // RRA
			// Opcodes 0x07-0x1f give operations 0-3: RLC, RRC, RL, RR.
			a = shift(opcode >> 3, a);
			// Unlike the CB versions, Z is always cleared.
			f &= FLAG_C;
			break;
		case 0x08: // LD (nn),SP
			value = fetch();
			value |= fetch() << 8;
			write(value, sp & 0xff);
			// Low byte first; the second address wraps from FFFF to 0000.
			write(value + 1 & 0xffff, sp >> 8);
			break;
		case 0x09: // ADD HL,BC
			// The 16-bit addition costs an internal machine cycle.
			cycleCount -= 4;
			addHL(b << 8 | c);
			break;
		case 0x19: // ADD HL,DE
			cycleCount -= 4;
			addHL(d << 8 | e);
			break;
		case 0x29: // ADD HL,HL
			cycleCount -= 4;
			addHL(h << 8 | l);
			break;
		case 0x39: // ADD HL,SP
			cycleCount -= 4;
			addHL(sp);
			break;
		case 0x10: // STOP: two bytes; the system enters the STOP mode or switches the speed
			// Skips the second byte; the event gets the address of STOP.
			pc = pc + 1 & 0xffff;
			portMap.writePort(PORT_STOP, prevPC, cycleStart - cycleCount);
			break;
		case 0x18: // JR e
			jumpRelative(fetch());
			break;
		case 0x20: // JR cc,e
		case 0x28:
		case 0x30:
		case 0x38:
			value = fetch();
			if (isConditionMet(opcode))
				jumpRelative(value);
			break;
		case 0x27: // DAA
			daa();
			break;
		case 0x2f: // CPL
			a ^= 0xff;
			f |= FLAG_N | FLAG_H;
			break;
		case 0x37: // SCF
			f = f & FLAG_Z | FLAG_C;
			break;
		case 0x3f: // CCF
			f = (f & (FLAG_Z | FLAG_C)) ^ FLAG_C;
			break;
		case 0x40: // LD B,B: source code breakpoint
			portMap.writePort(PORT_BREAKPOINT, prevPC, cycleStart - cycleCount);
			break;
		case 0x52: // LD D,D: a debug message when followed by JR over a header starting with $6464
			// These bytes are peeked without counting cycles.
			if (memoryMap.readByte(pc, cycleStart - cycleCount) == 0x18
					&& memoryMap.readByte(pc + 2 & 0xffff, cycleStart - cycleCount) == 0x64
					&& memoryMap.readByte(pc + 3 & 0xffff, cycleStart - cycleCount) == 0x64)
				portMap.writePort(PORT_MESSAGE, prevPC, cycleStart - cycleCount);
			break;
		case 0x76: // HALT
			if ((io[0xff] & io[0x0f] & 0x1f) == 0) {
				// the CPU halts from the next run on, so the system sees the cycles of this run as
				// running ones
				justHalted = true;
				// Ends the run here, so sleeping starts with the next run.
				portMap.writePort(PORT_HALT, 1, cycleStart - cycleCount);
				sync();
			} else if (!ime) {
				// HALT bug: with an interrupt pending and IME clear, HALT ends at once and the next
				// byte is fetched twice
				skip = true;
				portMap.writePort(PORT_HALT_BUG, prevPC, cycleStart - cycleCount);
			}
			// with IME set and an interrupt pending, HALT ends at once and the interrupt is called
			break;
		case 0x80: // ALU A,r
		case 0x81:
		case 0x82:
		case 0x83:
		case 0x84:
		case 0x85:
		case 0x86:
		case 0x87:
		case 0x88:
		case 0x89:
		case 0x8a:
		case 0x8b:
		case 0x8c:
		case 0x8d:
		case 0x8e:
		case 0x8f:
		case 0x90:
		case 0x91:
		case 0x92:
		case 0x93:
		case 0x94:
		case 0x95:
		case 0x96:
		case 0x97:
		case 0x98:
		case 0x99:
		case 0x9a:
		case 0x9b:
		case 0x9c:
		case 0x9d:
		case 0x9e:
		case 0x9f:
		case 0xa0:
		case 0xa1:
		case 0xa2:
		case 0xa3:
		case 0xa4:
		case 0xa5:
		case 0xa6:
		case 0xa7:
		case 0xa8:
		case 0xa9:
		case 0xaa:
		case 0xab:
		case 0xac:
		case 0xad:
		case 0xae:
		case 0xaf:
		case 0xb0:
		case 0xb1:
		case 0xb2:
		case 0xb3:
		case 0xb4:
		case 0xb5:
		case 0xb6:
		case 0xb7:
		case 0xb8:
		case 0xb9:
		case 0xba:
		case 0xbb:
		case 0xbc:
		case 0xbd:
		case 0xbe:
		case 0xbf:
			// Bits 5-3 choose the operation, bits 2-0 the operand.
			alu(opcode >> 3 & 7, getR(opcode & 7));
			break;
		case 0xc6: // ALU A,n
		case 0xce:
		case 0xd6:
		case 0xde:
		case 0xe6:
		case 0xee:
		case 0xf6:
		case 0xfe:
			alu(opcode >> 3 & 7, fetch());
			break;
		case 0xc0: // RET cc
		case 0xc8:
		case 0xd0:
		case 0xd8:
			// Evaluating the condition costs an internal cycle: 8 cycles not taken, 20 taken.
			cycleCount -= 4;
			if (isConditionMet(opcode)) {
				pc = pop();
				cycleCount -= 4;
			}
			break;
		case 0xc9: // RET
			pc = pop();
			cycleCount -= 4;
			break;
		case 0xd9: // RETI: IME is set at once
			pc = pop();
			cycleCount -= 4;
			// Unlike EI, without the one-instruction delay.
			ime = true;
			break;
		case 0xc1: // POP BC
			value = pop();
			b = value >> 8;
			c = value & 0xff;
			break;
		case 0xd1: // POP DE
			value = pop();
			d = value >> 8;
			e = value & 0xff;
			break;
		case 0xe1: // POP HL
			value = pop();
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0xf1: // POP AF: the low bits of F do not exist
			value = pop();
			a = value >> 8;
			f = value & 0xf0;
			break;
		case 0xc5: // PUSH BC
			push(b << 8 | c);
			break;
		case 0xd5: // PUSH DE
			push(d << 8 | e);
			break;
		case 0xe5: // PUSH HL
			push(h << 8 | l);
			break;
		case 0xf5: // PUSH AF
			push(a << 8 | f);
			break;
		case 0xc3: // JP nn
			value = fetch();
			value |= fetch() << 8;
			// The jump costs an internal cycle: 16 cycles in all.
			cycleCount -= 4;
			pc = value;
			break;
		case 0xc2: // JP cc,nn
		case 0xca:
		case 0xd2:
		case 0xda:
			value = fetch();
			value |= fetch() << 8;
			if (isConditionMet(opcode)) {
				cycleCount -= 4;
				pc = value;
			}
			break;
		case 0xe9: // JP (HL)
			pc = h << 8 | l;
			break;
		case 0xcd: // CALL nn
			value = fetch();
			value |= fetch() << 8;
			// Pushes the address after the operand.
			push(pc);
			pc = value;
			break;
		case 0xc4: // CALL cc,nn
		case 0xcc:
		case 0xd4:
		case 0xdc:
			value = fetch();
			value |= fetch() << 8;
			if (isConditionMet(opcode)) {
				push(pc);
				pc = value;
			}
			break;
		case 0xc7: // RST
		case 0xcf:
		case 0xd7:
		case 0xdf:
		case 0xe7:
		case 0xef:
		case 0xf7:
		case 0xff:
			push(pc);
			// Bits 5-3 give the vector 0x00-0x38, e.g. 0xef jumps to 0x28.
			pc = opcode & 0x38;
			break;
		case 0xcb:
			executeCB();
			break;
		case 0xe0: // LDH (n),A
			// e.g. n 0x44 addresses FF44.
			write(0xff00 | fetch(), a);
			break;
		case 0xf0: // LDH A,(n)
			a = read(0xff00 | fetch());
			break;
		case 0xe2: // LD (C),A
			write(0xff00 | c, a);
			break;
		case 0xf2: // LD A,(C)
			a = read(0xff00 | c);
			break;
		case 0xea: // LD (nn),A
			value = fetch();
			write(fetch() << 8 | value, a);
			break;
		case 0xfa: // LD A,(nn)
			value = fetch();
			a = read(fetch() << 8 | value);
			break;
		case 0xe8: // ADD SP,e
			value = fetch();
			// 16 cycles in all: two fetches and two internal cycles.
			cycleCount -= 8;
			sp = addSP(value);
			break;
		case 0xf8: // LD HL,SP+e
			// 12 cycles in all.
			value = addSP(fetch());
			cycleCount -= 4;
			h = value >> 8;
			l = value & 0xff;
			break;
		case 0xf9: // LD SP,HL
			cycleCount -= 4;
			sp = h << 8 | l;
			break;
		case 0xf3: // DI
			ime = false;
			// Cancels an EI right before.
			afterEI = false;
			break;
		case 0xfb: // EI
			// IME is set only after the next instruction, in execute.
			afterEI = true;
			break;
		case 0xd3: // illegal opcodes lock the CPU up until reset
		case 0xdb:
		case 0xdd:
		case 0xe3:
		case 0xe4:
		case 0xeb:
		case 0xec:
		case 0xed:
		case 0xf4:
		case 0xfc:
		case 0xfd:
			// From now on execute idles through every run until reset or a new state clears this.
			lockedUp = true;
			portMap.writePort(PORT_ILLEGAL_INSTRUCTION, prevPC, cycleStart - cycleCount);
			break;
		default: // LD r,r'
			// Reached only for 0x41-0x7f other than 0x52 and 0x76; the & 7 is needed because
			// opcode >> 3 is 8-15 here.
			setR(opcode >> 3 & 7, getR(opcode & 7));
		}
	}
}
