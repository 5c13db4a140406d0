/*
 * Emulates a serial mouse protocol in which each falling TR edge while TH is low advances state,
 * and readData returns one nibble of the byte for the current state. Raising TH and TR together
 * restarts at state 0. Reaching state 1 samples the pointer once, recenters the cursor and fixes
 * dx and dy for the rest of the transfer, while frameFinished only forwards to the pointer
 * provider.
 */
package components.input;

/**
 * Sega Mega Mouse.
 */
public class SegaMegaMouse extends AbstractSMSInputDevice {

	/**
	 * Button codes per variant; variant & 1 picks the row.
	 */
	private static final int [][] BUTTON_IDENTIFIERS = {
		// left, right, middle, start
		{ 12, 13, 25, 24 },
		{ 18, 19, 27, 26 },
	};

	private final int[] buttonIdentifiers;

	private final ButtonInputProvider  buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;

	private int prevX, prevY;	// previous mouse pointer coordinates
	private int  dx,   dy;		// deltas

	private int state;		// 0=idle, 1=header, 2=flags and buttons, 3=x delta, 4=y delta

	public SegaMegaMouse(final int variant, ButtonInputProvider buttonInputProvider, PointerInputProvider pointerInputProvider) {
		super(BUTTON_IDENTIFIERS[variant & 1].length);
		if (buttonInputProvider  == null) throw new IllegalArgumentException("buttonInputProvider must not be null");
		if (pointerInputProvider == null) throw new IllegalArgumentException("pointerInputProvider must not be null");
		this.buttonInputProvider  = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[variant & 1];
	}

	public PointerInputProvider getPointerInputProvider() {
		return pointerInputProvider;
	}

	@Override
	public void setPins(final boolean newTrInputValue, final boolean newThInputValue, final int absoluteTime) {
		super.setPins(newTrInputValue, newThInputValue, absoluteTime);
		if (newThInputValue && newTrInputValue) state = 0;
	}

	@Override
	protected void handleFallingEdgeTR(final int absoluteTime) {
		if (! isTHhigh()) {
			// Deltas are taken only when state becomes 1, so later reads in the same transfer see
			// the same values. dx is current minus previous x, while dy is previous minus current
			// y.
			if (++state == 1) {
				dx = 0;
				dy = 0;

				if (pointerInputProvider.isOnScreen()) {

					// sign needs to be reversed
					if (prevX > 0 || prevY > 0) {
						dy = prevY - pointerInputProvider.getY();
						dx = pointerInputProvider.getX() - prevX;
					}

					pointerInputProvider.moveCursorToCenter();
					prevY = pointerInputProvider.getY();
					prevX = pointerInputProvider.getX();
				}
				else {
					prevX = 0;
					prevY = 0;
				}
			}
		}
	}

	@Override
	public void frameFinished() {
		pointerInputProvider.frameFinished();
	}

	@Override
	public int readData(final int absoluteTime) {

		int output;
		switch (state) {
		// Idle reads give 0x00 with TH high and 0x0b with TH low, before any TR nibble selection.
		case  0: output = isTHhigh() ? 0x00 : 0x0b;								break;
		case  1: output = 0xff;													break;
		// Bits 7 and 6 flag y and x beyond ±255, bits 5 and 4 their signs, and bits 0 to 3 the
		// four buttons as active high. For example, dx -300 with no buttons and dy 0 gives 0x50.
		case  2: output = (dy < -255 || dy > 255 ? 0x80 : 0) | (dx < -255 || dx > 255 ? 0x40 : 0) | (dy < 0 ? 0x20 : 0) | (dx < 0 ? 0x10 : 0) | (isButtonDown(0) ? 0x01 : 0) | (isButtonDown(1) ? 0x02 : 0) | (isButtonDown(2) ? 0x04 : 0) | (isButtonDown(3) ? 0x08 : 0); break;
		case  3: output = dx & 0xff;											break;
		default: output = dy & 0xff;											break;
		}

		// Every case yields 0 to 0xff. TR high returns the low nibble under 0xf0 and TR low the
		// high nibble under 0xc0, e.g. dx -3 in state 3 is 0xfd and reads 0xfd or 0xcf.
		return isTRhigh() ? 0xf0 | (output & 0x0f) : 0xc0 | (output >> 4);
	}

	@Override
	protected boolean isButtonPressed(final int button) {
        return buttonInputProvider.isButtonDown(buttonIdentifiers[button]);
	}

}
