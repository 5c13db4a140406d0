package components.input;

/**
 * Input device read through a data port, told when each frame ends
 */
public interface FrameInputDevice extends InputDevice {

	/**
	 * Returns the data the device puts on the port's lines
	 * @param ticks the cycles elapsed since the last update
	 * @return the data on the port's lines
	 */
	public int readData(int ticks);

	/**
	 * Notifies the device that a frame has finished
	 */
	public void frameFinished();
}
