package assembler;

import java.io.File;

/**
 * One line of assembly source code with the bytes it assembles to.
 * <p>
 * The size is the number of bytes the line takes; lines without bytes have size 0 when they may still matter for
 * placing the lines (labels and directives) and size -1 when they don't (comments, skipped and expanded lines). The
 * bytes are a prefix of what the line assembles to, with -1 for a byte that is not known; directives that set an
 * address or a bank keep their values there.
 */
public class Z80SourceLine {

	/**
	 * Shared by every line built with null bytes, so getBytes never returns null and a line
	 * without bytes has prefix length 0.
	 */
	private static final int[] NO_BYTES = new int[0];

	private final int address;
	private final int size;
	private final int lineNumber;
	private final File file;
	private final CharSequence line;
	private final int[] bytes;
	private final Z80Instruction instruction;

	/**
	 * @param address the address of the line, -1 if not known
	 * @param size the number of bytes
	 * @param lineNumber the number of the line in its file, counted from 0, or -1
	 * @param file the file holding the line, or null
	 * @param line the text of the line
	 * @param bytes a prefix of the bytes, or null
	 * @param instruction the instruction of the line, or null
	 */
	public Z80SourceLine(int address, int size, int lineNumber, File file, CharSequence line, int[] bytes, Z80Instruction instruction) {
		this.address = address;
		this.size = size;
		this.lineNumber = lineNumber;
		this.file = file;
		this.line = line;
		this.bytes = bytes != null ? bytes : NO_BYTES;
		this.instruction = instruction;
	}

	public int getAddress() {
		return address;
	}

	public int getSize() {
		return size;
	}

	public int getLineNumber() {
		return lineNumber;
	}

	public File getFile() {
		return file;
	}

	public Z80Instruction getInstruction() {
		return instruction;
	}

	public int[] getBytes() {
		return bytes;
	}

	/** Returns the first byte, -1 if there is none or it is not known. */
	public int getFirstByte() {
		return bytes.length > 0 ? bytes[0] : -1;
	}

	/** Returns the number of bytes kept. */
	public int getPrefixLength() {
		return bytes.length;
	}

	/**
	 * Whether the memory at the given address starts with the bytes of this line; unknown bytes match any byte.
	 */
	public boolean startsWith(int[] mem, int addr) {
		// Fails when the bytes would run past the end of memory, rather than matching only the
		// part that fits.
		if (addr < 0 || addr + bytes.length > mem.length)
			return false;
		// Each known byte is compared as 0-255 and bytes of -1 are skipped, e.g. bytes {0x3E, -1}
		// match memory 3E 07 and 3E 99 alike.
		for (int i = 0; i < bytes.length; i++)
			if (bytes[i] >= 0 && (bytes[i] & 0xFF) != mem[addr + i])
				return false;
		return true;
	}

	/**
	 * Whether the bytes of this line and the given line agree as far as both go; unknown bytes agree with any byte.
	 */
	public boolean matchesPrefix(Z80SourceLine other) {
		int[] otherBytes = other.bytes;
		// Only as far as the shorter prefix goes, so a line with no bytes agrees with every other
		// line.
		for (int i = 0; i < bytes.length && i < otherBytes.length; i++)
			if (bytes[i] >= 0 && otherBytes[i] >= 0 && (bytes[i] & 0xFF) != (otherBytes[i] & 0xFF))
				return false;
		return true;
	}

	@Override
	public String toString() {
		return line.toString();
	}
}
