package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Message;

import json.JSONObject;

/**
 * A failed reply to any request, carrying the error to show in the body.
 */
public class ErrorResponse extends Response {

	private final Message error;

	public ErrorResponse(Request request, String message, Message error) {
		super(request, message);
		this.error = error;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		// The Message, with its id, format and showUser, is nested under error.
		body.put("error", this.error);
		return body;
	}
}
