package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Asks for the scopes of a stack frame.
 */
public class ScopesRequest extends Request {

    private final int frameId;

    public ScopesRequest(JSONObject json) {
        super(json);
        // frameId as the adapter gave it in a stack trace response.
        this.frameId = getArguments().getInt("frameId");
    }

    public int getFrameId() {
        return this.frameId;
    }

}
