/*
 * Holds why and where a thread stopped and turns it into the body of a "stopped" event when
 * Event.toJSON calls getBody. The two shorter constructors chain into the six-argument one and
 * fill the values they do not take with null.
 */
package dap.messages.events;

import dap.messages.Event;

import java.util.Locale;

import json.JSONObject;

/**
 * Tells the client that a thread has stopped, and why; the values that are not given are null.
 */
public class StoppedEvent extends Event {

	/**
	 * Sent in lower case.
	 */
	public enum Reason {
		STEP, BREAKPOINT, EXCEPTION, PAUSE, ENTRY
	}

	private final Reason reason;
	private final String description;
	private final int threadId;
	private final Boolean preserveFocusHint;
	private final String text;
	private final Boolean allThreadsStopped;

	public StoppedEvent(Reason reason, int threadId) {
		this(reason, null, threadId, null);
	}

	public StoppedEvent(Reason reason, String description, int threadId, String text) {
		this(reason, description, threadId, null, text, null);
	}

	public StoppedEvent(Reason reason, String description, int threadId, Boolean preserveFocusHint, String text, Boolean allThreadsStopped) {
		super("stopped");
		this.reason = reason;
		this.description = description;
		this.threadId = threadId;
		this.preserveFocusHint = preserveFocusHint;
		this.text = text;
		this.allThreadsStopped = allThreadsStopped;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// Locale.ROOT keeps the name the same whatever the default locale: EXCEPTION becomes
		// "exception", where a Turkish default locale would give a dotless i. A null reason makes
		// this line throw.
		body.put("reason", this.reason.name().toLowerCase(Locale.ROOT));
		body.put("description", this.description);
		body.put("threadId", this.threadId);
		body.put("preserveFocusHint", this.preserveFocusHint);
		body.put("text", this.text);
		body.put("allThreadsStopped", this.allThreadsStopped);
		return body;
	}
}
