package components.input;

/**
 * The standard control pad: Up, Down, Left, Right, 1 and 2 on bits 0-5 of the port, low while pressed.
 */
public class SMSPad extends AbstractSMSInputDevice {

	/** The pad's buttons in the ButtonInputProvider, as InputSetupDialog assigns them for Player A and Player B */
	private static final int[] FIRST_BUTTON_IDENTIFIER = { 8, 14 };

	/**
	 * The pad reads ids firstButtonIdentifier to firstButtonIdentifier+5. E.g. port 1 reads 14-19.
	 */
	private final int firstButtonIdentifier;
	private final ButtonInputProvider buttonInputProvider;

//***** Constructor *****//

	/**
	 * Creates a control pad.
	 * @param port the controller port
	 * @param buttonInputProvider the device to read the button state from
	 */
	public SMSPad(final int port, final ButtonInputProvider buttonInputProvider) {
		super(6);
		// Only the low bit of the port counts, so port 2 reads like port 0.
		this.firstButtonIdentifier = FIRST_BUTTON_IDENTIFIER[port & 1];
		this.buttonInputProvider = buttonInputProvider;
	}

//***** SMSInputDevice methods *****//

	@Override
	public int readData(final int ticks) {
		// Bits 6-7 stay high, and so does every released button.
		int data = 0xff;
		for (int button = 0; button < 6; button++) {
			if (this.isButtonDown(button)) {
				data &= ~(1 << button);
			}
		}
		return data;
	}

//***** AbstractSMSInputDevice methods *****//

	@Override
	protected boolean isButtonPressed(final int button) {
		return this.buttonInputProvider.isButtonDown(this.firstButtonIdentifier + button);
	}
}
