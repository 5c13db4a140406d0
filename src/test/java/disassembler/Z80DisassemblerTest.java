package disassembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import assembler.LR35902Assembler;
import assembler.TestEvaluator;
import assembler.Z80Instruction;
import assembler.Z80SourceLine;
import assembler.parsers.ParseException;
import assembler.rgbds.RGBDSParser;

import disassembler.Z80Disassembler.SourceLine;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;
import disassembler.dialects.WlaSmsDialect;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import util.map.Map;

/**
 * Small ROMs disassembled, written as source and read back: code, a jump table indexed by RAM, data and a call into
 * another bank.
 */
class Z80DisassemblerTest {

	@TempDir
	File dir;

	private static void put(int[] rom, int address, int... bytes) {
		for (int i = 0; i < bytes.length; i++) {
			rom[address + i] = bytes[i];
		}
	}

	/**
	 * Disassembles the ROM with the instance made before, writes it as the given file and returns its lines.
	 */
	private List<SourceLine> disassemble(int[] rom, AssemblerDialect dialect, String name) throws IOException {
		Map<List<Symbols.Symbol>> symbols = new util.map.HashMap<>();
		// The label formats make names such as _LABEL_100_ and _RAM_C000_, which evaluator parses
		// back into addresses.
		List<SourceLine> lines = Z80Disassembler.analyze(rom, null, null, false, symbols, new util.map.HashMap<String>(), dialect, null, 0, 4, false,
				"_LABEL_%X_", "_DATA_%X_", "_RAM_%X_", "_SRAM_%X_", "Port_%02X", false, false, false, false);
		Z80Disassembler.writeToFile(rom, lines, new File(dir, name).getPath(), symbols);
		return lines;
	}

	private static SourceLine lineAt(List<SourceLine> lines, int address) {
		for (SourceLine line : lines) {
			if (line.getAddress() == address) {
				return line;
			}
		}
		// Null when no line starts at the address; a caller that calls toString on it then fails
		// with a NullPointerException.
		return null;
	}

	/**
	 * Returns an evaluator that knows the labels of the written source: the ROM address their names tell, as seen
	 * with the banks from bankBase in one slot there, and the RAM address.
	 */
	private static TestEvaluator evaluator(File file, int bankBase) throws IOException {
		TestEvaluator evaluator = new TestEvaluator();
		Matcher matcher = Pattern.compile("_(LABEL|DATA|RAM)_([0-9A-F]+)_").matcher(new String(Files.readAllBytes(file.toPath())));
		while (matcher.find()) {
			int address = Integer.parseInt(matcher.group(2), 16);
			// Names below the paged slot keep their address, and ROM offsets past it fold into the
			// slot. With bankBase $4000, _LABEL_8000_ (bank 2) becomes $4000. RAM names are never
			// folded.
			evaluator.labels.put(matcher.group(), address < bankBase + 0x4000 || matcher.group(1).equals("RAM") ? address : bankBase | address & 0x3FFF);
		}
		return evaluator;
	}

	/**
	 * Reads the written source back as the debugger does for source-level debugging, with the labels it defines known
	 * at the addresses their names tell, and returns the number of ROM bytes whose lines matched the ROM.
	 */
	private int reassemble(int[] rom, String name, int bankBase) throws IOException {
		File file = new File(dir, name);
		int bytes = 0;
		for (SourceLine line : Z80Disassembler.readLines(file, rom, new HashMap<>(), new util.map.HashMap<>(), null, evaluator(file, bankBase))) {
			// Lines without an address hold no ROM bytes, so a full match sums to the ROM length.
			if (line.getAddress() >= 0) {
				bytes += line.getSize();
			}
		}
		return bytes;
	}

	@Test
	void masterSystemRomIsWrittenAsWlaSourceThatReassembles() throws IOException {
		int[] rom = new int[0xC000];
		put(rom, 0x0000, 0xF3, 0xED, 0x56, 0x31, 0xF0, 0xDF, 0xC3, 0x00, 0x01); // di, im 1, ld sp,$DFF0, jp $0100
		put(rom, 0x0038, 0xFB, 0xC9); // ei, ret
		put(rom, 0x0066, 0xED, 0x45); // retn
		// Writing 2 to $FFFF pages bank 2 into slot $8000, so call $8000 reaches ROM offset 2 ×
		// $4000 = $8000.
		put(rom, 0x0100, 0x3E, 0x02, 0x32, 0xFF, 0xFF, 0xCD, 0x00, 0x80, // ld a,2; ld ($FFFF),a; call $8000 (bank 2)
				0x3A, 0x00, 0xC0, 0xE6, 0x01, 0x87, 0x5F, 0x16, 0x00, // ld a,($C000); and 1; add a,a; ld e,a; ld d,0
				0x21, 0x20, 0x01, 0x19, 0x7E, 0x23, 0x66, 0x6F, 0xE9); // ld hl,$0120; add hl,de; ld a,(hl); inc hl; ld h,(hl); ld l,a; jp (hl)
		// Little-endian $0124 and $012C; ($C000) & 1, doubled, picks one entry.
		put(rom, 0x0120, 0x24, 0x01, 0x2C, 0x01); // the jump table
		put(rom, 0x0124, 0x21, 0x40, 0x01, 0x7E, 0xD3, 0xBE, 0xC9); // ld hl,$0140; ld a,(hl); out ($BE),a; ret
		put(rom, 0x012C, 0xAF, 0xD3, 0xBF, 0xC9); // xor a; out ($BF),a; ret
		put(rom, 0x0140, 'H', 'E', 'L', 'L', 'O');
		put(rom, 0x8000, 0x3E, 0x55, 0x32, 0x01, 0xC0, 0xC9); // ld a,$55; ld ($C001),a; ret
		// disassemble uses the instance made here.
		Z80Disassembler.createInstance(false);
		List<SourceLine> lines = disassemble(rom, WlaSmsDialect.getInstance(), "sms.asm");

		assertEquals("\tjp _LABEL_100_", lineAt(lines, 0x0006).toString());
		assertEquals("\tcall _LABEL_8000_", lineAt(lines, 0x0105).toString());
		assertEquals(".dw  _LABEL_124_, _LABEL_12C_", lineAt(lines, 0x0120).toString());
		assertEquals("\tld hl,_DATA_140_", lineAt(lines, 0x0124).toString());
		assertEquals("\tout (Port_BE),a", lineAt(lines, 0x0128).toString());
		assertEquals(".db $48,$45,$4C,$4C,$4F", lineAt(lines, 0x0140).toString());
		assertTrue(lineAt(lines, 0x8000).getInstruction() != null);
		// Every byte, zero filler included, must come back, with bank 2 seen at $8000.
		assertEquals(rom.length, reassemble(rom, "sms.asm", 0x8000));
	}

	@Test
	void gameBoyRomIsWrittenAsRgbdsSourceThatReassembles() throws IOException {
		int[] rom = new int[0x10000];
		java.util.Arrays.fill(rom, 0, 0x100, 0xFF);
		put(rom, 0x0040, 0xD9); // reti
		put(rom, 0x0100, 0x00, 0xC3, 0x50, 0x01); // nop; jp $0150
		put(rom, 0x0134, 'T', 'E', 'S', 'T');
		put(rom, 0x0147, 0x01, 0x01); // MBC1, 64 KB
		// Writing 2 to $2000 selects the MBC1 bank seen at $4000, so call $4000 reaches ROM offset
		// $8000.
		put(rom, 0x0150, 0x3E, 0x02, 0xEA, 0x00, 0x20, 0xCD, 0x00, 0x40, // ld a,2; ld ($2000),a; call $4000 (bank 2)
				0xFA, 0x00, 0xC0, 0xE6, 0x01, 0x87, 0x5F, 0x16, 0x00, // ld a,($C000); and 1; add a,a; ld e,a; ld d,0
				0x21, 0x70, 0x01, 0x19, 0x2A, 0x66, 0x6F, 0xE9); // ld hl,$0170; add hl,de; ld a,(hl+); ld h,(hl); ld l,a; jp (hl)
		put(rom, 0x0170, 0x74, 0x01, 0x7B, 0x01); // the jump table
		put(rom, 0x0174, 0x21, 0x80, 0x01, 0x7E, 0xE0, 0x40, 0xC9); // ld hl,$0180; ld a,(hl); ldh ($40),a; ret
		put(rom, 0x017B, 0xAF, 0xE0, 0x80, 0xC9); // xor a; ldh ($80),a; ret
		put(rom, 0x0180, 'H', 'I');
		put(rom, 0x8000, 0x3E, 0x55, 0xEA, 0x01, 0xC0, 0xC9); // ld a,$55; ld ($C001),a; ret
		LR35902Disassembler.createInstance();
		List<SourceLine> lines = disassemble(rom, RgbdsDialect.getInstance(), "gb.asm");

		assertEquals("\tjp _LABEL_150_", lineAt(lines, 0x0101).toString());
		assertEquals("\tcall _LABEL_8000_", lineAt(lines, 0x0155).toString());
		assertEquals("dw  _LABEL_174_, _LABEL_17B_", lineAt(lines, 0x0170).toString());
		assertEquals("\tldh [Port_40],a", lineAt(lines, 0x0178).toString());
		// ldh adds $FF00: $40 is named as a port, while $80 becomes the RAM address $FF80.
		assertEquals("\tldh [_RAM_FF80_],a", lineAt(lines, 0x017C).toString());
		assertEquals("db $48,$49", lineAt(lines, 0x0180).toString());
		assertTrue(lineAt(lines, 0x8000).getInstruction() != null);
		// RGBDS sections are placed by their own directives
		File file = new File(dir, "gb.asm");
		// address stays -1 until a SECTION line sets where the following bytes go.
		int address = -1, bytes = 0;
		LR35902Assembler assembler = new LR35902Assembler(evaluator(file, 0x4000)) {
			@Override
			public Z80Instruction assemble(String line) throws ParseException {
				// Brackets become parentheses, the memory operand form this assembler reads.
				return super.assemble(line.replace('[', '(').replace(']', ')'));
			}
		};
		for (Z80SourceLine line : RGBDSParser.readLines(file, assembler, evaluator(file, 0x4000)).getLines()) {
			Matcher section = Pattern.compile("SECTION \".*\", ROM(0|X)\\[\\$([0-9A-F]+)\\](, BANK\\[\\$([0-9A-F]+)\\])?").matcher(line.toString());
			if (section.matches()) {
				// A banked section starts at bank × $4000 in the ROM, e.g. BANK[$2] at $8000; a
				// ROM0 section starts at its own address.
				address = section.group(4) != null ? Integer.parseInt(section.group(4), 16) << 14 : Integer.parseInt(section.group(2), 16);
			} else if (line.getSize() > 0) {
				assertTrue(line.startsWith(rom, address), line + " at " + Integer.toHexString(address));
				address += line.getSize();
				bytes += line.getSize();
			}
		}
		assertEquals(rom.length, bytes);
	}
}
