package output;

import components.sound.AY38910;
import components.sound.SCC;

import java.util.Arrays;

/**
 * Sound output of the MSX: the channels of the SN76489 and the YM2413 that the MSX audio mixer
 * holds, followed by the 3 tone channels of the AY-3-8910 PSG and the 5 channels of the SCC.
 */
public class MSXSoundOutput extends SMSSoundOutput {
	private static final String[] PSG_CHANNEL_NAMES = {"PSG Channel A", "PSG Channel B", "PSG Channel C"};
	private static final String[] SCC_CHANNEL_NAMES = {"SCC Channel 1", "SCC Channel 2", "SCC Channel 3", "SCC Channel 4", "SCC Channel 5"};
	/**
	 * The loudest PSG level, which AY38910's volume table gives for volume 15.
	 */
	private static final int PSG_MAX_VALUE = 2827;
	/**
	 * SCC samples are signed bytes times a volume of up to 15.
	 */
	private static final int SCC_MIN_VALUE = -128 * 15;
	/**
	 * So SCC samples range from -1920 to 1905.
	 */
	private static final int SCC_MAX_VALUE = 127 * 15;

	private AY38910 psgAY;
	private SCC scc;

	public MSXSoundOutput(String name, int sampleRate, int bufferSize, int channels) {
		super(name, sampleRate, bufferSize, channels);
	}

	public void setPSGay(AY38910 psgAY) {
		this.psgAY = psgAY;
	}

	public void setSCC(SCC scc) {
		this.scc = scc;
	}

	/**
	 * Calls the superclass directly, because getNumberOfChannels here also counts the PSG and SCC
	 * channels.
	 */
	private int getNumberOfMixerChannels() {
		return super.getNumberOfChannels();
	}

	@Override
	protected int getNumberOfChannels() {
		return getNumberOfMixerChannels() + PSG_CHANNEL_NAMES.length + SCC_CHANNEL_NAMES.length;
	}

	@Override
	protected void advance(int cycles) {
		// The PSG and SCC advance by the same cycles as the mixer, so that all channels stay in
		// step.
		super.advance(cycles);
		psgAY.advanceChannels(cycles);
		scc.advanceChannels(cycles);
	}

	@Override
	protected int getSamples(int channel) {
		final int mixerChannels = getNumberOfMixerChannels();
		if (channel < mixerChannels)
			return super.getSamples(channel);
		// With m mixer channels, channel m + 4 becomes 4 here, which is past the 3 PSG channels,
		// so it is SCC index 1, "SCC Channel 2".
		channel -= mixerChannels;
		if (channel < PSG_CHANNEL_NAMES.length)
			return psgAY.getSamples(channel);
		return scc.getSamples(channel - PSG_CHANNEL_NAMES.length);
	}

	/**
	 * The PSG and SCC channels sound on both sides.
	 */
	@Override
	protected boolean isLeftEnabled(int channel) {
		// Channels past the mixer's are never passed to the superclass, which knows only its own.
		return channel >= getNumberOfMixerChannels() || super.isLeftEnabled(channel);
	}

	@Override
	protected boolean isRightEnabled(int channel) {
		return channel >= getNumberOfMixerChannels() || super.isRightEnabled(channel);
	}

	@Override
	public String[] getChannelNames() {
		// copyOf pads the added entries with null; the two copies below fill them in.
		final String[] names = Arrays.copyOf(super.getChannelNames(), getNumberOfChannels());
		System.arraycopy(PSG_CHANNEL_NAMES, 0, names, getNumberOfMixerChannels(), PSG_CHANNEL_NAMES.length);
		System.arraycopy(SCC_CHANNEL_NAMES, 0, names, getNumberOfMixerChannels() + PSG_CHANNEL_NAMES.length, SCC_CHANNEL_NAMES.length);
		return names;
	}

	@Override
	public int[] getChannelMinValues() {
		final int[] values = Arrays.copyOf(super.getChannelMinValues(), getNumberOfChannels());
		// The two fills overlap: the first gives every added channel the PSG range, and the second
		// overwrites the SCC part.
		Arrays.fill(values, getNumberOfMixerChannels(), values.length, 0);
		Arrays.fill(values, getNumberOfMixerChannels() + PSG_CHANNEL_NAMES.length, values.length, SCC_MIN_VALUE);
		return values;
	}

	@Override
	public int[] getChannelMaxValues() {
		final int[] values = Arrays.copyOf(super.getChannelMaxValues(), getNumberOfChannels());
		// As with the minimums, the SCC fill overwrites the tail that the PSG fill covered.
		Arrays.fill(values, getNumberOfMixerChannels(), values.length, PSG_MAX_VALUE);
		Arrays.fill(values, getNumberOfMixerChannels() + PSG_CHANNEL_NAMES.length, values.length, SCC_MAX_VALUE);
		return values;
	}
}
