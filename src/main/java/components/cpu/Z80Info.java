package components.cpu;

/**
 * Cycle counts of the plain Z80. The minimum is the count of an instruction whose condition fails
 * (or of the last round of a block instruction), the maximum that of a taken branch or of a round
 * that repeats. Prefix bytes that start another instruction count 0 in the unprefixed table; after
 * DD or FD they count 4, as the prefix is then ignored.
 */

public class Z80Info implements CpuInfo {

	/**
	 * Built on the first call to getInstance, then shared.
	 */
	private static Z80Info instance;

	/** Unprefixed minimum counts, one row per high nibble */
	private static final int[] MAIN = {
		 4,10, 7, 6, 4, 4, 7, 4,  4,11, 7, 6, 4, 4, 7, 4,
		 8,10, 7, 6, 4, 4, 7, 4, 12,11, 7, 6, 4, 4, 7, 4,
		 7,10,16, 6, 4, 4, 7, 4,  7,11,16, 6, 4, 4, 7, 4,
		 7,10,13, 6,11,11,10, 4,  7,11,13, 6, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 7, 7, 7, 7, 7, 7, 4, 7,  4, 4, 4, 4, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 4, 4, 4, 4, 4, 4, 7, 4,  4, 4, 4, 4, 4, 4, 7, 4,
		 5,10,10,10,10,11, 7,11,  5,10,10, 0,10,17, 7,11,
		 5,10,10,11,10,11, 7,11,  5, 4,10,11,10, 0, 7,11,
		 5,10,10,19,10,11, 7,11,  5, 4,10, 4,10, 0, 7,11,
		 5,10,10, 4,10,11, 7,11,  5, 6,10, 4,10, 0, 7,11,
	};

	/**
	 * Min and max differ only for conditional branches and repeating block instructions.
	 */
	private final int[] main = new int[256], mainMax = new int[256];
	private final int[] cb = new int[256];
	private final int[] ed = new int[256], edMax = new int[256];
	private final int[] index = new int[256], indexMax = new int[256];
	private final int[] indexCB = new int[256];

	protected Z80Info() {
		for (int op = 0; op < 256; op++) {
			main[op] = mainMax[op] = MAIN[op];
			// DJNZ, JR cc, RET cc and CALL cc take longer when the branch is taken
			if (op == 0x10)
				mainMax[op] = 13;
			else if ((op & 0xE7) == 0x20)
				mainMax[op] = 12;
			else if ((op & 0xC7) == 0xC0)
				mainMax[op] = 11;
			else if ((op & 0xC7) == 0xC4)
				mainMax[op] = 17;

			// Register operands take 8, BIT n,(HL) (0x40-0x7F) 12, and other (HL) forms 15 as they
			// write back. E.g. 0x46 gives 12 and 0x06 gives 15.
			cb[op] = (op & 7) != 6 ? 8 : (op & 0xC0) == 0x40 ? 12 : 15;
			// These counts include both prefixes. BIT only reads (20); the others write back (23).
			indexCB[op] = (op & 0xC0) == 0x40 ? 20 : 23;

			ed[op] = edMax[op] = edCycles(op);
			// Of the block instructions, only those at 0xB0 and above repeat. A round that repeats
			// takes 21.
			if ((op & 0xE4) == 0xA0 && op >= 0xB0)
				edMax[op] = 21;

			index[op] = indexCycles(op);
			// Adds the same taken-branch extra as the plain opcode. E.g. DD 20 takes 4+7=11, or
			// 11+5=16 when the jump is taken.
			indexMax[op] = index[op] + mainMax[op] - main[op];
		}
	}

	private static int edCycles(int op) {
		// Matches 0xA0-0xA3, 0xA8-0xAB, 0xB0-0xB3 and 0xB8-0xBB.
		if ((op & 0xE4) == 0xA0) // block instructions
			return 16;
		// ED opcodes outside 0x40-0x7F that are not block instructions all take 8.
		if ((op & 0xC0) != 0x40)
			return 8;
		switch (op) {
		case 0x47: case 0x4F: case 0x57: case 0x5F: // LD I,A / LD R,A / LD A,I / LD A,R
			return 9;
		case 0x67: case 0x6F: // RRD / RLD
			return 18;
		}
		switch (op & 7) {
		case 0: case 1: return 12; // IN r,(C) / OUT (C),r
		case 2: return 15; // SBC/ADC HL,rr
		case 3: return 20; // LD (nn),rr / LD rr,(nn)
		case 5: return 14; // RETN / RETI
		default: return 8; // NEG, IM, NOP
		}
	}

	/** Cycles after DD or FD: the instructions that use IX or IY, else 4 for the prefix plus the plain instruction */
	private static int indexCycles(int op) {
		switch (op) {
		case 0x09: case 0x19: case 0x29: case 0x39: return 15;
		case 0x21: return 14;
		case 0x22: case 0x2A: return 20;
		case 0x23: case 0x2B: return 10;
		case 0x26: case 0x2E: return 11;
		case 0x34: case 0x35: case 0xE3: return 23;
		case 0x36: return 19;
		case 0xE1: return 14;
		case 0xE5: return 15;
		case 0xF9: return 10;
		// An index prefix followed by CB is counted as a whole under prefix 0xDDCB or 0xFDCB.
		case 0xCB: return 0;
		// Another prefix here starts a new instruction, so only the ignored prefix's 4 counts.
		case 0xDD: case 0xED: case 0xFD: return 4;
		}
		// 0x76 is excluded, since it uses no (IX+d). 0x70-0x77 store a register to (IX+d); the
		// others with low bits 6 read from it.
		if (op >= 0x40 && op < 0xC0 && op != 0x76 && ((op & 7) == 6 || (op & 0xF8) == 0x70))
			return 19; // (IX+d) operand
		// Unaffected opcodes cost the prefix plus the plain count. E.g. DD 00 takes 4+4=8.
		return 4 + MAIN[op];
	}

	public static Z80Info getInstance() {
		if (instance == null)
			instance = new Z80Info();
		return instance;
	}

	public int getMinCycles(int opcode, int prefix) {
		switch (prefix) {
		case 0: return main[opcode];
		case 0xCB: return cb[opcode];
		case 0xED: return ed[opcode];
		case 0xDD: case 0xFD: return index[opcode];
		case 0xDDCB: case 0xFDCB: return indexCB[opcode];
		}
		// An unknown prefix gives 0.
		return 0;
	}

	public int getMaxCycles(int opcode, int prefix) {
		switch (prefix) {
		case 0: return mainMax[opcode];
		case 0xED: return edMax[opcode];
		case 0xDD: case 0xFD: return indexMax[opcode];
		}
		// The CB and index-CB tables have no branches, so their max equals their min.
		return getMinCycles(opcode, prefix);
	}
}
