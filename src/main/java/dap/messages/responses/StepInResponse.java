package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a stepIn request; it has no body.
 */
public class StepInResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public StepInResponse(Request request, String message) {
		super(request, message);
	}
}
