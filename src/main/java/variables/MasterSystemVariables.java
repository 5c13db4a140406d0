/*
 * Builds the tree of debugger variables for a Master System or Game Gear, grouped by scope:
 * system, VDP, PSG, cartridge and, when present, FM. Each leaf is an anonymous variable that holds
 * the system or a component state object and queries it on every getValue call, so no values are
 * cached here. Editable leaves write back through the system's setter methods rather than through
 * the state objects. The scope map is built once in the constructor and passed to the superclass.
 */
package variables;

import assembler.HexStrings;

import components.cartridge.SMSCartridge;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.LinkedHashMap;
import java.util.Map;

import system.GameGear;
import system.MasterSystem;

/**
 * {@link Variables} implementation for {@link MasterSystem} and {@link GameGear} instances. 
 */
public final class MasterSystemVariables extends AbstractVariables {
	/**
	 * The length of this table, 11, sets how many register variables are built and the "[11]"
	 * label of the register group, and its index is the register number.
	 */
	private static final String[] VDP_REGISTER_NAMES = {
		"Mode Control No. 1",						// $00
		"Mode Control No. 2",						// $01
		"Name Table Base Address",					// $02
		"Color Table Base Address",					// $03
		"Pattern Generator Table Base Address",		// $04
		"Sprite Attribute Table Base Address",		// $05
		"Sprite Pattern Generator Table Base Address",	//$06
		"Overscan/Backdrop Color",					// $07
		"Background X Scroll",						// $08
		"Background Y Scroll",						// $09
		"Line counter"								// $0A
	};

	protected MasterSystemVariables(MasterSystem system) {
		super(createVariables(system));
	}

	/**
	 * A LinkedHashMap keeps insertion order, so scopes appear in the order they are added here,
	 * with the system scope named after the machine type first.
	 */
	private static Map<String,Variable[]> createVariables(MasterSystem system) {
		Map<String,Variable[]> map = new LinkedHashMap<String,Variable[]>();
		map.put(system instanceof GameGear ? "Game Gear" : "Master System", createSystemVariables(system));
		map.put("VDP", createVDPVariables(system));
		map.put("PSG", createPSGVariables(system));
		map.put("Cartridge", createCartridgeVariables(system));
		if (system.hasFM())
			map.put("FM", createFMVariables(system));
		return map;
	}

	private static Variable[] createVDPVariables(final MasterSystem system) {
		// The state object is fetched once and kept by the closures, which read the line, address
		// and registers from it each time.
		final TMS9918A.State vdp = system.getState().getVDPstate();
		final Variable[] registers = createVDPRegisterVariables(vdp, system);
		// Computed once because the register count never changes.
		final String lengthString = "[" + VDP_REGISTER_NAMES.length + "]";
		return new Variable[] {
			new AbstractVariable("Scanline") {
				@Override public String getValue() {
					return Integer.toString(vdp.getLine());
				}
			},
			new AbstractVariable("VDP Address") {
				@Override public String getValue() {
					return String.format("$%04X", vdp.getRegAddress());
				}
			},
			new AbstractVariable("VDP Registers") {
				@Override public String getValue() {
					return lengthString;
				}
				@Override public Variable[] getVariables() {
					return registers;
				}
			}
		};
	}

	private static Variable[] createVDPRegisterVariables(TMS9918A.State vdp, MasterSystem system) {
		Variable[] registers = new Variable[VDP_REGISTER_NAMES.length];
		for (int i = 0; i < registers.length; i++) {
			registers[i] = createVDPRegisterVariable(vdp, i, system);
		}
		return registers;
	}

	private static Variable createVDPRegisterVariable(final TMS9918A.State vdp, final int index, final MasterSystem system) { 
		// Only registers 0 and 1 get per-bit children; register 1 lists seven names, so it gets
		// bits 0 to 6 only.
		final String[][] bitNames = {
			{
				"Sync enable",
				"Extra height enable/TMS9918 mode select",
				"Mode 4 enable",
				"Shift sprites left 8 pixels",
				"Enable line interrupts",
				"Hide leftmost 8 pixels",
				"Horizontal scroll lock",
				"Vertical scroll lock"
			},
			{
				"Doubled (stretched) sprites",
				"Large (tiled) sprites",
				"Unused",
				"240-line mode/TMS9918 mode select",
				"224-line mode/TMS9918 mode select",
				"Enable frame interrupts",
				"Enable display"
			}
		};
		final Variable[] subVariables;
		if (index < bitNames.length) {
			subVariables = new Variable[bitNames[index].length];
			for (int j = 0; j < subVariables.length; j++) {
				// Children are listed from the highest bit down, while the names array is indexed
				// by bit number. For register 1, j = 0 gives bitIndex 6, "Enable display".
				final int bitIndex = subVariables.length - 1 - j;
				subVariables[j] = new AbstractVariable("Bit " + bitIndex + " - " + bitNames[index][bitIndex]) {
					@Override public String getValue() {
						// Shifts the chosen bit down and masks it, so a register value of $A0
						// (1010 0000) gives 1 for bit 5 and 0 for bit 4.
						return Integer.toString((vdp.getReg(index) >> bitIndex) & 1);
					}
				};
			}
		} else {
			subVariables = Variable.NO_VARIABLES;
		}
		// Produces names such as "[$02] - Name Table Base Address".
		return new AbstractVariable(String.format("[$%02X] - %s", index, VDP_REGISTER_NAMES[index])) {
			@Override public String getValue() {
				return String.format("$%02X", vdp.getReg(index));
			}
			@Override public String getDisplayValue() {
				// For registers that map to a table address, the table shows both values, as "$0E
				// ($xxxx)". All other registers show only the register byte.
				int toVDPaddress = toVDPaddress(system, index);
				return (toVDPaddress >= 0)
						? String.format("$%02X ($%04X)", vdp.getReg(index), toVDPaddress)
						: String.format("$%02X", vdp.getReg(index));
			}
			@Override public boolean isEditable() {
				return true;
			}
			@Override public void setValue(long value) {
				// The long is narrowed to int before it reaches the system, so only its low 32
				// bits are passed on.
				system.setVdpReg(index, (int)value);
			}

			@Override public Variable[] getVariables() {
				return subVariables;
			}
		};
	}

	/**
	 * Converts a VDP register number to a VDP address.
	 * @param system system object
	 * @param register register number
	 * @return VDP address corresponding to register, or -1 if none
	 */
	static int toVDPaddress(MasterSystem system, int register) {
		// Only registers 2 to 6 have an address. The -1 result is the sentinel that
		// getDisplayValue tests with >= 0.
		switch (register) {
		case 2:
			return system.getScreenMapBaseAddress();
		case 3:
			return system.getColorTableAddress();
		case 4:
			return system.getPatternGeneratorTableAddress();
		case 5:
			return system.getSpriteAttributeTableAddress();
		case 6:
			return system.getSpritePatternAddress();
		default:
			return -1;
		}
	}

	private static Variable[] createPSGVariables(final MasterSystem system) {
		final SN76489.State psg = system.getState().getPSGstate();
		// There are eight PSG variables. Even indexes are tone registers and odd ones are volumes,
		// and index / 2 picks the channel. Index 6 is the noise register, and index 7 reads the
		// volume of channel 3.
		final Variable[] variables = new Variable[8];
		for (int i = 0; i < variables.length; i++) {
			final int index = i;
			variables[i] = new AbstractVariable(getPSGRegisterName(index)) {
				@Override public String getValue() {
					// Noise is checked first, because index 6 is even and would otherwise be read
					// as the tone of channel 3.
					if (index == 6)
						return String.format("$%02X", psg.getRegNoise());
					return (index & 1) == 0 
							? String.format("$%04X", psg.getRegTone(index / 2))
							: Integer.toString(psg.getRegVolume(index / 2));
				}
				@Override public boolean isEditable() {
					return true;
				}
				@Override public void setValue(long value) {
					system.setPsgReg(index, (int)value);
				}
			};
		}
		return variables;
	}

	private static String getPSGRegisterName(int index) {
		// Index 5 gives "Square Wave Channel 3 Volume". Indexes 6 and 7 give the two noise names.
		if (index >= 6)
			return (index & 1) == 0 ? "Noise Channel" : "Noise Channel Volume";
		return "Square Wave Channel " + (index / 2 + 1)	+ ((index & 1) == 0 ? " Frequency" : " Volume");
	}

	private static Variable[] createCartridgeVariables(final MasterSystem system) {
		final SMSCartridge.State state = system.getState().getCartridgeState();
		// The array size and the later hasSRAM check must agree. Otherwise slots 4 and 5 would be
		// left null or written out of bounds.
		final Variable[] variables = new Variable[system.hasSRAM() ? 6 : 4];

		variables[0] = new AbstractVariable("Mapper") {
			@Override public String getValue() {
				return system.getMapperName();
			}
		};

		variables[1] = new AbstractVariable("ROM Bank 0") {
			@Override public String getValue() {
				// Masking with 0xff keeps the page number in 0 to 255 so it indexes the 256-entry
				// hex table, and substring(1) drops the table entry's first character.
				return HexStrings.PREFIXED_HEX_STRINGS[state.getFrame0ROMPageNumber() & 0xff].substring(1);
			}
		};

		variables[2] = new AbstractVariable("ROM Bank 1") {
			@Override public String getValue() {
				return HexStrings.PREFIXED_HEX_STRINGS[state.getFrame1ROMPageNumber() & 0xff].substring(1);
			}
		};

		variables[3] = new AbstractVariable("ROM Bank 2") {
			@Override public String getValue() {
				return HexStrings.PREFIXED_HEX_STRINGS[state.getFrame2ROMPageNumber() & 0xff].substring(1);
			}
		};

		if (system.hasSRAM()) {
			variables[4] = new AbstractVariable("SRAM") {
				@Override public String getValue() {
					return toEnabledString(system.isSRAMenabled());
				}
			};

			variables[5] = new AbstractVariable("SRAM Bank") {
				@Override public String getValue() {
					return HexStrings.PREFIXED_HEX_STRINGS[state.getRamPageNumber() & 0xff].substring(1);
				}
			};
		}

		return variables;
	}

	private static Variable[] createFMVariables(final MasterSystem system) {
		final YM2413.State fm = system.getState().getFMstate();
		// Sixty-four FM registers, named by their decimal index such as "[10]" and shown as two
		// hex digits.
		final Variable[] variables = new Variable[64];
		for (int i = 0; i < variables.length; i++) {
			final int index = i;
			variables[i] = new AbstractVariable("[" + index + "]") {
				@Override public String getValue() {
					return String.format("$%02X", fm.getReg(index));
				}
				@Override public boolean isEditable() {
					return true;
				}
				@Override public void setValue(long value) {
					system.setFmReg(index, (int)value);
				}
			};
		}
		return variables;
	}

	private static Variable createInputVariable(final MasterSystem system) {
		// A Game Gear running in SMS mode is treated as a Master System, so it gets Pause and
		// Reset instead of Start.
		final boolean gameGearMode = (system instanceof GameGear) && !((GameGear)system).isSmsMode();
		final Variable[] variables = new Variable[gameGearMode ? 3 : 4];
		variables[0] = createInputPortVariable(system, 0);
		variables[1] = createInputPortVariable(system, 1);
		if (gameGearMode) {
			// On the Game Gear, Start is read from port 2, button 2.
			variables[2] = new AbstractVariable("Start", "Boolean") {
				@Override public String getValue() {
					return Boolean.toString(system.isButtonDown(2, 2));
				}
				@Override public boolean isEditable() {
					return true;
				}
				@Override public void setValue(long value) {
					system.setButtonDownOverride(2, 2, value != 0);
				}
			};
		} else { // Master System
			// On the Master System, port 2 holds Pause as button 0 and Reset as button 1.
			variables[2] = new AbstractVariable("Pause", "Boolean") {
				@Override public String getValue() {
					return Boolean.toString(system.isButtonDown(2, 0));
				}
				@Override public boolean isEditable() {
					return true;
				}
				@Override public void setValue(long value) {
					system.setButtonDownOverride(2, 0, value != 0);
				}
			};
			variables[3] = new AbstractVariable("Reset", "Boolean") {
				@Override public String getValue() {
					return Boolean.toString(system.isButtonDown(2, 1));
				}
				@Override public boolean isEditable() {
					return true;
				}
				@Override public void setValue(long value) {
					system.setButtonDownOverride(2, 1, value != 0);
				}
			};
		}
		return new AbstractVariable("Input") {
			@Override public String getValue() {
				// The Input group has no value of its own and only serves as a parent for the
				// player and console buttons.
				return null;
			}
			@Override public Variable[] getVariables() {
				return variables;
			}
		};
	}

	private static Variable createInputPortVariable(final MasterSystem system, final int port) {
		// Port 0 becomes "Player A" and port 1 becomes "Player B".
		final String name = "Player " + (char)('A' + port);
		return new PlayerInputVariable(name, system, port);
	}

	private static Variable[] createSystemVariables(final MasterSystem system) {
		final MasterSystem.State state = system.getState();
		return new Variable[] {
			createInputVariable(system),
			new AbstractVariable("Enabled Slots") {
				@Override public String getValue() {
					// Builds a space-separated list that keeps a trailing space, as in "BIOS
					// Cartridge ". It is empty when no slot is enabled.
					String enabled = "";
					if (state.isBiosEnabled())
						enabled += "BIOS ";
					if (state.isCardEnabled())
						enabled += "Card ";
					if (state.isCartridgeEnabled())
						enabled += "Cartridge ";
					return enabled;
				}
			},		
			new AbstractVariable("RAM") {
				@Override public String getValue() {
					return toEnabledString(state.isRamEnabled());
				}
			},	
			new AbstractVariable("IO") {
				@Override public String getValue() {
					return toEnabledString(state.isIoEnabled());
				}
			},
			new AbstractVariable("PSG") {
				@Override public String getValue() {
					return toEnabledString(state.isPsgEnabled());
				}
			},	
			new AbstractVariable("FM") {
				@Override public String getValue() {
					return toEnabledString(state.isFmEnabled());
				}
			}
		};
	}
}
