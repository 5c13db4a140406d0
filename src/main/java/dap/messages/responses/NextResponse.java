package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a next request; it has no body.
 */
public class NextResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public NextResponse(Request request, String message) {
		super(request, message);
	}
}
