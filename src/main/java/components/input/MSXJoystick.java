/*
 * MSX joystick that looks up its six buttons in a ButtonInputProvider using the key codes for its
 * port. It packs them into an active-low port byte, and the base class merges in overrides.
 */
package components.input;

public class MSXJoystick extends AbstractMSXInputDevice {

//***** Constants *****//

	public static final int MSXKEY_BEGIN = 0x100;

	public static final int MSXKEY_A_UP = MSXKEY_BEGIN;
	public static final int MSXKEY_A_DOWN = MSXKEY_BEGIN + 0x01;
	public static final int MSXKEY_A_LEFT = MSXKEY_BEGIN + 0x02;
	public static final int MSXKEY_A_RIGHT = MSXKEY_BEGIN + 0x03;
	public static final int MSXKEY_A_A = MSXKEY_BEGIN + 0x04;
	public static final int MSXKEY_A_B = MSXKEY_BEGIN + 0x05;
	public static final int MSXKEY_B_UP = MSXKEY_BEGIN + 0x06;
	public static final int MSXKEY_B_DOWN = MSXKEY_BEGIN + 0x07;
	public static final int MSXKEY_B_LEFT = MSXKEY_BEGIN + 0x08;
	public static final int MSXKEY_B_RIGHT = MSXKEY_BEGIN + 0x09;
	public static final int MSXKEY_B_A = MSXKEY_BEGIN + 0x0a;
	public static final int MSXKEY_B_B = MSXKEY_BEGIN + 0x0b;
	/**
	 * 0x10c, one past the last code, so BEGIN..END (end exclusive) spans the twelve codes of both
	 * ports.
	 */
	public static final int MSXKEY_END = MSXKEY_A_UP + 0x0c;

	/**
	 * One row per port, chosen with port & 1, so port 2 uses the same codes as port 0. Index order
	 * is Up, Down, Left, Right, A, B.
	 */
	private static final int[][] BUTTON_IDENTIFIERS = {
		{MSXKEY_A_UP, MSXKEY_A_DOWN, MSXKEY_A_LEFT, MSXKEY_A_RIGHT, MSXKEY_A_A, MSXKEY_A_B},
		{MSXKEY_B_UP, MSXKEY_B_DOWN, MSXKEY_B_LEFT, MSXKEY_B_RIGHT, MSXKEY_B_A, MSXKEY_B_B}
	};

//***** Instance variables *****//

	protected ButtonInputProvider buttonInputProvider;
	private final int[] buttonIdentifiers;

//***** Constructor *****//

	public MSXJoystick(int port, ButtonInputProvider buttonInputProvider) {
		this(port, buttonInputProvider, 0);
	}

	protected MSXJoystick(int port, ButtonInputProvider buttonInputProvider, int additionalButtons) {
		// additionalButtons widens only the override array; readData still packs just the six
		// joystick buttons.
		super(BUTTON_IDENTIFIERS[port & 1].length + additionalButtons);
		if (buttonInputProvider == null)
			throw new IllegalArgumentException("buttonInputProvider must not be null");
		this.buttonInputProvider = buttonInputProvider;
		this.buttonIdentifiers = BUTTON_IDENTIFIERS[port & 1];
	}

//***** Protected methods *****//

	protected int getButtonCount() {
		// Six, not counting additionalButtons.
		return this.buttonIdentifiers.length;
	}

//***** MSXInputDevice methods *****//

	@Override
	public int readData(int ticks) {
		// Bits 6 and 7 are always set. Bit i is set while button i is up; for example, Up and A
		// held give 0xc0 | 0x2e = 0xee.
		int data = 0xc0;
		for (int i = 0; i < this.buttonIdentifiers.length; i++) {
			if (!this.isButtonDown(i)) {
				data |= (1 << i);
			}
		}
		return data;
	}

//***** AbstractMSXInputDevice methods *****//

	@Override
	protected boolean isButtonPressed(int button) {
		// button indexes the port's code row, so it must be 0..5.
		return this.buttonInputProvider.isButtonDown(this.buttonIdentifiers[button]);
	}
}
