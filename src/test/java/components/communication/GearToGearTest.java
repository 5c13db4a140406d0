/*
 * Tests the GearToGear link: without a peer, each port reads back the value written to it; two
 * instances joined over a local socket pass parallel bits and a serial byte to each other, with
 * reads polled until the data arrives.
 */
package components.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

class GearToGearTest {

	/**
	 * Polls up to 250 times at 20 ms, about five seconds, then asserts the condition once more.
	 */
	private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++)
			Thread.sleep(20);
		assertTrue(condition.getAsBoolean());
	}

	@Test
	void unconnectedPortsReadBackWhatWasWritten() {
		GearToGear link = new GearToGear();
		for (int port = 1; port <= 5; port++)
			link.writePort(port, 0x10 + port, 0);
		for (int port = 1; port <= 5; port++)
			assertEquals(0x10 + port, link.readPort(port, 0));
	}

	@Test
	void twoEndsExchangeParallelAndSerialData() throws Exception {
		int port;
		// Binding to port 0 yields a free port number; the socket is closed so that a can listen
		// on it.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		GearToGear a = new GearToGear(), b = new GearToGear();
		a.listen("localhost", port);
		b.connect("localhost", port);
		waitFor(a::isConnected);

		// parallel: a drives bits 0-3, b reads them on its input bits
		a.writePort(2, 0x70, 0);
		b.writePort(2, 0x0f, 0);
		a.writePort(1, 0x05, 0);
		waitFor(() -> (b.readPort(1, 0) & 0x0f) == 0x05);

		// serial at 4800 baud: a sends, b receives with its status bit until port 4 is read
		a.writePort(5, 0x10, 0);
		b.writePort(5, 0x20, 0);
		a.writePort(3, 0x99, 0);
		assertEquals(1, a.readPort(5, 0) & 1);
		// Integer arithmetic gives 35795450 / 4800 = 7457 cycles, the span of ten bits at 4800
		// baud.
		a.update(3579545 * 10 / 4800);
		assertEquals(0, a.readPort(5, 0) & 1);
		waitFor(() -> (b.readPort(5, 0) & 2) != 0);
		assertEquals(0x99, b.readPort(4, 0));
		assertEquals(0, b.readPort(5, 0) & 2);
		a.shutdown();
		b.shutdown();
	}
}
