package assembler.sjasm;

import assembler.AbortException;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the listing (.lst) that Sjasm writes: each line of it holds the number of the source line, the address
 * (optionally after its page, "00:0100"), the bytes assembled and the source text. A line whose bytes go on in the
 * next listing line of the same source line is joined with it. The lines map to the listing itself, counted from 0.
 */
public final class SjasmParser {

	/**
	 * Group 1 is the source line number, with any '+' after it skipped; group 2 the address after
	 * an optional page; group 3 the bytes as upper-case hex pairs, each followed by a space or the
	 * end; group 4 the text.
	 */
	private static final Pattern LINE = Pattern.compile("^\\s*(\\d+)\\+*\\s+(?:[0-9A-Fa-f]+:)?([0-9A-Fa-f]{4})\\s*((?:[0-9A-F]{2}(?: |$))*)\\s*(.*)$");

	private SjasmParser() {
	}

	/**
	 * Reads the given listing; the instruction of a line is assembled from its text when that gives as many bytes as
	 * the listing shows.
	 */
	public static ParseResult readLines(File file, Z80Assembler asm, ExpressionEvaluator expr) throws IOException {
		ParseResult result = new ParseResult();
		int previousSourceLine = -1;
		try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"))) {
			int lineNumber = 0;
			for (String line = in.readLine(); line != null; line = in.readLine(), lineNumber++) {
				Matcher m = LINE.matcher(line);
				if (!m.matches()) {
					// A line that doesn't match gets size -1 and ends any run of continued bytes.
					result.lines.add(new Z80SourceLine(-1, -1, lineNumber, file, line, null, null));
					previousSourceLine = -1;
					continue;
				}
				int sourceLine = Integer.parseInt(m.group(1));
				String[] hex = m.group(3).trim().isEmpty() ? new String[0] : m.group(3).trim().split(" ");
				int[] bytes = new int[hex.length];
				for (int i = 0; i < hex.length; i++)
					bytes[i] = Integer.parseInt(hex[i], 16);
				String text = m.group(4);
				int last = result.lines.size() - 1;
				// Only a line with bytes, no text and the same source line number as the line
				// before carries on its bytes; continuation lines of size -1 are passed over to
				// find the line that holds them.
				if (text.isEmpty() && bytes.length > 0 && sourceLine == previousSourceLine) {
					// the bytes of the previous line go on
					while (result.lines.get(last).getSize() < 0)
						last--;
					Z80SourceLine previous = result.lines.get(last);
					int[] joined = Arrays.copyOf(previous.getBytes(), previous.getPrefixLength() + bytes.length);
					System.arraycopy(bytes, 0, joined, previous.getPrefixLength(), bytes.length);
					// The earlier line takes all the bytes, e.g. 4 bytes and then 2 more give size
					// 6; its instruction is dropped.
					result.lines.set(last, new Z80SourceLine(previous.getAddress(), joined.length, previous.getLineNumber(), file, previous.toString(), joined, null));
					// The continuation line keeps its place with size -1, so line numbers still
					// count listing lines.
					result.lines.add(new Z80SourceLine(-1, -1, lineNumber, file, line, null, null));
					continue;
				}
				// Only a line that starts a new entry sets this; continuation lines leave it as it
				// is.
				previousSourceLine = sourceLine;
				Z80Instruction instruction = null;
				if (bytes.length > 0) {
					try {
						instruction = asm.assemble(text);
						// An instruction whose size differs from the listing is not kept, so the
						// line holds the listed bytes alone.
						if (instruction.getSize() != bytes.length)
							instruction = null;
					} catch (ParseException e) {
						// data or a directive
					} catch (AbortException e) {
						// Stops reading the whole listing.
						throw e;
					} catch (RuntimeException e) {
						// The error is kept and the line is still added, without an instruction.
						result.exceptions.add(e);
					}
				}
				result.lines.add(new Z80SourceLine(Integer.parseInt(m.group(2), 16), bytes.length, lineNumber, file, text, bytes, instruction));
			}
		}
		return result;
	}

	/** The lines of a listing and the errors met reading them */
	public static class ParseResult {
		private final List<Z80SourceLine> lines = new ArrayList<Z80SourceLine>();
		private final List<Exception> exceptions = new ArrayList<Exception>();

		public List<Z80SourceLine> getLines() {
			return lines;
		}

		public List<Exception> getExceptions() {
			return exceptions;
		}
	}
}
