package melvovo;

/**
 * A range of addresses an action of a debug file watches.
 */
public class AddressRange {
	/**
	 * Null for a range of a single address; then from is the whole range.
	 */
	private final Address from;
	private final Address to;

	/**
	 * @param from the first address
	 * @param to the last address (inclusive) or <code>null</code> for a single address
	 */
	public AddressRange(Address from, Address to) {
		this.from = from;
		this.to = to;
	}

	public Address getFrom() {
		return from;
	}

	public Address getTo() {
		return to;
	}
}
