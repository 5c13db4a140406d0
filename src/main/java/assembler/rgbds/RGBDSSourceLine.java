package assembler.rgbds;

import assembler.Z80Instruction;
import assembler.Z80SourceLine;

import java.io.File;

/**
 * One line of RGBDS source code; see {@link Z80SourceLine} for what its size and bytes mean.
 */
public class RGBDSSourceLine extends Z80SourceLine {

	/** A line of no bytes, made while parsing (a comment or marker). */
	public RGBDSSourceLine(CharSequence line) {
		// Size 0 and line number -1: the line still counts for placing lines but belongs to no
		// line of a file.
		this(0, -1, null, line);
	}

	/** A line of no bytes from the given file. */
	public RGBDSSourceLine(int lineNumber, File file, CharSequence line) {
		// Size 0, so the line counts for placing lines though it has no bytes.
		this(0, lineNumber, file, line);
	}

	/** A line of the given size whose bytes aren't known; size -1 for a line that doesn't matter for addresses. */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence line) {
		this(size, lineNumber, file, line, null);
	}

	/** A line of the given size and a prefix of its bytes. */
	public RGBDSSourceLine(int size, int lineNumber, File file, CharSequence line, int[] bytes) {
		// The address is always -1 here.
		super(-1, size, lineNumber, file, line, bytes, null);
	}

	/** A line holding an instruction. */
	public RGBDSSourceLine(int lineNumber, File file, CharSequence line, Z80Instruction instruction) {
		super(-1, instruction.getSize(), lineNumber, file, line, instruction.getBytes(), instruction);
	}

	/**
	 * Returns this line standing for the given number of copies of it: its size multiplied, its bytes the prefix of the
	 * first copy.
	 */
	public RGBDSSourceLine repeatLine(int count) {
		// E.g. a line of 2 bytes repeated 3 times gets size 6 and keeps only the 2 bytes of the
		// first copy; a count of 0 gives size 0.
		return new RGBDSSourceLine(getSize() * count, getLineNumber(), getFile(), toString(), getBytes());
	}
}
