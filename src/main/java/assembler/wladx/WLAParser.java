/*
 * Turns WLA DX assembly source into an annotated list of source lines, plus sections, structs, a
 * ROM bank map, a memory map and any errors raised while parsing. The public readLines methods
 * build one ParsingState and hand it each physical line through readLine. readLine strips
 * comments, tracks block-comment, if-part, macro, repeat, enum, struct and section state in that
 * object, and rewrites directives it understands. It expands macros and repeat blocks by calling
 * itself again, and passes the remaining lines to the Z80 assembler. Include directives re-enter
 * readLines with the same state, so every included line lands in the same output lists.
 * ParseResult exposes those shared lists once parsing ends.
 */
package assembler.wladx;

import assembler.AbortException;
import assembler.AbstractZ80ParseResult;
import assembler.Macro;
import assembler.MemoryMap;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Struct;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import platform.debugger.EvaluateException;

import util.string.StringUtilities;
import util.string.SubCharSequence;

/**
 * This class is responsible for loading a WLA DX source file and parsing the code into a list of objects.
 */
public final class WLAParser {

	/**
	 * Key under which a macro call stores its argument count among the local definitions; both
	 * spellings are stored so either one is replaced by inlineDefinitions.
	 */
	private static final SubCharSequence NARGS = SubCharSequence.from("NARGS");

	private static final SubCharSequence NARGS_LOWER_CASE = SubCharSequence.from("nargs");

	/**
	 * Characters that bind neighbouring fragments into one operand in addOperandToList, so "x + 1"
	 * is treated as the single operand "x+1".
	 */
	private static final String OPERATORS = "|&^<>+-!=#~*/";

	/**
	 * Characters that splitOperands does not treat as separators: the operators plus symbols that
	 * may appear inside labels and expressions.
	 */
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = OPERATORS + ":?%.@";

	/**
	 * Sentinel returned by evaluateExpression when an identifier is unknown. It equals
	 * -1073741824, and callers compare against it to tell unresolved values from real ones.
	 */
	private static final int EVALUATION_FAILED = -1 << 30;

	private WLAParser() {
	}

	/**
	 * Loads the given source file.
	 *
	 * @param sourceFile the file
	 * @param assembler the assembler
	 * @param expressionEvaluator the expression evaluator
	 * @return the parsed lines
	 * @throws IOException if reading the file fails
	 */
	public static ParseResult readLines(File sourceFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		// Uses a cap of 4 stored data bytes per line and starts at nesting level 1.
		return readLines(sourceFile, new ParsingState(sourceFile, assembler, expressionEvaluator, 4), 1);
	}

	/**
	 * Parses the given source code.
	 *
	 * @param sourceCode the source code
	 * @param maxBytePrefixLength the maximum number of data bytes kept per line
	 * @param assembler the assembler
	 * @param expressionEvaluator the expression evaluator
	 * @return the parsed lines
	 * @throws IOException if reading the source code fails
	 */
	public static ParseResult readLines(String sourceCode, int maxBytePrefixLength, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		// No source file is attached, so the state's root file is null.
		return readLines(new StringReader(sourceCode), null, maxBytePrefixLength, assembler, expressionEvaluator);
	}

	/**
	 * Parses the source code read from the given reader.
	 *
	 * @param sourceCode the reader providing the source code
	 * @param sourceFile the file
	 * @param maxBytePrefixLength the maximum number of data bytes kept per line
	 * @param assembler the assembler
	 * @param expressionEvaluator the expression evaluator
	 * @return the parsed lines
	 * @throws IOException if reading the source code fails
	 */
	public static ParseResult readLines(Reader sourceCode, File sourceFile, int maxBytePrefixLength, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator) throws IOException {
		return readLines(sourceCode, sourceFile, new ParsingState(sourceFile, assembler, expressionEvaluator, maxBytePrefixLength), 1);
	}

	private static ParseResult readLines(File sourceFile, ParsingState context, int level) throws IOException {
		// The stream opened here is closed when the wrapping reader is closed in the Reader
		// overload.
		return readLines(new FileInputStream(sourceFile), sourceFile, context, level);
	}

	private static ParseResult readLines(InputStream in, File sourceFile, ParsingState state, int level) throws IOException {
		// Source files are decoded as UTF-8.
		return readLines(new InputStreamReader(in, "UTF-8"), sourceFile, state, level);
	}

	/**
	 * Feeds each line to readLine at level + 1 and shares one localParsedLines list across the
	 * lines of this reader, so a .REPT block can span lines. The returned ParseResult wraps the
	 * shared state, so when this is called for an include, the result is discarded and the lines
	 * are already in state.lines.
	 */
	private static ParseResult readLines(Reader reader, File sourceFile, ParsingState state, int level) throws IOException {
		List<Z80SourceLine> localParsedLines = new ArrayList<Z80SourceLine>();
		BufferedReader in = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		int lineNr = 0;
		String line = in.readLine();
		while (line != null) {
			// Line numbers passed on are zero-based.
			readLine(state, lineNr++, sourceFile, line, localParsedLines, null, level + 1);
			line = in.readLine();
		}
		// This also closes a FileInputStream created by the File overloads.
		reader.close();
		if (state.blockComment) {
			System.err.println("Block comment was still open at the end of a file");
		}
		// An unclosed block comment is reset here, so it does not carry over into the file that
		// included this one.
		state.blockComment = false;
		return new ParseResult(state);
	}

	/**
	 * Parses one line, appends what it produced to state.lines and returns once the first matching
	 * case has handled it. A non-empty localParsedLines means a .REPT block is being collected.
	 * localDefinitions holds the macro argument bindings and is null outside a macro. Unhandled
	 * runtime errors are recorded in state.exceptions and the line is stored as written.
	 */
	private static void readLine(ParsingState state, int lineNr, File sourceFile, CharSequence line, List<Z80SourceLine> localParsedLines,
			Map<SubCharSequence, CharSequence> localDefinitions, int level) throws IOException {

		// Includes, macro bodies and repeat replays each raise the level. A line reached at level
		// 32 or deeper is dropped without any output line.
		if (level >= 32) {
			// too deeply nested
			return;
		}

		List<Z80SourceLine> parsedLines = state.lines;
		List<Section> sections = state.sections;
		Map<SubCharSequence, Macro> macros = state.macros;
		Map<SubCharSequence, Integer> macroCalls = state.macroCalls;
		Map<SubCharSequence, CharSequence> definitions = state.definitions;
		// Both maps are read once per line, so a map that one line replaces is seen through these
		// locals only from the next line on.
		WLAROMBankMap bankMap = (WLAROMBankMap) state.romBankMap;
		WLAMemoryMap memoryMap = (WLAMemoryMap) state.memoryMap;
		Z80Assembler assembler = state.assembler;
		ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;

		CharSequence originalLine = line;
		try {
			// Outside a repeat collection, macro arguments are substituted before originalLine is
			// captured, so the stored text shows the substituted values.
			if (localParsedLines.isEmpty()) {
				line = inlineDefinitions(line, localDefinitions);
			}

			originalLine = line;
			// While a repeat block is being collected, originalLine keeps the text before
			// substitution, so each replay substitutes it again.
			if (!localParsedLines.isEmpty()) {
				line = inlineDefinitions(line, localDefinitions);
			}

			int semicolon = -1;
			int endOfComment = -1;
			int commentStart = -1;
			int length = line.length();
			for (int i = 0; i < length; i++) {
				char c = line.charAt(i);
				switch (c) {
				case ';':
					semicolon = i;
					// the rest of the line is a comment
					if (!state.blockComment && commentStart < 0) {
						i = length;
					}
					break;

				case '*':
					if (i > 0 && line.charAt(i - 1) == '/') {
						commentStart = i - 1;
					}
					else if (i + 1 < length && line.charAt(i + 1) == '/') {
						endOfComment = i;
					}
					break;

				case '"':
					i++;
					// A quote closes the string unless it follows a single backslash; a quote
					// after a doubled backslash does close it.
					while (i < length && !(originalLine.charAt(i) == '"' && !(originalLine.charAt(i - 1) == '\\' && (i < 2 || originalLine.charAt(i - 2) != '\\')))) {
						i++; // ignore char in a string
					}
					break;

				default:
					break;
				}
			}

			CharSequence tmpTrimmedLine = originalLine;
			if (state.blockComment && endOfComment >= 0) {
				tmpTrimmedLine = StringUtilities.subSequence(originalLine, endOfComment + "*/".length());
				semicolon -= endOfComment + "*/".length();
				state.blockComment = false;
				if (StringUtilities.isEmpty(tmpTrimmedLine)) {
					// The line consisted only of the comment's end, so it is stored with a "; "
					// prefix, as a comment.
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, "; " + originalLine));
					return;
				}
			}

			// ignore entire line if it is a comment
			if (state.blockComment) {
				// Lines wholly inside a block comment are stored as comments and not parsed.
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, "; " + originalLine));
				return;
			}

			CharSequence trimmedLine = null;
			if (commentStart >= 0) {
				state.blockComment = endOfComment < 0;
				if (endOfComment >= 0) {
					trimmedLine = StringUtilities.trim(StringUtilities.concat(StringUtilities.subSequence(originalLine, 0, commentStart),
							StringUtilities.subSequence(originalLine, endOfComment + 2)));
				}
				else {
					if (semicolon < 0 || commentStart < semicolon) {
						// only trim line for comment if the comment start is before the semicolon
						semicolon = commentStart;
					}
					trimmedLine = StringUtilities.trim(semicolon >= 0 ? StringUtilities.subSequence(originalLine, 0, semicolon) : originalLine);
				}
			}
			else {
				trimmedLine = StringUtilities.trim(semicolon >= 0 ? StringUtilities.subSequence(tmpTrimmedLine, 0, semicolon) : tmpTrimmedLine);
			}

			// A blank or comment-only line is collected as part of an open repeat block, or
			// otherwise stored unchanged.
			if (StringUtilities.isEmpty(trimmedLine)) {
				if (!localParsedLines.isEmpty()) {
					localParsedLines.add(new WLASourceLine(originalLine));
					return;
				}
				else {
					parsedLines.add(new WLASourceLine(originalLine));
					return;
				}
			}
			else if (StringUtilities.isEmpty(trimmedLine)) {
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
				return;
			}

			// lines ending with "=." or "= ." are kept as they are
			if (trimmedLine.charAt(trimmedLine.length() - 1) == '.' && trimmedLine.length() > 3
					&& ((trimmedLine.charAt(trimmedLine.length() - 2) == '=')
							|| (trimmedLine.charAt(trimmedLine.length() - 2) == ' ' && trimmedLine.charAt(trimmedLine.length() - 3) == '='))) {
				parsedLines.add(new WLASourceLine(originalLine));
				return;
			}

			boolean startsWithDot = trimmedLine.charAt(0) == '.';
			// After the rewrite, ".WORD 42" becomes ".dw 42". Because its second character is then
			// 'd', it is no longer counted as a directive on the next line.
			if (startsWithDot && trimmedLine.length() > 1 && Character.toUpperCase(trimmedLine.charAt(1)) != 'D') {
				// word/byte replacements (.WORD 42 -> .dw 42)
				if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".WORD")) {
					trimmedLine = StringUtilities.concat(".dw", trimmedLine.subSequence(".WORD".length(), trimmedLine.length()));
				}
				else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".BYTE")) {
					trimmedLine = StringUtilities.concat(".db", trimmedLine.subSequence(".BYTE".length(), trimmedLine.length()));
				}
			}
			// Directives are dot words whose second character is not 'D'; data words such as .db,
			// .dw and .dsb, and definitions such as .DEFINE, are left out and handled further
			// down.
			boolean isDirective = startsWithDot && (trimmedLine.length() <= 1 || Character.toUpperCase(trimmedLine.charAt(1)) != 'D');

			if (isDirective) {
				// The .ENDASM line itself is then stored as disabled text, while the .ASM line is
				// parsed normally once the flag is cleared.
				if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".ENDASM")) {
					state.asmDisabled = true;
				}
				else if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ASM")) {
					state.asmDisabled = false;
				}
			}

			if (state.asmDisabled) {
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
				return;
			}

			// maps, macros and repeated blocks are only handled outside of skipped if-parts
			if (!state.skipToNextIfPart) {

				// Inside a .MEMORYMAP block, "SLOTSIZE" is tested before "SLOT" because both begin
				// with SLOT. Every line of the block, including .ENDME, is stored without being
				// assembled.
				if (state.memoryMapDefinition) {
					trimmedLine = inlineDefinitions(trimmedLine, definitions);
					state.memoryMapDefinition = !StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDME");
					if (StringUtilities.startsWithIgnoreCase(trimmedLine, "DEFAULTSLOT")) {
						memoryMap.setDefaultSlot(evaluateExpression(expressionEvaluator, StringUtilities.subSequence(trimmedLine, "DEFAULTSLOT".length())));
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, "SLOTSIZE")) {
						state.slotSize = evaluateExpression(expressionEvaluator, StringUtilities.subSequence(trimmedLine, "SLOTSIZE".length()));
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, "SLOT")) {
						// Operands from index 2 onward are tried in turn, and the first one that
						// evaluates becomes the slot address, using the current slot size. When an
						// operand fails and is not START, the operand after it is skipped too.
						// With SLOT, 1, START, $8000, a failing START is passed over and $8000
						// becomes the address.
						CharSequence[] operands = splitOperands(trimmedLine);
						if (operands.length > 2) {
							for (int i = 2; i < operands.length; i++) {
								int address = evaluateExpression(expressionEvaluator, operands[i]);
								if (address != EVALUATION_FAILED) {
									memoryMap.addSlot(address, state.slotSize);
									break;
								}
								if (!StringUtilities.equalsIgnoreCase(operands[i], "START")) {
									i++;
								}
							}
						}
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				else if (isDirective && StringUtilities.equalsIgnoreCase(trimmedLine, ".MEMORYMAP")) {
					// Each .MEMORYMAP block replaces any earlier memory map.
					state.memoryMapDefinition = true;
					state.memoryMap = new WLAMemoryMap();
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}

				// Inside .ROMBANKMAP, "BANKSTOTAL" and "BANKSIZE" are tested before "BANKS"
				// because both start with it.
				if (state.romBankMapDefinition) {
					trimmedLine = inlineDefinitions(trimmedLine, definitions);
					state.romBankMapDefinition = !StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDRO");
					if (StringUtilities.startsWithIgnoreCase(trimmedLine, "BANKSTOTAL")) {
						// BANKSTOTAL creates a new, empty bank map; later BANKS lines fill it.
						state.romBankMap = new WLAROMBankMap(
								evaluateExpression(expressionEvaluator, StringUtilities.subSequence(trimmedLine, "BANKSTOTAL".length())));
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, "BANKSIZE")) {
						state.bankSize = evaluateExpression(expressionEvaluator, StringUtilities.subSequence(trimmedLine, "BANKSIZE".length()));
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, "BANKS")) {
						// Adds this many banks of the current bank size to the map read at the
						// start of this line, so BANKSIZE has to come before BANKS. An unresolved
						// count yields a large negative number, so no banks are added.
						int bankCount = evaluateExpression(expressionEvaluator, StringUtilities.subSequence(trimmedLine, "BANKS".length()));
						while (bankCount > 0) {
							bankMap.addBank(state.bankSize);
							bankCount--;
						}
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				else if (isDirective) {
					if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ROMBANKMAP")) {
						state.romBankMapDefinition = true;
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						return;
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".ROMBANKSIZE")) {
						// ".ROMBANKSIZE" is tested before ".ROMBANKS" because the latter is a
						// prefix of it. The size only affects banks created afterwards.
						state.bankSize = evaluateExpression(expressionEvaluator,
								inlineDefinitions(StringUtilities.subSequence(trimmedLine, ".ROMBANKSIZE".length()), definitions));
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						return;
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".ROMBANKS")) {
						int bankCount = evaluateExpression(expressionEvaluator,
								inlineDefinitions(StringUtilities.subSequence(trimmedLine, ".ROMBANKS".length()), definitions));
						// For example, ".ROMBANKSIZE $4000" followed by ".ROMBANKS 4" gives a map
						// of four banks of 16384 bytes each.
						WLAROMBankMap map = new WLAROMBankMap(bankCount);
						for (int i = 0; i < bankCount; i++) {
							map.addBank(state.bankSize);
						}
						state.romBankMap = map;
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						return;
					}
					else if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDM")) {
						// The finished macro is registered under its name, and a later macro with
						// the same name replaces the earlier one.
						macros.put(SubCharSequence.from(state.currentMacro.getName()), state.currentMacro);
						state.currentMacro = null;
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						return;
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".MACRO")) {
						// found a macro start
						int argsIndex = StringUtilities.indexOfIgnoreCase(trimmedLine, "ARGS");
						// "argsIndex & Integer.MAX_VALUE" turns a missing ARGS (-1) into
						// Integer.MAX_VALUE, so the name then runs to the end of the line.
						CharSequence macroName = StringUtilities.subSequence(trimmedLine, ".MACRO".length(),
								Math.min(argsIndex & Integer.MAX_VALUE, trimmedLine.length()));
						// Parameters start one character past "ARGS". In ".MACRO ADDA ARGS x, y",
						// ARGS is at index 12, the name is the text from 6 to 12, and the
						// parameters start at index 17 with "x".
						CharSequence params = argsIndex >= 0 ? StringUtilities.subSequence(trimmedLine, argsIndex + " ARGS".length()) : "";
						state.currentMacro = new Macro(macroName, splitOperands(params));
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						return;
					}
				}
				// Lines between .MACRO and .ENDM are recorded in the macro and listed, but not
				// assembled until the macro is called.
				if (state.currentMacro != null) {
					WLASourceLine sourceLine = new WLASourceLine(-1, lineNr, sourceFile, originalLine);
					parsedLines.add(sourceLine);
					state.currentMacro.addLine(sourceLine);
					return;
				}
				else if (!localParsedLines.isEmpty()) {
					if (isDirective && StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDR")) {
						int repeatCount = -1;

						// check whether these lines can really be unwound
						for (Z80SourceLine l : localParsedLines) {
							CharSequence trimmedRepLine = StringUtilities.trim(l.toString());
							if (!StringUtilities.isEmpty(trimmedRepLine) && trimmedRepLine.charAt(0) == '.') {
								if (StringUtilities.equalsIgnoreCase(trimmedRepLine, ".ENDR")) {
									repeatCount--;
								}
								else if (StringUtilities.startsWithIgnoreCase(trimmedRepLine, ".REP")) {
									repeatCount++;
								}
							}
						}

						if (repeatCount <= 0) {
							String firstLine = localParsedLines.remove(0).toString();
							// The header reads ".REPT count [INDEX name]", split from its dot so a
							// leading label is ignored.
							CharSequence[] ops = splitOperands(StringUtilities.subSequence(firstLine, StringUtilities.indexOf(firstLine, '.')));
							repeatCount = evaluateExpression(expressionEvaluator, ops[1]);
							CharSequence indexVariable = ops.length >= 4 && StringUtilities.equalsIgnoreCase(ops[2], "INDEX") ? ops[3] : null;
							// An unresolved count is negative, so the header is kept as written; a
							// resolved count comments it out because the body is expanded in its
							// place.
							if (repeatCount < 0) {
								parsedLines.add(new WLASourceLine(firstLine));
							}
							else {
								parsedLines.add(new WLASourceLine("; " + firstLine));
							}

							// tmp serves as the collecting list while the body is replayed, so a
							// nested .REPT inside the body is collected and unwound within the
							// replay.
							List<Z80SourceLine> tmp = new ArrayList<Z80SourceLine>();
							if (localParsedLines.size() == 1) {
								Z80SourceLine l = localParsedLines.remove(0);
								if (repeatCount != 0) {
									readLine(state, l.getLineNumber(), l.getFile(), l.toString(), tmp, localDefinitions, level + 1);
								}

								WLASourceLine sl = (WLASourceLine) parsedLines.get(parsedLines.size() - 1);
								// For more than 1000 repeats of a single line, the line is parsed
								// once and its output line is replaced by a repeated version. The
								// header is restored as written, and the section size grows by the
								// remaining count - 1 copies. For example, 2000 repeats of a
								// 1-byte instruction add 1 + 1999 bytes.
								if (repeatCount > 1000) {
									parsedLines.set(parsedLines.size() - 2, new WLASourceLine(firstLine));
									parsedLines.set(parsedLines.size() - 1, sl.repeatLine(repeatCount));
									state.sectionSize += sl.getSize() * (repeatCount - 1);
									parsedLines.add(new WLASourceLine(originalLine));
									return;
								}
								else {
									// Otherwise the first pass has already produced one copy, so
									// count - 1 further passes are made.
									for (int i = 1; i < repeatCount; i++) {
										readLine(state, l.getLineNumber(), l.getFile(), l.toString(), tmp, localDefinitions, level + 1);
									}
								}
								if (repeatCount < 0) {
									parsedLines.add(new WLASourceLine(originalLine));
								}
								else {
									parsedLines.add(new WLASourceLine("; " + originalLine));
								}
							}
							else {
								// A multi-line body is replayed count times. With INDEX, the
								// variable is bound in the global definitions to 0, 1, ..., count
								// - 1 before each pass, and it keeps its last value after the
								// block.
								for (int i = 0; i < repeatCount; i++) {
									if (indexVariable != null) {
										state.definitions.put(SubCharSequence.from(indexVariable), Integer.toString(i));
									}
									for (Z80SourceLine l : localParsedLines) {
										readLine(state, l.getLineNumber(), l.getFile(), l.toString(), tmp, localDefinitions, level + 1);
									}
								}
								localParsedLines.clear();
								parsedLines.add(new WLASourceLine("; " + originalLine));
							}
							return;
						}
					}
					// collect the lines of the repeated block
					localParsedLines.add(new WLASourceLine(lineNr, sourceFile, originalLine));
					return;
				}
			}

			// If-part directives are handled even inside skipped branches, so nesting can be
			// tracked there.
			if (isDirective) {
				if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDIF")) {
					// At depth 0 the flags are cleared. When the depth is positive, the
					// post-decrement compares the old, positive value and fails, so only the
					// .ENDIF of the outermost skipped .IF ends skipping. For example, a depth of 2
					// becomes 1 and skipping continues.
					if (state.nestedIfs == 0 || state.nestedIfs-- == 0) {
						state.skipToNextIfPart = false;
						state.skipToEndIfPart = false;
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				else if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ELSE")) {
					// .ELSE flips skipping only at the outer level and only while no earlier
					// branch was taken.
					if (!state.skipToEndIfPart && state.nestedIfs == 0) {
						state.skipToNextIfPart = !state.skipToNextIfPart;
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				boolean hasParamters = StringUtilities.startsWithIgnoreCase(trimmedLine, ".ELIF");
				if (hasParamters) {
					// .ELIF after a taken branch skips everything up to .ENDIF. Inside a nested
					// skipped if it changes nothing.
					if (!state.skipToNextIfPart || state.skipToEndIfPart || state.nestedIfs > 0) {
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						if (state.nestedIfs == 0) {
							state.skipToNextIfPart = true;
							state.skipToEndIfPart = true;
						}
						return;
					}
					// An untaken branch reaching .ELIF clears skipping here, and the .ELIF
					// condition is then evaluated below like an .IF.
					state.skipToNextIfPart = false;
				}
				// Inside a skipped branch, any .IF variant only raises the nesting count, so that
				// its .ENDIF is paired with it.
				if (hasParamters || StringUtilities.startsWithIgnoreCase(trimmedLine, ".IF")) {
					if (state.skipToNextIfPart) {
						state.nestedIfs++;
					}
					else {
						if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".IFDEF") || StringUtilities.startsWithIgnoreCase(trimmedLine, ".IFNDEF")) {
							CharSequence[] operands = splitOperands(trimmedLine);
							if (operands.length >= 2) {
								// The defined flag XOR the .IFDEF flag gives the skip flag:
								// ".IFDEF X" with X defined gives true ^ true, not skipped, and
								// ".IFNDEF X" with X defined gives true ^ false, skipped.
								state.skipToNextIfPart = definitions.containsKey(SubCharSequence.from(operands[1])) ^ StringUtilities.startsWithIgnoreCase(trimmedLine, ".IFDEF");
							}
							parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
							return;
						}

						// Global definitions are substituted before the other conditions are split
						// and evaluated.
						CharSequence[] operands = splitOperands(inlineDefinitions(trimmedLine, definitions));
						boolean condition = false;
						if (hasParamters || StringUtilities.equalsIgnoreCase(operands[0], ".IF")) {
							// The condition is taken from operand 1, or from operand 0 when the
							// line has no operand. A "DEFINED(name)" form is answered by looking
							// up the name in the definitions; without a parenthesis the operand is
							// evaluated as an expression.
							int index = operands.length > 1 ? 1 : 0;
							int definedIndex = StringUtilities.indexOfIgnoreCase(operands[index], "DEFINED");
							if (definedIndex >= 0) {
								int start = StringUtilities.indexOf(operands[index], '(', definedIndex + "DEFINED".length()) + 1;
								if (start > 0) {
									int end = StringUtilities.indexOf(operands[index], ')', start);
									condition = definitions.containsKey(StringUtilities.trim(operands[index].subSequence(start, end)));
								}
								else {
									condition = evaluateExpression(expressionEvaluator, operands[index]) != 0;
								}
							}
							else {
								condition = evaluateExpression(expressionEvaluator, operands[index]) != 0;
							}
						}
						else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFGR")) {
							// An unresolved side evaluates to the large negative sentinel and is
							// compared as that number, so ".IFGR X 3" with X unknown is false.
							condition = evaluateExpression(expressionEvaluator, operands[1]) > evaluateExpression(expressionEvaluator, operands[2]);
						}
						else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFEQ")) {
							condition = evaluateExpression(expressionEvaluator, operands[1]) == evaluateExpression(expressionEvaluator, operands[2]);
						}
						else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFLEEQ")) {
							condition = evaluateExpression(expressionEvaluator, operands[1]) <= evaluateExpression(expressionEvaluator, operands[2]);
						}
						else if (StringUtilities.equalsIgnoreCase(operands[0], ".IFGREQ")) {
							condition = evaluateExpression(expressionEvaluator, operands[1]) >= evaluateExpression(expressionEvaluator, operands[2]);
						}
						else {
							// The exception is recorded by the outer handler and the line is
							// stored as written, leaving the skip flag as it was.
							throw new IllegalArgumentException("Unknown IF directive " + operands[0] + " in " + originalLine);
						}
						state.skipToNextIfPart = !condition;
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
			}

			if (state.skipToNextIfPart) {
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
				return;
			}

			// Lines up to .ENDA are listed but not interpreted.
			if (state.asciiTableDefinition) {
				if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDA")) {
					state.asciiTableDefinition = false;
				}
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
				return;
			}

			if (isDirective) {
				// Closing a section records it from its starting output index to the current
				// output size, using the bytes counted since it opened.
				if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDS")) {
					if (state.currentSection != null) {
						Section section = state.currentSection;
						trimmedLine = section.getName();
						state.currentSection = null;
						int i = StringUtilities.lastIndexOf(trimmedLine, '_');
						if (i >= 0 && i + 1 < trimmedLine.length()) {
							char c = trimmedLine.charAt(i + 1);
							// A name ending in "_N" with N starting at 1-9 asks for padding.
							// Section "BOOT_256" holding 200 bytes is recorded with size 256, and
							// its .ENDS line carries the 56 missing bytes. A suffix such as "_1a"
							// fails to parse and falls through to the normal path.
							if (c >= '1' && c <= '9') {
								// pad the section up to the size given by the numeric suffix of its name
								try {
									int size = Math.max(state.sectionSize, Integer.parseInt(trimmedLine.toString().substring(i + 1)));
									int missingBytes = size - state.sectionSize;
									if (missingBytes > 0) {
										sections.add(new Section(trimmedLine, section.getMode(), size, section.getOrg(), section.getBank(),
												section.getBegin(), parsedLines.size()));
										parsedLines.add(new WLASourceLine(missingBytes, lineNr, sourceFile, originalLine));
										return;
									}
								}
								catch (NumberFormatException e) {
									// ignore
								}
							}
						}
						sections.add(new Section(trimmedLine, section.getMode(), state.sectionSize, section.getOrg(), section.getBank(), section.getBegin(),
								parsedLines.size()));
						parsedLines.add(new WLASourceLine(originalLine));
						return;
					}
					// .ENDS without an open section ends a RAM section.
					state.ramSectionDefinition = false;
				}
				if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDST") && state.structName != null) {
					// The collected fields become a Struct, and the field list is dropped so a
					// later .STRUCT starts fresh.
					state.structs.add(new Struct(state.structName.toString(), state.structFields.toArray(new Struct.Field[state.structFields.size()])));
					state.structName = null;
					state.structFields.clear();
					state.structFields = null;
				}
				if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".STRUCT")) {
					CharSequence[] operands = splitOperands(trimmedLine);
					// Without a name, .STRUCT is not started and the line falls through to later
					// checks.
					if (operands.length >= 2) {
						state.structName = operands[1];
						state.structFields = new ArrayList<Struct.Field>();
						parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
						return;
					}
				}
				if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".RAMSECTION")) {
					state.ramSectionDefinition = true;
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				// The name loses its quotes, and the mode is the first later operand naming a
				// Section.Mode constant after upper-casing, or FREE if none does. The section
				// starts at the current output index with the current org and bank, and the byte
				// count restarts at 0.
				if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".SECTION")) {
					// found a section start
					CharSequence[] operands = splitOperands(trimmedLine);
					CharSequence name = operands[1].charAt(0) == '"' ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1];
					Section.Mode mode = null;
					for (int i = 2; i < operands.length; i++) {
						try {
							mode = Section.Mode.valueOf(operands[i].toString().toUpperCase());
							break;
						}
						catch (IllegalArgumentException e) {
							// not a mode, try the next operand
						}
					}
					if (mode == null) {
						mode = Section.Mode.FREE;
					}
					state.currentSection = new Section(name, mode, 0, state.org, state.bank, parsedLines.size(), parsedLines.size());
					state.sectionSize = 0;
					parsedLines.add(new WLASourceLine(originalLine));
					return;
				}
			}

			// RAM section contents only reserve names, so they are listed without being assembled.
			if (state.ramSectionDefinition) {
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
				return;
			}

			// Struct fields are sized as DB 1, DW 2, DS or DSB n, DSW 2n and INSTANCEOF 0; for
			// example "pos DSW 3" adds a 6-byte field. Lines with fewer than two operands, or
			// whose second operand starts with a dot, add no field. An unknown kind throws and is
			// recorded by the outer handler.
			if (state.structName != null) {
				CharSequence[] operands = splitOperands(trimmedLine);
				if (operands.length >= 2 && !StringUtilities.isEmpty(operands[1]) && operands[1].charAt(0) != '.') {
					int size;
					if (StringUtilities.equalsIgnoreCase(operands[1], "DB")) {
						size = 1;
					}
					else if (StringUtilities.equalsIgnoreCase(operands[1], "DW")) {
						size = 2;
					}
					else if (operands.length >= 3) {
						if (StringUtilities.equalsIgnoreCase(operands[1], "DSB") || StringUtilities.equalsIgnoreCase(operands[1], "DS")) {
							size = evaluateExpression(expressionEvaluator, operands[2]);
						}
						else if (StringUtilities.equalsIgnoreCase(operands[1], "DSW")) {
							size = 2 * evaluateExpression(expressionEvaluator, operands[2]);
						}
						else if (StringUtilities.equalsIgnoreCase(operands[1], "INSTANCEOF")) {
							size = 0;
						}
						else {
							throw new NumberFormatException(trimmedLine.toString());
						}
					}
					else {
						throw new NumberFormatException(trimmedLine.toString());
					}
					state.structFields.add(new Struct.Field(operands[0].toString(), size));
				}
				parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
				return;
			}

			if (startsWithDot) {
				// Matches definition words with "EF" at positions 2-3, such as .DEFINE and .DEF,
				// plus .EQU and .REDEF. Because this runs after the skip checks, definitions in
				// skipped branches take no effect.
				if ((trimmedLine.length() > 4 && Character.toUpperCase(trimmedLine.charAt(2)) == 'E' && Character.toUpperCase(trimmedLine.charAt(3)) == 'F')
						|| StringUtilities.startsWithIgnoreCase(trimmedLine, ".EQU") || StringUtilities.startsWithIgnoreCase(trimmedLine, ".REDEF")) {
					parseDefinition(trimmedLine, definitions, expressionEvaluator);
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				else if (StringUtilities.equalsIgnoreCase(trimmedLine, ".SHIFT")) {
					// shift arguments to the left
					if (localDefinitions != null) {
						int nargs = Integer.parseInt(localDefinitions.get(NARGS).toString());
						if (nargs > 0) {
							// Copy argument values one index to the left
							for (int i = 0; i < nargs - 1; i++) {
								localDefinitions.put(SubCharSequence.from("\\" + (i + 1)), localDefinitions.get(SubCharSequence.from("\\" + (i + 2))));
							}
							localDefinitions.remove(SubCharSequence.from("\\" + nargs));

							// Reduce NARGS count by 1
							localDefinitions.put(NARGS, Integer.toString(nargs - 1));
							localDefinitions.put(NARGS_LOWER_CASE, Integer.toString(nargs - 1));
						}
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".BANK") || StringUtilities.startsWithIgnoreCase(trimmedLine, ".ORG")
						|| StringUtilities.startsWithIgnoreCase(trimmedLine, ".SLOT")) {
					CharSequence[] operands = splitOperands(inlineDefinitions(trimmedLine, definitions));
					if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".SLOT")) {
						try {
							// .SLOT, .BANK and .ORG values that name unknown identifiers are
							// stored as -1, and each line is stored together with the value it
							// set.
							state.slot = expressionEvaluator.evaluate(operands[1]);
						}
						catch (UnknownIdentifierException e) {
							state.slot = -1;
						}
						parsedLines.add(new WLASourceLine(originalLine, state.slot));
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".BANK")) {
						try {
							state.bank = expressionEvaluator.evaluate(operands[1]);
						}
						catch (UnknownIdentifierException e) {
							state.bank = -1;
						}
						// ".BANK n SLOT m" also sets the slot; otherwise, or when m is unresolved,
						// the memory map's default slot is used.
						if (operands.length > 3 && StringUtilities.equalsIgnoreCase(operands[2], "SLOT")) {
							try {
								state.slot = expressionEvaluator.evaluate(operands[3]);
							}
							catch (UnknownIdentifierException e) {
								state.slot = memoryMap.getDefaultSlot();
							}
						}
						else {
							state.slot = memoryMap.getDefaultSlot();
						}
						parsedLines.add(new WLASourceLine(originalLine, state.bank, state.slot));
					}
					else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".ORG")) {
						try {
							state.org = expressionEvaluator.evaluate(operands[1]);
							// Only the .ORGA form, with 'A' as its fifth character, converts the
							// address through the memory map for the current slot.
							boolean updateSize = trimmedLine.length() > 4 && Character.toUpperCase(trimmedLine.charAt(4)) == 'A';
							if (memoryMap != null && updateSize) {
								state.org = memoryMap.resolveAddress(state.slot, state.org);
							}
						}
						catch (UnknownIdentifierException e) {
							state.org = -1;
						}
						parsedLines.add(new WLASourceLine(originalLine, state.org));
					}
					return;
				}
				else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".ENUM")) {
					CharSequence[] operands = splitOperands(inlineDefinitions(trimmedLine, definitions));
					// Inside .ENUM ... .ENDE, the counter holds the address given to the next
					// name, starting at the first operand.
					state.enumCounter = evaluateExpression(expressionEvaluator, operands[1]);
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				else if (StringUtilities.equalsIgnoreCase(trimmedLine, ".ENDE")) {
					state.enumCounter = -1;
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
			}

			// Strips leading labels outside enums. A label counts when a colon follows it or ends
			// the line; otherwise only anonymous labels starting with '+', '-' or '@' are removed.
			// For "loop: ld a,b" the label "loop" and ": " go, leaving "ld a,b". For "- jr -" no
			// colon appears, but "-" is anonymous and is removed, leaving "jr -". The loop repeats
			// while a colon still follows an identifier character or '+'/'-'.
			if (!startsWithDot && state.enumCounter < 0) {
				// strip labels from the beginning of the line
				do {
					CharSequence label = parseLabel(trimmedLine);
					int end = trimmedLine.length() > label.length()
							&& (trimmedLine.charAt(label.length()) == ':' || trimmedLine.charAt(trimmedLine.length() - 1) == ':') ? label.length() : -1;
					if (end <= 0 || !Character.isJavaIdentifierPart(trimmedLine.charAt(end - 1))) {
						label = label.length() > 0 && "+-@".indexOf(label.charAt(0)) >= 0 ? label : "";
					}
					// Stripping also stops when a colon-less line is itself a known macro name, so
					// the name is not removed as a label.
					if (label.length() == 0 || end < 0 && macros.containsKey(SubCharSequence.from(trimmedLine))) {
						break;
					}
					end = Math.max(end, label.length());
					while (end < trimmedLine.length() && ": \t".indexOf(trimmedLine.charAt(end)) >= 0) {
						end++;
					}
					trimmedLine = StringUtilities.subSequence(trimmedLine, end);
				}
				while (StringUtilities.indexOf(trimmedLine, ':') >= 0
						&& (Character.isJavaIdentifierPart(trimmedLine.charAt(StringUtilities.indexOf(trimmedLine, ':') - 1))
								|| "+-".indexOf(trimmedLine.charAt(StringUtilities.indexOf(trimmedLine, ':') - 1)) >= 0));

				// A line holding only labels is stored as written.
				if (StringUtilities.isEmpty(trimmedLine)) {
					parsedLines.add(new WLASourceLine(originalLine));
					return;
				}
			}

			if (trimmedLine.charAt(0) == '.') {
				if (trimmedLine.length() <= 2) {
					parsedLines.add(new WLASourceLine(originalLine));
					return;
				}
				char c = Character.toUpperCase(trimmedLine.charAt(1));
				// Data words (.db, .dw, .ds..., including .dbsin and similar) and .asc words
				// continue to data parsing below after definitions are inlined; other .d or .a
				// words are stored raw.
				if (c == 'D' || (c == 'A' && !StringUtilities.startsWithIgnoreCase(trimmedLine, ".ASCIITABLE"))) {
					if (c == 'A' && !StringUtilities.startsWithIgnoreCase(trimmedLine, ".ASC")) {
						parsedLines.add(new WLASourceLine(originalLine));
						return;
					}
					c = Character.toUpperCase(trimmedLine.charAt(2));
					if (c != 'B' && c != 'W' && c != 'S') {
						parsedLines.add(new WLASourceLine(originalLine));
						return;
					}
				}
				else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".REP")
						&& (StringUtilities.startsWithIgnoreCase(trimmedLine, ".REPT") || StringUtilities.startsWithIgnoreCase(trimmedLine, ".REPEAT"))) {
					// start of repeating lines
					localParsedLines.add(new WLASourceLine(inlineDefinitions(originalLine, definitions)));
					return;
				}
				else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".INC")) {
					// .INCLUDE, .INCBIN and .INCDIR
					parseIncludeDirective(trimmedLine, lineNr, sourceFile, originalLine, state, expressionEvaluator, level);
					return;
				}
				else if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".ASCIITABLE")) {
					state.asciiTableDefinition = true;
					parsedLines.add(new WLASourceLine(originalLine));
					return;
				}
				else {
					parsedLines.add(new WLASourceLine(originalLine));
					return;
				}
			}

			// Global definitions are substituted before enum, data, macro and instruction
			// handling.
			trimmedLine = inlineDefinitions(trimmedLine, definitions);
			// Inside an enum, "name KIND [n]" assigns the counter to name as decimal text and then
			// advances it. With .ENUM $C000, "a DB", "b DW" and "c DSB 4" give a=49152, b=49153,
			// c=49155 and leave the counter at 49159. A malformed line ends the enum and is then
			// parsed as ordinary code.
			if (state.enumCounter >= 0) {
				try {
					CharSequence[] operands = splitOperands(trimmedLine);
					if (operands.length >= 2) {
						addDefinition(operands[0], Integer.toString(state.enumCounter), definitions);
						if (!StringUtilities.isEmpty(operands[1]) && operands[1].charAt(0) != '.') {
							if (StringUtilities.equalsIgnoreCase(operands[1], "DB")) {
								state.enumCounter++;
							}
							else if (StringUtilities.equalsIgnoreCase(operands[1], "DW")) {
								state.enumCounter += 2;
							}
							else if (operands.length >= 3) {
								if (StringUtilities.equalsIgnoreCase(operands[1], "DSB") || StringUtilities.equalsIgnoreCase(operands[1], "DS")) {
									state.enumCounter += evaluateExpression(expressionEvaluator, operands[2]);
								}
								else if (StringUtilities.equalsIgnoreCase(operands[1], "DSW")) {
									state.enumCounter += 2 * evaluateExpression(expressionEvaluator, operands[2]);
								}
								else if (StringUtilities.equalsIgnoreCase(operands[1], "INSTANCEOF")) {
									// the counter is not advanced
								}
								else {
									throw new NumberFormatException(trimmedLine.toString());
								}
							}
							else {
								throw new NumberFormatException(trimmedLine.toString());
							}
						}
					}
					parsedLines.add(new WLASourceLine(-1, lineNr, sourceFile, originalLine));
					return;
				}
				catch (NumberFormatException e) {
					e.printStackTrace();
					state.enumCounter = -1;
				}
			}
			if (trimmedLine.charAt(0) == '.') {
				parseDataDirective(trimmedLine, lineNr, sourceFile, originalLine, state);
				return;
			}
			int whitespaceIndex = StringUtilities.indexOf(trimmedLine, ' ');
			// The first word is looked up as a macro name; the masking makes a line without a
			// space use its full length.
			Macro macro = macros.get(SubCharSequence.from(trimmedLine, 0, Math.min(whitespaceIndex & Integer.MAX_VALUE, trimmedLine.length())));
			if (macro != null) {
				// Counts calls per macro, starting at 0, and the count becomes the \@ value so
				// labels built with \@ differ per call; the third call gets 2.
				Integer i = macroCalls.get(SubCharSequence.from(macro.getName()));
				if (i == null) {
					i = 0;
				}
				else {
					i = i.intValue() + 1;
				}
				macroCalls.put(SubCharSequence.from(macro.getName()), i);

				// determine indentation
				int labelEnd = 0;
				while (labelEnd < originalLine.length() && originalLine.charAt(labelEnd) > ' ' && originalLine.charAt(labelEnd) != ':') {
					labelEnd++;
				}
				if (labelEnd >= originalLine.length() || originalLine.charAt(labelEnd) != ':') {
					labelEnd = -1;
				}
				CharSequence tmpLine = StringUtilities.subSequence(originalLine, labelEnd + 1, originalLine.length());
				int tabEnd = 0;
				while (tabEnd < tmpLine.length() && tmpLine.charAt(tabEnd) <= ' ') {
					tabEnd++;
				}
				StringBuilder indentStringBuilder = new StringBuilder(StringUtilities.subSequence(tmpLine, 0, tabEnd));
				while (indentStringBuilder.length() < tabEnd + labelEnd + 1) {
					indentStringBuilder.append(' ');
				}
				String indent = indentStringBuilder.toString();

				// The call line is kept as a comment, with the label before the ';' and the first
				// whitespace character dropped, so "L: FOO 1" becomes "L:;FOO 1".
				parsedLines.add(new WLASourceLine(StringUtilities.concat(labelEnd >= 0 ? StringUtilities.concat(StringUtilities.subSequence(originalLine, 0, labelEnd + 1), ";") : ";",
						(tabEnd > 0 ? StringUtilities.subSequence(tmpLine, 1) : tmpLine))));

				Map<SubCharSequence, CharSequence> macroDefs = new HashMap<SubCharSequence, CharSequence>();
				CharSequence[] operands = splitOperands(StringUtilities.subSequence(trimmedLine, Math.min(whitespaceIndex & Integer.MAX_VALUE, trimmedLine.length())));
				// Each argument is replaced by its decimal value when it evaluates, or kept as
				// text otherwise, and is bound to \1, \2 and so on.
				for (int arg = 0; arg < operands.length; arg++) {
					try {
						operands[arg] = SubCharSequence.from(Integer.toString(expressionEvaluator.evaluate(operands[arg])));
					}
					catch (RuntimeException | UnknownIdentifierException e) {
						// no action
					}
					macroDefs.put(SubCharSequence.from("\\" + (arg + 1)), operands[arg]);
				}
				macroDefs.put(SubCharSequence.from("\\@"), Integer.toString(i));

				CharSequence[] params = macro.getParams();
				// Named parameters receive the same values; surplus arguments are reachable only
				// by number, and parameters without an argument stay undefined.
				for (int arg = 0; arg < params.length && arg < operands.length; arg++) {
					addDefinition(params[arg], operands[arg], macroDefs);
				}
				macroDefs.put(NARGS, Integer.toString(operands.length));
				macroDefs.put(NARGS_LOWER_CASE, Integer.toString(operands.length));

				// Body lines are parsed again with the call's indent prepended and the argument
				// bindings as local definitions, sharing the caller's collecting list.
				for (Z80SourceLine sourceLine : macro.getLines()) {
					readLine(state, sourceLine.getLineNumber(), sourceLine.getFile(), StringUtilities.concat(indent, sourceLine.toString()), localParsedLines,
							macroDefs, level + 1);
				}
				parsedLines.add(new WLASourceLine(";" + (!StringUtilities.isEmpty(indent) ? indent.substring(1) : indent) + "END OF " + macro.getName()));
				return;
			}
			try {
				// Anything left is treated as an instruction, and its size is added to the current
				// section's byte count.
				Z80Instruction instr = assembler.assemble(trimmedLine.toString());
				parsedLines.add(new WLASourceLine(lineNr, sourceFile, originalLine, instr));
				state.sectionSize += instr.getSize();
				return;
			}
			catch (ParseException e) {
				try {
					// perhaps a label was not properly handled in the step above
					CharSequence[] operands = splitOperands(trimmedLine);
					if (operands.length > 1) {
						trimmedLine = StringUtilities.trim(StringUtilities.subSequence(trimmedLine, operands[0].length()));
						Z80Instruction instr = assembler.assemble(trimmedLine.toString());
						parsedLines.add(new WLASourceLine(lineNr, sourceFile, originalLine, instr));
						state.sectionSize += instr.getSize();
						return;
					}
				}
				catch (ParseException e1) {
					// When the retry also fails on a dot line, the line is handled as an include
					// or data directive instead.
					if (!StringUtilities.isEmpty(trimmedLine) && trimmedLine.charAt(0) == '.') {
						if (StringUtilities.startsWithIgnoreCase(trimmedLine, ".INC")) {
							parseIncludeDirective(trimmedLine, lineNr, sourceFile, originalLine, state, expressionEvaluator, level);
							return;
						}
						parseDataDirective(trimmedLine, lineNr, sourceFile, originalLine, state);
						return;
					}
				}
				catch (Exception e1) {
					// no action
				}
				// The first parse error is recorded, and the line is then stored as written by the
				// statement at the end of the method.
				state.addException(e);
			}
			catch (Exception e) {
				state.addException(e);
			}
		}
		catch (AbortException e) {
			// AbortException is passed on so it leaves readLines, rather than being recorded like
			// other runtime errors.
			throw e;
		}
		catch (RuntimeException e) {
			// A failed line also discards any repeat block being collected.
			state.addException(e);
			localParsedLines.clear();
		}

		parsedLines.add(new WLASourceLine(originalLine));
	}

	/**
	 * Cleans the given line and returns only the label of the line.
	 *
	 * @param line the cleaned line
	 * @return the label text
	 */
	public static CharSequence parseLabel(CharSequence line) {
		// Skips leading whitespace, then takes a run of '+', a run of '-', or an identifier that
		// may also contain '.' and '@'. It returns "" when none of these starts the text. "  ++
		// foo" gives "++", "loop: nop" gives "loop", and "1abc" gives "".
		int length = line.length();
		int index = 0;
		while (index < length && line.charAt(index) <= ' ') {
			index++;
		}
		int start = index;
		if (index < length) {
			char c = line.charAt(index++);
			if (c == '+') {
				while (index < length && line.charAt(index) == '+') {
					index++;
				}
			}
			else if (c == '-') {
				while (index < length && line.charAt(index) == '-') {
					index++;
				}
			}
			else if (isLabelStart(c)) {
				while (index < length && isLabelPart(line.charAt(index))) {
					index++;
				}
			}
			else {
				// Steps back over the character just read, so the empty label is returned.
				index--;
			}
		}
		if (index <= start) {
			return "";
		}
		return SubCharSequence.from(line, start, index);
	}

	/** @formatter:off */
	private static boolean isLabelStart(char c) {
		// Besides Java identifier starts such as letters, '_' and '$', labels may begin with '@'
		// or the digit 0.
		return Character.isJavaIdentifierStart(c) ||
			   c == '@' ||
			   c == '0';
	}
	/** @formatter:on */

	private static boolean isLabelPart(char c) {
		return Character.isJavaIdentifierPart(c) ||
				c == '.' || c == '@';
	}

	/**
	 * Splits a line into operands at whitespace, commas and other separators. Quoted strings,
	 * character literals and bracketed groups stay whole, and fragments joined by operators are
	 * merged again. Text after ';' is ignored. ".db 1, "a b", (2+3)" yields ".db", "1", "\"a b\""
	 * and "(2+3)".
	 */
	private static CharSequence[] splitOperands(CharSequence line) {
		List<CharSequence> operands = new ArrayList<CharSequence>();
		int last = 0;
		boolean addSpecialOperator = false;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == ';') {
				addOperandToList(line, last, i, addSpecialOperator, operands);
				last = i = line.length();
			}
			else if (c == '\'') {
				addOperandToList(line, last, i, addSpecialOperator, operands);
				last = i;
				// A character literal is one or two characters after the quote, two when it starts
				// with a backslash. It becomes its own operand only if a closing quote follows.
				i++;
				if (i < line.length() && line.charAt(i) == '\\') {
					i++;
				}
				i++;
				if (i < line.length() && line.charAt(i) == '\'') {
					addOperandToList(line, last, i + 1, false, operands);
				}
				last = i + 1;
				addSpecialOperator = false;
			}
			else if (c == '"' && !(i > 0 && line.charAt(i - 1) == '\\')) {
				addOperandToList(line, last, i, addSpecialOperator, operands);
				last = i;
				i++;
				while (i < line.length() && !(line.charAt(i) == '"' && !(line.charAt(i - 1) == '\\'))) {
					i++;
				}
				if (i >= line.length()) {
					// An unclosed string aborts splitting with an exception that readLine records.
					throw new IllegalArgumentException("Missing closing quotation mark in " + line);
				}
				addOperandToList(line, last, i + 1, false, operands);
				last = i + 1;
			}
			else if (c == '(') {
				// A '(' right after an identifier character, as in a function call, stays attached
				// to the current operand; otherwise the bracket starts a new operand.
				if (i < 1 || !Character.isJavaIdentifierPart(line.charAt(i - 1))) {
					// not a simple bracket
					addOperandToList(line, last, i, addSpecialOperator, operands);
					last = i;
				}
				int openBrackets = 0;
				while (i < line.length()) {
					c = line.charAt(i);
					if (c == '"') {
						i++;
						while (i < line.length() && !(line.charAt(i) == '"' && !(line.charAt(i - 1) == '\\'))) {
							i++;
						}
					}
					else if (c == '(') {
						openBrackets++;
					}
					else if (c == ')') {
						openBrackets--;
						if (openBrackets == 0) {
							break;
						}
					}
					i++;
				}
				addSpecialOperator = false;
				addOperandToList(line, last, Math.min(line.length(), i + 1), addSpecialOperator, operands);
				last = i + 1;
			}
			else if ((!Character.isJavaIdentifierPart(c) && OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(c) < 0) || (c == '$' && last != i)) {
				// a separator ends the current operand
				if (addOperandToList(line, last, i, addSpecialOperator, operands)) {
					addSpecialOperator = false;
				}
				if (c > ' ') {
					// After a comma, or after an operand starting with a dot, the next operand is
					// added on its own even if it starts with an operator, so ".db -1" keeps "-1"
					// apart from ".db".
					addSpecialOperator = c == ',';
				}
				if (line.charAt(last) == '.') {
					// do not add any operators to lines starting with a dot
					addSpecialOperator = true;
				}
				last = c == '$' ? i : i + 1;
			}
		}
		addOperandToList(line, last, line.length(), addSpecialOperator, operands);
		return operands.toArray(new CharSequence[operands.size()]);
	}

	/**
	 * Returns whether a non-empty operand was added. A fragment starting with an operator, or
	 * following one ending with an operator, is appended to the previous operand: "x + 1" becomes
	 * "x+", then "x+1".
	 */
	private static boolean addOperandToList(CharSequence line, int start, int end, boolean addSpecialOperator, List<CharSequence> operands) {
		if (end > start) {
			CharSequence op = StringUtilities.subSequence(line, start, end);
			CharSequence last = operands.isEmpty() ? null : operands.get(operands.size() - 1);
			if (!operands.isEmpty() && !addSpecialOperator && (OPERATORS.indexOf(line.charAt(start)) >= 0 || (last != null && OPERATORS.indexOf(last.charAt(last.length() - 1)) >= 0))) {
				// resolve operators followed by a whitespace
				operands.set(operands.size() - 1, StringUtilities.concat(operands.get(operands.size() - 1), op));
			}
			else {
				operands.add(op);
			}
			return true;
		}
		return false;
	}

	private static void addDefinition(CharSequence key, CharSequence value, Map<SubCharSequence, CharSequence> definitions) {
		definitions.put(SubCharSequence.from(key), value);
	}

	/**
	 * Replaces each token that is a key in the map with its value. Empty values are left
	 * unsubstituted, so a valueless definition keeps its name in the text. offset tracks how much
	 * earlier replacements shifted the text, because token positions refer to the unchanged line.
	 * Replacing X at 5..6 with "(16)" moves later tokens by +3.
	 */
	private static CharSequence inlineDefinitions(CharSequence line, Map<SubCharSequence, CharSequence> definitions) {
		if (definitions == null || definitions.isEmpty()) {
			return line;
		}
		int offset = 0;
		for (SubCharSequence sb : splitTokens(line)) {
			CharSequence val = definitions.get(sb);
			if (val != null && val.length() > 0) {
				// In a line starting with a dot, numeric values are wrapped in parentheses: with
				// SIZE defined as 16, ".dsb SIZE" becomes ".dsb (16)".
				if (line.charAt(0) == '.' && Character.isDigit(val.charAt(0))) {
					// wrap numeric values in parentheses within directives
					val = StringUtilities.concat(StringUtilities.concat("(", val), ")");
				}
				if (val != null) {
					CharSequence start = line.subSequence(0, offset + sb.getBeginIndex());
					CharSequence end = line.subSequence(offset + sb.getEndIndex(), line.length());
					line = StringUtilities.concat(StringUtilities.concat(start, val), end);
					offset += val.length() - (sb.getEndIndex() - sb.getBeginIndex());
				}
			}
		}
		return line;
	}

	/**
	 * Finds identifier-like tokens that may be replaced. They start with a letter or one of '?',
	 * '.', '_', '$' and continue with letters, digits and those characters. Quoted text and
	 * anything after ';' are skipped, tokens starting with '$' are dropped, and \digits or \@ are
	 * returned on their own. "ld a,\1+LEN" yields "ld", "a", "\1" and "LEN".
	 */
	private static List<SubCharSequence> splitTokens(CharSequence line) {
		List<SubCharSequence> tokens = new ArrayList<SubCharSequence>();
		int last = 0;
		for (int i = 0; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == ';') {
				if (i > last && line.charAt(last) != '$') {
					tokens.add(SubCharSequence.from(line, last, i));
				}
				last = i = line.length();
			}
			else if (c == '"') {
				i++;
				while (i < line.length() && !(line.charAt(i) == '"' && !(line.charAt(i - 1) == '\\'))) {
					i++;
				}
				last = i + 1;
			}
			else if (i == last ? !Character.isLetter(c) : (!Character.isLetterOrDigit(c))) {
				if (c != '?' && c != '.' && c != '_' && c != '$') {
					if (i > last && line.charAt(last) != '$') {
						tokens.add(SubCharSequence.from(line, last, i));
					}
					last = i + 1;
				}
			}

			if (c == '\\') {
				if (i > last && line.charAt(last) != '$') {
					tokens.add(SubCharSequence.from(line, last, i));
				}
				int index = i;
				i++;
				if (line.charAt(i) == '@') {
					i++;
				}
				else {
					while (i < line.length() && Character.isDigit(line.charAt(i))) {
						i++;
					}
				}
				if (i > index + 1 && line.charAt(index) != '$') {
					tokens.add(SubCharSequence.from(line, index, i));
				}
				// The loop's increment then also passes the character after the escape, so in
				// "\1+LEN" the '+' is stepped over and "LEN" starts a new token.
				last = i + 1;
			}
		}
		if (line.length() > last && line.charAt(last) != '$') {
			tokens.add(SubCharSequence.from(line, last, line.length()));
		}
		return tokens;
	}

	/**
	 * ".DEFINE NAME expr" stores the evaluated value as decimal text, so ".DEFINE SIZE 4 * 4"
	 * stores "16". A value naming unknown identifiers stores "-1", one that cannot be evaluated
	 * stores nothing, and a name without a value stores "", which .IFDEF still sees as defined.
	 */
	private static void parseDefinition(CharSequence line, Map<SubCharSequence, CharSequence> definitions, ExpressionEvaluator expressionEvaluator) {
		CharSequence[] operands = splitOperands(line);
		if (operands.length >= 3) {
			if (StringUtilities.isEmpty(operands[1]) || !Character.isJavaIdentifierStart(operands[1].charAt(0))) {
				// Names that do not start like a Java identifier are reported on standard error
				// and ignored.
				System.err.println("A definition must be a valid identifier: " + operands[1]);
				return;
			}
			operands[2] = inlineDefinitions(operands[2], definitions);
			try {
				int val = expressionEvaluator.evaluate(operands[2]);
				addDefinition(operands[1], Integer.toString(val), definitions);
			}
			catch (EvaluateException e) {
				// the value cannot be evaluated statically, so no definition is added
			}
			catch (UnknownIdentifierException e) {
				addDefinition(operands[1], "-1", definitions);
			}
		}
		else if (operands.length >= 2) {
			if (StringUtilities.isEmpty(operands[1]) || !Character.isJavaIdentifierStart(operands[1].charAt(0))) {
				System.err.println("A definition must be a valid identifier: " + operands[1]);
				return;
			}
			addDefinition(operands[1], "", definitions);
		}
	}

	private static void parseIncludeDirective(CharSequence line, int lineNr, File sourceFile, CharSequence originalLine, ParsingState state,
			ExpressionEvaluator expressionEvaluator, int level) {
		List<Z80SourceLine> parsedLines = state.lines;
		CharSequence[] operands = splitOperands(line);
		if (StringUtilities.startsWithIgnoreCase(operands[0], ".INCLUDE")) {
			if (operands.length > 1) {
				CharSequence fileName = operands[1].charAt(0) == '"' ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1];
				File file = getFile(fileName.toString(), state);
				try {
					// read the file recursively
					parsedLines.add(new WLASourceLine(";* " + originalLine));
					readLines(file, state, level + 1);
					parsedLines.add(new WLASourceLine(";* END OF " + originalLine));
				}
				catch (IOException e) {
					parsedLines.add(new WLASourceLine(";* END OF " + originalLine + ": Failed to read include file: " + e.getMessage()));
				}
			}
		}
		else if (StringUtilities.startsWithIgnoreCase(operands[0], ".INCBIN")) {
			if (operands.length > 1) {
				int read = -1;
				int skip = 0;
				// READ n sets the byte count and SKIP n sets the starting offset; each keyword
				// takes the operand after it.
				for (int i = 2; i + 1 < operands.length; i++) {
					if (StringUtilities.equalsIgnoreCase(operands[i], "READ")) {
						read = evaluateExpression(expressionEvaluator, operands[i + 1]);
					}
					else if (StringUtilities.equalsIgnoreCase(operands[i], "SKIP")) {
						skip = evaluateExpression(expressionEvaluator, operands[i + 1]);
					}
				}
				CharSequence fileName = operands[1].charAt(0) == '"' ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1];
				File file = getFile(fileName.toString(), state);
				// A file not found beside the root file is looked up again in the root file's
				// grandparent directory.
				if (!file.exists() && state.rootFile.getParentFile() != null) {
					file = new File(state.rootFile.getParentFile().getParentFile(), fileName.toString());
				}
				if (read < 0 && !file.exists()) {
					parsedLines.add(new WLASourceLine(originalLine + " ; File does not exist: " + file.getAbsolutePath()));
					return;
				}
				// Without READ, the size is the file length minus SKIP: a 100-byte file with SKIP
				// 10 gives 90 bytes. An unresolved READ or SKIP is negative and leads to the
				// "Failed to determine size" line.
				int size = read >= 0 ? read : (int) file.length() - skip;
				if (size >= 0 && skip >= 0 && read != EVALUATION_FAILED) {
					try {
						FileInputStream in = new FileInputStream(file);
						in.skip(skip);
						// At most the first 33 bytes are kept as a preview; the full size still
						// counts toward the section.
						int[] bytes = new int[Math.min(33, size)];
						byte[] temp = new byte[bytes.length];
						in.read(temp);
						for (int i = 0; i < bytes.length; i++) {
							bytes[i] = temp[i] & 0xFF;
						}
						parsedLines.add(new WLASourceLine(size, lineNr, sourceFile, originalLine, bytes));
						in.close();
					}
					catch (IOException e) {
						// A file that cannot be read still contributes the size given by READ,
						// without preview bytes.
						parsedLines.add(new WLASourceLine(size, lineNr, sourceFile, originalLine));
					}
					state.sectionSize += size;
				}
				else {
					parsedLines.add(new WLASourceLine(originalLine + " ; Failed to determine size"));
				}
				return;
			}
		}
		else if (StringUtilities.startsWithIgnoreCase(operands[0], ".INCDIR")) {
			// The directory set here is used by getFile for later includes.
			state.incDir = (operands[1].charAt(0) == '"' ? operands[1].subSequence(1, operands[1].length() - 1) : operands[1]).toString();
			parsedLines.add(new WLASourceLine(originalLine));
		}
	}

	private static File getFile(String fileName, ParsingState context) {
		File file;
		if (new File(fileName).isAbsolute()) {
			file = new File(fileName);
		}
		else {
			File sourceFile = context.rootFile;
			// relative paths and the include directory are resolved against the directory of the root file
			File incDirFile = context.incDir.isEmpty() ? null : new File(sourceFile.getParentFile(), context.incDir);
			if (incDirFile != null && new File(incDirFile, fileName).exists()) {
				file = new File(incDirFile, fileName);
			}
			else {
				file = new File(sourceFile.getParentFile(), fileName);
			}
		}
		return file;
	}

	/**
	 * Sizes data directives and keeps up to maxBytePrefixLength of their leading byte values, with
	 * -1 for bytes that cannot be resolved. The line's byte count is added to the current section
	 * size.
	 */
	private static void parseDataDirective(CharSequence line, int lineNr, File sourceFile, CharSequence originalLine, ParsingState state) {
		ExpressionEvaluator expressionEvaluator = state.expressionEvaluator;
		List<Z80SourceLine> parsedLines = state.lines;
		int maxPrefixLength = state.maxBytePrefixLength;
		CharSequence[] operands = splitOperands(line);
		if (operands[0].length() > 2 && Character.toUpperCase(operands[0].charAt(1)) == 'D') {
			char width = Character.toUpperCase(operands[0].charAt(2));
			// The element size is 2 for .dw and .dsw, 1 for .db and .ds or .dsb, and 0 otherwise.
			int size = width == 'W' ? 2 : width == 'B' ? 1 : width == 'S' ? (operands[0].length() > 3 && Character.toUpperCase(operands[0].charAt(3)) == 'W') ? 2 : 1 : 0;

			int[] prefix = null;
			int space = 0;
			if (width == 'S') {
				space = evaluateExpression(expressionEvaluator, operands[1]);
				if (operands.length > 2) {
					int value = evaluateExpression(expressionEvaluator, operands[2]);
					if (value != EVALUATION_FAILED) {
						// A fill value for .dsw, or for a non-positive count, is spread low byte
						// first over min(cap, count) entries. ".dsw 3 $1234" with cap 4 gives
						// 0x34, 0x12, 0x34. A byte fill stores the value once.
						if (size != 1 || space <= 0) {
							prefix = new int[Math.min(maxPrefixLength, space)];
							for (int i = 0; i < prefix.length; i++) {
								prefix[i] = value >> (8 * (i & (size - 1))) & 0xFF;
							}
						}
						else {
							prefix = new int[] { value };
						}
					}
				}
			}
			else if (operands[0].length() > 3) {
				// For .dbrnd-style words the count is the first operand, for sin/cos tables the
				// second; their bytes are not previewed.
				if (StringUtilities.startsWithIgnoreCase(operands[0], "RND", 3)) {
					space = evaluateExpression(expressionEvaluator, operands[1]);
				}
				else if (StringUtilities.startsWithIgnoreCase(operands[0], "SIN", 3) || StringUtilities.startsWithIgnoreCase(operands[0], "COS", 3)) {
					space = evaluateExpression(expressionEvaluator, operands[2]);
				}
			}
			else {
				// Counts elements: a quoted string contributes its length minus quotes and escaped
				// quotes, and any other operand counts as one.
				for (int i = 1; i < operands.length; i++) {
					if (operands[i].charAt(0) == '"') {
						space += operands[i].length() - StringUtilities.count(operands[i], "\\\"") - 2;
					}
					else {
						space++;
					}
				}
				prefix = new int[Math.min(maxPrefixLength, space * size)];
				int idx = 0;
				// idx counts bytes, so idx / size picks the operand and idx & (size - 1) picks its
				// byte, low byte first. ".dw $1234, 5" with cap 4 gives 0x34, 0x12, 5, 0. ".db
				// "AB", 1" gives 65, 66, 1, since string characters fill several entries and i--
				// undoes the loop's extra step.
				for (int i = 0; i < prefix.length; i++) {
					try {
						CharSequence data = operands[1 + idx / size];
						if (data.charAt(0) == '"') {
							for (int j = 1; j < data.length() - 1 && i < prefix.length; j++) {
								if (data.charAt(j) == '\\') {
									j++;
									switch (data.charAt(j)) {
									case '0':
										prefix[i++] = 0;
										break;
									case 'n':
										prefix[i++] = 10;
										break;
									case 'r':
										prefix[i++] = 13;
										break;
									case 't':
										prefix[i++] = 9;
										break;
									case '\\':
									case '\'':
									case '"':
										prefix[i++] = data.charAt(j);
										break;
									}
								}
								else {
									// Characters outside 0-255 cannot be a single byte and are
									// marked -1.
									prefix[i++] = data.charAt(j) < 256 ? data.charAt(j) : -1;
								}
							}
							i--;
						}
						else {
							int value = evaluateExpression(expressionEvaluator, operands[1 + idx / size]);
							prefix[i] = value != EVALUATION_FAILED ? value >> (8 * (idx & (size - 1))) & 0xFF : -1;
						}
					}
					catch (AbortException e) {
						throw e;
					}
					catch (RuntimeException e) {
						prefix[i] = -1;
					}
					idx++;
				}
			}
			// For example, ".dsw 3" reserves 6 bytes. A negative count, such as an unresolved one,
			// gives size 0, and the line is stored without a size.
			size = space < 0 ? 0 : space * size;
			if (size > 0) {
				parsedLines.add(new WLASourceLine(size, lineNr, sourceFile, originalLine, prefix));
			}
			else {
				parsedLines.add(new WLASourceLine(originalLine));
			}
			state.sectionSize += size;
		}
		else if (StringUtilities.startsWithIgnoreCase(operands[0], ".ASC")) {
			// The .asc size is the string length minus escaped characters and the two quotes.
			int size = operands[1].length() - StringUtilities.countEscapedChars(operands[1]) - 2;
			parsedLines.add(new WLASourceLine(size, lineNr, sourceFile, originalLine, null));
			state.sectionSize += size;
		}
		else {
			parsedLines.add(new WLASourceLine(originalLine));
		}
	}

	/**
	 * Maps an unknown identifier to EVALUATION_FAILED; any other exception from the evaluator
	 * propagates.
	 */
	private static int evaluateExpression(ExpressionEvaluator expressionEvaluator, CharSequence expression) {
		try {
			return expressionEvaluator.evaluate(expression);
		}
		catch (UnknownIdentifierException e) {
			return EVALUATION_FAILED;
		}
	}

	/**
	 * This class encapsulates the state of the parsing process.
	 */
	private static class ParsingState {

		/**
		 * Non-null between .STRUCT and .ENDST, while fields are being collected.
		 */
		CharSequence structName;

		List<Struct.Field> structFields;

		/**
		 * -1 outside an enum; inside one, it is the value given to the next name.
		 */
		int enumCounter = -1;

		/**
		 * The current .ORG, .BANK and .SLOT values, or -1 when unresolved; new sections take org
		 * and bank from here.
		 */
		int org;

		int bank;

		/**
		 * Bank size used for banks added by BANKS or .ROMBANKS.
		 */
		int bankSize;

		int slot;

		/**
		 * Slot size used for slots declared by later SLOT lines.
		 */
		int slotSize;

		/**
		 * The output list shared by every nested read, macro expansion and replay.
		 */
		final List<Z80SourceLine> lines = new ArrayList<Z80SourceLine>();

		final List<Section> sections = new ArrayList<Section>();

		final List<Struct> structs = new ArrayList<Struct>();

		final List<Exception> exceptions = new ArrayList<Exception>();

		/**
		 * Base directory source for include lookup; null when parsing a string without a file.
		 */
		final File rootFile;

		/**
		 * Cap on the leading data bytes stored per data line.
		 */
		final int maxBytePrefixLength;

		/**
		 * Include directory from .INCDIR; empty means none is set.
		 */
		String incDir = "";

		/**
		 * Replaced by .ROMBANKS, BANKSTOTAL and .MEMORYMAP respectively; null until then.
		 */
		ROMBankMap romBankMap;

		MemoryMap memoryMap;

		/**
		 * Set between .ENDASM and .ASM; those lines are listed unparsed.
		 */
		boolean asmDisabled;

		Macro currentMacro;

		/**
		 * Bytes counted since the last .SECTION, used to size and pad sections.
		 */
		int sectionSize;

		Section currentSection;

		/**
		 * Number of .IF directives opened inside a skipped branch and not yet closed.
		 */
		int nestedIfs;

		boolean blockComment;

		/**
		 * Set while the current if-branch is being skipped.
		 */
		boolean skipToNextIfPart;

		/**
		 * Set once a branch of the current if-chain has been taken, so later .ELSE and .ELIF keep
		 * skipping.
		 */
		boolean skipToEndIfPart;

		boolean romBankMapDefinition;

		boolean memoryMapDefinition;

		boolean ramSectionDefinition;

		boolean asciiTableDefinition;

		/**
		 * Global definitions from .DEFINE, enums and INDEX variables, all stored as text.
		 */
		final Map<SubCharSequence, CharSequence> definitions = new HashMap<SubCharSequence, CharSequence>();

		final Map<SubCharSequence, Macro> macros = new HashMap<SubCharSequence, Macro>();

		/**
		 * Number of calls per macro so far, the source of \@.
		 */
		final Map<SubCharSequence, Integer> macroCalls = new HashMap<SubCharSequence, Integer>();

		final Z80Assembler assembler;

		final ExpressionEvaluator expressionEvaluator;

		public ParsingState(File sourceFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator, int maxBytePrefixLength) {
			rootFile = sourceFile;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxBytePrefixLength = maxBytePrefixLength;
		}

		public void addException(Exception e) {
			exceptions.add(e);
		}
	}

	/**
	 * Exposes the parse output by keeping references to the state's lists and maps rather than
	 * copies.
	 */
	public static class ParseResult extends AbstractZ80ParseResult {

		private final List<Z80SourceLine> lines;

		private final List<Section> sections;

		private final List<Struct> structs;

		private final List<Exception> exceptions;

		private final ROMBankMap romBankMap;

		private final MemoryMap memoryMap;

		public ParseResult(ParsingState context) {
			lines = context.lines;
			sections = context.sections;
			structs = context.structs;
			exceptions = context.exceptions;
			romBankMap = context.romBankMap;
			memoryMap = context.memoryMap;
		}

		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}

		@Override
		public List<Section> getSections() {
			return sections;
		}

		public List<Struct> getStructs() {
			return structs;
		}

		@Override
		public List<Exception> getExceptions() {
			return exceptions;
		}

		@Override
		public ROMBankMap getROMBankMap() {
			return romBankMap;
		}

		@Override
		public MemoryMap getMemoryMap() {
			return memoryMap;
		}

		@Override
		public AssemblerDialect getDialect() {
			// The output is tied to the WLA SMS dialect.
			return WlaSmsDialect.getInstance();
		}

	}

}
