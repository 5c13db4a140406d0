/*
 * Checks the debug adapter base protocol over a real local socket: incoming messages are cut out
 * of the byte stream by their Content-Length header, counted in UTF-8 bytes, whether one message
 * arrives in pieces or several arrive together. Outgoing messages get a sequence number and the
 * same framing. The protocol listens on the chosen port and hands each message's content to a
 * queue that the test polls with a timeout.
 */
package dap.base;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dap.messages.events.OutputEvent;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class DebugAdapterBaseProtocolTest {

	@Test
	void framesSplitAndJoinedMessagesByByteLength() throws Exception {
		int port;
		// Binding to port 0 lets the system pick a free port, and closing the socket at once
		// leaves that port for the protocol to bind.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		BlockingQueue<String> contents = new LinkedBlockingQueue<>();
		DebugAdapterBaseProtocol protocol = new DebugAdapterBaseProtocol(port, message -> contents.add(message.getContent()));
		try (Socket socket = new Socket("127.0.0.1", port)) {
			socket.setTcpNoDelay(true);
			OutputStream out = socket.getOutputStream();
			// The content is 10 characters but 13 bytes, because é takes two bytes and € three, so
			// the header must count bytes.
			byte[] split = "Content-Length: 13\r\n\r\n{\"a\":\"\u00e9\u20ac\"}".getBytes(StandardCharsets.UTF_8);
			// In four pieces: inside the header, between header and content, inside the euro sign
			int[] cuts = {0, 9, 22, split.length - 3, split.length};
			for (int i = 1; i < cuts.length; i++) {
				out.write(split, cuts[i - 1], cuts[i] - cuts[i - 1]);
				out.flush();
				// The pause makes each piece likely to reach the reader as a separate read.
				Thread.sleep(50);
			}
			assertEquals("{\"a\":\"\u00e9\u20ac\"}", contents.poll(5, TimeUnit.SECONDS));

			// Two messages in one piece, the second with a header of other case and spacing
			out.write("Content-Length: 2\r\n\r\n{}content-length:7\r\n\r\n{\"b\":1}".getBytes(StandardCharsets.US_ASCII));
			assertEquals("{}", contents.poll(5, TimeUnit.SECONDS));
			assertEquals("{\"b\":1}", contents.poll(5, TimeUnit.SECONDS));

			// Outgoing messages are numbered and framed by their length in bytes
			for (int i = 0; i < 50 && !protocol.isConnected(); i++) {
				Thread.sleep(20);
			}
			protocol.sendMessage(new OutputEvent("\u00e9"));
			String expected = "{\"seq\":1,\"type\":\"event\",\"event\":\"output\",\"body\":{\"output\":\"\u00e9\"}}";
			// é makes the body one byte longer than its character count, and the header gives the
			// byte count.
			String frame = "Content-Length: " + expected.getBytes(StandardCharsets.UTF_8).length + "\r\n\r\n" + expected;
			InputStream in = socket.getInputStream();
			socket.setSoTimeout(5000);
			// Reads exactly the frame's byte count, and the 5 second timeout makes a missing reply
			// fail instead of hang.
			assertEquals(frame, new String(in.readNBytes(frame.getBytes(StandardCharsets.UTF_8).length), StandardCharsets.UTF_8));
		} finally {
			protocol.close();
		}
	}
}
