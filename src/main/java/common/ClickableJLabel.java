package common;

import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JLabel;

/**
 * A label whose text can be clicked. A subclass tells by the position of a character in the text
 * whether it can be clicked there, and handles the click; the pointer turns into a hand over such
 * a character.
 */
@SuppressWarnings("serial")
public class ClickableJLabel extends JLabel {

	public ClickableJLabel(String text) {
		super(text);
		// One adapter serves both listeners: motion sets the cursor, clicks act.
		MouseAdapter mouseAdapter = new MouseAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				int pos = getPosition(e.getX());
				setCursor(pos >= 0 && canClick(pos) ? Cursor.getPredefinedCursor(Cursor.HAND_CURSOR) : Cursor.getDefaultCursor());
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				int pos = getPosition(e.getX());
				// Only left-button clicks on a character that can be clicked count.
				if (e.getButton() == MouseEvent.BUTTON1 && pos >= 0 && canClick(pos)) {
					indexClicked(pos);
				}
			}
		};
		addMouseListener(mouseAdapter);
		addMouseMotionListener(mouseAdapter);
	}

	/**
	 * Returns the position in the text of the character at x, or -1 if there is none. The text is
	 * taken to start at the left inset, as it does in a label aligned to the left.
	 */
	int getPosition(int x) {
		String text = getText();
		if (text == null || x < getInsets().left) {
			return -1;
		}
		FontMetrics fontMetrics = getFontMetrics(getFont());
		int right = getInsets().left;
		for (int i = 0; i < text.length(); i++) {
			// E.g. left inset 2 and character widths 7 and 8: x from 2 to 8 gives 0, 9 to 16 gives
			// 1, and 17 or more gives -1.
			right += fontMetrics.charWidth(text.charAt(i));
			if (x < right) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Tells whether the text can be clicked at the character at pos.
	 */
	protected boolean canClick(int pos) {
		// No character can be clicked unless a subclass says so.
		return false;
	}

	/**
	 * Handles a click on the character at pos.
	 */
	protected void indexClicked(int pos) {
	}
}
