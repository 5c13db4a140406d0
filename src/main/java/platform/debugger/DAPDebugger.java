/*
 * Bridges a Debug Adapter Protocol client to the emulator's Z80 debugger. Client requests become
 * calls on the static Debugger and SystemDebugger, and emulator state changes come back as
 * stopped, continued and output events. A single instance is made by create, wired to the
 * debuggers by setDebugger, and registered as system, breakpoint and message listener once start
 * runs from launch or attach. Variable, scope and stack frame requests hand out integer references
 * from one shared counter, and these are dropped whenever execution resumes or steps. When the
 * source map is a C map, symbols read from an SDCC CDB file drive C-level stepping, scopes and
 * expression evaluation through the nested CExpression types.
 */
package platform.debugger;

import assembler.SourceMap;

import dap.AbstractDebugAdapter;
import dap.DebugAdapter;
import dap.messages.events.StoppedEvent;
import dap.messages.requests.EvaluateRequest;
import dap.messages.requests.InitializeRequest;
import dap.messages.requests.VariablesRequest;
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

import disassembler.CDBException;
import disassembler.CDBSourceMap;
import disassembler.CSourceMap;
import disassembler.Symbols;
import disassembler.Z80Disassembler;

import evscript.EvscriptSourceMap;

import expressions.ParseException;
import expressions.UnknownVariableException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import json.JSONArray;

import platform.Emulicious;

import sdcc.CDBParser;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.InvalidRecord;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.ModuleRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.SymbolicRecord;
import sdcc.cdb.TypeChainRecord;
import sdcc.cdb.TypeRecord;

import variables.Variables;

/**
 * Of the listener callbacks, only changeOccurred, messageReceived, alert and breakpointHit do
 * anything. The others are empty, so per-instruction, memory, interrupt and breakpoint-list
 * notifications never reach the client.
 */
public class DAPDebugger extends AbstractDebugAdapter implements SystemDebugger.SystemListener, SystemDebugger.BreakpointListener, SystemDebugger.MessageReceiver {
	// Right now only one thread is supported, that encompasses the Z80 CPU.
	private static final int DUMMY_THREAD_ID = 1;
	/**
	 * Every event carries this one thread ID. The threadId arguments of resume, pause and the step
	 * requests are not consulted.
	 */
	private static final DebugThread[] DUMMY_THREAD = new DebugThread[] {new DebugThread(DUMMY_THREAD_ID, "Thread")};
	
	/** The sourceReference for the virtual source file containing disassembly */
	private static final int SOURCE_REFERENCE_DISASSEMBLY = 1;
	
	private static final StackFrame[] NO_STACK_FRAMES = new StackFrame[0];
	/**
	 * Shared empty result for variable requests that find nothing to list.
	 */
	static final Variable[] NO_VARIABLES = new Variable[0];
	
	/**
	 * Set only through setDebugger and read by the nested C expression classes and the
	 * capabilities object. It is null before a debugger is attached, which several request
	 * handlers check first.
	 */
	static Debugger debugger;
	private static SystemDebugger systemDebugger;
	
	/**
	 * Singleton made by create and cleared by dispose; the static helpers act on it only while it
	 * is non-null.
	 */
	private static DAPDebugger instance;
	/**
	 * Holds the IOException from the last failed create so that getStatus can report it; it is
	 * reset to null on each new attempt.
	 */
	private static Exception lastException;
	
	/**
	 * True when start ran from launch rather than attach; disconnect then unloads the ROM.
	 */
	private boolean launched;
	private boolean launching;
	private boolean clientLinesStartAt1;
	private boolean clientColumnsStartAt1;
	/**
	 * The suspend state last reported to the client. changeOccurred sends a stopped event only on
	 * a false-to-true transition and a continued event only on true-to-false, so request handlers
	 * set it to false before stepping to make the next stop reportable.
	 */
	private boolean wasSuspended;
	/**
	 * Set by pause so that the following stop is reported with the PAUSE reason; it is cleared
	 * once any stop is reported.
	 */
	private boolean pausing;
	
	/**
	 * Chosen in start from the source map type. It switches stepping, stack frames, scopes,
	 * variables and evaluation to their C variants.
	 */
	private boolean cDebugging;
	/**
	 * C global symbols by plain name, filled by parseSymbolsFromCDBfile. A later symbol record
	 * with the same name replaces the earlier one unless its type size is zero.
	 */
	private final Map<String, CSymbol> cGlobals = new HashMap<String, CSymbol>();
	/**
	 * The same globals keyed by mapped address, so a program counter or function pointer value can
	 * be resolved to a function name.
	 */
	final Map<Integer, CSymbol> cGlobalsByAddress = new HashMap<Integer, DAPDebugger.CSymbol>();
	/**
	 * Member lists of struct types keyed by type name, used to resolve field offsets when a struct
	 * is expanded or a field is evaluated.
	 */
	final Map<String, List<TypeRecord.TypeMember>> cStructMembers = new HashMap<String, List<TypeRecord.TypeMember>>();
	/**
	 * Local symbols keyed by their CDB scope with the leading character removed, kept in file
	 * order. CScope.getLocals and cSymbolForName filter them by level, sub-level and block.
	 */
	final Map<String, List<CSymbol>> cLocals = new HashMap<String, List<CSymbol>>();
	/**
	 * Maps the mapped end address of each linker C record to its "level$block" text.
	 * getFrameScopeC looks up a frame address here to find the block the frame is in.
	 */
	private final Map<Integer, String> cLevels = new HashMap<Integer, String>();
	/**
	 * Function name to the module file name from the last module record read before that function.
	 * It is used to name the scope of a stack frame.
	 */
	private final Map<String, String> cFunctionModules = new HashMap<String, String>();
	
	/** We need to track a number of additional states when stepping over/out of functions. */
	private boolean cStepOver;
	/**
	 * Set when a C step out runs to a function's end address. The next stop then takes one more
	 * instruction step, unless a breakpoint caused that stop.
	 */
	private boolean cStepOnceMore;
	/**
	 * Source line where a C step over began. changeOccurred keeps stepping single instructions
	 * while the current line still equals it; it is set to -1 once the step over ends.
	 */
	private int cStepOverLine;
	/**
	 * Filtered stack depth at the start of a C step out. While it is non-zero, changeOccurred
	 * repeats step-return until the depth drops below it.
	 */
	private int cStepOutDepth;
	/**
	 * Depth seen before the last repeated step-return. If a return leaves the depth unchanged,
	 * stepping out stops instead of retrying forever.
	 */
	private int cStepOutPrevDepth;
	
	/** References to C expressions */
	private final Map<CExpression, Integer> cStructuredVariableReferences = new HashMap<CExpression, Integer>();
	/** Back references to C expressions */
	private final Map<Integer, CExpression> cStructuredVariables = new HashMap<Integer, CExpression>();
	/** References to stack frames, used in combination with C expressions, values are stack frame addresses */
	private final Map<Integer, Integer> cStructuredVariableStackFrameAddresses = new HashMap<Integer, Integer>();
	/** References to C scopes, keyed by scope name */
	private final Map<String, Integer> cScopeReferences = new HashMap<String, Integer>();
	/**
	 * C scopes by reference, each carrying the frame pointer used to evaluate its locals.
	 */
	private final Map<Integer, CScope> cScopes = new HashMap<Integer, CScope>();
	
	// Remembered state
	private SourceBreakpoint[] disassemblyBreakpoints = new SourceBreakpoint[0];
	/**
	 * Breakpoints for the virtual disassembly source, kept apart from file breakpoints because
	 * that source has no path.
	 */
	private int[] disassemblyBreakpointLines = new int[0];
	/**
	 * Breakpoints last set per source file path. Every setBreakpoints or setFunctionBreakpoints
	 * call clears all breakpoints in the system debugger, so these remembered sets are what gets
	 * added back.
	 */
	private final Map<String, SourceBreakpoint[]> sourceBreakpoints = new HashMap<String, SourceBreakpoint[]>();
	private final Map<String, int[]> breakpointLines = new HashMap<String, int[]>();
	
	/** Numbering scheme for reference numbers */
	private int variableRefCounter;
	/** References to stack frames, keys are stack frame indices */
	private final Map<Integer, Integer> stackFrameReferences = new HashMap<Integer, Integer>();
	/** Back references to stack frames, values are stack frame indices */
	private final Map<Integer, Integer> stackFrameBackReferences = new HashMap<Integer, Integer>();
	/**
	 * Arrays of system variables and their references. Arrays compare by identity, so only the
	 * same array object gets its earlier reference back.
	 */
	private final Map<variables.Variable[], Integer> systemVariablesReferences = new HashMap<variables.Variable[], Integer>();
	private final Map<Integer, variables.Variable[]> systemVariablesBackReferences = new HashMap<Integer, variables.Variable[]>();
	/**
	 * Expressions evaluated in non-C mode, kept by their reference so that expanding a result in
	 * getVariables re-evaluates the expression with extra reads.
	 */
	private final Map<Integer, String> evaluateExpressions = new HashMap<Integer, String>();
	
	/**
	 * Capabilities returned by initialize; the exception filters are computed each time they are
	 * asked for.
	 */
	private final DebugAdapter.Capabilities capabilities = new DebugAdapter.AbstractCapabilities() {
		@Override
		public boolean supportsEvaluateForHovers() {
			return true;
		}
		
		@Override
		public boolean supportsLogPoints() {
			return true;
		}
		
		@Override
		public boolean supportsConditionalBreakpoints() {
			return true;
		}
		
		@Override
		public boolean supportsStepBack() {
			return true;
		}
		
		@Override
		public boolean supportsFunctionBreakpoints() {
			return true;
		}
		
		// Without a debugger, the filters saved from an earlier session are offered. Otherwise one
		// filter is built per exception description, enabled according to the debugger's current
		// setting.
		@Override
		public ExceptionBreakpointsFilter[] getExceptionBreakpointFilters() {
			if (debugger == null) {
				return loadExceptionBreakpointFilters();
			}
			String[] allDescriptions = debugger.getAllExceptionBreakpointDescriptions();
			ExceptionBreakpointsFilter[] filters = new ExceptionBreakpointsFilter[allDescriptions.length];
			int[] map = debugger.getErrorBreakpointMapping();
			int[] errorCodes = new int[map.length];
			for (int i = 0; i < errorCodes.length; ++i) {
				errorCodes[i] = systemDebugger.getErrorCodes()[map[i]];
			}
			// The last descriptions belong to error codes, and offset counts the descriptions
			// before them. With 5 descriptions and 3 error codes the offset is 2, so entries 0 and
			// 1 get IDs "Exception-2" and "Exception-1", and entries 2 to 4 get "Exception"
			// followed by their error code. setExceptionBreakpoints reverses this numbering.
			final int offset = filters.length - errorCodes.length;
			for (int i = 0; i < filters.length; ++i) {
				filters[i] = new ExceptionBreakpointsFilter("Exception" + (i >= offset ? errorCodes[i - offset] : i - offset), allDescriptions[i], null, debugger.isExceptionBreakpointEnabled(i));
			}
			return filters;
		}
	};
	
	private DAPDebugger(int port) throws IOException {
		super(port);
	}
	
	/**
	 * Builds an instance only when none exists, so repeated calls keep the current port. A failure
	 * is remembered for getStatus and rethrown.
	 */
	public static void create(int port) throws IOException {
		if (instance == null) {
			try {
				lastException = null;
				instance = new DAPDebugger(port);
			} catch (IOException e) {
				lastException = e;
				throw e;
			}
		}
	}
	
	/**
	 * Closes the adapter and detaches it from the system debugger's listener lists before dropping
	 * the singleton.
	 */
	public static void dispose() {
		if (instance != null) {
			instance.close();
			if (systemDebugger != null) {
				systemDebugger.removeSystemListener(instance);
				systemDebugger.removeMessageReceiver(instance);
				systemDebugger.removeBreakpointListener(instance);
			}
		}
		instance = null;
	}
	
	/**
	 * Listeners are removed from the old system debugger before it is replaced; start adds them to
	 * the new one. A null system debugger ends the client's session with a terminated event, while
	 * a new debugger on a connected client triggers the initialized event and a check of the
	 * exception filters.
	 */
	public static void setDebugger(Debugger debugger, SystemDebugger systemDebugger) {
		if (instance != null) {
			if (DAPDebugger.systemDebugger != null) {
				DAPDebugger.systemDebugger.removeSystemListener(instance);
				DAPDebugger.systemDebugger.removeMessageReceiver(instance);
				DAPDebugger.systemDebugger.removeBreakpointListener(instance);
			}
			if (systemDebugger == null) {
				instance.sendTerminatedEvent();
			}
		}
		DAPDebugger.debugger = debugger;
		DAPDebugger.systemDebugger = systemDebugger;
		if (instance != null && debugger != null) {
			if (instance.isConnected()) {
				instance.sendInitializedEvent();
				updateExceptionBreakpointsFilters();
			}
		}
	}
	
	/**
	 * The saved filters describe the previous session's debugger. Comparing their count and labels
	 * with the filters computed now decides whether the client must be told the list changed;
	 * after telling it, the new list is saved for the next session.
	 */
	private static void updateExceptionBreakpointsFilters() {
		// Check if the filters have changed and send out an appropriate event.
		ExceptionBreakpointsFilter[] newFilters = loadExceptionBreakpointFilters();
		ExceptionBreakpointsFilter[] oldFilters = instance.capabilities.getExceptionBreakpointFilters();
		boolean mustSend = newFilters.length != oldFilters.length;
		for (int i = 0; !mustSend && i < oldFilters.length; ++i) {
			if (!oldFilters[i].getString("label").equals(newFilters[i].getString("label"))) {
				mustSend = true;
			}
		}
		if (mustSend) {
			Map<String, Object> changes = new HashMap<String, Object>();
			changes.put("exceptionBreakpointFilters", instance.createExceptionBreakpointFiltersArray());
			instance.sendCapabilitiesEvent(changes);
			instance.saveExceptionBreakpointFilters();
			instance.sendOutputEvent("WARNING: Due to the way your remote debugger works, the list of exception breakpoints might be incorrect. Start a new debugging session to work with updated exception breakpoints.\n");
		}
	}
	
	/**
	 * Treats a jump as a tail call only in C mode and only when the target address is the start of
	 * a known C function.
	 */
	public static boolean isTailCall(int source, int target) {
		if (instance != null && instance.cDebugging) {
			return instance.cGlobalsByAddress.containsKey(target);
		}
		return false;
	}
	
	/**
	 * Reports "Disabled" or the last create error when there is no instance, otherwise whether a
	 * client is connected.
	 */
	public static String getStatus() {
		if (instance == null) {
			return lastException != null ? "Error: " + lastException.getMessage() : "Disabled";
		} else {
			return instance.isConnected() ? "Connected" : "Listening";
		}
	}
	
	public static boolean isLaunching() {
		return instance != null && instance.launching;
	}
	
	/**
	 * Builds the array sent as the exceptionBreakpointFilters entry of a capabilities event.
	 */
	private JSONArray createExceptionBreakpointFiltersArray() {
		ExceptionBreakpointsFilter[] filtersArray = capabilities.getExceptionBreakpointFilters();
		if (filtersArray == null) {
			return new JSONArray();
		} else {
			JSONArray array = new JSONArray();
			for (ExceptionBreakpointsFilter filter : filtersArray) {
				array.add(filter);
			}
			return array;
		}
	}
	
	/**
	 * Stores the filters as "id:label:default" entries joined by ';', the format
	 * loadExceptionBreakpointFilters reads back. For example, two filters give
	 * "Exception-1:A:true;Exception-2:B:false".
	 */
	private void saveExceptionBreakpointFilters() {
		StringBuilder value = new StringBuilder();
		for (ExceptionBreakpointsFilter filter : capabilities.getExceptionBreakpointFilters()) {
			if (value.length() > 0) {
				value.append(';');
			}
			value.append(filter.getString("filter"));
			value.append(":").append(filter.getString("label"));
			value.append(':').append(filter.getBoolean("default"));
		}
		Emulicious.getProperties().setProperty("DAPExceptionBreakpointFilters", value.toString());
	}
	
	/**
	 * Before anything is saved, defaults number every description negatively from the end and
	 * enable all of them; with 3 descriptions the IDs are "Exception-3", "Exception-2" and
	 * "Exception-1". A saved entry missing one of its three parts throws inside the loop, is
	 * printed and skipped, so the rest still load.
	 */
	static ExceptionBreakpointsFilter[] loadExceptionBreakpointFilters() {
		String value = Emulicious.getProperties().getProperty("DAPExceptionBreakpointFilters");
		if (value == null) {
			// No saved filters (yet), load defaults
			String[] allDescriptions = BreakpointWindow.getExceptionDescriptions();
			ExceptionBreakpointsFilter[] filters = new ExceptionBreakpointsFilter[allDescriptions.length];
			for (int i = 0; i < filters.length; ++i) {
				// Use a fallback scheme
				filters[i] = new ExceptionBreakpointsFilter("Exception" + (i - filters.length), allDescriptions[i], null, true);
			}
			return filters;
		}
		
		List<ExceptionBreakpointsFilter> filters = new ArrayList<ExceptionBreakpointsFilter>();
		for (String filter : value.split(";")) {
			String[] c = filter.split(":");
			try {
				// [0] filter ID, [1] label/description, [2] default value
				filters.add(new ExceptionBreakpointsFilter(c[0], c[1], null, Boolean.parseBoolean(c[2])));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return filters.toArray(new ExceptionBreakpointsFilter[filters.size()]);
	}
	
	/**
	 * In C mode a stop outside any C source file is not reported unless an exception was hit.
	 * changeOccurred applies the same test before updating wasSuspended, so such a stop stays
	 * invisible to the client.
	 */
	@Override
	protected void sendStoppedEvent(StoppedEvent.Reason reason, int threadId) {
		if (!cDebugging || debugger.getCurrentFile() != null || systemDebugger.isExceptionHit()) {
			super.sendStoppedEvent(reason, threadId);
		}
	}
	
	private void sendStoppedEvent(StoppedEvent.Reason reason) {
		sendStoppedEvent(reason, DUMMY_THREAD_ID);
	}
	
	/**
	 * The breakpoint message serves as both the event's description and its text.
	 */
	private void sendStoppedEventException(String message, String description) {
		sendStoppedEvent(StoppedEvent.Reason.EXCEPTION, description, DUMMY_THREAD_ID, message);
	}
	
	private void sendContinuedEvent() {
		sendContinuedEvent(DUMMY_THREAD_ID);
	}
	
	/**
	 * Records whether the client counts lines and columns from 1; every line conversion below
	 * depends on these flags.
	 */
	@Override
	public DebugAdapter.Capabilities initialize(InitializeRequest args) {
		clientLinesStartAt1 = args.isLinesStartAt1();
		clientColumnsStartAt1 = args.isColumnsStartAt1();
		return capabilities;
	}
	
	@Override
	protected void sendInitializedEvent() {
		super.sendInitializedEvent();
	}
	
	private int toClientLine(int line) {
		return clientLinesStartAt1 ? line + 1 : line;
	}
	
	private int toClientColumn(int column) {
		return clientColumnsStartAt1 ? column + 1 : column;
	}
	
	private int fromClientLine(int line) {
		return clientLinesStartAt1 ? line - 1 : line;
	}
	
	private int fromClientColumn(int column) {
		return clientColumnsStartAt1 ? column - 1 : column;
	}
	
	/**
	 * Acts only when a debugger is present. It resets the flags launch or attach set and detaches
	 * the listeners. The ROM is unloaded for launched sessions, or when the client asks to
	 * terminate the debuggee.
	 */
	@Override
	public void disconnect(boolean restart, Boolean terminateDebuggee) {
		if (debugger != null) {
			debugger.setDisableBringToTopUponSuspend(false);
			systemDebugger.setSuspendOnMappedLinesOnly(false);
			systemDebugger.removeSystemListener(this);
			systemDebugger.removeMessageReceiver(this);
			systemDebugger.removeBreakpointListener(this);
			Debugger.setDAPdebugging(false);
			Debugger.setForceLoadSources(false);
			Debugger.setForceSuspendOnOpen(false);
			if (launched || terminateDebuggee != null && terminateDebuggee) {
				Emulicious.unloadROM();
			}
		}
	}
	
	/**
	 * Polls the emulator every millisecond until it is ready, then opens the program with the
	 * request's system and noDebug settings. launching stays true during the open, so isLaunching
	 * can report it. An IllegalStateException message becomes the error returned to the client;
	 * null means success.
	 */
	@Override
	public String launch(boolean noDebug, Map<String, String> args) {
		String program = args.get("program");
		if (program == null) {
			return "For launch requests the field 'program' must be set. Please check your launch configuration.";
		}
		File file = new File(fixWSLpath(program));
		
		Debugger.setDAPdebugging(true);
		Debugger.setForceLoadSources(true);
		Debugger.setForceSuspendOnOpen(true);
		try {
			launching = true;
			while (!Emulicious.isReady()) {
				try {Thread.sleep(1L);} catch (InterruptedException e) {}
			}
			Emulicious.openFile(file, args.get("system"), noDebug, !noDebug);
		} catch (IllegalStateException e) {
			return e.getMessage();
		} finally {
			launching = false;
		}
		start(Boolean.parseBoolean(args.get("stopOnEntry")), true, args.get("additionalSrcFolders"));
		return null;
	}
	
	private static String fixWSLpath(String file) {
		// Maps a WSL-style "/mnt/<drive>/" path to "<drive>:/" if only the latter exists.
		if (file.startsWith("/mnt/") && !new File(file).exists()) {
			// For example, "/mnt/d/games/x.sms" becomes "d:/games/x.sms", and the rewrite is used
			// only if that path exists.
			String driveLetterFirst = file.replaceFirst("/mnt/(.)/", "$1:/");
			if (new File(driveLetterFirst).exists()) {
				file = driveLetterFirst;
			}
		}
		return file;
	}
	
	/**
	 * Opens the debugger in the running emulator. If that fails, the flags set here are reverted
	 * and the session is ended with a terminated event.
	 */
	@Override
	public void attach(Map<String, String> args) {
		Debugger.setDAPdebugging(true);
		Debugger.setForceLoadSources(true);
		if (Emulicious.openDebugger(true)) {
			if (debugger != null && isConnected()) {
				sendInitializedEvent();
				updateExceptionBreakpointsFilters();
			}
			start(false, false, args.get("additionalSrcFolders"));
		} else {
			Debugger.setDAPdebugging(false);
			Debugger.setForceLoadSources(false);
			sendTerminatedEvent();
		}
	}
	
	/**
	 * additionalSrcFolders is a ';'-separated list, and each entry is added as a source folder.
	 */
	private static void addSrcFolders(String additionalSrcFolders) {
		if (additionalSrcFolders != null) {
			for (String additionalSrcFolder : additionalSrcFolders.split(";")) {
				debugger.addSrcFolder(new File(additionalSrcFolder));
			}
		}
	}
	
	/**
	 * Source folders are added before the CDB file is parsed, and CDB symbols are loaded before
	 * setSuspendOnMappedLinesOnly. Remembered breakpoints and references from an earlier session
	 * are discarded before the listeners are registered last. Nothing happens without a system
	 * debugger.
	 */
	private void start(boolean stopOnEntry, boolean launched, String additionalSrcFolders) {
		if (systemDebugger != null) {
			this.launched = launched;
			debugger.linesToString();
			SourceMap sourceMap = Z80Disassembler.getSourceMap();
			cDebugging = sourceMap instanceof CSourceMap;
			if (cDebugging) {
				addSrcFolders(additionalSrcFolders); // Initialize before parsing the CDB file
				if (sourceMap instanceof CDBSourceMap) {
					CDBSourceMap cdbSourceMap = (CDBSourceMap) sourceMap;
					if (!cdbSourceMap.isValid()) {
						throw new CDBException("CDB file is invalid.\nIf the CDB file is empty, you likely just forgot to pass the --debug commandline flag to SDCC's compiler frontend.");
					}
					Set<?> badFiles = cdbSourceMap.determineFilesNotFound();
					if (!badFiles.isEmpty()) {
						String files = badFiles.toString();
						// Strips the brackets from the set's string form, so "[a.c, b.c]" becomes
						// "a.c, b.c".
						files = files.substring(1, files.length() - 1);
						sendOutputEvent(new StringBuilder("WARNING: Failed to locate the following source files:\n")
								.append("         ").append(files).append("\n")
								.append("         If you want to debug any of these files, make sure to add their containing folder via the additionalSrcFolders setting in your launch.json.\n")
								.toString());
					}
				} else {
					sendOutputEvent("WARNING: Failed to locate CDB file for your C project.\n"
							+ "         Only limitted C debugging is supported this way.\n"
							+ "         For a better experience, make sure to make SDCC generate a CDB file and that it is located in the same folder as your ROM.\n");
				}
				parseSymbolsFromCDBfile();
			}
			systemDebugger.setSuspendOnMappedLinesOnly(cDebugging || Z80Disassembler.getSourceMap() instanceof EvscriptSourceMap);
			// Launched programs start suspended by the forced suspend-on-open, and they resume
			// here unless the client asked to stop on entry, after the breakpoints restored with
			// the program are cleared.
			systemDebugger.clearBreakpoints();
			if (launched && !stopOnEntry) {
				systemDebugger.resume();
			}
			if (Debugger.isSuspended()) {
				sendStoppedEvent(StoppedEvent.Reason.ENTRY);
			}
			wasSuspended = Debugger.isSuspended();
			debugger.setDisableBringToTopUponSuspend(true);
			sourceBreakpoints.clear();
			breakpointLines.clear();
			disassemblyBreakpoints = new SourceBreakpoint[0];
			disassemblyBreakpointLines = new int[0];
			clearVariableReferences();
			systemDebugger.addSystemListener(this);
			systemDebugger.addMessageReceiver(this);
			systemDebugger.addBreakpointListener(this);
		}
	}
	
	/**
	 * Drops every handed-out reference and restarts numbering at 1. Callers do this on resume, on
	 * each step and when execution continues, because references only describe the state at one
	 * stop.
	 */
	private void clearVariableReferences() {
		cStructuredVariables.clear();
		cStructuredVariableReferences.clear();
		cStructuredVariableStackFrameAddresses.clear();
		cScopes.clear();
		cScopeReferences.clear();
		stackFrameReferences.clear();
		stackFrameBackReferences.clear();
		systemVariablesReferences.clear();
		systemVariablesBackReferences.clear();
		evaluateExpressions.clear();
		variableRefCounter = 1;
	}
	
	/**
	 * Returns the existing reference for a frame index, or draws the next number from the shared
	 * counter. Both directions are kept so getVariables can map the number back to the frame
	 * index.
	 */
	private int createStackFrameReference(int frameIndex) {
		Integer ref = stackFrameReferences.get(frameIndex);
		if (ref != null) {
			stackFrameBackReferences.put(ref, frameIndex);
			return ref;
		}
		
		// Create a fresh reference
		ref = variableRefCounter++;
		stackFrameReferences.put(frameIndex, ref);
		stackFrameBackReferences.put(ref, frameIndex);
		
		return ref;
	}
	
	/**
	 * Same scheme as for stack frames, keyed by the identity of the variable array.
	 */
	private int createSystemVariablesReference(variables.Variable[] variables) {
		Integer ref = systemVariablesReferences.get(variables);
		if (ref != null) {
			systemVariablesBackReferences.put(ref, variables);
			return ref;
		}
		
		ref = variableRefCounter++;
		systemVariablesReferences.put(variables, ref);
		systemVariablesBackReferences.put(ref, variables);
		
		return ref;
	}
	
	@Override
	public DebugThread[] getThreads() {
		return DUMMY_THREAD;
	}
	
	/**
	 * Reports false only when there is no system debugger to resume.
	 */
	@Override
	public boolean resume(int threadId) {
		wasSuspended = false;
		clearVariableReferences();
		if (systemDebugger != null) {
			systemDebugger.resume();
			return true;
		}
		return false;
	}
	
	/**
	 * If the system debugger is already suspended when the request arrives, no further change
	 * notification would follow, so changeOccurred is called directly. pausing then makes it
	 * report PAUSE.
	 */
	@Override
	public void pause(int threadId) {
		wasSuspended = false;
		if (systemDebugger != null) {
			pausing = true;
			systemDebugger.suspend();
			if (systemDebugger.isSuspended() && !wasSuspended) {
				// Already suspended but not yet reported, report it now.
				changeOccurred();
			}
		}
	}
	
	/**
	 * In C mode, stepping over is done instruction by instruction through stepOverC and
	 * changeOccurred; otherwise the system debugger's own step over is used.
	 */
	@Override
	public void next(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;
		clearVariableReferences();
		if (systemDebugger != null) {
			if (cDebugging) {
				stepOverC();
			} else {
				systemDebugger.stepOver();
			}
		}
	}
	
	@Override
	public void stepIn(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;
		clearVariableReferences();
		if (systemDebugger != null) {
			systemDebugger.stepInto();
		}
	}
	
	@Override
	public void stepOut(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;
		clearVariableReferences();
		if (systemDebugger != null) {
			if (cDebugging) {
				stepOutC();
			} else {
				systemDebugger.stepReturn();
			}
		}
	}
	
	/**
	 * changeOccurred is called directly unless a change notification during stepBack already
	 * reported the stop by setting wasSuspended.
	 */
	@Override
	public void stepBack(int threadId, SteppingGranularity granularity) {
		wasSuspended = false;
		clearVariableReferences();
		if (systemDebugger != null) {
			systemDebugger.stepBack();
		}
		if (!wasSuspended) {
			changeOccurred();
		}
	}
	
	/**
	 * No execution request is made here. Cached references are dropped and the current state goes
	 * through changeOccurred again.
	 */
	@Override
	public void reverseContinue(int threadId) {
		wasSuspended = false;
		clearVariableReferences();
		changeOccurred();
	}
	
	/**
	 * The deque runs from the outermost to the innermost frame, while the client expects frame 0
	 * to be the innermost, so IDs are assigned counting down: frames [A, B, C] get IDs 2, 1 and 0.
	 * getStackFrame relies on the same numbering. A frame without a file points at the disassembly
	 * source.
	 */
	@Override
	public StackFrame[] getStackFrames(int threadId, int startFrame, int levels, StackFrameFormat format) {
		if (debugger == null) {
			return NO_STACK_FRAMES;
		}
		
		Deque<Debugger.StackFrame> stack = getCurrentStackFrames();
		File file = debugger.getCurrentFile();
		if (cDebugging && file == null && !systemDebugger.isExceptionHit()) {
			// Outside of any C source file and no exception hit: report no frames.
			return NO_STACK_FRAMES;
		}
		if (stack.isEmpty()) {
			// No tracked frames, report a single dummy frame at the current location.
			return new StackFrame[] {
					new StackFrame(0, "Unknown", sourceForFile(file), toClientLine(debugger.getCurrentLineNumber()), 0)
			};
		}
		
		StackFrame[] frames = new StackFrame[stack.size()];
		int index = frames.length;
		for (Debugger.StackFrame frame : stack) {
			--index;
			frames[index] = new StackFrame(index, getStackFrameDisplayName(frame), sourceForFile(frame.getFile()), toClientLine(frame.getLineNumber()), 0);
		}
		
		return frames;
	}
	
	/**
	 * In C mode a name such as "_foo" is shown as the C symbol's name with "()" appended, or as
	 * "_foo()" when it is not in cGlobals. getFrameScopeC depends on that parenthesis to recognise
	 * function frames.
	 */
	private String getStackFrameDisplayName(Debugger.StackFrame frame) {
		if (frame == null) {
			return null;
		}
		if (!cDebugging) {
			return frame.getName();
		}
		
		String name = extractNameFromCDBline(frame.getName());
		if (!name.isEmpty() && name.charAt(0) == '_') {
			CSymbol cGlobal = cGlobals.get(name.substring(1));
			return (cGlobal != null ? cGlobal.getName() : name) + "()";
		} else {
			return name;
		}
	}
	
	/**
	 * For names beginning with 'F', returns the text between the first two '$' signs with a
	 * leading underscore, so "Fmod$foo$0$0" gives "_foo". Names without two '$' signs, or not
	 * starting with 'F', are returned unchanged.
	 */
	private static String extractNameFromCDBline(String name) {
		if (!name.isEmpty() && name.charAt(0) == 'F') {
			int begin = name.indexOf('$');
			if (begin < 0) {
				return name;
			}
			int end = name.indexOf('$', begin + 1);
			if (end < 0) {
				return name;
			}
			return "_" + name.substring(begin + 1, end);
		} else {
			return name;
		}
	}
	
	/**
	 * A frame without a source file refers to the virtual disassembly source of the ROM.
	 */
	private static Source sourceForFile(File file) {
		return file != null ? new Source(file) : new Source(Emulicious.getROMfile(), SOURCE_REFERENCE_DISASSEMBLY);
	}
	
	/**
	 * Removes frameId frames from the innermost end and returns the new innermost one, matching
	 * the IDs of getStackFrames. For [A, B, C], ID 1 yields B; an ID past the outermost frame
	 * yields null.
	 */
	private Debugger.StackFrame getStackFrame(int frameId) {
		Deque<Debugger.StackFrame> currentStackFrames = getCurrentStackFrames();
		for (; frameId > 0 && !currentStackFrames.isEmpty(); --frameId) {
			currentStackFrames.removeLast();
		}
		return !currentStackFrames.isEmpty() ? currentStackFrames.getLast() : null;
	}
	
	private Deque<Debugger.StackFrame> getCurrentStackFrames() {
		// When debugging C, only keep frames of known C functions and frames without a leading underscore.
		Deque<Debugger.StackFrame> currentStackFrames = debugger.getCurrentStackFrames();
		if (cDebugging) {
			Deque<Debugger.StackFrame> stack = new ArrayDeque<Debugger.StackFrame>();
			for (Debugger.StackFrame frame : currentStackFrames) {
				String name = frame.getName();
				// A frame is dropped when its name starts with '_' but the rest is not a known C
				// global.
				if (!name.isEmpty() && (name.charAt(0) != '_' || cGlobals.containsKey(name.substring(1)))) {
					stack.addLast(frame);
				}
			}
			
			// Make sure we always add the last stack frame.
			if (!currentStackFrames.isEmpty() && (stack.isEmpty() || stack.getLast() != currentStackFrames.getLast())) {
				stack.addLast(currentStackFrames.getLast());
			}
			
			return stack;
		} else {
			return currentStackFrames;
		}
	}
	
	/**
	 * Each scope of the system variables takes the next index into vars.getVariables, in order.
	 * After the Registers scope, a Stackframe scope for the requested frame is inserted when that
	 * frame exists.
	 */
	@Override
	public Scope[] getScopes(int frameId) {
		if (cDebugging) {
			return getScopesC(frameId);
		}
		
		List<Scope> scopes = new ArrayList<Scope>();
		
		Variables vars = systemDebugger.getSystemVariables();
		if (vars != null) {
			int refCount = 0;
			for (String name : vars.getScopes()) {
				if ("Registers".equals(name)) {
					scopes.add(new Scope(name, Scope.PresentationHint.REGISTERS, createSystemVariablesReference(vars.getVariables(refCount++)), false));
					if (getStackFrame(frameId) != null) {
						scopes.add(new Scope("Stackframe", Scope.PresentationHint.LOCALS, createStackFrameReference(frameId), false));
					}
				} else {
					scopes.add(new Scope(name, Scope.PresentationHint.GLOBALS, createSystemVariablesReference(vars.getVariables(refCount++)), false));
				}
			}
		}
		
		return scopes.toArray(new Scope[scopes.size()]);
	}
	
	/**
	 * A reference is looked up first as an evaluated expression, then as a stack frame, then as a
	 * system variable array; an unknown reference yields no variables.
	 */
	@Override
	public Variable[] getVariables(int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format) {
		if (cDebugging) {
			return getVariablesC(variablesReference, filter, start, count, format);
		}
		
		String expr = evaluateExpressions.get(variablesReference);
		if (expr != null) {
			try {
				// The expansion lists two reads through the expression's value: the one produced
				// by wrapInRead and a word read. Each also serves as an expression the client can
				// evaluate again.
				return new Variable[] {
						new Variable("@" + expr, debugger.parseExpression(expr).wrapInRead().getValueString(), null, "@" + expr),
						new Variable("word @@(" + expr + ")", debugger.parseExpression("word @@(" + expr + ")").getValueString(), null, "word @@(" + expr + ")")
				};
			} catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
		
		Integer ref = stackFrameBackReferences.get(variablesReference);
		if (ref != null) {
			// Each slot of the frame is named by its address in 4 hex digits. When the slot came
			// from a register, that register's name is appended, or "(??)" if the index is beyond
			// the known names.
			String[] regNames = systemDebugger.getRegisterNames();
			Debugger.StackFrame stackFrame = getStackFrame(ref);
			Variable[] vars = new Variable[stackFrame.size()];
			for (int i = 0; i < vars.length; ++i) {
				int source = stackFrame.getSource(i);
				if (source >= 0) {
					String regName = source >= regNames.length ? "  (??)" : "  (" + regNames[source] + ")";
					vars[i] = new Variable(String.format("$%04X", stackFrame.getAddress(i)), String.format("$%04X", stackFrame.getValue(i)) + regName);
				} else {
					vars[i] = new Variable(String.format("$%04X", stackFrame.getAddress(i)), String.format("$%04X", stackFrame.getValue(i)));
				}
			}
			
			return vars;
		}
		
		variables.Variable[] vars = systemVariablesBackReferences.get(variablesReference);
		if (vars != null) {
			Variable[] tmp = new Variable[vars.length];
			for (int i = 0; i < tmp.length; ++i) {
				tmp[i] = toVariable(vars[i]);
			}
			return tmp;
		} else {
			return NO_VARIABLES;
		}
	}
	
	/**
	 * A variable with children, or without a value, gets a reference to its child array so the
	 * client can expand it. A missing value is shown as the child count, so three children give "
	 * [3]". A childless variable without a value gets reference 0.
	 */
	private Variable toVariable(variables.Variable variable) {
		if (variable.getVariables().length > 0 || variable.getValue() == null) {
			variables.Variable[] subvars = variable.getVariables();
			int ref = subvars.length > 0 ? createSystemVariablesReference(subvars) : 0;
			String value = variable.getValue() != null ? variable.getValue() : " [" + variable.getVariables().length + "]";
			return new Variable(variable.getName(), value, variable.getType(), ref);
		} else {
			return new Variable(variable.getName(), variable.getValue(), variable.getType(), 0);
		}
	}
	
	/**
	 * Returns the whole disassembly text for any source request.
	 */
	@Override
	public SourceResult getSource(Source source, int sourceReference) {
		// We can afford to ignore the sourceReference, we have just one virtual source file
		return new SourceResult(debugger.linesToString(), null);
	}
	
	/**
	 * The parsed expression's value is treated as an address, and a RAM label for it is appended
	 * when one exists. The result carries a fresh reference, so expanding it re-evaluates the
	 * expression in getVariables. An unknown identifier while hovering returns the text unchanged.
	 */
	@Override
	public EvaluateResult evaluate(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format) {
		if (cDebugging) {
			return evaluateC(expression, frameId, context, format);
		}
		
		Debugger.Expression expr;
		try {
			expr = debugger.parseExpression(expression);
			int address = expr.getValue();
			String name = null;
			if (systemDebugger.isRAMaddress(address)) {
				name = debugger.getRamLabel(systemDebugger.mapAddress(address));
			}
			int expRef = variableRefCounter++;
			evaluateExpressions.put(expRef, expression); // re-evaluate inside getVariables() with extra info
			if (name != null) {
				return new EvaluateResult(expression + " = " + expr.getValueString() + " (" + name + ")", expRef);
			} else {
				return new EvaluateResult(expression + " = " + expr.getValueString(), expRef);
			}
		} catch (ParseException e) {
			return new EvaluateResult(e.getMessage());
		} catch (UnknownVariableException e) {
			if (context == EvaluateRequest.Context.HOVER) {
				// To make identifiers appear more natural, just return the expression itself.
				return new EvaluateResult(expression);
			} else {
				return new EvaluateResult(e.getMessage());
			}
		}
	}
	
	@Override
	public dap.types.Breakpoint[] setExceptionBreakpoints(String[] filterIds) {
		if (debugger == null) {
			dap.types.Breakpoint[] breakpoints = new dap.types.Breakpoint[filterIds.length];
			for (int i = 0; i < breakpoints.length; ++i) {
				breakpoints[i] = new dap.types.Breakpoint("Adapter not ready.", null, -1);
			}
			return breakpoints;
		}
		
		// Filter IDs are "Exception<n>": a non-negative n is an error code,
		// a negative n is an index counted back from the first error breakpoint.
		dap.types.Breakpoint[] breakpoints = new dap.types.Breakpoint[filterIds.length];
		boolean[] suspendSettings = new boolean[debugger.getAllExceptionBreakpointDescriptions().length];
		int[] map = debugger.getErrorBreakpointMapping();
		int[] errorCodes = new int[map.length];
		for (int i = 0; i < errorCodes.length; ++i) {
			errorCodes[i] = systemDebugger.getErrorCodes()[map[i]];
		}
		// For "Exception-2" with offset 2, index -2 + 2 = 0 is enabled. For "Exception5", the
		// position k of error code 5 in errorCodes is enabled at k + offset, and an error code not
		// in the list yields an unverified breakpoint. Every description not named in filterIds
		// ends up disabled.
		final int offset = suspendSettings.length - errorCodes.length;
		for (int i = 0; i < filterIds.length; ++i) {
			try {
				int errorCode = Integer.parseInt(filterIds[i].substring("Exception".length()));
				if (errorCode >= 0) {
					int k;
					for (k = 0; k < errorCodes.length; ++k) {
						if (errorCodes[k] == errorCode) {
							break;
						}
					}
					if (k >= errorCodes.length) {
						breakpoints[i] = new dap.types.Breakpoint(false);
					} else {
						suspendSettings[k + offset] = true;
						breakpoints[i] = new dap.types.Breakpoint(true);
					}
				} else {
					suspendSettings[errorCode + offset] = true;
					breakpoints[i] = new dap.types.Breakpoint(true);
				}
			} catch (Exception e) {
				e.printStackTrace();
				breakpoints[i] = new dap.types.Breakpoint(false); 
			}
		}
		debugger.setExceptionBreakpointsSuspend(suspendSettings);
		return breakpoints;
	}
	
	/**
	 * All breakpoints are cleared in the system debugger, the remembered sets of the other sources
	 * are added back, and the new set for this source is added last. Each new breakpoint's result
	 * message is returned for its line.
	 */
	@Override
	public dap.types.Breakpoint[] setBreakpoints(Source source, SourceBreakpoint[] disassemblyBreakpoints, int[] disassemblyBreakpointLines, boolean sourceModified) {
		if (systemDebugger == null) {
			dap.types.Breakpoint[] breakpoints = new dap.types.Breakpoint[disassemblyBreakpoints.length];
			for (int i = 0; i < breakpoints.length; ++i) {
				breakpoints[i] = new dap.types.Breakpoint("Adapter not ready.", source, -1);
			}
			return breakpoints;
		}
		systemDebugger.clearBreakpoints();
		
		int sourceReference = source.getSourceReference();
		// A positive sourceReference marks the virtual disassembly source, which has no path, so
		// its breakpoints are stored in the separate disassembly fields.
		String sourcePath = sourceReference > 0 ? null : source.getPath();
		File file = sourcePath != null ? new File(sourcePath) : null;
		String suspend = null;
		
		if (sourcePath != null) {
			sourceBreakpoints.put(sourcePath, disassemblyBreakpoints);
			breakpointLines.put(sourcePath, disassemblyBreakpointLines);
		} else {
			this.disassemblyBreakpoints = disassemblyBreakpoints;
			this.disassemblyBreakpointLines = disassemblyBreakpointLines;
		}
		
		if (disassemblyBreakpoints != null) {
			if (sourceReference > 0) {
				// Breakpoints for the disassembly source:
				// first re-add all breakpoints of source code files.
				for (Map.Entry<String, SourceBreakpoint[]> entry : sourceBreakpoints.entrySet()) {
					File srcFile = new File(entry.getKey());
					SourceBreakpoint[] bps = entry.getValue();
					for (int i = 0; i < bps.length; ++i) {
						addBreakpoint(srcFile, bps[i]);
					}
				}
			} else {
				// Breakpoints for a source code file:
				// re-add the disassembly breakpoints
				for (int i = 0; i < this.disassemblyBreakpoints.length; ++i) {
					addBreakpoint(null, this.disassemblyBreakpoints[i]);
				}
				// Then add all breakpoints of the other source code files.
				for (Map.Entry<String, SourceBreakpoint[]> entry : sourceBreakpoints.entrySet()) {
					if (!entry.getKey().equals(sourcePath)) {
						File srcFile = new File(entry.getKey());
						SourceBreakpoint[] bps = entry.getValue();
						for (int i = 0; i < bps.length; ++i) {
							addBreakpoint(srcFile, bps[i]);
						}
					}
				}
			}
			dap.types.Breakpoint[]  breakpoints = new dap.types.Breakpoint[disassemblyBreakpoints.length];
			for (int i = 0; i < breakpoints.length; ++i) {
				suspend = addBreakpoint(file, disassemblyBreakpoints[i]);
				breakpoints[i] = new dap.types.Breakpoint(suspend, source, disassemblyBreakpoints[i].getLine());
			}
			return breakpoints;
		} if (disassemblyBreakpointLines != null) {
			if (sourceReference > 0) {
				// Line breakpoints for the disassembly source:
				// first re-add all line breakpoints of source code files.
				for (Map.Entry<String, int[]> entry : breakpointLines.entrySet()) {
					File srcFile = new File(entry.getKey());
					int[] bps = entry.getValue();
					for (int i = 0; i < bps.length; ++i) {
						addBreakpoint(srcFile, bps[i]);
					}
				}
			} else {
				// Line breakpoints for a source code file:
				// re-add the disassembly line breakpoints
				for (int i = 0; i < this.disassemblyBreakpointLines.length; ++i) {
					addBreakpoint(null, this.disassemblyBreakpointLines[i]);
				}
				// Then add all line breakpoints of the other source code files.
				for (Map.Entry<String, int[]> entry : breakpointLines.entrySet()) {
					if (!entry.getKey().equals(sourcePath)) {
						File srcFile = new File(entry.getKey());
						int[] bps = entry.getValue();
						for (int i = 0; i < bps.length; ++i) {
							addBreakpoint(srcFile, bps[i]);
						}
					}
				}
			}
			dap.types.Breakpoint[]  breakpoints = new dap.types.Breakpoint[disassemblyBreakpointLines.length];
			for (int i = 0; i < breakpoints.length; ++i) {
				suspend = addBreakpoint(file, disassemblyBreakpointLines[i]);
				breakpoints[i] = new dap.types.Breakpoint(suspend, source, disassemblyBreakpointLines[i]);
			}
			return breakpoints;
		} else {
			return NO_BREAKPOINTS;
		}
	}
	
	/**
	 * Converts the client line to an internal one and passes the condition and log message on. The
	 * final flag is true only when the breakpoint has no log message.
	 */
	private String addBreakpoint(File file, SourceBreakpoint breakpoint) {
		return debugger.addBreakpoint(file,
				fromClientLine(breakpoint.getLine()),
				breakpoint.getCondition(),
				breakpoint.getLogMessage(),
				breakpoint.getLogMessage() == null
		);
	}

	private String addBreakpoint(File file, int line) {
		return debugger.addBreakpoint(file, fromClientLine(line));
	}
	
	private static String addFunctionBreakpoint(FunctionBreakpoint breakpoint) {
		return debugger.addFunctionBreakpoint(breakpoint.getName(), breakpoint.getCondition());
	}
	
	/**
	 * Function breakpoints are not remembered. After clearing, every remembered line breakpoint is
	 * added back and then the given function breakpoints are added, each result taken from
	 * addFunctionBreakpoint.
	 */
	@Override
	public dap.types.Breakpoint[] setFunctionBreakpoints(FunctionBreakpoint[] functionBreakpoints) {
		if (systemDebugger == null) {
			dap.types.Breakpoint[] breakpoints = new dap.types.Breakpoint[functionBreakpoints.length];
			for (int i = 0; i < breakpoints.length; ++i) {
				breakpoints[i] = new dap.types.Breakpoint("Adapter not ready.");
			}
			return breakpoints;
		}
		systemDebugger.clearBreakpoints();
		
		for (Map.Entry<String, SourceBreakpoint[]> entry : sourceBreakpoints.entrySet()) {
			File srcFile = new File(entry.getKey());
			SourceBreakpoint[] bps = entry.getValue();
			for (int i = 0; i < bps.length; ++i) {
				addBreakpoint(srcFile, bps[i]);
			}
		}
		
		for (int i = 0; i < disassemblyBreakpoints.length; ++i) {
			addBreakpoint(null, disassemblyBreakpoints[i]);
		}
		
		for (Map.Entry<String, int[]> entry : breakpointLines.entrySet()) {
			File srcFile = new File(entry.getKey());
			int[] bps = entry.getValue();
			for (int i = 0; i < bps.length; ++i) {
				addBreakpoint(srcFile, bps[i]);
			}
		}
		
		for (int i = 0; i < disassemblyBreakpointLines.length; ++i) {
			addBreakpoint(null, disassemblyBreakpointLines[i]);
		}
		
		if (functionBreakpoints != null) {
			dap.types.Breakpoint[] breakpoints = new dap.types.Breakpoint[functionBreakpoints.length];
			for (int i = 0; i < breakpoints.length; ++i) {
				String suspend = addFunctionBreakpoint(functionBreakpoints[i]);
				breakpoints[i] = new dap.types.Breakpoint(suspend);
			}
			return breakpoints;
		} else {
			return NO_BREAKPOINTS;
		}
	}
	
	@Override
	public void reset() {}
	
	/**
	 * Turns the emulator's suspend state into client events, using wasSuspended to detect
	 * transitions. In C mode a stop may only be an intermediate step of a longer stepping
	 * operation, in which case the next step is issued and nothing is reported.
	 */
	@Override
	public void changeOccurred() {
		boolean suspended = Debugger.isSuspended();
		if (suspended && !wasSuspended) {
			// The checks run in a fixed order: the extra step after running to a function end,
			// then finishing a step out, then the same-line test of a step over, then stepping
			// back out of a function that was entered. Each one either issues a step and returns,
			// or lets the stop through.
			if (cDebugging) {
				// After running to a function's end address, one more instruction is taken, unless
				// a breakpoint stopped execution there.
				if (cStepOnceMore) {
					cStepOnceMore = false;
					if (!systemDebugger.isBreakpointHit()) {
						systemDebugger.stepInto();
						return;
					}
				}
				if (cStepOutDepth > 0) {
					Deque<Debugger.StackFrame> currentStackFrames = getCurrentStackFrames();
					// Step out continues while the stack is at least as deep as where it began and
					// the last return changed the depth. Starting at depth 3, a stop at depth 3
					// records 3 and returns again; a later stop at depth 2 ends the step out.
					if (currentStackFrames.size() >= cStepOutDepth && currentStackFrames.size() != cStepOutPrevDepth) {
						cStepOutPrevDepth = currentStackFrames.size();
						systemDebugger.stepReturn();
						return;
					}
					cStepOutDepth = 0;
					cStepOutPrevDepth = 0;
				}
				if (debugger.getCurrentLineNumber() == cStepOverLine) {
					systemDebugger.stepInto();
					return; // still on the same line, keep stepping
				}
				if (cStepOver) {
					cStepOver = false;
					cStepOverLine = -1;
					// Stepped onto the entry of a C function: step out of it again.
					if (stepOutC(cGlobalsByAddress.get(systemDebugger.getAddress()))) {
						return; // still stepping
					}
				}
			}
			if (systemDebugger.isExceptionHit()) {
				sendStoppedEventException(systemDebugger.getBreakpointMessage(), systemDebugger.getBreakpointMessage());
			} else {
				sendStoppedEvent(systemDebugger.isBreakpointHit() ? StoppedEvent.Reason.BREAKPOINT : pausing ? StoppedEvent.Reason.PAUSE : StoppedEvent.Reason.STEP);
			}
			pausing = false;
		} else if (!suspended && wasSuspended) {
			// We're continuing execution, dispose of any stored variable references.
			clearVariableReferences();
			sendContinuedEvent();
		}
		// wasSuspended follows the real state only when the stop is reportable, mirroring the
		// sendStoppedEvent override. A stop outside C sources therefore leaves the previous state
		// in place, and the next reportable stop is still seen as a transition.
		if (!cDebugging || debugger.getCurrentFile() != null || systemDebugger.isExceptionHit()) {
			wasSuspended = suspended;
		}
	}
	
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
	public void interruptTaken(int vector, int pc) {}
	
	@Override
	public void interruptExited(int vector) {}
	
	@Override
	public void frameFinished() {}
	
	@Override
	public void messageReceived(String message) {
		sendOutputEvent(message);
	}
	
	@Override
	public void alert(String message) {
		sendOutputEvent("ALERT: " + message);
	}
	
	/**
	 * Forwards the hit message as output, prefixed with the trimmed CPU address.
	 */
	@Override
	public void breakpointHit(Breakpoint breakpoint, int memory, int address, String message) {
		sendOutputEvent(systemDebugger.cpuAddressToString(address).trim() + ": " + message + "\n");
	}
	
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
	
	/**
	 * A C expression over emulator memory. Subclasses compute the address of their value from a
	 * frame pointer and report its CDB type; this base class turns the address into display text
	 * and into child variables for arrays and structs. Nested expressions are built by wrapping,
	 * such as a CStructField around a CArrayElement around a CVariable.
	 */
	abstract class CExpression {
		abstract int getValue(int framePointer) throws CExpressionException;
		abstract TypeChainRecord getType();
		
		/**
		 * Structs show their type name and arrays their dimensions. Anything else is read from
		 * memory as 4, 2 or 1 bytes according to the element size. A signed value with its top bit
		 * set is shown as negative, so a signed 2-byte $FFFE shows -2; unsigned 4-byte values are
		 * widened to long, so $FFFFFFFF shows 4294967295. A code pointer matching a known function
		 * shows the function's name with "()".
		 */
		public String getValueString(int framePointer) throws CExpressionException {
			TypeChainRecord type = getType();
			if (type.isStruct()) {
				return type.getName();
			} else if (type.isArray()) {
				return type.arrayDimensionsToString();
			} else {
				int address = getValue(framePointer);
				int elementSize = type.getElementSize();
				try {
					if (elementSize == 4) {
						int value = debugger.parseExpression("dword @@($" + Integer.toHexString(address) + ")").getValue();
						if (type.isCodePointer()) {
							CSymbol symbol = cGlobalsByAddress.get(value);
							if (symbol != null) {
								return symbol.getName() + "()";
							} else {
								return value == 0 ? "NULL" : String.format("$%08X", value);
							}
						} else if (type.isPointer()) {
							return value == 0 ? "NULL" : String.format("$%08X", value);
						} else if (type.isSigned() && (value & 0x80000000) != 0) {
							return Integer.toString(value);
						} else {
							return Long.toString(value & 0xFFFFFFFFL);
						}
					} else if (elementSize == 2) {
						int value = debugger.parseExpression("word @@($" + Integer.toHexString(address) + ")").getValue();
						if (type.isCodePointer()) {
							CSymbol symbol = cGlobalsByAddress.get(value);
							if (symbol != null) {
								return symbol.getName() + "()";
							} else {
								return value == 0 ? "NULL" : String.format("$%04X", value);
							}
						} else if (type.isPointer()) {
							return value == 0 ? "NULL" : String.format("$%04X", value);
						} else if (type.isSigned() && (value & 0x8000) != 0) {
							return Short.toString((short) value);
						} else {
							return Integer.toString(value);
						}
					} else {
						int value = debugger.parseExpression("@($" + Integer.toHexString(address) + ")").getValue();
						if (type.isSigned() && (value & 0x80) != 0) {
							return Byte.toString((byte) value);
						} else {
							return Integer.toString(value);
						}
					}
				} catch (UnknownVariableException e) {
					throw new CExpressionException(e);
				} catch (ParseException e) {
					throw new CExpressionException(e);
				}
			}
		}
		/**
		 * Reads the word stored at this expression's address, which is the value a pointer
		 * variable holds.
		 */
		protected int getPointerValue(int framePointer) throws CExpressionException {
			try {
				return debugger.parseExpression("word @@(" + getValue(framePointer) + ")").getValue();
			} catch (UnknownVariableException e) {
				throw new CExpressionException(e);
			} catch (ParseException e) {
				throw new CExpressionException(e);
			}
		}
		public Variable getVariable(int framePointer) throws CExpressionException {
			return getVariable(framePointer, null);
		}
		/**
		 * A NULL pointer yields a leaf showing "NULL". Arrays and structs get a structured
		 * reference tied to this frame pointer, so expanding them calls getVariables with the same
		 * pointer; other values get reference 0.
		 */
		protected Variable getVariable(int framePointer, String label) throws CExpressionException {
			String name = toString();
			if (getType().isPointer()) {
				int pointerValue = getPointerValue(framePointer);
				if (pointerValue == 0) {
					return new Variable(label != null ? label : name, "NULL");
				}
			}
			return new Variable(
					label != null ? label : name, getValueString(framePointer),
					typeToString(), name,
					getType().isArray() || getType().isStruct() ? createCStructuredVariableReference(this, framePointer) : 0
			);
		}
		protected String typeToString() {
			return getType().toString();
		}
		/**
		 * An array expands into one CArrayElement per element, labelled " [i]". A struct expands
		 * into one CStructField per member of its type, dereferencing when the type is a pointer.
		 * A NULL pointer has no children.
		 */
		public Variable[] getVariables(int framePointer) throws CExpressionException {
			TypeChainRecord type = getType();
			if (type.isPointer()) {
				// A NULL pointer has nothing to expand
				int pointerValue = getPointerValue(framePointer);
				if (pointerValue == 0) {
					return NO_VARIABLES;
				}
			}
			if (type.isArray()) {
				Variable[] variables = new Variable[type.getNumberOfElements()];
				for (int i = 0; i < variables.length; ++i) {
					CArrayElement element = new CArrayElement(this, i);
					variables[i] = element.getVariable(framePointer, " [" + i + "]");
				}
				return variables;
			} else if (type.isStruct()) {
				String structName = type.getName();
				if (!structName.isEmpty() && structName.charAt(structName.length() - 1) == '*') {
					// Pointer to struct type, strip off the artifical asterisk
					structName = structName.substring(0, structName.length() - 1);
				}
				List<TypeRecord.TypeMember> members = cStructMembers.get(structName);
				Variable[] variables = new Variable[members.size()];
				for (int i = 0; i < variables.length; ++i) {
					CStructField field = new CStructField(this, members.get(i).getRecord().getName(), type.isPointer());
					variables[i] = field.getVariable(framePointer, members.get(i).getRecord().getName());
				}
				return variables;
			} else {
				throw new CExpressionException("getVariables should only be called for arrays and structs");
			}
		}
	}
	
	/**
	 * The address of a struct member is the base plus the member's offset. The base is the
	 * parent's address, or the pointer stored there when deref is set (the "->" form). A base of 0
	 * throws instead of being offset.
	 */
	class CStructField extends CExpression {
		private final CExpression struct;
		private final TypeRecord.TypeMember field;
		private final boolean deref;
		/**
		 * The member is looked up by name in the parent's struct type after stripping a trailing
		 * '*' from the type name. An unknown struct type or member throws CExpressionException,
		 * whose message evaluateC shows as the result.
		 */
		public CStructField(CExpression struct, String name, boolean deref) throws CExpressionException {
			this.struct = struct;
			TypeRecord.TypeMember field = null;
			String structType = struct.getType().getName();
			if (!structType.isEmpty() && structType.charAt(structType.length() - 1) == '*') {
				// Pointer to struct type, strip off the artifical asterisk
				structType = structType.substring(0, structType.length() - 1);
			}
			List<TypeRecord.TypeMember> members = cStructMembers.get(structType);
			if (members == null) {
				throw new CExpressionException("Unknown struct type: " + structType);
			}
			for (TypeRecord.TypeMember member : members) {
				if (member.getRecord().getName().equals(name)) {
					field = member;
					break;
				}
			}
			if (field == null) {
				throw new CExpressionException("Field '" + name + "' is not a field of " + structType);
			}
			this.field = field;
			this.deref = deref;
		}
		
		@Override
		int getValue(int framePointer) throws CExpressionException {
			int base = deref ? struct.getPointerValue(framePointer) : struct.getValue(framePointer);
			if (base == 0) {
				throw new CExpressionException("The value of '" + struct + "' is NULL");
			}
			return base + field.getOffset();
		}
		
		@Override
		TypeChainRecord getType() {
			return field.getRecord().getTypeRecord();
		}
		
		/**
		 * Equality and hash follow the parent expression, the deref flag and the member name, so
		 * the same field path reached twice reuses one reference in
		 * createCStructuredVariableReference. 1231 and 1237 are the hash codes Boolean uses for
		 * true and false.
		 */
		@Override
		public int hashCode() {
			return (struct.hashCode() * 31 + (deref ? 1231 : 1237)) * 31 + field.getRecord().getName().hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			CStructField that = (CStructField) obj;
			return that.deref == this.deref && this.struct.equals(that.struct) && this.field.getRecord().getName().equals(that.field.getRecord().getName());
		}
		
		/**
		 * Rebuilds the C text of the path, such as "p->x" or "s.x".
		 */
		@Override
		public String toString() {
			return struct.toString() + (deref ? "->" : ".") + field.getRecord().getName();
		}
	}
	
	/**
	 * An element address is base + index × element size; base $C100, index 3 and 2-byte elements
	 * give $C106. A base of 0 throws.
	 */
	class CArrayElement extends CExpression {
		private final CExpression array;
		private final TypeChainRecord elementType;
		private final int index;
		public CArrayElement(CExpression array, int index) {
			this.array = array;
			elementType = array.getType().getElementType();
			this.index = index;
		}
		
		@Override
		int getValue(int framePointer) throws CExpressionException {
			int base = array.getValue(framePointer);
			if (base == 0) {
				throw new CExpressionException("The value of '" + array + "' is NULL");
			}
			return base + index * elementType.getSize();
		}
		
		@Override
		TypeChainRecord getType() {
			return elementType;
		}

		@Override
		public int hashCode() {
			return array.hashCode() * 31 + index;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			CArrayElement that = (CArrayElement) obj;
			return this.array.equals(that.array) && this.index == that.index;
		}
		
		@Override
		public String toString() {
			return array.toString() + "[" + index + "]";
		}
	}
	
	/**
	 * A named C symbol, which must have a SymbolRecord because its location (registers, stack
	 * offset or fixed address) comes from that record. displayName and sharedLocation are used
	 * when several locals share one register.
	 */
	class CVariable extends CExpression {
		private final CSymbol symbol;
		private final String displayName;
		private final boolean sharedLocation;
		public CVariable(CSymbol symbol) {
			this(symbol, null, false);
		}
		public CVariable(CSymbol symbol, String displayName, boolean sharedLocation) {
			if (!symbol.hasSymbol()) {
				throw new IllegalArgumentException("Symbol '" + symbol.getName() + "' has no symbol record. Variables require a symbol record.");
			}
			this.symbol = symbol;
			this.displayName = displayName;
			this.sharedLocation = sharedLocation;
		}
		
		/**
		 * A non-null register list means there is no memory address: an empty list means the
		 * variable was optimised out, otherwise the first register is named in the error. Stack
		 * variables lie at framePointer plus the stack offset, so frame pointer $DFF0 and offset 4
		 * give $DFF4. Other variables use their fixed address.
		 */
		@Override
		int getValue(int framePointer) throws CExpressionException {
			SymbolRecord record = (SymbolRecord) symbol.getRecord();
			if (record.getRegisters() != null) {
				throw new CExpressionException(record.getRegisters().length > 0 ? "Variable is in register " + record.getRegisters()[0] : "Eliminated by Optimization");
			} else if (record.isOnStack()) {
				return framePointer + record.getStack();
			} else {
				return symbol.getAddress();
			}
		}
		/**
		 * For a register pair the value is composed as second << 8 | first, so $12 and $34 give
		 * $1234. Otherwise the base class reads the pointer from memory.
		 */
		@Override
		protected int getPointerValue(int framePointer) throws CExpressionException {
			String[] registers = ((SymbolRecord) symbol.getRecord()).getRegisters();
			if (registers != null && registers.length == 2) {
				try {
					return debugger.parseExpression(registers[1] + " << 8 | " + registers[0]).getValue();
				} catch (UnknownVariableException e) {
					throw new CExpressionException(e);
				} catch (ParseException e) {
					throw new CExpressionException(e);
				}
			} else {
				return super.getPointerValue(framePointer);
			}
		}
		@Override
		TypeChainRecord getType() {
			return ((SymbolRecord) symbol.getRecord()).getTypeRecord();
		}
		/**
		 * Register-held values are read through the debugger's expression parser instead of
		 * memory. One register is read as a byte and two as a word, and numbers get " (value in
		 * register)" appended.
		 */
		@Override
		public String getValueString(int framePointer) throws CExpressionException {
			String[] registers = ((SymbolRecord) symbol.getRecord()).getRegisters();
			if (registers != null) {
				if (registers.length == 0) {
					return "Eliminated by Optimization";
				}
				try {
					if (registers.length == 2) {
						int value = debugger.parseExpression(registers[1] + " << 8 | " + registers[0]).getValue();
						TypeChainRecord type = getType();
						if (type.isArray() || type.isStruct()) {
							return super.getValueString(framePointer);
						} else if (type.isCodePointer()) {
							CSymbol symbol = cGlobalsByAddress.get(value);
							if (symbol != null) {
								return symbol.getName() + "()";
							} else {
								return value == 0 ? "NULL" : String.format("$%04X", value);
							}
						} else if (type.isPointer()) {
							return value == 0 ? "NULL" : String.format("$%04X", value);
						} else if (type.isSigned() && (value & 0x8000) != 0) {
							return Short.toString((short) value) + " (value in register)";
						} else {
							return Integer.toString(value) + " (value in register)";
						}
					} else {
						int value = debugger.parseExpression(registers[0]).getValue();
						if (getType().isSigned() && (value & 0x80) != 0) {
							return Byte.toString((byte) value) + " (value in register)";
						} else {
							return Integer.toString(value) + " (value in register)";
						}
					}
				} catch (UnknownVariableException e) {
					throw new CExpressionException(e);
				} catch (ParseException e) {
					throw new CExpressionException(e);
				}
			} else {
				return super.getValueString(framePointer);
			}
		}
		@Override
		public int hashCode() {
			return symbol.hashCode();
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			CVariable that = (CVariable) obj;
			return this.symbol.equals(that.symbol);
		}
		/**
		 * Marks entries that stand for several locals held in the same register.
		 */
		@Override
		protected String typeToString() {
			return sharedLocation ? super.typeToString() + " (sharing same location)" : super.typeToString();
		}
		@Override
		public String toString() {
			return displayName != null ? displayName : symbol.toString();
		}
	}
	
	static class CExpressionException extends Exception {
		public CExpressionException(String msg) {
			super(msg);
		}
		public CExpressionException(Throwable e) {
			super(e);
		}
	}
	
	/**
	 * Pairs a CDB record with an address and, for functions, an end address. end stays -1 until a
	 * linker end record sets it, so the range check in stepOutC fails for functions that lack one.
	 */
	static class CSymbol {
		private final SymbolicRecord record;
		private int address;
		private int end = -1;
		
		/**
		 * Only linker records carry an address when constructed; others get theirs later through
		 * setAddress, or keep 0.
		 */
		public CSymbol(SymbolicRecord record) {
			this.record = record;
			if (record instanceof LinkerSymbolRecord) {
				address = ((LinkerSymbolRecord) record).getAddress();
			}
		}
		
		public int getAddress() {
			return address;
		}
		
		public void setAddress(int address) {
			this.address = address;
		}
		
		public int getEnd() {
			return end;
		}
		
		public void setEnd(int end) {
			this.end = end;
		}
		
		public String getName() {
			return record.getName();
		}
		
		public String getScope() {
			return record.getScope();
		}
		
		/**
		 * Level "1_2" gives 1; without an underscore the whole text is parsed, so "1" gives 1.
		 */
		public int getLevel() {
			String level = getRecord().getLevel();
			int i = level.indexOf('_');
			return Integer.parseInt(i >= 0 ? level.substring(0, i) : level);
		}
		
		/**
		 * Level "1_2" gives 2. Without an underscore, indexOf is -1, so the whole text is parsed
		 * and "1" gives 1.
		 */
		public int getSubLevel() {
			String level = getRecord().getLevel();
			return Integer.parseInt(level.substring(level.indexOf('_') + 1));
		}
		
		public int getBlock() {
			return getRecord().getBlock();
		}
		
		public boolean hasSymbol() {
			return getRecord() instanceof SymbolRecord;
		}
		
		public SymbolicRecord getRecord() {
			return record;
		}
		
		/**
		 * Symbols are equal by name and scope, which CVariable's equality and hashing inherit.
		 */
		@Override
		public int hashCode() {
			return getName().hashCode() * 31 + getScope().hashCode();
		}
		
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null || getClass() != obj.getClass()) {
				return false;
			}
			CSymbol that = (CSymbol) obj;
			return that.getName().equals(getName()) && that.getScope().equals(getScope());
		}
		
		@Override
		public String toString() {
			return getName();
		}
	}
	
	/**
	 * A function scope at one stop. It is parsed from text of the form
	 * module.function.level[_sub][$block] built by getFrameScopeC, and carries the frame pointer
	 * for its locals.
	 */
	class CScope {
		private final String name;
		private final int level;
		private final int subLevel;
		private final int block;
		private final int stackFrameAddress;
		
		/**
		 * "game.foo.1_0$2" yields the name "game.foo", level 1, sub-level 0 and block 2. Missing
		 * parts stay Integer.MAX_VALUE, which lets every local of the function pass getLocals. For
		 * "game.foo" the level text "foo" fails to parse, so the whole text stays the name.
		 */
		public CScope(String name, int stackFrameAddress) {
			int dotIndex = name.lastIndexOf('.');
			String scopeName = name;
			int level = Integer.MAX_VALUE;
			int subLevel = Integer.MAX_VALUE;
			int block = Integer.MAX_VALUE;
			try {
				int dollar = name.indexOf('$');
				String levelString = dollar >= 0 ? name.substring(dotIndex + 1, dollar) : name.substring(dotIndex + 1);
				int underscore = levelString.indexOf('_');
				if (underscore >= 0) {
					level = Integer.parseInt(levelString.substring(0, underscore));
					subLevel = Integer.parseInt(levelString.substring(underscore + 1));
				} else {
					level = Integer.parseInt(levelString);
				}
				scopeName = name.substring(0, dotIndex);
				if (dollar >= 0) {
					block = Integer.parseInt(name.substring(dollar + 1));
				}
			} catch (NumberFormatException e) {}
			
			this.name = scopeName;
			this.level = level;
			this.subLevel = subLevel;
			this.block = block;
			this.stackFrameAddress = stackFrameAddress;
		}
		
		public String getName() {
			return name;
		}
		
		public int getLevel() {
			return level;
		}
		
		public int getSubLevel() {
			return subLevel;
		}
		
		public int getBlock() {
			return block;
		}
		
		public int getStackFrameAddress() {
			return stackFrameAddress;
		}
		
		/**
		 * A local is visible when its (level, sub-level, block) does not come after the scope's,
		 * compared in that order. Among repeated names, the one with the higher level wins, so an
		 * inner declaration hides an outer one. Returns null when the scope has no locals at all.
		 */
		public List<CSymbol> getLocals() {
			List<CSymbol> unfiltered = cLocals.get(getName());
			if (unfiltered == null) {
				return null;
			}
			List<CSymbol> filtered = new ArrayList<CSymbol>();
			for (CSymbol symbol : unfiltered) {
				if (!(getLevel() > symbol.getLevel() || getLevel() == symbol.getLevel() && (getSubLevel() > symbol.getSubLevel() || getSubLevel() == symbol.getSubLevel() && getBlock() >= symbol.getBlock()))) {
					continue;
				}
				int index = -1;
				for (int i = 0; i < filtered.size(); i++) {
					if (symbol.getName().equals(filtered.get(i).getName())) {
						index = i;
						break;
					}
				}
				if (index >= 0) {
					if (symbol.getLevel() > filtered.get(index).getLevel()) {
						filtered.set(index, symbol);
					}
				} else {
					filtered.add(symbol);
				}
			}
			return filtered;
		}
		
		@Override
		public String toString() {
			if (getLevel() < Integer.MAX_VALUE) {
				return getName() + "." + getLevel()
						+ (getSubLevel() < Integer.MAX_VALUE ? "_" + getSubLevel() : "")
						+ (getBlock() < Integer.MAX_VALUE ? "$" + getBlock() : "");
			} else {
				return getName();
			}
		}
	}
	
	/**
	 * Records the current line and takes one instruction. changeOccurred keeps stepping until the
	 * line changes, then steps back out if that landed on the entry of a C function.
	 */
	private void stepOverC() {
		cStepOver = true;
		cStepOverLine = debugger.getCurrentLineNumber();
		systemDebugger.stepInto();
	}
	
	/**
	 * With one frame or none there is nothing to return to, so it steps over instead. For a known
	 * C function it runs to that function's end; an underscore-named frame without a symbol uses
	 * the system step-return, and other names fall back to stepping over.
	 */
	private void stepOutC() {
		Deque<Debugger.StackFrame> currentStackFrames = getCurrentStackFrames();
		if (currentStackFrames.size() <= 1) {
			stepOverC();
			return;
		}
		cStepOutDepth = currentStackFrames.size();
		String name = currentStackFrames.getLast().getName();
		if (!name.isEmpty() && name.charAt(0) == '_') {
			CSymbol symbol = cGlobals.get(name.substring(1));
			if (symbol != null) {
				if (!stepOutC(symbol)) {
					stepOverC();
				}
			} else {
				systemDebugger.stepReturn();
			}
		} else {
			stepOverC();
		}
	}
	
	/**
	 * main is never stepped out of. Returning false for it, or for a null symbol, lets callers
	 * fall back to stepping over.
	 */
	private boolean stepOutC(CSymbol symbol) {
		if (symbol == null || "main".equals(symbol.getName())) {
			return false;
		}
		// Inside the function: run to its end and take one more step; otherwise just step out.
		if (systemDebugger.getAddress() >= symbol.getAddress() && systemDebugger.getAddress() < symbol.getEnd()) {
			cStepOnceMore = true;
			systemDebugger.runToAddress(symbol.getEnd(), true);
		} else {
			systemDebugger.stepReturn();
		}
		return true;
	}
	
	/**
	 * The Registers scope is left out in C mode, but refCount still advances past it, so every
	 * other scope keeps its index into vars.getVariables.
	 */
	private Scope[] getScopesC(int frameId) {
		List<Scope> scopes = new ArrayList<Scope>();
		
		String local = getFrameScopeC(frameId);
		if (local != null) {
			scopes.add(new Scope("Locals", Scope.PresentationHint.LOCALS, createCScopeReference(frameId, local), false));
		}
		
		Variables vars = systemDebugger.getSystemVariables();
		if (vars != null) {
			int refCount = 0;
			for (String name : vars.getScopes()) {
				if (!"Registers".equals(name)) {
					scopes.add(new Scope(name, Scope.PresentationHint.GLOBALS, createSystemVariablesReference(vars.getVariables(refCount)), false));
				}
				++refCount;
			}
		}
		
		return scopes.toArray(new Scope[scopes.size()]);
	}
	
	/**
	 * Builds "module.function", plus ".level$block" when the frame's address is in cLevels; a
	 * frame in foo from game.c with "1$2" gives "game.foo.1$2". The module comes from
	 * cFunctionModules, or else from the frame's file name without its extension. Frames without a
	 * file, or whose display name has no "(", have no C scope.
	 */
	private String getFrameScopeC(int frameId) {
		Debugger.StackFrame stackFrame = getStackFrame(frameId);
		String local = getStackFrameDisplayName(stackFrame);
		if (local == null) {
			return null;
		} else {
			File file = stackFrame.getFile();
			if (file == null) {
				return null;
			}
			int paren = local.indexOf('(');
			String block = cLevels.get(stackFrame.getAddress());
			String name = extractNameFromCDBline(stackFrame.getName());
			if (!name.isEmpty() && name.charAt(0) == '_') {
				name = name.substring(1);
			}
			String module = cFunctionModules.get(name);
			if (module == null) {
				int dot = file.getName().lastIndexOf('.');
				if (dot >= 0) {
					module = file.getName().substring(0, dot);
				}
			}
			return paren >= 0 ? module + "." + local.substring(0, paren) + (block != null ? "." + block : "") : null;
		}
	}
	
	/**
	 * A scope reference lists that scope's locals. Otherwise the reference may be a structured C
	 * expression, expanded at its remembered frame pointer, and finally a system variable array.
	 */
	private Variable[] getVariablesC(int variablesReference, VariablesRequest.Filter filter, int start, int count, ValueFormat format) {
		try {
			CScope scope = cScopes.get(variablesReference);
			if (scope != null) {
				List<CSymbol> symbols = scope.getLocals();
				if (symbols != null) {
					// Locals sharing a register are shown as one entry named after all of them,
					// such as "[a, b]", and marked as sharing a location; the others are then
					// skipped. A local that fails to evaluate shows the error text instead of
					// failing the whole request.
					Map<String, List<CSymbol>> registerMap = new HashMap<String, List<CSymbol>>();
					for (CSymbol symbol : symbols) {
						String[] registers = ((SymbolRecord) symbol.getRecord()).getRegisters();
						if (registers != null) {
							for (String register : registers) {
								List<CSymbol> list = registerMap.get(register);
								if (list == null) {
									list = new ArrayList<CSymbol>();
									registerMap.put(register, list);
								}
								list.add(symbol);
							}
						}
					}
					Set<CSymbol> skipped = new HashSet<CSymbol>();
					List<Variable> variables = new ArrayList<Variable>();
					for (CSymbol symbol : symbols) {
						try {
							String[] registers = ((SymbolRecord) symbol.getRecord()).getRegisters();
							boolean found = skipped.contains(symbol);
							if (!found && registers != null) {
								for (String register : registers) {
									List<CSymbol> list = registerMap.get(register);
									if (list.size() > 1) {
										skipped.addAll(list);
										CVariable cVariable = new CVariable(symbol, list.toString(), true);
										variables.add(cVariable.getVariable(scope.getStackFrameAddress()));
										found = true;
										break;
									}
								}
							}
							if (!found) {
								CVariable cVariable = new CVariable(symbol);
								variables.add(cVariable.getVariable(scope.getStackFrameAddress()));
							}
						} catch (Exception e) {
							variables.add(new Variable(symbol.getName(), "Failed to evaluate: " + e.getMessage()));
						}
					}
					return variables.toArray(new Variable[variables.size()]);
				} else {
					return NO_VARIABLES;
				}
			}
			CExpression expression = cStructuredVariables.get(variablesReference);
			if (expression != null) {
				return expression.getVariables(cStructuredVariableStackFrameAddresses.get(variablesReference));
			}
		} catch (CExpressionException e) {
			e.printStackTrace();
		}
		variables.Variable[] vars = systemVariablesBackReferences.get(variablesReference);
		if (vars != null) {
			Variable[] tmp = new Variable[vars.length];
			for (int i = 0; i < tmp.length; ++i) {
				tmp[i] = toVariable(vars[i]);
			}
			return tmp;
		} else {
			return NO_VARIABLES;
		}
	}
	
	/**
	 * Resolves the expression in the frame's C scope and evaluates it with that frame's pointer;
	 * any CExpressionException becomes the result text.
	 */
	private EvaluateResult evaluateC(String expression, int frameId, EvaluateRequest.Context context, ValueFormat format) {
		if (context == EvaluateRequest.Context.HOVER && !expression.isEmpty() && expression.charAt(0) == '&') {
			// Strip a leading address-of operator from hovered expressions.
			expression = expression.substring(1);
		}
		try {
			CExpression expr = cExpressionFrom(expression, frameId);
			return new EvaluateResult(expr.getVariable(getStackFramePointerC(frameId)));
		} catch (CExpressionException e) {
			return new EvaluateResult(e.getMessage());
		}
	}
	
	/**
	 * Parses the frame's scope text the same way CScope does and applies the same visibility rule.
	 * Among visible locals with the identifier, the one with the highest level is chosen;
	 * otherwise the global of that name is returned.
	 */
	private CSymbol cSymbolForName(String identifier, int frameId) {
		String scope = getFrameScopeC(frameId);
		if (scope == null) {
			return cGlobals.get(identifier);
		}
		
		int dot = scope.lastIndexOf('.');
		String scopeName = scope;
		int level = Integer.MAX_VALUE;
		int subLevel = Integer.MAX_VALUE;
		int block = Integer.MAX_VALUE;
		try {
			int dollar = scope.indexOf('$');
			String levelString = dollar >= 0 ? scope.substring(dot + 1, dollar) : scope.substring(dot + 1);
			int underscore = levelString.indexOf('_');
			if (underscore >= 0) {
				level = Integer.parseInt(levelString.substring(0, underscore));
				subLevel = Integer.parseInt(levelString.substring(underscore + 1));
			} else {
				level = Integer.parseInt(levelString);
			}
			scopeName = scope.substring(0, dot);
			if (dollar >= 0) {
				block = Integer.parseInt(scope.substring(dollar + 1));
			}
		} catch (NumberFormatException e) {}
		
		List<CSymbol> symbols = cLocals.get(scopeName);
		if (symbols != null) {
			CSymbol match = null;
			for (CSymbol symbol : symbols) {
				if (level > symbol.getLevel() || level == symbol.getLevel() && (subLevel > symbol.getSubLevel() || subLevel == symbol.getSubLevel() && block >= symbol.getBlock())) {
					if (symbol.getName().equals(identifier)) {
						if (match == null || symbol.getLevel() > match.getLevel()) {
							match = symbol;
						}
					}
				}
			}
			if (match != null) {
				return match;
			}
		}
		
		return cGlobals.get(identifier);
	}
	
	/**
	 * Returns -1 when the frame does not exist.
	 */
	private int getStackFramePointerC(int frameId) {
		Debugger.StackFrame frame = getStackFrame(frameId);
		if (frame != null) {
			String name = frame.getName();
			CSymbol cSymbol = cGlobals.get(!name.isEmpty() && name.charAt(0) == '_' ? name.substring(1) : name);
			if (cSymbol != null) {
				try {
					if (debugger.isSDCCsaveFramePointer(mapCDBAddress(cSymbol))) {
						// Account for the saved frame pointer.
						return frame.getBegin() - 2;
					}
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
			}
			return frame.getBegin();
		} else {
			return -1;
		}
	}
	
	/**
	 * Tokens ["p", "->", "x", "[1]"] build CArrayElement(CStructField(CVariable(p), x, deref), 1).
	 * The operator tokens fall into the default case because the token before them is an
	 * identifier or an index. An identifier after "." is a plain field and one after "->" is
	 * dereferenced.
	 */
	private CExpression cExpressionFrom(String expression, int frameId) throws CExpressionException {
		String[] tokens = tokenizeCExpression(expression);
		CSymbol symbol = cSymbolForName(tokens[0], frameId);
		if (symbol != null && symbol.hasSymbol()) {
			CExpression base = new CVariable(symbol);
			for (int i = 1; i < tokens.length; ++i) {
				if (tokens[i].charAt(0) == '[') {
					int index = Integer.parseInt(tokens[i].substring(1, tokens[i].length() - 1));
					base = new CArrayElement(base, index);
				} else {
					switch (tokens[i - 1].charAt(0)) {
					case '.':
						base = new CStructField(base, tokens[i], false);
						break;
					case '-':
						base = new CStructField(base, tokens[i], true);
						break;
					default:
						break;
					}
				}
			}
			return base;
		} else {
			throw new CExpressionException("Unknown symbol: " + tokens[0]);
		}
	}
	
	/**
	 * "a.b[2]->c" yields ["a", ".", "b", "[2]", "->", "c"]. A '-' not followed by '>' stays part
	 * of the current token. Any other character that cannot be part of a Java identifier, spaces
	 * included, throws.
	 */
	private static String[] tokenizeCExpression(String expr) throws CExpressionException {
		List<String> tokens = new ArrayList<String>();
		int offset = 0;
		for (int i = 0; i < expr.length(); ++i) {
			char c = expr.charAt(i);
			switch (c) {
			case '.':
				if (offset < i) {
					tokens.add(expr.substring(offset, i));
				}
				tokens.add(".");
				offset = i + 1;
				break;
			case '-':
				if (i + 1 < expr.length() && expr.charAt(i + 1) == '>') {
					if (offset < i) {
						tokens.add(expr.substring(offset, i));
					}
					tokens.add("->");
					offset = i + 2;
					++i;
				}
				break;
			case '[':
				if (offset < i) {
					tokens.add(expr.substring(offset, i));
				}
				int j = i;
				while (i < expr.length() && expr.charAt(i) != ']') {
					++i;
				}
				if (i >= expr.length()) {
					throw new CExpressionException("Missing closing square bracket");
				}
				tokens.add(expr.substring(j, i + 1));
				offset = i + 1;
				break;
			default:
				if (Character.isJavaIdentifierPart(c)) {
					/* Don't tokenize now */
				} else {
					throw new CExpressionException("Illegal character encountered: " + c);
				}
				break;
			}
		}
		if (offset < expr.length()) {
			tokens.add(expr.substring(offset));
		}
		return tokens.toArray(new String[tokens.size()]);
	}
	
	/**
	 * An expression equal to one seen before keeps its number, and only its frame pointer is
	 * updated.
	 */
	int createCStructuredVariableReference(CExpression cExpression, int stackFrameAddress) {
		Integer ref = cStructuredVariableReferences.get(cExpression);
		if (ref != null) {
			cStructuredVariableStackFrameAddresses.put(ref, stackFrameAddress);
			return ref;
		}
		
		// Create a fresh reference
		ref = variableRefCounter++;
		
		cStructuredVariables.put(ref, cExpression);
		cStructuredVariableReferences.put(cExpression, ref);
		cStructuredVariableStackFrameAddresses.put(ref, stackFrameAddress);
		
		return ref;
	}
	
	private int createCScopeReference(int frameId, String scope) {
		Integer ref = cStructuredVariableReferences.get(scope);
		if (ref != null) {
			return ref;
		}
		
		ref = variableRefCounter++;
		cScopes.put(ref, new CScope(scope, getStackFramePointerC(frameId)));
		cScopeReferences.put(scope, ref);
		return ref;
	}
	
	/**
	 * The CDB file is looked for next to the main source file, then in a "build" folder beside it,
	 * then next to the ROM under the ROM's base name. A missing file leaves the symbol maps empty.
	 * Records are read in file order: symbol records create locals and globals, linker records
	 * attach addresses, end records set function ends, type records give struct members, and
	 * module records set the module of later functions.
	 */
	private void parseSymbolsFromCDBfile() {
		cGlobals.clear();
		cGlobalsByAddress.clear();
		cStructMembers.clear();
		cLocals.clear();
		cLevels.clear();
		File src = Debugger.findSourceFile(true);
		String srcFileName = src.getName();
		File cdb = new File(src.getParentFile(), srcFileName.substring(0, srcFileName.lastIndexOf('.')) + ".cdb");
		if (!cdb.exists()) {
			cdb = new File(new File(cdb.getParentFile(), "build"), cdb.getName());
		}
		if (!cdb.exists()) {
			cdb = new File(Emulicious.getROMfile().getParentFile(), Emulicious.getROMfile().getName().substring(0, Emulicious.getROMfile().getName().lastIndexOf('.')) + ".cdb");
		}
		try {
			String moduleFilename = null;
			for (Record record : CDBParser.parse(cdb)) {
				if (record instanceof SymbolRecord) {
					SymbolRecord symbolRecord = (SymbolRecord) record;
					CSymbol cSymbol = new CSymbol(symbolRecord);
					String scope = symbolRecord.getScope();
					// Scopes starting with 'L' are local scopes, keyed in cLocals by the rest of
					// the scope text.
					if (scope.charAt(0) == 'L') {
						if (symbolRecord.getName().matches("sloc\\d+") || (symbolRecord.getName().matches("__\\d+") && symbolRecord.getName().length() == 12)) {
							// Skip internal SDCC variables.
							continue;
						}
						String module = scope.substring(1);
						List<CSymbol> list = cLocals.get(module);
						if (list == null) {
							list = new ArrayList<CSymbol>();
							cLocals.put(module, list);
						}
						list.add(cSymbol);
					} else {
						CSymbol existing = cGlobals.put(symbolRecord.getName(), cSymbol);
						if (existing != null) {
							if (symbolRecord.getTypeRecord().getSize() == 0) {
								// Keep the earlier symbol when the new one has no size.
								cGlobals.put(symbolRecord.getName(), existing);
							}
						}
						if (record instanceof FunctionRecord) {
							cFunctionModules.put(symbolRecord.getName(), moduleFilename);
						}
					}
				} else if (record instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord linkerSymbolRecord = (LinkerSymbolRecord) record;
					String scope = linkerSymbolRecord.getScope();
					// A local's linker address is set unmapped on every local of that name within
					// the same scope.
					if (scope.charAt(0) == 'L') {
						// Function scope variables
						String module = scope.substring(1);
						List<CSymbol> list = cLocals.get(module);
						if (list != null) {
							for (CSymbol variable : list) {
								if (linkerSymbolRecord.getName().equals(variable.getName())) {
									variable.setAddress(linkerSymbolRecord.getAddress());
								}
							}
						}
					} else {
						// Global variables
						int address = mapCDBAddress(linkerSymbolRecord);
						CSymbol cSymbol = cGlobals.get(linkerSymbolRecord.getName());
						if (cSymbol != null) {
							cSymbol.setAddress(linkerSymbolRecord.getAddress());
							cGlobalsByAddress.put(address, cSymbol);
						} else {
							cSymbol = new CSymbol(linkerSymbolRecord);
							cGlobals.put(linkerSymbolRecord.getName(), cSymbol);
							cGlobalsByAddress.put(address, cSymbol);
						}
					}
				} else if (record instanceof LinkerSymbolEndRecord) {
					LinkerSymbolEndRecord linkerSymbolEndRecord = (LinkerSymbolEndRecord) record;
					CSymbol cSymbol = cGlobals.get(linkerSymbolEndRecord.getName());
					if (cSymbol != null) {
						cSymbol.setEnd(mapCDBAddress(linkerSymbolEndRecord));
					}
				} else if (record instanceof TypeRecord) {
					TypeRecord typeRecord = (TypeRecord) record;
					cStructMembers.put(typeRecord.getName(), typeRecord.getMembers());
				} else if (record instanceof LinkerCRecord) {
					LinkerCRecord linkerCRecord = (LinkerCRecord) record;
					// No lookup name is given, so only the threshold test or the bank mapping
					// applies.
					int address = mapCDBAddress(linkerCRecord.getEndAddress(), null);
					cLevels.put(address, linkerCRecord.getLevel() + "$" + linkerCRecord.getBlock());
				} else if (record instanceof ModuleRecord) {
					moduleFilename = ((ModuleRecord) record).getFilename();
				} else if (record instanceof InvalidRecord) {
					InvalidRecord invalidRecord = (InvalidRecord) record;
					sendOutputEvent("WARNING: Ignoring invalid CDB record: " + invalidRecord.getLine() + "\n         " + invalidRecord.getMessage() + "\n");
				}
			}
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Picks the symbol table lookup name by record kind; plain symbol records look up their name
	 * with a leading underscore.
	 */
	private static int mapCDBAddress(CSymbol symbol) {
		SymbolicRecord record = symbol.getRecord();
		if (record instanceof LinkerSymbolRecord) {
			return mapCDBAddress((LinkerSymbolRecord) record);
		} else if (record instanceof LinkerSymbolEndRecord) {
			return mapCDBAddress((LinkerSymbolEndRecord) record);
		} else {
			return mapCDBAddress(symbol.getAddress(), "_" + record.getName());
		}
	}
	
	private static int mapCDBAddress(LinkerSymbolRecord record) {
		// The lookup name is "scope$name$level$block".
		return mapCDBAddress(record.getAddress(), record.getScope() + "$" + record.getName() + "$" + record.getLevel() + "$" + record.getBlock());
	}
	
	private static int mapCDBAddress(LinkerSymbolEndRecord record) {
		// End records use the same lookup name with an "X" in front.
		return mapCDBAddress(record.getAddress(), "X" + record.getScope() + "$" + record.getName() + "$" + record.getLevel() + "$" + record.getBlock());
	}
	
	/**
	 * Only the first symbol found for the lookup name is used. Address $28123 has $8123 in its low
	 * 16 bits, which is below the threshold; with no symbol found it is mapped as $8123 in bank 2.
	 */
	private static int mapCDBAddress(int address, String lookup) {
		// Addresses at or above $C000 are used as they are. Other addresses are
		// resolved via the symbol table if possible, else mapped by bank.
		if ((address & 0xFFFF) >= 0xC000) {
			return address;
		}
		List<Symbols.Symbol> symbols = debugger.getSymbols().get(lookup);
		if (symbols != null && !symbols.isEmpty()) {
			return Z80Disassembler.mapAddress(symbols.get(0).getAddress(), symbols.get(0).getBank());
		} else {
			return Z80Disassembler.mapAddress(address & 0xFFFF, address / 0x10000);
		}
	}
}
