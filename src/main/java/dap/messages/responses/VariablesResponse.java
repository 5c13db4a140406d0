/*
 * Copies the variables into a JSONArray in the order given and returns it wrapped under the key
 * "variables".
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Variable;

import json.JSONArray;
import json.JSONObject;

/**
 * Reply to a variables request, listing the variables of the reference.
 */
public class VariablesResponse extends Response {


	private final Variable[] variables;

	public VariablesResponse(Request request, String message, Variable[] variables) {
		super(request, message);
		this.variables = variables;
	}

	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();

		// The variables array must not be null, since the loop throws NullPointerException on it.
		// An empty array yields an empty list.
		for (Variable element : this.variables) {
			array.add(element);
		}

		return array.wrap("variables");
	}
}
