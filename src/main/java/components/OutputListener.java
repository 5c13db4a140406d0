package components;

/**
 * Receives the output of a component: register writes, port writes and other events, identified by their id.
 */

public interface OutputListener {

	/**
	 * What value carries depends on eventId.
	 */
	public void outputAvailable(int eventId, int value, int cycleOffset);
}
