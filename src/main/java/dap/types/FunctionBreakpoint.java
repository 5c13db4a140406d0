/*
 * Typed view of a function-breakpoint JSON object. The static from methods copy name, condition
 * and hitCondition out of parsed JSON into a new instance, and the getters read them back as
 * strings. Both overloads turn null input into a null result.
 */
package dap.types;

import json.JSONArray;
import json.JSONObject;

public class FunctionBreakpoint extends JSONObject {

    private FunctionBreakpoint(Object name, Object condition, Object hitCondition) {
        put("name", name);
        put("condition", condition);
        put("hitCondition", hitCondition);
    }

    private FunctionBreakpoint(JSONObject object) {
        // Only these three keys are copied, so any other member of the source object is dropped.
        this(object.get("name"), object.get("condition"), object.get("hitCondition"));
    }

    public static FunctionBreakpoint from(JSONObject object) {
        if(object == null) {
            return null;
        }else {
            return new FunctionBreakpoint(object);
        }
    }

    public static FunctionBreakpoint[] from(JSONArray array) {
        if(array == null) {
            return null;
        }else {
            FunctionBreakpoint[] fb = new FunctionBreakpoint[array.size()];
            for (int i = 0; i < array.size(); i++) {
                // Each element is cast to JSONObject, so a non-object element throws
                // ClassCastException, while a null element leaves a null entry in the result.
                fb[i] = from((JSONObject) array.get(i));
            }
            return fb;
        }
    }

    public String getName() {
        return this.getString("name");
    }

    public String getCondition() {
        return this.getString("condition");
    }

    public String getHitCondition() {
        return this.getString("hitCondition");
    }

}
