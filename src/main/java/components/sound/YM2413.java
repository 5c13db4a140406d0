package components.sound;

import components.OutputListener;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The YM2413 (OPLL) FM sound chip: 9 two-operator channels, or 6 channels and 5 rhythm
 * instruments, playing one user-defined and 15 built-in instruments. It makes one sample every
 * 72 cycles.
 */
public class YM2413 {

	public static final int SIGNATURE       = 0x330000;
	public static final int REGISTER_WRITE  = 0x330000;
	public static final int UPDATE          = 0x33007f;

	/** Channels 0-8, then the rhythm instruments bass drum, snare drum, tom, top cymbal and hi-hat. */
	public static final int NUMBER_OF_CHANNELS = 14;

	/**
	 * The instruments: 1-15 are the melodic ones (0 is the user instrument in registers 0-7),
	 * 16 the bass drum, 17 hi-hat and snare drum, 18 tom and top cymbal. Bytes as registers 0-7.
	 */
	private static final int[][] INSTRUMENTS = {
		{ 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 },
		{ 0x71, 0x61, 0x1e, 0x17, 0xd0, 0x78, 0x00, 0x17 }, // violin
		{ 0x13, 0x41, 0x1a, 0x0d, 0xd8, 0xf7, 0x23, 0x13 }, // guitar
		{ 0x13, 0x01, 0x99, 0x00, 0xf2, 0xc4, 0x21, 0x23 }, // piano
		{ 0x11, 0x61, 0x0e, 0x07, 0x8d, 0x64, 0x70, 0x27 }, // flute
		{ 0x32, 0x21, 0x1e, 0x06, 0xe1, 0x76, 0x01, 0x28 }, // clarinet
		{ 0x31, 0x22, 0x16, 0x05, 0xe0, 0x71, 0x00, 0x18 }, // oboe
		{ 0x21, 0x61, 0x1d, 0x07, 0x82, 0x81, 0x11, 0x07 }, // trumpet
		{ 0x33, 0x21, 0x2d, 0x13, 0xb0, 0x70, 0x00, 0x07 }, // organ
		{ 0x61, 0x61, 0x1b, 0x06, 0x64, 0x65, 0x11, 0x17 }, // horn
		{ 0x41, 0x61, 0x0b, 0x18, 0x85, 0xf0, 0x81, 0x07 }, // synthesizer
		{ 0x33, 0x01, 0x83, 0x11, 0xea, 0xef, 0x10, 0x04 }, // harpsichord
		{ 0x17, 0xc1, 0x24, 0x07, 0xf8, 0xf8, 0x22, 0x12 }, // vibraphone
		{ 0x61, 0x50, 0x0c, 0x05, 0xd2, 0xf5, 0x40, 0x42 }, // synthesizer bass
		{ 0x01, 0x01, 0x55, 0x03, 0xe9, 0x90, 0x03, 0x02 }, // acoustic bass
		{ 0x41, 0x41, 0x89, 0x03, 0xf1, 0xe4, 0xc0, 0x13 }, // electric guitar
		{ 0x01, 0x01, 0x18, 0x0f, 0xdf, 0xf8, 0x6a, 0x6d }, // bass drum
		{ 0x01, 0x01, 0x00, 0x00, 0xc8, 0xd8, 0xa7, 0x68 }, // hi-hat, snare drum
		{ 0x05, 0x01, 0x00, 0x00, 0xf8, 0xaa, 0x59, 0x55 }, // tom, top cymbal
	};

	/** The frequency multipliers, doubled. */
	private static final int[] MULTIPLIERS_X2 = { 1, 2, 4, 6, 8, 10, 12, 14, 16, 18, 20, 20, 24, 24, 30, 30 };
	/** Key scale level in dB at block 7 by the upper 4 bits of the F-number (6 dB per octave). */
	private static final double[] KEY_SCALE_LEVELS = { 0, 18, 24, 27.75, 30, 32.25, 33.75, 35.25, 36, 37.5, 38.25, 39, 39.75, 40.5, 41.25, 42 };
	/**
	 * Indexed by the top two bits of byte 2 (modulator) or byte 3 (carrier).
	 */
	private static final double[] KEY_SCALE_FACTORS = { 0, 0.25, 0.5, 1 };

	private static final int SINE_BITS = 10, SINE_LENGTH = 1 << SINE_BITS;
	private static final double[] SINE = new double[SINE_LENGTH];
	/** Attenuation to amplitude in steps of 1/8 dB up to 128 dB. */
	private static final double[] AMPLITUDES = new double[128 * 8];
	/**
	 * Envelopes start here, and a decay that reaches this value turns the slot off.
	 */
	private static final double MAX_ATTENUATION = 96;
	/**
	 * dB per envelope step, so a full fall from 0 to 96 dB takes 512 steps.
	 */
	private static final double EG_STEP = 0.1875;
	/**
	 * The peak value an operator adds to its out channel. Rhythm outputs add twice this.
	 */
	private static final float AMPLITUDE = 512;

	/**
	 * Envelope steps per sample by rate: one step every 4096 samples at rate 4, doubling every 4
	 * rates; none below rate 4.
	 */
	private static final double[] STEPS = new double[64];

	static {
		// Example: rate 4 gives 1/4096 step per sample, rate 60 gives 4 and rate 63 gives 7.
		for (int rate = 4; rate < STEPS.length; rate++) STEPS[rate] = (4 + (rate & 3)) / 4.0 * Math.pow(2, (rate >> 2) - 13);
		for (int i = 0; i < SINE_LENGTH; i++) SINE[i] = Math.sin(2 * Math.PI * i / SINE_LENGTH);
		// Index i stands for i/8 dB: i = 48 (6 dB) gives about 0.501.
		for (int i = 0; i < AMPLITUDES.length; i++) AMPLITUDES[i] = Math.pow(10, -i / 8.0 / 20);
	}

	private static final int EG_OFF = 0, EG_ATTACK = 1, EG_DECAY = 2, EG_SUSTAIN = 3, EG_RELEASE = 4;

	/** One operator. */
	private static final class Slot {
		double phase;
		double envelope = MAX_ATTENUATION;
		int egPhase = EG_OFF;
		boolean keyOn;
		double output, prevOutput;
	}

	private final double SAMPLE_RATE;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	private final int[] regs = new int[0x40];
	private int latchedRegister;
	private final Slot[] slots = new Slot[18];
	private double amPhase, pmPhase;
	/** The current tremolo (dB) and vibrato (frequency factor). */
	private double tremolo, vibrato = 1;
	private int noise = 1;

	public YM2413(final int cyclesPerSecond) {
		// Example: a 3,579,545 Hz clock gives about 49,716 samples per second.
		SAMPLE_RATE = cyclesPerSecond / 72.0;
		for (int i = 0; i < slots.length; i++) slots[i] = new Slot();
	}

	/**
	 * Port 0 selects a register, port 1 writes it.
	 */
	public void processInput(final int port, final int value, final int cycles) {
		// Only bit 0 of the port matters. Selecting a register fires no event and keeps 6 bits.
		if ((port & 1) == 0) {
			latchedRegister = value & 0x3f;
			return;
		}
		// Listeners get the update before the register changes, so sound up to this cycle uses the
		// old settings.
		fireOutputAvailable(UPDATE, cycles);
		// Sent before the write so that listeners can read the old value.
		fireOutputAvailable(REGISTER_WRITE, latchedRegister | value << 6);
		// Example: value 0x15 to register 0x20 gives the event value 0x560.
		writeReg(latchedRegister, value);
	}

	public void writeReg(final int reg, final int value) {
		regs[reg & 0x3f] = value & 0xff;
		// Only the rhythm and key registers act at once. Other registers take effect at the next
		// generated sample.
		if (reg == 0x0e || (reg >= 0x20 && reg <= 0x28)) updateKeys();
	}

	/**
	 * Tremolo and vibrato need no reset, as generateChannels recomputes them before use.
	 */
	public void reset() {
		Arrays.fill(regs, 0);
		latchedRegister = 0;
		for (final Slot slot : slots) {
			slot.phase = 0;
			slot.envelope = MAX_ATTENUATION;
			slot.egPhase = EG_OFF;
			slot.keyOn = false;
			slot.output = slot.prevOutput = 0;
		}
		amPhase = pmPhase = 0;
		// Seeded with 1, because a noise register of 0 would stay 0.
		noise = 1;
	}

	private boolean isRhythmMode() {
		return (regs[0x0e] & 0x20) != 0;
	}

	/**
	 * Keys slots on or off where the key bits of registers 0x20-0x28 (or, in rhythm mode, 0x0E)
	 * changed. Both operators of a channel follow its key.
	 */
	private void updateKeys() {
		final boolean rhythm = isRhythmMode();
		final int r = regs[0x0e];
		// Slot 2n is the modulator and 2n+1 the carrier of channel n. In rhythm mode, slots 12-17
		// also follow the bits of register 0x0E.
		for (int s = 0; s < slots.length; s++) {
			final int channel = s >> 1;
			boolean key = (regs[0x20 + channel] & 0x10) != 0;
			if (rhythm && channel >= 6) {
				switch (s) {
					case 12: case 13: key |= (r & 0x10) != 0; break; // bass drum
					case 14: key |= (r & 0x01) != 0; break; // hi-hat
					case 15: key |= (r & 0x08) != 0; break; // snare drum
					case 16: key |= (r & 0x04) != 0; break; // tom
					case 17: key |= (r & 0x02) != 0; break; // top cymbal
				}
			}
			final Slot slot = slots[s];
			// Only a rising key restarts the attack and the phase, so a key held on does not
			// restart the note. Release starts only from a sounding slot.
			if (key && !slot.keyOn) {
				slot.egPhase = EG_ATTACK;
				slot.phase = 0;
			}
			else if (!key && slot.keyOn && slot.egPhase != EG_OFF) slot.egPhase = EG_RELEASE;
			slot.keyOn = key;
		}
	}

	/**
	 * The instrument bytes of a channel.
	 */
	private int[] getInstrument(final int channel) {
		if (isRhythmMode() && channel >= 6) return INSTRUMENTS[16 + channel - 6];
		final int instrument = regs[0x30 + channel] >> 4;
		// Registers 0-7 hold the user instrument in the same byte layout, so regs serves as the
		// instrument.
		if (instrument == 0) return regs;
		return INSTRUMENTS[instrument];
	}

	/**
	 * Makes count samples of each channel and adds them to out[channel] (see NUMBER_OF_CHANNELS).
	 */
	public void generateChannels(final float[][] out, final int count) {
		for (int i = 0; i < count; i++) {
			// Tremolo runs at 3.7 Hz and vibrato at 6.4 Hz. Both phases stay in [0, 1).
			amPhase += 3.7 / SAMPLE_RATE;
			pmPhase += 6.4 / SAMPLE_RATE;
			amPhase -= (int) amPhase;
			pmPhase -= (int) pmPhase;
			// tremolo of up to 4.875 dB and vibrato of up to 14 cents
			tremolo = 4.875 * (1 - Math.cos(2 * Math.PI * amPhase)) / 2;
			vibrato = Math.pow(2, 14 / 1200.0 * Math.sin(2 * Math.PI * pmPhase));
			// 23-bit noise for the rhythm instruments
			if ((noise & 1) != 0) noise ^= 0x800302;
			noise >>= 1;

			final boolean rhythm = isRhythmMode();
			for (int channel = 0; channel < 9; channel++) {
				final int[] instrument = getInstrument(channel);
				final Slot mod = slots[channel << 1], car = slots[(channel << 1) | 1];
				// The slots of channels 7 and 8 still advance in rhythm mode, because
				// generateRhythm reads their phases and envelopes.
				advanceSlot(mod, channel, instrument, 0);
				advanceSlot(car, channel, instrument, 1);
				if (rhythm && channel >= 7) continue;

				// the modulator feeds back the mean of its last two outputs
				final int fb = instrument[3] & 7;
				// Example: fb 1 scales the mean by 1/32 and fb 7 by 2. Phase is in cycles, so at
				// fb 7 a full output shifts it by 2 cycles.
				final double feedback = fb == 0 ? 0 : (mod.output + mod.prevOutput) / 2 * (1 << (fb - 1)) / 32;
				// prevOutput takes the old output before the new one is made, so the next mean
				// spans the last two outputs.
				mod.prevOutput = mod.output;
				mod.output = operate(mod, instrument, 0, mod.phase + feedback, channel);
				// A full modulator output shifts the carrier phase by 4 cycles.
				final double sample = operate(car, instrument, 1, car.phase + 4 * mod.output, channel);
				// In rhythm mode, channel 6 is the bass drum.
				if (rhythm && channel == 6) out[9][i] += 2 * AMPLITUDE * sample;
				else out[channel][i] += AMPLITUDE * sample;
			}
			if (rhythm) generateRhythm(out, i);
		}
	}

	/**
	 * Snare drum, tom, top cymbal and hi-hat: their waves are made from phase bits of channels 7
	 * and 8 and the noise.
	 */
	private void generateRhythm(final float[][] out, final int i) {
		final Slot hh = slots[14], sd = slots[15], tom = slots[16], tcy = slots[17];
		// p7 and p8 are 10-bit phases of channels 7 and 8, taken from the hi-hat and top cymbal
		// slots.
		final int p7 = (int) (hh.phase * SINE_LENGTH), p8 = (int) (tcy.phase * SINE_LENGTH);
		final boolean n = (noise & 1) != 0;
		final boolean res1 = (((p7 >> 2) ^ (p7 >> 7)) & 1) != 0 || ((p7 >> 3) & 1) != 0;
		final boolean res2 = (((p8 >> 3) ^ (p8 >> 5)) & 1) != 0;

		int phase = res1 || res2 ? 0x200 | (0xd0 >> 2) : 0xd0;
		if ((phase & 0x200) != 0) { if (n) phase = 0x200 | 0xd0; }
		else if (n) phase = 0xd0 >> 2;
		out[13][i] += 2 * AMPLITUDE * level(hh, 7, INSTRUMENTS[17], 0, phase, regs[0x37] >> 4);

		// Snare: phase 0x100 reads +1 and 0x200 reads 0. The noise flips bit 8, giving 0 or -1
		// instead.
		phase = (p7 & 0x100) != 0 ? 0x200 : 0x100;
		if (n) phase ^= 0x100;
		out[10][i] += 2 * AMPLITUDE * level(sd, 7, INSTRUMENTS[17], 1, phase, regs[0x37] & 0x0f);

		out[11][i] += 2 * AMPLITUDE * level(tom, 8, INSTRUMENTS[18], 0, (int) (tom.phase * SINE_LENGTH), regs[0x38] >> 4);

		// The top cymbal is a square wave: 0x300 reads -1 and 0x100 reads +1.
		phase = res1 || res2 ? 0x300 : 0x100;
		out[12][i] += 2 * AMPLITUDE * level(tcy, 8, INSTRUMENTS[18], 1, phase, regs[0x38] & 0x0f);
	}

	private double level(final Slot slot, final int channel, final int[] instrument, final int m, final int phase, final int volume) {
		if (slot.egPhase == EG_OFF) return 0;
		// Volume is 3 dB per step, up to 45 dB. Here there is no tremolo and no rectifying.
		final double attenuation = slot.envelope + volume * 3 + getKeyScaleLevel(channel, instrument, m);
		return SINE[phase & (SINE_LENGTH - 1)] * amplitude(attenuation);
	}

	/**
	 * The output of an operator (from -1 to 1) at the given phase.
	 */
	private double operate(final Slot slot, final int[] instrument, final int m, final double phase, final int channel) {
		if (slot.egPhase == EG_OFF) return 0;
		double attenuation = slot.envelope + getKeyScaleLevel(channel, instrument, m);
		// Modulator total level is 0.75 dB per step, up to 47.25 dB. Carrier volume is 3 dB per
		// step, up to 45 dB.
		if (m == 0) attenuation += (instrument[2] & 0x3f) * 0.75;
		else if (isRhythmMode() && channel == 6) attenuation += (regs[0x36] & 0x0f) * 3;
		else attenuation += (regs[0x30 + channel] & 0x0f) * 3;
		// Bit 7 of byte 0 or 1 turns tremolo on.
		if ((instrument[m] & 0x80) != 0) attenuation += tremolo;
		final double wave = SINE[(int) Math.floor(phase * SINE_LENGTH) & (SINE_LENGTH - 1)];
		// the rectified wave drops the negative half
		if (wave < 0 && (instrument[3] & (m == 0 ? 0x08 : 0x10)) != 0) return 0;
		return wave * amplitude(attenuation);
	}

	private static double amplitude(final double attenuation) {
		// Truncates to 1/8 dB. At 128 dB or more the output is silent.
		final int index = (int) (attenuation * 8);
		return index >= AMPLITUDES.length ? 0 : AMPLITUDES[index];
	}

	private int getFNumber(final int channel) {
		// The 9-bit F-number: 8 bits come from register 0x10+n and bit 8 from bit 0 of 0x20+n.
		return regs[0x10 + channel] | (regs[0x20 + channel] & 1) << 8;
	}

	private int getBlock(final int channel) {
		// Block is bits 1-3. Bit 4 is the key and bit 5 the sustain.
		return (regs[0x20 + channel] >> 1) & 7;
	}

	private double getKeyScaleLevel(final int channel, final int[] instrument, final int m) {
		// Example: F-number 0x100 at block 4 gives 36 - 18 = 18 dB before the factor. A level of 0
		// or below gives none.
		final double level = KEY_SCALE_LEVELS[getFNumber(channel) >> 5] - 6 * (7 - getBlock(channel));
		return level <= 0 ? 0 : level * KEY_SCALE_FACTORS[instrument[2 + m] >> 6];
	}

	/**
	 * Moves the phase and the envelope of a slot on by one sample.
	 */
	private void advanceSlot(final Slot slot, final int channel, final int[] instrument, final int m) {
		final int fnum = getFNumber(channel), block = getBlock(channel);
		final int flags = instrument[m];
		// Example: F-number 256, block 4 and multiplier 1 (2 doubled) give 1/128 cycle per sample,
		// about 388 Hz at 49,716 samples per second.
		double increment = (double) (fnum << block) * MULTIPLIERS_X2[flags & 0x0f] / (1 << 20);
		if ((flags & 0x40) != 0) increment *= vibrato;
		slot.phase += increment;
		slot.phase -= (int) slot.phase;

		// key scale rate: the upper bits of block and F-number speed up the envelope
		final int ksr = (block << 1 | fnum >> 8) >> ((flags & 0x10) != 0 ? 0 : 2);
		switch (slot.egPhase) {
			case EG_ATTACK: {
				final int rate = getRate(instrument[4 + m] >> 4, ksr);
				// Rates of 60 and up finish the attack at once. Lower rates approach 0 by steps/8
				// × (envelope + EG_STEP) each sample.
				if (rate >= 60) slot.envelope = 0;
				else if (rate > 0) slot.envelope -= (slot.envelope + EG_STEP) * getSteps(rate) / 8;
				if (slot.envelope <= 0) {
					slot.envelope = 0;
					slot.egPhase = EG_DECAY;
				}
				break;
			}
			case EG_DECAY: {
				// The sustain level is bits 4-7 of byte 6 or 7, 3 dB per step.
				final double sustainLevel = (instrument[6 + m] >> 4) * 3;
				slot.envelope += getSteps(getRate(instrument[4 + m] & 0x0f, ksr)) * EG_STEP;
				if (slot.envelope >= sustainLevel) {
					slot.envelope = sustainLevel;
					slot.egPhase = EG_SUSTAIN;
				}
				break;
			}
			case EG_SUSTAIN:
				// a percussive instrument goes on fading while keyed, a sustained one holds
				if ((flags & 0x20) == 0) decay(slot, getRate(instrument[6 + m] & 0x0f, ksr));
				break;
			case EG_RELEASE: {
				// The channel sustain bit forces rate 5. Otherwise a sustained instrument uses its
				// own release rate and a percussive one uses 7.
				final int releaseRate = (regs[0x20 + channel] & 0x20) != 0 ? 5 : (flags & 0x20) != 0 ? instrument[6 + m] & 0x0f : 7;
				decay(slot, getRate(releaseRate, ksr));
				break;
			}
			default:
				break;
		}
	}

	private static void decay(final Slot slot, final int rate) {
		slot.envelope += getSteps(rate) * EG_STEP;
		if (slot.envelope >= MAX_ATTENUATION) {
			slot.envelope = MAX_ATTENUATION;
			slot.egPhase = EG_OFF;
		}
	}

	private static int getRate(final int rate, final int ksr) {
		// Rate 0 never moves the envelope. Other rates give rate × 4 plus ksr, capped at 63; for
		// example, 15 with ksr 3 gives 63.
		return rate == 0 ? 0 : Math.min(63, (rate << 2) + ksr);
	}

	private static double getSteps(final int rate) {
		return STEPS[rate];
	}

	protected void fireOutputAvailable(final int signature, final int value) {
		for (final OutputListener l : listeners) l.outputAvailable(signature, value, 0);
	}

	public void addOutputListener(final OutputListener l) {
		if (!listenerList.contains(l)) {
			// The newest listener is called first. A listener already present is not added twice.
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(final OutputListener l) {
		if (listenerList.remove(l)) listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public abstract static class UnmodifiableState implements State {
		@Override
		public abstract State clone();
		@Override
		public void setState(final State state)
		throws UnmodifiableClassException {
			// This state reads the live chip and cannot be written through.
			throw new UnmodifiableClassException();
		}
	}

	private static class StateClone
	implements State {

		private final int[] regs = new int[0x40];
		private int latchedRegister;

		public StateClone(final State state) {
			setState(state);
		}

		@Override
		public void setState(final State state) {
			for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
			latchedRegister = state.getLatchedRegister();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getReg(final int nr) {
			return regs[nr];
		}

		@Override
		public int getLatchedRegister() {
			return latchedRegister;
		}
	}

	public interface State {

		public abstract State clone();

		public abstract void setState(State state)
		throws UnmodifiableClassException;

		public abstract int getReg(int nr);
		public abstract int getLatchedRegister();
	}

	public State getState() {
		// The view reads current chip fields on each call; clone() copies them for a stable copy.
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getReg(final int nr) {
				return regs[nr];
			}

			@Override
			public int getLatchedRegister() {
				return latchedRegister;
			}
		};
	}

	/**
	 * Restores the registers; channels keyed in the state start their notes anew.
	 */
	public void setState(final State state) {
		// Phases and envelopes are not restored. updateKeys compares the loaded keys with each
		// slot's current key state.
		for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
		latchedRegister = state.getLatchedRegister();
		updateKeys();
	}

}
