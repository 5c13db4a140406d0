package dap.types;

import json.JSONObject;

/**
 * How a request asks values to be formatted; only the hex flag is kept.
 */
public class ValueFormat extends JSONObject {

    private ValueFormat(JSONObject object) {
        put("hex", object.get("hex"));
    }

    public static ValueFormat from(JSONObject object) {
        // Null in gives null, so a request without a format gets a null ValueFormat.
        if(object == null) {
            return null;
        }else {
            return new ValueFormat(object);
        }
    }
}
