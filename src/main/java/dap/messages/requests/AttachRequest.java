package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Attaches to the running program; its arguments are those of the client's attach configuration.
 */
public class AttachRequest extends Request {

    public AttachRequest(JSONObject json) {
        // Arguments are kept as they arrived; only getArguments converts them.
        super(json);
    }

    /**
     * The arguments with every value as a string, as they are handed on as a
     * Map&lt;String, String&gt;.
     */
    @Override
    public JSONObject getArguments() {
        return super.getArguments().stringValues();
    }

}
