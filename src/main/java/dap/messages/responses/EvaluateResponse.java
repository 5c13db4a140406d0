package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.EvaluateResult;

import json.JSONObject;

/**
 * Reply to an evaluate request; the EvaluateResult is the body.
 */
public class EvaluateResponse extends Response {

	private final EvaluateResult result;

	public EvaluateResponse(Request request, String message, EvaluateResult result) {
		super(request, message);
		this.result = result;
	}

	@Override
	public JSONObject getBody() {
		// The same object is returned, so changes made to it after construction are sent too.
		return this.result;
	}
}
