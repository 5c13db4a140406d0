package expressions;

/**
 * The binary operators of expressions. <code>toString()</code> returns the symbol of an operator.
 */
public enum BinaryOperator {
    ADDITION("+"),
    SUBTRACTION("-"),
    PRODUCT("*"),
    HIGH_PRODUCT("**"),
    DIVISION("/"),
    /**
     * Each symbol has its own constant even where names pair up. fromSymbol needs every symbol to
     * be unique, or the constant declared first wins.
     */
    MODULUS1("%"),
    MODULUS2("#"),
    SHIFT_LEFT("<<"),
    SHIFT_RIGHT(">>"),
    /**
     * Only the comparisons and the logical operators are marked boolean; BINARY_AND, BINARY_OR and
     * both XORs yield numbers.
     */
    LESS_THAN("<", true),
    GREATER_THAN(">", true),
    LESS_OR_EQUAL("<=", true),
    GREATER_OR_EQUAL(">=", true),
    EQUALS1("=", true),
    EQUALS2("==", true),
    NOT_EQUALS("!=", true),
    NOT_EQUALS2("<>", true),
    BINARY_AND("&"),
    BINARY_OR("|"),
    BINARY_XOR1("^"),
    BINARY_XOR2("~"),
    LOGICAL_AND("&&", true),
    LOGICAL_OR("||", true),
    LOGICAL_XOR("^^", true),
    /**
     * ':' is also the symbol of UnaryOperator.BANK_OF, which UnaryOperator.fromSymbol skips.
     */
    MAP_BANK(":"),
    READ_LOCATION("@@");

    /** The symbol of the operator. */
    private final String symbol;

    /** If the operator yields a boolean. */
    private final boolean isBoolean;

    private BinaryOperator(String symbol) {
        this(symbol, false);
    }

    private BinaryOperator(String symbol, boolean isBoolean) {
        this.symbol = symbol;
        this.isBoolean = isBoolean;
    }

    /**
     * Returns the operator with the specified symbol.
     *
     * @param symbol the symbol
     * @return the operator or <code>null</code> if there is none with that symbol
     */
    public static BinaryOperator fromSymbol(String symbol) {
        // A linear scan over the constants, which is enough for this few.
        for (BinaryOperator operator : values()) {
            if (operator.symbol.equals(symbol)) return operator;
        }
        return null;
    }

    /**
     * Returns true if the operator yields a boolean.
     *
     * @return true if the operator yields a boolean
     */
    public boolean isBoolean() {
        return isBoolean;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
