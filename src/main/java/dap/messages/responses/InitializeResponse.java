/*
 * Builds the initialize body from a DebugAdapter.Capabilities when getBody is called, not when the
 * response is constructed. Each boolean flag is written under its own key every time. The three
 * lists go through putArray, which writes a key only when its list is present.
 */
package dap.messages.responses;

import dap.DebugAdapter;
import dap.messages.Request;
import dap.messages.Response;

import java.util.Arrays;

import json.JSONArray;
import json.JSONObject;

/**
 * Reply to the initialize request, carrying the adapter's capabilities as the body; a list that is
 * null is left out.
 */
public class InitializeResponse extends Response {

	private final DebugAdapter.Capabilities capabilities;

	public InitializeResponse(Request request, String message, DebugAdapter.Capabilities capabilities) {
		super(request, message);
		this.capabilities = capabilities;
	}

	@Override
	public JSONObject getBody() {
		// The capabilities are read here rather than copied in the constructor, so the body shows
		// their values as they are at this call.
		DebugAdapter.Capabilities c = this.capabilities;
		JSONObject body = new JSONObject();
		body.put("supportsConfigurationDoneRequest", c.supportsConfigurationDoneRequest());
		body.put("supportsFunctionBreakpoints", c.supportsFunctionBreakpoints());
		body.put("supportsConditionalBreakpoints", c.supportsConditionalBreakpoints());
		body.put("supportsHitConditionalBreakpoints", c.supportsHitConditionalBreakpoints());
		body.put("supportsEvaluateForHovers", c.supportsEvaluateForHovers());
		// The filters are added as the ExceptionBreakpointsFilter objects themselves, so each
		// keeps its filter, label, description and default keys in the JSON.
		putArray(body, "exceptionBreakpointFilters", c.getExceptionBreakpointFilters());
		body.put("supportsStepBack", c.supportsStepBack());
		body.put("supportsSetVariable", c.supportsSetVariable());
		body.put("supportsRestartFrame", c.supportsRestartFrame());
		body.put("supportsGotoTargetsRequest", c.supportsGotoTargetsRequest());
		body.put("supportsStepInTargetsRequest", c.supportsStepInTargetsRequest());
		body.put("supportsCompletionsRequest", c.supportsCompletionsRequest());
		putArray(body, "completionTriggerCharacters", c.getCompletionTriggerCharacters());
		body.put("supportsModulesRequest", c.supportsModulesRequest());
		putArray(body, "supportedChecksumAlgorithms", c.getSupportedChecksumAlgorithms());
		body.put("supportsRestartRequest", c.supportsRestartRequest());
		body.put("supportsExceptionOptions", c.supportsExceptionOptions());
		body.put("supportsValueFormattingOptions", c.supportsValueFormattingOptions());
		body.put("supportsExceptionInfoRequest", c.supportsExceptionInfoRequest());
		// The key is spelled "supportTerminateDebuggee", with no "s" after "support", and the
		// accessor has the same spelling, so the two stay paired under that name.
		body.put("supportTerminateDebuggee", c.supportTerminateDebuggee());
		body.put("supportsDelayedStackTraceLoading", c.supportsDelayedStackTraceLoading());
		body.put("supportsLoadedSourcesRequest", c.supportsLoadedSourcesRequest());
		body.put("supportsLogPoints", c.supportsLogPoints());
		body.put("supportsTerminateThreadsRequest", c.supportsTerminateThreadsRequest());
		body.put("supportsSetExpression", c.supportsSetExpression());
		body.put("supportsTerminateRequest", c.supportsTerminateRequest());
		body.put("supportsDataBreakpoints", c.supportsDataBreakpoints());
		body.put("supportsReadMemoryRequest", c.supportsReadMemoryRequest());
		body.put("supportsDisassembleRequest", c.supportsDisassembleRequest());
		body.put("supportsCancelRequest", c.supportsCancelRequest());
		body.put("supportsBreakpointLocationsRequest", c.supportsBreakpointLocationsRequest());
		body.put("supportsClipboardContext", c.supportsClipboardContext());
		body.put("supportsSteppingGranularity", c.supportsSteppingGranularity());
		body.put("supportsInstructionBreakpoints", c.supportsInstructionBreakpoints());
		return body;
	}

	/**
	 * A null array leaves the key out of the body entirely, while an empty array still writes the
	 * key with an empty list. For example, completionTriggerCharacters of { ".", ">" } gives [".",
	 * ">"], and null gives no completionTriggerCharacters key at all.
	 */
	private static void putArray(JSONObject body, String key, Object[] values) {
		if (values != null) {
			JSONArray array = new JSONArray();
			// Arrays.asList keeps the array's order, so the JSON list has its elements in the same
			// order as the capabilities gave them.
			array.addAll(Arrays.asList(values));
			body.put(key, array);
		}
	}
}
