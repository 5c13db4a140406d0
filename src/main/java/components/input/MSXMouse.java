/*
 * Emulates an MSX mouse. handleEdge counts strobe edges to choose which nybble of the dx/dy
 * movement readData returns. An edge after a gap of more than 5369 ticks starts a new sequence: it
 * samples how far the pointer moved from the screen centre, then recentres the cursor. update
 * advances the cycle counter that edge times are measured against.
 */
package components.input;

public class MSXMouse extends AbstractMSXInputDevice {

	private static final int[][] BUTTON_IDENTIFIERS = {
		{MSXJoystick.MSXKEY_A_A, MSXJoystick.MSXKEY_A_B},
		{MSXJoystick.MSXKEY_B_A, MSXJoystick.MSXKEY_B_B}
	};

	private final int[] buttonIdentifiers;
	private final ButtonInputProvider buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;

	/**
	 * -1 after a new sequence; each accepted edge adds one, and & 3 picks dx high, dx low, dy
	 * high, dy low.
	 */
	private int nybbleIndex;
	/**
	 * currentCycle is advanced by update; an edge's time is currentCycle plus its ticks offset,
	 * kept in lastEdgeCycle.
	 */
	private int currentCycle, lastEdgeCycle;
	/**
	 * Movement for the current sequence, each clamped to -128..127.
	 */
	private int dx, dy;
	/**
	 * Pointer position right after the last recentre; 0,0 means there is no earlier sample, so no
	 * delta is taken.
	 */
	private int prevX, prevY;

//***** Constructor *****//

	public MSXMouse(int port, ButtonInputProvider buttonInputProvider, PointerInputProvider pointerInputProvider) {
		super(BUTTON_IDENTIFIERS[port & 1].length);
		if (buttonInputProvider == null)
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		if (pointerInputProvider == null)
			throw new IllegalArgumentException("pointerInputProvider must not be null");
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}

//***** Public methods *****//

	public PointerInputProvider getPointerInputProvider() {
		return this.pointerInputProvider;
	}

//***** MSXInputDevice methods *****//

	@Override
	public void handleEdge(boolean rising, int ticks) {
		// A long pause since the last edge starts a new read sequence with fresh deltas.
		if (this.currentCycle + ticks - this.lastEdgeCycle > 5369) {
			this.nybbleIndex = -1;
			this.dx = this.dy = 0;
			if (this.pointerInputProvider.isOnScreen()) {
				if (this.prevX > 0 || this.prevY > 0) {
					// Previous minus current, so moving up or left gives positive values. For
					// example, prevX 160 and X 150 give dx 10, and a jump of 300 is clamped to
					// 127.
					this.dy = Math.max(-128, Math.min(127, prevY - this.pointerInputProvider.getY()));
					this.dx = Math.max(-128, Math.min(127, prevX - this.pointerInputProvider.getX()));
				}
				// Recentring first means the next sequence measures movement from the centre.
				this.pointerInputProvider.moveCursorToCenter();
				this.prevY = this.pointerInputProvider.getY();
				this.prevX = this.pointerInputProvider.getX();
			}
			else {
				// Off screen, the previous position is forgotten, so the next on-screen sample
				// yields no delta.
				this.prevX = this.prevY = 0;
			}
		}
		// After a reset (-1), a rising edge moves to nybble 0 and a falling edge to 1, then edges
		// must alternate. A repeat of the same edge direction leaves the index unchanged.
		boolean nybbleReady = ((this.nybbleIndex & 1) != 0);
		if (rising == nybbleReady) {
			this.nybbleIndex++;
		}
		this.lastEdgeCycle = this.currentCycle + ticks;
	}

	@Override
	public void update(int ticks) {
		this.currentCycle += ticks;
	}

	@Override
	public void frameFinished() {
		this.pointerInputProvider.frameFinished();
	}

	@Override
	public int readData(int ticks) {
		int data = 0xc0;
		// Java's & on -1 gives 3, so a read before any accepted edge returns the dy low nybble.
		switch (this.nybbleIndex & 3) {
		case 0:
			// Arithmetic shift keeps the sign; for example, dx -3 (0xfd) reads as 0xf and then
			// 0xd.
			data |= ((this.dx >> 4) & 0x0f);
			break;
		case 1:
			data |= (this.dx & 0x0f);
			break;
		case 2:
			data |= ((this.dy >> 4) & 0x0f);
			break;
		case 3:
			data |= (this.dy & 0x0f);
			break;
		}
		// Left button in bit 4 and right in bit 5, set while up (active-low).
		if (!this.isButtonDown(0)) {
			data |= 0x10;
		}
		if (!this.isButtonDown(1)) {
			data |= 0x20;
		}
		return data;
	}

//***** AbstractMSXInputDevice methods *****//

	@Override
	protected boolean isButtonPressed(int index) {
		return this.buttonInputProvider.isButtonDown(this.buttonIdentifiers[index]);
	}
}
