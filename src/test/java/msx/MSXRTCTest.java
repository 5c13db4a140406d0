package msx;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class MSXRTCTest {

	/**
	 * Port 0 selects a register and port 1 reads or writes it.
	 */
	private static void write(MSXRTC rtc, int register, int value) {
		rtc.writeByte(0, register);
		rtc.writeByte(1, value);
	}

	private static int read(MSXRTC rtc, int register) {
		rtc.writeByte(0, register);
		return rtc.readByte(1);
	}

	@Test
	void theTimeCountsOnFromWhatIsSetAndTheMemoryBlocksKeepTheirNibbles() throws Exception {
		final MSXRTC rtc = new MSXRTC();
		// Block 0: Thursday 28 February of 1980 + 44, 23:59:59
		write(rtc, 13, 0);
		final int[] time = {9, 5, 9, 5, 3, 2, 4, 8, 2, 2, 0, 4, 4};
		// The seconds go last, so that the time can't pass a second before all is set
		for (int register = time.length - 1; register >= 0; register--)
			write(rtc, register, time[register]);
		// A second later it is the leap day
		final int[] leapDay = {0, 0, 0, 0, 0, 0, 5, 9, 2, 2, 0, 4, 4};
		// The clock follows real time. Seconds may have moved on further, so only registers from 2
		// upwards are checked.
		Thread.sleep(1000);
		for (int register = 2; register < leapDay.length; register++)
			assertEquals(0xF0 | leapDay[register], read(rtc, register), "register " + register);

		// Block 2 is memory: what is written there does not change the time
		write(rtc, 13, 2);
		write(rtc, 3, 0x1A);
		// Of 0x1A only the low nybble, A, is kept.
		assertEquals(0xFA, read(rtc, 3));
		assertEquals(0xF2, read(rtc, 13));
		write(rtc, 13, 0);
		assertEquals(0xF0, read(rtc, 3));
		// Port 0 reads 0xFF.
		assertEquals(0xFF, rtc.readByte(0));
	}
}
