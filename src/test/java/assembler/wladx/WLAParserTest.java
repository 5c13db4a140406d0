/*
 * Parses a WLA-DX Master System source with WLAParser and checks each line that produces bytes
 * against a ROM image. Lines are placed by replaying .BANK and .ORG through the parsed ROM bank
 * map. The test then checks the sections, bank and slot mapping, the macro end marker and the one
 * rejected line. A second test checks code that follows the end of a block comment.
 */
package assembler.wladx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.ROMBankMap;
import assembler.Section;
import assembler.TestEvaluator;
import assembler.Z80Assembler;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.parsers.ParseException;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A Master System source in WLA-DX syntax parsed the way the disassembler does for source-level debugging.
 */
class WLAParserTest {

	/**
	 * Four 16 KiB banks and slots at $0000, $4000 and $8000; ld b,(de) is the line the Z80
	 * assembler rejects.
	 */
	private static final String SOURCE = String.join("\n",
			".MEMORYMAP", "SLOTSIZE $4000", "DEFAULTSLOT 0", "SLOT 0 $0000", "SLOT 1 $4000", "SLOT 2 $8000", ".ENDME",
			".ROMBANKMAP", "BANKSTOTAL 4", "BANKSIZE $4000", "BANKS 4", ".ENDRO",
			".DEFINE VDP_CTRL $BF",
			".MACRO out_vdp ARGS value",
			"\tld a,value",
			"\tout (VDP_CTRL),a",
			".ENDM",
			".BANK 0 SLOT 0",
			".ORG $0000",
			"\tdi",
			"\tjp Main",
			".ORG $0100",
			".SECTION \"Main\" FORCE",
			"Main:",
			"\tout_vdp $80+2",
			"\tld hl,(Table)",
			"\tld b,(de)",
			"\tdjnz Main",
			".ENDS",
			".BANK 2 SLOT 2",
			".ORG $0000",
			".SECTION \"Table\" FREE",
			"Table:",
			"\t.dw Main, $1234",
			"\t.db \"AB\", 1",
			".ENDS");

	@Test
	void sourceLinesHoldTheBytesOfTheProgram() throws IOException {
		TestEvaluator evaluator = new TestEvaluator();
		// Labels are given up front, since this evaluator does not learn them from the source.
		evaluator.labels.put("Main", 0x100);
		evaluator.labels.put("Table", 0x8000);
		Z80ParseResult result = WLAParser.readLines(SOURCE, 16, new Z80Assembler(evaluator), evaluator);

		// the program as WLA-DX assembles it
		int[] rom = new int[0x8007];
		System.arraycopy(new int[] { 0xF3, 0xC3, 0x00, 0x01 }, 0, rom, 0, 4);
		// ld a,$82 ($80+2), out ($BF),a from the macro, ld hl,($8000), then djnz at 0x107 with F7
		// (-9): 0x109 - 9 = 0x100.
		System.arraycopy(new int[] { 0x3E, 0x82, 0xD3, 0xBF, 0x2A, 0x00, 0x80, 0x10, 0xF7 }, 0, rom, 0x100, 9);
		// Main as 00 01, $1234 as 34 12, "AB" as 41 42, then 1.
		System.arraycopy(new int[] { 0x00, 0x01, 0x34, 0x12, 0x41, 0x42, 0x01 }, 0, rom, 0x8000, 7);

		// place the lines as the .BANK and .ORG lines say, as the disassembler does
		ROMBankMap banks = result.getROMBankMap();
		// address stays -1 until the first .ORG.
		int bank = 0, address = -1, bytes = 0;
		for (Z80SourceLine line : result.getLines()) {
			String text = line.toString().trim().toUpperCase();
			if (text.startsWith(".BANK"))
				bank = line.getFirstByte();
			else if (text.startsWith(".ORG"))
				address = banks.resolveAddress(bank, line.getFirstByte());
			else if (line.getSize() > 0) {
				assertTrue(line.startsWith(rom, address), line + " at " + Integer.toHexString(address));
				address += line.getSize();
				bytes += line.getSize();
			}
		}
		// 4 + 9 + 7 = 20 bytes; the rejected line contributes none.
		assertEquals(4 + 9 + 7, bytes);

		List<Section> sections = result.getSections();
		assertEquals(2, sections.size());
		assertEquals(Section.Mode.FORCE, sections.get(0).getMode());
		assertEquals(9, sections.get(0).getSize());
		assertEquals(0x100, banks.resolveAddress(sections.get(0).getBank(), sections.get(0).getOrg()));
		assertEquals(Section.Mode.FREE, sections.get(1).getMode());
		assertEquals(2, sections.get(1).getBank());
		assertEquals(7, sections.get(1).getSize());
		assertEquals(0x8000, banks.getBankAddress(2));
		// In slot 2, CPU address 0x8005 is offset 5.
		assertEquals(5, result.getMemoryMap().resolveAddress(2, 0x8005));
		assertEquals(2, result.getMemoryMap().findSlotForAddress(0x8005));
		assertTrue(result.getLines().stream().anyMatch(l -> l.toString().contains("END OF out_vdp")));

		assertEquals(1, result.getExceptions().size());
		assertTrue(result.getExceptions().get(0) instanceof ParseException);
		assertTrue(result.getExceptions().get(0).getMessage().contains("ld b,(de)"));
	}

	@Test
	void codeAfterTheEndOfABlockCommentIsAssembled() throws IOException {
		TestEvaluator evaluator = new TestEvaluator();
		Z80ParseResult result = WLAParser.readLines("/* a\nend */ ld a,1 ; one", 16, new Z80Assembler(evaluator), evaluator);
		assertEquals(List.of(), result.getExceptions());
		assertEquals(2, result.getLines().get(1).getSize());
	}
}
