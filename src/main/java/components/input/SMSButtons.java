package components.input;

/**
 * The console's own buttons: Pause and Reset of the Master System and Start of the Game Gear.
 * Button 0 is Pause, 1 is Reset and 2 is Start.
 */
public class SMSButtons {

	/**
	 * Ids of the buttons in the button maps. The state bits use the same numbers, so they stay
	 * apart from the bits of the devices on the two ports.
	 */
	private static final int[] BUTTON_IDENTIFIERS = { 23, 20, 28 };

	private final ButtonInputProvider buttonInputProvider;
	private final boolean[] buttonDownOverride = new boolean[BUTTON_IDENTIFIERS.length];

//***** Constructor *****//

	public SMSButtons(ButtonInputProvider buttonInputProvider) {
		if (buttonInputProvider == null)
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		this.buttonInputProvider = buttonInputProvider;
	}

//***** Public methods *****//

	public boolean isPauseButtonPressed() {
		return this.isButtonDown(0);
	}

	public boolean isStartButtonPressed() {
		return this.isButtonDown(2);
	}

	/**
	 * Returns the reset button as bit 4 of port 0xDD, which is low while the button is pressed
	 * @return 0 while Reset is pressed, else 0x10
	 */
	public int getResetButtonState() {
		return this.isButtonDown(1) ? 0 : 0x10;
	}

	public boolean isButtonDown(int button) {
		// The button is an index 0-2 into BUTTON_IDENTIFIERS, not the id in the button map.
		boolean buttonPressed = this.buttonInputProvider.isButtonDown(BUTTON_IDENTIFIERS[button]);
		if (buttonPressed) {
			// A real press clears the override, as with the port devices.
			this.buttonDownOverride[button] = false;
		}
		return buttonPressed || this.buttonDownOverride[button];
	}

	public void setButtonDownOverride(int button, boolean buttonDown) {
		if (button >= 0 && button < this.buttonDownOverride.length) {
			this.buttonDownOverride[button] = buttonDown;
		}
	}

	public int getState() {
		int state = 0;
		for (int i = 0; i < BUTTON_IDENTIFIERS.length; i++) {
			if (this.isButtonDown(i)) {
				// Each button's state bit is its map id. E.g. Pause sets bit 23 (0x800000), Reset
				// bit 20 and Start bit 28.
				state |= (1 << BUTTON_IDENTIFIERS[i]);
			}
		}
		return state;
	}

	public void setState(long state) {
		for (int i = 0; i < BUTTON_IDENTIFIERS.length; i++) {
			// Reads the same bits that getState sets, with a long shift to match the long state.
			this.buttonDownOverride[i] = (state & (1L << BUTTON_IDENTIFIERS[i])) != 0;
		}
	}

//***** Static methods *****//

	public static String getInputDeviceName(SMSInputDevice device) {
		int index = indexOf(device);
		// A device with no entry is named by its class's simple name.
		return index >= 0 ? SMSInputDevice.DEVICE_NAMES[index] : device.getClass().getSimpleName();
	}

	public static String[] getButtonNames(SMSInputDevice device) {
		int index = indexOf(device);
		// A device with no entry has no button names.
		return index >= 0 ? SMSInputDevice.BUTTON_NAMES[index] : new String[0];
	}

	/**
	 * Returns the index of the device in SMSInputDevice.DEVICE_NAMES, or -1 if it is none of the
	 * devices named there
	 */
	private static int indexOf(SMSInputDevice device) {
		// Indexes 2, 3 and 5 are never returned here. A subclass matches the first of these checks
		// it passes.
		if (device == SMSInputDevice.NULL_DEVICE)
			return 0;
		if (device instanceof SMSPad)
			return 1;
		if (device instanceof SMSLightPhaser)
			return 4;
		if (device instanceof SMSPaddleControl)
			return 6;
		if (device instanceof SegaMegaMouse)
			return 7;
		if (device instanceof SMSSportsPad)
			return 8;
		return -1;
	}
}
