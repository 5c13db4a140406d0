package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;
import system.RamRomMap;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Static analysis state shared by every method here; instance classifies addresses and supplies
 * entry points, so nothing works before it is set.
 */
public class Z80Disassembler {
	// default System RAM map
	static final RamRomMap defaultRamRomMap;
	// reused state for resolving operand addresses
	private static final State DUMMY_STATE;
	
	/**
	 * Map from section start to its subsections, each typed the same, so sections can nest to any
	 * depth.
	 */
	public static final class IntegerTreeMap extends TreeMap<Integer, IntegerTreeMap> {
		public IntegerTreeMap() {
			super();
		}
		
		/**
		 * Copies the entries of use into a map ordered by the given comparator.
		 */
		public IntegerTreeMap(IntegerTreeMap use, Comparator<Integer> comparator) {
			super(comparator);
			putAll(use);
		}
	}
	
	protected static Z80Disassembler instance;
	protected static HashMap<IntHashSet> seen;
	protected static HashMap<IntHashSet> dataSeen;
	protected static HashMap<IntHashSet> ramSeen;
	protected static HashMap<IntHashSet> sramSeen;
	private static HashIntMap dataSeenPartial;
	private static BitSet labels;
	protected static byte[] code;
	
	private static TreeSet<Table> jumpTables;
	private static TreeSet<Table> pointerTables;
	
	private static int[] slots;
	
	protected static HashIntBiMap ramCode;
	private static HashIntMap sramCode;
	
	private static Cartridge dummyCartridge;
	
	/**
	 * Drops one reference from address to the resolved target. The target's seen entry goes only
	 * when no reference is left, and its label is cleared only if it is not an entry point. Any
	 * exception is swallowed.
	 */
	private static void unmarkSeen(int pc, RamRomMap banks, State table, int address) {
		try {
			// get the fully resolved address
			int resolved = RESOLVE_ADDRESS(pc, banks, table);
			// get the set of locations that reference that address
			IntHashSet seenAt = seen.get(resolved);
			// if this reference was seen, and it was the only reference seen...
			if (seenAt != null && seenAt.remove(address) && seenAt.isEmpty()) {
				// ditch it
				seen.remove(resolved);
				// The seen entry is already removed at this point, so an entry point keeps only
				// its label.
				for (int entrypoint : instance.getEntryPoints()) {
					if (resolved == entrypoint) {
						// can't delete an entrypoint
						return;
					}
				}
				removeLabel(resolved);
			}
		} catch (Exception e) {
			// ignored
		}
	}
	
	private static boolean isSeen(int pc, RamRomMap banks, State table, int address) {
		IntHashSet seenAt = seen.get(RESOLVE_ADDRESS(pc, banks, table));
		if (seenAt != null && seenAt.contains(address)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return the slot of the memory bank in effect at the given ROM bank.
	 * @param bank The ROM bank.
	 * @return The slot, or -1 if the bank is not present.
	 */
	public static int getSlot(int bank) {
		// A null slots array or a bank past its end gives -1 instead of throwing.
		if (slots != null && bank < slots.length) {
			return slots[bank];
		}
		return -1;
	}
	
	private static int getSlotAt(int address) {
		return getSlot(getRomBank(address));
	}
	
	
	private static void setRAMcodeAddress(int runtimeAddress, int compileTimeAddress) {
		// Negative compile-time addresses are never recorded, so they can't become lookup results.
		if (ramCode != null && compileTimeAddress >= 0) {
			ramCode.put(runtimeAddress, compileTimeAddress);
		}
	}
	
	/**
	 * Return a RAM address where the given address is likely to have been copied to,
	 * and may be executed at runtime.
	 * @param compileTimeAddress The address to search for the copy of.
	 * @return The runtime address, or MIN_VALUE if none found.
	 */
	public static int getRAMcodeAddress(int compileTimeAddress) {
		if (ramCode != null) {
			int runtimeAddress = ramCode.get(compileTimeAddress);
			if (runtimeAddress != Integer.MIN_VALUE) {
				return runtimeAddress;
			}
		}
		return Integer.MIN_VALUE;
	}
	/**
	 * Return an SRAM address where the given address is likely to have been copied to,
	 * and may be executed at runtime. 
	 * @param compileTimeAddress The address to search for the copy of.
	 * @return The runtime address, or MIN_VALUE if none found.
	 */
	public static int getSRAMcodeAddress(int compileTimeAddress) {
		if (sramCode != null) {
			int runtimeAddress = sramCode.get(compileTimeAddress);
			if (runtimeAddress != Integer.MIN_VALUE) {
				return runtimeAddress;
			}
		}
		return Integer.MIN_VALUE;
	}
	
	/**
	 * Given a data location, check if that location is within a jump or pointer table,
	 * and if so, resolve the address pointed to with that table's state.
	 * @param address The location of the pointer.
	 * @param banks State object for translating addresses, or null
	 * to default to vanilla Z80.
	 * @param following The address pointed to.
	 * @return The resolved address, or MIN_VALUE if 'address' is code, is not
	 * in a table, or 'following' is not a ROM address.
	 */
	public static int getDestination(int address, RamRomMap banks, int following) {
		// Code bytes are never read as table entries.
		if (isCode(address)) {
			return Integer.MIN_VALUE;
		}
		if (banks == null) {
			banks = defaultRamRomMap;
		}
		Table use = null;
		// Jump tables are searched before pointer tables, and the first table whose half-open
		// range [start, end) holds the address wins.
		for (Table table : jumpTables) {
			if (address >= table.start && address < table.end) {
				use = table;
				break;
			}
		}
		if (use == null) {
			for (Table table : pointerTables) {
				if (address >= table.start && address < table.end) {
					use = table;
					break;
				}
			}
		}
		
		// The table's own state decides whether following is a ROM address; banks only does the
		// translation.
		return (use == null || use.state == null || !instance.isROMaddress(following, use.state) ? Integer.MIN_VALUE : RESOLVE_ADDRESS(following, banks, use.state));
	}
	
	public static int getDestination(int address, RamRomMap banks) {
		// are we in a valid instruction?
		Z80Instruction operand = getInstruction(address);
		// Port accesses and operands that point into RAM or enabled SRAM have no ROM destination.
		if (operand == null || operand.isPortAccess() ||
				instance.isRAMaddress(operand.getDestination(address, getSlotAt(address))) ||
				instance.isSRAMaddress(operand.getDestination(address, getSlotAt(address)), isSRAMenabled(address))) {
			return Integer.MIN_VALUE;
		}
		
		// simplest case is a simple operand
		int operandAddr = operand.getDestination(address, getSlotAt(address));
		if (operandAddr < 0) {
			return Integer.MIN_VALUE;
		}
		
		// operand split over two instructions: combine both bytes
		int operandAux = dataSeenPartial.get(address);
		if (operandAux != Integer.MIN_VALUE) {
			Z80Instruction secondHalf = getInstruction(operandAux);
			if (secondHalf != null) {
				if (operand.getDisplacement() > secondHalf.getDisplacement()) {
					operandAddr = ((operand.getArg() << 8) | secondHalf.getArg()) & 0xFFFF;
				} else {
					operandAddr = ((secondHalf.getArg() << 8) | operand.getArg()) & 0xFFFF;
				}
			}
		}
		
		// This one shared State is changed on every call, so calls must not overlap. Its bank
		// fields keep their previous values until the ROM branch sets them.
		State table = DUMMY_STATE;
		table.setSRAMenabled(isSRAMenabled(address));
		table.setSRAMbank(getSRAMbank(address));
		// if this is not a romaddr it does not need to be resolved and can be returned
		if (instance.isROMaddress(operandAddr, table)) {
			// resolve with the banks in effect at the instruction
			table.setBank0(getBank0(address));
			table.setBank1(getBank1(address));
			table.setBank2(getBank2(address));
			table.setBank3(getBank3(address));
			
			// The slot holding the instruction's own bank is forced to that bank, since it must be
			// mapped while the instruction runs.
			int slot = getSlotAt(address);
			if (slot == 3) {
				table.setBank3(new Value(getRomBank(address)));
			} else if (slot == 2) {
				table.setBank2(new Value(getRomBank(address)));
			} else if (slot == 1) {
				table.setBank1(new Value(getRomBank(address)));
			} else {
				table.setBank0(new Value(getRomBank(address)));
			}
			
			if (banks == null) {
				banks = defaultRamRomMap;
			}
			return RESOLVE_ADDRESS(operandAddr, banks, table);
		} else {
			return operandAddr;
		}
	}
	
	static int getRomBank(int address) {
		// Linear ROM address to bank number: with a bank size of 0x4000, address 0x9ABC is bank 2.
		return address / dummyCartridge.getBankSize();
	}
	
	static void addLabel(int address) {
		labels.set(address);
	}
	
	private static void removeLabel(int address) {
		labels.clear(address);
	}
	
	/**
	 * Return whether a label is set at the given address.
	 * @param address The address to look for.
	 * @return True if there's a label at that address, else false.
	 */
	public static boolean hasLabel(int address) {
		// Negative addresses and a not-yet-built label set answer false instead of throwing.
		if (address >= 0 && labels != null && labels.get(address)) {
			return true;
		}
		return false;
	}
	
	public static boolean hasDataLabel(int address) {
		if (dataSeen != null && dataSeen.containsKey(address)) {
			return true;
		}
		return false;
	}
	
	public static boolean hasRAMlabel(int address) {
		if (ramSeen != null && ramSeen.containsKey(address)) {
			return true;
		}
		return false;
	}
	
	public static boolean hasSRAMlabel(int address) {
		if (sramSeen != null && sramSeen.containsKey(address)) {
			return true;
		}
		return false;
	}
	
	/**
	 * Return a map of start-addresses of code or data sections.
	 * Map key is start address of each section,
	 * map value is a map of following sections, nested to same depth.
	 * @param rom The ROM data to read table pointers from.
	 * @param banks State object for translating addresses, or null
	 * to default to vanilla Z80.
	 * @param symbols Symbols for the given ROM to be extracted.
	 * @param findCode If true, regions of code are included.
	 * @param findData If true, regions of data are included.
	 * @return The map of sections.
	 */
	public static IntegerTreeMap findSections(final int[] rom, RamRomMap banks,
			final Collection<List<Symbols.Symbol>> symbols, final boolean findCode, final boolean findData) {
		if (banks == null) {
			banks = defaultRamRomMap;
		}
		BitSet contains = new BitSet();
		// map of anonymous labels
		HashMap<List<Symbols.Symbol>> anonymous = new HashMap<>();
		
		IntegerTreeMap included = new IntegerTreeMap();
		if (instance == null) {
			return included;
		}

		if (findCode) {
			for (int addr : instance.getEntryPoints()) {
				included.put(addr, new IntegerTreeMap());
			}
		}
		// Ordered by key only, so a second entry at the same address is dropped. Code references
		// are added first, then data, then symbols. The subtraction relies on keys being small
		// non-negative addresses.
		TreeSet<Map.Entry<IntHashSet>> treeSet = new TreeSet<>(new Comparator<Map.Entry<IntHashSet>>() {
			@Override
			public int compare(Map.Entry<IntHashSet> o1, Map.Entry<IntHashSet> o2) {
				return o1.getKey() - o2.getKey();
			}
		});
		if (findCode) {
			treeSet.addAll(seen.entrySet());
		}
		if (findData) {
			treeSet.addAll(dataSeen.entrySet());
		}
		// add the symbols located in ROM as section candidates
		for (List<Symbols.Symbol> symbolList : symbols) {
			for (final Symbols.Symbol symbol : symbolList) {
				// must be in ROM
				if (!instance.isROMaddress(symbol.getAddress(), false)) {
					continue;
				}
				// map symbol to linear ROM address
				final IntHashSet emptySeen = new IntHashSet(0);
				final int addr = dummyCartridge.mapAddress(symbol.getAddress(), symbol.getBank());
				if ((findCode && isCode(addr)) || (findData && !isCode(addr))) {
					treeSet.add(new Map.Entry<IntHashSet>() {
						@Override public int getKey() { return addr; }
						@Override public IntHashSet getValue() { return emptySeen; }
					});
				}
			}
		}

		for (Map.Entry<IntHashSet> cursor : treeSet) {
			Z80Instruction lowerOperand = getPrevInstruction(cursor.getKey());
			// a section can only start after jr, jp, jp (hl) or an unconditional ret
			if (lowerOperand != null && (lowerOperand.getOpCode() != 0x18 && lowerOperand.getOpCode() != 0xC3 &&
					lowerOperand.getOpCode() != 0xE9 &&
					(!lowerOperand.isRet() || lowerOperand.isConditional()))) {
				continue;
			}
			// existing anonymous label?
			if (getAnonymousLabel(cursor.getKey(), anonymous) != null) {
				contains.set(cursor.getKey());
				continue;
			}
			// data, or code with at least two calling points,
			// is added as a section
			int callCount = 0;
			for (int caller : cursor.getValue().keys()) {
				Z80Instruction operand = getInstruction(caller);
				// A data address becomes a section at its first referrer. Code needs two referrers
				// that are calls; because of short-circuiting, callCount counts only calls.
				if (!isCode(cursor.getKey()) || (operand != null && operand.isCall() && ++callCount >= 2)) {
					included.put(cursor.getKey(), new IntegerTreeMap());
					break;
				}
			}

		}
		
		// Anything not yet a section goes under the nearest top-level section at or below it.
		// Addresses before the first section are left out.
		for (Map.Entry<IntHashSet> cursor : treeSet) {
			IntegerTreeMap ancestor = included.get(cursor.getKey());
			if (ancestor == null) {
				java.util.Map.Entry<Integer, IntegerTreeMap> parent = included.floorEntry(cursor.getKey());
				// nest into the enclosing code section unless called from another section
				if (parent != null) {
					ancestor = parent.getValue();
					boolean tentative = isCode(parent.getKey());
					Z80Instruction operand = getPrevInstruction(cursor.getKey());
					// Nesting holds only while nothing can fall through into this address and
					// every caller is inside the same top-level section.
					if (tentative && !contains.get(cursor.getKey()) && (operand == null ||
							operand.getOpCode() == 0x18 || operand.getOpCode() == 0xC3 ||
							operand.getOpCode() == 0xE9 ||
							(operand.isRet() && !operand.isConditional()))) {
						for (int caller : cursor.getValue().keys()) {
							java.util.Map.Entry<Integer, IntegerTreeMap> callerSection = included.floorEntry(caller);
							if (callerSection != null && callerSection.getValue() != ancestor) {
								tentative = false;
								break;
							}
						}
					}
					if (tentative) {
						ancestor.put(cursor.getKey(), new IntegerTreeMap());
					} else {
						// otherwise it starts a new top-level section
						included.put(cursor.getKey(), new IntegerTreeMap());
					}
				}
			}
		}
		
		// promote data subsections referenced from another section
		if (findData) {
			// Copies are iterated because both included and sub change inside the loop.
			for (java.util.Map.Entry<Integer, IntegerTreeMap> section : new HashSet<>(included.entrySet())) {
				IntegerTreeMap sub = section.getValue();
				for (java.util.Map.Entry<Integer, IntegerTreeMap> get : new HashSet<java.util.Map.Entry<Integer, IntegerTreeMap>>(sub.entrySet())) {
					IntHashSet seenAt = dataSeen.get(get.getKey());
					if (seenAt != null) {
						for (int addr : seenAt.keys()) {
							java.util.Map.Entry<Integer, IntegerTreeMap> owner = included.floorEntry(addr);
							// One referrer in another top-level section is enough to lift the
							// subsection to the top level.
							if (owner != null && owner.getValue() != sub) {
								sub.remove(get.getKey());
								included.put(get.getKey(), get.getValue());
							}
						}
					}
				}
			}
		}
		
		if (findData) {
			// check each jump and pointer table for destinations that are also references
			List<Table> bothTables = new ArrayList<Table>(jumpTables);
			bothTables.addAll(pointerTables);
			for (Table table : bothTables) {
				// Entries are two bytes, so tables with fewer than two entries are skipped.
				if ((table.end - table.start) / 2 <= 1) {
					continue;
				}

				IntHashSet destinations = new IntHashSet();
				int min = Integer.MAX_VALUE;
				for (int i = table.start; i < table.end; i += 2) {
					int look = READ_WORD(rom, i);
					// -1 marks an entry that is not a ROM address. Only positive destinations can
					// lower min, but every value goes into destinations.
					int dest = (instance.isROMaddress(look, table.state) ? RESOLVE_ADDRESS(look, banks, table.state)  : -1);
					if (dest > 0 && dest < min) {
						min = dest;
					}
					destinations.add(dest);
				}
				int look = READ_WORD(rom, table.start);
				int dest = (instance.isROMaddress(look, table.state) ? RESOLVE_ADDRESS(look, banks, table.state)  : -1);
				// don't bother checking if there is no valid start of code
				if (dest > 0) {
					// check for other jump or pointer tables starting with the same destination and merge
					for (Table other : bothTables) {
						if (other == table) {
							continue;
						}
						int otherLook = READ_WORD(rom, other.start);
						int otherDest = (instance.isROMaddress(otherLook, other.state) ? RESOLVE_ADDRESS(otherLook, banks, other.state) : -1);
						if (otherDest == dest) {
							for (int i = other.start; i < other.end; i += 2) {
								int entryLook = READ_WORD(rom, i);
								int entryDest = (instance.isROMaddress(entryLook, other.state) ? RESOLVE_ADDRESS(entryLook, banks, other.state) : -1);
								if (entryDest > 0 && entryDest < min) {
									min = entryDest;
								}
								destinations.add(entryDest);
							}
						}
					}
				}
				
				// find any destination above the minimum whose preceding section
				// is not itself a destination; if there is one, don't merge
				boolean shiftAllowed = true;
				// Grouping is allowed only if every destination above the lowest one directly
				// follows a section that is itself a destination.
				for (int detail : destinations.keys()) {
					if (detail > min) {
						Integer entry = included.lowerKey(detail);
						boolean detailNotFound = true;
						if (entry != null) {
							for (int candidate : destinations.keys()) {
								if (candidate == entry) {
									detailNotFound = false;
									break;
								}
							}
						}
						if (detailNotFound) {
							shiftAllowed = false;
							break;
						}
					}
				}
				
				if (shiftAllowed) {
					// If the lowest destination starts right at the table's end, the table becomes
					// the group head. A table referenced once from inside the preceding section is
					// folded into that section.
					if (min == table.end) {
						min = table.start;
						IntHashSet tableSeen = dataSeen.get(table.start);
						if (tableSeen != null) {
							java.util.Map.Entry<Integer, IntegerTreeMap> lower = included.lowerEntry(min);
							if (lower != null && tableSeen.size() <= 1) {
								int tableBase = tableSeen.keys()[0];
								if (tableBase >= lower.getKey() && tableBase < min) {
									// new table to merge with previous code block
									lower.getValue().put(min, included.remove(min));
									min = lower.getKey();
								}
							}
						}
					}
					// Grouping happens only if min is a top-level section; every other positive
					// destination then moves under it.
					IntegerTreeMap take = included.get(min);
					if (take != null) {
						for (int detail : destinations.keys()) {
							if (detail > 0 && detail != min) {
								take.put(detail, included.remove(detail));
							}
						}
					}
				}
			}
		}
		
		return included;
	}
	
	/**
	 * Is this address a validated part of the decoding?
	 * @param address The address to check.
	 * @return True if the address was decoded as code, else false.
	 */
	public static boolean isCode(int address) {
		// Only positive bytes in code mark decoded code; zero or negative bytes do not.
		if (code != null && address >= 0 && address < code.length && code[address] > 0) {
			return true;
		}
		return false;
	}
	
	/**
	 * Write Z80 analysis of the given ROM to a list of SourceLine objects, with default options.
	 * @param dest List to write lines into.
	 * @param rom The ROM to decode.
	 * @param banks Initial RamRomMap to disassemble with.
	 * @param maxChars Hint for the longest line allowed.
	 * @param names Symbol map to add new labels into.
	 * @param strings Set of any predefined ROM addresses for this ROM to assume are strings.
	 * @param deferred Provider of sections.
	 */
	public static boolean setCode(List<SourceLine> dest, int[] rom, RamRomMap banks, int maxChars,
			Map<List<Symbols.Symbol>> names, Map<String> strings, SectionProvider deferred) {
		// Passes -1 for the five numeric options, false and 0 as the defaults.
		return setCode(dest, rom, banks, maxChars, -1, -1, -1, -1, -1, false, 0, names, strings, deferred);
	}
}
