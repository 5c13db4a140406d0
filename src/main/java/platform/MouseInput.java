/*
 * Tracks the pointer position, whether it is over the window, and the left, right and middle
 * button states from mouse events on a display window. Event coordinates go through the window's
 * toScreenX and toScreenY. Any button press notifies listeners through the base class. A button
 * index maps to 0 for left, 1 for right or 2 for middle in one of two maps. moveCursorToCenter
 * hides the cursor and records the time, so motion during the next half second does not show it
 * again.
 */
package platform;

import components.input.AbstractButtonInputProvider;
import components.input.PointerInputProvider;

import java.awt.HeadlessException;
import java.awt.MouseInfo;
import java.awt.Point;
import java.awt.PointerInfo;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.SwingUtilities;

public class MouseInput extends AbstractButtonInputProvider implements PointerInputProvider {


	// Parameters


	final DisplayWindow displayWindow;
	/**
	 * Two maps indexed by button, each entry naming a mouse button as 0, 1 or 2; any other value
	 * reports not pressed.
	 */
	private final int[][] buttonMap = new int[2][268];
	int x;
	int y;
	boolean onScreen;
	boolean leftButton;
	boolean rightButton;
	boolean middleButton;
	/**
	 * Time of the last centering, compared against the 500 ms window in both motion handlers.
	 */
	long lastMoveToCenterMillis;




	// Constructors


	public MouseInput(final DisplayWindow displayWindow) {

		this.displayWindow = displayWindow;

		// Add mouse listener
		final MouseListener mouseListener = new MouseAdapter() {
			@Override
			public void mouseReleased(MouseEvent event) {
				// Only left-button events update the position; other buttons just toggle their
				// flags.
				if (SwingUtilities.isLeftMouseButton(event)) {
					leftButton = false;
					x = displayWindow.toScreenX(event.getX());
					y = displayWindow.toScreenY(event.getY());
				}
				if (SwingUtilities.isMiddleMouseButton(event))
					middleButton = false;
				if (SwingUtilities.isRightMouseButton(event))
					rightButton = false;
			}
			@Override
			public void mousePressed(MouseEvent event) {
				if (SwingUtilities.isLeftMouseButton(event)) {
					x = displayWindow.toScreenX(event.getX());
					y = displayWindow.toScreenY(event.getY());
					leftButton = true;
				}
				if (SwingUtilities.isMiddleMouseButton(event))
					middleButton = true;
				if (SwingUtilities.isRightMouseButton(event))
					rightButton = true;
				// Fires for every button press, whether or not any map uses that button.
				fireButtonPressed();
			}
			@Override
			public void mouseEntered(MouseEvent event) {
				onScreen = true;
			}
			@Override
			public void mouseExited(MouseEvent event) {
				onScreen = false;
			}
		};
		displayWindow.addMouseListener(mouseListener);

		// Add mouse motion listener
		final MouseMotionListener mouseMotionListener = new MouseMotionListener() {
			@Override
			public void mouseMoved(MouseEvent event) {
				x = displayWindow.toScreenX(event.getX());
				y = displayWindow.toScreenY(event.getY());
				// Motion within 500 ms of moveCursorToCenter keeps the cursor hidden, so the move
				// caused by centering does not reveal it.
				if (System.currentTimeMillis() - lastMoveToCenterMillis > 500)
					displayWindow.setHideCursor(false);
			}
			@Override
			public void mouseDragged(MouseEvent event) {
				x = displayWindow.toScreenX(event.getX());
				y = displayWindow.toScreenY(event.getY());
				if (System.currentTimeMillis() - lastMoveToCenterMillis > 500)
					displayWindow.setHideCursor(false);
				// A button held during a drag reads as pressed even if its press event was not
				// seen here.
				if (SwingUtilities.isLeftMouseButton(event))
					leftButton = true;
				if (SwingUtilities.isRightMouseButton(event))
					rightButton = true;
				if (SwingUtilities.isMiddleMouseButton(event))
					middleButton = true;
			}
		};
		displayWindow.addMouseMotionListener(mouseMotionListener);

	}




	// Methods


	@Override
	public int getX() {
		return x;
	}


	@Override
	public int getY() {
		return y;
	}


	@Override
	public boolean isOnScreen() {
		return onScreen;
	}


	/**
	 * State is updated by events, so nothing is done at frame end.
	 */
	@Override
	public void frameFinished() {}


	@Override
	public void moveCursorToCenter() {

		// Move the cursor to the center of the window and hide the cursor
		displayWindow.moveCursorToCenter();
		displayWindow.setHideCursor(true);
		lastMoveToCenterMillis = System.currentTimeMillis();

		// Update x and y from the current pointer position relative to the window
		Point locationOnScreen = displayWindow.getLocationOnScreen();
		try {
			PointerInfo pi = MouseInfo.getPointerInfo();
			// getPointerInfo can return null, and throws HeadlessException without a display; in
			// both cases x and y keep their previous values.
			if (pi != null) {
				Point location = pi.getLocation();
				x = displayWindow.toScreenX(location.x - locationOnScreen.x);
				y = displayWindow.toScreenY(location.y - locationOnScreen.y);
			}
		} catch (HeadlessException e) {
			e.printStackTrace();
		}

	}


	@Override
	public int[] getButtonMap(int mapIndex) {
		return buttonMap[mapIndex].clone();
	}


	@Override
	public void setButtonMap(int[][] newMaps) {
		// Null rows and rows past the second leave the current map untouched; copies are stored,
		// so later changes by the caller have no effect.
		if (newMaps != null)
			for (int mapIndex = 0; mapIndex < newMaps.length && mapIndex < buttonMap.length; mapIndex++)
				if (newMaps[mapIndex] != null)
					buttonMap[mapIndex] = newMaps[mapIndex].clone();
	}


	/**
	 * Window focus does not affect mouse input here, so the setting is ignored.
	 */
	@Override
	public void setRequireWindowFocus(boolean requireWindowFocus) {}


	private boolean isButtonDown(int mapIndex, int buttonIndex) {
		if (buttonIndex < buttonMap[mapIndex].length && buttonMap[mapIndex][buttonIndex] >= 0) {
			switch (buttonMap[mapIndex][buttonIndex]) {
			case 0:
				return leftButton;
			case 1:
				return rightButton;
			case 2:
				return middleButton;
			}
		}
		return false;
	}


	@Override
	protected void fireButtonPressed() {
		super.fireButtonPressed();
	}


	@Override
	public boolean isButtonDown(int buttonIndex) {
		// A button is down when either map binds it to a pressed mouse button.
		return (isButtonDown(0, buttonIndex) || isButtonDown(1, buttonIndex));
	}


}
