package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a reverseContinue request; it has no body.
 */
public class ReverseContinueResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public ReverseContinueResponse(Request request, String message) {
		super(request, message);
	}
}
