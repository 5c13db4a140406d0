/*
 * Reads the id of the thread to pause from the arguments once, when the request is built, and only
 * exposes it.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * The pause request for a thread.
 */
public class PauseRequest extends Request {

    private final int threadId;

    public PauseRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return this.threadId;
    }

}
