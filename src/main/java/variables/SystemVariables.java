package variables;

import system.DebuggableSystem;
import system.GameBoy;
import system.MSX;
import system.MasterSystem;

/**
 * Creates the variables of the system the debugger shows.
 */
public final class SystemVariables {
	private SystemVariables() {
	}

	/**
	 * @return the variables of the system, or null for a system without any
	 */
	public static Variables create(DebuggableSystem system) {
		// The first matching type decides.
		if (system instanceof MasterSystem)
			return new MasterSystemVariables((MasterSystem) system);
		if (system instanceof MSX)
			return new MSXVariables((MSX) system);
		if (system instanceof GameBoy)
			return new GameBoyVariables((GameBoy) system);
		// Callers must handle null for any other system.
		return null;
	}
}
