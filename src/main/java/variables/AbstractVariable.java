/*
 * Base for read-only debugger variables: it stores a name and an optional type, and supplies
 * defaults so a subclass need only implement getValue. By default a variable has no children, is
 * not editable, displays its raw value and has no icon.
 */
package variables;

import java.awt.Component;

import javax.swing.Icon;

public abstract class AbstractVariable implements Variable {
	private final String name;
	private final String type;
	protected AbstractVariable(final String name){
		// Type stays null for variables built with only a name.
		this(name,null);
	}
	protected AbstractVariable(final String name, final String type){
		this.name = name;
		this.type = type;
	}

	@Override
	public String getName() {
		return name;
	}
	
	@Override
	public String getType() {
		return type;
	}

	@Override
	public Variable[] getVariables() {
		return NO_VARIABLES;
	}
	
	@Override
	public boolean isEditable() {
		return false;
	}
	
	@Override
	public void setValue(final long value){
		throw new UnsupportedOperationException("Variable '"+ getName()+ "' is not editable.");
	}
	
	@Override
	public String getDisplayValue() {
		return getValue();
	}
	
	@Override
	public Icon getValueIcon(final Component comp) {
		return null;
	}
	
	protected static String toEnabledString(final boolean enabled) {
		return enabled ? "Enabled" : "Disabled";
	}
	
	@Override
	public String toString() {
		return getName();
	}
}
