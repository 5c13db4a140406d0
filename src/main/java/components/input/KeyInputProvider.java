package components.input;

/**
 * Source of the states of the keyboard's keys
 */
public interface KeyInputProvider {

	/**
	 * Returns whether the key is held down
	 * @param keyCode an AWT key code
	 * @return whether the key is down
	 */
	public boolean isKeyDown(int keyCode);
}
