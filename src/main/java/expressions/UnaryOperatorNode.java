package expressions;

/**
 * A node of an unary operator. Its only child is the operand.
 */
public class UnaryOperatorNode extends ASTNode {
    /** The operator. */
    private final UnaryOperator operator;

    /**
     * Creates a new node.
     *
     * @param operator the operator
     * @param operand the operand
     */
    public UnaryOperatorNode(UnaryOperator operator, ASTNode operand) {
        // The operand is children[0]; toString depends on it.
        super(operand);
        this.operator = operator;
    }

    /**
     * Creates a new node for the operator with the specified symbol.
     *
     * @param symbol the symbol of the operator
     * @param operand the operand
     * @throws ParseException if there is no unary operator with that symbol
     */
    public UnaryOperatorNode(String symbol, ASTNode operand) throws ParseException {
        // lookup runs as an argument of this(...), so an unknown symbol throws before any field is
        // set.
        this(lookup(symbol), operand);
    }

    private static UnaryOperator lookup(String symbol) throws ParseException {
        UnaryOperator operator = UnaryOperator.fromSymbol(symbol);
        if (operator == null) throw new ParseException("Unknown unary operator: " + symbol);
        return operator;
    }

    public UnaryOperator getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        // No parentheses are added here. "-(a+b)" prints that way only because the binary child
        // adds its own.
        return operator.toString() + children[0];
    }
}
