package components.sound;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The colour model's APU against the original one: power-up wave RAM, length counters across a
 * power cycle, and wave RAM access while the wave channel plays.
 */
class GBCSoundControllerTest {

	/**
	 * Offsets 0x26 and 0x11 are written as the register's low address byte. 0x80 to 0x26 powers
	 * the APU up and 0x00 powers it down, with an NR11 write in between.
	 */
	@Test
	void powerCycleClearsAndLocksLengthsOnlyOnColour() {
		GBSoundController dmg = new GBSoundController();
		GBSoundController cgb = new GBCSoundController();
		for (GBSoundController apu : new GBSoundController[] { dmg, cgb }) {
			apu.processInput(0x26, 0x80, 0);
			apu.processInput(0x11, 0x85, 0);
			apu.processInput(0x26, 0x00, 0);
		}
		// The original model keeps NR11 across the power cycle, and the colour model clears it.
		assertEquals(0x85, dmg.getState().getRegNR11());
		assertEquals(0, cgb.getState().getRegNR11());

		// With the APU off the original model still takes the length bits, the colour one nothing.
		dmg.processInput(0x11, 0xca, 0);
		cgb.processInput(0x11, 0xca, 0);
		// Only the length bits of the write are taken: 0xca & 0x3f = 0x0a.
		assertEquals(0x0a, dmg.getState().getRegNR11());
		assertEquals(0, cgb.getState().getRegNR11());

		// The colour model's wave RAM alternates 0x00 and 0xff bytes.
		assertArrayEquals(new int[] { 0, 0xff, 0, 0xff, 0, 0xff, 0, 0xff, 0, 0xff, 0, 0xff, 0, 0xff, 0, 0xff },
				cgb.getState().getWavePatternRAM());
		// The original model starts from another pattern, checked here by its first byte only.
		assertEquals(0xac, dmg.getState().getWavePatternRAM()[0]);
	}

	@Test
	void waveRamStaysReachableWhilePlayingOnColour() {
		GBSoundController dmg = new GBSoundController();
		GBSoundController cgb = new GBCSoundController();
		for (GBSoundController apu : new GBSoundController[] { dmg, cgb }) {
			apu.processInput(0x26, 0x80, 0);
			for (int i = 0; i < 16; i++)
				apu.processInput(0x30 + i, 0x10 + i, 0);
			// Each register is set before the 0x1e write with bit 7, which triggers the channel.
			apu.processInput(0x1a, 0x80, 0);
			apu.processInput(0x1c, 0x20, 0);
			apu.processInput(0x1d, 0x00, 0);
			apu.processInput(0x1e, 0x87, 0);
			// NR52 bit 2 is set only while the wave channel plays.
			assertEquals(0x04, apu.getState().getRegNR52() & 0x04);
		}
		// Right after the trigger the original model blocks the access; the colour one redirects it
		// to the byte the channel is reading.
		assertEquals(0xff, dmg.readWavePattern(0x35));
		// 0x10 is the byte written to 0x30, not the 0x15 written to 0x35.
		assertEquals(0x10, cgb.readWavePattern(0x35));
	}

	@Test
	void aRestoredStatePlaysOnAsSaved() {
		GBSoundController apu = new GBSoundController();
		apu.processInput(0x26, 0x80, 0);
		apu.processInput(0x25, 0xff, 0);
		apu.processInput(0x11, 0x80, 0);
		apu.processInput(0x12, 0xf0, 0);
		apu.processInput(0x13, 0xc0, 0);
		apu.processInput(0x14, 0x87, 0); // channel 1 plays a square wave, 256 cycles a step
		apu.advanceChannels(1000);
		// The saved state is kept aside and is used for both passes.
		GBSoundController.State saved = apu.getState().clone();
		int[][] played = new int[2][40];
		for (int[] samples : played) {
			for (int i = 0; i < samples.length; i++) { // as the sound output takes them
				// 37 and 256 share no factor, so the samples fall at changing points within a
				// step.
				apu.advanceChannels(37);
				samples[i] = apu.getSamples(0);
			}
			apu.setState(saved);
		}
		// Two runs from the same restored state must give the same 40 samples.
		assertArrayEquals(played[0], played[1]);
	}
}
