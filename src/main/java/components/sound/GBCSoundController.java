package components.sound;

/**
 * The sound controller of the Game Boy Color. Apart from what GBSoundController already tells
 * apart by type (no wave RAM corruption on a retrigger, wave RAM reachable while the wave channel
 * plays), the colour model starts with a different wave RAM pattern, clears the length counters
 * when the APU is powered off and does not let them be written while it is off.
 */
public class GBCSoundController extends GBSoundController {

	public GBCSoundController() {
		// Wave RAM powers up as alternating 0x00 and 0xff bytes.
		for (int i = 0; i < wavePatternRAM.length; i++) {
			// Even offsets hold 0x00, odd offsets 0xff.
			wavePatternRAM[i] = (i & 1) != 0 ? 0xff : 0x00;
		}
	}

	@Override
	public void reset() {
		super.reset();
		// Runs after super.reset, so the length counters end up cleared whatever the base reset
		// leaves in them.
		resetLengths();
	}

	@Override
	public void processInput(final int position, final int data, final int cycles) {
		// With sound off every register below NR52 is read-only, the length registers too.
		if (!isSoundEnabled() && position < 0x26) {
			// The write is dropped, not applied later. Positions 0x26 and above (NR52, wave RAM)
			// still pass.
			return;
		}
		super.processInput(position, data, cycles);
	}

}
