/*
 * Each shorter constructor chains to the five-argument one, so every key is always put.
 */
package dap.types;

import json.JSONObject;

/**
 * A variable of a variables response; a variablesReference above 0 lets the client read its
 * children.
 */
public class Variable extends JSONObject {

    /**
     * Variable("a", "1") puts type and evaluateName as null and variablesReference as 0.
     */
    public Variable(String name, String value) {
        this(name, value, null, null, 0);
    }

    public Variable(String name, String value, String type, int variablesReference) {
        this(name, value, type, null, variablesReference);
    }

    public Variable(String name, String value, String type, String evaluateName) {
        this(name, value, type, evaluateName, 0);
    }

    /**
     * Keys whose value is null are still put, so the caller of the shorter constructors decides
     * which of them the object holds.
     */
    public Variable(String name, String value, String type, String evaluateName, int variablesReference) {
        put("name", name);
        put("value", value);
        put("type", type);
        put("evaluateName", evaluateName);
        put("variablesReference", variablesReference);
    }
}
