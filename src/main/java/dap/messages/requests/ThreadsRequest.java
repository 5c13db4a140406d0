package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Asks for the threads; it has no arguments.
 */
public class ThreadsRequest extends Request {

    /**
     * There are no arguments to read; everything comes from the request JSON.
     */
    public ThreadsRequest(JSONObject json) {
        super(json);
    }

}
