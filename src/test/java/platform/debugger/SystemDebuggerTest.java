package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.cartridge.GBCartridge;
import components.cartridge.SMSCartridge;
import components.input.ButtonInputProvider;
import components.input.SMSButtons;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.util.ArrayList;
import java.util.List;

import network.Network;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import output.GBDisplayWindow;
import output.GBSoundOutput;
import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import platform.DisplayWindow;

import system.DebuggableSystem;
import system.GameBoy;
import system.MasterSystem;

/**
 * Runs a hand-assembled Master System program under the debugger on an emulation thread, as the
 * main class runs it.
 */
class SystemDebuggerTest {

	/*
	 * 0000 di / jp $0040
	 * 0008 inc a / ret				; rst $08
	 * 0020 push af / pop af / inc a / ret	; sub
	 * 0040 ld sp,$DFF0
	 * 0043 ld a,1
	 * 0045 loop: call sub
	 * 0048 rst $08
	 * 0049 ld ($C000),a
	 * 004C ld b,b					; breakpoint instruction
	 * 004D jr loop
	 */
	private static final String[] PROGRAM = { "0000 F3C34000", "0008 3CC9", "0020 F5F13CC9", "0040 31F0DF3E01CD2000CF3200C04018F6" };

	/** Evaluates breakpoint addresses with the debugger's variables, as banks of addresses */
	private final ExpressionEvaluator NUMBERS = new ExpressionEvaluator() {
		@Override
		public int evaluate(String expression) throws ParseException, UnknownVariableException {
			return new expressions.Expression(expression, SystemDebugger.getTokenizer()).getValue(debugger.getVariables(), null);
		}

		@Override
		public boolean hasVariables(String expression) {
			// Only a bank:address form such as "2:$8000" counts as having variables, so a plain
			// "$45" is a constant.
			return expression.contains(":");
		}
	};

	private DebuggableSystem system;
	private SystemDebugger debugger;
	private Thread emulation;
	/**
	 * Written by the test thread in stop and read by the emulation loop, so it must be volatile
	 * for the loop to see the change.
	 */
	private volatile boolean running = true;

	/**
	 * @param program blocks of code, each its address and its bytes in hex
	 */
	private static final ButtonInputProvider NO_BUTTONS = new ButtonInputProvider() {
		@Override
		public boolean isButtonDown(int id) {
			// No button is ever down, so the programs run the same way each time.
			return false;
		}

		@Override
		public void addButtonListener(ButtonListener listener) {}

		@Override
		public void removeButtonListener(ButtonListener listener) {}
	};

	/**
	 * @param program blocks of code, each its address and its bytes in hex
	 */
	private static int[] assemble(int size, String... program) {
		int[] rom = new int[size];
		for (String block : program) {
			// Each block is four hex digits of address, one separator, then bytes two hex digits
			// each: "0008 3CC9" puts $3C at 8 and $C9 at 9.
			int address = Integer.parseInt(block.substring(0, 4), 16);
			// Bytes no block names stay 0, and a block running past size throws rather than
			// wrapping.
			for (int i = 5; i < block.length(); i += 2)
				rom[address++] = Integer.parseInt(block.substring(i, i + 2), 16);
		}
		return rom;
	}

	static MasterSystem createSystem(String... program) {
		MasterSystem system = new MasterSystem(false, new SMSDisplayWindow(new DisplayWindow(), 0, false), new SMSSoundOutput("SMS", 44100, 2048, 2), 0, false);
		system.setButtons(new SMSButtons(NO_BUTTONS));
		// With 16 KiB banks, ROM offset $8000 is bank 2 and $C000 is bank 3, so a 64 KiB ROM holds
		// every block the tests write.
		system.insertCartridge(new SMSCartridge(assemble(0x10000, program)));
		return system;
	}

	/**
	 * A Game Boy that starts the program at $0100 after the built-in boot ROM.
	 */
	private static GameBoy createGameBoy(String... program) {
		GameBoy system = new GameBoy(new GBDisplayWindow(new DisplayWindow()), NO_BUTTONS, new GBSoundOutput("GB", 44100, 2048), new Network());
		system.setBootROM(GameBoy.createEmuliciousBootROM());
		// A 32 KiB ROM, with the program at $0100 where the boot ROM hands over.
		system.insertCartridge(new GBCartridge(assemble(0x8000, program)));
		return system;
	}

	private void start(String... program) {
		start(createSystem(program));
	}

	private void start(DebuggableSystem system) {
		this.system = system;
		debugger = new SystemDebugger(system);
	}

	private void run() {
		emulation = new Thread(() -> {
			// The value execute returns is added to the next frame's cycle budget.
			int left = 0;
			while (running)
				left = system.execute(system.getCyclesPerFrame() + left);
		});
		// A daemon thread cannot keep the JVM alive if the join below times out.
		emulation.setDaemon(true);
		emulation.start();
	}

	@AfterEach
	void stop() throws InterruptedException {
		// Cleared before dispose so the loop ends once the emulation thread gets control back.
		running = false;
		debugger.dispose();
		// emulation is null when run was never called.
		if (emulation != null)
			emulation.join(5000);
	}

	private void awaitSuspended() throws InterruptedException {
		// Polls for at most 500 × 10 ms = 5 s before the assertion fails.
		for (int i = 0; i < 500 && !debugger.isSuspended(); i++)
			Thread.sleep(10);
		assertTrue(debugger.isSuspended());
	}

	private void step(Runnable step) throws InterruptedException {
		step.run();
		awaitSuspended();
	}

	private int a() {
		// The tests read the program's counter A from the high byte of register 3.
		return system.getRegisterValue(3) >> 8;
	}

	@Test
	void stopsAtABreakpointAndStepsIntoOverAndOutOfCallsAndRestartsAndBack() throws Exception {
		start(PROGRAM);
		// $45 is the CALL, so the first stop comes before any INC A, with A still 1.
		debugger.addBreakpoint(new Breakpoint("$45", null, NUMBERS));
		run();
		awaitSuspended();
		assertEquals(0x45, debugger.getAddress());
		assertTrue(debugger.isBreakpointHit());
		assertEquals(1, a());

		List<String> calls = new ArrayList<String>();
		debugger.addSystemListener(new SystemListenerAdapter() {
			@Override
			public void callExecuted(int source, int target) {
				calls.add(Integer.toHexString(source) + ">" + Integer.toHexString(target));
			}
		});
		step(debugger::stepInto);
		assertEquals(0x20, debugger.getAddress());
		// $DFF0 less the 2-byte return address the CALL pushed.
		assertEquals(0xDFEE, system.getSP());
		// over a push, the step ends at the next instruction, below the stack level it began at
		step(debugger::stepOver);
		assertEquals(0x21, debugger.getAddress());
		// Runs POP AF, INC A and RET, landing on the RST after the CALL.
		step(debugger::stepReturn);
		assertEquals(0x48, debugger.getAddress());
		assertEquals(2, a());
		step(debugger::stepOver);
		assertEquals(0x49, debugger.getAddress());
		assertEquals(3, a());
		// The RST counts as a call, $48 to $08, and both calls are reported though stepped over.
		assertEquals(List.of("45>20", "48>8"), calls);

		// back over the RET and the INC A of the restart
		step(debugger::stepBack);
		assertEquals(0x09, debugger.getAddress());
		// Before the RET runs, the return address is still on the stack.
		assertEquals(0xDFEE, system.getSP());
		step(debugger::stepBack);
		assertEquals(0x08, debugger.getAddress());
		// Undoing INC A puts A back to 2; stepping forward again redoes it.
		assertEquals(2, a());
		step(debugger::stepInto);
		assertEquals(0x09, debugger.getAddress());
		assertEquals(3, a());

		// the breakpoint stops again on the next round, stepped over as a whole
		debugger.resume();
		awaitSuspended();
		assertEquals(0x45, debugger.getAddress());
		step(debugger::stepOver);
		assertEquals(0x48, debugger.getAddress());
		assertFalse(debugger.isBreakpointHit());
	}

	/*
	 * 0008 inc a / ret				; rst $08
	 * 0100 nop / jp $0150
	 * 0150 ld sp,$DFF0 / ld a,1
	 * 0155 loop: call sub / rst $08
	 * 0159 ld ($C000),a / ldh ($80),a
	 * 015E jr loop
	 * 0200 sub: inc a / ret
	 */
	@Test
	void stepsOverTheCallsAndRestartsOfTheGameBoyCpu() throws Exception {
		start(createGameBoy("0008 3CC9", "0100 00C35001", "0150 31F0DF3E01CD0002CFEA00C0E08018F5", "0200 3CC9"));
		debugger.addBreakpoint(new Breakpoint("$155", null, NUMBERS));
		// the boot ROM's reads of memory it wrote are none of the program's
		debugger.setExceptionBreakpoint(-1, true);
		run();
		awaitSuspended();
		step(debugger::stepOver);
		// CALL is 3 bytes, so stepping over it ends at $158 with the subroutine run whole.
		assertEquals(0x158, debugger.getAddress());
		step(debugger::stepOver);
		assertEquals(0x159, debugger.getAddress());
		assertEquals(3, a());
		step(debugger::stepInto);
		step(debugger::stepInto);
		// LD ($C000),A is 3 bytes and LDH ($80),A 2, so two steps from $159 reach $15E.
		assertEquals(0x15E, debugger.getAddress());
		step(debugger::stepInto);
		// The JR offset $F5 is -11 from $160, the end of the JR, which is $155.
		assertEquals(0x155, debugger.getAddress());
	}

	@Test
	void pausesAndStopsWhereTheConditionsHold() throws Exception {
		start(PROGRAM);
		// A rises by 2 a round and is 1, 3, 5, 7 at $45, so the condition first holds on the
		// fourth visit.
		debugger.addBreakpoint(new Breakpoint("$45", null, NUMBERS, true, true, "a = 7", null));
		debugger.addMemoryLocationBreakpoint("cpu", new Watchpoint("$C000", null, NUMBERS, true, true, false, true, "value = 9 && oldvalue = 7", null));
		// a system not running yet stops before its first instruction
		debugger.suspend();
		assertTrue(debugger.isSuspended());
		run();
		// The thread runs meanwhile, but a suspended system stays at address 0.
		Thread.sleep(50);
		assertEquals(0, debugger.getAddress());
		debugger.resume();
		awaitSuspended();
		assertEquals(0x45, debugger.getAddress());
		assertEquals(7, a());
		debugger.resume();
		awaitSuspended();
		// The store at $49 stops after it, at $4C, with 9 written over the 7 of the round before.
		assertEquals(0x4C, debugger.getAddress());
		assertEquals(9, system.peekByte(0xC000));
		assertTrue(debugger.isBreakpointHit());
		debugger.resume();
		// A suspend right after a resume takes effect at once and is not a breakpoint hit.
		debugger.suspend();
		assertTrue(debugger.isSuspended());
		assertFalse(debugger.isBreakpointHit());
	}

	/*
	 * 0000 di / ld a,2 / ld ($FFFF),a		; bank 2 at $8000
	 * 0006 ld a,($8000)
	 * 0009 ld ($C001),a
	 * 000C ld d,d / jr +6 / "dd" / dw 0 / "Hi"	; debug message
	 * 0015 ld b,b
	 * 0016 jr $
	 */
	@Test
	void watchesItsBankAndRangeTellsMessagesAndStopsOnEnabledExceptions() throws Exception {
		start("0000 F33E0232FFFF3A00803201C0", "000C 521806646400004869", "0015 4018FE", "8000 77", "C000 33");
		List<String> messages = new ArrayList<String>();
		debugger.addMessageReceiver(new SystemDebugger.MessageReceiver() {
			@Override
			public void messageReceived(String message) {
				messages.add(message);
			}

			@Override
			public void alert(String message) {}
		});
		List<String> hits = new ArrayList<String>();
		debugger.addBreakpointListener(new BreakpointListenerAdapter() {
			@Override
			public void breakpointHit(Breakpoint breakpoint, int memory, int address, String message) {
				hits.add(message);
			}
		});
		debugger.addMemoryLocationBreakpoint("cpu", new Watchpoint("3:$8000", null, NUMBERS, true, false, true, false, null, "bank 3"));
		debugger.addMemoryLocationBreakpoint("cpu", new Watchpoint("2:$8000", null, NUMBERS, true, false, true, false, "value = $77", "read {value}"));
		debugger.addMemoryLocationBreakpoint("cpu", new Watchpoint("$BFFF", "$C000", NUMBERS, true, false, false, true, null, "below"));
		debugger.addMemoryLocationBreakpoint("cpu", new Watchpoint("$C001", "$C0FF", NUMBERS, true, true, false, true, null, null));
		// Without this, LD B,B is passed over, as the first test's loop does at $4C.
		debugger.setExceptionBreakpoint(MasterSystem.ERROR_BREAKPOINT, true);
		run();
		awaitSuspended();
		// Stopped after the 3-byte store at $09, which the $C001–$C0FF range catches.
		assertEquals(0x0C, debugger.getAddress());
		// Only the bank 2 watchpoint speaks: bank 3 is not at $8000, $C001 lies outside
		// $BFFF–$C000, and {value} becomes $77.
		assertEquals(List.of("read $77"), hits);
		assertEquals(0x77, system.peekByte(0xC001));
		debugger.resume();
		awaitSuspended();
		// Stops after the LD B,B at $15, on the JR at $16.
		assertEquals(0x16, debugger.getAddress());
		assertTrue(debugger.isExceptionHit());
		assertEquals("Breakpoint instruction (LD B,B) at ROM00:0015", debugger.getBreakpointMessage());
		// The message text arrives with a newline added.
		assertEquals(List.of("Hi\n"), messages);
	}

	/**
	 * Ignores every event so a test overrides only the one it records.
	 */
	static class BreakpointListenerAdapter implements SystemDebugger.BreakpointListener {
		@Override
		public void breakpointHit(Breakpoint breakpoint, int memory, int address, String message) {}

		@Override
		public void breakpointHitCleared() {}

		@Override
		public void breakpointsCleared() {}

		@Override
		public void breakpointAdded(Breakpoint breakpoint) {}

		@Override
		public void breakpointChanged(Breakpoint breakpoint) {}

		@Override
		public void breakpointRemoved(Breakpoint breakpoint, int memory, boolean automatic) {}
	}

	/**
	 * Does nothing where a test has nothing to do.
	 */
	static class SystemListenerAdapter implements SystemDebugger.SystemListener {
		@Override
		public void reset() {}

		@Override
		public void changeOccurred() {}

		@Override
		public void executingInstruction() {}

		@Override
		public void instructionExecuted() {}

		@Override
		public void memoryChanged(int address) {}

		@Override
		public void callExecuted(int source, int target) {}

		@Override
		public void stackReadOccurred(int address) {}

		@Override
		public void stackWriteOccurred(int address, int value) {}

		@Override
		public void interruptTaken(int vector, int returnAddress) {}

		@Override
		public void interruptExited(int returnAddress) {}

		@Override
		public void frameFinished() {}
	}
}
