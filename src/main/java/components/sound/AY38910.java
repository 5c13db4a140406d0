/*
 * Emulates a sound chip with three square-wave tone channels, a noise channel and a shared
 * envelope. Writes arrive through processInput, with port 0 latching a register number and port 1
 * storing data; listeners get UPDATE before and REGISTER_WRITE after each data write.
 * advanceChannels integrates each channel's high time over the elapsed cycles and scales it by a
 * volume table. Register 15 also sends edges to two plugged-in input devices, and register 14
 * reads from one of them. State views expose registers, the shift register and the latch.
 */
package components.sound;

import components.OutputListener;
import components.input.MSXInputDevice;

import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;

public class AY38910 {

	public static final int SIGNATURE       = 0x440000;
	public static final int REGISTER_WRITE  = 0x440000;
	public static final int UPDATE         = 0x44007f;

	private final int CYCLES_PER_SECOND;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	/**
	 * The array is rebuilt on every add or remove, so firing events iterates a snapshot instead of
	 * the list.
	 */
	private OutputListener[] listeners = new OutputListener[0];

	// sound registers
	private final int[] regs = new int[8 * 2];

	// 17-bit linear feedback shift register of the noise generator
	private int regLinearFeedbackShift = 0x01fffe;

	// state for synthesizing
	private final int[] counter = new int[3 + 1];
	/**
	 * counter holds the remaining cycles of the current level per channel, with index 3 for noise;
	 * samples holds each tone channel's last integrated and scaled value.
	 */
	private final int[] samples = new int[3];
	private final int[] direction = new int[3];
	/**
	 * Channel 3 is advanced after the tones, so the tone channels mix in the noise total stored by
	 * the previous advanceChannels call.
	 */
	private int noiseChannelSamples;
	private int randomNumber;

	private int frequencyCounterEnvelope;
	private int envelopeCounter;
	private int envelopeVolume;
	private int envelopeAttack;
	private boolean envelopeHolding;

	// external control
	private int latchedRegister;

	private final MSXInputDevice[] inputDevices = { MSXInputDevice.NULL_DEVICE, MSXInputDevice.NULL_DEVICE };

	/**
	 * Indexed by 15 minus the amplitude, so amplitude 15 maps to 2827 and amplitude 0 to silence.
	 * Each step is roughly a factor of 0.71.
	 */
	private final int[] VOLUMES = { 2827, 2001, 1417, 1003, 710, 502, 356, 252, 178, 126, 89, 63, 45, 32, 22, 0 };

	public AY38910(final int cyclesPerSecond) {
		this.CYCLES_PER_SECOND = cyclesPerSecond;
	}

	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	public int calcNextLFSRNumber() {
		// New bit 16 is bit 0 XOR bit 2, and the rest shifts right by one. For example, 0x1fffe
		// has bit 0 clear and bit 2 set, so it becomes 0x1ffff and returns 1.
		regLinearFeedbackShift = ((regLinearFeedbackShift >> 2 ^ regLinearFeedbackShift & 0x01) & 0x01) << 16 | regLinearFeedbackShift >> 1;
		return regLinearFeedbackShift & 0x01;
	}

	public int getVolume(final int channel) {
		return regs[8 + channel];
	}

	private int getCyclesPerSample(final int channel) {
		// Tone periods use the low 4 bits of the odd register above the even register's byte, and
		// noise uses the low 5 bits of register 6, all times 16. For example, regs 0x34 and 0x12
		// give 0x234, which is 9024 cycles. The minimum of 1 keeps the loops in advanceChannel
		// finite for a zero period.
		return Math.max(1, 16 * (channel == 3 ? regs[6] & 0x1f : (regs[(channel << 1) | 1] & 0x0f) << 8 | regs[channel << 1]));
	}

	private int getCyclesPerEnvelopeUpdate() {
		return Math.max(1, 32 * (regs[12] << 8 | regs[11]));
	}

	public int getEnvelopeShape() {
		return regs[13] & 0x0f;
	}

	public boolean isEnvelopeAttack() {
		if ((regs[13] & (1 << 2)) != 0) return true; else return false;
	}

	public boolean isEnvelopeHold() {
		// True when bit 3 is clear or bit 0 is set, so shapes 0 to 7 and 9, 11, 13 and 15 stop
		// after one sweep.
		if ((regs[13] & (1 << 3)) == 0 || (regs[13] & (1 << 0)) != 0) return true; else return false;
	}

	public boolean isEnvelopeAlternate() {
		// True for shapes 4 to 7 and 10, 11, 14 and 15.
		if ((regs[13] & (3 << 2)) == (1 << 2) || (regs[13] & (5 << 1)) == (5 << 1)) return true; else return false;
	}

	private void advanceEnvelope(final int cycles) {
		if (!envelopeHolding) {

			final int cyclesPerEnvelopeUpdate = getCyclesPerEnvelopeUpdate();

			frequencyCounterEnvelope -= cycles;
			while (frequencyCounterEnvelope <= 0) {

				// The counter runs 15 down to 0, with one step per envelope period. Running past 0
				// either freezes at 0 or wraps: -1 & 0x0f restarts at 15, and bit 5 of -1 being
				// set lets alternating shapes flip direction.
				if (--envelopeCounter < 0) {

					if (isEnvelopeHold()) {
						if (isEnvelopeAlternate()) envelopeAttack ^= 0x0f;
						envelopeHolding = true;
						envelopeCounter = 0;
					}
					else {
						if (isEnvelopeAlternate() && (envelopeCounter & 0x20) != 0) envelopeAttack ^= 0x0f;
						envelopeCounter &= 0x0f;
					}
				}

				frequencyCounterEnvelope += cyclesPerEnvelopeUpdate;
			}

			// XOR with 0 leaves a falling ramp from 15 to 0, while XOR with 15 turns it into a
			// rising one.
			envelopeVolume = envelopeCounter ^ envelopeAttack;
		}
	}

	public void processInput(final int port, final int b, final int cycles) {
		// Fired before any register changes, so listeners can render up to this time with the old
		// settings.
		fireOutputAvailable(UPDATE, cycles);

		switch (port) {
		case 0:
			latchedRegister = b & 0x0f;
			break;
		case 1:

			// Bits 4 and 5 of register 15 drive devices 0 and 1. The comparison runs before the
			// store so it sees the old value, and handleEdge gets true only when the bit goes from
			// clear to set.
			if (latchedRegister == 15) {

				// check whether the trigger has changed
				if (((b ^ regs[latchedRegister]) & (1 << 4)) != 0) inputDevices[0].handleEdge((b & (1 << 4)) > (regs[latchedRegister] & (1 << 4)), cycles);
				if (((b ^ regs[latchedRegister]) & (1 << 5)) != 0) inputDevices[1].handleEdge((b & (1 << 5)) > (regs[latchedRegister] & (1 << 5)), cycles);
			}

			regs[latchedRegister] = b;

			// writing the envelope shape restarts the envelope
			if (latchedRegister == 13) {
				envelopeAttack = isEnvelopeAttack() ? 15 : 0;
				envelopeCounter = 15; // envelope counter counts down from 0x0f to 0x00
				envelopeVolume = envelopeCounter ^ envelopeAttack;
				envelopeHolding = false;
				// Zero lets the next advanceEnvelope take its first step at once, so level 15
				// lasts less than one period.
				frequencyCounterEnvelope = 0;
			}
			// The register number goes in the low byte and the data above it, e.g. 0x38 written to
			// register 7 gives 0x3807.
			fireOutputAvailable(REGISTER_WRITE, latchedRegister + (b << 8));
			break;
		}
	}

	public int readByte(final int port) {
		// Bit 6 of register 15 picks the device. Register 15 itself reads 0xff, and registers 0 to
		// 13 return the stored value unmasked.
		if (latchedRegister == 14) return inputDevices[(regs[15] >> 6) & 1].readData(port);
		else return latchedRegister < 14 ? regs[latchedRegister] : 0xff;
	}

	public boolean isChannelEnabled(final int channel) {
		// Mixer bits in register 7 are active low, with bits 0 to 2 for tones and 3 to 5 for noise
		// on channel plus 3; reset's 0x3f disables all.
		if ((regs[7] & (1 << channel)) == 0) return true; else return false;
	}

	public int getSamples(final int channel) {
		return samples[channel];
	}

	public void advanceChannels(final int cycles) {

		if (cycles <= 0) return;

		advanceEnvelope(cycles);

		for (int i = 0; i < counter.length; i++) advanceChannel(i, cycles);

	}

	private void advanceChannel(final int channel, final int cycles) {
		// Each level counts for its cycles: leftover time at the old level, then full periods,
		// minus the overshoot past the interval. For example, high with 5 left, 20 cycles and
		// period 10 gives 5, then 0 and 10 minus the 5 overshoot, for a total of 10.
		final int previousCounter = counter[channel];

		counter[channel] -= cycles;

		final int cyclesPerSample = getCyclesPerSample(channel);

		int sum = (channel == 3 ? randomNumber : direction[channel]) * previousCounter;

		while (counter[channel] <= 0) {
			if (channel == 3) {
				randomNumber = calcNextLFSRNumber();
				sum += randomNumber * cyclesPerSample;
			}
			else {
				direction[channel] ^= 1;
				sum += direction[channel] * cyclesPerSample;
			}
			counter[channel] += cyclesPerSample;
		}

		// remove the part that lies beyond the advanced cycles
		int sample = sum - (channel == 3 ? randomNumber : direction[channel]) * counter[channel];

		if (channel == 3) {
			noiseChannelSamples = sample;
		}
		else {
			final int volume = getVolume(channel);
			final int amplitude = (volume & 0x10) != 0 ? envelopeVolume : volume & 0x0f;
			// Both enabled keep the smaller high time, standing in for an AND of tone and noise.
			// Noise alone uses the noise total, and with neither the output counts as high for all
			// cycles.
			if (isChannelEnabled(channel) && isChannelEnabled(channel + 3)) sample = Math.min(sample, noiseChannelSamples);
			else if (!isChannelEnabled(channel)) {
				if (isChannelEnabled(channel + 3)) sample = noiseChannelSamples;
				else sample = cycles;
			}
			// Bit 4 of the volume register selects the envelope level instead of its low 4 bits.
			samples[channel] = sample * VOLUMES[15 - amplitude];
		}
	}

	public void reset() {
		// Only registers are cleared; counters, envelope state, the shift register and the latch
		// keep their values.
		Arrays.fill(regs, 0);
		regs[7] = 0x3f;
	}

	public void frameFinished()
	{
		inputDevices[0].frameFinished();
		inputDevices[1].frameFinished();
	}

	public void updateInputDevices(final int cycles) {
		inputDevices[0].update(cycles);
		inputDevices[1].update(cycles);
	}

	public void plugInInputDevice(final int port, final MSXInputDevice device) {
		inputDevices[port & 1] = device;
	}

	public void setReg(final int reg, final int value) {
		// Unlike processInput, this stores the value with no listener events, envelope restart or
		// device edges.
		regs[reg] = value;
	}

	protected void fireOutputAvailable(final int signature, final int value) {
		for (final OutputListener l : listeners) l.outputAvailable(signature, value, 0);
	}

	public void addOutputListener(final OutputListener l) {
		// Duplicates are ignored, and addFirst makes the newest listener the first one notified.
		if (!listenerList.contains(l)) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(final OutputListener l) {
		if (listenerList.remove(l)) listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	/**
	 * getState returns this kind of view, which reads live chip fields and rejects setState. Use
	 * clone for a fixed copy.
	 */
	public abstract static class UnmodifiableState implements State {
		@Override
		public abstract State clone();
		@Override
		public void setState(final State state)
		throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}

	}

	/**
	 * A detached copy of the registers, shift register and latch, whose values do not follow the
	 * chip afterwards.
	 */
	private static class StateClone
	implements State {

		private final int[] regs = new int[8 * 2];
		private int regLinearFeedbackShift;
		private int latchedRegister;

		public StateClone(final State state) {
			setState(state);
		}

		@Override
		public void setState(final State state) {
			for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
			regLinearFeedbackShift = state.getRegLinearFeedbackShift();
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
		public int getRegLinearFeedbackShift() {
			return regLinearFeedbackShift;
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
		public abstract int getRegLinearFeedbackShift();
		public abstract int getLatchedRegister();

	}

	public State getState() {
		return new UnmodifiableState() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getReg(int nr) {
				return regs[nr];
			}

			@Override
			public int getRegLinearFeedbackShift() {
				return regLinearFeedbackShift;
			}

			@Override
			public int getLatchedRegister() {
				return latchedRegister;
			}

		};
	}

	public void setState(State state) {
		// Only registers, the shift register and the latch are restored, and no listener events
		// fire.
		for (int i = 0; i < regs.length; i++) regs[i] = state.getReg(i);
		regLinearFeedbackShift = state.getRegLinearFeedbackShift();
		latchedRegister = state.getLatchedRegister();
	}

}
