package melvovo;

import expressions.Expression;

/**
 * When an action of a debug file is performed: on which addresses, for which kinds of access and under which condition.
 */
public class Condition {
	private final AddressRange[] addressRanges;
	private final String flags;
	private final Expression conditionExpression;

	/**
	 * @param addressRanges the watched addresses
	 * @param flags the kinds of access and other flags (r, w, x, xx, ww, m, d, b, s ...)
	 * @param conditionExpression the condition or <code>null</code> if there is none
	 */
	public Condition(AddressRange[] addressRanges, String flags, Expression conditionExpression) {
		this.addressRanges = addressRanges;
		this.flags = flags;
		this.conditionExpression = conditionExpression;
	}

	public AddressRange[] getAddressRanges() {
		return addressRanges;
	}

	/**
	 * Kept as the raw letters; each letter's meaning is decided where the flags are read.
	 */
	public String getFlags() {
		return flags;
	}

	/**
	 * Null when the action has no condition, so test for it before evaluating.
	 */
	public Expression getConditionExpression() {
		return conditionExpression;
	}
}
