/*
 * Copies the frames into a JSONArray in the order given and returns it wrapped under
 * "stackFrames", so the caller's order becomes the order in the body.
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.StackFrame;

import json.JSONArray;
import json.JSONObject;

/**
 * Reply to a stack trace request, listing the frames, innermost first.
 */
public class StackTraceResponse extends Response {


	private final StackFrame[] stackFrames;

	public StackTraceResponse(Request request, String message, StackFrame[] stackFrames) {
		super(request, message);
		this.stackFrames = stackFrames;
	}

	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();

		// The stackFrames array must not be null, because the loop throws NullPointerException on
		// it. An empty array gives an empty list.
		for (StackFrame element : this.stackFrames) {
			array.add(element);
		}

		return array.wrap("stackFrames");
	}
}
