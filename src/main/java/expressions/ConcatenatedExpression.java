/*
 * Splits a text into child expressions and evaluates them as one string. The constructor scans the
 * text once. Text outside double quotes becomes ordinary expressions separated by commas, and
 * quoted text becomes literal pieces mixed with brace-enclosed format pieces. The other methods
 * delegate to the children in source order, either concatenating their strings or merging their
 * sets.
 */
package expressions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Represents an expression, containing several other expressions that
 * are concatenated.
 */

public class ConcatenatedExpression extends Expression {

  private final Collection<Expression> expressions;

  public ConcatenatedExpression (String expression, Tokenizer tokenizer) throws ParseException {
    super(null);
    expressions = new ArrayList<Expression>();
    int start = 0;
    int i = 0;
    // For "x={d:a}", b the scan yields the literal "x=", the format piece "d:a", an empty literal
    // before the closing quote, and the expression "b". The space after the comma is dropped by
    // the leading-whitespace branch.
    while (i < expression.length()) {
      if (expression.charAt(i) == '"') {
        if (i > start)
          expressions.add(new Expression(expression.substring(start, i), tokenizer));
        // A quote preceded by a backslash does not end the string.
        for (++i, start = i;
             i < expression.length() && (expression.charAt(i) != '"' || expression.charAt(i - 1) == '\\'); ++i) {
          if (expression.charAt(i) == '{' && i + 1 < expression.length()) {
            if (i > start)
              expressions.add(new StringExpression(expression.subSequence(start, i)));
            // Start moves past the brace, so for a doubled brace the second brace stays in the
            // next literal and prints as a single brace.
            start = i + 1;
            if (expression.charAt(i + 1) == '{') {
              // a doubled brace; together with the loop update both braces are skipped
              ++i;
              continue;
            }
            // The search for the closing brace also stops at a quote, so a format piece cannot
            // reach past the end of the string.
            while (i < expression.length() && expression.charAt(i) != '}' && expression.charAt(i) != '"')
              ++i;
            if (i >= expression.length() || expression.charAt(i) != '}')
              throw new ParseException("Closing brace is missing");
            expressions.add(new FormatStringExpression(expression.substring(start, i), tokenizer));
            start = i + 1;
          } else if (expression.charAt(i) == '"') {
            // This is an escaped quote. The text before the backslash is added and start stays on
            // the quote, so the backslash is dropped and the quote begins the next literal.
            expressions.add(new StringExpression(expression.substring(start, i - 1)));
            start = i;
          }
        }
        // Adds the last literal, which may be empty, then steps over the closing quote; an
        // unterminated string runs to the end of the text.
        expressions.add(new StringExpression(expression.substring(start, i)));
        start = i + 1;
        ++i;
      } else if (expression.charAt(i) == ',') {
        if (i > start)
          expressions.add(new Expression(expression.substring(start, i), tokenizer));
        start = ++i;
      } else if (i == start && expression.charAt(i) <= ' ') {
        ++i;
        start = i;
      } else {
        ++i;
      }
    }
    if (start < expression.length())
      expressions.add(new Expression(expression.substring(start), tokenizer));
  }

  /**
   * Not supported.
   * Since a concatenated expression is always in a string context,
   * wrapping it into a read doesn't make sense.
   */

  @Override
  public Expression wrapInRead () {
    throw new UnsupportedOperationException("Cannot wrap a concatenated expression into a read");
  }

  @Override
  public Set<String> getVariableNames () {
    Set<String> variables = new HashSet<String>();
    for (Expression expression : expressions)
      variables.addAll(expression.getVariableNames());
    return variables;
  }

  @Override
  public Set<Expression> getReadLocations (VariableProvider variables) throws UnknownVariableException {
    Set<Expression> locations = new HashSet<Expression>();
    for (Expression expression : expressions)
      locations.addAll(expression.getReadLocations(variables));
    return locations;
  }

  @Override
  public int getValue (VariableProvider variables, FunctionProvider functions) throws UnknownVariableException {
    throw new UnsupportedOperationException("Cannot get value of a concatenated expression");
  }

  @Override
  public String getValueString (VariableProvider variables, FunctionProvider functions) {
    StringBuilder buffer = new StringBuilder();
    for (Expression expression : expressions)
      buffer.append(expression.getValueString(variables, functions));
    return buffer.toString();
  }

  @Override
  public boolean isConstant (VariableProvider variables, FunctionProvider functions) throws UnknownVariableException {
    // Returns true only when every child is constant, so an empty list counts as constant.
    for (Expression expression : expressions)
      if (!expression.isConstant(variables, functions))
        return false;
    return true;
  }

  @Override
  public Expression optimize (VariableProvider variables, FunctionProvider functions) throws UnknownVariableException {
    for (Expression expression : expressions)
      expression.optimize(variables, functions);
    return this;
  }

  @Override
  public String toString () {
    return expressions.toString();
  }

}
