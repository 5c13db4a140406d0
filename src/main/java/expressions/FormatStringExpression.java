/*
 * Evaluates one brace piece of quoted text, written as format, colon, expression, and renders the
 * value in a printf-like style. The text is split at its first colon; without a colon the whole
 * text is the expression and the superclass prints the value. getValueString parses flags and
 * width, an optional size prefix and a type letter, reshapes the value to that size, and builds a
 * String.format pattern. Any failure yields an error text instead of an exception.
 */
package expressions;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class FormatStringExpression extends Expression {

  /**
   * Holds the flags, width, size and type found before the colon, or null when there is no colon.
   */
  private final CharSequence format;

  public FormatStringExpression (CharSequence format, Tokenizer tokenizer) throws ParseException {
    super(getExpression(format), tokenizer);
    this.format = getFormat(format);
  }

  /**
   * Used by optimize to pair a new tree with the format that was already split off.
   */
  private FormatStringExpression (ASTNode expressionRoot, CharSequence format) {
    super(expressionRoot);
    this.format = format;
  }

  private static CharSequence getExpression (CharSequence format) {
    int i;
    for (i = 0; i < format.length() && format.charAt(i) != ':'; ++i)
      ;
    // For "x:count" this returns "count"; without a colon it returns the whole text.
    return format.subSequence((i < format.length() ? i + 1 : 0), format.length());
  }

  private static CharSequence getFormat (CharSequence format) {
    int i;
    for (i = 0; i < format.length() && format.charAt(i) != ':'; ++i)
      ;
    if (i < format.length())
      return format.subSequence(0, i);
    else
      return null;
  }

  /**
   * Optimizes this expression using the given providers, keeping the format.
   * 
   * @throws UnknownVariableException
   *           if the expression has unknown variable references
   */

  @Override
  public Expression optimize (VariableProvider variables, FunctionProvider functions, boolean inObject)
    throws UnknownVariableException {
    return new FormatStringExpression(optimize(root, variables, functions, inObject), format);
  }

  @Override
  public String getValueString (VariableProvider variables, FunctionProvider functions) {
    if (format == null)
      return super.getValueString(variables, functions);
    try {
      int i = 0;
      char digit = format.charAt(i);
      // Counts the leading flag and width characters. A format made only of these runs past its
      // end, and the resulting exception is caught below.
      while (i < format.length() && (digit >= '0' && digit <= '9' || "+-# ".indexOf(digit) >= 0))
        digit = format.charAt(++i);
      if (i >= format.length())
        throw new IllegalArgumentException();
      int length = i;
      char type = format.charAt(i);
      if (type == 's') {
        StringBuilder buffer = new StringBuilder();
        // For type s the value is an address. Characters are read from it until a zero, at most
        // 4096 of them, and printed with the same flags, so "-10s" becomes "%-10s".
        int position = (int)getValue(variables, functions, false);
        for (i = 0; i < 0x1000; ++i) {
          char c = (char)variables.readValue(position++, false, false);
          if (c == 0)
            break;
          buffer.append(c);
        }
        String value = buffer.toString();
        buffer.setLength(0);
        buffer.append('%');
        for (i = 0; i < length; ++i)
          buffer.append(format.charAt(i));
        buffer.append(type);
        return String.format(buffer.toString(), value);
      }
      // The default size is two bytes; the prefix h selects one byte, l four and ll eight.
      int size = 2;
      if (type == 'h') {
        ++i;
        size = 1;
        if (i >= format.length())
          throw new IllegalArgumentException();
        type = format.charAt(i);
      } else if (type == 'l') {
        ++i;
        size = 4;
        if (i >= format.length())
          throw new IllegalArgumentException();
        type = format.charAt(i);
        if (type == 'l') {
          ++i;
          size = 8;
          if (i >= format.length())
            throw new IllegalArgumentException();
          type = format.charAt(i);
        }
      }
      if (type == 'i')
        type = 'd';
      boolean isSigned = (type == 'd');
      if (type == 'u')
        type = 'd';
      // A float takes twice the integer size, so f reads four bytes and lf reads eight.
      if (type == 'f')
        size *= 2;
      long value = getValue(variables, functions, false);
      // Only d and i sign-extend; u and the other types are masked to the size. So 0xFFFF prints
      // as -1 with d and as 65535 with u.
      if (isSigned)
        switch (size) {
        case 1:
          value = (byte)value;
          break;
        case 2:
          value = (short)value;
          break;
        case 4:
          value = (int)value;
          break;
        }
      else if (size < 8)
        value &= (1L << (size * 8)) - 1;
      if (type == 'c')
        return Character.toString((char)value);
      // Binary output supports only the '-', ' ' and '0' leading flags, or none; any other flag
      // is refused by String.format.
      if (type == 'b') {
        i = 0;
        // Without a zero or space pad, the flags go into a plain string pattern. With one, the pad
        // is taken out and the padding spaces are replaced by it, so 5 with "08b" becomes
        // "00000101".
        if (format.charAt(i) != ' ' && format.charAt(i) != '0') {
          StringBuilder buffer = new StringBuilder("%");
          for (int j = 0; j < length; ++j)
            buffer.append(format.charAt(j));
          buffer.append('s');
          return String.format(buffer.toString(), Long.toBinaryString(value));
        }
        char alignment = format.charAt(i);
        StringBuilder buffer = new StringBuilder("%");
        for (++i; i < length; ++i)
          buffer.append(format.charAt(i));
        buffer.append('s');
        return String.format(buffer.toString(), Long.toBinaryString(value)).replace(' ', alignment);
      }
      StringBuilder buffer = new StringBuilder("%");
      for (i = 0; i < length; ++i)
        buffer.append(format.charAt(i));
      buffer.append(type);
      if (type == 'f') {
        // The value's bytes are laid out low byte first and read back little-endian, so the raw
        // bits become a float or double; 0x3F800000 with f prints 1.000000.
        byte[] valueArray =
          new byte[] { (byte)(value & 0xff), (byte)((value >> 8) & 0xff), (byte)((value >> 16) & 0xff),
            (byte)((value >> 24) & 0xff), (byte)((value >> 32) & 0xff), (byte)((value >> 40) & 0xff),
            (byte)((value >> 48) & 0xff), (byte)((value >> 56) & 0xff) };
        ByteBuffer byteBuffer = ByteBuffer.wrap(valueArray);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        if (size == 8)
          return String.format(buffer.toString(), byteBuffer.getDouble());
        else
          return String.format(buffer.toString(), byteBuffer.getFloat());
      } else {
        return String.format(buffer.toString(), value);
      }
    } catch (Exception exception) {
      return "Invalid format specifier: " + format;
    }
  }

}
