/*
 * Emulates five wavetable channels, each stepping through a 32-byte signed waveform at its own
 * period. writeByte decodes addresses from 0x9800 to 0x9fff, or the same layout 0x2000 higher in
 * SCC+ mode, into waveform RAM, then frequency, volume, enable and test registers. advanceChannels
 * integrates each waveform over the elapsed cycles and scales it by the raw volume. getSamples
 * returns zero for channels whose enable bit is clear, and State views expose volumes, frequencies
 * and the enable mask.
 */
package components.sound;

import components.OutputListener;

import java.util.Arrays;
import java.util.LinkedList;

/**
 * Konami SCC.
 */
public class SCC {

	public static final int SIGNATURE      = 0x550000;
	public static final int REGISTER_WRITE = 0x550000;
	public static final int UPDATE         = 0x55007f;

	private final int CYCLES_PER_SECOND;

	private final LinkedList<OutputListener> listenerList = new LinkedList<OutputListener>();
	private OutputListener[] listeners = new OutputListener[0];

	// five waveforms of 32 samples each
	private final byte[] waveforms = new byte[32 * 5];
	/**
	 * Each frequency is a period in cycles per waveform step, written as a low and a high byte
	 * with no width mask.
	 */
	private final int[] frequencies = new int[5];
	private final int[] volumes = new int[5];
	private int channelsEnabled;

	// state for synthesizing
	private final int[] index = new int[5]; // position inside the frame (0-31)
	private final int[] counter = new int[5]; // how long until the next sample is used?
	private final int[] samples = new int[5]; // multiplication 'waveforms * volume' has already been done

	private int testRegister;
	private boolean sccPlusMode;

	public SCC(final int cyclesPerSecond)
	{
		this.CYCLES_PER_SECOND = cyclesPerSecond;
	}

	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}

	private int getVolume(final int channel) {
		return volumes[channel];
	}

	private int getCyclesPerSample(final int channel) {
		return Math.max(1, frequencies[channel]);
	}

	public void setSccPlusMode(final boolean sccPlusMode) {
		this.sccPlusMode = sccPlusMode;
	}

	public int getNumberOfWaveforms() {
		// With four blocks, channel 4 plays the fourth waveform through the min in advanceChannel.
		return sccPlusMode ? 5 : 4;
	}

	public void writeByte(int address, final int value, final int absoluteTime) {

		if (sccPlusMode) address -= 0x2000;

		if (address >= 0x9800 && address <= 0x9fff) {
			// Clearing bits 8 to 10 folds any mirror in 0x9800 to 0x9fff onto 0x98xx.
			final int masked = address & 0xf8ff;

			fireOutputAvailable(UPDATE, absoluteTime);

			// Waveform RAM spans 0x9800 to 0x987f normally and 0x9800 to 0x989f in SCC+ mode.
			// masked & 0xff is the byte index.
			if (masked < 0x9800 + 32 * getNumberOfWaveforms()) {
				waveforms[masked & 0xff] = (byte)value;
			}
			else {

				// registers following the waveforms; the first 32 bytes are mirrored every 16 bytes
				int offset = masked - (0x9800 + 32 * getNumberOfWaveforms());
				// Offsets 16 to 31 fold onto 0 to 15, e.g. 0x13 becomes 0x03. Only offsets of 32
				// or more reach the test register.
				if (offset < 32) offset &= ~0x10;

				if (offset < 10) {
                    // An even offset replaces the low byte and an odd one the high byte of the
                    // channel at offset / 2. For example, offset 3 sets bits 8 to 15 of channel 1.
                    frequencies[(offset & 0x0f) >> 1] = (frequencies[(offset & 0x0f) >> 1] & ~(0xff << (offset & 0x01) * 8)) | value << (offset & 0x01) * 8;
                    // With test bit 5 set, a frequency write restarts that channel's waveform at
                    // step 0.
                    if ((testRegister & (1 << 5)) != 0) index[(offset & 0x0f) >> 1] = 0;
				}
				else if (offset < 15) {
					volumes[offset - 10] = value;
				} else if (offset == 15) {
					channelsEnabled = value;
				} else {
					testRegister = value;
				}
			}
		}
	}

	public int readByte(int address, final int cycles) {

		// The mask keeps bit 13, so folding mirrors before the 0x2000 shift gives the same address
		// as shifting first.
		address = address & 0xf8ff;

		if (sccPlusMode) address -= 0x2000;

        // Only waveform RAM is readable, returned unsigned. Registers and other addresses read
        // 0xff.
        if (address >= 0x9800 && address < 0x9800 + getNumberOfWaveforms() * 32) {
            return waveforms[address & 0xff] & 0xff;
        }
        else {
            return 0xff;
        }
	}

	public boolean isChannelEnabled(final int channel) {
		if ((channelsEnabled & (1 << channel)) != 0) return true; else return false;
	}

	public int getSamples(final int channel) {
		return isChannelEnabled(channel) ? samples[channel] : 0;
	}

	public void advanceChannels(final int cycles) {

		if (cycles <= 0) return;

		for (int channel = 0; channel < counter.length; channel++) advanceChannel(channel, cycles);

	}

	private void advanceChannel(final int channel, final int cycles) {
		// previousSum is the remaining time of the current step, which is weighted first. For
		// example, 3 left, 10 cycles, period 4 and steps 10, 20, 30 give 30 + 80 + 120 - 30 = 200,
		// i.e. 3x10 + 4x20 + 3x30.
		final int previousSum = counter[channel];
		// Channel 4 reads offset 96 in normal mode and its own block at 128 in SCC+ mode.
		final int offset = Math.min(getNumberOfWaveforms() - 1, channel) * 32;
		final int cyclesPerSample = getCyclesPerSample(channel);
		counter[channel] -= cycles;

		// calculate the total, but stop drawing samples once cycles are exhausted
		int sum = waveforms[offset + index[channel]] * previousSum;
		while (counter[channel] <= 0) {
			counter[channel] += cyclesPerSample;
			index[channel] = (index[channel] + 1) & 0x1f;
			sum += waveforms[offset + index[channel]] * cyclesPerSample;
		}

		// remove overlapping segment
		final int sample = sum - waveforms[offset + index[channel]] * counter[channel];

		samples[channel] = sample * getVolume(channel);
	}

	public void reset() {
		// Waveforms, the enable mask, the test register and playback positions are left unchanged.
		Arrays.fill(volumes, 0xf);
		Arrays.fill(frequencies, 0);
	}

	public void setReg(final int reg, final int value) {
		throw new UnsupportedOperationException();
	}

	protected void fireOutputAvailable(final int signature, final int value) {
		for (final OutputListener l : listeners) l.outputAvailable(signature, value, 0);
	}

	public void addOutputListener(final OutputListener l) {
		if (!listenerList.contains(l)) {
			listenerList.addFirst(l);
			listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
		}
	}

	public void removeOutputListener(final OutputListener l) {
		if (listenerList.remove(l)) listeners = listenerList.toArray(new OutputListener[listenerList.size()]);
	}

	public interface State {

		public abstract State clone();

		public abstract int getRegVolume(int channel);
		public abstract int getRegTone(int channel);
		public abstract int getRegStereo();

	}

	private static class StateClone
	implements State {

		private final int[] regVolume = new int[5];
		private final int[] regTone = new int[5];
		private final int regStereo;

		public StateClone(final State state) {
			for (int i = 0; i < regVolume.length; i++) regVolume[i] = state.getRegVolume(i);
			for (int i = 0; i < regTone.length; i++) regTone[i] = state.getRegTone(i);
			regStereo = state.getRegStereo();
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}

		@Override
		public int getRegVolume(final int channel) {
			return regVolume[channel];
		}

		@Override
		public int getRegTone(final int channel) {
			return regTone[channel];
		}

		@Override
		public int getRegStereo() {
			return regStereo;
		}

	}

	public State getState() {
		// A live view: values follow later writes until clone makes a fixed StateClone copy.
		return new State() {

			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getRegVolume(final int channel) {
				return volumes[channel];
			}

			@Override
			public int getRegTone(final int channel) {
				return frequencies[channel];
			}

			@Override
			public int getRegStereo() {
				return channelsEnabled;
			}

		};
	}

	/**
	 * Restores volumes, frequencies and the enable mask only; waveforms and playback positions are
	 * kept.
	 */
	public void setState(final State state) {
		for (int i = 0; i < volumes.length; i++) volumes[i] = state.getRegVolume(i);
		for (int i = 0; i < frequencies.length; i++) frequencies[i] = state.getRegTone(i);
		channelsEnabled = state.getRegStereo();
	}

}
