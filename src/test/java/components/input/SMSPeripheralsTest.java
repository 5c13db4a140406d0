package components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

/**
 * The read sequences of the SMS peripherals on port A, with the TR and TH lines driven as the
 * console drives them: setPins(tr, th, time), then a read of bits 0-5 of port 0xDC (TH is bit 6
 * of port 0xDD).
 */
class SMSPeripheralsTest {

	static class Buttons implements ButtonInputProvider {
		final BitSet down = new BitSet();

		@Override
		public boolean isButtonDown(int id) {
			return down.get(id);
		}

		@Override
		public void addButtonListener(ButtonListener listener) {}

		@Override
		public void removeButtonListener(ButtonListener listener) {}
	}

	/** A mouse on a 256x192 screen whose centre is (128, 96) */
	static class Pointer implements PointerInputProvider {
		int x = 128, y = 96;

		@Override
		public int getX() {
			return x;
		}

		@Override
		public int getY() {
			return y;
		}

		@Override
		public boolean isOnScreen() {
			return true;
		}

		@Override
		public void frameFinished() {}

		@Override
		public void moveCursorToCenter() {
			x = 128;
			y = 96;
		}
	}

	final Buttons buttons = new Buttons();
	final Pointer pointer = new Pointer();

	static int read(SMSInputDevice device) {
		return device.readData(0) & 0x3f;
	}

	@Test
	void paddleSendsPositionAsTwoNybblesSelectedByTH() {
		pointer.x = 0xa5;
		SMSPaddleControl paddle = new SMSPaddleControl(0, true, buttons, pointer);
		paddle.setPins(true, false, 0);
		assertEquals(0x15, read(paddle)); // TH low: low nybble, bit 5 clear
		paddle.setPins(true, true, 0);
		assertEquals(0x3a, read(paddle)); // TH high: high nybble, bit 5 set
		buttons.down.set(12);
		assertEquals(0x2a, read(paddle)); // button on bit 4, active low
		// the Japanese paddle flips the nybble on its own clock
		SMSPaddleControl japanese = new SMSPaddleControl(0, false, buttons, pointer);
		int first = read(japanese);
		japanese.update(198);
		assertEquals(first ^ 0x20 ^ 0x0f, read(japanese));
	}

	@Test
	void sportsPadSendsAxisDeltasOnTHEdges() {
		SMSSportsPad pad = new SMSSportsPad(0, buttons, pointer);
		pad.frameFinished();
		pointer.x = 128 - 0x12;
		pointer.y = 96 + 3;
		pad.frameFinished(); // deltas of this frame: x 0x12, y -3 (0xFD)
		int[] expected = { 0x31, 0x32, 0x3f, 0x3d };
		for (int i = 0; i < 4; i++) {
			boolean th = (i & 1) != 0;
			pad.setPins(true, th, 0);
			assertEquals(expected[i], read(pad), "read " + i);
		}
		buttons.down.set(13);
		assertEquals(0x1d, read(pad)); // button 2 on bit 5, active low
	}

	@Test
	void megaMouseSendsPacketOnTREdgesWhileTHIsLow() {
		SegaMegaMouse mouse = new SegaMegaMouse(0, buttons, pointer);
		mouse.setPins(true, true, 0);
		assertEquals(0x30, read(mouse));
		mouse.setPins(true, false, 0); // TH low starts a packet
		assertEquals(0x3b, read(mouse));
		// first packet: no movement yet; the pointer is centred
		int[] packet = readPacket(mouse);
		assertEquals(0xff, packet[0]);
		assertEquals(0x00, packet[1]);
		assertEquals(0x00, packet[2]);
		assertEquals(0x00, packet[3]);
		mouse.setPins(true, true, 0);
		// second packet: 5 right, 20 up, left button held
		pointer.x = 128 + 5;
		pointer.y = 96 - 20;
		buttons.down.set(12);
		mouse.setPins(true, false, 0);
		packet = readPacket(mouse);
		assertEquals(0x01, packet[1]); // signs clear, left button
		assertEquals(5, packet[2]);
		assertEquals(20, packet[3]);
		mouse.setPins(true, true, 0);
		// moving left and down sets the sign bits
		pointer.x = 128 - 3;
		pointer.y = 96 + 2;
		buttons.down.clear();
		mouse.setPins(true, false, 0);
		packet = readPacket(mouse);
		assertEquals(0x30, packet[1]);
		assertEquals(0xfd, packet[2]);
		assertEquals(0xfe, packet[3]);
	}

	/** Reads the bytes of states 1 to 4, high nybble with TR low, then low nybble with TR high */
	static int[] readPacket(SegaMegaMouse mouse) {
		int[] bytes = new int[4];
		for (int i = 0; i < 4; i++) {
			mouse.setPins(false, false, 0);
			int high = read(mouse) & 0x0f;
			mouse.setPins(true, false, 0);
			bytes[i] = high << 4 | read(mouse) & 0x0f;
		}
		return bytes;
	}
}
