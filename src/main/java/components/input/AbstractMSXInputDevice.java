/*
 * Base class for MSX port devices. It merges each button's live state, from the subclass's
 * isButtonPressed, with a per-button override flag, and packs the result into a bitmask with
 * button i at bit i. setState sets the overrides from such a mask.
 */
package components.input;

public abstract class AbstractMSXInputDevice implements MSXInputDevice {

	/**
	 * One flag per button; its length sets how many buttons getState and setState cover.
	 */
	private final boolean[] buttonDownOverride;

//***** Constructor *****//

	protected AbstractMSXInputDevice() {
		this(0);
	}

	protected AbstractMSXInputDevice(int buttonCount) {
		this.buttonDownOverride = new boolean[buttonCount];
	}

//***** Public methods *****//

	@Override
	public abstract int readData(int ticks);

	@Override
	public void handleEdge(boolean rising, int ticks) {}

	@Override
	public void update(int ticks) {}

	@Override
	public void frameFinished() {}

	/**
	 * Default for devices without live input: nothing is pressed.
	 */
	protected boolean isButtonPressed(int button) {
		return false;
	}

	/**
	 * A real press clears that button's override, so a held override ends once the live button
	 * goes down. getState goes through here too and clears overrides the same way.
	 */
	@Override
	public final boolean isButtonDown(int button) {
		boolean buttonPressed = this.isButtonPressed(button);
		if (buttonPressed) {
			this.buttonDownOverride[button] = false;
		}
		return buttonPressed || this.buttonDownOverride[button];
	}

	@Override
	public final void setButtonDownOverride(int button, boolean buttonDown) {
		// Indexes outside the override array are ignored.
		if (button >= 0 && button < this.buttonDownOverride.length) {
			this.buttonDownOverride[button] = buttonDown;
		}
	}

	@Override
	public final int getState() {
		int state = 0;
		// For example, buttons 0 and 4 down give 0x11.
		for (int i = 0; i < this.buttonDownOverride.length; i++) {
			if (this.isButtonDown(i)) {
				state |= (1 << i);
			}
		}
		return state;
	}

	@Override
	public final void setState(long state) {
		// Only the low bits up to the button count are read; bits above are ignored.
		for (int i = 0; i < this.buttonDownOverride.length; i++) {
			this.setButtonDownOverride(i, (state & (1 << i)) != 0);
		}
	}
}
