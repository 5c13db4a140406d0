package dap.messages.events;

import dap.messages.Event;

/**
 * Tells the client that the adapter is ready to take its breakpoints.
 */
public class InitializedEvent extends Event {

	public InitializedEvent() {
		// Carries no body: getBody returns null, so none is sent.
		super("initialized");
	}
}
