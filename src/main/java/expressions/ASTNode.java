package expressions;

/**
 * A node of the abstract syntax tree of an expression.
 */
public abstract class ASTNode {
    /** The children of this node; the array is shared so that callers can replace children in place. */
    protected ASTNode[] children;

    /**
     * Creates a new node.
     *
     * @param children the children of the node or <code>null</code> if they are not known yet
     */
    protected ASTNode(ASTNode... children) {
        // The array is kept as passed. It is null for a CallNode until setChildren is called.
        this.children = children;
    }

    /**
     * Returns the children of this node.
     *
     * @return the children or <code>null</code> for a call whose arguments are not filled in yet
     */
    public ASTNode[] getChildren() {
        // This returns the array itself, so writing into it changes this node.
        return children;
    }
}
