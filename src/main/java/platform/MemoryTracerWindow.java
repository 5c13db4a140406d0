package platform;

import javax.swing.JLabel;

/**
 * Shows where traced memory came from
 */
public final class MemoryTracerWindow {

	private MemoryTracerWindow() {
	}

	public static SourceLabel createSourceLabel() {
		return new SourceLabel();
	}

	/**
	 * A label that shows a source as MemoryTracer gives it, or "-" if it is not known
	 */
	@SuppressWarnings("serial")
	public static class SourceLabel extends JLabel {

		SourceLabel() {
			super("-");
		}

		/**
		 * Takes values as getSource gives them: -1, 0 and any value without KNOWN show "-".
		 */
		public void setSource(long source) {
			String text = MemoryTracer.sourceToString(source);
			setText(text != null ? text : "-");
		}
	}
}
