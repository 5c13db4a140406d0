/*
 * Runs the actions of a debug file against a live debugger. The constructor turns each action's
 * address ranges into DebugFileWatchpoint breakpoints registered with the SystemDebugger, and when
 * one fires, its Breakpoint.Action walks the action's command list in order. Expressions are
 * evaluated through Variables providers. These resolve debug-file symbols, underscore variables
 * held in variableValues and computed names such as next, and otherwise defer to the debugger's
 * own variables. isEnabled consults two shared sets: disabledActions, rebuilt by reset and edited
 * by commands, and performedActions, emptied after every executed instruction. evaluateString
 * expands brace escapes in alert and message text.
 */
package platform.debugger;

import melvovo.ActionGroup;
import melvovo.Address;
import melvovo.AddressRange;
import melvovo.BankLValue;
import melvovo.DebugFile;
import melvovo.LValue;
import melvovo.MemoryAccess;
import melvovo.VariableLValue;
import melvovo.commands.AlertCommand;
import melvovo.commands.Command;
import melvovo.commands.DisableCommand;
import melvovo.commands.EnableCommand;
import melvovo.commands.IfCommand;
import melvovo.commands.JumpCommand;
import melvovo.commands.MessageCommand;
import melvovo.commands.SetCommand;
import melvovo.commands.SkipCommand;
import melvovo.commands.ToggleCommand;

import disassembler.Symbols;

import expressions.Expression;
import expressions.ParseException;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import variables.AbstractVariable;
import variables.Variable;

/**
 * Implements the runtime of a debug file.
 *
 */
public class DebugFileInterpreter {
	/**
	 * Masks a long to its low 32 bits so formatted values read as unsigned; for example -1 prints
	 * as 4294967295 in decimal or FFFFFFFF in hex.
	 */
	private static final long MAX_UINT = 0xFFFFFFFFL;
	
	private final SystemDebugger systemDebugger;
	private final DebugFile debugFile;
	/**
	 * Actions muted by a d flag at reset or by DISABLE and TOGGLE commands; isEnabled is false for
	 * any action in this set.
	 */
	private Set<melvovo.Action> disabledActions = new HashSet<>();
	/**
	 * Actions without the m flag that already fired during the current instruction; the
	 * constructor's listener empties it after each executed instruction, so such an action fires
	 * at most once per instruction.
	 */
	private Set<melvovo.Action> performedActions = new HashSet<>();
	
	/**
	 * Breakpoints registered by addWatchpoints, kept so that dispose can remove them from the
	 * debugger again.
	 */
	private List<Breakpoint> breakpoints = new ArrayList<>();
	/**
	 * Current values of the debug file's underscore variables, keyed by name; reset fills it, and
	 * SET commands and the wrappers from getVariables write into it.
	 */
	private Map<String, Value> variableValues = new HashMap<>();
	
	/** Variable provider for op conditions. */
	private final Variables variables = new Variables() {
		@Override
		public long getValue(String name, boolean signed)
				throws UnknownVariableException {
			// When op reports 0 but the instruction at the previous PC is a CB-prefixed operation
			// whose low three bits are 6 and whose top two bits are not 01, or opcode 0x34 or
			// 0x35, op is reported as 3. Such read-modify-write accesses then fail op=1 and op=2
			// tests but pass op!=2.
			if ("op".equals(name) || "@op".equals(name)) {
				long value = super.getValue(name, signed);
				if (value == 0) {
					int cp = systemDebugger.getPrevPC();
					int im = systemDebugger.peekByte(cp);
					//Implied sets
					if (im == 0xCB) {
						im = systemDebugger.peekByte(cp+1);
						if ((im&7) == 6 && (im&0xC0) != 0x40) {
							value = 3;
						}
					}
					else if (im == 0x34 || im == 0x35) {
						value = 3;
					}
				}
				return value;
			}
			else {
				return super.getValue(name, signed);
			}
		}
	};
	
	/** Variable provider for read/write conditions. */
	private final Variables variablesRW = new Variables() {
		@Override
		public long getValue(String name, boolean signed)
				throws UnknownVariableException {
			// Same implied-op rule as the provider for op conditions, so op tests behave the same
			// under both providers.
			if ("op".equals(name) || "@op".equals(name)) {
				long value = super.getValue(name, signed);
				if (value == 0) {
					int cp = systemDebugger.getPrevPC();
					int im = systemDebugger.peekByte(cp);
					//Implied sets
					if (im == 0xCB) {
						im = systemDebugger.peekByte(cp+1);
						if ((im&7) == 6 && (im&0xC0) != 0x40) {
							value = 3;
						}
					}
					else if (im == 0x34 || im == 0x35) {
						value = 3;
					}
				}
				return value;
			}
			else if ("value".equals(name) || "@value".equals(name)) {
				if (super.getValue("op", signed) == 0) {
					//Implied reads
					int cp = systemDebugger.getPrevPC();
					int im = systemDebugger.peekByte(cp);
					if (im == 0xCB) {
						im = systemDebugger.peekByte(cp+1);
						if ((im&7) == 6) {
							// n comes from bits 3 to 5 of the second byte; for example 0x86 gives
							// n=0 with top bits 10, so bit 0 of the value is cleared.
							int n = (im&0x38)>>3;
							if ((im&0xC0) == 0x00) {
								//Rotates, shifts, and SWAP
								long value = super.getValue(name, signed);
								if (n == 0) { //RLC
									return ((value&0x7f)<<1)|((value&0x80)>>7);
								}
								else if (n == 1) { //RRC
									return ((value&1)<<7)|((value&0xFE)>>1);
								}
								else if (n == 2) { //RL
									// RL and RR rotate through the carry, read as the cf variable,
									// so their result depends on cf as well as on the stored byte.
									return ((value&0x7f)<<1)|super.getValue("cf", signed);
								}
								else if (n == 3) { //RR
									return (super.getValue("cf", signed)<<7)|((value&0xff)>>1);
								}
								else if (n == 4) { //SLA
									return ((value&0x7f)<<1);
								}
								else if (n == 5) { //SRA
									return (value&0x80)|((value&0xFE)>>1);
								}
								else if (n == 6) { //SWAP
									return ((value&0x0F)<<4)|((value&0xF0)>>4);
								}
								else if (n == 7) { //SRL
									return ((value&0xFE)>>1);
								}
							}
							else if ((im&0xC0) == 0x80) {
								//Bit res
								return super.getValue(name, signed)&~(1<<n);
							}
							else if ((im&0xC0) == 0xC0) {
								//Bit set
								return super.getValue(name, signed)|(1<<n);
							}
						}
					}
					else if (im == 0x34) { //INC (HL)
						return (super.getValue(name, signed)+1)&0xff;
					}
					else if (im == 0x35) { //DEC (HL)
						return (super.getValue(name, signed)-1)&0xff;
					}
				}
				// Other second bytes, such as those with top bits 01, and all other opcodes yield
				// the value unchanged.
				return super.getValue(name, signed);
			}
			else {
				return super.getValue(name, signed);
			}
		}
	};
	
	/** Variable provider for actions that trigger multiple times. */
	private final Variables variablesM = new Variables();
	
	/**
	 * Provider for xx watchpoints: target is redirected to the debugger's destination variable,
	 * bypassing the base class's symbol lookup and its target-to-source mapping, so range
	 * conditions test where an executed instruction goes.
	 */
	private final Variables variablesXX = new Variables() {
		@Override
		public long getValue(String name, boolean signed)
				throws UnknownVariableException {
			if ("target".equals(name) || "@target".equals(name)) {
				return systemDebugger.getVariables().getValue("destination", signed);
			}
			else {
				return super.getValue(name, signed);
			}
		}
	};

	/**
	 * Evaluates all of the expressions and macro substitutions in the given
	 * string.
	 *  
	 * @param input String to evaluate.
	 * @param radix default formatting radix for turning evaluated values into
	 * strings.
	 * @param signed indicates that the values should be evaluated as signed.
	 * @param locals local symbols available for evaluation.
	 * @return evaluated string.
	 */
	String evaluateString(String input, int radix, boolean signed,
			Map<String, Symbols.Symbol> locals) {
		// Locals are installed first so that symbols inside the escapes resolve against the
		// caller's action.
		debugFile.setLocals(locals);
		// The builder is created lazily; input containing no { is returned as the very same
		// string.
		StringBuilder sb = null;
		int length = input.length();
		int j = 0;
		for (int i=0; i<length; i++) {
			if (input.charAt(i) == '{') {
				int startRange = i;
				if (sb == null) {
					sb = new StringBuilder();
				}
				sb.append(input.substring(j, i));
				// Scans to the first closing brace; escapes do not nest, so in "a{x}b" the escape
				// is "{x}" and "b" is copied afterwards.
				while ((i < length) && (input.charAt(i) != '}')) {
					i++;
				}
				// An unmatched { throws IllegalArgumentException out of this method to its caller.
				if (i >= length) {
					throw new IllegalArgumentException("Missing } in string: "+input);
				}
				i++;
				String fromString = input.substring(startRange, i);
				sb.append(evaluateEscapeSequence(fromString, radix, signed, locals));
				// j marks where the next literal run begins; that run is copied when the next
				// escape is found or after the loop.
				j = i;
			}
		}
		if (sb != null) {
			sb.append(input.substring(j));
			return sb.toString();
		}
		else {
			return input;
		}
	}
	
	/**
	 * Given an escape sequence containing at least one expression and possibly
	 * a format specifier or a selection of strings, returs the value as a
	 * properly formatted string.
	 * @param escapeSequence {eval} or {eval,format} or {(eval):string1:string2:...}
	 * @param radix default formatting radix for turning evaluated values into
	 * strings.
	 * @param signed indicates that the values should be evaluated as signed.
	 * @param locals local symbols available for evaluation.
	 * @return {@code escapeSequence} with all expressions and macros properly evaluated.
	 */
	private String evaluateEscapeSequence(String escapeSequence, int radix,
			boolean signed, Map<String, Symbols.Symbol> locals) {
		if ((escapeSequence.charAt(0) != '{') || 
				(escapeSequence.charAt(escapeSequence.length()-1) != '}')) {
			throw new IllegalArgumentException("Not an escapeSequence: "+
					escapeSequence);
		}
		// The braces are stripped, leaving the expression, format or selection text.
		String sequence = escapeSequence.substring(1, escapeSequence.length()-1);
		//Determine the colon separated portions of the string
		String[] args;
		// Text starting with [ is kept whole so that colons inside it are not taken as separators.
		if (sequence.charAt(0) != '[') {
			// Splits on colons with surrounding whitespace; "(x) : on : off" becomes ["(x)", "on",
			// "off"].
			args = sequence.split("\\s*\\:\\s*");
		}
		else {
			args = new String[]{sequence};
		}
		try {
			if (args.length > 1) {
				//We are either doing character substitution or a multi-string selection
				if (args.length == 2) {
					//Character substitution
					if (args[0].isEmpty()) {
						String charName = args[1].trim();
						if (charName.length() == 1) {
							switch (charName.charAt(0)) {
							case 'o': return "{";
							case 'c': return "}";
							case 'q': return "\"";
							case 'n': return "\n";
							case 't': return "\t";
							}
						}
						throw new IllegalArgumentException(
								"Illegal character replacement escape sequence encountered: "+
								escapeSequence);
					}
					//See if we can resolve the remaining bit
					String substring = debugFile.getString(args[1].trim());
					if (substring != null) {
						return evaluateString(substring, radix, signed, locals);
					}
					throw new IllegalArgumentException(
							"Debugfile escape sequence is referencing unknown string '"+
							args[1].trim()+"' in "+sequence);
				}
				else {
					//Multiple string selection
					int idx = (int)new Expression(args[0],
							DebugFile.getTokenizer(), radix, true, true
							).getValue(variables, null, signed);
					// The index is treated as unsigned and clamped to the last string: with three
					// strings the maximum is 2, so 5 gives 2 and -1, masked to 0xFFFFFFFF, also
					// gives 2.
					idx = (int)Math.min(args.length-1-1, idx&0xFFFFFFFFL);
					//See if we can resolve the remaining bit
					String substring = debugFile.getString(args[idx+1].trim());
					if (substring != null) {
						return evaluateString(substring, radix, signed, locals);
					}
					throw new IllegalArgumentException(
							"Debugfile selection escape sequence is referencing unknown string '"+
							args[idx+1].trim()+"' in "+sequence);
				}
			}
			else {
				// A single part is an expression, optionally followed by a comma and a format.
				int si = sequence.indexOf(',');
				long value = new Expression(si >= 0 ? sequence.substring(0, si) : sequence,
						DebugFile.getTokenizer(), radix, true, true
						).getValue(variables, null, signed);
				//Determine the desired formatting
				String format = si >= 0 ? sequence.substring(si+1).trim() :
					(radix == 2 ? "%" : (radix == 16 ? "$" : "#"));
				
				// Width is the text before the final format character, so "4$" gives width 4; a
				// lone digit such as "8" is taken as width 8 with the radix's default character.
				String wstr = format.substring(0, format.length()-1);
				int width = !wstr.isEmpty() ? Integer.parseInt(wstr) :
					(Character.isDigit(format.charAt(format.length()-1))?
							Integer.parseInt(format) : 0);
				String str;
				switch (!Character.isDigit(format.charAt(format.length()-1)) ?
						format.charAt(format.length()-1) :
							(radix == 2 ? '%' : (radix == 16 ? '$' : '#'))) {
				case '#':
					//Unsigned decimal
					str = String.format("%"+(width>0?"0"+width:"")+"d",
							value&MAX_UINT);
					break;
				case '$':
					str = String.format("%"+(width>0?"0"+width:"")+"X",
							value&MAX_UINT);
					break;
				// + prints signed decimal with an explicit plus for non-negative values, so 5
				// gives "+5" and -5 gives "-5"; - prints plain signed decimal.
				case '+':
					str = ((value>=0)?"+":"")+
						String.format("%"+(width>0?"0"+width:"")+"d",
							value);
					break;
				case '-':
					str = String.format("%"+(width>0?"0"+width:"")+"d",
							value);
					break;
				// Binary is left-padded with zeros by replacing the spaces: 5 with width 8 gives
				// "00000101".
				case '%':
					str = String.format("%"+(width>0?width:"")+"s",
							Long.toBinaryString(value&MAX_UINT)).replace(' ', '0');
					break;
				default:
					throw new IllegalArgumentException(
							"Illegal formatting character encountered: "+escapeSequence);
				}
				// Output longer than the width is cut to its rightmost characters, so 0x1234 with
				// "2$" prints "34".
				if ((width > 0) && (str.length() > width)) {
					str = str.substring(str.length()-width);
				}
				return str;
			}
		}
		catch (UnknownVariableException e) {
			systemDebugger.fireMessageReceived("ERROR in debugfile string expression: "+
					e.getMessage()+"\n");
		}
		catch (ParseException e) {
			systemDebugger.fireMessageReceived("ERROR in debugfile string expression: "+
					e.getMessage()+"\n");
		}
		catch (IllegalArgumentException e) {
			systemDebugger.fireMessageReceived("ERROR in debugfile string expression: "+
					e.getMessage()+"\n");
		}
		// Every caught failure, including unknown strings and bad format characters, is reported
		// as a debugger message, and the raw escape text is returned in place of a value.
		return escapeSequence;
	}
	
	/**
	 * Initializes the debug file interpreter.
	 * 
	 * @param systemDebugger the system debugger that will back the evaluation
	 * of the debug file.
	 * @param debugFile the debug file being debugged.
	 */
	public DebugFileInterpreter(SystemDebugger systemDebugger,
			DebugFile debugFile) {
		this.debugFile = debugFile;
		this.systemDebugger = systemDebugger;
		// Without a debugger, no listener or watchpoints are set up; only the state that reset
		// fills is initialized.
		if (systemDebugger != null) {
			systemDebugger.addSystemListener(new SystemDebugger.SystemListener() {
				@Override
				public void reset() {}
				
				@Override
				public void changeOccurred() {}
				
				@Override
				public void memoryChanged(int address) {}
				
				@Override
				public void executingInstruction() {}
				
				@Override
				public void instructionExecuted() {
					// Clearing after each instruction re-arms the actions without m for the next
					// instruction.
					DebugFileInterpreter.this.performedActions.clear();
				}
				
				@Override
				public void interruptTaken(int index, int returnAddress) {}
				
				@Override
				public void interruptExited(int returnAddress) {}
				
				@Override
				public void callExecuted(int address, int returnAddress) {}
				
				@Override
				public void stackWriteOccurred(int address, int value) {}
				
				@Override
				public void stackReadOccurred(int address) {}
				
				@Override
				public void frameFinished() {}
			});
			// Ungrouped and grouped actions both get watchpoints.
			addWatchpoints(debugFile.getUngroupedActions());
			for (ActionGroup ag : debugFile.getGroups().values()) {
				addWatchpoints(ag.getActions());
			}
		}
		// reset fills variableValues with initial values and disabledActions from the d flags,
		// which conditions and isEnabled rely on.
		reset();
	}

	/**
	 * Builds watchpoints for each action.
	 * @param actions the actions to create watchpoints for.
	 */
	private void addWatchpoints(List<melvovo.Action> actions) {
		for (melvovo.Action a : actions) {
			// Each address range of every action yields zero, one or two breakpoints, depending on
			// the flags.
			for (AddressRange range : a.getCondition().getAddressRanges()) {
				try {
					String flags = a.getCondition().getFlags();
					// A single b suppresses the watchpoint for the range, while bb still creates
					// one.
					if (flags.contains("b") && !flags.contains("bb")) {
						//Don't create breakpoint
						continue;
					}
					Watchpoint wp;
					// xx gets a watchpoint of its own; the remaining flags, for example the r of
					// "xxr", get a second one.
					if (flags.contains("xx")) {
						DebugFileWatchpoint dfwp = new DebugFileWatchpoint(
								range, "xx", a);
						wp = dfwp;
						//Convert flags to only valid actual flags
						flags = flags.replace("xx", "");
						Breakpoint bp = systemDebugger.addMemoryLocationBreakpoint("cpu", wp);
						breakpoints.add(bp);
					}
					// When only xx was present the stripped flags are empty and no second
					// breakpoint is made.
					if (!flags.isEmpty()) {
						wp = new DebugFileWatchpoint(range, flags, a);
						Breakpoint bp = systemDebugger.addMemoryLocationBreakpoint("cpu", wp);
						breakpoints.add(bp);
					}
				}
				catch (ParseException e) {
					// A parse or variable error is printed and that range gets no watchpoint, but
					// the loop continues with the rest.
					e.printStackTrace();
				}
				catch (UnknownVariableException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Gets the global variables from the debug file as variable objects.
	 * 
	 * @return global variables declared in the debug file.
	 */
	public Variable[] getVariables() {
		Map<String, melvovo.Variable> vars = debugFile.getVariables();
		Variable[] array = new Variable[vars.size()];
		int idx = 0;
		for (melvovo.Variable var : vars.values()) {
			final String name = var.getName();
			// Each wrapper looks its entry up by name on every call, so it reflects reset and SET
			// writes; getValue truncates to int and prints it in decimal.
			array[idx++] = new AbstractVariable(name) {
				@Override
				public void setValue(long value) {
					// Relies on reset having created an entry for every declared variable.
					variableValues.get(name).value = value;
				}

				@Override
				public boolean isEditable() {
					return true;
				}

				@Override
				public String getValue() {
					return Integer.toString((int)variableValues.get(name).value);
				}
			};
		}
		return array;
	}

	/**
	 * Resets the debug file to the initial state and values.
	 */
	public void reset() {
		performedActions.clear();
		disabledActions.clear();
		// Disabled state is rebuilt from the d flags, undoing any ENABLE, DISABLE or TOGGLE
		// effects.
		for (melvovo.Action a : debugFile.getUngroupedActions()) {
			if (a.getCondition().getFlags().contains("d")) {
				disabledActions.add(a);
			}
		}
		for (ActionGroup ag : debugFile.getGroups().values()) {
			for (melvovo.Action a : ag.getActions()) {
				if (a.getCondition().getFlags().contains("d")) {
					disabledActions.add(a);
				}
			}
		}
		// Existing Value entries are reused and only their values are restored to the initial
		// ones.
		for (melvovo.Variable v : debugFile.getVariables().values()) {
			Value value = variableValues.get(v.getName());
			if (value == null) {
				value = new Value();
				variableValues.put(v.getName(), value);
			}
			value.value = v.getInitialValue();
		}
	}
	
	public void dispose() {
		// A failure removing one breakpoint is ignored so the remaining ones are still removed.
		for (Breakpoint bp : breakpoints) {
			try {
				systemDebugger.removeBreakpoint(bp, false);
			}
			catch (Exception e) {
				//Don't care.
			}
		}
	}
	
	/**
	 * Watchpoint for one of the actions in the debug file due to its flags.
	 *
	 */
	class DebugFileWatchpoint extends Watchpoint {
		/**
		 * Action for this condition.
		 */
		private final melvovo.Action action;
		/**
		 * The internal debugger action performed by this watchpoint.
		 */
		private final Breakpoint.Action breakpointAction;
		/**
		 * Start of the watched range; 0 for xx, whose range check lives in the condition instead.
		 */
		private final int address;
		/**
		 * Address text shown for the start, without anything up to the first colon.
		 */
		private final String addressString;
		private final int end;
		private final String endString;
		/**
		 * Combined condition: the flag-derived op test, an optional bank test and the action's own
		 * condition.
		 */
		private final Expression condition;
		private final String conditionString;
		/**
		 * Provider used to evaluate the condition and the commands, chosen from the flags in the
		 * constructor.
		 */
		private final VariableProvider variables;
		private final String flags;

		/**
		 * Builds the watchpoint according with default values.
		 * 
		 * @param range the range of addresses for the watchpoint.
		 * @param flags the watchpoint's flags.
		 * @param action the action for which this watchpoint was created.
		 * 
		 * @throws ParseException if {@code flags} includes invalid data.
		 * @throws UnknownVariableException if something is wrong with the
		 * debug file.
		 */
		public DebugFileWatchpoint(AddressRange range, String flags,
				final melvovo.Action action) throws ParseException, UnknownVariableException {
			// The superclass receives nulls because this class overrides every getter that would
			// use them.
			super(null, null, null);
			this.flags = flags;
			this.action = action;
			Expression extraCondition;
			String fromString;
			boolean xx = "xx".equals(flags);
			// Precedence is xx, then m, then r together with w, else the op provider; "mrw"
			// therefore uses the plain provider.
			variables = xx ? variablesXX : (flags.contains("m") ? variablesM : 
					(flags.contains("r") && flags.contains("w") ? 
							variablesRW : DebugFileInterpreter.this.variables));
			fromString = range.getFrom().toString();
			Address from = range.getFrom();
			Address to = range.getTo();
			String toString = (to != null) ? to.toString() : null;
			if (xx) {
				//Special flag: triggers on executed instructions whose
				//destination lies within the range.
				address = 0;
				// For xx the breakpoint spans the whole 16-bit space, and the range is enforced
				// through target in the condition.
				addressString = "$0000";
				end = 0xFFFF;
				endString = "$FFFF";
				StringBuilder sb = new StringBuilder();
				sb.append("op=2");
				if (to != null) {
					// Example: from $4000 in bank 2 to $40FF with no bank gives
					// "op=2&&target>=16384&&target<=16639&&(&target=2)".
					if (to.getAddress() != from.getAddress()) {
						sb.append("&&target>=").append(from.getAddress()).
						append("&&target<=").append(to.getAddress());
					}
					else {
						sb.append("&&target=").append(from.getAddress());
					}
					if (from.getBank() >= 0) {
						int b1 = to.getBank();
						// A negative end bank falls back to the start bank.
						b1 = (b1 >= 0 ? b1 : from.getBank());
						if (b1 != from.getBank()) {
							sb.append("&&(&target>=").append(from.getBank()).
							append(")&&(&target<=").append(b1).append(')');
						}
						else {
							sb.append("&&(&target=").append(from.getBank()).
							append(')');
						}
					}
				}
				else {
					sb.append("&&target=").append(range.getFrom().getAddress());
					if (from.getBank() >= 0) {
						sb.append("&&(&target=").append(from.getBank()).
						append(')');
					}
				}
				extraCondition = new Expression(sb.toString(),
						DebugFile.getTokenizer());
				condition = Expression.andExpressions(extraCondition,
						action.getCondition().getConditionExpression());
			}
			else {
				address = range.getFrom().getAddress();
				int idx1 = fromString.indexOf(':');
				// Everything up to and including the first colon is dropped from the displayed
				// start address.
				addressString = (idx1>=0?fromString.substring(idx1+1):fromString);
				// A single-address range ends where it starts.
				end = to != null ? to.getAddress() : address;
				int idx2 = toString != null ? toString.indexOf(':') : -1;
				endString = (toString == null || idx2<0) ? toString : toString.substring(idx2+1);
				StringBuilder sb;
				// A bank test is added only when the start address carries a bank of 0 or more.
				if (from.getBank() >= 0) {
					sb = new StringBuilder();
					int b1 = (to != null && to.getBank() >= 0) ? to.getBank() : from.getBank();
					if (b1 != from.getBank()) {
						sb.append("(&target>=").append(from.getBank()).
						append(")&&(&target<=").append(b1).append(')');
					}
					else {
						sb.append("(&target=").append(from.getBank()).
						append(')');
					}
					extraCondition = new Expression(sb.toString(),
							DebugFile.getTokenizer());
				}
				else {
					extraCondition = null;
				}
				//Determine if this is a read or write or execute and add that
				//as a condition modifier
				Expression memoryFlagCondition = Expression.andExpressions(
						flagsToExpression(flags),
						extraCondition);
				//Generate combined excondition
				condition = Expression.andExpressions(memoryFlagCondition,
						action.getCondition().getConditionExpression());
			}
			// The condition text is empty when no part contributed a condition.
			conditionString = (condition != null) ? condition.toString() : "";
			final int radix = action.getRadix();
			final boolean signedness = action.getSignedness();
			// With m the action is never recorded as performed, so it can fire several times per
			// instruction.
			final boolean triggerMultipleTimes = flags.contains("m");
			breakpointAction = new Breakpoint.Action() {
				@Override
				public void performAction() {
					// Recording the action makes isEnabled false until the current instruction
					// finishes.
					if (!triggerMultipleTimes) {
						performedActions.add(action);
					}
					// Locals are installed so symbols in the commands resolve for this action.
					debugFile.setLocals(action.getLocals());
					String message = "";
					// ifCondition persists across commands, so ELSE reads the most recent IF
					// result; a failed IF evaluation leaves the earlier value in place.
					boolean ifCondition = false;
					Command[] commands = action.getCommands();
					for (int i=0; i<commands.length; i++) {
						Command cmd = commands[i];
						switch (cmd.getKeyword()) {
						case IF:
							Expression c = ((IfCommand)cmd).getCondition();
							if (c != null) {
								try {
									ifCondition = c.isTrue(variables, null,
											signedness);
								}
								catch (UnknownVariableException e) {
									e.printStackTrace();
								}
							}
							// A false IF skips exactly the next command.
							if (!ifCondition) {
								i++;
							}
							break;
						case ELSE:
							if (ifCondition) {
								i++;
							}
							break;
						case JUMP:
							try {
								Expression bankExpression = ((JumpCommand)cmd).getAddress().getBank();
								int jumpAddress = (int)((JumpCommand)cmd).
										getAddress().getAddress().getValue(
												variables, null, signedness);
								if (bankExpression != null) {
									int bank = (int)bankExpression.getValue(
											variables, null, signedness);
									systemDebugger.setBank(jumpAddress, bank);
								}
								systemDebugger.setPC(jumpAddress);
							}
							catch (UnknownVariableException e) {
								systemDebugger.fireMessageReceived("ERROR in debugfile jump command: "+
										e.getMessage()+"\n");
							}
							break;
						case SKIP:
							// SKIP advances by the amount plus the loop's own increment, so an
							// amount of 1 skips one following command.
							i += ((SkipCommand)cmd).getAmount();
							break;
						case DONE:
							i = commands.length;
							break;
						case ALERT:
							// Alerts are joined by newlines and fired once, after the loop.
							if (!message.isEmpty()) {
								message += "\n";
							}
							message += evaluateString(
									((AlertCommand)cmd).getMessage(), radix,
									action.getSignedness(),
									action.getLocals());
							break;
						case SET:
							try {
								LValue lvalue = ((SetCommand)cmd).getLvalue();
								Expression value = ((SetCommand)cmd).getExpression();
								if (lvalue instanceof VariableLValue) {
									String name = ((VariableLValue)lvalue).getVariableName();
									long val = value.getValue(variables,
											null, signedness);
									// Underscore names write debug-file variables; an undeclared
									// name is silently ignored.
									if (name.charAt(0) == '_') {
										Value v = variableValues.get(name);
										if (v != null) {
											v.value = val;
										}
									}
									else {
										// Other names are matched case-insensitively against the
										// register names.
										String[] regs = systemDebugger.getRegisterNames();
										for (int ri=0; ri<regs.length; ri++) {
											if (regs[ri].equalsIgnoreCase(name)) {
												// A full register match writes 16 bits.
												systemDebugger.setRegValue(ri, (int)val&0xFFFF);
											}
											else if (name.length() == 1 && regs[ri].length() == 2) {
												if (regs[ri].substring(0, 1).
														equalsIgnoreCase(name)) {
													int oldVal = systemDebugger.getRegisterValue(ri);
													int newVal = (int)val&0xFF;
													oldVal &= 0x00FF;
													oldVal |= newVal<<8;
													systemDebugger.setRegValue(ri, oldVal);
												}
												else if (regs[ri].substring(1).
														equalsIgnoreCase(name)) {
													int oldVal = systemDebugger.getRegisterValue(ri);
													int newVal = (int)val&0xFF;
													oldVal &= 0xFF00;
													oldVal |= newVal;
													systemDebugger.setRegValue(ri, oldVal);
												}
											}
										}
										// A two-letter name ending in f sets each flag whose first
										// character matches its first letter, or whose third
										// character matches it for three-character names with / in
										// the middle.
										if (name.length() == 2 && Character.toLowerCase(name.charAt(1)) == 'f') {
											String[] flagNames = systemDebugger.getFlagNames();
											for (int ri=0; ri<flagNames.length; ri++) {
												if (Character.toUpperCase(name.charAt(0)) ==
														flagNames[ri].charAt(0) ||
														(flagNames[ri].length() == 3 &&
														flagNames[ri].charAt(1) == '/' &&
														Character.toUpperCase(name.charAt(0)) ==
														flagNames[ri].charAt(2))) {
													systemDebugger.setFlagSet(ri, val != 0);
												}
											}
										}
										else if ("ime".equalsIgnoreCase(name)) {
											systemDebugger.setInterruptsEnabled(val != 0);
										}
										else if ("sram".equalsIgnoreCase(name)) {
											systemDebugger.setSRAMenabled(val != 0);
										}
									}
								}
								else if (lvalue instanceof BankLValue) {
									BankLValue bankLValue = (BankLValue)lvalue;
									// The assigned value is the bank, and the lvalue's own
									// expression gives the address.
									int bank = (int)value.getValue(variables, null, signedness);
									int address = (int)bankLValue.getExpression().getValue(variables, null, signedness);
									systemDebugger.setBank(address, bank);
								}
								else if (lvalue instanceof MemoryAccess) {
									try {
										MemoryAccess memAccess = (MemoryAccess)lvalue;
										Expression bankExpression = memAccess.getAddress().getBank();
										int bank = bankExpression != null ? bankExpression.
												getValue(variables, null) : -1;
										int address = (int)memAccess.getAddress().getAddress().
												getValue(variables, null, signedness);
						
										long val = value.getValue(variables,
												null, signedness);
										// Size 2 with 0x1234: big-endian writes 0x12 at address
										// and 0x34 at address+1; little-endian writes 0x34 at
										// address and 0x12 at address+1.
										if (memAccess.isBigEndian()) {
											for (int i2=memAccess.getSize()-1; i2>=0; i2--) {
												// Without a bank and elevation, pokeByte is used;
												// otherwise setByte gets the explicit bank or the
												// bank currently mapped at the base address.
												if (bank < 0 && !memAccess.isElevated()) {
													systemDebugger.pokeByte(address+i2, (int)val&0xFF);
												}
												else {
													systemDebugger.setByte(address+i2, bank >= 0 ?
															bank : systemDebugger.getBank(address),
															(int)val&0xFF);
												}
												val >>= 8;
											}
										}
										else {
											for (int i2=0; i2<memAccess.getSize(); i2++) {
												if (bank < 0 && !memAccess.isElevated()) {
													systemDebugger.pokeByte(address+i2, (int)val&0xFF);
												}
												else {
													systemDebugger.setByte(address+i2, bank >= 0 ? bank :
														systemDebugger.getBank(address), (int)val&0xFF);
												}
												val >>= 8;
											}
										}
									}
									catch (UnknownVariableException e) {
										systemDebugger.fireMessageReceived("ERROR in debugfile set command: "+
												e.getMessage()+"\n");
									}
								}
							}
							catch (UnknownVariableException e) {
								systemDebugger.fireMessageReceived("ERROR in debugfile set command: "+
										e.getMessage()+"\n");
							}
							break;
						case ENABLE:
							// An empty group name applies the command to this action only.
							if (((EnableCommand)cmd).getGroup().isEmpty()) {
								disabledActions.remove(action);
							}
							else {
								ActionGroup ag = debugFile.getGroups().get(((EnableCommand)cmd).getGroup());
								if (ag != null) {
									disabledActions.removeAll(ag.getActions());
								}
								else {
									// An unknown group is reported together with the list of
									// existing group names.
									systemDebugger.fireMessageReceived("ERROR in debugfile enable command: \""+
											((EnableCommand)cmd).getGroup()+"\" does not exist.\n    "+
											"Existing groups are: "+debugFile.getGroups().keySet()+"\n");
								}
							}
							break;
						case DISABLE:
							if (((DisableCommand)cmd).getGroup().isEmpty()) {
								disabledActions.add(action);
							}
							else {
								ActionGroup ag = debugFile.getGroups().get(((DisableCommand)cmd).getGroup());
								if (ag != null) {
									disabledActions.addAll(ag.getActions());
								}
								else {
									systemDebugger.fireMessageReceived("ERROR in debugfile disable command: \""+
											((DisableCommand)cmd).getGroup()+"\" does not exist.\n    "+
											"Existing groups are: "+debugFile.getGroups().keySet()+"\n");
								}
							}
							break;
						case TOGGLE:
							if (((ToggleCommand)cmd).getGroup().isEmpty()) {
								// add returns false when the action was already disabled, so it is
								// removed instead, which flips its state.
								if (!disabledActions.add(action)) {
									disabledActions.remove(action);
								}
							}
							else {
								ActionGroup ag = debugFile.getGroups().get(((ToggleCommand)cmd).getGroup());
								if (ag != null) {
									for (melvovo.Action a : ag.getActions()) {
										if (!disabledActions.add(a)) {
											disabledActions.remove(a);
										}
									}
								}
								else {
									systemDebugger.fireMessageReceived("ERROR in debugfile toggle command: \""+
											((ToggleCommand)cmd).getGroup()+"\" does not exist.\n    "+
											"Existing groups are: "+debugFile.getGroups().keySet()+"\n");
								}
							}
							break;
						case MESSAGE:
							String str = evaluateString(
									((MessageCommand)cmd).getMessage(), radix,
									action.getSignedness(), action.getLocals());
							// The text also becomes the breakpoint message.
							systemDebugger.setBreakpointMessage(str);
							systemDebugger.fireMessageReceived(str+"\n");
							break;
						case BREAK:
							systemDebugger.suspend();
							break;
						case RESET:
							systemDebugger.performReset();
							break;
						}
					}
					// The breakpoint message is kept only if a BREAK left the debugger suspended.
					if (!systemDebugger.isSuspended()) {
						systemDebugger.setBreakpointMessage(null);
					}
					if (!message.isEmpty()) {
						systemDebugger.fireAlert(message);
					}
				}
			};
		}

		@Override
		public Breakpoint newInstance(int address, int address2) {
			// The same object is returned for any address, so the debugger never gets a copy of
			// this watchpoint.
			return this;
		}

		@Override
		public Breakpoint newInstance(String from, String to,
				ExpressionEvaluator expressions) {
			return this;
		}

		/**
		 * Converts the flags of the given point into an expression that describes
		 * the memory activity for which it is triggering.
		 *  
		 * @param flags the flags.
		 * @return An expression that tests the current memory activity for which
		 * this watchpoint is being triggered.
		 */
		private Expression flagsToExpression(String flags) {
			try {
				StringBuilder sb = new StringBuilder();
				boolean x = flags.contains("x");
				boolean r = flags.contains("r");
				boolean w = flags.contains("w");
				// x alone tests op=2, x with w tests op=2 or op=1, and x with r adds no op test.
				if (x) {
					if (!r) {
						if (w) {
							sb.append("((op=2)||(op=1))");
						}
						else {
							sb.append("(op=2)");
						}
					}
				}
				else if (r) {
					// r without x tests op!=2 whether or not w is present; w alone adds no op
					// test.
					sb.append("(op!=2)");
				}
				if (flags.contains("ww")) {
					//Conditional write only if value will change
					if (sb.length() > 0) {
						sb.append("&&");
					}
					// ww passes any non-write, and a write only when value differs from oldvalue.
					sb.append("((op!=1)||(value!=oldvalue))");
				}
				// Returns null when the flags impose no restriction.
				return (sb.length() > 0) ? new Expression(sb.toString(),
						DebugFile.getTokenizer()) : null;
			}
			catch (ParseException e) {
				throw new RuntimeException(endString);
			}
		}

		@Override
		public String getAddressString() {
			return addressString;
		}

		@Override
		public int getAddress() {
			return address;
		}

		@Override
		public String getEndString() {
			return endString;
		}

		@Override
		public int getEnd() {
			return end;
		}

		@Override
		public boolean isRead() {
			return flags.contains("r")||flags.contains("x");
		}

		@Override
		public boolean isWrite() {
			return flags.contains("w");
		}

		@Override
		public boolean isEnabled() {
			// Muted actions and actions already performed this instruction do not trigger.
			return !disabledActions.contains(action) &&
					!performedActions.contains(action);
		}

		@Override
		public String getCondition() {
			return conditionString;
		}

		@Override
		public Expression getConditionExpression() {
			// Locals are installed first so the condition's symbols resolve for this action.
			debugFile.setLocals(action.getLocals());
			return condition;
		}

		@Override
		public boolean isConditionSigned() {
			return action.getSignedness();
		}

		/**
		 * Lists the keywords of the action's commands.
		 */
		@Override
		public String getMessage() {
			// For example, an IF followed by an ALERT gives "[IF, ALERT]".
			Command[] commands = action.getCommands();
			String[] keywords = new String[commands.length];
			for (int i=0; i<keywords.length; i++) {
				keywords[i] = commands[i].getKeyword().toString();
			}
			return Arrays.toString(keywords);
		}

		@Override
		public boolean isSuspend() {
			return false;
		}

		@Override
		public Breakpoint.Action getAction() {
			return breakpointAction;
		}

		@Override
		public VariableProvider getVariables() {
			return variables;
		}
		
		@Override
		public String toString() {
			return "";
		}
	}
	
	/**
	 * Mutable holder, so map entries can be updated in place by SET commands and reset.
	 */
	class Value {
		private long value;
	}
	
	/**
	 * Base provider: memory reads and bank queries pass straight to the debugger's variables, and
	 * getValue adds the debug-file names.
	 */
	class Variables implements VariableProvider {
		@Override
		public int readValue(int address, boolean elevated, boolean permanent) {
			return systemDebugger.getVariables().readValue(address, elevated, permanent);
		}

		@Override
		public int readLocation(String group, int index, boolean elevated)
				throws UnknownVariableException {
			return systemDebugger.getVariables().readLocation(group, index,
					elevated);
		}

		@Override
		public int getBankAt(int address) {
			return systemDebugger.getVariables().getBankAt(address);
		}

		@Override
		public long mapBank(int address, int bank) {
			return systemDebugger.getVariables().mapBank(address, bank);
		}

		@Override
		public boolean isConstantRead(int address) {
			return systemDebugger.getVariables().isConstantRead(address);
		}

		@Override
		public boolean isConstant(String name) throws UnknownVariableException {
			// Declared underscore variables are never constant; an @ prefix is stripped and target
			// is checked as source.
			char c = name.charAt(0);
			if (c == '_') {
				if (DebugFileInterpreter.this.variableValues.get(name) != null) {
					return false;
				}
			}
			else if (c == '@') {
				name = name.substring(1);
			}
			if ("target".equals(name)) {
				name = "source";
			}
			return systemDebugger.getVariables().isConstant(name);
		}

		@Override
		public long getValue(String name, boolean signed)
				throws UnknownVariableException {
			// Debug-file symbols win; bank 3 with address 0x4000 gives 0x34000.
			Symbols.Symbol symb = debugFile.resolveSymbol(name);
			if (symb != null) {
				//A symbol known to the debug file
				if (symb.getBank() >= 0) {
					return ((long)symb.getBank() << 16) | (symb.getAddress());
				}
				return symb.getAddress();
			}
			// A lone "@" keeps its @ and is looked up as written.
			if ((name.charAt(0) == '@') && (name.length() > 1)) {
				name = name.substring(1);
			}
			if (name.charAt(0) == '_') {
				Value value = variableValues.get(name);
				if (value != null) {
					return value.value;
				}
				// An undeclared underscore name throws UnknownVariableException.
				throw new UnknownVariableException(name);
			}
			else if ("pc".equals(name)) {
				// pc is the previous PC, meaning the address of the instruction that triggered the
				// breakpoint.
				return systemDebugger.getPrevPC();
			}
			else if ("target".equals(name)) {
				name = "source";
			}

			if ("next".equals(name)) {
				//Gets the address of the next executed instruction
				//Determine the instruction length
				int cp = systemDebugger.getPrevPC();
				int im = systemDebugger.peekByte(cp);
				if (im < 0x40) {
					//Variable instruction length
					if ((((im&~0x30)) == 0x01) || (im == 0x08)) {
						return (cp+3)&0xFFFF;
					}
					else if (((((im&~0x38)) == 0x06) || ((im&~0x18) == 0x20)) || (im == 0x18)) {
						return (cp+2)&0xFFFF;
					}
					return (cp+1)&0xFFFF;
				}
				else if (im < 0x80) {
					//Fixed length
					return (cp+1)&0xFFFF;
				}
				else {
					//0x80+ have 2-byte commands for prefixed operations
					if (im == 0xCB || (im&~0x18) == 0xE0 || (im&~0x10) == 0xE2 ||
							(im&~0x38) == 0xC6)
					{
						return (cp+2)&0xFFFF;
					}
					else if ((im == 0xC3) || (im == 0xCD) ||
							((im&~0x18) == 0xC2) || ((im&~0x18) == 0xC4) ||
							((im&~0x10) == 0xEA)) {
						return (cp+3)&0xFFFF;
					}
					else {
						return (cp+1)&0xFFFF;
					}
				}
			}
			else {
				long l = systemDebugger.getVariables().getValue(name, signed);
				// Signed single-letter names other than f, and value, are sign-extended from a
				// byte, so 0xFF gives -1.
				if (signed && (((name.length() == 1) && 
						Character.toLowerCase(name.charAt(0)) != 'f') ||
						"value".equals(name))) {
					return (byte)l;
				}
				else if (signed && name.length() == 2 &&
						!"sp".equals(name) && !"pc".equals(name)) {
					for (String rname : systemDebugger.getRegisterNames()) {
						if (rname.equals(name)) {
							//Signed register value
							return (short)l;
						}
					}
				}
				return l;
			}
		}
	}
}
