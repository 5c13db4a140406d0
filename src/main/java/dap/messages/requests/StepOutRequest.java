/*
 * Reads the thread to step out of its current function and an optional stepping granularity from
 * the arguments once, when the request is built.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.SteppingGranularity;

import json.JSONObject;

/**
 * The stepOut request for a thread.
 */
public class StepOutRequest extends Request {

    private final int threadId;
    private final SteppingGranularity granularity;

    public StepOutRequest(JSONObject json) {
        super(json);
        this.threadId = getArguments().getInt("threadId");
        // getEnum converts the "granularity" argument into a SteppingGranularity constant, as in
        // the other stepping requests.
        this.granularity = getArguments().getEnum("granularity", SteppingGranularity.class);
    }

    public int getThreadId() {
        return this.threadId;
    }

    /**
     * Null when the client leaves it out.
     */
    public SteppingGranularity getGranularity() {
        return this.granularity;
    }

}
