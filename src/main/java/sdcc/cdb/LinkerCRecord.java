package sdcc.cdb;

/**
 * "L:C$file$line$level$block:address": where the code of a line of C ends up.
 */
public class LinkerCRecord extends Record implements LinkerRecord {

	private final String filename;
	private final int lineNumber;
	private final String level;
	private final int block;
	private final int endAddress;

	/**
	 * Reads "file$line$level$block" from the right, since a file name may hold a '$'.
	 */
	LinkerCRecord(String s, int endAddress) {
		int blockStart = s.lastIndexOf('$');
		// If a '$' is missing, lastIndexOf is called with a negative start and returns -1. That
		// carries through to lineStart, which fails the check below.
		int levelStart = s.lastIndexOf('$', blockStart - 1);
		int lineStart = s.lastIndexOf('$', levelStart - 1);
		if (lineStart < 0) {
			throw new IllegalArgumentException("Expected file$line$level$block: " + s);
		}
		filename = s.substring(0, lineStart);
		lineNumber = Integer.parseInt(s.substring(lineStart + 1, levelStart));
		level = s.substring(levelStart + 1, blockStart);
		block = Integer.parseInt(s.substring(blockStart + 1));
		this.endAddress = endAddress;
	}

	public String getFilename() {
		return filename;
	}

	/**
	 * Returns the line number, counted from 1.
	 */
	public int getLineNumber() {
		return lineNumber;
	}

	public String getLevel() {
		return level;
	}

	public int getBlock() {
		return block;
	}

	/**
	 * Returns the address, with the bank above bit 16.
	 */
	public int getEndAddress() {
		return endAddress;
	}
}
