package dap.messages.requests;

import dap.messages.Request;
import dap.types.Source;
import dap.types.SourceBreakpoint;

import json.JSONArray;
import json.JSONObject;

/**
 * Carries the full list of breakpoints of one source, as breakpoints or, from older clients, as
 * lines.
 */
public class SetBreakpointsRequest extends Request {

    private final Source source;
    private final SourceBreakpoint[] breakpoints;
    private final int[] lines;
    private final boolean sourceModified;

    public SetBreakpointsRequest(JSONObject json) {
        super(json);
        this.source = Source.from(getArguments().getObjectOptional("source"));
        this.breakpoints = SourceBreakpoint.from(getArguments().getArray("breakpoints"));
        JSONArray lines = getArguments().getArray("lines");
        if (lines != null) {
            this.lines = new int[lines.size()];
            for (int i = 0; i < lines.size(); i++) {
                // Each entry is taken as a JSON number and cut to an int, e.g. 12.0 gives 12; a
                // non-number fails with a ClassCastException.
                this.lines[i] = ((Number) lines.get(i)).intValue();
            }
        } else {
            // Empty rather than null, so callers can loop without a check.
            this.lines = new int[0];
        }
        // True when the source was edited, so these lines may no longer match the file.
        this.sourceModified = getArguments().getBoolean("sourceModified");
    }

    public Source getSource() {
        return this.source;
    }

    /**
     * Null when the request has none.
     */
    public SourceBreakpoint[] getBreakpoints() {
        return this.breakpoints;
    }

    /**
     * Empty when the request has none (the protocol deprecated them for the breakpoints).
     */
    public int[] getLines() {
        return this.lines;
    }

    public boolean isSourceModified() {
        return this.sourceModified;
    }

}
