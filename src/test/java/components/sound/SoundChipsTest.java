/*
 * Drives the sound chips directly, without a machine around them. Registers are written, the chips
 * run for a number of cycles or samples, and the tests read the outputs through getSamples or the
 * per-channel arrays that generateChannels fills.
 */
package components.sound;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SoundChipsTest {

	private static final int CLOCK = 3579545;

	/** Runs the PSG one noise shift (512 cycles) at a time and counts the times the output rises. */
	private static int countNoisePulses(SN76489 psg, int shifts) {
		int pulses = 0;
		// Starting high means a channel that is already up after the first shift is not counted,
		// so only low-to-high edges add a pulse.
		boolean high = true;
		for (int i = 0; i < shifts; i++) {
			psg.advanceChannels(512);
			if (psg.getSamples(3) > 0 && !high) pulses++;
			high = psg.getSamples(3) > 0;
		}
		return pulses;
	}

	@Test
	void periodicNoiseIsOnePulseEveryRegisterLengthAndWhiteNoiseIsNot() {
		// The Sega PSG has a 16-bit noise register, a discrete SN76489 a 15-bit one.
		int[][] chips = { { 0, 16 }, { 1, 15 } };
		for (int[] chip : chips) {
			SN76489 psg = new SN76489(CLOCK, 60, chip[0]);
			psg.processInput(0x7f, 0xE0, 0); // periodic noise, fastest rate
			psg.processInput(0x7f, 0xF0, 0); // full volume
			// Periodic noise should rise once per register length of shifts. So chip[1] * 32 + 1
			// shifts, e.g. 16 * 32 + 1 = 513 for the first chip, should give exactly 32 rises.
			assertEquals(32, countNoisePulses(psg, chip[1] * 32 + 1));
			psg.processInput(0x7f, 0xE4, 0); // white noise
			int pulses = countNoisePulses(psg, 4096);
			assertTrue(pulses > 600 && pulses < 1500, "white noise pulses " + pulses + " in 4096 shifts");
		}
	}

	private static float peak(float[] samples, int from, int to) {
		float peak = 0;
		for (int i = from; i < to; i++) peak = Math.max(peak, Math.abs(samples[i]));
		return peak;
	}

	@Test
	void keyedNoteSoundsAndFadesAfterKeyOff() {
		YM2413 fm = new YM2413(CLOCK);
		fm.reset();
		// With this clock, rate is 3579545 / 72 = 49715, so the first run fills 24857 samples per
		// channel and the key-off run fills 49715.
		int rate = CLOCK / 72;
		float[][] out = new float[YM2413.NUMBER_OF_CHANNELS][rate / 2];
		fm.writeReg(0x30, 0x30); // piano, full volume
		fm.writeReg(0x10, 0x20);
		fm.writeReg(0x20, 0x19); // key on, block 4
		fm.generateChannels(out, out[0].length);
		assertTrue(peak(out[0], 0, out[0].length) > 100);
		for (int c = 1; c < out.length; c++) assertEquals(0, peak(out[c], 0, out[c].length));

		out = new float[YM2413.NUMBER_OF_CHANNELS][rate];
		fm.writeReg(0x20, 0x09); // key off
		fm.generateChannels(out, out[0].length);
		// Only the second half of the key-off run must be silent; the first half leaves room for
		// the release to fade.
		assertEquals(0, peak(out[0], rate / 2, rate));
	}

	@Test
	void rhythmModeTurnsChannelsSixToEightIntoDrums() {
		YM2413 fm = new YM2413(CLOCK);
		fm.reset();
		fm.writeReg(0x16, 0x20);
		fm.writeReg(0x26, 0x05);
		fm.writeReg(0x17, 0x50);
		fm.writeReg(0x27, 0x05);
		fm.writeReg(0x18, 0xC0);
		fm.writeReg(0x28, 0x01);
		fm.writeReg(0x0e, 0x30); // rhythm mode, bass drum
		float[][] out = new float[YM2413.NUMBER_OF_CHANNELS][2000];
		fm.generateChannels(out, 2000);
		assertTrue(peak(out[9], 0, 2000) > 100);
		for (int c = 0; c < out.length; c++) {
			// The melodic registers of channels 6 to 8 were written, yet only index 9 may sound
			// once rhythm mode is on.
			if (c != 9) assertEquals(0, peak(out[c], 0, 2000), "channel " + c);
		}
		fm.writeReg(0x0e, 0x2f); // the other four
		out = new float[YM2413.NUMBER_OF_CHANNELS][2000];
		fm.generateChannels(out, 2000);
		for (int c = 10; c < out.length; c++) assertTrue(peak(out[c], 0, 2000) > 100, "channel " + c);
	}

	@Test
	void sccTakesWritesThroughItsMirrors() {
		SCC scc = new SCC(CLOCK);
		scc.writeByte(0x9905, 0x42, 0); // 0x9800-0x9fff mirror the registers every 0x100 bytes
		assertEquals(0x42, scc.readByte(0x9805, 0));
	}

	@Test
	void sccChannelsWithTheSameWaveAndVolumeSoundTheSame() {
		SCC scc = new SCC(CLOCK);
		for (int i = 0; i < 32; i++) {
			scc.writeByte(0x9800 + i, 0x40, 0);
			scc.writeByte(0x9860 + i, 0x40, 0);
		}
		scc.writeByte(0x988A, 8, 0);
		scc.writeByte(0x988D, 8, 0);
		scc.writeByte(0x988F, 0x09, 0); // channels 0 and 3 on
		scc.advanceChannels(16);
		assertTrue(scc.getSamples(0) > 0);
		// Channels 0 and 3 got the same 32 wave bytes and the same volume 8, and they are the only
		// ones enabled, so after 16 cycles their samples must match.
		assertEquals(scc.getSamples(0), scc.getSamples(3));
	}
}
