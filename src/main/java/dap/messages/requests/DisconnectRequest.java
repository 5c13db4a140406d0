package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * Ends the session; its arguments may be left out.
 */
public class DisconnectRequest extends Request {

    private final boolean restart;
    private final Boolean terminateDebuggee;

    public DisconnectRequest(JSONObject json) {
        super(json);
        // The arguments may be missing; an empty object then gives the defaults below.
        JSONObject arguments = getArguments() != null ? getArguments() : new JSONObject();
        this.restart = arguments.getBoolean("restart");
        // Read as Boolean so that a missing value stays null rather than false.
        this.terminateDebuggee = (Boolean) arguments.get("terminateDebuggee");
    }

    public boolean isRestart() {
        return this.restart;
    }

    /**
     * Null when the client leaves it out.
     */
    public Boolean getTerminateDebuggee() {
        return this.terminateDebuggee;
    }

}
