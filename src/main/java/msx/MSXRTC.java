package msx;

import java.time.LocalDateTime;

/**
 * The RP5C01 real-time clock of the MSX2 on ports 0xB4 (register select) and 0xB5 (data).
 * It has 4 blocks of 13 4-bit registers, chosen with bits 0-1 of the mode register 13. Block 0 is
 * the time, block 1 the alarm and the 12/24 hour and leap year registers, blocks 2 and 3 are
 * memory that the BIOS keeps its settings in. The time runs from the PC's clock, shifted by what
 * the software sets.
 */
public class MSXRTC {

	private static final int MODE_REGISTER = 13;
	/**
	 * The time registers count years from this year.
	 */
	private static final int BASE_YEAR = 1980;

	private final int[][] blocks = new int[4][13];
	private int mode;
	private int selectedRegister;
	/**
	 * How far the clock is ahead of the PC's clock, in seconds.
	 */
	private long offsetSeconds;

	/**
	 * Reads a port.
	 * @param port 0 for the register select port, 1 for the data port
	 * @return the 4 bits of the selected register, with the upper bits set
	 */
	public int readByte(int port) {
		if (port == 0)
			return 0xFF;
		return 0xF0 | readRegister(selectedRegister);
	}

	/**
	 * Writes a port.
	 * @param port 0 for the register select port, 1 for the data port
	 * @param value the value
	 */
	public void writeByte(int port, int value) {
		if (port == 0)
			selectedRegister = value & 0x0F;
		else
			writeRegister(selectedRegister, value & 0x0F);
	}

	private int readRegister(int register) {
		if (register == MODE_REGISTER)
			return mode;
		if (register > MODE_REGISTER)
			return 0x0F; // test and reset registers can only be written
		final int block = mode & 3;
		if (block == 0)
			return getTimeDigits()[register];
		if (block == 1 && register == 11)
			return (getTime().getYear() - BASE_YEAR) & 3; // leap year counter
		return blocks[block][register];
	}

	private void writeRegister(int register, int value) {
		if (register == MODE_REGISTER) {
			mode = value;
			return;
		}
		if (register > MODE_REGISTER)
			return;
		final int block = mode & 3;
		if (block == 0) {
			final int[] digits = getTimeDigits();
			digits[register] = value;
			setTime(digits);
		}
		else
			blocks[block][register] = value;
	}

	private LocalDateTime getTime() {
		return LocalDateTime.now().plusSeconds(offsetSeconds);
	}

	/**
	 * The time as the registers of block 0 hold it: seconds, minutes and hours as units and tens,
	 * the day of the week, the day, the month and the year as units and tens.
	 */
	private int[] getTimeDigits() {
		final LocalDateTime time = getTime();
		final int year = (time.getYear() - BASE_YEAR) % 100;
		return new int[] {
			time.getSecond() % 10, time.getSecond() / 10,
			time.getMinute() % 10, time.getMinute() / 10,
			time.getHour() % 10, time.getHour() / 10,
			time.getDayOfWeek().getValue() % 7,
			time.getDayOfMonth() % 10, time.getDayOfMonth() / 10,
			time.getMonthValue() % 10, time.getMonthValue() / 10,
			year % 10, year / 10
		};
	}

	private void setTime(int[] digits) {
		// Digits are written one at a time, so a date may be out of range for a while. The fields
		// are added up instead of checked, so day 31 of a 30-day month runs into the next month.
		final LocalDateTime time = LocalDateTime.of(BASE_YEAR + digits[12] * 10 + digits[11], 1, 1, 0, 0)
				.plusMonths(Math.max(0, digits[10] * 10 + digits[9] - 1))
				.plusDays(Math.max(0, digits[8] * 10 + digits[7] - 1))
				.plusHours(digits[5] * 10 + digits[4])
				.plusMinutes(digits[3] * 10 + digits[2])
				.plusSeconds(digits[1] * 10 + digits[0]);
		offsetSeconds = java.time.Duration.between(LocalDateTime.now(), time).getSeconds();
	}
}
