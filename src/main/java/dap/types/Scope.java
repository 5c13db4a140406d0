package dap.types;

import java.util.Locale;

import json.JSONObject;

/**
 * A named group of variables of a stack frame, read with a variables request by its
 * variablesReference.
 */
public class Scope extends JSONObject {

    /**
     * Sent in lower case.
     */
    public enum PresentationHint {
        REGISTERS, LOCALS, GLOBALS
    }

    public Scope(String name, PresentationHint presentationHint, int variablesReference, boolean expensive) {
        put("name", name);
        // A null hint throws here. Locale.ROOT makes LOCALS become locals under any default
        // locale.
        put("presentationHint", presentationHint.name().toLowerCase(Locale.ROOT));
        put("variablesReference", variablesReference);
        put("expensive", expensive);
    }
}
