package dap.types;

import json.JSONObject;

/**
 * The body of a source response.
 */
public class SourceResult extends JSONObject {

    public SourceResult(String content, String mimeType) {
        put("content", content);
        // The mimeType tells the client how to show the content.
        put("mimeType", mimeType);
    }
}
