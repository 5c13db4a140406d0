/*
 * Reads every argument of a variables request once, in the constructor, into final fields that the
 * getters hand back unchanged. getArguments() is used only after super(json) has run.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.ValueFormat;

import json.JSONObject;

/**
 * Asks for the children of a variablesReference; start and count are 0 when left out.
 */
public class VariablesRequest extends Request {

    /**
     * Which children are asked for; null asks for both.
     */
    public enum Filter {
        INDEXED, NAMED
    }

    private final int variablesReference;
    private final Filter filter;
    private final int start;
    private final int count;
    private final ValueFormat format;

    public VariablesRequest(JSONObject json) {
        super(json);
        this.variablesReference = getArguments().getInt("variablesReference");
        this.filter = getArguments().getEnum("filter", Filter.class);
        this.start = getArguments().getInt("start");
        this.count = getArguments().getInt("count");
        // The format stays null when getObjectOptional gives null, because ValueFormat.from passes
        // null straight through.
        this.format = ValueFormat.from(getArguments().getObjectOptional("format"));
    }

    public int getVariablesReference() {
        return this.variablesReference;
    }

    public Filter getFilter() {
        return this.filter;
    }

    public int getStart() {
        return this.start;
    }

    public int getCount() {
        return this.count;
    }

    public ValueFormat getFormat() {
        return this.format;
    }

}
