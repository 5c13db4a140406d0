package components.input;

/**
 * Source of button states, e.g. the keyboard or a gamepad; buttons are given by their id in the
 * button maps.
 */
public interface ButtonInputProvider {

	/**
	 * Returns whether the button with the given id is held down
	 * @param id a button id
	 * @return whether the button is down
	 */
	public boolean isButtonDown(int id);

	/**
	 * Listeners are told of each press of a mapped button through buttonPressed.
	 */
	public void addButtonListener(ButtonListener listener);

	public void removeButtonListener(ButtonListener listener);

	/**
	 * Listens to the presses of mapped buttons
	 */
	public static interface ButtonListener {

		/**
		 * Notifies the listener that a mapped button was pressed
		 */
		public void buttonPressed();
	}
}
