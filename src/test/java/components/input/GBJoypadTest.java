package components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * P1 as the Game Boy reads it: the program writes the select bits, then reads the keys of the
 * selected groups in bits 0-3, low while pressed.
 */
class GBJoypadTest {

	static final int A = 0, B = 1, SELECT = 2, START = 3, RIGHT = 4, LEFT = 5, UP = 6, DOWN = 7;

	final SMSPeripheralsTest.Buttons buttons = new SMSPeripheralsTest.Buttons();

	/** The value last written to P1, and the value read back, as GameBoy keeps them */
	int latchedP1 = 0xcf, p1 = 0xcf;

	/**
	 * The first call reports the write against the previous P1 value; only a write with both
	 * select bits high replaces the value read back.
	 */
	int writeAndRead(GBJoypad joypad, int value) {
		joypad.getKeyStates(value, latchedP1);
		if ((value & 0x30) == 0x30)
			p1 = value;
		latchedP1 = value;
		p1 = joypad.getKeyStates(p1, latchedP1, 12);
		return p1;
	}

	@Test
	void keysOfTheSelectedGroupsReadLow() {
		for (int selectMask : new int[] { 0x10, 0 }) {
			GBJoypad joypad = new GBJoypad(buttons, selectMask, false);
			buttons.down.clear();
			buttons.down.set(A);
			buttons.down.set(START);
			buttons.down.set(DOWN);
			assertEquals(0xd6, writeAndRead(joypad, 0x10)); // buttons: A and Start
			assertEquals(0xe7, writeAndRead(joypad, 0x20)); // directions: Down
			assertEquals(0xc6, writeAndRead(joypad, 0x00)); // both groups
			assertEquals(0xff, writeAndRead(joypad, 0x30)); // none
			// getState holds A, Start and Down as bits 0, 3 and 7: 0x89.
			assertEquals(0x89, joypad.getState());
		}
	}

	@Test
	void oppositeDirectionsCancelUnlessAllowed() {
		buttons.down.set(LEFT);
		buttons.down.set(RIGHT);
		buttons.down.set(UP);
		// Left and Right cancel, leaving only Up low (0xeb); when allowed, all three read low
		// (0xe8).
		assertEquals(0xeb, writeAndRead(new GBJoypad(buttons, 0x10, false), 0x20));
		assertEquals(0xe8, writeAndRead(new GBJoypad(buttons, 0x10, true), 0x20));
	}

	@Test
	void overridesHoldButtonsUntilReallyPressed() {
		GBJoypad joypad = new GBJoypad(buttons, 0, false);
		joypad.setState(1 << B | 1 << SELECT);
		// The overrides of B and Select pull bits 1 and 2 low: 0xd9.
		assertEquals(0xd9, writeAndRead(joypad, 0x10));
		buttons.down.set(B);
		joypad.getState();
		buttons.down.clear(B);
		assertEquals(0xdb, writeAndRead(joypad, 0x10)); // the real press ended B's override
		joypad.setButtonDownOverride(SELECT, false);
		assertEquals(0, joypad.getState());
	}
}
