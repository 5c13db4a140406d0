package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a disconnect request; it has no body.
 */
public class DisconnectResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public DisconnectResponse(Request request, String message) {
		super(request, message);
	}
}
