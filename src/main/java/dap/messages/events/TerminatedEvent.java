package dap.messages.events;

import dap.messages.Event;

/**
 * Tells the client that the debugging session has ended.
 */
public class TerminatedEvent extends Event {

	public TerminatedEvent() {
		// Has no body: getBody returns null for it.
		super("terminated");
	}
}
