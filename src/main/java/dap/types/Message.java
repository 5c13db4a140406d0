package dap.types;

import json.JSONObject;

/**
 * The error of an error response.
 */
public class Message extends JSONObject {

    public Message(int id, String format, boolean showUser) {
        put("id", id);
        // format is the text to show, and showUser asks the client to show it.
        put("format", format);
        put("showUser", showUser);
    }
}
