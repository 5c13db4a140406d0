package dap;

import dap.messages.events.StoppedEvent;
import dap.types.Breakpoint;

import java.io.IOException;
import java.util.Map;

/**
 * Base of a debug adapter: it serves the protocol on the given port and sends the adapter's events
 * to the client. Restarting a frame and going to a target do nothing unless overridden.
 */
public abstract class AbstractDebugAdapter implements DebugAdapter {

	/**
	 * Shared empty array, so adapters can answer with no breakpoints without allocating one each
	 * time.
	 */
	protected static final Breakpoint[] NO_BREAKPOINTS = new Breakpoint[0];

	private final DebugAdapterProtocol protocol;

	public AbstractDebugAdapter(int port) throws IOException {
		protocol = new DebugAdapterProtocol(port, this);
	}

	/**
	 * Left empty so adapters that cannot restart frames need not implement it.
	 */
	@Override
	public void restartFrame(int frameId) {
	}

	@Override
	public void goTo(int threadId, int targetId) {
	}

	/**
	 * Reports a stop with no description and no text.
	 */
	protected void sendStoppedEvent(StoppedEvent.Reason reason, int threadId) {
		protocol.sendStoppedEvent(reason, threadId);
	}

	protected void sendStoppedEvent(StoppedEvent.Reason reason, String description, int threadId, String text) {
		protocol.sendStoppedEvent(reason, description, threadId, text);
	}

	protected void sendContinuedEvent(int threadId) {
		protocol.sendContinuedEvent(threadId);
	}

	protected void sendInitializedEvent() {
		protocol.sendInitializedEvent();
	}

	protected void sendTerminatedEvent() {
		protocol.sendTerminatedEvent();
	}

	protected void sendOutputEvent(String output) {
		protocol.sendOutputEvent(output);
	}

	protected void sendCapabilitiesEvent(Map<String, Object> capabilities) {
		protocol.sendCapabilitiesEvent(capabilities);
	}

	/**
	 * Whether a client is connected.
	 */
	protected boolean isConnected() {
		return protocol.isConnected();
	}

	/**
	 * Ends the connection and stops listening for good.
	 */
	protected void close() {
		protocol.close();
	}
}
