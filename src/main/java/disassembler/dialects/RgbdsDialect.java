/*
 * Turns the disassembler's requests into RGBDS source text: data directives, bracketed memory
 * operands, branch targets as addresses, LOW and HIGH expressions and EQU definitions. RAM
 * addresses pass through unchanged, SRAM is folded into the window at $A000 and ports become
 * offsets from $FF00. Each bank and each section opens with its own SECTION line, so writeHeader
 * adds nothing.
 */
package disassembler.dialects;

import disassembler.Section;
import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

/**
 * The dialect of RGBDS, the Game Boy assembler.
 */
public class RgbdsDialect implements AssemblerDialect {

	private static final RgbdsDialect INSTANCE = new RgbdsDialect();

	public static RgbdsDialect getInstance() {
		return INSTANCE;
	}

	@Override
	public String getDataPrefix(int bytes) {
		// 8 gives ds, the block filled with one value; any count other than 8, 4 or 2 falls back
		// to db.
		return bytes == 8 ? "ds" : bytes == 4 ? "dl" : bytes == 2 ? "dw" : "db";
	}

	@Override
	public String getIncBinLine(String fileName) {
		return "INCBIN \"" + (fileName != null ? fileName : "") + "\"";
	}

	@Override
	public String getLowByte(String expression) {
		return "LOW(" + expression + ")";
	}

	@Override
	public String getHighByte(String expression) {
		return "HIGH(" + expression + ")";
	}

	@Override
	public char getChildLabelChar() {
		return '.';
	}

	@Override
	public String getCurrentAddressSymbol() {
		return "@";
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return true;
	}

	@Override
	public boolean requiresAbsoluteAddressesForRelativeBranches() {
		return true;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return false;
	}

	@Override
	public String getDefinition(String label, int value) {
		return label + String.format(" EQU $%04X", value);
	}

	@Override
	public int getRAMaddress(int mappedAddress) {
		return mappedAddress;
	}

	/**
	 * SRAM is seen in the 8 KB from $A000.
	 */
	@Override
	public int getSRAMaddress(int mappedAddress) {
		// Keeps the low 13 bits of the mapped address: $2345 gives $A000 | $0345 = $A345.
		return 0xA000 | mappedAddress & 0x1FFF;
	}

	/**
	 * The ports are the I/O registers from $FF00.
	 */
	@Override
	public int getPortAddress(int port) {
		// Port $40, for example, gives $FF40.
		return 0xFF00 | port;
	}

	/**
	 * RGBDS needs no layout: each bank is a section.
	 */
	@Override
	public void writeHeader(List<SourceLine> lines, int[] memory, boolean segaBranded) {
	}

	@Override
	public void writeStartOfBank(List<SourceLine> lines, int bank, int slot) {
		// Bank 0 is placed at $0000 in ROM0; any other bank goes to $4000 in ROMX with its number,
		// so bank 5 gives "ROM Bank $005" with BANK[$5].
		lines.add(new SourceLine(bank == 0 ? "SECTION \"ROM Bank $000\", ROM0[$0000]" : String.format("SECTION \"ROM Bank $%03X\", ROMX[$4000], BANK[$%X]", bank, bank)));
		lines.add(SourceLine.EMPTY_LINE);
	}

	@Override
	public void writeSection(List<SourceLine> lines, Section section) {
		// A section in bank 0 goes to ROM0; any other bank's section goes to ROMX at its org with
		// its bank number.
		lines.add(new SourceLine(section.getBank() == 0 ? String.format("SECTION \"%s\", ROM0[$%04X]", section.getName(), section.getOrg())
				: String.format("SECTION \"%s\", ROMX[$%04X], BANK[$%X]", section.getName(), section.getOrg(), section.getBank())));
	}
}
