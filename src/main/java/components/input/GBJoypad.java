package components.input;

/**
 * Game Boy joypad, read through P1 (0xFF00). Buttons 0-7 are A, B, Select, Start, Right, Left, Up
 * and Down, which are also their ids in the button maps. P1 bit 5 low selects A, B, Select and
 * Start, bit 4 low selects the directions; the selected keys read low in bits 0-3.
 */
public class GBJoypad implements InputDevice {

	/**
	 * Cycles after a write to P1 until the key lines follow the new selection.
	 */
	private static final int SETTLE_CYCLES = 4;

	private final ButtonInputProvider buttonInputProvider;
	private final int selectMask;
	private final boolean allowOpposite;
	private final boolean[] buttonDownOverride = new boolean[8];

//***** Constructor *****//

	/**
	 * @param buttonInputProvider the source of the button states
	 * @param selectMask the select lines (0x10, 0x20) that keep their keys on the lines until a new
	 *        selection has settled: 0x10 on the DMG, 0 on the CGB
	 * @param allowOpposite whether Left and Right, or Up and Down, may be down at once
	 */
	public GBJoypad(ButtonInputProvider buttonInputProvider, int selectMask, boolean allowOpposite) {
		if (buttonInputProvider == null)
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		this.buttonInputProvider = buttonInputProvider;
		this.selectMask = selectMask;
		this.allowOpposite = allowOpposite;
	}

//***** Public methods *****//

	public ButtonInputProvider getInputProvider() {
		return this.buttonInputProvider;
	}

	/**
	 * Returns the value of P1
	 * @param p1 the value whose select lines the key lines follow
	 * @param latchedP1 the value last written to P1; its select lines in selectMask count too
	 * @return bits 6-7 set, the select bits of p1 and the keys, active-low, in bits 0-3
	 */
	public int getKeyStates(int p1, int latchedP1) {
		// Select lines in selectMask also take the written value at once when it is low. E.g. with
		// mask 0x10, p1 0x30 and latched 0x20, select is 0x20: the directions read before the
		// write settles.
		int select = p1 & (latchedP1 | ~this.selectMask);
		// The returned select bits are those of p1, not the merged select.
		return 0xc0 | (p1 & 0x30) | this.getKeys(select);
	}

	/**
	 * Returns the value of P1 a given time after the last write, once the key lines follow the
	 * written selection
	 * @param p1 the value of P1 before the last write settled
	 * @param latchedP1 the value last written to P1
	 * @param cyclesSinceLatch the cycles since the write
	 * @return the value of P1
	 */
	public int getKeyStates(int p1, int latchedP1, int cyclesSinceLatch) {
		// For the first 4 cycles the lines follow the old p1, merged with the written lines in
		// selectMask. From cycle 4 on they follow the written value.
		return this.getKeyStates(cyclesSinceLatch < SETTLE_CYCLES ? p1 : latchedP1, latchedP1);
	}

	public boolean isButtonDown(int button) {
		// Ids must be 0-7, the length of the override array.
		boolean buttonPressed = this.buttonInputProvider.isButtonDown(button);
		if (buttonPressed) {
			// A real press clears the override, so a button forced down is released once it is
			// actually pressed.
			this.buttonDownOverride[button] = false;
		}
		return buttonPressed || this.buttonDownOverride[button];
	}

	public void setButtonDownOverride(int button, boolean buttonDown) {
		if (button >= 0 && button < this.buttonDownOverride.length) {
			this.buttonDownOverride[button] = buttonDown;
		}
	}

	/**
	 * Returns the buttons held down, bit i for button i
	 * @return the buttons held down
	 */
	public int getState() {
		int state = 0;
		for (int i = 0; i < this.buttonDownOverride.length; i++) {
			if (this.isButtonDown(i)) {
				state |= (1 << i);
			}
		}
		return state;
	}

	public void setState(long state) {
		for (int i = 0; i < this.buttonDownOverride.length; i++) {
			// Only bits 0-7 are read. Higher bits are ignored.
			this.buttonDownOverride[i] = (state & (1 << i)) != 0;
		}
	}

//***** Private methods *****//

	/**
	 * Returns the key lines, active-low, for the groups whose select bit is low
	 */
	private int getKeys(int select) {
		// getState clears the override of every button that is really pressed.
		int down = this.getState();
		if (!this.allowOpposite) {
			// Opposite directions held together cancel each other.
			if ((down & 0x30) == 0x30)
				down &= ~0x30;
			if ((down & 0xc0) == 0xc0)
				down &= ~0xc0;
		}
		int pressed = 0;
		if ((select & 0x10) == 0)
			pressed |= down >> 4;
		if ((select & 0x20) == 0)
			pressed |= down & 0x0f;
		// With no group selected, all four lines read high (0x0f).
		return ~pressed & 0x0f;
	}
}
