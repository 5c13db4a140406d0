package dap.messages.events;

import dap.messages.Event;

import java.util.Map;

import json.JSONObject;

/**
 * Tells the client of capabilities that have changed since the initialize response.
 */
public class CapabilitiesEvent extends Event {

	private final Map<String, Object> capabilities;

	public CapabilitiesEvent(Map<String, Object> capabilities) {
		super("capabilities");
		this.capabilities = capabilities;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// Only the capabilities in the map are sent; the body is built anew on each call.
		body.put("capabilities", this.capabilities);
		return body;
	}
}
