package assembler;

import disassembler.dialects.AssemblerDialect;

import java.util.List;

/**
 * The outcome of parsing an assembly source file: its lines, its sections, the errors met and the maps of its banks
 * and slots.
 */
public interface Z80ParseResult {

	/**
	 * Returns the lines of the source, each with its size and the known prefix of its bytes.
	 */
	List<Z80SourceLine> getLines();

	List<Section> getSections();

	List<Exception> getExceptions();

	/**
	 * Returns the map that turns a bank and an address within it into a ROM address.
	 */
	ROMBankMap getROMBankMap();

	/** Returns the slots of the memory map, or null if the source defines none. */
	MemoryMap getMemoryMap();

	/** Returns the dialect the source is written in. */
	AssemblerDialect getDialect();
}
