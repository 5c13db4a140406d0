/*
 * Writes symbol and debug files into a temporary folder, loads them through Symbols.loadSymbols or
 * CDBSourceMap, and checks what comes out. Symbols are compared as "bank:hexaddress label comment"
 * strings built by describe. The last test maps ROM addresses to C source lines from a parsed SDCC
 * debug file, over an empty 32 KB Master System cartridge.
 */
package disassembler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import components.cartridge.SMSCartridge;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import sdcc.CDBParser;

/**
 * Symbols read from the files assemblers and linkers write, and C lines mapped through an SDCC debug file.
 */
class SymbolsTest {

	/**
	 * JUnit gives each test its own fresh folder.
	 */
	@TempDir
	File dir;

	private File write(String name, String... lines) throws IOException {
		File file = new File(dir, name);
		Files.write(file.toPath(), Arrays.asList(lines));
		return file;
	}

	/**
	 * The address is in lower-case hex without leading zeros, and the comment is appended only
	 * when the symbol has one.
	 */
	private static String describe(Symbols.Symbol symbol) {
		return symbol.getBank() + ":" + Integer.toHexString(symbol.getAddress()) + " " + symbol.getLabel() + (symbol.getComment() != null ? " " + symbol.getComment() : "");
	}

	@Test
	void symFileGivesBanksAddressesLabelsAndComments() throws IOException {
		List<Symbols.Symbol> symbols = Symbols.loadSymbols(write("game.sym", "; no$gmb format .sym file", "[labels]", "00:0150 Main",
				"; the player's update", "01:4000 UpdatePlayer", "", "c000 wCounter"));
		// The header, the comment lines and the blank line give no symbol. The comment line before
		// UpdatePlayer is attached to it, and "c000 wCounter" has no bank, so it lands in bank 0.
		assertEquals(3, symbols.size());
		assertEquals("0:150 Main", describe(symbols.get(0)));
		assertEquals("1:4000 UpdatePlayer ; the player's update", describe(symbols.get(1)));
		assertEquals("0:c000 wCounter", describe(symbols.get(2)));
	}

	@Test
	void tniAsmSymFileKeepsItsFirstSymbol() throws IOException {
		List<Symbols.Symbol> symbols = Symbols.loadSymbols(write("game.sym", "Start: equ 0100h", "Loop: equ 0105h"));
		assertEquals(2, symbols.size());
		assertEquals("0:100 Start", describe(symbols.get(0)));
	}

	@Test
	void sdccMapGivesTheSymbolsOfItsAreas() throws IOException {
		List<Symbols.Symbol> symbols = Symbols.loadSymbols(write("game.map", "Hexadecimal  [32-Bits]",
				"_CODE                               00000200    00000012 =          18. bytes (REL,CON)",
				"     00000200  C$s.c$2$0_0$2                      s",
				"     00000200  _add                               s",
				"     00000203  _main                              s",
				"_DATA                               0000C000    00000002 =           2. bytes (REL,CON)",
				"     0000C000  _counter                           s",
				"Files Linked                              [ module(s) ]",
				"s.rel                                     [ s ]"));
		// Only the indented lines under an area give symbols, so the _CODE area yields three and
		// the _DATA area yields one.
		assertEquals(4, symbols.size());
		assertEquals("0:200 C$s.c$2$0_0$2", describe(symbols.get(0)));
		assertEquals("0:203 _main", describe(symbols.get(2)));
		assertEquals("0:c000 _counter", describe(symbols.get(3)));
	}

	@Test
	void cdbLinesMapRomAddressesToCSourceLines() throws IOException {
		File source = write("s.c", "int counter;", "int add(int a, int b) { return a + b; }", "void main(void) { counter = add(1, 2); }");
		File cdb = write("s.cdb", "M:s", "L:C$s.c$2$1_0$2:202", "L:C$s.c$3$1_0$4:14010", "L:G$add$0$0:200");
		java.util.Map<String, List<Symbols.Symbol>> symbols = new HashMap<>();
		CDBSourceMap map = new CDBSourceMap(dir, CDBParser.parse(cdb), symbols, new SMSCartridge(new int[0x8000]));
		assertEquals(source, map.getFileROM(0x202));
		assertEquals(1, map.getLineNumberROM(0x202));
		assertEquals(2, map.getLineNumberROM(0x4010)); // bank 1 at $4010
		assertEquals(0x4010, map.getAddressROM(new File("s.c"), 2));
		// $200 has only a function record and no C line record, so it has no file, and $203 has no
		// record at all, so it gives -1.
		assertNull(map.getFileROM(0x200));
		assertEquals(-1, map.getLineNumberROM(0x203));
	}
}
