package variables;

import java.awt.Component;

import javax.swing.Icon;

/**
 * Provides access to a single variable.
 */
public interface Variable {

	/**
	 * Shared empty array returned by leaf variables that have no children. It must not be written
	 * to.
	 */
	public final static Variable[] NO_VARIABLES = {};

	/**
	 * Returns the display name of the variable.
	 * @return name of the variable
	 */
	String getName();

	/**
	 * Returns the value of the variable as a formatted string.
	 * @return string representing the variable's value
	 */
	String getValue();

	/**
	 * Returns the formatted value for display in a table.
	 * @return formatted string of the variable's value
	 */
	String getDisplayValue();

	/**
	 * Returns the icon for the variable's value
	 * @return icon for the variable's value or null.
	 */
	Icon getValueIcon(Component component);

	/**
	 * Returns the variables that are derived from the value of this variable.
	 * 
	 * @return An array of variables that are derived from the value of this variable.
	 */
	Variable[] getVariables();

	/**
	 * Returns the display type of the variable.
	 * @return type of the variable
	 */
	String getType();

	/**
	 * If isEditable returns true, the variable is also writable.
	 * @return whether the variable is writable
	 */
	boolean isEditable();

	/**
	 * Writes the variable.
	 * @param value new value
	 */
	void setValue(long value);
}
