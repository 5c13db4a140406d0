package components.communication;

import network.Link;

/**
 * The Game Gear's end of a Gear-to-Gear cable (ports 1-5): port 1 is the parallel data, port 2 its direction
 * (bits set are inputs) and NMI enable, port 3 the byte to send, port 4 the byte received and port 5 the serial
 * control (bits 7-6 baud rate, bit 5 receive enable, bit 4 send enable) and status (bit 1 received, bit 0 sending).
 * With nothing connected, the ports read back what was written to them.
 */

public class GearToGear extends Link {

	private static final int PARALLEL = 1;
	private static final int SERIAL = 2;
	private static final int CYCLES_PER_SECOND = 3579545;
	private static final int[] BAUD_RATES = { 4800, 2400, 1200, 300 };

	private final int[] regs = new int[6];
	/**
	 * Lines read high (0x7f) until the remote end sends its lines; volatile because received
	 * updates these fields apart from the port accesses.
	 */
	private volatile int remoteParallel = 0x7f;
	private volatile int receivedData;
	private volatile boolean receiveFull;
	private int transmitCycles;

	public int readPort(int port, int cycle) {
		// Unconnected, every port echoes its last write, including the status bits of port 5.
		if (!isConnected())
			return regs[port];
		switch (port) {
			case 1:
				// Bit 7 reads as written; each of bits 6-0 comes from the remote end where port 2
				// makes it an input, else from port 1. E.g. port 2 = 0x0f gives the low nibble
				// from the remote end.
				return (regs[1] & 0x80) | (regs[1] & ~regs[2] & 0x7f) | (remoteParallel & regs[2] & 0x7f);
			case 4:
				// Reading the received byte clears the received flag of port 5.
				receiveFull = false;
				return receivedData;
			case 5:
				return (regs[5] & 0xf8) | (receiveFull ? 2 : 0) | (transmitCycles > 0 ? 1 : 0);
			default:
				return regs[port];
		}
	}

	public void writePort(int port, int value, int cycle) {
		// Every write is stored, which the unconnected echo relies on.
		regs[port] = value;
		// Only output lines are sent. A serial byte counts as sending for 10 bits only when send
		// succeeds, e.g. at 4800 baud 3579545 * 10 / 4800 = 7457 cycles.
		if (port == 1 || port == 2)
			send(PARALLEL, regs[1] & ~regs[2] & 0x7f);
		else if (port == 3 && (regs[5] & 0x10) != 0 && send(SERIAL, value))
			transmitCycles = CYCLES_PER_SECOND * 10 / BAUD_RATES[regs[5] >> 6];
	}

	public void update(int cycles) {
		transmitCycles = Math.max(0, transmitCycles - cycles);
	}

	public void shutdown() {
		disconnect();
	}

	@Override
	protected void received(int kind, int value) {
		// With receive disabled (port 5 bit 5 clear) a serial byte is dropped.
		if (kind == PARALLEL)
			remoteParallel = value;
		else if ((regs[5] & 0x20) != 0) {
			receivedData = value;
			receiveFull = true;
		}
	}
}
