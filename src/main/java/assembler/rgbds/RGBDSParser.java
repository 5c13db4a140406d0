package assembler.rgbds;

import assembler.AbortException;
import assembler.AbstractZ80ParseResult;
import assembler.EnumTrie;
import assembler.Macro;
import assembler.ROMBankMap;
import assembler.Section;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.parsers.UnknownIdentifierException;

import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import platform.debugger.EvaluateException;

import util.string.StringUtilities;
import util.string.SubCharSequence;

/**
 * A source file parser for RGBDS assembly files.
 **/
public final class RGBDSParser {

	private static final SubCharSequence NARGS = SubCharSequence.from("_NARG");

	private static final String OPERATORS = "|&^<>+-!=%~*/";
	private static final String OPERATORS_AND_IDENTIFIER_SYMBOLS = OPERATORS + "{}:?#.@";
	private static final int MAX_CONCAT_LENGTH = 1000;

	/**
	 * Sentinel for a failed evaluation, equal to -1073741824. Callers compare against it instead
	 * of catching exceptions, so a real expression that yields exactly this value is treated as a
	 * failure.
	 */
	private static final int EVALUATION_FAILED = -1 << 30;

	private static final EnumTrie keywordTrie = new EnumTrie(Keyword.class);

	private RGBDSParser() {
		// private constructor so the class cannot be instantiated
	}

	/**
	 * Read lines from an RGBDS assembly text file.
	 * 
	 * @param file the RGBDS assembly text file
	 * @param asm the assembler used for the instructions
	 * @param expr an expression evaluator
	 * @return the parse result
	 * @throws IOException if reading the file fails
	 */
	public static ParseResult readLines(File file, Z80Assembler asm, ExpressionEvaluator expr) throws IOException {
		return readLines(file, new ParsingState(file, asm, expr, 4), 1);
	}

	/**
	 * Read lines from RGBDS assembly source code.
	 * 
	 * @param source the assembly source code
	 * @param maxBytePrefixLength the maximum number of data bytes stored for a source line
	 * @param asm the assembler used for the instructions
	 * @param expr an expression evaluator
	 * @return the parse result
	 * @throws IOException if reading the source fails
	 */
	public static ParseResult readLines(String source, int maxBytePrefixLength, Z80Assembler asm, ExpressionEvaluator expr) throws IOException {
		return readLines(new StringReader(source), null, maxBytePrefixLength, asm, expr);
	}

	/**
	 * Read lines from RGBDS assembly source code.
	 * 
	 * @param reader the reader for accessing the RGBDS assembly code
	 * @param file the file the code is read from (could be {@code null} if none)
	 * @param maxBytePrefixLength the maximum number of data bytes stored for a source line
	 * @param asm the assembler used for the instructions
	 * @param expr an expression evaluator
	 * @return the parse result
	 * @throws IOException if reading the file fails
	 */
	public static ParseResult readLines(Reader reader, File file, int maxBytePrefixLength, Z80Assembler asm, ExpressionEvaluator expr) throws IOException {
		return readLines(reader, file, new ParsingState(file, asm, expr, maxBytePrefixLength), 1);
	}

	/**
	 * Read lines from an RGBDS assembly text file.
	 * 
	 * @param file the RGBDS assembly text file
	 * @param state the state of the parsing process
	 * @param recursiveCall the depth of nested includes
	 * @return the parse result
	 * @throws IOException if reading the file fails
	 */
	private static ParseResult readLines(File file, ParsingState state, int recursiveCall) throws IOException {
		return readLines(new FileInputStream(file), file, state, recursiveCall);
	}

	/**
	 * Read lines from an RGBDS assembly input stream.
	 *
	 * @param in the input stream to read the lines from
	 * @param file the RGBDS assembly text file (could be {@code null} if none)
	 * @param state the state of the parsing process
	 * @param recursiveCall the depth of nested includes
	 * @return the parse result
	 * @throws IOException if reading the file fails
	 */
	private static ParseResult readLines(InputStream in, File file, ParsingState state, int recursiveCall) throws IOException {
		return readLines(new InputStreamReader(in, "UTF-8"), file, state, recursiveCall);
	}

	/**
	 * Read lines from RGBDS assembly source code.
	 *
	 * @param reader used for reading the assembly code
	 * @param file the RGBDS assembly text file (could be {@code null} if none)
	 * @param state the state of the parsing process
	 * @param recursiveCall the depth of nested includes
	 * @return the parse result
	 * @throws IOException if reading the file fails
	 */
	private static ParseResult readLines(Reader reader, File file, ParsingState state, int recursiveCall) throws IOException {
		List<Z80SourceLine> lines = new ArrayList<>();
		BufferedReader rin = (reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader));

		int lineNumber = 0;
		// Only the outermost file gets a start marker; included files are marked at their INCLUDE
		// line.
		if (file != null && recursiveCall == 1)
			state.lines.add(new RGBDSSourceLine(-1, file, ";* BEGINNING OF " + file.getName()));
		String line;
		while ((line = rin.readLine()) != null)
			readLine(state, lineNumber++, file, line, lines, null, recursiveCall + 1);
		// add leftover line continuation
		if (state.lineContinuation != null) {
			CharSequence rest = state.lineContinuation;
			state.lineContinuation = null;
			readLine(state, lineNumber, file, rest, lines, null, recursiveCall + 1);
		}
		reader.close();
		if (state.blockComment) {
			System.err.println("Block comment was still open at the end of a file");
		}
		state.blockComment = false;
		state.addParsedFile(file);

		// After the root file, other project files are parsed at the root level, each with a fresh
		// section state and new charmaps. Files already parsed are skipped, so none is read twice.
		if (file != null && file == state.rootFile) {
			File dir = file.getParentFile();
			String dirName = dir.getName();
			File homeFile = new File(dir, "home.asm");
			File finalIncludeDir = null;
			
			// A directory with one of these names, or one whose parent is a VS Code project or a
			// Git repository, is taken as the source folder. All files in its parent are then
			// read.
			if ("src".equalsIgnoreCase(dirName)
			||  "srcs".equalsIgnoreCase(dirName)
			||  "source".equalsIgnoreCase(dirName)
			||  "code".equalsIgnoreCase(dirName)
			||  isVSCodeProject(dir.getParentFile())
			||  isGitRepository(dir.getParentFile())) {
				// the main directory of the project seems to be the parent of the src directory
				finalIncludeDir = dir.getParentFile() != null ? dir.getParentFile() : dir;
			} else if ("main.asm".equals(file.getName()) && homeFile.exists()) {
				// the src directory seems to be the main directory
				finalIncludeDir = dir;
			} else if (isVSCodeProject(dir)) {
				finalIncludeDir = dir;
			}
			
			int index;
			String ext;
			// The root file's extension, for example ".asm", limits which files are read from the
			// include folder.
			if (finalIncludeDir != null && (index = (ext = file.getName()).lastIndexOf('.')) >= 0) {
				// read all files in the main directory that end with the same extension as the current file
				ext = ext.substring(index);
				readFilesWithExtension(finalIncludeDir, ext, state);
			}
			
			if (homeFile.exists() && !state.isParsed(homeFile)) {
				// read home.asm at the root level
				state.complete();
				state.resetCharmaps();
				readLines(homeFile, state, 1);
			}
			File mainFile = new File(dir, "main.asm");
			if (mainFile.exists() && !state.isParsed(mainFile)) {
				// read main.asm at the root level
				state.complete();
				state.resetCharmaps();
				readLines(mainFile, state, 1);
			}
			state.complete();
		}
		return new ParseResult(state);
	}
	
	private static boolean isVSCodeProject(File dir) {
		// A .vscode folder that has an extensions subfolder does not count as a project marker.
		return new File(dir, ".vscode").isDirectory()
			&& !new File(new File(dir, ".vscode"), "extensions").isDirectory();
	}
	
	private static boolean isGitRepository(File dir) {
		return new File(dir, ".git").isDirectory();
	}
	
	private static void readFilesWithExtension(File dir, String ext, ParsingState state) throws IOException {
		if (dir.isDirectory()) {
			for (File file : dir.listFiles(new FileFilter() {
				@Override
				public boolean accept(File file) {
					// Directories are accepted so that the search goes into subfolders.
					return file.isDirectory() || file.getName().endsWith(ext);
				}
			}))
				readFilesWithExtension(file, ext, state);
		} else if (!state.isParsed(dir)) {
			state.complete();
			state.resetCharmaps();
			readLines(dir, state, 1);
		}
	}

	private static void readLine(ParsingState state, int lineNumber, File file, CharSequence line, List<Z80SourceLine> localLines, MacroArgs macroArgs, int recursiveCall) throws IOException {
		// limit on the number of recursive calls: prevent stack overflow error
		if (recursiveCall >= 32)
			return;
		
		List<Z80SourceLine> lines = state.lines;
		List<Section> sections = state.sections;
		Deque<Section> sectionStack = state.sectionStack;
		Map<SubCharSequence, Macro> macros = state.macros;
		Map<SubCharSequence, Integer> macroCalls = state.macroCalls;
		Map<SubCharSequence, CharSequence> definitions = state.definitions;
		Map<SubCharSequence, CharSequence> equs = state.equs;
		Z80Assembler asm = state.assembler;
		ExpressionEvaluator expr = state.expressionEvaluator;
		try {
			// While inside a """ string, earlier lines sit in lineContinuation. Only the closing
			// """ on this line ends the string; otherwise the whole line is appended and parsing
			// waits for more lines.
			if (state.multiLineString) {
				// ensure that we catch the end of the multi-line string
				int lineLength = line.length();
				for (int i = 0; i < lineLength && state.multiLineString; i++)
					switch (line.charAt(i)) {
					case '\"':
						if (i + 2 < lineLength && line.charAt(i + 1) == '\"' && line.charAt(i + 2) == '\"') {
							state.multiLineString = false;
							i += 2;
						}
						i++;
						break;
					}
				if (state.multiLineString) {
					// A new line is added only when this line is empty or starts with a non-blank
					// character. Lines that start with whitespace are joined directly to the text
					// before them.
					if (line.length() == 0 || line.charAt(0) > ' ')
						state.lineContinuation = StringUtilities.concat(state.lineContinuation, "\n");
					state.lineContinuation = StringUtilities.concat(state.lineContinuation, line);
					return;
				}
			}
			if (state.lineContinuation != null)
				// add previous line to this one
				line = StringUtilities.concat(state.lineContinuation, line);

			// whether macro arguments may have to be inlined
			boolean hasBackslash = false;

			// position of the semicolon that starts a comment
			int commentsStart = -1;
			// position of the '*/' sequence
			int leftCommentIndex = -1;
			// position of the '/*' sequence
			int rightCommentIndex = -1;
			for (int i = 0, lineLength = line.length(); i < lineLength; i++) {
				char c = line.charAt(i);
				switch (c) {
				case '\"':
					if (i > 0 && line.charAt(i - 1) == '#') { // a string using the raw string suffix
						// skip the string without caring for escaped characters
						do
							i++;
						while (i < lineLength && line.charAt(i) != '\"');
						i++;
						break;
					} else if (i + 2 < lineLength && line.charAt(i + 1) == '\"' && line.charAt(i + 2) == '\"') {
						// multi-line string
						state.multiLineString = true;
						i += 2;
					}
					i++;
					while (i < lineLength) {
						char c2 = line.charAt(i);
						// A quote ends the string when it is not escaped, or when the backslash
						// before it is itself escaped (\\"). Inside a """ string, only a triple
						// quote counts as the end.
						if (c2 == '\"' && ((line.charAt(i - 1) != '\\') || (i >= 2 && line.charAt(i - 2) == '\\')) && (!state.multiLineString || (i + 2 < lineLength && line.charAt(i + 1) == '\"' && line.charAt(i + 2) == '\"')))
							break;
						else if (!hasBackslash && c2 == '\\')
							hasBackslash = true;
						i++;
					}
					if (state.multiLineString) {
						if (i < lineLength) {
							// end of the multi-line string
							i += 2;
							state.multiLineString = false;
							break;
						}
						// The """ string is still open at the end of the line, so the whole line
						// is kept and the next line is appended to it.
						state.lineContinuation = line;
						return;
					}
					break;
				case '*':
					if (i > 0 && line.charAt(i - 1) == '/') {
						rightCommentIndex = i - 1;
					} else if (i + 1 < lineLength && line.charAt(i + 1) == '/') {
						leftCommentIndex = i;
					}
					break;
				case ':':
					// "::" separates several instructions on one line only when whitespace comes
					// before it. This keeps a label followed by "::" (an exported label) as one
					// piece. Each part is parsed on its own, and the original line is kept as a
					// comment.
					if (i > 0 && i + 1 < lineLength && line.charAt(i + 1) == ':' && line.charAt(i - 1) <= ' ') {
						// instructions separated by '::': process each part separately
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, "; " + line));
						readLine(state, lineNumber, file, line.subSequence(0, i), localLines, macroArgs, recursiveCall);
						i += 2;
						int start = i;
						while (i + 1 < lineLength) {
							// The increment inside the condition is intentional: afterwards, i
							// points at the second ':', so the part ends at i - 1.
							if (line.charAt(i++) == ':' && line.charAt(i) == ':') {
								readLine(state, lineNumber, file, line.subSequence(start, i - 1), localLines, macroArgs, recursiveCall);
								i++;
								start = i;
							}
						}
						readLine(state, lineNumber, file, line.subSequence(start, lineLength), localLines, macroArgs, recursiveCall);
						return;
					}
					break;
				case ';':
					// ignore comments
					commentsStart = i;
					if (!state.blockComment && rightCommentIndex < 0)
						i = lineLength;
					break;
				case '\\':
					hasBackslash = true;
					break;
				case '_':
					// _NARG is handled by inlineMacroArgs, so it triggers the same inlining as a
					// backslash does.
					if (!hasBackslash && StringUtilities.startsWithIgnoreCase(line, NARGS, i))
						hasBackslash = true;
					break;
				}
			}
			// Macro arguments are inlined only when no REPT/FOR block is being collected.
			// Collected lines keep their backslashes until they are replayed.
			if (hasBackslash && localLines.isEmpty()) {
				CharSequence prevLine = line;
				line = inlineMacroArgs(line, macroArgs, state);
				// fix comments indices because the line may have become shorter or bigger
				int diff = line.length() - prevLine.length();
				// Inlining changes the length of the line. An index is kept when its character is
				// still found there; otherwise the index is assumed to lie after the inlined text
				// and is shifted by the change in length. For example, \1 -> "abc" moves a later
				// ';' by +2.
				if (diff != 0) {
					if (commentsStart >= 0 && (commentsStart >= line.length() || line.charAt(commentsStart) != ';'))
						commentsStart += diff;
					if (rightCommentIndex >= 0 && (rightCommentIndex >= line.length() || line.charAt(rightCommentIndex) != '/'))
						rightCommentIndex += diff;
					if (leftCommentIndex >= 0 && (leftCommentIndex >= line.length() || line.charAt(leftCommentIndex) != '*'))
						leftCommentIndex += diff;
				}
			}

			CharSequence remaining = line;
			if (state.blockComment && leftCommentIndex >= 0) {
				// check if line does not contain only a one-line block comment
				remaining = StringUtilities.subSequence(line, leftCommentIndex + "*/".length());
				commentsStart -= leftCommentIndex + "*/".length(); // set position of comment beginning relative to the remaining text
				state.blockComment = false;
				if (StringUtilities.isEmpty(remaining)) {
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, "; " + line));
					return;
				}
			}
			// ignore block comments
			if (state.blockComment) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, "; " + line));
				return;
			}
			CharSequence trimmed;
			if (rightCommentIndex >= 0) {
				state.blockComment = (leftCommentIndex < 0);
				if (leftCommentIndex >= 0)
					// remove the block comment
					trimmed = StringUtilities.trim(StringUtilities.concat(StringUtilities.subSequence(line, 0, rightCommentIndex), StringUtilities.subSequence(line, leftCommentIndex + 2)));
				else
					// do not keep semicolon
					trimmed = StringUtilities.trim(StringUtilities.subSequence(line, 0, commentsStart >= 0 && rightCommentIndex >= commentsStart ? commentsStart : rightCommentIndex));
			} else {
				trimmed = StringUtilities.trim(commentsStart >= 0 ? StringUtilities.subSequence(remaining, 0, commentsStart) : remaining);
			}
			if (StringUtilities.isEmpty(trimmed)) {
				if (!localLines.isEmpty())
					localLines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				else
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			} else if (trimmed.charAt(trimmed.length() - 1) == '\\') {
				// backslash: treat previous and next lines as one single line
				state.lineContinuation = trimmed.subSequence(0, trimmed.length() - 1);
				return;
			}
			// reset line continuation mechanism
			state.lineContinuation = null;

			Keyword firstOperand = (Keyword) keywordTrie.get(trimmed);
			// MACRO and ENDM are honored only outside skipped IF parts, so a macro defined in a
			// false branch is never recorded.
			if (!state.skipToNextIfPart) {
				if (firstOperand == Keyword.ENDM) {
					if (state.currentMacro == null) {
						System.err.println("ENDM encountered before encountering a MACRO head in " + file + " (" + lineNumber + ")");
					} else
						macros.put(SubCharSequence.from(state.currentMacro.getName()), state.currentMacro);
					state.currentMacro = null;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				} else if (firstOperand == Keyword.MACRO) {
					// skip whitespace after MACRO
					int a = "MACRO".length();
					while (a < trimmed.length() && trimmed.charAt(a) <= ' ')
						a++;
					// find the end of the macro name
					int b = a;
					while (b < trimmed.length() && trimmed.charAt(b) > ' ')
						b++;
					// The name starts right after "MACRO", so it may include the whitespace
					// skipped above. Only b from the loops is used.
					CharSequence name = StringUtilities.subSequence(trimmed, "MACRO".length(), b);
					// start reading the macro
					state.currentMacro = new Macro(name, new CharSequence[0]);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
			}
			// Macro bodies are stored unparsed. They are parsed each time the macro is called,
			// with that call's arguments.
			if (state.currentMacro != null) {
				// currently reading a macro
				RGBDSSourceLine l = new RGBDSSourceLine(-1, lineNumber, file, line);
				lines.add(l);
				state.currentMacro.addLine(l);
				return;
			}
			// While a REPT/FOR block is being collected, every line is stored rather than parsed,
			// until the matching ENDR.
			if (!state.skipToNextIfPart && !localLines.isEmpty()) {
				// ongoing process of REPT or FOR block
				if (firstOperand == Keyword.ENDR) {
					// judge whether the starting block is still opened by
					// another REPT/FOR block
					int level = -1;
					for (Z80SourceLine l : localLines) {
						CharSequence trimmed0 = StringUtilities.trim(l.toString());
						if (StringUtilities.isEmpty(trimmed0))
							continue;
						if (StringUtilities.equalsIgnoreCase(trimmed0, "ENDR")) {
							level--;
						} else if (StringUtilities.startsWithIgnoreCase(trimmed0, "REPT") || StringUtilities.startsWithIgnoreCase(trimmed0, "FOR")) {
							level++;
						}
					}
					if (level <= 0) {
						// move lines of block to current list
						Z80SourceLine startingLine = localLines.remove(0);
						CharSequence trimmed0 = StringUtilities.trim(startingLine.toString());
						boolean isRept = StringUtilities.startsWithIgnoreCase(trimmed0, "REPT");
						// REPT: only one parameter, the count
						// FOR: variable name, optional start value, stop value and optional step value
						CharSequence code = SubCharSequence.from(trimmed0, (isRept ? "REPT".length() : "FOR".length()), trimmed0.length());
						CharSequence[] operands = splitOperands(code);
						// Each value starts as EVALUATION_FAILED, so an exception partway through
						// leaves the remaining values marked as failed rather than as zero.
						int step = EVALUATION_FAILED, start = EVALUATION_FAILED, stop = EVALUATION_FAILED;
						try {
							// Operand layout: REPT has one operand, the count. FOR has either
							// name,stop or name,start,stop or name,start,stop,step. With four
							// operands the stop value is at index 2; otherwise it is the last
							// operand.
							step = (operands.length == 4 ? evaluateExpression(expr, operands[3]) : 1);
							start = (operands.length >= 3 ? evaluateExpression(expr, operands[1]) : 0);
							stop = evaluateExpression(expr, operands[operands.length == 4 ? 2 : operands.length - 1]);
						} catch (AbortException e) {
							throw e;
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Worked count, with the stop value exclusive: FOR V, 0, 10, 3 gives (10 -
						// 0 - 1) / 3 + 1 = 4, so V runs 0, 3, 6, 9. REPT 5 uses start 0 and step
						// 1, giving (5 - 0 - 1) / 1 + 1 = 5. REPT 0 gives -1 / 1 + 1 = 0, because
						// Java division truncates toward zero.
						int count = EVALUATION_FAILED; // counter that is only used if the parameters are valid
						if (start != EVALUATION_FAILED && stop != EVALUATION_FAILED && step != EVALUATION_FAILED) {
							if (step >= 0)
								count = (stop - start - 1) / step + 1;
							else
								count = (start - stop - 1) / (-step) + 1;
						}

						// A negative count means at least one parameter failed to evaluate, since
						// it stays EVALUATION_FAILED. The block text is then kept as source
						// instead of being expanded.
						if (count < 0) {
							// directly reproduce contents between REPT/ENDR
							lines.add(new RGBDSSourceLine(startingLine.getLineNumber(), startingLine.getFile(), trimmed0));
						} else
							// comment starting line
							lines.add(new RGBDSSourceLine(-1, startingLine.getLineNumber(), startingLine.getFile(), "; " + trimmed0));

						List<Z80SourceLine> localLines2 = new ArrayList<>();
						if (isRept && localLines.size() == 1) {
							Z80SourceLine repeatedLine = localLines.remove(0);
							if (count < 0) {
								// directly reproduce contents between REPT/ENDR
								lines.add(new RGBDSSourceLine(-1, lineNumber, file, repeatedLine.toString()));
								lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
								return;
							} else if (count != 0)
								readLine(state, repeatedLine.getLineNumber(), repeatedLine.getFile(), repeatedLine.toString(), localLines2, macroArgs, recursiveCall + 1);
							// Taken right after the first copy is parsed, so it is that copy's
							// line. The lines.size() - 2 and lines.size() - 1 indexes below depend
							// on that copy having added exactly one line after the commented REPT
							// line.
							RGBDSSourceLine lastLine = (RGBDSSourceLine) lines.get(lines.size() - 1);
							// Up to MAX_CONCAT_LENGTH repetitions, the single line is parsed again
							// for each one. Beyond that, the first parsed copy is replaced by one
							// line that stands for all count copies, and the section size is
							// advanced by the remaining count - 1 copies.
							if (count <= MAX_CONCAT_LENGTH) {
								for (int i = 1; i < count; i++)
									readLine(state, repeatedLine.getLineNumber(), repeatedLine.getFile(), repeatedLine.toString(), localLines2, macroArgs, recursiveCall + 1);
							} else {
								lines.set(lines.size() - 2, new RGBDSSourceLine(-1, startingLine.getLineNumber(), startingLine.getFile(), "; " + trimmed0));
								// no need to replicate the text
								lines.set(lines.size() - 1, lastLine.repeatLine(count));
								state.sectionSize += lastLine.getSize() * (count - 1);
							}
							// comment REPT endline
							lines.add(new RGBDSSourceLine(-1, lineNumber, file, "; " + line));
							return;
						}
						// reproduce block count times, and set variation of variable name if any
						state.shouldBreak = false;
						CharSequence varName = null;
						if (!isRept)
							varName = operands[0];
						int value = start;
						while (count-- > 0) {
							if (varName != null)
								// FOR: set value as expected name
								addDefinition(varName, Integer.toString(value), definitions);
							for (Z80SourceLine l : localLines) {
								if (l.getSize() < 0)
									// also add comments inside REPT/ENDR to final result
									lines.add(l);
								else {
									String l2 = l.toString();
									// inline macro escape sequences
									l2 = l2.replace("\\@", Integer.toString(value));
									readLine(state, l.getLineNumber(), l.getFile(), l2, localLines2, macroArgs, recursiveCall + 1);
								}
								// BREAK sets shouldBreak while a line is being parsed. Checking it
								// after every line ends both the inner loop and the outer loop,
								// because count is set to 0.
								if (state.shouldBreak) {
									// stop repeating
									count = 0;
									state.shouldBreak = false;
									break;
								}
							}
							value += step;
						}
						// The FOR variable exists only while the block expands. For REPT, varName
						// is null and the remove call does nothing.
						definitions.remove(varName);
						localLines.clear();
						// comment ENDR line
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, "; " + line));
						return;
					}
				}
				localLines.add(new RGBDSSourceLine(lineNumber, file, line));
				return;
			}
			if (firstOperand != null) {
				switch (firstOperand) {
				case FAIL:
					// A FAIL inside a condition makes the parser skip to the next ELIF, ELSE or
					// ENDC part.
					if (state.inCondition)
						state.skipToNextIfPart = true;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case ELSE:
					if (!state.skipToEndIfPart) {
						// ELSE flips the skip state only for the IF block at the outermost level
						// that is being evaluated. An ELSE inside a skipped nested IF changes
						// nothing.
						if (state.nestedIfs == 0) {
							// go to next or end part of this IF block
							state.skipToNextIfPart = !state.skipToNextIfPart;
						}
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case ELIF:
					// jump to this ELIF block only if the previous blocks were skipped
					if (!state.skipToNextIfPart || state.skipToEndIfPart || state.nestedIfs > 0) {
						// skip until ENDC
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
						if (state.nestedIfs == 0)
							state.skipToNextIfPart = state.skipToEndIfPart = true;
						return;
					}
					state.skipToNextIfPart = false;
					// fall through: evaluate the condition like IF
				case IF: {
					state.inCondition = true;
					// An IF inside a skipped part is only counted, so that its ENDC is matched to
					// it.
					if (state.skipToNextIfPart)
						state.nestedIfs++;
					else {
						int p = firstOperand.toString().length();
						// remove leading whitespace
						while (p < trimmed.length() && trimmed.charAt(p) <= ' ')
							p++;
						// Parentheses around the whole condition are removed: IF (X > 1) is
						// evaluated as X > 1.
						CharSequence exp = (trimmed.charAt(p) == '(' && trimmed.charAt(trimmed.length() - 1) == ')' ? trimmed.subSequence(p + 1, trimmed.length() - 1) : trimmed.subSequence(p, trimmed.length()));
						CharSequence[] operands = splitOperands(exp);
						// DEF(name) or !DEF(name)
						if (StringUtilities.startsWithIgnoreCase(operands[0], "DEF") || StringUtilities.startsWithIgnoreCase(operands[0], "!DEF")) {
							int p0 = StringUtilities.indexOf(operands[0], '(') + 1;
							if (p0 > 0) {
								// The result is XOR-ed with whether the expression does not start
								// with '!'. DEF(X) skips when X is undefined, and !DEF(X) skips
								// when X is defined.
								state.skipToNextIfPart = definitions.containsKey(SubCharSequence.from(operands[0].subSequence(p0, operands[0].length() - 1))) ^ (exp.charAt(0) != '!');
							}
							lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
							return;
						} else {
							exp = inlineFunctionCalls(inlineDefinitions(exp, definitions, definitions, 0, false, state), expr, state.charmap);
							operands = splitOperands(exp);
							if (StringUtilities.startsWithIgnoreCase(operands[0], "ISCONST")) {
								int p0 = StringUtilities.indexOf(operands[0], '(') + 1;
								// ISCONST is true here only when the argument, after definitions
								// are inlined, is a plain decimal integer.
								if (p0 >= 0) {
									int end = StringUtilities.indexOf(operands[0], ')', p0);
									if (end >= 0) {
										exp = StringUtilities.trim(exp.subSequence(p0, end));
										try {
											Integer.parseInt(exp.toString());
											state.skipToNextIfPart = false;
										} catch (NumberFormatException e) {
											state.skipToNextIfPart = true;
										}
										lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
										return;
									}
								}
							}
							// A condition that fails to evaluate returns EVALUATION_FAILED, which
							// is not zero, so the part is entered.
							state.skipToNextIfPart = evaluateExpression(expr, operands[0]) == 0;
						}
					}
					// ignore any lines until the next ELIF, ELSE or ENDC if the condition is false
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				case ENDC:
					// When nested IFs are counted, the short-circuit decrements the counter and
					// leaves the skip state alone. The state is reset only at the ENDC of the
					// outermost evaluated IF.
					if (state.nestedIfs == 0 || state.nestedIfs-- == 0) {
						state.skipToNextIfPart = false;
						state.skipToEndIfPart = false;
						state.inCondition = false;
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				default:
					break;
				}
			}
			// ignore lines of skipped IF parts
			if (state.skipToNextIfPart) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}
			// inline EQUS definitions
			trimmed = inlineDefinitions(trimmed, equs, equs, (firstOperand != null ? (firstOperand == Keyword.DEF || firstOperand == Keyword.REDEF ? 2 : 1) : 0), firstOperand == Keyword.PURGE, state);
			// An EQUS value that contains line breaks expands into several lines. Each of them is
			// parsed on its own, between a commented copy of the original line and an END OF
			// marker.
			if (state.newLineEncountered) {
				state.newLineEncountered = false;
				// comment what has been extracted from EQUS construct (e.g. string variable)
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, ";" + line));
				for (String l : trimmed.toString().split("\n"))
					readLine(state, lineNumber, file, l, localLines, macroArgs, recursiveCall + 1);
				// comment block end
				int c = 0;
				while (c < line.length() && line.charAt(c) <= ' ')
					c++;
				StringBuilder w = new StringBuilder(StringUtilities.subSequence(line, 0, c));
				// make sure the spaces are still there
				while (w.length() < c)
					w.append(' ');
				String whitespace = w.toString();
				lines.add(new RGBDSSourceLine(";" + (!StringUtilities.isEmpty(whitespace) ? whitespace.substring(1) : whitespace) + "END OF " + line));
				return;
			} else if (StringUtilities.isEmpty(trimmed)) {
				// comment lines defined through EQUS
				if (!localLines.isEmpty())
					localLines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				else
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}
			// whether a label may start at the beginning of the line
			boolean hasLabel;
			if (trimmed.charAt(0) <= ' ') {
				trimmed = StringUtilities.trim(trimmed);
				hasLabel = false;
			} else
				hasLabel = line.charAt(0) > ' ';
			firstOperand = (Keyword) keywordTrie.get(trimmed);
			if (firstOperand != null) {
				switch (firstOperand) {
				case DEF:
				case REDEF: {
					if (StringUtilities.indexOf(trimmed, '=') >= 0 && parseDefinitions(state, lineNumber, file, line, SubCharSequence.from(trimmed, firstOperand.toString().length(), trimmed.length()), recursiveCall))
						return;
					CharSequence[] operands = splitOperands(trimmed);
					parseDefinition(Arrays.copyOfRange(operands, 1, operands.length), definitions, equs, expr, state.charmap);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				case SECTION: {
					state.loadSectionDefinition = false;
					state.ramSectionDefinition = false;
					if (state.currentSection != null) {
						// complete data of old section
						Section currentSection = state.currentSection;
						CharSequence name = currentSection.getName();
						state.currentSection = null;
						sections.add(new Section(name, currentSection.getMode(), state.sectionSize, currentSection.getOrg(), currentSection.getBank(), currentSection.getBegin(), lines.size()));
					}
					// The whole SECTION line is inlined, so the name and addresses can come from
					// definitions.
					CharSequence[] operands = splitOperands(inlineDefinitions(trimmed, definitions, definitions));
					int nameIndex = (operands.length > 1 && StringUtilities.equalsIgnoreCase(operands[1], "FRAGMENT") ? 2 : 1);
					// A section whose type operand does not start with ROM (WRAM, HRAM and so on)
					// switches on RAM-section mode. Its labels and data are not counted as ROM
					// bytes.
					if (operands.length > nameIndex + 1) {
						if (!StringUtilities.startsWithIgnoreCase(operands[nameIndex + 1], "ROM")) {
							state.ramSectionDefinition = true;
							lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
							return;
						}
						CharSequence name = (operands[nameIndex].charAt(0) == '\"' ? operands[nameIndex].subSequence(1, operands[nameIndex].length() - 1) : operands[nameIndex]);
						int org = -1;
						// A third operand that is not BANK or ALIGN is a fixed address in
						// brackets, for example ROMX[$4000]. Its contents are evaluated; if that
						// fails, org stays -1.
						if (operands.length > nameIndex + 2 && !StringUtilities.equalsIgnoreCase(operands[nameIndex + 2], "BANK") && !StringUtilities.equalsIgnoreCase(operands[nameIndex + 2], "ALIGN")) {
							try {
								org = evaluateExpression(expr, operands[nameIndex + 2].subSequence(StringUtilities.indexOf(operands[nameIndex + 2], '[') + 1, operands[nameIndex + 2].length() - 1));
							} catch (Exception e) {
								// no address
							}
						}
						int bank = 0;
						Section.Mode mode = null;
						for (int k = nameIndex + 2; k < operands.length; k++) {
							if (StringUtilities.equalsIgnoreCase(operands[k], "BANK") && k + 1 < operands.length) {
								try {
									bank = evaluateExpression(expr, operands[k + 1]);
									mode = Section.Mode.FREE;
								} catch (Exception e) {
									// no bank
								}
							}
						}
						// A known address makes the section SUPERFREE, even when a bank was also
						// given. BANK alone makes it FREE, and with neither it is SUPERFREE.
						if (org >= 0)
							mode = Section.Mode.SUPERFREE;
						else
							org = 0;
						if (mode == null)
							mode = Section.Mode.SUPERFREE;
						// The section name is written back into the first quoted part of the line,
						// so the stored text shows the interpolated value.
						if (StringUtilities.indexOf(line, '{') >= 0) {
							// replace an interpolated section name by its value
							int q1 = StringUtilities.indexOf(line, '\"');
							int q2 = (q1 >= 0 ? StringUtilities.indexOf(line, '\"', q1 + 1) : -1);
							if (q2 >= 0)
								line = StringUtilities.concat(line.subSequence(0, q1 + 1), StringUtilities.concat(name, line.subSequence(q2, line.length())));
						}
						state.currentSection = new Section(name, mode, 0, org, bank, lines.size(), lines.size());
						state.sectionSize = 0;
					}
					lines.add(new RGBDSSourceLine(lineNumber, file, line));
					return;
				}
				case ENDSECTION:
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case PURGE: {
					CharSequence[] operands = splitOperands(trimmed);
					for (int k = 1; k < operands.length; k++) {
						definitions.remove(operands[k]);
						equs.remove(operands[k]);
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				case CHARMAP: {
					CharSequence[] operands = splitOperands(trimmed);
					for (int k = 2; k < operands.length; k++) {
						if (operands[k].charAt(0) == '\"')
							// use mapped strings as character constants
							operands[k] = state.charmap.map(operands[k].toString()).replace('\"', '\'');
					}
					if (operands.length >= 3) {
						for (int k = 3; k < operands.length; k++)
							operands[2] = StringUtilities.concat(StringUtilities.concat(operands[2], " "), operands[k]);
						// The mapped value is the expression cast to char, so only its low 16 bits
						// are kept. The key is the first operand without its quotes.
						state.charmap.put(operands[1].subSequence(1, operands[1].length() - 1).toString(), (char) evaluateExpression(expr, operands[2]));
					}
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				case NEWCHARMAP: {
					CharSequence[] operands = splitOperands(trimmed);
					state.newCharmap(operands[1].toString(), operands.length > 2 ? operands[2].toString() : null);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				case SETCHARMAP:
					state.setCharmap(splitOperands(trimmed)[1].toString());
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case PUSHC:
					state.pushCharmap();
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case POPC:
					state.popCharmap();
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case SHIFT: {
					int a = "SHIFT".length();
					// SHIFT with no argument shifts by 1. An argument is detected when the
					// character after SHIFT is below '0', such as a space or a sign.
					macroArgs.shiftBy(trimmed.length() > a && trimmed.charAt(a) < '0' ? evaluateExpression(expr, trimmed.subSequence(a, trimmed.length())) : 1);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				case REPT:
				case FOR:
					// start collecting the lines of the block
					localLines.add(new RGBDSSourceLine(-1, lineNumber, file, inlineFunctionCalls(inlineDefinitions(line, definitions, equs), expr, state.charmap)));
					return;
				case BREAK:
					state.shouldBreak = true;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case LOAD:
					state.loadSectionDefinition = true;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case ENDL:
					state.loadSectionDefinition = false;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case PUSHS:
					// The current section is pushed without being recorded. It is closed and
					// recorded only after POPS restores it and a later SECTION, POPS or complete()
					// ends it.
					sectionStack.push(state.currentSection);
					state.sectionSizeStack.push(state.sectionSize);
					state.currentSection = null;
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				case POPS:
					if (state.currentSection != null) {
						Section currentSection = state.currentSection;
						CharSequence name = currentSection.getName();
						sections.add(new Section(name, currentSection.getMode(), state.sectionSize, currentSection.getOrg(), currentSection.getBank(), currentSection.getBegin(), lines.size()));
					}
					// The section popped here continues with its original begin index, and
					// sectionSize is restored.
					state.currentSection = sectionStack.pop();
					state.sectionSize = state.sectionSizeStack.pop();
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				default:
					break;
				}
			}
			// index of first word after label
			int q = 0;
			// whether labels were removed from the line
			boolean labelFound = false;
			if (firstOperand == null) {
				if (StringUtilities.isEmpty(trimmed) || trimmed.charAt(0) == ';') {
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
				do {
					// process labels
					CharSequence label = parseLabel(trimmed, hasLabel);
					int i2 = label.length();
					while (i2 < trimmed.length() && trimmed.charAt(i2) <= ' ')
						i2++;
					// do not remove a label if it starts with '.', even if it is not followed by a colon
					if (trimmed.charAt(0) != '.' && (i2 == trimmed.length() || trimmed.charAt(i2) != ':'))
						i2 = -1;
					CharSequence definitionName = (i2 >= 0 ? label : "");
					// A bare word at the start of a line that is a macro name is a macro call, not
					// a label.
					if (i2 < 0 && (definitionName.length() == 0 || macros.containsKey(SubCharSequence.from(trimmed)))) {
						// not a label: process line as opcode or macro call
						q = label.length();
						break;
					}
					int diff = definitionName.length();
					if (diff < trimmed.length() && trimmed.charAt(diff) == ':') {
						// replace an interpolated label name by its value
						int colon = StringUtilities.indexOf(line, ':');
						// For a label interpolated like {name}:, the {...} text in the line is
						// replaced by the resolved label name.
						if (colon > 0 && line.charAt(colon - 1) == '}') {
							int j = colon - 1;
							while (j >= 0 && line.charAt(j) != '{')
								j--;
							line = StringUtilities.concat(StringUtilities.concat(line.subSequence(0, j), definitionName), line.subSequence(colon, line.length()));
						}
					}
					// if these characters follow the label, remove them
					while (diff < trimmed.length() && ": \t".indexOf(trimmed.charAt(diff)) >= 0)
						diff++;

					if (diff > 0)
						labelFound = true;

					// remove the label from the beginning of the trimmed line
					trimmed = StringUtilities.subSequence(trimmed, diff);
					if (StringUtilities.equalsIgnoreCase(trimmed, "MACRO")) {
						// the label is the name of the macro
						state.currentMacro = new Macro(definitionName, new CharSequence[0]);
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
						return;
					}
				} while (StringUtilities.indexOf(trimmed, ':') >= 0 && Character.isJavaIdentifierPart(trimmed.charAt(StringUtilities.indexOf(trimmed, ':') - 1)));
				// A line that only holds a label is a zero-size line, except in RAM and LOAD
				// sections, where it is a comment line.
				if (trimmed.length() <= 1) {
					if (!state.ramSectionDefinition && !state.loadSectionDefinition) {
						lines.add(new RGBDSSourceLine(lineNumber, file, line));
						return;
					} else {
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
						return;
					}
				}
			}
			
			firstOperand = (Keyword) (firstOperand != null ? firstOperand : keywordTrie.get(trimmed));
			if (firstOperand == null) {
				int p = q;
				while (p < trimmed.length() && (Character.isJavaIdentifierPart(trimmed.charAt(p)) || trimmed.charAt(p) == '#'))
					p++;
				Macro macro = macros.get(SubCharSequence.from(trimmed, 0, p));
				if (macro != null) {
					// zero or bigger
					Integer callCount = macroCalls.get(SubCharSequence.from(macro.getName()));
					if (callCount == null)
						callCount = 0;
					else
						callCount++;
					macroCalls.put(SubCharSequence.from(macro.getName()), callCount);
					int colon = -1;
					if (labelFound) {
						colon = 0;
						while (colon < line.length() && line.charAt(colon) > ' ' && line.charAt(colon) != ':')
							colon++;
						if (colon >= line.length() || line.charAt(colon) != ':')
							colon = -1;
					}
					// get text after colon
					CharSequence text = StringUtilities.subSequence(line, colon + 1, line.length());
					// preserve indentation when replicating the content of the macro
					int c = 0;
					while (c < text.length() && text.charAt(c) <= ' ')
						c++;
					CharSequence whitespace;
					// With a label, the padding is made to cover the label and its colon as well,
					// so the expanded lines line up under the instruction column.
					if (labelFound) {
						StringBuilder w = new StringBuilder(StringUtilities.subSequence(text, 0, c));
						// make sure the spaces are still there
						while (w.length() < c + colon + 1)
							w.append(' ');
						whitespace = w.toString();
					} else
						whitespace = StringUtilities.subSequence(text, 0, c);
					// comment the line
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, StringUtilities.concat(colon >= 0 ? StringUtilities.concat(StringUtilities.subSequence(line, 0, colon + 1), ";") : ";", c > 0 ? StringUtilities.subSequence(text, 1) : text)));
					// copy macro arguments
					MacroArgs args = new MacroArgs(splitOperands(StringUtilities.subSequence(trimmed, p)), callCount);
					// insert the macro lines
					for (Z80SourceLine l : macro.getLines())
						readLine(state, l.getLineNumber(), l.getFile(), StringUtilities.concat(whitespace, l.toString()), localLines, args, recursiveCall + 1);
					// comment the line
					lines.add(new RGBDSSourceLine(";" + (!StringUtilities.isEmpty(whitespace) ? whitespace.toString().substring(1) : whitespace) + "END OF " + macro.getName()));
					return;
				}
			}

			if (firstOperand == Keyword.ASSERT || firstOperand == Keyword.STATIC_ASSERT
			||  firstOperand == Keyword.WARN
			||  firstOperand == Keyword.EXPORT) {
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}

			// evaluate INCLUDE expressions
			if (parseIncludeDirective(trimmed, firstOperand, lineNumber, file, line, state, expr, recursiveCall)) {
				return;
			}
			
			if (firstOperand == Keyword.RSRESET) {
				// reset rs counter
				addDefinition("_RS", "0", definitions);
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			} else if (firstOperand == Keyword.RSSET) {
				CharSequence[] operands = splitOperands(inlineDefinitions(trimmed, definitions, equs, 1, false, state));
				if (operands.length == 2) {
					addDefinition("_RS", operands[1], definitions);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return;
				}
			}

			// process section definitions
			if (state.ramSectionDefinition) {
				// Inside RAM sections, only definitions are processed. Other lines add no bytes.
				if (!parseDefinitions(state, lineNumber, file, line, trimmed, recursiveCall))
					// ignore variable definitions in ram sections
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return;
			}

			if (parseDataDirective(trimmed, lineNumber, file, line, state))
				return;

			// inline definitions and function calls
			trimmed = inlineFunctionCalls(inlineDefinitions(trimmed, definitions, equs, firstOperand != null ? 1 : 0, false, state), expr, state.charmap);
			// tokens still holds the tokens of the last line split by inlineDefinitions. The
			// second token is tested for forms like "Name EQU 42".
			if (state.tokens.size() > 1) {
				CharSequence nextOperand = state.tokens.get(1);
				// also check EQU for cases like "Hello: equ 42"
				if (StringUtilities.equalsIgnoreCase(nextOperand, "EQU") || StringUtilities.equalsIgnoreCase(nextOperand, "SET")
				||  StringUtilities.equalsIgnoreCase(nextOperand, "RB") || StringUtilities.equalsIgnoreCase(nextOperand, "RW")) {
					if (parseDefinitions(state, lineNumber, file, line, trimmed, recursiveCall))
						return;
				}
			}
			try {
				// A '(' directly after a space or a comma gets "0+" put in front of it. For
				// example, "ld a,(x)" is handed to the assembler as "ld a,0+(x)".
				Z80Instruction instr = asm.assemble(trimmed.toString().replaceAll("([ ,])\\(", "$10+\\("));
				lines.add(new RGBDSSourceLine(lineNumber, file, line, instr));
				// Code found outside any SECTION goes into a SUPERFREE placeholder section named
				// $Unknown$.
				if (state.currentSection == null) {
					state.currentSection = new Section("$Unknown$", Section.Mode.SUPERFREE, 0, 0, 0, lines.size(), lines.size());
					state.sectionSize = 0;
				}
				state.sectionSize += instr.getSize();
				return;
			} catch (ParseException e) {
				// A line that the assembler rejects is tried again as a definition before the
				// error is recorded.
				if (parseDefinitions(state, lineNumber, file, line, trimmed, recursiveCall))
					// processed as definition
					return;
				state.addException(e);
			} catch (Exception e) {
				state.addException(e);
			}
		} catch (AbortException e) {
			throw e;
		} catch (RuntimeException e) {
			state.addException(e);
			// empty list of local lines to ensure an empty dummy line is added at the end
			localLines.clear();
		}
		// add dummy line without assembly code
		lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
	}

	private static boolean parseDefinitions(ParsingState state, int lineNumber, File file, CharSequence line, CharSequence code, int recursiveCall) {
		List<Z80SourceLine> lines = state.lines;
		Map<SubCharSequence, CharSequence> definitions = state.definitions;
		Map<SubCharSequence, CharSequence> equs = state.equs;
		ExpressionEvaluator expr = state.expressionEvaluator;
		try {
			CharSequence[] operands = splitOperands(code);
			if (operands.length == 1) {
				int q = StringUtilities.indexOf(operands[0], '=');
				if (q > 0) {
					char prev = operands[0].charAt(q - 1);
					CharSequence trimmed0 = operands[0];
					// A compound assignment such as X += 2 becomes X, =, X+2. For example, "X+=2"
					// gives the operands "X", "=" and "X+2".
					if (OPERATORS.indexOf(prev) >= 0) {
						// e.g. adding values to an existing definition
						operands = new CharSequence[] { trimmed0.subSequence(0, q - 1), trimmed0.subSequence(q, q + 1), StringUtilities.concat(trimmed0.subSequence(0, q), trimmed0.subSequence(q + 1, trimmed0.length())) };
					} else {
						operands = new CharSequence[] { trimmed0.subSequence(0, q), trimmed0.subSequence(q, q + 1), trimmed0.subSequence(q + 1, trimmed0.length()) };
					}
					parseDefinition(operands, definitions, equs, expr, state.charmap);
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
					return true;
				}
			}
			if (operands.length >= 2 && (StringUtilities.equalsIgnoreCase(operands[1], "SET") || StringUtilities.equalsIgnoreCase(operands[1], "EQU") || StringUtilities.equalsIgnoreCase(operands[1], "EQUS")
					|| StringUtilities.equalsIgnoreCase(operands[1], "RB") || StringUtilities.equalsIgnoreCase(operands[1], "RW") || StringUtilities.equalsIgnoreCase(operands[1], "RL"))) {
				parseDefinition(operands, definitions, equs, expr, state.charmap);
				lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				return true;
			}
		} catch (DefinitionException e) {
			// A DefinitionException means an invalid name. It is passed on instead of being read
			// as "not a definition".
			throw e;
		} catch (Exception e) {
			return false;
		}
		return false;
	}
	
	public static CharSequence parseLabel(CharSequence line, boolean hasLabel) {
		int length = line.length();
		// remove leading whitespace
		int q = 0;
		while (q < length && line.charAt(q) <= ' ')
			q++;

		// find the label's beginning and end positions
		int start = q;
		if (q < length) {
			if (isLabelStart(line.charAt(q++))) {
				while (q < length && isLabelPart(line.charAt(q)))
					q++;
			} else
				q--;
		}
		// q can drop back to start when the first character cannot start a label, and then the
		// result is empty.
		if (q <= start)
			// empty label
			return "";
		// label must either be at the beginning of the line, start with '.', be followed by a colon or end the line
		if (hasLabel || line.charAt(start) == '.' || q >= line.length() || line.charAt(q) == ':')
			return SubCharSequence.from(line, start, q);
		else
			// empty label
			return "";
	}
	
	private static boolean isLabelStart(char c) {
		return Character.isJavaIdentifierStart(c) || c == '.';
	}

	private static boolean isLabelPart(char c) {
		return Character.isJavaIdentifierPart(c) || c == '#' || c == '@' || c == '.';
	}

	/**
	 * Split a line in a list of operands.
	 * 
	 * @param code the string to split
	 * @return an array of operands
	 */
	private static CharSequence[] splitOperands(CharSequence code) {
		return splitOperands(code, false);
	}

	/**
	 * Split a line in a list of operands.
	 * 
	 * @param line the string to split
	 * @param isDefinition whether the line is only split at commas
	 * @return an array of operands
	 */
	private static CharSequence[] splitOperands(CharSequence line, boolean isDefinition) {
		List<CharSequence> operands = new ArrayList<>();
		int length = line.length();
		int nextOperandStart = 0;
		boolean previousCommaFound = false;
		for (int i = 0; i < length; i++) {
			char c = line.charAt(i);
			// Everything after ';' is dropped as a comment.
			if (c == ';') {
				// remove the comment, if any
				addOperandToList(line, nextOperandStart, i, previousCommaFound, operands);
				i = nextOperandStart = length;
			} else if (c == '#' && i + 1 < length && line.charAt(i + 1) == '\"') {
				// raw string
				i += 2;
				while (i < length && line.charAt(i) != '\"')
					i++;
				addOperandToList(line, nextOperandStart, i + 1, false, operands);
				nextOperandStart = i + 1;
			} else if (c == '\"' && (i <= 0 || line.charAt(i - 1) != '\\')) {
				if (!isDefinition)
					// add the part just before the quotation mark
					addOperandToList(line, nextOperandStart, i, previousCommaFound, operands);
				if (i + 2 < length && line.charAt(i + 1) == '\"' && line.charAt(i + 2) == '\"') {
					// multi-line string
					i += 2;
					if (!isDefinition)
						nextOperandStart = i;
					// advance to closing quotation marks
					for (i++; i + 2 < length && (line.charAt(i) != '\"' || line.charAt(i + 1) != '\"' || line.charAt(i + 2) != '\"' || (line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\'))); i++)
						;
				} else {
					if (!isDefinition)
						nextOperandStart = i;
					// advance to closing quotation mark
					for (i++; i < length && (line.charAt(i) != '\"' || (line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\'))); i++)
						;
				}
				if (i >= length)
					throw new IllegalArgumentException("Missing closing quotation mark in " + line);
				if (!isDefinition) {
					// add string as an operand
					addOperandToList(line, nextOperandStart, i + 1, false, operands);
					nextOperandStart = i + 1;
				}
			} else if (c == '(' || c == '[') {
				// keep parenthesized parts together
				int closeParenthesisLevel = 0;
				char c2 = (c == '(' ? ')' : ']');
				// An opening bracket starts a new operand, unless it follows an identifier
				// character, as in a function call like HIGH(x).
				if (!isDefinition && (i < 1 || !Character.isJavaIdentifierPart(line.charAt(i - 1)))) {
					addOperandToList(line, nextOperandStart, i, previousCommaFound, operands);
					nextOperandStart = i;
				}
				for (; i < length; i++) {
					char c3 = line.charAt(i);
					if (c3 == '\"') {
						for (i++; i < length && (line.charAt(i) != '\"' || (line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\'))); i++)
							;
					} else if (c3 == c)
						closeParenthesisLevel++;
					else if (c3 == c2)
						if (--closeParenthesisLevel == 0)
							break;
				}
				previousCommaFound = false;
				if (!isDefinition) {
					// add parenthesis to list of operands
					addOperandToList(line, nextOperandStart, Math.min(length, i + 1), previousCommaFound, operands);
					nextOperandStart = i + 1;
				}
			} else if (!Character.isJavaIdentifierPart(c) && OPERATORS_AND_IDENTIFIER_SYMBOLS.indexOf(c) < 0 || c == '$' && nextOperandStart != i) {
				if (isDefinition) {
					if (c == ',')
						operands.add(StringUtilities.subSequence(line, nextOperandStart, i));
					// In definition mode, leading whitespace is skipped by moving the start
					// forward. Only commas split operands.
					if (c == ',' || line.charAt(nextOperandStart) <= ' ')
						nextOperandStart = i + 1;
				} else {
					if (addOperandToList(line, nextOperandStart, i, previousCommaFound, operands))
						previousCommaFound = false;
					if (c > ' ')
						previousCommaFound = (c == ',');
					nextOperandStart = (c == '$' ? i : i + 1);
				}
			}
		}
		if (!isDefinition)
			addOperandToList(line, nextOperandStart, length, previousCommaFound, operands);
		else
			operands.add(StringUtilities.subSequence(line, nextOperandStart, length));
		return (CharSequence[]) operands.toArray(new CharSequence[operands.size()]);
	}

	private static boolean addOperandToList(CharSequence line, int start, int end, boolean previousCommaFound, List<CharSequence> operands) {
		if (end > start) {
			CharSequence operand = StringUtilities.subSequence(line, start, end);
			CharSequence previousOperand = (operands.isEmpty() ? null : operands.get(operands.size() - 1));
			// Operands next to an operator are joined, so "X + 1" stays one operand. They are not
			// joined after a comma, or after EQU, RB or RW, whose values must stay separate.
			if (!operands.isEmpty() && !previousCommaFound && (OPERATORS.indexOf(line.charAt(start)) >= 0 || previousOperand != null && OPERATORS.indexOf(previousOperand.charAt(previousOperand.length() - 1)) >= 0) && !StringUtilities.equalsIgnoreCase(previousOperand, "EQU") && !StringUtilities.equalsIgnoreCase(previousOperand, "RB") && !StringUtilities.equalsIgnoreCase(previousOperand, "RW")) {
				// join operands connected by an operator
				if (previousOperand != null && previousOperand.charAt(previousOperand.length() - 1) == '%') {
					// separate the operand from the '%' operator with a space
					operands.set(operands.size() - 1, StringUtilities.concat(operands.get(operands.size() - 1), StringUtilities.concat(" ", operand)));
				} else if (operand.charAt(0) == '+' && StringUtilities.indexOf(previousOperand, "<<") >= 0) {
					// A '+' after an operand containing << wraps the left side in parentheses, so
					// that A<<1+B keeps the shift done first.
					operands.set(operands.size() - 1, StringUtilities.concat("(", StringUtilities.concat(StringUtilities.concat(operands.get(operands.size() - 1), ")"), operand)));
				} else
					operands.set(operands.size() - 1, StringUtilities.concat(operands.get(operands.size() - 1), operand));
			} else
				operands.add(operand);
			return true;
		}
		return false;
	}

	private static void addDefinition(CharSequence sequence, CharSequence value, Map<SubCharSequence, CharSequence> definitions) {
		definitions.put(SubCharSequence.from(sequence), value);
	}

	/**
	 * Replace found instances of definitions.
	 * 
	 * @param line the line to inline definitions into
	 * @param definitions the definitions used for all tokens but the first one
	 * @param equs the definitions used for the first token
	 * @return the new line
	 */
	private static CharSequence inlineDefinitions(CharSequence line, Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs) {
		return inlineDefinitions(line, definitions, equs, 0, false, null);
	}

	/**
	 * Replace found instances of definitions with their values. Only symbols are replaced, not texts between quotation marks.
	 * 
	 * @param line the line to parse
	 * @param definitions the definitions used for all tokens but the first one
	 * @param equs the definitions used for the first token
	 * @param skip the number of tokens to skip
	 * @param isPurge whether only interpolated symbols are replaced
	 * @param state the state of the parsing process (could be {@code null})
	 * @return {@code line} with the definitions inlined
	 */
	private static CharSequence inlineDefinitions(CharSequence line, Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs, int skip, boolean isPurge, ParsingState state) {
		if (!definitions.isEmpty()) {
			int modifications = 0;
			List<SubCharSequence> tokens = (state != null ? state.splitTokens(line) : splitTokens(line));
			Map<SubCharSequence, CharSequence> defs = equs;
			for (SubCharSequence token : tokens) {
				// The first token is looked up in equs; every later token is looked up in
				// definitions. Tokens counted by skip are never replaced, and in purge mode only
				// {...} interpolations are replaced.
				if (skip <= 0 && !StringUtilities.isEmpty(token) && (!isPurge || token.charAt(0) == '{')) {
					// lines containing macro names are left as they are
					if (state != null && state.macros.containsKey(token))
						return line;
					CharSequence replacement;
					if (token.charAt(0) == '{') {
						// symbol interpolation
						CharSequence name = SubCharSequence.from(inlineDefinitions(token.subSequence(1, token.length() - 1), definitions, equs, 0, true, null));
						// A format prefix such as {d:X} is dropped. This handles only a
						// one-character specifier.
						if (name.length() > 2 && name.charAt(1) == ':') {
							// the format specifier before the colon is ignored
							replacement = defs.get(name.subSequence(2, name.length()));
						} else {
							replacement = defs.get(name);
							if (replacement != null && state != null) {
								replacement = inlineFunctionCalls(replacement, state.expressionEvaluator, state.charmap);
								if (replacement.length() > 2 && replacement.charAt(0) == '\"' && replacement.charAt(replacement.length() - 1) == '\"')
									replacement = replacement.subSequence(1, replacement.length() - 1);
							}
						}
					} else if (token.length() == 2 && token.charAt(0) == '\\' && token.charAt(1) == 'n') {
						replacement = "\n";
					} else
						replacement = defs.get(token);

					if (replacement != null) {
						// Token offsets refer to the original line. modifications holds the total
						// length change from earlier replacements and moves each offset to the
						// current text.
						CharSequence before = line.subSequence(0, modifications + token.getBeginIndex());
						CharSequence after = line.subSequence(modifications + token.getEndIndex(), line.length());
						// A replacement that would make the line reach MAX_CONCAT_LENGTH
						// characters or more is skipped. This stops definitions that refer to
						// themselves from growing without limit.
						if (before.length() + replacement.length() + after.length() < MAX_CONCAT_LENGTH) {
							line = StringUtilities.concat(StringUtilities.concat(before, replacement), after);
							modifications += replacement.length() - (token.getEndIndex() - token.getBeginIndex());
							// check if replacement contains a line break: these replacement values must be post-processed
							if (defs == equs && state != null && StringUtilities.indexOf(replacement, '\n') >= 0 && token.charAt(0) != '{'
									&& (token.length() != 2 || token.charAt(0) != '\\' || token.charAt(1) != 'n'))
								state.newLineEncountered = true;
						}
					}
				}
				skip--;
				defs = definitions;
			}
		}
		return line;
	}

	/**
	 * Replace macro args with values.
	 * 
	 * @param line the line of code to be inlined
	 * @param macroArgs the macro arguments
	 * @param state the state of the parsing process
	 * @return a new character sequence where the arguments have been inlined
	 */
	private static CharSequence inlineMacroArgs(CharSequence line, MacroArgs macroArgs, ParsingState state) {
		if (macroArgs != null) {
			int modifications = 0;
			Map<SubCharSequence, CharSequence> definitions = state.definitions;
			for (SubCharSequence token : state.splitTokens(line)) {
				if (!StringUtilities.isEmpty(token)) {
					CharSequence t = null;
					boolean isFormat = (token.length() > 2 && token.charAt(0) == '{');
					int a = (isFormat ? Math.max(0, StringUtilities.indexOf(token, '\\')) : 0);
					if (NARGS.equals(token)) {
						// special NARGS marker
						t = Integer.toString(macroArgs.getNumberOfArgs());
					} else if (token.length() >= 2 && token.charAt(a) == '\\') {
						if (token.charAt(a + 1) == '@') {
							t = Integer.toString(macroArgs.getCallCount());
						} else if (token.charAt(a + 1) == '#')
							t = macroArgs.getAllArgs();
						else if (token.charAt(a + 1) == '<') {
							try {
								t = macroArgs.getArg(Integer.parseInt(inlineDefinitions(token.subSequence(a + 2, token.length() - 1 - a), definitions, definitions).toString()));
							} catch (NumberFormatException e1) {
								// not a number: keep the token
							}
						} else if (Character.isDigit(token.charAt(a + 1))) {
							// Only a single-digit argument is read here; \<10> handles larger
							// numbers.
							t = macroArgs.getArg(token.charAt(a + 1) - '0');
							// check if the macro argument value requires escaped quotation marks
							// check how many double quotation marks are located before current token
							if (t != null && t.length() > 0 && t.charAt(0) == '"') {
								int total = modifications + token.getBeginIndex();
								// Counts the unescaped quotes before the token. When the argument
								// lands inside a string, its own quotes are escaped so that the
								// string stays valid.
								boolean inQuotationMarks = (line.charAt(0) == '"');
								for (int i = 1; i < total; i++)
									if (line.charAt(i) == '"' && line.charAt(i - 1) != '\\')
										inQuotationMarks = !inQuotationMarks;
								if (inQuotationMarks) {
									t = StringUtilities.concat("\\", StringUtilities.concat(t.subSequence(0, t.length() - 1), "\\\""));
								}
							}
						}
						if (isFormat && t != null) {
							t = inlineDefinitions(t, definitions, state.equs);
						}
					}
					if (t != null) {
						CharSequence begin = line.subSequence(0, modifications + token.getBeginIndex());
						CharSequence end = line.subSequence(modifications + token.getEndIndex(), line.length());
						line = StringUtilities.concat(StringUtilities.concat(begin, t), end);
						modifications += t.length() - (token.getEndIndex() - token.getBeginIndex());
					}
				}
			}
			return line;
		}
		return line;
	}

	/**
	 * Inline function calls such as string functions, LOW, HIGH and CHARSUB.
	 * 
	 * @param line
	 *            - the line of code to inline the function calls
	 * @param expr
	 *            - an expression evaluator
	 * @param charmap
	 *            - the charmap used to map strings
	 * @return the line of code with function calls inlined
	 */
	private static CharSequence inlineFunctionCalls(CharSequence line, ExpressionEvaluator expr, RGBDSCharmap charmap) {
		CharSequence prevStart, end, modifiedExpression;
		int startPos;
		// string functions
		for (startPos = StringUtilities.lastIndexOfIgnoreCase(line, "STR"); startPos >= 0; startPos = StringUtilities.lastIndexOfIgnoreCase(line, "STR", startPos - 1)) {
			int open = StringUtilities.indexOf(line, '(', startPos);
			if (open < 0)
				continue;
			int close = indexOfClosingParenthesis(line, open);
			CharSequence[] operands = (close >= 0 ? splitOperands(line.subSequence(open + 1, close)) : null);
			if (operands == null || operands.length <= 0)
				break;
			prevStart = line.subSequence(0, startPos);
			end = line.subSequence(close + 1, line.length());
			if (StringUtilities.startsWithIgnoreCase(line, "STRLEN", startPos)) {
				int countEscapedChars = StringUtilities.countEscapedChars(operands[0]);
				// Subtracts the two quotes and one character for each escape: "\"a\\nb\"" has 6
				// characters, 1 escape, so the result is 3.
				modifiedExpression = Integer.toString(operands[0].length() - countEscapedChars - 2);
			} else if (StringUtilities.startsWithIgnoreCase(line, "STRUPR", startPos)) {
				modifiedExpression = operands[0].toString().toUpperCase();
			} else if (StringUtilities.startsWithIgnoreCase(line, "STRLWR", startPos)) {
				modifiedExpression = operands[0].toString().toLowerCase();
			} else if (operands.length > 1) {
				if (StringUtilities.startsWithIgnoreCase(line, "STRCAT", startPos)) {
					modifiedExpression = StringUtilities.concat(operands[0].subSequence(1, operands[0].length() - 1), operands[1].subSequence(1, operands[1].length() - 1));
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRCMP", startPos)) {
					modifiedExpression = Integer.toString(operands[0].toString().compareTo(operands[1].toString()));
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRIN", startPos)) {
					// Gives a position that starts at 1, or 0 when the substring is not found.
					int q = StringUtilities.indexOf(operands[0].subSequence(1, operands[0].length() - 1), operands[1].subSequence(1, operands[1].length() - 1)) + 1;
					modifiedExpression = Integer.toString(q);
				} else if (StringUtilities.startsWithIgnoreCase(line, "STRSUB", startPos)) {
					// STRSUB positions start at 1, and position 1 is the first character after the
					// opening quote, so the index is used as it is. The length is limited to the
					// characters left before the closing quote.
					int position = Math.max(1, evaluateExpression(expr, operands[1]));
					int length = Math.min(operands[0].length() - position, (operands.length > 2 ? evaluateExpression(expr, operands[2]) : operands[0].length() - position - StringUtilities.countEscapedChars(operands[0], position, operands[0].length()) - 1) & Integer.MAX_VALUE);
					modifiedExpression = StringUtilities.concat(StringUtilities.concat("\"", operands[0].subSequence(position, position + length + StringUtilities.countEscapedChars(operands[0], position, position + length))), "\"");
				} else
					break;
			} else
				break;
			if (modifiedExpression != null) {
				line = StringUtilities.concat(StringUtilities.concat(prevStart, modifiedExpression), end);
				startPos = line.length();
			}
		}
		// low byte
		startPos = StringUtilities.lastIndexOfIgnoreCase(line, "LOW");
		while (startPos >= 0) {
			int open = StringUtilities.indexOf(line, '(', startPos);
			if (open < 0)
				break;
			int close = indexOfClosingParenthesis(line, open);
			CharSequence[] operands = splitOperands(line.subSequence(open + 1, close));
			if (operands.length != 1)
				break;
			prevStart = line.subSequence(0, startPos);
			end = line.subSequence(close + 1, line.length());
			// LOW(BC) becomes the register C, and HIGH(BC) becomes B, taken from the name's
			// characters.
			if (operands[0].length() == 2 && (StringUtilities.equalsIgnoreCase(operands[0], "BC") || StringUtilities.equalsIgnoreCase(operands[0], "DE") || StringUtilities.equalsIgnoreCase(operands[0], "HL"))) {
				line = StringUtilities.concat(StringUtilities.concat(prevStart, operands[0].subSequence(1, 2)), end);
			} else {
				if (operands[0].charAt(0) == '\"') {
					// character constant: use its mapped value
					operands[0] = charmap.map(operands[0].toString());
					// A character constant is replaced by the code of its first mapped character,
					// at index 1, after the opening quote.
					operands[0] = Integer.toString(operands[0].charAt(1));
				}
				int value = evaluateExpression(expr, operands[0]);
				if (value == EVALUATION_FAILED)
					break;
				// Keeps only the low byte: LOW($1234) gives 52 ($34).
				line = StringUtilities.concat(StringUtilities.concat(prevStart, Integer.toString(value & 0xff)), end);
			}
			startPos = StringUtilities.lastIndexOfIgnoreCase(line, "LOW");
		}
		// high byte
		startPos = StringUtilities.lastIndexOfIgnoreCase(line, "HIGH");
		// Only the last HIGH in the line is replaced, and the method returns right after it. The
		// CHARSUB step is then skipped.
		if (startPos >= 0) {
			int open = StringUtilities.indexOf(line, '(', startPos);
			if (open >= 0) {
				int close = indexOfClosingParenthesis(line, open);
				CharSequence[] operands = splitOperands(line.subSequence(open + 1, close));
				if (operands.length == 1) {
					prevStart = line.subSequence(0, startPos);
					end = line.subSequence(close + 1, line.length());
					if (operands[0].length() == 2 && (StringUtilities.equalsIgnoreCase(operands[0], "BC") || StringUtilities.equalsIgnoreCase(operands[0], "DE") || StringUtilities.equalsIgnoreCase(operands[0], "HL"))) {
						return StringUtilities.concat(StringUtilities.concat(prevStart, operands[0].subSequence(0, 1)), end);
					}
					int value = evaluateExpression(expr, operands[0]);
					if (value != EVALUATION_FAILED)
						return StringUtilities.concat(StringUtilities.concat(prevStart, Integer.toString((value >> 8) & 0xff)), end);
				}
			}
		}
		startPos = StringUtilities.lastIndexOfIgnoreCase(line, "CHARSUB");
		if (startPos >= 0) {
			int open = StringUtilities.indexOf(line, '(', startPos);
			if (open >= 0) {
				int close = indexOfClosingParenthesis(line, open);
				CharSequence[] operands = splitOperands(line.subSequence(open + 1, close));
				if (operands.length == 2) {
					int index = evaluateExpression(expr, operands[1]);
					if (index != EVALUATION_FAILED) {
						// insert first quotation mark
						prevStart = StringUtilities.concat(line.subSequence(0, startPos), "'");
						// insert last quotation mark
						end = StringUtilities.concat("'", line.subSequence(close + 1, line.length()));
						operands[0] = charmap.map(operands[0].toString());
						// get element at specified index
						return StringUtilities.concat(StringUtilities.concat(prevStart, operands[0].subSequence(index, index + 1)), end);
					}
				}
			}
		}
		return line;
	}

	private static int indexOfClosingParenthesis(CharSequence line, int openParenthesisIndex) {
		int openParenthesisCount = 0;
		for (int i = openParenthesisIndex; i < line.length(); i++) {
			char c = line.charAt(i);
			if (c == '(') {
				openParenthesisCount++;
			} else if (c == ')') {
				openParenthesisCount--;
				// Counting starts at the opening bracket, so the count first reaches zero at its
				// matching ')'. Brackets inside strings are skipped.
				if (openParenthesisCount <= 0) {
					return i;
				}
			} else if (c == '\"') {
				// skip until the end quotation mark
				for (i += 1; i < line.length() && (line.charAt(i) != '\"' || (line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\'))); i++)
					;
			}
		}
		return -1; // no closing parenthesis
	}

	/**
	 * Get the tokens found in the text.
	 * 
	 * @param line the line to parse
	 * @return the list of symbols, all sorted in order of position
	 */
	static List<SubCharSequence> splitTokens(CharSequence line) {
		List<SubCharSequence> symbols = new ArrayList<>();
		int length = line.length();
		int start = 0;
		for (int i = 0; i < length; i++) {
			char c = line.charAt(i);
			if (c == ';') {
				// ignore comments
				if (i > start && line.charAt(start) != '$')
					symbols.add(SubCharSequence.from(line, start, i));
				i = length;
				start = length;
			} else if (c == '\"') {
				if (i > 0 && line.charAt(i - 1) == '#') { // a string using the raw string suffix
					// skip the string without caring for escaped characters
					do
						i++;
					while (i < length && line.charAt(i) != '\"');
				} else {
					i++;
					int begin = i;
					// skip the string (check for backslash because of escaping)
					while (i < length && (line.charAt(i) != '\"' || (line.charAt(i - 1) == '\\' && (i < 2 || line.charAt(i - 2) != '\\')))) {
						i++;
					}
					// A string of one character, or a simple escape like "\n", is kept as one
					// token. In longer strings, only {...} interpolations and \ macro arguments
					// become tokens.
					if ((i - begin != 1) && (i - begin != 2 || line.charAt(begin) != '\\' || Character.isDigit(line.charAt(begin + 1)))) {
						// keep only interpolations and macro arguments found inside the string
						for (SubCharSequence subSymbol : splitTokens(line.subSequence(begin, i))) {
							if (!StringUtilities.isEmpty(subSymbol) && (subSymbol.charAt(0) == '{' || subSymbol.charAt(0) == '\\'))
								symbols.add(SubCharSequence.from(line, begin + subSymbol.getBeginIndex(), begin + subSymbol.getEndIndex()));
						}
					} else
						// single characters and escaped characters are kept as a whole
						symbols.add(SubCharSequence.from(line, begin - 1, i + 1));
				}
				start = i + 1;
			} else if (c == '\\') {
				// Words that start with '$' are never tokens, so hexadecimal numbers are not
				// looked up as definitions.
				if (i > start && line.charAt(start) != '$')
					symbols.add(SubCharSequence.from(line, start, i));
				int begin = i++;
				if (i < length && (line.charAt(i) == '@' || line.charAt(i) == '#'))
					i++;
				else if (i < length && line.charAt(i) == 'n')
					i++;
				else if (i < length && line.charAt(i) == '<') {
					i++;
					while (i < length && line.charAt(i) != '>')
						i++;
					i++;
				} else if (Character.isDigit(line.charAt(i)))
					i++;
				if (i > begin + 1 && line.charAt(begin) != '$')
					symbols.add(SubCharSequence.from(line, begin, i));
				// start goes one past the escape, so the character right after it is not part of
				// the next token.
				start = i + 1;
			} else if (c == '{') {
				if (i > start)
					symbols.add(SubCharSequence.from(line, start, i));
				int begin = i++;
				for (int parenthesisCount = 1; i < length; i++) {
					if (line.charAt(i) == '{')
						parenthesisCount++;
					if (line.charAt(i) == '}' && --parenthesisCount <= 0)
						break;
				}
				if (i > begin && i < length)
					symbols.add(SubCharSequence.from(line, begin, i + 1));
				start = i + 1;
			} else if ((i == start ? !Character.isLetter(c) : !Character.isLetterOrDigit(c)) && c != '?' && c != '.' && c != '_' && c != '$' && c != '#') {
				if (i > start && line.charAt(start) != '$')
					symbols.add(SubCharSequence.from(line, start, i));
				start = i + 1;
			}
		}
		if (length > start && line.charAt(start) != '$')
			symbols.add(SubCharSequence.from(line, start, length));
		return symbols;
	}

	/**
	 * Add the specified definition to the map, with identifier and value extracted respectively from {@code operands[0]} and {@code operands[2]}.
	 * 
	 * @param operands the operands describing the line (e.g. {@code ["abc", "equs", "2"]} for {@code abc equs 2} in rgbds assembly syntax)
	 * @param definitions the map to add the definition to
	 * @param equs the map EQUS definitions are also added to
	 * @param expr the initialized expression evaluator
	 * @param charmap the current charmap
	 */
	private static void parseDefinition(CharSequence[] operands, Map<SubCharSequence, CharSequence> definitions, Map<SubCharSequence, CharSequence> equs, ExpressionEvaluator expr, RGBDSCharmap charmap) {
		if (operands.length >= 2) {
			// The name itself may be interpolated: {prefix}_X is resolved before the check.
			operands[0] = inlineDefinitions(operands[0], definitions, equs, 0, true, null);
			// process alias, must be an identifier
			if (StringUtilities.isEmpty(operands[0]) || !Character.isJavaIdentifierStart(operands[0].charAt(0)))
				throw new DefinitionException("A definition must be a valid identifier: " + operands[0]);
			if (operands.length > 2) {
				operands[2] = inlineDefinitions(operands[2], definitions, definitions);
				operands[2] = inlineFunctionCalls(operands[2], expr, charmap);
			}
			if (operands.length > 2 && StringUtilities.equalsIgnoreCase(operands[1], "EQUS")) {
				CharSequence value0 = (operands[2].length() > 0 && operands[2].charAt(0) == '\"' ? operands[2].subSequence(1, operands[2].length() - 1) : operands[2]);
				addDefinition(operands[0], value0, definitions);
				addDefinition(operands[0], value0, equs);
			} else if (operands[1].length() == 2 && Character.toUpperCase(operands[1].charAt(0)) == 'R' && (Character.toUpperCase(operands[1].charAt(1)) == 'B' || Character.toUpperCase(operands[1].charAt(1)) == 'W' || Character.toUpperCase(operands[1].charAt(1)) == 'L')) {
				char c = Character.toUpperCase(operands[1].charAt(1));
				try {
					int multiplier = (c == 'L' ? 4 : c == 'W' ? 2 : 1);
					int m = (operands.length > 2 ? expr.evaluate(operands[2]) : 1);
					SubCharSequence rs = SubCharSequence.from("_RS");
					CharSequence value0 = definitions.get(rs);
					addDefinition(operands[0], value0, definitions);
					// advance the RS counter
					addDefinition(rs, Integer.toString(expr.evaluate(value0.toString()) + m * multiplier), definitions);
				} catch (EvaluateException e) {
				} catch (UnknownIdentifierException e) {
					// If the count contains an unknown name, the text is stored instead.
					if (operands.length > 2)
						addDefinition(operands[0], operands[2], definitions);
				}
			} else if (operands.length > 2) {
				try {
					// Numeric values are stored as decimal text; the others are stored unchanged.
					int x = expr.evaluate(operands[2]);
					addDefinition(operands[0], Integer.toString(x), definitions);
				} catch (EvaluateException e) {
				} catch (UnknownIdentifierException e) {
					// keep non-numerical definitions as text
					addDefinition(operands[0], operands[2], definitions);
				}
			} else
				throw new DefinitionException("Missing operand: " + Arrays.toString(operands));
		}
	}

	/**
	 * Parses INCLUDE and INCBIN directives.
	 * 
	 * @param code the string containing the operation to parse
	 * @param keyword an enumeration constant indicating the first operand in the line (unknown if {@code null})
	 * @param lineNumber the line number
	 * @param file the source file containing the INCLUDE or INCBIN directive
	 * @param line the text that represents the line to parse (with indentation, comments, etc.)
	 * @param state the state of the parsing process
	 * @param expr an evaluator of mathematical expressions
	 * @param recursiveCall the depth of recursive calls
	 * @return {@code true} if the line was an INCLUDE or INCBIN directive, {@code false} otherwise
	 */
	private static boolean parseIncludeDirective(CharSequence code, Keyword keyword, int lineNumber, File file, CharSequence line, ParsingState state, ExpressionEvaluator expr, int recursiveCall) {
		if (keyword == Keyword.INCLUDE || keyword == Keyword.INCBIN) { // includes and similar directives
			List<Z80SourceLine> lines = state.lines;
			// remove the keyword
			code = inlineDefinitions(code.subSequence(keyword.toString().length(), code.length()), state.definitions, state.definitions);
			code = inlineFunctionCalls(code, expr, state.charmap);
			CharSequence[] operands = splitOperands(code);
			if (operands.length > 0) {
				// remove quotation marks
				if (operands[0].charAt(0) == '\"')
					operands[0] = operands[0].subSequence(1, operands[0].length() - 1);
				if (keyword == Keyword.INCLUDE) {
					File fullPath = getFile(operands[0].toString(), file, state);
					try {
						// The included file's lines are inserted in place, between marker
						// comments, with the depth raised by one.
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, ";* " + line));
						readLines(fullPath, state, recursiveCall + 1);
						lines.add(new RGBDSSourceLine(";* END OF " + line));
					} catch (IOException e) {
						lines.add(new RGBDSSourceLine(";* END OF " + line + ": Failed to read include file: " + e.getMessage()));
					}
				} else { // INCBIN asm instruction
					int startAddress = 0;
					int length = -1;
					if (operands.length >= 2) {
						startAddress = evaluateExpression(expr, operands[1]);
						if (operands.length >= 3)
							length = evaluateExpression(expr, operands[2]);
					}
					File fullPath = getFile(operands[0].toString(), file, state);
					// Without an explicit length, the size comes from the file. A missing file
					// gives a comment line and no bytes.
					if (length < 0 && !fullPath.exists()) {
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line + " ; File does not exist: " + fullPath.getAbsolutePath()));
						return true;
					}
					int size = (length >= 0 ? length : (int) fullPath.length() - startAddress);
					if (size < 0 || startAddress < 0 || length == EVALUATION_FAILED) {
						lines.add(new RGBDSSourceLine(-1, lineNumber, file, line + " ; Failed to determine size"));
						return true;
					}
					try {
						FileInputStream fis = new FileInputStream(fullPath);
						fis.skip(startAddress);
						// retrieve only 33 bytes at most for display
						int[] binaryBytes = new int[Math.min(32 + 1, size)];
						byte[] mybytes = new byte[binaryBytes.length];
						fis.read(mybytes);
						for (int j = 0; j < binaryBytes.length; j++)
							binaryBytes[j] = mybytes[j] & 255;
						lines.add(new RGBDSSourceLine(size, lineNumber, file, line, binaryBytes));
						fis.close();
					} catch (IOException e) {
						lines.add(new RGBDSSourceLine(size, lineNumber, file, line));
					}
					state.sectionSize += size;
				}
				return true;
			}
		}
		return false;
	}

	private static File getFile(String fileName, File file, ParsingState state) {
		// make file path
		File fullPath = (new File(fileName).isAbsolute() ? new File(fileName) : new File(file.getParentFile(), fileName));
		if (fullPath.exists())
			return fullPath;
		fullPath = state.findFile(fileName);
		if (fullPath != null)
			return fullPath;
		File rootFile = state.rootFile;
		// try the directories above the root file, and their include directories
		for (File dir = rootFile.getParentFile(); dir != null; dir = dir.getParentFile()) {
			fullPath = new File(dir, fileName);
			if (fullPath.exists()) {
				state.addIncDir(dir);
				return fullPath;
			} else {
				File dir2 = new File(dir, "include");
				if (!dir2.exists())
					dir2 = new File(dir, "inc");
				if (dir2.exists()) {
					fullPath = new File(dir2, fileName);
					if (fullPath.exists()) {
						state.addIncDir(dir2);
						return fullPath;
					}
				}
			}
		}
		return new File(rootFile.getParentFile(), fileName);
	}

	private static boolean parseDataDirective(CharSequence code, int lineNumber, File file, CharSequence line, ParsingState state) {
		ExpressionEvaluator expr = state.expressionEvaluator;
		List<Z80SourceLine> lines = state.lines;
		int bytePrefixLength = state.maxBytePrefixLength;
		if (code.length() > 2 && Character.toUpperCase(code.charAt(0)) == 'D') {
			char c = Character.toUpperCase(code.charAt(1));
			// byte, word, long or space
			int multiplier = (c == 'L' ? 4 : c == 'W' ? 2 : c == 'B' || c == 'S' ? 1 : 0);
			if (multiplier > 0) {
				CharSequence extractedCode = inlineFunctionCalls(inlineDefinitions(code, state.definitions, state.equs, 1, false, state), expr, state.charmap);
				CharSequence[] operands = splitOperands(extractedCode.subSequence(2, extractedCode.length()));

				int size = 0;
				int[] binaryBytes = null;
				if (c != 'S') {
					// calculate the number of elements
					for (int k = 0; k < operands.length; k++) {
						// This name is counted as 20 bytes.
						if (StringUtilities.startsWithIgnoreCase(operands[k], "__ISO_8601_"))
							size += 20;
						else if (operands[k].charAt(operands[k].length() - 1) == '\"') {
							int c2 = 1;
							if (operands[k].charAt(0) == '\"')
								c2 = StringUtilities.countEscapedChars(operands[k]);
							operands[k] = state.charmap.map(operands[k].toString());
							// Mapped string length minus the quotes and escapes. A string with no
							// opening quote subtracts 1 instead.
							size += operands[k].length() - c2 - 2;
						} else
							size++;
					}
					binaryBytes = new int[Math.min(bytePrefixLength, size * multiplier)];
					int operandIndex = 0, byteIndex = 0;
					for (; byteIndex < binaryBytes.length; byteIndex++, operandIndex++) {
						try {
							// Elements stored in little-endian order: DW $1234 gives $34, $12.
							// operandIndex & (multiplier - 1) picks the byte, since the multiplier
							// is a power of two.
							CharSequence op = operands[operandIndex / multiplier];
							if (op.charAt(0) == '\"') {
								// unknown characters are stored as -1
								for (int l = 1; l < op.length() - 1 && byteIndex < binaryBytes.length; l++) {
									if (op.charAt(l) == '\\') {
										l++;
										switch (op.charAt(l)) {
										case '\\':
										case '\'':
										case '\"':
											binaryBytes[byteIndex++] = op.charAt(l);
											break;
										case '0':
											binaryBytes[byteIndex++] = 0;
											break;
										case 'n':
											binaryBytes[byteIndex++] = '\n';
											break;
										case 'r':
											binaryBytes[byteIndex++] = '\r';
											break;
										case 't':
											binaryBytes[byteIndex++] = '\t';
											break;
										default:
											// the escaped character is processed again
											binaryBytes[byteIndex++] = -1;
											l--;
											break;
										}
									} else {
										binaryBytes[byteIndex++] = -1;
									}
								}
								// The string loop already moved byteIndex past its last byte, so
								// the loop's increment must be undone.
								byteIndex--; // decrement because incrementing at the next iteration
							} else if (op.charAt(0) == '#') {
								// raw string
								for (int l = 1; l < op.length() - 1 && byteIndex < binaryBytes.length; l++) {
									binaryBytes[byteIndex++] = -1;
								}
							} else {
								// numbers
								int value = evaluateExpression(expr, op);
								binaryBytes[byteIndex] = (value == EVALUATION_FAILED ? -1 : (value >> (8 * (operandIndex & (multiplier - 1)))) & 0xff);
							}
						} catch (AbortException e) {
							throw e;
						} catch (RuntimeException e) {
							binaryBytes[byteIndex] = -1;
						}
					}
				} else {
					// SPACE
					size = evaluateExpression(expr, operands[0]);
					if (size >= 0) {
						try {
							if (operands.length == 2) {
								int val = evaluateExpression(expr, operands[1]);
								if (val != EVALUATION_FAILED) {
									int atSymbolIndex = multiplier == 1 && size == 0 ? StringUtilities.indexOf(operands[0], '@') : -1;
									if (atSymbolIndex >= 0) {
										// get result of the expression operands[0], with '@' replaced by 0
										binaryBytes = new int[] { evaluateExpression(expr, StringUtilities.concat(operands[0].subSequence(0, atSymbolIndex), "0")) };
									} else if (multiplier != 1 || size <= 0) {
										binaryBytes = new int[Math.min(bytePrefixLength, size)];
										for (int k = 0; k < binaryBytes.length; k++)
											binaryBytes[k] = (val >> (8 * (k & (multiplier - 1)))) & 0xff;
									} else
										binaryBytes = new int[] { val };
								}
							} else if (operands.length > 2) {
								// get values
								int[] vals = new int[operands.length - 1];
								for (int k = 0; k < vals.length; k++) {
									vals[k] = evaluateExpression(expr, operands[1 + k]);
								}
								// count the values that can be retrieved properly
								int count = 0;
								// Fill values repeat in turn, up to the display limit, and stop at
								// the first one that cannot be evaluated.
								while (count < bytePrefixLength && count < vals.length * size) {
									if (vals[count % vals.length] == EVALUATION_FAILED)
										break;
									count++;
								}
								if (count > 0) {
									binaryBytes = new int[count];
									for (int k = 0; k < binaryBytes.length; k++) {
										binaryBytes[k] = vals[k % vals.length];
									}
								}
							}
						} catch (RuntimeException e) {
							// unexpected runtime exception: fill bytes
							binaryBytes = new int[Math.min(bytePrefixLength, size * multiplier)];
							Arrays.fill(binaryBytes, -1);
						}
					}
				}
				if (size < 0)
					size = 0;
				else
					size *= multiplier;
				// A zero-size line is still recorded as data when fill bytes were found.
				if (size > 0 || (size == 0 && binaryBytes != null))
					lines.add(new RGBDSSourceLine(size, lineNumber, file, line, binaryBytes));
				else
					lines.add(new RGBDSSourceLine(-1, lineNumber, file, line));
				state.sectionSize += size;
				return true;
			}
		}
		return false;
	}

	private static int evaluateExpression(ExpressionEvaluator expr, CharSequence exp) {
		try {
			return expr.evaluate(exp.toString());
		} catch (UnknownIdentifierException e) {
			// ignore error
		} catch (EvaluateException e) {
			// ignore error
		}
		return EVALUATION_FAILED;
	}

	/**
	 * Exception thrown when a definition problem is encountered.
	 */
	@SuppressWarnings("serial")
	private static class DefinitionException extends RuntimeException {

		/**
		 * Constructs a {@code DefinitionException} with the specified detail message.
		 * 
		 * @param s - the detail message
		 */
		public DefinitionException(String s) {
			super(s);
		}

		/**
		 * Disables the fill in stack trace.
		 */
		@Override
		public Throwable fillInStackTrace() {
			// No stack trace is recorded, since this exception is used for control flow.
			return this;
		}
	}

	private static enum Keyword {
		DEF, FRAGMENT, BANK, ALIGN, SIZEOF, STARTOF, ROUND, CEIL, FLOOR, DIV, MUL, POW, LOG, SIN, COS, TAN, ASIN, ACOS, ATAN, ATAN2, HIGH, LOW, ISCONST, STRCMP, STRIN, STRRIN, STRSUB, STRLEN, STRCAT, STRUPR, STRLWR, STRRPL, STRFMT, CHARLEN, CHARSUB, INCLUDE, PRINT, PRINTLN, PRINTT, PRINTI, PRINTV, PRINTF, EXPORT, DS, DB, DW, DL, SECTION, ENDSECTION, PURGE, RSRESET, RSSET, INCBIN, CHARMAP, NEWCHARMAP, SETCHARMAP, INCHARMAP, PUSHC, POPC, FAIL, WARN, FATAL, ASSERT, STATIC_ASSERT, MACRO, ENDM, SHIFT, REPT, FOR, ENDR, BREAK, LOAD, ENDL, IF, ELSE, ELIF, ENDC, UNION, NEXTU, ENDU, RB, RW, RL, EQU, EQUS, REDEF, SET, PUSHS, POPS, PUSHO, POPO, OPT;
	}

	private static class MacroArgs {

		private final CharSequence[] args;
		private final int callCount;
		private int shift;

		public MacroArgs(CharSequence[] args, int callCount) {
			this.args = args;
			this.callCount = callCount;
		}

		/**
		 * Arguments start at 1 and respect the shift: after SHIFT 1, \1 is the original second
		 * argument. A value past the end gives null.
		 */
		public CharSequence getArg(int i) {
			int arg = i - 1 + shift;
			return (arg < args.length ? args[arg] : null);
		}

		public CharSequence getAllArgs() {
			StringBuilder sb = new StringBuilder();
			if (args.length > shift)
				sb.append(args[shift]);
			for (int i = shift + 1; i < args.length; i++)
				sb.append(',').append(args[i]);
			return sb.toString();
		}

		public int getNumberOfArgs() {
			return args.length - shift;
		}

		public int getCallCount() {
			return callCount;
		}

		/**
		 * {@code count} is a positive or negative value. {@code shift} is set between 0 and {@code args.length}.
		 */
		public void shiftBy(int count) {
			// Clamped so that the shift stays between 0 and the number of arguments.
			shift = Math.max(0, Math.min(args.length, shift + count));
		}

		@Override
		public String toString() {
			return getAllArgs().toString();
		}
	}

	public static class ParseResult extends AbstractZ80ParseResult {
		private final List<Z80SourceLine> lines;
		private final List<Section> sections;
		private final List<Exception> exceptions;
		private final ROMBankMap romBankMap;
		
		public ParseResult(ParsingState state) {
			lines = state.lines;
			sections = state.sections;
			exceptions = state.exceptions;
			// The bank map is created with a fixed value of 512.
			romBankMap = new RGBDSROMBankMap(512);
		}

		@Override
		public List<Z80SourceLine> getLines() {
			return lines;
		}

		@Override
		public List<Section> getSections() {
			return sections;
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
		public AssemblerDialect getDialect() {
			return RgbdsDialect.getInstance();
		}
	}
	
	private static class ParsingState {
		
		boolean blockComment;
		boolean multiLineString;
		CharSequence lineContinuation, lineOfTokens;
		List<SubCharSequence> tokens;
		Macro currentMacro;
		final List<Z80SourceLine> lines = new ArrayList<>();
		final List<Section> sections = new ArrayList<>();
		final List<Exception> exceptions = new ArrayList<>();
		final Deque<Section> sectionStack = new LinkedList<>();
		final Deque<Integer> sectionSizeStack = new ArrayDeque<>();
		final File rootFile;
		final int maxBytePrefixLength;
		int nestedIfs;
		boolean skipToNextIfPart, skipToEndIfPart, inCondition, ramSectionDefinition, loadSectionDefinition;
		boolean shouldBreak, newLineEncountered;
		Section currentSection;
		int sectionSize;
		final Map<SubCharSequence, CharSequence> definitions = new HashMap<>();
		final Map<SubCharSequence, CharSequence> equs = new HashMap<>();
		final Map<SubCharSequence, Macro> macros = new HashMap<>();
		final Map<SubCharSequence, Integer> macroCalls = new HashMap<>();
		RGBDSCharmap charmap;
		final Z80Assembler assembler;
		final ExpressionEvaluator expressionEvaluator;
		private final ArrayDeque<RGBDSCharmap> charmapStack = new ArrayDeque<>();
		private final Map<String, RGBDSCharmap> charmaps = new HashMap<>();
		private final Set<File> parsedFiles = new HashSet<>();
		private final List<File> incDirs = new ArrayList<>();
		
		public ParsingState(File rootFile, Z80Assembler assembler, ExpressionEvaluator expressionEvaluator, int maxBytePrefixLength) {
			this.rootFile = rootFile;
			this.assembler = assembler;
			this.expressionEvaluator = expressionEvaluator;
			this.maxBytePrefixLength = maxBytePrefixLength;
			definitions.put(SubCharSequence.from("_RS"), "0");
			charmap = newCharmap("main", null);
		}
		
		public RGBDSCharmap newCharmap(String charmapName, String baseName) {
			RGBDSCharmap current = charmaps.get(charmapName);
			if (current == null) {
				current = new RGBDSCharmap(charmaps.get(baseName));
				charmaps.put(charmapName, current);
			}
			charmap = current;
			return current;
		}
		
		public void setCharmap(String charmapName) {
			RGBDSCharmap current = charmaps.get(charmapName);
			if (current != null)
				charmap = current;
		}
		
		public void pushCharmap() {
			charmapStack.push(charmap);
		}
		
		public void popCharmap() {
			charmap = charmapStack.pop();
		}
		
		public void resetCharmaps() {
			charmaps.clear();
			charmapStack.clear();
			charmap = newCharmap("main", null);
		}
		
		public void addIncDir(File incDir) {
			incDirs.add(incDir);
		}
		
		public File findFile(String fileName) {
			for (File dir : incDirs) {
				File file = new File(dir, fileName);
				if (file.exists())
					return file;
			}
			return null;
		}
		
		public void addException(Exception e) {
			exceptions.add(e);
		}
		
		public void addParsedFile(File file) {
			parsedFiles.add(file);
		}
		
		public boolean isParsed(File file) {
			return parsedFiles.contains(file);
		}
		
		public List<SubCharSequence> splitTokens(CharSequence line) {
			// The cache is checked by reference: only the same CharSequence object reuses the
			// tokens. The tokens field also serves as "last tokenized line" for the EQU check in
			// readLine.
			if (line != lineOfTokens) {
				tokens = RGBDSParser.splitTokens(line);
				lineOfTokens = line;
			}
			return tokens;
		}
		
		public void complete() {
			// complete data of old section
			if (currentSection != null)
				sections.add(new Section(currentSection.getName(), currentSection.getMode(), sectionSize, currentSection.getOrg(), currentSection.getBank(), currentSection.getBegin(), lines.size()));
			currentSection = null;
			ramSectionDefinition = false;
			loadSectionDefinition = false;
		}
	}
}
