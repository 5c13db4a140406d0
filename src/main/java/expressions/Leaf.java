package expressions;

/**
 * A leaf of the abstract syntax tree: a number or a name.
 */
public class Leaf extends ASTNode {
    /** The token of this leaf. */
    private final Token token;

    /**
     * Creates a new leaf.
     *
     * @param token the number or name
     */
    public Leaf(Token token) {
        // The implicit super() passes an empty varargs array, so a leaf has zero children, not
        // null.
        this.token = token;
    }

    public Token getToken() {
        return token;
    }

    @Override
    public String toString() {
        return token.toString();
    }
}
