package dap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import json.JSONArray;
import json.JSONObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.Emulicious;
import platform.debugger.DAPDebugger;

/**
 * An editor debugs a Master System program through the port the main class opens with
 * -remotedebug: the program platform.debugger.DAPDebugger and the debugger behind it.
 */
class RemoteDebuggingTest {

	/**
	 * home is shared by all tests, as the main class starts only once.
	 */
	@TempDir
	static File home;
	static int port;

	@BeforeAll
	static void start() throws Exception {
		// The home folder points at the temporary one before the main class starts.
		System.setProperty("user.home", home.getPath());
		port = DebugAdapterProtocolTest.freePort();
		Emulicious.main(new String[] { "-remotedebug", Integer.toString(port) });
	}

	@AfterAll
	static void stop() {
		Emulicious.getProperties().setProperty("RemoteDebugging", "false");
		DAPDebugger.dispose();
	}

	/** The body of the response to the request, which must have succeeded */
	private static JSONObject body(DebugAdapterProtocolTest.Client client, String command, String arguments) throws Exception {
		JSONObject response = client.request(command, arguments);
		// The response goes into the failure message.
		assertTrue(response.getBoolean("success"), response.toString());
		return response.getObjectOptional("body");
	}

	private static JSONObject first(JSONArray array, String name) {
		// A missing name fails the test.
		return array.stream().map(JSONObject.class::cast).filter(o -> name.equals(o.getString("name"))).findFirst().orElseThrow();
	}

	/**
	 * Writes the program in a folder of its own, with the files beside it, the first of them the
	 * symbol file.
	 * 0000 di / call main
	 * 0020 sub: inc a / ret
	 * 0040 main: ld sp,$DFF0 / ld a,1
	 * 0045 loop: call sub / ld (counter),a / jr loop
	 */
	private static File program(String folder, String... files) throws Exception {
		// This is a 32 KiB image with 0xff everywhere outside the code the javadoc describes.
		byte[] rom = new byte[0x8000];
		Arrays.fill(rom, (byte) 0xff);
		HexFormat hex = HexFormat.of();
		System.arraycopy(hex.parseHex("f3cd4000"), 0, rom, 0, 4);
		System.arraycopy(hex.parseHex("3cc9"), 0, rom, 0x20, 2);
		System.arraycopy(hex.parseHex("31f0df3e01cd20003200c018f8"), 0, rom, 0x40, 13);
		File dir = new File(home, folder);
		dir.mkdir();
		// files comes as name and content pairs, so its length must be even.
		for (int i = 0; i < files.length; i += 2)
			Files.writeString(new File(dir, files[i]).toPath(), files[i + 1]);
		File program = new File(dir, "remote.sms");
		Files.write(program.toPath(), rom);
		return program;
	}

	/** Continues and returns the reason of the stop that follows */
	private static String continueToStop(DebugAdapterProtocolTest.Client client) throws Exception {
		// Earlier messages are dropped, so the stop found is the one after this continue.
		client.received.clear();
		body(client, "continue", "{\"threadId\":1}");
		return awaitStop(client);
	}

	/** Reads on until a stop is told and returns its reason */
	private static String awaitStop(DebugAdapterProtocolTest.Client client) throws Exception {
		JSONObject message;
		// received is searched before anything is read, because a stop may have come in with the
		// response.
		while ((message = client.received.stream().filter(m -> "stopped".equals(m.getString("event"))).findFirst().orElse(null)) == null)
			client.received.add(client.read());
		return message.getObjectOptional("body").getString("reason");
	}

	@Test
	void anEditorLaunchesTheProgramStopsAtABreakpointReadsTheStateAndDisconnects() throws Exception {
		File program = program("asm", "remote.sym", "[labels]\n00:0020 sub\n00:0040 main\n00:0045 loop\n00:c000 counter\n");
		try (DebugAdapterProtocolTest.Client client = new DebugAdapterProtocolTest.Client(port)) {
			body(client, "initialize", "{\"adapterID\":\"test\"}");
			client.request("launch", "{\"program\":\"" + program.getPath() + "\",\"stopOnEntry\":true}");
			assertEquals("entry", client.event("stopped").getString("reason"));

			// The disassembly is the source of a program without one; sub's first line gets the breakpoint
			List<String> lines = List.of(body(client, "source", "{\"sourceReference\":1}").getString("content").split("\n"));
			// Lines are counted from 1, one more than the list index.
			int line = lines.indexOf(lines.stream().filter(l -> l.startsWith("ROM00:0020")).findFirst().orElseThrow()) + 1;
			// The label line sits right above the address line.
			assertEquals("sub:", lines.get(line - 2));
			JSONArray breakpoints = body(client, "setBreakpoints", "{\"source\":{\"sourceReference\":1},\"breakpoints\":[{\"line\":" + line + "}]}").getArray("breakpoints");
			assertTrue(((JSONObject) breakpoints.get(0)).getBoolean("verified"));
			// The function breakpoints come with the line breakpoints again (a request without "lines")
			breakpoints = body(client, "setFunctionBreakpoints", "{\"breakpoints\":[{\"name\":\"nosuch\"}]}").getArray("breakpoints");
			assertEquals("Unknown function: nosuch", ((JSONObject) breakpoints.get(0)).getString("message"));
			assertEquals("breakpoint", continueToStop(client));

			JSONObject frame = (JSONObject) body(client, "stackTrace", "{\"threadId\":1}").getArray("stackFrames").get(0);
			assertEquals("sub", frame.getString("name"));
			assertEquals(line, frame.getInt("line"));
			JSONArray scopes = body(client, "scopes", "{\"frameId\":" + frame.getInt("id") + "}").getArray("scopes");
			JSONArray registers = body(client, "variables", "{\"variablesReference\":" + first(scopes, "Registers").getInt("variablesReference") + "}").getArray("variables");
			// PC at $0020 is sub's first instruction.
			assertEquals("$0020", first(registers, "PC").getString("value"));
			assertTrue(first(registers, "AF").getString("value").startsWith("$01"), "A is 1 before the first inc a");
			JSONArray stack = body(client, "variables", "{\"variablesReference\":" + first(scopes, "Stackframe").getInt("variablesReference") + "}").getArray("variables");
			// sp is set to $DFF0 and the call pushes 2 bytes, so the top is $DFEE. The call at
			// 0045 is 3 bytes long, so it returns to 0048.
			assertEquals("$0048  (PC)", first(stack, "$DFEE").getString("value"), "the return address of the call");
			assertEquals("counter = $C000 (counter)", body(client, "evaluate", "{\"expression\":\"counter\",\"frameId\":0}").getString("result"));

			// A bad request is answered with an error and the session goes on
			JSONObject launch = client.request("launch", "{}");
			assertFalse(launch.getBoolean("success"));
			assertTrue(launch.getString("message").contains("'program'"));
			assertEquals(1, body(client, "threads", "{}").getArray("threads").size());
			body(client, "disconnect", "{}");
		}
	}

	@Test
	void aLaunchOfAMissingProgramFailsWithTheReason() throws Exception {
		String missing = new File(home, "missing.sms").getPath();
		try (DebugAdapterProtocolTest.Client client = new DebugAdapterProtocolTest.Client(port)) {
			body(client, "initialize", "{\"adapterID\":\"test\"}");
			JSONObject launch = client.request("launch", "{\"program\":\"" + missing + "\"}");
			assertFalse(launch.getBoolean("success"));
			// The path appears both in the message and in the reason given with it.
			assertEquals("Could not open " + missing + ": " + missing + " (No such file or directory)", launch.getString("message"));
			body(client, "disconnect", "{}");
		}
	}

	/**
	 * A C program as SDCC leaves it: the assembler's symbol table of the main module (which names
	 * nothing) as .sym, the .map and the .cdb with the C lines, functions and variables.
	 */
	@Test
	void anEditorDebugsACProgramOnItsSourceLinesWithItsLocalsAndGlobals() throws Exception {
		File program = program("c", "remote.sym", "ASxxxx Assembler V02.00 + NoICE + SDCC mods  (Zilog Z80 / Hitachi HD64180 / ZX-Next / eZ80), page 1.\n",
				"remote.map", "", "remote.c", "unsigned char counter;\nunsigned char sub(unsigned char a) {\n\treturn a + 1;\n}\nvoid main(void) {\n\tfor (unsigned char a = 1;; a = sub(a))\n\t\tcounter = a;\n}\n",
				"remote.cdb", "M:remote\nF:G$sub$0_0$0({2}DF,SC:U),C,0,0,0,0,0\nS:Lremote.sub$a$1_0$1({1}SC:U),R,0,0,[a]\nS:G$counter$0_0$0({1}SC:U),E,0,0\n"
						+ "F:G$main$0_0$0({2}DF,SV:S),C,0,0,0,0,0\nS:G$sub$0_0$0({2}DF,SC:U),C,0,0\nS:G$main$0_0$0({2}DF,SV:S),C,0,0\nL:G$sub$0$0:20\n"
						+ "L:C$remote.c$3$1_0$1:20\nL:XG$sub$0$0:21\nL:G$main$0$0:40\nL:C$remote.c$6$1_0$2:43\nL:C$remote.c$7$1_0$2:48\nL:G$counter$0$0:C000\n");
		try (DebugAdapterProtocolTest.Client client = new DebugAdapterProtocolTest.Client(port)) {
			body(client, "initialize", "{\"adapterID\":\"test\"}");
			body(client, "launch", "{\"program\":\"" + program.getPath() + "\",\"stopOnEntry\":true}");
			// the entry is in the start-up code: the stop is told on the first C line
			awaitStop(client);
			JSONObject entry = (JSONObject) body(client, "stackTrace", "{\"threadId\":1}").getArray("stackFrames").get(0);
			assertEquals("main()", entry.getString("name"));
			assertEquals(6, entry.getInt("line"));
			String source = "{\"source\":{\"path\":\"" + new File(program.getParentFile(), "remote.c").getPath() + "\"},\"breakpoints\":[{\"line\":3}]}";
			assertTrue(((JSONObject) body(client, "setBreakpoints", source).getArray("breakpoints").get(0)).getBoolean("verified"));
			assertEquals("breakpoint", continueToStop(client));

			JSONArray frames = body(client, "stackTrace", "{\"threadId\":1}").getArray("stackFrames");
			JSONObject frame = (JSONObject) frames.get(0);
			assertEquals("sub()", frame.getString("name"));
			assertEquals("remote.c", frame.getObjectOptional("source").getString("name"));
			assertEquals(3, frame.getInt("line"));
			// The caller is on the C line of its call, which begins before it
			frame = (JSONObject) frames.get(1);
			assertEquals("main()", frame.getString("name"));
			assertEquals("remote.c", frame.getObjectOptional("source").getString("name"));
			assertEquals(6, frame.getInt("line"));
			JSONArray scopes = body(client, "scopes", "{\"frameId\":0}").getArray("scopes");
			JSONArray locals = body(client, "variables", "{\"variablesReference\":" + first(scopes, "Locals").getInt("variablesReference") + "}").getArray("variables");
			// a is 1 on the first call of sub.
			assertEquals("1 (value in register)", first(locals, "a").getString("value"));
			assertEquals("0", body(client, "evaluate", "{\"expression\":\"counter\",\"frameId\":0}").getString("result"));

			// A log point is kept once when the function breakpoints come: it prints once per pass
			body(client, "setBreakpoints", source.replace("{\"line\":3}", "{\"line\":3,\"logMessage\":\"hit\"},{\"line\":7}"));
			body(client, "setFunctionBreakpoints", "{\"breakpoints\":[]}");
			assertEquals("breakpoint", continueToStop(client));
			assertEquals(7, ((JSONObject) body(client, "stackTrace", "{\"threadId\":1}").getArray("stackFrames").get(0)).getInt("line"));
			assertEquals("breakpoint", continueToStop(client));
			assertEquals(1, client.received.stream().filter(m -> "output".equals(m.getString("event")) && m.getObjectOptional("body").getString("output").endsWith(": hit\n")).count());
			body(client, "disconnect", "{}");
		}
	}
}
