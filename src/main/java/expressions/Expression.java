package expressions;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an expression that can be parsed once and then evaluated many times with different values.<br>
 * <br>
 * Operators grouped by precedence, highest first:<br>
 * <code>
 * unary operators, @, !<br>
 * :<br>
 * @@<br>
 * &lt;&lt; &gt;&gt;<br>
 * * / # % **<br>
 * + -<br>
 * &amp;<br>
 * ^<br>
 * |<br>
 * = == != &lt;&gt;<br>
 * &lt; &gt; &lt;= &gt;=<br>
 * &amp;&amp;<br>
 * || ^^<br>
 * </code>
 * <br>
 * <code>@@</code> is the only right associative operator.<br>
 * Memory reads are written in brackets; <code>?</code> and <code>!</code> prefixes select the width and byte order of the read.<br>
 * The constants <code>true</code> and <code>false</code> are predefined as 1 and 0 respectively and are evaluated accordingly.
 */
public class Expression {
    /** The maximum value an unsigned integer can have. */
    private static final long MAX_UINT = 0xFFFFFFFFL;
    
    /** The value for false. */
    private static final int FALSE = 0;
    
    /** The value for true. */
    private static final int TRUE = 1;
    
    /** The root of the expression's abstract syntax tree. */
    protected final ASTNode root;
    
    /**
     * Creates a new expression by parsing the specified char sequence that is
     * tokenized with the specified tokenizer.<br>
     * Numbers use radix 10 by default and no mask is applied.
     *
     * @param exp the expression
     * @param tokenizer the tokenizer
     * @throws ParseException if the expression could not be parsed
     */
    public Expression(CharSequence exp, Tokenizer tokenizer) throws ParseException {
        this(exp, tokenizer, 10, false);
    }
    
    /**
     * Creates a new expression by parsing the specified char sequence that is
     * tokenized with the specified tokenizer.
     *
     * @param exp the expression
     * @param tokenizer the tokenizer
     * @param defaultRadix the default radix to use
     * @param mask if an <code>and $ffff</code> mask should be added to variables
     * @throws ParseException if the expression could not be parsed
     */
    public Expression(CharSequence exp, Tokenizer tokenizer, int defaultRadix, boolean mask) throws ParseException {
        this(exp, tokenizer, defaultRadix, mask, false);
    }
    
    /**
     * Creates a new expression by parsing the specified char sequence that is
     * tokenized with the specified tokenizer.
     *
     * @param exp the expression
     * @param tokenizer the tokenizer
     * @param defaultRadix the default radix to use
     * @param mask if an <code>and $ffff</code> mask should be added to variables
     * @param maskAll if a variable that forms the whole expression should be masked as well
     * @throws ParseException if the expression could not be parsed
     */
    public Expression(CharSequence exp, Tokenizer tokenizer, int defaultRadix, boolean mask, boolean maskAll) throws ParseException {
        if (exp == null || exp.length() == 0)
            throw new IllegalArgumentException("expression must not be null or empty");
        if (tokenizer == null)
            throw new IllegalArgumentException("tokenizer must not be null");
        try {
            ASTNode tempRoot = parse(tokenizer.tokenize(exp, defaultRadix));
            // Masking is done once, at parse time. Expressions built with the protected
            // constructor or by combining other expressions are never masked.
            root = mask ? maskSymbols(tempRoot, maskAll) : tempRoot;
        } catch (ParseException e) {
            // Rewraps the parse error so that the message refers to the full expression text.
            throw new ParseException(e, exp);
        }
        if (root == null)
            throw new ParseException("Syntax error in expression " + exp);
    }
    
    /**
     * Creates a new expression.
     *
     * @param root the root of the ast of this expression
     */
    protected Expression(ASTNode root) {
        this.root = root;
    }
    
    /**
     * Wraps this expression in a read operator.
     *
     * @return the new expression
     */
    public Expression wrapInRead() {
        // This reads a single byte at this expression's value, without the $ffff address mask that
        // bracketed reads get.
        return new Expression(new UnaryOperatorNode(UnaryOperator.READ_BYTE, root));
    }
    
    /**
     * Combines two and-connected expressions into one expression.
     *
     * @param exp1 an operand
     * @param exp2 an operand
     * @return the expression combining the two operands
     */
    public static Expression andExpressions(Expression exp1, Expression exp2) {
        // A null operand is treated as missing, so the other expression is returned unchanged. Two
        // nulls give null.
        if (exp1 == null) return exp2;
        if (exp2 == null) return exp1;
        return new Expression(new BinaryOperatorNode(BinaryOperator.LOGICAL_AND, exp1.root, exp2.root));
    }
    
    /**
     * Creates the abstract syntax tree for this expression.
     *
     * @param infix the infix
     * @return the ast
     * @throws ParseException if there is a syntax error
     */
    private static ASTNode parse(Token[] infix) throws ParseException {
        Deque<Boolean> isCallStack = new ArrayDeque<Boolean>();
        Deque<Token> operatorStack = new ArrayDeque<Token>();
        Deque<ASTNode> nodeStack = new ArrayDeque<ASTNode>();
        // While there are tokens to be read:
        boolean needsOperand = true;
        boolean isIdentifier = false;
        for (Token currentToken : infix) {
            // Read a token.
            // If the token is an unary operator make it unary.
            if (needsOperand && isUnaryOperator(currentToken) && isBinaryOperator(currentToken)) {
                currentToken = new UnaryOperatorToken(currentToken);
            }

            // If the token is a number or an identifier, then push it to the output queue.
            if (currentToken.isNumber() || currentToken.isIdentifier()) {
                nodeStack.push(createNode(currentToken, nodeStack));
                needsOperand = false;

            } else if (currentToken.isOperator()) {

                // If the token is an operator, o1, then:
                if ((!needsOperand || !isUnaryOperator(currentToken)) && !(currentToken instanceof UnaryOperatorToken)) {
                    // While there is an operator token, o2, at the top of the operator stack,
                    while (!operatorStack.isEmpty() && operatorStack.peek().isOperator()) {
                        // and either 
                        // o1 is left associative and its precedence is less than or equal to that of o2, or 
                        // o1 is right associative and its precedence is less than that of o2,
                        if ((isLeftAssociative(currentToken)
                                && getPrecedence(currentToken) <= getPrecedence(operatorStack.peek())) || (
                            isRightAssociative(currentToken)
                                && getPrecedence(currentToken) < getPrecedence(operatorStack.peek()))) {
                            // pop o2 off the operator stack, onto the output queue
                            nodeStack.push(createNode(operatorStack.pop(), nodeStack));
                        } else {
                            break;
                        }
                    }
                }
                // and push o1 onto the operator stack.
                operatorStack.push(currentToken);
                needsOperand = true;

            } else if (isOpeningParenthesis(currentToken)) {
                // If the token is a left parenthesis, then push it onto the stack.
                // A parenthesis directly after an identifier starts a function call; remember that
                // the call has to be finished when the matching right parenthesis is found.
                if (isIdentifier && !nodeStack.isEmpty() && (nodeStack.peek() instanceof Leaf)) {
                    nodeStack.push(new CallNode(nodeStack.pop()));
                    isCallStack.push(true);
                } else {
                    isCallStack.push(false);
                }
                operatorStack.push(currentToken);
                needsOperand = true;

            } else if (isClosingParenthesis(currentToken)) {
                // If the token is a right parenthesis:
                // Until the token at the top of the stack is a left parenthesis, pop operators off the stack onto the output queue.
                while (!operatorStack.isEmpty() && !isOpeningParenthesis(operatorStack.peek())) {
                    nodeStack.push(createNode(operatorStack.pop(), nodeStack));
                }
                // Pop the left parenthesis from the stack, but not onto the output queue.
                if (operatorStack.isEmpty()) {
                    throw new ParseException("Mismatched parenthesis encountered.");
                }
                operatorStack.pop();
                // If the parenthesis is a function call:
                if (isCallStack.pop()) {
                    // Fill in all the arguments form the top of the stack until an empty element for an outstanding call is hit.
                    Deque<ASTNode> args = new ArrayDeque<ASTNode>();
                    // The arguments are the nodes above the still-open CallNode, so this loop
                    // relies on getChildren() returning null until setChildren has been called.
                    // Popping them onto args with push puts them back in source order.
                    while (!isOpenCall(nodeStack)) {
                        args.push(nodeStack.pop());
                    }
                    CallNode call = (CallNode) nodeStack.peek();
                    call.setChildren(args);
                }
                needsOperand = false;

            } else if ("[".equals(currentToken.getToken())) {
                // push it onto the stack
                operatorStack.push(currentToken);
                needsOperand = true;

            } else if ("]".equals(currentToken.getToken())) {
                // A '^' on top of the stack marks an indirect access.
                boolean isIndirect = false;
                // In a memory read, '^' directly before ']' marks an indirect access and is
                // removed before the read is built. peek() returns null on an empty stack, so a
                // ']' with nothing open on the operator stack ends in a NullPointerException, not
                // a ParseException.
                if ("^".equals(operatorStack.peek().getToken())) {
                    operatorStack.pop();
                    isIndirect = true;
                }
                // Find the token in front of the matching '[' and create the node for the bank part of the access.
                int pos = infix.length - 1;
                while (pos >= 0 && infix[pos] != currentToken)
                    pos--;
                int stopAt = pos;
                int stack = 1;
                while (pos > 0 && stack > 0) {
                    String tds = infix[pos - 1].getToken();
                    if ("]".equals(tds))
                        stack++;
                    else if ("[".equals(tds))
                        stack--;
                    pos--;
                }
                while (pos < stopAt && infix[pos].isParenthesis())
                    pos++;
                ASTNode mem = null;
                if (pos < stopAt) {
                    // For "x:[...]", the token before ':' is used as the bank value as it stands.
                    // Any other preceding token is wrapped in BANK_OF, which evaluates as its
                    // value shifted right by 16.
                    if (pos + 1 < stopAt && ":".equals(infix[pos + 1].getToken())) {
                        mem = new Leaf(infix[pos]);
                    } else {
                        mem = new UnaryOperatorNode(UnaryOperator.BANK_OF, new Leaf(infix[pos]));
                    }
                }
                // collect the '?' and '!' prefixes that select the width of the read
                StringBuilder sbTimes = new StringBuilder();
                // The '?' and '!' prefixes are counted to set the read width. One prefix gives
                // width 2 (word) and two prefixes give width 4 (dword). The first prefix chooses
                // the byte order: '?' means big-endian and '!' means little-endian. This loop also
                // assumes the stack is not empty.
                while ("?!".indexOf(operatorStack.peek().getToken()) >= 0) {
                    sbTimes.append(operatorStack.pop().getToken());
                }
                String bankMapTimes = sbTimes.toString();
                if (operatorStack.isEmpty()) {
                    throw new ParseException("Mismatched memory access encountered.");
                }
                // Pops the operators inside the brackets so the address becomes one node. Stopping
                // at '^' lets the check below report an unexpected '^' as an illegal token.
                while (!operatorStack.isEmpty() && !"[".equals(operatorStack.peek().getToken()) && !"^".equals(operatorStack.peek().getToken())) {
                    nodeStack.push(createNode(operatorStack.pop(), nodeStack));
                }
                if (!"[".equals(operatorStack.peek().getToken())) {
                    throw new ParseException("Illegal token '" + operatorStack.peek().getToken() + "' encountered in memory access.");
                }
                // pop the '['
                operatorStack.pop();
                // The address is always masked with $ffff. Its bank part, when present, is
                // combined with MAP_BANK.
                BinaryOperatorNode and = new BinaryOperatorNode(BinaryOperator.BINARY_AND,
                    nodeStack.pop(), new Leaf(new Token(0, "$ffff", 16))
                );
                BinaryOperatorNode map = mem != null ? new BinaryOperatorNode(BinaryOperator.MAP_BANK, mem, and) : and;
                // No prefix gives a single-byte read (width 1). Otherwise the width is twice the
                // number of prefixes, so "??" gives 4.
                int mapWidth = bankMapTimes.isEmpty() ? 1 : bankMapTimes.length()*2;
                boolean preferBe = bankMapTimes.isEmpty() ? false : bankMapTimes.charAt(0) != '!';
                if (mapWidth == 1) {
                    if (isIndirect) {
                        nodeStack.push(
                            new BinaryOperatorNode(BinaryOperator.READ_LOCATION,
                                new Leaf(new Token(2, "^")),
                                map
                            )
                        );
                        
                    } else {
                        nodeStack.push(new UnaryOperatorNode(UnaryOperator.READ_BYTE, map));
                    }
                } else {
                    nodeStack.push(new BinaryOperatorNode(BinaryOperator.READ_LOCATION,
                        new Leaf(new Token(2, (mapWidth == 4 ? (preferBe ? "bedword" : "dword") : (preferBe ? "beword" : "word")) + (isIndirect ? ".^" : ""))),
                        map
                    ));
                        
                }
                needsOperand = false;

            }
            isIdentifier = currentToken.isIdentifier();
        }

        // When there are no more tokens to read:
        // While there are still operator tokens in the stack:
        while (!operatorStack.isEmpty()) {
            if (isParenthesis(operatorStack.peek())) {
                throw new ParseException("Mismatched parenthesis encountered.");
            } else if (isBracket(operatorStack.peek())) {
                throw new ParseException("Mismatched bracket encountered.");
            } else if (operatorStack.peek().isOperator()) {
                nodeStack.push(createNode(operatorStack.pop(), nodeStack));
            } else {
                throw new ParseException("Unhandled token encountered: " + operatorStack.peek());
            }
        }
        if (nodeStack.isEmpty()) {
            return null;
        }
        ASTNode root = nodeStack.pop();
        // More than one node left means operands were not joined by operators, for example "1 2".
        // Like an empty result, this returns null, and the constructor turns that into a syntax
        // error.
        if (!nodeStack.isEmpty()) {
            return null;
        }
        return root;
    }
    
    /**
     * Collects all variable names that appear in this expression.
     *
     * @return the variable names
     */
    public Set<String> getVariableNames() {
        Set<String> varNames = new HashSet<String>();
        collectVariableNames(root, varNames);
        return varNames;
    }
    
    /**
     * Collects all variable names of in the specified node.<br>
     * Numbers and the constants <code>true</code> and <code>false</code> are ignored. Everything else is treated as a variable.
     *
     * @param node the node
     * @param varNames the set to put the variable names into
     */
    private static void collectVariableNames(ASTNode node, Set<String> varNames) {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        if (node instanceof Leaf) {
            Token token = ((Leaf) node).getToken();
            if (token.isNumber()) {
                return;
            }
            if ("true".equals(token.getToken()) || "false".equals(token.getToken())) {
                return;
            }
            varNames.add(token.getToken());
            return;
        }
        for (ASTNode child : node.getChildren()) collectVariableNames(child, varNames);
    }
    
    /**
     * Collects all expressions that are values that are read from memory.
     *
     * @param names the values of all labels
     * @return the expressions
     * @throws UnknownVariableException if a variable is not defined
     */
    public Set<Expression> getReadLocations(VariableProvider names) throws UnknownVariableException {
        Set<Expression> reads = new HashSet<Expression>();
        collectReadLocations(root, names, reads);
        return reads;
    }
    
    /**
     * Collects all expressions that are values that are read from memory into the specified collection.
     *
     * @param node the node to search
     * @param names the values of all labels
     * @param reads the collection that receives the expressions
     * @throws UnknownVariableException if a variable is not defined
     */
    private static void collectReadLocations(ASTNode node, VariableProvider names, Set<Expression> reads) throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        if (node instanceof Leaf) {
            return;
        }
        if (node instanceof UnaryOperatorNode) {
            if (((UnaryOperatorNode) node).getOperator() == UnaryOperator.READ_BYTE) {
                // Only single-byte reads are collected. Reads that are parsed as READ_LOCATION,
                // such as word reads and indirect reads, are not included.
                reads.add(new Expression(node.getChildren()[0]));
            }
            for (ASTNode child : node.getChildren()) collectReadLocations(child, names, reads);
            return;
        }
        for (ASTNode child : node.getChildren()) collectReadLocations(child, names, reads);
    }

    /**
     * Returns the value of this expression
     *
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the result of the expression or the error message on error
     */
    public String getValueString(VariableProvider names, FunctionProvider functions) {
        int exampleValue;
        try {
            // This evaluates unsigned and then truncates to int, so the hex output shows the low
            // 32 bits. For example, -1 is shown as $FFFFFFFF.
            exampleValue = (int) getValue(names, functions, false);
            // The boolean formatting only looks at the root node. A boolean operator nested below
            // a non-boolean root is still printed in hex.
            if (!isBoolean(functions)) {
                return String.format("$%X", exampleValue);
            }
        } catch (Exception e) {
            return e.getMessage();
        }
        return exampleValue == 0 ? "false" : "true";
    }
    
    /**
     * Returns the value of this expression
     *
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the result of the expression
     * @throws UnknownVariableException if a variable is not defined
     */
    public int getValue(VariableProvider names, FunctionProvider functions) throws UnknownVariableException {
        return (int) getValue(names, functions,  true);
    }
    
    /**
     * Returns the value of this expression
     *
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @param signed true if the results should be evaluated as signed numbers
     * @return the result of the expression
     * @throws UnknownVariableException if a variable is not defined
     */
    public long getValue(VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        return getValue(root, names, functions, signed);
    }

    /**
     * Returns the value of this expression as a boolean value
     *
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the boolean result of the expression
     * @throws UnknownVariableException if a variable is not defined
     */
    public boolean isTrue(VariableProvider names, FunctionProvider functions) throws UnknownVariableException {
        return isTrue(names, functions, true);
    }

    /**
     * Returns the value of this expression as a boolean value
     *
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @param signed true if the results should be evaluated as signed numbers
     * @return the boolean result of the expression
     * @throws UnknownVariableException if a variable is not defined
     */
    public boolean isTrue(VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        if (getValue(names, functions, signed) != ((long)0)) return true;
        else return false;
    }
    
    /**
     * Recursively evaluates the expression tree.
     *
     * @param node the node to evaluate
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the result of the expression
     * @throws UnknownVariableException if a variable is not defined
     */
    private static long getValue(ASTNode node, VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        if (node instanceof Leaf) return evaluate((Leaf) node, names, signed);
        if (node instanceof BinaryOperatorNode) return evaluate((BinaryOperatorNode) node, names, functions, signed);
        if (node instanceof UnaryOperatorNode) return evaluate((UnaryOperatorNode) node, names, functions, signed);
        if (node instanceof CallNode) return evaluate((CallNode) node, names, functions, signed);
        throw new IllegalArgumentException("Unknown node type");
    }
    
    /**
     * Evaluates a leaf.
     *
     * @param leaf the leaf
     * @param names the values of all labels
     * @return the value of the leaf
     * @throws UnknownVariableException if a variable is not defined
     */
    private static long evaluate(Leaf leaf, VariableProvider names, boolean signed) throws UnknownVariableException {
        Token token = leaf.getToken();
        if (token.isNumber()) return token.getValue();
        if ("true".equals(token.getToken()))
            return TRUE;
        if ("false".equals(token.getToken()))
            return FALSE;
        if (names == null)
            throw new UnknownVariableException(token.getToken());
        return names.getValue(token.getToken(), signed);
    }
    
    /**
     * Evaluates a binary operator node.
     *
     * @param node the node
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the value of the node
     * @throws UnknownVariableException if a variable is not defined
     */
    private static long evaluate(BinaryOperatorNode node, VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        // This evaluates binary operator chains iteratively and only recurses into non-binary
        // children. prev records the node that was completed last, which tells whether a node's
        // left child, right child or neither has been evaluated.
        Deque<ASTNode> stack = new ArrayDeque<ASTNode>();
        long[] values = new long[10];
        int v = 0;
        ASTNode prev = null;
        stack.push(node);
        while (!stack.isEmpty()) {
            ASTNode tmp = stack.peek();
            if (tmp instanceof BinaryOperatorNode) {
                BinaryOperator operator = ((BinaryOperatorNode) tmp).getOperator();
                long right, left;
                if (operator == BinaryOperator.READ_LOCATION) {
                    if (v >= values.length) values = Arrays.copyOf(values, values.length + 10);
                    // READ_LOCATION is evaluated as a whole here instead of child by child. The
                    // left child's string form names the read type and the right child gives the
                    // address.
                    values[v++] = names.readLocation(tmp.getChildren()[0].toString(), (int) getValue(tmp.getChildren()[1], names, functions, signed), signed);
                    prev = tmp;
                    stack.pop();
                    continue;
                }
                // prev being null means this node is being visited for the first time, so its left
                // child is evaluated first.
                if (prev == null && tmp instanceof BinaryOperatorNode) {
                    stack.push(tmp.getChildren()[0]);
                    continue;
                }
                if (tmp instanceof BinaryOperatorNode && prev == tmp.getChildren()[0]) {
                    // This gives short-circuit evaluation. When '&&' has a zero left operand or
                    // '||' has a non-zero one, the right side is never evaluated. The left value
                    // is normalised to TRUE/FALSE and stands as the node's result.
                    if (operator == BinaryOperator.LOGICAL_AND && values[v - 1] == 0 ||
                        operator == BinaryOperator.LOGICAL_OR && values[v - 1] != 0
                    ) {
                        stack.pop();
                        prev = tmp;
                        values[v - 1] = values[v - 1] != 0 ? TRUE : FALSE;
                        continue;
                    } else {
                        stack.push(tmp.getChildren()[1]);
                        prev = null;
                        continue;
                    }
                }
                // In signed mode both operands are truncated to 32-bit ints first. In unsigned
                // mode they are masked to 32 bits, so a value of -1 becomes 4294967295.
                if (signed) {
                    right = (int) values[--v];
                    left = (int) values[--v];
                } else {
                    right = values[--v] & MAX_UINT;
                    left = values[--v] & MAX_UINT;
                }
                long opResult;
                switch (operator) {
                    case LOGICAL_AND:
                        opResult = left == 0 || right == 0 ? FALSE : TRUE;
                        break;
                    case LOGICAL_OR:
                        opResult = left == 0 && right == 0 ? FALSE : TRUE;
                        break;
                    case LOGICAL_XOR:
                        opResult = (left != 0) ^ (right != 0) ? TRUE : FALSE;
                        break;
                    default:
                        switch (operator) {
                            case PRODUCT:
                                opResult = (long) left * (long) right;
                                break;
                            case HIGH_PRODUCT:
                                // HIGH_PRODUCT keeps the upper 32 bits of the 64-bit product. For
                                // example, $10000 * $10000 = $100000000, which gives 1.
                                opResult = ((long) left * (long) right) >>> 32;
                                break;
                            case DIVISION:
                                // Division by zero gives 0 instead of throwing, and modulo by zero
                                // gives the left operand.
                                opResult = right != 0 ? left / right : FALSE;
                                break;
                            case MODULUS1:
                            case MODULUS2:
                                opResult = right != 0 ? left % right : left;
                                break;
                            case ADDITION:
                                opResult = left + right;
                                break;
                            case SUBTRACTION:
                                opResult = left - right;
                                break;
                            case SHIFT_LEFT:
                                // Shift counts outside 0..31 give 0 for a left shift. For a right
                                // shift they give 0, or -1 when a signed left value is negative.
                                opResult = right >= 0 && right < 32 ? left << (right >= 0 && right < 32 ? right : 32) : 0;
                                break;
                            case SHIFT_RIGHT:
                                opResult = right >= 0 && right < 32 ? left >> right : signed && left < 0 ? 0xffffffff : 0;
                                break;
                            case LESS_THAN:
                                opResult = left < right ? TRUE : FALSE;
                                break;
                            case GREATER_THAN:
                                opResult = left > right ? TRUE : FALSE;
                                break;
                            case LESS_OR_EQUAL:
                                opResult = left <= right ? TRUE : FALSE;
                                break;
                            case GREATER_OR_EQUAL:
                                opResult = left >= right ? TRUE : FALSE;
                                break;
                            case EQUALS1:
                            case EQUALS2:
                                opResult = left == right ? TRUE : FALSE;
                                break;
                            case NOT_EQUALS:
                            case NOT_EQUALS2:
                                opResult = left != right ? TRUE : FALSE;
                                break;
                            case BINARY_AND:
                                opResult = left & right;
                                break;
                            case BINARY_XOR1:
                            case BINARY_XOR2:
                                opResult = left ^ right;
                                break;
                            case BINARY_OR:
                                opResult = left | right;
                                break;
                            case MAP_BANK:
                                // The operands are swapped: the address (right) is passed first
                                // and the bank (left) second.
                                opResult = names.mapBank((int) right, (int) left);
                                break;
                            default:
                                throw new IllegalArgumentException(
                                    "Unknown binary operator: " + operator
                                );
                        }
                }
                if (v >= values.length) values = Arrays.copyOf(values, values.length + 10);
                values[v++] = opResult;
                prev = tmp;
                stack.pop();
                continue;

            } else {
                if (v >= values.length) values = Arrays.copyOf(values, values.length + 10);
                values[v++] = getValue(tmp, names, functions, signed);
                prev = tmp;
                stack.pop();
            }
        }
        // Exactly one value remains on the value stack, and that is the result of the whole node.
        return values[v - 1];
    }
    
    /**
     * Evaluates an unary operator node.
     *
     * @param node the node
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the value of the node
     * @throws UnknownVariableException if a variable is not defined
     */
    private static long evaluate(UnaryOperatorNode node, VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        UnaryOperator operator = node.getOperator();
        switch(operator) {
            case NOT:
                return getValue(node.getChildren()[0], names, functions, signed) == 0 ? TRUE : FALSE;
            case READ_BYTE:
                return names.readValue((int) getValue(node.getChildren()[0], names, functions, signed), signed, false);
            case BANK_AT:
                return names.getBankAt((int) getValue(node.getChildren()[0], names, functions, signed));
            case BANK_OF:
                return getValue(node.getChildren()[0], names, functions, signed) >> 16;
            case NUMBER_PREFIX:
            case PLUS:
                return getValue(node.getChildren()[0], names, functions, signed);
            case MINUS:
                return -getValue(node.getChildren()[0], names, functions, signed);
            case COMPLEMENT:
                return ~getValue(node.getChildren()[0], names, functions, signed);
            case LOW_BYTE:
                return getValue(node.getChildren()[0], names, functions, signed) & 0xff;
            case HIGH_BYTE:
                return (getValue(node.getChildren()[0], names, functions, signed) >> 8) & 0xff;
            default:
                throw new IllegalArgumentException(
                    "Unknown unary operator: " + operator
                );
        }
    }

    /**
     * Evaluates an function call node.
     *
     * @param node the node
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the value of the node
     * @throws UnknownVariableException if a variable is not defined
     */
    private static long evaluate(CallNode node, VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        ASTNode possibleArgs[] = node.getChildren();
        int args[] = new int[possibleArgs.length];
        for (int i = 0; i < args.length; i++) {
            args[i] = (int) getValue(possibleArgs[i], names, functions, signed);
        }
        return functions.call(node.getName(), args);
    }

    /**
     * Predicts if this expression can return a boolean.
     *
     * @param functions a FunctionProvider for functions used in the expression
     * @return <code>true</code> if the expression can return a boolean
     */
    private boolean isBoolean(FunctionProvider functions) {
        if (root instanceof Leaf) {
            Token token = ((Leaf) root).getToken();
            if ("true".equals(token.getToken()) || "false".equals(token.getToken())) return true;
            return false;
        } else if (root instanceof BinaryOperatorNode) {
            return ((BinaryOperatorNode) root).getOperator().isBoolean();
        } else if (root instanceof UnaryOperatorNode) {
            if (((UnaryOperatorNode) root).getOperator() == UnaryOperator.NOT) return true;
            return false;
        } else if (root instanceof CallNode) {
            return functions.isBoolean(((CallNode) root).getName());
        }
        throw new IllegalArgumentException(
            "Unknown node type"
        );
    }

    /**
     * Predicts if this whole expression is constant and independent of the addresses of labels or other variables.<br>
     *
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return <code>true</code> if the expression is pure
     * @throws UnknownVariableException if a variable is not defined
     */
    public boolean isConstant(VariableProvider names, FunctionProvider functions) throws UnknownVariableException {
        return isConstant(root, names, functions);
    }

    /**
     * Predicts if the whole node and it's subnodes are constant and independent of the addresses of labels or other variables.
     *
     * @param node the node to analyze
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return <code>true</code> if the specified node is or leads to something that is pure
     * @throws UnknownVariableException if a variable is not defined
     */
    private static boolean isConstant(ASTNode node, VariableProvider names, FunctionProvider functions) throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        if (node instanceof Leaf) {
            Token token = ((Leaf) node).getToken();
            if (token.isNumber() || "true".equals(token.getToken()) || "false".equals(token.getToken())) return true;
            return names.isConstant(token.getToken());
        } else if (node instanceof BinaryOperatorNode) {
            BinaryOperator operator = ((BinaryOperatorNode) node).getOperator();
            // A read never counts as constant. Otherwise the left operand has to be constant
            // first, and for some operators its value alone is enough.
            if (operator == BinaryOperator.READ_LOCATION ||
                !isConstant(node.getChildren()[0], names, functions)
            ) return false;
            // A constant left operand alone can decide the result of some operators.
            else if (operator == BinaryOperator.LOGICAL_OR) {
                if (getValue(node.getChildren()[0], names, functions, true) != 0) return true;
            }
            else if (operator == BinaryOperator.LOGICAL_AND) {
                if (getValue(node.getChildren()[0], names, functions, true) == 0) return true;
            }
            else if ((operator == BinaryOperator.SHIFT_LEFT || operator == BinaryOperator.SHIFT_RIGHT || "*/#%&".indexOf(operator.toString().charAt(0)) >= 0) &&
                getValue(node.getChildren()[0], names, functions, true) == 0
            ) return true;
            return isConstant(node.getChildren()[1], names, functions);
        } else if (node instanceof UnaryOperatorNode) {
            UnaryOperatorNode uNode = (UnaryOperatorNode) node;
            // BANK_AT is never constant. A byte read is constant only when the address is constant
            // and the provider reports that address as a constant read.
            return uNode.getOperator() != UnaryOperator.BANK_AT &&
                isConstant(uNode.getChildren()[0], names, functions) && (
                    uNode.getOperator() != UnaryOperator.READ_BYTE ||
                    names.isConstantRead((int) getValue(uNode.getChildren()[0], names, functions, true))
                );
        } else if (node instanceof CallNode) {
            for (ASTNode possibleArg : node.getChildren()) {
                if (!isConstant(possibleArg, names, functions)) return false;
            }
            return functions.isConstant(((CallNode)node).getName());
        }
        throw new IllegalArgumentException(
            "Unknown node type"
        );
    }

    /**
     * Analyzes the ast tree and adds an <code>and $ffff</code> mask to symbols.
     *
     * @param node the node of the abstract syntax tree that should have the masks applied
     * @param maskAll if a symbol that forms the whole expression should be masked as well
     * @return the new node
     */
    protected static ASTNode maskSymbols(ASTNode node, boolean maskAll) {
        return maskSymbols(node, null, maskAll);
    }

    /**
     * Analyzes the ast tree and adds an <code>and $ffff</code> mask to symbols.
     * Symbols inside memory reads and bank-of operators are left unchanged.
     *
     * @param node the node of the abstract syntax tree that should have the masks applied
     * @param parent the parent element or <code>null</code> for the root element.
     * @param maskAll if a symbol that forms the whole expression should be masked as well
     * @return the new node
     */
    protected static ASTNode maskSymbols(ASTNode node, ASTNode parent, boolean maskAll) {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        if (node instanceof Leaf) {
            Leaf leaf = (Leaf)node;
            Token token = leaf.getToken();
            if (!token.isIdentifier() || "true".equals(token.getToken()) || "false".equals(token.getToken())) return node;
            // When maskAll is false, a symbol that forms the whole expression (no parent) stays
            // unmasked.
            if (!maskAll && parent == null) return node;
            return new BinaryOperatorNode(BinaryOperator.BINARY_AND,
                leaf,
                new Leaf(new Token(0, "$ffff", 16))
            );
        } else if (node instanceof BinaryOperatorNode) {
            // The insides of memory reads and BANK_OF are not masked, since the bank part and the
            // address are handled on their own terms.
            if (((BinaryOperatorNode) node).getOperator() == BinaryOperator.READ_LOCATION) return node;
            // The children arrays are modified in place, so the node passed in is changed as well
            // as returned.
            node.getChildren()[0] = maskSymbols(node.getChildren()[0], node, maskAll);
            node.getChildren()[1] = maskSymbols(node.getChildren()[1], node, maskAll);
            return node;
        } else if (node instanceof UnaryOperatorNode) {
            if (((UnaryOperatorNode) node).getOperator() == UnaryOperator.READ_BYTE || ((UnaryOperatorNode) node).getOperator() == UnaryOperator.BANK_OF) return node;
            node.getChildren()[0] = maskSymbols(node.getChildren()[0], node, maskAll);
            return node;
        } else if (node instanceof CallNode) {
            for (int i = 0; i < node.getChildren().length; i++) {
                node.getChildren()[i] = maskSymbols(node.getChildren()[i], node, maskAll);
            }
            return node;
        }
        throw new IllegalArgumentException(
            "Unknown node type"
        );
    }

    /**
     * Optimizes this expression by precalculating all parts that are constant and independent from the values of any labels or other variables.
     *
     * @param symbols the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the new expression
     * @throws UnknownVariableException if a variable is not defined
     */
    public Expression optimize(VariableProvider symbols, FunctionProvider functions) throws UnknownVariableException {
        return optimize(symbols, functions, true);
    }
    
    
    /**
     * Optimizes this expression by precalculating all parts that are constant and independent from the values of any labels or other variables.
     *
     * @param symbols the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @param signed true if the expression values should be evaluated as signed numbers
     * @return the new expression
     * @throws UnknownVariableException if a variable is not defined
     */
    public Expression optimize(VariableProvider symbols, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        return new Expression(optimize(root, symbols, functions, signed));
    }
    
    /**
     * Optimizes this expression by precalculating all parts that are constant and independent from the values of any labels or other variables.
     *
     * @param node the node of the abstract syntax tree that should be precalculated
     * @param names the values of all labels
     * @param functions a FunctionProvider for functions used in the expression
     * @return the new ast
     * @throws UnknownVariableException if a variable is not defined
     */
    protected static ASTNode optimize(ASTNode node, VariableProvider names, FunctionProvider functions, boolean signed) throws UnknownVariableException {
        if (node == null) throw new IllegalArgumentException("node must not be null.");
        // A constant subtree is replaced by a decimal number leaf holding its value.
        if (isConstant(node, names, functions)) {
            return new Leaf(new Token(0, Long.toString(getValue(node, names, functions, signed))));
        }
        if (node instanceof Leaf) {
            return node;
        } else if (node instanceof BinaryOperatorNode) {
            // The left child of READ_LOCATION is the read-type name and must keep its text, so it
            // is not optimized.
            if (((BinaryOperatorNode) node).getOperator() != BinaryOperator.READ_LOCATION) {
                node.getChildren()[0] = optimize(node.getChildren()[0], names, functions, signed);
            }
            node.getChildren()[1] = optimize(node.getChildren()[1], names, functions, signed);
            return node;
        } else if (node instanceof UnaryOperatorNode) {
            // Like maskSymbols, this rewrites the children in place, so the original expression
            // shares and sees the optimized nodes.
            node.getChildren()[0] = optimize(node.getChildren()[0], names, functions, signed);
            return node;
        } else if (node instanceof CallNode) {
            for (int i = 0; i < node.getChildren().length; i++) {
                node.getChildren()[i] = optimize(node.getChildren()[i], names, functions, signed);
            }
            return node;
        }
        throw new IllegalArgumentException(
            "Unknown node type"
        );
    }

    /**
     * Returns true if the token is a (.
     *
     * @param token the token
     * @return true if the token is a (
     */
    private static boolean isOpeningParenthesis(Token token) {
        return "(".equals(token.getToken());
    }

    /**
     * Returns true if the token is a ).
     *
     * @param token the token
     * @return true if the token is a )
     */
    private static boolean isClosingParenthesis(Token token) {
        return ")".equals(token.getToken());
    }

    /**
     * Returns true if the top of the stack is a call node whose arguments are not filled in yet.
     *
     * @param stack the output stack
     * @return true if the top of the stack is an unfinished call
     */
    private static boolean isOpenCall(Deque<ASTNode> stack) {
        return (!stack.isEmpty() && (stack.peek() instanceof CallNode) && ((CallNode)stack.peek()).getChildren() == null);
    }

    /**
     * Returns true if the token is a ( or ).
     *
     * @param token the token
     * @return true if the token is a ( or )
     */
    private static boolean isParenthesis(Token token) {
        return isOpeningParenthesis(token) || isClosingParenthesis(token);
    }

    /**
     * Returns true if the token is a [ or ].
     *
     * @param token the token
     * @return true if the token is a [ or ]
     */
    private static boolean isBracket(Token token) {
        return "[".equals(token.getToken()) || "]".equals(token.getToken());
    }

    /**
     * Returns true if the token is left associative, which is every token except <code>@@</code>.
     *
     * @param token the token
     * @return true if the token is left associative
     */
    private static boolean isLeftAssociative(Token token) {
        return !"@@".equals(token.getToken());
    }

    /**
     * Returns true if the token is right associative.
     *
     * @param token the token
     * @return true if the token is right associative
     */
    private static boolean isRightAssociative(Token token) {
        return !isLeftAssociative(token);
    }

    /**
     * Creates a new node.
     *
     * @param token the token that holds the children
     * @param nodeStack the stack of available nodes
     * @return the new node
     * @throws ParseException if an error occurs
     */
    private static ASTNode createNode(Token token, Deque<ASTNode> nodeStack) throws ParseException {
        if (token.isNumber() || token.isIdentifier()) {
            return new Leaf(token);
        } else if (token instanceof UnaryOperatorToken) {
            if (nodeStack.isEmpty()) {
                throw new ParseException("The " + token + " operator needs 1 operand.");
            }
            // Operators marked unary always take one operand. The plain-token branches below try
            // binary before unary, so for a token that is both, two operands are popped.
            return new UnaryOperatorNode(token.getToken(), nodeStack.pop());
        } else if (isBinaryOperator(token)) {
            if (nodeStack.isEmpty()) {
                throw new ParseException("The " + token + " operator needs 2 operands.");
            }
            ASTNode right = nodeStack.pop();
            if (nodeStack.isEmpty()) {
                throw new ParseException("The " + token + " operator needs 2 operands.");
            }
            ASTNode left = nodeStack.pop();
            return new BinaryOperatorNode(token.getToken(), left, right);
        } else if (isUnaryOperator(token)) {
            if (nodeStack.isEmpty()) {
                throw new ParseException("The " + token + " operator needs 1 operand.");
            }
            return new UnaryOperatorNode(token.getToken(), nodeStack.pop());
        } else {
            throw new ParseException("Illegal token encountered: " + token);
        }
    }

    /**
     * Returns true if the token can be a binary operator.
     *
     * @param token the token
     * @return true if the token can be a binary operator
     */
    private static boolean isBinaryOperator(Token token) {
        if ("&&".equals(token.getToken())) return true;
        // A token counts as binary if it is one of the operators that can be either form or if it
        // is not unary at all. Because this uses substring matching, "&&" and "<>" are both binary
        // and unary.
        return "&#+-~<>".contains(token.getToken()) || isUnaryOperator(token) == false;
    }

    /**
     * Returns true if the token is an unary operator.<br>
     * Returns false if the token is not an operator.
     *
     * @param token the token
     * @return true if the token is an unary operator
     */
    private static boolean isUnaryOperator(Token token) {
        // String.contains matches substrings, so "<>", "#+" or "&#" also count as unary here, and
        // so would an empty token. "&&" is tested first, so it counts as unary as well.
        if ("&&".equals(token.getToken())) return true;
        return "@!?&#+-~<>".contains(token.getToken());
    }

    /**
     * Returns the precedence of the token.
     *
     * @param token the token
     * @return the precedence
     * @throws IllegalArgumentException if the token is not a known operator
     */
    private static int getPrecedence(Token token) {
        // Unary-marked tokens and the prefix operators '@' and '!' bind tightest (13); '||' and
        // '^^' bind loosest (1). A token matching none of the listed strings throws, so every
        // operator the tokenizer yields must appear here.
        if (token instanceof UnaryOperatorToken || "@!".contains(token.getToken())) return 13;
        else if (":".equals(token.getToken())) return 12;
        else if ("@@".equals(token.getToken())) return 11;
        else if ("<<".equals(token.getToken()) || ">>".equals(token.getToken())) return 10;
        else if ("*/#%".contains(token.getToken()) || "**".equals(token.getToken())) return 9;
        else if ("+-".contains(token.getToken())) return 8;
        else if ("&".equals(token.getToken())) return 7;
        else if ("^".equals(token.getToken())) return 6;
        else if ("|".equals(token.getToken())) return 5;
        else if ("=".equals(token.getToken()) || "==".equals(token.getToken()) || "!=".equals(token.getToken()) || "<>".equals(token.getToken())) return 4;
        else if ("<>".contains(token.getToken()) || "<=".equals(token.getToken()) || ">=".equals(token.getToken())) return 3;
        else if ("&&".equals(token.getToken())) return 2;
        else if ("||".equals(token.getToken()) || "^^".equals(token.getToken())) return 1;
        else throw new IllegalArgumentException("Unknown operator: " + token);
    }

    @Override
    public String toString() {
        return root.toString();
    }
    
    /**
     * This class is only used internally to mark an operator token as an unary operator.
     *
     */
    private static class UnaryOperatorToken extends Token {
        /**
         * Creates a new unary operator token from replacing an existing token.
         *
         * @param token the existing token
         */
        public UnaryOperatorToken(Token token) {
            // Type 1 is used for unary tokens. The parser tells them apart by the instanceof check
            // on this class.
            super(1, token.getToken());
        }
    };
}
