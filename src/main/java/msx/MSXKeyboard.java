package msx;

import components.input.InputDevice;
import components.input.KeyInputProvider;

import java.awt.event.KeyEvent;

/**
 * The MSX keyboard matrix, read through the PPI: port 0xAA selects a line and port 0xA9 reads its
 * 8 keys, active-low. The keys follow the international layout and are taken from the PC
 * keyboard.
 */
public class MSXKeyboard implements InputDevice {

	/**
	 * The PC key for each key of the matrix, by line and bit; 0 where the MSX has no key.
	 */
	private static final int[][] KEY_CODES = {
		{KeyEvent.VK_0, KeyEvent.VK_1, KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7},
		{KeyEvent.VK_8, KeyEvent.VK_9, KeyEvent.VK_MINUS, KeyEvent.VK_EQUALS, KeyEvent.VK_BACK_SLASH, KeyEvent.VK_OPEN_BRACKET, KeyEvent.VK_CLOSE_BRACKET, KeyEvent.VK_SEMICOLON},
		{KeyEvent.VK_QUOTE, KeyEvent.VK_BACK_QUOTE, KeyEvent.VK_COMMA, KeyEvent.VK_PERIOD, KeyEvent.VK_SLASH, 0 /* dead key */, KeyEvent.VK_A, KeyEvent.VK_B},
		{KeyEvent.VK_C, KeyEvent.VK_D, KeyEvent.VK_E, KeyEvent.VK_F, KeyEvent.VK_G, KeyEvent.VK_H, KeyEvent.VK_I, KeyEvent.VK_J},
		{KeyEvent.VK_K, KeyEvent.VK_L, KeyEvent.VK_M, KeyEvent.VK_N, KeyEvent.VK_O, KeyEvent.VK_P, KeyEvent.VK_Q, KeyEvent.VK_R},
		{KeyEvent.VK_S, KeyEvent.VK_T, KeyEvent.VK_U, KeyEvent.VK_V, KeyEvent.VK_W, KeyEvent.VK_X, KeyEvent.VK_Y, KeyEvent.VK_Z},
		{KeyEvent.VK_SHIFT, KeyEvent.VK_CONTROL, KeyEvent.VK_ALT /* GRAPH */, KeyEvent.VK_CAPS_LOCK, KeyEvent.VK_ALT_GRAPH /* CODE */, KeyEvent.VK_F1, KeyEvent.VK_F2, KeyEvent.VK_F3},
		{KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_ESCAPE, KeyEvent.VK_TAB, KeyEvent.VK_PAUSE /* STOP */, KeyEvent.VK_BACK_SPACE, KeyEvent.VK_END /* SELECT */, KeyEvent.VK_ENTER},
		{KeyEvent.VK_SPACE, KeyEvent.VK_HOME, KeyEvent.VK_INSERT, KeyEvent.VK_DELETE, KeyEvent.VK_LEFT, KeyEvent.VK_UP, KeyEvent.VK_DOWN, KeyEvent.VK_RIGHT},
		{KeyEvent.VK_MULTIPLY, KeyEvent.VK_ADD, KeyEvent.VK_DIVIDE, KeyEvent.VK_NUMPAD0, KeyEvent.VK_NUMPAD1, KeyEvent.VK_NUMPAD2, KeyEvent.VK_NUMPAD3, KeyEvent.VK_NUMPAD4},
		{KeyEvent.VK_NUMPAD5, KeyEvent.VK_NUMPAD6, KeyEvent.VK_NUMPAD7, KeyEvent.VK_NUMPAD8, KeyEvent.VK_NUMPAD9, KeyEvent.VK_SUBTRACT, KeyEvent.VK_SEPARATOR, KeyEvent.VK_DECIMAL}
	};

	/**
	 * The PPI selects a line with 4 bits. Lines beyond the last line of keys read as 0xFF.
	 */
	private static final int NUMBER_OF_KEYBOARD_LINES = 16;

	private final KeyInputProvider keyInputProvider;
	/**
	 * Keys held down by an input replay, by line, with set bits for pressed keys.
	 */
	private final int[] keysDownOverride = new int[NUMBER_OF_KEYBOARD_LINES];
	private int selectedLine;

	public MSXKeyboard(KeyInputProvider keyInputProvider) {
		this.keyInputProvider = keyInputProvider;
	}

	/**
	 * The number of selectable lines, including the five without keys.
	 */
	public static int getNumberOfKeyboardLines() {
		return NUMBER_OF_KEYBOARD_LINES;
	}

	/**
	 * Reads the keys of the selected line.
	 * @param dot the cycles since the start of the current CPU run
	 * @return the keys, with cleared bits for pressed keys
	 */
	public int readData(int dot) {
		// Starts from the replayed keys, so they combine with the live PC keys. Set bits mean
		// pressed until the inversion below.
		int keysDown = keysDownOverride[selectedLine];
		if (selectedLine < KEY_CODES.length)
			for (int bit = 0; bit < 8; bit++)
				if (KEY_CODES[selectedLine][bit] != 0 && keyInputProvider.isKeyDown(KEY_CODES[selectedLine][bit]))
					keysDown |= 1 << bit;
		// Active-low: with only bit 2 pressed, keysDown is 0x04 and the port reads 0xFB.
		return ~keysDown & 0xFF;
	}

	public int getSelectedLine() {
		return selectedLine;
	}

	public void setSelectedLine(int line) {
		selectedLine = line & (NUMBER_OF_KEYBOARD_LINES - 1);
	}

	/**
	 * Holds keys of a line down, as a recorded input state gives them.
	 * @param state the line in bits 16 and up and the pressed keys of that line in bits 0-7
	 */
	public void setState(long state) {
		keysDownOverride[(int) (state >> 16) & (NUMBER_OF_KEYBOARD_LINES - 1)] = (int) state & 0xFF;
	}
}
