package msx;

import java.time.LocalDateTime;

/**
 * The RP5C01 real-time clock of the MSX2 on ports 0xB4 (register select) and 0xB5 (data).
 * It has 4 blocks of 13 4-bit registers, chosen with bits 0-1 of the mode register 13. Block 0 is
 * the time, block 1 the alarm and the 12/24 hour and leap year registers, blocks 2 and 3 are
 * memory that the BIOS keeps its settings in. The clock starts at the PC's time and counts the
 * seconds that pass from there on, carrying into minutes, hours, days, months and years as the
 * chip does, whatever the software sets.
 */
public class MSXRTC {

	private static final int MODE_REGISTER = 13;
	/**
	 * The year register counts from this year; the leap years are those it holds as multiples
	 * of 4.
	 */
	private static final int BASE_YEAR = 1980;
	private static final int[] DAYS_IN_MONTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

	/**
	 * 13 registers per block, indexed 0-12 by register number; the mode register is kept outside
	 * the blocks.
	 */
	private final int[][] blocks = new int[4][13];
	private int mode;
	private int selectedRegister;

	private int second, minute, hour, dayOfWeek, day, month, year;
	/**
	 * The PC's time in seconds up to which the clock has counted.
	 */
	private long countedUpTo;

	public MSXRTC() {
		final LocalDateTime now = LocalDateTime.now();
		second = now.getSecond();
		minute = now.getMinute();
		hour = now.getHour();
		// getValue gives 1 for Monday through 7 for Sunday; the modulo makes Sunday 0.
		dayOfWeek = now.getDayOfWeek().getValue() % 7;
		day = now.getDayOfMonth();
		month = now.getMonthValue();
		// Two digits counted from 1980: 2024 becomes 44.
		year = (now.getYear() - BASE_YEAR) % 100;
		// Seconds already counted into the fields above; count() adds only what has passed since.
		countedUpTo = System.currentTimeMillis() / 1000;
	}

	/**
	 * Reads a port.
	 * @param port 0 for the register select port, 1 for the data port
	 * @return the 4 bits of the selected register, with the upper bits set
	 */
	public int readByte(int port) {
		if (port == 0)
			return 0xFF;
		// Only 4 bits are stored; the upper nibble reads as 1s.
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
			return 0x0F; // the test and reset registers can only be written
		final int block = mode & 3;
		// Reads follow the year and give 0 in a leap year. A write here goes to the block array
		// and isn't read back.
		if (block == 1 && register == 11)
			return year & 3; // leap year counter
		if (block != 0)
			return blocks[block][register];
		// Counting first keeps the digits current at the moment of the read.
		count();
		switch (register) {
		case 0: return second % 10;
		case 1: return second / 10;
		case 2: return minute % 10;
		case 3: return minute / 10;
		case 4: return hour % 10;
		case 5: return hour / 10;
		case 6: return dayOfWeek;
		case 7: return day % 10;
		case 8: return day / 10;
		case 9: return month % 10;
		case 10: return month / 10;
		case 11: return year % 10;
		default: return year / 10;
		}
	}

	private void writeRegister(int register, int value) {
		if (register == MODE_REGISTER) {
			mode = value;
			return;
		}
		if (register > MODE_REGISTER)
			return;
		final int block = mode & 3;
		if (block != 0) {
			blocks[block][register] = value;
			return;
		}
		// Counted before the change, so time that has passed counts against the old value, not the
		// new digit.
		count();
		switch (register) {
		// Each write replaces one digit: second 37 becomes 35 after writing 5 to register 0, and
		// 27 after writing 2 to register 1.
		case 0: second = second / 10 * 10 + value; break;
		case 1: second = value * 10 + second % 10; break;
		case 2: minute = minute / 10 * 10 + value; break;
		case 3: minute = value * 10 + minute % 10; break;
		case 4: hour = hour / 10 * 10 + value; break;
		case 5: hour = value * 10 + hour % 10; break;
		case 6: dayOfWeek = value; break;
		case 7: day = day / 10 * 10 + value; break;
		case 8: day = value * 10 + day % 10; break;
		case 9: month = month / 10 * 10 + value; break;
		case 10: month = value * 10 + month % 10; break;
		case 11: year = year / 10 * 10 + value; break;
		default: year = value * 10 + year % 10; break;
		}
	}

	/**
	 * Counts the seconds that have passed since the last count.
	 */
	private void count() {
		final long now = System.currentTimeMillis() / 1000;
		// Second 50 with 75 seconds passed gives 125: second 5, with two minutes carried.
		long seconds = second + now - countedUpTo;
		countedUpTo = now;
		// Within the same minute only the seconds change.
		if (seconds < 60) {
			second = (int) seconds;
			return;
		}
		second = (int) (seconds % 60);
		final long minutes = minute + seconds / 60;
		minute = (int) (minutes % 60);
		final long hours = hour + minutes / 60;
		hour = (int) (hours % 24);
		// Days are stepped one at a time, so each month length and year end is applied. A long gap
		// takes one pass per day.
		for (long days = hours / 24; days > 0; days--) {
			dayOfWeek = (dayOfWeek + 1) % 7;
			if (++day > getDaysInMonth()) {
				day = 1;
				if (++month > 12) {
					month = 1;
					year = (year + 1) % 100;
				}
			}
		}
	}

	private int getDaysInMonth() {
		// A month set outside 1-12 counts as 31 days; the next carry then moves it to month 1.
		if (month < 1 || month > 12)
			return 31;
		// A year is a leap year when its stored value is a multiple of 4, which matches the real
		// years counted from 1980: 44 (2024) has a 29-day February.
		return month == 2 && year % 4 == 0 ? 29 : DAYS_IN_MONTH[month - 1];
	}
}
