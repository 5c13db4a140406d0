/*
 * Reply to a setFunctionBreakpoints request that carries the resulting Breakpoint objects. getBody
 * copies them into a JSON array and wraps it under the key "breakpoints".
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Breakpoint;

import json.JSONArray;
import json.JSONObject;

public class SetFunctionBreakpointsResponse extends Response {


	private final Breakpoint[] breakpoints;

	public SetFunctionBreakpointsResponse(Request request, String message, Breakpoint[] breakpoints) {
		super(request, message);
		this.breakpoints = breakpoints;
	}

	@Override
	public JSONObject getBody() {
		JSONArray bps = new JSONArray();

		// Iterates the array given to the constructor, so that array must not be null, and its
		// order carries into the body.
		for (Breakpoint breakpoint : this.breakpoints) {
			bps.add(breakpoint);
		}

		return bps.wrap("breakpoints");
	}
}
