/*
 * Turns pointer movement into per-frame x and y deltas that a program reads back four bits at a
 * time, together with two active-low buttons. frameFinished samples the pointer, clamps both
 * deltas to a signed byte and recenters the cursor. Each falling TH edge then advances state: 0
 * selects x and any other value selects y, while the TH level picks the nibble.
 */
package components.input;

/**
 * Sega Sports Pad.
 */
public class SMSSportsPad extends AbstractSMSInputDevice {

	private static final int [][] BUTTON_IDENTIFIERS = {
		// button1, button2
		{ 12, 13 },
		{ 18, 19 },
	};

	private final int[] buttonIdentifiers;

	private final ButtonInputProvider  buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;

	private int prevX, prevY;	// previous mouse pointer coordinates
	private int  dx,   dy;		// deltas

	private int state;	// 0=x-axis, 1=y-axis

	public SMSSportsPad(final int variant, ButtonInputProvider buttonInputProvider, PointerInputProvider pointerInputProvider) {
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
	protected void handleFallingEdgeTH(final int absoluteTime) {
		state++;
	}

	@Override
	public void frameFinished() {
		// Minus one makes the first falling TH edge of the new frame select the x axis.
		state = -1;

		dx = 0;
		dy = 0;

		if (pointerInputProvider.isOnScreen()) {

			// sign needs to be reversed
			if (prevX > 0 || prevY > 0) {
				// A zero baseline means there was no earlier on-screen sample, so that frame
				// reports no movement. Otherwise the result is clamped, e.g. prevY 240 and a
				// current y of 100 give 140, which is clamped to 127.
				dy = Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, prevY - pointerInputProvider.getY()));
				dx = Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, prevX - pointerInputProvider.getX()));
			}

			pointerInputProvider.moveCursorToCenter();
			prevY = pointerInputProvider.getY();
			prevX = pointerInputProvider.getX();
		}
		else {
			prevX = 0;
			prevY = 0;
		}

		pointerInputProvider.frameFinished();
	}

	@Override
	public int readData(final int absoluteTime) {

		// TH high selects the low nibble, TH low the high nibble of the current axis delta
		int output = 0xc0 | (isTHhigh() ? ((state == 0) ? dx : dy) & 0x0f : (((state == 0) ? dx : dy) >> 4) & 0x0f);

		// button 1 and button 2
		if (! isButtonDown(0)) {
			// A released button sets its bit, so bits 4 and 5 read low while pressed. For example,
			// dx -3 reads as 0xfd with TH high and 0xff with TH low if both buttons are up.
			output |= 0x10;
		}
		if (! isButtonDown(1)) {
			output |= 0x20;
		}

		return output;
	}

	@Override
	protected boolean isButtonPressed(int button) {
		return buttonInputProvider.isButtonDown(buttonIdentifiers[button]);
	}

}
