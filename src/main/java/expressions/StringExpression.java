/*
 * Holds one literal piece of quoted text, such as the text around format pieces. Its value is that
 * text, unaffected by any providers.
 */
package expressions;

import java.util.Collections;
import java.util.Set;

public class StringExpression extends Expression {

  private final String value;

  public StringExpression (CharSequence value) {
    // No expression tree is passed on; the text alone defines the value.
    super(null);
    // Converted to a String once, so toString and getValueString can return it directly.
    this.value = value.toString();
  }

  /**
   * Not supported.
   * Since a string expression is always in string context,
   * wrapping it into a read doesn't make sense.
   */

  @Override
  public Expression wrapInRead () {
    throw new UnsupportedOperationException("Cannot wrap a string into a read");
  }

  @Override
  public Set<String> getVariableNames () {
    // A literal reads no variables or memory, so both sets are empty and isConstant always answers
    // true.
    return Collections.emptySet();
  }

  @Override
  public Set<Expression> getReadLocations (VariableProvider variables) throws UnknownVariableException {
    return Collections.emptySet();
  }

  @Override
  public int getValue (VariableProvider variables, FunctionProvider functions) throws UnknownVariableException {
    throw new UnsupportedOperationException("Cannot get value of a string");
  }

  @Override
  public String getValueString (VariableProvider variables, FunctionProvider functions) {
    return toString();
  }

  @Override
  public boolean isConstant (VariableProvider variables, FunctionProvider functions) throws UnknownVariableException {
    return true;
  }

  @Override
  public Expression optimize (VariableProvider variables, FunctionProvider functions, boolean inObject)
    throws UnknownVariableException {
    // There is nothing to simplify, so the same instance is returned.
    return this;
  }

  @Override
  public String toString () {
    return value;
  }

}
