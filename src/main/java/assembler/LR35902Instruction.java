package assembler;

import java.util.ArrayList;
import java.util.List;

/**
 * One instruction of the Game Boy CPU. Its opcodes are those of the Z80 without IX, IY, the ED opcodes, the exchanges
 * and the port accesses, and with these instead: LD (nn),SP, STOP, LD (HL+)/(HL-), LDH with $FF00+n and $FF00+C,
 * ADD SP,e, LD HL,SP+e, LD (nn),A and LD A,(nn) in the place of the parity conditions, and SWAP in the place of SLL.
 * STOP is one byte long, like HALT.
 */
public class LR35902Instruction extends Z80Instruction {

	static final Operation[] MAIN = new Operation[256], CB = new Operation[256];

	static final List<Operation> OPERATIONS = new ArrayList<Operation>();

	static {
		for (int op = 0; op < 256; op++) {
			MAIN[op] = new GBOperation(op, mainText(op));
			// Opcodes $30 to $37 of the CB table are SWAP here, where the Z80 has SLL.
			CB[op] = new GBOperation(0xCB00 | op, op >> 3 == 6 ? "swap " + R[op & 7] : cbText(op));
		}
		for (Operation[] table : new Operation[][] { MAIN, CB })
			for (Operation operation : table)
				if (operation.valid)
					OPERATIONS.add(operation);
	}

	LR35902Instruction(Operation operation, int arg, int displacement, int unknown) {
		super(operation, arg, displacement, unknown);
	}

	/**
	 * Decodes the instruction at the given address. Bytes past the end of memory read as 0.
	 */
	public static Z80Instruction parse(int[] mem, int addr) {
		int op = read(mem, addr);
		// DD, ED and FD have no tables: they decode as invalid one-byte entries of MAIN, printed
		// as "db".
		return decode(op == 0xCB ? CB[read(mem, addr + 1)] : MAIN[op], mem, addr);
	}

	private static String mainText(int op) {
		switch (op) {
		case 0x08:
			return "ld (NN),sp";
		case 0x10:
			return "stop";
		case 0x22:
			return "ld (hl+),a";
		case 0x2A:
			return "ld a,(hl+)";
		case 0x32:
			return "ld (hl-),a";
		case 0x3A:
			return "ld a,(hl-)";
		case 0xD9:
			return "reti";
		case 0xE0:
			return "ldh (N),a";
		case 0xF0:
			return "ldh a,(N)";
		case 0xE2:
			return "ld ($FF00+c),a";
		case 0xF2:
			return "ld a,($FF00+c)";
		case 0xE8:
			return "add sp,S";
		case 0xF8:
			return "ld hl,sp+S";
		case 0xEA:
			return "ld (NN),a";
		case 0xFA:
			return "ld a,(NN)";
		case 0xCB:
		case 0xD3:
		case 0xDB:
		case 0xDD:
		case 0xE3:
		case 0xE4:
		case 0xEB:
		case 0xEC:
		case 0xED:
		case 0xF4:
		case 0xFC:
		case 0xFD:
			// No such opcode on this CPU; a null text makes the operation invalid, and $CB is only
			// the prefix.
			return null;
		default:
			// Everything else keeps the Z80 pattern text, so the assembler matches it the same
			// way.
			return Z80Instruction.MAIN[op].toText();
		}
	}

	private static class GBOperation extends Operation {

		GBOperation(int opCode, String text) {
			super(0, opCode, text);
		}

		@Override
		Z80Instruction create(int arg, int displacement, int unknown) {
			// Decoded and assembled instructions of this CPU are LR35902Instructions, which equals
			// never finds equal to a Z80Instruction.
			return new LR35902Instruction(this, arg, displacement, unknown);
		}
	}
}
