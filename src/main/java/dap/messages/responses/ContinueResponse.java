/*
 * Keeps the flag given at construction and writes it into the body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

import json.JSONObject;

/**
 * Reply to a continue request, telling whether all threads continued.
 */
public class ContinueResponse extends Response {

	private final boolean allThreadsContinued;

	public ContinueResponse(Request request, String message, boolean allThreadsContinued) {
		super(request, message);
		this.allThreadsContinued = allThreadsContinued;
	}

	@Override
	public JSONObject getBody() {
		JSONObject body = new JSONObject();
		body.put("allThreadsContinued", this.allThreadsContinued);
		return body;
	}
}
