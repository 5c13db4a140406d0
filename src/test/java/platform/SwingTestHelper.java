package platform;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JMenuItem;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

/**
 * What the user interface tests share: calls on the event dispatch thread and menu items by their text
 */
public final class SwingTestHelper {

	private SwingTestHelper() {
	}

	/** Returns what a call on the event dispatch thread returns, or throws what it throws */
	public static <T> T onEdt(Callable<T> callable) throws Exception {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Exception> failure = new AtomicReference<>();
		// Must be called off the event dispatch thread, because invokeAndWait throws an Error when
		// called on it.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(callable.call());
			} catch (Exception e) {
				failure.set(e);
			}
		});
		if (failure.get() != null)
			throw failure.get();
		return result.get();
	}

	/** Waits up to five seconds for what a call on the event dispatch thread returns to be there */
	public static <T> T waitFor(Callable<T> callable) throws Exception {
		for (int i = 0; i < 500; i++) {
			T result = onEdt(callable);
			// null counts as not there yet, so a call whose answer is null can't be waited for.
			if (result != null)
				return result;
			Thread.sleep(10);
		}
		throw new AssertionError("timed out");
	}

	/** Finds a menu item by its text anywhere below a menu bar or menu, or returns null */
	public static JMenuItem menuItem(MenuElement menu, String text) {
		// Depth first: the first match wins.
		for (MenuElement element : menu.getSubElements()) {
			if (element instanceof JMenuItem && text.equals(((JMenuItem) element).getText()))
				return (JMenuItem) element;
			JMenuItem item = menuItem(element, text);
			if (item != null)
				return item;
		}
		return null;
	}
}
