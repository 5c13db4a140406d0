package components.sound;

/**
 * Joins the PSG and the FM unit (which may be missing). This one always plays both; subclasses
 * let the program choose through port 0xF2.
 */
public class SMSAudioMixer {

	private final SN76489 psg;
	private final YM2413 fm;
	private boolean psgEnabled = true;
	private boolean fmEnabled = true;

	public SMSAudioMixer(SN76489 psg, YM2413 fm) {
		this.psg = psg;
		this.fm = fm;
	}

	public SN76489 getPSG() {
		return psg;
	}

	public YM2413 getFM() {
		return fm;
	}

	public boolean isPsgEnabled() {
		return psgEnabled;
	}

	public boolean isFmEnabled() {
		// With no FM unit this reports false, whatever fmEnabled holds.
		return fm != null && fmEnabled;
	}

	/**
	 * No control port here: every port reads 0xFF and writes are ignored.
	 */
	public int readPort(int port) {
		return 0xff;
	}

	public void writePort(int port, int value) {
	}

	public void reset() {
		setState(true, true);
	}

	public void setState(boolean psgEnabled, boolean fmEnabled) {
		this.psgEnabled = psgEnabled;
		this.fmEnabled = fmEnabled;
	}
}
