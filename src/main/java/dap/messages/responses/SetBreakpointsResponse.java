package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Breakpoint;

import json.JSONArray;
import json.JSONObject;

/**
 * Reply to a set-breakpoints request, listing one Breakpoint for each breakpoint or line sent in that request.
 */
public class SetBreakpointsResponse extends Response {


	private final Breakpoint[] breakpoints;

	public SetBreakpointsResponse(Request request, String message, Breakpoint[] breakpoints) {
		super(request, message);
		this.breakpoints = breakpoints;
	}

	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();

		// Array order is kept, so each entry lines up with the request's breakpoint at that index.
		// The array must not be null.
		for (Breakpoint element : this.breakpoints) {
			array.add(element);
		}

		return array.wrap("breakpoints");
	}
}
