/*
 * Evaluates an expression by recursive descent over shared cursor state. evaluate removes all
 * whitespace and resets text and pos; sum handles + and -, product handles * and /, and factor
 * handles unary minus, parentheses, numbers and labels. Each level calls the next, so * and / bind
 * tighter than + and -.
 */
package assembler;

import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.UnknownIdentifierException;

import java.util.HashMap;
import java.util.Map;

/**
 * A small evaluator for the tests: numbers ($hex, %binary, decimal), known labels, + - * / and parentheses.
 */
public class TestEvaluator implements ExpressionEvaluator {

	/**
	 * Tests fill this map before evaluating; a name not in it makes factor throw
	 * UnknownIdentifierException.
	 */
	public final Map<String, Integer> labels = new HashMap<String, Integer>();
	private String text;
	private int pos;

	@Override
	public int evaluate(CharSequence expression) throws UnknownIdentifierException {
		text = expression.toString().replaceAll("\\s+", "");
		pos = 0;
		int value = sum();
		// Characters left over mean the grammar stopped early: for "1)2", factor reads 1, sum
		// stops at ')' with pos 1, and 1 != 3 throws.
		if (pos != text.length())
			throw new IllegalArgumentException("Bad expression: " + expression);
		return value;
	}

	private int sum() throws UnknownIdentifierException {
		int value = product();
		// Operators apply left to right, so "8-2-1" gives (8-2)-1 = 5.
		while (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
			value = text.charAt(pos++) == '+' ? value + product() : value - product();
		return value;
	}

	private int product() throws UnknownIdentifierException {
		int value = factor();
		while (pos < text.length() && (text.charAt(pos) == '*' || text.charAt(pos) == '/'))
			value = text.charAt(pos++) == '*' ? value * factor() : value / factor();
		return value;
	}

	private int factor() throws UnknownIdentifierException {
		// Past the end, c becomes a space, which matches neither branch and leaves the token scan
		// below empty.
		char c = pos < text.length() ? text.charAt(pos) : ' ';
		if (c == '-') {
			pos++;
			return -factor();
		} else if (c == '(') {
			pos++;
			int value = sum();
			// Steps over the closing parenthesis.
			pos++;
			return value;
		}
		int start = pos;
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "$%_.".indexOf(text.charAt(pos)) >= 0))
			pos++;
		String token = text.substring(start, pos);
		if (token.startsWith("$"))
			return Integer.parseInt(token.substring(1), 16);
		if (token.startsWith("%"))
			return Integer.parseInt(token.substring(1), 2);
		if (token.matches("\\d+"))
			return Integer.parseInt(token);
		Integer value = labels.get(token);
		if (value == null)
			throw new UnknownIdentifierException(token);
		return value;
	}
}
