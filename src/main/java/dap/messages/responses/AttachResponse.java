package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a attach request; it has no body.
 */
public class AttachResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public AttachResponse(Request request, String message) {
		super(request, message);
	}
}
