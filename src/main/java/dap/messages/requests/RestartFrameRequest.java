/*
 * Holds a restart frame request, taking the integer frameId from its arguments once, when the
 * request is built.
 */
package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Restarts a stack frame.
 */
public class RestartFrameRequest extends Request {

    private final int frameId;

    public RestartFrameRequest(JSONObject json) {
        super(json);
        this.frameId = getArguments().getInt("frameId");
    }

    public int getFrameId() {
        return this.frameId;
    }

}
