/*
 * Tests the Z80 and Game Boy instruction classes with their assemblers. roundTrip decodes every
 * unprefixed and prefixed opcode, prints it, assembles the text and compares text, argument and
 * bytes. A table compares Z80 and LR35902 decoding of the same bytes. Further tests check
 * control-flow and port properties and the operand syntax the assembler accepts.
 */
package assembler;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.parsers.ParseException;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Decoding every opcode and assembling its text again, the Game Boy opcodes that differ from the Z80's, and the
 * properties the disassembler follows the code with.
 */
class Z80InstructionTest {

	/**
	 * Both assemblers in a test share this evaluator, so a label added to it is seen by each.
	 */
	private final TestEvaluator evaluator = new TestEvaluator();

	/**
	 * Each valid opcode (with every DD/FD, CB, ED and DD CB form) decoded, printed and assembled gives the same bytes;
	 * undocumented duplicates (like ED 4C, another NEG) assemble to the first opcode of their text.
	 */
	@Test
	void everyOpcodeAssemblesBackFromItsText() throws ParseException {
		roundTrip(false, new Z80Assembler(evaluator));
		roundTrip(true, new LR35902Assembler(evaluator));
	}

	private static void roundTrip(boolean gameBoy, Z80Assembler asm) throws ParseException {
		Set<String> texts = new HashSet<>();
		int count = 0;
		// -1 means no prefix; 0xDDCB and 0xFDCB are two-byte prefixes, and prefix >> 8 gives their
		// first byte.
		for (int prefix : new int[] { -1, 0xCB, 0xED, 0xDD, 0xFD, 0xDDCB, 0xFDCB })
			for (int op = 0; op < 256; op++) {
				// The bytes 0x85 0x12 serve as operands after the opcode. In DD CB and FD CB forms
				// the opcode comes after the displacement, so prefix 0xFDCB with op 0x46 gives FD
				// CB 85 46.
				int[] mem = prefix < 0 ? new int[] { op, 0x85, 0x12 } : prefix < 0x100 ? new int[] { prefix, op, 0x85, 0x12 }
						: new int[] { prefix >> 8, 0xCB, 0x85, op };
				Z80Instruction decoded = gameBoy ? LR35902Instruction.parse(mem, 0) : Z80Instruction.parse(mem, 0);
				// Invalid decodings are skipped, and for the Game Boy only the unprefixed and CB
				// rows are checked.
				if (!decoded.isValid() || gameBoy && prefix >= 0 && prefix != 0xCB)
					continue;
				String text = decoded.toString();
				Z80Instruction assembled = asm.assemble(text);
				assertEquals(text, assembled.toString());
				assertEquals(decoded.getArg(), assembled.getArg(), text);
				int[] bytes = assembled.getBytes();
				// The last byte of a relative jump is overwritten with the low 8 bits of the
				// argument, so an argument of -4 compares as 0xFC.
				if (decoded.isRelative())
					bytes[bytes.length - 1] = assembled.getArg() & 0xFF;
				// Only the first opcode printing a given text has its bytes compared. Later
				// duplicates must still assemble to the same text and argument.
				if (texts.add(text))
					assertArrayEquals(Arrays.copyOf(mem, decoded.getSize()), bytes, text);
				count++;
			}
		// count holds the valid opcodes over all rows that were checked.
		assertEquals(gameBoy ? 501 : 1273, count);
	}

	@Test
	void gameBoyOpcodesDifferingFromTheZ80() {
		// Each row holds the bytes in hex, the Z80 text and the Game Boy text. A Game Boy text
		// starting with db marks bytes the LR35902 decoder must report invalid.
		String[][] differing = { { "08 00 C0", "ex af,af'", "ld ($C000),sp" }, { "10 FE", "djnz -2", "stop" }, { "22 00 C0", "ld ($C000),hl", "ld (hl+),a" },
				{ "2A 00 C0", "ld hl,($C000)", "ld a,(hl+)" }, { "32 00 C0", "ld ($C000),a", "ld (hl-),a" }, { "3A 00 C0", "ld a,($C000)", "ld a,(hl-)" },
				{ "D9", "exx", "reti" }, { "E0 44", "ret po", "ldh ($44),a" }, { "F0 44", "ret p", "ldh a,($44)" }, { "E2 00 C0", "jp po,$C000", "ld ($FF00+c),a" },
				{ "F2 00 C0", "jp p,$C000", "ld a,($FF00+c)" }, { "E8 FE", "ret pe", "add sp,-2" }, { "F8 05", "ret m", "ld hl,sp+5" },
				{ "EA 00 C0", "jp pe,$C000", "ld ($C000),a" }, { "FA 00 C0", "jp m,$C000", "ld a,($C000)" }, { "CB 37", "sll a", "swap a" },
				{ "D3 BE", "out ($BE),a", "db $D3" }, { "E4 00 C0", "call po,$C000", "db $E4" }, { "DD 21 00 C0", "ld ix,$C000", "db $DD" } };
		for (String[] row : differing) {
			// "08 00 C0" becomes {0x08, 0x00, 0xC0}.
			int[] mem = Arrays.stream(row[0].split(" ")).mapToInt(b -> Integer.parseInt(b, 16)).toArray();
			assertEquals(row[1], Z80Instruction.parse(mem, 0).toString());
			Z80Instruction gb = LR35902Instruction.parse(mem, 0);
			assertEquals(row[2], gb.toString());
			assertEquals(!row[2].startsWith("db"), gb.isValid(), row[2]);
		}
		// On the Game Boy, 0x10 followed by a zero byte decodes with size 1.
		assertEquals(1, LR35902Instruction.parse(new int[] { 0x10, 0 }, 0).getSize());
	}

	@Test
	void controlFlowAndPortProperties() {
		Z80Instruction jpNz = Z80Instruction.parse(new int[] { 0xC2, 0x34, 0x12 }, 0);
		assertTrue(jpNz.isJump() && jpNz.isBranch() && jpNz.isConditional() && !jpNz.isCall());
		assertEquals(0x1234, jpNz.getDestination(0, 0));
		// Decoding starts at index 1, reading 18 FC; FC is -4 as a signed byte.
		Z80Instruction jr = Z80Instruction.parse(new int[] { 0, 0x18, 0xFC }, 1);
		assertTrue(jr.isJump() && jr.isRelative() && !jr.isConditional());
		assertEquals(-4, jr.getArg());
		assertEquals(0x7FFF, jr.getDestination(0x14001, 2));
		Z80Instruction djnz = Z80Instruction.parse(new int[] { 0x10, 0x00 }, 0);
		assertTrue(djnz.isConditional() && djnz.isRelative());
		Z80Instruction rst = Z80Instruction.parse(new int[] { 0xEF }, 0);
		assertTrue(rst.isCall() && !rst.hasArg() && rst.hasDestination());
		// EF decodes as an RST with destination 0x28 and no argument bytes.
		assertEquals(0x28, rst.getDestination(0, 0));
		assertTrue(Z80Instruction.parse(new int[] { 0xC8 }, 0).isRet() && Z80Instruction.parse(new int[] { 0xC8 }, 0).isConditional());
		assertFalse(Z80Instruction.parse(new int[] { 0xE9 }, 0).hasDestination());
		Z80Instruction in = Z80Instruction.parse(new int[] { 0xDB, 0x7E }, 0);
		assertTrue(in.isPortRead() && in.isPortAccess() && !in.isPortWrite());
		assertEquals(0x7E, in.getArg());
		assertTrue(Z80Instruction.parse(new int[] { 0xED, 0xB3 }, 0).isPortWrite());
		// FE is the displacement -2, and 12 is the immediate value.
		Z80Instruction ld = Z80Instruction.parse(new int[] { 0xFD, 0x36, 0xFE, 0x12 }, 0);
		assertEquals("ld (iy-2),$12", ld.toString());
		assertEquals(0xFD, ld.getPrefix());
		assertEquals(-2, ld.getDisplacement());
		assertEquals(0x12, ld.getArg());
		Z80Instruction bit = Z80Instruction.parse(new int[] { 0xDD, 0xCB, 0x05, 0x46 }, 0);
		// The opcode is reported as CB46, and the displacement is taken from the third byte.
		assertEquals(0xCB46, bit.getOpCode());
		assertEquals(5, bit.getDisplacement());
		assertFalse(Z80Instruction.parse(new int[] { 0xED, 0x00 }, 0).isValid());
		// DD followed by 00 decodes as one byte.
		assertEquals(1, Z80Instruction.parse(new int[] { 0xDD, 0x00 }, 0).getSize());
	}

	/**
	 * Operand syntax: memory only where the parentheses enclose the whole operand, index offsets, unknown identifiers
	 * leaving bytes unknown, labels and comments around the instruction, and errors.
	 */
	@Test
	void assemblerSyntax() throws ParseException {
		evaluator.labels.put("x", 0x1234);
		Z80Assembler asm = new Z80Assembler(evaluator);
		// "(x)" spans the whole operand, so it reads memory at 0x1234. In the next line the
		// parentheses cover only part of the operand, so it is the immediate 0x1235, whose low
		// byte is 0x35.
		assertArrayEquals(new int[] { 0x3A, 0x34, 0x12 }, asm.assemble("ld a,(x)").getBytes());
		assertArrayEquals(new int[] { 0x3E, 0x35 }, asm.assemble("ld a,0+(x+1)").getBytes());
		// Upper case and spaces inside the index operand are accepted; -5 is stored as 0xFB.
		assertArrayEquals(new int[] { 0xDD, 0x77, 0xFB }, asm.assemble("LD (IX - 5),A").getBytes());
		// later is not in the evaluator, so its two address bytes stay -1; the label and the
		// comment add no bytes.
		assertArrayEquals(new int[] { 0xC3, -1, -1 }, asm.assemble("start: jp later ; forward").getBytes());
		assertArrayEquals(new int[] { 0xA0 }, asm.assemble("and a,b").getBytes());
		// rst 56 (0x38) encodes as FF.
		assertArrayEquals(new int[] { 0xFF }, asm.assemble("rst 56").getBytes());
		assertThrows(ParseException.class, () -> asm.assemble("ld (hl),(hl)"));
		assertThrows(ParseException.class, () -> asm.assemble("frob a"));
		Z80Assembler gb = new LR35902Assembler(evaluator);
		// ldh takes the full address $FF44 and emits only its low byte.
		assertArrayEquals(new int[] { 0xE0, 0x44 }, gb.assemble("ldh ($FF44),a").getBytes());
		assertArrayEquals(new int[] { 0x2A }, gb.assemble("ldi a,(hl)").getBytes());
		assertArrayEquals(new int[] { 0xE2 }, gb.assemble("ldh (c),a").getBytes());
		// The offset -2 after sp is stored as FE.
		assertArrayEquals(new int[] { 0xF8, 0xFE }, gb.assemble("ld hl, sp-2").getBytes());
		assertThrows(ParseException.class, () -> gb.assemble("ex de,hl"));
	}
}
