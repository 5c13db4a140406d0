package expressions;

/**
 * A token of an expression: a number, an operator, an identifier or a parenthesis.<br>
 * Numbers may carry a prefix that selects their radix: <code>$</code> for hexadecimal,
 * <code>%</code> for binary and <code>#</code> for decimal. Numbers without a prefix use the radix of the token.
 */
public class Token {
    /** The type of number tokens. */
    public static final int NUMBER = 0;

    /** The type of operator tokens. */
    public static final int OPERATOR = 1;

    /** The type of identifier tokens. */
    public static final int IDENTIFIER = 2;

    /** The type of parenthesis and bracket tokens. */
    public static final int PARENTHESIS = 3;

    /** The type of this token. */
    private final int type;

    /** The text of this token. */
    private final String token;

    /** The radix of a number without prefix. */
    private final int radix;

    /**
     * Creates a new token. Numbers use radix 10.
     *
     * @param type the type of the token
     * @param token the text of the token
     */
    public Token(int type, String token) {
        // Only number tokens use the radix.
        this(type, token, 10);
    }

    /**
     * Creates a new token.
     *
     * @param type the type of the token
     * @param token the text of the token
     * @param radix the radix of a number without prefix
     */
    public Token(int type, String token, int radix) {
        this.type = type;
        this.token = token;
        this.radix = radix;
    }

    /**
     * Returns the text of this token.
     *
     * @return the text
     */
    public String getToken() {
        return token;
    }

    public boolean isNumber() {
        return type == NUMBER;
    }

    public boolean isOperator() {
        return type == OPERATOR;
    }

    public boolean isIdentifier() {
        return type == IDENTIFIER;
    }

    public boolean isParenthesis() {
        return type == PARENTHESIS;
    }

    /**
     * Returns the value of a number token.
     *
     * @return the value
     * @throws NumberFormatException if the token is not a number
     */
    public long getValue() {
        // A prefix overrides the token's radix, so '#' forces decimal even when the radix is 16.
        // An empty token throws StringIndexOutOfBoundsException, not NumberFormatException.
        switch (token.charAt(0)) {
            case '$':
                // parseLong accepts a sign after the prefix, so "$-1" gives -1.
                return Long.parseLong(token.substring(1), 16);
            case '%':
                return Long.parseLong(token.substring(1), 2);
            case '#':
                return Long.parseLong(token.substring(1), 10);
            default:
                // For example, "0C000" with radix 16 gives 49152.
                return Long.parseLong(token, radix);
        }
    }

    @Override
    public String toString() {
        return token;
    }
}
