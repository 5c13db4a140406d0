/*
 * Exposes one button of one input port as an editable Boolean variable. Reading asks the system
 * whether the button is down, and writing sets an override for that same port and button.
 */
package variables;

import system.MasterSystem;

/**
 * Boolean variable for a single button of an input port.
 */
class ButtonVariable extends AbstractVariable {
	private final PlayerInputVariable owner;
	private final MasterSystem system;
	private final int port;
	private final int button;

	ButtonVariable(PlayerInputVariable owner, String name, String type, MasterSystem system, int port, int button) {
		super(name, type);
		this.owner = owner;
		this.system = system;
		this.port = port;
		this.button = button;
	}

	public String getValue() {
		return Boolean.toString(system.isButtonDown(port, button));
	}

	public boolean isEditable() {
		return true;
	}

	public void setValue(long value) {
		// Any nonzero value presses the button and zero releases it, so 2 and -1 both count as
		// pressed.
		system.setButtonDownOverride(port, button, value != 0);
	}
}
