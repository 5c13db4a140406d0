/*
 * Produces WLA-DX source text: dot directives, memory operands without square brackets, relative
 * branches by displacement, < and > for low and high bytes, .DEFINE definitions, child labels
 * starting with @ and anonymous labels. writeHeader lays out the slots and banks in .MEMORYMAP and
 * .ROMBANKMAP, and writeStartOfBank and writeSection then refer to those slots and banks by
 * number, so the header has to come first in the lines. RAM addresses below $4000 are moved up by
 * $C000, SRAM is folded into the window at $8000 and ports stay as they are.
 */
package disassembler.dialects;

import disassembler.Section;
import disassembler.Z80Disassembler.SourceLine;

import java.util.List;

/**
 * The dialect of WLA-DX for the Master System, Game Gear and MSX.
 */
public class WlaSmsDialect implements AssemblerDialect {

	private static final WlaSmsDialect INSTANCE = new WlaSmsDialect();

	public static WlaSmsDialect getInstance() {
		return INSTANCE;
	}

	@Override
	public String getDataPrefix(int bytes) {
		return bytes == 8 ? ".dsb" : bytes == 4 ? ".dd" : bytes == 2 ? ".dw" : ".db";
	}

	@Override
	public String getIncBinLine(String fileName) {
		return ".incbin \"" + (fileName != null ? fileName : "") + "\"";
	}

	@Override
	public String getLowByte(String expression) {
		return "<" + expression;
	}

	@Override
	public String getHighByte(String expression) {
		return ">" + expression;
	}

	@Override
	public char getChildLabelChar() {
		return '@';
	}

	@Override
	public String getCurrentAddressSymbol() {
		// No symbol for the current address, so callers get null.
		return null;
	}

	@Override
	public boolean requiresDataCommas() {
		return true;
	}

	@Override
	public boolean requiresSquareBrackets() {
		return false;
	}

	@Override
	public boolean requiresAbsoluteAddressesForRelativeBranches() {
		return false;
	}

	@Override
	public boolean supportsAnonymousLabels() {
		return true;
	}

	@Override
	public String getDefinition(String label, int value) {
		return ".DEFINE " + label + String.format(" $%04X", value);
	}

	/**
	 * RAM is seen from $C000; the mapped addresses below $4000 are counted from there.
	 */
	@Override
	public int getRAMaddress(int mappedAddress) {
		// Below $4000 the top two bits are clear, so XOR with $C000 sets them: $0123 gives $C123;
		// $4000 and above pass unchanged.
		return mappedAddress < 0x4000 ? mappedAddress ^ 0xC000 : mappedAddress;
	}

	/**
	 * SRAM is seen in the 16 KB from $8000.
	 */
	@Override
	public int getSRAMaddress(int mappedAddress) {
		// Keeps the low 14 bits: $5ABC gives $8000 | $1ABC = $9ABC.
		return 0x8000 | mappedAddress & 0x3FFF;
	}

	@Override
	public int getPortAddress(int port) {
		return port;
	}

	/**
	 * Banks are 16 KB, seen in slots at $0000, $4000 and $8000. With SEGA branding the first slot and bank end at
	 * $7FF0 and the header has the second.
	 */
	@Override
	public void writeHeader(List<SourceLine> lines, int[] memory, boolean segaBranded) {
		// Counts 16 KB banks, rounding up and at least one: a 40 KB ROM gives ($A000 + $3FFF) /
		// $4000 = 3.
		int banks = Math.max(1, (memory.length + 0x3FFF) / 0x4000);
		lines.add(new SourceLine(".MEMORYMAP"));
		if (segaBranded) {
			// The first slot covers $0000 to $7FEF, leaving the 16 bytes from $7FF0 for the
			// header's slot.
			lines.add(new SourceLine("SLOTSIZE $7FF0"));
			lines.add(new SourceLine("SLOT 0 $0000"));
			lines.add(new SourceLine("SLOTSIZE $10"));
			lines.add(new SourceLine("SLOT 1 $7FF0"));
			lines.add(new SourceLine("SLOTSIZE $4000"));
			lines.add(new SourceLine("SLOT 2 $8000"));
		} else {
			lines.add(new SourceLine("SLOTSIZE $4000"));
			lines.add(new SourceLine("SLOT 0 $0000"));
			lines.add(new SourceLine("SLOT 1 $4000"));
			lines.add(new SourceLine("SLOT 2 $8000"));
		}
		// Slot 2, at $8000, is the one used when a bank names no slot.
		lines.add(new SourceLine("DEFAULTSLOT 2"));
		lines.add(new SourceLine(".ENDME"));
		lines.add(new SourceLine(".ROMBANKMAP"));
		if (segaBranded) {
			lines.add(new SourceLine("BANKSTOTAL " + banks));
			lines.add(new SourceLine("BANKSIZE $7FF0"));
			lines.add(new SourceLine("BANKS 1"));
			lines.add(new SourceLine("BANKSIZE $10"));
			lines.add(new SourceLine("BANKS 1"));
			// The first two banks of this map together cover the first 32 KB, so the rest is banks
			// minus two: 128 KB gives 8, written as one $7FF0 bank, one $10 bank and six $4000
			// banks.
			if (banks > 2) {
				lines.add(new SourceLine("BANKSIZE $4000"));
				lines.add(new SourceLine("BANKS " + (banks - 2)));
			}
		} else {
			lines.add(new SourceLine("BANKSTOTAL " + banks));
			// A ROM under 16 KB becomes one bank of its own size: an 8 KB ROM gives BANKSIZE
			// $2000.
			lines.add(new SourceLine("BANKSIZE " + String.format("$%04X", Math.min(memory.length, 0x4000))));
			lines.add(new SourceLine("BANKS " + banks));
		}
		lines.add(new SourceLine(".ENDRO"));
		lines.add(SourceLine.EMPTY_LINE);
	}

	@Override
	public void writeStartOfBank(List<SourceLine> lines, int bank, int slot) {
		lines.add(new SourceLine(".BANK " + bank + " SLOT " + slot));
		// The origin is counted from the start of the bank.
		lines.add(new SourceLine(".ORG $0000"));
		lines.add(SourceLine.EMPTY_LINE);
	}

	@Override
	public void writeSection(List<SourceLine> lines, Section section) {
		lines.add(new SourceLine(section.toString()));
		// The section is placed by its absolute address with .ORGA, after the comment line that
		// Section.toString gives.
		lines.add(new SourceLine(".BANK " + section.getBank()));
		lines.add(new SourceLine(String.format(".ORGA $%04X", section.getOrg())));
	}
}
