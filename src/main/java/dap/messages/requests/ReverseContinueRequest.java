/*
 * Reads the id of the thread to run backwards from the arguments once, when the request is built;
 * getThreadId returns that value.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * The reverseContinue request for a thread.
 */
public class ReverseContinueRequest extends Request {

    private final int threadId;

    public ReverseContinueRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return this.threadId;
    }

}
