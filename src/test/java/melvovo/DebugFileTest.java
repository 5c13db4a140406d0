/*
 * Parses debug files written line by line into a temporary directory. Any warning fails the test.
 * The tests check symbols, variables, the address ranges, flags, conditions and commands of
 * actions, groups, @if/@else chains, and that errors report the file name and line.
 */
package melvovo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import melvovo.commands.Command;
import melvovo.commands.CommandKeyword;
import melvovo.commands.DisableCommand;
import melvovo.commands.MessageCommand;
import melvovo.commands.SetCommand;

class DebugFileTest {
	@TempDir
	File dir;

	private DebugFile parse(String... lines) throws Exception {
		File file = new File(dir, "test.dbg");
		Files.write(file.toPath(), Arrays.asList(lines));
		// A warning handed to the callback fails the test at once.
		return DebugFile.from(file, new ArrayList<>(), Set.of(), "2.0", warning -> fail(warning));
	}

	private static CommandKeyword[] keywords(Action action) {
		// The keywords of an action's commands, in order, for comparing with an array.
		return Arrays.stream(action.getCommands()).map(Command::getKeyword).toArray(CommandKeyword[]::new);
	}

	@Test
	void parsesActionsAndGroups() throws Exception {
		// An ungrouped vblank action and two actions in the group enemies, one using a symbol and
		// one using a bank.
		DebugFile file = parse(
				"@debugfile 1.0",
				"; counts vblanks",
				"@sym player $C000",
				"@var _count 3",
				"$0038 x : message \"vblank {_count}\"; set _count := _count+1",
				"@group enemies \"Enemy logic\"",
				"player++2 w [player]=0 : break",
				"2:$4000 x : disable enemies; set [player!] := 5",
				"@endgroup");
		assertEquals(3, file.getVariables().get("_count").getInitialValue());

		Action vblank = file.getUngroupedActions().get(0);
		assertEquals("x", vblank.getCondition().getFlags());
		assertEquals(0x38, vblank.getCondition().getAddressRanges()[0].getFrom().getAddress());
		// There is no condition after the flags, so none is kept.
		assertNull(vblank.getCondition().getConditionExpression());
		assertArrayEquals(new CommandKeyword[] {CommandKeyword.MESSAGE, CommandKeyword.SET}, keywords(vblank));
		assertEquals("vblank {_count}", ((MessageCommand) vblank.getCommands()[0]).getMessage());
		assertEquals("_count", ((VariableLValue) ((SetCommand) vblank.getCommands()[1]).getLvalue()).getVariableName());

		ActionGroup enemies = file.getGroups().get("enemies");
		assertEquals("Enemy logic", enemies.getDisplayName());
		Action write = enemies.getActions().get(0);
		AddressRange range = write.getCondition().getAddressRanges()[0];
		assertEquals(0xC000, range.getFrom().getAddress());
		// With player at $C000, "player++2" spans $C000 to $C001: a length of 2 with an inclusive
		// end.
		assertEquals(0xC001, range.getTo().getAddress());
		// The symbol is kept by name and masked to 16 bits inside the read.
		assertEquals("(@(:player:(player&$ffff))=0)", write.getCondition().getConditionExpression().toString());
		Action banked = enemies.getActions().get(1);
		assertEquals(2, banked.getCondition().getAddressRanges()[0].getFrom().getBank());
		assertEquals("enemies", ((DisableCommand) banked.getCommands()[0]).getGroup());
		MemoryAccess target = (MemoryAccess) ((SetCommand) banked.getCommands()[1]).getLvalue();
		// [player!] becomes a two-byte little-endian access, like the word read in the expression
		// tests.
		assertEquals(2, target.getSize());
		assertEquals(false, target.isBigEndian());
	}

	@Test
	void elseChainTakesOneBranchAndSymbolAddressesKeepAnyBank() throws Exception {
		DebugFile file = parse(
				"@debugfile 1.0",
				"@sym ram $C000",
				"@if 1", "$0001 x : break",
				"@else if 1", "$0002 x : break",
				"@else", "$0003 x : break",
				"@always", "ram x : break");
		// The @if 1 branch is taken, the @else if and @else are skipped, and @always resumes,
		// which leaves two actions.
		assertEquals(2, file.getUngroupedActions().size());
		assertEquals(1, file.getUngroupedActions().get(0).getCondition().getAddressRanges()[0].getFrom().getAddress());
		// A symbol with no bank gives bank -1.
		assertEquals(-1, file.getUngroupedActions().get(1).getCondition().getAddressRanges()[0].getFrom().getBank());
	}

	@Test
	void reportsTheLineOfAnError() {
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> parse(
				"@debugfile 1.0",
				"$0038 x : frobnicate"));
		assertEquals("test.dbg (2): Illegal command encountered: frobnicate", e.getMessage());
		// Skipping 2 with only one command after the skip is rejected at parse time.
		RuntimeException skip = assertThrows(RuntimeException.class, () -> parse(
				"@debugfile 1.0",
				"$0038 x : skip 2; break"));
		assertEquals("test.dbg (2): Invalid argument for @skip directive: 2\nCannot skip past the end of the list of commands.", skip.getMessage());
	}
}
