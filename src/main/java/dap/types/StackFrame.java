package dap.types;

import json.JSONObject;

/**
 * One frame of a stack trace response.
 */
public class StackFrame extends JSONObject {

    public StackFrame(int id, String name, Source source, int line, int column) {
        put("id", id);
        put("name", name);
        // The Source is nested as its own object and gives the frame's path or sourceReference.
        put("source", source);
        put("line", line);
        put("column", column);
    }
}
