package components.input;

/**
 * Pointer source that the mouse, light phaser and paddle poll.
 */
public interface PointerInputProvider {

	int getX();

	int getY();

	boolean isOnScreen();

	void frameFinished();

	void moveCursorToCenter();
}
