package assembler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * One Z80 instruction, decoded from memory or assembled from a line of source code.
 * <p>
 * The opcode of a CB or ED instruction holds that byte in its high byte (0xCB46 for BIT 0,(HL)), and a DD or FD byte
 * in front of it is its prefix. The mnemonic text is lower case with hex numbers written as $12 and $1234, relative
 * branches with their signed displacement in decimal ("jr nz,-2") and index registers as "(ix+5)".
 */
public class Z80Instruction {

	/** kinds of argument */
	static final int NONE = 0, BYTE = 1, WORD = 2, RELATIVE = 3, SIGNED = 4;

	/**
	 * Indexed by a 3-bit register field; 6 is "(hl)", the memory operand.
	 */
	static final String[] R = { "b", "c", "d", "e", "h", "l", "(hl)", "a" };
	static final String[] RP = { "bc", "de", "hl", "sp" };
	static final String[] RP2 = { "bc", "de", "hl", "af" };
	static final String[] CC = { "nz", "z", "nc", "c", "po", "pe", "p", "m" };
	static final String[] ROT = { "rlc", "rrc", "rl", "rr", "sla", "sra", "sll", "srl" };
	private static final String[] ALU = { "add a,", "adc a,", "sub ", "sbc a,", "and ", "xor ", "or ", "cp " };
	private static final String[] ACCUMULATOR = { "rlca", "rrca", "rla", "rra", "daa", "cpl", "scf", "ccf" };
	private static final String[] INDIRECT = { "(bc)", "(de)", "(NN)", "(NN)" };
	/**
	 * By y of ED $46 to $7E: y 1 and 5 also give "im 0", so several opcodes share one text and
	 * assembling takes the first, $46.
	 */
	private static final String[] IM = { "0", "0", "1", "2", "0", "0", "1", "2" };
	/**
	 * Index (y-4)*4+z: ED $B0 has y 6 and z 0, giving 8, "ldir".
	 */
	private static final String[] BLOCK = { "ldi", "cpi", "ini", "outi", "ldd", "cpd", "ind", "outd", "ldir", "cpir", "inir", "otir", "lddr", "cpdr", "indr", "otdr" };

	/** operations by opcode: unprefixed, CB, ED, DD, FD, DD CB and FD CB */
	static final Operation[] MAIN = new Operation[256], CB = new Operation[256], ED = new Operation[256], DD = new Operation[256], FD = new Operation[256], DDCB = new Operation[256], FDCB = new Operation[256];

	/** all valid operations, in the order of their encodings */
	static final List<Operation> OPERATIONS = new ArrayList<Operation>();

	static {
		// The tables go into OPERATIONS in this order, which decides which encoding the assembler
		// picks among equal texts.
		for (int op = 0; op < 256; op++) {
			MAIN[op] = new Operation(0, op, mainText(op));
			CB[op] = new Operation(0, 0xCB00 | op, cbText(op));
			ED[op] = new Operation(0, 0xED00 | op, edText(op));
			String ix = indexText(mainText(op), "ix"), iy = indexText(mainText(op), "iy");
			// A DD or FD before an opcode without HL is a one-byte invalid operation, so decoding
			// goes on at the next byte.
			DD[op] = ix != null ? new Operation(0xDD, op, ix) : new Operation(0, 0xDD, null);
			FD[op] = iy != null ? new Operation(0xFD, op, iy) : new Operation(0, 0xFD, null);
			// All 256 are valid, four bytes each: the prefix, $CB, the displacement and then the
			// opcode.
			DDCB[op] = new Operation(0xDD, 0xCB00 | op, indexBitText(op, "ix"));
			FDCB[op] = new Operation(0xFD, 0xCB00 | op, indexBitText(op, "iy"));
		}
		for (Operation[] table : new Operation[][] { MAIN, CB, ED, DD, FD, DDCB, FDCB })
			for (Operation operation : table)
				if (operation.valid)
					OPERATIONS.add(operation);
	}

	private final Operation operation;
	private final int arg;
	private final int displacement;
	/** UNKNOWN_ARG and UNKNOWN_DISPLACEMENT for the bytes not known */
	private final int unknown;

	/** bits of the bytes not known */
	static final int UNKNOWN_ARG = 1, UNKNOWN_DISPLACEMENT = 2;

	Z80Instruction(Operation operation, int arg, int displacement, int unknown) {
		this.operation = operation;
		this.arg = arg;
		this.displacement = displacement;
		this.unknown = unknown;
	}

	/**
	 * Decodes the instruction at the given address. Bytes past the end of memory read as 0.
	 */
	public static Z80Instruction parse(int[] mem, int addr) {
		int op = read(mem, addr);
		switch (op) {
		case 0xCB:
			return decode(CB[read(mem, addr + 1)], mem, addr);
		case 0xED:
			return decode(ED[read(mem, addr + 1)], mem, addr);
		case 0xDD:
		case 0xFD:
			// In DD CB d op the opcode comes after the displacement, at addr+3.
			if (read(mem, addr + 1) == 0xCB)
				return decode((op == 0xDD ? DDCB : FDCB)[read(mem, addr + 3)], mem, addr);
			return decode((op == 0xDD ? DD : FD)[read(mem, addr + 1)], mem, addr);
		default:
			return decode(MAIN[op], mem, addr);
		}
	}

	static int read(int[] mem, int addr) {
		return addr < mem.length ? mem[addr] & 0xFF : 0;
	}

	static Z80Instruction decode(Operation operation, int[] mem, int addr) {
		int displacement = 0;
		// p is the first byte after the prefix and opcode bytes: addr+1 unprefixed, addr+2 for CB,
		// ED or DD op, addr+3 for DD CB.
		int p = addr + (operation.prefix != 0 ? 1 : 0) + (operation.opCode >= 0x100 ? 2 : 1);
		if (operation.displacement)
			displacement = (byte) (operation.opCode >= 0x100 ? read(mem, addr + 2) : read(mem, p++));
		int arg = 0;
		switch (operation.argType) {
		case BYTE:
			arg = read(mem, p);
			break;
		case WORD:
			arg = read(mem, p) | read(mem, p + 1) << 8;
			break;
		case RELATIVE:
		case SIGNED:
			arg = (byte) read(mem, p);
			break;
		}
		return operation.create(arg, displacement, 0);
	}

	/** The text of an unprefixed opcode; null for the prefixes. */
	private static String mainText(int op) {
		// op is split as xxyyyzzz, with y as ppq: $21 has x 0, y 4, z 1, so p 2 and q 0, "ld
		// hl,NN".
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
		switch (op >> 6) {
		case 0:
			switch (z) {
			case 0:
				return y == 0 ? "nop" : y == 1 ? "ex af,af'" : y == 2 ? "djnz E" : y == 3 ? "jr E" : "jr " + CC[y - 4] + ",E";
			case 1:
				return q == 0 ? "ld " + RP[p] + ",NN" : "add hl," + RP[p];
			case 2:
				String register = (p == 2 ? "hl" : "a");
				// p 2 and 3 use an address: $22 is "ld (NN),hl" and $32 "ld (NN),a".
				return q == 0 ? "ld " + INDIRECT[p] + "," + register : "ld " + register + "," + INDIRECT[p];
			case 3:
				return (q == 0 ? "inc " : "dec ") + RP[p];
			case 4:
				return "inc " + R[y];
			case 5:
				return "dec " + R[y];
			case 6:
				return "ld " + R[y] + ",N";
			default:
				return ACCUMULATOR[y];
			}
		case 1:
			// $76 would be "ld (hl),(hl)"; it is halt.
			return op == 0x76 ? "halt" : "ld " + R[y] + "," + R[z];
		case 2:
			return ALU[y] + R[z];
		default:
			switch (z) {
			case 0:
				return "ret " + CC[y];
			case 1:
				return q == 0 ? "pop " + RP2[p] : new String[] { "ret", "exx", "jp (hl)", "ld sp,hl" }[p];
			case 2:
				return "jp " + CC[y] + ",NN";
			case 3:
				return new String[] { "jp NN", null, "out (N),a", "in a,(N)", "ex (sp),hl", "ex de,hl", "di", "ei" }[y];
			case 4:
				return "call " + CC[y] + ",NN";
			case 5:
				// p 1 to 3 with q 1 are the DD, ED and FD prefixes.
				return q == 0 ? "push " + RP2[p] : p == 0 ? "call NN" : null;
			case 6:
				return ALU[y] + "N";
			default:
				return String.format("rst $%02X", y * 8);
			}
		}
	}

	static String cbText(int op) {
		int y = (op >> 3) & 7, z = op & 7;
		switch (op >> 6) {
		case 0:
			return ROT[y] + " " + R[z];
		case 1:
			return "bit " + y + "," + R[z];
		case 2:
			return "res " + y + "," + R[z];
		default:
			return "set " + y + "," + R[z];
		}
	}

	/** The text of an ED opcode; null for the undefined ones. */
	private static String edText(int op) {
		int y = (op >> 3) & 7, z = op & 7, p = y >> 1, q = y & 1;
		if (op >> 6 == 2)
			return z <= 3 && y >= 4 ? BLOCK[(y - 4) * 4 + z] : null;
		if (op >> 6 != 1)
			return null;
		switch (z) {
		case 0:
			// y 6 has no register: $ED70 is "in f,(c)" and $ED71 "out (c),0".
			return y == 6 ? "in f,(c)" : "in " + R[y] + ",(c)";
		case 1:
			return y == 6 ? "out (c),0" : "out (c)," + R[y];
		case 2:
			return (q == 0 ? "sbc hl," : "adc hl,") + RP[p];
		case 3:
			return q == 0 ? "ld (NN)," + RP[p] : "ld " + RP[p] + ",(NN)";
		case 4:
			return "neg";
		case 5:
			return y == 1 ? "reti" : "retn";
		case 6:
			return "im " + IM[y];
		default:
			return new String[] { "ld i,a", "ld r,a", "ld a,i", "ld a,r", "rrd", "rld", null, null }[y];
		}
	}

	/**
	 * The text of an unprefixed opcode with HL replaced by an index register, or null if the opcode doesn't use HL.
	 * (HL) becomes (IX+d), except in JP (HL); H and L become IXH and IXL where (HL) isn't used as well.
	 */
	private static String indexText(String text, String ix) {
		// ex de,hl gets no index form, although it names hl.
		if (text == null || text.equals("ex de,hl"))
			return null;
		String[] parts = split(text);
		// Where (hl) is an operand, h and l stay: $66 "ld h,(hl)" becomes "ld h,(ix+D)", while
		// "add hl,hl" becomes "add ix,ix".
		boolean memory = text.contains("(hl)"), changed = false;
		for (int i = 1; i < parts.length; i++) {
			// jp (hl) becomes jp (ix) without a displacement, since it jumps to the register's
			// value.
			String replacement = null;
			if (parts[i].equals("(hl)"))
				replacement = parts[0].equals("jp") ? "(" + ix + ")" : "(" + ix + "+D)";
			else if (!memory && parts[i].equals("hl"))
				replacement = ix;
			else if (!memory && (parts[i].equals("h") || parts[i].equals("l")))
				replacement = ix + parts[i];
			if (replacement != null) {
				parts[i] = replacement;
				changed = true;
			}
		}
		// Null where nothing changed, so the prefix before such an opcode decodes on its own.
		return changed ? join(parts) : null;
	}

	/** The text of a DD CB or FD CB opcode: the CB operation on (IX+d), which also copies the result into a register. */
	private static String indexBitText(int op, String ix) {
		String[] parts = split(cbText(op));
		String memory = "(" + ix + "+D)";
		// (hl) and BIT work on (ix+d) only; the others also copy the result into their register as
		// a third operand: DD CB d $00 is "rlc (ix+D),b". BIT with another z repeats the text of z
		// 6.
		if ((op & 7) == 6 || op >> 6 == 1)
			parts[parts.length - 1] = memory;
		else {
			String register = parts[parts.length - 1];
			parts[parts.length - 1] = memory;
			parts = Arrays.copyOf(parts, parts.length + 1);
			parts[parts.length - 1] = register;
		}
		return join(parts);
	}

	/** Splits a text into its mnemonic and its operands. */
	static String[] split(String text) {
		int space = text.indexOf(' ');
		if (space < 0)
			return new String[] { text };
		String[] operands = text.substring(space + 1).split(",");
		String[] parts = new String[operands.length + 1];
		parts[0] = text.substring(0, space);
		System.arraycopy(operands, 0, parts, 1, operands.length);
		return parts;
	}

	private static String join(String[] parts) {
		StringBuilder sb = new StringBuilder(parts[0]);
		for (int i = 1; i < parts.length; i++)
			sb.append(i == 1 ? ' ' : ',').append(parts[i]);
		return sb.toString();
	}

	public int getOpCode() {
		return operation.opCode;
	}

	/**
	 * Returns the DD or FD prefix of an instruction using IX or IY, 0 for other instructions.
	 */
	public int getPrefix() {
		return operation.prefix;
	}

	/**
	 * Returns the argument: an unsigned byte or word, or the signed displacement of a relative branch.
	 */
	public int getArg() {
		return arg;
	}

	/** Returns the number of bytes of the argument. */
	public int getArgSize() {
		return operation.argType == WORD ? 2 : operation.argType != NONE ? 1 : 0;
	}

	/** Returns the signed displacement of an (IX+d) or (IY+d) operand. */
	public int getDisplacement() {
		return displacement;
	}

	public int getSize() {
		return operation.size;
	}

	public boolean hasArg() {
		return operation.argType != NONE;
	}

	public boolean hasDisplacement() {
		return operation.displacement;
	}

	/** Whether the instruction refers to a fixed address: a branch target or a 16 bit argument. */
	public boolean hasDestination() {
		return isRelative() || operation.argType == WORD || operation.mnemonic.equals("rst");
	}

	/**
	 * Returns the address the instruction refers to, or -1. A relative branch at the given address counts from where its
	 * bank is seen in the given slot (of 16 KB).
	 */
	public int getDestination(int address, int slot) {
		// & binds before |: a jr at offset $0005 seen in slot 1 with arg 3 goes to $4005 + 2 + 3 =
		// $400A. Slot 0 keeps the address.
		if (isRelative())
			return (slot > 0 ? slot << 14 | address & 0x3FFF : address) + getSize() + arg;
		if (operation.argType == WORD)
			return arg;
		// rst opcodes are $C7 + y*8, so $FF gives $38.
		if (operation.mnemonic.equals("rst"))
			return operation.opCode - 0xC7;
		return -1;
	}

	/** Whether the instruction jumps or calls. */
	public boolean isBranch() {
		return isJump() || isCall();
	}

	public boolean isCall() {
		return operation.is("call", "rst");
	}

	public boolean isJump() {
		return operation.is("jp", "jr", "djnz");
	}

	public boolean isRet() {
		return operation.is("ret", "reti", "retn");
	}

	public boolean isConditional() {
		return operation.is("djnz") || operation.is("jp", "jr", "call") && operation.operands.length == 2 || operation.is("ret") && operation.operands.length == 1;
	}

	public boolean isRelative() {
		return operation.argType == RELATIVE;
	}

	public boolean isPortAccess() {
		return isPortRead() || isPortWrite();
	}

	public boolean isPortRead() {
		return operation.is("in", "ini", "inir", "ind", "indr");
	}

	public boolean isPortWrite() {
		return operation.is("out", "outi", "otir", "outd", "otdr");
	}

	/** Whether the bytes form a defined instruction. */
	public boolean isValid() {
		return operation.valid;
	}

	/**
	 * Returns the encoding of the instruction; an argument that is not known (a relative branch assembled without its
	 * address, or an operand naming an unknown identifier) is -1 in it.
	 */
	public int[] getBytes() {
		int[] bytes = new int[getSize()];
		int i = 0;
		int op = operation.opCode;
		if (operation.prefix != 0)
			bytes[i++] = operation.prefix;
		if (op >= 0x100)
			bytes[i++] = op >> 8;
		int d = (unknown & UNKNOWN_DISPLACEMENT) == 0 ? displacement & 0xFF : -1;
		// The order is prefix, $CB, displacement, opcode for DD CB, and prefix, opcode,
		// displacement, argument otherwise: "ld (ix+5),$12" is $DD $36 $05 $12.
		if (op >= 0x100 && operation.displacement)
			bytes[i++] = d;
		if (i < bytes.length)
			bytes[i++] = op & 0xFF;
		if (op < 0x100 && operation.displacement)
			bytes[i++] = d;
		// Little endian, with -1 for each byte of an unknown argument.
		for (int k = 0; k < getArgSize(); k++)
			bytes[i++] = (unknown & UNKNOWN_ARG) == 0 ? (arg >> 8 * k) & 0xFF : -1;
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		// Instructions of different classes never equal; whether bytes are unknown isn't compared.
		if (!(o instanceof Z80Instruction) || o.getClass() != getClass())
			return false;
		Z80Instruction other = (Z80Instruction) o;
		return operation == other.operation && arg == other.arg && displacement == other.displacement;
	}

	@Override
	public int hashCode() {
		return (operation.prefix << 16 | operation.opCode) * 31 + arg * 17 + displacement;
	}

	@Override
	public String toString() {
		// An invalid operation prints its bytes, as "db $ED,$80".
		if (!operation.valid) {
			StringBuilder sb = new StringBuilder("db");
			for (int b : getBytes())
				sb.append(sb.length() == 2 ? " " : ",").append(HexStrings.PREFIXED_HEX_STRINGS[b]);
			return sb.toString();
		}
		String[] parts = operation.operands;
		StringBuilder sb = new StringBuilder(operation.mnemonic);
		for (int i = 0; i < parts.length; i++) {
			sb.append(i == 0 ? ' ' : ',');
			String part = parts[i];
			switch (part) {
			case "N":
				sb.append(HexStrings.PREFIXED_HEX_STRINGS[arg & 0xFF]);
				break;
			case "(N)":
				sb.append('(').append(HexStrings.PREFIXED_HEX_STRINGS[arg & 0xFF]).append(')');
				break;
			case "NN":
				sb.append(String.format("$%04X", arg & 0xFFFF));
				break;
			case "(NN)":
				sb.append(String.format("($%04X)", arg & 0xFFFF));
				break;
			case "E":
			case "S":
				// Decoded relative branches print the signed displacement, "jr nz,-2"; assembled
				// ones print the target as written.
				sb.append(arg);
				break;
			case "sp+S":
				sb.append(arg < 0 ? "sp-" + -arg : "sp+" + arg);
				break;
			default:
				if (part.endsWith("+D)"))
					sb.append(part, 0, part.length() - 3).append(displacement < 0 ? "-" + -displacement : "+" + displacement).append(')');
				else
					sb.append(part);
			}
		}
		return sb.toString();
	}

	/**
	 * One opcode with its operand pattern: the mnemonic and the operands, where N, NN, (N) and (NN) stand for an
	 * unsigned byte or word argument, E for a relative displacement, S for a signed byte and +D for an index
	 * displacement. An operation without a text is an undefined opcode.
	 */
	static class Operation {
		final int prefix, opCode;
		final String mnemonic;
		final String[] operands;
		final int argType;
		final boolean displacement, valid;
		final int size;

		Operation(int prefix, int opCode, String text) {
			this.prefix = prefix;
			this.opCode = opCode;
			valid = text != null;
			// A missing text reads as "db" with no operands, so the size counts only the prefix
			// and opcode bytes.
			String[] parts = split(text != null ? text : "db");
			mnemonic = parts[0];
			operands = Arrays.copyOfRange(parts, 1, parts.length);
			int type = NONE;
			boolean d = false;
			for (String operand : operands) {
				if (operand.equals("N") || operand.equals("(N)"))
					type = BYTE;
				else if (operand.equals("NN") || operand.equals("(NN)"))
					type = WORD;
				else if (operand.equals("E"))
					type = RELATIVE;
				else if (operand.endsWith("S"))
					type = SIGNED;
				else if (operand.endsWith("+D)"))
					d = true;
			}
			argType = type;
			displacement = d;
			// ld (ix+D),N is $DD $36: 1 + 1 + 1 + 1 = 4 bytes; a CB or ED opcode counts 2.
			size = (prefix != 0 ? 1 : 0) + (opCode >= 0x100 ? 2 : 1) + (d ? 1 : 0) + (type == WORD ? 2 : type != NONE ? 1 : 0);
		}

		/** Returns the operand pattern as text, the way it was given. */
		String toText() {
			String[] parts = new String[operands.length + 1];
			parts[0] = mnemonic;
			System.arraycopy(operands, 0, parts, 1, operands.length);
			return join(parts);
		}

		Z80Instruction create(int arg, int displacement, int unknown) {
			return new Z80Instruction(this, arg, displacement, unknown);
		}

		boolean is(String... mnemonics) {
			for (String m : mnemonics)
				if (valid && mnemonic.equals(m))
					return true;
			return false;
		}
	}
}
