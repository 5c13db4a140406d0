package dap.types;

import json.JSONObject;

/**
 * A checksum of a source file.
 */
public class Checksum extends JSONObject {

    /**
     * Named as the protocol writes them.
     */
    public enum ChecksumAlgorithm {
        /**
         * name() gives the protocol string, so these constants must not be renamed.
         */
        MD5, SHA1, SHA256, timestamp
    }
}
