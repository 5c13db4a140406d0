package system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import components.video.GBLCDController;

import output.GBSoundOutput;

import platform.DisplayWindow;
import platform.SoundOutput;

/**
 * Programs run on GameBoy from the built-in boot ROM, as the main class builds the machine.
 */
class GameBoyTest {

	private static final int WHITE = DisplayWindow.COLOR_WHITE;
	private static final int LIGHT_GRAY = DisplayWindow.COLOR_LIGHT_GRAY;
	private static final int BLACK = DisplayWindow.COLOR_BLACK;

	private final DisplayWindow dw = new DisplayWindow();
	private final GBSoundOutput sound = new GBSoundOutput("Game Boy", 44100, 4096);
	private final GBTestPrograms.Buttons buttons = new GBTestPrograms.Buttons();

	@Test
	void bootsIntoTheProgramAndDrawsTilesSpriteAndJoypad() {
		buttons.down[0] = true; // A
		buttons.down[7] = true; // Down, not in the selected group
		GameBoy gb = GBTestPrograms.gameBoy(dw, sound, buttons, GBTestPrograms.picture());
		GBTestPrograms.runFrames(gb, 12, 0);

		// The boot ROM has handed over and the program halts in its main loop.
		assertTrue(gb.getPC() >= 0x1d9 && gb.getPC() <= 0x1e7, Integer.toHexString(gb.getPC()));
		assertEquals(0xde, gb.peekByte(0xc004));

		assertEquals(BLACK, dw.getColorDirect(0, 0));
		assertEquals(BLACK, dw.getColorDirect(7, 7));
		assertEquals(WHITE, dw.getColorDirect(8, 0));
		assertEquals(BLACK, dw.getColorDirect(8, 8));
		assertEquals(LIGHT_GRAY, dw.getColorDirect(24, 16));
		assertEquals(LIGHT_GRAY, dw.getColorDirect(31, 23));
		assertEquals(WHITE, dw.getColorDirect(32, 16));
		assertEquals(WHITE, dw.getColorDirect(159, 143));
	}

	@Test
	void lcdAndTimerInterruptsComeAtTheirRates() {
		GameBoy gb = GBTestPrograms.gameBoy(dw, sound, buttons, GBTestPrograms.picture());
		int left = GBTestPrograms.runFrames(gb, 12, 0);
		int vblanks = gb.peekByte(0xc000), stats = gb.peekByte(0xc002), timers = gb.peekByte(0xc003);
		GBTestPrograms.runFrames(gb, 10, left);

		assertEquals(10, gb.peekByte(0xc000) - vblanks);
		assertEquals(10, gb.peekByte(0xc002) - stats);
		assertEquals(64, gb.peekByte(0xc001));
		// TIMA overflows every 256 * 16 cycles: 10 frames of 70224 cycles make 171.4 of them.
		int ticks = gb.peekByte(0xc003) - timers & 0xff;
		assertTrue(ticks == 171 || ticks == 172, "timer interrupts: " + ticks);
	}

	@Test
	void squareChannelPlaysItsPitchOnTheRightTerminal() {
		List<Integer> right = new ArrayList<>();
		int[] others = new int[1];
		sound.addAmplitudeListener(new SoundOutput.AmplitudeListener() {

			@Override
			public void amplitudeChanged(int channel, boolean isRight, int value) {
				if (channel == 0 && isRight)
					right.add(value);
				else
					others[0] = Math.max(others[0], Math.abs(value));
			}

			@Override
			public void boundsChanged() {
			}
		});
		GameBoy gb = GBTestPrograms.gameBoy(dw, sound, buttons, GBTestPrograms.picture());
		int left = GBTestPrograms.runFrames(gb, 12, 0);
		right.clear();
		others[0] = 0;
		GBTestPrograms.runFrames(gb, 10, left);

		// Samples come out at 44100 a second: counted over 10 frames, the square's periods give
		// its pitch. The APU hands its samples over every 8192 cycles, so the frames' edges cut
		// whole batches.
		int rises = 0;
		for (int i = 1; i < right.size(); i++)
			if (right.get(i - 1) < 0 && right.get(i) > 0)
				rises++;
		double hertz = rises * 44100.0 / right.size();
		assertTrue(Math.abs(hertz - 512) < 8, "pitch: " + hertz);
		assertEquals(120, right.stream().mapToInt(Math::abs).max().getAsInt());
		// Nothing on the left terminal, and the other channels are silent.
		assertEquals(0, others[0]);
	}

	@Test
	void mbc1SwitchesRomBanksAndGatesRam() {
		GameBoy gb = GBTestPrograms.gameBoy(dw, sound, buttons, GBTestPrograms.banking());
		GBTestPrograms.runFrames(gb, 10, 0);

		assertEquals(1, gb.peekByte(0xc010));
		assertEquals(2, gb.peekByte(0xc011));
		assertEquals(3, gb.peekByte(0xc012));
		// Bank 0 selects bank 1.
		assertEquals(1, gb.peekByte(0xc013));
		assertEquals(0x5a, gb.peekByte(0xc014));
		assertEquals(0x5a, gb.getSRAM()[0]);
		// With RAM disabled the read sees what was last on the bus.
		assertEquals(0xa0, gb.peekByte(0xc015));
	}

	@Test
	void lcdCountsTheCyclesOfTheFrameAndTakesAnyWXInMode3() {
		GBLCDController lcd = new GBLCDController();
		lcd.reset();
		lcd.processInput(0x4b, 100, 0); // WX
		lcd.processInput(0x40, 0xb1, 0); // LCD, window and background on
		lcd.resetCyclesSinceLastFrame();
		lcd.update(1000);
		lcd.readByte(0x8000, 4); // a VRAM read 4 cycles into an instruction, as the CPU makes it
		lcd.update(1000);
		assertEquals(2000, lcd.getCyclesSinceLastFrame());
		while (!((lcd.getRegSTAT() & 3) == 3 && lcd.getRegLY() == 5))
			lcd.update(1);
		lcd.update(2);
		lcd.processInput(0x4b, 200, 0); // before the window starts on this line
		assertEquals(167, lcd.getWindowEnabledWX()); // the window does not start on this line
	}
}
