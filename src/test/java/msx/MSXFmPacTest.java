/*
 * Runs an MSXFmPac over a 64K ROM file and an SRAM file in a temporary directory. The test checks
 * bank switching, the write path to its YM2413, and that the SRAM is reachable only while unlocked
 * and comes back after shutdown and a new instance.
 */
package msx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import components.sound.YM2413;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MSXFmPacTest {

	@Test
	void theFmPacSwitchesBanksDrivesItsYM2413AndKeepsItsSRAM(@TempDir Path dir) throws Exception {
		// 4 banks of 16K, each starting with its number
		final byte[] rom = new byte[0x10000];
		for (int bank = 0; bank < 4; bank++)
			rom[bank * 0x4000] = (byte) (0x10 + bank);
		final Path romFile = dir.resolve("fmpac.rom");
		Files.write(romFile, rom);
		final String ramFile = dir.resolve("fmpac.sav").toString();
		final YM2413 fm = new YM2413(3579545);

		MSXFmPac fmPac = new MSXFmPac(romFile.toFile(), fm, ramFile);
		// Bank 2 now shows at $4000, and its first byte is 0x12.
		fmPac.writeByte(0x7FF7, 2, 0);
		assertEquals(0x12, fmPac.readByte(0x4000, 0));
		// Register number first, then data.
		fmPac.writeByte(0x7FF4, 0x10, 0);
		fmPac.writeByte(0x7FF5, 0xAB, 0);
		assertEquals(0xAB, fm.getState().getReg(0x10));

		// The SRAM shows only while 0x5FFE/0x5FFF hold 0x4D/0x69
		fmPac.writeByte(0x4000, 0x55, 0);
		// Still locked, so the write is lost and the ROM shows.
		assertEquals(0x12, fmPac.readByte(0x4000, 0));
		fmPac.writeByte(0x5FFE, 0x4D, 0);
		fmPac.writeByte(0x5FFF, 0x69, 0);
		fmPac.writeByte(0x4000, 0x55, 0);
		assertEquals(0x55, fmPac.readByte(0x4000, 0));
		fmPac.shutdown();

		fmPac = new MSXFmPac(romFile.toFile(), fm, ramFile);
		assertEquals(0x55, fmPac.getRAM()[0]);
		// The bank selection is not kept: the new instance shows bank 0.
		assertEquals(0x10, fmPac.readByte(0x4000, 0));
	}
}
