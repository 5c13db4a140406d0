package sdcc.cdb;

/**
 * "L:A$module$line:address": where the code of a line of the assembly SDCC made ends up.
 */
public class LinkerAsmRecord extends Record implements LinkerRecord {

	private final String filename;
	private final int lineNumber;
	private final int endAddress;

	LinkerAsmRecord(String s, int endAddress) {
		int lineStart = s.lastIndexOf('$');
		if (lineStart < 0) {
			throw new IllegalArgumentException("Expected module$line: " + s);
		}
		filename = s.substring(0, lineStart);
		// A line that is not a decimal number throws NumberFormatException.
		lineNumber = Integer.parseInt(s.substring(lineStart + 1));
		this.endAddress = endAddress;
	}

	/**
	 * Returns the module, the name of the assembly file without its extension.
	 */
	public String getFilename() {
		return filename;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	/**
	 * Returns the address, with the bank above bit 16.
	 */
	public int getEndAddress() {
		return endAddress;
	}
}
