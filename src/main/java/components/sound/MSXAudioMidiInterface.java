package components.sound;

/**
 * A device on the MSX-AUDIO ports 0xC0 (register select and status) and 0xC1 (data), such as an
 * MSX-AUDIO unit or its MIDI interface. MSX hands it these ports once it is set with
 * MSX.setMSXAudio.
 */
public interface MSXAudioMidiInterface {

	/**
	 * Reads a port.
	 * @param port 0 for port 0xC0, 1 for port 0xC1
	 * @return the value
	 */
	public int readByte(int port);

	/**
	 * Writes a port.
	 * @param port 0 for port 0xC0, 1 for port 0xC1
	 * @param value the value
	 * @param dot the cycles since the start of the current CPU run
	 */
	public void processInput(int port, int value, int dot);
}
