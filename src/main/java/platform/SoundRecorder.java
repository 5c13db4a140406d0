package platform;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Records the sound the program plays (every sample a SoundOutput sends out) as a WAV file:
 * 16-bit little-endian PCM in the sample rate and channel count of the sound output.
 */
public final class SoundRecorder {

	/**
	 * The RIFF, fmt and data chunk headers of a plain PCM WAV file; the samples start at this
	 * offset.
	 */
	private static final int HEADER_SIZE = 44;

	private static SoundRecorder instance;

	private RandomAccessFile file;
	/**
	 * Used in the header only if no samples were written.
	 */
	private int sampleRate = 44100;
	private int channels = 2;
	private long dataSize;

	private SoundRecorder() {}

	public static synchronized SoundRecorder getInstance() {
		if (instance == null) {
			instance = new SoundRecorder();
		}
		return instance;
	}

	/**
	 * Starts writing the sound to folder/name.wav, replacing a file of that name.
	 * @param folder the folder of the recording
	 * @param name the recording's name, without the ending ".wav"
	 * @param channels the channels to record; this recorder writes them all as the mix the program plays ({ true })
	 * @param mix whether the channels are written mixed, as played (the only way this recorder writes them)
	 * @throws IOException if the file cannot be written
	 */
	public synchronized void startRecording(File folder, File name, boolean[] channels, boolean mix) throws IOException {
		// A recording already running is completed first.
		stopRecording();
		File wav = new File(folder, name.getName() + ".wav");
		// A RandomAccessFile opened with "rw" does not truncate, so without this an older, longer
		// file would keep its tail.
		wav.delete();
		file = new RandomAccessFile(wav, "rw");
		// The header is written once the size of the data is known, in stopRecording.
		file.write(new byte[HEADER_SIZE]);
		dataSize = 0;
	}

	/**
	 * Completes the WAV file being written. Does nothing while not recording.
	 */
	public synchronized void stopRecording() {
		if (file == null) {
			return;
		}
		try {
			file.seek(0);
			file.writeBytes("RIFF");
			// The RIFF size counts everything after its own 8 bytes; the cast keeps the low 32
			// bits the field holds.
			file.writeInt(Integer.reverseBytes((int) (HEADER_SIZE - 8 + dataSize)));
			file.writeBytes("WAVEfmt ");
			// Length of the fmt chunk for PCM.
			file.writeInt(Integer.reverseBytes(16));
			file.writeShort(Short.reverseBytes((short) 1)); // PCM
			file.writeShort(Short.reverseBytes((short) channels));
			file.writeInt(Integer.reverseBytes(sampleRate));
			// Byte rate: 44100 Hz stereo gives 44100 * 2 * 2 = 176400.
			file.writeInt(Integer.reverseBytes(sampleRate * channels * 2));
			// Bytes per frame: 4 in stereo.
			file.writeShort(Short.reverseBytes((short) (channels * 2)));
			file.writeShort(Short.reverseBytes((short) 16));
			file.writeBytes("data");
			file.writeInt(Integer.reverseBytes((int) dataSize));
			file.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		file = null;
	}

	/**
	 * Appends samples a sound output plays (16-bit little-endian, channels interleaved).
	 */
	synchronized void write(byte[] samples, int length, int sampleRate, int channels) {
		if (file == null) {
			return;
		}
		// Taken from every write, so the header describes the output that played last.
		this.sampleRate = sampleRate;
		this.channels = channels;
		try {
			file.write(samples, 0, length);
			dataSize += length;
		} catch (IOException e) {
			e.printStackTrace();
			// A failed write ends the recording, with the size counted up to the last successful
			// write.
			stopRecording();
		}
	}
}
