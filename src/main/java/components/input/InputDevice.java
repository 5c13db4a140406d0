package components.input;

/**
 * A device that can be plugged into an input port of a system
 */
public interface InputDevice {
}
