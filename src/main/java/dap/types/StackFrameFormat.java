package dap.types;

import json.JSONObject;

/**
 * How a stack trace request asks its frames to be formatted, kept as it arrived.
 */
public class StackFrameFormat extends JSONObject {

    private StackFrameFormat(JSONObject object) {
        // Every key is copied, so none of the client's format options are lost.
        putAll(object);
    }

    public static StackFrameFormat from(JSONObject object) {
        if(object == null) {
            return null;
        }else {
            return new StackFrameFormat(object);
        }
    }
}
