package dap.messages;

import json.JSONObject;

/**
 * The answer to a request. It failed when it carries a message, which tells the user why.
 */
public abstract class Response extends ProtocolMessage {

	private final int requestSeq;
	private final boolean success;
	private final String command;
	private final String message;
	private final JSONObject body;

	public Response(Request request, String message) {
		// request_seq repeats the request's seq, which lets the client match this response to it.
		this.requestSeq = request.getSeq();
		// A null message means success; any other message marks the response failed.
		this.success = message == null;
		this.command = request.getCommand();
		this.message = message;
		this.body = null;
	}

	/**
	 * A response that has arrived.
	 */
	Response(JSONObject json) {
		super(json);
		this.requestSeq = json.getInt("request_seq");
		this.success = json.getBoolean("success");
		this.command = json.getString("command");
		this.message = json.getString("message");
		this.body = json.getObjectOptional("body");
	}

	@Override
	public String getType() {
		return "response";
	}

	/**
	 * Null for a response without a body.
	 */
	public JSONObject getBody() {
		return this.body;
	}

	@Override
	public JSONObject toJSON() {
		JSONObject json = super.toJSON();
		json.put("request_seq", this.requestSeq);
		json.put("success", this.success);
		json.put("command", this.command);
		// Left out on success, since message is null then.
		if (this.message != null) {
			json.put("message", this.message);
		}
		JSONObject body = getBody();
		if (body != null) {
			json.put("body", body);
		}
		return json;
	}
}
