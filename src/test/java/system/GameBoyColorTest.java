package system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import platform.DisplayWindow;

/**
 * A colour program run on GameBoyColor from its built-in boot ROM.
 */
class GameBoyColorTest {

	private final DisplayWindow dw = new DisplayWindow();

	@Test
	void drawsWithColourPalettesMapAttributesAndHdmaTiles() {
		GameBoyColor gbc = GBTestPrograms.gameBoyColor(dw, GBTestPrograms.colour());
		GBTestPrograms.runFrames(gbc, 12, 0);

		assertEquals(0xff0000, dw.getColorDirect(0, 0));
		assertEquals(0xff0000, dw.getColorDirect(7, 7));
		assertEquals(0xffffff, dw.getColorDirect(8, 0));
		// Tile (1,1) takes BG palette 2 from its attributes in VRAM bank 1.
		assertEquals(0x00ff00, dw.getColorDirect(8, 8));
		assertEquals(0x0000ff, dw.getColorDirect(24, 16));
		assertEquals(0x0000ff, dw.getColorDirect(31, 23));
		assertEquals(0xffffff, dw.getColorDirect(32, 16));
		// WRAM bank 2 kept its byte while bank 3 was written.
		assertEquals(0x22, gbc.peekByte(0xc004));
	}

	@Test
	void doubleSpeedRunsTheTimerTwiceAsFastAgainstTheLcd() {
		GameBoyColor gbc = GBTestPrograms.gameBoyColor(dw, GBTestPrograms.colour());
		int left = GBTestPrograms.runFrames(gbc, 12, 0);
		assertEquals(0xfe, gbc.peekByte(0xc005));
		int vblanks = gbc.peekByte(0xc000), timers = gbc.peekByte(0xc003);
		GBTestPrograms.runFrames(gbc, 5, left);

		assertEquals(5, gbc.peekByte(0xc000) - vblanks);
		// TIMA overflows every 4096 CPU cycles, and a frame takes 2 * 70224 of them now.
		int ticks = gbc.peekByte(0xc003) - timers & 0xff;
		assertTrue(ticks == 171 || ticks == 172, "timer interrupts: " + ticks);
	}
}
