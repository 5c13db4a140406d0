/*
 * Reads the thread id from the arguments once, when the request is built; getThreadId then returns
 * that parsed value.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * The continue request for a thread.
 */
public class ContinueRequest extends Request {

    private final int threadId;

    public ContinueRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return this.threadId;
    }

}
