/*
 * Checks how Expression parses and evaluates text read with the debug-file tokenizer. The nested
 * Machine answers two register names, holds 256K of banked memory and logs every read in order, so
 * a test can assert which accesses an expression made and in what order. The cases cover operator
 * precedence, number prefixes and radix, bracketed memory reads and bank syntax, format strings in
 * concatenated expressions, and the texts the parser rejects.
 */
package expressions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import melvovo.DebugFile;

class ExpressionTest {
	/** The tokenizer of debug files. */
	static final Tokenizer TOKENIZER = DebugFile.getTokenizer();

	/** Memory of four banks of 64K; registers hl and a; reads are logged. */
	static class Machine implements VariableProvider {
		/**
		 * Four banks of 0x10000, matching mapBank, so bank 2 at $C000 lands at index 0x2C000.
		 */
		final int[] memory = new int[0x40000];
		/**
		 * Compared as a whole list later, so both the entries and their order matter.
		 */
		final List<String> reads = new ArrayList<>();

		@Override
		public long getValue(String name, boolean signed) throws UnknownVariableException {
			// Only hl and a resolve, and any other name throws; the "b+1" case relies on that.
			if ("hl".equals(name)) return 0xC000;
			if ("a".equals(name)) return 0xFF;
			throw new UnknownVariableException(name);
		}

		@Override
		public int readValue(int address, boolean signed, boolean permanent) {
			reads.add("byte " + Integer.toHexString(address));
			return memory[address];
		}

		@Override
		public int readLocation(String type, int address, boolean signed) {
			reads.add(type + " " + Integer.toHexString(address));
			// "beword" reads the first byte as the high byte and anything else reads it as the low
			// byte. With $12 at $C000 and $34 at $C001, word gives 0x3412 and beword gives 0x1234.
			return "beword".equals(type) ? memory[address] << 8 | memory[address + 1] : memory[address] | memory[address + 1] << 8;
		}

		@Override
		public int getBankAt(int address) {
			// Slots of 16K, so $8000 >> 14 is 2, which the "&$8000" case expects.
			return address >> 14;
		}

		@Override
		public long mapBank(int address, int bank) {
			// The bank goes above the low 16 bits: bank 2 with $4000 gives 0x24000.
			return bank << 16 | address & 0xFFFF;
		}

		@Override
		public boolean isConstant(String name) {
			return false;
		}

		@Override
		public boolean isConstantRead(int address) {
			return false;
		}
	}

	/**
	 * A null provider is enough for expressions that use no names or memory.
	 */
	static long eval(String text, int radix, VariableProvider variables) throws Exception {
		return new Expression(text, TOKENIZER, radix, false).getValue(variables, null, true);
	}

	@Test
	void operatorsAndPrecedence() throws Exception {
		// Pairs of text and expected decimal value. "1<<4+1" is 17, so << binds tighter than +.
		// "2<3=1" is 0, so 3=1 is taken first. "<$1234" and ">$1234" give the low byte (52) and
		// the high byte (18). "%101+#10+$f" is 5+10+15. Division by zero yields 0 rather than an
		// error.
		String[][] cases = {
			{"1+2*3", "7"}, {"(1+2)*3", "9"}, {"10-4-3", "3"}, {"1<<4+1", "17"}, {"$100>>4", "16"},
			{"8%3", "2"}, {"7/2", "3"}, {"7/0", "0"}, {"$10000**$10000", "1"},
			{"$F0|$0F&$3C", "252"}, {"5^3", "6"}, {"1|2=3", "1"}, {"2<3=1", "0"},
			{"1=1", "1"}, {"1==2", "0"}, {"2<>3", "1"}, {"3!=3", "0"}, {"2<=2", "1"}, {"2>=3", "0"},
			{"1<2&&3>2", "1"}, {"0||2", "1"}, {"1^^1", "0"}, {"0&&1||1", "1"},
			{"-5+2", "-3"}, {"!0", "1"}, {"~0", "-1"}, {"<$1234", "52"}, {">$1234", "18"},
			{"%101+#10+$f", "30"}, {"true+true", "2"},
		};
		for (String[] c : cases)
			assertEquals(Long.parseLong(c[1]), eval(c[0], 10, null), c[0]);
		// In radix 16 the unprefixed digits read as hex: 10 is 16.
		assertEquals(16 + 0xC000, eval("10+0C000", 16, null));
		// The # prefix stays decimal even in radix 16.
		assertEquals(10, eval("#10", 16, null));
	}

	@Test
	void memoryReadsGoThroughTheVariableProvider() throws Exception {
		Machine m = new Machine();
		m.memory[0xC000] = 0x12;
		m.memory[0xC001] = 0x34;
		m.memory[0x2C000] = 0x99;
		assertEquals(0x12, eval("[$C000]", 10, m));
		assertEquals(0x99, eval("[2:$C000]", 10, m));
		assertEquals(0x34, eval("[hl+1]", 10, m));
		assertEquals(0x3412, eval("[hl!]", 10, m));
		assertEquals(0x1234, eval("[$C000?]", 10, m));
		// Only one byte read is logged here, because a is a register and not memory.
		assertEquals(1, eval("[hl]=$12&&a=255", 10, m));
		assertEquals(List.of("byte c000", "byte 2c000", "byte c001", "word c000", "beword c000", "byte c000"), m.reads);
		// Without brackets, a bank:address pair yields the mapped address and no read.
		assertEquals(0x24000, eval("2:$4000", 10, m));
		assertEquals(2, eval("&$8000", 10, m));
		assertEquals(0x12, new Expression("$C000", TOKENIZER).wrapInRead().getValue(m, null));
		assertThrows(UnknownVariableException.class, () -> eval("b+1", 10, m));
	}

	@Test
	void formatStrings() throws Exception {
		Machine m = new Machine();
		m.memory[0xC000] = 'h';
		m.memory[0xC001] = 'i';
		// The items print one after another with no separator. a+1 shows as $100, {04x:hl} as
		// lowercase c000, {s:hl} as the bytes at $C000 ("hi"), {{ as a literal brace, and a=255 as
		// true.
		Expression e = new ConcatenatedExpression("a+1, \"={04x:hl} {hl} {s:hl} {08b:5} {d:-1}{{\", a=255", TOKENIZER);
		assertEquals("$100=c000 $C000 hi 00000101 -1{true", e.getValueString(m, null));
		// A negative width pads on the right and a positive one pads on the left.
		assertEquals("[101  ] [  101]", new ConcatenatedExpression("\"[{-5b:5}] [{5b:5}]\"", TOKENIZER).getValueString(m, null));
	}

	@Test
	void parseErrors() {
		// Adjacent numbers, an unclosed bracket or parenthesis, a trailing operator, a stray
		// parenthesis and a stray quote; each message must quote the input.
		for (String bad : new String[] {"1 2", "(1+2", "1+", "1)", "[1", "1'"}) {
			ParseException e = assertThrows(ParseException.class, () -> new Expression(bad, TOKENIZER), bad);
			assertTrue(e.getMessage().contains(bad), e.getMessage());
		}
		// The digit 2 is not valid in radix 2.
		assertThrows(ParseException.class, () -> new Expression("102", TOKENIZER, 2, false));
	}
}
