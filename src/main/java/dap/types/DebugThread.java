package dap.types;

import json.JSONObject;

/**
 * A thread of a threads response.
 */
public class DebugThread extends JSONObject {

    public DebugThread(int id, String name) {
        // The id is the threadId that later requests use to name this thread.
        put("id", id);
        put("name", name);
    }
}
