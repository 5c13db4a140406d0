/*
 * Parses RGBDS-syntax Game Boy sources and checks the resulting lines, sections and exceptions.
 * The first test writes SOURCE to a temporary file and lets GBParserMultiplexer choose the
 * dialect. It then walks each section's lines against a ROM image built by hand. The second test
 * gives text straight to RGBDSParser. The third checks that a WLA-syntax Game Boy file gets the
 * WLA dialect.
 */
package assembler.rgbds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.LR35902Assembler;
import assembler.Section;
import assembler.TestEvaluator;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.gb.GBParserMultiplexer;
import assembler.parsers.ParseException;

import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A Game Boy source in RGBDS syntax parsed the way the disassembler does for source-level debugging.
 */
class RGBDSParserTest {

	/**
	 * Two sections, a constant, a macro and a forward label. The line ld b, [de] is one the
	 * LR35902 assembler rejects.
	 */
	private static final String SOURCE = String.join("\n",
			"DEF SPEED EQU 3",
			"MACRO add_twice",
			"\tadd a, \\1",
			"\tadd a, \\1",
			"ENDM",
			"SECTION \"Main\", ROM0[$150]",
			"Start:",
			"\tld a, SPEED * 2 ; six",
			"\tadd_twice b",
			"\tld [$C000], a",
			"\tjr Start",
			"Forward:",
			"\tld b, [de]",
			"\tldh a, [$FF44]",
			"SECTION \"Data\", ROMX, BANK[2]",
			"Table:",
			"\tdb 1, 2, SPEED + 1",
			"\tdw Start");

	@Test
	void sourceLinesHoldTheBytesOfTheProgram(@TempDir Path dir) throws IOException {
		File file = dir.resolve("game.asm").toFile();
		Files.writeString(file.toPath(), SOURCE);
		TestEvaluator evaluator = new TestEvaluator();
		// Only Start is known, which is enough for dw Start to give 50 01.
		evaluator.labels.put("Start", 0x150);
		// the way the disassembler hands RGBDS lines to the assembler
		Z80Assembler asm = new LR35902Assembler(evaluator) {
			@Override
			public Z80Instruction assemble(String line) throws ParseException {
				// Square brackets become parentheses before assembly, so "ld [$C000], a" is
				// assembled as "ld ($C000), a".
				return super.assemble(line.replace('[', '(').replace(']', ')'));
			}
		};
		Z80ParseResult result = GBParserMultiplexer.readLines(file, asm, evaluator);
		assertTrue(result.getDialect() instanceof RgbdsDialect);

		// the program as RGBDS assembles it: "Main" at $150, "Data" in bank 2
		int[] rom = new int[0x8005];
		// ld a,6 (SPEED * 2), add a,b twice from the macro, ld ($C000),a, then jr at 0x157 with F7
		// (-9): 0x159 - 9 = 0x150. The rejected line adds nothing, so ldh a,($44) follows
		// directly.
		int[] main = { 0x3E, 0x06, 0x80, 0x80, 0xEA, 0x00, 0xC0, 0x18, 0xF7, 0xF0, 0x44 };
		System.arraycopy(main, 0, rom, 0x150, main.length);
		// Bank 2 is placed at 0x8000 in this image: db 1, 2, SPEED + 1 = 4, then Start as 50 01,
		// low byte first.
		System.arraycopy(new int[] { 0x01, 0x02, 0x04, 0x50, 0x01 }, 0, rom, 0x8000, 5);

		List<Section> sections = result.getSections();
		assertEquals(2, sections.size());
		assertEquals("Main", sections.get(0).getName().toString());
		assertEquals(main.length, sections.get(0).getSize());
		assertEquals("Data", sections.get(1).getName().toString());
		assertEquals(5, sections.get(1).getSize());
		int[] starts = { 0x150, 0x8000 };
		for (int s = 0; s < 2; s++) {
			int address = starts[s];
			// getBegin and getEnd index into result.getLines(). Lines of size 0 or -1 are skipped,
			// so the rejected line moves no address.
			for (Z80SourceLine line : result.getLines().subList(sections.get(s).getBegin(), sections.get(s).getEnd()))
				if (line.getSize() > 0) {
					assertTrue(line.startsWith(rom, address), line + " at " + Integer.toHexString(address));
					address += line.getSize();
				}
			// The walk must end exactly at the section's start plus its size.
			assertEquals(starts[s] + sections.get(s).getSize(), address);
		}
		Z80SourceLine jr = result.getLines().stream().filter(l -> l.toString().contains("jr")).findFirst().get();
		// The jr line keeps its offset byte as -1.
		assertArrayEquals(new int[] { 0x18, -1 }, jr.getBytes());
		// A marker line ends the macro expansion.
		assertTrue(result.getLines().stream().anyMatch(l -> l.toString().contains("END OF add_twice")));

		assertEquals(1, result.getExceptions().size());
		assertTrue(result.getExceptions().get(0) instanceof ParseException);
		// The message holds the line as passed to the assembler, after the bracket replacement.
		assertTrue(result.getExceptions().get(0).getMessage().contains("ld b, (de)"));
		Z80SourceLine bad = result.getLines().stream().filter(l -> l.toString().contains("ld b")).findFirst().get();
		// Size -1 marks the line whose assembly failed.
		assertEquals(-1, bad.getSize());
	}

	@Test
	void sectionStackConditionalsStringsAndComments() throws IOException {
		TestEvaluator evaluator = new TestEvaluator();
		// Covers PUSHS/POPS, a nested IF/ELIF/ELSE, a triple-quoted EQUS spanning lines, and code
		// after the end of a block comment.
		Z80ParseResult result = RGBDSParser.readLines(String.join("\n",
				"PUSHS", "SECTION \"Early\", ROM0", "nop", "POPS",
				"SECTION \"A\", ROM0", "nop", "PUSHS", "SECTION \"B\", ROM0", "nop", "nop", "nop", "POPS", "di",
				"IF 0", "IF 1", "nop", "ELIF 1", "nop", "ENDC", "ELSE", "ei", "ENDC",
				"DEF S EQUS \"\"\"a", "", "b\"\"\"",
				"/* a", "end */ ld a, 1 ; one",
				"SECTION \"C\", ROM0"), 16, new LR35902Assembler(evaluator), evaluator);
		assertEquals(List.of(), result.getExceptions());
		List<Section> sections = result.getSections();
		assertEquals("A", sections.get(2).getName().toString());
		// Only bytes assembled while A is open count: the three nops of B are not included, IF 0
		// skips its nested block so the ELSE gives ei, and ld a, 1 follows the comment's end.
		assertEquals(5, sections.get(2).getSize()); // nop, di, ei, ld a, 1
	}

	@Test
	void gameBoySourceInWlaSyntaxGoesToTheWlaParser(@TempDir Path dir) throws IOException {
		File file = dir.resolve("game.s").toFile();
		Files.writeString(file.toPath(), "; WLA-GB\n.ROMBANKSIZE $4000\n.ROMBANKS 2\n\tnop\n");
		TestEvaluator evaluator = new TestEvaluator();
		Z80ParseResult result = GBParserMultiplexer.readLines(file, new LR35902Assembler(evaluator), evaluator);
		assertTrue(result.getDialect() instanceof WlaSmsDialect);
		// The .ROMBANKS line sets two banks.
		assertEquals(2, result.getROMBankMap().getNumberOfROMBanks());
	}
}
