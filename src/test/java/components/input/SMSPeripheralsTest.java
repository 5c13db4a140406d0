package components.input;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.BitSet;

import org.junit.jupiter.api.Test;

import components.video.SMS2VDP;
import components.video.TMS9918A;

/**
 * The read sequences of the SMS peripherals on port A, with the TR and TH lines driven as the
 * console drives them: setPins(tr, th, time), then a read of bits 0-5 of port 0xDC (TH is bit 6
 * of port 0xDD).
 */
class SMSPeripheralsTest {

	/**
	 * Buttons are BitSet bits indexed by id; listeners are ignored.
	 */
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
	void lightPhaserPullsItsTHLowWhileItSeesTheBeam() {
		SMS2VDP vdp = new SMS2VDP(262);
		vdp.reset();
		do vdp.update(vdp.getTimer()); while (vdp.getLine() != 0);
		vdp.update(TMS9918A.CYCLES_PER_LINE * 100 - 1);
		SMSLightPhaser phaserA = new SMSLightPhaser(0, buttons, pointer);
		SMSLightPhaser phaserB = new SMSLightPhaser(1, buttons, pointer);
		phaserA.setVDP(vdp);
		phaserB.setVDP(vdp);
		// the window of port B's gun on line 100 is dots 131 to 141, about 87 to 94 cycles in
		vdp.setTH1cycles(131, 141);
		vdp.update(1);
		assertEquals(0xff, phaserB.readData(0));
		assertEquals(0xbf, phaserB.readData(90)); // TH, bit 6, low
		assertEquals(0xff, phaserA.readData(90)); // port A's gun has a TH line of its own
		// Button 18 is the trigger of port B's gun, 12 that of port A's.
		buttons.down.set(18);
		assertEquals(0xaf, phaserB.readData(90)); // trigger on bit 4, active low
		assertEquals(0xff, phaserA.readData(90));
		buttons.down.set(12);
		assertEquals(0xef, phaserA.readData(90));
	}

	@Test
	void paddleSendsPositionAsTwoNybblesSelectedByTH() {
		pointer.x = 0xa5;
		SMSPaddleControl paddle = new SMSPaddleControl(0, true, buttons, pointer);
		paddle.setPins(true, false, 0);
		// 0xa5 splits into the nybbles 0x5 and 0xa.
		assertEquals(0x15, read(paddle)); // TH low: low nybble, bit 5 clear
		paddle.setPins(true, true, 0);
		assertEquals(0x3a, read(paddle)); // TH high: high nybble, bit 5 set
		buttons.down.set(12);
		assertEquals(0x2a, read(paddle)); // button on bit 4, active low
		// the Japanese paddle flips the nybble on its own clock
		SMSPaddleControl japanese = new SMSPaddleControl(0, false, buttons, pointer);
		int first = read(japanese);
		japanese.update(198);
		// After 198 cycles the other nybble shows: bit 5 flips, and 0x5 and 0xa differ in all four
		// low bits.
		assertEquals(first ^ 0x20 ^ 0x0f, read(japanese));
	}

	@Test
	void sportsPadSendsAxisDeltasOnTHEdges() {
		SMSSportsPad pad = new SMSSportsPad(0, buttons, pointer);
		// The first frameFinished only takes the starting position.
		pad.frameFinished();
		pointer.x = 128 - 0x12;
		pointer.y = 96 + 3;
		pad.frameFinished(); // deltas of this frame: x 0x12, y -3 (0xFD)
		int[] expected = { 0x31, 0x32, 0x3f, 0x3d };
		// TH low then high sends the high then the low nybble, x before y; bits 4 and 5 stay high
		// while no button is held.
		for (int i = 0; i < 4; i++) {
			boolean th = (i & 1) != 0;
			pad.setPins(true, th, 0);
			assertEquals(expected[i], read(pad), "read " + i);
		}
		buttons.down.set(13);
		assertEquals(0x1d, read(pad)); // button 2 on bit 5, active low
		pad.setPins(true, false, 0);
		assertEquals(0x1f, read(pad)); // the high nybble of a negative delta leaves the button bits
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
		// y counts upward as positive, so 20 up reads 20.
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
		// Left 3 and down 2 read as two's complement 0xfd and 0xfe, with both sign bits in byte 1.
		assertEquals(0xfd, packet[2]);
		assertEquals(0xfe, packet[3]);
		// player B's mouse has a Start button of its own
		SegaMegaMouse mouseB = new SegaMegaMouse(1, buttons, pointer);
		buttons.down.set(26);
		mouseB.setPins(true, true, 0);
		mouseB.setPins(true, false, 0);
		// Button 26 appears as bit 3 of byte 1.
		assertEquals(0x08, readPacket(mouseB)[1]);
	}

	@Test
	void consoleButtonsKeepBitsOfTheirOwnInTheRecordedInputState() {
		SMSButtons console = new SMSButtons(buttons);
		SMSPad pad = new SMSPad(0, buttons);
		buttons.down.set(23); // Pause
		buttons.down.set(8); // Up
		// 0x10 means Reset is not pressed; with button 20 down it reads 0x00.
		assertEquals(0x10, console.getResetButtonState());
		// the input state is recorded as MasterSystem.getInputState makes it
		int state = pad.getState() | console.getState();
		buttons.down.clear();
		// and replayed as MasterSystem.setInputState does
		pad.setState(state);
		console.setState(state);
		// Up comes back as bit 0 low.
		assertEquals(0x3e, read(pad));
		assertTrue(console.isPauseButtonPressed());
		assertEquals(0x10, console.getResetButtonState());
		// pad buttons alone (Up, Down, Left) press no console button
		pad.setState(0x07);
		console.setState(0x07);
		assertFalse(console.isPauseButtonPressed());
		assertFalse(console.isStartButtonPressed());
		assertEquals(0x10, console.getResetButtonState());
		buttons.down.set(20);
		assertEquals(0x00, console.getResetButtonState());
		assertEquals(SMSInputDevice.DEVICE_NAMES[1], SMSButtons.getInputDeviceName(pad));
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
