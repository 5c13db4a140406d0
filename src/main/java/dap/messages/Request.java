/*
 * Represents an incoming debug-adapter request parsed from JSON. The constructor keeps the command
 * name and the optional arguments object. The static from method reads the command a second time
 * to pick the concrete subclass. Subclasses then read their own fields from getArguments().
 */
package dap.messages;

import dap.messages.requests.AttachRequest;
import dap.messages.requests.ContinueRequest;
import dap.messages.requests.DisconnectRequest;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.GoToRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.LaunchRequest;
import dap.messages.requests.NextRequest;
import dap.messages.requests.PauseRequest;
import dap.messages.requests.RestartFrameRequest;
import dap.messages.requests.ReverseContinueRequest;
import dap.messages.requests.ScopesRequest;
import dap.messages.requests.SetBreakpointsRequest;
import dap.messages.requests.SetExceptionBreakpoints;
import dap.messages.requests.SetFunctionBreakpointsRequest;
import dap.messages.requests.SourceRequest;
import dap.messages.requests.StackTraceRequest;
import dap.messages.requests.StepBackRequest;
import dap.messages.requests.StepInRequest;
import dap.messages.requests.StepOutRequest;
import dap.messages.requests.ThreadsRequest;
import dap.messages.requests.VariablesRequest;

import json.JSONObject;

public abstract class Request extends ProtocolMessage {


	private final String command;
	/**
	 * Read with getObjectOptional because a request may carry no arguments member, so subclasses
	 * that dereference getArguments() rely on their command always sending one.
	 */
	private final JSONObject arguments;

	@Override
	public String getType() {
		return "request";
	}

	public Request(JSONObject json) {
		// Java requires the superclass constructor to run first, before this class reads command
		// and arguments from the same JSON.
		super(json);
		this.command = json.getString("command");
		this.arguments = json.getObjectOptional("arguments");
	}

	protected JSONObject getArguments() {
		return this.arguments;
	}

	public String getCommand() {
		return this.command;
	}

	/**
	 * Dispatches by exact, case-sensitive comparison against each known command, so
	 * "setFunctionBreakpoints" yields a SetFunctionBreakpointsRequest. Calling equals on the
	 * literal keeps a null command from throwing here, and a null command simply matches nothing.
	 */
	protected static Request from(JSONObject json) {
		String command = json.getString("command");

		if("initialize".equals(command)) {
			return new InitializeRequest(json);
		} else if("launch".equals(command)) {
			return new LaunchRequest(json);
		} else if("attach".equals(command)) {
			return new AttachRequest(json);
		} else if("disconnect".equals(command)) {
			return new DisconnectRequest(json);
		} else if("setBreakpoints".equals(command)) {
			return new SetBreakpointsRequest(json);
		} else if("setFunctionBreakpoints".equals(command)) {
			return new SetFunctionBreakpointsRequest(json);
		} else if("setExceptionBreakpoints".equals(command)) {
			// Unlike its neighbours, this subclass name has no Request suffix, but it is still the
			// handler for setExceptionBreakpoints.
			return new SetExceptionBreakpoints(json);
		} else if("continue".equals(command)) {
			return new ContinueRequest(json);
		} else if("next".equals(command)) {
			return new NextRequest(json);
		} else if("stepIn".equals(command)) {
			return new StepInRequest(json);
		} else if("stepOut".equals(command)) {
			return new StepOutRequest(json);
		} else if("stepBack".equals(command)) {
			return new StepBackRequest(json);
		} else if("reverseContinue".equals(command)) {
			return new ReverseContinueRequest(json);
		} else if("restartFrame".equals(command)) {
			return new RestartFrameRequest(json);
		} else if("goto".equals(command)) {
			return new GoToRequest(json);
		} else if("pause".equals(command)) {
			return new PauseRequest(json);

		} else if("stackTrace".equals(command)) {
			return new StackTraceRequest(json);
		} else if("scopes".equals(command)) {
			return new ScopesRequest(json);
		} else if("variables".equals(command)) {
			return new VariablesRequest(json);
		} else if("source".equals(command)) {
			return new SourceRequest(json);
		} else if("threads".equals(command)) {
			return new ThreadsRequest(json);
		} else if("evaluate".equals(command)) {
			return new EvaluateRequest(json);
		}
		// Any command not listed above ends here, including a differently cased one such as
		// "Continue" and a null command.
		throw new IllegalArgumentException("Unhandled request: "+command);
	}

}
