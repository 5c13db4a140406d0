package disassembler.dialects;

/**
 * The way an assembler wants its source code written: directives, label syntax and operand syntax.
 */
public interface AssemblerDialect {

	/**
	 * Returns the directive for data of the given number of bytes per element; 8 stands for a block filled with one
	 * value (followed by its size and the value).
	 */
	String getDataPrefix(int bytes);

	/** Returns the line including the given binary file; for null, the line that stands for one yet to be written. */
	String getIncBinLine(String fileName);

	/** Returns the expression of the low byte of the given expression. */
	String getLowByte(String expression);

	/** Returns the expression of the high byte of the given expression. */
	String getHighByte(String expression);

	/** Returns the character that starts a child label. */
	char getChildLabelChar();

	/** Returns the symbol of the current address, or null if there is none. */
	String getCurrentAddressSymbol();

	/** Whether the elements of data directives are separated by commas. */
	boolean requiresDataCommas();

	/** Whether memory operands are written in square brackets. */
	boolean requiresSquareBrackets();

	/** Whether a relative branch must be given its target address rather than its displacement. */
	boolean requiresAbsoluteAddressesForRelativeBranches();

	/** Whether the labels "-" and "+" may be used for the nearest label before and after. */
	boolean supportsAnonymousLabels();
}
