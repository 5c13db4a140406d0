/*
 * Builds the debugger variable tree for an MSX machine and hands it to AbstractVariables as named
 * scopes. Each scope is an array of anonymous AbstractVariable subclasses that capture the machine
 * or one of its state objects and read it each time getValue is called, so the values come from
 * the object at read time rather than from construction. VDP and FM register entries are editable
 * and write back through the MSX setters. The VDP registers also expose per-bit children built
 * from the flag name tables.
 */
package variables;

import assembler.HexStrings;

import components.cartridge.MSXCartridge;
import components.sound.YM2413;
import components.video.TMS9918A;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import system.MSX;

public final class MSXVariables extends AbstractVariables {
	protected MSXVariables(final MSX msx) {
		super(createVariables(msx));
	}
	
	private static Map<String, Variable[]> createVariables(final MSX msx) {
		// Insertion order fixes the scope indices used by getVariables(int): MSX is 0 and VDP is
		// 1. Cartridge is 2 and YM2413 is 3, except on a disk system, where Cartridge is left out
		// and YM2413 is 2.
		Map<String, Variable[]> vars = new LinkedHashMap<>();	
		vars.put("MSX", createSystemVariables(msx));
		vars.put("VDP", createVDPVariables(msx));
		if (!msx.isDisk())
			vars.put("Cartridge", createCartridgeVariables(msx));
		vars.put("YM2413", createFMVariables(msx));
		return vars;
	}	
	
	/**
	 * VDP Variable group 
	 */
	private static final int NUM_MSX1_REGISTERS = 0x08;
	/**
	 * Sized for registers up to 0x2E. Slots 0x18 to 0x1F get no name and stay null, so those
	 * registers are labelled with just the bracketed index.
	 */
	private static final String[] VDP_REGISTER_NAMES = new String[0x2F];	
	static{
		VDP_REGISTER_NAMES[0x00] = "Mode register 0";
		VDP_REGISTER_NAMES[0x01] = "Mode register 1";
		VDP_REGISTER_NAMES[0x02] = "Name Table Base Address";
		VDP_REGISTER_NAMES[0x03] = "Color Table Base Address";
		VDP_REGISTER_NAMES[0x04] = "Pattern Generator Table Base Address";		
		VDP_REGISTER_NAMES[0x05] = "Sprite Attribute Table Base Address";
		VDP_REGISTER_NAMES[0x06] = "Sprite Pattern Generator Table Base Address";
		VDP_REGISTER_NAMES[0x07] = "Color Register";
		VDP_REGISTER_NAMES[0x08] = "Mode register 2";
		VDP_REGISTER_NAMES[0x09] = "Mode register 3";
		VDP_REGISTER_NAMES[0x0A] = "Color Table Base Address High";
		VDP_REGISTER_NAMES[0x0B] = "Sprite Attribute Base Address High";
		VDP_REGISTER_NAMES[0x0C] = "Inverse/Blink Text Color";
		VDP_REGISTER_NAMES[0x0D] = "Blinking Period";		
		VDP_REGISTER_NAMES[0x0E] = "VRAM Address High";
		VDP_REGISTER_NAMES[0x0F] = "Status Register Index";
		VDP_REGISTER_NAMES[0x10] = "Palette Index";
		VDP_REGISTER_NAMES[0x11] = "Register Pointer";
		VDP_REGISTER_NAMES[0x12] = "Display Adjust";
		VDP_REGISTER_NAMES[0x13] = "Interrupt Line";		
		VDP_REGISTER_NAMES[0x14] = "Color Burst Register 1";
		VDP_REGISTER_NAMES[0x15] = "Color Burst Register 2";
		VDP_REGISTER_NAMES[0x16] = "Color Burst Register 3";		
		VDP_REGISTER_NAMES[0x17] = "Display Offset";		
		VDP_REGISTER_NAMES[0x20] = "Source X Low";
		VDP_REGISTER_NAMES[0x21] = "Source X High";
		VDP_REGISTER_NAMES[0x22] = "Source Y Low";
		VDP_REGISTER_NAMES[0x23] = "Source Y High";
		VDP_REGISTER_NAMES[0x24] = "Destination X Low";
		VDP_REGISTER_NAMES[0x25] = "Destination X High";
		VDP_REGISTER_NAMES[0x26] = "Destination Y Low";
		VDP_REGISTER_NAMES[0x27] = "Destination Y High";
		VDP_REGISTER_NAMES[0x28] = "Number of X Dots Low";
		VDP_REGISTER_NAMES[0x29] = "Number of X Dots High";
		VDP_REGISTER_NAMES[0x2A] = "Number of Y Dots Low";
		VDP_REGISTER_NAMES[0x2B] = "Number of Y Dots High";
		VDP_REGISTER_NAMES[0x2C] = "Data";
		VDP_REGISTER_NAMES[0x2D] = "Argument Register";
		VDP_REGISTER_NAMES[0x2E] = "Command Register";
	}

	private static Variable[] createVDPVariables(final MSX msx) {
		// This one state object is shared by every VDP variable built here, including each
		// register's children.
		final TMS9918A.State vdp = msx.getState().getVDPstate();	
		final Variable[] registers = createVDPRegisterVariables(vdp,msx);
		// The count text is fixed when the group is built, e.g. "[8]" if the machine reports eight
		// registers then.
		final String lengthString = new StringBuilder("[").append(registers.length).append("]").toString();
		return new Variable[] {
			new AbstractVariable("Scanline") {				
				@Override
				public String getValue(){
					return Integer.toString(vdp.getLine());
				}
			},				
			new AbstractVariable("VDP Address") {
				@Override
				public String getValue(){
					// Four hex digits, so address 0x3800 shows as "$3800".
					return String.format("$%04X",vdp.getRegAddress());
				}
			},	
			new AbstractVariable("VDP Registers") {
				@Override
				public String getValue(){
					return lengthString;
				}
				@Override
				public Variable[] getVariables(){
					return registers;
				}
			}		
		};
	}
	
	private static Variable[] createVDPRegisterVariables(final TMS9918A.State vdp, final MSX msx){
		// One variable per register index the machine reports; the index decides whether it gets
		// flag children, the split view of register 18, or none.
		final Variable[] registers = new Variable[msx.getNumberOfVdpRegisters()];
		for(int i = 0; i < registers.length; i++){
			registers[i] = createVDPRegisterVariable(vdp,i,msx);
		}		
		return registers;
	}	
		
	private static Variable createVDPRegisterVariable(final TMS9918A.State vdp,final int index,final MSX msx){
		String[][] flags = {
			{
				"External video input",
				"Mode M3",
				"Mode M4",
				"Mode M5",
				"H-Blank Interrupt Enable",
				"Light pen/mouse on",
				"DiGitize mode"
			},
			{
				"Sprite zoom",
				"Sprite size",
				"Unused",
				"Mode M2",
				"Mode M1",
				"V-Blank Interrupt Enable",
				"Screen output control",
				"VRAM size control"
			}
		};
		String[][] addonFlags = {
			{
				"BW",
				"Disable OBJ Sprites",
				"VRAM Size and Speed",
				"Color Bus Direction",
				"Transparent From Palette",
				"Lightpen Select",
				"Mouse Select"
			},
			{			
				"Dot Clock Direction",
				"NTSC",
				"Even Odd Display",
				"Interlace",
				"Simultaneous Mode",
				"Unused",
				"Overscan"
			}
		};
		// Without MSX2 only the first names are kept, so register 0 lists bits 1 and 0 and
		// register 1 lists bits 6 down to 0, since field i reads the name at position i.
		if(!msx.isMSX2()){
			flags[0] = Arrays.copyOf(flags[0], 2);
			flags[1] = Arrays.copyOf(flags[1], 7);
		}
		Variable[] flagVariables;
		// Flag children exist for registers 0 and 1 and, through addonFlags, for registers 8 and
		// 9.
		if(index < flags.length || (index >= NUM_MSX1_REGISTERS && index - NUM_MSX1_REGISTERS < addonFlags.length)){		
			int flagIndex = index < flags.length ?  index : index - NUM_MSX1_REGISTERS;
			String[][] currentFlags = index < flags.length ? flags : addonFlags;
			// Bit position of the single 2-bit field; fields above it are shifted up by one bit
			int indexOf2bits = index < flags.length ? Integer.MAX_VALUE : index ==  NUM_MSX1_REGISTERS ? 2 : 4;
			flagVariables = new Variable[currentFlags[flagIndex].length];
			for(int i = 0; i < flagVariables.length; i++){				
				// Children run from the highest field down, so for register 1 on MSX2, with eight
				// names, i = 0 yields field 7.
				final int field = flagVariables.length-1-i;				
				// For register 8 one name covers bits 2 and 3, so field 3 is labelled "Bit 4" and
				// seven names span eight bits. Register 9 does the same above field 4.
				flagVariables[i] = new AbstractVariable("Bit "+ (field > indexOf2bits ? field+1 : field)+" - "+currentFlags[flagIndex][field]){
					@Override
					public String getValue(){
						// Shifts to the field's first bit and masks one bit, or two bits for the
						// wide field. For register 8 holding 0x0C, field 2 gives (0x0C >> 2) & 3 =
						// 3, and field 3 gives (0x0C >> 4) & 1 = 0.
						return Integer.toString(vdp.getReg(index) >> (field > indexOf2bits ? field+1 : field) & ((field == indexOf2bits) ? 3 : 1));
					}
				};		}
		}
		else if(index == 18){
			final Variable[] xyVars = new Variable[] { 
				new AbstractVariable("Horizontal") { 
					@Override
					public String getValue(){
						// Reads the low nibble as a signed 4-bit number: when bit 3 is set, OR
						// with 0xFFFFFFF8 extends the sign, so nibble 0xF gives -1 and nibble 0x8
						// gives -8.
						return Integer.toString((((vdp.getReg(index) & 8)) == 0 ? vdp.getReg(index) & 0b111 : (vdp.getReg(index) & 0b111) | 0xFFFFFFF8));
					}			
				},
				new AbstractVariable("Vertical") { 
					@Override
					public String getValue(){
						// Same signed conversion, applied to the high nibble after shifting it
						// down by four.
						return Integer.toString((((vdp.getReg(index) >> 4) & 8) == 0 ? (vdp.getReg(index) >> 4) & 0b111 : ((vdp.getReg(index) >> 4) & 0b111) | 0xFFFFFFF8));
					}			
				}
			};
			// Register 18 returns early with its own variable, which writes back like the general
			// case but displays both signed nibbles; value 0x1F shows as "$1F (-1, 1)".
			return new AbstractVariable(VDP_REGISTER_NAMES[index] != null ? "["+index+"] - " + VDP_REGISTER_NAMES[index] : "["+index+"]"){
					@Override
					public String getValue(){
						return  String.format("$%02X",vdp.getReg(index));
					}	
					@Override
					public String getDisplayValue() {
						int reg = vdp.getReg(index);
						int x = ((reg & 8) == 0 ? reg & 0b111 : (reg & 0b111) | 0xFFFFFFF8);
						int y = (((reg >> 4) & 8) == 0 ? (reg >> 4) & 0b111 : ((reg >> 4) & 0b111) | 0xFFFFFFF8);
						return String.format("$%02X (%d, %d)",reg,x,y);
					}
					@Override
					public boolean isEditable(){
						return true;
					}
					@Override
					public void setValue(final long value) {
						// The parsed long is narrowed to int, and the write goes through the
						// machine rather than the captured state object.
						msx.setVdpReg(index,(int)value);
					}
					@Override
					public Variable[] getVariables(){
						return xyVars;
					}
				};			
		}
		else{
			// Registers without flag names still get an editable entry, just with no children.
			flagVariables = Variable.NO_VARIABLES;
		}
		return new AbstractVariable(VDP_REGISTER_NAMES[index] != null ? "["+index+"] - " + VDP_REGISTER_NAMES[index] : "["+index+"]"){
				@Override
				public String getValue(){
					return  String.format("$%02X",vdp.getReg(index));
				}	
				@Override
				public String getDisplayValue() {
					// A negative result means the register has no table address, so only the raw
					// byte is shown. Otherwise the byte is followed by the four-digit address the
					// machine derives.
					int vdpAddress = toVDPaddress(msx,index);					
										
					return vdpAddress < 0 ? String.format("$%02X",vdp.getReg(index)) : String.format("$%02X ($%04X)",vdp.getReg(index),vdpAddress);
				}
				@Override
				public boolean isEditable(){
					return true;
				}
				@Override
				public void setValue(final long value) {
					msx.setVdpReg(index,(int)value);
				}
				@Override
				public Variable[] getVariables(){
					return flagVariables;
				}
			};		
	}
	
	/**
	 * Maps a register number to the table address the machine derives for it. Registers 3 and 0x0A
	 * share the color table, and 5 and 0x0B share the sprite attribute table. Any other register
	 * returns -1 as the no-address marker.
	 */
	static int toVDPaddress(final MSX msx, final int vdpRegister){
		switch(vdpRegister){
			case 0x02 :
				return msx.getScreenMapBaseAddress();
			case 0x03 : 
			case 0x0A :
				return msx.getColorTableAddress();
			case 0x04 : 
				return msx.getPatternGeneratorTableAddress();
			case 0x05 :
			case 0x0B :				
				return msx.getSpriteAttributeTableAddress();			
			case 0x06 :
				return msx.getSpritePatternAddress();
			case 0x0E :
				return msx.getVRAMaddress();
			default:
				return -1;
		}		
	}
	
	/**
	 * Cartridge variable group
	 */
	private static Variable[] createCartridgeVariables(final MSX msx) {
		final MSXCartridge.State cartridge = msx.getState().getCartridgeState();
		// The mapper and four ROM bank entries are always present, and two SRAM entries are added
		// only when the machine reports SRAM.
		Variable[] cartVars = new Variable[msx.hasSRAM() ? 7 : 5];
		cartVars[0] = new AbstractVariable("Mapper"){
			@Override
			public String getValue(){
				return msx.getMapperName();
			}
		};
		cartVars[1] = new AbstractVariable("ROM Bank 0"){
			@Override
			public String getValue(){
				// The page number is masked to 0..255 to index the hex string table, and
				// substring(1) drops the entry's leading prefix character; the SRAM Bank entry
				// below keeps it.
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getFrame0ROMPageNumber() & 0xFF].substring(1);
			}
		};
		cartVars[2] = new AbstractVariable("ROM Bank 1"){
			@Override
			public String getValue(){
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getFrame1ROMPageNumber() & 0xFF].substring(1);
			}
		};
		cartVars[3] = new AbstractVariable("ROM Bank 2"){
			@Override
			public String getValue(){
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getFrame2ROMPageNumber() & 0xFF].substring(1);
			}
		};		
		cartVars[4] = new AbstractVariable("ROM Bank 3"){
			@Override
			public String getValue(){
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getFrame3ROMPageNumber() & 0xFF].substring(1);
			}
		};
		if(msx.hasSRAM()){
			cartVars[5] = new AbstractVariable("SRAM"){
				@Override
				public String getValue(){
					return toEnabledString(msx.isSRAMenabled());
				}
			};
			cartVars[6] = new AbstractVariable("SRAM Bank"){
				@Override
				public String getValue(){
					return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getRamPageNumber() & 0xFF];
				}
			};			
		}		
		return cartVars;
	}
	
	/**
	 * FM Variable Group
	 */
	private static Variable[] createFMVariables(final MSX msx) {
		final YM2413.State fm = msx.getState().getFMstate();
		// One editable entry for each of 0x40 FM register indices, labelled in decimal, so the
		// last one is "[63]".
		Variable[] fmVars = new Variable[0x40];
		for (int i = 0; i < fmVars.length; i++) {
			// A final copy of the loop counter lets the anonymous class capture it.
			final int ii = i;
			fmVars[i] = new AbstractVariable("[" + ii + "]") {
				@Override
				public String getValue() {
					return String.format("$%02X",fm.getReg(ii));
				}

				@Override
				public boolean isEditable() {
					return true;
				}

				@Override
				public void setValue(final long value) {
					msx.setFmReg(ii, (int) value);
				}
			};
		}
		return fmVars;
	}

	/**
	 * System Variable Group
	 */
	private static Variable[] createSystemVariables(final MSX msx) {
		// Four entries, Page 0 to Page 3, each asking the machine for the name of the device at
		// that page.
		Variable[] sysVars = new Variable[4];
		for (int i = 0; i < sysVars.length; i++) {
			final int ii = i;
			sysVars[i] = new AbstractVariable("Page " + ii) {
				@Override
				public String getValue() {
					return msx.getDeviceName(ii);
				}
			};
		}
		return sysVars;
	}
}
