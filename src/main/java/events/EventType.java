package events;

/**
 * A kind of event; the enums of package events.systems list the kinds of each system.
 */
public interface EventType {

	/**
	 * Returns the index of the kind in the list of its system, which events store as their type
	 * @return the index of the kind
	 */
	public int ordinal();

	/**
	 * Enum constants supply both name() and ordinal() themselves, so enums need no code for this.
	 */
	public String name();
}
