/*
 * Checks that a click on ClickableJLabel reaches indexClicked with the character index under the
 * pointer, and only when canClick accepts that index.
 */
package common;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;

import org.junit.jupiter.api.Test;

class ClickableJLabelTest {

	@Test
	void aClickTellsTheCharacterUnderThePointerWhereItCanBeClicked() {
		List<Integer> clicked = new ArrayList<>();
		ClickableJLabel label = new ClickableJLabel("12 ($C)") {
			@Override
			protected boolean canClick(int pos) {
				return pos != 0;
			}

			@Override
			protected void indexClicked(int pos) {
				clicked.add(pos);
			}
		};
		// The left inset of 10 moves the text to start at x = 10.
		label.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 0));
		label.setSize(200, 20);
		FontMetrics metrics = label.getFontMetrics(label.getFont());
		// One pixel past "12" lands on index 2, the space.
		int third = 10 + metrics.stringWidth("12") + 1;
		// x = 5 falls in the border, x = 11 hits index 0, which canClick refuses, and the last x
		// lies past the text, so only index 2 is recorded.
		for (int x : new int[] { 5, 11, third, 10 + metrics.stringWidth("12 ($C)") + 1 })
			label.dispatchEvent(new MouseEvent(label, MouseEvent.MOUSE_CLICKED, 0, 0, x, 10, 1, false, MouseEvent.BUTTON1));
		// left of the text, the first character (not clickable), the third, right of the text
		assertEquals(List.of(2), clicked);
	}
}
