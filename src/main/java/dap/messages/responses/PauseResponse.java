package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a pause request; it has no body.
 */
public class PauseResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public PauseResponse(Request request, String message) {
		super(request, message);
	}
}
