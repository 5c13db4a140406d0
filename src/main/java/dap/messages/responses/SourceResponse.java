package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.SourceResult;

import json.JSONObject;

/**
 * Reply to a source request; the SourceResult is the body.
 */
public class SourceResponse extends Response {

	private final SourceResult source;

	public SourceResponse(Request request, String message, SourceResult source) {
		super(request, message);
		this.source = source;
	}

	@Override
	public JSONObject getBody() {
		// The same object is returned, so changes made to it after construction are sent too.
		return this.source;
	}
}
