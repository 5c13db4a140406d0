/*
 * A VDP that extends SMS2VDP with its own palette format and CRAM write path, chosen by
 * isSmsMode(), which returns false in this class. CRAM entries are 12-bit words with four bits
 * each for red, green and blue, so channels range 0 to 15. A CRAM entry is written in two steps
 * through cramLatch: an even address stores the low byte only, and the next odd address adds the
 * high byte and commits the whole word. getState and setState extend the parent snapshot with
 * cramLatch so a pending half-written word survives a save and restore.
 */
package components.video;

public class GGVDP extends SMS2VDP {

	/**
	 * Constructor
	 */
	public GGVDP() {
		
		super (262);
	}
	
	/**
	 * Returns false, so in this class each override below skips the parent call and uses its own
	 * palette and CRAM handling.
	 */
	public boolean isSmsMode() {
		return false;
	}
	
	@Override
	protected int makeModeBits() {
		
		// In SMS mode, bit 4 is added to the mode bits of the parent VDP
		if (isSmsMode()) {
			// Bit 4 is the only bit added here; callers of getModeBits never see it, because that
			// method keeps only the low four bits.
			return (0x10 | super.makeModeBits());
		}
		
		return super.makeModeBits();
	}
	
	@Override
	public int getModeBits() {
		// Keeps bits 0 to 3 of the parent value, so 0x13 is reported as 0x3.
		return super.getModeBits() & 0b1111;
	}
	
	@Override
	public int getColorBlue (final int colorIndex) {
		
		if (isSmsMode()) { return super.getColorBlue (colorIndex); }
		
		// Blue is bits 8 to 11 of the entry; for an entry of 0x0A5F this gives 0xA, green gives 5
		// and red gives 15.
		return (cram[colorIndex] & 0b1111_0000_0000) >> 8;
	}
	
	@Override
	public int getColorGreen (final int colorIndex) {
		
		if (isSmsMode()) { return super.getColorGreen (colorIndex); }
		
		return (cram[colorIndex] & 0b1111_0000) >> 4;
	}
	
	@Override
	public int getColorRed (final int colorIndex) {
		
		if (isSmsMode()) { return super.getColorRed (colorIndex); }
		
		return cram[colorIndex] & 0b1111;
	}
	
	@Override
	public int getColorMaxIntensity() {
		
		if (isSmsMode()) { return super.getColorMaxIntensity(); }
		
		// Matches the 4-bit channel width used by the three getters above.
		return 0b1111;
	}
	
	@Override
	public boolean isSyncEnabled() {
		return false;
	}
	
	@Override
	protected void cramWrite (final int address, final int data) {
		
		if (isSmsMode()) {
			super.cramWrite (address, data);
			return;
		}
		
		// Game Gear emulation
		if ((address & 1) != 0) {
			
			// upper byte (second write, odd address)
			cramLatch = (data << 8) | (cramLatch & 0xff);
			
			// Compared before the store, so the notification below can tell whether the entry
			// really changed.
			final boolean changed = (cram[(address & 0x3f) >> 1] != cramLatch);
			
			fireOutputAvailable (1114114, (data << 8) | (address & 0x3f));
			
			cram [(address & 0x3f) >> 1] = cramLatch;
			
			// Carries the entry index, 0 to 31, with bit 5 set only when the stored value differed
			// from the old one.
			fireOutputAvailable (
				1114115,
				changed
					? (0b100000 | ((address & 0x3f) >> 1))
					:    ((address & 0x3f) >> 1)
			);
			
			// The address advances after each byte and wraps within 14 bits, 0x3fff going to 0.
			regAddress = (regAddress + 1) & 0x3fff;
			
		} else {
			// Lower byte (first write, even address)
			fireOutputAvailable (1114114, (data << 8) | (address & 0x3f));
			
			// Store the value in cramLatch, but don't write it to CRAM yet
			cramLatch = (cramLatch & 0xff00) | data;
			regAddress = (regAddress + 1) & 0x3fff;
		}
	}
	
	@Override
	public State getState() {
		
		// Get the state of the parent VDP.
		final State state = super.getState();
		
		// Most getters forward to the parent snapshot, but getCramLatch reads the field at call
		// time; clone() copies the value into a StateClone.
		return new UnmodifiableState() {
			@Override public State clone() { return new StateClone (this); }
			@Override public int getTimer() { return state.getTimer(); }
			@Override public int getReg (final int i) { return state.getReg (i); }
			@Override public int[] getCram() { return state.getCram(); }
			@Override public int[] getVram() { return state.getVram(); }
			@Override public boolean isHiByteNext() { return state.isHiByteNext(); }
			@Override public int getLine() { return state.getLine(); }
			@Override public int getRegAddress() { return state.getRegAddress(); }
			@Override public int getRegStatus() { return state.getRegStatus(); }
			@Override public int getRegCode() { return state.getRegCode(); }
			@Override public int getBuffer() { return state.getBuffer(); }
			@Override public int getCounter() { return state.getCounter(); }
			@Override public boolean isLineInterruptPending() { return state.isLineInterruptPending(); }
			@Override public int getCramLatch() { return GGVDP.this.cramLatch; }
		};
	}

	@Override
	public void setState (final State state, final boolean hard) {
		
		super.setState (state, hard);
		
		// Restored after the parent state, from the same state object, so the snapshot must supply
		// getCramLatch.
		cramLatch = state.getCramLatch();
	}

	
	// === Internal implementation =======================================
	
	private static class StateClone extends TMS9918A.StateClone {
		
		private final int cramLatch;

		public StateClone (final State state) {
			
			super (state);
			
			this.cramLatch = state.getCramLatch();
		}

		@Override
		public State clone() {
			return new StateClone (this);
		}

		@Override
		public int getCramLatch() { return cramLatch; }
	}
	
	/**
	 * Pending CRAM word: the low byte comes from an even-address write, the high byte from the
	 * following odd-address write.
	 */
	private int cramLatch;
}
