/*
 * Connects a DebugAdapter to a DebugAdapterBaseProtocol listening on a given port and routes
 * messages between them. Each incoming message is decoded into a ProtocolMessage; requests are
 * matched by type, passed to the adapter, and answered with the matching response or, when the
 * adapter throws, with an error response. Responses and events from the other side are only
 * printed. The send methods let the surrounding code push events such as stopped, continued or
 * output over the same connection, and stop, close and isConnected delegate straight to the base
 * protocol.
 */
package dap;

import dap.base.DebugAdapterBaseProtocol;
import dap.base.DebugAdapterProtocolMessage;
import dap.base.DebugAdapterProtocolMessageHandler;
import dap.messages.Event;
import dap.messages.ProtocolMessage;
import dap.messages.Request;
import dap.messages.Response;
import dap.messages.events.BreakpointEvent;
import dap.messages.events.CapabilitiesEvent;
import dap.messages.events.ContinuedEvent;
import dap.messages.events.InitializedEvent;
import dap.messages.events.OutputEvent;
import dap.messages.events.StoppedEvent;
import dap.messages.events.TerminatedEvent;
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
import dap.messages.responses.AttachResponse;
import dap.messages.responses.ContinueResponse;
import dap.messages.responses.DisconnectResponse;
import dap.messages.responses.ErrorResponse;
import dap.messages.responses.EvaluateResponse;
import dap.messages.responses.InitializeResponse;
import dap.messages.responses.LaunchResponse;
import dap.messages.responses.NextResponse;
import dap.messages.responses.PauseResponse;
import dap.messages.responses.RestartFrameResponse;
import dap.messages.responses.ReverseContinueResponse;
import dap.messages.responses.ScopesResponse;
import dap.messages.responses.SetBreakpointsResponse;
import dap.messages.responses.SetExceptionBreakpointsResponse;
import dap.messages.responses.SetFunctionBreakpointsResponse;
import dap.messages.responses.SourceResponse;
import dap.messages.responses.StackTraceResponse;
import dap.messages.responses.StepBackResponse;
import dap.messages.responses.StepInResponse;
import dap.messages.responses.StepOutResponse;
import dap.messages.responses.ThreadsResponse;
import dap.messages.responses.VariablesResponse;
import dap.types.Breakpoint;
import dap.types.DebugThread;
import dap.types.EvaluateResult;
import dap.types.Message;
import dap.types.Scope;
import dap.types.SourceResult;
import dap.types.StackFrame;
import dap.types.Variable;

import java.io.IOException;
import java.util.Map;

/**
 * Package-private, so only code in the dap package builds and drives it.
 */
class DebugAdapterProtocol {

	private static final boolean DEBUG = false;

	/**
	 * The port and message handler go to the base protocol; an IOException from building it
	 * propagates to the caller.
	 */
	public DebugAdapterProtocol (final int port, final DebugAdapter debugAdapter) throws IOException {

		// Checked before the base protocol is built, so a null adapter fails without that object
		// being created.
		if (debugAdapter == null) {
			throw new IllegalArgumentException ("debugAdapter must not be null");
		}

		// All request handling runs inside this callback, on whatever thread the base protocol
		// uses to deliver messages.
		baseProtocol = new DebugAdapterBaseProtocol (port, new DebugAdapterProtocolMessageHandler() {
			@Override
			public void handleMessage (final DebugAdapterProtocolMessage message) {

				// Converts the raw message into a typed request, response or event; the instanceof
				// checks below rely on that type.
				final ProtocolMessage protocolMessage = ProtocolMessage.from (message);

				// Only requests receive a reply; responses and events fall through to the logging
				// branches.
				if (protocolMessage instanceof Request) {

					try {

						// Request types are tested one after another; a request type missing from
						// this chain gets no response at all.
						if (protocolMessage instanceof InitializeRequest) {
							final InitializeRequest request = (InitializeRequest) protocolMessage;
							final DebugAdapter.Capabilities capabilities = debugAdapter.initialize (request);
							// The second constructor argument is null in every success response
							// built here.
							sendMessage (new InitializeResponse (request, null, capabilities));
						} else if (protocolMessage instanceof DisconnectRequest) {
							final DisconnectRequest request = (DisconnectRequest) protocolMessage;
							debugAdapter.disconnect (request.isRestart(), request.getTerminateDebuggee());
							sendMessage (new DisconnectResponse (request, null));
							// The connection is stopped only after the response has been handed to
							// sendMessage, so the client still receives its acknowledgement.
							stop();
						} else if (protocolMessage instanceof SetExceptionBreakpoints) {
							final SetExceptionBreakpoints exceptionRequest = (SetExceptionBreakpoints) protocolMessage;
							final Breakpoint[] exceptionBreakpoints = debugAdapter.setExceptionBreakpoints (exceptionRequest.getFilters());
							sendMessage (new SetExceptionBreakpointsResponse (exceptionRequest, null, exceptionBreakpoints));
						} else if (protocolMessage instanceof LaunchRequest) {
							final LaunchRequest request = (LaunchRequest) protocolMessage;
							// The adapter's return value is passed along as the response's second
							// argument.
							final String s = debugAdapter.launch (request.isNoDebug(), request.getArguments());
							sendMessage (new LaunchResponse (request, s));
						} else if (protocolMessage instanceof ThreadsRequest) {
							final ThreadsRequest request = (ThreadsRequest) protocolMessage;
							final DebugThread[] threads = debugAdapter.getThreads();
							sendMessage (new ThreadsResponse (request, null, threads));
						} else if (protocolMessage instanceof SetBreakpointsRequest) {
							final SetBreakpointsRequest request = (SetBreakpointsRequest) protocolMessage;
							final Breakpoint[] breakpoints = debugAdapter.setBreakpoints (
								request.getSource(),
								request.getBreakpoints(),
								request.getLines(),
								request.isSourceModified()
							);
							sendMessage (new SetBreakpointsResponse (request, null, breakpoints));
						} else if (protocolMessage instanceof SetFunctionBreakpointsRequest) {
							final SetFunctionBreakpointsRequest request = (SetFunctionBreakpointsRequest) protocolMessage;
							final Breakpoint[] breakpoints = debugAdapter.setFunctionBreakpoints (request.getBreakpoints());
							sendMessage (new SetFunctionBreakpointsResponse (request, null, breakpoints));
						} else if (protocolMessage instanceof ContinueRequest) {
							final ContinueRequest request = (ContinueRequest) protocolMessage;
							// The adapter's return value becomes the ContinueResponse flag.
							final boolean resume = debugAdapter.resume (request.getThreadId());
							sendMessage (new ContinueResponse (request, null, resume));
						} else if (protocolMessage instanceof PauseRequest) {
							final PauseRequest request = (PauseRequest) protocolMessage;
							debugAdapter.pause (request.getThreadId());
							sendMessage (new PauseResponse (request, null));
						} else if (protocolMessage instanceof NextRequest) {
							final NextRequest request = (NextRequest) protocolMessage;
							debugAdapter.next (request.getThreadId(), request.getGranularity());
							sendMessage (new NextResponse (request, null));
						} else if (protocolMessage instanceof StepInRequest) {
							final StepInRequest request = (StepInRequest) protocolMessage;
							debugAdapter.stepIn (request.getThreadId(), request.getGranularity());
							sendMessage (new StepInResponse (request, null));
						} else if (protocolMessage instanceof StepOutRequest) {
							final StepOutRequest request = (StepOutRequest) protocolMessage;
							debugAdapter.stepOut (request.getThreadId(), request.getGranularity());
							sendMessage (new StepOutResponse (request, null));
						} else if (protocolMessage instanceof StepBackRequest) {
							final StepBackRequest request = (StepBackRequest) protocolMessage;
							debugAdapter.stepBack (request.getThreadId(), request.getGranularity());
							sendMessage (new StepBackResponse (request, null));
						} else if (protocolMessage instanceof ReverseContinueRequest) {
							final ReverseContinueRequest request = (ReverseContinueRequest) protocolMessage;
							debugAdapter.reverseContinue (request.getThreadId());
							sendMessage (new ReverseContinueResponse (request, null));
						} else if (protocolMessage instanceof RestartFrameRequest) {
							final RestartFrameRequest request = (RestartFrameRequest) protocolMessage;
							debugAdapter.restartFrame (request.getFrameId());
							sendMessage (new RestartFrameResponse (request, null));
						} else if (protocolMessage instanceof GoToRequest) {
							final GoToRequest request = (GoToRequest) protocolMessage;
							debugAdapter.goTo (request.getThreadId(), request.getTargetId());
							sendMessage (new RestartFrameResponse (request, null));
						} else if (protocolMessage instanceof StackTraceRequest) {
							final StackTraceRequest request = (StackTraceRequest) protocolMessage;
							// startFrame, levels and format are forwarded without checks; range
							// handling belongs to the adapter.
							final StackFrame[] stackFrames = debugAdapter.getStackFrames (
								request.getThreadId(),
								request.getStartFrame(),
								request.getLevels(),
								request.getStackFrameFormat()
							);
							sendMessage (new StackTraceResponse (request, null, stackFrames));
						} else if (protocolMessage instanceof ScopesRequest) {
							final ScopesRequest request = (ScopesRequest) protocolMessage;
							final Scope[] scopes = debugAdapter.getScopes (request.getFrameId());
							sendMessage (new ScopesResponse (request, null, scopes));
						} else if (protocolMessage instanceof VariablesRequest) {
							final VariablesRequest request = (VariablesRequest) protocolMessage;
							final Variable[] variables = debugAdapter.getVariables (
								request.getVariablesReference(),
								request.getFilter(),
								request.getStart(),
								request.getCount(),
								request.getFormat()
							);
							sendMessage (new VariablesResponse (request, null, variables));
						} else if (protocolMessage instanceof AttachRequest) {
							final AttachRequest request = (AttachRequest) protocolMessage;
							debugAdapter.attach (request.getArguments());
							sendMessage (new AttachResponse (request, null));
						} else if (protocolMessage instanceof SourceRequest) {
							final SourceRequest request = (SourceRequest) protocolMessage;
							final SourceResult source = debugAdapter.getSource (
								request.getSource(),
								request.getSourceReference()
							);
							sendMessage (new SourceResponse (request, null, source));
						} else if (protocolMessage instanceof EvaluateRequest) {
							final EvaluateRequest request = (EvaluateRequest) protocolMessage;
							final EvaluateResult result = debugAdapter.evaluate (
								request.getExpression(),
								request.getFrameId(),
								request.getContext(),
								request.getFormat()
							);
							sendMessage (new EvaluateResponse (request, null, result));
						}

					} catch (final Exception e) {

						String errorLocation = null;
						final StackTraceElement[] stackTrace = e.getStackTrace();
						// Only the top stack frame is kept, giving the place the exception was
						// thrown.
						if (stackTrace != null && stackTrace.length > 0) {
							errorLocation = stackTrace[0].toString();
						}
						// The cast holds because this branch runs only for Request instances; the
						// message has id 1 and asks the client to show it, with text such as
						// "Error handling request ScopesRequest: NullPointerException : detail"
						// followed by the frame on a new line.
						sendMessage (new ErrorResponse ((Request) protocolMessage, "exception", new Message (
							1,
								"Error handling request " + protocolMessage.getClass().getSimpleName()
								+ ": " + e.getClass().getSimpleName()
								+ (e.getLocalizedMessage() != null ? (" : " + e.getLocalizedMessage()) : "")
								+ ((errorLocation != null) ? ("\n" + errorLocation) : ""),
							/* showUser= */ true
						)));
						// The full trace goes to standard error as well, since the client sees
						// only the top frame.
						e.printStackTrace();
					}

				} else if (protocolMessage instanceof Response) {
					// Replies from the client are printed and otherwise ignored.
					System.out.println ("Response received: " + protocolMessage);
				} else if (protocolMessage instanceof Event) {
					System.out.println ("Event received: " + protocolMessage);
				}
			}
		});
	}

	/**
	 * Called after a disconnect request has been answered, and open to other code in the package.
	 */
	void stop() {
		baseProtocol.stop();
	}

	void close() {
		baseProtocol.close();
	}

	/**
	 * Shared path for both responses from the handler and events from the helpers below.
	 */
	void sendMessage (final ProtocolMessage protocolMessage) {
		baseProtocol.sendMessage (protocolMessage);
	}

	/**
	 * The send helpers below only build the event object and pass it to sendMessage.
	 */
	void sendInitializedEvent() {
		sendMessage (new InitializedEvent());
	}

	/**
	 * Overloads of increasing detail build StoppedEvent from the given fields.
	 */
	void sendStoppedEvent (final StoppedEvent.Reason reason, final int threadId) {
		sendMessage (new StoppedEvent (reason, threadId));
	}

	void sendStoppedEvent (final StoppedEvent.Reason reason, final String description, final int threadId, final String text) {
		sendMessage (new StoppedEvent (reason, description, threadId, text));
	}

	/**
	 * preserveFocusHint and allThreadsStopped are boxed, so callers may pass null for either.
	 */
	void sendStoppedEvent (final StoppedEvent.Reason reason, final String description, final int threadId, final Boolean preserveFocusHint, final String text, final Boolean allThreadsStopped) {
		sendMessage (new StoppedEvent (reason, description, threadId, preserveFocusHint, text, allThreadsStopped));
	}

	void sendContinuedEvent (final int threadId) {
		sendMessage (new ContinuedEvent (threadId));
	}

	/**
	 * allThreadsContinued is boxed, so null may be passed.
	 */
	void sendContinuedEvent (final int threadId, final Boolean allThreadsContinued) {
		sendMessage (new ContinuedEvent (threadId, allThreadsContinued));
	}

	void sendBreakpointEvent (final BreakpointEvent.Reason reason, final Breakpoint breakpoint) {
		sendMessage (new BreakpointEvent (reason, breakpoint));
	}

	void sendTerminatedEvent() {
		sendMessage (new TerminatedEvent());
	}

	void sendOutputEvent (final String output) {
		sendMessage (new OutputEvent (output));
	}

	/**
	 * The capability map is passed to CapabilitiesEvent as is.
	 */
	void sendCapabilitiesEvent (final Map <String, Object> capabilities) {
		sendMessage (new CapabilitiesEvent (capabilities));
	}

	/**
	 * Answered by the base protocol.
	 */
	boolean isConnected() {
		return baseProtocol.isConnected();
	}


	// === Internal implementation =======================================

	private final DebugAdapterBaseProtocol baseProtocol;
}
