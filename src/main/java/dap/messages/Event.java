package dap.messages;

import json.JSONObject;

/**
 * A message the debug adapter sends on its own, named by "event".
 */
public abstract class Event extends ProtocolMessage {

	private final String event;
	private final JSONObject body;

	protected Event(String event) {
		this.event = event;
		// Subclasses supply their body by overriding getBody, so this stays null for sent events.
		this.body = null;
	}

	/**
	 * An event that has arrived.
	 */
	Event(JSONObject json) {
		super(json);
		this.event = json.getString("event");
		this.body = json.getObjectOptional("body");
	}

	@Override
	public String getType() {
		return "event";
	}

	/**
	 * Null for an event without a body.
	 */
	public JSONObject getBody() {
		return this.body;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put("event", this.event);
		// Goes through getBody so that a subclass's body is the one sent.
		JSONObject body = getBody();
		if (body != null) {
			json.put("body", body);
		}
		return json;
	}
}
