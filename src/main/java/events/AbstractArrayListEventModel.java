package events;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * EventModel that collects the events of the frame in progress in an ArrayList; the system
 * supplies the texts and its position through the protected hooks.
 */
public abstract class AbstractArrayListEventModel implements EventModel {

	private final EventType[] eventTypes;
	/**
	 * Only the frame in progress is added to. getEvents never hands out this list.
	 */
	private ArrayList<Event> frameEvents = new ArrayList<>();
	/**
	 * The field is volatile, so a reader on another thread sees the whole list of the last
	 * finished frame.
	 */
	private volatile List<Event> lastFrameEvents = Collections.emptyList();

	public AbstractArrayListEventModel(EventType[] eventTypes) {
		this.eventTypes = eventTypes;
	}

	/**
	 * Records an event of the frame in progress
	 * @param eventType the kind of event
	 * @param scanline the scanline it happened on
	 * @param dot the dot of the scanline it happened at
	 * @param oldValue the value before, or the value read
	 * @param newValue the value written, below 0 for a read
	 * @param pc the virtual address of the instruction that caused it
	 * @param detailsData data describing it, e.g. the address accessed
	 * @param details a description, or null to have getDetails describe it
	 */
	public void addEvent(EventType eventType, int scanline, int dot, int oldValue, int newValue, int pc, int detailsData, String details) {
		frameEvents.add(new Event(eventType.ordinal(), scanline, dot, oldValue, newValue, pc, detailsData, details));
	}

	@Override
	public void finishFrame() {
		// The list is wrapped before it is published and then replaced, so the published list is
		// never added to again.
		lastFrameEvents = Collections.unmodifiableList(frameEvents);
		frameEvents = new ArrayList<>();
	}

	@Override
	public EventType[] getEventTypes() {
		// A copy is returned, so callers cannot change the types the model holds.
		return eventTypes.clone();
	}

	@Override
	public List<Event> getEvents() {
		return lastFrameEvents;
	}

	@Override
	public String getEventPC(Event event) {
		return pcToString(event.getPC());
	}

	@Override
	public String getEventDetails(Event event) {
		return event.getDetails() != null ? event.getDetails() : getDetails(event);
	}

	@Override
	public boolean isReadEvent(Event event) {
		return isRead(event);
	}

	@Override
	public int[] getCurrentPosition() {
		// The order is scanline, dot, then PC.
		return new int[] { getCurrentScanline(), getCurrentDot(), getCurrentPC() };
	}

	protected abstract String pcToString(int pc);

	protected abstract String getDetails(Event event);

	protected abstract int getCurrentScanline();

	protected abstract int getCurrentDot();

	protected abstract int getCurrentPC();

	protected abstract boolean isRead(Event event);
}
