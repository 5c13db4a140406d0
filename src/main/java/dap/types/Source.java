package dap.types;

import java.io.File;

import json.JSONObject;

/**
 * A source file, given by its path, or a virtual source whose content is read with a source
 * request by its sourceReference.
 */
public class Source extends JSONObject {

    public Source(File file) {
        put("name", file.getName());
        // An absolute path makes a relative File still name a single place for the client.
        put("path", file.getAbsolutePath());
    }

    /**
     * A virtual source named after the ROM file.
     */
    public Source(File rom, int sourceReference) {
        put("name", rom.getName());
        // There is no path, so the client must fetch the content with a source request.
        put("sourceReference", sourceReference);
    }

    /**
     * Kept as it arrived, so it goes back to the client unchanged.
     */
    private Source(JSONObject object) {
        putAll(object);
    }

    public static Source from(JSONObject object) {
        // Null in gives null out, so an absent source stays absent.
        if(object == null) {
            return null;
        }else {
            return new Source(object);
        }
    }

    public String getPath() {
        return this.getString("path");
    }

    /**
     * 0 when the source has none.
     */
    public int getSourceReference() {
        return this.getInt("sourceReference");
    }

}
