package disassembler;

import java.util.List;

/**
 * Gives the sections a disassembly is to be split into and where the sections of a source file are placed.
 */
public interface SectionProvider {

	/**
	 * This is how many sections the disassembly is to be split into.
	 */
	int getNumberOfSections();

	/**
	 * Returns the section that starts at the given ROM address, or null.
	 */
	Section getRomSection(int address);

	/**
	 * Returns the sections of free space, by bank (an entry may be null).
	 */
	List<Section>[] getEmptyRomSections();

	/**
	 * Returns the ROM address of the named section, or -1 if it isn't placed.
	 */
	int getSectionAddress(String name);

	/**
	 * Returns the ROM address after the named section, or -1 if it isn't known.
	 */
	int getSectionEnd(String name);
}
