/*
 * Tests Network's emulated serial link through a listener that queues each callback, so the test
 * thread can wait for them in order. Each transfer reports "started" and then the byte received.
 * An internal-clock transfer (control 0x81) with no peer, or with a peer that has not started its
 * own transfer, reads 0xFF. An external-clock transfer (0x80) waits instead. Two instances joined
 * on a loopback port swap bytes once the slave's transfer is waiting before the master's starts.
 */
package network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class NetworkTest {

	/** Records what a Game Boy would see: "started" and the incoming byte */
	static class Recorder implements SerialTransferListener {
		/**
		 * Holds 16 events; add throws IllegalStateException when the queue is full rather than
		 * blocking the callback.
		 */
		final BlockingQueue<Object> events = new ArrayBlockingQueue<>(16);

		@Override
		public void transferStarted() {
			events.add("started");
		}

		@Override
		public void transferFinished(int incomingData) {
			events.add(incomingData);
		}

		Object next() throws InterruptedException {
			// Returns null after 5 seconds, so a missing event fails the assertion instead of
			// hanging the test.
			return events.poll(5, TimeUnit.SECONDS);
		}
	}

	static int freePort() throws Exception {
		// Port 0 makes the system pick a free port; the socket is closed again so that listen can
		// bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	@Test
	void unconnectedInternalClockTransferReadsFF() throws Exception {
		Network network = new Network();
		Recorder recorder = new Recorder();
		network.setSerialTransferListener(recorder);
		network.startSerialTransfer(0x42, 0x81);
		assertEquals("started", recorder.next());
		assertEquals(0xff, recorder.next());
		// external clock: waits for the other side
		network.startSerialTransfer(0x42, 0x80);
		// A null after 200 ms shows that no callback came for the external-clock transfer.
		assertEquals(null, recorder.events.poll(200, TimeUnit.MILLISECONDS));
	}

	@Test
	void twoEndsExchangeBytes() throws Exception {
		int port = freePort();
		Network master = new Network(), slave = new Network();
		Recorder masterEvents = new Recorder(), slaveEvents = new Recorder();
		master.setSerialTransferListener(masterEvents);
		slave.setSerialTransferListener(slaveEvents);
		slave.listen("localhost", port);
		master.connect("localhost", port);
		// The connection is made in the background; this waits up to 100 × 20 ms = 2 s for the
		// slave to see it.
		for (int i = 0; i < 100 && !slave.isConnected(); i++)
			Thread.sleep(20);
		assertTrue(slave.isConnected());

		// The slave's external-clock transfer is started first, so it is waiting when the master's
		// clock arrives.
		slave.startSerialTransfer(0x55, 0x80);
		master.startSerialTransfer(0xaa, 0x81);
		assertEquals("started", masterEvents.next());
		assertEquals(0x55, masterEvents.next());
		assertEquals("started", slaveEvents.next());
		assertEquals(0xaa, slaveEvents.next());

		// the other side not ready: the master reads 0xFF
		master.startSerialTransfer(0x01, 0x81);
		assertEquals("started", masterEvents.next());
		assertEquals(0xff, masterEvents.next());

		// a lost connection ends a waiting transfer
		slave.disconnect();
		// Waits for the master to notice the closed connection before it starts a transfer that
		// would otherwise wait.
		for (int i = 0; i < 100 && master.isConnected(); i++)
			Thread.sleep(20);
		master.startSerialTransfer(0x02, 0x81);
		assertEquals("started", masterEvents.next());
		assertEquals(0xff, masterEvents.next());
		master.disconnect();
	}
}
