package components.cpu;

import java.lang.instrument.UnmodifiableClassException;

/**
 * The Z80 with its undocumented flags, opcodes and MEMPTR. Cycle counts come from a CpuInfo: an
 * instruction takes its minimum count, or its maximum count when its branch is taken or its block
 * round repeats. Interrupts take the count of RST 38H, IM 1 and IM 0 two more, IM 2 eight more.
 * Memory and ports are accessed with the cycles run in the current execute call before the
 * instruction as cycleOffset (data reads 4 more, after the opcode fetch). Ports are 8 bits wide; writes to 0x100 and up are debug hooks:
 * 0x100 for LD B,B (a breakpoint; the value is its address), 0x152 for LD D,D followed by a debug
 * message (JR over "dd" and the message, read from the PC after LD D,D) and 0x176 when HALT
 * starts (1) or ends (0).
 */

public class Z80 {

	/**
	 * These lie above the 8-bit range, so no OUT can reach them: out() masks the port to 0xFF.
	 */
	private static final int PORT_BREAKPOINT = 0x100, PORT_MESSAGE = 0x152, PORT_HALT = 0x176;

	private static final int FLAG_C = 0x01, FLAG_N = 0x02, FLAG_PV = 0x04, FLAG_X = 0x08;
	private static final int FLAG_H = 0x10, FLAG_Y = 0x20, FLAG_Z = 0x40, FLAG_S = 0x80;

	private static final String[] REGISTER_NAMES = { "BC", "DE", "HL", "AF", "IX", "IY", "SP", "PC", "BC'", "DE'", "HL'", "AF'" };
	private static final String[] FLAG_NAMES = { "C", "N", "P/V", "X", "H", "Y", "Z", "S" };

	/** Sign, zero and the undocumented bits 3 and 5 of a result; SZP adds the parity */
	private static final int[] SZ = new int[256], SZP = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			SZ[i] = i & (FLAG_S | FLAG_Y | FLAG_X) | (i == 0 ? FLAG_Z : 0);
			// P/V is set for an even count of set bits: 0x03 gives P/V, 0x07 does not.
			SZP[i] = SZ[i] | ((Integer.bitCount(i) & 1) == 0 ? FLAG_PV : 0);
		}
	}

	private MemoryMap memory;
	private final PortMap ports;

	/**
	 * Cycle tables by opcode. CB, DDCB and FDCB have no max table because none of their
	 * instructions branch or repeat.
	 */
	private final int[] min, max, minCB, minED, maxED, minDD, maxDD, minFD, maxFD, minDDCB, minFDCB;

	private int a, f, b, c, d, e, h, l;
	private int ix, iy, sp, pc;
	private int af2, bc2, de2, hl2;
	/**
	 * r counts up without masking and only its low 7 bits are read; r7 keeps bit 7 from the last
	 * LD R,A (see getRegR).
	 */
	private int i, r, r7;
	private int memptr;
	private int im;
	private boolean iff1, iff2;
	/**
	 * afterEI holds off INT for the one instruction after EI.
	 */
	private boolean halted, afterEI;
	/**
	 * nmiLine remembers the last level, so only a low-to-high change sets nmiPending.
	 */
	private boolean intLine, nmiLine, nmiPending;
	/**
	 * Set only before a fetched instruction, never for interrupt responses or HALT rounds.
	 */
	private int prevPC, prevSP;

	/** IX or IY while an indexed instruction runs */
	private int xy;
	/** Cycles run in the current execute call before the current instruction */
	private int cycleOffset;

	public Z80(MemoryMap memory, PortMap ports) {
		this(Z80Info.getInstance(), memory, ports);
	}

	public Z80(CpuInfo cpuInfo, MemoryMap memory, PortMap ports) {
		this.memory = memory;
		this.ports = ports;
		// All tables are read once here, so execution makes no CpuInfo calls.
		min = cycles(cpuInfo, 0, false);
		max = cycles(cpuInfo, 0, true);
		minCB = cycles(cpuInfo, 0xCB, false);
		minED = cycles(cpuInfo, 0xED, false);
		maxED = cycles(cpuInfo, 0xED, true);
		minDD = cycles(cpuInfo, 0xDD, false);
		maxDD = cycles(cpuInfo, 0xDD, true);
		minFD = cycles(cpuInfo, 0xFD, false);
		maxFD = cycles(cpuInfo, 0xFD, true);
		minDDCB = cycles(cpuInfo, 0xDDCB, false);
		minFDCB = cycles(cpuInfo, 0xFDCB, false);
		reset();
	}

	/**
	 * Prefix 0 means unprefixed; the double prefixes are passed as 0xDDCB and 0xFDCB.
	 */
	private static int[] cycles(CpuInfo cpuInfo, int prefix, boolean max) {
		int[] table = new int[256];
		for (int op = 0; op < 256; op++)
			table[op] = max ? cpuInfo.getMaxCycles(op, prefix) : cpuInfo.getMinCycles(op, prefix);
		return table;
	}

	public void setMemoryMap(MemoryMap memory) {
		this.memory = memory;
	}

	/**
	 * BC, DE, HL, IX, IY, the shadow registers and the interrupt lines keep their values; only the
	 * fields set here change.
	 */
	public void reset() {
		pc = 0;
		sp = 0xFFFF;
		a = f = 0xFF;
		i = r = r7 = 0;
		memptr = 0;
		im = 0;
		iff1 = iff2 = false;
		halted = afterEI = false;
		nmiPending = false;
		prevPC = prevSP = 0;
	}

	/**
	 * Line 1 is INT (level), line 2 is NMI (a rising edge makes it pending)
	 */
	public void setInterruptLine(int line, boolean asserted) {
		// Other line numbers are ignored.
		if (line == 1) {
			intLine = asserted;
		} else if (line == 2) {
			// Holding NMI asserted gives one NMI; it must go low before it can trigger again.
			if (asserted && !nmiLine)
				nmiPending = true;
			nmiLine = asserted;
		}
	}

	/**
	 * Runs at least one instruction (or interrupt response) and goes on until the given cycles are
	 * reached.
	 * @return the cycles run, which can exceed the given cycles by the last instruction
	 */
	public int execute(int cycles) {
		int executed = 0;
		do {
			cycleOffset = executed;
			// NMI is checked first, so it is taken even with IFF1 clear or right after EI.
			if (nmiPending) {
				executed += nmi();
			} else if (intLine && iff1 && !afterEI) {
				// While INT stays asserted it is taken again as soon as IFF1 is set.
				executed += irq();
			} else if (halted) {
				// Nothing but an interrupt ends HALT, so the rounds up to the given cycles are run at once
				int cyclesHalt = min[0x76];
				// Rounds up and runs at least one round. Example: a count of 4, 10 cycles asked
				// and 0 run give (10 + 3) / 4 = 3 rounds, 12 cycles.
				int rounds = Math.max(1, (cycles - executed + cyclesHalt - 1) / cyclesHalt);
				executed += rounds * cyclesHalt;
				// One refresh per HALT round, as for a fetched opcode.
				r += rounds;
			} else {
				// Cleared before the instruction runs, so an EI here sets it again and EI; EI
				// keeps INT blocked.
				afterEI = false;
				prevPC = pc;
				prevSP = sp;
				int op = fetch();
				// One refresh per opcode fetch; each prefix byte adds one more.
				r++;
				executed += execute(op, min, max);
			}
		} while (executed < cycles);
		return executed;
	}

	private int nmi() {
		nmiPending = false;
		// Before push, so the pushed return address is past the HALT, not on it.
		leaveHalt();
		// IFF2 keeps the state from before, so RETN can copy it back into IFF1.
		iff1 = false;
		r++;
		push(pc);
		// The fixed NMI address; MEMPTR follows the jump.
		pc = memptr = 0x66;
		return min[0xFF];
	}

	private int irq() {
		// Before push, so the pushed return address is past the HALT.
		leaveHalt();
		iff1 = iff2 = false;
		r++;
		push(pc);
		// Example: I = 0x12 reads the vector low byte from 0x12FF and the high byte from 0x1300.
		if (im == 2) {
			// The data bus reads 0xFF, which is the low byte of the vector address
			pc = memptr = read16(i << 8 | 0xFF);
			return min[0xFF] + 8;
		}
		// IM 0 executes the 0xFF on the data bus, which is RST 38H
		pc = memptr = 0x38;
		// IM 1 ends here as well, with the same address and count as IM 0.
		return min[0xFF] + 2;
	}

	/**
	 * halt() keeps PC on the HALT opcode; stepping over it here makes the interrupt return to the
	 * next instruction.
	 */
	private void leaveHalt() {
		if (halted) {
			halted = false;
			pc = (pc + 1) & 0xFFFF;
			ports.writePort(PORT_HALT, 0, cycleOffset);
		}
	}

	private void halt() {
		halted = true;
		// PC stays on the HALT opcode while halted, so getPC shows it and leaveHalt can step over
		// it.
		pc = (pc - 1) & 0xFFFF;
		ports.writePort(PORT_HALT, 1, cycleOffset);
	}

	// Memory and ports

	private int read(int address) {
		// A data read comes after the 4-cycle opcode fetch, so it is never at offset 0, which the
		// systems leave to reads that are not the CPU's (peeks; the Master Everdrive hides its ports then).
		return memory.readByte(address & 0xFFFF, cycleOffset + 4) & 0xFF;
	}

	private void write(int address, int value) {
		memory.writeByte(address & 0xFFFF, value, cycleOffset);
	}

	/**
	 * Low byte first; address + 1 wraps from 0xFFFF to 0 through read's mask.
	 */
	private int read16(int address) {
		int low = read(address);
		return low | read(address + 1) << 8;
	}

	private void write16(int address, int value) {
		write(address, value & 0xFF);
		write(address + 1, value >> 8);
	}

	private int fetch() {
		// Opcode and operand fetches use the offset without the 4 added to data reads.
		int value = memory.readByte(pc, cycleOffset) & 0xFF;
		pc = (pc + 1) & 0xFFFF;
		return value;
	}

	private int fetch16() {
		int low = fetch();
		return low | fetch() << 8;
	}

	/** Reads the displacement and returns IX or IY plus it, which also goes to MEMPTR */
	private int displaced() {
		// The cast sign-extends: 0xFE gives -2.
		int displacement = (byte) fetch();
		return memptr = (xy + displacement) & 0xFFFF;
	}

	/**
	 * High byte at SP-1, low byte at SP-2, so the word is little-endian at the new SP; pop reads
	 * it back in the same order.
	 */
	private void push(int value) {
		sp = (sp - 1) & 0xFFFF;
		write(sp, value >> 8);
		sp = (sp - 1) & 0xFFFF;
		write(sp, value & 0xFF);
	}

	private int pop() {
		int low = read(sp);
		sp = (sp + 1) & 0xFFFF;
		int high = read(sp);
		sp = (sp + 1) & 0xFFFF;
		return low | high << 8;
	}

	private int in(int port) {
		// Only the low 8 bits of the port reach the PortMap; the high address byte (B or A) is not
		// passed on.
		return ports.readPort(port & 0xFF, cycleOffset) & 0xFF;
	}

	private void out(int port, int value) {
		ports.writePort(port & 0xFF, value, cycleOffset);
	}

	// Registers

	private int bc() {
		return b << 8 | c;
	}

	private int de() {
		return d << 8 | e;
	}

	private int hl() {
		return h << 8 | l;
	}

	private void setBC(int value) {
		b = value >> 8 & 0xFF;
		c = value & 0xFF;
	}

	private void setDE(int value) {
		d = value >> 8 & 0xFF;
		e = value & 0xFF;
	}

	private void setHL(int value) {
		h = value >> 8 & 0xFF;
		l = value & 0xFF;
	}

	/** BC, DE, HL or SP by the 2 bits of an opcode */
	private int getRR(int index) {
		switch (index) {
		case 0: return bc();
		case 1: return de();
		case 2: return hl();
		default: return sp;
		}
	}

	private void setRR(int index, int value) {
		switch (index) {
		case 0: setBC(value); break;
		case 1: setDE(value); break;
		case 2: setHL(value); break;
		default: sp = value & 0xFFFF;
		}
	}

	/** B, C, D, E, H, L, (HL) or A by the 3 bits of an opcode */
	private int getR(int index) {
		// Index 6 is a data read at HL, with the side effects of one.
		switch (index) {
		case 0: return b;
		case 1: return c;
		case 2: return d;
		case 3: return e;
		case 4: return h;
		case 5: return l;
		case 6: return read(hl());
		default: return a;
		}
	}

	private void setR(int index, int value) {
		switch (index) {
		case 0: b = value; break;
		case 1: c = value; break;
		case 2: d = value; break;
		case 3: e = value; break;
		case 4: h = value; break;
		case 5: l = value; break;
		case 6: write(hl(), value); break;
		default: a = value;
		}
	}

	/** As getR, with the halves of IX or IY for H and L */
	private int getRX(int index) {
		switch (index) {
		case 4: return xy >> 8;
		case 5: return xy & 0xFF;
		default: return getR(index);
		}
	}

	private void setRX(int index, int value) {
		switch (index) {
		// value must be 0-0xFF; xy stays 16 bits.
		case 4: xy = value << 8 | xy & 0xFF; break;
		case 5: xy = xy & 0xFF00 | value; break;
		default: setR(index, value);
		}
	}

	/**
	 * NZ, Z, NC, C, PO, PE, P, M by the 3 bits of the opcode.
	 */
	private boolean condition(int index) {
		switch (index) {
		case 0: return (f & FLAG_Z) == 0;
		case 1: return (f & FLAG_Z) != 0;
		case 2: return (f & FLAG_C) == 0;
		case 3: return (f & FLAG_C) != 0;
		case 4: return (f & FLAG_PV) == 0;
		case 5: return (f & FLAG_PV) != 0;
		case 6: return (f & FLAG_S) == 0;
		default: return (f & FLAG_S) != 0;
		}
	}

	// Arithmetic

	private void alu(int operation, int value) {
		int result;
		switch (operation) {
		case 0: // ADD
		case 1: // ADC
			// f & FLAG_C is 0 or 1 because C is bit 0.
			result = a + value + (operation == 1 ? f & FLAG_C : 0);
			// result >> 8 is the carry, as result is at most 0x1FF. Overflow when both operands
			// share a sign the result lacks; >> 5 moves bit 7 to P/V. Example: 0x7F + 0x01 = 0x80
			// sets V and H.
			f = SZ[result & 0xFF] | result >> 8 | (a ^ value ^ result) & FLAG_H | ((a ^ ~value) & (a ^ result) & 0x80) >> 5;
			a = result & 0xFF;
			break;
		case 2: // SUB
		case 3: // SBC
			result = a - value - (operation == 3 ? f & FLAG_C : 0);
			// A borrow makes result negative, so result >> 8 & FLAG_C is 1. Example: 0x00 - 0x01
			// gives A = 0xFF with C, H and N set.
			f = SZ[result & 0xFF] | FLAG_N | result >> 8 & FLAG_C | (a ^ value ^ result) & FLAG_H | ((a ^ value) & (a ^ result) & 0x80) >> 5;
			a = result & 0xFF;
			break;
		case 4: // AND
			a &= value;
			f = SZP[a] | FLAG_H;
			break;
		case 5: // XOR
			a ^= value;
			f = SZP[a];
			break;
		case 6: // OR
			a |= value;
			f = SZP[a];
			break;
		default: // CP: bits 3 and 5 come from the operand
			result = a - value;
			f = SZ[result & 0xFF] & ~(FLAG_X | FLAG_Y) | value & (FLAG_X | FLAG_Y) | FLAG_N | result >> 8 & FLAG_C
					| (a ^ value ^ result) & FLAG_H | ((a ^ value) & (a ^ result) & 0x80) >> 5;
		}
	}

	private int inc(int value) {
		value = (value + 1) & 0xFF;
		// C is kept; V only when 0x7F wraps to 0x80, H when the low nibble wraps to 0.
		f = f & FLAG_C | SZ[value] | (value == 0x80 ? FLAG_PV : 0) | ((value & 0x0F) == 0 ? FLAG_H : 0);
		return value;
	}

	private int dec(int value) {
		value = (value - 1) & 0xFF;
		// C is kept; V only when 0x80 wraps to 0x7F, H when the low nibble wraps to 0x0F.
		f = f & FLAG_C | FLAG_N | SZ[value] | (value == 0x7F ? FLAG_PV : 0) | ((value & 0x0F) == 0x0F ? FLAG_H : 0);
		return value;
	}

	private int add16(int value1, int value2) {
		int result = value1 + value2;
		// MEMPTR becomes the first operand plus one.
		memptr = (value1 + 1) & 0xFFFF;
		// H is the carry out of bit 11, C out of bit 15; S, Z and P/V stay. Example: 0x0FFF +
		// 0x0001 sets H.
		f = f & (FLAG_S | FLAG_Z | FLAG_PV) | result >> 8 & (FLAG_X | FLAG_Y) | ((value1 ^ value2 ^ result) >> 8) & FLAG_H | result >> 16;
		return result & 0xFFFF;
	}

	private void adc16(int value) {
		int hl = hl();
		int result = hl + value + (f & FLAG_C);
		// The overflow test works on bit 15, shifted down 13 places to P/V.
		f = result >> 16 | result >> 8 & (FLAG_S | FLAG_X | FLAG_Y) | ((hl ^ value ^ result) >> 8) & FLAG_H
				| ((result & 0xFFFF) == 0 ? FLAG_Z : 0) | ((hl ^ ~value) & (hl ^ result) & 0x8000) >> 13;
		memptr = (hl + 1) & 0xFFFF;
		setHL(result & 0xFFFF);
	}

	private void sbc16(int value) {
		int hl = hl();
		int result = hl - value - (f & FLAG_C);
		f = FLAG_N | result >> 16 & FLAG_C | result >> 8 & (FLAG_S | FLAG_X | FLAG_Y) | ((hl ^ value ^ result) >> 8) & FLAG_H
				| ((result & 0xFFFF) == 0 ? FLAG_Z : 0) | ((hl ^ value) & (hl ^ result) & 0x8000) >> 13;
		memptr = (hl + 1) & 0xFFFF;
		setHL(result & 0xFFFF);
	}

	/**
	 * Works from A and the flags of the previous add or subtract; N picks the direction. Example:
	 * A = 0x9A after an add gets 0x66 and becomes 0x00 with C set.
	 */
	private void daa() {
		int correction = 0;
		int carry = f & FLAG_C;
		if ((f & FLAG_H) != 0 || (a & 0x0F) > 9)
			correction = 0x06;
		if (carry != 0 || a > 0x99) {
			correction |= 0x60;
			carry = FLAG_C;
		}
		int halfCarry;
		if ((f & FLAG_N) != 0) {
			// After a subtraction H stays only if it was set and the low nibble is under 6.
			halfCarry = (f & FLAG_H) != 0 && (a & 0x0F) < 6 ? FLAG_H : 0;
			a = (a - correction) & 0xFF;
		} else {
			halfCarry = (a & 0x0F) > 9 ? FLAG_H : 0;
			a = (a + correction) & 0xFF;
		}
		f = SZP[a] | halfCarry | carry | f & FLAG_N;
	}

	/** RLC, RRC, RL, RR, SLA, SRA, SLL and SRL */
	private int shift(int operation, int value) {
		int carry;
		switch (operation) {
		// Cases follow bits 3-5 of the CB opcode; SLL (6) shifts in a 1.
		case 0: carry = value >> 7; value = (value << 1 | carry) & 0xFF; break;
		case 1: carry = value & 1; value = value >> 1 | carry << 7; break;
		case 2: carry = value >> 7; value = (value << 1 | f & FLAG_C) & 0xFF; break;
		case 3: carry = value & 1; value = value >> 1 | (f & FLAG_C) << 7; break;
		case 4: carry = value >> 7; value = (value << 1) & 0xFF; break;
		// SRA keeps bit 7.
		case 5: carry = value & 1; value = value >> 1 | value & 0x80; break;
		case 6: carry = value >> 7; value = (value << 1 | 1) & 0xFF; break;
		default: carry = value & 1; value >>= 1;
		}
		// H and N are always cleared.
		f = SZP[value] | carry;
		return value;
	}

	/** BIT n: bits 3 and 5 come from xyBits */
	private void bit(int n, int value, int xyBits) {
		int masked = value & 1 << n;
		// S only when testing bit 7 and it is set; Z and P/V both when the bit is 0.
		f = f & FLAG_C | FLAG_H | xyBits & (FLAG_X | FLAG_Y) | masked & FLAG_S | (masked == 0 ? FLAG_Z | FLAG_PV : 0);
	}

	// Instructions

	/**
	 * Runs an opcode without prefix, or after an ignored DD or FD with that prefix's tables
	 * @return the cycles taken
	 */
	private int execute(int op, int[] min, int[] max) {
		// 0x40-0x7F are LD r,r' except 0x76, which is HALT.
		if ((op & 0xC0) == 0x40) {
			if (op == 0x76) {
				halt();
			} else {
				// The hooks fire before the load; LD B,B and LD D,D change no register. After DD
				// or FD these opcodes go through executeIndexed and raise no hook.
				if (op == 0x40) // LD B,B
					ports.writePort(PORT_BREAKPOINT, prevPC, cycleOffset);
				else if (op == 0x52 && isMessage()) // LD D,D
					ports.writePort(PORT_MESSAGE, 0, cycleOffset);
				setR(op >> 3 & 7, getR(op & 7));
			}
			// HALT takes its min count here too.
			return min[op];
		}
		if ((op & 0xC0) == 0x80) {
			alu(op >> 3 & 7, getR(op & 7));
			return min[op];
		}
		int address, value;
		switch (op) {
		case 0x00: // NOP
			break;
		case 0x01: case 0x11: case 0x21: case 0x31: // LD rr,nn
			setRR(op >> 4, fetch16());
			break;
		case 0x02: // LD (BC),A
		case 0x12: // LD (DE),A
			address = op == 0x02 ? bc() : de();
			write(address, a);
			// MEMPTR gets the low byte of address + 1 with A as high byte. Example: BC = 0x12FF, A
			// = 0x56 gives 0x5600.
			memptr = (address + 1) & 0xFF | a << 8;
			break;
		case 0x03: case 0x13: case 0x23: case 0x33: // INC rr
			setRR(op >> 4, (getRR(op >> 4) + 1) & 0xFFFF);
			break;
		case 0x0B: case 0x1B: case 0x2B: case 0x3B: // DEC rr
			setRR(op >> 4, (getRR(op >> 4) - 1) & 0xFFFF);
			break;
		case 0x04: case 0x0C: case 0x14: case 0x1C: case 0x24: case 0x2C: case 0x34: case 0x3C: // INC r
			if (op == 0x34) {
				address = hl();
				write(address, inc(read(address)));
			} else {
				// op >> 3 is 0-7 here; 6 is handled above.
				setR(op >> 3, inc(getR(op >> 3)));
			}
			break;
		case 0x05: case 0x0D: case 0x15: case 0x1D: case 0x25: case 0x2D: case 0x35: case 0x3D: // DEC r
			if (op == 0x35) {
				address = hl();
				write(address, dec(read(address)));
			} else {
				setR(op >> 3, dec(getR(op >> 3)));
			}
			break;
		case 0x06: case 0x0E: case 0x16: case 0x1E: case 0x26: case 0x2E: case 0x36: case 0x3E: // LD r,n
			setR(op >> 3, fetch());
			break;
		case 0x07: // RLCA
			a = (a << 1 | a >> 7) & 0xFF;
			f = f & (FLAG_S | FLAG_Z | FLAG_PV) | a & (FLAG_X | FLAG_Y | FLAG_C);
			break;
		case 0x0F: // RRCA
			// C is taken from bit 0 before the rotate overwrites it.
			f = f & (FLAG_S | FLAG_Z | FLAG_PV) | a & FLAG_C;
			a = (a >> 1 | a << 7) & 0xFF;
			f |= a & (FLAG_X | FLAG_Y);
			break;
		case 0x17: // RLA
			value = a >> 7;
			a = (a << 1 | f & FLAG_C) & 0xFF;
			f = f & (FLAG_S | FLAG_Z | FLAG_PV) | a & (FLAG_X | FLAG_Y) | value;
			break;
		case 0x1F: // RRA
			value = a & 1;
			a = a >> 1 | (f & FLAG_C) << 7;
			f = f & (FLAG_S | FLAG_Z | FLAG_PV) | a & (FLAG_X | FLAG_Y) | value;
			break;
		case 0x08: // EX AF,AF'
			value = af2;
			af2 = a << 8 | f;
			a = value >> 8;
			f = value & 0xFF;
			break;
		case 0x09: case 0x19: case 0x29: case 0x39: // ADD HL,rr
			setHL(add16(hl(), getRR(op >> 4)));
			break;
		case 0x0A: // LD A,(BC)
		case 0x1A: // LD A,(DE)
			address = op == 0x0A ? bc() : de();
			a = read(address);
			memptr = (address + 1) & 0xFFFF;
			break;
		case 0x10: // DJNZ
			// Counts from the address after DJNZ's two bytes: 0xFE at 0x1000 loops back to 0x1000.
			value = (byte) fetch();
			b = (b - 1) & 0xFF;
			if (b != 0) {
				pc = memptr = (pc + value) & 0xFFFF;
				return max[op];
			}
			break;
		case 0x18: // JR
			value = (byte) fetch();
			pc = memptr = (pc + value) & 0xFFFF;
			break;
		case 0x20: case 0x28: case 0x30: case 0x38: // JR cc
			value = (byte) fetch();
			// op >> 3 & 3 maps 0x20-0x38 to NZ, Z, NC, C.
			if (condition(op >> 3 & 3)) {
				pc = memptr = (pc + value) & 0xFFFF;
				return max[op];
			}
			break;
		case 0x22: // LD (nn),HL
			address = fetch16();
			write16(address, hl());
			memptr = (address + 1) & 0xFFFF;
			break;
		case 0x2A: // LD HL,(nn)
			address = fetch16();
			setHL(read16(address));
			memptr = (address + 1) & 0xFFFF;
			break;
		case 0x27: // DAA
			daa();
			break;
		case 0x2F: // CPL
			a ^= 0xFF;
			f = f & (FLAG_S | FLAG_Z | FLAG_PV | FLAG_C) | FLAG_H | FLAG_N | a & (FLAG_X | FLAG_Y);
			break;
		case 0x32: // LD (nn),A
			address = fetch16();
			write(address, a);
			memptr = (address + 1) & 0xFF | a << 8;
			break;
		case 0x3A: // LD A,(nn)
			address = fetch16();
			a = read(address);
			memptr = (address + 1) & 0xFFFF;
			break;
		case 0x37: // SCF
			f = f & (FLAG_S | FLAG_Z | FLAG_PV) | a & (FLAG_X | FLAG_Y) | FLAG_C;
			break;
		case 0x3F: // CCF
			f = f & (FLAG_S | FLAG_Z | FLAG_PV) | a & (FLAG_X | FLAG_Y) | ((f & FLAG_C) != 0 ? FLAG_H : FLAG_C);
			break;
		case 0xC0: case 0xC8: case 0xD0: case 0xD8: case 0xE0: case 0xE8: case 0xF0: case 0xF8: // RET cc
			if (condition(op >> 3 & 7)) {
				pc = memptr = pop();
				return max[op];
			}
			break;
		case 0xC9: // RET
			pc = memptr = pop();
			break;
		case 0xC1: case 0xD1: case 0xE1: // POP rr
			setRR(op >> 4 & 3, pop());
			break;
		case 0xF1: // POP AF
			value = pop();
			a = value >> 8;
			f = value & 0xFF;
			break;
		case 0xC5: case 0xD5: case 0xE5: // PUSH rr
			push(getRR(op >> 4 & 3));
			break;
		case 0xF5: // PUSH AF
			push(a << 8 | f);
			break;
		case 0xC2: case 0xCA: case 0xD2: case 0xDA: case 0xE2: case 0xEA: case 0xF2: case 0xFA: // JP cc,nn
			// MEMPTR gets the target even when the jump is not taken.
			memptr = fetch16();
			if (condition(op >> 3 & 7)) {
				pc = memptr;
				return max[op];
			}
			break;
		case 0xC3: // JP nn
			pc = memptr = fetch16();
			break;
		case 0xC4: case 0xCC: case 0xD4: case 0xDC: case 0xE4: case 0xEC: case 0xF4: case 0xFC: // CALL cc,nn
			memptr = fetch16();
			if (condition(op >> 3 & 7)) {
				push(pc);
				pc = memptr;
				return max[op];
			}
			break;
		case 0xCD: // CALL nn
			memptr = fetch16();
			push(pc);
			pc = memptr;
			break;
		case 0xC6: case 0xCE: case 0xD6: case 0xDE: case 0xE6: case 0xEE: case 0xF6: case 0xFE: // ALU n
			alu(op >> 3 & 7, fetch());
			break;
		case 0xC7: case 0xCF: case 0xD7: case 0xDF: case 0xE7: case 0xEF: case 0xF7: case 0xFF: // RST
			push(pc);
			// op & 0x38 is the restart address: 0xC7 gives 0, 0xFF gives 0x38.
			pc = memptr = op & 0x38;
			break;
		case 0xCB:
			return executeCB();
		case 0xED:
			return executeED();
		case 0xDD:
			return executeIndexed(true);
		case 0xFD:
			return executeIndexed(false);
		case 0xD3: // OUT (n),A
			value = fetch();
			out(value, a);
			// The low byte of n + 1 wraps within 8 bits; A is the high byte.
			memptr = (value + 1) & 0xFF | a << 8;
			break;
		case 0xDB: // IN A,(n)
			value = fetch();
			// Taken before A is overwritten by the input.
			memptr = ((a << 8) + value + 1) & 0xFFFF;
			a = in(value);
			break;
		case 0xD9: // EXX
			value = bc2;
			bc2 = bc();
			setBC(value);
			value = de2;
			de2 = de();
			setDE(value);
			value = hl2;
			hl2 = hl();
			setHL(value);
			break;
		case 0xE3: // EX (SP),HL
			value = read16(sp);
			write16(sp, hl());
			setHL(memptr = value);
			break;
		case 0xE9: // JP (HL)
			// MEMPTR keeps its value.
			pc = hl();
			break;
		case 0xEB: // EX DE,HL
			value = de();
			setDE(hl());
			setHL(value);
			break;
		case 0xF3: // DI
			iff1 = iff2 = false;
			break;
		case 0xFB: // EI: interrupts are taken only after the next instruction
			iff1 = iff2 = true;
			afterEI = true;
			break;
		case 0xF9: // LD SP,HL
			sp = hl();
			break;
		}
		// Branches and block repeats that take their max count have returned above.
		return min[op];
	}

	/** Whether LD D,D is followed by a debug message: JR over "dd" and the message */
	private boolean isMessage() {
		// pc is the JR opcode, pc + 1 its displacement, then the two 'd' bytes (0x64).
		return read(pc) == 0x18 && read(pc + 2) == 0x64 && read(pc + 3) == 0x64;
	}

	private int executeCB() {
		// The operand is read once before the switch; SET and RES write it back.
		int op = fetch();
		r++;
		int index = op & 7;
		int value = getR(index);
		switch (op >> 6) {
		case 0:
			setR(index, shift(op >> 3 & 7, value));
			break;
		case 1: // BIT: for (HL), bits 3 and 5 come from MEMPTR
			bit(op >> 3 & 7, value, index == 6 ? memptr >> 8 : value);
			break;
		case 2:
			setR(index, value & ~(1 << (op >> 3 & 7)));
			break;
		default:
			setR(index, value | 1 << (op >> 3 & 7));
		}
		// No CB instruction branches, so only the min table exists.
		return minCB[op];
	}

	private int executeED() {
		int op = fetch();
		r++;
		int value;
		switch (op) {
		case 0x40: case 0x48: case 0x50: case 0x58: case 0x60: case 0x68: case 0x70: case 0x78: // IN r,(C)
			// MEMPTR is taken before the input.
			memptr = (bc() + 1) & 0xFFFF;
			value = in(c);
			f = f & FLAG_C | SZP[value];
			// ED 70 sets flags only; storing through index 6 would write to (HL).
			if (op != 0x70)
				setR(op >> 3 & 7, value);
			break;
		case 0x41: case 0x49: case 0x51: case 0x59: case 0x61: case 0x69: case 0x71: case 0x79: // OUT (C),r
			memptr = (bc() + 1) & 0xFFFF;
			// ED 71 outputs 0.
			out(c, op == 0x71 ? 0 : getR(op >> 3 & 7));
			break;
		case 0x42: case 0x52: case 0x62: case 0x72: // SBC HL,rr
			sbc16(getRR(op >> 4 & 3));
			break;
		case 0x4A: case 0x5A: case 0x6A: case 0x7A: // ADC HL,rr
			adc16(getRR(op >> 4 & 3));
			break;
		case 0x43: case 0x53: case 0x63: case 0x73: // LD (nn),rr
			value = fetch16();
			write16(value, getRR(op >> 4 & 3));
			memptr = (value + 1) & 0xFFFF;
			break;
		case 0x4B: case 0x5B: case 0x6B: case 0x7B: // LD rr,(nn)
			value = fetch16();
			setRR(op >> 4 & 3, read16(value));
			memptr = (value + 1) & 0xFFFF;
			break;
		case 0x44: case 0x4C: case 0x54: case 0x5C: case 0x64: case 0x6C: case 0x74: case 0x7C: // NEG
			value = a;
			a = 0;
			// NEG is 0 - A through SUB, with its flags: A = 0x80 stays 0x80 with V set.
			alu(2, value);
			break;
		case 0x45: case 0x4D: case 0x55: case 0x5D: case 0x65: case 0x6D: case 0x75: case 0x7D: // RETN, RETI
			// All eight, RETI included, copy IFF2 into IFF1.
			iff1 = iff2;
			pc = memptr = pop();
			break;
		case 0x46: case 0x4E: case 0x66: case 0x6E: // IM 0
			im = 0;
			break;
		case 0x56: case 0x76: // IM 1
			im = 1;
			break;
		case 0x5E: case 0x7E: // IM 2
			im = 2;
			break;
		case 0x47: // LD I,A
			i = a;
			break;
		case 0x4F: // LD R,A
			// r7 keeps bit 7 of the written value, which incrementing r never changes.
			r = r7 = a;
			break;
		case 0x57: // LD A,I
		case 0x5F: // LD A,R
			a = op == 0x57 ? i : getRegR();
			// P/V shows IFF2, so code can read the interrupt state.
			f = f & FLAG_C | SZ[a] | (iff2 ? FLAG_PV : 0);
			break;
		case 0x67: // RRD
		case 0x6F: // RLD
			memptr = (hl() + 1) & 0xFFFF;
			value = read(hl());
			if (op == 0x67) {
				// Example: A = 0x12, (HL) = 0x34 give (HL) = 0x23, A = 0x14.
				write(hl(), (a << 4 | value >> 4) & 0xFF);
				a = a & 0xF0 | value & 0x0F;
			} else {
				// Example: A = 0x12, (HL) = 0x34 give (HL) = 0x42, A = 0x13.
				write(hl(), (value << 4 | a & 0x0F) & 0xFF);
				a = a & 0xF0 | value >> 4;
			}
			f = f & FLAG_C | SZP[a];
			break;
		case 0xA0: case 0xA8: case 0xB0: case 0xB8: // LDI, LDD, LDIR, LDDR
			value = read(hl());
			write(de(), value);
			// Bit 3 of the opcode picks the direction: LDI and LDIR go up, LDD and LDDR down.
			int step = (op & 8) == 0 ? 1 : -1;
			setHL((hl() + step) & 0xFFFF);
			setDE((de() + step) & 0xFFFF);
			setBC((bc() - 1) & 0xFFFF);
			value += a;
			// X is bit 3 and Y bit 1 of byte plus A; P/V says whether BC is still nonzero.
			// Example: byte 0x02 and A = 0 set Y only.
			f = f & (FLAG_S | FLAG_Z | FLAG_C) | (b != 0 || c != 0 ? FLAG_PV : 0) | value & FLAG_X | value << 4 & FLAG_Y;
			if (op >= 0xB0 && (b != 0 || c != 0))
				return repeat(op);
			break;
		case 0xA1: case 0xA9: case 0xB1: case 0xB9: // CPI, CPD, CPIR, CPDR
			value = read(hl());
			int result = a - value;
			int halfCarry = (a ^ value ^ result) & FLAG_H;
			step = (op & 8) == 0 ? 1 : -1;
			setHL((hl() + step) & 0xFFFF);
			setBC((bc() - 1) & 0xFFFF);
			// CPI and CPD step MEMPTR instead of setting it.
			memptr = (memptr + step) & 0xFFFF;
			result &= 0xFF;
			// X and Y come from the result minus the half carry.
			value = result - (halfCarry >> 4);
			f = f & FLAG_C | FLAG_N | SZ[result] & (FLAG_S | FLAG_Z) | halfCarry | (b != 0 || c != 0 ? FLAG_PV : 0)
					| value & FLAG_X | value << 4 & FLAG_Y;
			// The repeating forms also stop on a match (result 0).
			if (op >= 0xB0 && (b != 0 || c != 0) && result != 0)
				return repeat(op);
			break;
		case 0xA2: case 0xAA: case 0xB2: case 0xBA: // INI, IND, INIR, INDR
			step = (op & 8) == 0 ? 1 : -1;
			// MEMPTR is BC plus the step, taken before B drops.
			memptr = (bc() + step) & 0xFFFF;
			value = in(c);
			write(hl(), value);
			b = (b - 1) & 0xFF;
			setHL((hl() + step) & 0xFFFF);
			// The flag sum is the byte plus C stepped by one, wrapped to 8 bits.
			blockIOflags(value, value + ((c + step) & 0xFF));
			if (op >= 0xB0 && b != 0)
				return repeat(op);
			break;
		case 0xA3: case 0xAB: case 0xB3: case 0xBB: // OUTI, OUTD, OTIR, OTDR
			step = (op & 8) == 0 ? 1 : -1;
			value = read(hl());
			b = (b - 1) & 0xFF;
			// Unlike INI, MEMPTR here uses B after it dropped.
			memptr = (bc() + step) & 0xFFFF;
			out(c, value);
			setHL((hl() + step) & 0xFFFF);
			// The flag sum uses L after HL has moved.
			blockIOflags(value, value + l);
			if (op >= 0xB0 && b != 0)
				return repeat(op);
			break;
		}
		return minED[op];
	}

	private void blockIOflags(int value, int sum) {
		// N is bit 7 of the byte moved to bit 1; H and C when the sum exceeds 0xFF; P/V is the
		// parity of (sum & 7) XOR B.
		f = SZ[b] | (value & 0x80) >> 6 | (sum > 0xFF ? FLAG_H | FLAG_C : 0) | SZP[sum & 7 ^ b] & FLAG_PV;
	}

	/** Runs a block instruction again: its PC goes back to the ED prefix */
	private int repeat(int op) {
		pc = (pc - 2) & 0xFFFF;
		// Bit 1 is clear only for LDIR, LDDR, CPIR and CPDR; only these set MEMPTR to PC + 1 on a
		// repeat.
		if ((op & 2) == 0)
			memptr = (pc + 1) & 0xFFFF;
		return maxED[op];
	}

	/** Runs an instruction after DD (IX) or FD (IY); prefixes that follow make the earlier ones count as their own cycles */
	private int executeIndexed(boolean isIX) {
		int cycles = 0;
		int op = fetch();
		r++;
		while (op == 0xDD || op == 0xFD) {
			// Each earlier prefix costs its own count from the table of the prefix before it; the
			// last prefix picks IX or IY. Example: DD FD 21 loads IY.
			cycles += isIX ? minDD[op] : minFD[op];
			isIX = op == 0xDD;
			op = fetch();
			r++;
		}
		// ED after DD or FD runs as a plain ED instruction; IX and IY are untouched.
		if (op == 0xED)
			return cycles + (isIX ? minDD[op] : minFD[op]) + executeED();
		// xy is a working copy, so opcodes naming H or L reach the index halves; it is always
		// written back.
		xy = isIX ? ix : iy;
		cycles += isIX ? executeIndexed(op, minDD, maxDD, minDDCB) : executeIndexed(op, minFD, maxFD, minFDCB);
		if (isIX)
			ix = xy;
		else
			iy = xy;
		return cycles;
	}

	private int executeIndexed(int op, int[] min, int[] max, int[] minCB) {
		int address, value;
		switch (op) {
		case 0x09: case 0x19: case 0x29: case 0x39: // ADD IX,rr
			// 0x29 adds the index register to itself, not HL.
			xy = add16(xy, op == 0x29 ? xy : getRR(op >> 4));
			break;
		case 0x21: // LD IX,nn
			xy = fetch16();
			break;
		case 0x22: // LD (nn),IX
			address = fetch16();
			write16(address, xy);
			memptr = (address + 1) & 0xFFFF;
			break;
		case 0x2A: // LD IX,(nn)
			address = fetch16();
			xy = read16(address);
			memptr = (address + 1) & 0xFFFF;
			break;
		case 0x23: // INC IX
			xy = (xy + 1) & 0xFFFF;
			break;
		case 0x2B: // DEC IX
			xy = (xy - 1) & 0xFFFF;
			break;
		case 0x24: case 0x2C: // INC IXH, INC IXL
			setRX(op >> 3, inc(getRX(op >> 3)));
			break;
		case 0x25: case 0x2D: // DEC IXH, DEC IXL
			setRX(op >> 3, dec(getRX(op >> 3)));
			break;
		case 0x26: case 0x2E: // LD IXH,n / LD IXL,n
			setRX(op >> 3, fetch());
			break;
		case 0x34: // INC (IX+d)
			address = displaced();
			write(address, inc(read(address)));
			break;
		case 0x35: // DEC (IX+d)
			address = displaced();
			write(address, dec(read(address)));
			break;
		case 0x36: // LD (IX+d),n
			address = displaced();
			write(address, fetch());
			break;
		case 0xCB: // DD CB d op: the last byte is no opcode fetch, so R counts only the prefixes
			address = displaced();
			// The displacement comes before the final opcode byte, as laid out in DD CB d op.
			return executeIndexedCB(fetch(), address, minCB);
		case 0xE1: // POP IX
			xy = pop();
			break;
		case 0xE3: // EX (SP),IX
			value = read16(sp);
			write16(sp, xy);
			xy = memptr = value;
			break;
		case 0xE5: // PUSH IX
			push(xy);
			break;
		case 0xE9: // JP (IX)
			pc = xy;
			break;
		case 0xF9: // LD SP,IX
			sp = xy;
			break;
		default:
			if ((op & 0xC0) == 0x40 && op != 0x76) {
				int destination = op >> 3 & 7, source = op & 7;
				// With (IX+d) the other operand is the plain H or L, not an index half.
				if (source == 6)
					setR(destination, read(displaced()));
				else if (destination == 6)
					write(displaced(), getR(source));
				else
					setRX(destination, getRX(source));
				return min[op];
			}
			if ((op & 0xC0) == 0x80) {
				// Likewise, (IX+d) is read only for index 6; the other operand may be an index
				// half.
				alu(op >> 3 & 7, (op & 7) == 6 ? read(displaced()) : getRX(op & 7));
				return min[op];
			}
			// The prefix has no effect on other instructions
			return execute(op, min, max);
		}
		return min[op];
	}

	private int executeIndexedCB(int op, int address, int[] minCB) {
		int value = read(address);
		int n = op >> 3 & 7;
		switch (op >> 6) {
		case 0:
			value = shift(n, value);
			break;
		case 1: // BIT: bits 3 and 5 come from the high byte of the address
			bit(n, value, address >> 8);
			return minCB[op];
		case 2:
			value &= ~(1 << n);
			break;
		default:
			value |= 1 << n;
		}
		// Written back for every operation but BIT.
		write(address, value);
		// The result is also copied to a register unless the opcode names (HL)
		if ((op & 7) != 6)
			setR(op & 7, value);
		return minCB[op];
	}

	// Access for the systems and the debugger

	public int getPC() {
		return pc;
	}

	public int getPrevPC() {
		return prevPC;
	}

	public int getSP() {
		return sp;
	}

	public int getPrevSP() {
		return prevSP;
	}

	private int getRegR() {
		// Example: r7 = 0x80, r = 0x105 give 0x85.
		return r7 & 0x80 | r & 0x7F;
	}

	/**
	 * 0 BC, 1 DE, 2 HL, 3 AF, 4 IX, 5 IY, 6 SP, 7 PC, 8 BC', 9 DE', 10 HL', 11 AF', 12 R, 13 I
	 */
	public int getRegisterValue(int index) {
		switch (index) {
		case 0: return bc();
		case 1: return de();
		case 2: return hl();
		case 3: return a << 8 | f;
		case 4: return ix;
		case 5: return iy;
		case 6: return sp;
		case 7: return pc;
		case 8: return bc2;
		case 9: return de2;
		case 10: return hl2;
		case 11: return af2;
		case 12: return getRegR();
		case 13: return i;
		}
		// Indices outside 0-13 give 0.
		return 0;
	}

	public void setRegValue(int index, int value) {
		value &= 0xFFFF;
		switch (index) {
		case 0: setBC(value); break;
		case 1: setDE(value); break;
		case 2: setHL(value); break;
		case 3: a = value >> 8; f = value & 0xFF; break;
		case 4: ix = value; break;
		case 5: iy = value; break;
		case 6: sp = value; break;
		case 7: pc = value; break;
		case 8: bc2 = value; break;
		case 9: de2 = value; break;
		case 10: hl2 = value; break;
		case 11: af2 = value; break;
		// Sets both, so bit 7 of R comes from this value.
		case 12: r = r7 = value & 0xFF; break;
		case 13: i = value & 0xFF; break;
		}
	}

	public String[] getRegisterNames() {
		return REGISTER_NAMES;
	}

	public int indexOfPC() {
		return 7;
	}

	/** The shadow registers (8-11) */
	public boolean isAdditionalRegister(int index) {
		// R and I (12 and 13) also count as additional.
		return index >= 8;
	}

	/** The names of the bits of F, bit 0 first */
	public String[] getFlagNames() {
		return FLAG_NAMES;
	}

	public boolean isFlagSet(int index) {
		return (f & 1 << index) != 0;
	}

	public boolean isHalted() {
		return halted;
	}

	public boolean isInterruptsEnabled() {
		return iff1;
	}

	public void setInterruptsEnabled(boolean enabled) {
		// Sets both flip-flops, so a later RETN keeps the value.
		iff1 = iff2 = enabled;
	}

	// State

	public static interface State {

		void setState(State state) throws UnmodifiableClassException;

		public abstract State clone();

		/** The registers by the indices of getRegisterValue */
		int getRegisterValue(int index);

		int getMemptr();

		int getInterruptMode();

		boolean isIFF1();

		boolean isIFF2();

		boolean isHalted();

		boolean isAfterEI();

		boolean isIntLine();

		boolean isNmiLine();

		boolean isNmiPending();

		int getPrevPC();

		int getPrevSP();
	}

	/**
	 * States from getState reject setState.
	 */
	public static abstract class UnmodifiableState implements State {

		@Override
		public abstract State clone();

		@Override
		public void setState(State state) throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}
	}

	protected static class StateClone implements State {

		/**
		 * Indices 0-13 of getRegisterValue.
		 */
		private final int[] registers = new int[14];
		private int memptr, interruptMode, prevPC, prevSP;
		private boolean iff1, iff2, halted, afterEI, intLine, nmiLine, nmiPending;

		/**
		 * Copies every value at construction, so later changes to the source do not show.
		 */
		public StateClone(State state) {
			setState(state);
		}

		@Override
		public void setState(State state) {
			for (int i = 0; i < registers.length; i++)
				registers[i] = state.getRegisterValue(i);
			memptr = state.getMemptr();
			interruptMode = state.getInterruptMode();
			iff1 = state.isIFF1();
			iff2 = state.isIFF2();
			halted = state.isHalted();
			afterEI = state.isAfterEI();
			intLine = state.isIntLine();
			nmiLine = state.isNmiLine();
			nmiPending = state.isNmiPending();
			prevPC = state.getPrevPC();
			prevSP = state.getPrevSP();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegisterValue(int index) {
			return registers[index];
		}

		@Override
		public int getMemptr() {
			return memptr;
		}

		@Override
		public int getInterruptMode() {
			return interruptMode;
		}

		@Override
		public boolean isIFF1() {
			return iff1;
		}

		@Override
		public boolean isIFF2() {
			return iff2;
		}

		@Override
		public boolean isHalted() {
			return halted;
		}

		@Override
		public boolean isAfterEI() {
			return afterEI;
		}

		@Override
		public boolean isIntLine() {
			return intLine;
		}

		@Override
		public boolean isNmiLine() {
			return nmiLine;
		}

		@Override
		public boolean isNmiPending() {
			return nmiPending;
		}

		@Override
		public int getPrevPC() {
			return prevPC;
		}

		@Override
		public int getPrevSP() {
			return prevSP;
		}
	}

	/**
	 * A view of the live registers; clone() takes a copy that stays fixed
	 */
	public State getState() {
		// Each getter reads the live fields, so values change as the CPU runs.
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getRegisterValue(int index) {
				return Z80.this.getRegisterValue(index);
			}

			@Override
			public int getMemptr() {
				return memptr;
			}

			@Override
			public int getInterruptMode() {
				return im;
			}

			@Override
			public boolean isIFF1() {
				return iff1;
			}

			@Override
			public boolean isIFF2() {
				return iff2;
			}

			@Override
			public boolean isHalted() {
				return halted;
			}

			@Override
			public boolean isAfterEI() {
				return afterEI;
			}

			@Override
			public boolean isIntLine() {
				return intLine;
			}

			@Override
			public boolean isNmiLine() {
				return nmiLine;
			}

			@Override
			public boolean isNmiPending() {
				return nmiPending;
			}

			@Override
			public int getPrevPC() {
				return prevPC;
			}

			@Override
			public int getPrevSP() {
				return prevSP;
			}
		};
	}

	public void setState(State state) {
		// Registers go through setRegValue, so values are masked and R sets both r and r7.
		for (int index = 0; index < 14; index++)
			setRegValue(index, state.getRegisterValue(index));
		memptr = state.getMemptr();
		im = state.getInterruptMode();
		iff1 = state.isIFF1();
		iff2 = state.isIFF2();
		halted = state.isHalted();
		afterEI = state.isAfterEI();
		intLine = state.isIntLine();
		nmiLine = state.isNmiLine();
		nmiPending = state.isNmiPending();
		prevPC = state.getPrevPC();
		prevSP = state.getPrevSP();
	}
}
