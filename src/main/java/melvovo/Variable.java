package melvovo;

/**
 * A user variable declared by the "@var" directive of a debug file.
 */
public class Variable {
	private final String name;
	/**
	 * Held as a long, so declared values may be wider than an int.
	 */
	private final long initialValue;

	public Variable(String name, long initialValue) {
		this.name = name;
		this.initialValue = initialValue;
	}

	public String getName() {
		return name;
	}

	public long getInitialValue() {
		return initialValue;
	}
}
