package expressions;

import java.util.Deque;

/**
 * A function call. Its children are the arguments.
 */
public class CallNode extends ASTNode {
    /** The leaf holding the name of the function. */
    private final ASTNode name;

    /**
     * Creates a new call whose arguments are filled in later.
     *
     * @param name the leaf holding the name of the function
     */
    public CallNode(ASTNode name) {
        // The cast passes a null array instead of an empty varargs array, so getChildren returns
        // null until setChildren is called.
        super((ASTNode[]) null);
        this.name = name;
    }

    /**
     * Sets the arguments of this call.
     *
     * @param args the arguments in source order
     */
    public void setChildren(Deque<ASTNode> args) {
        // Arguments are copied in deque order, head first, and later changes to the deque do not
        // reach the node.
        children = args.toArray(new ASTNode[args.size()]);
    }

    /**
     * Returns the name of the called function.
     *
     * @return the name
     */
    public String getName() {
        return name.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(getName()).append('(');
        // Before setChildren is called, the call prints as "name()".
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                if (i > 0) sb.append(',');
                sb.append(children[i]);
            }
        }
        return sb.append(')').toString();
    }
}
