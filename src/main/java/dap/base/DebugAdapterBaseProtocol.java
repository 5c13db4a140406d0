package dap.base;

import dap.messages.ProtocolMessage;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * The transport of the Debug Adapter Protocol: a TCP server on a port of this machine that takes
 * one client at a time. Messages in both directions are framed by a "Content-Length: n" header and
 * an empty line, followed by n bytes of UTF-8 JSON.
 */
public class DebugAdapterBaseProtocol {

	private final ServerSocket server;
	private final DebugAdapterProtocolMessageHandler handler;
	private Socket socket;
	private OutputStream out;
	/** Sequence number of the last message sent on the current connection */
	private int seq;

	/**
	 * Listens on the port of the loopback address; a thread of its own accepts the clients and
	 * reads their messages.
	 */
	public DebugAdapterBaseProtocol(int port, DebugAdapterProtocolMessageHandler handler) throws IOException {
		this.handler = handler;
		// Loopback only, so only clients on this machine can connect; the backlog of 1 lets at
		// most one wait while another is served.
		server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(this::serve, "DAP server");
		// A daemon thread, so listening does not keep the JVM running.
		thread.setDaemon(true);
		thread.start();
	}

	private void serve() {
		while (!server.isClosed()) {
			try (Socket socket = server.accept()) {
				// Set under the lock that sendMessage takes; numbering starts again for each
				// client.
				synchronized (this) {
					this.socket = socket;
					out = socket.getOutputStream();
					seq = 0;
				}
				InputStream in = new BufferedInputStream(socket.getInputStream());
				// Left only by an IOException: end of stream, a frame without Content-Length, or
				// the socket closed by stop or close.
				while (true) {
					DebugAdapterProtocolMessage message = new DebugAdapterProtocolMessage(readContent(in));
					try {
						handler.handleMessage(message);
					} catch (RuntimeException e) {
						// A message that can't be handled (such as a request with an unknown
						// command) is dropped, and the session goes on.
						e.printStackTrace();
					}
				}
			} catch (IOException e) {
				// The connection has ended (or the server was closed): wait for the next client.
			}
			// With out null, sendMessage drops messages until a client connects.
			synchronized (this) {
				socket = null;
				out = null;
			}
		}
	}

	private static String readContent(InputStream in) throws IOException {
		int length = -1;
		String line;
		// Headers end at an empty line; the name is matched in any case, and other headers are
		// skipped.
		while (!(line = readLine(in)).isEmpty()) {
			if (line.regionMatches(true, 0, "Content-Length:", 0, 15)) {
				length = Integer.parseInt(line.substring(15).trim());
			}
		}
		if (length < 0) {
			throw new IOException("Message without Content-Length");
		}
		byte[] content = in.readNBytes(length);
		if (content.length < length) {
			throw new EOFException();
		}
		return new String(content, StandardCharsets.UTF_8);
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int c;
		// A CR is dropped, so CRLF and LF line endings both work.
		while ((c = in.read()) != '\n') {
			if (c < 0) {
				throw new EOFException();
			}
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	/**
	 * Numbers the message and sends it to the client; without a client it is dropped.
	 */
	public synchronized void sendMessage(ProtocolMessage message) {
		if (out == null) {
			return;
		}
		// The first message sent to each client gets seq 1.
		message.setSeq(++seq);
		byte[] content = message.toJSON().toString().getBytes(StandardCharsets.UTF_8);
		try {
			out.write(("Content-Length: " + content.length + "\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(content);
			out.flush();
		} catch (IOException e) {
			// The connection is lost; the reading thread ends it.
		}
	}

	/**
	 * Ends the connection to the current client; the next client may then connect.
	 */
	public synchronized void stop() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}
		out = null;
	}

	/**
	 * Ends the connection and stops listening for good.
	 */
	public synchronized void close() {
		stop();
		try {
			server.close();
		} catch (IOException e) {
			// already closed
		}
	}

	public synchronized boolean isConnected() {
		return out != null;
	}
}
