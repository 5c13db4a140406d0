package dap.types;

import json.JSONArray;
import json.JSONObject;

/**
 * One breakpoint of a set-breakpoints request; only line, condition and logMessage are kept.
 */
public class SourceBreakpoint extends JSONObject {

    private SourceBreakpoint(JSONObject object) {
        put("line", object.get("line"));
        put("condition", object.get("condition"));
        put("logMessage", object.get("logMessage"));
    }

    public static SourceBreakpoint from(JSONObject object) {
        // Null in gives null out.
        if(object == null) {
            return null;
        }else {
            return new SourceBreakpoint(object);
        }
    }

    /**
     * A null array gives null rather than an empty array.
     */
    public static SourceBreakpoint[] from(JSONArray array) {
        if(array == null) {
            return null;
        }else {
            // The result has the same size and order as the array, so entries line up by index.
            SourceBreakpoint[] sb = new SourceBreakpoint[array.size()];
            for (int i = 0; i < array.size(); i++) {
                // Each element must be a JSON object, or the cast fails. A null element gives a
                // null entry.
                sb[i] = from((JSONObject) array.get(i));
            }
            return sb;
        }
    }

    public int getLine() {
        return this.getInt("line");
    }

    /**
     * Null when the breakpoint has none.
     */
    public String getCondition() {
        return this.getString("condition");
    }

    /**
     * Null when the breakpoint has none.
     */
    public String getLogMessage() {
        return this.getString("logMessage");
    }

}
