package events;

/**
 * Something that happened during a frame: a register or memory access, an interrupt, a
 * breakpoint. A read has a new value below 0.
 */
public class Event {

	/**
	 * The kind is stored as an ordinal of the system's EventType list rather than as an EventType,
	 * so one class serves the events of every system.
	 */
	private final int type;
	/**
	 * The position in the frame where the event happened, as getCurrentPosition of EventModel
	 * reports it.
	 */
	private final int scanline, dot;
	/**
	 * A read stores a new value below 0, so only a new value of 0 or more is one that was written.
	 */
	private final int oldValue, newValue;
	private final int pc;
	private final int detailsData;
	private final String details;

	public Event(int type, int scanline, int dot, int oldValue, int newValue, int pc, int detailsData, String details) {
		this.type = type;
		this.scanline = scanline;
		this.dot = dot;
		this.oldValue = oldValue;
		this.newValue = newValue;
		this.pc = pc;
		this.detailsData = detailsData;
		this.details = details;
	}

	/**
	 * Returns the index of the event's kind (EventType.ordinal)
	 * @return the index of the event's kind
	 */
	public int getType() {
		return type;
	}

	public int getScanline() {
		return scanline;
	}

	public int getDot() {
		return dot;
	}

	public int getOldValue() {
		return oldValue;
	}

	public int getNewValue() {
		return newValue;
	}

	/**
	 * Returns the virtual address of the instruction that caused the event
	 * @return the virtual address of the instruction
	 */
	public int getPC() {
		return pc;
	}

	/**
	 * Returns the data the system gave to describe the event, e.g. the address accessed
	 * @return the data describing the event
	 */
	public int getDetailsData() {
		return detailsData;
	}

	/**
	 * Returns the description the system gave, or null
	 * @return the description the system gave
	 */
	public String getDetails() {
		return details;
	}
}
