package components.input;

/**
 * The buttons on the console: Pause and Reset on the Master System, Start on the Game Gear.
 * Button 0 is Pause, 1 Reset and 2 Start; in the ButtonInputProvider they are the ids
 * InputSetupDialog assigns to the console buttons.
 */
public class SMSButtons {

	public static final int PAUSE = 0, RESET = 1, START = 2;

	/** Ids of Pause, Reset and Start in the ButtonInputProvider */
	private static final int[] BUTTON_IDENTIFIERS = { 23, 20, 28 };

	private final ButtonInputProvider buttonInputProvider;
	private final boolean[] buttonDownOverride = new boolean[BUTTON_IDENTIFIERS.length];

	public SMSButtons(ButtonInputProvider buttonInputProvider) {
		this.buttonInputProvider = buttonInputProvider;
	}

	public boolean isPauseButtonPressed() {
		return isButtonDown(PAUSE);
	}

	public boolean isStartButtonPressed() {
		return isButtonDown(START);
	}

	/**
	 * Bit 4 of port 0xDD: low while Reset is held.
	 */
	public int getResetButtonState() {
		return isButtonDown(RESET) ? 0 : 0x10;
	}

	public boolean isButtonDown(int button) {
		boolean buttonPressed = buttonInputProvider.isButtonDown(BUTTON_IDENTIFIERS[button]);
		if (buttonPressed) {
			// A real press clears the override, so a button forced down is released once it is
			// actually pressed.
			buttonDownOverride[button] = false;
		}
		return buttonPressed || buttonDownOverride[button];
	}

	public void setButtonDownOverride(int button, boolean buttonDown) {
		if (button >= 0 && button < buttonDownOverride.length) {
			buttonDownOverride[button] = buttonDown;
		}
	}

	public int getState() {
		int state = 0;
		for (int i = 0; i < buttonDownOverride.length; i++) {
			if (isButtonDown(i)) {
				// Bit i stands for button i.
				state |= (1 << i);
			}
		}
		return state;
	}

	public void setState(long state) {
		for (int i = 0; i < buttonDownOverride.length; i++) {
			setButtonDownOverride(i, (state & (1 << i)) != 0);
		}
	}

	/**
	 * The entry of SMSInputDevice.DEVICE_NAMES that names the device.
	 */
	public static String getInputDeviceName(SMSInputDevice device) {
		return SMSInputDevice.DEVICE_NAMES[indexOf(device)];
	}

	/**
	 * The names of the device's buttons, by button index.
	 */
	public static String[] getButtonNames(SMSInputDevice device) {
		return SMSInputDevice.BUTTON_NAMES[indexOf(device)];
	}

	private static int indexOf(SMSInputDevice device) {
		if (device instanceof SMSPad) return 1;
		if (device instanceof SMSLightPhaser) return 4;
		if (device instanceof SMSPaddleControl) return 6;
		if (device instanceof SegaMegaMouse) return 7;
		if (device instanceof SMSSportsPad) return 8;
		return 0;
	}
}
