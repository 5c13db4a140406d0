package dap.messages.requests;

import dap.messages.Request;
import dap.types.ValueFormat;

import json.JSONObject;

/**
 * Asks for the value of an expression; frameId is 0 when left out.
 */
public class EvaluateRequest extends Request {

    /**
     * Where the expression comes from; null when the client leaves it out.
     */
    public enum Context {
        WATCH, REPL, HOVER, CLIPBOARD, VARIABLES
    }

    private final String expression;
    private final int frameId;
    private final Context context;
    private final ValueFormat format;

    public EvaluateRequest(JSONObject json) {
        super(json);
        this.expression = getArguments().getString("expression");
        // Without a frameId the expression has no frame to be evaluated in; 0 stands for that.
        this.frameId = getArguments().getInt("frameId");
        this.context = getArguments().getEnum("context", Context.class);
        // format is optional, so ValueFormat.from may be given null.
        this.format = ValueFormat.from(getArguments().getObjectOptional("format"));
    }

    public String getExpression() {
        return this.expression;
    }

    public int getFrameId() {
        return this.frameId;
    }

    public Context getContext() {
        return this.context;
    }

    public ValueFormat getFormat() {
        return this.format;
    }

}
