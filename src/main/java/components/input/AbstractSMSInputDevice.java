package components.input;

/**
 * Base for SMS port devices: keeps the levels of the TH and TR lines the console drives, calls
 * the edge hooks when they change, and merges real button state with per-button overrides.
 */
public abstract class AbstractSMSInputDevice implements SMSInputDevice {

	/**
	 * One flag per button, fixed by the constructor. With 0 buttons, getState is 0 and overrides
	 * are ignored.
	 */
	private final boolean[] buttonDownOverride;

	/**
	 * Lines that are inputs of the console read as high (pulled up), so both start high.
	 */
	private boolean th = true, tr = true;

//***** Constructor *****//

	protected AbstractSMSInputDevice() {
		this(0);
	}

	protected AbstractSMSInputDevice(int buttonCount) {
		this.buttonDownOverride = new boolean[buttonCount];
	}

//***** Public methods *****//

	@Override
	public abstract int readData(int ticks);

	@Override
	public void setPins(boolean tr, boolean th, int ticks) {
		// Both levels are stored before any hook runs. A hook therefore sees the new levels of
		// both lines.
		boolean oldTH = this.th, oldTR = this.tr;
		this.th = th;
		this.tr = tr;
		// When both lines change in one call, the TH edge is handled before the TR edge.
		if (th != oldTH) {
			if (th)
				this.handleRisingEdgeTH(ticks);
			else
				this.handleFallingEdgeTH(ticks);
		}
		if (tr != oldTR) {
			if (tr)
				this.handleRisingEdgeTR(ticks);
			else
				this.handleFallingEdgeTR(ticks);
		}
	}

	@Override
	public void setTH(boolean high, int ticks) {
		// TR keeps its level, so only a TH edge can fire.
		this.setPins(this.tr, high, ticks);
	}

	@Override
	public void update(int ticks) {}

	@Override
	public void frameFinished() {}

	@Override
	public final boolean isButtonDown(int button) {
		// The button must be below the constructor's buttonCount. The override array is not
		// range-checked here.
		boolean buttonPressed = this.isButtonPressed(button);
		if (buttonPressed) {
			// A real press clears the override, so a button forced down is released once it is
			// actually pressed.
			this.buttonDownOverride[button] = false;
		}
		return buttonPressed || this.buttonDownOverride[button];
	}

	@Override
	public final void setButtonDownOverride(int button, boolean buttonDown) {
		if (button >= 0 && button < this.buttonDownOverride.length) {
			this.buttonDownOverride[button] = buttonDown;
		}
	}

	@Override
	public final int getState() {
		int state = 0;
		// Calls isButtonDown, so getState also clears the override of every button that is really
		// pressed.
		for (int i = 0; i < this.buttonDownOverride.length; i++) {
			if (this.isButtonDown(i)) {
				// Bit i stands for button i.
				state |= (1 << i);
			}
		}
		return state;
	}

	@Override
	public final void setState(long state) {
		for (int i = 0; i < this.buttonDownOverride.length; i++) {
			// Every override is replaced. A button whose bit is 0 loses its override.
			this.setButtonDownOverride(i, (state & (1 << i)) != 0);
		}
	}

//***** Protected methods *****//

	protected boolean isTHhigh() {
		return this.th;
	}

	protected boolean isTRhigh() {
		return this.tr;
	}

	protected void handleRisingEdgeTH(int ticks) {}

	protected void handleFallingEdgeTH(int ticks) {}

	protected void handleRisingEdgeTR(int ticks) {}

	protected void handleFallingEdgeTR(int ticks) {}

	protected boolean isButtonPressed(int button) {
		return false;
	}
}
