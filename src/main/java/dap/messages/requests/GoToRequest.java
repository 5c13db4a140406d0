/*
 * Reads the thread and target ids once, when the request is built; they match the two parameters
 * of goTo, which does nothing in AbstractDebugAdapter unless overridden.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Sets the thread to continue at a target.
 */
public class GoToRequest extends Request {

    private final int threadId;
    private final int targetId;

    public GoToRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
        this.targetId = getArguments().getInt("targetId");
    }

    public int getThreadId() {
        return this.threadId;
    }

    public int getTargetId() {
        return this.targetId;
    }

}
