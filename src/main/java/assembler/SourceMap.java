package assembler;

import java.io.File;

/**
 * Maps ROM addresses to the source lines they were assembled from, and back.
 */
public interface SourceMap {

	/** Returns the source file of the given ROM address, or null. */
	File getFileROM(int address);

	/** Returns the line number (counted from 0) of the given ROM address, or -1. */
	int getLineNumberROM(int address);

	/** Returns the ROM address of the given line (counted from 0) of the given file, or -1. */
	int getAddressROM(File file, int line);
}
