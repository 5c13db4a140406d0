package dap.messages.requests;

import dap.messages.Request;

import json.JSONArray;
import json.JSONObject;

/**
 * Carries the ids of the exception breakpoint filters the user turned on.
 */
public class SetExceptionBreakpoints extends Request {

    private final String[] filters;

    public SetExceptionBreakpoints(JSONObject json) {
        super(json);
        JSONArray filters = getArguments().getArray("filters");
        // The filters are required; an empty array means no filter is on.
        this.filters = filters.toArray(new String[filters.size()]);
    }

    public String[] getFilters() {
        return this.filters;
    }

}
