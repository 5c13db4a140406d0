/*
 * Builds the tree of named debugger variables for a Game Boy and passes it to AbstractVariables
 * under four groups: PPU, APU, Cartridge and Game Boy. Each leaf is an anonymous AbstractVariable
 * whose getValue reads the state objects fetched once when the tree is built, or peeks memory
 * through the GameBoy. Editable register leaves write back through pokeByte, wave RAM and button
 * leaves write through their own state calls, and several leaves compute cycle counts from the
 * sound clock. Wave RAM and square-duty leaves also supply small step-graph icons drawn by the
 * nested WaveformIcon classes.
 */
package variables;

import assembler.HexStrings;

import components.cartridge.GBCartridge;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.awt.Component;
import java.awt.Graphics;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.Icon;

import system.GameBoy;
import system.GameBoyColor;

/**
 * Sets up <tt>Variables</tt> for the Game Boy.
 */
public final class GameBoyVariables extends AbstractVariables {
	
	/**
	 * Position in this array is the case number used by both switches in
	 * createPPURegisterVariable. The last 11 entries, from VBK at index 11 through index 21, exist
	 * only on the Game Boy Color and are cut off for other models by
	 * NUM_GAME_BOY_COLOR_PPU_VARIABLES.
	 */
	private final static String[] PPU_REGISTER_NAMES = {
		"LCDC  ($FF40)", "STAT  ($FF41)", "SCY   ($FF42)", "SCX   ($FF43)", 
		"LY    ($FF44)", "LYC   ($FF45)", "BGP   ($FF47)", "OBP0  ($FF48)", 
		"OBP1  ($FF49)", "WY    ($FF4A)", "WX    ($FF4B)", "VBK   ($FF4F)", 
		"HDMA1 ($FF51)", "HDMA2 ($FF52)", "HDMA3 ($FF53)", "HDMA4 ($FF54)", 
		"HDMA5 ($FF55)", "RP    ($FF56)", "BCPS  ($FF68)", "BCPD  ($FF69)", 
		"OCPS  ($FF9A)", "OCPD  ($FF9B)"
	};
	/**
	 * This index order is fixed: createAPUVariable expects NR51 at 1, NR52 at 2, NR11 at 4, NR21
	 * at 8, NR30 at 12 and NR32 at 14.
	 */
	private final static String[] APU_REGISTER_NAMES = {
		"NR50 ($FF24)", "NR51 ($FF25)", "NR52 ($FF26)",
		"NR10 ($FF10)", "NR11 ($FF11)", "NR12 ($FF12)", "NR13 ($FF13)", "NR14 ($FF14)",
		"NR21 ($FF16)", "NR22 ($FF17)", "NR23 ($FF18)", "NR24 ($FF19)",
		"NR30 ($FF1A)", "NR31 ($FF1B)", "NR32 ($FF1C)", "NR33 ($FF1D)", "NR34 ($FF1E)",
		"NR41 ($FF20)", "NR42 ($FF21)", "NR43 ($FF22)", "NR44 ($FF23)"
	};
	/**
	 * Array position is the button number passed to isButtonDown and setButtonDownOverride; the
	 * names are padded to one width so the values line up.
	 */
	private final static String[] BUTTON_NAMES = {
		"A     ", "B     ", "SELECT", "START ", "RIGHT ", "LEFT  ", "UP    ", "DOWN  "
	};
	/**
	 * Parallel to SYSTEM_VARIABLE_ADDRESS by index; the last two entries, SVBK and KEY1, are the
	 * color-only registers counted by NUM_GAME_BOY_COLOR_SYSTEM_VARIABLES.
	 */
	private final static String[] SYSTEM_VARIABLE_NAMES = {
		"IE  ", "IF  ", "DIV ", "TIMA", "TMA ", "TAC ", "JOYP", "SB  ", "SC  ", "SVBK",
		"KEY1"
	};
	/**
	 * Full 16-bit addresses; createSystemVariable ORs them with 0xFF00, which leaves each one
	 * unchanged.
	 */
	private final static int[] SYSTEM_VARIABLE_ADDRESS = {
		0xFFFF, 0xFF0F, 0xFF04, 0xFF05, 0xFF06, 0xFF07, 0xFF00, 0xFF01, 0xFF02, 0xFF70,
		0xFF4D
	};
	
	
	
	/**
	 * Used twice in createSystemVariables: added for a color model to make room for the Double
	 * Speed and DMG Mode leaves, and subtracted otherwise to drop SVBK and KEY1.
	 */
	private final static int NUM_GAME_BOY_COLOR_SYSTEM_VARIABLES = 2;
	/**
	 * Matches the count of color-only entries at the end of PPU_REGISTER_NAMES, so a non-color
	 * model shows only indexes 0 to 10.
	 */
	private final static int NUM_GAME_BOY_COLOR_PPU_VARIABLES = 11;
	
	/**
	 * Constructs the variables with data from the specified Game Boy.
	 * 
	 * @param gb the <tt>GameBoy</tt>
	 */
	protected GameBoyVariables(GameBoy gb) {
		
		// The map has to be built in a static helper because the superclass constructor must run
		// before any instance code.
		super(createVariables(gb));
	}
	
	/**
	 * A LinkedHashMap keeps insertion order, so the groups are listed as PPU, APU, Cartridge, Game
	 * Boy in the order of the put calls.
	 */
	private static Map<String, Variable[]> createVariables(GameBoy gb) {
		Map<String, Variable[]> map = new LinkedHashMap<String, Variable[]>();
		
		map.put("PPU", createPPUVariables(gb));
		map.put("APU", createAPUVariables(gb));
		map.put("Cartridge", createCartridgeVariables(gb));
		map.put("Game Boy", createSystemVariables(gb));
		
		return map;
	}
	
	private static Variable[] createPPUVariables(GameBoy gb) {
		final int PSEUDO_VARIABLES = 3;	
		// Color model: 22 registers plus 3 pseudo-variables gives 25 slots; other models: 22 - 11
		// + 3 gives 14, so the loop below builds only LCDC through WX.
		final Variable[] variables = new Variable[(gb instanceof GameBoyColor ? PPU_REGISTER_NAMES.length : PPU_REGISTER_NAMES.length - NUM_GAME_BOY_COLOR_PPU_VARIABLES) + PSEUDO_VARIABLES];
		
		for (int i=0; i<variables.length-PSEUDO_VARIABLES; i++)
			variables[i] = createPPURegisterVariable(gb, i);
		
		final GBLCDController.State ppu = gb.getState().getLCDstate();
		
		// The three pseudo-variables fill the last slots after the registers; they are read-only
		// and computed on each getValue call.
		variables[variables.length-PSEUDO_VARIABLES] = new AbstractVariable("Window line", "Internal window line counter") {
			@Override
			public String getValue() {
				return Integer.toString(ppu.getWindowLine());
			}
		};
		variables[variables.length-PSEUDO_VARIABLES+1] = new AbstractVariable("RDiM", "Remaining dots in current mode") {
			@Override
			public String getValue() {
				// calcDotsInModeLeft and calcDotsUntilVBlank are asked of the GameBoy itself
				// rather than the captured LCD state, so they reflect its timing at the moment of
				// display.
				return Integer.toString(gb.calcDotsInModeLeft());
			}
		};
		variables[variables.length-PSEUDO_VARIABLES+2] = new AbstractVariable("Dots until Vblank", "Remaining dots until next vblank") {
			@Override
			public String getValue() {
				return Integer.toString(gb.calcDotsUntilVBlank());
			}
		};
		
		return variables;
	}
	
	/**
	 * Returns one register leaf for the given index into PPU_REGISTER_NAMES; only LCDC (index 0)
	 * and STAT (index 1) get per-bit child leaves. BIT_NAMES and LCDC_BIT_VALUES are indexed by
	 * bit number, and STAT's bit 0 entry is null because bit 1's leaf shows the two-bit mode
	 * field.
	 */
	private static Variable createPPURegisterVariable(final GameBoy gb, final int index) {
		final GBLCDController.State ppu = gb.getState().getLCDstate();
		final String[][] BIT_NAMES = {
            { "BG/Window Display/Priority", "OBJ (Sprite) Display Enable", "OBJ (Sprite) Size", 
              "BG Tile Map Display Select", "BG & Window Tile Data Select", "Window Display Enable",
              "Window Tile Map Display Select", "LCD Display Enable" },
			{ null, "Mode Flag", "Coincidence Flag", "Mode 0 H-Blank Interrupt", 
			  "Mode 1 V-Blank Interrupt", "Mode 2 OAM Interrupt", "LYC=LY Coincidence Interrupt" }
		};
		final String[][] LCDC_BIT_VALUES = {
	        { "Off", "On" }, { "Off", "On" }, { "8 x 8", "8 x 16" }, { "$9800-$9BFF", "$9C00-$9FFF" },
	        { "$8800-$97FF", "$8000-$8FFF" }, { "Off", "On" }, { "$9800-$9BFF", "$9C00-$9FFF" },
	        { "Off", "On" }
        };
		final String[] MODE_NAMES = { "H-Blank", "V-Blank", "OAM", "Render" };
		
		final Variable[] subVariables;
		if (index < BIT_NAMES.length) {
			// LCDC gets 8 children for bits 7 down to 0; STAT gets 7 - 1 = 6 children for bits 6
			// down to 1, so the null bit 0 name is never used.
			subVariables = new Variable[index == 0 ? BIT_NAMES[index].length : BIT_NAMES[index].length - 1];
			for (int i=0; i<subVariables.length; i++) {
				// Children run from the highest bit down: for STAT, i = 0 gives bit 6 and i = 5
				// gives bit 1.
				final int bitIndex = BIT_NAMES[index].length - 1 - i;
				
				subVariables[i] = new AbstractVariable("Bit " + bitIndex + " - " + BIT_NAMES[index][bitIndex]) {
					@Override
					public String getValue() {
						if (index == 0) {
							// The extracted bit, 0 or 1, picks the text from that bit's value
							// pair; for LCDC 0x91, bit 2 gives (0x91 >> 2) & 1 = 0, shown as "0 (8
							// x 8)".
							int result = ppu.getRegLCDC() >> bitIndex & 1;
							return result + " (" + LCDC_BIT_VALUES[bitIndex][result] + ")";
						}
						
						// STAT bits 3 to 6 are interrupt-enable flags and are shown with
						// toEnabledString.
						if (bitIndex > 2)
							return toEnabledString((ppu.getRegSTAT() & 1<<bitIndex) != 0);
						
						if (bitIndex == 2)
							return (ppu.getRegSTAT() & 1<<bitIndex) != 0 ? "LYC=LY" : "LYC<>LY";
						
						// Only the bit 1 leaf reaches this point, and it reports bits 0 and 1
						// together; STAT 0x87 gives mode 3, shown as "3 (Render)".
						int mode = ppu.getRegSTAT() & 3;
						
						return mode + " (" + MODE_NAMES[mode] + ")";
					}
				};
			}
		} else
			subVariables = Variable.NO_VARIABLES;
		
		// The top-level register leaf; getValue and setValue use the same index numbering, with
		// some indexes read through getters and others through peekByte.
		return new AbstractVariable(PPU_REGISTER_NAMES[index]) {
			@Override
			public String getValue() {
				int value;
				
				switch (index) {
				case 0:  value = ppu.getRegLCDC(); break;
				case 1:  value = ppu.getRegSTAT(); break;
				case 2:  value = ppu.getRegSCY(); break;
				case 3:  value = ppu.getRegSCX(); break;
				case 4:  value = ppu.getRegLY(); break;
				case 5:  value = ppu.getRegLYC(); break;
				case 6:  value = ppu.getRegBGP(); break;
				case 7:  value = ppu.getRegOBP0(); break;
				case 8:  value = ppu.getRegOBP1(); break;
				case 9:  value = ppu.getRegWY(); break;
				case 10: value = ppu.getRegWX(); break;
				case 11: value = ppu.getRegVBK(); break;
				case 12: value = ppu.getRegHDMA1(); break;
				case 13: value = ppu.getRegHDMA2(); break;
				case 14: value = ppu.getRegHDMA3(); break;
				case 15: value = ppu.getRegHDMA4(); break;
				case 16: value = ppu.getRegHDMA5(); break;
				case 17: value = gb.peekByte(0xFF56); break;
				case 18: value = ppu.getRegBGPI(); break;
				case 19: value = gb.peekByte(0xFF69); break;
				case 20: value = ppu.getRegOBPI(); break;
				case 21: value = gb.peekByte(0xFF6B); break;
				
	            default:
	            	// Any index outside 0 to 21 has no register to read.
	            	throw new ArrayIndexOutOfBoundsException(index);
				}
				
				// The register value indexes PREFIXED_HEX_STRINGS directly, so it must lie within
				// that table; substring(1) drops the table's first character.
				return HexStrings.PREFIXED_HEX_STRINGS[value].substring(1);
			}
			
			@Override
			public boolean isEditable() {
				return true;
			}
			
			@Override
			public void setValue(long value) {
				try {
					// The cast keeps only the low 32 bits of the entered value; no range check
					// happens before pokeByte.
					int value2 = (int) value;
					
					// This switch has no default, so an index outside 0 to 21 writes nothing.
					switch (index) {
					case 0: gb.pokeByte(0xFF40, value2); break;
					case 1: gb.pokeByte(0xFF41, value2); break;
					case 2: gb.pokeByte(0xFF42, value2); break;
					case 3: gb.pokeByte(0xFF43, value2); break;
					case 4: gb.pokeByte(0xFF44, value2); break;
					case 5: gb.pokeByte(0xFF45, value2); break;
					case 6: gb.pokeByte(0xFF47, value2); break;
					case 7: gb.pokeByte(0xFF48, value2); break;
					case 8: gb.pokeByte(0xFF49, value2); break;
					case 9: gb.pokeByte(0xFF4A, value2); break;
					case 10: gb.pokeByte(0xFF4B, value2); break;
					case 11: gb.pokeByte(0xFF4F, value2); break;
					case 12: gb.pokeByte(0xFF51, value2); break;
					case 13: gb.pokeByte(0xFF52, value2); break;
					case 14: gb.pokeByte(0xFF53, value2); break;
					case 15: gb.pokeByte(0xFF54, value2); break;
					case 16: gb.pokeByte(0xFF55, value2); break;
					case 17: gb.pokeByte(0xFF56, value2); break;
					case 18: gb.pokeByte(0xFF68, value2); break;
					case 19: gb.pokeByte(0xFF69, value2); break;
					case 20: gb.pokeByte(0xFF6A, value2); break;
					case 21: gb.pokeByte(0xFF6B, value2); break;
					}
				} catch (Exception e) {
					// no change if error
				}
			}
			
			@Override
			public Variable[] getVariables() {
				// Fixed when the leaf is built: bit children for LCDC and STAT, NO_VARIABLES for
				// every other register.
				return subVariables;
			}
		};
	}
	
	/**
	 * Lays out 21 register leaves, then the Wave Pattern leaf at index 21, then one node per
	 * channel at 22 to 25, for 26 slots in all.
	 */
	private static Variable[] createAPUVariables(GameBoy gb) {
		final GBSoundController.State apu = gb.getState().getSoundState();
		
		final int PSEUDO_VARIABLES = 1 + CHANNEL_NAMES.length;
		final Variable[] variables = new Variable[APU_REGISTER_NAMES.length + PSEUDO_VARIABLES];
		
		for (int i=0; i<APU_REGISTER_NAMES.length; i++)
			variables[i] = createAPUVariable(gb, i);
		
		// Sixteen leaves for wave RAM bytes, labeled $FF30 to $FF3F from the hex digit of i.
		Variable[] waveRamVars = new Variable[16];
		for (int i=0; i<waveRamVars.length; i++) {
			final int index = i;
			
			waveRamVars[i] = new AbstractVariable("[$FF3" + Integer.toHexString(i).toUpperCase() + "]") {
				@Override
				public String getValue() {
					return HexStrings.PREFIXED_HEX_STRINGS[apu.getWavePatternRAM()[index]].substring(1);
				}
				
				@Override
				public boolean isEditable() {
					return true;
				}
				
				@Override
				public void setValue(long value) {
					// Edits write straight into the array returned by getWavePatternRAM rather
					// than through pokeByte, storing the int cast of the value.
					apu.getWavePatternRAM()[index] = (int) value;
				}
			};
		}
		
		// One icon instance serves this leaf; every getValueIcon call points it at the current
		// component and at the wave RAM array before returning it.
		final WaveIcon waveIcon = new WaveIcon();
		variables[APU_REGISTER_NAMES.length] = new AbstractVariable("Wave Pattern") {
			@Override
			public String getValue() {
				// The text is empty because the icon carries the display.
				return "";
			}
			
			@Override
			public Icon getValueIcon(Component component) {
				waveIcon.setComponent(component);
				waveIcon.setWaveRAM(apu.getWavePatternRAM());
				
				return waveIcon;
			}
			
			@Override
			public Variable[] getVariables() {
				return waveRamVars;
			}
		};
		
		// Child counts per channel: SQ1 has 5 common + 2 envelope + 3 sweep = 10, SQ2 has 5 + 2 =
		// 7, WAV has only the 5 common, NOI has 5 + 2 + 2 noise leaves - the dropped Index leaf =
		// 8.
		final int[] CHANNEL_VARS = { 10, 7, 5, 8 };
		for (int i=0; i<CHANNEL_NAMES.length; i++) {
			final int channel = i;
			
			Variable[] vars = new Variable[CHANNEL_VARS[channel]];
			
			vars[0] = new AbstractVariable("Cycles to next sample") {
				@Override
				public String getValue() {
					return Integer.toString(apu.getCounter(channel));
				}
			};
			vars[1] = new AbstractVariable("Index") {
				@Override
				public String getValue() {
					return Integer.toString(apu.getGeneratorPhase(channel));
				}
			};
			vars[2] = new AbstractVariable("Sample") {
				@Override
				public String getValue() {
					return Integer.toString(apu.getSample(channel));
				}
			};
			
			vars[3] = new AbstractVariable("Cycles until length expires") {
				@Override
				public String getValue() {
					// The length counter only runs when bit 6 (0x40) of the channel's NRx4
					// register is set.
					int nrx4 = 0;
					switch (channel) {
					case 0: nrx4 = apu.getRegNR14(); break;
					case 1: nrx4 = apu.getRegNR24(); break;
					case 2: nrx4 = apu.getRegNR34(); break;
					case 3: nrx4 = apu.getRegNR44(); break;
					}
					
					if ((nrx4 & 0x40) == 0)
						return "Never";
					
					// 4194304 / 512 gives 8192 CPU cycles per sound step, and each length unit
					// spans two steps. With length 3 and an even phase this is (2 * 2 + 0) * 8192
					// = 32768 cycles after calcNextSoundClock.
					return Integer.toString(gb.calcNextSoundClock() + (Math.max(0, apu.getLength(channel) - 1) * 2 + (apu.getPhase() & 1)) * 4194304 / 512);
				}
			};
			vars[4] = new AbstractVariable("Volume") {
				@Override
				public String getValue() {
					if (channel == 2) {
						// NR32 bits 5 and 6 form a code, and the shift relies on Java masking the
						// shift count: code 0 gives 100 >> -1, which is 100 >> 31 = 0%; code 1
						// gives 100%, code 2 gives 50% and code 3 gives 25%.
						int code = (apu.getRegNR32() >> 5 & 3) - 1;
						
						return Integer.toString(100>>code) + "%";
					}
					
					return Integer.toString(apu.getVolume(channel));
				}
			};
			
			// Only SQ1, SQ2 and NOI have room for the two envelope leaves; WAV's 5-slot array
			// skips them, which is why channel 2 has no case in the switches below.
			if (vars.length > 5) {
				vars[5] = new AbstractVariable("Envelope Direction") {
					@Override
					public String getValue() {
						int nrx2 = 0;
						switch (channel) {
						case 0: nrx2 = apu.getRegNR12(); break;
						case 1: nrx2 = apu.getRegNR22(); break;
						case 3: nrx2 = apu.getRegNR42(); break;
						}
						
						// An envelope period of 0 in NRx2 bits 0 to 2 stops the envelope, and bit
						// 3 picks the direction.
						if ((nrx2 & 7) == 0)
			    			return "Disabled";
						
			        	return (nrx2 & 8) != 0 ? "Louder" : "Quieter";
					}
				};
				vars[6] = new AbstractVariable("Cycles to next envelope") {
					@Override
					public String getValue() {
						int nrx2 = 0;
						switch (channel) {
						case 0: nrx2 = apu.getRegNR12(); break;
						case 1: nrx2 = apu.getRegNR22(); break;
						case 3: nrx2 = apu.getRegNR42(); break;
						}
						
						if ((nrx2 & 7) == 0)
			    			return "Disabled";
						
						// Envelope steps come every 8 phases. With delay 2 and phase 3 this is 1 *
						// 8 + (8 - 4) = 12 steps, or 12 * 8192 = 98304 cycles after the next sound
						// clock.
						int repeat = Math.max(0, apu.getDelayEnvelope(channel) - 1) * 8 +
							     	 (8 - (apu.getPhase() + 1));
						
						return Integer.toString(gb.calcNextSoundClock() + repeat * 4194304 / 512);
					}
				};
			}
			
			if (channel == 0) {
				vars[7] = new AbstractVariable("Sweep Frequency") {
					@Override
					public String getValue() {
						return Integer.toString(apu.getSweepFrequency());
					}
				};
				vars[8] = new AbstractVariable("Sweep Addend") {
					@Override
					public String getValue() {
						return Integer.toString(apu.getSweepAddend());
					}
				};
				vars[9] = new AbstractVariable("Cycles to next sweep") {
					@Override
					public String getValue() {
						// Sweep steps come every 4 phases, and + binds before &. Phase 2 with
						// counter 1 gives 0 + (4 - (3 + 1)) = 0; phase 5 gives 4 - ((6 & 3) + 1) =
						// 1, or 8192 cycles.
						int repeat = Math.max(0, apu.getSweepCounter() - 1) * 4 +
							   		 (4 - ((apu.getPhase() + 1 & 3) + 1));
			
						return Integer.toString(gb.calcNextSoundClock() + repeat * 4194304 / 512);
					}
				};
			} else if (channel == 3) {
				// Shifting slots 2 to 6 down by one drops the Index leaf for NOI, freeing slots 6
				// and 7 for LFSR and Noise Counter.
				for (int j=1; j<6; j++)
					vars[j] = vars[j+1];
				
				vars[6] = new AbstractVariable("LFSR") {
					@Override
					public String getValue() {
						// ORing in bit 16 forces a leading 1 that substring(1) removes, so 16
						// binary digits show with leading zeros; an LFSR of 5 shows as
						// 0000000000000101.
						return Integer.toBinaryString(0x10000 | apu.getRegLinearFeedbackShift()).substring(1);
					}
				};
				vars[7] = new AbstractVariable("Noise Counter") {
					@Override
					public String getValue() {
						return Integer.toString(apu.getNoiseCounter());
					}
				};
			}
			
			// A group-only node: its value is null and its children are the vars array built
			// above.
			variables[APU_REGISTER_NAMES.length + 1 + channel] = new AbstractVariable("Channel " + (channel+1) + " (" + CHANNEL_NAMES[channel] + ")") {
				@Override
				public String getValue() {
					return null;
				}
			
				@Override
				public Variable[] getVariables() {
					return vars;
				}
			};
		}
		
		return variables;
	}
	
	/**
	 * Builds one leaf for the APU register at the given index into APU_REGISTER_NAMES. For NR51
	 * and NR52 it also creates a StringBuilder that getDisplayValue and the NR51 children all
	 * reuse, each resetting it with setLength(0) first, so their calls must not interleave.
	 */
	private static Variable createAPUVariable(final GameBoy gb, final int index) {
		final StringBuilder sb = index != 1 && index != 2 ? null : new StringBuilder();
		final GBSoundController.State apu = gb.getState().getSoundState();
		// NR51 bits 0 to 3 route SQ1 to NOI to the left and bits 4 to 7 to the right; for 0xF3,
		// left shows "SQ1 SQ2 --- ---" and right shows "SQ1 SQ2 WAV NOI".
		final Variable[] nr51Vars = sb != null ? new Variable[] {
														new AbstractVariable("Channels left", "SQ1 SQ2 WAV NOI") {
															@Override
															public String getValue() {
																sb.setLength(0);
																
																for (int i=0; i<CHANNEL_NAMES.length; i++) {
																	if (i > 0)
																		sb.append(' ');
																	
																	if ((apu.getRegNR51() & 1<<i) != 0)
																		sb.append(CHANNEL_NAMES[i]);
																	else
																		sb.append("---");
																}
																
																return sb.toString();
															}
														},
														new AbstractVariable("Channels right", "SQ1 SQ2 WAV NOI") {
															@Override
															public String getValue() {
																sb.setLength(0);
																
																for (int i=0; i<CHANNEL_NAMES.length; i++) {
																	if (i > 0)
																		sb.append(' ');
																	
																	if ((apu.getRegNR51() & 16<<i) != 0)
																		sb.append(CHANNEL_NAMES[i]);
																	else
																		sb.append("---");
																}
																
																return sb.toString();
															}
														}
														} : null;
		
		// The channel-order label is passed only for NR51 and NR52, whose display values list
		// channels in that order.
		return new AbstractVariable(APU_REGISTER_NAMES[index], index != 1 && index != 2 ? null : "SQ1 SQ2 WAV NOI") {
			@Override
			public String getValue() {
				int value;
				switch (index) {
				case 0:  value = apu.getRegNR50(); break;
				case 1:  value = apu.getRegNR51(); break;
				case 2:  value = apu.getRegNR52(); break;
				case 3:  value = apu.getRegNR10(); break;
				case 4:  value = apu.getRegNR11(); break;
				case 5:  value = apu.getRegNR12(); break;
				case 6:  value = apu.getRegNR13(); break;
				case 7:  value = apu.getRegNR14(); break;
				case 8:  value = apu.getRegNR21(); break;
				case 9:  value = apu.getRegNR22(); break;
				case 10: value = apu.getRegNR23(); break;
				case 11: value = apu.getRegNR24(); break;
				case 12: value = apu.getRegNR30(); break;
				case 13: value = apu.getRegNR31(); break;
				case 14: value = apu.getRegNR32(); break;
				case 15: value = apu.getRegNR33(); break;
				case 16: value = apu.getRegNR34(); break;
				case 17: value = apu.getRegNR41(); break;
				case 18: value = apu.getRegNR42(); break;
				case 19: value = apu.getRegNR43(); break;
				case 20: value = apu.getRegNR44(); break;
				
	            default:
	            	throw new ArrayIndexOutOfBoundsException(index);
				}
				
				return HexStrings.PREFIXED_HEX_STRINGS[value].substring(1);
			}
			
			@Override
			public String getDisplayValue() {
				switch (index) {
	            case 0:
	            	// NR50 holds left volume in bits 0 to 2 with VIN in bit 3, and right volume in
	            	// bits 4 to 6 with VIN in bit 7; 0x77 shows "(Left: 7, Right: 7)".
	            	return super.getDisplayValue() + " (Left: " + (apu.getRegNR50() & 7) + ((apu.getRegNR50() & 8) != 0 ? " + VIN" : "") + 
	            													", " +
	            		    					  "Right: " + (apu.getRegNR50() >> 4 & 7) + ((apu.getRegNR50() & 128) != 0 ? " + VIN" : "") + 
	            													")";
	            	
	            case 1:
	            	// sb is never null for index 1, so the else branches here and under case 2 are
	            	// not reached.
	            	if (sb != null) {
		            	sb.setLength(0);
		            	
		            	sb.append(super.getDisplayValue());
		            	
		            	sb.append(" (Left: ");
		            	// Writes one digit per channel in SQ1 to NOI order; 0xF3 gives "Left:
		            	// 1100, Right: 1111".
		            	for (int i=0; i<CHANNEL_NAMES.length; i++) {
							if ((apu.getRegNR51() & 1<<i) != 0)
								sb.append(1);
							else
								sb.append(0);
						}
		            	
		            	sb.append(", Right: ");
		            	for (int i=0; i<CHANNEL_NAMES.length; i++) {
							if ((apu.getRegNR51() & 16<<i) != 0)
								sb.append(1);
							else
								sb.append(0);
						}
		            	
		            	sb.append(')');
		            	
		            	return sb.toString();
	            	} else
	            		return super.getDisplayValue();
	            	
	            case 2:
	            	if (sb != null) {
		            	// With NR52 bit 7 clear the channel bits are not listed; otherwise bits 0
		            	// to 3 give each channel's on or off status.
		            	if ((apu.getRegNR52() & 128) == 0)
		            		return super.getDisplayValue() + " (Off)";
		            	
		            	sb.setLength(0);
		            	
		            	sb.append(super.getDisplayValue());
		            	sb.append(" (APU On,");
		            	
		            	for (int i=0; i<CHANNEL_NAMES.length; i++) {
		            		sb.append(' ');
		            		
		            		if ((apu.getRegNR52() & 1<<i) != 0)
								sb.append(CHANNEL_NAMES[i]);
							else
								sb.append("---");
						}
		            	
		            	sb.append(')');
		            	
		            	return sb.toString();
	            	} else
	            		return super.getDisplayValue();
	            	
	            case 4: case 8:
	            	int nrx1;
	            	if (index == 4)
	            		nrx1 = apu.getRegNR11();
	            	else if (index == 8)
	            		nrx1 = apu.getRegNR21();
	            	else
	            		nrx1 = 0;
	            	
	            	// index / 5 + 1 turns index 4 into SQ1 and index 8 into SQ2. nrx1 >> 6 picks
	            	// the duty from bits 6 and 7, giving 0 to 3 only while the register stays
	            	// below 256.
	            	return super.getDisplayValue() + " (SQ" + (index/5+1) +" Duty: " + DUTY_STRINGS[nrx1>>6] + ")";
	            	
	            case 12:
	            	return super.getDisplayValue() + " (WAV DAC: " + (((apu.getRegNR30() & 128) != 0) ? "On)" : "Off)");
	            	
	            case 14:
	            	// The same code-to-percent shift as the WAV channel's Volume leaf, so NR32
	            	// code 0 also shows 0% here.
	            	return super.getDisplayValue() + " (WAV Volume: " + (100>>(apu.getRegNR32()>>5&3)-1) + "%)";
	            	
	            default:
	            	return super.getDisplayValue();
				}
			}
			
			@Override
			public Icon getValueIcon(Component component) {
				// Only NR11 and NR21 carry a duty field, so only they get a duty icon.
				if (index != 4 && index != 8)
					return super.getValueIcon(component);
				
            	int nrx1;
            	if (index == 4)
            		nrx1 = apu.getRegNR11();
            	else if (index == 8)
            		nrx1 = apu.getRegNR21();
            	else
            		nrx1 = 0;
				
				// DUTY_ICONS are shared static instances, so setComponent changes the one icon
				// that every NR11 and NR21 leaf hands out.
				final DutyIcon icon = DUTY_ICONS[nrx1>>6];
				icon.setComponent(component);
				return icon;
			}
			
			@Override
			public Variable[] getVariables() {
				// NR52 builds the shared builder but exposes no children; only NR51 returns the
				// left/right channel leaves.
				if (index == 1)
					return nr51Vars;
				
				return super.getVariables();
			}
			
			@Override
			public boolean isEditable() {
				return true;
			}
			
			@Override
			public void setValue(long value) {
				try {
					// As with the PPU registers, the value is cast to int and any exception from
					// pokeByte leaves the register unchanged.
					int value2 = (int) value;
					
					switch (index) {
					case 0: gb.pokeByte(0xFF24, value2); break;
					case 1: gb.pokeByte(0xFF25, value2); break;
					case 2: gb.pokeByte(0xFF26, value2); break;
					case 3: gb.pokeByte(0xFF10, value2); break;
					case 4: gb.pokeByte(0xFF11, value2); break;
					case 5: gb.pokeByte(0xFF12, value2); break;
					case 6: gb.pokeByte(0xFF13, value2); break;
					case 7: gb.pokeByte(0xFF14, value2); break;
					case 8: gb.pokeByte(0xFF16, value2); break;
					case 9: gb.pokeByte(0xFF17, value2); break;
					case 10: gb.pokeByte(0xFF18, value2); break;
					case 11: gb.pokeByte(0xFF19, value2); break;
					case 12: gb.pokeByte(0xFF1A, value2); break;
					case 13: gb.pokeByte(0xFF1B, value2); break;
					case 14: gb.pokeByte(0xFF1C, value2); break;
					case 15: gb.pokeByte(0xFF1D, value2); break;
					case 16: gb.pokeByte(0xFF1E, value2); break;
					case 17: gb.pokeByte(0xFF20, value2); break;
					case 18: gb.pokeByte(0xFF21, value2); break;
					case 19: gb.pokeByte(0xFF22, value2); break;
					case 20: gb.pokeByte(0xFF23, value2); break;
					}
				} catch (Exception e) {
					// no change if error
				}
			}
		};
	}
	
	
	
	/**
	 * Builds the Cartridge group, assuming the cartridge state is a GBCartridge.RegularState. The
	 * RTC children are built first because their presence decides the array size.
	 */
	private static Variable[] createCartridgeVariables(GameBoy gb) {
		final GBCartridge.RegularState cartridge = (GBCartridge.RegularState) gb.getState().getCartridgeState();
		
		final Variable[] rtcVariables = gb.hasRTC() ? createRTCVariables(cartridge) : null;
		// An RTC gives 6 slots, including SRAM and RAM Bank even when hasSRAM is false; SRAM alone
		// gives 5; otherwise only Title, Type and ROM Bank fit in 3.
		final Variable[] variables = new Variable[rtcVariables != null ? 6 : gb.hasSRAM() ? 5 : 3];
		
		// Title and type are read once at build time, so their leaves always show these captured
		// strings.
		final String cartridgeTitle = gb.getCartridgeTitle();
		final String cartridgeType = gb.getCartridgeType();
		
		variables[0] = new AbstractVariable("Title") {
			@Override
			public String getValue() {
				return cartridgeTitle;
			}
		};
		variables[1] = new AbstractVariable("Type") {
			@Override
			public String getValue() {
				return cartridgeType;
			}
		};
		variables[2] = new AbstractVariable("ROM Bank") {
			@Override
			public String getValue() {
				// Masking with 0xFF keeps the table index in range; a bank number of 0x1A3 is
				// shown as its low byte, A3.
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getROMBankNumber() & 0xFF].substring(1);
			}
		};
		
		if (rtcVariables != null || gb.hasSRAM()) {
			variables[3] = new AbstractVariable("SRAM") {
				@Override
				public String getValue() {
					return toEnabledString(gb.isSRAMenabled());
				}
			};
			variables[4] = new AbstractVariable("RAM Bank") {
				@Override
				public String getValue() {
					return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getRAMBankNumber() & 0xFF].substring(1);
				}
			};
		}
		
		if (variables.length > 5) {
			// Only reached when rtcVariables is non-null, because only that case makes a 6-slot
			// array.
			variables[5] = new AbstractVariable("RTC") {
				@Override
				public String getValue() {
					return null;
				}
				
				@Override
				public Variable[] getVariables() {
					return rtcVariables;
				}
			};
		}
		
		return variables;
	}
	
	
	
	private static Variable[] createRTCVariables(final GBCartridge.RegularState cartridge) {
		// Slots 0 to 5 show the running clock and slots 6 to 10 its latched copy.
		Variable[] variables = new Variable[11];
		
		variables[0] = new AbstractVariable("Control") {
			@Override
			public String getValue() {
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getClockControl() & 0xFF].substring(1);
			}
		};
		
		variables[1] = new AbstractVariable("Days") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockDays());
			}
		};
		variables[2] = new AbstractVariable("Hours") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockHours());
			}
		};
		variables[3] = new AbstractVariable("Minutes") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockMinutes());
			}
		};
		variables[4] = new AbstractVariable("Seconds") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockSeconds());
			}
		};
		variables[5] = new AbstractVariable("Microseconds") {
			@Override
			public String getValue() {
				// Clock cycles become microseconds at 4194304 cycles per second in long
				// arithmetic; 2097152 cycles shows as 500000.
				return Integer.toString((int) (cartridge.getClockCycles() * 1_000_000L / 4194304L));
			}
		};
		
		variables[6] = new AbstractVariable("Latched Control") {
			@Override
			public String getValue() {
				return HexStrings.PREFIXED_HEX_STRINGS[cartridge.getClockLatchedControl() & 0xFF].substring(1);
			}
		};
		variables[7] = new AbstractVariable("Latched Days") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockLatchedDays());
			}
		};
		variables[8] = new AbstractVariable("Latched Hours") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockLatchedHours());
			}
		};
		variables[9] = new AbstractVariable("Latched Minutes") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockLatchedMinutes());
			}
		};
		variables[10] = new AbstractVariable("Latched Seconds") {
			@Override
			public String getValue() {
				return Integer.toString(cartridge.getClockLatchedSeconds());
			}
		};
		
		return variables;
	}
	
	
	
	private static Variable[] createSystemVariables(GameBoy gb) {
		final GameBoy.State state = gb.getState();
		
		final boolean isGBC = gb instanceof GameBoyColor;
		// Color model: 1 + 11 + 2 = 14 slots, the last two later replaced by Double Speed and DMG
		// Mode; other models: 1 + 11 - 2 = 10 slots, holding Input plus IE through SC.
		final Variable[] variables = new Variable[1 + (isGBC ? SYSTEM_VARIABLE_NAMES.length + NUM_GAME_BOY_COLOR_SYSTEM_VARIABLES : SYSTEM_VARIABLE_NAMES.length - NUM_GAME_BOY_COLOR_SYSTEM_VARIABLES)];
		
		variables[0] = createInputVariable(gb);
		
		// On a color model the last two calls pass indexes 11 and 12, which createSystemVariable
		// answers with null until the lines below fill those slots.
		for (int i = 1; i < variables.length; i++)
			variables[i] = createSystemVariable(gb, i - 1);
		
		if (isGBC) {
			variables[variables.length-2] = new AbstractVariable("Double Speed") {
				@Override
				public String getValue() {
					// Bit 0 of the byte read from getHRam at offset 0x4D, the offset matching KEY1
					// at $FF4D, adds "(Preparing Switch)" outside DMG mode.
					return (state.isDoubleSpeed() ? "Enabled" : "Disabled") + 
										  (state.isDmgMode() || (state.getHRam()[0x4D] & 1) == 0 ? "" : " (Preparing Switch)");
				}
			};
			variables[variables.length-1] = new AbstractVariable("DMG Mode") {
				@Override
				public String getValue() {
					return toEnabledString(state.isDmgMode());
				}
			};
		}
		
		return variables;	
	}
	
	/**
	 * Groups the eight buttons under one Input node; entering any nonzero value sets a button
	 * override to pressed, and zero sets it to released.
	 */
	private static Variable createInputVariable(final GameBoy gb) {
		Variable[] variables = new Variable[BUTTON_NAMES.length];
		for (int i=0; i<variables.length; i++) {
			final int button = i;
			variables[button] = new AbstractVariable(BUTTON_NAMES[button], "Boolean") {
				@Override
				public String getValue() {
					return Boolean.toString(gb.isButtonDown(button));
				}
				
				@Override
				public boolean isEditable() {
					return true;
				}
				
				@Override
				public void setValue(long value) {
					gb.setButtonDownOverride(button, value != 0);
				}
			};
		}
		
		return new AbstractVariable("Input") {
			@Override
			public String getValue() {					
				return null;
			}
			
			@Override
			public Variable[] getVariables() {
				return variables;
			}
		};
	}
	
	private static Variable createSystemVariable(final GameBoy gb, int index) {
		// Returns null for indexes past the address table; createSystemVariables overwrites those
		// slots.
		if (index >= SYSTEM_VARIABLE_ADDRESS.length)
			return null;
		
		final int address = SYSTEM_VARIABLE_ADDRESS[index];
		
		final Variable[] subVariables;
		switch (index) {
		// IE and IF get a child leaf for each interrupt bit; every other register has no children.
		case 0: case 1:
			subVariables = createInterruptVariables(gb, index);
			break;
			
		default:
			subVariables = Variable.NO_VARIABLES;
		}
		
		return new AbstractVariable(String.format("%s ($%04X)", SYSTEM_VARIABLE_NAMES[index], 0xFF00 | address)) {
			@Override
			public String getValue() {
				return HexStrings.PREFIXED_HEX_STRINGS[gb.peekByte(address)].substring(1);
			}
			
			@Override
			public boolean isEditable() {
				return true;
			}
			
			@Override
			public void setValue(long value) {
				// Unlike the PPU and APU register setters, this call has no try/catch, so
				// exceptions from pokeByte reach the caller.
				gb.pokeByte(0xFF00 | address, (int) value);
			}
		
			@Override
			public Variable[] getVariables() {
				return subVariables;
			}
		};
	}
	
	/**
	 * Builds five leaves for bits 0 to 4 of IE (index 0) or IF (index 1); a set bit gets the
	 * suffix that fits that register. IF = 0x05 shows V-Blank and Timer as "1 (Requested)" and the
	 * other three as "0".
	 */
	private static Variable[] createInterruptVariables(final GameBoy gb, final int index) {
		final String[] INTERRUPT_NAMES = { "V-Blank Interrupt", "LCD STAT Interrupt", "Timer Interrupt", "Serial Interrupt", "Joypad Interrupt" };
		final Variable[] variables = new Variable[INTERRUPT_NAMES.length];
		
		final String meaning = index == 0 ? " (Enabled)" : " (Requested)";
		final int address = SYSTEM_VARIABLE_ADDRESS[index];
		
		for (int i=0; i<variables.length; i++) {
			final int bitIndex = i;
			
			variables[i] = new AbstractVariable(INTERRUPT_NAMES[i]) {
				@Override
				public String getValue() {
					int result = gb.peekByte(address) >> bitIndex & 1;
					return result + (result != 0 ? meaning : "");
				}
			};
		}
		
		return variables;
	}
	
	
	
	/**
	 * Each array is four bytes that WaveIcon expands into eight 4-bit samples; the array index is
	 * the duty code from NRx1 bits 6 and 7 and matches DUTY_STRINGS.
	 */
	private final static DutyIcon[] DUTY_ICONS = {
			new DutyIcon(new int[] { 0x00,0x00,0x00,0x0F }),
			new DutyIcon(new int[] { 0xF0,0x00,0x00,0x0F }),
			new DutyIcon(new int[] { 0xF0,0x00,0x0F,0xFF }),
			new DutyIcon(new int[] { 0x0F,0xFF,0xFF,0xF0 })
	};
	
	private final static String[] DUTY_STRINGS = { "12.5%", "25%", "50%", "75%" };
	
	/**
	 * Order matches the channel numbers passed to the sound state getters and the bit order of
	 * NR51 and NR52.
	 */
	private final static String[] CHANNEL_NAMES = { "SQ1", "SQ2", "WAV", "NOI" };
	
	/**
	 * A WaveIcon whose samples are fixed once at construction instead of being reset by each
	 * caller.
	 */
	static class DutyIcon extends WaveIcon {
		public DutyIcon(int[] waveRAM) {
			setWaveRAM(waveRAM);
		}
	}
	
	/**
	 * Treats each int of the array as a byte holding two 4-bit samples, high nibble first; the
	 * array must be set before painting or sizing.
	 */
	static class WaveIcon extends WaveformIcon {
		private int[] waveRAM;
		
		public void setWaveRAM(int[] waveRAM) {
			this.waveRAM = waveRAM;
		}
		
		@Override
		protected int getNumberOfSamples() {
			// Two samples per byte: 16 wave RAM bytes give 32 samples, and so an icon 128 pixels
			// wide.
			return waveRAM.length * 2;
		}
		
		@Override
		protected int getSample(int index) {
		    // Even indexes shift by 4 to take the high nibble and odd indexes shift by 0 to take
		    // the low one, so byte 0xA5 yields samples 0xA then 0x5.
		    return waveRAM[index>>1]>>(((index^1)&1)<<2)&0xF;
		}
	}
	
	/**
	 * Draws samples as a step graph 16 pixels high with 4 pixels per sample; subclasses supply
	 * only the sample count and the sample values.
	 */
	static abstract class WaveformIcon implements Icon {
		private final int horizPixelsPerValue = 4;
		
		private Component component;
		
		protected abstract int getNumberOfSamples();
		
		protected abstract int getSample(int index);
		
		public void setComponent(Component component) {
			this.component = component;
		}
		
		@Override 
		public void paintIcon(Component c, Graphics g, int x, int y) {
			// When Swing passes no component, the one stored by setComponent supplies the
			// foreground color; if neither exists the current Graphics color is used.
			if (c == null)
				c = component;
			
			if (c != null)
				g.setColor(c.getForeground());
			
			int numberOfSamples = getNumberOfSamples();
			// The y axis is flipped so sample 0 sits on the bottom row, y + 15, and sample 15 on
			// the top row, y.
			int px = x, py = y + getIconHeight() - 1 - getSample(0);
			// Each step draws the previous sample's 4-pixel flat run, then a vertical edge to the
			// next sample's level.
			for (int i=1; i<numberOfSamples; i++) {
				int nx = px + horizPixelsPerValue;
				int ny = y + getIconHeight() - 1 - getSample(i);
				
				g.drawLine(px, py, nx-1, py); // horizontal
				g.drawLine(nx, py, nx, ny); // vertical
				
				px = nx; py = ny;
			}
			
			// The loop draws flat runs only for samples before the last, so the final one is drawn
			// here.
			g.drawLine(px, py, px + horizPixelsPerValue - 1, py); // horizontal
		}
			
		@Override 
		public int getIconWidth() {
			return getNumberOfSamples() * horizPixelsPerValue;
		}
		
		@Override 
		public int getIconHeight() {
			return 16;
		}
	}
}
