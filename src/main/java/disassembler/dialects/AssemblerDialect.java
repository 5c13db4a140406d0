package disassembler.dialects;

import disassembler.Section;
import disassembler.SectionProvider;
import disassembler.Symbols;
import disassembler.Z80Disassembler.SourceLine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * The way an assembler wants its source code written: directives, label syntax and operand syntax.
 */
public interface AssemblerDialect {

	/** the comment line before the RAM definitions */
	String RAM_HEAD_COMMENT = "; RAM";

	/**
	 * Returns the directive for data of the given number of bytes per element; 8 stands for a block filled with one
	 * value (followed by its size and the value).
	 */
	String getDataPrefix(int bytes);

	/** Returns the line including the given binary file; for null, the line that stands for one yet to be written. */
	String getIncBinLine(String fileName);

	/** Returns the expression of the low byte of the given expression. */
	String getLowByte(String expression);

	/** Returns the expression of the high byte of the given expression. */
	String getHighByte(String expression);

	/** Returns the character that starts a child label. */
	char getChildLabelChar();

	/** Returns the symbol of the current address, or null if there is none. */
	String getCurrentAddressSymbol();

	/** Whether the elements of data directives are separated by commas. */
	boolean requiresDataCommas();

	/** Whether memory operands are written in square brackets. */
	boolean requiresSquareBrackets();

	/** Whether a relative branch must be given its target address rather than its displacement. */
	boolean requiresAbsoluteAddressesForRelativeBranches();

	/** Whether the labels "-" and "+" may be used for the nearest label before and after. */
	boolean supportsAnonymousLabels();

	/**
	 * Writes what comes before the code: the layout of memory and banks of the ROM. With SEGA branding the header at
	 * $7FF0 gets a bank of its own, so the banks after it start at $8000.
	 */
	void writeHeader(List<SourceLine> lines, int[] memory, boolean segaBranded);

	/**
	 * Returns the line that defines a label as a value.
	 */
	String getDefinition(String label, int value);

	/**
	 * Returns the address of RAM seen at the given mapped address.
	 */
	int getRAMaddress(int mappedAddress);

	/**
	 * Returns the address of SRAM seen at the given mapped address (its bank above the address).
	 */
	int getSRAMaddress(int mappedAddress);

	/**
	 * Returns the address of a port.
	 */
	int getPortAddress(int port);

	/**
	 * Writes a definition for each RAM and SRAM address seen (by their mapped addresses, with the sizes accessed):
	 * by the label of its symbol, or by the label format when it has none.
	 */
	default void writeRAMdefinitions(List<SourceLine> lines, Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramSeen, HashMap<IntHashSet> sramSeen,
			HashIntMap ramSizes, HashIntMap sramSizes, String ramLabelFormat, String sramLabelFormat) {
		lines.add(new SourceLine(RAM_HEAD_COMMENT));
		// The keys are sorted so the definitions come out in address order.
		int[] keys = ramSeen.keySet();
		Arrays.sort(keys);
		for (int key : keys) {
			int address = getRAMaddress(key);
			// RAM is named by its symbol when one is found, otherwise by the format with the RAM
			// address.
			Symbols.Symbol symbol = Symbols.findRAMSymbol(address, symbols);
			lines.add(new SourceLine(getDefinition(symbol != null ? symbol.getLabel() : String.format(ramLabelFormat, address), address)));
		}
		keys = sramSeen.keySet();
		Arrays.sort(keys);
		for (int key : keys) {
			// SRAM labels are always formatted from the mapped key, while the definition holds the
			// SRAM address.
			lines.add(new SourceLine(getDefinition(String.format(sramLabelFormat, key), getSRAMaddress(key))));
		}
		// This empty line ends the block. replaceBlock stops at it when the definitions are
		// updated.
		lines.add(SourceLine.EMPTY_LINE);
	}

	/**
	 * Replaces the RAM definitions written before by writeRAMdefinitions.
	 */
	default void updateRAMdefinitions(List<SourceLine> lines, Map<List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, HashMap<IntHashSet> ramSeen, HashMap<IntHashSet> sramSeen,
			HashIntMap ramSizes, HashIntMap sramSizes, String ramLabelFormat, String sramLabelFormat) {
		List<SourceLine> definitions = new ArrayList<>();
		writeRAMdefinitions(definitions, symbols, sectionProvider, ramSeen, sramSeen, ramSizes, sramSizes, ramLabelFormat, sramLabelFormat);
		replaceBlock(lines, RAM_HEAD_COMMENT, definitions);
	}

	/**
	 * Writes a definition for each label of the ports seen: the labels given (by port for writes, by minus the port for
	 * reads) and the generated one.
	 */
	default void writePortDefinitions(List<SourceLine> lines, Map<String> portLabels, HashMap<IntHashSet> portSeen, String portLabelFormat) {
		lines.add(SourceLine.PORTS_HEAD_COMMENT);
		int[] ports = portSeen.keySet();
		Arrays.sort(ports);
		Set<String> defined = new HashSet<>();
		for (int port : ports) {
			// Write labels are keyed by port and read labels by minus the port. For port 0 both
			// keys are the same.
			for (String label : new String[] { portLabels.get(port), portLabels.get(-port), String.format(portLabelFormat, port) }) {
				// Set.add is false for a label already written, so each label is defined only once
				// across all ports.
				if (label != null && defined.add(label)) {
					lines.add(new SourceLine(getDefinition(label, getPortAddress(port))));
				}
			}
		}
		lines.add(SourceLine.EMPTY_LINE);
	}

	/**
	 * Replaces the port definitions written before by writePortDefinitions.
	 */
	default void updatePortDefinitions(List<SourceLine> lines, Map<String> portLabels, HashMap<IntHashSet> portSeen, String portLabelFormat) {
		List<SourceLine> definitions = new ArrayList<>();
		writePortDefinitions(definitions, portLabels, portSeen, portLabelFormat);
		replaceBlock(lines, SourceLine.PORTS_HEAD_COMMENT.toString(), definitions);
	}

	/**
	 * Replaces the block of lines that starts with the given comment, up to and with the empty line after it.
	 */
	static void replaceBlock(List<SourceLine> lines, String head, List<SourceLine> block) {
		for (int i = 0; i < lines.size(); i++) {
			// The block is found by the text of its head line. If no line matches, the lines are
			// left unchanged.
			if (lines.get(i).toString().equals(head)) {
				// Lines are removed from the head up to and including the shared EMPTY_LINE
				// instance, matched by identity. With none, everything to the end is removed.
				while (i < lines.size() && lines.remove(i) != SourceLine.EMPTY_LINE) {
				}
				// The new block goes where the old one started.
				lines.addAll(i, block);
				return;
			}
		}
	}

	/**
	 * Writes the start of a ROM bank seen in the given slot.
	 */
	void writeStartOfBank(List<SourceLine> lines, int bank, int slot);

	/**
	 * Writes the start of a section.
	 */
	void writeSection(List<SourceLine> lines, Section section);
}
