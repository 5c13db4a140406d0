/*
 * Request for the setFunctionBreakpoints command, whose constructor converts the arguments'
 * breakpoints array into FunctionBreakpoint objects once for getBreakpoints to return.
 */
package dap.messages.requests;

import dap.messages.Request;
import dap.types.FunctionBreakpoint;

import json.JSONObject;

public class SetFunctionBreakpointsRequest extends Request {

    private final FunctionBreakpoint[] breakpoints;

    public SetFunctionBreakpointsRequest(JSONObject json) {
        super(json);

        // getArguments() is dereferenced directly, so this request must carry arguments. A missing
        // breakpoints array leaves the field null through FunctionBreakpoint.from.
        this.breakpoints = FunctionBreakpoint.from(getArguments().getArray("breakpoints"));
    }

    public FunctionBreakpoint[] getBreakpoints() {
        return this.breakpoints;
    }

}
