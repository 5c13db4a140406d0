package platform;

import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * Plays the 16-bit samples a system's sound output makes, and holds the emulation to real time:
 * writing to the sound line blocks while it is full. Where no sound device can be opened the
 * samples are dropped and play() sleeps for as long as they would have played.
 */
public abstract class SoundOutput {

	/**
	 * Is told the level of every channel at every sample (for scopes and meters), and when the
	 * channels' ranges change.
	 */
	public interface AmplitudeListener {
		void amplitudeChanged(int channel, boolean right, int value);
		void boundsChanged();
	}

	/** How far ahead of the sound being heard the emulation may run. */
	private static final int LATENCY_MILLIS = 100;

	private final String name;
	private final int sampleRate;
	private final int bufferSize;
	private final int channels;
	private final SourceDataLine line;

	/** The samples made since the last play(), 16-bit little-endian, channels interleaved. */
	protected byte[] buffer;
	private int position;
	/** Whether samples are made at all. */
	protected boolean soundEnabled = true;

	private long startNanos;
	private long samplesPlayed;

	private final LinkedList<AmplitudeListener> listenerList = new LinkedList<AmplitudeListener>();
	/**
	 * Copy of listenerList that the fire methods walk. It is replaced, never changed, so adding or
	 * removing a listener during firing does not disturb the loop.
	 */
	private AmplitudeListener[] listeners = new AmplitudeListener[0];

	/**
	 * @param bufferSize the bytes of samples collected before they go to the device
	 */
	public SoundOutput(String name, int sampleRate, int bufferSize, int channels) {
		this.name = name;
		this.sampleRate = sampleRate;
		this.bufferSize = bufferSize;
		this.channels = channels;
		this.buffer = new byte[bufferSize];
		this.line = openLine();
	}

	private SourceDataLine openLine() {
		// Signed 16-bit little-endian, the byte order writeSample16bit writes.
		AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
		int frameBytes = 2 * channels;
		// At least two buffers or 100 ms of sound. For example, 44100 Hz stereo gives 44100 * 100
		// / 1000 * 4 = 17640 bytes.
		int lineBytes = Math.max(2 * bufferSize, sampleRate * LATENCY_MILLIS / 1000 * frameBytes);
		try {
			SourceDataLine line = AudioSystem.getSourceDataLine(format);
			// Rounded down to whole frames: 17642 bytes in stereo become 17640.
			line.open(format, lineBytes - lineBytes % frameBytes);
			line.start();
			return line;
		} catch (LineUnavailableException | IllegalArgumentException | SecurityException e) {
			// With no line the emulation keeps running, held to real time by pace instead.
			System.err.println(name + ": no sound device (" + e.getMessage() + "), running silently");
			return null;
		}
	}

	public String getName() {
		return name;
	}

	public int getBufferSize() {
		return bufferSize;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	/**
	 * Whether the samples are heard; false where no sound device could be opened.
	 */
	public boolean hasSoundDevice() {
		return line != null;
	}

	public boolean isSoundEnabled() {
		return soundEnabled;
	}

	public void setSoundEnabled(boolean soundEnabled) {
		this.soundEnabled = soundEnabled;
	}

	/**
	 * Sets the emulation speed in percent of real time.
	 */
	public void setThrottle(int percent) {
		updateCyclesPerSample(percent);
	}

	/**
	 * Appends one sample (clamped to 16 bits) for one channel. A full buffer goes to the device
	 * at once.
	 */
	protected void writeSample16bit(int value) {
		// Clamped, so the casts below keep the sign instead of wrapping.
		if (value > Short.MAX_VALUE) value = Short.MAX_VALUE;
		else if (value < Short.MIN_VALUE) value = Short.MIN_VALUE;
		// Flush before the two bytes would not fit; flush keeps a partial frame at the front.
		if (position + 2 > buffer.length) flush();
		// Low byte first, little-endian.
		buffer[position++] = (byte) value;
		buffer[position++] = (byte) (value >> 8);
	}

	/**
	 * Sends the samples made so far to the device (and to a running SoundRecorder), or without a
	 * device waits as long as they last. The emulation therefore runs at the speed the sound plays at.
	 */
	protected void play() {
		flush();
	}

	private void flush() {
		// Only whole frames go out. For example, 6 bytes in stereo (frames of 4) send 4 and keep
		// 2.
		int length = position - position % (2 * channels);
		if (length <= 0) return;
		// The recorder gets the same bytes whether or not there is a device.
		SoundRecorder.getInstance().write(buffer, length, sampleRate, channels);
		if (line != null) {
			// Blocks while the line is full, which holds the emulation to the speed of the sound.
			line.write(buffer, 0, length);
		} else {
			pace(length / (2 * channels));
		}
		// Moves a leftover partial frame to the front of the buffer.
		System.arraycopy(buffer, length, buffer, 0, position - length);
		position -= length;
	}

	private void pace(int samples) {
		long now = System.nanoTime();
		// The time by which the samples played so far were due.
		long due = startNanos + samplesPlayed * 1000000000L / sampleRate;
		// After a pause or a stall the clock starts anew rather than racing to catch up.
		if (startNanos == 0 || now - due > LATENCY_MILLIS * 1000000L) {
			startNanos = now;
			samplesPlayed = 0;
		}
		samplesPlayed += samples;
		// Sleeps only for what runs more than LATENCY_MILLIS ahead, as a device buffer would
		// allow. After a reset, 4410 samples at 44100 Hz (100 ms) give a wait of 0.
		long wait = startNanos + samplesPlayed * 1000000000L / sampleRate - now - LATENCY_MILLIS * 1000000L;
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1000000L, (int) (wait % 1000000L));
			} catch (InterruptedException e) {
				// Restores the interrupt flag, so the caller can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Stops the sound and gives the device back.
	 */
	public void close() {
		// Running silently, there is no line to give back.
		if (line != null) {
			line.stop();
			line.close();
		}
	}

	public void addAmplitudeListener(AmplitudeListener listener) {
		// A listener is added only once.
		if (!listenerList.contains(listener)) {
			listenerList.add(listener);
			listeners = listenerList.toArray(new AmplitudeListener[listenerList.size()]);
		}
	}

	public void removeAmplitudeListener(AmplitudeListener listener) {
		if (listenerList.remove(listener)) {
			listeners = listenerList.toArray(new AmplitudeListener[listenerList.size()]);
		}
	}

	protected void fireAmplitude(int channel, boolean right, int value) {
		for (AmplitudeListener listener : listeners) {
			listener.amplitudeChanged(channel, right, value);
		}
	}

	protected void fireBoundsChanged() {
		for (AmplitudeListener listener : listeners) {
			listener.boundsChanged();
		}
	}

	public abstract void setChannelMuted(int channel, boolean muted);

	public abstract String[] getChannelNames();

	public abstract int[] getChannelMinValues();

	public abstract int[] getChannelMaxValues();

	/**
	 * Sets how many cycles of the system make one sample, for a speed of throttle percent.
	 */
	protected abstract void updateCyclesPerSample(int throttle);
}
