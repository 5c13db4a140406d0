package dap.base;

/**
 * One message as it arrived: the content of a Content-Length frame, the JSON text of a request,
 * response or event.
 */
public class DebugAdapterProtocolMessage {

	/**
	 * Raw text as read from the frame, not yet parsed as JSON.
	 */
	private final String content;

	public DebugAdapterProtocolMessage(String content) {
		this.content = content;
	}

	public String getContent() {
		return content;
	}
}
