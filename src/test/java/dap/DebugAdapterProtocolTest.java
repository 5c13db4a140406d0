/*
 * Runs the debug adapter over a real TCP socket against a scripted client. TestAdapter answers
 * each request with fixed data and records in its fields what reached it. Client frames JSON with
 * Content-Length headers, numbers its requests and collects every message up to the matching
 * response. Before each test a fresh adapter is started on a free port, and it is closed after the
 * test. The tests walk one session from initialize to disconnect, check that a second client gets
 * a new session, and check that unknown commands, broken JSON and adapter exceptions do not end
 * the session.
 */
package dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dap.messages.events.StoppedEvent;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
import dap.types.Breakpoint;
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

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import json.JSONObject;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugAdapterProtocolTest {

	/** A debug adapter for a one-thread program that stops at the first of its breakpoints */
	static class TestAdapter extends AbstractDebugAdapter {
		/**
		 * Starts true and is overwritten from the initialize request, so the test can see the
		 * client's false arrive.
		 */
		boolean linesStartAt1 = true;
		Map<String, String> launchArguments;
		Source source;
		int[] breakpointLines;
		int line;
		EvaluateRequest.Context context;
		/**
		 * Keeps the boxed value that disconnect receives, so the test compares it against
		 * Boolean.TRUE.
		 */
		Boolean terminateDebuggee;
		/**
		 * Stays -1 until restartFrame runs, so a frame id of 3 afterwards shows that the request
		 * got through.
		 */
		int restartedFrame = -1;

		TestAdapter(int port) throws IOException {
			super(port);
		}

		@Override
		public Capabilities initialize(InitializeRequest initialize) {
			// Only step back and a single default exception filter are switched on; every other
			// capability is left to AbstractCapabilities, which the test sees as false or absent.
			linesStartAt1 = initialize.isLinesStartAt1();
			return new AbstractCapabilities() {
				@Override
				public boolean supportsStepBack() {
					return true;
				}

				@Override
				public ExceptionBreakpointsFilter[] getExceptionBreakpointFilters() {
					return new ExceptionBreakpointsFilter[] {new ExceptionBreakpointsFilter("Exception0", "Stack overflow", null, true)};
				}
			};
		}

		@Override
		public String launch(boolean noDebug, Map<String, String> args) {
			// Returning a message reports a failed launch with that text as the response message;
			// returning null lets the launch succeed.
			if (args.get("program") == null) {
				return "No program";
			}
			launchArguments = args;
			// Every launch argument arrives as a string, so the JSON true is parsed back from the
			// text "true".
			if (Boolean.parseBoolean(args.get("stopOnEntry"))) {
				sendStoppedEvent(StoppedEvent.Reason.ENTRY, 1);
			}
			return null;
		}

		@Override
		public Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] breakpoints, int[] lines, boolean sourceModified) {
			this.source = source;
			// Only the lines are kept, and resume later stops at the first of them. A breakpoint
			// with a condition gets a message, and the test expects that one to come back
			// unverified.
			breakpointLines = new int[breakpoints.length];
			Breakpoint[] result = new Breakpoint[breakpoints.length];
			for (int i = 0; i < breakpoints.length; i++) {
				breakpointLines[i] = breakpoints[i].getLine();
				result[i] = new Breakpoint(breakpoints[i].getCondition() == null ? null : "Conditions not supported", source, breakpointLines[i]);
			}
			return result;
		}

		@Override
		public boolean resume(int threadId) {
			// Needs setBreakpoints to have run first with at least one breakpoint. Both events are
			// sent before this returns, so the client collects them ahead of the continue
			// response.
			line = breakpointLines[0];
			sendContinuedEvent(threadId);
			sendStoppedEvent(StoppedEvent.Reason.BREAKPOINT, threadId);
			return true;
		}

		@Override
		public StackFrame[] getStackFrames(int threadId, int startFrame, int levels, StackFrameFormat format) {
			// A single frame at the current line, in whichever source setBreakpoints stored last.
			return new StackFrame[] {new StackFrame(0, "main", source, line, 1)};
		}

		@Override
		public Scope[] getScopes(int frameId) {
			// Reference 7 is the one getVariables answers; the test reads it from this scope
			// instead of writing 7 itself.
			return new Scope[] {new Scope("Registers", Scope.PresentationHint.REGISTERS, 7, false)};
		}

		@Override
		public Variable[] getVariables(int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format) {
			// Any other reference gets an empty array.
			return variablesReference == 7 ? new Variable[] {new Variable("A", "$12"), new Variable("HL", "$C000", "word", 0)} : new Variable[0];
		}

		@Override
		public EvaluateResult evaluate(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format) {
			if (expression.isEmpty()) {
				// An empty expression throws, which is how the test reaches the error-response
				// path.
				throw new IllegalStateException("Nothing to evaluate");
			}
			this.context = context;
			return new EvaluateResult(expression + " = $12", 0);
		}

		@Override
		public void disconnect(boolean restart, Boolean terminateDebuggee) {
			this.terminateDebuggee = terminateDebuggee;
		}

		@Override
		public DebugThread[] getThreads() {
			return new DebugThread[] {new DebugThread(1, "CPU")};
		}

		@Override
		public Breakpoint[] setExceptionBreakpoints(String[] filters) {
			return NO_BREAKPOINTS;
		}

		@Override
		public void attach(Map<String, String> args) {}

		@Override
		public Breakpoint[] setFunctionBreakpoints(FunctionBreakpoint[] breakpoints) {
			return NO_BREAKPOINTS;
		}

		@Override
		public void pause(int threadId) {}

		@Override
		public void next(int threadId, SteppingGranularity granularity) {}

		@Override
		public void stepIn(int threadId, SteppingGranularity granularity) {}

		@Override
		public void stepOut(int threadId, SteppingGranularity granularity) {}

		@Override
		public void stepBack(int threadId, SteppingGranularity granularity) {}

		@Override
		public void reverseContinue(int threadId) {}

		@Override
		public void restartFrame(int frameId) {
			restartedFrame = frameId;
		}

		@Override
		public SourceResult getSource(Source source, int sourceReference) {
			return null;
		}
	}

	/** The editor's side: sends requests and keeps what comes back */
	static class Client implements AutoCloseable {
		final Socket socket;
		final InputStream in;
		final List<JSONObject> received = new ArrayList<>();
		/**
		 * Seq of the last request sent; request increments it first, so the first request is 1.
		 */
		int seq;

		Client(int port) throws IOException {
			socket = new Socket("127.0.0.1", port);
			// A read that gets no data for five seconds fails, so a test cannot wait forever for a
			// response that never comes.
			socket.setSoTimeout(5000);
			in = new BufferedInputStream(socket.getInputStream());
		}

		void send(String text) throws IOException {
			byte[] content = text.getBytes(StandardCharsets.UTF_8);
			// The length counts the UTF-8 bytes of the body, not its characters, because the
			// reader takes exactly that many bytes.
			socket.getOutputStream().write(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			socket.getOutputStream().write(content);
		}

		/** Sends the request and returns its response; the messages before it are kept */
		JSONObject request(String command, String arguments) throws IOException {
			int requestSeq = ++seq;
			send("{\"seq\":" + requestSeq + ",\"type\":\"request\",\"command\":\"" + command + "\",\"arguments\":" + arguments + "}");
			// Events that arrive before the response are added to received as well, so event can
			// find them later.
			while (true) {
				JSONObject message = read();
				received.add(message);
				if ("response".equals(message.getString("type"))) {
					// Makes sure the response answers this request and not an earlier one.
					assertEquals(requestSeq, message.getInt("request_seq"));
					assertEquals(command, message.getString("command"));
					return message;
				}
			}
		}

		/** The body of the last event with the name received so far */
		JSONObject event(String name) {
			// Searches from the newest message down, so the latest event of that name wins, e.g.
			// the breakpoint stop rather than the earlier entry stop.
			for (int i = received.size() - 1; i >= 0; i--) {
				if (name.equals(received.get(i).getString("event"))) {
					return received.get(i).getObjectOptional("body");
				}
			}
			throw new AssertionError("No " + name + " event in " + received);
		}

		/** One message; null at the end of the connection */
		JSONObject read() throws IOException {
			StringBuilder header = new StringBuilder();
			int c;
			// Reads byte by byte up to the blank line that ends the header, so no byte of the body
			// is taken early.
			while (!header.toString().endsWith("\r\n\r\n")) {
				if ((c = in.read()) < 0) {
					return null;
				}
				header.append((char) c);
			}
			// Keeps only the digits after Content-Length:. The (?s) flag lets .* run across the
			// header's line breaks.
			int length = Integer.parseInt(header.toString().replaceAll("(?s)Content-Length: (\\d+).*", "$1"));
			return JSONObject.parse(new String(in.readNBytes(length), StandardCharsets.UTF_8));
		}

		@Override
		public void close() throws IOException {
			socket.close();
		}
	}

	static int freePort() throws IOException {
		// Port 0 lets the system choose a free port; it is released when the try block closes the
		// socket, so the adapter can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	int port;
	TestAdapter adapter;

	@BeforeEach
	void start() throws IOException {
		port = freePort();
		adapter = new TestAdapter(port);
	}

	@AfterEach
	void stop() {
		adapter.close();
	}

	static JSONObject get(JSONObject body, String arrayKey, int index) {
		// Expects the array element to be a JSON object.
		return (JSONObject) body.getArray(arrayKey).get(index);
	}

	@Test
	void sessionStopsAtBreakpointAndReadsState() throws Exception {
		try (Client client = new Client(port)) {
			JSONObject response = client.request("initialize", "{\"adapterID\":\"test\",\"linesStartAt1\":false}");
			// The adapter numbers its own messages from 1, apart from the client's numbers.
			assertEquals(1, response.getInt("seq"));
			assertTrue(response.getBoolean("success"));
			assertFalse(adapter.linesStartAt1);
			JSONObject capabilities = response.getObjectOptional("body");
			assertTrue(capabilities.getBoolean("supportsStepBack"));
			// Capabilities the adapter leaves unset still appear as false, while
			// completionTriggerCharacters is left out altogether.
			assertEquals(false, capabilities.get("supportsFunctionBreakpoints"));
			assertEquals("Stack overflow", get(capabilities, "exceptionBreakpointFilters", 0).getString("label"));
			assertTrue(get(capabilities, "exceptionBreakpointFilters", 0).getBoolean("default"));
			assertFalse(capabilities.containsKey("completionTriggerCharacters"));
			assertTrue(adapter.isConnected());

			// The launch arguments reach the adapter as strings
			response = client.request("launch", "{\"program\":\"game.sms\",\"stopOnEntry\":true,\"additionalSrcFolders\":\"src;lib\"}");
			assertTrue(response.getBoolean("success"));
			// A successful launch answers without a body.
			assertFalse(response.containsKey("body"));
			assertEquals(Map.of("program", "game.sms", "stopOnEntry", "true", "additionalSrcFolders", "src;lib"), adapter.launchArguments);
			// stopOnEntry made launch send the entry stop, which arrived before the launch
			// response.
			assertEquals("entry", client.event("stopped").getString("reason"));

			response = client.request("setBreakpoints", "{\"source\":{\"name\":\"main.s\",\"path\":\"/src/main.s\"},"
					+ "\"breakpoints\":[{\"line\":12},{\"line\":20,\"condition\":\"a == 1\"}],\"sourceModified\":false}");
			JSONObject body = response.getObjectOptional("body");
			assertEquals(2, body.getArray("breakpoints").size());
			JSONObject breakpoint = get(body, "breakpoints", 0);
			assertTrue(breakpoint.getBoolean("verified"));
			assertEquals(12, breakpoint.getInt("line"));
			assertEquals("/src/main.s", breakpoint.getObjectOptional("source").getString("path"));
			breakpoint = get(body, "breakpoints", 1);
			assertFalse(breakpoint.getBoolean("verified"));
			assertEquals("Conditions not supported", breakpoint.getString("message"));

			response = client.request("continue", "{\"threadId\":1}");
			assertTrue(response.getObjectOptional("body").getBoolean("allThreadsContinued"));
			assertEquals(1, client.event("continued").getInt("threadId"));
			JSONObject stopped = client.event("stopped");
			assertEquals("breakpoint", stopped.getString("reason"));
			assertEquals(1, stopped.getInt("threadId"));

			JSONObject frame = get(client.request("stackTrace", "{\"threadId\":1,\"startFrame\":0,\"levels\":20}").getObjectOptional("body"), "stackFrames", 0);
			assertEquals(12, frame.getInt("line"));
			assertEquals("main.s", frame.getObjectOptional("source").getString("name"));

			JSONObject scope = get(client.request("scopes", "{\"frameId\":0}").getObjectOptional("body"), "scopes", 0);
			// The REGISTERS hint is sent in lower case.
			assertEquals("registers", scope.getString("presentationHint"));

			body = client.request("variables", "{\"variablesReference\":" + scope.getInt("variablesReference") + "}").getObjectOptional("body");
			assertEquals("A", get(body, "variables", 0).getString("name"));
			assertEquals("$12", get(body, "variables", 0).getString("value"));
			assertEquals("word", get(body, "variables", 1).getString("type"));

			body = client.request("evaluate", "{\"expression\":\"a\",\"frameId\":0,\"context\":\"hover\"}").getObjectOptional("body");
			assertEquals("a = $12", body.getString("result"));
			assertEquals(EvaluateRequest.Context.HOVER, adapter.context);

			assertTrue(client.request("restartFrame", "{\"frameId\":3}").getBoolean("success"));
			assertEquals(3, adapter.restartedFrame);

			// Messages are numbered in the order they were sent
			for (int i = 0; i < client.received.size(); i++) {
				assertEquals(i + 1, client.received.get(i).getInt("seq"));
			}

			response = client.request("disconnect", "{\"restart\":false,\"terminateDebuggee\":true}");
			assertTrue(response.getBoolean("success"));
			assertEquals(Boolean.TRUE, adapter.terminateDebuggee);
			// After disconnect the connection ends, so read meets end of stream and returns null.
			assertNull(client.read());
		}
		assertFalse(adapter.isConnected());

		// The next client gets a session of its own
		try (Client client = new Client(port)) {
			JSONObject response = client.request("threads", "{}");
			// The new session numbers its messages from 1 again.
			assertEquals(1, response.getInt("seq"));
			assertEquals("CPU", get(response.getObjectOptional("body"), "threads", 0).getString("name"));
		}
	}

	@Test
	void badRequestsLeaveTheSessionGoing() throws Exception {
		try (Client client = new Client(port)) {
			// No response to an unknown command, nor to text that is no JSON: the first response
			// is the one to request 3
			client.send("{\"seq\":1,\"type\":\"request\",\"command\":\"frobnicate\",\"arguments\":{}}");
			client.send("{\"seq\":2,\"type\":\"request\"");
			// Two requests went out by hand, so the next request must carry seq 3.
			client.seq = 2;

			// An adapter that fails gets an error response
			JSONObject response = client.request("evaluate", "{\"expression\":\"\"}");
			assertFalse(response.getBoolean("success"));
			// The thrown exception becomes a failed response; its body holds an error with id 1,
			// the exception's class and text, and showUser true.
			assertEquals("exception", response.getString("message"));
			JSONObject error = response.getObjectOptional("body").getObjectOptional("error");
			assertEquals(1, error.getInt("id"));
			assertTrue(error.getString("format").startsWith("Error handling request EvaluateRequest: IllegalStateException : Nothing to evaluate\n"));
			assertTrue(error.getBoolean("showUser"));

			// A launch that fails tells why
			response = client.request("launch", "{\"noDebug\":true}");
			assertFalse(response.getBoolean("success"));
			assertEquals("No program", response.getString("message"));

			// The session still answers after the unknown command, the broken JSON and the two
			// failures.
			assertTrue(client.request("threads", "{}").getBoolean("success"));
		}
	}
}
