/*
 * Builds the body of a "continued" event from a thread id and an optional flag, each time
 * Event.toJSON calls getBody.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

/**
 * Tells the client that a thread runs again; allThreadsContinued may be null.
 */
public class ContinuedEvent extends Event {

	private final int threadId;
	/**
	 * Boolean rather than boolean, so the one-argument constructor can leave the flag unset as
	 * null.
	 */
	private final Boolean allThreadsContinued;

	public ContinuedEvent(int threadId) {
		this(threadId, null);
	}

	public ContinuedEvent(int threadId, Boolean allThreadsContinued) {
		super("continued");
		this.threadId = threadId;
		this.allThreadsContinued = allThreadsContinued;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		body.put("threadId", this.threadId);
		body.put("allThreadsContinued", this.allThreadsContinued);
		return body;
	}
}
