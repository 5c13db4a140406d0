/*
 * Tracks keyboard state for a component tree by recording held key codes in two bit sets, and
 * reports configurable buttons as pressed from the keys mapped to them. A single listener updates
 * the sets. It is attached to the component and each ancestor, and a global key event dispatcher
 * also feeds it: presses pass only while the focus rule allows, but releases always pass. The
 * listener folds Ctrl plus Alt into AltGraph and rewrites certain typed characters to fixed key
 * codes and Shift states. It restores the saved modifiers when that key or a modifier is released.
 * Button queries read only keys pressed without Ctrl, Meta, Alt or AltGraph.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.KeyInputProvider;

import java.awt.Component;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.BitSet;

public class KeyboardInput extends AbstractButtonInputProvider implements KeyInputProvider {


	// Constants


	private static final int MODIFIERS = KeyEvent.CTRL_DOWN_MASK | KeyEvent.META_DOWN_MASK | KeyEvent.ALT_DOWN_MASK | KeyEvent.ALT_GRAPH_DOWN_MASK;




	// Parameters


	private final BitSet keysWithoutModifiers = new BitSet();
	/**
	 * Key codes held after AltGraph folding and character replacement, read by isKeyDown;
	 * keysWithoutModifiers instead holds the physical key codes pressed without the masked
	 * modifiers, which drive button queries.
	 */
	private final BitSet keys = new BitSet();
	/**
	 * Every non-negative key code in the supplied button rows, so keyPressed fires a button event
	 * only for keys some button uses.
	 */
	private final BitSet mappedButtons = new BitSet();
	/**
	 * Two alternative maps indexed by button, each entry a key code or a negative value for
	 * unbound; entries start at zero until setButtonMap replaces a row.
	 */
	private final int[][] buttonMap = new int[2][268];

	/**
	 * When true, presses count only while the root component owns focus, and losing focus clears
	 * all held keys.
	 */
	private boolean requireWindowFocus;




	// Constructors


	public KeyboardInput(Component component) {
		KeyAdapter listener = new KeyAdapter() {


			// Shift and AltGraph states saved at the first replacement and restored when the
			// rewritten key or a modifier is released.
			private boolean wasShiftDown;
			private boolean wasAltGraphDown;
			// Physical key code whose character was rewritten, or -1 when no replacement is
			// active, paired with the code it was rewritten to.
			private int keyCodeReplaced = -1;
			private int keyCodeReplacement = -1;


			@Override
			public void keyPressed(KeyEvent event) {

				int keyCode = getKeyCodeHandleNumpadEnter(event);

				// Treat Ctrl + Alt as AltGraph
				if (keyCode == KeyEvent.VK_CONTROL && (keys.get(KeyEvent.VK_ALT) || keys.get(KeyEvent.VK_ALT_GRAPH)) ||
						keyCode == KeyEvent.VK_ALT && (keys.get(KeyEvent.VK_CONTROL) || keys.get(KeyEvent.VK_ALT_GRAPH))) {

					keys.clear(KeyEvent.VK_CONTROL);
					keys.clear(KeyEvent.VK_ALT);
					keys.set(KeyEvent.VK_ALT_GRAPH);

				// Map some typed characters to fixed key codes and shift states
				} else if (!replaceKey(event, ':', KeyEvent.VK_SEMICOLON, true) &&
						!replaceKey(event, '>', KeyEvent.VK_GREATER, true) &&
						!replaceKey(event, ';', KeyEvent.VK_SEMICOLON, false) &&
						!replaceKey(event, '\\', KeyEvent.VK_BACK_SLASH, false) &&
						!replaceKey(event, '#', KeyEvent.VK_3, true) &&
						!replaceKey(event, '\'', KeyEvent.VK_QUOTE, false) &&
						!replaceKey(event, '`', KeyEvent.VK_BACK_QUOTE, false) &&
						!replaceKey(event, '"', KeyEvent.VK_QUOTE, true) &&
						!replaceKey(event, '@', KeyEvent.VK_2, true) &&
						!replaceKey(event, '&', KeyEvent.VK_7, true) &&
						!replaceKey(event, '/', KeyEvent.VK_SLASH, false) &&
						!replaceKey(event, '*', KeyEvent.VK_8, true) &&
						!replaceKey(event, '(', KeyEvent.VK_9, true) &&
						!replaceKey(event, ')', KeyEvent.VK_0, true) &&
						!replaceKey(event, '^', KeyEvent.VK_6, true) &&
						!replaceKey(event, '=', KeyEvent.VK_EQUALS, false) &&
						!replaceKey(event, '?', KeyEvent.VK_SLASH, true))
					keys.set(keyCode);

				// Set keysWithoutModifiers
				if (keyCode < KeyEvent.VK_0 || (event.getModifiersEx() & MODIFIERS) == 0) {
					keysWithoutModifiers.set(keyCode);
					if (mappedButtons.get(keyCode))
						fireButtonPressed();
				}

			}


			@Override
			public void keyReleased(KeyEvent event) {

				int keyCode = getKeyCodeHandleNumpadEnter(event);

				// Clear keysWithoutModifiers
				keysWithoutModifiers.clear(keyCode);

				// Clear keys
				keys.clear(keyCode);
				// Releasing a modifier ends any active replacement: the replacement code is
				// dropped, and the modifiers other than the one released get their saved state
				// back.
				if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT || keyCode == KeyEvent.VK_SHIFT) {
					if (keyCode == KeyEvent.VK_CONTROL || keyCode == KeyEvent.VK_ALT)
						keys.clear(KeyEvent.VK_ALT_GRAPH);
					if (keyCodeReplaced >= 0) {
						keys.clear(keyCodeReplacement);
						if (keyCode != KeyEvent.VK_SHIFT)
							keys.set(KeyEvent.VK_SHIFT, wasShiftDown);
						if (keyCode != KeyEvent.VK_CONTROL && keyCode != KeyEvent.VK_ALT)
							keys.set(KeyEvent.VK_ALT_GRAPH, wasAltGraphDown);
						keyCodeReplaced = -1;
					}
				}
				// Releasing the rewritten physical key drops its replacement and restores both
				// saved modifier states.
				if (keyCode == keyCodeReplaced) {
					keys.clear(keyCodeReplacement);
					keys.set(KeyEvent.VK_SHIFT, wasShiftDown);
					keys.set(KeyEvent.VK_ALT_GRAPH, wasAltGraphDown);
					keyCodeReplaced = -1;
				}

			}


			// Numpad Enter with Num Lock on gets its own key code
			private int getKeyCodeHandleNumpadEnter(KeyEvent event) {
				// With Num Lock on, Numpad Enter is reported as 266 instead of VK_ENTER so it can
				// be mapped separately; 266 fits within the 268-entry button rows.
				if (event.getKeyCode() == KeyEvent.VK_ENTER && event.getKeyLocation() == KeyEvent.KEY_LOCATION_NUMPAD &&
						getLockingKeyState(KeyEvent.VK_NUM_LOCK))
					return 266;
				return event.getKeyCode();
			}


			private boolean getLockingKeyState(int keyCode) {
				try {
					return Toolkit.getDefaultToolkit().getLockingKeyState(keyCode);
				} catch (UnsupportedOperationException e) {
					return false;
				}
			}


			// A dead circumflex counts as '^', and a dead acute with Shift counts as '`'.
			// Modifiers are saved only when no replacement is active, so chained replacements keep
			// the real state. AltGraph is cleared so only the replacement and the given Shift
			// state remain.
			private boolean replaceKey(KeyEvent event, char character, int replacementKeyCode, boolean replacementState) {
				if (event.getKeyChar() == character || event.getKeyCode() == KeyEvent.VK_DEAD_CIRCUMFLEX && character == '^' ||
						event.getKeyCode() == KeyEvent.VK_DEAD_ACUTE && event.isShiftDown() && character == '`') {
					keys.set(replacementKeyCode);
					if (keyCodeReplaced < 0) {
						wasShiftDown = keys.get(KeyEvent.VK_SHIFT);
						wasAltGraphDown = keys.get(KeyEvent.VK_ALT_GRAPH);
					}
					keys.set(KeyEvent.VK_SHIFT, replacementState);
					keys.clear(KeyEvent.VK_ALT_GRAPH);
					keyCodeReplacement = replacementKeyCode;
					keyCodeReplaced = event.getKeyCode();
					return true;
				}
				return false;
			}


		};

		// Add the key listener to the given component and all its parents
		Component rootComponent = null;
		// The last component visited, the top ancestor, becomes the root whose focus governs
		// requireWindowFocus; a null component leaves the root null and the focus listener call
		// then throws.
		while (component != null) {
			rootComponent = component;
			component.addKeyListener(listener);
			component = component.getParent();
		}
		final Component rootComponentFinal = rootComponent;

		// When window focus is required, clear the pressed keys once the root component loses the focus
		rootComponentFinal.addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent event) {
				if (requireWindowFocus) {
					keysWithoutModifiers.clear();
					keys.clear();
				}
			}
		});

		// Forward key events from anywhere in the application to the listener
		KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(new KeyEventDispatcher() {
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				// Releases pass regardless of focus so keys pressed before focus left still get
				// cleared; returning false lets the event continue through normal dispatch.
				if (event.getID() == KeyEvent.KEY_PRESSED && (!requireWindowFocus || rootComponentFinal.isFocusOwner()))
					((KeyListener)listener).keyPressed(event);
				else if (event.getID() == KeyEvent.KEY_RELEASED)
					((KeyListener)listener).keyReleased(event);
				return false;
			}
		});

	}




	// Methods


	@Override
	public int[] getButtonMap(int mapIndex) {
		// Returns a copy so callers cannot alter the stored row; mapIndex must be 0 or 1.
		return buttonMap[mapIndex].clone();
	}


	@Override
	public void setButtonMap(int[][] newMaps) {
		// Rows that are absent or null in newMaps keep their current contents, rows past the
		// second are ignored, and mappedButtons is rebuilt from the supplied rows only.
		mappedButtons.clear();
		if (newMaps != null) {
			for (int mapIndex = 0; mapIndex < newMaps.length && mapIndex < buttonMap.length; mapIndex++) {
				if (newMaps[mapIndex] != null) {
					buttonMap[mapIndex] = newMaps[mapIndex].clone();
					for (int buttonIndex = 0; buttonIndex < newMaps[mapIndex].length; buttonIndex++) {
						int keyCode = newMaps[mapIndex][buttonIndex];
						if (keyCode >= 0)
							mappedButtons.set(keyCode);
					}
				}
			}
		}
	}


	public boolean isRequireWindowFocus() {
		return requireWindowFocus;
	}


	@Override
	public void setRequireWindowFocus(boolean requireWindowFocus) {
		this.requireWindowFocus = requireWindowFocus;
	}


	private boolean isButtonDown(int mapIndex, int buttonIndex) {
		// A button index past the row, or one bound to a negative code, reports not pressed; a key
		// pressed with a masked modifier also does not count.
		if (buttonIndex < buttonMap[mapIndex].length && buttonMap[mapIndex][buttonIndex] >= 0)
			return keysWithoutModifiers.get(buttonMap[mapIndex][buttonIndex]);
		return false;
	}


	@Override
	public boolean isButtonDown(int buttonIndex) {
		// A button is down when the key from either map is held.
		return (isButtonDown(0, buttonIndex) || isButtonDown(1, buttonIndex));
	}


	@Override
	public boolean isKeyDown(int keyCode) {
		// Negative codes answer false instead of reaching BitSet, which rejects negative indexes.
		if (keyCode >= 0 && keys.get(keyCode))
			return true;
		return false;
	}


}
