package dap.messages.requests;

import dap.messages.Request;

import json.JSONObject;

/**
 * The first request of a session; tells whether the client counts lines and columns from 1 (the
 * default) or from 0.
 */
public class InitializeRequest extends Request {

    private final boolean linesStartAt1;
    private final boolean columnsStartAt1;

    public InitializeRequest(JSONObject json) {
        super(json);
        // Only an explicit false switches to counting from 0; a missing or non-Boolean value keeps
        // the default of 1.
        this.linesStartAt1 = !Boolean.FALSE.equals(getArguments().get("linesStartAt1"));
        this.columnsStartAt1 = !Boolean.FALSE.equals(getArguments().get("columnsStartAt1"));
    }

    public boolean isLinesStartAt1() {
        return this.linesStartAt1;
    }

    public boolean isColumnsStartAt1() {
        return this.columnsStartAt1;
    }

}
