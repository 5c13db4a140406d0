package dap.types;

import json.JSONObject;

/**
 * The body of an evaluate response; a variablesReference above 0 lets the client read the
 * result's children.
 */
public class EvaluateResult extends JSONObject {

    public EvaluateResult(String result) {
        // A reference of 0 means the result has no children to expand.
        this(result, 0);
    }

    public EvaluateResult(String result, int variablesReference) {
        put("result", result);
        put("variablesReference", variablesReference);
    }

    /**
     * The value, type and variablesReference of the variable.
     */
    public EvaluateResult(Variable variable) {
        // The values are copied when this is built, so later changes to the Variable don't reach
        // it. Its name and evaluateName are not carried over.
        put("result", variable.get("value"));
        put("type", variable.get("type"));
        put("variablesReference", variable.get("variablesReference"));
    }
}
