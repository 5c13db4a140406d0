package network;

/**
 * Is told when a serial transfer over the link starts and when the incoming byte has arrived
 */

public interface SerialTransferListener {

	public void transferStarted();

	/**
	 * incomingData is the other side's byte, or 0xFF when nothing answered.
	 */
	public void transferFinished(int incomingData);
}
