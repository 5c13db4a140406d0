package dap.messages;

import dap.base.DebugAdapterProtocolMessage;

import json.JSONObject;

/**
 * Base of every DAP message: requests, responses and events, each numbered by its sender.
 */
public abstract class ProtocolMessage {

	private int seq;

	/**
	 * A message that is to be sent; its sequence number is given when it is sent.
	 */
	protected ProtocolMessage() {
	}

	/**
	 * A message that has arrived.
	 */
	public ProtocolMessage(JSONObject json) {
		this.seq = json.getInt("seq");
	}

	/**
	 * "request", "response" or "event".
	 */
	public abstract String getType();

	public int getSeq() {
		return this.seq;
	}

	public void setSeq(int seq) {
		this.seq = seq;
	}

	/**
	 * The message as it is sent.
	 */
	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		// Stays 0 until sendMessage numbers the message.
		json.put("seq", this.seq);
		json.put("type", getType());
		return json;
	}

	@Override
	public String toString() {
		return toJSON().toString();
	}

	/**
	 * Reads a message by its "type"; an unknown type or request command ends in an
	 * IllegalArgumentException.
	 */
	public static ProtocolMessage from(DebugAdapterProtocolMessage message) {
		JSONObject json = JSONObject.parse(message.getContent());
		String type = json.getString("type");
		if ("request".equals(type)) {
			return Request.from(json);
		} else if ("response".equals(type)) {
			// Anonymous subclasses, as Response and Event are abstract; no subclass is chosen by
			// command or event name.
			return new Response(json) {};
		} else if ("event".equals(type)) {
			return new Event(json) {};
		}
		throw new IllegalArgumentException("Unknown message type: " + type);
	}
}
