package components.input;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base for button providers with two button maps (primary and alternative), each mapping a
 * button id to the provider's own code; it keeps the button listeners.
 */
public abstract class AbstractButtonInputProvider implements ButtonInputProvider {

	/**
	 * A copy-on-write list lets listeners be added or removed while fireButtonPressed iterates.
	 * The loop walks the snapshot taken when it started.
	 */
	private final CopyOnWriteArrayList<ButtonListener> buttonListeners = new CopyOnWriteArrayList<>();

//***** Public methods *****//

	@Override
	public void addButtonListener(ButtonListener listener) {
		// A listener that is already registered is not added again, so it is notified once per
		// press.
		buttonListeners.addIfAbsent(listener);
	}

	@Override
	public void removeButtonListener(ButtonListener listener) {
		buttonListeners.remove(listener);
	}

	/**
	 * Returns a copy of a button map
	 * @param mapIndex 0 for the primary map, 1 for the alternative one
	 * @return the codes by button id, -1 where a button is unmapped
	 */
	public abstract int[] getButtonMap(int mapIndex);

	/**
	 * Sets the button maps
	 * @param newMaps the primary and the alternative map
	 */
	public abstract void setButtonMap(int[][] newMaps);

	public abstract void setRequireWindowFocus(boolean requireWindowFocus);

	@Override
	public abstract boolean isButtonDown(int id);

//***** Protected methods *****//

	protected void fireButtonPressed() {
		// Listeners are called in registration order, on the caller's thread.
		for (ButtonListener listener : buttonListeners) {
			listener.buttonPressed();
		}
	}
}
