package expressions;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits expressions into tokens described by regular expressions.<br>
 * Where an operand is expected the longest match is taken (numbers before operators before identifiers on equal length),
 * after an operand operators are tried first, so that <code>a%10</code> is a modulus and not a binary number.
 * Whitespace separates tokens and is dropped.
 */
public class Tokenizer {
    /** The patterns of numbers, operators, identifiers and parentheses, indexed by token type. */
    private final Pattern[] patterns;

    /**
     * Creates a new tokenizer.
     *
     * @param numberRegex the regular expression of numbers
     * @param operatorRegex the regular expression of operators
     * @param identifierRegex the regular expression of identifiers
     * @param parenRegex the regular expression of parentheses and brackets
     */
    public Tokenizer(String numberRegex, String operatorRegex, String identifierRegex, String parenRegex) {
        patterns = new Pattern[] {
            Pattern.compile(numberRegex), Pattern.compile(operatorRegex),
            Pattern.compile(identifierRegex), Pattern.compile(parenRegex)
        };
    }

    /**
     * Splits the expression into tokens.
     *
     * @param exp the expression
     * @param defaultRadix the radix of numbers without prefix
     * @return the tokens
     * @throws ParseException if the expression contains something that is no token
     */
    public Token[] tokenize(CharSequence exp, int defaultRadix) throws ParseException {
        List<Token> tokens = new ArrayList<Token>();
        // There is one matcher per pattern, each reused through region() for every token.
        Matcher[] matchers = new Matcher[patterns.length];
        for (int i = 0; i < patterns.length; i++) {
            matchers[i] = patterns[i].matcher(exp);
        }
        int length = exp.length();
        int pos = 0;
        // This flag decides precedence: after an operand '%' is tried as an operator first, while
        // before an operand the longest match decides and a number wins ties.
        boolean afterOperand = false;
        while (pos < length) {
            if (Character.isWhitespace(exp.charAt(pos))) {
                pos++;
                continue;
            }
            int type = -1;
            int end = pos;
            for (int i = 0; i < matchers.length; i++) {
                // After an operand the first match wins, in the order operator, identifier, parenthesis, number.
                int t = afterOperand ? (i + 1) % matchers.length : i;
                Matcher m = matchers[t];
                // region makes lookingAt start at pos. With the default anchoring bounds, '^'
                // matches there too.
                m.region(pos, length);
                // The strict > discards empty matches, so a pattern that matches nothing never
                // yields a token. Before an operand it also keeps the earlier type on a tie in
                // length.
                if (m.lookingAt() && m.end() > end) {
                    type = t;
                    end = m.end();
                    if (afterOperand) break;
                }
            }
            if (type < 0) {
                throw new ParseException("Illegal character '" + exp.charAt(pos) + "' encountered at position " + pos + ".");
            }
            // This applies only when a number starts with a digit, so "$"-prefixed numbers are
            // left as matched.
            if (type == Token.NUMBER && defaultRadix == 16 && Character.isDigit(exp.charAt(pos))) {
                // Hexadecimal digits may follow the leading decimal digit, as in 0C000.
                while (end < length && Character.digit(exp.charAt(end), 16) >= 0) end++;
            }
            Token token = new Token(type, exp.subSequence(pos, end).toString(), defaultRadix);
            if (type == Token.NUMBER) {
                try {
                    // The value is discarded. Parsing here only turns bad digits, such as "19" at
                    // radix 8, into a ParseException.
                    token.getValue();
                } catch (NumberFormatException e) {
                    throw new ParseException("Invalid number " + token + " for radix " + defaultRadix + ".");
                }
            }
            tokens.add(token);
            // ')' and ']' close an operand, so a '-' after them is tried as an operator first.
            afterOperand = type == Token.NUMBER || type == Token.IDENTIFIER
                || ")".equals(token.getToken()) || "]".equals(token.getToken());
            pos = end;
        }
        return tokens.toArray(new Token[tokens.size()]);
    }
}
