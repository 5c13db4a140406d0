/*
 * Contract for devices on an MSX joystick port. It supplies display names per device type and a
 * NULL_DEVICE that ignores all input.
 */
package components.input;

public interface MSXInputDevice extends FrameInputDevice {

	public static final  String[] DEVICE_NAMES = {
		"Unplugged", "Joystick", "Mouse"
	};

	/**
	 * Row i lists the buttons of the device named at DEVICE_NAMES index i; the unplugged row is
	 * empty.
	 */
	public static final  String[][] BUTTON_NAMES = {
		new String[0],
		{"Up", "Down", "Left", "Right", "A", "B"},
		{"Left Button", "Right Button"}
	};

	public static final MSXInputDevice NULL_DEVICE = new MSXInputDevice() {
		@Override
		public int readData(int ticks) {
			// 0xff means every data line is high, which active-low devices read as nothing
			// pressed.
			return 0xff;
		}

		@Override
		public void handleEdge(boolean rising, int ticks) {}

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

	void handleEdge(boolean rising, int ticks);

	void update(int ticks);

	boolean isButtonDown(int button);

	void setButtonDownOverride(int button, boolean buttonDown);

	int getState();

	void setState(long state);
}
