package events.systems;

import events.EventType;

/**
 * A kind of event of the MSX, of MSXEventTypes or MSX2EventTypes
 */
public interface MSXEventType extends EventType {
}
