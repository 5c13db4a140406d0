package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a stepBack request; it has no body.
 */
public class StepBackResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public StepBackResponse(Request request, String message) {
		super(request, message);
	}
}
