package components.sound;

import components.OutputListener;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;

/**
 * The SN76489 PSG: three square wave channels and a noise channel, each with a 4-bit attenuation,
 * plus the Game Gear's stereo register (port 6).
 *
 * psgOption selects the chip: 0 is the PSG built into the Sega VDPs (a 16-bit noise register
 * tapped at bits 0 and 3, a tone value of 0 acts as 1), 1 is a discrete SN76489 (a 15-bit noise
 * register tapped at bits 0 and 1, a tone value of 0 acts as 0x400).
 */
public class SN76489 {

	public static final int SIGNATURE       = 0x220000;
	public static final int REGISTER_WRITE  = 0x220000;
	public static final int UPDATE          = 0x22007f;

	private final int CYCLES_PER_SECOND;
	private final int FRAMES_PER_SECOND;
	private final int NOISE_TAPPED;
	private final int NOISE_FEEDBACK_BIT;
	private final int ZERO_TONE;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	// sound registers: tone or noise at even numbers, attenuation at odd numbers
	private final int[] regs = new int[4 * 2];
	private int latchedRegister;
	private int stereo = 0xff;
	private int regLinearFeedbackShift;

	// state for synthesizing
	private final int[] counter = new int[4];
	private final int[] output = new int[4];
	private final int[] samples = new int[4];
	private boolean noiseClock;

	// 2 dB per step of attenuation, 15 is silent
	private static final int[] VOLUMES = { 2048, 1627, 1292, 1026, 815, 647, 514, 408, 324, 257, 204, 162, 129, 102, 81, 0 };

	/**
	 * Any psgOption other than 1 selects the VDP's PSG.
	 */
	public SN76489(final int cyclesPerSecond, final int framesPerSecond, final int psgOption) {
		this.CYCLES_PER_SECOND = cyclesPerSecond;
		this.FRAMES_PER_SECOND = framesPerSecond;
		if (psgOption == 1) {
			NOISE_TAPPED = 0x0003;
			NOISE_FEEDBACK_BIT = 14;
			ZERO_TONE = 0x400;
		} else {
			NOISE_TAPPED = 0x0009;
			NOISE_FEEDBACK_BIT = 15;
			ZERO_TONE = 1;
		}
		reset();
	}

	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	public int getFramesPerSecond() {
		return FRAMES_PER_SECOND;
	}

	/**
	 * Writes to the PSG: port 6 is the Game Gear stereo register, any other port the PSG itself.
	 * A byte with bit 7 set latches a register (bits 6-4) and writes its low 4 bits; a byte
	 * without it writes the upper 6 bits of a tone, or the whole value of the others.
	 */
	public void processInput(final int port, final int b, final int cycles) {
		// Listeners get the update before the register changes, so sound up to this cycle uses the
		// old settings.
		fireOutputAvailable(UPDATE, cycles);

		// A stereo write fires no REGISTER_WRITE and leaves the latched register as it was.
		if (port == 6) {
			stereo = b;
			return;
		}

		final boolean latch = (b & 0x80) != 0;
		// A data byte (bit 7 clear) goes to the register latched last, so its latch byte must come
		// first.
		if (latch) latchedRegister = (b >> 4) & 7;
		// The event carries the written byte, whether it was a latch byte and the register, and is
		// sent before the write so that listeners can read the old value.
		fireOutputAvailable(REGISTER_WRITE, b << 8 | (latch ? 0x80 : 0) | latchedRegister);

		// Example: 0x9F latches register 1, the attenuation of channel 0, and sets it to 0x0F
		// (silent). Its event value is 0x9F81.
		final int reg = latchedRegister;
		// Tones are 10 bits: a latch byte sets bits 0-3 and a data byte sets bits 4-9. For
		// example, 0x8E then 0x0F gives tone 0x0FE.
		if (reg < 6 && (reg & 1) == 0) {
			if (latch) regs[reg] = (regs[reg] & 0x3f0) | (b & 0x0f);
			else regs[reg] = (regs[reg] & 0x00f) | (b & 0x3f) << 4;
		}
		else {
			// The noise control keeps 3 bits and the attenuations 4. For these a data byte
			// replaces the whole value.
			regs[reg] = b & (reg == 6 ? 0x07 : 0x0f);
			// writing the noise control restarts the noise
			if (reg == 6) regLinearFeedbackShift = 1 << NOISE_FEEDBACK_BIT;
		}
	}

	private int calcNextLFSRNumber() {
		// With bit 2 of the noise control set, the feedback is the parity of the tapped bits.
		// Without it, bit 0 goes round again, so the register only rotates.
		final int feedback = (regs[6] & 0x04) != 0
				? Integer.bitCount(regLinearFeedbackShift & NOISE_TAPPED) & 1
				: regLinearFeedbackShift & 1;
		// The feedback enters at NOISE_FEEDBACK_BIT, so the register is 16 or 15 bits wide. A
		// register of 0 would stay 0, which is why reset and noise writes seed one bit.
		regLinearFeedbackShift = (regLinearFeedbackShift >> 1) | (feedback << NOISE_FEEDBACK_BIT);
		return regLinearFeedbackShift & 1;
	}

	/**
	 * Cycles between two flips of a tone channel, or between two noise clock edges. The chip
	 * counts down at a sixteenth of the clock.
	 */
	private int getCyclesPerFlip(final int channel) {
		if (channel == 3) {
			final int rate = regs[6] & 3;
			// Rates 0-2 give 256, 512 or 1024 cycles per edge, and rate 3 follows channel 2's
			// tone. The register shifts on every second edge, so at rate 0 the noise changes every
			// 512 cycles.
			return rate == 3 ? getCyclesPerFlip(2) : 16 * (0x10 << rate);
		}
		final int tone = regs[channel << 1];
		// Example: tone 0xFE flips every 4064 cycles, a full square period of 8128 cycles.
		return 16 * (tone == 0 ? ZERO_TONE : tone);
	}

	/**
	 * Example: stereo 0xF0 sends all four channels to the left only.
	 */
	public boolean isChannelEnabled(final boolean right, final int channel) {
		// Bits 0-3 route the channels to the right, bits 4-7 to the left.
		return (stereo & (1 << (right ? channel : channel + 4))) != 0;
	}

	/**
	 * The level of the channel summed over the cycles of the last advanceChannels.
	 */
	public int getSamples(final int channel) {
		return samples[channel];
	}

	public void advanceChannels(final int cycles) {
		// With no cycles, samples keep the values of the last call.
		if (cycles <= 0) return;
		for (int i = 0; i < counter.length; i++) advanceChannel(i, cycles);
	}

	private void advanceChannel(final int channel, final int cycles) {
		final int previousCounter = counter[channel];
		counter[channel] -= cycles;

		final int cyclesPerFlip = getCyclesPerFlip(channel);

		// Box filter: each output level is weighted by the cycles it is held. The level held
		// before this call counts for its remaining cycles.
		int sum = output[channel] * previousCounter;

		// Example: counter 100, level 1, 40 cycles and no flip. The sum of 100, minus the 60
		// cycles still ahead, leaves 40 level-cycles. A result is at most cycles × 2048.
		while (counter[channel] <= 0) {
			if (channel == 3) {
				// The noise register shifts on every second edge of its clock.
				noiseClock = !noiseClock;
				if (noiseClock) output[3] = calcNextLFSRNumber();
			}
			else output[channel] ^= 1;
			sum += output[channel] * cyclesPerFlip;
			counter[channel] += cyclesPerFlip;
		}

		// remove the part that lies beyond the advanced cycles
		samples[channel] = (sum - output[channel] * counter[channel]) * VOLUMES[regs[(channel << 1) | 1]];
	}

	public void reset() {
		Arrays.fill(regs, 0);
		// all channels silent
		for (int i = 1; i < regs.length; i += 2) regs[i] = 0x0f;
		latchedRegister = 0;
		stereo = 0xff;
		regLinearFeedbackShift = 1 << NOISE_FEEDBACK_BIT;
		Arrays.fill(counter, 0);
		Arrays.fill(output, 0);
		Arrays.fill(samples, 0);
	}

	/**
	 * Sets a register by number: 0, 2 and 4 are the tones, 6 the noise control and the odd ones the
	 * attenuations.
	 */
	public void setReg(final int reg, final int value) {
		// Unlike processInput, this fires no event, leaves the latch alone and does not reseed the
		// noise.
		regs[reg] = value & (reg == 6 ? 0x07 : (reg & 1) != 0 ? 0x0f : 0x3ff);
	}

	protected void fireOutputAvailable(final int signature, final int value) {
		// Loops over the array taken at entry, so listeners added or removed during delivery do
		// not change this round.
		for (final OutputListener l : listeners) l.outputAvailable(signature, value, 0);
	}

	public void addOutputListener(final OutputListener l) {
		if (!listenerList.contains(l)) {
			// The newest listener is called first. One already present (by equals) is not added
			// again.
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

		private final int[] tone = new int[3];
		private final int[] volume = new int[4];
		private int noise;
		private int latchedRegister;
		private int stereo;
		private int regLinearFeedbackShift;

		/**
		 * Copies every value now, so later changes to the source do not show here.
		 */
		public StateClone(final State state) {
			setState(state);
		}

		@Override
		public void setState(final State state) {
			for (int i = 0; i < tone.length; i++) tone[i] = state.getRegTone(i);
			for (int i = 0; i < volume.length; i++) volume[i] = state.getRegVolume(i);
			noise = state.getRegNoise();
			latchedRegister = state.getLatchedRegister();
			stereo = state.getStereo();
			regLinearFeedbackShift = state.getRegLinearFeedbackShift();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegTone(final int channel) {
			return tone[channel];
		}

		@Override
		public int getRegVolume(final int channel) {
			return volume[channel];
		}

		@Override
		public int getRegNoise() {
			return noise;
		}

		@Override
		public int getLatchedRegister() {
			return latchedRegister;
		}

		@Override
		public int getStereo() {
			return stereo;
		}

		@Override
		public int getRegLinearFeedbackShift() {
			return regLinearFeedbackShift;
		}
	}

	public interface State {

		public abstract State clone();

		public abstract void setState(State state)
		throws UnmodifiableClassException;

		public abstract int getRegTone(int channel);
		public abstract int getRegVolume(int channel);
		public abstract int getRegNoise();
		public abstract int getLatchedRegister();
		public abstract int getStereo();
		public abstract int getRegLinearFeedbackShift();
	}

	public State getState() {
		// The view reads current chip fields on each call; clone() copies them for a stable copy.
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getRegTone(final int channel) {
				return regs[channel << 1];
			}

			@Override
			public int getRegVolume(final int channel) {
				return regs[(channel << 1) | 1];
			}

			@Override
			public int getRegNoise() {
				return regs[6];
			}

			@Override
			public int getLatchedRegister() {
				return latchedRegister;
			}

			@Override
			public int getStereo() {
				return stereo;
			}

			@Override
			public int getRegLinearFeedbackShift() {
				return regLinearFeedbackShift;
			}
		};
	}

	/**
	 * Loads the values as given, without masks or events. Counters, outputs and samples keep their
	 * values.
	 */
	public void setState(final State state) {
		for (int i = 0; i < 3; i++) regs[i << 1] = state.getRegTone(i);
		for (int i = 0; i < 4; i++) regs[(i << 1) | 1] = state.getRegVolume(i);
		regs[6] = state.getRegNoise();
		latchedRegister = state.getLatchedRegister();
		stereo = state.getStereo();
		regLinearFeedbackShift = state.getRegLinearFeedbackShift();
	}

}
