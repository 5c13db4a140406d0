/*
 * Copies the scopes into a JSONArray in array order and returns it wrapped under the key "scopes".
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.Scope;

import json.JSONArray;
import json.JSONObject;

/**
 * Reply to a scopes request, listing the scopes of the frame.
 */
public class ScopesResponse extends Response {


	private final Scope[] scopes;

	public ScopesResponse(Request request, String message, Scope[] scopes) {
		super(request, message);
		this.scopes = scopes;
	}

	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();

		// The scopes array must not be null, since a for-each over null throws
		// NullPointerException. An empty array gives an empty list.
		for (Scope element : this.scopes) {
			array.add(element);
		}

		return array.wrap("scopes");
	}
}
