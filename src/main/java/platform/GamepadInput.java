/*
 * Supplies button and pointer input for one controller index. Key events from JInputHandler set
 * and clear bits in a key set, and button queries look those bits up through two alternative
 * button-to-key maps. A press on a mapped key also fires a button-pressed event, and presses can
 * be limited to times when the top-level window component has focus. The pointer moves within a
 * 288 by 256 area, driven by the controller's axes once per finished frame.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.BitSet;

import jinput.JInputHandler;

public class GamepadInput extends AbstractButtonInputProvider implements PointerInputProvider {

  // variables ===============================================================
  /**
   * Currently pressed key codes.
   */
  private final BitSet keys = new BitSet();

  /**
   * The controller to use.
   */
  private final int controller;

  /**
   * Bounds of the pointer area; the pointer starts at its centre.
   */
  private final float width;
  private final float height;
  private float x;
  private float y;
  /**
   * Key codes which are currently mapped.
   */
  private final BitSet mappedButtons = new BitSet();
  /**
   * Two alternative maps, each mapping a button to a key code. Negative values leave the button
   * unmapped.
   */
  private int[][] buttonMap;

  /**
   * When set, key presses are ignored unless the root component has focus. Releases are always
   * recorded, so no key stays stuck down after focus changes.
   */
  private boolean requireWindowFocus;

  // constructors ============================================================
  public GamepadInput(final DisplayWindow window, int controller) {
    // Two maps of 268 entries each. New int arrays hold zeros, so until setButtonMap runs every
    // button maps to key code 0.
    this.buttonMap = new int[2][268];
    this.controller = controller;
    width = 288;
    height = 256;
    x = width / 2;
    y = height / 2;
    // find the top-level component
    Component rootComponent = window;
    Component component = window;
    // Climbs to the outermost container, whose focus state the press handler checks.
    while (component != null) {
      rootComponent = component;
      component = component.getParent();
    }
    final Component rootComponent1 = rootComponent;
    JInputHandler.addKeyListener(controller, new KeyAdapter() {
      @Override
      public void keyPressed(KeyEvent e) {
        if (!requireWindowFocus || rootComponent1.isFocusOwner()) {
          keys.set(e.getKeyCode());
          // The key bit is set either way, but only keys that appear in some button map fire the
          // event.
          if (mappedButtons.get(e.getKeyCode()))
            fireButtonPressed();
        }
      }

      @Override
      public void keyReleased(KeyEvent e) {
        keys.clear(e.getKeyCode());
      }
    });
  }

  // state ===================================================================
  @Override
  public int[] getButtonMap(int player) {
    // Returns a copy so callers cannot change the live map.
    return buttonMap[player].clone();
  }

  @Override
  public void setButtonMap(int[][] buttonMap) {
    // Cleared first and refilled only from the new maps. A map left null, or missing from a
    // shorter argument, keeps its old entries, but its keys are no longer marked as mapped; maps
    // beyond the second are ignored.
    mappedButtons.clear();
    if (buttonMap != null) {
      for (int i = 0; i < buttonMap.length && i < this.buttonMap.length; i++) {
        if (buttonMap[i] != null) {
          this.buttonMap[i] = buttonMap[i].clone();
          for (int j = 0; j < buttonMap[i].length; j++) {
            int keyCode = buttonMap[i][j];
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
  public void setRequireWindowFocus(boolean flag) {
    this.requireWindowFocus = flag;
  }

  private boolean isButtonDown(int player, int button) {
    // Buttons past the end of the map, or mapped to a negative code, count as not pressed.
    if (button < buttonMap[player].length && buttonMap[player][button] >= 0) {
      return keys.get(buttonMap[player][button]);
    } else {
      return false;
    }
  }

  @Override
  public boolean isButtonDown(int button) {
    // A button counts as down if the key from either map is held.
    return isButtonDown(0, button) || isButtonDown(1, button);
  }

  private void updatePosition() {
    final float xDiff = JInputHandler.getX(controller);
    // Axis values under 0.15 in magnitude are ignored as a dead zone. Otherwise the position moves
    // 5 units per unit of deflection and is clamped to 0..width. For example, x 144 with axis 0.5
    // becomes 146.5, which getX reports as 147.
    if (Math.abs(xDiff) >= .15f) {
      x += xDiff * 5;
      if (x < 0) {
        x = 0;
      }
      if (x >= width) {
        x = width;
      }
    }
    final float yDiff = JInputHandler.getY(controller);
    if (Math.abs(yDiff) >= .15f) {
      y += yDiff * 5;
      if (y < 0) {
        y = 0;
      }
      if (y >= height) {
        y = height;
      }
    }
  }

  @Override
  public int getX() {
    return Math.round(x);
  }

  @Override
  public int getY() {
    return Math.round(y);
  }

  @Override
  public boolean isOnScreen() {
    // The position is always clamped to the area, so the pointer is always reported as on screen.
    return true;
  }

  @Override
  public void frameFinished() {
    // The pointer moves only here, so its speed is tied to the frame rate.
    updatePosition();
  }

  @Override
  public void moveCursorToCenter() {
  }
}
