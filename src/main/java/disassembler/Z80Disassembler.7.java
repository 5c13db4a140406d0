package disassembler;

import static assembler.HexStrings.HEX_STRINGS;
import static assembler.HexStrings.PREFIXED_HEX_STRINGS;

import assembler.Z80Instruction;

import components.cartridge.Cartridge;

import disassembler.Symbols.Symbol;
import disassembler.dialects.AssemblerDialect;
import java.util.BitSet;
import java.util.List;

import msx.MSXDisk;
import system.RamRomMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {

	private static String FORMAT_CODE_LABEL;
	private static String FORMAT_DATA_LABEL;
	protected static String FORMAT_RAM_LABEL;
	private static String FORMAT_SRAM_LABEL;
	protected static String FORMAT_PORT_LABEL;
	private static boolean USE_ANONYMOUS_LABELS;
	private static boolean USE_UPPERCASE_MNEMONICS;
	private static boolean PAD_MNEMONICS;
	private static final State DUMMY_STATE;
	/**
	 * Target address to the set of addresses that reference it; anonymous labels are built from
	 * these references.
	 */
	protected static HashMap<IntHashSet> seen;
	protected static HashMap<IntHashSet> ramSeen;
	protected static HashMap<IntHashSet> sramSeen;
	private static HashIntMap tableEntrySeen;
	private static BitSet overridingRet;
	private static HashIntMap sramCode;

	/**
	 * Builds a "+"/"-" style anonymous label for a nearby branch target. Results are
	 * cached per address; an empty cached string means the address gets no anonymous label.
	 */
	private static String getAnonymousLabel(final int from, final int address,
			final Map<List<Symbol>> symbols, final HashMap<String> labelCache) {

		String cached = labelCache.get(address);
		if (cached != null)
			return cached.isEmpty() ? null : cached;
		if (!hasLabel(address) || seen.get(address) == null || tableEntrySeen.containsKey(address)
				|| Symbols.findSymbol(address, symbols) != null) {
			return null;
		}
		IntHashSet references = seen.get(address);
		int absMin = references.keys()[0];
		// A negative from marks a top-level call; recursive calls pass the outer label's farthest
		// reference.
		int absFrom = from < 0 ? absMin : from;
		for (int key : references.keys()) {
			// Both operands of the XOR are booleans, so it is true when this reference and the
			// first one lie on opposite sides of address; targets reached from both directions get
			// no anonymous label.
			if (key > address ^ absMin > address)
				return null;
			// absMin ends up as the reference farthest from address, so the label must cover every
			// reference.
			if (Math.abs(key - address) > Math.abs(absMin - address))
				absMin = key;
		}
		// When the farthest reference is address itself and the label is read from at or after it,
		// a plain backward label is enough.
		if (absFrom >= address && address == absMin)
			return "-";
		// Only targets whose farthest reference is under 64 bytes away get an anonymous label.
		if (Math.abs(address - absMin) < 64) {
			if (absMin < address && absFrom < address) {
				String label = "+";
				// Each anonymous label already inside the span that is at least as long adds one
				// more '+', so nested forward targets get distinct lengths; past 32 characters the
				// address is cached as having none.
				for (int i = absMin + 1; i < address; i++) {
					String currentLabel = getAnonymousLabel(absMin, i, symbols, labelCache);
					if (currentLabel != null && currentLabel.length() >= label.length())
						label = '+' + currentLabel;
					if (label.length() > 32) {
						label = "";
						break;
					}
				}
				labelCache.put(address, label);
				return label;
			} else if (absMin > address && absFrom >= address) {
				String label = "-";
				for (int i = absMin; i > address; --i) {
					String currentLabel = getAnonymousLabel(absMin, i, symbols, labelCache);
					if (currentLabel != null && currentLabel.length() >= label.length())
						label = '-' + currentLabel;
					if (label.length() > 32) {
						label = "";
						break;
					}
				}
				labelCache.put(address, label);
				return label;
			}
		}
		labelCache.put(address, "");
		return null;
	}
	
	private static String getLabel(final int address, final Map<List<Symbol>> symbols) {
		return getLabel(address, -1, symbols);
	}

	private static String getLabel(final int address, final int bank,
			final Map<List<Symbol>> symbols) {
		Symbol symbol = bank < 0
				? Symbols.findSymbol(address, symbols)
				: findSymbol(address, bank, symbols);
		if (symbol != null)
			return symbol.getLabel();
		if (!isCode(address))
			return null;
		if (USE_ANONYMOUS_LABELS && seen.containsKey(address) && !tableEntrySeen.containsKey(address)) {
			String label = getAnonymousLabel(address, symbols);
			if (label != null)
				return label;
			return String.format(FORMAT_CODE_LABEL, address);
		}
		return String.format(FORMAT_CODE_LABEL, address);
	}

	private static String injectSymbols(final int address, final Z80Instruction instruction,
			final String str, final RamRomMap ramRomMap, final Map<List<Symbol>> symbols,
			final BitSet romAddresses, final BitSet ramAddresses, final BitSet dataAddresses,
			final Map<String> portLabels) {
		String asm = instruction.toString();
		if (USE_UPPERCASE_MNEMONICS)
			asm = asm.toUpperCase();
		if (PAD_MNEMONICS) {
			final int indexOfSpace = asm.indexOf(' ');
			// Mnemonics shorter than five characters are padded to a fixed column and the single
			// space dropped, e.g. "ld a,b" becomes "ld   a,b".
			if (indexOfSpace >= 0 && indexOfSpace < 5)
				asm = String.format("%-5s", asm.substring(0, indexOfSpace)) + asm.substring(indexOfSpace + 1);
		}
		if (dialect.requiresSquareBrackets())
			asm = asm.replace('(', '[').replace(')', ']');
			
		if (str != null)
			asm += " " + str;

		if (!instruction.hasArg()) {
			// Matches only the unprefixed RST opcodes C7, CF, ... FF; subtracting 0xC7 gives the
			// vector, e.g. 0xEF gives 0x28.
			if ((instruction.getOpCode() & 0xffc7) == 0xc7) {
				if (hasLabel(instruction.getOpCode() - 0xc7)) {
					
					// RST vectors lie in the first 256 bytes, so the lookup masks to a byte and
					// uses bank 0.
					Symbol symbol = findSymbol((instruction.getOpCode() - 0xc7) & 0xff, 0, symbols);
					if (symbol != null)
						return asm + "\t; " + symbol.getLabel();
					else if (((instruction.getOpCode() == 0xc7  && !instance.allowRST0H()) ||
						  (instruction.getOpCode() == 0xff && !instance.allowRST38H())))
						return asm + "\t; Possibly invalid";
					else
						return asm + "\t; " + String.format(FORMAT_CODE_LABEL, instruction.getOpCode() - 0xc7);

				}
			}
			return asm;
		}

		int arg = instruction.getArg();
		// Matches unprefixed opcodes 00, 08, ... 38; those carrying an argument are relative
		// branches whose target is address + size + arg, e.g. a 2-byte jump at 0x100 with arg -2
		// lands on 0x100.
		if ((instruction.getOpCode() & 0xffc7) == 0) {
			if (hasLabel(address + instruction.getSize() + arg)) {
				final int addr = address + instruction.getSize() + arg;
				asm = replace(asm, Integer.toString(arg), getLabel(addr, symbols));
			} else if (dialect.requiresAbsoluteAddressesForRelativeBranches()) {
				final String currentAddressSymbol = dialect.getCurrentAddressSymbol();
				if (currentAddressSymbol != null)
					asm = replace(asm, Integer.toString(arg) ,
									currentAddressSymbol + (arg + 2 == 0 ?
									"" :  arg + 2 < 0 ? " - " + (-(arg + 2)) : " + " + (arg + 2)));
			}
		} else if (arg < 0) {
			return asm;
		} else if (instruction.isBranch()) {
			asm = injectBranchSymbol(address, asm, arg, ramRomMap, symbols);
		} else if (instruction.getArgSize() == 2) {
			asm = injectWordSymbol(address, asm, arg, ramRomMap, symbols, romAddresses, ramAddresses, dataAddresses, portLabels);
		} else {
			asm = instance.injectByteSymbol(address, instruction, asm, arg, ramRomMap, symbols, portLabels);
		}
		return asm;
	}

	private static String injectBranchSymbol(int address, String asm, int arg,
			RamRomMap ramRomMap, Map<List<Symbol>> symbols) {
		int destinationAddress = arg;
		// ROM targets are mapped with the lowest bank each slot can hold at the branch site; an
		// unlabelled result is flagged.
		if (instance.isROMaddress(destinationAddress, isSRAMenabled(address))) {
			dummyCartridge.setBank0(getBank0(address).getMin());
			dummyCartridge.setBank1(getBank1(address).getMin());
			dummyCartridge.setBank2(getBank2(address).getMin());
			dummyCartridge.setBank3(getBank3(address).getMin());
			int mapped = dummyCartridge.mapAddress(destinationAddress);
			if (hasLabel(mapped)) {
				asm = replace(asm,
						PREFIXED_HEX_STRINGS[arg >> 8].substring(1)
						+ HEX_STRINGS[arg & 0xff], getLabel(mapped, symbols));
			} else {
				asm += "\t; Possibly invalid";
			}
		} else if (instance.isRAMaddress(destinationAddress)) {
			Symbol symbol = Symbols.findRAMSymbol(destinationAddress, symbols);
			String label;
			if (symbol != null)
				label = symbol.getLabel();
			else
				label = String.format(FORMAT_RAM_LABEL, destinationAddress);

			int ramAddress = instance.mapRAMaddress(destinationAddress);
			if (symbol != null || ramSeen.containsKey(ramAddress)) {
				asm = replace(asm, PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + HEX_STRINGS[arg & 0xff], label);
			}
			// Integer.MIN_VALUE here means this RAM area has no ROM source.
			int romAddress = ramRomMap.toRomAddress(ramAddress);
			if (romAddress != Integer.MIN_VALUE) {
				if (hasLabel(romAddress)) {
					// With msx_2 set the operand names the ROM source itself; otherwise it keeps
					// its text and the source goes in a trailing comment.
					if (msx_2) {
						asm = replace(asm,
								PREFIXED_HEX_STRINGS[arg >> 8].substring(1)
								+ HEX_STRINGS[arg & 0xff], getLabel(romAddress, symbols));
					} else
						asm += "\t; Code is loaded from " + getLabel(romAddress, symbols);
				} else if (symbol != null && msx_2 && dummyCartridge instanceof MSXDisk) {
					asm = replace(asm,
							PREFIXED_HEX_STRINGS[arg >> 8].substring(1)
							+ HEX_STRINGS[arg & 0xff], label);
				} else {
					asm = replace(asm,
							PREFIXED_HEX_STRINGS[arg >> 8].substring(1)
							+ HEX_STRINGS[arg & 0xff], label)
							+ "\t; Possibly invalid";
				}
			} else {
				asm += "\t; Possibly invalid";
			}
		} else if (instance.isSRAMaddress(destinationAddress, isSRAMenabled(address))) {
			int ramAddress = instance.mapSRAMaddress(destinationAddress, getSRAMbank(address).getMin());
			String label = String.format(FORMAT_SRAM_LABEL, ramAddress);
			if (sramSeen.containsKey(ramAddress)) {
				asm = replace(asm, PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + HEX_STRINGS[arg & 0xff], label);
			}
			// Integer.MIN_VALUE marks SRAM bytes with no recorded ROM source.
			final int rom = sramCode.get(ramAddress);
			if (rom != Integer.MIN_VALUE) {
				if (hasLabel(rom)) {
					asm += "\t; Code is loaded from " + getLabel(rom, symbols);
				} else {
					asm += "\t; Possibly invalid";
				}
			} else {
				asm += "\t; Possibly invalid";
			}
		}
		return asm;
	}

	private static String injectWordSymbol(int address, String asm, int arg,
			RamRomMap ramRomMap, Map<List<Symbol>> symbols, 
			BitSet romAddresses, BitSet ramAddresses, BitSet dataAddresses,
			Map<String> portLabels) {
		int destinationAddress = arg;

		// The shared state object is overwritten with the banks in force at this instruction and
		// holds them only until the next call.
		State dummyState = DUMMY_STATE;
		dummyState.setBank0(getBank0(address));
		dummyState.setBank1(getBank1(address));
		if (instance.hasBank2())
			dummyState.setBank2(getBank2(address));
		if (instance.hasBank3())
			dummyState.setBank3(getBank3(address));
		dummyState.setSRAMenabled(isSRAMenabled(address));
		dummyState.setSRAMbank(getSRAMbank(address));
		if (instance.isROMaddress(destinationAddress, dummyState)) {
			Value bank = Value.newUnknownValue(0xff);
			if (instance.isROMaddress(destinationAddress, isSRAMenabled(address))) {

				// Picks the bank window holding the destination, e.g. with a bank size of 0x2000,
				// 0x5000 falls in bank 2; hardware without that bank leaves the text unchanged.
				if (destinationAddress >= dummyCartridge.getBankSize() * 3) {
					if (!instance.hasBank3())
						return asm;
					bank = getBank3(address);
				} else if (destinationAddress >= dummyCartridge.getBankSize() * 2) {
					if (!instance.hasBank2())
						return asm;
					bank = getBank2(address);
				} else if (destinationAddress >= dummyCartridge.getBankSize()) {
					bank = getBank1(address);
				} else
					bank = getBank0(address);
			}
			String hex = PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + HEX_STRINGS[arg & 0xff];
			int mapped = bank.getMin() == 0 ? destinationAddress
					: dummyCartridge.mapAddress(destinationAddress, bank.getMin());

			// A non-code ROM label up to 3 bytes below the target turns the operand into label +
			// diff; one up to 3 bytes above, checked next, into label - diff.
			int codeKeyMin = romAddresses.nextSetBit(Math.max(0, mapped - 3));
			if (codeKeyMin >= 0) {
				int floor = floorKey(romAddresses, codeKeyMin, mapped);
				if (floor <= mapped && !isCode(floor)) {
					// Offsets are compared on their low 14 bits, e.g. mapped 0x8005 and floor
					// 0x8002 give diff 3.
					final int diff = (mapped & 0x3fff) - (floor & 0x3fff);
					if (diff >= 0) {
						Symbol symbol = bank.getMin() != 0 ? findSymbol(destinationAddress - diff, bank.getMin(), symbols)
								: Symbols.findSymbol(destinationAddress - diff, symbols);
						if (diff == 0)
							return replace(asm, hex, symbol.getLabel()) + "\t; " + symbol.getLabel() + " ="
									+ PREFIXED_HEX_STRINGS[arg >> 8] + HEX_STRINGS[arg & 0xff];
						else
							return replace(asm, hex, symbol.getLabel() + " + " + diff) + "\t; " + symbol.getLabel() + " + "
									+ diff + " =" + PREFIXED_HEX_STRINGS[arg >> 8] + HEX_STRINGS[arg & 0xff];
					}
				}

				// nextSetBit returns -1 when no bit is left; masking with 0x7fff_ffff turns that
				// into Integer.MAX_VALUE, so the range test below fails instead of matching.
				final int ceil = (codeKeyMin > mapped) ? codeKeyMin
						: (romAddresses.nextSetBit(mapped + 1) & 0x7fff_ffff);
				if (ceil <= mapped + 3 && !isCode(ceil)) {
					final int diff = (ceil & 0x3fff) - (mapped & 0x3fff);
					if (diff >= 0) {
						Symbol symbol = bank.getMin() != 0 ? findSymbol(destinationAddress + diff, bank.getMin(), symbols)
								: Symbols.findSymbol(destinationAddress + diff, symbols);
						return replace(asm, hex, symbol.getLabel() + " - " + diff) + "\t; " + symbol.getLabel() + " - " + diff
								+ " =" + PREFIXED_HEX_STRINGS[arg >> 8] + HEX_STRINGS[arg & 0xff];
					}
				}
			}
			int dataKeyMin = dataAddresses.nextSetBit(Math.max(0, mapped - 2));
			if (dataKeyMin >= 0) {
				// Same -1 masking as for ceil: with no data key at or after mapped, dataKeyMax
				// becomes Integer.MAX_VALUE and fails the +3 test.
				int dataKeyMax = dataKeyMin >= mapped ? dataKeyMin : (dataAddresses.nextSetBit(mapped) & 0x7fff_ffff);
				if (dataKeyMax <= mapped + 3) {
					final int diff = (dataKeyMax & 0x3fff) - (mapped & 0x3fff);	// covers wraparound while only accessing by 14-bit ranges
					if (diff >= 0 && instance.isROMaddress(destinationAddress + diff, dummyState)) {
						// Unseen data falls through to the next candidate instead of producing a
						// label.
						if (!isDataSeen(destinationAddress + diff, ramRomMap, dummyState, address)) {
						} else if (diff == 0)
							return replace(asm, hex, String.format(FORMAT_DATA_LABEL, mapped));
						else
							return replace(asm, hex, String.format(FORMAT_DATA_LABEL + " - " + diff,
									RESOLVE_ADDRESS(destinationAddress + diff, ramRomMap, dummyState)));
					}
				}
				// Looks strictly below mapped, so diff here is at least 1.
				int dataKeyFloor = floorKey(dataAddresses, dataKeyMin, mapped - 1);
				if (dataKeyFloor < mapped) {
					final int diff = mapped - dataKeyFloor;
					if (instance.isROMaddress(destinationAddress - diff, dummyState)) {
						if (!isDataSeen(destinationAddress - diff, ramRomMap, dummyState, address)) {
						} else
							return replace(asm, hex, String.format(FORMAT_DATA_LABEL + " + " + diff,
									RESOLVE_ADDRESS(destinationAddress - diff, ramRomMap, dummyState)));
					}
				}
			}

			// Targets known only as seen addresses get a plain label, annotated when this
			// instruction overrides a return address or when the target has a RAM copy and a
			// label.
			if (isSeen(destinationAddress, ramRomMap, dummyState, address)) {
				return replace(asm, hex, getLabel(RESOLVE_ADDRESS(destinationAddress, ramRomMap, dummyState),
						bank.getMin(), symbols))
						+ (overridingRet.get(address) ? "\t; Overriding return address"
								: (ramRomMap.toRamAddress(RESOLVE_ADDRESS(destinationAddress, ramRomMap, dummyState)) != Integer.MIN_VALUE && hasLabel(
										RESOLVE_ADDRESS(destinationAddress, ramRomMap, dummyState)))
									? "\t; Loading Code into RAM"
									: "");
			}
		} else {	//	not ROM
			String hex = PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + HEX_STRINGS[arg & 0xff];
			if (instance.isRAMaddress(destinationAddress)) {
				// A RAM symbol up to 3 bytes below the target is written as symbol + diff; a
				// missing symbol is only reported and the seen checks below still run.
				int fromMin = Math.max(0, destinationAddress - 3);
				int ramKey = ramAddresses.nextSetBit(fromMin);
				if (ramKey >= 0) {
					final int floor = floorKey(ramAddresses, ramKey, destinationAddress);
					if (floor <= destinationAddress) {
						Symbol symbol = Symbols.findRAMSymbol(floor, symbols);
						if (symbol != null)
							if (floor == destinationAddress)
								return replace(asm, hex, symbol.getLabel()) + "\t; " + symbol.getLabel() + " ="
										+ PREFIXED_HEX_STRINGS[arg >> 8] + HEX_STRINGS[arg & 0xff];
							else {
								final int diff = destinationAddress - floor;
								return replace(asm, hex, symbol.getLabel() + " + " + diff) + "\t; " + symbol.getLabel() + " + "
										+ diff + " =" + PREFIXED_HEX_STRINGS[arg >> 8] + HEX_STRINGS[arg & 0xff];
							}
						else {
							System.err.println("Missing symbol for floorSymbolKey at " + Integer.toHexString(floor));
						}
					}
				}
				if (isRAMseen(instance.mapRAMaddress(destinationAddress), address)) {
					if (instance.isMirrorAddress(destinationAddress)) {
						int mirror = instance.mapMirrorAddress(destinationAddress);
						return replace(asm, hex, String.format("$%04X | " + FORMAT_RAM_LABEL,
								destinationAddress ^ mirror, mirror));
					} else
						return replace(asm, hex, String.format(FORMAT_RAM_LABEL, destinationAddress));
				} else if (instance.isRAMaddress(destinationAddress - 1) && isRAMseen(instance.mapRAMaddress(destinationAddress - 1), address)) {
					if (instance.isMirrorAddress(destinationAddress - 1)) {
						int mirror = instance.mapMirrorAddress(destinationAddress - 1);
						return replace(asm, hex, String.format("$%04X | " + FORMAT_RAM_LABEL,
								(destinationAddress - 1) ^ mirror, mirror)) + " + 1";
					} else
						return replace(asm, hex, String.format(FORMAT_RAM_LABEL, destinationAddress - 1)) + " + 1";
				}
				return asm;
			}
			if (instance.isSRAMaddress(destinationAddress, dummyState)
					&& isSRAMseen(destinationAddress, dummyState, address)) {
				return replace(asm, hex, String.format(FORMAT_SRAM_LABEL,
						instance.mapSRAMaddress(destinationAddress, getSRAMbank(address).getMin())));
			}
			if (instance.isSRAMaddress(destinationAddress - 1, dummyState)
					&& isSRAMseen(destinationAddress - 1, dummyState, address)) {
				return replace(asm, hex, String.format(FORMAT_SRAM_LABEL,
						instance.mapSRAMaddress(destinationAddress - 1, getSRAMbank(address).getMin()))) + " + 1";
			}
		}

		// Fallback for operands whose low byte is a port seen at this instruction; reads look the
		// label up under -port and writes under port, so port 0 uses one key for both.
		if (asm.contains(PREFIXED_HEX_STRINGS[arg & 0xff].substring(2)) && isPortSeen(arg & 0xff, address)) {
			String hex = PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + HEX_STRINGS[arg & 0xff];
			final int port = arg & 0xff;
			final String label = isPortRead(port, address) ? portLabels.get(-port) : portLabels.get(port);
			if (label != null)
				return replace(asm, hex, PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + "00 | " + label);
			else
				return replace(asm, hex, PREFIXED_HEX_STRINGS[arg >> 8].substring(1) + "00 | "
						+ String.format(FORMAT_PORT_LABEL, port));
		}

		return asm;
	}


	protected static boolean msx_2;
	private static Cartridge dummyCartridge;

	protected static AssemblerDialect dialect;

	/**
	 * Hardware-specific queries from the static methods go through this instance.
	 */
	protected static Z80Disassembler instance;

}
