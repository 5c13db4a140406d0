package dap.messages.events;

import dap.messages.Event;
import dap.types.Breakpoint;

import java.util.Locale;

import json.JSONObject;

/**
 * Tells the client that a breakpoint has changed, been added or been removed.
 */
public class BreakpointEvent extends Event {

	/**
	 * Sent in lower case.
	 */
	public enum Reason {
		CHANGED, NEW, REMOVED
	}

	private final Reason reason;
	private final Breakpoint breakpoint;

	public BreakpointEvent(Reason reason, Breakpoint breakpoint) {
		super("breakpoint");
		this.reason = reason;
		this.breakpoint = breakpoint;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// Locale.ROOT keeps the result independent of the default locale, e.g. NEW becomes "new".
		body.put("reason", this.reason.name().toLowerCase(Locale.ROOT));
		body.put("breakpoint", this.breakpoint);
		return body;
	}
}
