package dap.base;

/**
 * Receives every incoming message, on the thread that reads the connection.
 */
public interface DebugAdapterProtocolMessageHandler {

	/**
	 * A RuntimeException thrown here is printed and the message dropped.
	 */
	void handleMessage(DebugAdapterProtocolMessage message);
}
