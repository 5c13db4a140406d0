package assembler;

import assembler.Z80Instruction.Operation;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Assembles single lines of Z80 source code. Memory operands are written in parentheses, "(label)", while an operand
 * that only starts with a parenthesis, such as "0+(label)", is a value. Operands are evaluated through the given
 * expression evaluator; an identifier it doesn't know yet leaves those bytes unknown but the instruction is still
 * assembled with its size. The displacement of a relative branch is left unknown as well, since the address of the
 * line isn't known here: its argument is the value of the operand as given.
 */
public class Z80Assembler {

	/** operands that are registers, conditions or register indirections rather than values */
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList("a", "b", "c", "d", "e", "h", "l", "i", "r", "f", "af", "af'", "bc", "de", "hl",
			"sp", "ix", "iy", "ixh", "ixl", "iyh", "iyl", "nz", "z", "nc", "po", "pe", "p", "m", "(bc)", "(de)", "(hl)", "(sp)", "(c)", "(ix)", "(iy)", "(hl+)",
			"(hl-)", "($ff00+c)"));

	private final ExpressionEvaluator evaluator;

	/** the operations by mnemonic, in the order of their encodings */
	private final Map<String, List<Operation>> operations = new HashMap<String, List<Operation>>();

	public Z80Assembler(ExpressionEvaluator evaluator) {
		this(evaluator, Z80Instruction.OPERATIONS);
	}

	Z80Assembler(ExpressionEvaluator evaluator, List<Operation> operations) {
		this.evaluator = evaluator;
		for (Operation operation : operations)
			this.operations.computeIfAbsent(operation.mnemonic, m -> new ArrayList<Operation>()).add(operation);
	}

	/**
	 * Assembles one line of source code; a comment and labels in front of the instruction are skipped.
	 *
	 * @param line the line
	 * @return the instruction
	 * @throws ParseException if the line holds no instruction or its operands don't fit the instruction
	 */
	public Z80Instruction assemble(String line) throws ParseException {
		// The comment goes first; then labels are stripped one after another, so "a: b:: nop"
		// leaves "nop" with the mnemonic as the first word.
		String code = stripLabels(stripComment(line).trim());
		if (code.isEmpty())
			throw new ParseException("Missing instruction: " + line);
		List<String> texts = split(code);
		List<String> keys = new ArrayList<String>();
		for (String text : texts)
			keys.add(text.replaceAll("\\s+", "").toLowerCase());
		// Before the lookup, since it can change the mnemonic and the number of operands.
		normalize(texts, keys);
		List<Operation> candidates = operations.get(keys.get(0));
		if (candidates == null)
			throw new ParseException("Unknown instruction: " + code);
		// Shared by all candidates, so each expression is evaluated only once per line.
		Map<String, Integer> values = new HashMap<String, Integer>();
		boolean[] registers = new boolean[texts.size()], memory = new boolean[texts.size()];
		for (int i = 1; i < texts.size(); i++) {
			texts.set(i, texts.get(i).trim());
			// "(ix+5)" and "sp-2" count as registers too, so no value pattern such as N or (NN)
			// takes them.
			registers[i] = KEYWORDS.contains(keys.get(i)) || keys.get(i).matches("\\((ix|iy)[+-].*|sp[+-].*");
			memory[i] = isMemory(texts.get(i));
		}
		// The first fit in encoding order wins: "ld (NN),hl" exists as $22 and as ED $63, and the
		// unprefixed one is chosen.
		for (Operation operation : candidates) {
			if (operation.operands.length == texts.size() - 1) {
				Z80Instruction instruction = match(operation, texts, keys, registers, memory, values);
				if (instruction != null)
					return instruction;
			}
		}
		throw new ParseException("Invalid operands: " + code);
	}

	/**
	 * Rewrites the other ways of writing an instruction into the way the operations are written: "and a,b" for
	 * "and b", "add b" for "add a,b", "ex af,af" for "ex af,af'", "in (c)" for "in f,(c)" and "jp hl" for "jp (hl)".
	 *
	 * @param texts the mnemonic and the operands as written
	 * @param keys the same in lower case without whitespace
	 */
	protected void normalize(List<String> texts, List<String> keys) {
		String mnemonic = keys.get(0);
		int n = keys.size();
		// n counts the mnemonic too, so 3 means two operands.
		if (n == 3 && keys.get(1).equals("a") && Arrays.asList("sub", "and", "xor", "or", "cp").contains(mnemonic)) {
			texts.remove(1);
			keys.remove(1);
		} else if (n == 2 && Arrays.asList("add", "adc", "sbc").contains(mnemonic)) {
			texts.add(1, "a");
			keys.add(1, "a");
		} else if (n == 3 && mnemonic.equals("ex") && keys.get(2).equals("af")) {
			replace(texts, keys, 2, "af'");
		} else if (n == 2 && mnemonic.equals("in") && keys.get(1).equals("(c)")) {
			texts.add(1, "f");
			keys.add(1, "f");
		} else if (n == 2 && mnemonic.equals("jp") && Arrays.asList("hl", "ix", "iy").contains(keys.get(1))) {
			replace(texts, keys, 1, "(" + keys.get(1) + ")");
		}
	}

	static void replace(List<String> texts, List<String> keys, int index, String key) {
		texts.set(index, key);
		keys.set(index, key);
	}

	/**
	 * Returns the instruction of the operation if the operands fit its pattern, null otherwise.
	 *
	 * @param registers which operands are registers, conditions or register indirections
	 * @param memory which operands are enclosed in parentheses
	 */
	private Z80Instruction match(Operation operation, List<String> texts, List<String> keys, boolean[] registers, boolean[] memory, Map<String, Integer> values) {
		// A relative branch keeps the target as written in arg, marked unknown, so getBytes gives
		// -1 for its displacement.
		int arg = 0, displacement = 0, unknown = operation.argType == Z80Instruction.RELATIVE ? Z80Instruction.UNKNOWN_ARG : 0;
		for (int i = 0; i < operation.operands.length; i++) {
			String pattern = operation.operands[i], text = texts.get(i + 1), key = keys.get(i + 1);
			boolean register = registers[i + 1], value = !register && !memory[i + 1];
			Integer v;
			switch (pattern) {
			case "N":
			case "NN":
			case "E":
			case "S":
				if (!value)
					return null;
				v = evaluate(text, values);
				break;
			case "(N)":
			case "(NN)":
				if (!memory[i + 1] || register)
					return null;
				v = evaluate(text.substring(1, text.length() - 1), values);
				break;
			case "sp+S":
				if (!key.startsWith("sp") || key.length() > 2 && "+-".indexOf(key.charAt(2)) < 0)
					return null;
				// "sp" alone gives 0, "sp-3" the expression "-3" and "sp+3" the expression "3".
				v = key.length() == 2 ? Integer.valueOf(0) : evaluate(offset(text.substring(2)), values);
				break;
			// Besides index operands and fixed numbers, patterns are registers or indirections
			// compared literally in lower case, so "($FF00+c)" needs the key "($ff00+c)".
			default:
				if (pattern.endsWith("+D)")) {
					String index = pattern.substring(0, 3);
					// A memory operand ends with ")", so after "(ix" there is always a fourth
					// character.
					if (!memory[i + 1] || !key.startsWith(index) || "+-)".indexOf(key.charAt(3)) < 0)
						return null;
					// "(ix)" gives 0 and "(ix-3)" the expression "-3"; the byte cast folds 200 to
					// -56.
					Integer d = key.length() == 4 ? Integer.valueOf(0) : evaluate(offset(text.substring(1, text.length() - 1).trim().substring(2)), values);
					if (d == null)
						unknown |= Z80Instruction.UNKNOWN_DISPLACEMENT;
					else
						displacement = (byte) d.intValue();
					continue;
				} else if (pattern.charAt(0) == '$' || Character.isDigit(pattern.charAt(0))) {
					if (!value)
						return null;
					v = evaluate(text, values);
					if (v == null || v != Integer.parseInt(pattern.replace("$", ""), pattern.charAt(0) == '$' ? 16 : 10))
						return null;
					continue;
				} else if (!pattern.toLowerCase().equals(key))
					return null;
				continue;
			}
			// An unknown identifier still matches, giving the full size with those bytes unknown.
			// Known values are masked: -1 gives $FF for a byte, $FFFF for a word; a signed byte
			// folds 200 to -56.
			if (v == null)
				unknown |= Z80Instruction.UNKNOWN_ARG;
			else
				arg = operation.argType == Z80Instruction.WORD ? v & 0xFFFF
						: operation.argType == Z80Instruction.BYTE ? v & 0xFF : operation.argType == Z80Instruction.SIGNED ? (byte) v.intValue() : v;
		}
		return operation.create(arg, displacement, unknown);
	}

	/** The expression of an index offset such as "+5" or "-label". */
	private static String offset(String text) {
		text = text.trim();
		return text.startsWith("+") ? text.substring(1) : text;
	}

	/** Returns the value of the expression, or null if it names an unknown identifier. */
	private Integer evaluate(String expression, Map<String, Integer> values) {
		// containsKey, since an unknown identifier is cached as null.
		if (values.containsKey(expression))
			return values.get(expression);
		Integer value;
		try {
			// Only an unknown identifier is caught; any other failure ends the whole line.
			value = evaluator.evaluate(expression.trim());
		} catch (UnknownIdentifierException e) {
			value = null;
		}
		values.put(expression, value);
		return value;
	}

	/** Whether the operand is enclosed in parentheses as a whole. */
	private static boolean isMemory(String text) {
		// The parentheses must enclose everything: "(1)+(2)" starts and ends with them, but the
		// first closes at depth 0, so it is a value.
		if (text.isEmpty() || text.charAt(0) != '(' || text.charAt(text.length() - 1) != ')')
			return false;
		int level = 0;
		for (int i = 0; i < text.length() - 1; i++) {
			char c = text.charAt(i);
			if (c == '(')
				level++;
			else if (c == ')' && --level == 0)
				return false;
		}
		return true;
	}

	/**
	 * A ';' between double quotes belongs to a string, not a comment.
	 */
	private static String stripComment(String line) {
		boolean quoted = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '"')
				quoted = !quoted;
			else if (c == ';' && !quoted)
				return line.substring(0, i);
		}
		return line;
	}

	private static String stripLabels(String code) {
		String stripped;
		// A label needs one or two colons and then whitespace or the end; without a colon it stays
		// and is taken as the mnemonic.
		while (!(stripped = code.replaceFirst("^[A-Za-z_.@][\\w.@#]*::?(\\s+|$)", "")).equals(code))
			code = stripped;
		return code;
	}

	/** Splits the code into the mnemonic and the operands, at the commas outside parentheses and quotes. */
	private static List<String> split(String code) {
		List<String> parts = new ArrayList<String>();
		int space = 0;
		while (space < code.length() && code.charAt(space) > ' ')
			space++;
		parts.add(code.substring(0, space));
		String operands = code.substring(space).trim();
		if (operands.isEmpty())
			return parts;
		int level = 0, start = 0;
		// Commas inside parentheses, brackets, strings or a quoted character such as ',' don't
		// split.
		for (int i = 0; i < operands.length(); i++) {
			char c = operands.charAt(i);
			if (c == '(' || c == '[')
				level++;
			else if (c == ')' || c == ']')
				level--;
			else if (c == '"') {
				do
					i++;
				while (i < operands.length() && operands.charAt(i) != '"');
			} else if (c == '\'' && i + 2 < operands.length() && operands.charAt(i + 2) == '\'')
				i += 2;
			else if (c == ',' && level == 0) {
				parts.add(operands.substring(start, i).trim());
				start = i + 1;
			}
		}
		parts.add(operands.substring(start).trim());
		return parts;
	}
}
