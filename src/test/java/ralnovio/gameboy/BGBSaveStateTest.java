package ralnovio.gameboy;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.function.BiFunction;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import platform.DisplayWindow;
import platform.Emulicious;

import system.GBTestPrograms;
import system.GameBoy;

/**
 * A running machine saved with writeToFile and loaded into a fresh one from from(file, rom) goes on
 * exactly as the original does.
 */
class BGBSaveStateTest {

	@TempDir
	File dir;

	@Test
	void gameBoyColorStateResumesWhereItWas() throws IOException {
		byte[] file = roundTrip(GBTestPrograms.colour(), GBTestPrograms::gameBoyColor);
		assertEquals("CCE ", bessModel(file));
	}

	private byte[] roundTrip(int[] rom, BiFunction<DisplayWindow, int[], GameBoy> machine) throws IOException {
		File romFile = GBTestPrograms.write(rom, new File(dir, "program.gb"));

		DisplayWindow dw = new DisplayWindow();
		GameBoy gb = machine.apply(dw, rom);
		// Twelve frames put the machine well past power-on before it is saved.
		int left = GBTestPrograms.runFrames(gb, 12, 0);
		File stateFile = new File(dir, "program.sna");
		new BGBSaveState(gb, romFile, new byte[16]).writeToFile(stateFile);

		DisplayWindow dw2 = new DisplayWindow();
		GameBoy gb2 = machine.apply(dw2, rom);
		gb2.setState(BGBSaveState.from(stateFile, romFile).getState(), true, true);
		for (int reg = 0; reg < 8; reg++)
			assertEquals(gb.getRegisterValue(reg), gb2.getRegisterValue(reg), "register " + reg);
		assertArrayEquals(gb.getRAM(), gb2.getRAM());
		assertArrayEquals(gb.getVRAM(), gb2.getVRAM());

		for (int frame = 0; frame < 5; frame++) {
			GBTestPrograms.runFrames(gb, 1, left);
			// Both get the same carried cycles; only gb2's return is kept, which holds while the
			// two run in step.
			left = GBTestPrograms.runFrames(gb2, 1, left);
			for (int counter = 0xc000; counter < 0xc004; counter++)
				assertEquals(gb.peekByte(counter), gb2.peekByte(counter), "frame " + frame);
			assertEquals(gb.getScanline(), gb2.getScanline());
		}
		// The whole 160 × 144 picture must match as well.
		for (int y = 0; y < 144; y++)
			for (int x = 0; x < 160; x++)
				assertEquals(dw.getColorDirect(x, y), dw2.getColorDirect(x, y));
		return Files.readAllBytes(stateFile.toPath());
	}

	/**
	 * Follows the BESS footer at the end of the file to the NAME block and the CORE block after it,
	 * and returns the model id there.
	 */
	private static String bessModel(byte[] file) {
		ByteBuffer bb = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
		assertEquals("BESS", new String(file, file.length - 4, 4));
		// The 4 bytes before the "BESS" footer give the offset of the first block.
		bb.position(bb.getInt(file.length - 8));
		assertEquals("NAME", name(bb));
		assertEquals(Emulicious.TITLE.length(), bb.getInt());
		assertEquals(Emulicious.TITLE, new String(file, bb.position(), Emulicious.TITLE.length()));
		bb.position(bb.position() + Emulicious.TITLE.length());
		assertEquals("CORE", name(bb));
		// The CORE block's length, then its two version shorts, both 1, before the model id.
		assertEquals(208, bb.getInt());
		assertEquals(1, bb.getShort());
		assertEquals(1, bb.getShort());
		return name(bb);
	}

	private static String name(ByteBuffer bb) {
		byte[] id = new byte[4];
		bb.get(id);
		return new String(id);
	}
}
