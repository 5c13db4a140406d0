package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a stepOut request; it has no body.
 */
public class StepOutResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public StepOutResponse(Request request, String message) {
		super(request, message);
	}
}
