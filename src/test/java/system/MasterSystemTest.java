package system;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import components.cartridge.SMSCartridge;
import components.input.SMSButtons;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;
import platform.DisplayWindow;
import platform.KeyboardInput;
import platform.SoundOutput;

/**
 * Small hand-assembled programs run on a Master System and a Game Gear built as the main class
 * builds them.
 */
class MasterSystemTest {

	/**
	 * Colors as getColorDirect returns them, 0xRRGGBB with no alpha.
	 */
	private static final int RED = 0xFF0000, BLUE = 0x0000FF, BLACK = 0;

	@TempDir
	File dir;

	/**
	 * A ROM: the start code at 0, an interrupt handler at 0x38, RETN at 0x66, the program at
	 * 0x80 and its data from 0x200.
	 */
	private static final class Rom {
		/**
		 * The whole 1 KB is written to the file, so bytes never set stay zero.
		 */
		final int[] bytes = new int[0x400];
		/**
		 * Cursors for code and data. Code must stay below 0x200 or it runs into the data.
		 */
		int pc = 0x80, data = 0x200;

		Rom(int... irqHandler) {
			// di; im 1; ld sp,$dff0; jp $0080
			put(0, 0xF3, 0xED, 0x56, 0x31, 0xF0, 0xDF, 0xC3, 0x80, 0x00);
			// With no handler given, the default handler goes in.
			put(0x38, irqHandler.length > 0 ? irqHandler : new int[] { 0xF5, 0xDB, 0xBF, 0xF1, 0xFB, 0xED, 0x4D });
			put(0x66, 0xED, 0x45);
		}

		void put(int address, int... values) {
			// Fills consecutive bytes; writing past 0x3FF throws ArrayIndexOutOfBoundsException.
			for (int v : values) bytes[address++] = v;
		}

		Rom code(int... values) {
			put(pc, values);
			pc += values.length;
			return this;
		}

		/** Writes the values to an I/O port with OTIR. */
		Rom out(int port, int... values) {
			put(data, values);
			// The data address goes low byte first: 0x200 gives 0x00, 0x02. The count is taken mod
			// 256.
			code(0x21, data & 0xFF, data >> 8, 0x06, values.length & 0xFF, 0x0E, port, 0xED, 0xB3);
			data += values.length;
			return this;
		}

		/** Sets VDP registers 0, 1, 2... to the values. */
		Rom vdpRegs(int... values) {
			// Each value goes ahead of its register byte: register 1 with 0xC0 gives 0xC0, 0x81.
			int[] pairs = new int[values.length * 2];
			for (int i = 0; i < values.length; i++) {
				pairs[2 * i] = values[i];
				pairs[2 * i + 1] = 0x80 | i;
			}
			return out(0xBF, pairs);
		}

		Rom vdpReg(int reg, int value) {
			return out(0xBF, value, 0x80 | reg);
		}

		Rom vram(int address, int... values) {
			// Low address byte, then 0x40 with the high bits: 0x3800 gives 0x00, 0x78.
			out(0xBF, address & 0xFF, 0x40 | address >> 8);
			return out(0xBE, values);
		}

		Rom cram(int address, int... values) {
			// The address is sent as one byte, so it must be below 0x100.
			out(0xBF, address, 0xC0);
			return out(0xBE, values);
		}

		/** Tile 1 in color 1, tile 2 in color 2. */
		Rom tiles() {
			// Two 32-byte tiles of four bytes a row, one byte a bit plane. Tile 1 sets plane 0 of
			// every row, tile 2 plane 1.
			int[] pattern = new int[64];
			for (int row = 0; row < 8; row++) {
				pattern[row * 4] = 0xFF;
				pattern[32 + row * 4 + 1] = 0xFF;
			}
			// 0x20 is tile 1, since tile 0 fills 0x00 to 0x1F.
			return vram(0x20, pattern);
		}

		File write(File dir, String name) throws IOException {
			byte[] b = new byte[bytes.length];
			// Values above 0x7F wrap to negative bytes with the same bits.
			for (int i = 0; i < b.length; i++) b[i] = (byte) bytes[i];
			File file = new File(dir, name);
			Files.write(file.toPath(), b);
			return file;
		}
	}

	/** Mode 4, display off, tables at 0x3800 and 0x3F00, sprite tiles from 0, no line interrupts. */
	private static Rom mode4(int reg0, int... irqHandler) {
		// Register 1 keeps the display off here. Each test writes it again with 0xC0 only after
		// VRAM and CRAM are filled.
		return new Rom(irqHandler).vdpRegs(reg0, 0x80, 0xFF, 0xFF, 0xFF, 0xFF, 0xFB, 0x00, 0x00, 0x00, 0xFF);
	}

	private static final class Machine {
		final DisplayWindow display = new DisplayWindow();
		final List<int[]> amplitudes = new ArrayList<>();
		final SMSSoundOutput sound;
		final MasterSystem system;
		int left;

		Machine(File rom, boolean gameGear, boolean fm) throws IOException {
			SMSDisplayWindow window = new SMSDisplayWindow(display, 0, true);
			sound = new SMSSoundOutput("Sound", 44100, 4096, 2);
			system = gameGear ? new GameGear(window, sound, 0x40) : new MasterSystem(false, window, sound, 0, fm);
			system.setButtons(new SMSButtons(new KeyboardInput(display)));
			system.insertCartridge(new SMSCartridge(rom.getPath(), null));
			// every sample: {channel, right, value}
			sound.addAmplitudeListener(new SoundOutput.AmplitudeListener() {
				public void amplitudeChanged(int channel, boolean right, int value) {
					amplitudes.add(new int[] { channel, right ? 1 : 0, value });
				}
				public void boundsChanged() {}
			});
		}

		Machine run(int frames) {
			// What execute returns is added to the next frame's cycle budget, so frames don't
			// drift.
			for (int i = 0; i < frames; i++) left = system.execute(system.getCyclesPerFrame() + left);
			return this;
		}

		int pixel(int x, int y) {
			return display.getColorDirect(x, y);
		}

		int ram(int address) {
			// The 8 KB RAM is indexed by the low 13 bits: 0xC000 gives 0 and 0xDFF0 gives 0x1FF0.
			return system.getState().getRam()[address & 0x1FFF];
		}

		/** The levels of one channel and side, one a sample. */
		int[] levels(int channel, boolean right) {
			return amplitudes.stream().filter(a -> a[0] == channel && a[1] == (right ? 1 : 0)).mapToInt(a -> a[2]).toArray();
		}
	}

	/** The frequency of a square wave from the samples between its first and last rising edge. */
	private static double frequency(int[] levels) {
		int edges = 0, first = -1, last = -1;
		for (int i = 1; i < levels.length; i++) {
			// Only a rise from exactly 0 counts as an edge.
			if (levels[i - 1] == 0 && levels[i] > 0) {
				if (first < 0) first = i;
				last = i;
				edges++;
			}
		}
		// Edges minus one periods over the samples between them: 45 edges over 4400 samples give
		// 441 Hz. One edge gives NaN and none gives negative infinity.
		return (edges - 1) * 44100.0 / (last - first);
	}

	private static int max(int[] levels) {
		// Starts at 0, so an empty or all-negative array gives 0.
		int max = 0;
		for (int v : levels) max = Math.max(max, v);
		return max;
	}

	@Test
	void drawsScrolledTilesAndASprite() throws IOException {
		// Horizontal scroll 4 with the top two rows kept still. Tile 1 (red) at row 0 column 0
		// and at row 2 column 1, the sprite in tile 2 (blue) at 100,50.
		Rom rom = mode4(0x46).tiles()
				.cram(0, 0x00, 0x03).cram(16, 0x00, 0x00, 0x30)
				.vram(0x3800, 0x01, 0x00).vram(0x3800 + 2 * 64 + 2, 0x01, 0x00)
				.vram(0x3F00, 49, 0xD0).vram(0x3F80, 100, 2)
				.vdpReg(8, 4).vdpReg(1, 0xC0)
				.code(0x18, 0xFE);
		Machine m = new Machine(rom.write(dir, "tiles.sms"), false, false).run(3);
		assertEquals(RED, m.pixel(0, 0));
		assertEquals(RED, m.pixel(7, 7));
		assertEquals(BLACK, m.pixel(8, 0));
		// Row 2 is scrolled by 4, so tile 1 in column 1 covers x 12 to 19 and y 16 to 23.
		assertEquals(BLACK, m.pixel(11, 16));
		assertEquals(RED, m.pixel(12, 16));
		assertEquals(RED, m.pixel(19, 23));
		assertEquals(BLACK, m.pixel(20, 16));
		// The sprite's Y of 49 puts its first line at 50.
		assertEquals(BLACK, m.pixel(100, 49));
		assertEquals(BLUE, m.pixel(100, 50));
		assertEquals(BLUE, m.pixel(107, 57));
		assertEquals(BLACK, m.pixel(108, 57));
		assertEquals(BLACK, m.pixel(100, 58));
	}

	@Test
	void lineCounterInterruptsEveryTenthLine() throws IOException {
		// The handler acknowledges, then stores the V counter at the pointer in 0xC000.
		int[] handler = { 0xF5, 0xE5, 0xDB, 0xBF, 0xDB, 0x7E, 0x2A, 0x00, 0xC0, 0x77, 0x23, 0x22, 0x00, 0xC0, 0xE1, 0xF1, 0xFB, 0xED, 0x4D };
		Rom rom = mode4(0x16, handler).vdpReg(10, 9).vdpReg(1, 0xC0)
				// ld hl,$c002; ld ($c000),hl; ei; jr $
				.code(0x21, 0x02, 0xC0, 0x22, 0x00, 0xC0, 0xFB, 0x18, 0xFE);
		Machine m = new Machine(rom.write(dir, "lines.sms"), false, false).run(5);
		// The pointer in 0xC000 is stored low byte first.
		int end = m.ram(0xC000) | m.ram(0xC001) << 8;
		TreeSet<Integer> lines = new TreeSet<>();
		for (int a = 0xC002; a < end; a++) lines.add(m.ram(a));
		TreeSet<Integer> expected = new TreeSet<>();
		for (int line = 10; line <= 190; line += 10) expected.add(line);
		assertEquals(expected, lines);
		// Five frames, of which the first may be partial, must record every line at least three
		// times.
		assertTrue(end - 0xC002 >= 3 * expected.size());
	}

	@Test
	void eightSpritesALineAndTheOverflowAndCollisionFlags() throws IOException {
		// Nine sprites on lines 50-57; the first two overlap. The program ORs every status read
		// into 0xC100.
		Rom rom = mode4(0x06).tiles().cram(16, 0x00, 0x00, 0x30)
				.vram(0x3F00, 49, 49, 49, 49, 49, 49, 49, 49, 49, 0xD0)
				.vram(0x3F80, 0, 2, 4, 2, 16, 2, 32, 2, 48, 2, 64, 2, 80, 2, 96, 2, 112, 2)
				.vdpReg(1, 0xC0)
				// ld hl,$c100; ld (hl),0; loop: in a,($bf); or (hl); ld (hl),a; jr loop
				.code(0x21, 0x00, 0xC1, 0x36, 0x00, 0xDB, 0xBF, 0xB6, 0x77, 0x18, 0xFA);
		Machine m = new Machine(rom.write(dir, "sprites.sms"), false, false).run(3);
		// The sprite at x 4 covers 4 to 11, so it shows at 11 over its overlapping neighbour.
		assertEquals(BLUE, m.pixel(11, 50));
		assertEquals(BLUE, m.pixel(96, 50));
		// The ninth sprite at x 112 is past the eight a line and is not drawn.
		assertEquals(BLACK, m.pixel(112, 50));
		// Both 0x40 and 0x20 must have been set in some status read.
		assertEquals(0x60, m.ram(0xC100) & 0x60);
	}

	@Test
	void thRisingEdgeLatchesTheHcounter() throws IOException {
		Rom rom = mode4(0x06).vdpReg(1, 0xC0)
				.out(0x3F, 0x00, 0xA0)					// both TH low, then high: latch
				.code(0xDB, 0x7F, 0x32, 0x00, 0xC2,		// in a,($7f); ld ($c200),a
						0x06, 0x08, 0x10, 0xFE,			// ld b,8; djnz $
						0xDB, 0x7F, 0x32, 0x01, 0xC2)	// in a,($7f); ld ($c201),a
				.out(0x3F, 0x00, 0xA0)
				.code(0xDB, 0x7F, 0x32, 0x02, 0xC2, 0x18, 0xFE);
		Machine m = new Machine(rom.write(dir, "th.sms"), false, false).run(2);
		int first = m.ram(0xC200), second = m.ram(0xC202);
		// No latch happens between the two reads, so they give the same value.
		assertEquals(first, m.ram(0xC201));
		// From the first latch to the second: 11+13+7+99+11+13 cycles, then the OTIR up to its
		// second write (16+21+... : 10+7+7+21+16 = 61), 3 dots of 2 H counter steps a 2 cycles.
		int cycles = 11 + 13 + 7 + 99 + 11 + 13 + 61;
		// Values from 0xE9 lose 0x55 so they follow 0x93 (0xE9 gives 0x94), making 171 steps a
		// line. The mod 171 covers a wrap into the next line.
		int linear = ((second < 0xE9 ? second : second - 0x55) - (first < 0xE9 ? first : first - 0x55) + 171) % 171;
		// 215 cycles give 161 steps, within 2.
		assertEquals(cycles * 3 / 4, linear, 2);
	}

	@Test
	void psgToneAndFmNoteThroughTheJapaneseAudioControl() throws IOException {
		// PSG channel 0 at 440 Hz, full volume.
		Rom psg = new Rom().out(0x7F, 0x8E, 0x0F, 0x90).code(0x18, 0xFE);
		Machine m = new Machine(psg.write(dir, "psg.sms"), false, false).run(12);
		int[] levels = m.levels(0, false);
		assertEquals(440, frequency(levels), 440 * 0.01);
		assertTrue(max(levels) > 1500);

		// The same tone and an FM note with the audio control set to FM only; it reads back.
		Rom fm = new Rom().out(0xF2, 0x01).out(0x7F, 0x8E, 0x0F, 0x90)
				.out(0xF0, 0x30).out(0xF1, 0x30).out(0xF0, 0x10).out(0xF1, 0x20).out(0xF0, 0x20).out(0xF1, 0x19)
				.code(0xDB, 0xF2, 0x32, 0x00, 0xC0, 0x18, 0xFE);
		m = new Machine(fm.write(dir, "fm.sms"), false, true).run(6);
		// The low two bits read back from port 0xF2 must equal the 0x01 written.
		assertEquals(0x01, m.ram(0xC000) & 0x03);
		// With the control at FM only, the PSG channel stays silent.
		assertEquals(0, max(m.levels(0, false)));
		assertTrue(max(m.levels(4, false)) > 100);
	}

	@Test
	void gameGearShowsItsTwelveBitPaletteAndPlaysInStereo() throws IOException {
		// Palette entry 1 is 0x00F (red) written as two bytes; tile 1 at row 3 column 6, the
		// top left corner of the Game Gear's screen. Port 6 sends every channel left only.
		Rom rom = mode4(0x06).tiles().cram(2, 0x0F, 0x00)
				.vram(0x3800 + 3 * 64 + 6 * 2, 0x01, 0x00)
				.vdpReg(1, 0xC0)
				.out(0x06, 0xF0).out(0x7F, 0x8E, 0x0F, 0x90)
				.code(0x18, 0xFE);
		Machine m = new Machine(rom.write(dir, "tile.gg"), true, false).run(6);
		// Pixels are read in full-frame coordinates, so column 6, row 3 is x 48, y 24.
		assertEquals(RED, m.pixel(48, 24));
		assertEquals(BLACK, m.pixel(56, 24));
		assertTrue(max(m.levels(0, false)) > 1500);
		// After port 6 got 0xF0, channel 0 plays on the left only.
		assertEquals(0, max(m.levels(0, true)));
	}
}
