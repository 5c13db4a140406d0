package expressions;

/**
 * A node of a binary operator. Its children are the left and the right operand.
 */
public class BinaryOperatorNode extends ASTNode {
    /** The operator. */
    private final BinaryOperator operator;

    /**
     * Creates a new node.
     *
     * @param operator the operator
     * @param left the left operand
     * @param right the right operand
     */
    public BinaryOperatorNode(BinaryOperator operator, ASTNode left, ASTNode right) {
        // children[0] is the left operand and children[1] the right; toString depends on this
        // order.
        super(left, right);
        this.operator = operator;
    }

    /**
     * Creates a new node for the operator with the specified symbol.
     *
     * @param symbol the symbol of the operator
     * @param left the left operand
     * @param right the right operand
     * @throws ParseException if there is no binary operator with that symbol
     */
    public BinaryOperatorNode(String symbol, ASTNode left, ASTNode right) throws ParseException {
        // lookup runs as an argument of this(...), since nothing may come before that call; an
        // unknown symbol throws before any field is set.
        this(lookup(symbol), left, right);
    }

    private static BinaryOperator lookup(String symbol) throws ParseException {
        BinaryOperator operator = BinaryOperator.fromSymbol(symbol);
        if (operator == null) throw new ParseException("Unknown binary operator: " + symbol);
        return operator;
    }

    public BinaryOperator getOperator() {
        return operator;
    }

    @Override
    public String toString() {
        // The outer parentheses show the grouping of the tree, for example "(a+(b*2))"; no spaces
        // are added.
        return "(" + children[0] + operator + children[1] + ")";
    }
}
