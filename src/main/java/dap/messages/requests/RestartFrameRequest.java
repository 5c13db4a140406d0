package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Restarts a frame; the protocol layer hands on its threadId.
 */
public class RestartFrameRequest extends Request {

    private final int threadId;

    public RestartFrameRequest(JSONObject json) {
        super(json);
        // Only threadId is kept from the arguments.
        this.threadId = getArguments().getInt("threadId");
    }

    public int getThreadId() {
        return this.threadId;
    }

}
