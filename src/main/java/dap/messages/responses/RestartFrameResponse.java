package dap.messages.responses;

import dap.messages.Request;
import dap.messages.Response;

/**
 * Reply to a restart-frame request, and to a go-to request; it has no body.
 */
public class RestartFrameResponse extends Response {

	/**
	 * Only the request and message are kept, so no body is added.
	 */
	public RestartFrameResponse(Request request, String message) {
		super(request, message);
	}
}
