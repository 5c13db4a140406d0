/*
 * Copies the threads into a JSONArray in array order and returns it wrapped under the key
 * "threads".
 */
package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;
import dap.types.DebugThread;

import json.JSONArray;
import json.JSONObject;

/**
 * Reply to a threads request, listing the threads.
 */
public class ThreadsResponse extends Response {


	private final DebugThread[] threads;

	public ThreadsResponse(Request request, String message, DebugThread[] threads) {
		super(request, message);
		this.threads = threads;
	}

	@Override
	public JSONObject getBody() {
		JSONArray array = new JSONArray();

		// The threads array must not be null, as the loop throws NullPointerException on it. An
		// empty array sends an empty list.
		for (DebugThread element : this.threads) {
			array.add(element);
		}

		return array.wrap("threads");
	}
}
