package common;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

/**
 * A tabbed pane UI whose border colours come from getters, so a subclass can take them from
 * elsewhere, e.g. from the pane it is nested in. A getter returning null keeps the look and feel's
 * colour.
 */
public class ImprovedTabbedPaneUI extends BasicTabbedPaneUI {

	/**
	 * These defaults return the installed fields, so paint leaves the colours as they are.
	 */
	public Color getLightHighlight() {
		return lightHighlight;
	}

	public Color getShadow() {
		return shadow;
	}

	public Color getDarkShadow() {
		return darkShadow;
	}

	@Override
	public void paint(Graphics g, JComponent c) {
		// The basic UI paints with its fields, so they hold the getters' colours while it paints.
		Color installedLightHighlight = lightHighlight;
		Color installedShadow = shadow;
		Color installedDarkShadow = darkShadow;
		Color color;
		if ((color = getLightHighlight()) != null)
			lightHighlight = color;
		if ((color = getShadow()) != null)
			shadow = color;
		if ((color = getDarkShadow()) != null)
			darkShadow = color;
		// The finally restores the installed colours even if painting throws, so a getter
		// returning null later still gets the look and feel's colour.
		try {
			super.paint(g, c);
		} finally {
			lightHighlight = installedLightHighlight;
			shadow = installedShadow;
			darkShadow = installedDarkShadow;
		}
	}
}
