package platform.debugger;

import expressions.Expression;
import expressions.ParseException;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.IntPredicate;

import platform.DebuggableSystemDecorator;
import platform.debugger.messages.Z80MessageHandler;

import system.DebuggableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;
import system.SystemEventListener;

import variables.AbstractVariable;
import variables.AbstractVariables;
import variables.SystemVariables;
import variables.Variable;
import variables.Variables;

/**
 * Drives a system for the debugger. The CPU of the system reads and writes its memory through this
 * debugger, which sees each instruction as it is fetched: there it stops at breakpoints and after
 * steps by holding the emulation thread until it is resumed, and it watches reads and writes for
 * watchpoints. Registers and memory changed while stopped take effect when the emulation goes on.
 */
public class SystemDebugger {

	public interface SystemListener {
		void reset();

		/** The debugger was suspended or resumed, or the state changed while suspended */
		void changeOccurred();

		void executingInstruction();

		void instructionExecuted();

		void memoryChanged(int address);

		/**
		 * @param source the address of the call instruction
		 * @param target the address called
		 */
		void callExecuted(int source, int target);

		void stackReadOccurred(int address);

		void stackWriteOccurred(int address, int value);

		/**
		 * @param vector the address the interrupt jumped to
		 * @param returnAddress the address the interrupt returns to
		 */
		void interruptTaken(int vector, int returnAddress);

		/**
		 * @param returnAddress the address returned to
		 */
		void interruptExited(int returnAddress);

		void frameFinished();
	}

	public interface BreakpointListener {
		/**
		 * @param memory the memory of the address, {@link SystemDebugger#MEMORY_CPU}
		 * @param message the breakpoint's message with its expressions evaluated
		 */
		void breakpointHit(Breakpoint breakpoint, int memory, int address, String message);

		void breakpointHitCleared();

		void breakpointsCleared();

		void breakpointAdded(Breakpoint breakpoint);

		void breakpointChanged(Breakpoint breakpoint);

		/**
		 * @param automatic whether the breakpoint was removed by the debugger rather than by the
		 *          user
		 */
		void breakpointRemoved(Breakpoint breakpoint, int memory, boolean automatic);
	}

	public interface MessageReceiver {
		void messageReceived(String message);

		void alert(String message);
	}

	/**
	 * What the errors with negative codes tell, the last for -1; the systems report the read of
	 * memory never written as -1.
	 */
	static final String[] EXCEPTION_DESCRIPTIONS = { "Read of uninitialized memory" };

	/** The memory of breakpoints: the CPU's address space */
	public static final int MEMORY_CPU = 0;

	/** Numbers are decimal unless marked with $ (hex), % (binary) or # (decimal) */
	private static final Tokenizer tokenizer = new Tokenizer(
			"\\$\\p{XDigit}+|%[01]+|#?\\d+",
			"@@|<=|>=|<>|==|!=|<<|>>|&&|\\|\\||\\^\\^|\\*\\*|[@:+\\-*/%#=<>&|^~!?]",
			"(?:\\p{Alpha}|[_.])(?:\\p{Alnum}|[_.$'])*",
			"[()\\[\\]]");

	/** The access the variable op tells of */
	private static final int OP_READ = 0, OP_WRITE = 1, OP_EXECUTE = 2;

	/**
	 * What a resumed run waits for: any instruction, a stack level, a return that pops, or an
	 * address.
	 */
	private static final int STEP_NONE = 0, STEP_INTO = 1, STEP_OVER = 2, STEP_RETURN = 3, STEP_TO = 4;

	/** What stops before an instruction: nothing, a step or a suspend, or a breakpoint */
	private static final int STOP_NONE = 0, STOP_STEP = 1, STOP_HIT = 2;

	/**
	 * What decode found the instruction to be. Conditional forms share the kind of their
	 * unconditional form.
	 */
	private static final int KIND_OTHER = 0, KIND_CALL = 1, KIND_RST = 2, KIND_JUMP = 3, KIND_RET = 4, KIND_RETI = 5;

	/** Instructions that can be stepped back */
	private static final int HISTORY_SIZE = 4096;
	/** Bytes an instruction writes that can be undone; an interrupt adds its two */
	private static final int HISTORY_WRITES = 8;

	private final DebuggableSystem system;
	private final Decorator decorator;
	private final boolean z80;
	private final String[] registerNames;

	/**
	 * Copy-on-write lists let the emulation thread iterate over them while other threads add or
	 * remove entries.
	 */
	private final List<SystemListener> systemListeners = new CopyOnWriteArrayList<SystemListener>();
	private final List<BreakpointListener> breakpointListeners = new CopyOnWriteArrayList<BreakpointListener>();
	private final List<MessageReceiver> messageReceivers = new CopyOnWriteArrayList<MessageReceiver>();

	/**
	 * A copy-on-write list, so clearBreakpoints and the checks on the emulation thread can iterate
	 * while entries are removed.
	 */
	private final List<Breakpoint> breakpoints = new CopyOnWriteArrayList<Breakpoint>();
	private final Map<String, Expression> conditions = new HashMap<String, Expression>();
	private final Set<Integer> exceptionBreakpoints = new HashSet<Integer>();
	/**
	 * Nothing here ever clears it. Once a watchpoint has been added, every read and write searches
	 * the list.
	 */
	private volatile boolean hasWatchpoints;

	private final SystemEventListener eventListener;
	private final VariableProvider variables = new SystemVariableProvider();
	/**
	 * Accepts every address until setMappedAddresses is called.
	 */
	private IntPredicate mappedAddresses = address -> true;

	/**
	 * Guards the suspended state and the step fields between callers and the emulation thread,
	 * which waits on it in hold.
	 */
	private final Object lock = new Object();
	private volatile boolean suspended;
	private volatile boolean suspendRequested;
	private volatile boolean resetRequested;
	private volatile boolean disposed;
	/**
	 * The step fields are written under the lock by resume and read by the emulation thread after
	 * it wakes.
	 */
	private int stepMode;
	private int stepAddress;
	private int stepSP;
	private boolean stepBreakpoints = true;
	private boolean breakpointHit;
	private boolean exceptionHit;
	/**
	 * Set by a watchpoint or exception hit during an instruction. The stop happens at the next
	 * fetch, after the instruction completes.
	 */
	private boolean stopPending;
	private volatile String breakpointMessage;
	private volatile boolean suspendOnMappedLinesOnly;

	/** The instruction being executed, or -1 */
	private int current = -1;
	private int currentSP;
	private int currentKind;
	private int currentTarget;
	private int currentDestination;
	private int lastScanline;
	/** The kind of the return that ended the instruction before the current fetch, else KIND_OTHER */
	private int finishedKind;

	/**
	 * What expressions see as op, source, value and oldvalue. Each checked access overwrites them.
	 */
	private int accessOp, accessAddress, accessValue, accessOldValue;

	/** Registers before each instruction, then the interrupt state */
	private final int[][] historyRegisters;
	/** Addresses and old values of the bytes each instruction wrote to RAM and SRAM */
	private final int[][] historyWrites = new int[HISTORY_SIZE][HISTORY_WRITES * 2];
	private final int[] historyWriteCount = new int[HISTORY_SIZE];
	/**
	 * The entry the next instruction is recorded into. The newest recorded entry is the one before
	 * it, modulo HISTORY_SIZE.
	 */
	private int historyEnd;
	/**
	 * How many entries before historyEnd can be stepped back to; at most HISTORY_SIZE.
	 */
	private int historyLength;
	/**
	 * Whether writes go into the newest entry. After an overflow it stays off until the next
	 * instruction starts.
	 */
	private boolean recording;

	public SystemDebugger(DebuggableSystem system) {
		this.system = system;
		registerNames = system.getRegisterNames();
		// A Z80 is told apart by having IX. Decoding and instruction lengths depend on this flag.
		z80 = Arrays.asList(registerNames).contains("IX");
		// One slot for each register, plus one for the interrupt enable state.
		historyRegisters = new int[HISTORY_SIZE][registerNames.length + 1];
		// Starts from the current scanline, so the first fetch does not report a finished frame.
		lastScanline = system.getScanline();
		decorator = new Decorator(system);
		eventListener = new SystemEventListener() {
			@Override
			public void memoryChanged(int address) {
				for (SystemListener listener : systemListeners)
					listener.memoryChanged(address);
			}

			@Override
			public void errorOccurred(int errorCode, int currentPC) {
				exceptionOccurred(errorCode);
			}

			@Override
			public void inputStateChanged(long changes) {}

			@Override
			public void messageSent(String message) {
				fireMessageReceived(Z80MessageHandler.getInstance().handleMessage(SystemDebugger.this.system, message));
			}

			@Override
			public void vramRead(int address, int value) {}

			@Override
			public void vramWrite(int index, int address, int value) {}

			@Override
			public void memoryLocationRead(String register, int index, int value) {}

			@Override
			public void memoryLocationWrite(String register, int index, int length, int value) {}

			@Override
			public void vramAddressChanged() {}

			@Override
			public void vramAddressWriteCancelled() {}
		};
		system.addSystemEventListener(eventListener);
		system.setDebugger(decorator);
	}

	public static Tokenizer getTokenizer() {
		return tokenizer;
	}

	/**
	 * Lets the system run on its own again; a suspended emulation goes on.
	 */
	void dispose() {
		// Set first, so the decorator passes accesses straight through from now on.
		disposed = true;
		system.setDebugger(null);
		system.removeSystemEventListener(eventListener);
		// Releases an emulation thread waiting in hold. Because of disposed, later fetches never
		// hold.
		synchronized (lock) {
			suspended = false;
			lock.notifyAll();
		}
	}

	DebuggableSystem getSystem() {
		return system;
	}

	// listeners ===============================================================

	public void addSystemListener(SystemListener listener) {
		systemListeners.add(listener);
	}

	public void removeSystemListener(SystemListener listener) {
		systemListeners.remove(listener);
	}

	public void addBreakpointListener(BreakpointListener listener) {
		breakpointListeners.add(listener);
	}

	public void removeBreakpointListener(BreakpointListener listener) {
		breakpointListeners.remove(listener);
	}

	public void addMessageReceiver(MessageReceiver receiver) {
		messageReceivers.add(receiver);
	}

	public void removeMessageReceiver(MessageReceiver receiver) {
		messageReceivers.remove(receiver);
	}

	public void fireMessageReceived(String message) {
		for (MessageReceiver receiver : messageReceivers)
			receiver.messageReceived(message);
	}

	public void fireAlert(String message) {
		for (MessageReceiver receiver : messageReceivers)
			receiver.alert(message);
	}

	private void fireChangeOccurred() {
		for (SystemListener listener : systemListeners)
			listener.changeOccurred();
	}

	// running =================================================================

	public boolean isSuspended() {
		return suspended;
	}

	/**
	 * Stops before the next instruction. A system that is not running stops before the first
	 * instruction it runs.
	 */
	public void suspend() {
		synchronized (lock) {
			if (suspended)
				return;
			// The emulation thread suspends at its next fetch and notifies the lock; this waits
			// for that for up to 200 ms.
			suspendRequested = true;
			long end = System.currentTimeMillis() + 200;
			try {
				// The remaining time is recomputed after every wakeup, so spurious wakeups do not
				// stretch the wait.
				for (long left = 200; !suspended && left > 0; left = end - System.currentTimeMillis())
					lock.wait(left);
			} catch (InterruptedException e) {
				// Keeps the interrupt status for the caller.
				Thread.currentThread().interrupt();
			}
			if (suspended)
				return;
			// No fetch came in time, so the system is marked suspended here. Its next fetch finds
			// suspended set in hold and waits.
			suspended = true;
			suspendRequested = false;
		}
		fireChangeOccurred();
	}

	public void resume() {
		resume(STEP_NONE, 0, true);
	}

	/**
	 * Executes one instruction; a taken interrupt stops at its first instruction.
	 */
	public void stepInto() {
		resume(STEP_INTO, 0, true);
	}

	/**
	 * Runs until the instruction after the current one is reached on the same or an outer level of
	 * the stack, so calls, restarts and repeated instructions run as a whole. Jumps and returns
	 * are stepped into, as the system tells.
	 */
	public void stepOver() {
		if (!suspended)
			return;
		if (!system.canStepOver()) {
			stepInto();
			return;
		}
		int address = system.getPC();
		// decode sets currentKind, which resume reads to choose the stack level to stop at.
		decode(address);
		// Wraps to 16 bits; for example, a 3-byte call at $FFFE continues at $0001.
		resume(STEP_OVER, address + getLength(address) & 0xFFFF, true);
	}

	/**
	 * Runs until a return leaves the stack above its current level.
	 */
	public void stepReturn() {
		resume(STEP_RETURN, 0, true);
	}

	/**
	 * Runs until the instruction at the address is reached.
	 * @param address a CPU address, or a bank above the 16 bits of the address
	 * @param stopAtBreakpoints whether breakpoints reached first stop there
	 */
	public void runToAddress(int address, boolean stopAtBreakpoints) {
		resume(STEP_TO, address, stopAtBreakpoints);
	}

	private void resume(int mode, int address, boolean breakpointsEnabled) {
		boolean wasHit;
		synchronized (lock) {
			if (!suspended) {
				// a suspend that did not happen yet is called off
				suspendRequested = false;
				return;
			}
			stepMode = mode;
			stepAddress = address;
			// a step over a call ends back at its stack level; one over any other instruction (a push) where it goes on
			stepSP = mode == STEP_OVER && currentKind != KIND_CALL && currentKind != KIND_RST ? 0 : system.getSP();
			stepBreakpoints = breakpointsEnabled;
			wasHit = breakpointHit || exceptionHit;
			breakpointHit = exceptionHit = false;
			breakpointMessage = null;
			suspended = false;
		}
		// Listeners are told only after the lock is released, so none of them runs while it is
		// held.
		if (wasHit) {
			for (BreakpointListener listener : breakpointListeners)
				listener.breakpointHitCleared();
		}
		fireChangeOccurred();
		// The held thread is woken only after the listeners have heard of the change.
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	/**
	 * Undoes the instruction executed last: its registers and the memory it wrote are restored. The
	 * state of the other components stays.
	 */
	public void stepBack() {
		synchronized (lock) {
			if (!suspended || historyLength == 0)
				return;
			// Steps the ring back one entry; adding HISTORY_SIZE keeps the index non-negative, so
			// 0 becomes 4095.
			int entry = historyEnd = (historyEnd + HISTORY_SIZE - 1) % HISTORY_SIZE;
			historyLength--;
			int[] writes = historyWrites[entry];
			// Undone newest first, so a byte written twice ends with the value it had before the
			// first write.
			for (int i = historyWriteCount[entry] - 1; i >= 0; i--)
				system.pokeByte(writes[2 * i], writes[2 * i + 1]);
			int[] registers = historyRegisters[entry];
			for (int i = 0; i < registerNames.length; i++) {
				// Empty names are placeholders and are not restored.
				if (!registerNames[i].isEmpty())
					system.setRegValue(i, registers[i]);
			}
			// The extra slot holds the interrupt enable state.
			system.setInterruptsEnabled(registers[registerNames.length] != 0);
		}
		fireChangeOccurred();
	}

	/**
	 * Resets the system before the next instruction, or at once when suspended.
	 */
	public void performReset() {
		// While suspended no fetch comes, so the reset happens here. Otherwise the next fetch
		// performs it.
		if (suspended) {
			reset();
			fireChangeOccurred();
		} else {
			resetRequested = true;
		}
	}

	private void reset() {
		system.reset();
		// With -1, the next fetch does not finish an instruction from before the reset.
		current = -1;
		// State from before the reset cannot be stepped back to.
		historyLength = 0;
		for (SystemListener listener : systemListeners)
			listener.reset();
	}

	public boolean isBreakpointHit() {
		return breakpointHit;
	}

	public boolean isExceptionHit() {
		return exceptionHit;
	}

	/**
	 * The message of the breakpoint or exception the debugger is suspended at, or null.
	 */
	public String getBreakpointMessage() {
		return breakpointMessage;
	}

	public void setBreakpointMessage(String message) {
		breakpointMessage = message;
	}

	/**
	 * Lets stops other than breakpoints and exceptions happen only at the addresses the predicate
	 * accepts once {@link #setSuspendOnMappedLinesOnly(boolean)} is set.
	 */
	void setMappedAddresses(IntPredicate mappedAddresses) {
		this.mappedAddresses = mappedAddresses;
	}

	/**
	 * Makes steps and pauses go on to the next instruction of a mapped source line.
	 */
	public void setSuspendOnMappedLinesOnly(boolean suspendOnMappedLinesOnly) {
		this.suspendOnMappedLinesOnly = suspendOnMappedLinesOnly;
		// a suspension on a line that no longer counts goes on to one that does
		if (suspendOnMappedLinesOnly && suspended && !mappedAddresses.test(getAddress()))
			stepInto();
	}

	// breakpoints =============================================================

	/**
	 * Adds a breakpoint on executing the addresses of its range, or a watchpoint.
	 */
	void addBreakpoint(Breakpoint breakpoint) {
		breakpoints.add(breakpoint);
		hasWatchpoints |= breakpoint instanceof Watchpoint;
		for (BreakpointListener listener : breakpointListeners)
			listener.breakpointAdded(breakpoint);
	}

	/**
	 * @param memory the name of the memory the watchpoint's addresses are in; only "cpu" is known
	 * @return the breakpoint added
	 */
	public Breakpoint addMemoryLocationBreakpoint(String memory, Watchpoint watchpoint) {
		if (!"cpu".equals(memory))
			throw new IllegalArgumentException("Unknown memory: " + memory);
		addBreakpoint(watchpoint);
		return watchpoint;
	}

	public void removeBreakpoint(Breakpoint breakpoint, boolean automatic) {
		if (breakpoints.remove(breakpoint)) {
			for (BreakpointListener listener : breakpointListeners)
				listener.breakpointRemoved(breakpoint, MEMORY_CPU, automatic);
		}
	}

	/**
	 * Tells the listeners that the breakpoint was edited.
	 */
	void breakpointChanged(Breakpoint breakpoint) {
		for (BreakpointListener listener : breakpointListeners)
			listener.breakpointChanged(breakpoint);
	}

	/**
	 * Removes the breakpoints set by the user; those that perform actions of debug files stay.
	 */
	public void clearBreakpoints() {
		// The loop sees the list as it was when iteration began, so removing during it is allowed.
		for (Breakpoint breakpoint : breakpoints) {
			if (breakpoint.getAction() == null)
				breakpoints.remove(breakpoint);
		}
		for (BreakpointListener listener : breakpointListeners)
			listener.breakpointsCleared();
	}

	List<Breakpoint> getBreakpoints() {
		return breakpoints;
	}

	public int[] getErrorCodes() {
		return system.getErrorCodes();
	}

	/**
	 * Sets whether the system reporting the error code suspends the debugger.
	 */
	void setExceptionBreakpoint(int errorCode, boolean suspend) {
		// Synchronized, because errors are checked on the emulation thread while the set is edited
		// elsewhere.
		synchronized (exceptionBreakpoints) {
			if (suspend)
				exceptionBreakpoints.add(errorCode);
			else
				exceptionBreakpoints.remove(errorCode);
		}
	}

	boolean isExceptionBreakpoint(int errorCode) {
		synchronized (exceptionBreakpoints) {
			return exceptionBreakpoints.contains(errorCode);
		}
	}

	private void exceptionOccurred(int errorCode) {
		if (!isExceptionBreakpoint(errorCode))
			return;
		// The error is placed at the previous PC, the instruction that was executing.
		String message = getErrorDescription(errorCode) + " at " + system.cpuAddressToString(system.getPrevPC()).trim();
		system.addDebugEvent(DebuggableSystem.DebugEvent.EXCEPTION, message);
		exceptionHit = true;
		breakpointMessage = message;
		// The stop happens at the next fetch, so the instruction that caused the error completes.
		stopPending = true;
	}

	/**
	 * Describes an error code of the system; -1 is the read of memory never written.
	 */
	String getErrorDescription(int errorCode) {
		if (errorCode < 0)
			return EXCEPTION_DESCRIPTIONS[EXCEPTION_DESCRIPTIONS.length + errorCode];
		if (system instanceof MasterSystem) {
			switch (errorCode) {
			case MasterSystem.ERROR_INVALID_VDP_ACCESS:
				return "Invalid VDP access";
			case MasterSystem.ERROR_ACCESS_MIRROR:
				return "Access to mirrored RAM";
			case MasterSystem.ERROR_ILLEGAL_MEMORY_SETUP:
				return "Illegal memory setup";
			case MasterSystem.ERROR_BREAKPOINT:
				return "Breakpoint instruction (LD B,B)";
			}
		} else if (system instanceof GameBoy) {
			switch (errorCode) {
			case GameBoy.ERROR_ILLEGAL_INSTRUCTION:
				return "Illegal instruction";
			case GameBoy.ERROR_BREAKPOINT:
				return "Breakpoint instruction (LD B,B)";
			case GameBoy.ERROR_EXECUTE_VRAM:
				return "Execution of VRAM";
			case GameBoy.ERROR_EXECUTE_OAM:
				return "Execution of OAM";
			case GameBoy.ERROR_EXECUTE_PORT:
				return "Execution of I/O ports";
			case GameBoy.ERROR_ACCESS_UNUSABLE:
				return "Access to the unusable area";
			case GameBoy.ERROR_ACCESS_MIRROR:
				return "Access to echo RAM";
			case GameBoy.ERROR_INACCESSIBLE_SRAM:
				return "Access to disabled SRAM";
			case GameBoy.ERROR_HALT_BUG:
				return "HALT bug";
			case GameBoy.ERROR_CPU_OAM_BUS_CONFLICT:
				return "CPU access to OAM during OAM DMA";
			case GameBoy.ERROR_NON_STANDARD_MBC_ADDRESS_WRITE:
				return "Write to a non-standard MBC address";
			case GameBoy.ERROR_INCORRECT_HEADER:
				return "Incorrect cartridge header";
			case GameBoy.ERROR_INACCESSIBLE_VRAM:
				return "Access to inaccessible VRAM";
			case GameBoy.ERROR_INACCESSIBLE_PALETTE:
				return "Access to inaccessible palette RAM";
			case GameBoy.ERROR_INACCESSIBLE_OAM:
				return "Access to inaccessible OAM";
			case GameBoy.ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK:
				return "LCD turned off outside VBlank";
			case GameBoy.ERROR_OAM_BUG:
				return "OAM bug";
			case GameBoy.ERROR_SERIAL_TRANSFER:
				return "Write to SB or SC during a serial transfer";
			case GameBoy.ERROR_WAVE_RAM_CORRUPTION:
				return "Wave RAM corruption";
			}
		} else if (system instanceof MSX) {
			switch (errorCode) {
			case MSX.ERROR_BREAKPOINT:
				return "Breakpoint instruction (LD B,B)";
			case MSX.ERROR_INVALID_VDP_ACCESS:
				return "Invalid VDP access";
			}
		}
		// Codes without a description are shown by number, on any system.
		return "Error " + errorCode;
	}

	// registers and memory ====================================================

	public String[] getRegisterNames() {
		return registerNames;
	}

	public String[] getFlagNames() {
		return system.getFlagNames();
	}

	public int getRegisterValue(int index) {
		return system.getRegisterValue(index);
	}

	public void setRegValue(int index, int value) {
		system.setRegValue(index, value);
	}

	public void setFlagSet(int index, boolean set) {
		system.setFlagSet(index, set);
	}

	public void setInterruptsEnabled(boolean enabled) {
		system.setInterruptsEnabled(enabled);
	}

	public void setSRAMenabled(boolean enabled) {
		system.setSRAMenabled(enabled);
	}

	/**
	 * The address of the instruction to execute next.
	 */
	public int getAddress() {
		return system.getPC();
	}

	public int getPrevPC() {
		return system.getPrevPC();
	}

	public void setPC(int address) {
		system.setRegValue(system.indexOfPC(), address);
	}

	public int peekByte(int address) {
		return system.peekByte(address);
	}

	public void pokeByte(int address, int value) {
		system.pokeByte(address, value);
		for (SystemListener listener : systemListeners)
			listener.memoryChanged(address);
	}

	/**
	 * Writes the byte at the address as if the bank was mapped there.
	 */
	public void setByte(int address, int bank, int value) {
		system.setByte(address, bank, value);
		for (SystemListener listener : systemListeners)
			listener.memoryChanged(address);
	}

	public int getBank(int address) {
		return system.getBank(address);
	}

	public void setBank(int address, int bank) {
		system.setBank(address, bank);
	}

	public boolean isRAMaddress(int address) {
		return system.isRAMaddress(address);
	}

	public int mapAddress(int address) {
		return system.mapAddress(address);
	}

	public String cpuAddressToString(int address) {
		return system.cpuAddressToString(address);
	}

	// variables ===============================================================

	/**
	 * The values expressions read: registers (and their halves), flags such as zf, ime and sram,
	 * and about the access being checked op (0 read, 1 write, 2 execute), source (its address),
	 * value, oldvalue and destination (where an executed instruction goes on). Memory is read as
	 * bytes, words or dwords; a bank above the 16 bits of an address reads that bank.
	 */
	public VariableProvider getVariables() {
		return variables;
	}

	/**
	 * The registers and flags, followed by the scopes of the system.
	 */
	public Variables getSystemVariables() {
		return new RegisterVariables(SystemVariables.create(system));
	}

	private class SystemVariableProvider implements VariableProvider {
		@Override
		public long getValue(String name, boolean signed) throws UnknownVariableException {
			// Access names are matched first and hide any register with the same name.
			switch (name.toLowerCase()) {
			case "op":
				return accessOp;
			case "source":
				return accessAddress;
			case "value":
				return accessValue;
			case "oldvalue":
				return accessOldValue;
			case "destination":
				return currentDestination;
			case "ime":
				return system.isInterruptsEnabled() ? 1 : 0;
			case "sram":
				return system.isSRAMenabled() ? 1 : 0;
			}
			// Names match without regard to case. Empty register names are placeholders.
			for (int i = 0; i < registerNames.length; i++) {
				if (registerNames[i].isEmpty())
					continue;
				if (registerNames[i].equalsIgnoreCase(name))
					return system.getRegisterValue(i);
				// Single letters name the halves of two-letter registers: with BC = $1234, b is
				// $12 and c is $34. PC and SP have no halves.
				if (registerNames[i].length() == 2 && name.length() == 1 && i != system.indexOfPC() && !"SP".equals(registerNames[i])) {
					if (registerNames[i].substring(0, 1).equalsIgnoreCase(name))
						return system.getRegisterValue(i) >> 8;
					if (registerNames[i].substring(1).equalsIgnoreCase(name))
						return system.getRegisterValue(i) & 0xFF;
				}
			}
			// Flags are tried last, only for names like zf.
			int flag = getFlagIndex(name);
			if (flag >= 0)
				return system.isFlagSet(flag) ? 1 : 0;
			throw new UnknownVariableException(name);
		}

		@Override
		public int readValue(int address, boolean signed, boolean forceBank) {
			// Ignores signed and forceBank and reads one byte.
			return readByte(address);
		}

		@Override
		public int readLocation(String type, int address, boolean signed) throws UnknownVariableException {
			int size;
			switch (type.toLowerCase()) {
			case "byte":
				size = 1;
				break;
			case "word":
				size = 2;
				break;
			case "dword":
				size = 4;
				break;
			default:
				throw new UnknownVariableException(type);
			}
			int value = 0;
			// Little-endian: with $34 at the address and $12 after it, a word reads $1234.
			for (int i = size - 1; i >= 0; i--)
				value = value << 8 | readByte(address + i);
			// A dword fills all 32 bits, so its top bit can make the result negative.
			return value;
		}

		@Override
		public int getBankAt(int address) {
			return system.getBank(address & 0xFFFF);
		}

		@Override
		public long mapBank(int address, int bank) {
			// For example, address $4000 in bank 3 becomes $34000.
			return (long) bank << 16 | address & 0xFFFF;
		}

		@Override
		public boolean isConstant(String name) throws UnknownVariableException {
			// Throws for unknown names. Every known name can change while the system runs, so none
			// is constant.
			getValue(name, false);
			return false;
		}

		@Override
		public boolean isConstantRead(int address) {
			// Only ROM reads give the same value every time.
			return system.isROMaddress(address & 0xFFFF);
		}
	}

	/**
	 * Reads a CPU address, or the bank above its 16 bits.
	 */
	private int readByte(int address) {
		// For example, $34000 reads $4000 in bank 3. Addresses below $10000 read what the CPU sees
		// now.
		if (address >>> 16 != 0)
			return system.getByte(address & 0xFFFF, address >>> 16);
		return system.peekByte(address);
	}

	/**
	 * Finds the flag named like "zf": the flag's letter followed by f; P/V answers to pf and vf.
	 */
	private int getFlagIndex(String name) {
		if (name.length() != 2 || Character.toLowerCase(name.charAt(1)) != 'f')
			return -1;
		char letter = Character.toUpperCase(name.charAt(0));
		String[] flagNames = system.getFlagNames();
		for (int i = 0; i < flagNames.length; i++) {
			// A three-character name like P/V answers to both of its letters.
			if (flagNames[i].charAt(0) == letter || flagNames[i].length() == 3 && flagNames[i].charAt(1) == '/' && flagNames[i].charAt(2) == letter)
				return i;
		}
		return -1;
	}

	/**
	 * The "Registers" scope (registers, then flags, both editable) before the system's scopes.
	 */
	private class RegisterVariables extends AbstractVariables {
		RegisterVariables(Variables systemScopes) {
			super(createScopes(systemScopes));
		}

		@Override
		public long parseValue(Variable variable, String value) {
			// Any text other than "true", in any case, sets the flag to 0.
			if ("Boolean".equals(variable.getType()))
				return Boolean.parseBoolean(value) ? 1 : 0;
			return super.parseValue(variable, value);
		}
	}

	private Map<String, Variable[]> createScopes(Variables systemScopes) {
		// Insertion order keeps Registers the first scope.
		Map<String, Variable[]> scopes = new LinkedHashMap<String, Variable[]>();
		List<Variable> registers = new ArrayList<Variable>();
		for (int i = 0; i < registerNames.length; i++) {
			if (registerNames[i].isEmpty())
				continue;
			final int index = i;
			registers.add(new AbstractVariable(registerNames[i]) {
				@Override
				public String getValue() {
					// For example, 4660 shows as $1234. Wider values show more digits.
					return String.format("$%04X", system.getRegisterValue(index));
				}

				@Override
				public boolean isEditable() {
					return true;
				}

				@Override
				public void setValue(long value) {
					setRegValue(index, (int) value);
					fireChangeOccurred();
				}
			});
		}
		String[] flagNames = system.getFlagNames();
		for (int i = 0; i < flagNames.length; i++) {
			final int index = i;
			registers.add(new AbstractVariable(flagNames[i], "Boolean") {
				@Override
				public String getValue() {
					return Boolean.toString(system.isFlagSet(index));
				}

				@Override
				public boolean isEditable() {
					return true;
				}

				@Override
				public void setValue(long value) {
					setFlagSet(index, value != 0);
					fireChangeOccurred();
				}
			});
		}
		scopes.put("Registers", registers.toArray(new Variable[registers.size()]));
		// Without system scopes, only Registers is listed.
		if (systemScopes != null) {
			for (int i = 0; i < systemScopes.getScopes().length; i++)
				scopes.put(systemScopes.getScopes()[i], systemScopes.getVariables(i));
		}
		return scopes;
	}

	// execution ===============================================================

	/**
	 * The system as the CPU sees it while debugging.
	 */
	private class Decorator extends DebuggableSystemDecorator {
		Decorator(DebuggableSystem system) {
			super(system);
		}

		@Override
		public int readByte(int address, int cycleOffset) {
			// After dispose, accesses pass straight through to the system.
			if (disposed)
				return super.readByte(address, cycleOffset);
			// An instruction starts where the CPU reads at its PC before it moves on.
			if (address == getPC() && address == getPrevPC())
				address = instructionFetched(address);
			else
				memoryRead(address);
			// Reads from the address instructionFetched returned, which is the new PC if PC was
			// changed while held.
			return super.readByte(address, cycleOffset);
		}

		@Override
		public void writeByte(int address, int value, int cycleOffset) {
			if (disposed) {
				super.writeByte(address, value, cycleOffset);
				return;
			}
			// Checked and recorded before the write, so history and watchpoints see the old value.
			memoryWrite(address, value);
			super.writeByte(address, value, cycleOffset);
			// Compared with SP as it is after the write.
			if (address == getSP()) {
				for (SystemListener listener : systemListeners)
					listener.stackWriteOccurred(address, value);
			}
		}
	}

	/**
	 * Runs before the instruction at the address executes: finishes the previous one, stops where
	 * it should and records the state.
	 * @return the address the instruction is read from, which changes when PC was set while stopped
	 */
	private int instructionFetched(int address) {
		// current is -1 before the first instruction and after a reset, when there is nothing to
		// finish.
		if (current >= 0)
			instructionFinished(address);
		int scanline = system.getScanline();
		// The scanline going back means a new frame began since the last fetch.
		if (scanline < lastScanline) {
			for (SystemListener listener : systemListeners)
				listener.frameFinished();
		}
		lastScanline = scanline;
		if (resetRequested) {
			resetRequested = false;
			reset();
			// A reset moves PC, so the instruction is read from the new address.
			address = system.getPC();
		}
		decode(address);
		if (hold(address, shouldStop(address))) {
			// Registers may have been edited while held, so PC is read again and the instruction
			// decoded again.
			address = system.getPC();
			decode(address);
		}
		// Recorded after the hold, so history keeps the state the instruction actually ran from,
		// edits included.
		startInstruction(address);
		return address;
	}

	private void instructionFinished(int address) {
		// Cleared for every instruction. Only a return that popped sets it, which is what
		// STEP_RETURN looks for.
		finishedKind = KIND_OTHER;
		for (SystemListener listener : systemListeners)
			listener.instructionExecuted();
		int sp = system.getSP();
		// A call counts as taken only if it reached its target and pushed two bytes: SP $DFF0
		// becomes $DFEE, and SP $0000 becomes $FFFE.
		if ((currentKind == KIND_CALL || currentKind == KIND_RST) && address == currentTarget && sp == (currentSP - 2 & 0xFFFF)) {
			for (SystemListener listener : systemListeners)
				listener.callExecuted(current, address);
		} else if (system.isInterruptAddress(address) && address != currentDestination) {
			int returnAddress = system.peekByte(sp) | system.peekByte(sp + 1 & 0xFFFF) << 8;
			for (SystemListener listener : systemListeners)
				listener.interruptTaken(address, returnAddress);
		} else if ((currentKind == KIND_RET || currentKind == KIND_RETI) && sp != currentSP) {
			finishedKind = currentKind;
			if (currentKind == KIND_RETI) {
				for (SystemListener listener : systemListeners)
					listener.interruptExited(address);
			}
		}
		current = -1;
	}

	/**
	 * Checks the steps, breakpoints and the hits of watchpoints and exceptions. The execution
	 * breakpoints also run when a step stops here anyway, so their actions and messages happen.
	 * @return STOP_NONE, STOP_STEP for a step that ends here, or STOP_HIT
	 */
	private int shouldStop(int address) {
		int stop = STOP_NONE;
		switch (stepMode) {
		case STEP_INTO:
			stop = STOP_STEP;
			break;
		case STEP_OVER:
			// SP must be at or above the saved level, so reaching the address deeper in a
			// recursion does not stop. With stepSP 0, any SP passes.
			stop = address == stepAddress && system.getSP() >= stepSP ? STOP_STEP : STOP_NONE;
			break;
		case STEP_RETURN:
			// Stops after a return that leaves SP above the level at resume: with stepSP $DFF0, a
			// return leaving SP at $DFF2 stops, while returns from nested calls back to $DFF0 do
			// not.
			stop = finishedKind != KIND_OTHER && system.getSP() > stepSP ? STOP_STEP : STOP_NONE;
			break;
		case STEP_TO:
			// A target with a bank matches that memory in whatever slot it is mapped; a plain
			// target matches only the exact address.
			stop = (stepAddress >>> 16 != 0 ? isAt(address, stepAddress, stepAddress) : address == stepAddress) ? STOP_STEP : STOP_NONE;
			break;
		}
		// With stepBreakpoints false, as for a run to an address that ignores breakpoints, none is
		// checked.
		if (stepBreakpoints && !breakpoints.isEmpty()) {
			// Execution is checked as an access to the opcode byte, with value and oldvalue the
			// same.
			setAccess(OP_EXECUTE, address, system.peekByte(address), system.peekByte(address));
			for (Breakpoint breakpoint : breakpoints) {
				// Read watchpoints also fire when their addresses are executed. Other watchpoints
				// and invalid breakpoints never fire here.
				if (breakpoint instanceof Watchpoint ? !((Watchpoint) breakpoint).isRead() : breakpoint instanceof InvalidBreakpoint)
					continue;
				if (isInRange(breakpoint, address) && check(breakpoint, address))
					stop = STOP_HIT;
			}
		}
		// A hit from the accesses of the previous instruction stops before this one.
		if (stopPending) {
			stopPending = false;
			stop = STOP_HIT;
		}
		return stop;
	}

	/**
	 * Holds the emulation before the instruction at the address while the debugger is suspended;
	 * a stop or a requested suspend suspends it first. Steps and suspends go on to a mapped line
	 * when only those count.
	 * @return whether the emulation was held
	 */
	private boolean hold(int address, int stop) {
		// Tested outside the lock; the predicate is not called while the lock is held.
		boolean mapped = !suspendOnMappedLinesOnly || mappedAddresses.test(address);
		boolean changed;
		synchronized (lock) {
			if (suspendRequested) {
				suspendRequested = false;
				// A suspend request counts as a step stop, unless a hit already ranks above it.
				stop = Math.max(stop, STOP_STEP);
			}
			if (stop == STOP_STEP && !mapped) {
				// Going on like a step into
				suspendRequested = true;
				stop = STOP_NONE;
			}
			// Any stop ends the step in progress.
			if (stop != STOP_NONE)
				stepMode = STEP_NONE;
			// An already suspended system holds even without a stop. Once disposed, nothing holds.
			if (stop == STOP_NONE && !suspended || disposed)
				return false;
			// Listeners are told only if this fetch is what suspended the system.
			changed = !suspended;
			suspended = true;
			// Wakes a suspend() waiting for the fetch.
			lock.notifyAll();
		}
		if (changed)
			fireChangeOccurred();
		synchronized (lock) {
			// Loops so that spurious wakeups keep the thread held. Only resume or dispose clears
			// suspended.
			while (suspended) {
				try {
					lock.wait();
				} catch (InterruptedException e) {
					// An interrupted emulation thread goes on rather than staying held.
					suspended = false;
					Thread.currentThread().interrupt();
				}
			}
		}
		return true;
	}

	private boolean isInRange(Breakpoint breakpoint, int address) {
		return breakpoint.isEnabled() && covers(breakpoint, address);
	}

	/**
	 * Tells whether the CPU address is in the range of the breakpoint.
	 */
	boolean covers(Breakpoint breakpoint, int address) {
		if (breakpoint.isVirtualAddress())
			return isAt(address, breakpoint.getAddress(), breakpoint.getEnd());
		// Plain addresses: start and end are both inclusive.
		return address >= breakpoint.getAddress() && address <= breakpoint.getEnd();
	}

	/**
	 * Tells whether the CPU address is in the range of banked addresses (a bank above the 16 bits
	 * of an address): whether the memory mapped at it is the memory the range maps to, in whatever
	 * slot the bank is.
	 */
	private boolean isAt(int address, int start, int end) {
		// The kinds must match, so a ROM mapping is never compared with a RAM one.
		if (getMemoryKind(address) != getMemoryKind(start & 0xFFFF))
			return false;
		int mapped = system.mapAddress(address);
		// Compares where the memory lies, so bank 3 matches whether it is mapped at $4000 or at
		// $8000.
		return mapped >= system.mapAddress(start & 0xFFFF, start >>> 16) && mapped <= system.mapAddress(end & 0xFFFF, end >>> 16);
	}

	private int getMemoryKind(int address) {
		return system.isROMaddress(address) ? 0 : system.isRAMaddress(address) ? 1 : system.isSRAMaddress(address) ? 2 : 3;
	}

	/**
	 * Checks the condition of a breakpoint in range of the access and does what it says.
	 * @return whether to stop
	 */
	private boolean check(Breakpoint breakpoint, int address) {
		String error = null;
		try {
			Expression condition = breakpoint.getConditionExpression();
			// A breakpoint without a parsed expression has its condition text parsed and cached
			// here.
			if (condition == null && !breakpoint.getCondition().isEmpty())
				condition = parseCondition(breakpoint.getCondition());
			// A breakpoint may bring its own variables; otherwise the registers and access values
			// are used.
			VariableProvider provider = breakpoint.getVariables() != null ? breakpoint.getVariables() : variables;
			if (condition != null && !condition.isTrue(provider, null, breakpoint.isConditionSigned()))
				return false;
		} catch (ParseException | UnknownVariableException e) {
			// A condition that cannot be evaluated counts as met and always stops, with the error
			// as its message.
			error = "Condition " + breakpoint.getCondition() + ": " + e.getMessage();
		}
		// An action runs instead of reporting or stopping.
		if (breakpoint.getAction() != null) {
			breakpoint.getAction().performAction();
			return false;
		}
		String message = error != null ? error : breakpoint.getMessage().isEmpty() ? null : evaluateMessage(breakpoint.getMessage());
		if (message != null) {
			for (BreakpointListener listener : breakpointListeners)
				listener.breakpointHit(breakpoint, MEMORY_CPU, address, message);
		}
		// Breakpoints that do not suspend only report their message.
		if (breakpoint.isSuspend() || error != null) {
			system.addDebugEvent(DebuggableSystem.DebugEvent.BREAKPOINT, message != null ? message : system.cpuAddressToString(address).trim());
			breakpointHit = true;
			breakpointMessage = message;
			return true;
		}
		return false;
	}

	private Expression parseCondition(String condition) throws ParseException {
		// Synchronized, because the cache is shared by every breakpoint check.
		synchronized (conditions) {
			Expression expression = conditions.get(condition);
			if (expression == null) {
				expression = new Expression(condition, tokenizer);
				conditions.put(condition, expression);
			}
			return expression;
		}
	}

	/**
	 * Replaces each {expression} in the message by its value in hex.
	 */
	private String evaluateMessage(String message) {
		StringBuilder text = new StringBuilder();
		int end = 0;
		// For example, "A={a}" with A = 10 gives "A=$A". An unclosed { keeps the rest as it is,
		// and an expression that fails stays in braces.
		for (int start = message.indexOf('{'); start >= 0; start = message.indexOf('{', end)) {
			text.append(message, end, start);
			end = message.indexOf('}', start);
			if (end < 0) {
				end = start;
				break;
			}
			// end moves past the '}', where the copying of literal text resumes.
			String expression = message.substring(start + 1, end++);
			try {
				text.append(String.format("$%X", new Expression(expression, tokenizer).getValue(variables, null)));
			} catch (ParseException | UnknownVariableException | IllegalArgumentException e) {
				text.append('{').append(expression).append('}');
			}
		}
		return text.append(message.substring(end)).toString();
	}

	private void startInstruction(int address) {
		current = address;
		currentSP = system.getSP();
		// Overwrites the entry at historyEnd. Once the ring is full, the oldest instruction is
		// lost.
		int[] registers = historyRegisters[historyEnd];
		for (int i = 0; i < registerNames.length; i++)
			registers[i] = system.getRegisterValue(i);
		registers[registerNames.length] = system.isInterruptsEnabled() ? 1 : 0;
		historyWriteCount[historyEnd] = 0;
		historyEnd = (historyEnd + 1) % HISTORY_SIZE;
		historyLength = Math.min(historyLength + 1, HISTORY_SIZE);
		recording = true;
		for (SystemListener listener : systemListeners)
			listener.executingInstruction();
	}

	private void memoryRead(int address) {
		if (hasWatchpoints && stepBreakpoints)
			checkWatchpoints(address, OP_READ, system.peekByte(address), system.peekByte(address));
		if (address == system.getSP()) {
			for (SystemListener listener : systemListeners)
				listener.stackReadOccurred(address);
		}
	}

	private void memoryWrite(int address, int value) {
		int oldValue = system.peekByte(address);
		// Only writes to RAM and SRAM are recorded; writes elsewhere are not undone.
		if (recording && (system.isRAMaddress(address) || system.isSRAMaddress(address))) {
			// The newest entry, which belongs to the instruction now executing.
			int entry = (historyEnd + HISTORY_SIZE - 1) % HISTORY_SIZE;
			int count = historyWriteCount[entry];
			if (count < HISTORY_WRITES) {
				historyWrites[entry][2 * count] = address;
				historyWrites[entry][2 * count + 1] = oldValue;
				historyWriteCount[entry] = count + 1;
			} else {
				// Too many writes to undo: nothing before can be stepped back to either
				historyLength = 0;
				recording = false;
			}
		}
		if (hasWatchpoints && stepBreakpoints)
			checkWatchpoints(address, OP_WRITE, value, oldValue);
	}

	private void checkWatchpoints(int address, int op, int value, int oldValue) {
		setAccess(op, address, value, oldValue);
		for (Breakpoint breakpoint : breakpoints) {
			if (!(breakpoint instanceof Watchpoint))
				continue;
			Watchpoint watchpoint = (Watchpoint) breakpoint;
			if ((op == OP_READ ? watchpoint.isRead() : watchpoint.isWrite()) && isInRange(watchpoint, address) && check(watchpoint, address)) {
				// Stops before the next instruction, so the access completes
				stopPending = true;
			}
		}
	}

	private void setAccess(int op, int address, int value, int oldValue) {
		accessOp = op;
		accessAddress = address;
		accessValue = value;
		accessOldValue = oldValue;
	}

	// instructions ============================================================

	/**
	 * Sets the length, kind, target and destination of the instruction at the address.
	 */
	private void decode(int address) {
		int opcode = system.peekByte(address);
		// x, y and z are bits 7-6, 5-3 and 2-0 of the opcode.
		int x = opcode >> 6, y = opcode >> 3 & 7, z = opcode & 7;
		int condition = -1;
		currentKind = KIND_OTHER;
		currentTarget = -1;
		int next = address + getLength(address) & 0xFFFF;
		int word = system.peekByte(address + 1 & 0xFFFF) | system.peekByte(address + 2 & 0xFFFF) << 8;
		// The top of the stack, the address a return goes to.
		int top = system.peekByte(system.getSP()) | system.peekByte(system.getSP() + 1 & 0xFFFF) << 8;
		if (opcode == 0xC3) {
			currentKind = KIND_JUMP;
			currentTarget = word;
		} else if (x == 3 && z == 2 && (z80 || y < 4)) {
			currentKind = KIND_JUMP;
			currentTarget = word;
			condition = y;
		} else if (opcode == 0x18 || opcode == 0x10 && z80 || x == 0 && z == 0 && y >= 4) {
			currentKind = KIND_JUMP;
			// Relative to the next instruction: a JR at $1000 with offset $FE goes to $1002 - 2 =
			// $1000.
			currentTarget = next + (byte) system.peekByte(address + 1 & 0xFFFF) & 0xFFFF;
			condition = opcode == 0x10 ? 8 : opcode == 0x18 ? -1 : y - 4;
		} else if (opcode == 0xE9) {
			currentKind = KIND_JUMP;
			currentTarget = system.getRegisterValue(2);
		} else if (z80 && (opcode == 0xDD || opcode == 0xFD) && system.peekByte(address + 1 & 0xFFFF) == 0xE9) {
			currentKind = KIND_JUMP;
			currentTarget = system.getRegisterValue(opcode == 0xDD ? 4 : 5);
		} else if (opcode == 0xCD) {
			currentKind = KIND_CALL;
			currentTarget = word;
		} else if (x == 3 && z == 4 && (z80 || y < 4)) {
			currentKind = KIND_CALL;
			currentTarget = word;
			condition = y;
		} else if (x == 3 && z == 7) {
			currentKind = KIND_RST;
			// For example, $FF has y = 7 and restarts at $38.
			currentTarget = y * 8;
		} else if (opcode == 0xC9) {
			currentKind = KIND_RET;
			currentTarget = top;
		} else if (x == 3 && z == 0 && (z80 || y < 4)) {
			currentKind = KIND_RET;
			currentTarget = top;
			condition = y;
		} else if (z80 ? opcode == 0xED && (system.peekByte(address + 1 & 0xFFFF) & 0xC7) == 0x45 : opcode == 0xD9) {
			currentKind = KIND_RETI;
			currentTarget = top;
		}
		// Goes to the target when the instruction has one and its condition is met or absent;
		// otherwise to the next instruction.
		currentDestination = currentTarget >= 0 && (condition < 0 || system.isConditionMet(condition)) ? currentTarget : next;
	}

	private int getLength(int address) {
		return z80 ? z80Length(address, system.peekByte(address)) : lr35902Length(system.peekByte(address));
	}

	private int z80Length(int address, int opcode) {
		int x = opcode >> 6, y = opcode >> 3 & 7, z = opcode & 7;
		switch (opcode) {
		case 0xCB:
			return 2;
		case 0xED: {
			int next = system.peekByte(address + 1 & 0xFFFF);
			// ED forms that carry a 16-bit address are 4 bytes; the others are 2.
			return (next & 0xC7) == 0x43 ? 4 : 2;
		}
		case 0xDD:
		case 0xFD: {
			int next = system.peekByte(address + 1 & 0xFFFF);
			// A prefix followed by another prefix counts as one byte on its own.
			if (next == 0xDD || next == 0xED || next == 0xFD)
				return 1;
			// An indexed CB instruction is 4 bytes: prefix, CB, displacement and opcode.
			if (next == 0xCB)
				return 4;
			int nx = next >> 6, ny = next >> 3 & 7, nz = next & 7;
			// Forms that use (HL) take a displacement under a prefix: DD 36 d n is 1 + 2 + 1 = 4
			// bytes.
			boolean indexed = next == 0x34 || next == 0x35 || next == 0x36 || nx == 1 && (nz == 6 || ny == 6) && next != 0x76 || nx == 2 && nz == 6;
			return 1 + z80Length(address + 1, next) + (indexed ? 1 : 0);
		}
		}
		if (x == 0) {
			switch (z) {
			case 0:
				return y >= 2 ? 2 : 1;
			case 1:
				return (y & 1) == 0 ? 3 : 1;
			case 2:
				return y >= 4 ? 3 : 1;
			case 6:
				return 2;
			default:
				return 1;
			}
		}
		if (x == 3) {
			switch (z) {
			case 2:
			case 4:
				return 3;
			case 3:
				return y == 0 ? 3 : y == 2 || y == 3 ? 2 : 1;
			case 5:
				return y == 1 ? 3 : 1;
			case 6:
				return 2;
			default:
				return 1;
			}
		}
		return 1;
	}

	private static int lr35902Length(int opcode) {
		int x = opcode >> 6, y = opcode >> 3 & 7, z = opcode & 7;
		if (x == 0) {
			switch (z) {
			case 0:
				// y = 1 carries a 16-bit address, y = 0 is 1 byte, and the rest take one operand
				// byte.
				return y == 1 ? 3 : y == 0 ? 1 : 2;
			case 1:
				return (y & 1) == 0 ? 3 : 1;
			case 6:
				return 2;
			default:
				return 1;
			}
		}
		if (x == 3) {
			switch (z) {
			case 0:
				// y >= 4 carry one operand byte.
				return y >= 4 ? 2 : 1;
			case 2:
				// y < 4, 5 and 7 carry a 16-bit operand.
				return y < 4 || y == 5 || y == 7 ? 3 : 1;
			case 3:
				return opcode == 0xC3 ? 3 : opcode == 0xCB ? 2 : 1;
			case 4:
				return y < 4 ? 3 : 1;
			case 5:
				return opcode == 0xCD ? 3 : 1;
			case 6:
				return 2;
			default:
				return 1;
			}
		}
		return 1;
	}
}
