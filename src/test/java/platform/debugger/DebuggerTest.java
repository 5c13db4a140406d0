package platform.debugger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static platform.SwingTestHelper.onEdt;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTextPane;
import javax.swing.ListCellRenderer;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import system.MasterSystem;

/**
 * Opens the debugger window on a Master System program with a symbol file beside it, as the main
 * class opens it on the running system.
 */
class DebuggerTest {

	/*
	 * 0000 di / jp main
	 * 0020 sub: inc a / ret
	 * 0040 main: ld sp,$DFF0 / ld a,1
	 * 0045 loop: call sub
	 * 0048 ld (counter),a
	 * 004B ld d,d / jr +6 / "dd" / dw 0 / "Hi"	; debug message
	 * 0054 nop / nop
	 * 0056 jr loop
	 */
	private static final String[] PROGRAM = { "0000 F3C34000", "0020 3CC9", "0040 31F0DF3E01CD20003200C0521806646400004869000018ED" };

	@TempDir
	File dir;

	private MasterSystem system;
	private Debugger debugger;
	/**
	 * volatile so the emulation thread sees the stop set by close.
	 */
	private volatile boolean running = true;
	private Thread emulation;

	private File rom;

	private void open() throws Exception {
		rom = new File(dir, "prog.sms");
		system = SystemDebuggerTest.createSystem(PROGRAM);
		// counter names RAM $C000, which the program writes at 0048.
		Files.write(new File(dir, "prog.sym").toPath(), "00:0020 sub\n00:0040 main\n00:0045 loop\n00:C000 counter\n".getBytes());
		// The debug file adds one to _calls each time sub at $0020 runs, then logs the count.
		Files.write(new File(dir, "prog.dbg").toPath(), List.of("@debugfile 1.0", "@var _calls 0", "$0020 x : set _calls := _calls+1; message \"sub called {_calls}\""));
		debugger = onEdt(() -> Debugger.open(system, rom));
		// frame by frame in a synchronized block as the main class runs it, which lets the CPU see
		// the memory of a debugger opened later
		emulation = new Thread(() -> {
			int left = 0;
			while (running) {
				synchronized (this) {
					// What execute returns is added to the next frame's cycle budget.
					left = system.execute(system.getCyclesPerFrame() + left);
				}
			}
		});
		// A daemon thread can't keep the JVM alive if the join below times out.
		emulation.setDaemon(true);
		emulation.start();
	}

	@AfterEach
	void close() throws Exception {
		running = false;
		onEdt(() -> {
			Debugger.close();
			return null;
		});
		emulation.join(5000);
	}

	private void awaitSuspended() throws Exception {
		// Waits up to 500 × 10 ms = 5 s.
		for (int i = 0; i < 500 && !Debugger.isSuspended(); i++)
			Thread.sleep(10);
		assertTrue(Debugger.isSuspended());
		// Lets updates queued on the event dispatch thread run before the test reads the window.
		onEdt(() -> null);
	}

	private List<String> lines() {
		return Arrays.asList(debugger.linesToString().split("\n"));
	}

	private int lineOf(String text) {
		return lineOf(text, false);
	}

	private int lineOf(String text, boolean start) {
		List<String> lines = lines();
		for (int i = 0; i < lines.size(); i++) {
			// With start set, the line must begin with the text, as an address does; otherwise the
			// text must follow two spaces.
			if (start ? lines.get(i).startsWith(text) : lines.get(i).contains("  " + text))
				return i;
		}
		throw new AssertionError(text + " not in the disassembly");
	}

	@Test
	void debugsAProgramWithItsSymbolsDebugFileAndSource() throws Exception {
		open();
		awaitSuspended();
		// The debugger suspends at the program's first instruction, 0000.
		assertEquals(0, debugger.systemDebugger.getAddress());
		assertEquals(lineOf("di"), debugger.getCurrentLineNumber());
		assertEquals("sub:", lines().get(lineOf("inc a") - 1));
		lineOf("call sub");

		int line = lineOf("ld (counter),a");
		// The test expects null back from a breakpoint that was set.
		assertNull(debugger.addBreakpoint(null, line));
		debugger.systemDebugger.resume();
		awaitSuspended();
		assertEquals(0x48, debugger.systemDebugger.getAddress());
		assertEquals(line, debugger.getCurrentLineNumber());
		assertEquals(line, (int) onEdt(debugger.code::getSelectedIndex));

		// AF edited in the variables tree
		onEdt(() -> {
			VariablesTree tree = debugger.variablesTree;
			// AF = $0500 makes A 5, which the step over then stores at counter.
			for (int row = 0; row < tree.getRowCount(); row++) {
				if ("AF: ".equals(tree.getValueAt(row, 0)))
					tree.setValueAt("$0500", row, 1);
			}
			return null;
		});
		// F8 in the code steps over
		onEdt(() -> {
			debugger.code.dispatchEvent(new KeyEvent(debugger.code, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_F8, KeyEvent.CHAR_UNDEFINED));
			return null;
		});
		awaitSuspended();
		assertEquals(5, system.peekByte(0xC000));

		// typing into the code opens the assembler on the line's address
		debugger.systemDebugger.resume();
		awaitSuspended();
		// sub ran once before the breakpoint, then ld d,d logged "Hi".
		assertTrue(onEdt(debugger.messages::getText).contains("sub called 1\nHi\n"));
		onEdt(() -> {
			// 0054 holds the two nops that the new instruction replaces.
			debugger.code.setSelectedIndex(lineOf("ROM00:0054", true));
			return null;
		});
		SwingUtilities.invokeLater(() -> debugger.code.dispatchEvent(new KeyEvent(debugger.code, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, 'l')));
		AssemblerWindow assembler = null;
		for (int i = 0; i < 500 && assembler == null; i++) {
			Thread.sleep(10);
			for (Window window : Window.getWindows()) {
				if (window instanceof AssemblerWindow && window.isShowing())
					assembler = (AssemblerWindow) window;
			}
		}
		AssemblerWindow window = assembler;
		onEdt(() -> {
			find(window, JTextPane.class, null).setText("\tld a,$42\n");
			find(window, JButton.class, "OK").doClick();
			return null;
		});
		// ld a,$42 assembles to 3E 42, covering both nops.
		assertEquals(0x3E, system.peekByte(0x54));
		assertEquals(0x42, system.peekByte(0x55));
		lineOf("ld a,$42");
		debugger.systemDebugger.resume();
		awaitSuspended();
		// 0x42 is loaded at 0054, plus one from inc a in sub.
		assertEquals(0x43, system.getRegisterValue(3) >> 8);

		// the call stack in the subroutine: its frame holds the return address pushed from PC
		assertNull(debugger.addFunctionBreakpoint("sub", null));
		debugger.systemDebugger.resume();
		awaitSuspended();
		Debugger.StackFrame frame = debugger.getCurrentStackFrames().getLast();
		assertEquals("sub", frame.getName());
		// sp starts at $DFF0 and the call pushes two bytes, so sub's frame begins at $DFEE.
		assertEquals(0xDFEE, frame.getBegin());
		// The return address is 0x48, just after the three-byte call at 0x45.
		assertEquals(0x48, frame.getValue(frame.size() - 1));
		assertEquals(system.indexOfPC(), frame.getSource(frame.size() - 1));
		assertEquals(lineOf("inc a"), frame.getLineNumber());
		// The function breakpoint, added last, is removed so later runs stop only at 0x48.
		debugger.systemDebugger.removeBreakpoint(debugger.systemDebugger.getBreakpoints().get(debugger.systemDebugger.getBreakpoints().size() - 1), false);

		// the disassembly written beside the program is its source when the debugger opens again,
		// without the symbol file
		File source = new File(dir, "prog.asm");
		debugger.saveDisassembly(source);
		// With the symbol file gone, the labels can only come from the saved source.
		Files.delete(new File(dir, "prog.sym").toPath());
		onEdt(() -> {
			Debugger.close();
			return null;
		});
		debugger = onEdt(() -> Debugger.open(system, rom));
		awaitSuspended();
		assertEquals(source, debugger.getCurrentFile());
		List<String> sourceLines = Files.readAllLines(source.toPath());
		assertTrue(sourceLines.contains(".DEFINE counter $C000"));
		int sourceLine = 0;
		while (!sourceLines.get(sourceLine).startsWith("\tld (counter),a"))
			sourceLine++;
		// the breakpoint of the first session came back with the program
		assertEquals(1, debugger.systemDebugger.getBreakpoints().stream().filter(b -> b.getAction() == null).count());
		// Cleared so the only stop is the one set on the source line.
		debugger.systemDebugger.clearBreakpoints();
		assertNull(debugger.addBreakpoint(source, sourceLine));
		debugger.systemDebugger.resume();
		awaitSuspended();
		assertEquals(0x48, debugger.systemDebugger.getAddress());
		assertEquals(sourceLine, debugger.getCurrentLineNumber());
		int marked = sourceLine;
		// A line holding a breakpoint renders with a leading "* ".
		assertTrue(onEdt(() -> ((JLabel) ((ListCellRenderer) debugger.code.getCellRenderer()).getListCellRendererComponent(debugger.code, debugger.code.getModel().getElementAt(marked), marked, false, false)).getText()).startsWith("* "));

		// the call stack names the function by its label in the source
		assertNull(debugger.addBreakpoint(source, sourceLines.indexOf("\tinc a")));
		debugger.systemDebugger.resume();
		awaitSuspended();
		assertEquals("sub", debugger.getCurrentStackFrames().getLast().getName());
	}

	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container container, Class<T> type, String text) {
		for (Component component : container.getComponents()) {
			// The cast means text may be given only when type is JButton or a subclass of it.
			if (type.isInstance(component) && (text == null || text.equals(((JButton) component).getText())))
				return (T) component;
			if (component instanceof Container) {
				T found = find((Container) component, type, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}
}
