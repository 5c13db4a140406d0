package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Starts a program; its arguments are those of the client's launch configuration.
 */
public class LaunchRequest extends Request {

    private final boolean noDebug;

    public LaunchRequest(JSONObject json) {
        super(json);
        // noDebug true asks to run the program without debugging.
        this.noDebug = getArguments().getBoolean("noDebug");
    }

    public boolean isNoDebug() {
        return this.noDebug;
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
