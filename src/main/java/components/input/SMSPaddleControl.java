package components.input;

/**
 * Paddle: sends an 8-bit position as two nybbles on bits 0..3, with bit 5 telling which nybble it
 * is.
 */
public class SMSPaddleControl extends AbstractSMSInputDevice {

	private static final int[][] BUTTON_IDENTIFIERS = {
		{12},
		{18}
	};

	private final int[] buttonIdentifiers;
	private final int port;
	private final boolean export;
	private final ButtonInputProvider buttonInputProvider;
	private final PointerInputProvider pointerInputProvider;
	private int currentCycle;

//***** Constructor *****//

	/**
	 * Creates a Sega Paddle Control.
	 * @param port the controller port
	 * @param export true to select the nybble via the TH line, false to select it via an internal clock
	 * @param buttonInputProvider the device to read the button state from
	 * @param pointerInputProvider the device to read the pointer position from
	 */
	public SMSPaddleControl(final int port, final boolean export, final ButtonInputProvider buttonInputProvider, final PointerInputProvider pointerInputProvider) {
		super(BUTTON_IDENTIFIERS[port & 1].length);
		if (buttonInputProvider == null)
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		if (pointerInputProvider == null)
			throw new IllegalArgumentException("pointerInputProvider must not be null");
		this.port = port;
		this.export = export;
		this.buttonInputProvider = buttonInputProvider;
		this.pointerInputProvider = pointerInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}

//***** FrameInputDevice methods *****//

	@Override
	public void frameFinished() {
		this.pointerInputProvider.frameFinished();
	}

//***** SMSInputDevice methods *****//

	@Override
	public int readData(final int ticks) {
		// With no TH selection, the nybble flips every 198 ticks of the device's own cycle count.
		boolean d4d5 = this.export ? this.isTHhigh() : ((this.currentCycle + ticks) / 198 & 1) != 0;
		// Port 0 reads pointer X; other ports scale Y so 0xc0 at the top gives 0 and 0 at the
		// bottom gives 256, then clamp.
		int paddle = this.port == 0 ? this.pointerInputProvider.getX() : (0xc0 - this.pointerInputProvider.getY()) * 256 / 0xc0;
		paddle = Math.max(0, Math.min(0xff, paddle));
		// Bits 4 and 6 are fixed high; bit 5 is 0 for the low nybble and 1 for the high one.
		int data = 0xd0 | (d4d5 ? (paddle >> 4) : (paddle & 0x0f));
		if (this.isButtonDown(0)) {
			// Button is active-low on bit 4.
			data &= ~0x10;
		}
		if (d4d5) {
			data |= 0x20;
		}
		return data;
	}

	@Override
	public void update(final int ticks) {
		this.currentCycle += ticks;
	}

//***** AbstractSMSInputDevice methods *****//

	@Override
	protected boolean isButtonPressed(final int button) {
		return this.buttonInputProvider.isButtonDown(this.buttonIdentifiers[button]);
	}
}
