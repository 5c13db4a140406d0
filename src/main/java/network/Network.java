package network;

/**
 * The Game Boy's end of a link cable. The side on the internal clock sends its byte and gets the other side's byte back.
 * With nothing connected, a transfer on the internal clock reads 0xFF and one on the external clock waits.
 */

public class Network extends Link {

	private static final int MASTER_DATA = 1;
	private static final int SLAVE_DATA = 2;

	private SerialTransferListener listener;
	/** The byte of a transfer that waits for the other side's clock, or -1 */
	private volatile int pendingData = -1;
	private volatile boolean awaitingAnswer;

	public void setSerialTransferListener(SerialTransferListener listener) {
		this.listener = listener;
	}

	public void startSerialTransfer(int sb, int sc) {
		// Bit 0 of SC chooses the internal clock; otherwise the byte waits for the other side's
		// clock.
		if ((sc & 1) != 0) {
			pendingData = -1;
			awaitingAnswer = true;
			listener.transferStarted();
			// With no other end, the transfer finishes at once with 0xFF.
			if (!send(MASTER_DATA, sb))
				finish(0xff);
		} else
			pendingData = sb;
	}

	private void finish(int incomingData) {
		awaitingAnswer = false;
		listener.transferFinished(incomingData);
	}

	@Override
	protected void received(int kind, int value) {
		if (kind == MASTER_DATA) {
			int data = pendingData;
			pendingData = -1;
			// With no transfer waiting on the external clock, the master is answered with 0xFF.
			if (data >= 0) {
				listener.transferStarted();
				send(SLAVE_DATA, data);
				listener.transferFinished(value);
			} else
				send(SLAVE_DATA, 0xff);
		} else if (awaitingAnswer)
			finish(value);
	}

	@Override
	protected void disconnected() {
		// A transfer cut off by the disconnect finishes with 0xFF.
		if (awaitingAnswer)
			finish(0xff);
	}
}
