package evscript;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The debug information of scripts compiled by evscript: which source line each piece of bytecode comes from. Each
 * line of the file reads "label[+offset] file:line", the bytecode being at the given offset from the label; lines
 * starting with '#' and empty lines are skipped.
 */
public class EvscriptDebugInfo {

	/**
	 * The bytecode at an offset from a label and the line it comes from.
	 */
	public static class Entry {

		private final String label;
		private final int offset;
		private final String file;
		private final int line;

		Entry(String label, int offset, String file, int line) {
			this.label = label;
			this.offset = offset;
			this.file = file;
			this.line = line;
		}

		public String getLabel() {
			return label;
		}

		public int getOffset() {
			return offset;
		}

		public String getFile() {
			return file;
		}

		/**
		 * Returns the line number, counted from 1.
		 */
		public int getLine() {
			return line;
		}
	}

	private final List<Entry> entries;

	private EvscriptDebugInfo(List<Entry> entries) {
		this.entries = entries;
	}

	public static EvscriptDebugInfo parse(File file) throws IOException {
		List<Entry> entries = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
			for (String line = reader.readLine(); line != null; line = reader.readLine()) {
				line = line.trim();
				if (line.isEmpty() || line.charAt(0) == '#') {
					continue;
				}
				// Splits at the first run of whitespace only, so the file part may itself contain
				// spaces.
				String[] parts = line.split("\\s+", 2);
				int plus = parts[0].indexOf('+');
				// lastIndexOf keeps a colon inside the path, such as a drive letter, in the file
				// name. A line with no second part or no colon is rejected.
				int colon = parts.length > 1 ? parts[1].lastIndexOf(':') : -1;
				if (colon < 0) {
					throw new IOException("Invalid line in " + file.getName() + ": " + line);
				}
				String label = plus >= 0 ? parts[0].substring(0, plus) : parts[0];
				// Integer.decode accepts 0x and # for hex and a leading 0 for octal: "main+0x10"
				// gives offset 16, while "main+010" gives 8. A bad number throws
				// NumberFormatException, not IOException.
				int offset = plus >= 0 ? Integer.decode(parts[0].substring(plus + 1)) : 0;
				// The line number must be plain decimal, or NumberFormatException escapes.
				entries.add(new Entry(label, offset, parts[1].substring(0, colon), Integer.parseInt(parts[1].substring(colon + 1))));
			}
		}
		return new EvscriptDebugInfo(entries);
	}

	public List<Entry> getEntries() {
		return entries;
	}
}
