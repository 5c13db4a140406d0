package highlighting;

/**
 * Turns plain text into the marked-up text a label shows.
 */
public interface Highlighter {

	/**
	 * Takes plain text and returns what the label is given.
	 */
	public String highlight(String text);
}
