package assembler.wladx;

import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import java.io.File;

/**
 * One line of WLA-DX source code; see {@link Z80SourceLine} for what its size and bytes mean.
 */
public class WLASourceLine extends Z80SourceLine {

	/** A line of no bytes, made while parsing (a comment or marker). */
	public WLASourceLine(CharSequence line) {
		// Size 0 and line number -1: the line still counts for placing lines but belongs to no
		// line of a file.
		this(0, -1, null, line);
	}

	/** A line of no bytes from the given file. */
	public WLASourceLine(int lineNumber, File file, CharSequence line) {
		this(0, lineNumber, file, line);
	}

	/** A line of the given size whose bytes aren't known; size -1 for a line that doesn't matter for addresses. */
	public WLASourceLine(int size, int lineNumber, File file, CharSequence line) {
		this(size, lineNumber, file, line, null);
	}

	/** A line of the given size and a prefix of its bytes. */
	public WLASourceLine(int size, int lineNumber, File file, CharSequence line, int[] bytes) {
		super(-1, size, lineNumber, file, line, bytes, null);
	}

	/** A line holding an instruction. */
	public WLASourceLine(int lineNumber, File file, CharSequence line, Z80Instruction instruction) {
		super(-1, instruction.getSize(), lineNumber, file, line, instruction.getBytes(), instruction);
	}

	/** A directive line of no bytes keeping one value: the address of .ORG or the slot of .SLOT. */
	public WLASourceLine(CharSequence line, int value) {
		// The value is kept as the only byte; the size is 0 because the directive itself takes no
		// bytes.
		super(-1, 0, -1, null, line, new int[] { value }, null);
	}

	/** A .BANK line keeping its bank and slot. */
	public WLASourceLine(CharSequence line, int bank, int slot) {
		// The bank is kept at index 0 and the slot at index 1, with size 0.
		super(-1, 0, -1, null, line, new int[] { bank, slot }, null);
	}

	/**
	 * Returns this line standing for the given number of copies of it: its size multiplied, its bytes the prefix of the
	 * first copy.
	 */
	public WLASourceLine repeatLine(int count) {
		// E.g. a line of 2 bytes repeated 3 times gets size 6 and keeps only the 2 bytes of the
		// first copy.
		return new WLASourceLine(getSize() * count, getLineNumber(), getFile(), toString(), getBytes());
	}
}
