package variables;

import system.MasterSystem;

/**
 * The input device plugged into a port of a Master System. Its value is the name of the device
 * and its variables are the buttons of the device.
 */
class PlayerInputVariable extends AbstractVariable {
	private final MasterSystem system;
	private final int port;
	/**
	 * The button names the buttons were created for; they change when another device is plugged in.
	 */
	private String[] buttonNames;
	/**
	 * Empty until the first call of getVariables.
	 */
	private Variable[] buttons = NO_VARIABLES;

	PlayerInputVariable(String name, MasterSystem system, int port) {
		super(name);
		this.system = system;
		this.port = port;
	}

	@Override
	public String getValue() {
		return system.getInputDeviceName(port);
	}

	@Override
	public Variable[] getVariables() {
		String[] names = system.getButtonNames(port);
		// Compared by identity: the buttons are made again whenever the system returns another
		// array, even one with the same names.
		if (names != buttonNames) {
			Variable[] variables = new Variable[names.length];
			for (int i = 0; i < names.length; i++)
				variables[i] = new ButtonVariable(this, names[i], "Boolean", system, port, i);
			buttons = variables;
			buttonNames = names;
		}
		return buttons;
	}
}
