/*
 * Carries one string of console text, put under "output" in a body that is built afresh each time
 * Event.toJSON calls getBody.
 */
package dap.messages.events;

import dap.messages.Event;

import json.JSONObject;

/**
 * Text for the client's debug console.
 */
public class OutputEvent extends Event {

	private final String output;

	public OutputEvent(String output) {
		super("output");
		this.output = output;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		body.put("output", this.output);
		return body;
	}
}
