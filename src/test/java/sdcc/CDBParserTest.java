package sdcc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;

import org.junit.jupiter.api.Test;

import sdcc.cdb.FunctionRecord;
import sdcc.cdb.InvalidRecord;
import sdcc.cdb.LinkerAsmRecord;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolEndRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.ModuleRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;
import sdcc.cdb.TypeChainRecord;
import sdcc.cdb.TypeRecord;

/**
 * Records of a debug file as SDCC 4.2 writes them with --debug.
 */
class CDBParserTest {

	/**
	 * One record per line, invalid lines included, 14 in all.
	 */
	private static final String CDB = String.join("\n",
			"M:s",
			"F:G$add$0_0$0({2}DF,SI:S),C,0,0,0,0,0",
			"S:Ls.add$b$1_0$0({2}SI:S),R,0,0,[e,d]",
			"S:Ls.add$c$1_0$0({2}SI:S),R,0,0,[]",
			"S:Ls.main$loc$1_0$2({4}DA4d,SC:U),B,1,-4",
			"T:Fs$point[({0}S:S$x$0_0$0({2}SI:S),Z,0,0)({2}S:S$next$0_0$0({2}DG,STpoint:S),Z,0,0)]",
			"S:G$grid$0_0$0({6}DA3d,DA2d,SC:U),E,0,0",
			"S:G$fp$0_0$0({2}DC,DF,SI:S),E,0,0",
			"L:A$s$57:200",
			"L:C$s.c$2$1_0$2:202",
			"L:G$add$0$0:14000",
			"L:XG$add$0$0:14002",
			"Z:unknown",
			"S:G$broken");

	@Test
	void recordsAreReadFromTheirLines() throws IOException {
		List<Record> records = CDBParser.parse(new StringReader(CDB));
		// Unparsable lines are kept as InvalidRecord rather than dropped.
		assertEquals(14, records.size());
		assertEquals("s", ((ModuleRecord) records.get(0)).getFilename());

		FunctionRecord function = (FunctionRecord) records.get(1);
		assertEquals("G", function.getScope());
		assertEquals("add", function.getName());
		assertEquals("0_0", function.getLevel());
		assertTrue(function.getTypeRecord().isFunction());
		// A function line carries no register list, so null here, while "[]" on a symbol gives an
		// empty array.
		assertNull(function.getRegisters());

		SymbolRecord inRegisters = (SymbolRecord) records.get(2);
		assertEquals("Ls.add", inRegisters.getScope());
		assertArrayEquals(new String[] { "e", "d" }, inRegisters.getRegisters());
		assertArrayEquals(new String[0], ((SymbolRecord) records.get(3)).getRegisters());
		SymbolRecord onStack = (SymbolRecord) records.get(4);
		assertTrue(onStack.isOnStack());
		assertEquals(-4, onStack.getStack());
		// The block is the number after the level, the 2 of 1_0$2.
		assertEquals(2, onStack.getBlock());

		TypeRecord struct = (TypeRecord) records.get(5);
		assertEquals("point", struct.getName());
		assertEquals(2, struct.getMembers().size());
		// The number in braces before each member is its offset: x at 0, next at 2.
		assertEquals(2, struct.getMembers().get(1).getOffset());
		TypeChainRecord next = struct.getMembers().get(1).getRecord().getTypeRecord();
		assertTrue(next.isPointer() && next.isStruct());
		assertEquals("point*", next.getName());

		TypeChainRecord grid = ((SymbolRecord) records.get(6)).getTypeRecord();
		assertTrue(grid.isArray());
		assertFalse(grid.isSigned());
		assertEquals(3, grid.getNumberOfElements());
		assertEquals("[3][2]", grid.arrayDimensionsToString());
		assertEquals(2, grid.getElementType().getSize());
		// The outer array has 3 elements, each a row of 2 bytes; the element size is the 1-byte
		// char at the bottom.
		assertEquals(1, grid.getElementSize());
		assertEquals("unsigned char[3][2]", grid.toString());
		TypeChainRecord fp = ((SymbolRecord) records.get(7)).getTypeRecord();
		// A pointer to a function is a code pointer but not itself a function.
		assertTrue(fp.isCodePointer() && !fp.isFunction());

		assertEquals(57, ((LinkerAsmRecord) records.get(8)).getLineNumber());
		LinkerCRecord line = (LinkerCRecord) records.get(9);
		assertEquals("s.c", line.getFilename());
		assertEquals(2, line.getLineNumber());
		assertEquals("1_0", line.getLevel());
		assertEquals(0x202, line.getEndAddress());
		LinkerSymbolRecord start = (LinkerSymbolRecord) records.get(10);
		// Addresses are read as hex and may pass 16 bits: 14000 is $14000.
		assertEquals(0x14000, start.getAddress());
		LinkerSymbolEndRecord end = (LinkerSymbolEndRecord) records.get(11);
		assertEquals("G", end.getScope());
		// The XG line marks where G$add ends.
		assertEquals(0x14002, end.getAddress());

		assertEquals("Z:unknown", ((InvalidRecord) records.get(12)).getLine());
		// A symbol line without its type part is invalid.
		assertTrue(records.get(13) instanceof InvalidRecord);
	}
}
