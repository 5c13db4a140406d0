package components.sound;

/**
 * Joins the SN76489 and the YM2413 of the MSX. The MSX has no audio control port, so both always
 * play.
 */
public class MSXAudioMixer extends SMSAudioMixer {

	/**
	 * Keeps the base behaviour: the ports read 0xFF, writes are ignored and both units always
	 * play.
	 */
	public MSXAudioMixer(SN76489 psg, YM2413 fm) {
		super(psg, fm);
	}
}
