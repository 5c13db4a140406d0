package dap.messages;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dap.base.DebugAdapterProtocolMessage;
import dap.messages.requests.LaunchRequest;
import dap.messages.requests.SetBreakpointsRequest;
import dap.messages.requests.VariablesRequest;
import dap.messages.responses.VariablesResponse;
import dap.types.SourceBreakpoint;
import dap.types.Variable;

import java.util.Map;

import json.JSONObject;

import org.junit.jupiter.api.Test;

class ProtocolMessageTest {

	static ProtocolMessage read(String text) {
		return ProtocolMessage.from(new DebugAdapterProtocolMessage(text));
	}

	@Test
	void readsRequestsWithEscapesNestingNumbersBooleansAndNull() {
		SetBreakpointsRequest request = (SetBreakpointsRequest) read(" {\"seq\": 7, \"type\":\"request\", \"command\":\"setBreakpoints\",\n"
				+ "\t\"arguments\":{\"source\":{\"name\":\"a \\\"b\\\".s\",\"path\":\"C:\\\\src\\/caf\\u00e9 \\u20ac.s\",\"sourceReference\":0},"
				+ "\"breakpoints\":[{\"line\":12,\"condition\":null,\"logMessage\":\"A=\\t{a}\\n\"},{\"line\":-3,\"hitCondition\":\"2\"}],"
				+ "\"lines\":[12,-3],\"sourceModified\":true,\"extra\":[1.5e3,-0.25,12345678901,[],{},false]}} ");
		assertEquals(7, request.getSeq());
		assertEquals("setBreakpoints", request.getCommand());
		assertEquals("C:\\src/caf\u00e9 \u20ac.s", request.getSource().getPath());
		assertEquals(0, request.getSource().getSourceReference());
		SourceBreakpoint[] breakpoints = request.getBreakpoints();
		assertEquals(12, breakpoints[0].getLine());
		assertNull(breakpoints[0].getCondition());
		assertEquals("A=\t{a}\n", breakpoints[0].getLogMessage());
		assertEquals(-3, breakpoints[1].getLine());
		assertNull(breakpoints[1].getLogMessage());
		assertArrayEquals(new int[] {12, -3}, request.getLines());
		assertTrue(request.isSourceModified());
		assertEquals("[1500.0,-0.25,12345678901,[],{},false]", request.getArguments().getArray("extra").toString());

		// Absent values take the protocol's defaults; launch arguments become strings
		VariablesRequest variables = (VariablesRequest) read("{\"seq\":1,\"type\":\"request\",\"command\":\"variables\",\"arguments\":{\"variablesReference\":3,\"filter\":\"named\"}}");
		assertEquals(VariablesRequest.Filter.NAMED, variables.getFilter());
		assertEquals(0, variables.getCount());
		assertNull(variables.getFormat());
		LaunchRequest launch = (LaunchRequest) read("{\"seq\":2,\"type\":\"request\",\"command\":\"launch\",\"arguments\":"
				+ "{\"program\":\"x.gb\",\"stopOnEntry\":false,\"n\":3,\"o\":{\"p\":null},\"q\":null}}");
		assertEquals(false, launch.isNoDebug());
		Map<String, String> arguments = launch.getArguments();
		assertEquals("false", arguments.get("stopOnEntry"));
		assertEquals("3", arguments.get("n"));
		assertEquals("{\"p\":null}", arguments.get("o"));
		assertNull(arguments.get("q"));
	}

	@Test
	void writesWhatItReadsBack() {
		Request request = (Request) read("{\"seq\":4,\"type\":\"request\",\"command\":\"variables\",\"arguments\":{\"variablesReference\":1}}");
		String name = "\"q\" \\ \u0001\r\n\t\b\f/\u00e9";
		ProtocolMessage response = new VariablesResponse(request, null, new Variable[] {new Variable(name, null, "byte", 0)});
		response.setSeq(9);
		String text = response.toString();
		assertEquals("{\"seq\":9,\"type\":\"response\",\"request_seq\":4,\"success\":true,\"command\":\"variables\",\"body\":{\"variables\":"
				+ "[{\"name\":\"\\\"q\\\" \\\\ \\u0001\\r\\n\\t\\b\\f/\u00e9\",\"value\":null,\"type\":\"byte\",\"evaluateName\":null,\"variablesReference\":0}]}}", text);
		Response back = (Response) read(text);
		assertEquals(text, back.toString());
		assertEquals(name, ((JSONObject) back.getBody().getArray("variables").get(0)).getString("name"));
	}

	@Test
	void rejectsWhatItCannotRead() {
		for (String text : new String[] {"", "[1]", "{\"a\":1} x", "{\"a\":}", "{\"a\":\"b}", "{\"a\":\"\\x\"}", "{a:1}", "{\"a\":1,}", "{\"a\":01x}"}) {
			assertThrows(IllegalArgumentException.class, () -> JSONObject.parse(text), text);
		}
		assertThrows(IllegalArgumentException.class, () -> read("{\"seq\":1,\"type\":\"request\",\"command\":\"frobnicate\"}"));
		assertThrows(IllegalArgumentException.class, () -> read("{\"seq\":1,\"type\":\"notice\"}"));
	}
}
