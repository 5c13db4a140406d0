package disassembler;

import assembler.HexStrings;
import assembler.SourceMap;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;

import disassembler.dialects.AssemblerDialect;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import msx.MSXDisk;
import system.RamRomMap;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler 
{
	private static final int[] ENTRY_POINTS;
	
	static final RamRomMap defaultRamRomMap;
	
	private static String FORMAT_DATA_LABEL;
	
	protected static String FORMAT_PORT_LABEL;
	
	private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;
	
	private static PrintStream ERROR_STREAM;
	
	private static final PrintStream NIRVANA;
	
	private static final State DUMMY_STATE;
	
	protected static Z80Disassembler instance;
	
	protected static HashMap<IntHashSet> seen;
	
	protected static HashMap<IntHashSet> dataSeen;
	protected static HashMap<IntHashSet> ramSeen;
	protected static HashMap<IntHashSet> sramSeen;
	protected static HashMap<IntHashSet> portSeen;
	
	private static HashMap<IntHashSet> path;
	
	private static HashIntMap dataSeenPartial;
	
	private static HashIntMap ramSizes;
	private static HashIntMap sramSizes;
	
	private static HashIntMap tableEntrySeen;
	private static BitSet dataSeenExact;
		
	private static BitSet labels;
	
	private static BitSet overridingRet;
	
	private static BitSet badCode;
	
	protected static byte[] code;
	
	private static HashMap<Z80Instruction> instructions;
	
	private static int[] indexMinValues;
	
	private static BitSet instructionStart;
	
	private static BitSet functionPointers;
	
	private static BitSet memoryJump;
	private static BitSet memoryTableRead;
	private static BitSet memoryTableReadRead;
	
	// entrypoint to table
	private static HashMap<Map<Table>> entriesOfTablePointToTables;
	
	// entrypoint to table of function pointers
	private static BitSet entriesOfTablePointToTablesOfPointerTables;
	
	// entrypoint to table -> entrypoint to another table -> entrypoint to instruction in table
	private static HashMap<IntHashSet> entriesOfTablePointToTablesOfTablesOfPointerTables;
	
	// entrypoint to table of jump tables
	private static BitSet entriesOfTablePointToTablesOfJumpTables;
	
	// entrypoint to instruction
	private static BitSet entriesOfTablePointToJumpTables;
	
	// entrypoint to List<Value>
	private static HashMap<List<Value>> memoryPointers; 
	
	// entrypoint to initial State
	private static HashMap<State> memoryPointerStates;
	
	// entrypoint of reading and calling code from a table
	private static HashMap<Table> memoryTables;
	
	// entrypoint of jumping to a table based on a memory value
	private static HashMap<MemoryJump> memoryJumps;
	
	// entrypoint of jumping to RAM code
	private static HashMap<RamCodeWrite> ramCodeWrites;
	
	// spatial order of jump tables
	private static TreeSet<Table> jumpTables;
	
	// spatial order of pointer tables
	private static TreeSet<Table> pointerTables;
	
	private static HashMap<Value> bank0;
	private static HashMap<Value> bank1;
	private static HashMap<Value> bank2;
	private static HashMap<Value> bank3;
	
	private static BitSet sramEnabled;
	private static HashMap<Value> sramBank;
	
	private static int[] slots;
	
	protected static HashIntBiMap ramCode;
	private static HashIntMap sramCode;

	private static ArrayList<DataBlock> dataBlocks;
	
	private static IntDeque retAddresses;
	
	private static boolean abort;
	
	protected static boolean msx_2;
	
	private static int[] msxEntryPoints;
	
	private static Cartridge dummyCartridge;
	
	private static SourceMap sourceMap;
	
	protected static AssemblerDialect dialect;
	
	/**
	 * Walks the set bits of bs upward from fromIndex and returns the last one that is not above
	 * toIndex. fromIndex itself is returned when no later bit fits, even if it is not set.
	 * Example: bits {2, 5, 9}, fromIndex 2, toIndex 8 gives 5.
	 */
	private static int floorKey(BitSet bs, int fromIndex, final int toIndex)
	{
		int key = fromIndex;
		
		while (key < toIndex)
		{
			int next = bs.nextSetBit(key + 1);
			
			if (next < 0 || next > toIndex)
			{
				return key;
			}
			
			key = next;
		}
		
		return key;
	}
	
	protected String injectByteSymbol(int source, Z80Instruction instruction, String returnString, int b, RamRomMap map, Map<List<Symbols.Symbol>> symbols, Map<String> portLabels)
	{
		if (isPortSeen(b, source))
		{
			// Port labels are keyed by the negative port number for reads and the positive one for
			// writes.
			String portLabel = isPortRead(b, source) ? portLabels.get(-b) : portLabels.get( b);
			
			if (portLabel != null)
			{
				return replace(returnString, HexStrings.PREFIXED_HEX_STRINGS[b].substring(1), portLabel);
			}
			
			return replace(returnString, HexStrings.PREFIXED_HEX_STRINGS[b].substring(1), String.format(FORMAT_PORT_LABEL, b));
		}
		else
		{
			// dataSeenPartial links this instruction to the one supplying the other half of a
			// 16-bit address; MIN_VALUE means no such link.
			int highByteSource = dataSeenPartial.get(source);
			
			if (highByteSource != Integer.MIN_VALUE)
			{
				Z80Instruction highByteInstruction = getInstruction(highByteSource);
				
				if (highByteInstruction != null)
				{
					int absAddr;
					
					// The instruction with the larger displacement supplies the high byte.
					// Example: the other arg is 0x34 and b is 0x12, so absAddr is 0x1234.
					if (instruction.getDisplacement() > highByteInstruction.getDisplacement())
					{
						absAddr = (b << 0x08) | highByteInstruction.getArg();
					}
					else
					{
						absAddr = (highByteInstruction.getArg() << 0x08) | b;
					}
					
					int bankNrNN = 0;
					
					// Starts from the bank currently mapped into the quarter of the address space
					// that absAddr falls in. In the top quarter without a fourth bank, the text is
					// left unchanged.
					if (instance.isROMaddress(absAddr, isSRAMenabled(source)))
					{
						if (absAddr >= dummyCartridge.getBankSize() * 3)
						{
							if (!instance.hasBank3())
							{
								return returnString;
							}
							
							Value bank3 = getBank3(source);
							
							bankNrNN = bank3.getMin();
						}
						else if (absAddr >= dummyCartridge.getBankSize() * 2)
						{
							if (!instance.hasBank2())
							{
								return returnString;
							}
							
							Value bank2 = getBank2(source);
							
							bankNrNN = bank2.getMin();
						}
						else if (absAddr >= dummyCartridge.getBankSize())
						{
							Value bank1 = getBank1(source);
							
							bankNrNN = bank1.getMin();
						}
						else
						{
							Value bank0 = getBank0(source);
							
							bankNrNN = bank0.getMin();	
						}
					}
					
					// DUMMY_STATE is a single shared object, so every call overwrites its bank and
					// SRAM fields.
					State initial = DUMMY_STATE;

					initial.setBank0(getBank0(source));
					initial.setBank1(getBank1(source));
					
					if (instance.hasBank2())
					{
						initial.setBank2(getBank2(source));
					}
					
					if (instance.hasBank3())
					{
						initial.setBank3(getBank3(source));
					}
					
					initial.setSRAMenabled(isSRAMenabled(source));
					initial.setSRAMbank(getSRAMbank(source));
					
					ArrayIntDeque deque = new ArrayIntDeque();
					
					if (instance.isROMaddress(absAddr, initial))
					{
						// Tries every bank in the slot holding absAddr. A bank is a candidate when
						// absAddr, or one of the next three bytes while still in ROM, is known
						// code or data there.
						for (int i = 0; i < slots.length; ++i)
						{
							if (absAddr >= dummyCartridge.getBankSize() * 3)
							{
								initial.setBank3(new Value(i));
							}
							else if (absAddr >= dummyCartridge.getBankSize() * 2)
							{
								initial.setBank2(new Value(i));
							}
							else if (absAddr >= dummyCartridge.getBankSize())
							{
								initial.setBank1(new Value(i));
							}
							else
							{
								initial.setBank0(new Value(i));
							}
							
							if (isSeen(absAddr, map, initial, source) || isDataSeen(absAddr, map, initial, source))
							{
								deque.add(i);
							}
							else if (instance.isROMaddress(absAddr + 1, initial) && (isDataSeen(absAddr + 1, map, initial, source) ||
									instance.isROMaddress(absAddr + 2, initial) && (isDataSeen(absAddr + 2, map, initial, source) ||
											instance.isROMaddress(absAddr + 3, initial) && isDataSeen(absAddr + 3, map, initial, source))))
							{
								deque.add(i);
							}
						}
						
						// Keeps the mapped bank if it is a candidate, otherwise falls back to the
						// first candidate.
						if (!deque.isEmpty() && !deque.contains(bankNrNN))
						{
							bankNrNN = deque.getFirst();
						}
					}
					
					if (absAddr >= dummyCartridge.getBankSize() * 3)
					{
						initial.setBank3(new Value(bankNrNN));
					}
					else if (absAddr >= dummyCartridge.getBankSize() * 2)
					{
						initial.setBank2(new Value(bankNrNN));
					}
					else if (absAddr >= dummyCartridge.getBankSize())
					{
						initial.setBank1(new Value(bankNrNN));
					}
					else
					{
						initial.setBank0(new Value(bankNrNN));
					}
					
					Symbols.Symbol symbol = null;
					
					// A symbol is looked up only when the chosen bank differs from absAddr's own
					// ROM bank or absAddr is not code.
					if (getRomBank(absAddr) != bankNrNN || !isCode(absAddr))
					{
						symbol = findSymbol(absAddr, bankNrNN, symbols);	
					}
					
					// When both bytes of absAddr are equal, b is treated as the low byte.
					boolean lowByte = (b == (absAddr & 0x00FF));
					
					if (symbol != null)
					{
						String label = lowByte ? dialect.getLowByte(symbol.getLabel()) : dialect.getHighByte(symbol.getLabel());
						
						// The original hex value is kept in a trailing comment after the label.
						return new StringBuilder(String.valueOf(replace(returnString, HexStrings.PREFIXED_HEX_STRINGS[b].substring(1), label))).append("\t; ").append(label).append(" =").append(HexStrings.PREFIXED_HEX_STRINGS[b]).toString();
					}
					else if (instance.isROMaddress(absAddr, initial) && isDataSeen(absAddr, map, initial, source))
					{
						String label = lowByte ? dialect.getLowByte(FORMAT_DATA_LABEL) : dialect.getHighByte(FORMAT_DATA_LABEL);
						
						return replace(returnString, HexStrings.PREFIXED_HEX_STRINGS[b].substring(1), String.format(label, RESOLVE_ADDRESS(absAddr, map, initial)));
					}
				}
			}
		}
		
		return returnString;
	}
	
	protected static Symbols.Symbol findSymbol(int absAddr, int bankNrNN, Map<List<Symbols.Symbol>> symbols)
	{
		return Symbols.findSymbol(absAddr, bankNrNN, dummyCartridge, symbols);
	}
	
	/**
	 * Replaces only the first occurrence of oldString. A null newString or a missing oldString
	 * returns s unchanged.
	 */
	protected static String replace(String s, String oldString, String newString)
	{
		if (newString == null)
		{
			return s;
		}
		
		int indexOld = s.indexOf(oldString);
		
		if (indexOld < 0)
		{
			return s;
		}
		
		return new StringBuilder(s.substring(0, indexOld)).append(newString).append(s.substring(indexOld + oldString.length())).toString();
	}
	
	protected int[] getEntryPoints()
	{
		return msx_2 ? msxEntryPoints : ENTRY_POINTS;
	}
	
	protected int getMaxEntryPoint()
	{
		// On MSX this is the first header entry point collected, or -1 when none was found.
		return msx_2 ? (getEntryPoints().length > 0 ? getEntryPoints()[0] : -1) : ENTRY_POINTS[2];
	}
	
	protected boolean allowRST0H()
	{
		return false;
	}
	
	protected boolean allowRST38H()
	{
		return false;
	}
	
	protected boolean hasBank2()
	{
		return true;
	}
	
	protected boolean hasBank3()
	{
		return msx_2;
	}
	
	protected int getDefaultSlot()
	{
		return 2;
	}

	protected int mapRAMaddress(int absAddr)
	{
		// MSX: 0xC000 becomes 0x0000 and 0xF123 becomes 0x3123. Otherwise, addresses below 0xFFF8
		// fold into 8 KB: 0xC123 and 0xE123 both become 0x0123, while 0xFFF8 and above stay as
		// they are.
		return (msx_2 ? absAddr ^ 0xC000 : (absAddr < 0xFFF8 ? (absAddr & 0x1FFF) : absAddr));
	}
	
	protected boolean isMirrorAddress(int absAddr)
	{
		// 0xE000 to 0xFFF7 mirrors 0xC000 to 0xDFF7. XOR 0x2000 maps 0xE123 to 0xC123.
		return (!msx_2 && absAddr >= 0xE000 && absAddr < 0xFFF8);
	}
	
	protected int mapMirrorAddress(int absAddr)
	{
		return absAddr ^ 0x2000;
	}
	
	protected int mapSRAMaddress(int absAddr, State initial)
	{
		return mapSRAMaddress(absAddr, initial.getSRAMbank().getMin());
	}
	
	protected int mapSRAMaddress(int absAddr, int sramBank)
	{
		// The SRAM bank sits above a 16 KB offset. Example: bank 1 and 0x8123 give 0x4123.
		return (sramBank << 0x0E) | (absAddr & 0x3FFF);
	}
	
	protected int mapPortAddress(int port)
	{
		return port;
	}
	
	protected boolean isROMaddress(int absAddr, boolean sramEnabled)
	{
		// This changes the shared dummyCartridge, so later address checks see this SRAM setting.
		// Negative addresses are never ROM.
		dummyCartridge.setSRAMenabled(sramEnabled);
		
		if (absAddr >= 0 && dummyCartridge.isROMaddress(absAddr))
		{
			return true;
		}
		
		return false;
	}
	
	protected boolean isROMaddress(int absAddr, State initial)
	{
		return isROMaddress(absAddr, initial.isSRAMenabled());
	}
	
	private boolean isROMaddress(Value pc, State initial)
	{
		return isROMaddress(pc.getMin(), initial);
	}
	
	protected boolean isRAMaddress(int absAddr)
	{
		// On an MSX disk image, every address counts as RAM.
		if ((msx_2 && dummyCartridge instanceof MSXDisk) || absAddr >= 0xC000)
		{
			return true;
		}
		
		return false;
	}
	
	private boolean isRAMaddress(Value pc)
	{
		if (pc instanceof Address)
		{
			return isRAMaddress((Address) pc);
		}
		
		return isRAMaddress(pc.getMin());
	}
	
	private static boolean isRAMaddress(Address addr)
	{
		return addr.isRamAddress();
	}
	
	protected boolean isSRAMaddress(int absAddr, boolean sramEnabled)
	{
		dummyCartridge.setSRAMenabled(sramEnabled);
		
		return dummyCartridge.isSRAMaddress(absAddr);
	}
	
	protected boolean isSRAMaddress(int absAddr, State initial)
	{
		return isSRAMaddress(absAddr, initial.isSRAMenabled());
	}
	
	private boolean isSRAMaddress(Value pc, State initial)
	{
		return isSRAMaddress(pc.getMin(), initial);
	}
	
	protected boolean isPortAddress(int p)
	{
		return false;
	}
	
	private boolean isPortAddress(Value p)
	{
		return isPortAddress(p.getMin());
	}
	
	/**
	 * On a disk image only addresses below 0x100 count. On an MSX cartridge, addresses below
	 * 0x4000 count when they are neither RAM nor ROM.
	 */
	private boolean isBiosAddress(int absAddr, State initial)
	{
		if (!msx_2)
		{
			return false;
		}
		
		if (dummyCartridge instanceof MSXDisk)
		{
			if (absAddr < 0x100)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		
		if (msx_2 && !isRAMaddress(absAddr) && !isROMaddress(absAddr, initial) && absAddr < 0x4000)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Resets all static analysis state, so results from an earlier image never leak into this run.
	 */
	private void analyze(int[] c, RamRomMap map, File cfgFile, boolean allowCallsToUnknownRam, boolean verbose)
	{
		if (map == null)
		{
			map = defaultRamRomMap;
		}
		
		sourceMap = null;
		
		ERROR_STREAM = verbose ? System.err : NIRVANA;
		
		ALLOW_CALLS_TO_UNKNOWN_RAM = allowCallsToUnknownRam;
		
		seen = new HashMap<IntHashSet>();
		
		dataSeen = new HashMap<IntHashSet>();
		
		ramSeen = new HashMap<IntHashSet>();
		sramSeen = new HashMap<IntHashSet>();
		portSeen = new HashMap<IntHashSet>();
		
		path = new HashMap<IntHashSet>();
		
		dataSeenPartial = new HashIntMap();
		
		ramSizes = new HashIntMap();
		sramSizes = new HashIntMap();
		
		ramCode = new HashIntBiMap();
		sramCode = new HashIntMap();
		
		tableEntrySeen = new HashIntMap();
		dataSeenExact = new BitSet();
		
		overridingRet = new BitSet();
		
		badCode = new BitSet();
		
		labels = new BitSet();
		
		code = new byte[c.length];
		
		instructions = new HashMap<Z80Instruction>();
		
		// 64 KB of entries on MSX and LR35902, 8 KB otherwise, matching the range mapRAMaddress
		// folds to.
		indexMinValues = new int[msx_2 || instance instanceof LR35902Disassembler ? 0x10000 : 0x2000];
		
		instructionStart = new BitSet();
		memoryJump = new BitSet();
		memoryTableRead = new BitSet();
		memoryTableReadRead = new BitSet();
		entriesOfTablePointToTables = new HashMap<Map<Table>>();
		entriesOfTablePointToTablesOfPointerTables = new BitSet();
		entriesOfTablePointToTablesOfTablesOfPointerTables = new HashMap<IntHashSet>();
		entriesOfTablePointToTablesOfJumpTables = new BitSet();
		entriesOfTablePointToJumpTables = new BitSet();
		memoryPointers = new HashMap<List<Value>>();
		memoryPointerStates = new HashMap<State>();
		memoryTables = new HashMap<Table>();
		memoryJumps = new HashMap<MemoryJump>();
		ramCodeWrites = new HashMap<RamCodeWrite>();
		jumpTables = new TreeSet<Table>();
		pointerTables = new TreeSet<Table>();
		functionPointers = new BitSet();
		
		bank0 = new HashMap<Value>();
		bank1 = new HashMap<Value>();
		bank2 = new HashMap<Value>();
		bank3 = new HashMap<Value>();
		sramEnabled = new BitSet();
		sramBank = new HashMap<Value>();
		
		dataBlocks = new ArrayList<DataBlock>();
		
		retAddresses = new ArrayIntDeque();
		
		// This local shadows the static field of the same name.
		final Z80Disassembler instance = getInstance();
		
		// init dummy cartridge
		if (instance instanceof LR35902Disassembler)
		{
			dummyCartridge = new GBCartridge(c)
			{
				@Override
				protected void enableShutdownHook()
				{
				}

				@Override
				protected void writeRAMtoFile()
				{
				}

				@Override
				protected boolean readRAMfromFile()
				{
					return false;
				}
			};
			
			if (code.length >= 0x0150)
			{
				// Header bytes are set to -128 in code, only when the image covers the whole
				// header.
				Arrays.fill(code, 0x0104, 0x0133, (byte) -128);
				Arrays.fill(code, 0x0147, 0x0150, (byte) -128);
			}
		}
		else if (msx_2)
		{
			MSXCartridge cartridge;
			
			// 737280 bytes is a 720 KB disk image. Integer division also accepts 1474560 or
			// 1474561 bytes.
			if (c.length == 737280 || c.length / 2 == 737280)
			{
				cartridge = new MSXDisk(c)
				{
					@Override
					protected void enableShutdownHook()
					{
					}
					
					@Override
					protected void writeRAMtoFile()
					{
					}
					
					@Override
					protected boolean readRAMfromFile()
					{
						return false;
					}
					
					@Override
					public boolean isROMaddress(int address)
					{
						// Disk images have no ROM, so cartridge entry points and ROM checks never
						// match.
						return false;
					}
				};
			}
			else
			{
				cartridge = new MSXCartridge(c)
				{
					@Override
					protected void enableShutdownHook()
					{
					}

					@Override
					protected void writeRAMtoFile()
					{
					}

					@Override
					protected boolean readRAMfromFile()
					{
						return false;
					}
				};
			}
			
			dummyCartridge = cartridge;
			
			List<Integer> entryPoints = new ArrayList<Integer>();
			
			// Header addresses are taken only when nonzero and in ROM. The order init, statement,
			// device, text decides what getMaxEntryPoint returns.
			if (cartridge.getInitAddress() > 0 && cartridge.isROMaddress(cartridge.getInitAddress()))
			{
				entryPoints.add(cartridge.getInitAddress());
			}
			
			if (cartridge.getStatementAddress() > 0 && cartridge.isROMaddress(cartridge.getStatementAddress()))
			{
				entryPoints.add(cartridge.getStatementAddress());
			}
			
			if (cartridge.getDeviceAddress() > 0 && cartridge.isROMaddress(cartridge.getDeviceAddress()))
			{
				entryPoints.add(cartridge.getDeviceAddress());
			}
			
			if (cartridge.getTextAddress() > 0 && cartridge.isROMaddress(cartridge.getTextAddress()))
			{
				entryPoints.add(cartridge.getTextAddress());
			}
			
			msxEntryPoints = new int[entryPoints.size()];
			
			for (int i = 0; i < msxEntryPoints.length; i++)
			{
				msxEntryPoints[i] = entryPoints.get(i);
			}
		}
		else 
		{
			dummyCartridge = new SMSCartridge(c)
			{
				@Override
				protected void enableShutdownHook()
				{
				}

				@Override
				protected void writeRAMtoFile()
				{
				}

				@Override
				protected boolean readRAMfromFile()
				{
					return false;
				}
			};
			
			SMSCartridge smsCartridge = (SMSCartridge) dummyCartridge;
			
			if (c.length >= 0x8000)
			{
				if (smsCartridge.hasSEGAbranding())
				{
					// 0x7FF0 to 0x7FFF are set to -128, except 0x7FF8 and 0x7FF9, which are set to
					// zero.
					Arrays.fill(code, 0x7FF0, 0x8000, (byte) -128);
					code[0x7FF8] = 0x00;
					code[0x7FF9] = 0x00;
				}
				
				if (c[0x7FE0] == 'S' && c[0x7FE1] == 'D' && c[0x7FE2] == 'S' && c[0x7FE3] == 'C')
				{
					Arrays.fill(code, 0x7FE0, 0x7FF0, (byte) -128);
				}
			}
		}
		
		abort = false;
		
		// One slot per ROM bank. Banks 0 and 1 are fixed to slots 0 and 1, and the rest get the
		// default slot until the config overrides them.
		slots = new int[getRomBank(c.length - 1) + 1];
		
		Arrays.fill(slots, instance.getDefaultSlot());
		
		slots[0] = 0x00;
		
		if (slots.length > 1)
		{
			slots[1] = 0x01;	
		}
		
		// Loaded after the slot defaults so the config can override them.
		if (cfgFile != null)
		{
			instance.loadConfig(c, map, cfgFile);	
		}
		
		try
		{
			State initial = new State();
			
			for (int ep : getEntryPoints())
			{
				// Entry points lying past the end of the image are skipped.
				if (RESOLVE_ADDRESS(ep, map, initial) >= c.length)
				{
					continue;
				}
				
				// 0x66 is analyzed only if earlier entry points did not already reach it, and a
				// failure there is undone silently.
				if (ep == 0x66)
				{
					if (!isCode(0x66))
					{
						ArrayIntDeque q = new ArrayIntDeque();
						
						if (!analyze(c, map, 0x66, 0x66, 0, initial, q))
						{
							undoCode(q, map);
						}
					}
				}
				else
				{
					ArrayIntDeque q = new ArrayIntDeque();
					
					if (!analyze(c, map, ep, ep, 0, initial, q))
					{
						// A failed optional entry point is rolled back. Any other failure is only
						// reported, and its partial code stays.
						if (isEntryPointOptional(ep))
						{
							undoCode(q, map);
						}
						else
						{
							ERROR_STREAM.println("Failed to disassemble from entry point at " + Integer.toHexString(ep) + ".");
						}
					}
				}
			}
			
			if (msx_2)
			{
				// If the RAM recorded in initial holds a JP (0xC3) at 0xFD9A or 0xFD9F with a
				// known little-endian target, that target becomes another entry point.
				Value hooks0 = initial.getRAMvalue(0xFD9A);
				
				if (hooks0.isUnique() && hooks0.getMin() == 0xC3)
				{
					Value hooks1 = initial.getRAMvalue(0xFD9B);
					Value hooks2 = initial.getRAMvalue(0xFD9C);
					
					if (hooks1.isUnique() && hooks2.isUnique())
					{
						int address = (hooks2.getMin() << 0x08) | hooks1.getMin(); 
						
						ArrayIntDeque q = new ArrayIntDeque();
						
						if (!analyze(c, map, address, address, 0, initial, q))
						{
							ERROR_STREAM.println("Failed to disassemble from entry point at " + Integer.toHexString(address) + ".");
						}
					}
				}
				
				Value hooks3 = initial.getRAMvalue(0xFD9F);
				
				if (hooks3.isUnique() && hooks3.getMin() == 0xC3)
				{
					Value hooks4 = initial.getRAMvalue(0xFDA0);
					Value hooks5 = initial.getRAMvalue(0xFDA1);
					
					if (hooks4.isUnique() && hooks5.isUnique())
					{
						int address = (hooks5.getMin() << 0x08) | hooks4.getMin(); 
						
						ArrayIntDeque q = new ArrayIntDeque();
						
						if (!analyze(c, map, address, address, 0, initial, q))
						{
							ERROR_STREAM.println("Failed to disassemble from entry point at " + Integer.toHexString(address) + ".");
						}
					}
				}
			}
			
			analyzeJumpTables(c, map);
			
			BitSet functionPointers;
			
			// Repeats until a pass adds no new function pointer. Bits added above fpAddr during a
			// pass are still visited in that same pass, because the clone is the set being
			// iterated.
			do
			{
				functionPointers = Z80Disassembler.functionPointers;
				Z80Disassembler.functionPointers = (BitSet) Z80Disassembler.functionPointers.clone();
				
				for (int fpAddr = Z80Disassembler.functionPointers.nextSetBit(0x0000); fpAddr >= 0x0000; fpAddr = Z80Disassembler.functionPointers.nextSetBit(fpAddr + 1))
				{
					boolean isJumpTableTarget = false;
					
					for (Table table : jumpTables)
					{
						if (fpAddr >= table.start && fpAddr < table.end)
						{
							isJumpTableTarget = true;
							
							break;
						}
					}
					
					if (!isJumpTableTarget)
					{
						for (Iterator<?> iterator = memoryTables.values().iterator(); iterator.hasNext();)
						{
							Table table = (Table) iterator.next();
							
							if (fpAddr >= table.start && fpAddr < table.end)
							{
								isJumpTableTarget = true;
								
								break;
							}
						}
					}
					
					// Pointers already decoded, or lying inside a known jump or memory table, are
					// not started as code.
					if (!isCode(fpAddr) && !isJumpTableTarget)
					{
						ArrayIntDeque q = new ArrayIntDeque();
						
						// Each function pointer starts from an empty State, not from the
						// entry-point state.
						if (!analyze(c, map, fpAddr, fpAddr, fpAddr, new State(), q))
						{
							undoCode(q, map);
						}
					}
				}
			} 
			while (!Z80Disassembler.functionPointers.equals(functionPointers));
			
			analyzeTables(c, map);
			
			// remove non-instructions from portSeen
			for (Map.Entry entry : new HashSet<>(portSeen.entrySet()))
			{
				IntHashSet bs = (IntHashSet) entry.getValue();
				
				for (int portAddr : bs.keys())
				{
					if (!isInstruction(portAddr))
					{
						bs.remove(portAddr);
						
						if (bs.isEmpty())
						{
							portSeen.remove(entry.getKey());
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Exceptions are printed and swallowed, so whatever was analyzed up to that point
			// remains.
			e.printStackTrace();
		}
	}
	
}
