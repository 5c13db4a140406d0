package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a launch request; it has no body.
 */
public class LaunchResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public LaunchResponse(Request request, String message) {
		super(request, message);
	}
}
