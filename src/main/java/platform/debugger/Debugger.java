package platform.debugger;

import assembler.SourceMap;
import assembler.parsers.UnknownIdentifierException;

import common.HistoryBox;

import disassembler.Symbols;
import disassembler.LR35902Disassembler;
import disassembler.Z80Disassembler;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.WlaSmsDialect;

import expressions.ASTNode;
import expressions.ParseException;
import expressions.UnaryOperator;
import expressions.UnaryOperatorNode;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.swing.AbstractAction;
import javax.swing.AbstractListModel;
import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.Position;

import melvovo.DebugFile;

import platform.Emulicious;
import platform.SystemMemoryEditorModel;

import system.DebuggableSystem;
import system.GameBoy;
import system.MSX;

/**
 * The debugger window: the code around the program counter, as disassembly or as the program's
 * source, with its breakpoints, the registers and variables of the system, the call stack and the
 * messages the program sends. It loads the symbols, sources and debug file that lie beside the
 * program.
 */
@SuppressWarnings("serial")
public class Debugger extends JFrame implements ExpressionEvaluator, CallStackList.CallStackModel {

	/** The open debugger, or null */
	static Debugger debugger;

	/**
	 * These settings are static and hold for every debugger opened after they are set.
	 */
	private static boolean dapDebugging;
	private static boolean forceLoadSources;
	private static boolean forceSuspendOnOpen;
	private static final List<File> srcFolders = new ArrayList<File>();

	/** Source files tried beside the program, by the extensions of their assemblers */
	private static final String[] SOURCE_EXTENSIONS = { ".asm", ".s", ".z80", ".sms" };
	/**
	 * The files are tried in this order, and the first that gives symbols is used.
	 */
	private static final String[] SYMBOL_EXTENSIONS = { ".sym", ".map", ".lst" };
	private static final String DEBUG_FILE_EXTENSION = ".dbg";
	/**
	 * This matches a label at the very start of a line: a letter, _, . or @, then word characters,
	 * . or @, then a colon. "loop:" gives "loop", while an indented label does not match.
	 */
	private static final Pattern SOURCE_LABEL = Pattern.compile("([A-Za-z_.@][\\w.@]*):");
	/** The names debug files may test with @ifdef */
	private static final List<String> INTERNAL_VARIABLES = List.of("op", "value", "oldvalue", "source", "destination", "target", "pc", "next", "ime", "sram");

	final SystemDebugger systemDebugger;
	private final DebuggableSystem system;
	private final File romFile;

	private List<Symbols.Symbol> symbolList = new ArrayList<Symbols.Symbol>();
	private util.map.Map<List<Symbols.Symbol>> symbolsByAddress = new util.map.HashMap<List<Symbols.Symbol>>();
	private Map<String, List<Symbols.Symbol>> symbolsByName = new HashMap<String, List<Symbols.Symbol>>();
	/** Labels of RAM and SRAM symbols by the offsets of their addresses in RAM and SRAM */
	private final Map<Integer, String> ramLabels = new HashMap<Integer, String>();
	private final Map<Integer, String> sramLabels = new HashMap<Integer, String>();
	/** The RAM offsets of the instructions the program executed in RAM */
	private final BitSet ramCode = new BitSet();
	private DebugFileInterpreter debugFileInterpreter;

	/** The ROM, its disassembly and the index of the line of each ROM address in it */
	private int[] rom;
	private List<Z80Disassembler.SourceLine> sourceLines;
	/**
	 * This holds the index in sourceLines of the first line at each ROM offset.
	 */
	private int[] directives;
	private final util.map.Map<String> portLabels = new util.map.HashMap<String>();

	/** The lines shown: the disassembly, or the source file at the program counter */
	private volatile List<Line> lines = Collections.emptyList();
	private volatile List<Line> disassembly = Collections.emptyList();
	/**
	 * It is written without the lock getDisassembly takes, so it is volatile.
	 */
	private volatile boolean disassemblyStale = true;
	/**
	 * It is null while the disassembly is shown.
	 */
	private File shownFile;
	/** The index of the line shown at the program counter, or -1 */
	private int current = -1;
	private final Map<File, List<Line>> sourceFiles = new HashMap<File, List<Line>>();

	/** The frames of the calls and interrupts taken, the outermost first */
	private final Deque<TrackedFrame> frames = new ArrayDeque<TrackedFrame>();
	/** The frames the call stack list shows, as they were when it was refreshed, for the running CPU changes frames */
	private List<TrackedFrame> shownFrames = Collections.emptyList();
	/** The registers the words on the stack were pushed from, by their addresses */
	private final Map<Integer, Integer> stackSources = new HashMap<Integer, Integer>();

	final JList<Line> code = new JList<Line>() {
		// a letter typed on the disassembly opens the assembler on the selected line, not the next line it begins
		@Override
		public int getNextMatch(String prefix, int startIndex, Position.Bias bias) {
			return shownFile == null ? -1 : super.getNextMatch(prefix, startIndex, bias);
		}
	};
	final VariablesTree variablesTree;
	private final CallStackList callStack;
	final JTextArea messages = new JTextArea(6, 40);
	private final JLabel status = new JLabel(" ");
	private FindDialog findDialog;
	private boolean disableBringToTopUponSuspend;

	private final VariableProvider variables = new VariableProvider() {
		@Override
		public long getValue(String name, boolean signed) throws UnknownVariableException {
			List<Symbols.Symbol> symbols = symbolsByName.get(name);
			// A label of the program hides a system variable of the same name. When several
			// symbols share the name, the first counts.
			if (symbols != null && !symbols.isEmpty())
				return getValue(symbols.get(0));
			return systemDebugger.getVariables().getValue(name, signed);
		}

		/**
		 * A symbol in a bank other than 0 has its bank above its 16 bits.
		 */
		private long getValue(Symbols.Symbol symbol) {
			// Bank 2 at $4000 gives $24000; bank 0 or a negative bank gives the address alone.
			return symbol.getBank() > 0 ? (long) symbol.getBank() << 16 | symbol.getAddress() : symbol.getAddress();
		}

		@Override
		public int readValue(int address, boolean signed, boolean forceBank) {
			return systemDebugger.getVariables().readValue(address, signed, forceBank);
		}

		@Override
		public int readLocation(String type, int address, boolean signed) throws UnknownVariableException {
			return systemDebugger.getVariables().readLocation(type, address, signed);
		}

		@Override
		public int getBankAt(int address) {
			return systemDebugger.getVariables().getBankAt(address);
		}

		@Override
		public long mapBank(int address, int bank) {
			return mapAddress(address, bank);
		}

		@Override
		public boolean isConstant(String name) throws UnknownVariableException {
			// Labels count as constants.
			if (symbolsByName.containsKey(name))
				return true;
			return systemDebugger.getVariables().isConstant(name);
		}

		@Override
		public boolean isConstantRead(int address) {
			return systemDebugger.getVariables().isConstantRead(address);
		}
	};

	private Debugger(DebuggableSystem system, File romFile) {
		super(Emulicious.TITLE + " - Debugger");
		this.system = system;
		this.romFile = romFile;
		systemDebugger = new SystemDebugger(system);
		// Only ROM addresses with a source file in the source map count as mapped. The map is
		// fetched on each call rather than kept.
		systemDebugger.setMappedAddresses(address -> getSourceMap() != null && system.isROMaddress(address) && getSourceMap().getFileROM(system.mapAddress(address)) != null);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		code.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		code.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		code.setCellRenderer(new LineRenderer());
		// The prototype sizes every row from one line: 12 columns of address and 40 of code.
		code.setPrototypeCellValue(new Line(null, 0, -1, String.format("%-12s%-40s", "ROM00:0000", "")));
		code.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2)
					toggleBreakpoint();
			}
		});
		code.addKeyListener(new KeyAdapter() {
			@Override
			public void keyTyped(KeyEvent e) {
				Line line = code.getSelectedValue();
				// Typing on a disassembly line with code opens the assembler there with the typed
				// character. With Ctrl, Meta or Alt held, the key is left to shortcuts, and source
				// files never open the assembler.
				if (line != null && line.address >= 0 && shownFile == null && (e.getModifiersEx() & (InputEvent.CTRL_DOWN_MASK | InputEvent.META_DOWN_MASK | InputEvent.ALT_DOWN_MASK)) == 0)
					AssemblerWindow.open(Debugger.this, Debugger.this, e.getKeyChar(), line.address, symbolsByName, getPortAddresses());
			}
		});
		variablesTree = new VariablesTree(systemDebugger.getSystemVariables());
		callStack = new CallStackList(this);
		messages.setEditable(false);
		messages.setFont(code.getFont());

		JSplitPane right = new JSplitPane(JSplitPane.VERTICAL_SPLIT, titled(new JScrollPane(variablesTree), "Variables"), titled(new JScrollPane(callStack), "Call Stack"));
		right.setResizeWeight(0.7);
		JSplitPane center = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(code), right);
		center.setResizeWeight(0.6);
		JSplitPane main = new JSplitPane(JSplitPane.VERTICAL_SPLIT, center, titled(new JScrollPane(messages), "Messages"));
		main.setResizeWeight(0.8);
		// F8 steps over, not the split panes' resize or the variables table's jump to its header
		for (JComponent pane : new JComponent[] { right, center, main, variablesTree })
			pane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), "none");
		add(main, BorderLayout.CENTER);
		add(status, BorderLayout.SOUTH);
		setJMenuBar(createMenuBar());

		systemDebugger.addSystemListener(new SystemListener());
		systemDebugger.addBreakpointListener(new BreakpointListener());
		systemDebugger.addMessageReceiver(new MessageReceiver());

		// Suspending on open is the default, and the forced setting overrides a setting of false.
		if (forceSuspendOnOpen || Boolean.parseBoolean(Emulicious.getProperties().getProperty("DebuggerSuspendOnOpen", "true")))
			systemDebugger.suspend();
		// Symbols are loaded before the analysis, which labels the disassembly with them, and
		// before the debug file, which is given the symbol list.
		loadExceptionBreakpoints();
		loadSymbols();
		analyze();
		loadBreakpoints();
		File debugFile = new File(romFile.getParentFile(), getBaseName(romFile) + DEBUG_FILE_EXTENSION);
		if (debugFile.exists())
			loadDebugFile(debugFile);

		// The memory editor shows this debugger's labels and code until the debugger is disposed.
		SystemMemoryEditorModel.setDebugInfo(new DebugInfo());

		setSize(1000, 700);
		setLocationByPlatform(true);
		refresh();
		setVisible(true);
	}

	/**
	 * Opens the debugger on the system running the program, or brings it to the front when it is
	 * already open on it. A debugger open on another system is closed first.
	 * @param system the running system, as it was given the cartridge
	 * @param romFile the program file; its symbol, source and debug files lie beside it
	 */
	public static Debugger open(DebuggableSystem system, File romFile) {
		// Only one debugger is open at a time. For the same system it is brought to the front; for
		// another, the old one is disposed first, which clears the static field.
		if (debugger != null) {
			if (debugger.system == system) {
				debugger.toFront();
				return debugger;
			}
			debugger.dispose();
		}
		debugger = new Debugger(system, romFile);
		DAPDebugger.setDebugger(debugger, debugger.systemDebugger);
		return debugger;
	}

	/**
	 * Closes the debugger, which lets a suspended system go on. The main class calls it before it
	 * stops running the system.
	 */
	public static void close() {
		if (debugger != null)
			debugger.dispose();
	}

	/**
	 * Lets the system run on its own again.
	 */
	@Override
	public void dispose() {
		// Only the open debugger tears down the shared state, so an older one disposed later
		// leaves the new one's alone.
		if (debugger == this) {
			// Breakpoints are saved while the system debugger still holds them.
			saveBreakpoints();
			if (debugFileInterpreter != null)
				debugFileInterpreter.dispose();
			systemDebugger.dispose();
			SystemMemoryEditorModel.setDebugInfo(null);
			DAPDebugger.setDebugger(null, null);
			if (findDialog != null)
				findDialog.dispose();
			debugger = null;
		}
		super.dispose();
	}

	public static boolean isSuspended() {
		return debugger != null && debugger.systemDebugger.isSuspended();
	}

	public static void setDAPdebugging(boolean dapDebugging) {
		Debugger.dapDebugging = dapDebugging;
	}

	/**
	 * Makes the debugger load the program's sources without asking.
	 */
	public static void setForceLoadSources(boolean forceLoadSources) {
		Debugger.forceLoadSources = forceLoadSources;
	}

	/**
	 * Makes the debugger suspend the program when it opens, whatever the settings say.
	 */
	public static void setForceSuspendOnOpen(boolean forceSuspendOnOpen) {
		Debugger.forceSuspendOnOpen = forceSuspendOnOpen;
	}

	public void setDisableBringToTopUponSuspend(boolean disable) {
		disableBringToTopUponSuspend = disable;
	}

	/**
	 * Adds a folder the program's source files are looked for in.
	 */
	public void addSrcFolder(File folder) {
		// The list is guarded by its own lock because findSourceFile copies it, and each folder is
		// added once.
		synchronized (srcFolders) {
			if (!srcFolders.contains(folder))
				srcFolders.add(folder);
		}
	}

	/**
	 * Finds the main source file of the open program: the file named like it with an assembler's
	 * extension (or .c) beside it or in a source folder.
	 * @param cSources whether C sources count
	 * @return the source file, or the program file when there is none
	 */
	public static File findSourceFile(boolean cSources) {
		return findSourceFile(debugger != null ? debugger.romFile : Emulicious.getROMfile(), cSources);
	}

	private static File findSourceFile(File romFile, boolean cSources) {
		String base = getBaseName(romFile);
		List<File> folders = new ArrayList<File>();
		// The program's folder is searched first, then the source folders in the order added. In
		// each, the assembler extensions are tried in order, then .c when cSources is set; for
		// game.gb that is game.asm, game.s, game.z80, game.sms, game.c.
		folders.add(romFile.getParentFile());
		synchronized (srcFolders) {
			folders.addAll(srcFolders);
		}
		for (File folder : folders) {
			for (String extension : SOURCE_EXTENSIONS) {
				File file = new File(folder, base + extension);
				if (file.exists())
					return file;
			}
			File file = new File(folder, base + ".c");
			if (cSources && file.exists())
				return file;
		}
		// Returning the program file itself means none was found, which is what analyze tests.
		return romFile;
	}

	private static String getBaseName(File file) {
		String name = file.getName();
		// A leading dot is no extension: "game.sms" gives "game", ".hidden" stays whole and
		// "a.b.gb" gives "a.b".
		return name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	private static JScrollPane titled(JScrollPane pane, String title) {
		pane.setBorder(BorderFactory.createTitledBorder(title));
		return pane;
	}

	private JMenuBar createMenuBar() {
		JMenuBar menuBar = new JMenuBar();
		JMenu file = new JMenu("File");
		addItem(file, "Load Symbols...", null, () -> {
			File chosen = chooseFile(false);
			if (chosen != null) {
				// Loaded symbols add to those already there, and the analysis is redone so the
				// disassembly shows them.
				addSymbols(Symbols.loadSymbols(chosen));
				analyze();
				disassemblyStale = true;
				refresh();
			}
		});
		addItem(file, "Load Debug File...", null, () -> {
			File chosen = chooseFile(false);
			if (chosen != null)
				loadDebugFile(chosen);
		});
		addItem(file, "Save Disassembly...", null, () -> {
			File chosen = chooseFile(true);
			if (chosen != null)
				saveDisassembly(chosen);
		});
		addItem(file, "Close", null, this::dispose);
		menuBar.add(file);

		JMenu run = new JMenu("Run");
		addItem(run, "Resume", KeyStroke.getKeyStroke(KeyEvent.VK_F5, 0), systemDebugger::resume);
		addItem(run, "Suspend", KeyStroke.getKeyStroke(KeyEvent.VK_F5, InputEvent.SHIFT_DOWN_MASK), systemDebugger::suspend);
		addItem(run, "Step Into", KeyStroke.getKeyStroke(KeyEvent.VK_F7, 0), systemDebugger::stepInto);
		addItem(run, "Step Over", KeyStroke.getKeyStroke(KeyEvent.VK_F8, 0), systemDebugger::stepOver);
		addItem(run, "Step Out", KeyStroke.getKeyStroke(KeyEvent.VK_F8, InputEvent.SHIFT_DOWN_MASK), systemDebugger::stepReturn);
		addItem(run, "Step Back", KeyStroke.getKeyStroke(KeyEvent.VK_F7, InputEvent.SHIFT_DOWN_MASK), systemDebugger::stepBack);
		addItem(run, "Run to Cursor", KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0), () -> {
			Line line = code.getSelectedValue();
			int address = line != null ? getAddress(line) : -1;
			if (address >= 0)
				systemDebugger.runToAddress(address, true);
		});
		addItem(run, "Reset", null, systemDebugger::performReset);
		menuBar.add(run);

		JMenu breakpoints = new JMenu("Breakpoints");
		addItem(breakpoints, "Toggle Breakpoint", KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0), this::toggleBreakpoint);
		addItem(breakpoints, "Breakpoints...", null, () -> BreakpointWindow.open(this, this));
		menuBar.add(breakpoints);

		JMenu search = new JMenu("Search");
		addItem(search, "Find...", KeyStroke.getKeyStroke(KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK), () -> {
			if (findDialog == null)
				findDialog = new FindDialog(this);
			findDialog.setVisible(true);
			findDialog.find.requestFocus();
		});
		menuBar.add(search);
		return menuBar;
	}

	private static void addItem(JMenu menu, String text, KeyStroke accelerator, Runnable action) {
		JMenuItem item = new JMenuItem(text);
		item.setAccelerator(accelerator);
		item.addActionListener(e -> action.run());
		menu.add(item);
	}

	private File chooseFile(boolean save) {
		JFileChooser chooser = new JFileChooser(romFile.getParentFile());
		int result = save ? chooser.showSaveDialog(this) : chooser.showOpenDialog(this);
		return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
	}

	// symbols, sources and debug files ========================================

	private void loadSymbols() {
		for (String extension : SYMBOL_EXTENSIONS) {
			File file = new File(romFile.getParentFile(), getBaseName(romFile) + extension);
			// An assembler's symbol table (SDCC's module .sym) gives none: the next file is tried
			List<Symbols.Symbol> symbols = Symbols.loadSymbols(file);
			if (!symbols.isEmpty()) {
				addSymbols(symbols);
				break;
			}
		}
	}

	private void addSymbols(List<Symbols.Symbol> symbols) {
		List<Symbols.Symbol> list = new ArrayList<Symbols.Symbol>(symbolList);
		list.addAll(symbols);
		symbolList = list;
		symbolsByAddress = Symbols.getSymbolsByAddress(list, system);
		symbolsByName = Symbols.getSymbolsByName(symbolsByAddress);
		ramLabels.clear();
		// The maps are rebuilt from all symbols. For RAM and SRAM the first label at an offset
		// wins, and a negative bank counts as bank 0.
		sramLabels.clear();
		for (Symbols.Symbol symbol : list) {
			if (symbol.getLabel().isEmpty())
				continue;
			if (system.isRAMaddress(symbol.getAddress()))
				ramLabels.putIfAbsent(system.mapAddress(symbol.getAddress(), Math.max(symbol.getBank(), 0)), symbol.getLabel());
			else if (system.isSRAMaddress(symbol.getAddress()))
				sramLabels.putIfAbsent(system.mapAddress(symbol.getAddress(), Math.max(symbol.getBank(), 0)), symbol.getLabel());
		}
	}

	private void loadDebugFile(File file) {
		try {
			DebugFile debugFile = DebugFile.from(file, symbolList, INTERNAL_VARIABLES, VERSION, warning -> appendMessage(warning + "\n"));
			// The old interpreter is disposed only once the new file has loaded, so a file that
			// fails leaves it running.
			if (debugFileInterpreter != null)
				debugFileInterpreter.dispose();
			debugFileInterpreter = new DebugFileInterpreter(systemDebugger, debugFile);
		} catch (IOException | RuntimeException e) {
			appendMessage("Could not load " + file + ": " + e.getMessage() + "\n");
		}
	}

	/** The version debug files test with @ifemu */
	private static final String VERSION = "1.0";

	/**
	 * The ports by the labels the disassembly gave them.
	 */
	private Map<String, Integer> getPortAddresses() {
		Map<String, Integer> ports = new HashMap<String, Integer>();
		// Labels become keys, so of two ports with the same label only one is kept.
		for (util.map.Map.Entry<String> port : portLabels.entrySet())
			ports.put(port.getValue(), port.getKey());
		return ports;
	}

	public Map<String, List<Symbols.Symbol>> getSymbols() {
		return symbolsByName;
	}

	/**
	 * The label of the RAM location, given as its offset in RAM, or null.
	 */
	public String getRamLabel(int ramAddress) {
		return ramLabels.get(ramAddress);
	}

	/**
	 * The address of the label: a ROM offset for labels in ROM.
	 * @return the address, or a negative value when there is no such label
	 */
	public int getLabelAddress(String label) {
		List<Symbols.Symbol> symbols = symbolsByName.get(label);
		if (symbols == null || symbols.isEmpty())
			return -1;
		Symbols.Symbol symbol = symbols.get(0);
		// Labels in ROM give the ROM offset within their bank; others give their CPU address.
		if (system.isROMaddress(symbol.getAddress(), true))
			return system.mapAddress(symbol.getAddress(), Math.max(symbol.getBank(), 0), true);
		return symbol.getAddress();
	}

	/**
	 * The banked address of an address in a bank: the bank above the 16 bits of the address.
	 */
	public long mapAddress(int address, int bank) {
		// Address bits above 16 are dropped: address $8123 in bank 5 gives $58123.
		return (long) bank << 16 | address & 0xFFFF;
	}

	private SourceMap getSourceMap() {
		return Z80Disassembler.getSourceMap();
	}

	// expressions =============================================================

	/**
	 * An expression evaluated with the labels of the program and the variables of the system.
	 */
	public class Expression extends expressions.Expression {
		Expression(CharSequence text) throws ParseException {
			super(text, SystemDebugger.getTokenizer());
		}

		private Expression(ASTNode root) {
			super(root);
		}

		public int getValue() throws UnknownVariableException {
			return getValue(variables, null);
		}

		public String getValueString() {
			return getValueString(variables, null);
		}

		@Override
		public Expression wrapInRead() {
			return new Expression(new UnaryOperatorNode(UnaryOperator.READ_BYTE, root));
		}
	}

	public Expression parseExpression(String text) throws ParseException {
		return new Expression(text);
	}

	@Override
	public int evaluate(String expression) throws ParseException, UnknownVariableException {
		return parseExpression(expression).getValue();
	}

	@Override
	public boolean hasVariables(String expression) {
		try {
			for (String name : parseExpression(expression).getVariableNames()) {
				// Empty names do not count as variables.
				if (!name.isEmpty())
					return true;
			}
		} catch (ParseException e) {
			// an expression that does not parse has no variables
		}
		return false;
	}

	/**
	 * Writes the bytes to the memory the CPU sees at the address, as the assembler window assembled
	 * them; ROM is patched in the bank mapped there.
	 */
	public void setMemoryBytes(int address, int[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			// Each byte goes through the bank mapped at its address, and the address wraps: 3
			// bytes from $FFFF go to $FFFF, $0000 and $0001.
			int at = address + i & 0xFFFF;
			systemDebugger.setByte(at, systemDebugger.getBank(at), bytes[i]);
		}
		// the disassembly shows the ROM's instructions as the analysis found them
		analyze();
		disassemblyStale = true;
		refresh();
	}

	/**
	 * Tells whether the function at the ROM address saves the frame pointer as SDCC's Z80 code
	 * does: push ix / ld ix,#0 / add ix,sp.
	 * @throws IllegalArgumentException if the address is not in the ROM
	 */
	public boolean isSDCCsaveFramePointer(int address) {
		// All 8 bytes of the prologue must lie in the ROM.
		if (address < 0 || address + 8 > system.getROMsize())
			throw new IllegalArgumentException("Not a ROM address: " + Integer.toHexString(address));
		int[] prologue = { 0xDD, 0xE5, 0xDD, 0x21, 0x00, 0x00, 0xDD, 0x39 };
		int bankSize = system.getRomBankSize();
		for (int i = 0; i < prologue.length; i++) {
			int offset = address + i;
			// A byte that no slot shows reads as -1 and fails the match.
			if (readRom(offset, bankSize) != prologue[i])
				return false;
		}
		return true;
	}

	/**
	 * Reads a byte of the ROM by its offset.
	 */
	private int readRom(int offset, int bankSize) {
		// A ROM offset is found through the CPU: its bank is the offset over the bank size, and
		// its place in the bank is the rest. Each slot is tried until one maps that bank there.
		// With $4000-byte banks, offset $14005 is byte 5 of bank 5; the result is -1 when no slot
		// shows it.
		int bank = offset / bankSize;
		for (int slot = 0; slot < 0x10000; slot += bankSize) {
			int address = slot + offset % bankSize;
			if (system.isROMaddress(address, true) && system.mapAddress(address, bank, true) == offset)
				return system.getByte(address, bank);
		}
		return -1;
	}

	/**
	 * The banked address, as an expression, of a ROM offset: its bank and the address it has in
	 * the first slot the bank can be in.
	 */
	public static String toBankedAddress(DebuggableSystem system, int offset) {
		// This is the same search. The result reads "5:$4005" when slot $4000 is the first from
		// $0000 up to map bank 5 there, or null when none does.
		int bankSize = system.getRomBankSize();
		int bank = offset / bankSize;
		for (int slot = 0; slot < 0x10000; slot += bankSize) {
			int address = slot + offset % bankSize;
			if (system.isROMaddress(address, true) && system.mapAddress(address, bank, true) == offset)
				return String.format("%d:$%04X", bank, address);
		}
		return null;
	}

	// breakpoints =============================================================

	/**
	 * Adds a breakpoint on the line of the file, or of the disassembly when the file is null.
	 * @param logMessage a message to show when it is hit, with expressions in braces
	 * @return null, or what went wrong
	 */
	public String addBreakpoint(File file, int line, String condition, String logMessage, boolean suspend) {
		// Lines are counted from 0, while the message counts from 1.
		String address = getBreakpointAddress(file, line);
		if (address == null)
			return "No code at line " + (line + 1) + (file != null ? " of " + file.getName() : "");
		try {
			systemDebugger.addBreakpoint(new Breakpoint(address, null, this, true, suspend, condition, logMessage));
			return null;
		} catch (ParseException | UnknownVariableException | IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	public String addBreakpoint(File file, int line) {
		return addBreakpoint(file, line, null, null, true);
	}

	/**
	 * Adds a breakpoint on executing the range, or a watchpoint on reading or writing it, to the
	 * open debugger.
	 * @param end the end of the range, or null for the address alone
	 * @return null, or what went wrong
	 */
	public static String addBreakpoint(String address, String end, boolean read, boolean write) {
		try {
			// Either read or write makes a watchpoint; neither makes an execute breakpoint.
			debugger.systemDebugger.addBreakpoint(read || write ? new Watchpoint(address, end, debugger, true, true, read, write, null, null) : new Breakpoint(address, end, debugger));
			return null;
		} catch (ParseException | UnknownVariableException | IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	/**
	 * Adds a breakpoint on the function with the label.
	 * @return null, or what went wrong
	 */
	public String addFunctionBreakpoint(String name, String condition) {
		// Only a known label is taken as a function.
		if (!symbolsByName.containsKey(name))
			return "Unknown function: " + name;
		try {
			systemDebugger.addBreakpoint(new Breakpoint(name, null, this, true, true, condition, null));
			return null;
		} catch (ParseException | UnknownVariableException | IllegalArgumentException e) {
			return e.getMessage();
		}
	}

	private String getBreakpointAddress(File file, int line) {
		if (file != null) {
			SourceMap sourceMap = getSourceMap();
			int offset = sourceMap != null ? sourceMap.getAddressROM(file, line) : -1;
			// With no source map, or no code at the line, there is no address.
			return offset >= 0 ? toBankedAddress(system, offset) : null;
		}
		List<Line> lines = getDisassembly();
		// Label and text lines have no address, so the breakpoint goes on the first line with code
		// at or after the given one. A negative line starts at 0.
		for (int i = Math.max(line, 0); i < lines.size(); i++) {
			if (lines.get(i).address >= 0)
				return getAddressString(lines.get(i).address);
		}
		return null;
	}

	/**
	 * A CPU address as a breakpoint takes it: ROM addresses with their bank.
	 */
	private String getAddressString(int address) {
		// ROM addresses carry the bank mapped now, as in "1:$4000"; others are bare, as in
		// "$C000".
		if (system.isROMaddress(address))
			return String.format("%d:$%04X", system.getBank(address), address);
		return String.format("$%04X", address);
	}

	private void toggleBreakpoint() {
		Line line = code.getSelectedValue();
		int address = line != null ? getAddress(line) : -1;
		if (address < 0)
			return;
		Breakpoint breakpoint = getBreakpoint(address);
		if (breakpoint != null) {
			systemDebugger.removeBreakpoint(breakpoint, false);
		} else {
			try {
				systemDebugger.addBreakpoint(new Breakpoint(getAddressString(address), null, this));
			} catch (ParseException | UnknownVariableException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), getTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
	}

	/**
	 * The CPU address of a line, or -1.
	 */
	private int getAddress(Line line) {
		if (line.file == null)
			return line.address;
		SourceMap sourceMap = getSourceMap();
		int offset = sourceMap != null ? sourceMap.getAddressROM(line.file, line.number) : -1;
		if (offset < 0)
			return -1;
		String address = toBankedAddress(system, offset);
		try {
			// The banked address is evaluated and its low 16 bits kept: "5:$4005" gives $4005.
			return address != null ? evaluate(address) & 0xFFFF : -1;
		} catch (ParseException | UnknownVariableException e) {
			return -1;
		}
	}

	/**
	 * The breakpoint on executing the CPU address, or null.
	 */
	private Breakpoint getBreakpoint(int address) {
		for (Breakpoint breakpoint : systemDebugger.getBreakpoints()) {
			if (breakpoint instanceof Watchpoint || breakpoint instanceof InvalidBreakpoint)
				continue;
			// Only execute breakpoints count, and one whose range covers the address matches.
			if (systemDebugger.covers(breakpoint, address))
				return breakpoint;
		}
		return null;
	}

	/**
	 * The breakpoints are kept in the settings per program.
	 */
	private String getBreakpointsKey() {
		// Breakpoints are keyed by the file name alone, so programs of the same name in different
		// folders share their breakpoints.
		return "DebuggerBreakpoints." + romFile.getName();
	}

	private void loadBreakpoints() {
		String saved = Emulicious.getProperties().getProperty(getBreakpointsKey());
		if (saved == null)
			return;
		for (String line : saved.split("\n")) {
			// There is one breakpoint per line; a line that makes none is skipped.
			Breakpoint breakpoint = Breakpoint.create(Breakpoint.parseAttributes(line), this);
			if (breakpoint != null)
				systemDebugger.addBreakpoint(breakpoint);
		}
	}

	private void saveBreakpoints() {
		StringBuilder saved = new StringBuilder();
		for (Breakpoint breakpoint : systemDebugger.getBreakpoints()) {
			String line = breakpoint.toString();
			// Breakpoints that give an empty text are not kept, and with none left the key is
			// removed.
			if (!line.isEmpty())
				saved.append(saved.length() > 0 ? "\n" : "").append(line);
		}
		if (saved.length() > 0)
			Emulicious.getProperties().setProperty(getBreakpointsKey(), saved.toString());
		else
			Emulicious.getProperties().remove(getBreakpointsKey());
	}

	// exception breakpoints ===================================================

	/**
	 * The exceptions that are no errors of the system (error codes -n to -1), then those of the
	 * system's error codes in the order of the mapping.
	 */
	public String[] getAllExceptionBreakpointDescriptions() {
		String[] exceptions = BreakpointWindow.getExceptionDescriptions();
		int[] mapping = getErrorBreakpointMapping();
		String[] descriptions = new String[exceptions.length + mapping.length];
		System.arraycopy(exceptions, 0, descriptions, 0, exceptions.length);
		for (int i = 0; i < mapping.length; i++)
			descriptions[exceptions.length + i] = systemDebugger.getErrorDescription(systemDebugger.getErrorCodes()[mapping[i]]);
		return descriptions;
	}

	/**
	 * The indices in the system's error codes of the error breakpoints, in their order.
	 */
	public int[] getErrorBreakpointMapping() {
		int[] mapping = new int[systemDebugger.getErrorCodes().length];
		// The mapping is the identity, so error breakpoints follow the system's error codes in
		// their order.
		for (int i = 0; i < mapping.length; i++)
			mapping[i] = i;
		return mapping;
	}

	private int getErrorCode(int index) {
		int exceptions = BreakpointWindow.getExceptionDescriptions().length;
		// Indices below the number of non-system exceptions map to negative codes: with 3 of them,
		// indices 0, 1 and 2 give -3, -2 and -1. The rest index the system's error codes through
		// the mapping.
		if (index < exceptions)
			return index - exceptions;
		return systemDebugger.getErrorCodes()[getErrorBreakpointMapping()[index - exceptions]];
	}

	public boolean isExceptionBreakpointEnabled(int index) {
		return systemDebugger.isExceptionBreakpoint(getErrorCode(index));
	}

	/**
	 * Sets which exceptions suspend, in the order of their descriptions.
	 */
	public void setExceptionBreakpointsSuspend(boolean[] suspend) {
		StringBuilder disabled = new StringBuilder();
		// The codes of the unchecked ones are kept comma-separated, as in "-2,5".
		for (int i = 0; i < suspend.length; i++) {
			systemDebugger.setExceptionBreakpoint(getErrorCode(i), suspend[i]);
			if (!suspend[i])
				disabled.append(disabled.length() > 0 ? "," : "").append(getErrorCode(i));
		}
		Emulicious.getProperties().setProperty(getExceptionBreakpointsKey(), disabled.toString());
	}

	/**
	 * The exception breakpoints that are off are kept in the settings per system; all are on at
	 * first.
	 */
	private String getExceptionBreakpointsKey() {
		return "DebuggerDisabledExceptions." + system.getClass().getSimpleName();
	}

	private void loadExceptionBreakpoints() {
		// The list is wrapped in commas so only whole codes match: ",-2,5," holds ",5," but not
		// ",2," or ",-5,".
		String disabled = "," + Emulicious.getProperties().getProperty(getExceptionBreakpointsKey(), "") + ",";
		for (int i = 0; i < getAllExceptionBreakpointDescriptions().length; i++)
			systemDebugger.setExceptionBreakpoint(getErrorCode(i), !disabled.contains("," + getErrorCode(i) + ","));
	}

	// the code ================================================================

	/**
	 * A line shown: of the disassembly (file null) with the CPU address of its code or -1, or of a
	 * source file with its number.
	 */
	private static class Line {
		final File file;
		final int number;
		final int address;
		final String text;

		Line(File file, int number, int address, String text) {
			this.file = file;
			this.number = number;
			this.address = address;
			this.text = text;
		}

		@Override
		public String toString() {
			return text;
		}
	}

	/**
	 * The disassembly of the memory the CPU sees, made anew after the state changed.
	 */
	private synchronized List<Line> getDisassembly() {
		// The check and the rebuild share the lock, so concurrent callers build the disassembly
		// once.
		if (disassemblyStale) {
			disassembly = disassemble();
			disassemblyStale = false;
		}
		return disassembly;
	}

	/**
	 * The text of the disassembly, one line each, as the lines of its breakpoints count.
	 */
	public String linesToString() {
		StringBuilder text = new StringBuilder();
		for (Line line : getDisassembly())
			text.append(line.text).append('\n');
		return text.toString();
	}

	/**
	 * The source file of the instruction at the program counter, or null when it is shown in the
	 * disassembly.
	 */
	public File getCurrentFile() {
		return getFile(systemDebugger.getAddress());
	}

	/**
	 * The line of the instruction at the program counter, counted from 0, in its source file or in
	 * the disassembly.
	 */
	public int getCurrentLineNumber() {
		return getLineNumber(systemDebugger.getAddress());
	}

	private File getFile(int address) {
		SourceMap sourceMap = getSourceMap();
		if (sourceMap == null || !system.isROMaddress(address))
			return null;
		return sourceMap.getFileROM(system.mapAddress(address));
	}

	private int getLineNumber(int address) {
		// In a mapped source file the line comes from the source map. Otherwise it is the index of
		// the address in the disassembly, or -1.
		if (getFile(address) != null)
			return getSourceMap().getLineNumberROM(system.mapAddress(address));
		List<Line> lines = getDisassembly();
		for (int i = 0; i < lines.size(); i++) {
			if (lines.get(i).address == address)
				return i;
		}
		return -1;
	}

	private synchronized List<Line> getSourceLines(File file) {
		// Files are read once and kept while the debugger is open, so later edits on disk are not
		// shown.
		List<Line> lines = sourceFiles.get(file);
		if (lines == null) {
			lines = new ArrayList<Line>();
			try {
				int number = 0;
				// ISO-8859-1 maps every byte to a character, so a file that is not valid UTF-8
				// still reads.
				for (String text : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1))
					lines.add(new Line(file, number++, -1, text));
			} catch (IOException e) {
				// A file that cannot be read is kept as one line with the error and is not read
				// again.
				lines.add(new Line(file, 0, -1, "Could not read " + file + ": " + e.getMessage()));
			}
			sourceFiles.put(file, lines);
		}
		return lines;
	}

	/**
	 * Shows the code at the program counter, the variables and the call stack as they are now.
	 */
	private void refresh() {
		boolean suspended = systemDebugger.isSuspended();
		// While the program runs, no line is current and the code shown stays as it was.
		current = -1;
		if (suspended) {
			// Every stop disassembles anew, since memory may have changed while running.
			disassemblyStale = true;
			int pc = systemDebugger.getAddress();
			shownFile = getFile(pc);
			lines = shownFile != null ? getSourceLines(shownFile) : getDisassembly();
			// The model keeps the list it was given, so a later change of lines does not change it
			// under the list.
			code.setModel(new AbstractListModel<Line>() {
				private final List<Line> shown = lines;

				@Override
				public int getSize() {
					return shown.size();
				}

				@Override
				public Line getElementAt(int index) {
					return shown.get(index);
				}
			});
			current = getLineNumber(pc);
			if (current >= 0) {
				code.setSelectedIndex(current);
				code.ensureIndexIsVisible(current);
			}
			variablesTree.setVariables(systemDebugger.getSystemVariables());
		}
		synchronized (frames) {
			// The call stack list reads a copy taken under the lock, since the running CPU changes
			// the frames.
			shownFrames = new ArrayList<TrackedFrame>(frames);
		}
		callStack.update();
		String message = systemDebugger.getBreakpointMessage();
		status.setText(suspended ? "Suspended at " + system.cpuAddressToString(systemDebugger.getAddress()).trim() + (message != null ? ": " + message : "") : "Running");
		code.repaint();
	}

	/**
	 * Marks the line at the program counter and the lines with breakpoints.
	 */
	private class LineRenderer extends DefaultListCellRenderer {
		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			Line line = (Line) value;
			// Each painted line looks up its address and breakpoint; for a source line that means
			// evaluating its banked address.
			int address = getAddress(line);
			boolean breakpoint = address >= 0 && getBreakpoint(address) != null;
			super.getListCellRendererComponent(list, (breakpoint ? "* " : "  ") + line.text, index, isSelected, cellHasFocus);
			// The current line is marked only when it is not selected, so the selection keeps its
			// color.
			if (systemDebugger.isSuspended() && index == current && !isSelected)
				setBackground(new Color(0xC0FFC0));
			return this;
		}
	}

	/**
	 * Searches the lines shown from the one after the selected one.
	 * @return what the search found
	 */
	public String find(String text, boolean caseSensitive, boolean wrap, boolean wholeWord, boolean regex) {
		Pattern pattern;
		try {
			// The text is matched literally unless it is a regular expression; whole words put \b
			// around it.
			String expression = regex ? text : Pattern.quote(text);
			if (wholeWord)
				expression = "\\b" + expression + "\\b";
			pattern = Pattern.compile(expression, caseSensitive ? 0 : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
		} catch (PatternSyntaxException e) {
			return e.getDescription();
		}
		List<Line> shown = lines;
		int start = code.getSelectedIndex() + 1;
		for (int i = 0; i < shown.size(); i++) {
			int index = start + i;
			if (index >= shown.size()) {
				if (!wrap)
					break;
				index -= shown.size();
			}
			Matcher matcher = pattern.matcher(shown.get(index).text);
			if (matcher.find()) {
				code.setSelectedIndex(index);
				code.ensureIndexIsVisible(index);
				// An empty result means the text was found without wrapping.
				return index < start ? "Wrapped search" : "";
			}
		}
		return "Not found";
	}

	/**
	 * The dialog of the search in the lines shown.
	 */
	static class FindDialog extends JDialog {
		final HistoryBox find = new HistoryBox("DebuggerFind", 16);

		FindDialog(Window owner) {
			super(owner, "Find");
			JCheckBox caseSensitive = new JCheckBox("Case sensitive");
			JCheckBox wrapSearch = new JCheckBox("Wrap search", true);
			JCheckBox wholeWord = new JCheckBox("Whole word");
			JCheckBox regularExpression = new JCheckBox("Regular expression");
			JLabel result = new JLabel(" ");
			find.loadHistory(Emulicious.getProperties());

			JPanel text = new JPanel(new BorderLayout(8, 8));
			text.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
			text.add(new JLabel("Find:"), BorderLayout.WEST);
			text.add(find, BorderLayout.CENTER);
			add(text, BorderLayout.NORTH);
			JPanel options = new JPanel(new GridLayout(2, 2));
			options.setBorder(BorderFactory.createTitledBorder("Options"));
			options.add(caseSensitive);
			options.add(wrapSearch);
			options.add(wholeWord);
			options.add(regularExpression);
			add(options, BorderLayout.CENTER);
			JPanel buttons = new JPanel();
			JButton findButton = new JButton(new FindAction(this, "Find", result, find, caseSensitive, wrapSearch, wholeWord, regularExpression));
			buttons.add(findButton);
			buttons.add(new JButton(new AbstractAction("Close") {
				@Override
				public void actionPerformed(java.awt.event.ActionEvent e) {
					setVisible(false);
				}
			}));
			buttons.add(result);
			add(buttons, BorderLayout.SOUTH);
			getRootPane().setDefaultButton(findButton);
			// Closing hides the dialog so it keeps its options; its history is saved when the
			// debugger disposes it.
			setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
			pack();
			setLocationRelativeTo(owner);
		}

		@Override
		public void dispose() {
			find.saveHistory(Emulicious.getProperties());
			super.dispose();
		}
	}

	/**
	 * Disassembles the whole ROM with the program's symbols, which gives the labels and tells code
	 * from data for the disassembly shown; a source file beside the program is read for the source
	 * lines of its addresses.
	 */
	private void analyze() {
		rom = readRom();
		AssemblerDialect dialect;
		if (system instanceof GameBoy) {
			LR35902Disassembler.createInstance();
			dialect = RgbdsDialect.getInstance();
		} else {
			// The disassembler is made for the system's CPU, with isMSX2 passed on for an MSX.
			Z80Disassembler.createInstance(system instanceof MSX && ((MSX) system).isMSX2());
			dialect = WlaSmsDialect.getInstance();
		}
		sourceLines = Z80Disassembler.analyze(rom, null, null, false, symbolsByAddress, portLabels, dialect, null, 0, 4, false, "_LABEL_%X_", "_DATA_%X_", "_RAM_%X_", "_SRAM_%X_", "Port_%02X", false,
				false, false, false);
		directives = new int[rom.length];
		// Integer.MAX_VALUE marks an offset that begins no line.
		Arrays.fill(directives, Integer.MAX_VALUE);
		for (int i = 0; i < sourceLines.size(); i++) {
			int address = sourceLines.get(i).getAddress();
			// Only the first line of an offset is kept, so the labels before its instruction are
			// found by walking back from it.
			if (address >= 0 && address < directives.length && directives[address] == Integer.MAX_VALUE)
				directives[address] = i;
		}
		File source = findSourceFile(romFile, false);
		// A source is read only when one other than the program file was found and loading sources
		// is on, by setting or by force.
		if (!source.equals(romFile) && (forceLoadSources || Boolean.parseBoolean(Emulicious.getProperties().getProperty("DebuggerLoadSources", "true")))) {
			try {
				Z80Disassembler.readLines(source, rom, symbolsByName, symbolsByAddress, null, new assembler.parsers.ExpressionEvaluator() {
					@Override
					public int evaluate(CharSequence text) throws UnknownIdentifierException {
						// Errors of the debugger's expressions become the assembler's: unknown
						// names as UnknownIdentifierException, the rest as EvaluateException.
						try {
							return parseExpression(text.toString()).getValue();
						} catch (UnknownVariableException e) {
							throw new UnknownIdentifierException(e.getMessage());
						} catch (ParseException e) {
							throw new EvaluateException(e.getMessage());
						}
					}
				});
			} catch (IOException | RuntimeException e) {
				// A source that cannot be read leaves the disassembly without its lines, and the
				// messages say why.
				appendMessage("Could not read " + source + ": " + e.getMessage() + "\n");
			}
		}
		// A program built with SDCC has its C lines in the .cdb named like its .map
		File mapFile = new File(romFile.getParentFile(), getBaseName(romFile) + ".map");
		if (mapFile.exists())
			Z80Disassembler.loadCDBfileIfAvailable(mapFile, romFile, symbolsByName, rom);
	}

	/**
	 * The ROM as the system has it, bank by bank.
	 */
	private int[] readRom() {
		int bankSize = system.getRomBankSize();
		int[] rom = new int[system.getROMsize()];
		for (int offset = 0; offset < rom.length; offset++)
			rom[offset] = readRom(offset, bankSize);
		return rom;
	}

	/**
	 * Writes the disassembly of the ROM, as it is now, as a source file that assembles to it.
	 */
	void saveDisassembly(File file) {
		// The ROM is analyzed again first, so patches made since the last analysis are written.
		analyze();
		disassemblyStale = true;
		String path = file.getPath();
		// ".asm" is added unless the name ends with it in any case, so "out.ASM" is kept.
		if (!path.toLowerCase().endsWith(".asm"))
			path += ".asm";
		Z80Disassembler.writeToFile(rom, sourceLines, path, symbolsByAddress);
		appendMessage("Disassembly written to " + path + "\n");
	}

	/**
	 * The memory the CPU sees as lines of code and data: each with its address and the labels
	 * before it.
	 */
	private List<Line> disassemble() {
		List<Line> lines = new ArrayList<Line>();
		if (sourceLines == null)
			return lines;
		// The lines are read back in as many blocks as the CpuLines were made with.
		int blocks = 64;
		Z80Disassembler.CpuLines cpuLines = Z80Disassembler.generateCpuLines(system, new Z80Disassembler.CpuLines(blocks), new Z80Disassembler.CpuLines(blocks), new int[system.getMemoryLength()], -1L,
				sourceLines, directives, symbolsByAddress, Symbols.getRomSymbolKeys(symbolsByAddress), Symbols.getRamSymbolKeys(symbolsByAddress), portLabels);
		StringBuilder text = new StringBuilder();
		for (int block = 0; block < blocks; block++) {
			for (Z80Disassembler.SourceLine line : cpuLines.getLines(block)) {
				int address = line.getAddress();
				if (address >= 0) {
					// A label takes its own line, with no address, so it takes no breakpoint.
					for (String label : getLabels(address))
						lines.add(new Line(null, lines.size(), -1, label + ":"));
					text.setLength(0);
					text.append(system.cpuAddressToString(address).trim());
					// The address column is padded to 12 characters, the width the prototype cell
					// allows for it.
					while (text.length() < 12)
						text.append(' ');
					lines.add(new Line(null, lines.size(), address, text.append(line.toString().replace("\t", "  ")).toString()));
				} else if (!line.toString().isEmpty()) {
					lines.add(new Line(null, lines.size(), -1, line.toString().replace("\t", "  ")));
				}
			}
		}
		return lines;
	}

	/**
	 * The labels at the CPU address: the program's symbols, or those the disassembly made.
	 */
	private List<String> getLabels(int address) {
		List<String> labels = new ArrayList<String>();
		// ROM symbols are keyed by their mapped offset, and others by CPU address.
		List<Symbols.Symbol> symbols = system.isROMaddress(address) ? symbolsByAddress.get(system.mapAddress(address)) : symbolsByAddress.get(address);
		if (symbols != null) {
			for (Symbols.Symbol symbol : symbols) {
				if (!symbol.getLabel().isEmpty())
					labels.add(symbol.getLabel());
			}
		}
		if (labels.isEmpty() && system.isROMaddress(address)) {
			int offset = system.mapAddress(address);
			int index = offset >= 0 && offset < directives.length ? directives[offset] : Integer.MAX_VALUE;
			// This walks back from the instruction's first line through the lines without an
			// address, gathering those that end with ':' and are not comments; add(0) keeps their
			// order. An offset without a line has index MAX_VALUE and gets none.
			for (int i = index - 1; index < sourceLines.size() && i >= 0 && sourceLines.get(i).getAddress() < 0; i--) {
				String text = sourceLines.get(i).toString();
				if (text.endsWith(":") && !text.startsWith(";"))
					labels.add(0, text.substring(0, text.length() - 1));
			}
		}
		return labels;
	}

	// call stack ==============================================================

	/**
	 * A frame of the call stack as it was when the debugger was asked for it.
	 */
	public static class StackFrame {
		private final String name;
		private final File file;
		private final int lineNumber;
		private final int begin;
		private final int address;
		private final int[] addresses;
		private final int[] values;
		private final int[] sources;

		StackFrame(String name, File file, int lineNumber, int begin, int address, int[] addresses, int[] values, int[] sources) {
			this.name = name;
			this.file = file;
			this.lineNumber = lineNumber;
			this.begin = begin;
			this.address = address;
			this.addresses = addresses;
			this.values = values;
			this.sources = sources;
		}

		/**
		 * The label of the function, or "Unknown".
		 */
		public String getName() {
			return name;
		}

		/**
		 * The source file of the frame's position, or null for the disassembly.
		 */
		public File getFile() {
			return file;
		}

		/**
		 * The line of the frame's position: the program counter in the innermost frame, the call
		 * in the others.
		 */
		public int getLineNumber() {
			return lineNumber;
		}

		/**
		 * The stack address of the return address of the frame.
		 */
		public int getBegin() {
			return begin;
		}

		/**
		 * The address of the function.
		 */
		public int getAddress() {
			return address;
		}

		/**
		 * The number of words the frame has on the stack.
		 */
		public int size() {
			return addresses.length;
		}

		public int getAddress(int index) {
			return addresses[index];
		}

		public int getValue(int index) {
			return values[index];
		}

		/**
		 * The register the word was pushed from, or -1.
		 */
		public int getSource(int index) {
			return sources[index];
		}
	}

	/**
	 * A call or interrupt taken: the function's address, the stack address of its return address
	 * and the address it was called from.
	 */
	private static class TrackedFrame {
		final int address;
		final int begin;
		final int caller;

		TrackedFrame(int address, int begin, int caller) {
			this.address = address;
			this.begin = begin;
			this.caller = caller;
		}
	}

	/**
	 * The frames of the calls the program is in, the outermost first.
	 */
	public Deque<StackFrame> getCurrentStackFrames() {
		Deque<StackFrame> stack = new ArrayDeque<StackFrame>();
		synchronized (frames) {
			int low = system.getSP();
			int position = systemDebugger.getAddress();
			Iterator<TrackedFrame> innermostFirst = frames.descendingIterator();
			while (innermostFirst.hasNext()) {
				TrackedFrame frame = innermostFirst.next();
				// These are the words from the stack pointer up to the frame's return address,
				// both included. SP $DFF0 and begin $DFF4 give 3 words, at $DFF0, $DFF2 and $DFF4;
				// a begin below SP gives none.
				int count = Math.max(0, (frame.begin - low) / 2 + 1);
				int[] addresses = new int[count], values = new int[count], sources = new int[count];
				for (int i = 0; i < count; i++) {
					addresses[i] = low + 2 * i & 0xFFFF;
					// Words are read low byte first, and the second byte's address wraps at $FFFF.
					values[i] = system.peekByte(addresses[i]) | system.peekByte(addresses[i] + 1 & 0xFFFF) << 8;
					Integer source = stackSources.get(addresses[i]);
					sources[i] = source != null ? source : -1;
				}
				// A call in the middle of a source line (of C, whose lines are mapped where they
				// begin) is on the line mapped last before it in its function
				int line = position;
				while (line > frame.address && getFile(line) == null)
					line--;
				// When no mapped line lies between the function's start and the position, the
				// position itself is used.
				if (getFile(line) == null)
					line = position;
				// Frames are visited innermost first, so addFirst leaves the outermost at the
				// front.
				stack.addFirst(new StackFrame(getLabel(frame.address), getFile(line), getLineNumber(line), frame.begin, frame.address, addresses, values, sources));
				// The next frame out starts above this one's two-byte return address. It is
				// positioned at the call that made this one.
				low = frame.begin + 2;
				position = frame.caller;
			}
		}
		return stack;
	}

	private String getLabel(int address) {
		if (system.isROMaddress(address)) {
			Symbols.Symbol symbol = Symbols.findSymbol(system.mapAddress(address), symbolsByAddress);
			if (symbol != null)
				return symbol.getLabel();
			// without a symbol, the label the source gives the address: on its line or on those before it
			File file = getFile(address);
			int number = file != null ? getLineNumber(address) : -1;
			// Starting at the function's own line, this walks back over lines with no ROM address
			// and stops at the next mapped one, so a label on a line of its own above the code is
			// still found.
			for (int i = number; i >= 0 && (i == number || getSourceMap().getAddressROM(file, i) < 0); i--) {
				Matcher label = SOURCE_LABEL.matcher(getSourceLines(file).get(i).text);
				if (label.lookingAt())
					return label.group(1);
			}
		} else {
			List<Symbols.Symbol> symbols = symbolsByAddress.get(address);
			if (symbols != null && !symbols.isEmpty())
				return symbols.get(0).getLabel();
		}
		return "Unknown";
	}

	@Override
	public int getElementCount() {
		return shownFrames.size();
	}

	private TrackedFrame getFrame(int index) {
		// Index 0 is the innermost frame, which is the last of the snapshot.
		return shownFrames.get(shownFrames.size() - 1 - index);
	}

	@Override
	public String getName(int index) {
		return getLabel(getFrame(index).address);
	}

	@Override
	public int getAddress(int index) {
		return getFrame(index).address;
	}

	@Override
	public int getStackFrameStart(int index) {
		return getFrame(index).begin;
	}

	/**
	 * The register a push is executing from: the pushed pair, or PC for calls, restarts and
	 * interrupts.
	 */
	private int getPushSource() {
		int opcode = system.peekByte(system.getPrevPC());
		// Opcodes equal under mask $CF differ only in bits 4 and 5, which give 0 to 3. The $DD and
		// $FD prefixes before $E5 give 4 and 5; any other opcode is taken as pushing the program
		// counter.
		if ((opcode & 0xCF) == 0xC5)
			return opcode >> 4 & 3;
		if ((opcode == 0xDD || opcode == 0xFD) && system.peekByte(system.getPrevPC() + 1 & 0xFFFF) == 0xE5)
			return opcode == 0xDD ? 4 : 5;
		return system.indexOfPC();
	}

	/**
	 * What the memory editor shows of the debugger: the labels of the symbols and the code found.
	 */
	private class DebugInfo implements SystemMemoryEditorModel.DebugInfo {
		@Override
		public List<String> getLabels(int romAddress) {
			List<Symbols.Symbol> symbols = symbolsByAddress.get(romAddress);
			if (symbols == null)
				return null;
			List<String> labels = new ArrayList<String>();
			for (Symbols.Symbol symbol : symbols) {
				// Only symbols at ROM addresses give labels here.
				if (system.isROMaddress(symbol.getAddress(), true) && !symbol.getLabel().isEmpty())
					labels.add(symbol.getLabel());
			}
			return labels.isEmpty() ? null : labels;
		}

		@Override
		public List<String> getRAMlabels(int ramAddress) {
			String label = ramLabels.get(ramAddress);
			return label != null ? List.of(label) : null;
		}

		@Override
		public List<String> getSRAMlabels(int sramAddress) {
			String label = sramLabels.get(sramAddress);
			return label != null ? List.of(label) : null;
		}

		@Override
		public boolean isCode(int romAddress) {
			return Z80Disassembler.isCode(romAddress);
		}

		@Override
		public boolean isRAMcode(int ramAddress) {
			// The set is guarded because the running CPU sets bits while the editor reads them.
			synchronized (ramCode) {
				return ramCode.get(ramAddress);
			}
		}
	}

	// listeners ===============================================================

	private void appendMessage(String message) {
		// Messages may come from any thread, but the text area changes only on the event dispatch
		// thread.
		SwingUtilities.invokeLater(() -> {
			messages.append(message);
			// Moving the caret to the end scrolls to the new message.
			messages.setCaretPosition(messages.getDocument().getLength());
		});
	}

	private class SystemListener implements SystemDebugger.SystemListener {
		@Override
		public void reset() {
			synchronized (frames) {
				// After a reset there are no calls or pushed words left to track.
				frames.clear();
				stackSources.clear();
			}
			if (debugFileInterpreter != null)
				debugFileInterpreter.reset();
		}

		@Override
		public void changeOccurred() {
			// The disassembly is marked stale at once, while the refresh waits for the event
			// dispatch thread. A stop brings the window to the front unless that is turned off or
			// debugging goes through DAP.
			disassemblyStale = true;
			SwingUtilities.invokeLater(() -> {
				refresh();
				if (systemDebugger.isSuspended() && !disableBringToTopUponSuspend && !dapDebugging)
					toFront();
			});
		}

		@Override
		public void executingInstruction() {
			int pc = system.getPC();
			if (system.isRAMaddress(pc)) {
				synchronized (ramCode) {
					// The RAM offset of the program counter is kept so the memory editor can mark
					// RAM that ran as code.
					ramCode.set(system.mapAddress(pc));
				}
			}
		}

		@Override
		public void instructionExecuted() {
			// A frame ends when its return address is taken off the stack
			int sp = system.getSP();
			synchronized (frames) {
				// Frames whose return address lies below the stack pointer have been left. After a
				// return from a frame begun at $DFF4, SP is $DFF6 and the frame goes; a stack
				// pointer moved above several frames drops them all at once.
				while (!frames.isEmpty() && frames.getLast().begin < sp)
					frames.removeLast();
			}
		}

		@Override
		public void memoryChanged(int address) {
			disassemblyStale = true;
		}

		@Override
		public void callExecuted(int source, int target) {
			synchronized (frames) {
				// The stack pointer after the call, where the return address was pushed, marks the
				// frame's beginning.
				frames.addLast(new TrackedFrame(target, system.getSP(), source));
			}
		}

		@Override
		public void stackReadOccurred(int address) {}

		@Override
		public void stackWriteOccurred(int address, int value) {
			synchronized (frames) {
				// This map is kept under the frames lock, as getCurrentStackFrames reads both
				// together and reset clears both.
				stackSources.put(address, getPushSource());
			}
		}

		@Override
		public void interruptTaken(int vector, int returnAddress) {
			synchronized (frames) {
				// An interrupt is tracked like a call from the return address to its vector.
				frames.addLast(new TrackedFrame(vector, system.getSP(), returnAddress));
			}
		}

		@Override
		public void interruptExited(int returnAddress) {}

		@Override
		public void frameFinished() {}
	}

	private class BreakpointListener implements SystemDebugger.BreakpointListener {
		@Override
		public void breakpointHit(Breakpoint breakpoint, int memory, int address, String message) {
			appendMessage(system.cpuAddressToString(address).trim() + ": " + message + "\n");
		}

		@Override
		public void breakpointHitCleared() {}

		@Override
		public void breakpointsCleared() {
			SwingUtilities.invokeLater(code::repaint);
		}

		@Override
		public void breakpointAdded(Breakpoint breakpoint) {
			SwingUtilities.invokeLater(code::repaint);
		}

		@Override
		public void breakpointChanged(Breakpoint breakpoint) {
			SwingUtilities.invokeLater(code::repaint);
		}

		@Override
		public void breakpointRemoved(Breakpoint breakpoint, int memory, boolean automatic) {
			SwingUtilities.invokeLater(code::repaint);
		}
	}

	private class MessageReceiver implements SystemDebugger.MessageReceiver {
		@Override
		public void messageReceived(String message) {
			appendMessage(message);
		}

		@Override
		public void alert(String message) {
			appendMessage("ALERT: " + message + "\n");
			// Under DAP, the alert goes only to the messages.
			if (!dapDebugging)
				SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(Debugger.this, message, getTitle(), JOptionPane.WARNING_MESSAGE));
		}
	}
}
