/*
 * Emulates a four-channel sound unit that is driven by register writes. processInput stores each
 * register byte, applies its side effects (channel triggers through initChannel, length and
 * envelope changes, power toggling through reset) and reports a value to every OutputListener
 * through fireOutputAvailable. Time passes in two ways: advanceChannels moves each channel's
 * period counter forward and box-filters its output into samples, while clock steps an eight-value
 * phase that drives the length counters, sweep and envelopes once risingClock has armed them.
 * Channel on/off status lives in the low four bits of regNR52, which many methods read and clear.
 * getState gives a live read-only view, StateClone copies a view into a serializable snapshot, and
 * setState copies one back.
 */
package components.sound;

import components.OutputListener;

import java.io.Serializable;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;

public class GBSoundController {

	/**
	 * clock moves DELAYED to ENABLING and then ENABLING to ENABLED, one step per call. Only a call
	 * made in ENABLED (or with no state set yet) advances phase.
	 */
	public enum EnableState {
		ENABLED, ENABLING, DELAYED;
	}
	
	/**
	 * Read access to every value that makes up the controller's status; methods that take a
	 * channel expect an index from 0 to 3, the size of every per-channel array.
	 */
	public interface State {

		/**
		 * Copies every value from the given state into this one. The read-only view returned by
		 * getState throws UnmodifiableClassException instead.
		 */
		void setState(State state) throws UnmodifiableClassException;

		/**
		 * Both implementations shown here return a new StateClone built from the receiver, so the
		 * copy no longer follows later changes.
		 */
		State clone();

		int getPhase();

		int getSweepCounter();

		int getSweepFrequency();

		int getSweepAddend();

		int getSweepRestartHold();

		boolean isSweepUnshifted();

		int getDelayEnvelope(int channel);

		boolean isEnvelopeCanClock(int channel);

		boolean isLengthCounterEnabled(int channel);

		int getVolume(int channel);

		/**
		 * Implementations compute the remaining length from the length register. Channels 0, 1 and
		 * 3 give 64 minus its low six bits, and channel 2 gives 256 minus NR31.
		 */
		int getLength(int channel);

		int getRegNR10();

		int getRegNR11();

		int getRegNR12();

		int getRegNR13();

		int getRegNR14();

		int getRegNR21();

		int getRegNR22();

		int getRegNR23();

		int getRegNR24();

		int getRegNR30();

		int getRegNR31();

		int getRegNR32();

		int getRegNR33();

		int getRegNR34();

		int getRegNR41();

		int getRegNR42();

		int getRegNR43();

		int getRegNR44();

		int getRegNR50();

		int getRegNR51();

		int getRegNR52();

		int[] getWavePatternRAM();

		int getNoiseCounter();

		int getNoiseCounterOffset();

		boolean isNoiseCounterJustReloaded();

		int getRegLinearFeedbackShift();

		EnableState getEnableState();

		boolean isWaveChannelJustEnabled();

		int getOutput(int channel);

		int getCounter(int channel);

		int getGeneratorPhase(int channel);

		/**
		 * getSample is the current level times the volume; getSamples is the level summed over the
		 * cycles of the last advance.
		 */
		int getSample(int channel);

		int getSamples(int channel);
	}

	/**
	 * Base class for the live view built in getState: any setState call throws, so the view cannot
	 * be written through, and subclasses must supply clone.
	 */
	public abstract static class UnmodifiableState implements State {

		@Override
		public abstract State clone();

		@Override
		public void setState(State state) throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}

	}

	/**
	 * Supplied from outside through setVinProvider; this class keeps the reference and hands it
	 * back from getVinProvider.
	 */
	public interface VinProvider {

		void preAdvance(int cycles);

		void advance(int cycles);

		int getSamples();

	}

	/**
	 * 8192 cycles. Cycle arguments are reported as PHASE_CYCLES minus the count, and the low bits
	 * of that difference pick the trigger alignment in initChannel and in the NR43 write; for
	 * example, cycles 8190 gives 2.
	 */
	private static final int PHASE_CYCLES = (1 << 13);

	/**
	 * Four eight-step square waves, chosen by the top two bits of NR11 or NR21 and stepped by
	 * generatorPhase 0 to 7. The rows hold one, two, four and six high steps.
	 */
	private final static int[][] DUTY_PATTERN =
			{{0,0,0,0,0,0,0,1},
			 {1,0,0,0,0,0,0,1},
			 {1,0,0,0,0,1,1,1},
			 {0,1,1,1,1,1,1,0}};

	private VinProvider vinProvider;
	
	/**
	 * Sequencer step from 0 to 7. Odd values are the steps that clock the length counters, which
	 * is why length-enable writes test (phase & 1).
	 */
	private int phase;
	/**
	 * 14-bit counter advanced once per channel 3 period. The LFSR steps when the bit chosen by
	 * NR43's high nibble goes from 0 to 1.
	 */
	private int noiseCounter;
	/**
	 * Extra cycles added to the next channel 3 reload and then cleared. initChannel can set it to
	 * 4, and an NR43 write after an exact reload clears it.
	 */
	private int noiseCounterOffset;
	/**
	 * True when the last channel 3 reload in advanceChannel happened with the counter at exactly
	 * 0. An NR43 write then recomputes counter[3] from the new divisor.
	 */
	private boolean noiseCounterJustReloaded;
	/**
	 * Noise shift register; its low bit is channel 3's output level, and a trigger clears it to 0.
	 */
	private int regLinearFeedbackShift = 1;

	/**
	 * Shadow frequency that the sweep adds to. It is reloaded from NR13/NR14 only while
	 * sweepRestartHold has run out.
	 */
	private int sweepFrequency;
	/**
	 * Frequency shifted right by the sweep shift. In decrease mode it is XORed with 0x7ff before
	 * use.
	 */
	private int sweepAddend;
	/**
	 * Counts up to 7 and then triggers a sweep step. It is reloaded with period ^ 7, so period 3
	 * starts at 4 and reaches 7 after 3 clocks.
	 */
	private int sweepCounter;
	/**
	 * Set to 8 on a channel 0 trigger and reduced by advanced cycles. While it is positive,
	 * calculateSweep keeps sweepFrequency and sweepAddend.
	 */
	private int sweepRestartHold;
	private boolean sweepUnshifted;
	/**
	 * Cycles left before advanceChannel runs calculateSweep(false). It is set to 4 + 4 * shift, so
	 * shift 2 gives 12.
	 */
	private int delaySweepCalc;

	/**
	 * Envelope countdown per channel, reloaded from the low three bits of the channel's envelope
	 * register.
	 */
	private final int[] delayEnvelope = new int[4]; //index 2 (wave channel) is unused
	/**
	 * Current volume per channel, kept from 0 to 15 by the envelope code.
	 */
	private final int[] volume = new int[4];

	/**
	 * Armed by risingClock for enabled channels whose envelope period is nonzero, and cleared by
	 * clockEnvelope when it runs, so each arm allows at most one envelope step.
	 */
	private final boolean[] envelopeCanClock = new boolean[4];

	/**
	 * Set by a channel 2 trigger and cleared the first time its counter wraps. While set,
	 * getWaveChannelIndex blocks wave RAM access on non-GBCSoundController instances.
	 */
	private boolean waveChannelJustEnabled;
	
	private final LinkedList<OutputListener> listenerList = new LinkedList<>();
	/**
	 * Array copy of listenerList, rebuilt on every add or remove, so fireOutputAvailable iterates
	 * a fixed list.
	 */
	private OutputListener[] listeners = new OutputListener[0];

	private boolean[] lengthCounterEnabled = new boolean[4];

	/**
	 * Current generator level per channel: 0 or 1 for square and noise, 0 to 15 for wave.
	 */
	private final int[] output = new int[4];
	/**
	 * Cycles left until the channel's next generator step. It is counted down by advanceChannel
	 * and reloaded from getCyclesPerUpdate.
	 */
	private final int[] counter = new int[4];
	/**
	 * Step within the waveform: 0 to 7 for square channels, 0 to 31 nibbles for the wave channel.
	 */
	private final int[] generatorPhase = new int[4];

	/**
	 * Instantaneous level times volume (or shifted, for wave). readPort packs these into 0x76 and
	 * 0x77.
	 */
	private final int[] sample = new int[4];
	/**
	 * Level integrated over the cycles of the last advanceChannel call, scaled by volume or the
	 * wave shift.
	 */
	private final int[] samples = new int[4];

	/**
	 * Stays null until delayEnable or setState. In clock, null takes the same branch as ENABLED.
	 */
	private EnableState enableState;

	/**
	 * Low three bits of the cycle count at the last power toggle. It is added to the cycle count
	 * of every later write except NR52.
	 */
	private int cycleOffset;

	//Sound Controller Registers
	private int regNR10, regNR11, regNR12, regNR13,
		regNR14, regNR21, regNR22, regNR23,
		regNR24, regNR30, regNR31, regNR32,
		regNR33, regNR34, regNR41, regNR42,
		regNR43, regNR44, regNR50, regNR51,
		regNR52;

	/**
	 * Sixteen bytes, each holding two 4-bit wave samples; getWavePatternSample reads the high
	 * nibble first.
	 */
	protected final int[] wavePatternRAM = {0xac, 0xdd, 0xda, 0x48, 
			  0x36, 0x02, 0xcf, 0x16, 
			  0x2c, 0x04, 0xe5, 0x2c, 
			  0xac, 0xdd, 0xda, 0x48};

	/**
	 * Last non-negative cycle count passed to processInput, reused when a caller passes a negative
	 * count.
	 */
	private int prevCycles;
	
	public static final int WAVE_RAM_CORRUPTION = 0x28;

	/**
	 * Advances the counter modulo 8. calculateSweep(true) then acts only if the counter reached 7.
	 */
	private void clockSweep() {
		sweepCounter = (sweepCounter + 1) & 7;
		calculateSweep(true);
	}

	/**
	 * With clocked false (called from advanceChannel when delaySweepCalc runs out), reloads the
	 * shadow frequency unless held, negates the addend in decrease mode, and disables channel 0 on
	 * overflow. With clocked true, a sweep step happens only when the counter is 7 and the period
	 * bits 0x70 are nonzero: it writes the new frequency back if the shift is nonzero, recomputes
	 * the addend, schedules the next calculation and reloads the counter.
	 */
	@SuppressWarnings("boxing")
	private void calculateSweep(boolean clocked) {
		if (!clocked) {
			if (sweepRestartHold <=0) {
				sweepFrequency = (this.regNR14 & 7) << 8 | this.regNR13;
			}
			if ((this.regNR10 & 0x08) != 0) {
				// XOR with 0x7ff together with the +1 from the negate bit below forms an 11-bit
				// subtraction. For frequency 1000 and addend 250: 1000 + 1797 + 1 = 2798, and the
				// eleven bits kept when writing back are 750.
				sweepAddend ^= 0x07ff;
			}
		}
		int newFrequency = sweepFrequency + sweepAddend +
					((this.regNR10 & 0x08) >> 3);

		// Only increase mode is tested, because in decrease mode the sum carries the extra 2048
		// from the XOR trick and exceeds 2047 as a matter of course.
		if (!clocked && (this.regNR10 & 0x08) == 0 && newFrequency > 2047) {
			fireOutputAvailable(0x26, this.regNR52 &= ~1);
		}
		if (clocked && (sweepCounter == 7) && ((this.regNR10 & 0x70) != 0)) {
			if ((this.regNR10 & 0x07 ) != 0) {
				this.regNR13 = newFrequency & 0xff;
				this.regNR14 = (this.regNR14 & 0xf8) | ((newFrequency >> 8) & 7);
			}
			if (sweepRestartHold <= 0) {
				// Addend is the frequency just written, shifted; for example, 1024 with shift 2
				// gives 256.
				sweepAddend = (((this.regNR14 & 7)<<8) | this.regNR13) >> (this.regNR10 & 7);
			}
			// Records whether this step had shift 0. advanceChannel keeps counting delaySweepCalc
			// in that case even though the shift is now 0.
			sweepUnshifted = (this.regNR10 & 7) == 0;
			delaySweepCalc = 4 + 4 * (this.regNR10 & 7);
			sweepCounter = ((this.regNR10 >> 4) & 7) ^ 7;
		}
	}

	private boolean isLengthCounterEnabled(final int channel) {
		return lengthCounterEnabled[channel];
	}

	/**
	 * Length counts upward in the register's low bits: six bits for channels 0, 1 and 3, the whole
	 * byte for channel 2. At the top it wraps to 0, keeps the duty bits, stops length counting and
	 * clears the channel's NR52 bit. For example, NR11 0x7e becomes 0x7f, and the next clock makes
	 * it 0x40 and disables the channel; getLength showed 2 before the first clock.
	 */
	@SuppressWarnings("boxing")
	private void clockLengthCounter(final int channel) {
		switch (channel) {
		case 0:
			if ((this.regNR11 & 0x3f) < 0x3f) {
				this.regNR11++;
			} else {
				this.regNR11 &= 0xc0;
				lengthCounterEnabled[0] = false;
				fireOutputAvailable(0x26, this.regNR52 &= ~1);
			}
			break;

		case 1:
			if ((this.regNR21 & 0x3f) < 0x3f) {
				this.regNR21++;
			} else {
				this.regNR21 &= 0xc0;
				lengthCounterEnabled[1] = false;
				fireOutputAvailable(0x26, this.regNR52 &= ~(1<<1));
			}
			break;
		case 2:
			if (this.regNR31 < 0xff) {
				this.regNR31++;
			} else {
				this.regNR31 = 0;
				lengthCounterEnabled[2] = false;
				fireOutputAvailable(0x26, this.regNR52 &= ~(1<<2));
			}

			break;
		case 3:
			if ((this.regNR41 & 0x3f) < 0x3f) {
				this.regNR41++;
			} else {
				this.regNR41 &= 0xc0;
				lengthCounterEnabled[3] = false;
				fireOutputAvailable(0x26, this.regNR52 &= ~(1<<3));
			}
			break;
		}
	}

	/**
	 * Called from clock on the odd phases. Only channels whose length enable is set are clocked.
	 */
	private void clockLengthCounters() {
		if (isLengthCounterEnabled(0)) {
			clockLengthCounter(0);
		}
		if (isLengthCounterEnabled(1)) {
			clockLengthCounter(1);
		}

		if (isLengthCounterEnabled(2)) {
			clockLengthCounter(2);
		}

		if (isLengthCounterEnabled(3)) {
			clockLengthCounter(3);
		}
	}

	/**
	 * Channel 2 has no envelope and returns at once. Without checkChannel, the delay is counted
	 * down and volume steps when it hits 0. With checkChannel, a step happens only for an enabled
	 * channel with nonzero period whose delay is already 0. Either way the channel must have been
	 * armed by risingClock, and the arm is used up.
	 */
	private void clockEnvelope(final int channel, final boolean checkChannel) {
		int e = 0;
		switch (channel) {
		case 0:
		e = this.regNR12;
			break;
		case 1:
		e = this.regNR22;
			break;
		case 2:
			return;
		case 3:
		e = this.regNR42;
			break;
		default:
			break;
		}
		// A zero period with no pending delay leaves the envelope frozen.
		if (((e) & 7) == 0 && delayEnvelope[channel] == 0) {
			return;
		}
		if (checkChannel && (!isChannelEnabled(channel) || ((e) & 7) == 0 ||
				delayEnvelope[channel] != 0)) {
			return;
		}
		if (!envelopeCanClock[channel]) {
			return;
		}
		envelopeCanClock[channel] = false;
		// Math.max keeps the delay from going negative. A delay already at 0 therefore reloads and
		// steps on this same call.
		delayEnvelope[channel] = Math.max(0, delayEnvelope[channel] - 1);
		if (delayEnvelope[channel] == 0) {
			delayEnvelope[channel] = e & 7;
			int oldVolume = volume[channel];
			if ((e & 0x08) != 0) {
				if (volume[channel] < 0x0f) {
					volume[channel]++;
				}
			} else if (volume[channel] > 0) {
				volume[channel]--;
			}
			// Rescales the held sample to the new volume. For example, sample 7 at old volume 7
			// becomes 7 / 7 * 8 = 8 when volume rises to 8.
			if (isChannelEnabled(channel) && oldVolume != 0) {
				sample[channel] = sample[channel] / oldVolume *
						volume[channel];
			}
 		}
	}
	
	/**
	 * Envelope clock for the three channels that have one, in order 0, 1, 3.
	 */
	private void clockEnvelope(final boolean checkChannel) {
		clockEnvelope(0, checkChannel);
		clockEnvelope(1, checkChannel);
		clockEnvelope(3, checkChannel);
	}

	/**
	 * Adjusts the volume of a running channel when its envelope register is rewritten. It must run
	 * before the register is replaced, because volReg holds the old value. For example, old 0x00,
	 * new 0x08 and volume 5: the increase bit adds 1 to get 6, the direction change gives 16 - 6 =
	 * 10, neither decrement applies, and the result is 10.
	 */
	private void applyZombieVolume(final int channel, final int value) {
		int volReg = 0;
		switch (channel) {
		case 0:
		volReg = this.regNR12;
			break;
		case 1:
		volReg = this.regNR22;
			break;
		case 2:
			return;
		case 3:
		volReg = this.regNR42;
			break;
		default:
			break;
		}
		if ((value & 0x08) != 0) {
			volume[channel]++;
		}
		if (((volReg ^ value) & 0x08) != 0) {
			volume[channel] = 0x10 - volume[channel];
		}
		if (((value) & 0x07) != 0 && ((volReg) & 0x07) == 0 &&
				volume[channel] > 0 && (value & 0x08) == 0) {
			volume[channel]--;
		}
		if (((volReg) & 0x07) != 0 && (value & 0x08) != 0) {
			volume[channel]--;
		}
		// Keeps the result in 4 bits, so 16 - 0 = 16 wraps to 0.
		volume[channel] &= 0x0f;
 	}

	/**
	 * Feedback bit is the inverse of bit 0 XOR bit 1. After a right shift it is written into bit
	 * 14, and also into bit 6 when NR43 bit 3 is set. Starting from 0 after a trigger, the
	 * feedback is 1, the register becomes 0x4000 (or 0x4040), and the returned level is 0.
	 */
	private int calcNextLFSRNumber() {
		final boolean bit = ((regLinearFeedbackShift ^
				(regLinearFeedbackShift >> 1) ^ 1) & 1) != 0;
		regLinearFeedbackShift >>= 1;
		if (bit) {
			regLinearFeedbackShift |= (this.regNR43 & 0x08) != 0 ? 0x4040 : 0x4000;
		} else {
			regLinearFeedbackShift &= ~((this.regNR43 & 0x08) != 0 ? 0x4040 : 0x4000);
		}

		return regLinearFeedbackShift & 1;
	}

	/**
	 * Channels 0, 1 and 3 count as having their DAC on when any of the upper five envelope bits
	 * (initial volume or increase direction) is set. Channel 2 uses NR30 bit 7, and other indexes
	 * give false.
	 */
	public boolean isDACEnabled(final int channel) {
		switch (channel) {
		case 0:
			if ((this.regNR12 & 0xf8) != 0) {
				return true;
			}
			break;
		case 1:
			if ((this.regNR22 & 0xf8) != 0) {
				return true;
			}
			break;
		case 2:
			if ((this.regNR30 & 0x80) != 0) {
				return true;
			}
			break;
		case 3:
			if ((this.regNR42 & 0xf8) != 0) {
				return true;
			}
			break;
		}

		return false;

	}

	/**
	 * Trigger handling. It sets or clears the channel's NR52 bit from its DAC and reloads the
	 * period counter. It also clears the output when the channel was off and disarms the envelope.
	 * The case code then adds per-channel alignment to the counter, derived from the low bits of
	 * PHASE_CYCLES minus cycles.
	 */
	@SuppressWarnings("boxing")
	private void initChannel(final int channel, final int cycles) {
		
		// Read before NR52 is changed below, so the rest of the method knows whether the channel
		// was already running before this trigger.
		final boolean channelEnabled = isChannelEnabled(channel);
		if (isDACEnabled(channel)) {
			fireOutputAvailable(0x26, this.regNR52 |= (1 << channel));
		} else {
			fireOutputAvailable(0x26, this.regNR52 &= ~(1 << channel));
		}
		int oldCounter = counter[channel];
		counter[channel] = getCyclesPerUpdate(channel);
		if (!channelEnabled) {
			output[channel] = 0;
			sample[channel] = 0;
		}

		envelopeCanClock[channel] = false;

		switch (channel) {
		case 0:
			sweepCounter = ((this.regNR10 >> 4) & 7) ^ 7;
			sweepFrequency = 0;
			// Precomputed from the current frequency; for example, frequency 0x400 with shift 1
			// gives 0x200. With shift 0 it is 0.
			sweepAddend = (this.regNR10&7) != 0 ? (((this.regNR14 & 7) << 8) |
					this.regNR13) >> (this.regNR10 & 7) : 0;
			sweepRestartHold = 8;
			if ((this.regNR10 & 7) != 0) {
				sweepUnshifted = false;
			}
			if ((this.regNR10 & 7) != 0) {
				// Same 4 + 4 * shift delay as a clocked sweep, plus one cycle when the channel was
				// already running.
				delaySweepCalc = 4 + 4 * (this.regNR10 & 7);
				if (channelEnabled) {
					delaySweepCalc++;
				}
			}
		// Channel 0 continues into this code, so both square channels load volume and envelope
		// delay from their own envelope register.
		case 1:
			volume[channel] = (channel == 0 ? this.regNR12 : this.regNR22) >> 4;
			delayEnvelope[channel] = (channel == 0 ? this.regNR12 : this.regNR22)
					& 7;
			// Subtraction binds before &, so this adds 8 plus the low two bits of PHASE_CYCLES -
			// cycles. For cycles 8189 that is 8 + 3 = 11, reduced by 4 below if the channel was
			// running.
			counter[channel] += (8 + (PHASE_CYCLES - cycles & 3));
			if (channelEnabled) {
				counter[channel] -= 4;
			}

			break;
		case 2:
			// Retriggering a running wave channel just as its counter reaches 1 (skipped for
			// GBCSoundController instances) overwrites the start of wave RAM. With generatorPhase
			// 9 the index is 5, so bytes 4 to 7 are copied to 0 to 3. With generatorPhase 3 the
			// index is 2, and only byte 0 takes byte 2.
			if (channelEnabled && !(this instanceof GBCSoundController) &&
					isDACEnabled(channel) && oldCounter == 1) {
				final int waveIndex = ((generatorPhase[channel] + 1) >> 1)&0xf;
				if (waveIndex < 4) {
					wavePatternRAM[0] = wavePatternRAM[waveIndex];
				} else {
					System.arraycopy(wavePatternRAM, waveIndex & ~3, wavePatternRAM,
						0, 4);
				}
			}

			waveChannelJustEnabled = true;
			// Restarts the wave at nibble 0 with a five-cycle extra delay, and marks it just
			// enabled so wave RAM access is blocked until the first step.
			generatorPhase[channel] = 0;

			counter[channel] += 5;

			break;
		case 3:
			volume[channel] = this.regNR42 >> 4;
			delayEnvelope[channel] = this.regNR42 & 7;

			regLinearFeedbackShift = 0;
			if ((this.regNR43 & 7) == 0) {
				// Divisor code 0: the alignment term ranges from -2 to +1; for example, cycles
				// 8191 gives 1 - 2 = -1.
				counter[channel] += ((PHASE_CYCLES - cycles) & 3) - 2;
			} else {
				// & binds before ^, so this subtracts twice ((x >> 1) & 3) ^ 3; x = 0 gives 6 and
				// x = 6 gives 0, where x = PHASE_CYCLES - cycles.
				counter[channel] -= (((PHASE_CYCLES - cycles) >> 1)&3 ^ 3) * 2;
				// For divisor code 1 with those bits below 2, four cycles are added now and four
				// more are queued for the next reload through noiseCounterOffset.
				if ((this.regNR43&7) == 1 && (((PHASE_CYCLES - cycles) >> 1)&3) <2) {
					noiseCounterOffset =4;
					counter[channel] += 4;
				}
			}
			counter[channel] += 10;
			break;
		}
	}

	/**
	 * Top two bits of the duty register pick the row. Only channels 0 and 1 have a pattern, and
	 * advanceChannel calls this only for them.
	 */
	@SuppressWarnings("boxing")
	private int[] getDutyPattern(final int channel) {
		switch (channel) {
		case 0:
			return DUTY_PATTERN[this.regNR11 >> 6];
		case 1:
			return DUTY_PATTERN[this.regNR21 >> 6];

		}
		return null;
	}

	/**
	 * Index 0 to 31 selects byte index >> 1. Even indexes take the high nibble (shift 4) and odd
	 * ones the low nibble; for example, index 5 reads the low nibble of byte 2.
	 */
	private int getWavePatternSample(final int index) {
		return wavePatternRAM[index >> 1] >> (((index ^ 1) & 1) << 2) & 0xf;
	}
	
	/**
	 * Three-bit level plus 1, giving 1 to 8. The right side uses bits 0 to 2 and the left side
	 * bits 4 to 6.
	 */
	public int getTerminalVolume(final boolean right) {
		return ((this.regNR50 >> (right ? 0 : 4)) & 7) + 1;
	}

	public boolean isVinEnabled(final boolean right) {
		if ((this.regNR50 & (1 << (right ? 3 : 7))) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Right side uses NR51 bit channel and the left side bit channel + 4; for example, channel 2
	 * on the left tests bit 6.
	 */
	public boolean isTerminalEnabled(final boolean right, final int channel) {
		if ((this.regNR51 & (1 << (right ? channel : channel + 4))) != 0) {
			return true;
		}
		return false;
	}

	public boolean isChannelEnabled(final int channel) {
		if ((this.regNR52 & (1 << channel)) != 0) {
			return true;

		}
		return false;
	}

	/**
	 * Square channels step every (2048 - f) * 4 cycles and the wave channel every (2048 - f) * 2,
	 * so f = 1792 gives 1024 and 512. Noise uses the divisor code times 8, with code 0 giving 4,
	 * so code 3 gives 24.
	 */
	private int getCyclesPerUpdate(final int channel) {
		switch (channel) {
		case 0:
			return (2048 - (((this.regNR14 & 7) << 8) | this.regNR13)) << 2;

		case 1:
			return (2048 - (((this.regNR24 & 7) << 8) | this.regNR23)) << 2;

		case 2:
			return (2048 - (((this.regNR34 & 7) << 8) | this.regNR33)) << 1;

		case 3:
			final int divisor = (this.regNR43 & 7) * 8;
			return divisor != 0 ? divisor : 4;
		}
		return 0;
	}

	/**
	 * With channel 2 off, the requested byte index is returned. With it on, the byte now being
	 * played (generatorPhase >> 1) is returned. On non-GBCSoundController instances it returns -1
	 * instead while the channel is just enabled or its counter equals 1 or a full period; callers
	 * then read 0xff or drop the write.
	 */
	protected int getWaveChannelIndex(final int ramIndex) {
		int waveChannelIndex = ramIndex;
		if (isChannelEnabled(2)) {
			if (!(this instanceof GBCSoundController) && (waveChannelJustEnabled ||
					counter[2] == 1 || counter[2] == getCyclesPerUpdate(2))) {
				return -1;
			} else {
				waveChannelIndex = generatorPhase[2] >> 1;
			}

		}
		return waveChannelIndex & 0xf;
	}

	protected boolean isSoundEnabled() {
		if ((this.regNR52 & 0x80) != 0) {
			return true;

		}
		return false;
	}

	/**
	 * Reports the cycle position on 0x27 before answering, so listeners can catch up to the time
	 * of the read. 0x76 and 0x77 pack two channel samples, the higher channel in the high nibble;
	 * for example, sample[0] 3 and sample[1] 10 give 0xA3.
	 */
	public int readPort(final int position, final int cycles) {
		
		fireOutputAvailable(0x27, PHASE_CYCLES - cycles);
		if (position == 0x26) {
			return this.regNR52;
		} else if (position == 0x76) {
			return sample[1] << 4 | sample[0];
		} else if (position == 0x77) {
			return sample[3] << 4 | sample[2];
		} else {
			return readWavePattern(position);
		}
	}

	public int readWavePattern(final int position) {
		final int waveChannelIndex = getWaveChannelIndex(position&0xf);
		if (waveChannelIndex >= 0) {
			return wavePatternRAM[waveChannelIndex];
		}
		return 0xff;
	}

	/**
	 * While powered off, writes below 0x26 are dropped except for the length registers 0x11, 0x16,
	 * 0x1b and 0x20. For 0x11 and 0x16 the duty bits are cleared first. A negative cycle count
	 * reuses the last one and skips the 0x27 report. Each case stores the byte, applies its side
	 * effects, and reports the value with that register's constant bits ORed in.
	 */
	@SuppressWarnings("boxing")
	public void processInput(final int position, int data, final int cycles) {

		if (!isSoundEnabled() && position < 0x26) {
			// ((position - 0x10) % 5) == 1 selects the first register of each five-register group;
			// 0x25 matches the formula too and is excluded by hand.
			if (((position - 0x10) % 5) != 1 || position == 0x25) {
				return;
			} else {
				if (position <= 0x16) {
					data &= 0x3f;
				}
			}
		}
		int currentCycles;
		if (cycles >= 0) {
			fireOutputAvailable(0x27, PHASE_CYCLES - cycles);
			prevCycles = cycles;
			currentCycles = cycles;
		} else {
			currentCycles = prevCycles;
		}
		
		if (position != 0x26) {
			currentCycles += cycleOffset;
		}
		switch (position) {

		case 0x10:
			// Uses the old negate bit: leaving decrease mode after a decrease calculation, whose
			// sum carries the extra 2048, disables channel 0.
			if ((data & 0x08) == 0 && sweepFrequency + sweepAddend +
					((this.regNR10 & 0x08) >> 3) > 2047) {
				fireOutputAvailable(0x26, this.regNR52 &= ~1);
			}

			this.regNR10 = data;
			fireOutputAvailable(position, 0x80 | this.regNR10);
			// Runs a clocked sweep step at once; it does anything only when sweepCounter is
			// already 7.
			calculateSweep(true);
			break;

		case 0x11:
			this.regNR11 = data;

			// Rewriting the length re-enables length counting when NR14 still has bit 6 set.
			if ((this.regNR14 & 0x40) != 0) {
				lengthCounterEnabled[0] = true;
			}
			fireOutputAvailable(position, (0x3f | this.regNR11));
			break;
		case 0x12:
			// Period going from nonzero to zero cancels the pending envelope delay. Turning the
			// DAC off clears the channel bit. Otherwise a running channel gets the zombie volume
			// adjustment before the register is replaced.
			if ((data & 7) == 0 && (this.regNR12 & 7) != 0) {
				delayEnvelope[0] = 0;
			}
			if ((data & 0xf8) == 0) {
				fireOutputAvailable(0x26, this.regNR52 &= ~1);
			} else if ((this.regNR52 & 1) != 0) {
				applyZombieVolume(0, data);
			}
			this.regNR12 = data;
			fireOutputAvailable(position, data);
			break;

		case 0x13:
			this.regNR13 = data;
			fireOutputAvailable(position, 0xff);
			break;

		case 0x14:
			// Enabling length on an odd phase gives an extra length clock when length was off and
			// either counts remain or the previous NR14 had its trigger bit. If this write also
			// triggers and the length now reads 0, the counter is clocked once more. For example,
			// low bits 0x3f and write 0xC0 on phase 3: the first clock wraps to 0 and disables the
			// channel, the second makes it 1, and the trigger below re-enables it.
			if ((data & 0x40) != 0 && (phase&1) != 0) {
				if ((this.regNR14 & 0x40) == 0 && (((this.regNR11 & 0x3f) > 0) ||
						((this.regNR14 & 0x80) != 0))) {
					clockLengthCounter(0);
				}
				if ((data & 0x80) != 0 && (this.regNR11 & 0x3f) == 0) {
					clockLengthCounter(0);
				}
			}
			lengthCounterEnabled[0] = (data & 0x40) != 0;
			this.regNR14 = data;
			// Triggering after NR14 is stored lets initChannel use the new frequency high bits.
			if ((this.regNR14 & 0x80) != 0) {
				initChannel(0, currentCycles);
			}
			fireOutputAvailable(position, 0xbf | this.regNR14);
			break;

		case 0x16:
			this.regNR21 = data;

			if ((this.regNR24 & 0x40) != 0) {
				lengthCounterEnabled[1] = true;
			}
			fireOutputAvailable(position, (0x3f | this.regNR21));
			break;
		case 0x17:
			if ((data & 7) == 0 && (this.regNR22 & 7) != 0) {
				delayEnvelope[1] = 0;
			}
			if ((data & 0xf8) == 0) {
				fireOutputAvailable(0x26, this.regNR52 &= ~(1 << 1));
			} else if ((this.regNR52 & 2) != 0) {
				applyZombieVolume(1, data);
			}
			this.regNR22 = data;
			fireOutputAvailable(position, data);
			break;

		case 0x18:
			this.regNR23 = data;
			fireOutputAvailable(position, 0xff);
			break;

		case 0x19:
			if ((data & 0x40) != 0 && (phase&1) != 0) {
				if ((this.regNR24 & 0x40) == 0 && (((this.regNR21 & 0x3f) > 0) ||
						((this.regNR24 & 0x80) != 0))) {
					clockLengthCounter(1);
				}
				if ((data & 0x80) != 0 && (this.regNR21 & 0x3f) == 0) {
					clockLengthCounter(1);
				}
			}
			lengthCounterEnabled[1] = (data & 0x40) != 0;
			this.regNR24 = data;
			if ((this.regNR24 & 0x80) != 0) {
				initChannel(1, currentCycles);
			}
			fireOutputAvailable(position, 0xbf | this.regNR24);
			break;

		case 0x1a:
			this.regNR30 = data;

			// Turning the wave DAC off stops the channel, while turning it on does not start it;
			// only a trigger sets the bit.
			if (!isDACEnabled(2)) {
				fireOutputAvailable(0x26, this.regNR52 &= ~(1 << 2));
			}
			fireOutputAvailable(position, (0x7f | this.regNR30));
			break;
		case 0x1b:
			this.regNR31 = data;
			if ((this.regNR34 & 0x40) != 0) {
				lengthCounterEnabled[2] = true;
			}
			fireOutputAvailable(position, 0xff);
			break;

		case 0x1c:
			this.regNR32 = data;
			fireOutputAvailable(position, (0x9f | this.regNR32));
			break;

		case 0x1d:
			this.regNR33 = data;
			fireOutputAvailable(position, 0xff);
			break;

		case 0x1e:
			if ((data & 0x40) != 0 && (phase&1) != 0) {
				if ((this.regNR34 & 0x40) == 0 && ((this.regNR31 > 0) ||
						((this.regNR34 & 0x80) != 0))) {
					clockLengthCounter(2);
				}
				if ((data & 0x80) != 0 && this.regNR31 == 0) {
					clockLengthCounter(2);
				}
			}
			lengthCounterEnabled[2] = (data & 0x40) != 0;
			this.regNR34 = data;
			if ((this.regNR34 & 0x80) != 0) {
				initChannel(2, currentCycles);
			}
			fireOutputAvailable(position, 0xbf | this.regNR34);
			break;

		case 0x20:
			this.regNR41 = data;
			if ((this.regNR44 & 0x40) != 0) {
				lengthCounterEnabled[3] = true;
			}
			fireOutputAvailable(position, 0xff);
			break;

		case 0x21:
			if ((data & 7) == 0 && (this.regNR42 & 7) != 0) {
				delayEnvelope[3] = 0;
			}
			if ((data & 0xf8) == 0) {
				fireOutputAvailable(0x26, this.regNR52 &= ~(1 << 3));
			} else if ((this.regNR52 & 8) != 0) {
				applyZombieVolume(3, data);
			}
			this.regNR42 = data;
			fireOutputAvailable(position, data);
			break;

		case 0x22:

			// If the new shift selects a bit of noiseCounter that is 1 where the old shift's bit
			// was 0, the LFSR steps at once. For example, noiseCounter 0b100 going from shift 0 to
			// shift 2 steps it.
			if (((noiseCounter) >> (this.regNR43 >> 4) & 1) < ((noiseCounter >>
					(data >> 4)) & 1)) {
				output[3] = calcNextLFSRNumber();
				sample[3] = output[3] * volume[3];
			}
			this.regNR43 = data;
			// After an exact reload, the counter is recomputed from the new divisor. Nonzero
			// divisor codes adjust it by bits 1 to 2 of PHASE_CYCLES - currentCycles: value 0 adds
			// 2, 2 subtracts 2, 3 subtracts 4, and 1 leaves it.
			if (noiseCounterJustReloaded) {
				counter[3] = getCyclesPerUpdate(3);
				if ((this.regNR43 & 7) > 0) {
					switch (PHASE_CYCLES - currentCycles >> 1 & 3) {
					case 0: counter[3] += 2; break;
					case 2: counter[3] -= 2; break;
					case 3: counter[3] -= 4; break;
					}
				}
				noiseCounterOffset = 0;
			}
			fireOutputAvailable(position, data);
			break;

		case 0x23:
			if ((data & 0x40) != 0 && (phase&1) != 0) {
				if ((this.regNR44 & 0x40) == 0 && (((this.regNR41 & 0x3f) > 0) ||
						((this.regNR44 & 0x80) != 0))) {
					clockLengthCounter(3);
				}
				if ((data & 0x80) != 0 && (this.regNR41 & 0x3f) == 0) {
					clockLengthCounter(3);
				}
			}
			lengthCounterEnabled[3] = (data & 0x40) != 0;
			this.regNR44 = data;
			if ((this.regNR44 & 0x80) != 0) {
				initChannel(3, currentCycles);
			}
			fireOutputAvailable(position, 0xbf | this.regNR44);
			break;

		case 0x24:
			this.regNR50 = data;
			fireOutputAvailable(position, data);
			break;

		case 0x25:
			this.regNR51 = data;
			fireOutputAvailable(position, data);
			break;
			
		case 0x26:
			// Flipping bit 7 resets all registers, which zeroes NR52, and records the new cycle
			// offset from the raw count. The stored value always has 0x70 set, takes bit 7 from
			// data and keeps the channel bits, so turning power on from 0x00 gives 0xF0 and writes
			// to bits 0 to 3 have no effect.
			if (((this.regNR52 ^ data) & 0x80) != 0) {
				reset();
				cycleOffset = currentCycles & 7;
			}
			fireOutputAvailable(position, this.regNR52 = 0x70 |
					(data & 0x80) | (this.regNR52 & 0xf));
			break;
		
		default:
			// Inside 0x30 to 0x3f, the byte actually written can be the one the wave channel is
			// playing. A redirected write is reported on 0x28 with the real index. Other positions
			// are only reported.
			final int waveChannelIndex = getWaveChannelIndex(position&0xf);
			if ((position >= 0x30 && position < 0x40) && waveChannelIndex >= 0) {
				wavePatternRAM[waveChannelIndex]= data;
				if ((waveChannelIndex & 0xf) != (position & 0xf)) {
					fireOutputAvailable(0x28, waveChannelIndex);
				}
			}
			fireOutputAvailable(position, data);
			break;
		}

	}
	
	public void update(final int cycles) {
		fireOutputAvailable(0x27, PHASE_CYCLES - cycles);
	}
	
	public int getSamples(final int channel) {
		return samples[channel];
	}

	/**
	 * Clears only the held and accumulated samples; the NR52 bit is left as it is.
	 */
	public void channelDisabled(final int channel) {
		sample[channel] = 0;
		samples[channel] = 0;
	}
	
	/**
	 * Does nothing for a non-positive count or while powered off. Otherwise every channel is
	 * advanced by the same count, in order 0 to 3.
	 */
	public void advanceChannels(final int cycles) {
		if (cycles <= 0 || !isSoundEnabled()) {
			return;
		}
		int channel = 0;
		while (channel < counter.length) {
			advanceChannel(channel, cycles);
			channel++;
		}
	}

	/**
	 * Channel 0's sweep timers run before the enable check, so they keep counting while channel 0
	 * is off. Each channel then box-filters its level over the elapsed cycles: the old level times
	 * oldCounter, plus a full period at each new level, minus the part of the last period not yet
	 * reached. For example, oldCounter 3, cycles 10 and period 4 give 3·a + 4·b + 3·c, covering
	 * exactly 10 cycles.
	 */
	@SuppressWarnings("boxing")
	private void advanceChannel(final int channel, final int cycles) {
		
		if (channel == 0) {
			if (sweepRestartHold > 0) {
				sweepRestartHold -= cycles;
			}
			// The calculation delay counts down only when the shift is nonzero, the last step was
			// unshifted, or at most 4 cycles remain.
			if (delaySweepCalc > 0 && ((this.regNR10 & 7) != 0 || sweepUnshifted ||
					(delaySweepCalc <= 4))) {
				delaySweepCalc -= cycles;
				if (delaySweepCalc <= 0) {
					calculateSweep(false);
				}
			}
		}
		if (!isChannelEnabled(channel)) {
			return;
		}
		int weightedSum;
		
		int oldCounter = counter[channel];
		counter[channel] -= cycles;
		int cyclesPerUpdate = getCyclesPerUpdate(channel);
		switch (channel) {
		case 0:
		case 1:	
				
			weightedSum = getDutyPattern(channel)[generatorPhase[channel]] * oldCounter;
			while (counter[channel] <= 0) {
				counter[channel] += cyclesPerUpdate;
				generatorPhase[channel] = generatorPhase[channel] + 1 & 7;
				output[channel] = getDutyPattern(channel)[generatorPhase[channel]];
				weightedSum += output[channel] * cyclesPerUpdate;
			}
			
			weightedSum -= getDutyPattern(channel)[generatorPhase[channel]] *
					counter[channel];
			samples[channel] = weightedSum *
					volume[channel];
			sample[channel] = output[channel] * volume[channel];
			

			break;
		case 2:
			weightedSum = getWavePatternSample(generatorPhase[channel]) * oldCounter;
			while (counter[channel] <= 0) {
				waveChannelJustEnabled = false;
				counter[channel] += cyclesPerUpdate;
				generatorPhase[channel] = (generatorPhase[channel] + 1) & 0x1f;
				output[channel] = getWavePatternSample(generatorPhase[channel]);
				weightedSum += output[channel] * cyclesPerUpdate;
			}
			
			// Output level codes 1, 2 and 3 give shifts 0, 1 and 2, that is full, half and quarter
			// level; for example, code 2 turns nibble 12 into 6.
			final int shift = ((this.regNR32 >> 5) & 3) - 1;
			weightedSum -= getWavePatternSample(generatorPhase[channel]) *
					counter[channel];
			samples[channel] = weightedSum >> shift;
			sample[channel] = output[channel] >> shift;
			break;

		case 3:
			weightedSum = output[channel] * oldCounter;
			noiseCounterJustReloaded = false;
			while (counter[channel] <= 0) {
				int previousBit = (noiseCounter >> (this.regNR43 >> 4)) & 1;
				noiseCounter = (noiseCounter + 1) & 0x3fff;
				
				// Shift codes 14 and 15 keep counting noiseCounter but never step the LFSR, so the
				// output holds.
				if ((this.regNR43 >> 4) < 14 && previousBit < ((noiseCounter >>
						(this.regNR43 >> 4)) & 1)) {
					output[channel] = calcNextLFSRNumber();
				}
				weightedSum += output[channel] * cyclesPerUpdate;
				
				// Records whether the counter landed exactly on 0 before reloading. The NR43 write
				// handler reads this flag.
				noiseCounterJustReloaded = counter[channel] == 0;
				counter[channel] += cyclesPerUpdate + noiseCounterOffset;
				noiseCounterOffset = 0;
			}
			weightedSum -= output[channel] * counter[channel];
			samples[channel] = weightedSum * volume[channel];
			sample[channel] = output[channel] * volume[channel];
		}
	}

	/**
	 * Power-off defaults. phase goes to 0, every sound register except the lengths is set and
	 * reported, and NR52 becomes 0. Volumes, generator phases, length enables and the noise
	 * counter are cleared. Wave RAM, period counters, sweep fields and the LFSR are left as they
	 * are.
	 */
	@SuppressWarnings("boxing")
	public void reset() {
		phase = 0;
		
		fireOutputAvailable(0x10, this.regNR10 = 0x80);
		
		// length registers keep their values
		fireOutputAvailable(0x11, 0x3f);
		
		fireOutputAvailable(0x12, this.regNR12 = 0);
		this.regNR13 = 0;
		fireOutputAvailable(0x13, 0xff);
		fireOutputAvailable(0x14, this.regNR14 = 0xbf);
		fireOutputAvailable(0x16, 0x3f);
		fireOutputAvailable(0x17, this.regNR22 = 0x00);
		this.regNR23 = 0;
		fireOutputAvailable(0x18, 0xff);
		fireOutputAvailable(0x19, this.regNR24 = 0xbf);
		fireOutputAvailable(0x1a, this.regNR30 = 0x7f);
		fireOutputAvailable(0x1b, 0xff);
		fireOutputAvailable(0x1c, this.regNR32 = 0x9f);
		this.regNR33 = 0;
		fireOutputAvailable(0x1d, 0xff);
		fireOutputAvailable(0x1e, this.regNR34 = 0xbf);
		fireOutputAvailable(0x20, 0xff);
		fireOutputAvailable(0x21, this.regNR42 = 0x00);
		fireOutputAvailable(0x22, this.regNR43 = 0x00);
		fireOutputAvailable(0x23, this.regNR44 = 0xbf);
		fireOutputAvailable(0x24, this.regNR50 = 0x00);
		fireOutputAvailable(0x25, this.regNR51 = 0x00);
		fireOutputAvailable(0x26, this.regNR52 = 0x00);
		Arrays.fill(volume, 0);
		Arrays.fill(generatorPhase, 0);
		Arrays.fill(lengthCounterEnabled, false);
		noiseCounter = 0;
	}
	
	/**
	 * Clears the four length registers that reset leaves untouched, without notifying listeners.
	 */
	protected void resetLengths() {
		this.regNR11 = 0;
		this.regNR21 = 0;
		this.regNR31 = 0;
		this.regNR41 = 0;
	}

	/**
	 * The next clock only moves to ENABLING. The one after that runs phase 1's length clock
	 * without advancing phase, and only then does phase advance normally.
	 */
	@SuppressWarnings("boxing")
	public void delayEnable() {
		enableState = EnableState.DELAYED;
		phase = 1;
	}
	
	/**
	 * Reports the cycle position and then -1 on 0x27, but only while powered on.
	 */
	public void resync(final int cycles) {
		if (isSoundEnabled()) {
			fireOutputAvailable(0x27, PHASE_CYCLES - cycles);
			fireOutputAvailable(0x27, -1);
		}
	}
	
	/**
	 * While powered on, reports PHASE_CYCLES - 2 on the first half and runs the sequencer. Phases
	 * 1 and 5 clock length, 3 and 7 clock sweep and length, 0 clocks envelopes unchecked, and 2, 4
	 * and 6 clock them checked. On the first half it then reports PHASE_CYCLES and -1 even when
	 * powered off.
	 */
	@SuppressWarnings("boxing")
	public void clock(final boolean secondHalf) {
		if (isSoundEnabled()) {
			if (!secondHalf) {
				fireOutputAvailable(0x27, PHASE_CYCLES - 2);
			}

			if (enableState == EnableState.DELAYED ) {
				enableState = EnableState.ENABLING;
			} else {
				if (enableState == EnableState.ENABLING) {
					enableState = EnableState.ENABLED;
				} else {
					phase = (phase + 1) & 7;
				}
				switch (phase) {
				case 1:
				case 5:
					clockLengthCounters();
					break;

				case 3:
				case 7:
					clockSweep();
					clockLengthCounters();
					break;

				case 0:
					clockEnvelope(false);
					break;

				case 2:
				case 4:
				case 6:
					clockEnvelope(true);
				}
			}
		}

		if (!secondHalf) {
			fireOutputAvailable(0x27, PHASE_CYCLES);
			fireOutputAvailable(0x27, -1);
		}
	}

	/**
	 * Arms envelopeCanClock for enabled channels 0, 1 and 3 from whether their period is nonzero.
	 * Disabled channels keep their previous flag.
	 */
	@SuppressWarnings("boxing")
	public void risingClock() {
		if (isSoundEnabled()) {
			for (int channel = 0; channel < delayEnvelope.length; channel++) {
				int e = 0;
				switch (channel) {
				case 0:
				e = this.regNR12;
					break;
				case 1:
				e = this.regNR22;
					break;
				case 2:
					continue;
				case 3:
				e = this.regNR42;
					break;
				}
				if (isChannelEnabled(channel)) {
					envelopeCanClock[channel] = (e & 7) != 0;
				}
			}

		}

	}

	public void setVinProvider(final VinProvider vinProvider) {
		this.vinProvider = vinProvider;
	}
	
	public VinProvider getVinProvider() {
		return vinProvider;
	}
	
	/**
	 * Iterates the array copy, so adding or removing a listener during delivery only affects later
	 * calls. The third argument passed is 0.
	 */
	@SuppressWarnings("boxing")
	protected void fireOutputAvailable(final int address, final int newData) {
		for (final OutputListener listener : listeners) {
			listener.outputAvailable(address, newData, 0);
		}
	}
	
	/**
	 * A listener already present (by equals) is ignored; new ones go to the front, so they are
	 * notified first.
	 */
	public void addOutputListener(final OutputListener listener) {
		if (!listenerList.contains(listener)) {
			listenerList.addFirst(listener);
			listeners = listenerList.toArray(
					new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(final OutputListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(
					new OutputListener[listenerList.size()]);
		}
	}

	/**
	 * Returned view reads the controller's fields at call time, so its values change as the
	 * controller runs, and getWavePatternRAM returns the controller's own array. clone() gives a
	 * detached StateClone.
	 */
	public State getState() {
		return new UnmodifiableState() {
			@Override
			public State clone() {
				return new StateClone(this);
			}
	
			@Override
			public int getPhase() {
				return phase;
			}
	
			@Override
			public int getSweepCounter() {
				return sweepCounter;
			}
	
			@Override
			public int getSweepFrequency() {
				return sweepFrequency;
			}
	
			@Override
			public int getSweepAddend() {
				return sweepAddend;
			}
	
			@Override
			public int getSweepRestartHold() {
				return sweepRestartHold;
			}

			@Override
			public boolean isSweepUnshifted() {
				return sweepUnshifted;
			}

			@Override
			public int getDelayEnvelope(final int channel) {
				return delayEnvelope[channel];
			}
	
			@Override
			public boolean isEnvelopeCanClock(final int channel) {
				return envelopeCanClock[channel];
			}
	
			@Override
			public boolean isLengthCounterEnabled(final int channel) {
				return lengthCounterEnabled[channel];
			}
	
			@Override
			public int getVolume(final int channel) {
				return volume[channel];
			}
	
			// For example, NR11 0x7e gives 64 - 62 = 2 clocks left, and NR31 0 gives 256.
			@Override
			public int getLength(final int channel) {
				switch (channel) {
				case 0:
					return 64 - (getRegNR11() & 0x3f);
				case 1:
					return 64 - (getRegNR21() & 0x3f);
				case 2:
					return 256 - getRegNR31();
				case 3:
					return 64 - (getRegNR41() & 0x3f);
				}
				return 0;
			}
	
			@Override
			public int getRegNR10() {
				return regNR10;
			}
	
			@Override
			public int getRegNR11() {
				return regNR11;
			}
	
			@Override
			public int getRegNR12() {
				return regNR12;
			}
	
			@Override
			public int getRegNR13() {
				return regNR13;
			}
	
			@Override
			public int getRegNR14() {
				return regNR14;
			}
	
			@Override
			public int getRegNR21() {
				return regNR21;
			}
	
			@Override
			public int getRegNR22() {
				return regNR22;
			}
	
			@Override
			public int getRegNR23() {
				return regNR23;
			}
	
			@Override
			public int getRegNR24() {
				return regNR24;
			}
	
			@Override
			public int getRegNR30() {
				return regNR30;
			}
	
			@Override
			public int getRegNR31() {
				return regNR31;
			}
	
			@Override
			public int getRegNR32() {
				return regNR32;
			}
	
			@Override
			public int getRegNR33() {
				return regNR33;
			}
	
			@Override
			public int getRegNR34() {
				return regNR34;
			}
	
			@Override
			public int getRegNR41() {
				return regNR41;
			}
	
			@Override
			public int getRegNR42() {
				return regNR42;
			}
	
			@Override
			public int getRegNR43() {
				return regNR43;
			}
	
			@Override
			public int getRegNR44() {
				return regNR44;
			}
	
			@Override
			public int getRegNR50() {
				return regNR50;
			}
	
			@Override
			public int getRegNR51() {
				return regNR51;
			}
	
			@Override
			public int getRegNR52() {
				return regNR52;
			}
	
			@Override
			public int[] getWavePatternRAM() {
				return wavePatternRAM;
			}
	
			@Override
			public int getNoiseCounter() {
				return noiseCounter;
			}
	
			@Override
			public int getNoiseCounterOffset() {
				return noiseCounterOffset;
			}
	
			@Override
			public boolean isNoiseCounterJustReloaded() {
				return noiseCounterJustReloaded;
			}

			@Override
			public int getRegLinearFeedbackShift() {
				return regLinearFeedbackShift;
			}
	
			@Override
			public EnableState getEnableState() {
				return enableState;
			}
	
			@Override
			public boolean isWaveChannelJustEnabled() {
				return waveChannelJustEnabled;
			}
	
			@Override
			public int getOutput(final int channel) {
				return output[channel];
			}
	
			@Override
			public int getCounter(final int channel) {
				return counter[channel];
			}
	
			@Override
			public int getGeneratorPhase(final int channel) {
				return generatorPhase[channel];
			}
	
			@Override
			public int getSample(final int channel) {
				return sample[channel];
			}
	
			@Override
			public int getSamples(final int channel) {
				return samples[channel];
			}
		};
	}
	
	/**
	 * Restores the fields of this controller from the given state.
	 */
	public void setState(final State state) {
		// Copies each value in State into the live fields in place, without notifying listeners.
		// Wave RAM goes into the existing array, so the source needs at least 16 entries. State
		// has no value for delaySweepCalc, cycleOffset or prevCycles, so those keep their current
		// values.
		phase = state.getPhase();
		sweepCounter = state.getSweepCounter();
		sweepFrequency = state.getSweepFrequency();
		sweepAddend = state.getSweepAddend();
		sweepRestartHold = state.getSweepRestartHold();
		sweepUnshifted = state.isSweepUnshifted();
		
		for (int channel = 0; channel < delayEnvelope.length; channel++) {
			delayEnvelope[channel] = state.getDelayEnvelope(channel);
		}
		
		for (int channel = 0; channel < envelopeCanClock.length; channel++) {
			envelopeCanClock[channel] = state.isEnvelopeCanClock(channel);
		}

		for (int channel = 0; channel < lengthCounterEnabled.length; channel++) {
			lengthCounterEnabled[channel] = state.isLengthCounterEnabled(channel);
		}

		for (int channel = 0; channel < volume.length; channel++) {
			volume[channel] = state.getVolume(channel);
		}

		regNR10 = state.getRegNR10();
		regNR11 = state.getRegNR11();
		regNR12 = state.getRegNR12();
		regNR13 = state.getRegNR13();
		regNR14 = state.getRegNR14();
		regNR21 = state.getRegNR21();
		regNR22 = state.getRegNR22();
		regNR23 = state.getRegNR23();
		regNR24 = state.getRegNR24();
		regNR30 = state.getRegNR30();
		regNR31 = state.getRegNR31();
		regNR32 = state.getRegNR32();
		regNR33 = state.getRegNR33();
		regNR34 = state.getRegNR34();
		regNR41 = state.getRegNR41();
		regNR42 = state.getRegNR42();
		regNR43 = state.getRegNR43();
		regNR44 = state.getRegNR44();
		regNR50 = state.getRegNR50();
		regNR51 = state.getRegNR51();
		regNR52 = state.getRegNR52();

		System.arraycopy(state.getWavePatternRAM(), 0, wavePatternRAM,
				0, wavePatternRAM.length);
		
		regLinearFeedbackShift = state.getRegLinearFeedbackShift();
		noiseCounter = state.getNoiseCounter();
		noiseCounterOffset = state.getNoiseCounterOffset();
		noiseCounterJustReloaded = state.isNoiseCounterJustReloaded();
		enableState = state.getEnableState();
		waveChannelJustEnabled = state.isWaveChannelJustEnabled();

		for (int channel = 0; channel < output.length; channel++) {
			output[channel] = state.getOutput(channel);
			counter[channel] = state.getCounter(channel);
			generatorPhase[channel] = state.getGeneratorPhase(channel);
			sample[channel] = state.getSample(channel);
			samples[channel] = state.getSamples(channel);
		}
	}
	
	/**
	 * Detached, serializable copy of a State. The constructor copies every value, including a
	 * private copy of the wave RAM, so later changes to the source do not show here.
	 */
	private static class StateClone implements State, Serializable {

		private static final long serialVersionUID = 634207232550798011L;
		private int phase, sweepCounter, sweepFrequency, sweepAddend, sweepRestartHold;
		private boolean sweepUnshifted;
		private final int[] delayEnvelope = new int[4];
		private final boolean[] envelopeCanClock = new boolean[4];
		private final boolean[] lengthCounterEnabled = new boolean[4];
		private final int[] volume = new int[4];

		private int regNR10, regNR11, regNR12, regNR13,
				regNR14, regNR21, regNR22, regNR23,
				regNR24, regNR30, regNR31, regNR32,
				regNR33, regNR34, regNR41, regNR42,
				regNR43, regNR44, regNR50, regNR51,
				regNR52;

		private int[] wavePatternRAM;
		
		private int regLinearFeedbackShift;
		private int noiseCounter, noiseCounterOffset;
		private boolean noiseCounterJustReloaded;
		private EnableState enableState;
		private boolean waveChannelJustEnabled;
		
		private final int[] output = new int[4];
		private final int[] counter = new int[4];
		private final int[] generatorPhase = new int[4];
		private final int[] sample = new int[4];
		private final int[] samples = new int[4];

		
		
		public StateClone(final State state) {
			setState(state);
		}
		
		@Override
		public void setState(final State state) {
			phase = state.getPhase();
			sweepCounter = state.getSweepCounter();
			sweepFrequency = state.getSweepFrequency();
			sweepAddend = state.getSweepAddend();
			sweepRestartHold = state.getSweepRestartHold();
			sweepUnshifted = state.isSweepUnshifted();
			
			for (int channel = 0; channel < delayEnvelope.length; channel++) {
				delayEnvelope[channel] = state.getDelayEnvelope(channel);
			}
			
			for (int channel = 0; channel < envelopeCanClock.length; channel++) {
				envelopeCanClock[channel] = state.isEnvelopeCanClock(channel);
			}

			for (int channel = 0; channel < lengthCounterEnabled.length; channel++) {
				lengthCounterEnabled[channel] = state.isLengthCounterEnabled(channel);
			}
			
			for (int channel = 0; channel < volume.length; channel++) {
				volume[channel] = state.getVolume(channel);
			}

			regNR10 = state.getRegNR10();
			regNR11 = state.getRegNR11();
			regNR12 = state.getRegNR12();
			regNR13 = state.getRegNR13();
			regNR14 = state.getRegNR14();
			regNR21 = state.getRegNR21();
			regNR22 = state.getRegNR22();
			regNR23 = state.getRegNR23();
			regNR24 = state.getRegNR24();
			regNR30 = state.getRegNR30();
			regNR31 = state.getRegNR31();
			regNR32 = state.getRegNR32();
			regNR33 = state.getRegNR33();
			regNR34 = state.getRegNR34();
			regNR41 = state.getRegNR41();
			regNR42 = state.getRegNR42();
			regNR43 = state.getRegNR43();
			regNR44 = state.getRegNR44();
			regNR50 = state.getRegNR50();
			regNR51 = state.getRegNR51();
			regNR52 = state.getRegNR52();

			// A new array sized to the source is allocated on each call, so this snapshot never
			// shares wave RAM with the state it copied.
			wavePatternRAM = new int[state.getWavePatternRAM().length];
			
			System.arraycopy(state.getWavePatternRAM(), 0, wavePatternRAM,
					0, wavePatternRAM.length);
			
			regLinearFeedbackShift = state.getRegLinearFeedbackShift();
			noiseCounter = state.getNoiseCounter();
			noiseCounterOffset = state.getNoiseCounterOffset();
			noiseCounterJustReloaded = state.isNoiseCounterJustReloaded();
			enableState = state.getEnableState();
			waveChannelJustEnabled = state.isWaveChannelJustEnabled();
		
			for (int channel = 0; channel < output.length; channel++) {
				output[channel] = state.getOutput(channel);
			}

			for (int channel = 0; channel < counter.length; channel++) {
				counter[channel] = state.getCounter(channel);
			}

			for (int channel = 0; channel < generatorPhase.length; channel++) {
				generatorPhase[channel] = state.getGeneratorPhase(channel);
			}

			for (int channel = 0; channel < sample.length; channel++) {
				sample[channel] = state.getSample(channel);
			}

			for (int channel = 0; channel < samples.length; channel++) {
				samples[channel] = state.getSamples(channel);
			}

		}
		
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#clone()
		 */
		@Override
		public State clone() {
			// Copy of this snapshot; with only ints, booleans, an enum and a freshly allocated
			// array, the two share no mutable data.
			return new StateClone(this);
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getPhase()
		 */
		@Override
		public int getPhase() {
			return phase;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getSweepCounter()
		 */
		@Override
		public int getSweepCounter() {
			return sweepCounter;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getSweepFrequency()
		 */
		@Override
		public int getSweepFrequency() {
			return sweepFrequency;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getSweepAddend()
		 */
		@Override
		public int getSweepAddend() {
			return sweepAddend;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getSweepRestartHold()
		 */
		@Override
		public int getSweepRestartHold() {
			return sweepRestartHold;
		}
		
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#isSweepUnshifted()
		 */
		@Override
		public boolean isSweepUnshifted() {
			return sweepUnshifted;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getDelayEnvelope(int)
		 */
		@Override
		public int getDelayEnvelope(final int channel) {
			return delayEnvelope[channel];
		}
		
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#isEnvelopeCanClock(int)
		 */
		@Override
		public boolean isEnvelopeCanClock(final int channel) {
			return envelopeCanClock[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#isLengthCounterEnabled(int)
		 */
		@Override
		public boolean isLengthCounterEnabled(final int channel) {
			return lengthCounterEnabled[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getVolume(int)
		 */
		@Override
		public int getVolume(final int channel) {
			return volume[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getLength(int)
		 */
		@Override
		public int getLength(final int channel) {
			// Same rule as the live view: 64 minus the low six bits for channels 0, 1 and 3, and
			// 256 minus NR31 for channel 2.
			switch (channel) {
			case 0:
				return 64 - (getRegNR11() & 0x3f);
			case 1:
				return 64 - (getRegNR21() & 0x3f);
			case 2:
				return 256 - getRegNR31();
			case 3:
				return 64 - (getRegNR41() & 0x3f);
			}
			return 0;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR10()
		 */
		@Override
		public int getRegNR10() {
			return regNR10;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR11()
		 */
		@Override
		public int getRegNR11() {
			return regNR11;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR12()
		 */
		@Override
		public int getRegNR12() {
			return regNR12;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR13()
		 */
		@Override
		public int getRegNR13() {
			return regNR13;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR14()
		 */
		@Override
		public int getRegNR14() {
			return regNR14;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR21()
		 */
		@Override
		public int getRegNR21() {
			return regNR21;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR22()
		 */
		@Override
		public int getRegNR22() {
			return regNR22;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR23()
		 */
		@Override
		public int getRegNR23() {
			return regNR23;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR24()
		 */
		@Override
		public int getRegNR24() {
			return regNR24;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR30()
		 */
		@Override
		public int getRegNR30() {
			return regNR30;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR31()
		 */
		@Override
		public int getRegNR31() {
			return regNR31;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR32()
		 */
		@Override
		public int getRegNR32() {
			return regNR32;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR33()
		 */
		@Override
		public int getRegNR33() {
			return regNR33;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR34()
		 */
		@Override
		public int getRegNR34() {
			return regNR34;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR41()
		 */
		@Override
		public int getRegNR41() {
			return regNR41;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR42()
		 */
		@Override
		public int getRegNR42() {
			return regNR42;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR43()
		 */
		@Override
		public int getRegNR43() {
			return regNR43;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR44()
		 */
		@Override
		public int getRegNR44() {
			return regNR44;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR50()
		 */
		@Override
		public int getRegNR50() {
			return regNR50;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR51()
		 */
		@Override
		public int getRegNR51() {
			return regNR51;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegNR52()
		 */
		@Override
		public int getRegNR52() {
			return regNR52;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getWavePatternRAM()
		 */
		@Override
		public int[] getWavePatternRAM() {
			return wavePatternRAM;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getNoiseCounter()
		 */
		@Override
		public int getNoiseCounter() {
			return noiseCounter;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getNoiseCounterOffset()
		 */
		@Override
		public int getNoiseCounterOffset() {
			return noiseCounterOffset;
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#isNoiseCounterJustReloaded()
		 */
		@Override
		public boolean isNoiseCounterJustReloaded() {
			return noiseCounterJustReloaded;
		}
		
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getRegLinearFeedbackShift()
		 */
		@Override
		public int getRegLinearFeedbackShift() {
			return regLinearFeedbackShift;
		}
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getEnableState()
		 */
		@Override
		public EnableState getEnableState() {
			return enableState;
		}
		
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#isWaveChannelJustEnabled()
		 */
		@Override
		public boolean isWaveChannelJustEnabled() {
			return waveChannelJustEnabled;
		}
		
		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getOutput(int)
		 */
		@Override
		public int getOutput(final int channel) {
			return output[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getCounter(int)
		 */
		@Override
		public int getCounter(final int channel) {
			return counter[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getGeneratorPhase(int)
		 */
		@Override
		public int getGeneratorPhase(final int channel) {
			return generatorPhase[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getSample(int)
		 */
		@Override
		public int getSample(final int channel) {
			return sample[channel];
		}

		/* (non-Javadoc)
		 * @see components.sound.GBSoundController.State#getSamples(int)
		 */
		@Override
		public int getSamples(final int channel) {
			return samples[channel];
		}

	}
}
