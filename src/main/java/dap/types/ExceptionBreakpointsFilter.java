package dap.types;

import json.JSONObject;

/**
 * An exception breakpoint the client may offer to turn on, with whether it is on by default.
 */
public class ExceptionBreakpointsFilter extends JSONObject {

    public ExceptionBreakpointsFilter(String filter, String label, String description, boolean isDefault) {
        put("filter", filter);
        put("label", label);
        put("description", description);
        // The key is default, which Java doesn't allow as a parameter name.
        put("default", isDefault);
    }
}
