package network;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * One end of a link cable to a second running instance of the program, over TCP.
 * One instance listens, the other connects; messages are a kind byte and a value byte.
 */

public abstract class Link {

	private ServerSocket server;
	/**
	 * Volatile because isConnected reads it without taking the lock.
	 */
	private volatile Socket socket;
	private DataOutputStream out;

	/**
	 * Waits in the background for the other end to connect
	 */

	public synchronized void listen(String host, int port) throws IOException {
		disconnect();
		// A backlog of 1, since only one other end is ever awaited.
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getByName(host));
		this.server = server;
		Thread thread = new Thread(() -> {
			try {
				// Blocks until a connection arrives, or until disconnect closes the server socket,
				// which throws and ends this thread.
				Socket socket = server.accept();
				// Once one end is connected, no further connection is accepted.
				server.close();
				open(socket);
			} catch (IOException e) {
				// closed before anybody connected
			}
		}, "Link listener");
		thread.setDaemon(true);
		thread.start();
	}

	public synchronized void connect(String host, int port) throws IOException {
		disconnect();
		open(new Socket(host, port));
	}

	public synchronized void disconnect() {
		try {
			if (server != null)
				server.close();
			if (socket != null)
				socket.close();
		} catch (IOException e) {
			// already closed
		}
		server = null;
		socket = null;
	}

	public boolean isConnected() {
		return socket != null;
	}

	private synchronized void open(final Socket socket) throws IOException {
		// Each two-byte message goes out at once instead of being held back to coalesce with later
		// data.
		socket.setTcpNoDelay(true);
		out = new DataOutputStream(socket.getOutputStream());
		final DataInputStream in = new DataInputStream(socket.getInputStream());
		// The socket is set only after out exists, so send never finds a socket without its
		// stream.
		this.socket = socket;
		Thread thread = new Thread(() -> {
			try {
				while (true) {
					int kind = in.readUnsignedByte();
					received(kind, in.readUnsignedByte());
				}
			} catch (IOException e) {
				// connection closed
			}
			synchronized (Link.this) {
				// A newer connection may already have replaced this one, so only this socket is
				// cleared.
				if (Link.this.socket == socket)
					Link.this.socket = null;
			}
			// Runs on the reader thread, outside the lock.
			disconnected();
		}, "Link reader");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Sends a message to the other end
	 * @return false if no other end is connected
	 */

	protected synchronized boolean send(int kind, int value) {
		if (socket == null)
			return false;
		try {
			out.writeByte(kind);
			out.writeByte(value);
			out.flush();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	protected abstract void received(int kind, int value);

	protected void disconnected() {
	}
}
