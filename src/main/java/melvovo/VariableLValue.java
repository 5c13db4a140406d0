package melvovo;

/**
 * A variable or register as the target of a set command.
 */
public class VariableLValue implements LValue {
	/**
	 * A user variable or a register; the two aren't told apart here.
	 */
	private final String variableName;

	public VariableLValue(String variableName) {
		this.variableName = variableName;
	}

	public String getVariableName() {
		return variableName;
	}
}
