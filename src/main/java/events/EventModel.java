package events;

import java.util.List;

/**
 * The events of a system, recorded frame by frame
 */
public interface EventModel {

	/**
	 * Returns the kinds of events, indexed by Event.getType
	 * @return the kinds of events
	 */
	public EventType[] getEventTypes();

	/**
	 * Returns the events of the last finished frame, in the order they happened
	 * @return the events of the last finished frame
	 */
	public List<Event> getEvents();

	/**
	 * Returns the address of the instruction that caused an event, as text
	 * @param event an event
	 * @return the address of the instruction
	 */
	public String getEventPC(Event event);

	/**
	 * Returns the description of an event, or null
	 * @param event an event
	 * @return the description of the event
	 */
	public String getEventDetails(Event event);

	/**
	 * Returns whether an event is a read
	 * @param event an event
	 * @return whether the event is a read
	 */
	public boolean isReadEvent(Event event);

	/**
	 * Returns where the system is in the frame: scanline, dot and the virtual address of the
	 * program counter
	 * @return the scanline, dot and program counter
	 */
	public int[] getCurrentPosition();

	/**
	 * Returns the type of the events of breakpoints
	 * @return the type of the events of breakpoints
	 */
	public int getBreakpointEventId();

	/**
	 * Returns the type of the events of exceptions
	 * @return the type of the events of exceptions
	 */
	public int getExceptionEventId();

	/**
	 * Ends the frame: its events become the events of the last finished frame
	 */
	public void finishFrame();
}
