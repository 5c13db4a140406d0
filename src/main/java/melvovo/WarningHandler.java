package melvovo;

/**
 * Receives the warnings that occur while a debug file is parsed.
 */
public interface WarningHandler {
	/**
	 * Gets the text of one warning per call.
	 */
	void handleWarning(String warning);
}
