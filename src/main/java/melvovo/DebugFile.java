/*
 * Parses a debug script file into action groups, user variables, named strings, symbols, locals
 * and aliases. Each line is normalized first. Lines starting with '@' go through parseDirective
 * and handleDirective. Other lines go to parseAction, which joins continuation lines, splits off
 * address ranges, action letters, a condition expression and commands, and adds an Action to the
 * current group. A ParsingState holds the per-file reading state, such as the radix, signedness,
 * skip flag and current group. @include parses another file with a fresh ParsingState while the
 * instance maps stay shared, and constant expressions are evaluated through variableProvider.
 */
package melvovo;

import assembler.EnumTrie;

import melvovo.commands.AlertCommand;
import melvovo.commands.BasicCommand;
import melvovo.commands.Command;
import melvovo.commands.CommandKeyword;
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
import expressions.Token;
import expressions.Tokenizer;
import expressions.UnknownVariableException;
import expressions.VariableProvider;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class DebugFile {
	   /**
	    * Shared by every parse and exposed through getTokenizer. The patterns match, in order:
	    * numbers ('$' hex, '%' binary, optionally '#'-prefixed decimal), operators, identifiers,
	    * and brackets or parentheses. Two-character operators come before single characters in the
	    * alternation, so "<=" is taken as one token rather than '<' then '='.
	    */
	   private static final Tokenizer tokenizer = new Tokenizer(
		         "\\$\\p{XDigit}+|%[01]+|#?\\d+",
		         "<=|>=|<>|==|!=|<<|>>|&&|\\|\\||\\^\\^|\\*\\*|:|[+\\-*/%=<>&\\|\\^~!?]",
		         "(?:\\p{Alpha}|_|@)(?:\\p{Alpha}|\\d|[$#.@_])*",
		         "[\\(\\)\\[\\]]"
		         );

	   /**
	    * Looked up by prefix through an EnumTrie. The constant's name length is then used to cut
	    * the argument off the directive text, so each name must have exactly as many characters as
	    * the directive keyword. isConditional picks out the seven that are still processed while
	    * lines are being skipped.
	    */
	   private enum Directive {
	      DEBUGFILE,
	      ALWAYS, IF, IFDEF, IFEMU, IFNOTDEF, IFNOTEMU, ELSE,
	      SYM, LOCAL, ALIAS, VAR, STR, GROUP, ENDGROUP, INCLUDE, SYMFILE,
	      RADIX, SIGNEDNESS, WARNING, ERROR
	   }

	   public static Tokenizer getTokenizer() {
	   	return tokenizer;
	   }

	private final Map<String, Symbols.Symbol> symbols = new HashMap<String, Symbols.Symbol>();
	/**
	 * Maps an alias name to a label that existed in symbols when the alias was defined. It is
	 * consulted before locals and symbols, and only one step deep.
	 */
	private final Map<String, String> aliases = new HashMap<String, String>();

	   private final Map<String, Variable> variables = new HashMap<String, Variable>();

	   private final Map<String, String> strings = new HashMap<String, String>();

	   private final Map<String, ActionGroup> groups = new HashMap<String, ActionGroup>();

	   private final Set<File> includedFiles = new HashSet<File>();

	   private final Collection<String> internalVariables;

	   private boolean firstLine;

	   private int debugfileMajorVersion;
	   private Map<String, Symbols.Symbol> locals = new HashMap<String, Symbols.Symbol>();

	   /**
	    * Evaluates expressions at parse time. Only names that resolve to symbols, locals or
	    * aliases have values here. Any memory read or bank query throws
	    * UnsupportedOperationException, so an expression that needs runtime memory cannot be
	    * evaluated while parsing.
	    */
	   private final VariableProvider variableProvider = new VariableProvider() {
			@Override
			public int readValue(int addr, boolean wide, boolean signedness) {
				throw new UnsupportedOperationException("Expression must be constant");
			}

			@Override
			public int readLocation(String address, int suffices, boolean signedness) throws UnknownVariableException {
				throw new UnsupportedOperationException("Expression must be constant");
			}

			@Override
			public int getBankAt(int addr) {
				throw new UnsupportedOperationException("Expression must be constant");
			}

			@Override
			public long mapBank(int addr, int bank) {
				// Packs the bank above the 16-bit address. For example, bank 2 and address 0x1234
				// give 0x21234; any address bits above 16 are dropped first.
				return (bank << 16) | (addr & 0xFFFF);
			}

			@Override
			public boolean isConstantRead(int addr) {
				return false;
			}

			@Override
			public boolean isConstant(String address) throws UnknownVariableException {
				// Symbols, locals and aliases count as constant, user variables as non-constant,
				// and any other name is reported as unknown.
				if (symbols.containsKey(address) ||
						locals.containsKey(address) ||
						aliases.containsKey(address)) {
					return true;
				} else if (variables.containsKey(address)) {
					return false;
				} else {
					throw new UnknownVariableException(address);
				}
			}

			@Override
			public long getValue(String token, boolean signedness) throws UnknownVariableException {
				// An alias is replaced by its target once, and locals shadow global symbols of the
				// same name. A symbol with a non-negative bank yields a packed value: bank 3 with
				// address 0xC000 returns 0x3C000. A negative bank returns the plain address.
				String aliasTarget = aliases.get(token);

				if (aliasTarget != null) {
					token = aliasTarget;
				}
				Symbols.Symbol symbol = locals.get(token);
				symbol = symbol != null ? symbol : symbols.get(token);
				if (symbol == null) {
					throw new UnknownVariableException(token);
				}
				if (symbol.getBank() >= 0) {
					return (symbol.getBank() << 16) | (symbol.getAddress() & 0xFFFF);
				} else {
					return symbol.getAddress();
				}
			}
	   };

	   private final ActionGroup DEFAULT_GROUP = new ActionGroup(null, null);

	   /**
	    * All parsing happens during construction. The given symbols are stored first so that
	    * directives and addresses in the file can refer to them. An error in the script surfaces
	    * as an exception from here.
	    */
	   private DebugFile(File file, List<Symbols.Symbol> symbols, Collection<String> internalVariables, String emuliciousVersion, WarningHandler warningHandler) throws IOException {
	      this.internalVariables = internalVariables;
	      
	      for (Symbols.Symbol symbol : symbols) {
	      	this.symbols.put(symbol.getLabel(), symbol);
	      }

	      parse(new ParsingState(file, emuliciousVersion, warningHandler));
	   }

	   /**
	    * The returned views are read-only wrappers over the live maps and sets, not copies.
	    */
	   public Map<String, ActionGroup> getGroups() {
	      return Collections.unmodifiableMap(groups);
	   }

	   public List<Action> getUngroupedActions() {
	      return Collections.unmodifiableList(DEFAULT_GROUP.getActions());
	   }

	   public Map<String, Variable> getVariables() {
	      return Collections.unmodifiableMap(variables);
	   }

	   public Set<File> getIncludedFiles() {
	      return Collections.unmodifiableSet(includedFiles);
	   }

	   public String getString(String text) {
	      return strings.get(text);
	   }

	   /**
	    * Reads the file until end of input and then closes it. Blank and comment lines are skipped
	    * without clearing firstLine. numAccumulated is reset only when no continuation is pending,
	    * so getContext can report the whole span of a multi-line action. When the file ends while
	    * an action line is still being accumulated, the error names the trailing ';' or ':' that
	    * left it open.
	    */
	   private void parse(ParsingState state) throws IOException {
	      try {
	         firstLine = true;
	         for (String line = state.readLine(); line != null; line = state.readLine()) {
	            String normalizedLine = normalizeLine(line);

	            if (!normalizedLine.isEmpty()) {
	               if (state.accumulatedActionString.isEmpty()) {
	                  state.numAccumulated = 0;
	               }
	               if (normalizedLine.charAt(0) == '@') {
	                  parseDirective(normalizedLine, state);
	               } else if (firstLine) {
	                  throw new IllegalArgumentException(state.getContext(1) + "First line must be \"@debugfile\" directive but \"" + normalizedLine + "\" was encountered.");
	               } else {
	                  parseAction(normalizedLine, state);
	               }
	               firstLine = false;
	            }
	         }
	         if (!state.accumulatedActionString.isEmpty()) {
	            String action = state.accumulatedActionString.trim();
	            
	            throw new IllegalArgumentException(state.getContext(1) + "Unexpected end of file encountered.\nA debugfile cannot end on: " + action.charAt(action.length() - 1));
	         }
	      } catch (IOException e) {
	         state.close();
	         throw e;
	      }
	      state.close();
	   }

	   private void parseDirective(String line, ParsingState state) throws IOException {
	      // Holds the text after '@'. The trie lookup happens before any checks because the skip
	      // test needs to know whether the directive is conditional.
	      String directiveString = line.substring(1);

	      if (directiveString.isEmpty()) {
	         throw new IllegalArgumentException(state.getContext(1) + "Invalid directive \"@\" encountered.");
	      }

	      Directive directive = (Directive) state.directiveTrie.get(directiveString);

		      // While skipping, only conditional directives are processed. isConditional(null) is
		      // false, so an unknown directive inside a skipped region is ignored instead of being
		      // reported.
		      if (state.skipNonConditionals && !isConditional(directive)) {
	         return;
	      }

	      // A second '@' marks a private-use directive. Every such directive is rejected in
	      // parsePrivateUse.
	      if (directiveString.charAt(0) == '@') {
	         parsePrivateUse(directiveString, state);
		      } else if (directive == null) {
	         throw new IllegalArgumentException(state.getContext(1) + "Invalid directive \"" + directiveString + "\" encountered.");
		      } else if (firstLine && directive != Directive.DEBUGFILE) {
			         throw new IllegalArgumentException(state.getContext(1) + "First line must be \"@debugfile\" directive but \"" + directiveString + "\" was encountered.");
			      }
		
			      // The argument is whatever follows the keyword, trimmed. For example, "radix 16"
			      // with RADIX found leaves the argument "16".
			      String argument = directiveString.substring(directive.toString().length()).trim();
		
			      handleDirective(state, directive, argument);
			   }
		
			   private void handleDirective(ParsingState state, Directive directive, String argument) throws IOException {
		      if (directive != Directive.ELSE)
		         state.branchTaken = false;
		      switch (directive) {
	         case ALWAYS:
	            state.skipNonConditionals = false;
	            break;
	         case IF:
	            state.skipNonConditionals = handleIf(state, argument);
	            break;
	         case IFDEF:
	         case IFNOTDEF:
	            // A defined name under @ifdef gives true ^ true, which is false, so lines are
	            // kept. The same name under @ifnotdef gives true ^ false, so lines are skipped.
	            state.skipNonConditionals = (isDefined(state, argument)) ^ (directive == Directive.IFDEF);
	            break;
	         case IFEMU:
	         case IFNOTEMU:
	            // The argument is a comma-separated list of emulator specs. handleIfEmu returns
	            // whether the running emulator matches, and the XOR turns that into the skip flag
	            // in the same way as @ifdef.
	            state.skipNonConditionals = handleIfEmu(state, argument.split("\\s*,\\s*")) ^ (directive == Directive.IFEMU);
	            break;
	         case ELSE:
	            // @else only acts when no branch of the chain was taken. A chained conditional such
	            // as "@else if ..." is evaluated directly. A bare @else ends skipping. When a
	            // branch was taken, skipping starts and lasts to the end of the chain.
	            if (state.skipNonConditionals && !state.branchTaken) {
	               Directive secondDirective = (Directive) state.directiveTrie.get(argument);

					if (secondDirective != null) {
						if (!isConditional(secondDirective)) {
							throw new IllegalArgumentException(state.getContext(1) + "Encountered " + argument + " after @else. Only conditional directives are allowed after an \"@else\" directive.");
						}
						handleDirective(state, secondDirective, argument.substring(secondDirective.toString().length()).trim());
		            } else {
		               state.skipNonConditionals = false;
		            }
		         } else {
		            // A branch that was already taken makes this @else start skipping. Setting
		            // branchTaken keeps any further @else in the chain from reopening the region.
		            state.skipNonConditionals = state.branchTaken = true;
		         }
		         break;
	         case SYM:
	            handleSym(state, argument);
	            break;
	         case LOCAL:
	            handleLocal(state, argument);
	            break;
	         case ALIAS:
				handleAlias(state, argument);
	            break;
	         case VAR:
	            handleVar(state, argument);
	            break;
	         case STR:
	            handleStr(state, argument);
	            break;
	         case RADIX:
	            // Only the exact strings "2", "10" and "16" are accepted. Each file starts at
	            // radix 10 because every ParsingState does.
	            if ("2".equals(argument)) {
	               state.radix = 2;
	            } else if ("10".equals(argument)) {
	               state.radix = 10;
	            } else if ("16".equals(argument)) {
	               state.radix = 16;
	            } else {
	               throw new IllegalArgumentException(state.getContext(1) + "Illegal argument for @radix directive: " + argument);
	            }
	            break;
	         case SIGNEDNESS:
	            if ("SIGNED".equalsIgnoreCase(argument)) {
	               state.signedness = true;
	            } else if ("UNSIGNED".equalsIgnoreCase(argument)) {
	               state.signedness = false;
	            } else {
	               throw new IllegalArgumentException(state.getContext(1) + "Illegal signedness \"" + argument + "\" encountered.");
	            }
	            break;
	         case GROUP:
	            handleGroup(state, argument);
	            break;
	         case ENDGROUP:
	            // Ends the current group. Later action lines go back to the ungrouped list.
	            state.currentGroup = DEFAULT_GROUP;
	            break;
	         case INCLUDE:
	            try {
	            	// Saves the current locals and gives the included file a copy, so @local
	            	// entries made there do not leak back. The saved map is restored once the
	            	// nested parse returns.
	            	Map<String, Symbols.Symbol> locals = this.locals;
	            	
					this.locals = new HashMap<String, Symbols.Symbol>(locals);
					// The path comes from parseString, either quoted or as an @str name, and
					// resolves against the current file's directory. The fresh ParsingState means
					// the included file starts with radix 10, default signedness, no skipping and
					// the ungrouped list.
					parse(state.include(parseString(state, argument)));
					this.locals = locals;
	            } catch (IOException e) {
	               // I/O failures in an included file become a RuntimeException carrying the
	               // context of the @include line.
	               throw new RuntimeException(state.getContext(1) + "An error occurred handling an @include directive: " + e.getMessage());
				}
				break;
	         case DEBUGFILE:
	            // For "1.4", the major number is 1. The remaining parts are only checked to be
	            // integers, and parseInt throws NumberFormatException if one is not.
	            String[] versionNumbers = argument.split("\\.");
	            int majorVersion = Integer.parseInt(versionNumbers[0]);

				if (majorVersion == 0) {
					throw new IllegalArgumentException(state.getContext(1) + "Illegal \"@debugfile\" directive encountered. Leading zeros are forbidden in the version number.");
				} else if (debugfileMajorVersion != 0 && majorVersion != debugfileMajorVersion) {
	               throw new IllegalArgumentException(state.getContext(1) + "Debugfile version conflicts with current debugfile version: " + majorVersion + " != " + debugfileMajorVersion);
	               }
	               debugfileMajorVersion = majorVersion;

				for (int i = 1; i < versionNumbers.length; i++) {
					Integer.parseInt(versionNumbers[i]);
				}
	            break;
	         case SYMFILE:
	            // Loads symbols from a file resolved against the current file's directory, without
	            // recording it in includedFiles. Loaded labels overwrite existing ones.
	            for (Symbols.Symbol s : Symbols.loadSymbols(state.getSymFile(parseString(state, argument)))) {
	               symbols.put(s.getLabel(), s);
	            }
	            break;
	         case WARNING:
	            // The warning text is passed on as written, without file and line context.
	            state.warningHandler.handleWarning(argument);
	            break;
	         case ERROR:
	            // The message is the argument alone, without file and line context.
	            throw new IllegalArgumentException(argument);
	         default:
	            // Unimplemented debugfile directive.
			}
	   }

	   private void handleVar(ParsingState state, String argument) {
	      try {
	         Token[] tokens = tokenizer.tokenize(argument, state.radix);

	         if (tokens.length == 0) {
	            throw new ParseException("Invalid \"@var\" directive encountered. Name and value missing.");
	         } else if (tokens.length == 1) {
	            throw new ParseException("Invalid \"@var\" directive encountered. Value missing.");
	         } else if (tokens[0].getToken().charAt(0) != '_') {
	            throw new ParseException("Invalid \"@var\" directive encountered. Names of user variables must begin with an underscore (_).");
	         } else {
	         	String name = tokens[0].getToken();
	         	
	         	variables.put(name, new Variable(name, evaluate(state, argument.substring(name.length()))));
	         }
	      } catch (ParseException e) {
	         throw new IllegalArgumentException(state.getContext(1) + e.getMessage());
	      } catch (UnknownVariableException e) {
	         throw new IllegalArgumentException(state.getContext(1) + e.getMessage());
	      }
	   }

	   /**
	    * Builds and evaluates a fresh Expression against variableProvider. Only symbol, local and
	    * alias names resolve, and any memory access throws UnsupportedOperationException.
	    */
	   private long evaluate(ParsingState state, String str) throws UnknownVariableException, ParseException {
	      return new Expression(str, tokenizer, state.radix, true).getValue(variableProvider, null, state.signedness);
	   }

	   private void handleSym(ParsingState state, String argument) {
	      try {
	         Token tokens[] = tokenizer.tokenize(argument, state.radix);

	         if (tokens.length == 0) {
	            throw new ParseException("Invalid \"@sym\" directive encountered. Name and address missing.");
	         } else if (tokens.length == 1) {
	            throw new ParseException("Invalid \"@sym\" directive encountered. address missing.");
	         } else {
	         	Address address = parseAddress(state, argument.substring(tokens[0].getToken().length()), false);

				symbols.put(tokens[0].getToken(), new Symbol(tokens[0].getToken(), address.getBank(), address.getAddress()));
	         }
	      } catch (ParseException e) {
	         throw new IllegalArgumentException(state.getContext(1) + e.getMessage());
	      }
	      }
	   
	   private void handleLocal(ParsingState state, String argument) {
		      try {
		         Token tokens[] = tokenizer.tokenize(argument, state.radix);
		   
		         if (tokens.length == 0) {
		            throw new ParseException("Invalid \"@local\" directive encountered. Name and address missing.");
		         } else if (tokens.length == 1) {
		            throw new ParseException("Invalid \"@local\" directive encountered. address missing.");
		         } else {
		         	Address address = parseAddress(state, argument.substring(tokens[0].getToken().length()), false);
		   
		         	locals.put(tokens[0].getToken(), new Symbol(tokens[0].getToken(), address.getBank(), address.getAddress()));
		         }
		      } catch (ParseException e) {
		         throw new IllegalArgumentException(state.getContext(1) + e.getMessage());
		      }
		   }

	   private boolean handleIf(ParsingState state, String argument) {
	      try {
	         long exprValue = evaluate(state, argument);

	         if (exprValue == 0) {
	            return true;
	         }
	         return false;
	      } catch (ParseException e) {
	         throw new IllegalArgumentException(state.getContext(1) + e.getMessage());
	      } catch (UnknownVariableException e) {
	         throw new IllegalArgumentException(state.getContext(1) + e.getMessage());
	      }
	   }

	   /**
	    * Expects an identifier optionally followed by a quoted display name. For "dbg \"Debug\"",
	    * the group is "dbg" with display name "Debug". Reopening an existing group keeps its first
	    * display name and warns if a different one is given, and the same group object is stored
	    * again.
	    */
	   private void handleGroup(ParsingState state, String argument) {
	      String groupString = parseIdentifier(argument, 0);
	      String displayName = parseString(state, argument, groupString.length(), true);
	      
	      // parseString returns null when no quote follows the identifier. That is only allowed
	      // when the identifier covers the whole argument, as in "@group dbg".
	      if (displayName == null && groupString.length() != argument.length()) {
	         throw new IllegalArgumentException(state.getContext(1) + "Invalid \"@group\" directive encountered.");
	      }

	      state.currentGroup = groups.get(groupString);
	      // Unless the group already existed...
	      if (state.currentGroup != null) {
	         if (displayName != null && !displayName.equals(state.currentGroup.getDisplayName())) {
	            state.warningHandler.handleWarning(state.getContext(1) + "Ignored new display name \"" + displayName + "\" for group " + groupString + " (\"" + state.currentGroup.getDisplayName() + "\")");
	         }
	      } else {
	         state.currentGroup = new ActionGroup(groupString, displayName);
	      }
	      groups.put(groupString, state.currentGroup);
	   }

	   /**
	    * The name runs up to the first space. The text runs from the first quote after the name to
	    * the last quote in the line, so inner quotes are kept: "greet x \"Hi \"you\"\"" stores
	    * greet as Hi "you". Text between the name and the opening quote is ignored.
	    */
	   private void handleStr(ParsingState state, String argument) {
	      int firstSpecIndex = argument.indexOf(' ');

	      if (firstSpecIndex < 0) {
	         throw new IllegalArgumentException(state.getContext(1) + "Invalid \"@str\" directive encountered.");
	      }

	      String str = argument.substring(0, firstSpecIndex);
	      int string = argument.indexOf('"', firstSpecIndex);
	      int firstChar = argument.lastIndexOf('"');

	      // Also covers the case with no quote at all, where both indices are -1.
	      if (firstChar <= string) {
	         throw new IllegalArgumentException(state.getContext(1) + "Invalid \"@str\" directive encountered.");
	      }

	      strings.put(str, argument.substring(string + 1, firstChar));
	   }

	   /**
	    * Splits on single spaces. The second word, with any quotes removed, must already be a
	    * global symbol, because locals are not checked here. For "hp \"player_hp\"", hp becomes an
	    * alias of player_hp.
	    */
	   private void handleAlias(ParsingState state, String arguments) {
			String[] strings = arguments.split(" ");
			String symbol = strings[1].replace("\"", "");
			if (!symbols.containsKey(symbol)) {
				throw new IllegalArgumentException(state.getContext(1) + "Symbol '" + symbol + "' is undefined.");
			}
			aliases.put(strings[0], symbol);
		}

	private static boolean isConditional(Directive directive) {
      return directive == Directive.ALWAYS ||
            directive == Directive.ELSE ||
            directive == Directive.IF ||
            directive == Directive.IFDEF ||
            directive == Directive.IFEMU ||
            directive == Directive.IFNOTDEF ||
            directive == Directive.IFNOTEMU;
   }

	private boolean isDefined(ParsingState state, String argument) {
      if (argument.isEmpty()) {
         return false;
      }
      if (argument.charAt(0) == '@') {
         if (variables.containsKey(argument.substring(1)) ||
               internalVariables.contains(argument.substring(1).toLowerCase())) {
            return true;
         } else {
            return false;
         }
      } else {
         if (resolveSymbol(argument) != null) {
            return true;
         } else {
            return false;
         }
      }
   }

	/**
	 * Uses the same lookup order as variableProvider.getValue: one alias step, then locals, then
	 * symbols. It returns null instead of throwing when the name is not found.
	 */
	public Symbols.Symbol resolveSymbol(String argument) {
		String token = argument;
		String aliasTarget = aliases.get(token);
		
		if (aliasTarget != null) {
			token = aliasTarget;
		}
		Symbols.Symbol symbol = locals.get(token);
		
		if (symbol != null) {
			return symbol;
		}
		return symbols.get(token);
	}

	/**
	 * Later lookups use the given map. Actions already built keep the map they were given.
	 */
	public void setLocals(Map<String, Symbols.Symbol> locals) {
		this.locals = locals;
	}
	   
	   /**
	    * Only specs whose first word names the emulator, in any case, are considered. A lone name
	    * matches any version, and a name with one version means equality. A name followed by
	    * operator/version pairs needs every pair to hold: "X >= 2.1 < 3.0" compares 21 and 30
	    * against the running version. A match with one or two words returns at once. A pair spec
	    * only sets the result, so a later pair spec for the emulator overrides it.
	    */
	   private static boolean handleIfEmu(ParsingState state, String specs[]) throws NumberFormatException {
	      boolean defaultVal = false;

	      for (String spec : specs) {
	         String strings[] = spec.split("\\s+");

	         if (strings.length > 0 && "Emulicious".equalsIgnoreCase(strings[0])) {
	            if (strings.length == 1) {
	               return true;
	            } else if (strings.length == 2) {
	               return checkVersion("=", state.emuliciousVersion, parseEmuliciousVersion(strings[1], state.warningHandler));
	            } else if ((strings.length - 1) % 2 == 0) {
	               defaultVal = true;
	               for (int i = 2; i < strings.length; i += 2) {
	                  if (!checkVersion(strings[i - 1], state.emuliciousVersion, parseEmuliciousVersion(strings[i], state.warningHandler))) {
	                     defaultVal = false;
	                     break;
	                  }
	               }
	            } else {
	               throw new IllegalArgumentException(state.getContext(1) + "Syntax error in emulator spec: " + spec);
	         }
	      }
	      }
	      return defaultVal;
	   }

	   /**
	    * Accepts "=", "==", "!=", "<", "<=", "<>", ">" and ">=", where "<>" means not equal. Any
	    * other operator falls through to the exception.
	    */
	   private static boolean checkVersion(String operator, int emuliciousVersion, int emuliciousVersion2) {
	      switch (operator.charAt(0)) {
	         case '=':
	            if (operator.length() == 1 || (operator.length() == 2 && operator.charAt(1) == '=')) {
	               return emuliciousVersion == emuliciousVersion2 ? true : false;
	            }
	            break;
	         case '!':
	            if (operator.length() == 2 && operator.charAt(1) == '=') {
	               return emuliciousVersion != emuliciousVersion2 ? true : false;
	            }
	            break;
	         case '<':
	            if (operator.length() == 1) {
	               return emuliciousVersion < emuliciousVersion2 ? true : false;
	            } else if (operator.length() == 2) {
	               if (operator.charAt(1) == '=') {
	                  return emuliciousVersion <= emuliciousVersion2 ? true : false;
	               } else if (operator.charAt(1) == '>') {
	                  return emuliciousVersion != emuliciousVersion2 ? true : false;
	            }
	         }
	            break;
	         case '>':
	            if (operator.length() == 1) {
	               return emuliciousVersion > emuliciousVersion2 ? true : false;
	            } else if (operator.length() == 2 && operator.charAt(1) == '=') {
	               return emuliciousVersion >= emuliciousVersion2 ? true : false;
	            }
	            break;
	      }
	      throw new IllegalArgumentException("Invalid operator encountered in emulator spec.");
	   }

	   /**
	    * Removes every '-' and '.' before parsing, so "1.2-3" becomes 123. A null or unparsable
	    * string produces a warning and the value 0.
	    */
	   static int parseEmuliciousVersion(String emuliciousVersionString, WarningHandler warningHandler) {
	      if (emuliciousVersionString == null) {
	         warningHandler.handleWarning("Invalid version number encountered: " + emuliciousVersionString);
	         return 0;
	      }
	      try {
	         return Integer.parseInt(emuliciousVersionString.replaceAll("-|\\.", ""));
	      } catch (NumberFormatException e) {
	         warningHandler.handleWarning("Invalid version number encountered: " + emuliciousVersionString);
	      }
	      return 0;
	   }

	   private static void parsePrivateUse(String line, ParsingState state) {
	      throw new IllegalArgumentException(state.getContext(1) + "Private-use directive \"" + line + "\" encountered. Currently no private-use directives are defined for Emulicious.");
	   }

	   /**
	    * Lines are ignored while skipping. A line ending in ';' or ':' is buffered with a newline
	    * and joined to the following lines until one ends otherwise, so "A:" then "B" becomes
	    * "A:\nB". The text before the first space is the address range list. The next word, ending
	    * at a space or ':', holds the action letters. The condition runs up to the first ':'
	    * outside brackets, and commands follow that colon.
	    */
	   private void parseAction(String line, ParsingState state) {
	      if (state.skipNonConditionals) {
	         return;
	      }

		      char lastChar = line.charAt(line.length() - 1);

		      if (lastChar == ';' || lastChar == ':') {
	         state.accumulatedActionString += line;
	         state.accumulatedActionString += '\n';
	         state.numAccumulated++;
		         return;
	         }
	         line = state.accumulatedActionString + line;
		      state.accumulatedActionString = "";

	         int actionStrPos = line.indexOf(' ');

		      if (actionStrPos < 0) {
	            throw new IllegalArgumentException(state.getContext(1) + "Invalid action line encountered: " + line);
	         }

	         String restStr = line.substring(actionStrPos).trim();

		      /*
		       * Masking with Integer.MAX_VALUE turns a missing index (-1) into a large value, so Math.min picks the one that exists.
		       */
	      int actionRepEndPos = Math.min(restStr.indexOf(' ') & Integer.MAX_VALUE, restStr.indexOf(':') & Integer.MAX_VALUE);

	      // Both indices were missing, so the masked minimum is Integer.MAX_VALUE.
	      if (actionRepEndPos >= restStr.length()) {
	         throw new IllegalArgumentException(state.getContext(1) + "Invalid action line encountered: " + line);
	      }

	         String actionRep = restStr.substring(0, actionRepEndPos).toLowerCase();
	         // "ss" in the action letters forces unsigned, a single 's' forces signed, and
	         // otherwise the @signedness default applies. So "rs" is signed and "rss" is unsigned.
	         boolean signedness = (!actionRep.contains("ss")) && (actionRep.contains("s") || state.signedness);
	         AddressRange[] addressRanges = parseAddressRanges(line, actionStrPos, state, signedness);

	         restStr = restStr.substring(actionRepEndPos).trim();
	         // For "w [_x] == 1: break", the action letters are "w", the condition is "[_x] == 1"
	         // and the commands are "break". When nothing sits between the letters and the colon,
	         // the condition is null.
	         int exprEndPos = endIndexOfConditionExpression(restStr);
	         Expression expr = parseExpression(state, restStr.substring(0, exprEndPos));
	         String commands = restStr.substring(exprEndPos).trim();
	         if (commands.isEmpty() || commands.charAt(0) != ':') {
	            throw new IllegalArgumentException(state.getContext(1) + "Action line is missing commands.");
	         }

		         Condition condition = new Condition(addressRanges, actionRep, expr);
		         Command c[] = parseCommands(state, commands.substring(1).trim());

		         // The Action receives the radix and signedness in force now and the current
		         // locals map, so later @radix or @signedness lines do not change it.
		         state.currentGroup.addAction(new Action(condition, c, state.radix, signedness, locals));
	      }

	   /**
	    * Returns null for a missing or empty expression, which callers treat as no expression.
	    * Parse errors are rethrown with the line context.
	    */
	   private static Expression parseExpression(ParsingState state, String expr) {

	      if (expr == null || expr.isEmpty()) {
	         return null;
	      }
	      try {
	         return new Expression(expr, tokenizer, state.radix, true);
	      } catch (ParseException e) {
	         throw new RuntimeException(state.getContext(1) + e.getMessage());
	      }
	   }

	   /**
	    * Colons inside square brackets are skipped so that a memory access such as "[2:$10]" does
	    * not end the condition. In "[2:$10] == 0: done", the returned index is that of the colon
	    * before "done". An unclosed '[' runs to the end and returns the length.
	    */
	   private static int endIndexOfConditionExpression(String restStr) {
	      int strLen = restStr.length();

	      for (int i = 0; i < strLen; i++) {
	         char char1Pos = restStr.charAt(i);

	         if (char1Pos == '[') {
	            for (i++; i < strLen; i++) {
	               if (restStr.charAt(i) == ']')
	                  break;
	            }
	         } else if (char1Pos == ':') {
	            return i;
	         }
	      }
	      return strLen;
	   }

	   /**
	    * Each SKIP at index i with amount n needs i + n to stay below the command count. With
	    * three commands, skip 1 at index 0 passes (1 < 3), but skip 2 at index 1 fails (3 >= 3).
	    */
	   private Command[] parseCommands(ParsingState state, String commandString) {
	      String commands[] = splitCommands(state, commandString);
	      Command result[] = new Command[commands.length];

	      for (int i = 0; i < result.length; i++) {
	         result[i] = parseCommand(state, commands[i]);
	      }
	      // Verify skip commands.
	      for (int i = 0; i < result.length; i++) {
	         if (result[i] instanceof SkipCommand && i + ((SkipCommand) result[i]).getAmount() >= result.length) {
	            throw new RuntimeException(state.getContext(1) + "Invalid argument for @skip directive: " + ((SkipCommand) result[i]).getAmount() + "\nCannot skip past the end of the list of commands.");
	         }
	      }
	      return result;
	   }

	   /**
	    * Splits on ';' outside quotes. Inside a quoted string, a '{' jumps to the next '}', so
	    * quotes inside braces do not close the string. A newline inside quotes comes from a joined
	    * continuation line and is rejected. A trailing ';' adds no empty piece, but "a;;b" yields
	    * an empty middle piece that parseCommand rejects.
	    */
	   private static String[] splitCommands(ParsingState state, String commandString) {
	      int start = 0;
	      List<String> result = new ArrayList<>();

	      int i;
	      int length = commandString.length();

	      for (i = 0; i < length; i++) {
	         char currentChar = commandString.charAt(i);

	         if (currentChar == ';') {
	            result.add(commandString.substring(start, i).trim());
	            start = i + 1;
	         } else if (currentChar == '"') {
	            for (i++; i < length; i++) {
	               currentChar = commandString.charAt(i);

	               if (currentChar == '\n') {
	            	   throw new IllegalArgumentException(state.getContext(1) + "Closing quotation mark is missing.");
	               } else if (currentChar == '{') {
	                  for (int j = i + 1; j < length; j++) {
	                     if (commandString.charAt(j) == '}') {
	                        i = j;
	                        break;
	                     }
	                  }
	               } else if (currentChar == '"') {
	                  break;
	                  }
	               }
	            }
	         }

		      if (start < length) {
	         result.add(commandString.substring(start).trim());
	      }
	      return result.toArray(new String[result.size()]);
	   }

	   private Command parseCommand(ParsingState state, String tokenHead) {
	      if (tokenHead == null || tokenHead.isEmpty()) {
	         throw new IllegalArgumentException(state.getContext(1) + "Command expected but was not there.");
	      }

		      if (tokenHead.charAt(0) == '_') {
		         throw new IllegalArgumentException(state.getContext(1) + "Private-use directive \"" + tokenHead + "\" encountered. Currently no private-use directives are defined for Emulicious.");
		      }

		      CommandKeyword command = (CommandKeyword) state.commandTrie.get(tokenHead);

		      if (command == null) {
	         throw new IllegalArgumentException(state.getContext(1) + "Illegal command encountered: " + tokenHead);
	      }
	      switch (command) {
	         case DONE:
	            return new BasicCommand(CommandKeyword.DONE);
	         case BREAK:
	            return new BasicCommand(CommandKeyword.BREAK);
	         case RESET:
	            return new BasicCommand(CommandKeyword.RESET);
	         case NOP:
	            return new BasicCommand(CommandKeyword.NOP);
	         case ELSE:
	            return new BasicCommand(CommandKeyword.ELSE);
	         case MESSAGE:
				return new MessageCommand(parseString(state, tokenHead, command.toString().length()));
	         case ALERT:
				return new AlertCommand(parseString(state, tokenHead, command.toString().length()));
	         case JUMP:
	            return new JumpCommand(parseAddressExpression(state, tokenHead.substring(command.toString().length()).trim()));
				case SET: {
					// Exactly one ":=" is allowed. "set _count := _count + 1" gives the target
					// "_count" and the expression " _count + 1".
					String operands[] = tokenHead.substring(command.toString().length()).split(":=");

					try {
						if (operands.length == 2) {
							operands[0] = operands[0].trim();

						Token[] tokens = tokenizer.tokenize(operands[0], state.radix);
						final String token = tokens[0].getToken();
	               LValue lvalue;

						// The target type is chosen by its first token. '&' targets a bank through
						// the expression after it, '[' targets memory through the bracket
						// contents, and otherwise a single identifier must name a variable.
						if ("&".equals(token)) {
	                  	Expression expr = parseExpression(state, operands[0].substring(1));

	                     lvalue = new BankLValue(expr);
						} else if ("[".equals(token)) {
	                  	lvalue = new MemoryAccess(tokens, parseAddressExpression(state, stripMemoryAccess(operands[0])));
	               } else if (tokens.length != 1) {
						throw new RuntimeException(state.getContext(0) + "Invalid set command encountered.");
	                  } else if (symbols.containsKey(token) || locals.containsKey(token)) {
	                  throw new RuntimeException(state.getContext(1) + "Invalid set command encountered. Cannot set value of a symbol: " + token);
	                  } else {
							// A leading '@' is dropped from the name. Names starting with '_' must
							// already be defined by @var, while other names are accepted without
							// checking here.
							String varName = token.charAt(0) == '@' ? token.substring(1) : token;

	                     if (varName.charAt(0) == '_' && !variables.containsKey(varName)) {
	                        throw new RuntimeException(state.getContext(1) + "Undefined variable encountered: " + varName);
	                     } else {
	                        lvalue = new VariableLValue(varName);
	                  }
	               }

	               return new SetCommand(lvalue, parseExpression(state, operands[1]));
	            } else {
							throw new IllegalArgumentException(state.getContext(1) + "Invalid set command encountered.");
	            }
	         } catch (ParseException e) {
	            throw new RuntimeException(state.getContext(1) + e.getMessage());
	         }
				}
	         case ENABLE:
	            return new EnableCommand(tokenHead.substring(command.toString().length()).trim());
	         case DISABLE:
	            return new DisableCommand(tokenHead.substring(command.toString().length()).trim());
	         case TOGGLE:
	            return new ToggleCommand(tokenHead.substring(command.toString().length()).trim());
	         case SKIP:
	            try {
	               return new SkipCommand((int) evaluate(state, tokenHead.substring(command.toString().length())));
	            } catch (UnknownVariableException e) {
	               throw new RuntimeException(state.getContext(1) + e.getMessage());
	            } catch (ParseException e) {
	               throw new RuntimeException(state.getContext(1) + e.getMessage());
				} catch (ArrayIndexOutOfBoundsException e) {
					throw new RuntimeException(state.getContext(1) + e.getMessage());
				}
	         case IF:
	            return new IfCommand(parseExpression(state, tokenHead.substring(command.toString().length())));
	         default:
	            throw new IllegalArgumentException(state.getContext(1) + "Illegal command encountered: " + tokenHead);
	            }
	         }

	   /**
	    * Returns the identifier starting at start, made of a first letter followed by letters,
	    * digits or any of "$#.@_". For "dbg \"Debug\"", it returns "dbg". An empty input is
	    * returned as is, and a rejected first character gives "".
	    */
	   private static String parseIdentifier(String s, int start) {
	      if (s.isEmpty()) {
	         return s;
	      }

		      char firstChar = s.charAt(start);

				      if ((firstChar < 'A' || firstChar > 'z') || (firstChar > 'Z' && firstChar < 'a') && firstChar != '_') {
	         return "";
	      } else {
	         int length = s.length();

	         for (int i = start + 1; i < length; i++) {
	            char c = s.charAt(i);

					      if (!((c >= 'A' && c <= 'Z') ||
					            (c >= 'a' && c <= 'z') ||
					            (c >= '0' && c <= '9') || "$#.@_".indexOf(c) >= 0)) {
	                  return s.substring(start, i);
	            }
	         }
	         return s.substring(start);
	         }
	      }

	   /**
	    * Strips surrounding whitespace and the enclosing brackets, then removes any trailing '!',
	    * '?' or '^' characters before the ']'. For example, " [$C000!] " becomes "$C000".
	    */
	   private static String stripMemoryAccess(String str) {
		      int pos = 0;
		      int strLen = str.length();
	      
		      for (; str.charAt(pos) <= ' '; pos++);
		      if (str.charAt(pos) != '[') {
		         throw new IllegalArgumentException("Not a memory access");
		      }
		      pos++;
		      for (; str.charAt(strLen - 1) <= ' '; strLen--);
		      if (str.charAt(strLen - 1) != ']') {
		         throw new IllegalArgumentException("Not a memory access");
		      }
		      strLen -= 1;
		      for (; "!?^".indexOf(str.charAt(strLen - 1)) >= 0; strLen--);
		      return str.substring(pos, strLen);
		   }

	   /**
	    * A '*' at the start means every address from 0 to 0xFFFF with bank -1. Otherwise the text
	    * before the first space is split on commas into separate ranges.
	    */
	   private AddressRange[] parseAddressRanges(String line, int actionStrPos, ParsingState state, boolean signedness) {
		   	/*
		       * Handle {@code *} address range for actions.
		       */

		      if (line.charAt(0) == '*') {
		         return new AddressRange[] { new AddressRange(new Address(-1, 0), new Address(-1, 0xFFFF)) };
		      }

		      String addressRangeStrings[] = line.substring(0, actionStrPos).split(",");
		      AddressRange[] addressRanges = new AddressRange[addressRangeStrings.length];

		      for (int i = 0; i < addressRanges.length; i++) {
		         addressRanges[i] = parseAddressRange(state, addressRangeStrings[i], signedness);
		      }
		      return addressRanges;
		   }

	   /**
	    * "a--b" gives an explicit end. "a++n" gives a start and a length, with the end computed as
	    * start + n - 1, so "$C000++$10" spans 0xC000 to 0xC00F in the start's bank. A single
	    * address gives a range with a null end.
	    */
	   private AddressRange parseAddressRange(ParsingState state, String addressRangeString, boolean signedness) {
		      int dashPos = addressRangeString.indexOf("--");
		      int plusPos = addressRangeString.indexOf("++");
		      int rangeRepPos = Math.max(dashPos, plusPos);

		      if (rangeRepPos >= 0) {
		         char rangeChar = addressRangeString.charAt(rangeRepPos);
			         String s1 = addressRangeString.substring(0, rangeRepPos);
			         String s2 = addressRangeString.substring(rangeRepPos + 2);

			         Address address1 = parseAddress(state, s1, true, signedness);
			         Address address2 = parseAddress(state, s2, true, signedness);

			         if (rangeChar == '+') {
				            // Only the low 16 bits of the length count, so a length of $10000 is
				            // rejected as zero.
				            if ((address2.getAddress() & 0xFFFF) != 0) {
			               return new AddressRange(address1, addAddresses(address1, address2));
	               }
				            throw new RuntimeException(state.getContext(1) + "The length in an address range must not be zero: " + addressRangeString);
			         } else {
			            return new AddressRange(address1, address2);
			   }
		      }
		      return new AddressRange(parseAddress(state, addressRangeString, true, signedness), null);
	   }

	   private Address parseAddress(ParsingState state, String addressString, boolean rangeAndAddressSeparatedBySpace) {
	   	return parseAddress(state, addressString, rangeAndAddressSeparatedBySpace, state.signedness);
	   }
	   
	   /**
	    * The address is the text after the first ':', or after the first space when the flag is
	    * set, and it must be constant. An explicit bank precedes the colon, and ":$4000" means
	    * bank -1. Without a colon, a symbol reference supplies the bank: with start at bank 3,
	    * address 0x4000, "start+4" evaluates to 0x34004, which is masked to 0x4004 with bank 3.
	    */
	   private Address parseAddress(ParsingState state, String addressString, boolean rangeAndAddressSeparatedBySpace, boolean signedness) {
	      addressString = addressString.trim();

	      int colonAt = -1;
	      int addressStringLength = addressString.length();
	      
	      for (int i = 0; i < addressStringLength; i++) {
	         char c = addressString.charAt(i);
	         if (c == ':' || (rangeAndAddressSeparatedBySpace && c == ' ')) {
	            colonAt = i;
	            break;
	         }
	      }
	      
			Expression addressExpr = parseExpression(state, addressString.substring(colonAt + 1));

	      try {
	         if (!addressExpr.isConstant(variableProvider, null)) {
	            throw new RuntimeException(state.getContext(1) + "Address '" + addressString + "' is not constant.");
	         }
	      } catch (UnknownVariableException e) {
	         throw new RuntimeException(state.getContext(1) + e.getMessage());
	   }

	      try {
	      	int address = (int) addressExpr.getValue(variableProvider, null, signedness);
				int bank;
				
	         if (colonAt >= 0 && addressString.charAt(colonAt) == ':') {
	         	bank = (int) (colonAt == 0 ? -1 : parseExpression(state, addressString.substring(0, colonAt)).getValue(variableProvider, null, signedness));
	         } else if (!addressExpr.getVariableNames().isEmpty()) {
	         	int pos = 0;
	         	
	         	bank = -1;
	         	try {
					Token[] tokens = tokenizer.tokenize(addressString, state.radix);

	         		// The bank is taken from the first identifier after any leading parentheses,
	         		// so "(start)+1" uses start's bank.
	         		while (pos < tokens.length && tokens[pos].isParenthesis()) {
	         			pos++;
	         		}
	         		if (pos < tokens.length && tokens[pos].isIdentifier()) {
	         			Symbols.Symbol symbol = resolveSymbol(tokens[pos].getToken());

	         			if (symbol != null) {
	         				bank = symbol.getBank();
	         			}
					}
	         	} catch (ParseException e) {
	         		// The bank stays unknown.
				}
	         } else {
	            bank = -1;
				}
	         return new Address(bank, address & 0xFFFF);
			} catch (UnknownVariableException e) {
				throw new RuntimeException(state.getContext(1) + e.getMessage());
			}
		}

	   /**
	    * Only splits at the first colon and keeps both parts as unevaluated expressions, so they
	    * may refer to variables. Without a colon, the bank is null and the whole string is the
	    * address.
	    */
	   private static AddressExpression parseAddressExpression(ParsingState state, String addressString) {
		      int colonAt = addressString.indexOf(':');

		      return new AddressExpression(colonAt >= 0 && addressString.charAt(colonAt) == ':' ? parseExpression(state, addressString.substring(0, colonAt)) : null, parseExpression(state, addressString.substring(colonAt + 1)));
		   }

	   /**
	    * The end keeps the start's bank and the low 16 bits of the length, so for example 0xC000
	    * and 0x10 give 0xC00F.
	    */
	   private static Address addAddresses(Address address1, Address address2) {
		      return new Address(address1.getBank(), address1.getAddress() + (address2.getAddress() & 0xFFFF) - 1);
		   }

	private String parseString(ParsingState state, String command) {
		return parseString(state, command, 0);
		   }
		   
		private String parseString(ParsingState state, String command, int start) {
			return parseString(state, command, start, false);
		}
		   
		private String parseString(ParsingState state, String command, int start, boolean allowNull) {
			int length = command.length();
	      int i;

	      for (i = start; i < length; i++) {
	         if (command.charAt(i) > ' ') {
	            break;
	         }
	      }

	      if (i < length && command.charAt(i) == '"') {
			i++;
			start = i;
	         while (i < length) {
	            char ch = command.charAt(i);

	            if (ch == '{') {
	               for (int j = i + 1; j < length; j++) {
	                  if (command.charAt(j) == '}') {
	                     i = j;
	                     break;
	                  }
	               }
	            } else if (ch == '"') {
	               for (int j = i + 1; j < length; j++) {
	                  if (command.charAt(j) > ' ') {
							throw new IllegalArgumentException(state.getContext(1) + "Syntax error. Encountered the following after a string expression: " + command.substring(i + 1));
	                  }
	               }
	            return command.substring(start, i);
				}
	            
	            i++;
	         }
	         
			throw new IllegalArgumentException(state.getContext(1) + "Closing quotation mark is missing.");
		}
		if (allowNull) {
			return null;
		}
		String str = command.substring(i);

	      if (strings.containsKey(str)) {
	         return strings.get(str);
	      }

		throw new IllegalArgumentException(state.getContext(1) + "The directive in this line expectes a string.");
	   }

		/**
		 * Only a ';' as the first non-whitespace character marks a comment, so "\t; note" becomes
		 * "". A ';' later in the line is kept because it separates commands.
		 */
		private static String normalizeLine(String line) {
			line = line.replace('\t', ' ');

	      int strLen = line.length();

	      for (int i = 0; i < strLen; i++) {
	         char ch = line.charAt(i);
	         if (ch == ';') {
	            return "";
	         }
	         if (ch > ' ') {
	            break;
	         }
	      }
	      // We need to trim since it's possible that the string only contains white space.
	      return line.trim();
	   }

	   /**
	    * Parsing and all file reading happen inside this call. I/O errors on the given file
	    * propagate as IOException, while those of included files arrive as RuntimeException.
	    */
	   public static DebugFile from(File file, List<Symbols.Symbol> symbols, Collection<String> internalVariables, String emuliciousVersion, WarningHandler warningHandler) throws IOException {
	      DebugFile result = new DebugFile(file, symbols, internalVariables, emuliciousVersion, warningHandler);
	      return result;
	   }

	   /**
	    * Holds the reading state for one file. As an inner class it can record includes in the
	    * enclosing DebugFile and starts with DEFAULT_GROUP as its current group.
	    */
	   private class ParsingState {
	   	final File file;
	      final BufferedReader reader;
	      final String filename;
	      final int emuliciousVersion;
	      final WarningHandler warningHandler;
	      final EnumTrie directiveTrie = new EnumTrie(Directive.class);
	      final EnumTrie commandTrie = new EnumTrie(CommandKeyword.class);

			/**
			 * Incremented before each read, so it is the 1-based number of the line most recently
			 * returned.
			 */
			int lineNumber;
	      int radix;
	      boolean signedness;
	      /**
	       * True while lines other than conditional directives are being ignored.
	       */
	      boolean skipNonConditionals;
	      boolean branchTaken;
	      ActionGroup currentGroup = DEFAULT_GROUP;
	      /**
	       * Buffers continuation lines, each ending in ';' or ':' plus a newline, until an action
	       * line completes them.
	       */
	      String accumulatedActionString = "";
	      /**
	       * Counts the buffered continuation lines so getContext can print a line span.
	       */
	      int numAccumulated;

			ParsingState(File file, String emuliciousVersionStr, WarningHandler warningHandler) throws IOException {
				this(file, parseEmuliciousVersion(emuliciousVersionStr, warningHandler), warningHandler);
	      }
	      
	      ParsingState(File file, int emuliciousVersion, WarningHandler warningHandler) throws IOException {
	      	this.file = file;
	         // The file is opened as UTF-8 at construction and closed by parse.
	         this.reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
	         this.filename = file.getName();
	         this.emuliciousVersion = emuliciousVersion;
	         this.warningHandler = warningHandler;
	         this.radix = 10;
	         this.lineNumber = 0;
	      }

	      /**
	       * Resolves the path against the current file's directory and records it before opening.
	       * Only the emulator version and warning handler carry over to the new state.
	       */
	      ParsingState include(String path) throws IOException {
			File newFile = new File(file.getParentFile(), path);

				includedFiles.add(newFile);
				return new ParsingState(newFile, emuliciousVersion, warningHandler);
	      }

	      /**
	       * Resolves the path the same way as include but does not record it in includedFiles.
	       */
	      File getSymFile(String path) {
	      	return new File(file.getParentFile(), path);
			}
			
	      String readLine() throws IOException {
	         lineNumber++;
	         return reader.readLine();
	      }

	      String getContext(int lineNumbersBack) {
	      	// TODO: This doesn't take lineNumbersBack into account!
	         return filename + " (" + (numAccumulated > 0 ? (lineNumber - numAccumulated) + "-" + lineNumber : lineNumber) + "): ";
	      }

	      void close() throws IOException {
	      	reader.close();
	      }
	   }
	}
