/*
 * Contract for devices on a Sega controller port. Callers drive the TR and TH pins through setPins
 * and setTH. It provides display-name tables and a NULL_DEVICE that ignores pins and input.
 */
package components.input;

public interface SMSInputDevice extends FrameInputDevice {

	public static final String[] DEVICE_NAMES = {
		"Unplugged", "SMS Pad", "MD Pad (3 Buttons)", "MD Pad (6 buttons)",
		"SMS Light Phaser", "Graphic Board", "Paddle Control", "Mega Mouse", "Sports Pad"
	};

	/**
	 * Row i lists the buttons of the device named at DEVICE_NAMES index i; the unplugged row is
	 * empty.
	 */
	public static final String[][] BUTTON_NAMES = {
		new String[0],
		{"Up", "Down", "Left", "Right", "1", "2"},
		{"Up", "Down", "Left", "Right", "B", "C", "A", "Start"},
		{"Up", "Down", "Left", "Right", "B", "C", "A", "Start", "Z", "Y", "X", "Mode"},
		{"Trigger"},
		{"1", "2", "3"},
		{"Button"},
		{"Left", "Right", "Middle", "Start"},
		{"1", "2"}
	};

	/**
	 * Reads 0xff, which is all lines high, ignores pin changes and reports no buttons.
	 */
	public static final SMSInputDevice NULL_DEVICE = new SMSInputDevice() {
		@Override
		public int readData(int ticks) {
			return 0xff;
		}

		@Override
		public void setPins(boolean tr, boolean th, int ticks) {}

		@Override
		public void setTH(boolean high, int ticks) {}

		@Override
		public void update(int ticks) {}

		@Override
		public boolean isButtonDown(int button) {
			return false;
		}

		@Override
		public void setButtonDownOverride(int button, boolean buttonDown) {}

		@Override
		public int getState() {
			return 0;
		}

		@Override
		public void setState(long state) {}

		@Override
		public void frameFinished() {}
	};

	/**
	 * ticks gives the time of the change, in the same units as update and readData.
	 */
	void setPins(boolean tr0, boolean th0, int ticks);

	void setTH(boolean high, int ticks);

	void update(int ticks);

	boolean isButtonDown(int button);

	void setButtonDownOverride(int button, boolean buttonDown);

	int getState();

	void setState(long state);
}
