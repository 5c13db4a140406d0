package expressions;

/**
 * The unary operators of expressions. <code>toString()</code> returns the symbol of an operator.<br>
 * <code>BANK_OF</code> is never parsed; the parser creates it for the bank part of memory reads.
 */
public enum UnaryOperator {
    NOT("!"),
    READ_BYTE("@"),
    BANK_AT("&"),
    BANK_OF(":"),
    NUMBER_PREFIX("#"),
    PLUS("+"),
    MINUS("-"),
    COMPLEMENT("~"),
    LOW_BYTE("<"),
    HIGH_BYTE(">");

    /** The symbol of the operator. */
    private final String symbol;

    private UnaryOperator(String symbol) {
        this.symbol = symbol;
    }

    /**
     * Returns the operator with the specified symbol.
     *
     * @param symbol the symbol
     * @return the operator or <code>null</code> if there is none with that symbol
     */
    public static UnaryOperator fromSymbol(String symbol) {
        for (UnaryOperator operator : values()) {
            // Skipping BANK_OF stops ':' from ever parsing as a unary operator; its node can be
            // built only from the enum constant.
            if (operator != BANK_OF && operator.symbol.equals(symbol)) return operator;
        }
        return null;
    }

    @Override
    public String toString() {
        return symbol;
    }
}
