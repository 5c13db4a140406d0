package dap.messages.requests;

import dap.messages.Request;
import dap.types.Source;

import json.JSONObject;

/**
 * Asks for the content of a source by its sourceReference.
 */
public class SourceRequest extends Request {

    private final Source source;
    private final int sourceReference;

    public SourceRequest(JSONObject json) {
        super(json);
        // source is optional, so Source.from may be given null.
        this.source = Source.from(getArguments().getObjectOptional("source"));
        // Read from the arguments even when source is given.
        this.sourceReference = getArguments().getInt("sourceReference");
    }

    /**
     * Null when the client leaves it out.
     */
    public Source getSource() {
        return this.source;
    }

    public int getSourceReference() {
        return this.sourceReference;
    }

}
