package components.sound;

/**
 * The audio control of the Japanese Master System (port 0xF2). Bits 0-1: 0 plays the PSG, 1 the
 * FM unit, 2 neither and 3 both. The two bits read back.
 */
public class SMSJapaneseAudioMixer extends SMSAudioMixer {

	private int control;

	public SMSJapaneseAudioMixer(SN76489 psg, YM2413 fm) {
		super(psg, fm);
	}

	@Override
	public int readPort(int port) {
		return control;
	}

	@Override
	public void writePort(int port, int value) {
		control = value & 3;
		// Calls super.setState, because setState in this class goes back through writePort and
		// would recurse.
		super.setState(control == 0 || control == 3, (control & 1) != 0);
	}

	@Override
	public void reset() {
		// Control 0 after reset: only the PSG plays.
		writePort(0xf2, 0);
	}

	@Override
	public void setState(boolean psgEnabled, boolean fmEnabled) {
		// Maps the flags back to the bits (both 3, FM only 1, PSG only 0, none 2), so a read
		// matches them.
		writePort(0xf2, fmEnabled ? (psgEnabled ? 3 : 1) : (psgEnabled ? 0 : 2));
	}
}
