/*
 * Defines what a debug target must implement to answer debug-adapter requests;
 * DebugAdapterProtocol decodes each incoming request, calls the matching method with fields taken
 * from it, and wraps the return value in the response. Methods that return a value supply the
 * response payload, while void methods only cause an empty success response. Any exception thrown
 * from a method is turned into an error response by the caller. Capabilities lists the feature
 * flags returned from initialize, and AbstractCapabilities answers false or null for all of them
 * so an implementation overrides only the features it offers.
 */
package dap;

import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
import dap.types.Breakpoint;
import dap.types.Checksum;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.ExceptionBreakpointsFilter;
import dap.types.FunctionBreakpoint;
import dap.types.Scope;
import dap.types.Source;
import dap.types.SourceBreakpoint;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.StackFrameFormat;
import dap.types.SteppingGranularity;
import dap.types.ValueFormat;
import dap.types.Variable;

import java.util.Map;

/**
 * The interface which needs to be implemented to receive DAP messages and
 * handle them accordingly.
 */
public interface DebugAdapter {

	/**
	 * Called for the initialize request; the returned object becomes the body of the
	 * InitializeResponse.
	 */
	Capabilities initialize (InitializeRequest initialize);

	/**
	 * Receives the filter ids from the request; the returned breakpoints go back in the response.
	 */
	Breakpoint[] setExceptionBreakpoints(String[] filters);

	/**
	 * terminateDebuggee is a boxed Boolean taken straight from the request, so implementations
	 * must accept null here, unlike restart.
	 */
	void disconnect (boolean restart, Boolean terminateDebuggee);

	/**
	 * The returned string is passed as the second argument of the LaunchResponse.
	 */
	String launch (boolean noDebug, Map <String, String> launchRequestArguments);
	
	/**
	 * Takes the raw attach arguments as a string map; an empty success response follows when it
	 * returns.
	 */
	void attach (Map <String, String> attachRequestArguments);

	DebugThread[] getThreads();

	/**
	 * Receives the source, the requested breakpoints, the line numbers and the modified flag in
	 * the order they come from the request.
	 */
	Breakpoint[] setBreakpoints (Source source, SourceBreakpoint[] breakpoints, int[] lines, boolean sourceModified);

	Breakpoint[] setFunctionBreakpoints (FunctionBreakpoint[] breakpoints);

	/**
	 * The returned flag is placed in the ContinueResponse.
	 */
	boolean resume (int threadId);

	void pause (int threadId);

	void next (int threadId, SteppingGranularity granularity);

	void stepIn (int threadId, SteppingGranularity granularity);

	void stepOut (int threadId, SteppingGranularity granularity);

	void stepBack (int threadId, SteppingGranularity granularity);

	void reverseContinue (int threadId);

	void restartFrame (int frameId);

	void goTo (int threadId, int targetId);

	/**
	 * startFrame, levels and format are passed through unchanged from the stack trace request.
	 */
	StackFrame[] getStackFrames (int threadId, int startFrame, int levels, StackFrameFormat format);

	Scope[] getScopes (int frameId);

	/**
	 * variablesReference, filter, start, count and format come from the variables request as is;
	 * the result forms the response body.
	 */
	Variable[] getVariables (int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format);

	SourceResult getSource (Source source, int sourceReference);

	/**
	 * The result is wrapped in an EvaluateResponse; a thrown exception becomes an error response
	 * instead.
	 */
	EvaluateResult evaluate (String expression, int frameId, EvaluateRequest.Context context, ValueFormat format);


	/**
	 * Feature flags reported to the client in the InitializeResponse; the two getters with array
	 * results may return null.
	 */
	public static interface Capabilities {
		boolean supportsConfigurationDoneRequest();
		boolean supportsFunctionBreakpoints();
		boolean supportsConditionalBreakpoints();
		boolean supportsHitConditionalBreakpoints();
		boolean supportsEvaluateForHovers();
		ExceptionBreakpointsFilter[] getExceptionBreakpointFilters();
		boolean supportsStepBack();
		boolean supportsSetVariable();
		boolean supportsRestartFrame();
		boolean supportsGotoTargetsRequest();
		boolean supportsStepInTargetsRequest();
		boolean supportsCompletionsRequest();
		String[] getCompletionTriggerCharacters(); // The set of characters that should trigger completion in a REPL. If not specified, the UI should assume the '.' character.
		boolean supportsModulesRequest();
		Checksum.ChecksumAlgorithm[] getSupportedChecksumAlgorithms(); // The checksum algorithms supported by the debug adapter.
		boolean supportsRestartRequest();
		boolean supportsExceptionOptions();
		boolean supportsValueFormattingOptions();
		boolean supportsExceptionInfoRequest();
		boolean supportTerminateDebuggee();
		boolean supportsDelayedStackTraceLoading();
		boolean supportsLoadedSourcesRequest();
		boolean supportsLogPoints();
		boolean supportsTerminateThreadsRequest();
		boolean supportsSetExpression();
		boolean supportsTerminateRequest();
		boolean supportsDataBreakpoints();
		boolean supportsReadMemoryRequest();
		boolean supportsDisassembleRequest();
		boolean supportsCancelRequest();
		boolean supportsBreakpointLocationsRequest();
		boolean supportsClipboardContext();
		boolean supportsSteppingGranularity();
		boolean supportsInstructionBreakpoints();
	}


	/**
	 * Base for Capabilities that answers false for every flag and null for every array, so a
	 * subclass overrides only what it supports.
	 */
	public static abstract class AbstractCapabilities implements Capabilities {

		@Override
		public boolean supportsConfigurationDoneRequest() { return false; }

		@Override
		public boolean supportsFunctionBreakpoints() { return false; }

		@Override
		public boolean supportsConditionalBreakpoints() { return false; }

		@Override
		public boolean supportsHitConditionalBreakpoints() { return false; }

		@Override
		public boolean supportsEvaluateForHovers() { return false; }

		/**
		 * Null means no exception filters are offered.
		 */
		@Override
		public ExceptionBreakpointsFilter[] getExceptionBreakpointFilters() { return null; }

		@Override
		public boolean supportsStepBack() { return false; }

		@Override
		public boolean supportsSetVariable() { return false; }

		@Override
		public boolean supportsRestartFrame() { return false; }

		@Override
		public boolean supportsGotoTargetsRequest() { return false; }

		@Override
		public boolean supportsStepInTargetsRequest() { return false; }

		@Override
		public boolean supportsCompletionsRequest() { return false; }

		@Override
		public String[] getCompletionTriggerCharacters() { return null; }

		@Override
		public boolean supportsModulesRequest() { return false; }

		/**
		 * Null means no checksum algorithms are offered.
		 */
		@Override
		public Checksum.ChecksumAlgorithm[] getSupportedChecksumAlgorithms() { return null; }

		@Override
		public boolean supportsRestartRequest() { return false; }

		@Override
		public boolean supportsExceptionOptions() { return false; }

		@Override
		public boolean supportsValueFormattingOptions() { return false; }

		@Override
		public boolean supportsExceptionInfoRequest() { return false; }

		@Override
		public boolean supportTerminateDebuggee() { return false; }

		@Override
		public boolean supportsDelayedStackTraceLoading() { return false; }

		@Override
		public boolean supportsLoadedSourcesRequest() { return false; }

		@Override
		public boolean supportsLogPoints() { return false; }

		@Override
		public boolean supportsTerminateThreadsRequest() { return false; }

		@Override
		public boolean supportsSetExpression() { return false; }

		@Override
		public boolean supportsTerminateRequest() { return false; }

		@Override
		public boolean supportsDataBreakpoints() { return false; }

		@Override
		public boolean supportsReadMemoryRequest() { return false; }

		@Override
		public boolean supportsDisassembleRequest() { return false; }

		@Override
		public boolean supportsCancelRequest() { return false; }

		@Override
		public boolean supportsBreakpointLocationsRequest() { return false; }

		@Override
		public boolean supportsClipboardContext() { return false; }

		@Override
		public boolean supportsSteppingGranularity() { return false; }

		@Override
		public boolean supportsInstructionBreakpoints() { return false; }

	}

}
