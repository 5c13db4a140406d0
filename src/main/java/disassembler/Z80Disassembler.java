package disassembler;
import assembler.AbortException;
import assembler.HexStrings;
import assembler.LR35902Assembler;
import assembler.LR35902Instruction;
import assembler.MemoryMap;
import assembler.NoMemoryMap;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Assembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.gb.GBParserMultiplexer;
import assembler.mastersystem.DefaultROMBankMap;
import assembler.parsers.ExpressionEvaluator;
import assembler.parsers.ParseException;
import assembler.sjasm.SjasmParser;
import assembler.wladx.WLAParser;

import components.cartridge.Cartridge;
import components.cartridge.GBCartridge;
import components.cartridge.MSXCartridge;
import components.cartridge.SMSCartridge;
import components.cpu.CpuInfo;
import components.cpu.Z80Info;

import disassembler.Symbols.Symbol;
import disassembler.dialects.AssemblerDialect;
import disassembler.dialects.RgbdsDialect;

import evscript.EvscriptDebugInfo;
import evscript.EvscriptSourceMap;

import filesystem.FAT;
import filesystem.MemoryFAT;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import msx.MSXDisk;
import msx.MSXZ80Info;

import platform.LabelProvider;

import sdcc.CDBParser;
import sdcc.cdb.FunctionRecord;
import sdcc.cdb.LinkerAsmRecord;
import sdcc.cdb.LinkerCRecord;
import sdcc.cdb.LinkerSymbolRecord;
import sdcc.cdb.Record;
import sdcc.cdb.SymbolRecord;

import system.DebuggableSystem;
import system.RamRomMap;

import util.IntIterator;
import util.deque.ArrayIntDeque;
import util.deque.IntDeque;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.IntMap;
import util.map.Map;
import util.set.IntHashSet;

import static assembler.HexStrings.HEX_STRINGS;
import static assembler.HexStrings.PREFIXED_HEX_STRINGS;

/**
 * <h2>Z80 disassembler.</h2>
 *
 * Build instruction tables, data tables and build source code for the generated
 * assembler file.
 *
 * Follows execution paths through Z80 and LR35902 code, tracking register, stack and RAM values,
 * to find code reached through jumps, calls, restarts, returns and pointers held in memory.
 *
 * Static analysis state shared by every method here; instance classifies addresses and supplies
 * entry points, so nothing works before it is set.
 *
 * All state is static and shared, so every call works on the same tables; setCode is synchronized
 * because it reads and rewrites them.
 */
@SuppressWarnings("deprecation")
public class Z80Disassembler
{

	/**
	 * Class for storing data blocks area locations, e.g. as used in the GB ROM
	 * header.
	 */
	static final class DataBlock {

		/** Location in the ROM where this datablock starts */
		public final int start;

		/** Length of the datablock */
		public final int length;

		/**
		 * Constructor storing the given location and length.
		 */
		public DataBlock(int start, int length) {
			this.start = start;
			this.length = length;
		}

		@Override
		public String toString() {
			// The end is inclusive. For example, start 0x104 with length 0x4C prints "104 to 14F".
			return Integer.toHexString(this.start).toUpperCase()
					+ " to " + Integer.toHexString(this.start + this.length - 1).toUpperCase();
		}

	}
        
        /**
         * Holds the state through an UnmodifiableState wrapper, so it cannot be changed through
         * this object.
         */
        static final class RamCodeWrite
        {
                private final int	address;
                private final int	romAddress;
                private final int	fromAddress;
                private final State	state;
                
                public RamCodeWrite( int address, int romAddress, int fromAddress, State state ) {
                        this.address = address;
                        this.romAddress = romAddress;
                        this.fromAddress = fromAddress;
                        this.state = unmodifiableState( state );
                }
                
                public int getAddress() {
                        return address;
                }
                
                public int getRomAddress() {
                        return romAddress;
                }
                
                public int getFromAddress() {
                        return fromAddress;
                }
                
                public State getState() {
                        return state;
                }
        }
        
        /**
         * A reference into RAM. Its children are the addresses recorded in ramSeen for this RAM
         * address. ramSeen must be set, so this holds only between analysis and cleanUp.
         */
        public static class RamReference extends Reference
        {
                RamReference( int address ) {
                        super( address );
                }
                
                @Override
                public int getLabelAddress( LabelProvider labelProvider ) {
                        // A negative value cannot be a ROM label address, so it marks the
                        // reference as RAM.
                        return -1;	// marker for RAM references
                }
                
                @Override
                public Collection<Reference> getChildren( LabelProvider labelProvider ) {
                        TreeSet<Reference>	children = new TreeSet<>();
                        
                        // No entry for the address gives an empty, unmodifiable set.
                        IntHashSet	ramSeenSet = ramSeen.get( address );
                        if( ramSeenSet != null ) {
                                for( int key : ramSeenSet.keys() ) {
                                        children.add( new Reference( key ) );
                                }
                        }
                        return Collections.unmodifiableSet( children );
                }
        }
        
        /**
         * A reference into SRAM. Its children come from sramSeen, with the same rules as
         * RamReference.
         */
        public static class SramReference extends Reference
        {
                SramReference( int address ) {
                        super( address );
                }
                
                @Override
                public int getLabelAddress( LabelProvider labelProvider ) {
                        // A distinct negative marker keeps SRAM apart from RAM (-1).
                        return -2;	// marker for SRAM references
                }
                
                @Override
                public Collection<Reference> getChildren( LabelProvider labelProvider ) {
                        TreeSet<Reference>	children = new TreeSet<>();
                        
                        IntHashSet	sramSeenSet = sramSeen.get( address );
                        if( sramSeenSet != null ) {
                                for( int key : sramSeenSet.keys() ) {
                                        children.add( new Reference( key ) );
                                }
                        }
                        return Collections.unmodifiableSet( children );
                }
        }
        
        /**
         * These are the Z80 reset vector, the IM 1 interrupt handler and the NMI handler.
         */
        private static final int[] ENTRY_POINTS = { 0x0000, 0x0038, 0x0066 };
        
        /**
         * Translates through ramCode, which maps RAM code addresses to the ROM addresses they came
         * from. Integer.MIN_VALUE means no mapping exists, because ramCode is null before analysis
         * and after cleanUp.
         */
        static final RamRomMap	defaultRamRomMap = new RamRomMap()
                                {
                                        @Override
                                        public int toRomAddress( int ramAddress ) {
                                                if( ramCode == null ) return Integer.MIN_VALUE;
                                                return ramCode.get( ramAddress );
                                        }
                                        
                                        @Override
                                        public int toRamAddress( int romAddress ) {
                                                if( ramCode == null ) return Integer.MIN_VALUE;
                                                return ramCode.getKey( romAddress );
                                        }
                                };
        
        /**
         * The label formats are applied with String.format to a single int address. Any conversion
         * in them must therefore accept an int, such as %04X.
         */
        private static int			MAX_DATA_BLOCK_SIZE	= 0;
        private static int			DSB_DATA_BLOCK_SIZE;
        private static String		FORMAT_CODE_LABEL	= "";
        private static String		FORMAT_DATA_LABEL	= "";
        protected static String		FORMAT_RAM_LABEL	= "";
        private static String		FORMAT_SRAM_LABEL	= "";
        protected static String		FORMAT_PORT_LABEL	= "";
        private static boolean		CREATE_LINK_FILE	= false;
        private static boolean		USE_ANONYMOUS_LABELS = false;
        private static boolean		USE_UPPERCASE_MNEMONICS;
        private static boolean          PAD_MNEMONICS;
	/** Flag to indicate if we allow call instructions to unknown RAM areas. */
        private static boolean		ALLOW_CALLS_TO_UNKNOWN_RAM = false;
	/** Stream for printing error messages */
        private static PrintStream	ERROR_STREAM;
        
        /**
         * A stream that discards everything. print and println are overridden as well, so strings
         * are not encoded before being thrown away.
         */
        private static final PrintStream	NIRVANA = new PrintStream(
                        new OutputStream()
                        {
                                
                                @Override
                                public void write( int b ) throws IOException {
                                }
                                
                        } ) {
                                @Override
                                public void print( String s ) {
                                }
                                
                                @Override
                                public void println( String x ) {
                                }
                                
                                @Override
                                public void println( Object x ) {
                                }
                        };
        
        /**
         * A State whose listed operations all throw UnsupportedOperationException, so any attempt
         * to change it fails at once. Methods not overridden here keep State's own behaviour.
         */
        private static final State			DUMMY_STATE				= new State() {
                                                                                
                                                                                @Override
                                                                                public void exx() {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void exAF() {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void exStackTopHL( int stackPointer ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void setPC( int address ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void pushPC() {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void addToPC( int address ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void addToSP( int stackPointer ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void saveSP( int stackPointer ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void ldSP( RegisterPair rp ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void union( Collection<State> others ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void union( State other ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void setRAMvalue( int addr, Value value ) {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public void djnz() {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                                
                                                                                @Override
                                                                                public int popPC() {
                                                                                        throw new UnsupportedOperationException();
                                                                                }
                                                                        };
        
        /**
         * The dummy state is wrapped once and reused.
         */
        private static final State	UNMODIFIABLE_DUMMY_STATE	= unmodifiableState( DUMMY_STATE );
        
	/**
	 * The used instance of the {@code Z80Disassembler}; it should always be of
	 * the same type, so we don't need to instantiate a new one every time.
	 */
        protected static Z80Disassembler    instance;
        
        protected static HashMap<IntHashSet>		seen;								/* the sets of 'seen' addresses, these are addresses where the original code has jumped to */
        protected static HashMap<IntHashSet>		dataSeen;							/* the sets of 'seen' data addresses, these are addresses where data is read from via the original code */
        protected static HashMap<IntHashSet>		ramSeen;							/* the sets of 'seen' ram addresses, these are addresses where ram is read/written via the original code */
        protected static HashMap<IntHashSet>		sramSeen;							/* the sets of all 'seen' sram addresses, these are addresses where sram is read/written via the original code */
        protected static HashMap<IntHashSet>		portSeen;							/* the sets of all 'seen' ports where port P addresses -P is the same port but with different read/write access */
        private static HashMap<IntHashSet>		path;								/* the sets of parent addresses of the 'seen' code addresses */
        private static HashIntMap				dataSeenPartial;					/* the sets of partially seen data addresses, key=address, value=length */
        private static HashIntMap				ramSizes;							/* keeps track of which ram addresses have been written to by the code and which size */
        private static HashIntMap				sramSizes;							/* keeps track of which sram addresses have been written to by the code and which size */
        private static HashIntMap				tableEntrySeen;						/* keeps track of which table entries have been disassembled */
        private static BitSet					dataSeenExact;
        private static BitSet					labels;								/* addresses that have a known label */
        private static BitSet					overridingRet;						/* addresses that have an overriding ret */
        private static BitSet					badCode;							/* addresses which do not contain 'proper' code */
        
	/**
	 * Code markings per memory address; a negative value marks the start of an
	 * instruction.
	 */
        protected static byte[]					code;
        private static HashMap<Z80Instruction>		instructions;						/* cached instructions */
	/**
	 * Minimum index value, indexed by mapped RAM address. It is scaled by the element size before
	 * it is added to a table address.
	 */
        private static int[]					indexMinValues;
	/** <code>instructions.get(i) != null</code> iff <code>instructionStart.get(i)</code> */
        private static BitSet					instructionStart;
        
	/** All addresses that seem to point to some code that is not directly called from anywhere else. */
        private static BitSet					functionPointers;
	/** All RAM addresses following a jump opcode in RAM, holding the address jumped to.<br>
	 * These addresses also have a {@link Table} in {@link #memoryTables}.
	 */
        private static BitSet					memoryJump;
        private static BitSet					memoryTableRead;					/* addresses that are used to READ from another memory address */
        private static BitSet					memoryTableReadRead;				/* addresses that are used to READ from another memory address that was used to READ from yet another memory address */
        private static HashMap<Map<Table>>		entriesOfTablePointToTables;		/* entries that point to tables */
        private static BitSet					entriesOfTablePointToTablesOfPointerTables;/* entries that point to tables of pointer tables */
        private static HashMap<IntHashSet>		entriesOfTablePointToTablesOfTablesOfPointerTables;/* entries that point to tables of tables of pointer tables */
        private static BitSet					entriesOfTablePointToTablesOfJumpTables;/* entries that point to tables of jump tables */
        private static BitSet					entriesOfTablePointToJumpTables;	/* entries that point to jump tables */
        private static HashMap<List<Value>>		memoryPointers;						/* keeps track of where memory addresses were loaded (key) and which pointers were loaded into them (value) */
        private static HashMap<State>			memoryPointerStates;				/* keeps track of where memory addresses were loaded (key) and the states when which pointers were loaded into them (value) */
	/** All tables by the address of the lowest byte containing the memory address jumped to.<br>
	 * This map has the same keys as {@link #memoryJump}
	 */
        private static HashMap<Table>			memoryTables;
        private static HashMap<MemoryJump>		memoryJumps;						/* known jumps that use another memory table */
        private static HashMap<RamCodeWrite>	ramCodeWrites;						/* keeps track of code written to ram */
        private static TreeSet<Table>			jumpTables;							/* dedicated jump tables */
        private static TreeSet<Table>			pointerTables;						/* dedicated pointer tables */
        private static HashMap<Value>			bank0, bank1, bank2, bank3;			/* state of the banks */
        private static BitSet					sramEnabled;						/* addresses where sram has been enabled */
        private static HashMap<Value>			sramBank;							/* state of the sram bank selection */
	/**
	 * Information about what slots the Bank 0,1,2 and 3 correspond to.
	 */
        private static int[]					slots;
        protected static HashIntBiMap			ramCode;							/* maps ram addresses of code (key) to their rom addresses (value) */
        private static HashIntMap				sramCode;							/* keeps track of which sram write operations (key=target) correspond with which rom address (value) */
        private static ArrayList<DataBlock>		dataBlocks;							// all datablocks
	/** The return addresses of the calls and restarts currently being analyzed. */
        private static IntDeque					retAddresses;
	/**
	 * Internal boolean that indicates that a disassembly should be aborted.
	 */
        private static boolean					abort;
	/**
	 * This is cleared when a branch path fails to analyse away from the first entry point.
	 */
        protected static Boolean				shouldReturn;
	/**
	 * Internally stored first line of real disassembly.
	 */
        private static int		beginningOfDisassembly		= 0;
    /**
     * true if the MSX version is MSX2 and higher.
     */
        protected static boolean		msx_2 = false;
        private static int[]					msxEntryPoints;
	/** Dummy cartridge for monitoring writes to cartridge registers */
        private static Cartridge dummyCartridge;
        private static SourceMap                sourceMap;
    /**
     * default assembler dialect, used for data blocks and jump tables etc.
     */
        protected static AssemblerDialect       dialect;
    /**
     * The last label written that is not a child label.
     */
        private static String                   prevNonChildLabel;
        /**
         * One entry for each possible byte value, indexed 0 to 255.
         */
        protected static String[]               singleByteDataBlockLines = new String[ 256 ];
        private static final int                SDCC_MAX_LABEL_LENGTH_FOR_MATCH = 32;
        
        public static Reference getReferenceHierarchy( int address ) {
            return new Reference(address);
        }

        public static Reference getRamReferenceHierarchy( int address ) {
            return new RamReference(address);
        }

        /**
         * Requires instance to be set. A bank known only as a range is mapped using its minimum
         * value.
         */
        public static Reference getSramReferenceHierarchy( int address, int bank ) {
            return new SramReference(instance.mapSRAMaddress(address, getSRAMbank(bank).getMin()));
        }

        /**
         * The port is taken from the low 8 bits of the instruction argument. Null is returned when
         * the line or its instruction is missing, or when the port was not seen at this line's
         * address.
         */
        public static Reference getPortReferenceHierarchy( SourceLine sourceLine, Map<String> labels) {
            if( sourceLine != null && sourceLine.getInstruction() != null && isPortSeen( sourceLine.getInstruction().getArg() & 0xff, sourceLine.getAddress() ) ) {
                int port =	   sourceLine.getInstruction().getArg() & 0xff;
                boolean portRead = isPortRead( port, sourceLine.getAddress() );
                // The == compares references, so two equal strings held in different objects count
                // as different labels. When neither direction has a label, both lookups are null
                // and both directions are shown.
                boolean sameLabel = labels.get( port ) == labels.get( -port );		// if both labels are the same, show both directions
                boolean read =  portRead || sameLabel;
                // A port that was not seen as read is shown as written, so at least one direction
                // is always set.
                boolean write = ! portRead || sameLabel;
                return new PortReference( port, read, write );
            } else return null;
        }
        
        public static Reference getPortReferenceHierarchy( int port, boolean read, boolean write ) {
            return new PortReference( port, read, write );
        }
        
        public static String getFormattedRAMlabel( int address ) {
                return String.format( FORMAT_RAM_LABEL, address );
        }
        
        public static String getFormattedSRAMlabel( int address ) {
                return String.format( FORMAT_SRAM_LABEL, address );
        }
        
        public static String getFormattedPortLabel( int address ) {
                return String.format( FORMAT_PORT_LABEL, address );
        }
        
        /**
         * Uses the instance's instruction cache when one exists and parses directly otherwise.
         * Returns null when address lies outside mem.
         */
        public static Z80Instruction disassemble( int[] mem, int address ) {
            try {
                if( address < 0 || address >= mem.length ) return null;
                if( instance != null ) {
                    return instance.getInstruction(mem, address );
                } else {
                    return Z80Instruction.parse(mem, address );
                }
            } catch( ArrayIndexOutOfBoundsException ex ) {}
            return null;
        }
        
        /**
         * MSX2 timing tables are used when msx_2 is set, and the plain Z80 tables otherwise.
         */
        protected CpuInfo getCpuInfo() {
            if( msx_2 ) return MSXZ80Info.getInstance();
            return Z80Info.getInstance();
        }
        
        public static int getMinCycles( Z80Instruction instr ) {
            if( instr != null && instance != null ) {
                CpuInfo cpuInfo = instance.getCpuInfo();
                int prefix = instr.getPrefix();
                int opcode = instr.getOpCode();
                // Opcodes of 0x100 and above hold a second opcode byte in their high byte, which
                // is moved into the prefix before the timing lookup. For example, prefix 0xAB with
                // opcode 0x1C2 becomes prefix 0xAB01 with opcode 0xC2.
                if( opcode >= 0x100 ) {
                    prefix = (prefix << 8) | (opcode >> 8);
                    opcode = opcode & 255;
                }
                return cpuInfo.getMinCycles( opcode, prefix );
            }
            // Without an instruction or an instance the cycle count is 0.
            return 0;
        }
        
        public static int getMaxCycles( Z80Instruction instr ) {
            if( instr != null && instance != null ) {
                CpuInfo cpuInfo = instance.getCpuInfo();
                int prefix = instr.getPrefix();
                int opcode = instr.getOpCode();
                // The prefix and opcode are split the same way as in getMinCycles.
                if( opcode >= 0x100 ) {
                    prefix = (prefix << 8) | (opcode >> 8);
                    opcode = opcode & 255;
                }
                return cpuInfo.getMaxCycles( opcode, prefix );
                }
            return 0;
        }
                
        /**
         * Length counts bytes, not instructions, and the last instruction may extend past it.
         * Decoding stops at the end of mem. With stopAtRet, the ret itself is included as the last
         * element. A length of zero or less gives an empty list.
         */
        public static List<Z80Instruction> disassemble( int[] mem, int address, int length, boolean stopAtRet ) {
            List<Z80Instruction>	result = new ArrayList<Z80Instruction>();
            while( address < mem.length && length > 0 ) {
                Z80Instruction instr = instance != null ? instance.getInstruction(mem, address ) : Z80Instruction.parse(mem, address );
                address += instr.getSize();
                length -= instr.getSize();
                result.add( instr );
                if( stopAtRet && instr.isRet() ) break;
            }
            return result;
        }
        
        /**
         * An already wrapped state is returned as is, so wrappers are never nested.
         */
        protected static UnmodifiableState unmodifiableState( State state ) {
            if( state instanceof UnmodifiableState )
                                        return (UnmodifiableState) state;
                                else	return new UnmodifiableState( state );
        }

        /**
         * Always resets msxEntryPoints and sets msx_2 before the instance check. A reused plain
         * instance therefore picks up the new flag through getCpuInfo.
         */
        public static Z80Disassembler createInstance( boolean msx2 ) {
            msx_2 = msx2;
            msxEntryPoints = null;
            if( instance == null ) instance = new Z80Disassembler();
            else 
            if( instance.getClass().equals( Z80Disassembler.class ) ) return instance;
            else {
                cleanUp();
                instance = null;
                return createInstance( msx2 );
            }
            return instance;
        }
        
        /**
         * Creates the instance lazily, using the current msx_2 flag.
         */
        private static Z80Disassembler getInstance() {
            if (instance == null) return createInstance(msx_2);
            return instance;
        }
        
        /**
         * Each line holds whitespace-separated tokens, and anything after ';' is ignored. "code
         * start [end]" takes hex addresses. "jump", "jumptbl" or "jumptable" take a hex start, an
         * optional decimal entry count and an optional hex return address. A bad line prints its
         * stack trace and reading continues. A missing file is ignored silently.
         */
        private void loadConfig( int[] mem, RamRomMap ramRomMap, File config ) {
                try {
                        BufferedReader	reader = new BufferedReader( new InputStreamReader( new FileInputStream( config ) ) );
                        String			line = reader.readLine();
                        while( line != null ) {
                                try {
                                        int		pos = line.indexOf( ';' );
                                        if( pos >= 0 ) {
                                                line = line.substring( 0, pos );
                                        }
                                        String[]	lineArr = line.trim().split( "\\s+" );
                                        // A blank line splits into a single empty token, which
                                        // matches no keyword and is skipped.
                                        if( lineArr.length > 0 ) {
                                                if( "code".equalsIgnoreCase( lineArr[ 0 ] ) ) {
                                                        if( lineArr.length > 1 ) {
                                                                int		start = Integer.parseInt( lineArr[ 1 ], 16 );
                                                                int		end = start;
                                                                if( lineArr.length > 2 ) {
                                                                        end = Integer.parseInt( lineArr[ 2 ], 16 );
                                                                }
                                                                // Stepping goes by instruction size from start, so
                                                                // end is inclusive and the last instruction starting
                                                                // at or before end is covered. Addresses already
                                                                // marked as code are left as they are.
                                                                int	address = start;
                                                                Z80Instruction	instruction = getInstruction( mem, address );
                                                                while( address <= end ) {
                                                                        if( ! isCode( address ) ) {
                                                                                setCode( mem, ramRomMap, address );
                                                                        }
                                                                        address += instruction.getSize();
                                                                        instruction = getInstruction( mem, address );
                                                                }
                                                        }
                                                        
                                                } else
                                                if( "jump".equalsIgnoreCase( lineArr[ 0 ] )
                                                ||	"jumptbl".equalsIgnoreCase( lineArr[ 0 ] )
                                                ||	"jumptable".equalsIgnoreCase( lineArr[ 0 ] ) ) {
                                                        int		start = Integer.parseInt( lineArr[ 1 ], 16 );
                                                        State	state = new State();
                                                        // Tables at 0x8000 or above get bank 2 set to start
                                                        // / 0x4000. For example, 0x9000 gives 2 and 0x24000
                                                        // gives 9.
                                                        if( start >= 0x8000 ) {
                                                                state.setBank2( new Value( start / 0x4000 ) );
                                                        }
                                                        int		end = start;
                                                        if( lineArr.length > 2 ) {
                                                                // Each entry is two bytes, so end becomes the first
                                                                // byte after the last entry. For example, start
                                                                // 0x8000 with 4 entries gives end 0x8008.
                                                                end += Integer.parseInt( lineArr[ 2 ] ) * 2;		// table length given in entries
                                                        }
                                                        else {
                                                                // determine table end automatically
                                                                int	i = 0;
                                                                // i advances by 2 while i <= 0xff, so at most 128
                                                                // entries are taken. The scan stops at a labelled
                                                                // byte of an entry or at a word that is not a ROM
                                                                // address under the state. As in the counted case,
                                                                // end is left on the first byte after the table.
                                                                while( i <= 0xff
                                                                &&	! hasLabel( end )
                                                                &&	! hasLabel( end + 1 )
                                                                &&	isROMaddress( READ_WORD( mem, end ), state ) ) {
                                                                        end += 2;
                                                                        i += 2;
                                                                }
                                                        }
                                                        // Without a fourth token the return address passed
                                                        // to addTable is 0.
                                                        int		ret = 0;
                                                        if( lineArr.length > 3 ) {
                                                                ret = Integer.parseInt( lineArr[ 3 ], 16 );
                                                        }
                                                        // The jump target is left unknown, with a range
                                                        // sized to mem.length.
                                                        addTable( jumpTables, start, end, Address.asUnknown( Value.newUnknownValue( mem.length ) ), toAddress( ret, ramRomMap, state ), state );
                                                }
                                        }
                                } catch( Exception ex ) {
                                        ex.printStackTrace();
                                }
                                line = reader.readLine();
                        }
                        reader.close();
                        System.out.println( "Configfile loaded: " + config.getName() );
                } catch( FileNotFoundException ex ) {
                } catch( IOException ex ) {
                        ex.printStackTrace();
                }
        }
        
        /**
         * Deletes every ".inc" file in the asm file's directory whose name starts with the asm
         * name up to its last '.'. For example, "game.asm" removes both "gameL4000.inc" and
         * "game2.inc". The path needs a parent directory, and the name needs a '.'. Failed deletes
         * are ignored.
         */
        private static void clearBinaries( final File asmFile ) {
                File[] list = asmFile.getParentFile().listFiles( new FileFilter()
                {
                        
                        @Override
                        public boolean accept( File pathname ) {
                                if(     pathname.getName().endsWith( ".inc" )
                                &&      pathname.getName().startsWith(asmFile.getName().substring( 0, asmFile.getName().lastIndexOf( '.' )))
                                ) {
                                        return true;
                                } else {
                                        return false;
                                }
                        }
                } );
                if( list != null ) {
                        for( File f : list ) {
                                f.delete();
                        }
                }
        }
        
        /**
         * dataBlocks must be sorted by start in the same order as the source lines, because only
         * the block at index i is checked against each line. asmPath is expected to contain
         * ".asm", which is replaced to build the link, object and ".inc" names.
         */
        public static void writeToFile( int[] mem, List<SourceLine> sourceLines, String asmPath, Map<List<Symbols.Symbol>> symbols ) {
                List<SourceLine>	sources = new ArrayList<>( sourceLines );
                File asmFile = new File( asmPath );
                clearBinaries( asmFile );
                try {
                        if( CREATE_LINK_FILE ) {
                                PrintWriter		linkWriter = new PrintWriter( new BufferedWriter( new FileWriter( new File( asmPath.replace( ".asm", ".link" ) ) ) ) );
                                linkWriter.println( "[objects]" );
                                linkWriter.println( asmPath.replace( ".asm", ".o" ) );
                                linkWriter.close();
                        }
                        PrintWriter writer = new PrintWriter( new BufferedWriter( new FileWriter( asmFile ) ) );
                        int		i = 0;
                        // Data blocks are emitted as this placeholder line, and only lines that
                        // print exactly as it are swapped for an include.
                        String	dataLine = dialect.getIncBinLine(null);
                        for( int j = 0; j < sources.size(); ++j ) {
                                SourceLine		sourceLine = sources.get( j );
                                boolean			write = true;
                                // i walks dataBlocks in step with the source lines and only moves
                                // forward.
                                if( i < dataBlocks.size() ) {
                                        DataBlock	block = dataBlocks.get( i );
                                        // A block whose start line is not the placeholder is still
                                        // consumed, and that line is written unchanged.
                                        if( sourceLine.getAddress() == block.start ) {
                                                if( sourceLine.toString().equals( dataLine ) ) {
                                                        File	binFile = null;
                                                        String	label;
                                                        write = false;
                                                        Symbols.Symbol symbol = Symbols.findSymbol( block.start, symbols );
                                                        if( symbol != null ) {
                                                                label = symbol.getLabel();
                                                        } else {
                                                                label = String.format( FORMAT_DATA_LABEL, block.start);
                                                        }
                                                        // Every ".asm" in the path is replaced, and '?' is
                                                        // removed from the label. For example,
                                                        // "out/game.asm" with label "L4000" gives
                                                        // "out/gameL4000.inc".
                                                        binFile = new File( asmPath.replace( ".asm", label.replace( "?", "" ) + ".inc" ) );
                                                        BufferedOutputStream	oStream = new BufferedOutputStream( new FileOutputStream( binFile ) );
                                                        byte[]					dump = new byte[ block.length ];
                                                        for( int k = 0; k < dump.length; ++k ) {
                                                                // Only the low 8 bits of each mem value are kept.
                                                                dump[ k ] = (byte) mem[ block.start + k ];
                                                        }
                                                        try {
                                                                oStream.write( dump );
                                                                oStream.close();
                                                                {
                                                                        writer.println( dialect.getIncBinLine( binFile.getName() ) );
                                                                }
                                                        } catch( IOException ex ) {
                                                                ex.printStackTrace();
                                                        }
                                                }
                                                ++i;
                                        } else
                                        if( sourceLine.getAddress() > block.start ) {
                                                ERROR_STREAM.println( "Skipped datablock: " + block );
                                                ++i;
                                        }
                                }
                                if( write ) {
                                        writer.println( sourceLine );
                                }
                        }
                        writer.close();
                } catch( IOException ex ) {
                        ex.printStackTrace();
                }
        }
         
        /**
         * Clears each collection before nulling it, so any other holder of the same map sees it
         * empty. Afterwards the reference children lookups and defaultRamRomMap find null fields.
         * instance, formats, flags, dialect and sourceMap are kept.
         */
        public static void cleanUp() {
                if( seen != null ) seen.clear();
                            seen					= null;
                if( dataSeen != null ) dataSeen.clear();
                            dataSeen				= null;
                if( ramSeen != null ) ramSeen.clear();
                            ramSeen					= null;
                if( sramSeen != null ) sramSeen.clear();
                            sramSeen					= null;
                if( portSeen != null ) portSeen.clear();
                            portSeen					= null;
                if( path != null ) path.clear();
                            path					= null;
                            dataSeenPartial			= null;
                            ramSizes				= null;
                            sramSizes				= null;
                            ramCode					= null;
                            sramCode				= null;
                if( tableEntrySeen != null ) tableEntrySeen.clear();
                            tableEntrySeen			= null;
                            labels					= null;
                            dataSeenExact			= null;
                            badCode					= null;
                            code					= null;
                if( instructions != null ) instructions.clear();
                            instructions			= null;
                            instructionStart		= null;
                            indexMinValues			= null;
                            memoryJump				= null;
                            memoryTableRead			= null;
                            memoryTableReadRead		= null;
                if( entriesOfTablePointToTables != null ) entriesOfTablePointToTables.clear();
                            entriesOfTablePointToTables	= null;
                            entriesOfTablePointToTablesOfPointerTables	= null;
                if( entriesOfTablePointToTablesOfTablesOfPointerTables != null ) entriesOfTablePointToTablesOfTablesOfPointerTables.clear();
                            entriesOfTablePointToTablesOfTablesOfPointerTables	= null;
                            entriesOfTablePointToTablesOfJumpTables = null;
                            entriesOfTablePointToJumpTables = null;
                if( memoryPointers != null ) memoryPointers.clear();
                            memoryPointers			= null;
                if( memoryPointerStates != null ) memoryPointerStates.clear();
                            memoryPointerStates		= null;
                if( memoryTables != null ) memoryTables.clear();
                            memoryTables			= null;
                if( memoryJumps != null ) memoryJumps.clear();
                            memoryJumps				= null;
                if( ramCodeWrites != null ) ramCodeWrites.clear();
                            ramCodeWrites			= null;
                if( jumpTables != null ) jumpTables.clear();
                            jumpTables				= null;
                if( pointerTables != null ) pointerTables.clear();
                            pointerTables			= null;
                            functionPointers		= null;
                            slots					= null;
                if( bank0 != null ) bank0.clear();
                            bank0					= null;
                if( bank1 != null ) bank1.clear();
                            bank1					= null;
                if( bank2 != null ) bank2.clear();
                            bank2					= null;
                if( bank3 != null ) bank3.clear();
                            bank3					= null;
                            sramEnabled				= null;
                if( sramBank != null ) sramBank.clear();
                            sramBank				= null;
                if( dataBlocks != null ) dataBlocks.clear();
                            dataBlocks				= null;
                            retAddresses			= null;
                            dummyCartridge                  = null;
                            shouldReturn                    = null;
        }

        /**
         * Only sets the flag. Stopping depends on the analysis reading it.
         */
        public static synchronized void abort() {
            abort = true;
        }

        /**
         * Convenience overload that passes null for the second parameter of the full analyze.
         */
        public static List<SourceLine> analyze(
        		int[] mem, File linkFile, boolean linkFormat, Map<List<Symbols.Symbol>> symbols,
                Map<String> labels, AssemblerDialect dialect, SectionProvider sectionProvider,
                int defaultBank2, int defaultBank3, boolean saveSymbolTable,
                String exportPath, String codeLabelFormat, String dataLabelFormat,
                String ramLabelFormat, String sramLabelFormat, boolean useUppercaseMnemonics, boolean padMnemonics, boolean anonymousLabels, boolean allowCalls2UnknownSRAM ) {
            return analyze( mem, null, linkFile, linkFormat, symbols, labels, dialect, sectionProvider, defaultBank2, defaultBank3, saveSymbolTable, exportPath, codeLabelFormat, dataLabelFormat, ramLabelFormat, sramLabelFormat, useUppercaseMnemonics, padMnemonics, anonymousLabels, allowCalls2UnknownSRAM );
        }

	public static List<SourceLine> analyze(int[] machineCode, RamRomMap ramRomMap, File file, boolean show, util.map.Map<List<Symbols.Symbol>> symbolMap, util.map.Map<String> nameMap, AssemblerDialect dialect, SectionProvider sectionProvider, int romBank, int key, boolean showSymbols, String hex, String labelPrefix, String labelSuffix, String commentPrefix, String commentSuffix, boolean resolveMessages, boolean showAsciiMessages, boolean showRemarks, boolean resolveRstXY) {
		// The dialect is stored statically before analysis, so later line generation uses it. The
		// single-byte lines cached for another dialect are dropped first.
		if (Z80Disassembler.dialect != dialect) Arrays.fill(singleByteDataBlockLines, null);
		Z80Disassembler.dialect = dialect;
		instance.analyze(machineCode, ramRomMap, file, show, resolveRstXY);

		try {
			return generateLines(machineCode, ramRomMap, symbolMap, nameMap, dialect, sectionProvider, Integer.MAX_VALUE, key, showSymbols, hex, labelPrefix, labelSuffix, commentPrefix, commentSuffix, resolveMessages, showAsciiMessages, showRemarks);
		} catch(Exception e) {
			e.printStackTrace();
			// Any failure during line generation is printed and reduced to a single error line.
			return Arrays.<SourceLine> asList(new SourceLine("An error occurred."));
		}
	}

	private static List<File> loadSDCCMapLinkedFiles(File mapFile) {
		List<File> list = new ArrayList<File>();

		int offset;

		try {
			BufferedReader br = new BufferedReader(new FileReader(mapFile));
			boolean beforeLinkedFile = true;
			String line;
			String previous = "";
			int line_n = 0;

			for(line = br.readLine(); line != null; line = br.readLine()) {
				try {
					if(line_n != 0)
						line = previous + line;

					if(!line.isEmpty())
						if(beforeLinkedFile) {
							// Only entries between "Files Linked" and "Libraries Linked" are
							// taken. Each path is the text before the first space.
							if(line.startsWith("Files Linked"))
								beforeLinkedFile = false;
						} else {
							if(line.startsWith("Libraries Linked"))
								break;

							boolean not_multiline = line.indexOf('[') < 0;

							if((offset = line.indexOf(' ')) >= 0)
								list.add(new File(line.substring(0, offset)));

							line_n = not_multiline ? 1 : 0;
						}
				} catch(Exception e) {
					e.printStackTrace();
				}

				previous = line;
			}

			br.close();
		} catch(IOException e) {
			e.printStackTrace();
		}

		return list;
	}

	public static SourceMap getSourceMap() {
		return sourceMap;
	}

	public static boolean isSourceMapped(int address) {
		return sourceMap != null && sourceMap.getFileROM(address) != null;
	}

	public static int mapAddress(int address, int bank) {
		return dummyCartridge.mapAddress(address, bank);
	}

	public static boolean loadCDBfileIfAvailable(File mapFile, File binFile, java.util.Map<String, List<Symbols.Symbol>> symbolMap, int[] machineCode) {
		// Only the first SDCC cdb file is used. Once a CDB source map is in place, later calls do
		// nothing.
		if(sourceMap instanceof CDBSourceMap)	// SDCC cdb debug file loaded only if it's the first one
			return false;

		String filename = mapFile.getName();
		// The cdb file is looked for next to the map file, then in a "build" folder there, then
		// next to the binary using the binary's base name.
		File cdbFile = new File(mapFile.getParentFile(), filename.substring(0, filename.lastIndexOf('.')) + ".cdb");

		if(!cdbFile.exists())
			cdbFile = new File(new File(cdbFile.getParentFile(), "build"), cdbFile.getName());

		if(!cdbFile.exists())
			cdbFile = new File(binFile.getParentFile(), binFile.getName().substring(0, binFile.getName().lastIndexOf('.')) + ".cdb");

		if(!cdbFile.exists())
			return false;

		boolean updated = false;

		try {
			List<Record> list = CDBParser.parse(cdbFile);
			Set<String> functions = new HashSet<String>();

			sourceMap = new CDBSourceMap(cdbFile.getParentFile(), list, symbolMap, dummyCartridge);

			BitSet oldLabels = new BitSet();

			// Records are handled in file order. A linker symbol counts as a function only if its
			// function or symbol record appeared earlier in the list.
			for(Record r : list) {
				if(r instanceof FunctionRecord)
					functions.add(((FunctionRecord) r).getName());
				else if(r instanceof SymbolRecord) {
					SymbolRecord record = (SymbolRecord) r;

					if(record.getTypeRecord().isFunction())
						functions.add(record.getName());
				}

				if(r instanceof LinkerSymbolRecord) {
					LinkerSymbolRecord record = (LinkerSymbolRecord) r;

					if(!functions.contains(record.getName()))
						continue;

					// Symbols are looked up by the key scope$name$level$block. Without a match,
					// the record address carries the bank above bit 16: 0x24000 gives address
					// 0x4000 and bank 2.
					String key = record.getScope() + "$" + record.getName() + "$" + record.getLevel() + "$" + record.getBlock();

					List<Symbols.Symbol> l = symbolMap.get(key);

					int address;
					int bank;

					if(l == null || l.isEmpty()) {
						address = record.getAddress() & 0xFFFF;
						bank = record.getAddress() / 65536;
					} else {
						address = l.get(0).getAddress();
						bank = l.get(0).getBank();
					}

					// Only addresses newly marked as code get a label.
					if(setCode(machineCode, defaultRamRomMap, address, bank)) {
						addLabel(dummyCartridge.mapAddress(address, bank));
						updated = true;
					}
				} else if(r instanceof LinkerCRecord) {
					LinkerCRecord record = (LinkerCRecord) r;

					String key = "C$" + record.getFilename() + '$' + record.getLineNumber() + '$' + record.getLevel() + '$' + record.getBlock();

					List<Symbols.Symbol> l = symbolMap.get(key);

					int address;
					int bank;

					if(l == null || l.isEmpty()) {
						address = record.getEndAddress() & 0xFFFF;
						bank = record.getEndAddress() / 65536;
					} else {
						address = l.get(0).getAddress();
						bank = l.get(0).getBank();
					}

					// C and asm line records use the end address and only mark addresses not
					// already known as code.
					if(!isCode(dummyCartridge.mapAddress(address, bank)))
						if(setCode(machineCode, defaultRamRomMap, address, bank))
							updated = true;
				} else if(r instanceof LinkerAsmRecord) {
					LinkerAsmRecord record = (LinkerAsmRecord) r;

					String key = "A$" + record.getFilename() + '$' + record.getLineNumber();

					List<Symbols.Symbol> l = symbolMap.get(key);

					int address;
					int bank;

					if(l == null || l.isEmpty()) {
						address = record.getEndAddress() & 0xFFFF;
						bank = record.getEndAddress() / 65536;
					} else {
						address = l.get(0).getAddress();
						bank = l.get(0).getBank();
					}

					if(!isCode(dummyCartridge.mapAddress(address, bank)))
						if(setCode(machineCode, defaultRamRomMap, address, bank))
							updated = true;
				}
			}

			// Tables are re-analyzed only when new code was found.
			if(updated) {
				labels.or(oldLabels);
				removeCodeFromDataSeen();
				instance.analyzeTables(machineCode, defaultRamRomMap);
			}

			return updated;
		} catch(FileNotFoundException e) {
			// ignored
		} catch(Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	public static EvscriptDebugInfo loadEvscriptDebugInfo(File debugFile, java.util.Map<String, List<Symbols.Symbol>> symbolMap, DebuggableSystem system, File rootDir) {
		EvscriptDebugInfo info;

		try {
			info = EvscriptDebugInfo.parse(debugFile);
			// The previous source map is wrapped, not replaced. On a missing or unreadable file it
			// is left as it was and null is returned.
			sourceMap = new EvscriptSourceMap(info, sourceMap, symbolMap, system, rootDir);
		} catch(FileNotFoundException e) {	// ignored
			info = null;
		} catch(IOException e) {
			e.printStackTrace();
			info = null;
		}

		return info;
	}

	private static SourceMap createCSourceMap(File rootDir, List<SourceLine> lines) {
		DisassemblerCSourceMap map = new DisassemblerCSourceMap(rootDir);
		String filename = null;
		int line_n = -1;

		for(SourceLine line : lines) {
			if(line.getAddress() >= 0) {
				if(filename != null) {
					// A pending C location is attached to the next line that has an address, one
					// lower than the listed number, and is then cleared.
					map.addMapping(line.getAddress(), filename, line_n - 1);
					filename = null;
					line_n = -1;
				}

				continue;
			}

			String str = line.toString();
			// The later of the ".c:" and ".h:" matches wins. The path starts after the nearest
			// whitespace or ';' before it. For example, "; src/main.c:42:" gives src/main.c and
			// line 42.
			int filePos = Math.max(str.indexOf(".c:"), str.indexOf(".h:"));

			if(filePos >= 0) {
				int begin;

				for(begin = filePos; begin > 0; begin--)
					if(str.charAt(begin - 1) <= ' ' || str.charAt(begin - 1) == ';')
						break;

				File fileC = new File(str.substring(begin, filePos + 2));

				str = str.substring(filePos + ".c:".length());
				line_n = Integer.parseInt(str.substring(0, str.indexOf(':')));
				filename = fileC.getPath();
			}
		}

		// Returns null when nothing usable was collected.
		return map.isValid() ? map : null;
	}

	public static List<SourceLine> readLines(File file, int[] machineCode, java.util.Map<String, List<Symbols.Symbol>> symbolMap, util.map.Map<List<Symbols.Symbol>> addressSymbolMap, SectionProvider sectionProvider, ExpressionEvaluator evaluator) throws IOException {
		List<SourceLine> list = new ArrayList<SourceLine>();

		if(file.getName().toLowerCase().endsWith(".lst")) {
			Z80Assembler assembler = new Z80Assembler(evaluator) {
				final Pattern SINGLE_QUOTE_CHAR = Pattern.compile("\"([^\"])\"");

				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					// Sjasm syntax is rewritten for the assembler. "x" becomes 'x', a quoted quote
					// becomes $27, low/high become < and >, and brackets become parentheses.
					return super.assemble(SINGLE_QUOTE_CHAR.matcher(line).replaceAll("'$1'").replace("'''", "$27").replace("low ", "<").replace("high ", ">").replace('[', '(').replace(']', ')'));
				}
			};

			// Both symbol maps are cleared and rebuilt from the listing, so earlier symbols are
			// lost.
			addressSymbolMap.clear();
			Symbols.loadLSTSymbols(file, addressSymbolMap);
			symbolMap.clear();
			Symbols.getSymbolsByName(addressSymbolMap, symbolMap);

			SjasmParser.ParseResult result = SjasmParser.readLines(file, assembler, evaluator);

			if(ERROR_STREAM != NIRVANA)
				for(Exception e : result.getExceptions())
					e.printStackTrace(ERROR_STREAM);

			readSjasmLines(list, machineCode, new BitSet(), result, symbolMap, addressSymbolMap);

			DisassemblerSourceMap map = new DisassemblerSourceMap(machineCode.length);
			List sjasmLines = result.getLines();
			// Listing lines and parsed lines are paired by index, up to the shorter list.
			int linesLength = Math.min(list.size(), sjasmLines.size());
			int i = 0;

			for(i = 0; i < linesLength; i++) {
				SourceLine line = list.get(i);

				map.addMapping((Z80SourceLine) sjasmLines.get(i), line);
			}

			sourceMap = map;
		} else if(file.getName().toLowerCase().endsWith(".map")) {	// SDCC
			final Pattern DECIMAL_NUMERIC = Pattern.compile("#(\\d+)");
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				final Pattern LDHL_PATTERN = Pattern.compile("ldhl\\s+sp,\\s*(.*)|lda\\s+HL,\\s*(\\d+)\\(SP\\)");

				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					// SDCC GB syntax: #0x becomes $, and both ldhl forms become "ld hl, sp+n".
					// Then "#123" becomes plain decimal 123.
					return super.assemble(DECIMAL_NUMERIC.matcher(LDHL_PATTERN.matcher(line.replace("#0x", "$")).replaceAll("ld hl, sp+$1$2")).replaceAll("$1"));
				}
			} : new Z80Assembler(evaluator) {
				final Pattern IXIY_PATTERN = Pattern.compile("(-?\\d+) \\((ix|iy)\\)");

				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					// SDCC index syntax "5 (ix)" becomes "(ix+5)".
					return super.assemble(IXIY_PATTERN.matcher(line.replace("#0x", "$")).replaceAll("\\($2+$1\\)"));
				}
			};
			List<File> files = loadSDCCMapLinkedFiles(file);
			File rootDir = null;

			for(File f : files) {
				String filename;

				// Relative paths and paths whose folder exists are used as given. Otherwise a root
				// found for an earlier file is reused when the folder names match.
				if(!f.isAbsolute() || f.getParentFile() == null || f.getParentFile().exists())
					filename = f.getPath();
				else if(rootDir != null && f.getParentFile().getName().equals(rootDir.getName())) {
					filename = new File(rootDir, f.getName()).getPath();
				} else {
					rootDir = null;

					// Walks up from the map file's folder. At each level it tries ever longer
					// tails of the file's folder path (first "src", then "proj/src") until one
					// exists there.
					for(File d = file.getParentFile(); d != null; d = d.getParentFile()) {
						File fi = f.getParentFile();
						File relativePath = new File("");

						while(fi != null) {
							relativePath = new File(fi.getName(), relativePath.getPath());
							fi = fi.getParentFile();

							File f_ = new File(d, relativePath.getPath());

							if(f_.exists()) {
								rootDir = f_;
								break;
							}
						}

						if(rootDir != null)
							break;
					}

					if(rootDir != null)
						filename = new File(rootDir, f.getName()).getPath();
					else
						filename = f.getPath();
				}

				int i = filename.lastIndexOf('.');

				if(i >= 0) {
					File asmFile = new File(filename.substring(0, i) + ".asm");

					if(!asmFile.exists())
						asmFile = new File(filename.substring(0, i) + ".s");

					// Relative names are also tried against the map file's folder and up to two
					// levels above it, .asm before .s.
					if(!f.isAbsolute()) {
						if(!asmFile.exists())
							asmFile = new File(file.getParentFile(), filename.substring(0, i) + ".asm");
						if(!asmFile.exists() && file.getParentFile() != null)
							asmFile = new File(file.getParentFile().getParentFile(), filename.substring(0, i) + ".asm");
						if(!asmFile.exists() && file.getParentFile().getParentFile() != null)
							asmFile = new File(file.getParentFile().getParentFile().getParentFile(), filename.substring(0, i) + ".asm");
						if(!asmFile.exists()) {
							if(!asmFile.exists())
								asmFile = new File(file.getParentFile(), filename.substring(0, i) + ".s");
							if(!asmFile.exists() && file.getParentFile() != null)
								asmFile = new File(file.getParentFile().getParentFile(), filename.substring(0, i) + ".s");
							if(!asmFile.exists() && file.getParentFile().getParentFile() != null)
								asmFile = new File(file.getParentFile().getParentFile().getParentFile(), filename.substring(0, i) + ".s");
						}
					}

					if(asmFile.exists()) {
						WLAParser.ParseResult result = WLAParser.readLines(asmFile, assembler, evaluator);

						if(ERROR_STREAM != NIRVANA)
							for(Exception e : result.getExceptions())
								e.printStackTrace(ERROR_STREAM);

						readLines(-1, new ParsingState(list, machineCode, symbolMap, sectionProvider, result, true));
					}
				}
			}

			// The C-comment source map is only a fallback when no assembler source produced a map.
			if(sourceMap == null)
				sourceMap = createCSourceMap(file.getParentFile(), list);
		} else {
			Z80Assembler assembler = instance instanceof LR35902Disassembler ? new LR35902Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					return super.assemble(line.replace('[', '(').replace(']', ')'));
				}
			} : new Z80Assembler(evaluator) {
				@Override
				public Z80Instruction assemble(String line) throws ParseException {
					return super.assemble(line.replace('[', '(').replace(']', ')').replace("$-", "-"));
				}
			};
			Z80ParseResult result = instance instanceof LR35902Disassembler ? GBParserMultiplexer.readLines(file, assembler, evaluator) : WLAParser.readLines(file, assembler, evaluator);

			if(ERROR_STREAM != NIRVANA)
				for(Exception e : result.getExceptions())
					e.printStackTrace(ERROR_STREAM);

			ParsingState state = new ParsingState(list, machineCode, symbolMap, sectionProvider, result, false);

			readLines(-1, state);

			// Empty, free and superfree sections are placed in this order. An
			// IllegalStateException silently skips the rest.
			try {
				state.mapEmptySections();
				state.mapFreeSections();
				state.mapSuperFreeSections();
			} catch(IllegalStateException e) {
				// ignored
			}

			// The source map is built before repts are resolved and symbols are moved to their
			// banked addresses.
			sourceMap = state.createSourceMap();
			state.resolveUndeterminedRepts();
			adjustSymbols(addressSymbolMap, result.getROMBankMap(), result.getMemoryMap());
		}

		// This runs for every format so tables are re-scanned against the final code marks.
		removeCodeFromDataSeen();
		instance.analyzeTables(machineCode, defaultRamRomMap);

		return list;
	}

	private static void adjustSymbols(Map<List<Symbols.Symbol>> addressSymbolMap, ROMBankMap romBankMap, MemoryMap memoryMap) {
		// Without a ROM bank map, symbol addresses are left untouched. A missing memory map falls
		// back to NoMemoryMap.
		if(romBankMap == null)
			return;

		if(memoryMap == null)
			memoryMap = new NoMemoryMap();

		for(int address : addressSymbolMap.keySet()) {
			List<Symbols.Symbol> list = addressSymbolMap.get(address);
			// Only the first symbol of each list decides where the whole list is moved.
			Symbols.Symbol sym = list.get(0);

			if(instance.isROMaddress(sym.getAddress(), false)) {
				try {
					int slot = memoryMap.findSlotForAddress(sym.getAddress());
					int mapAddress = romBankMap.resolveAddress(sym.getBank(), memoryMap.resolveAddress(slot, sym.getAddress()));

					if(mapAddress != address) {
						addressSymbolMap.remove(address);
						addressSymbolMap.put(mapAddress, list);
					}
				} catch(ArrayIndexOutOfBoundsException e) {
					// ignored
				}
			}
		}
	}

	private static void adjustMsxDiskSymbol(String symbolName, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbolMap, java.util.Map<String, List<Symbols.Symbol>> symbolsByName) {
		if(ramRomMap == null)
			return;

		try {
			List<Symbols.Symbol> list = symbolsByName.get(symbolName);

			if(list != null) {
				Symbols.Symbol sym = list.get(0);
				int romAddress = ramRomMap.toRomAddress(instance.mapRAMaddress(sym.getAddress()));

				// MIN_VALUE means the RAM address has no ROM counterpart. In that case, or when
				// the address is unchanged, the symbol stays as it is.
				if(romAddress != Integer.MIN_VALUE && romAddress != sym.getAddress()) {
					// The copy takes bank -1 and replaces the first symbol in both the by-name
					// list and the by-address list.
					Symbols.Symbol newSym = new Symbols.Symbol(-1, romAddress, sym.getLabel(), sym.getComment());

					list.set(0, newSym);

					// Address-map keys for ROM symbols combine the bank with the low 14 bits. For
					// example, bank 3 and 0x4123 give 0xC000 | 0x0123 = 0xC123. Any other address
					// is its own key.
					List<Symbols.Symbol> symbols = symbolMap.get(instance.isROMaddress(sym.getAddress(), false) ? (sym.getBank() * 16384) | (sym.getAddress() & 0x3FFF) : sym.getAddress());

					symbols.set(symbols.indexOf(sym), newSym);
				}
			}
		} catch(ArrayIndexOutOfBoundsException e) {
			// ignored
		}
	}

	private static void readSjasmLines(final List<SourceLine> lines, final int[] memory,
			final BitSet written, final SjasmParser.ParseResult parseResult,
			final java.util.Map<String, List<Symbols.Symbol>> namedSymbols, final Map<List<Symbols.Symbol>> symbols) {
		// A one-element array because the anonymous RamRomMap below must see later changes, and
		// captured locals must be effectively final.
		int[] pointerOffset = new int[1];
		// Starts at 0x100, the load address that toRomAddress subtracts.
		int end = 0x100;
		RamRomMap ramRomMap = null;
		boolean prevWasOrg = false;
		String labelName = null;
		final BitSet labels = new BitSet();
		final List parsed = parseResult.getLines();
		for (int parsedIndex = 0; parsedIndex < parsed.size(); parsedIndex++) {
			final Z80SourceLine line = (Z80SourceLine) parsed.get(parsedIndex);
			int indexColon, shift;
			if (line.getSize() >= 0) {
				String content = line.toString();
				// strip leading "label:" prefixes, remembering the last label seen
				do {
					// Masking turns -1 (no quote) into 0x7FFFFFFF, so a colon counts as ending a
					// label only when it comes before any quote; colons inside string literals are
					// ignored.
					indexColon = content.indexOf('"') & Integer.MAX_VALUE;
					if (indexColon > content.indexOf(':')) {
						indexColon = content.indexOf(':');
					} else {
						indexColon = -1;
					}
					String label =
							indexColon > 0 && Character.isJavaIdentifierPart(content.charAt(indexColon - 1))
							? content.substring(0, indexColon)
							: "";
					if (label.isEmpty()) {
						break;
					}
					shift = Math.max(indexColon, label.length());
					labelName = label;
					while (shift < content.length() && ": \t".indexOf(content.charAt(shift)) >= 0) {
						++shift;
					}
					content = content.substring(shift);
				} while (content.indexOf(':') > 0 && Character.isJavaIdentifierPart(content.charAt(content.indexOf(':') - 1)));
				content = content.trim().toLowerCase();
				// The offset is adjusted at the next line that emits bytes, since the org line
				// itself has no size.
				if (content.startsWith("org")) {
					prevWasOrg = true;
				}
				if (line.getSize() > 0) {
					int address = line.getAddress();
					if (msx_2 && dummyCartridge instanceof MSXDisk) {
						if (ramRomMap == null) {
							final FAT fat = new MemoryFAT(12, memory);
							try {
								for (final filesystem.File file : fat.listFiles()) {
									if (file.getSize() > 0) {
										if (line.startsWith(memory, file.mapAddress(0))) {
											final Z80SourceLine nextLine = (Z80SourceLine) parsed.get(parsedIndex + 1);
											// Both this line and the next must match at
											// consecutive file offsets, so a file whose first
											// bytes match only by chance is not picked.
											if (nextLine.startsWith(memory, file.mapAddress(line.getSize()))) {
												ramRomMap = new RamRomMap() {
													@Override
													public int toRomAddress(final int ramAddress) {
														try {
															// Only 0x4000-0xBFFF and 0xC100 upward are mapped;
															// anything else yields Integer.MIN_VALUE, which
															// fails the address check below, so the line is
															// emitted as plain text.
															return ramAddress >= 0x4000
																	&& (ramAddress < 0xC000 || ramAddress >= 0xC100)
																			? file.mapAddress(pointerOffset[0]
																					+ Z80Disassembler.instance.mapRAMaddress(ramAddress) - 0x100)
																			: Integer.MIN_VALUE;
														} catch (final IOException e) {
															e.printStackTrace();
														}
														return Integer.MIN_VALUE;
													}

													@Override
													public int toRamAddress(final int romAddress) {
														throw new UnsupportedOperationException();
													}
												};
												break;
											}
										}
									}
								}
							} catch (final IOException e) {
								e.printStackTrace();
							}
						}
						if (ramRomMap == null) {
							// Without a matching file, all output is replaced by this single
							// message.
							lines.clear();
							lines.add(new SourceLine("; Failed to locate corresponding file in dsk image."));
							return;
						}
						if (prevWasOrg) {
							// This keeps file positions continuous across an org: a block ending
							// at 0x300 followed by org 0xC000 adds 0x300 - 0xC000, so 0xC000 is
							// read from where the previous block stopped.
							pointerOffset[0] += end - line.getAddress();
							prevWasOrg = false;
						}
						if (labelName != null) {
							adjustMsxDiskSymbol(labelName, ramRomMap, symbols, namedSymbols);
						}
						address = ramRomMap.toRomAddress(instance.mapRAMaddress(line.getAddress()));
					} else {
						ramRomMap = defaultRamRomMap;
					}
					// Bytes already claimed by an earlier source line are not claimed again.
					if (address >= 0 && !written.get(address)) {
						end = line.getAddress() + line.getSize();
						if (labelName != null) {
							addLabel(address);
						} else {
							removeLabel(address);
						}
						labelName = null;
						Z80Instruction instruction = getInstruction(address);
						final Z80Instruction lineInstruction = line.getInstruction();
						if (lineInstruction != null) {
							if (instruction == null) {
								try {
									forceSetInstruction(address, lineInstruction, memory, ramRomMap);
									instruction = getInstruction(address);
								} catch (final Exception e) {
									e.printStackTrace();
								}
							}
							// Mismatched lines are kept as text and their bytes stay unmarked.
							if (instruction == null || !line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(address) + " in "
										+ line + ": " + instruction + " != " + lineInstruction);
								lines.add(new SourceLine(line.toString()));
								continue;
							} else {
								lines.add(new SourceLine(address, line.toString(), instruction));
							}
							written.set(address, address + line.getSize());
							continue;
						} else {
							forceSetData(address, line.getSize(), ramRomMap);
							if (!line.startsWith(memory, address)) {
								ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(address) + " in "
										+ line + ": "
										+ (address < memory.length ? Integer.toHexString(memory[address]) : "EOF")
										+ " != " + Integer.toHexString(line.getFirstByte()));
								lines.add(new SourceLine(line.toString()));
								continue;
							} else {
								lines.add(new SourceLine(address, line.getSize(), line.toString()));
							}
							written.set(address, address + line.getSize());
							continue;
						}
					}
				}
			}
			lines.add(new SourceLine(line.toString()));
		}
		for (int address = labels.nextSetBit(0); address >= 0; address = labels.nextSetBit(address + 1)) {
			addLabel(address);
		}
		pointerOffset[0] = 0;
	}


	private static void readLines(int addr, final ParsingState p) {
		final List lines = p.parseResult.getLines();
		final int size = lines.size();
		for (int line = 0; line < size; ++line) {
			addr = readLine(p, (Z80SourceLine) lines.get(line), addr , line);
			// Outside sdcc mode, readLine must add exactly one output line per parsed line.
			if (lines.size() != size || !p.sdcc && (line + 1) != p.lines.size()) {
				throw new ConcurrentModificationException();
			}
		}
		for (int address = p.labels.nextSetBit(0); address >= 0; address = p.labels.nextSetBit(address + 1)) {
			addLabel(address);
		}
	}

	/**
	 * Matches one parsed source line against the ROM image and records it in parsingState.lines.
	 * Returns the address expected for the next line, or -1 when the position is unknown and must
	 * be recovered from a later label or directive.
	 */
	private static int readLine (ParsingState parsingState, Z80SourceLine parsedLine, int addr, int indexPrevParsedLineWithSize) {
		final RamRomMap ramRomMap = defaultRamRomMap;
		final List<SourceLine> lines = parsingState.lines;
		final java.util.Map<String,List<Symbols.Symbol>> symbols = parsingState.symbols;
		SectionProvider sectionProvider = parsingState.sectionProvider;
		ROMBankMap romBankMap = parsingState.romBankMap;
		MemoryMap memoryMap = parsingState.memoryMap;
		final BitSet labels = parsingState.labels;
		final BitSet mapped = parsingState.mapped;
		final int[] memory = parsingState.memory;
		final Z80ParseResult parseResult = parsingState.parseResult;
		final List<Z80SourceLine> parsedLines = parseResult.getLines();
		final boolean sdcc = parsingState.sdcc;
		final char childLabelChar = parseResult.getDialect().getChildLabelChar ();
		// Lines with negative size are kept verbatim and do not move addr.
		if (parsedLine.getSize() < 0) {
			lines.add (new SourceLine(parsedLine.toString()));
			return addr;
		}
		// Section markers (line number -1) reset per-section state; the address stays unknown
		// until a label or directive sets it.
		if (parsedLine.getSize() == 0 && parsedLine.getLineNumber() == -1 && parsedLine.toString().startsWith(";* BEGINNING OF ")) {
			parsingState.indexPrevParsedLineWithSize = -1;
			parsingState.sectionEnd = Integer.MAX_VALUE;
			parsingState.prevLabel = null;
			addr = -1;
		}
		String line = parsedLine.toString();
		try {
			// Masking -1 with 0x7FFFFFFF turns a missing quote into Integer.MAX_VALUE, so the
			// quote-aware split is used only when a quote comes before the first semicolon.
			String lineOnly = line;
			// strip the comment, ignoring semicolons inside a quoted string
			if ((line.indexOf('"') & 0x7FFFFFFF) < line.indexOf(';'))
				lineOnly = line.indexOf(';', line.lastIndexOf('"')+1) >= 0? line.substring(0, line.indexOf(';', line.lastIndexOf('"')+1)): line;
			else 
				lineOnly = line.indexOf(';') >= 0? line.substring(0, line.indexOf(';')): line;
			lineOnly = lineOnly.trim();
			if (lineOnly.isEmpty()) {
				lines.add (new SourceLine(line));
				return addr;
			}
			// Only the instance name after .DSTRUCT is kept, so it goes through label handling.
			// With no name, split()[1] throws and the catch below keeps the line unplaced.
			if (lineOnly.charAt(0) == '.' && lineOnly.length() > 1 && Character.toUpperCase(lineOnly.charAt(1)) == 'D' && lineOnly.toUpperCase().startsWith(".DSTRUCT")) {
				lineOnly = lineOnly.split("\\s+")[1];
				parsingState.withinDstruct = true;
			}
			if (!parsingState.sdccDataArea && (lineOnly.charAt(0) != '.' || lineOnly.charAt(0) == childLabelChar)) {
				// A label already at addr is dropped unless the previous line was also a label, so
				// stacked labels share one address.
				if (hasLabel(addr) && !parsingState.prevWasLabel)
					removeLabel (addr);
				boolean childLabel = lineOnly.charAt(0) == childLabelChar;
				if (childLabel)
					lineOnly = parsingState.resolveChildLabel(lineOnly);
				boolean prevLabelEmptyBeforeLoop = addr < 0;
				// Repeats for each label on the line, e.g. "a: b: ld a,b", until the rest no
				// longer starts with one.
				do {
					String symbolName;
					CharSequence label;
					int colonPos;
					
					// SDCC "name = ." or "name =." defines a label at the current location; the
					// name is the text before '='.
					if (sdcc && lineOnly.charAt(lineOnly.length()-1) == '.' && 
							lineOnly.length() > 3 && (
							lineOnly.charAt(lineOnly.length()-2) == '=' || 
							lineOnly.charAt(lineOnly.length()-2) == ' ' && lineOnly.charAt(lineOnly.length()-3) == '='
						) ) {
						label = symbolName = lineOnly.substring(0,lineOnly.indexOf('=')).trim();
						colonPos = label.length();
					} else {
						label = WLAParser.parseLabel(lineOnly);
						colonPos = lineOnly.length() > label.length() && lineOnly.charAt(label.length()) == ':'? label.length(): -1;
						symbolName = (colonPos > 0 && Character.isJavaIdentifierPart(lineOnly.charAt(colonPos-1)) || label.length() > 0 && "+-".indexOf(label.charAt(0)) >= 0? label: "").toString();
					}
					List<Symbols.Symbol> symbolList;
					if (symbolName.isEmpty() && lineOnly.indexOf(' ') < 0)
						symbolList = symbols.get(lineOnly);
					else {
						symbolList = symbols.get(label);
						if (symbolList == null)
							symbolList = symbols.get(!sdcc || symbolName.length() <= 32 || symbols.containsKey(symbolName)? symbolName: symbolName.substring(0, 32));
					}
					// Not a known symbol and not label syntax: the rest of the line is the
					// statement.
					if (symbolList == null && symbolName.isEmpty())
						break;
					if (!childLabel)
						parsingState.setPrevLabel (symbolName.isEmpty()? lineOnly: symbolName);
					else
						parsingState.pushChildLabel(symbolName.isEmpty()? lineOnly: symbolName);
					// More than one symbol with this name leaves the address open; it is resolved
					// by byte matching further down.
					if ((symbolList == null? 0: symbolList.size()) > 1) {
						parsingState.lastAmbiguousLabel = symbolName.isEmpty()? lineOnly: symbolName;
					} else
						parsingState.lastAmbiguousLabel = null;
					Symbols.Symbol name = symbolList != null && symbolList.size() == 1? symbolList.get(0): null;
					int atIndex = colonPos;
					parsingState.addrBeforeChangeByLabel = -1;
					if (name != null) {
						// In a non-SDCC section whose address was discarded, symbols starting with
						// '_' do not move addr.
						if (romBankMap != null && (sdcc || !parsingState.sectionDiscarded || (name.getLabel().charAt(0) != '_')) ) {
							if (instance.isROMaddress(name.getAddress(), false)) {
								parsingState.addrBeforeChangeByLabel = addr;
								addr = romBankMap.resolveAddress (name.getBank(), memoryMap.resolveAddress(parsingState.slot, name.getAddress()));
								// Unresolvable addresses, and child labels landing on mapped
								// bytes, keep the previous address.
								if (addr < 0 || childLabel && mapped.get(addr))
									addr = parsingState.addrBeforeChangeByLabel;
								// A zero byte right after 0x76 or 0x10 at the old address is taken
								// as filler, so the old address is kept rather than jumping to the
								// symbol.
								if (parsingState.addrBeforeChangeByLabel > 1 && 
										parsingState.addrBeforeChangeByLabel < memory.length && 
										memory[parsingState.addrBeforeChangeByLabel] == 0 &&
										(
											memory[parsingState.addrBeforeChangeByLabel-1] == 0x76 ||
											memory[parsingState.addrBeforeChangeByLabel-1] == 0x10
										)) {
									//do not discard previous address
									addr = parsingState.addrBeforeChangeByLabel;
									parsingState.addrBeforeChangeByLabel = -1;
								}
								if (addr >= parsingState.sectionEnd) {
									parsingState.sectionEnd = Integer.MAX_VALUE;
								}
							} else if (parsedLine.getSize() <= 0)
								addr = -1;
							parsingState.sectionDiscarded = false;
						}
						labels.clear();
						atIndex = Math.max(colonPos, name.getLabel().length());
					} else {
						atIndex = Math.max(colonPos, symbolName.length());
					}
					if (addr >= 0) {
						addLabel (addr);
						parsingState.prevWasLabel = true;
					}
					for (; atIndex<lineOnly.length() && ": \t".indexOf(lineOnly.charAt(atIndex)) >= 0; atIndex++)
						;
					lineOnly = lineOnly.substring(atIndex);
				} while (lineOnly.indexOf(':') > 0 && (Character.isJavaIdentifierPart(lineOnly.charAt(lineOnly.indexOf(':')-1)) || "+-".indexOf(lineOnly.charAt(lineOnly.indexOf(':')-1)) >= 0));
				// map preceding unmapped lines backwards from the label address
				if (!sdcc && !parsingState.beginningOfSection && addr >= 0 && (prevLabelEmptyBeforeLoop || parsingState.prevWasMismatched) && !mapped.get(addr)) {
					// Walks backwards from the label, giving each earlier sized line the address
					// just below the next. Example: label at 0x200 with earlier lines of 3 and 2
					// bytes gives 0x1FD and 0x1FB. It stops at an already placed line, a negative
					// address, overlap with mapped bytes, non-matching bytes, or a section, org or
					// bank boundary.
					int newAddr = addr;
					for (int i = parsingState.indexPrevParsedLineWithSize; i >= 0; i--) {
						Z80SourceLine prevLine = parsedLines.get(i);
						if (prevLine.getSize() > 0) {
							newAddr -= prevLine.getSize();
							SourceLine prevLineSrc = lines.get(i);
							if (prevLineSrc.getAddress() >= 0 || newAddr < 0 || mapped.get(newAddr, newAddr+prevLine.getSize()).cardinality() > 0 || !prevLine.startsWith(memory, newAddr))
								break;
							if (prevLine.getInstruction() != null) {
								forceSetInstruction(newAddr, prevLine.getInstruction(), memory, ramRomMap);
							} else {
								if (isCode(newAddr))
									forceSetData(newAddr, prevLine.getSize(), ramRomMap);
							}
							lines.set(i, new SourceLine(newAddr, prevLine.getSize(), prevLineSrc.toString(), getInstruction(newAddr)));
							mapped.set(newAddr, newAddr+prevLine.getSize());
						} else if (prevLine.getSize() == 0) {
							String prevSource = prevLine.toString();
							int length = prevSource.length();
							int startIndex;
							for (startIndex = 0; startIndex < length; startIndex++)
								if (prevSource.charAt(startIndex) > ' ')
									break;
							if (length > startIndex+2) {
								char ch = prevSource.charAt(startIndex);
								char ch2 = prevSource.charAt(startIndex+1);
								if (ch == '.' || ch == ';' && ch2 == '*' || ch == 'S' || ch == 's') {
									String directive = prevSource.substring(startIndex).toUpperCase();
									if (directive.startsWith(".SECTION") || directive.startsWith(".ORG") || directive.startsWith(".BANK") || directive.startsWith("SECTION") ||
											directive.startsWith(";* BEGINNING OF "))
										break;
								}
							}
						}
					}
				}
				if (lineOnly.isEmpty()) {
					lines.add (new SourceLine(line));
					return addr;
				}
				// A sized line past the end of memory is reported and kept unplaced.
				if (parsedLine.getSize() > 0 && addr >= memory.length) {
					ERROR_STREAM.println("Mismatched line exceeded memory: " + line);
					lines.add(new SourceLine(line));
					return addr;
				}
			}
			parsingState.prevWasLabel = false;
			if (!parsingState.sdccDataArea && parsedLine.getSize() > 0) {
				// Lines beyond the section end have no address.
				if (addr >= parsingState.sectionEnd)
					addr = -1;
				// A label moved addr back into bytes already claimed by an earlier data line, and
				// the bytes match here but not at the old address. That data line is cut to the
				// bytes before addr. Example: a line at 0x100 of size 8 with addr 0x104 gives
				// start 4, so it keeps 0x100..0x103.
				if (addr >= 0 && parsingState.addrBeforeChangeByLabel > addr && getRomBank(parsingState.addrBeforeChangeByLabel) == getRomBank(addr) && mapped.get(addr) && !parsedLine.startsWith(memory, parsingState.addrBeforeChangeByLabel) && parsedLine.startsWith(memory, addr)) {
					for (int i = indexPrevParsedLineWithSize-1; i >= 0; i--) {
						SourceLine prevLine = lines.get(i);
						if (prevLine.getSize() > 0 && parsingState.addrBeforeChangeByLabel >= prevLine.getAddress() && prevLine.getAddress() + prevLine.getSize() >= addr) {
							int start = prevLine.getInstruction() == null? addr-prevLine.getAddress(): 0;
							if (start > 0 && start < prevLine.getSize()) {
								for (int k = indexPrevParsedLineWithSize-1; k > i; k--)
									if (lines.get(k).getSize() > 0) {
										lines.set(k, new SourceLine(prevLine.toString()));
										mapped.clear(prevLine.getAddress(), prevLine.getAddress()+prevLine.getSize());
									}
								lines.set(i, new SourceLine (prevLine.getAddress(), start, prevLine.toString()));
								mapped.clear(addr, prevLine.getAddress()+prevLine.getSize());
								mapped.set(prevLine.getAddress(), prevLine.getAddress()+prevLine.getSize());
								break;
							}
						}
					}
				}
				parsingState.indexPrevParsedLineWithSize = indexPrevParsedLineWithSize;
				int prevPrevLabel = parsingState.addrBeforeChangeByLabel;
				parsingState.addrBeforeChangeByLabel = -1;
				// With an unknown address after an ambiguous label, each of its symbol addresses
				// is tried. The address is adopted only when exactly one of them matches the
				// line's bytes.
				if (addr < 0 && parsingState.lastAmbiguousLabel != null && parsedLine.getInstruction() != null && romBankMap != null) {
					String label = parsingState.lastAmbiguousLabel;
					List<Symbols.Symbol> symList = symbols.get(!sdcc || label.length() <= 32? label: label.substring(0, 32));
					int match = 0;
					int matchAddr = 0;
					for (Symbols.Symbol sym: symList) {
						int newAddr = romBankMap.resolveAddress (sym.getBank(), memoryMap.resolveAddress(parsingState.slot, sym.getAddress()));
						if (parsedLine.startsWith(memory, newAddr)) {
							matchAddr = newAddr;
							match++;
						}
					}
					if (match == 1) {
						addr = matchAddr;
					}
					parsingState.lastAmbiguousLabel = null;
				}
				// A line is placed only when none of its bytes are mapped yet.
				if (addr >= 0 && mapped.get(addr, addr+parsedLine.getSize()).cardinality() == 0) {
					if (parsingState.beginningOfSection && parsingState.sectionName != null)
						parsingState.sectionMapped.add(parsingState.sectionName);
					parsingState.beginningOfSection = false;
					Z80Instruction instruction = getInstruction(addr);
					Z80Instruction newInstruction = parsedLine.getInstruction();
					if (newInstruction != null) {
						if (instruction == null) {
							forceSetInstruction(addr, newInstruction, memory, ramRomMap);
							instruction = getInstruction(addr);
						}
						// Opcodes must match, with one exception: a source opcode of 0xC7 accepts
						// any memory opcode whose (op & 0xFFC7) is 0xC7, e.g. 0xDF & 0xFFC7 =
						// 0xC7.
						if ((instruction == null || instruction.getOpCode() != newInstruction.getOpCode()) && 
								((instruction == null || (instruction.getOpCode() & 0xFFC7) != 0xC7) || newInstruction.getOpCode() != 0xC7)) {
							// On LR35902, source 0xFA/0xEA is accepted where memory decoded
							// 0xF0/0xE0. The memory instruction and its size are kept, so addr
							// advances by 2, not the source's 3.
							if (instance instanceof LR35902Disassembler && instruction != null &&
									(newInstruction.getOpCode() == 0xFA && instruction.getOpCode() == 0xF0 || // LD (a16) accepted where LDH (a8) was disassembled
									 newInstruction.getOpCode() == 0xEA && instruction.getOpCode() == 0xE0)) {
								lines.add (new SourceLine(addr, parsedLine.toString(), instruction));
								mapped.set(addr, addr+instruction.getSize());
								parsingState.prevWasMismatched = false;
								return addr+instruction.getSize();
							}
							// A zero opcode just after a STOP (0x10) or HALT (0x76) is folded into
							// that earlier line as a filler byte. Later placed lines shift by its
							// size, and the same parsed line is retried one byte further on. After
							// a HALT, autoNopAfterHalt makes later HALT lines cover one extra
							// byte.
							if (instance instanceof LR35902Disassembler && instruction != null && instruction.getOpCode() == 0) {
								Z80Instruction startOfPrevInstr = getInstruction(addr-1);
								if (startOfPrevInstr != null && startOfPrevInstr.getOpCode() == 0)
									startOfPrevInstr = getInstruction(addr-2); // previous instruction w/ extra NOP byte
								if (startOfPrevInstr != null && (startOfPrevInstr.getOpCode() == 0x10 || startOfPrevInstr.getOpCode() == 0x76)) {
									//resolve bad STOP or HALT with other opcode
									int index = lines.size()-1;
									while (index >= 0 && (lines.get(index).getInstruction() == null || lines.get(index).getInstruction().getOpCode() == 0))
										index--;
									SourceLine prevLine = lines.get(index);
									if (prevLine.getInstruction().getOpCode() == 0x10 || prevLine.getInstruction().getOpCode() == 0x76) {
										lines.set(index, new SourceLine(prevLine.getAddress(), prevLine.getSize()+instruction.getSize(), prevLine.toString(), prevLine.getInstruction()));
										for (int j=index+1; j<lines.size(); j++) {
											SourceLine line2 = lines.get(j);
											if (line2.getSize() > 0)
												lines.set(j, new SourceLine(line2.getAddress()+instruction.getSize(), line2.getSize(), line2.toString(), line2.getInstruction()));
										}
										mapped.set(addr);
										parsingState.prevWasMismatched = false;
										if (startOfPrevInstr.getOpCode() == 0x76)
											parsingState.autoNopAfterHalt = true;
										return readLine (parsingState, parsedLine, addr+instruction.getSize(), indexPrevParsedLineWithSize);
									}
								}
								
							}
							// Falls back to the address held before the label moved addr, if an
							// unmapped instruction with the same opcode sits there.
							if (prevPrevLabel >= 0 && !mapped.get(prevPrevLabel) && getInstruction(prevPrevLabel) != null && getInstruction(prevPrevLabel).getOpCode() == newInstruction.getOpCode()) {
								addr = prevPrevLabel;
								instruction = getInstruction(addr);
							} else {
								ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(addr) + " in " + parsedLine +
										": " + instruction + " != " + newInstruction);
								// The first mismatch still advances past the line so matching can
								// continue. A second one in a row gives up the address (-1).
								if (parsingState.prevWasMismatched) {	
									parsingState.prevWasMismatched = false;
									lines.add(new SourceLine(parsedLine.toString()));
									return -1;
								} else {
									parsingState.prevWasMismatched = true;
									lines.add(new SourceLine(parsedLine.toString()));
									return addr + (instruction != null? instruction.getSize(): parsedLine.getSize());
								}
							}
						}
						// After a HALT that had a filler byte, later HALT lines cover that extra
						// byte too.
						if (parsingState.autoNopAfterHalt && instruction.getOpCode() == 0x76) {
							lines.add(new SourceLine(addr, instruction.getSize()+1, parsedLine.toString(), instruction));
							mapped.set(addr, addr+parsedLine.getSize()+1);
							parsingState.prevWasMismatched = false;
							return addr + parsedLine.getSize() + 1;
						} else {
							lines.add(new SourceLine(addr, parsedLine.toString(), instruction));
						}
					} else {
						if (!(sourceMap instanceof CDBSourceMap))
							forceSetData (addr, parsedLine.getSize(), ramRomMap);
						if (!parsedLine.startsWith(memory, addr)) {
							ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(addr) + " in " + line +
									": " + (addr < memory.length? Integer.toHexString(memory[addr]): "EOF") + " != " + Integer.toHexString(parsedLine.getFirstByte()));
							if (parsingState.prevWasMismatched) {
								parsingState.prevWasMismatched = false;
								lines.add(new SourceLine(parsedLine.toString()));
								return -1;
							} else {
								// On LR35902, mismatches at 0x104..0x14F, the cartridge header,
								// never count towards the two-in-a-row limit.
								if (!(instance instanceof LR35902Disassembler) || addr < 0x104 || addr >= 0x150)
									parsingState.prevWasMismatched = true;
								lines.add(new SourceLine(parsedLine.toString()));
								return addr + parsedLine.getSize();
							}
						} else
							lines.add(new SourceLine(addr, parsedLine.getSize(), parsedLine.toString()));
					}
					mapped.set(addr, addr+parsedLine.getSize());
					parsingState.prevWasMismatched = false;
					return addr + parsedLine.getSize();
				}
				parsingState.beginningOfSection = false;
			}
			// PUSHS saves the current address and POPS restores it.
			if (Character.toUpperCase(lineOnly.charAt(0)) == 'P') {
				if ("POPS".equalsIgnoreCase(lineOnly)) {
					addr = parsingState.returnOrg;
					parsingState.sectionEnd = Integer.MAX_VALUE;
				} else if ("PUSHS".equalsIgnoreCase(lineOnly))
					parsingState.returnOrg = addr;
			}
			if (parsedLine.getSize() == 0 && parsedLine.getLineNumber() >= 0 && parsedLine.getPrefixLength() > 0 && lineOnly.contains("@")) {
				String[] args = lineOnly.split(",\\s?|\\s");
				if (args.length >= 3) {
					if ("ds".equalsIgnoreCase(args[0]) && "-".equals(args[2]))
						addr = parsedLine.getFirstByte();
				}
			}
			if (lineOnly.charAt(0) == '.' || Character.toUpperCase(lineOnly.charAt(0)) == 'S' || Character.toUpperCase(lineOnly.charAt(0)) == 'E') {
				String directive = lineOnly.toUpperCase();
				if (Character.toUpperCase(lineOnly.charAt(0)) == 'S') {
					if (directive.startsWith("SECTION")) {
						parsingState.sectionEnd = Integer.MAX_VALUE;
						parsingState.sectionName = null;
						parsingState.beginningOfSection = true;
						parsingState.indexPrevParsedLineWithSize = -1;
						parsingState.prevLabel = null;
						addr = -1;
						int nameStart = lineOnly.indexOf('"')+1;
						if (nameStart > 0) {
							int nameEnd = lineOnly.substring(nameStart).indexOf('"');
							if (nameEnd >= 0) {
								String name = lineOnly.substring(nameStart, nameStart+nameEnd);
								parsingState.sectionName = name;
								if (sectionProvider != null) {
									addr = sectionProvider.getSectionAddress(name);
									// An end of -1 becomes Integer.MAX_VALUE, i.e. no limit.
									parsingState.sectionEnd = sectionProvider.getSectionEnd(name) & 0x7FFFFFFF;
								}
							}
						}
						// Without a section provider, a bracketed value after ROM0 is used as the
						// address, e.g. "[$150]" gives 0x150. A missing comma masks to
						// Integer.MAX_VALUE, so the bracket may appear anywhere after ROM0.
						if (sectionProvider == null && addr < 0) {
							int pos = directive.indexOf("ROM0");
							if (pos >= 0) {
								int arg = directive.indexOf(',', pos) & 0x7FFFFFFF;
								int bankPos = directive.indexOf('[', pos);
								if (bankPos >= 0 && bankPos < arg) {
									String bankStr = directive.substring(bankPos+1, directive.indexOf(']'));
									int bank = bankStr.charAt(0) == '$'? Integer.parseInt(bankStr.substring(1), 16): Integer.parseInt(bankStr);
									addr = bank;
								}
							}
						}
					}
				} else if (parsingState.returnOrg >= 0 && directive.startsWith(".ENDS")) {
					addr = parsingState.returnOrg;
					parsingState.returnOrg = -1;
					parsingState.sectionEnd = Integer.MAX_VALUE;
				} else if (directive.startsWith(".SECTION")) {
					parsingState.sectionEnd = Integer.MAX_VALUE;
					parsingState.beginningOfSection = true;
					parsingState.indexPrevParsedLineWithSize = -1;
					parsingState.sectionDiscarded = true;
					parsingState.prevLabel = null;
					if (directive.contains("RETURNORG"))
						parsingState.returnOrg = addr;
					if (!directive.contains("FORCE") && !directive.contains("OVERWRITE"))
						addr = -1;
				} else if (directive.startsWith(".AREA")) {
					addr = -1;
					// Data, initialized and BSS areas skip byte matching entirely.
					parsingState.sdccDataArea = directive.contains("DATA") || directive.contains("INITIALIZED") | directive.contains("BSS");
				} else if (directive.startsWith(".RAMSECTION")) {
					addr = -1;
				} else if (directive.startsWith(".STRUCT")) {
					addr = -1;
				} else if (directive.startsWith(".ENDR") || directive.startsWith("ENDR")) {
					return resolveUndeterminedRept(parsingState, line, addr);
				} else if (directive.startsWith(".ENDST")) {
					parsingState.withinDstruct = false;
				} else if (".ASCIITABLE".equals(directive)) {
					addr = -1;
				} else if (directive.startsWith(".BANK")) {
					parsingState.indexPrevParsedLineWithSize = -1;
					// A .BANK line carries the bank in its first byte and the slot in its second.
					parsingState.bank = parsedLine.getFirstByte();
					parsingState.slot = parsedLine.getBytes()[1];
				} else if (directive.startsWith(".SLOT")) {
					parsingState.indexPrevParsedLineWithSize = -1;
					parsingState.bank = -1;
					parsingState.slot = parsedLine.getFirstByte();
				} else if (directive.startsWith(".ORG")) {
					parsingState.indexPrevParsedLineWithSize = -1;
					int org = parsedLine.getFirstByte();
					if (org < 0)
						addr = -1;
					else if (romBankMap == null)
						addr = org;
					else try {
						// A bank outside the map makes the address unknown instead of failing the
						// line.
						addr = romBankMap.resolveAddress (parsingState.bank, org);
					} catch (ArrayIndexOutOfBoundsException e) {
						addr = -1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(ERROR_STREAM);
		}
		lines.add(new SourceLine(line));
		return addr;
	}

	static void forceSetInstruction(int address, Z80Instruction instruction, int[] memory, RamRomMap ramRomMap) {
		if (getInstruction(address) != null) {
			return;
		}
		if (isCode(address)) {
			// Z80 instructions are at most four bytes long, so the instruction that covers address
			// must start one to four bytes before it.
			for (int i = 1; i <= 4; i++) {
				Z80Instruction other = getInstruction(address - i);
				if (other != null) {
					for (int j = 0; j < other.getSize(); j++) {
						code[address - i + j] = 1;
					}
					undoCode(address - i, ramRomMap);
					break;
				}
			}
		}
		for (int i = 0; i < instruction.getSize(); i++) {
			if (isCode(address + i)) {
				int j = 0;
				// Checks the current byte and up to three before it for an instruction start.
				// Every code byte in the new instruction's range is expected to belong to one
				// found here.
				for (; j < 4; j++, i--) {
					if (getInstruction(address + i) != null) {
						break;
					}
				}
				Z80Instruction other = getInstruction(address + i);
				for (int k = 0; k < other.getSize(); k++) {
					code[address + i + k] = 1;
				}
				undoCode(address + i, ramRomMap);
				// Skips past the instruction just undone; the loop's i++ then lands on the byte
				// after it.
				i += other.getSize() - 1;
			}
		}
		setCode(memory, ramRomMap, address);
	}
	
	private static void forceSetData(int address, int length, RamRomMap ramRomMap) {
		for (int i = 0; i < length; i++) {
			if (isCode(address + i)) {
				int j = 0;
				for (; j < 4; j++, i--) {
					if (getInstruction(address + i) != null) {
						break;
					}
				}
				Z80Instruction other = getInstruction(address + i);
				for (int k = 0; k < other.getSize(); k++) {
					code[address + i + k] = 1;
				}
				undoCode(address + i, ramRomMap);
				i += other.getSize() - 1;
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private static int resolveUndeterminedRept(ParsingState state, String line, int location) {
		final List<SourceLine> lines = state.lines;
		final List<Z80SourceLine> parsedLines = state.parseResult.getLines();
		final BitSet mapped = state.mapped;
		final List<SourceLine> toAdd = new ArrayList<>();
		int start = lines.size() - 1;
		// Walks back to the nearest zero-size REPT directive. If none is found, start stops at 0
		// and the body is taken from line 1.
		for (; start > 0; start--) {
			SourceLine sourceLine = lines.get(start);
			if (sourceLine.getSize() == 0) {
				String upperLine = sourceLine.toString().trim().toUpperCase();
				if (upperLine.startsWith(".REPT") || upperLine.startsWith(".REPEAT") || upperLine.startsWith("REPT")) {
					break;
				}
			}
		}
		start++;
		int currentLocation = location;
		int previousLocation = -1;
		boolean incorrect = false;
		// Replays the body over memory until a line mismatches or a whole pass adds no bytes.
		// Lines matched before a mismatch in the last pass stay in toAdd and in mapped.
		while (!incorrect && currentLocation != previousLocation) {
			previousLocation = currentLocation;
			for (int j = start; !incorrect && j < lines.size(); j++) {
				Z80Instruction instructionAtLocation = getInstruction(currentLocation);
				Z80Instruction sourceInstruction = lines.get(j).getInstruction();
				if (instructionAtLocation != null && sourceInstruction != null && instructionAtLocation.getOpCode() != sourceInstruction.getOpCode()
						|| (instructionAtLocation != null) ^ (sourceInstruction != null)
						|| sourceInstruction == null && !parsedLines.get(j).startsWith(state.memory, currentLocation)) {
					incorrect = true;
				} else if (lines.get(j).getSize() > 0) {
					// A repetition may not overlap bytes already claimed by other lines.
					if (mapped.get(currentLocation, currentLocation + lines.get(j).getSize()).cardinality() > 0) {
						incorrect = true;
						break;
					}
					if (instructionAtLocation != null) {
						toAdd.add(new SourceLine(currentLocation, lines.get(j).toString(), instructionAtLocation));
					} else {
						toAdd.add(new SourceLine(currentLocation, lines.get(j).getSize(), lines.get(j).toString()));
					}
					mapped.set(currentLocation, currentLocation + lines.get(j).getSize());
					currentLocation += lines.get(j).getSize();
				}
			}
		}
		// The REPT directive and its closing line are kept only as comments. The expansion is
		// stored under the index the closing line gets.
		lines.set(start - 1, new SourceLine(";" + lines.get(start - 1).toString()));
		if (!toAdd.isEmpty()) {
			state.putUndeterminedRept(lines.size(), toAdd);
		}
		lines.add(new SourceLine(";" + line));
		return currentLocation;
	}
	
	public static List<SourceLine> generateLines(int[] memory, RamRomMap ramRomMap, Map<List<Symbols.Symbol>> symbols, Map<String> portLabels, AssemblerDialect dialect, SectionProvider sectionProvider, int maxDataBlockSize, int dataStatementBlockSize,
												 boolean doCreateLinkFile, String codeLabelFormat, String dataLabelFormat, String ramLabelFormat, String sramLabelFormat, String portLabelFormat,
												 boolean doUseAnonymousLabels, boolean doUseUppercaseMnemonics, boolean doPadMnemonics) {
		if (ramRomMap == null) {
			ramRomMap = defaultRamRomMap;
		}
		// The cached single-byte data lines are dialect-specific, so switching dialect drops them.
		if (Z80Disassembler.dialect != null && Z80Disassembler.dialect != dialect) {
			Arrays.fill(singleByteDataBlockLines, null);
		}
		Z80Disassembler.dialect = dialect;
		MAX_DATA_BLOCK_SIZE = maxDataBlockSize;
		CREATE_LINK_FILE = doCreateLinkFile;
		FORMAT_CODE_LABEL = codeLabelFormat;
		FORMAT_DATA_LABEL = dataLabelFormat;
		FORMAT_RAM_LABEL = ramLabelFormat;
		FORMAT_SRAM_LABEL = sramLabelFormat;
		FORMAT_PORT_LABEL = portLabelFormat;
		USE_ANONYMOUS_LABELS = doUseAnonymousLabels && dialect.supportsAnonymousLabels();
		USE_UPPERCASE_MNEMONICS = doUseUppercaseMnemonics;
		PAD_MNEMONICS = doPadMnemonics;
		DSB_DATA_BLOCK_SIZE = dataStatementBlockSize;
		boolean segaBranded = dummyCartridge instanceof SMSCartridge && ((SMSCartridge) dummyCartridge).hasSEGAbranding();
		// Branding counts only if every slot from index 2 maps a bank of at least 2. Slot 1 is
		// then forced to bank 1.
		for (int i = 2; i < slots.length && segaBranded; i++) {
			if (slots[i] < 2) {
				segaBranded = false;
			}
		}
		if (segaBranded && slots.length > 1) {
			slots[1] = 1;
		}

		dataBlocks.clear();
		final ArrayList<SourceLine> sourceLines = new ArrayList<>();
		beginningOfDisassembly = sourceLines.size();
		sourceLines.add(SourceLine.DISASSEMBLY_HEAD_COMMENT);
		dialect.writeHeader(sourceLines, memory, segaBranded);
		dialect.writeRAMdefinitions(sourceLines,symbols, sectionProvider,ramSeen, sramSeen, ramSizes, sramSizes, ramLabelFormat, sramLabelFormat);
		dialect.writePortDefinitions(sourceLines, portLabels, portSeen, portLabelFormat);

		int i = 0;
		int jumpTableStart = 0;
		int nextJumpTableEnd = 0;
		boolean jummpTableIsPointerTable = false;
		State jumpTableState = null;
		Address tableIndexedBy = null;
		BitSet jumpTableStarts = new BitSet();
		HashMap<Table> jump = new HashMap<>();
		for (Table table : jumpTables) {
			jump.put(table.start, table);
			jumpTableStarts.set(table.start);
		}
		for (Table table : pointerTables) {
			jump.put(table.start, table);
			jumpTableStarts.set(table.start);
		}
		int headerPosition;
		if (dummyCartridge instanceof MSXCartridge && !(dummyCartridge instanceof MSXDisk)) {
			headerPosition = ((MSXCartridge) dummyCartridge).getHeaderAddress();
		} else {
			headerPosition = -1;
		}
		// Only the LR35902 subclass has a GB header; -1 disables that branch.
		int gbcHeaderEnd = instance instanceof LR35902Disassembler ? 0x104 : -1;
		BitSet dataSeenPositions = dataSeen.keyBitSet();
		// MSX disks use no ROM symbols, and the RAM set is the same empty set.
		BitSet romSymbols = dummyCartridge instanceof MSXDisk ? new BitSet(0) : Symbols.getRomSymbolKeys(symbols);
		BitSet ramSymbols = dummyCartridge instanceof MSXDisk ? romSymbols : Symbols.getRamSymbolKeys(symbols);
		BitSet tableEntrySeenPositions = tableEntrySeen.keyBitSet();
		if (gbcHeaderEnd >= 0) {
			// Marking 0x104 forces a data block break where the GB header starts.
			dataSeenPositions.set(gbcHeaderEnd);
		}
		int nextInstructionStart = -1;
		int nextJumpTableStart = -1;
		int nextDataSeenPosition = -1;
		int nextRomSymbol = -1;
		int nextTableEntry = -1;
		// With SEGA branding the first bank ends at 0x7FF0, then continues at 0x8000. For example,
		// with a bank size of 0x4000 the starts are 0x7FF0, 0x8000, 0xC000.
		int nextBankStart = Math.min(memory.length, segaBranded ? 0x7FF0 : dummyCartridge.getBankSize());
		if (sectionProvider == null) {
			dialect.writeStartOfBank(sourceLines, 0, slots[0]);
		}
		labels.or(romSymbols);
		while (i < memory.length) {
			if (sectionProvider != null) {
				Section section = sectionProvider.getRomSection(i);
				if (section != null) {
					dialect.writeSection(sourceLines, section);
				}
			}
			if (i >= nextBankStart) {
				if (sectionProvider == null && i == nextBankStart) {
					dialect.writeStartOfBank(sourceLines, getRomBank(i), getSlotAt(i)); // starting new bank
				}
				nextBankStart = Math.min(memory.length, nextBankStart == 0x7FF0 ? 0x8000 : nextBankStart + dummyCartridge.getBankSize());
			}

			if (i == headerPosition) {
				int sizeOfHeader = writeMSXcartridgeHeader(sourceLines, memory, ramRomMap, symbols);
				dataBlocks.add(new DataBlock(i, sizeOfHeader));
				i += sizeOfHeader;
			}
			// Bytes from i up to 0x104 go out as plain data, then the header runs to 0x150. This
			// only applies when the area was not decoded as code.
			if (i <= gbcHeaderEnd && i >= 0x100 && !isCode(i)) {
				if (i < 0x104) {
					writeDataBlock(sourceLines, memory, ramRomMap, i, 0x104, null, 1, null, false, symbols);
					dataBlocks.add(new DataBlock(i, 0x104 - i));
				}
				LR35902Disassembler.writeGBcartridgeHeader(sourceLines, (GBCartridge) dummyCartridge, memory);
				dataBlocks.add(new DataBlock(i, 0x150 - i));
				i = 0x150;
			}
			// Using >= lets a table that begins exactly where the previous one ends be picked up.
			if (i >= nextJumpTableEnd) { // It's important to be >= because we can have consecutive jump tables
				if (i > nextTableEntry) {
					// Masking turns nextSetBit's -1 (no more bits) into Integer.MAX_VALUE, so the
					// Math.min at the block-boundary step ignores an exhausted set.
					nextTableEntry = tableEntrySeenPositions.nextSetBit(i) & Integer.MAX_VALUE;
				}
				 // not a jump table, check if there's a jump tables entry
				if (i == nextTableEntry) {
					writeEntryComment(sourceLines, memory, tableEntrySeen.get(i), i, ramRomMap, symbols);
				}
			}
			if (i >= nextInstructionStart) {
				 // Find next instruction offset only if needed
				nextInstructionStart = instructionStart.nextSetBit(i) & Integer.MAX_VALUE;
			}
			final Z80Instruction instructionAt = i == nextInstructionStart ? getInstruction(i) : null;
			if (instructionAt != null) {
				i = instance.writeInstruction(sourceLines, i, ramRomMap, instructionAt, symbols, romSymbols, ramSymbols, dataSeenPositions, portLabels);
				continue;
			}
			// we don't start a new instruction, but we might stop a data block when the next instruction starts
			int startOfDataBlock = i;
			if (i >= nextRomSymbol) {
				// Find next symbol offset only if needed
				nextRomSymbol = romSymbols.nextSetBit(i + 1) & Integer.MAX_VALUE; // Note: +1, symbol is not start of data block, unless if the data block naturally is after the symbol
			}
			if (i >= nextDataSeenPosition) {
				// Find next data seen offset only if needed
				nextDataSeenPosition = dataSeenPositions.nextSetBit(i + 1) & Integer.MAX_VALUE; // Note: +1, symbol is not start of data block, unless if the data block naturally is after the .data statement
			}
			if (i >= nextJumpTableEnd) {
				if (i > nextJumpTableStart) {
					nextJumpTableStart = jumpTableStarts.nextSetBit(i) & Integer.MAX_VALUE;
				}
				final Table table = i == nextJumpTableStart ? jump.get(i) : null; // It's a jump table, no instruction there
				if (table != null) {
					jumpTableStart = table.start;
					nextJumpTableEnd = table.end;
					jumpTableState = table.state;
					tableIndexedBy = table.indexedBy;
					if (tableIndexedBy != null && !tableIndexedBy.isRamAddress()) {
						 // only RAM addresses are kept as table index
						tableIndexedBy = null;
					}
					jummpTableIsPointerTable = pointerTables.contains(table);
				} else {
					jumpTableState = null;
				}
			}
			// Inside a table, nextJumpTableEnd wins over symbols, data marks and bank starts, so
			// those do not split a table; only an instruction start can end the block earlier.
			// Outside a table nextJumpTableEnd is at most i and drops out.
			i = Math.min(nextInstructionStart, Math.max(nextJumpTableEnd, Math.min(nextJumpTableStart, Math.min(nextRomSymbol, Math.min(nextDataSeenPosition, nextBankStart)))));
			if (startOfDataBlock < i) {
				// Entries are two bytes wide only when the block lies inside the current table.
				writeDataBlock(sourceLines, memory, ramRomMap, startOfDataBlock, i, jumpTableState, (startOfDataBlock >= jumpTableStart && startOfDataBlock < nextJumpTableEnd) ? 2 : 1, tableIndexedBy, jummpTableIsPointerTable, symbols);
				try {
					dataBlocks.add(new DataBlock(startOfDataBlock, i - startOfDataBlock));
				} catch (Exception e) {
					e.printStackTrace(ERROR_STREAM);
				}
			} else {
				// No boundary lies ahead of i, so step one byte to keep the loop advancing.
				i++;
			}
		}
		sourceLines.trimToSize();
		return sourceLines;
	}
	
	@SuppressWarnings("unchecked")
	public static CpuLines generateCpuLines(DebuggableSystem system, CpuLines previousCpuLines, CpuLines referenceCpuLines, int[] positions, long changedPages, List<SourceLine> sourceLines, int[] directives, Map<List<Symbols.Symbol>> symbols, BitSet romSymbols, BitSet ramSymbols, Map<String> portLabels) {
		if (Z80Disassembler.dialect == null) {
			throw new IllegalStateException("dialect must be set");
		}
		final int curPC = system.getPrevPC();
		int[] bytesSinceLabel = null;
		final BitSet emptyBitSet = new BitSet(0);
		StringBuilder sb = null;
		// Each block covers an equal share of the address space. For example, 0x10000 bytes over
		// 64 blocks gives 0x400 per block.
		final int blockSize = system.getMemoryLength() / previousCpuLines.getNumberOfBlocks();
		SourceLine lastSourceLine = null;
		boolean inPC = false;
		for (int i = 0; i < previousCpuLines.getNumberOfBlocks(); i++) {
			final List<SourceLine> lines = (List<SourceLine>) previousCpuLines.getLines(i);
			final List<? extends SourceLine> similarLines = referenceCpuLines.getLines(i);
			// changedPages holds one bit per block. A set bit discards the block's cached lines so
			// they are rebuilt.
			if ((changedPages & 1L << i) != 0L) {
				lines.clear();
			}
			if (lines.isEmpty()) {
				int index = 0;
				for (SourceLine similar : similarLines) {
					if (similar.getAddress() >= 0) {
						// positions maps an address to its index in the reference lines. The index
						// can be stale, so a reused line must also start at position.
						positions[similar.getAddress()] = index;
					}
					index++;
				}
				int end = (i + 1) * blockSize;
				for (int position = i * blockSize; position < end; position++) {
					final int lineIndex = positions[position];
					SourceLine equalLine = lineIndex < similarLines.size() ? similarLines.get(lineIndex) : null;
					if (equalLine != null && position != equalLine.getAddress()) {
						equalLine = null;
					}
					if (system.isROMaddress(position)) {
						final int globalAddress = system.mapAddress(position);
						final SourceLine sourceLine = globalAddress >= 0 && globalAddress < directives.length && directives[globalAddress] < sourceLines.size() ? sourceLines.get(directives[globalAddress]) : SourceLine.EMPTY_LINE;
						// A source line is used only when it starts exactly at this mapped
						// address.
						if (sourceLine.getAddress() == globalAddress) {
							boolean ok = true;
							if (sourceLine.getInstruction() != null) {
								// Separates a run of data from a following instruction with a
								// blank line.
								SourceLine lastLine = lines.isEmpty() ? SourceLine.EMPTY_LINE : lines.get(lines.size() - 1);
								if (lastLine != SourceLine.EMPTY_LINE && lastLine.getInstruction() == null) {
									lines.add(SourceLine.EMPTY_LINE);
								}
								final Z80Instruction instruction = sourceLine.getInstruction();
								if (equalLine != null && instruction.equals(equalLine.getInstruction())) {
									lines.add(equalLine);
								} else {
									lines.add(position == sourceLine.getAddress() ? sourceLine : new SourceLine(position, sourceLine.toString(), instruction));
								}
								if ((instruction.isRet() || instruction.isJump()) && !instruction.isConditional()) {
									lines.add(SourceLine.EMPTY_LINE);
								}
							} else if (inPC || curPC >= position && curPC < position + sourceLine.getSize()) {
								inPC = true;
								if (equalLine != null && equalLine.getInstruction() != null) {
									final Z80Instruction instruction = equalLine.getInstruction();
									lines.add(equalLine);
									position += equalLine.getSize() - 1;
									if (instruction.isRet() || instruction.isJump()) {
										if (!instruction.isConditional()) {
											lines.add(SourceLine.EMPTY_LINE);
											inPC = false;
										}
									}
									continue;
								} else {
									ok = false;
								}
							} else if (equalLine != null && equalLine.toString() == sourceLine.toString()) {
								lines.add(equalLine);
							} else {
								lines.add(position == sourceLine.getAddress() ? sourceLine : new SourceLine(position, sourceLine.getSize(), sourceLine.toString()));
							}
							if (ok) {
								inPC = false;
								position += sourceLine.getSize() - 1;
								// With blockSize 0x100 and end 0x200, a line ending at 0x2FF moves
								// i on by one block, so that block is not rebuilt separately.
								if (position > end) {
									i += (position - end - 1) / blockSize + 1;
									if (i >= previousCpuLines.getNumberOfBlocks()) {
										break;
									}
									end = (i + 1) * blockSize;
								}
								continue;
							}
						}
					}
					Z80Instruction instruction = null;
					// VRAM bytes are decoded only while the PC itself runs in VRAM.
					if (!system.isVRAMaddress(position) || system.isVRAMaddress(curPC)) {
						if (equalLine != null && equalLine.getInstruction() != null && isMatchingInstruction(system, position, equalLine.getInstruction())) {
							instruction = equalLine.getInstruction();
						} else {
							//search for opcode
							if (bytesSinceLabel == null) {
								// Eight bytes are read ahead so the decoder has enough input for
								// any instruction.
								bytesSinceLabel = new int[8];
							}
							for (int j = 0; j < bytesSinceLabel.length; j++) {
								bytesSinceLabel[j] = system.peekByte(position + j);
							}
							instruction = instance.getInstruction(bytesSinceLabel, 0);
						}
					}
					
					// An instruction whose span holds the PC past its first byte is refused. The
					// bytes then come out one at a time until decoding lines up with the PC.
					if (instruction != null && instruction.isValid() && (curPC <= position || curPC >= position + instruction.getSize())) {
						if (equalLine != null && instruction.equals(equalLine.getInstruction())) {
							// Copies labels and directives (negative address, not blank) that
							// precede the reused line.
							for (int j = lineIndex - 1; j >= 0 && similarLines.get(j).getAddress() < 0 && similarLines.get(j) != SourceLine.EMPTY_LINE; j--) {
								lines.add(similarLines.get(j)); // add statements preceding the line
							}
							lines.add(equalLine);
						} else {
							if (system.isRAMaddress(position)) {
								for (Symbols.Symbol symbol : Symbols.findRamSymbols(position, symbols)) {
									if (symbol.getBank() == system.getBank(position)) {
										if (sb == null) {
											sb = new StringBuilder();
										} else {
											sb.setLength(0);
										}
										lines.add(new SourceLine(sb.append(symbol.getLabel()).append(':').toString()));
									}
								}
							}
							// Text is reused only for non-relative instructions, whose rendering
							// does not depend on position.
							if (lastSourceLine != null && !instruction.isRelative() && lastSourceLine.getInstruction().equals(instruction)) {
								lines.add(new SourceLine(position, lastSourceLine.toString(), lastSourceLine.getInstruction()));
							} else {
								if (sb == null) {
									sb = new StringBuilder();
								} else {
									sb.setLength(0);
								}
								lastSourceLine = new SourceLine(position, sb.append('\t').append(injectSymbols(position, instruction, null, defaultRamRomMap, symbols, romSymbols, ramSymbols, emptyBitSet, portLabels)).toString(), instruction);
								lines.add(lastSourceLine);
							}
						}
						if (instruction.isRet() || instruction.isJump()) {
							if (!instruction.isConditional()) {
								lines.add(SourceLine.EMPTY_LINE);
							}
						}
						position += instruction.getSize() - 1;
					} else {
						if (bytesSinceLabel == null) {
							bytesSinceLabel = new int[8];
						}
						bytesSinceLabel[0] = system.peekByte(position);
						final String dataLine = getDataBlockLine(bytesSinceLabel, defaultRamRomMap, 0, 1, 1, null, symbols);
						if (equalLine != null && equalLine.toString() == dataLine) {
							lines.add(equalLine);
						} else {
							lines.add(new SourceLine(position, 1, dataLine));
						}
					}
				}
			}
		}
		return previousCpuLines;
	}
	
	public static boolean isMatchingInstruction(DebuggableSystem system, int position, Z80Instruction instruction) {
		// For single-byte instructions only the opcode is compared.
		if (instruction.getSize() == 1) {
			if (system.peekByte(position) == instruction.getOpCode()) {
				return true;
			}
			return false;
		}
		// Bytes are matched in encoding order: prefix, high opcode byte, then the displacement
		// before the last opcode byte for two-byte opcodes, otherwise after it. The argument
		// follows, low byte first. For example, DD CB 05 46 has prefix DD, high byte CB,
		// displacement 05 and opcode byte 46.
		int prefix = instruction.getPrefix();
		if (prefix > 0 && system.peekByte(position++) != prefix) {
			return false;
		}
		int opCode = instruction.getOpCode();
		if (opCode >= 0x100 && system.peekByte(position++) != (opCode >> 8)) {
			return false;
		}
		if (opCode >= 0x100 && instruction.hasDisplacement() && system.peekByte(position++) != (instruction.getDisplacement() & 255)) {
			return false;
		}
		if (system.peekByte(position++) != (opCode & 255)) {
			return false;
		}
		if (opCode < 0x100 && instruction.hasDisplacement() && system.peekByte(position++) != (instruction.getDisplacement() & 255)) {
			return false;
		}
		if (instruction.hasArg()) {
			if (system.peekByte(position++) != (instruction.getArg() & 255)) {
				return false;
			}
			if (instruction.getArgSize() > 1 && system.peekByte(position++) != (instruction.getArg() >> 8)) {
				return false;
			}
		}
		return true;
	}

	public static AssemblerDialect getDialect() {
		return dialect;
	}

    /**
     * Writes a data block, jump table or pointer table (depending on the entry size and the pointerTable flag),
     * preceded by a header comment and its labels and followed by an empty line.
     */
    private static void writeDataBlock(List<SourceLine> sourceLines, int[] data, RamRomMap ramRomMap, int beginAddress, int endAddress, State state, int entrySize, Address address, boolean pointerTable, Map<List<Symbol>> symbols) {
    	
    	if(entrySize == 2) {
    		String sIndexedBy = "unknown";
    		if(address != null && address.isRamAddress()) {
	            int min = address.getMin();
	            Symbol symbol = Symbols.findRAMSymbol(min, symbols);
	            if(symbol != null) {
	                sIndexedBy = symbol.getLabel();
	            } else sIndexedBy = String.format(FORMAT_RAM_LABEL, min);
    		}
            if(pointerTable) {
            	sourceLines.add(new SourceLine("; Pointer Table from " + Integer.toHexString(beginAddress).toUpperCase() + " to " + Integer.toHexString(endAddress - 1).toUpperCase() + " (" + (endAddress - beginAddress) / entrySize + " entries, indexed by " + sIndexedBy + ")"));
            } else sourceLines.add(new SourceLine("; Jump Table from " + Integer.toHexString(beginAddress).toUpperCase() + " to " + Integer.toHexString(endAddress - 1).toUpperCase() + " (" + (endAddress - beginAddress) / entrySize + " entries, indexed by " + sIndexedBy + ")"));
            
    	} else sourceLines.add(new SourceLine("; Data from " + Integer.toHexString(beginAddress).toUpperCase() + " to " + Integer.toHexString(endAddress - 1).toUpperCase() + " (" + (endAddress - beginAddress) / entrySize + " bytes)"));
    	
    	// write data block labels (if need be)
    	writeDataBlockLabels(sourceLines, beginAddress, symbols);
    	
        // Runs are only looked for in byte blocks, never in word or table entries.
        List<int[]> runs = entrySize > 1 ? Collections.<int[]>emptyList() : findRunsOfSameValue(data, beginAddress, endAddress);
    	
    	// Lines are written only for a non-empty block of table entries, of byte runs, or of at
    	// most MAX_DATA_BLOCK_SIZE bytes. A larger plain byte block becomes a single incbin line.
    	if(endAddress - beginAddress > 0 && (entrySize > 1 || !runs.isEmpty() || endAddress - beginAddress <= MAX_DATA_BLOCK_SIZE)) {
    		int i;
    		
    		// use a different 'resolved' State object if necessary
    		if(state != null && state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
    			int address1;
    			i = beginAddress;
    			while(i < endAddress) {
    				// All banks are copied again on every pass, because the previous pass replaced
    				// bank 1 of DUMMY_STATE.
    				DUMMY_STATE.setBank0(state.getBank0());
    				DUMMY_STATE.setBank1(state.getBank1());
    				DUMMY_STATE.setBank2(state.getBank2());
    				DUMMY_STATE.setBank3(state.getBank3());
    				DUMMY_STATE.setSRAMenabled(state.isSRAMenabled());
    				DUMMY_STATE.setSRAMbank(state.getSRAMbank());
    				// The bank value is read at the source address plus the offset into the block.
    				// If the source starts at beginAddress + 2, address1 is i + 2 on every pass.
    				address1 = DUMMY_STATE.getBank1().getSource().getMin() + i - beginAddress;
    				DUMMY_STATE.setBank1(new Value(data[address1], new Address(address1, true, false, false, false)));

        			if(i + 2 < endAddress && i + 2 == address1) { // 3 bytes can be resolved in the current state
    	    			sourceLines.add(new SourceLine(i, 2, getDataBlockLine(data, ramRomMap, i, i + 2, 2, DUMMY_STATE, symbols)));
    	    			sourceLines.add(new SourceLine(i + 2, 1, getDataBlockLine(data, ramRomMap, i + 2, i + 3, 1, DUMMY_STATE, symbols)));
        			} 
        			else if(i + 2 < endAddress && i == address1) { // only a byte can be resolved in the current state
    	    			sourceLines.add(new SourceLine(i, 1, getDataBlockLine(data, ramRomMap, i, i + 1, 1, DUMMY_STATE, symbols)));
    	    			sourceLines.add(new SourceLine(i + 1, 2, getDataBlockLine(data, ramRomMap, i + 1, i + 3, 2, DUMMY_STATE, symbols)));
        			} 
        			else { // addresses are still not resolved
        				if(endAddress - i >= entrySize) {
        					sourceLines.add(new SourceLine(i, endAddress - i, getDataBlockLine(data, ramRomMap, i, endAddress, entrySize, state, symbols)));
        				}
        				break; // the rest is written using the given state
            		}
        			// Each resolved entry is a 3-byte word-plus-byte pair.
        			i +=3;
    			}
    			
    		} else { // the given state can be used as is
        		i = beginAddress;
        		// When there are no runs, run is null and runAddress is endAddress, so a single
        		// pass writes the whole block.
        		for(Iterator<int[]> iterator = runs.iterator(); i < endAddress;) {
        			int[] run = iterator.hasNext() ? iterator.next() : null;
        			int runAddress = run != null ? run[0] : endAddress;
        			// The strict < sends a final chunk of exactly 16 bytes to the line below. For
        			// i = 0x110 and runAddress = 0x120, that chunk is written there.
        			for(; i + 16 < runAddress; i += 16) {
        	    		sourceLines.add(new SourceLine(i, 16, getDataBlockLine(data, ramRomMap, i, i + 16, entrySize, state, symbols)));
        			}
        			if(i + entrySize <= runAddress) {
        	    		sourceLines.add(new SourceLine(i, runAddress - i, getDataBlockLine(data, ramRomMap, i, runAddress, entrySize, state, symbols)));
        				i += runAddress - i;
        			}
        			// This only applies when fewer than entrySize bytes were left before the run.
        			// Those bytes are written as single bytes.
        			if((runAddress - i) % entrySize != 0) {
		        		sourceLines.add(new SourceLine(runAddress - 1, (runAddress - i) % entrySize, getDataBlockLine(data, ramRomMap, runAddress - (runAddress - i) % entrySize, runAddress, 1, state, symbols)));
	    				i += (runAddress - i) % entrySize;
	    			}
			    	if(run != null) {
			    		// A run is written as its decimal length followed by the repeated byte
			    		// value.
			    		sourceLines.add(new SourceLine(i, run[1], dialect.getDataPrefix(8) + " " + run[1] + "," + HexStrings.PREFIXED_HEX_STRINGS[data[run[0]]]));
			    		i += run[1];
			    	}

        		}
    		}
    		// Bytes left over that do not fill a whole entry are written as single bytes.
    		if((endAddress - i) % entrySize != 0) {
	        	sourceLines.add(new SourceLine(endAddress - 1, (endAddress - i) % entrySize, getDataBlockLine(data, ramRomMap, endAddress - (endAddress - i) % entrySize, endAddress, 1, state, symbols)));
			}
		} else if(endAddress - beginAddress > MAX_DATA_BLOCK_SIZE) {
			sourceLines.add(new SourceLine(beginAddress, endAddress - beginAddress, dialect.getIncBinLine(null)));
		}
    	
    	// write an empty line after the data block
    	sourceLines.add(SourceLine.EMPTY_LINE);
	}
	
	/**
	 * Searches the given range for runs of more than DSB_DATA_BLOCK_SIZE bytes with the same value, and returns a List containing the begin address and length of each found run (defined in int[]'s with 2 elements, which have indexes 0 and 1, respectively.)
	 */
	private static List<int[]> findRunsOfSameValue(int[] data, int begin, int end) {
		// A range this short cannot hold a run longer than DSB_DATA_BLOCK_SIZE.
		if(end - begin <= DSB_DATA_BLOCK_SIZE) {
			return Collections.emptyList(); // no data runs found
		}
		int begin1, spaceCount = 0;
		List<int[]> runs = new ArrayList<int[]>();
		for(int i = begin; i < end; i++) {
			// i - begin - spaceCount is the number of bytes not covered by a run so far. Once it
			// reaches MAX_DATA_BLOCK_SIZE the search gives up early.
			if(i - begin - spaceCount >= MAX_DATA_BLOCK_SIZE) {
				return Collections.emptyList(); // most of the data goes uncompressed, so writing a DEFB-block is more efficient
			}
			begin1 = i;
			// This stops on the last byte of the run, and the outer i++ then steps past it.
			while(i + 1 < end && data[i + 1] == data[i]) {
				i++;
			}
			// Only runs strictly longer than DSB_DATA_BLOCK_SIZE are kept. spaceCount totals the
			// bytes they cover.
			if(i + 1 - begin1 > DSB_DATA_BLOCK_SIZE) {
				runs.add(new int[] { begin1, i + 1 - begin1 });
				spaceCount += i + 1 - begin1;
			}
		}
		// The same limit is checked again for the bytes after the last run.
		if(end - begin - spaceCount >= MAX_DATA_BLOCK_SIZE) {
			return Collections.emptyList(); // most of the data goes uncompressed, so writing a DEFB-block is more efficient
		}
		return runs;
	}
    
    /**
     * Writes the source line for one instruction, preceded by its comments and labels,
     * and returns the address of the next instruction.
     */
    protected int writeInstruction(List<SourceLine> sourceLines, int address, RamRomMap ramRomMap, Z80Instruction instruction, Map<List<Symbol>> symbols, BitSet bitSet, BitSet bitSet2, BitSet bitSet3, Map<String> indexedMemory) {
    	
    	// append a comment line if there is one available for this address    	
		String comment = null;
		// A comment of at most one character becomes an empty line. One whose second character is
		// not ';' gets its own line. Otherwise it is passed on without its first character, to be
		// written inline.
		for(String sComment: Symbols.findComment(address, symbols)) { 
	    	if(sComment.length() <= 1) {
	    		sourceLines.add(SourceLine.EMPTY_LINE);
	    	} else if(sComment.charAt(1) != ';') {
	    		sourceLines.add(new SourceLine(sComment));
	    	} else comment = sComment.substring(1); //pass the comment to injectSymbols() for inlined comment
		}
    	
    	// add label for this instruction, if it has one. Also add a comment indicating that this code is being executed in RAM
    	if(hasLabel(address)) {

    		// add a comment indicating a RAM address for this code
			int ramAddress = ramRomMap.toRamAddress(address);
			// A negative result means the address is not executed from RAM.
			if(ramAddress >= 0) {
				sourceLines.add(new SourceLine("; Executed in RAM at " + Integer.toHexString(ramAddress)));
			}
			
			// add label in label-style
			writeCodeLabels(sourceLines, address, symbols);

		}
    	
		// write the complete line for this instruction
    	sourceLines.add(new SourceLine(address, "\t" + injectSymbols(address, instruction, comment, ramRomMap, symbols, bitSet, bitSet2, bitSet3, indexedMemory), instruction));
    	
    	// if the instruction was 'ret' or 'jp' (unconditional), add an empty line afterwards
    	if((instruction.isRet() || instruction.isJump()) && !instruction.isConditional()) {
			sourceLines.add(SourceLine.EMPTY_LINE);
		}

    	// The next instruction starts right after this one's bytes.
    	return address + instruction.getSize();
	}
	
	/**
	 * Adds the given code label (or a comment that is also a label) at the end of the given list of SourceLine objects.
	 */
	private static void writeCodeLabels(List<SourceLine> sourceLines, int address, Map<List<Symbol>> symbols) {
		writeCodeLabels(sourceLines, sourceLines.size(), address, symbols);
	}
	
	/**
	 * Adds the given code label (or a comment that is also a label) at the given position in the given List of SourceLine objects.
	 */
	private static void writeCodeLabels(List<SourceLine> sourceLines, int index, int address, Map<List<Symbol>> symbols) {
		if(!writeSymbolLabels(sourceLines, index, address, symbols)) {
			sourceLines.add(index++, new SourceLine(getLabel(address, symbols) + ":"));
			// A generated label is not a symbol, so later symbols must not be shortened as its
			// children.
			prevNonChildLabel = null;
		}
	}
	
	/**
	 * Adds the given Symbol comments and labels (e.g. comments that are also labels) to the
	 * given List of SourceLine objects.
	 * Returns {true} if at least one label is added, {false} otherwise.
	 */
	private static boolean writeSymbolLabels(List<SourceLine> sourceLines, int index, int address, Map<List<Symbol>> symbols) {
		char childLabelChar = dialect.getChildLabelChar();
		List<Symbol> symbolList = Symbols.findSymbols(address, symbols);
		if(symbolList.isEmpty()) return false;
		for(Symbol symbol: reorderChildSymbols(symbolList)) {
			if(symbol.getComment() != null) {
				sourceLines.add(index++, new SourceLine(symbol.getComment()));
			}
			String sLabel = symbol.getLabel();
			int depth = 0;
			// A label that extends the previous parent label is shortened to its child part. Each
			// child separator found is kept and the text before it is cut, and depth counts the
			// separators. With child char '.', "main.a.b" after parent "main" becomes "..b" at
			// depth 2.
			if(prevNonChildLabel != null && sLabel.startsWith(prevNonChildLabel)) {
				for(int j = sLabel.indexOf(childLabelChar, depth); j >= 0; j = sLabel.indexOf(childLabelChar, depth)) {
					sLabel = sLabel.substring(0, depth) + sLabel.substring(j);
					depth++;
				}
			}
			// Only a label that was not shortened becomes the new parent for later labels.
			if(depth == 0) {
				prevNonChildLabel = sLabel;
			}
			sourceLines.add(index++, new SourceLine(sLabel + ":"));
		}
		return true;
	}
	
	/**
	 * Moves labels that are a prefix of the label before them one position to the front.
	 */
	private static List<Symbol> reorderChildSymbols(List<Symbol> symbolList) {
		if(symbolList == null || symbolList.size() <= 1) return symbolList;
		// A single backward pass can carry a short prefix label several places forward, so a
		// parent comes before its children. The given list is changed in place.
		for(int i = symbolList.size() - 1; i > 0; i--) {
			Symbol child = symbolList.get(i);
			Symbol parent = symbolList.get(i - 1);
			if(child.getLabel().length() < parent.getLabel().length() && parent.getLabel().startsWith(child.getLabel())) {
				symbolList.set(i - 1, child);
				symbolList.set(i, parent);
			}
		}
		return symbolList;
	}
	
	/**
	 * Writes the symbol labels for the given address, or a data label if the address is known to contain data.
	 */
	private static void writeDataBlockLabels(List<SourceLine> sourceLines, int beginAddress, Map<List<Symbol>> symbols) {
		int size = sourceLines.size();
		if(writeSymbolLabels(sourceLines, size, beginAddress, symbols)) {
			return;
		}
		// A generated data label is only used when no symbol labels the address. It is also
		// registered, so that hasLabel finds it.
		if(dataSeen.containsKey(beginAddress)) { // the address is known to contain data, so write a data label here
			sourceLines.add(size++, new SourceLine(String.format(FORMAT_DATA_LABEL, beginAddress) + ":"));
			addLabel(beginAddress);
		}
	}

	/**
	 * Writes an entry comment for the jump table or pointer table the given address is part of, if it is part of such table.
	 */
    private static void writeEntryComment(List<SourceLine> sourceLines, int[] data, int readPointer, int address, RamRomMap ramRomMap, Map<List<Symbol>> symbols) {
		int entrySize;
		// Code addresses are looked up in jump tables, all others in pointer tables.
		Table table = isCode(address) ? getJumpTableAt(readPointer) : getPointerTableAt(readPointer);
		if(table != null) {
			Register[] regs = table.state.getRegs();
			int instructionAddress = 1;
			entrySize = 2;
			// A positive source address of regs[5] names the instruction to check. A multiplier of
			// 3 means 3-byte entries.
			if(regs[5].getSource() != null && regs[5].getSource().getMin() > 0) {
				instructionAddress = regs[5].getSource().getMin();
				if(regs[5].getSource().getMultiplier() == 3) {
					entrySize = 3;
				}
			}
			Z80Instruction instruction = getInstruction(instructionAddress);
			// The comment is written if no instruction is found, if its opcode is not 33, or if
			// its argument is a RAM address.
			if(instruction == null || instruction.getOpCode() != 33 || instance.isRAMaddress(instruction.getArg())) {
				String entryComment = getEntryComment(data, table, readPointer, address, ramRomMap, entrySize, symbols);
				if(entryComment != null) {
					sourceLines.add(new SourceLine(entryComment));
				}
			}
		}
	}

    /**
     * Returns a comment line for a pointer to the given address, if it is part of a jumptable or pointer table.
     */
	private static String getEntryComment(int[] data, Table table, int readPointer, int address, RamRomMap ramRomMap, int entrySize, Map<List<Symbol>> symbols) {
		int dataWord = READ_WORD(data, readPointer);
		// Only words that point into ROM and resolve to the given address count as entries.
		if(instance.isROMaddress(dataWord, table.state) && address == RESOLVE_ADDRESS(dataWord, ramRomMap, table.state)) {
			// Entries are numbered from 1. With start 0x4000, readPointer 0x4006 and entrySize 2,
			// this is entry 4.
			int entry = (readPointer - table.start) / entrySize + 1;
			String ordinal = Integer.toString(entry);
			// The 11th to 13th of every hundred take "th", for example 112 gives "112th".
			if(entry % 100 / 10 == 1) {
				ordinal = ordinal + "th";
			} else {
				switch(entry % 10) {
					case 1:
						ordinal = ordinal + "st";
						break;
					case 2:
						ordinal = ordinal + "nd";
						break;
					case 3:
						ordinal = ordinal + "rd";
						break;
					default:
						ordinal = ordinal + "th";
						break;
				}
			}
			Symbol tableSymbol = Symbols.findSymbol(table.start, symbols);
			Value indexedByVal = null;
			Symbol sIndexedBy = null;
			if(table.indexedBy != null && table.indexedBy.isRamAddress()) {
				indexedByVal = table.indexedBy;
				sIndexedBy = Symbols.findRAMSymbol(indexedByVal.getMin(), symbols);
			}
			if(isCode(address)) {
				return "; " + ordinal + " entry of " + (tableSymbol != null ? tableSymbol.getLabel() : "Jump Table from " + Integer.toHexString(table.start).toUpperCase())
						+ " (indexed by " + (indexedByVal != null ? (sIndexedBy != null ? sIndexedBy.getLabel() : String.format(FORMAT_RAM_LABEL, indexedByVal.getMin())) : "unknown") + ")";
			} else {
				return "; " + ordinal + " entry of " + (tableSymbol != null ? tableSymbol.getLabel() : "Pointer Table from " + Integer.toHexString(table.start).toUpperCase())
						+ " (indexed by " + (indexedByVal != null ? (sIndexedBy != null ? sIndexedBy.getLabel() : String.format(FORMAT_RAM_LABEL, indexedByVal.getMin())) : "unknown") + ")";
			}
		}
		return null;
	}

	/**
     * Writes the data line(s) for the given data block, without a trailing empty line.
     */
    public static void writeSubDataBlockLine(List<SourceLine> sourceLines, int[] data, RamRomMap ramRomMap, int beginAddress, int endAddress, Map<List<Symbol>> symbols) {
        if(ramRomMap == null) {
            ramRomMap = defaultRamRomMap;
        }
        // An empty line is added first unless the list is empty or already ends with one.
        if(sourceLines.size() >= 1 && sourceLines.get(sourceLines.size() - 1) != SourceLine.EMPTY_LINE) {
	        sourceLines.add(SourceLine.EMPTY_LINE);
	    }
        writeDataBlock(sourceLines, data, ramRomMap, beginAddress, endAddress, null, 1, null, false, symbols);
	    // writeDataBlock always ends with an empty line, and that line is removed here.
	    sourceLines.remove(sourceLines.size() - 1); // remove the newly added empty line again
	}
    
	/**
	 * Returns a string representing the data block in the given range combined into data statements for the current assembler dialect.
	 */
	protected static String getDataBlockLine(int[] data, RamRomMap ramRomMap, int begin0, int end, int multiplier, State reg, Map<List<Symbol>> symbols) {
		
      	// The range must lie inside data and hold at least one whole entry.
      	if (end > data.length) {
      		throw new ArrayIndexOutOfBoundsException();
      	}
      	else if (end - begin0 < multiplier) {
      		throw new IllegalArgumentException("Cannot add a data blockline for an empty datablock.");
      	}
      	
      	// if possible, reuse earlier single byte data lines
    	boolean singleLine = multiplier == 1 && end - begin0 == 1;
      	// Single-byte lines are cached by byte value only. The first line built for a value is
      	// reused whatever map or state is passed later.
      	if(singleLine) {
      		String temp = singleByteDataBlockLines[data[begin0]];
      		if(temp != null) return temp;
      	}
      	
      	// resolve addresses if necessary
      	if(reg == null) {
			reg = DUMMY_STATE;
			reg.setSRAMenabled(isSRAMenabled(begin0));
			reg.setSRAMbank(getSRAMbank(begin0));
		}
	      	
      	String dataPrefix = dialect.getDataPrefix(multiplier);	
      	StringBuilder sb = new StringBuilder(dataPrefix.length() + (end - begin0) * multiplier * HexStrings.PREFIXED_HEX_STRINGS[data[begin0]].length());

      	boolean resolve;
      	Value bank;
      	boolean commaSeparator = dialect.requiresDataCommas();
      	
      	sb.append(dataPrefix).append(' ');
	    if (multiplier == 2) { // write words
	      	int valWord;
	      	for (int i = begin0; i + (multiplier - 1) < end; i += multiplier) {
	    		// Words are little-endian, so the bytes 0x34, 0x12 give 0x1234.
	    		valWord = data[i] | (data[i + 1] << 8);
		      	if(!instance.isROMaddress(valWord, reg)) {
	        		bank = Value.ZERO;
	        		resolve = true; // not a ROM address, so no bank is needed
	        	} else if(valWord >= 0x8000) {  /* Slot 2 */
	        		bank = reg.getBank2();
	        		resolve = msx_2 || bank.getMin() < slots.length && slots[bank.getMin()] == 2;
	        	} else if(valWord >= 0x4000) {  /* Slot 1 */
	        		bank = reg.getBank1();
	            	resolve = msx_2 || bank.getMin() < slots.length && slots[bank.getMin()] == 1;
	        	} else {	 /* must be slot 0 */
	        		bank = reg.getBank0();
	        		resolve = bank.getMin() < slots.length && slots[bank.getMin()] == 0;
	        	}
	      		// Separators go between words only, never before the first.
	      		if(i != begin0 && commaSeparator) sb.append(',');
		      	// A word is replaced by a label only if it resolves, is non-zero, and its bank has
		      	// no source or a unique one. Otherwise it stays hex.
		      	if(resolve && valWord > 0 && (bank.getSource() == null || bank.getSource().isUnique())) {
		      		Symbol symbol = findSymbol(valWord, bank.getMin(), symbols);
		        	if(symbol != null) {
		        		sb.append(" ").append(symbol.getLabel());
		        	} else if(instance.isROMaddress(valWord, reg) && isDataSeen(valWord, ramRomMap, reg, i)) {
		        		sb.append(String.format(" " + FORMAT_DATA_LABEL, RESOLVE_ADDRESS(valWord, ramRomMap, reg)));
		        	} else if(instance.isROMaddress(valWord, reg) && isSeen(valWord, ramRomMap, reg, i)) {
		        		sb.append(String.format(" " + FORMAT_CODE_LABEL, RESOLVE_ADDRESS(valWord, ramRomMap, reg)));
		        	} else if(instance.isRAMaddress(valWord) && isRAMseen(instance.mapRAMaddress(valWord), i)) {
		        		String s;
		        		if(instance.isMirrorAddress(valWord)) {
		        			int mappedAddress = instance.mapMirrorAddress(valWord);
		        			// A mirror address is written as the XOR distance ORed with the RAM
		        			// label. For 0xE100 mirrored at 0xC100, that gives "$2000 | " and the
		        			// label.
		        			s = String.format(" $%04X | " + FORMAT_RAM_LABEL, valWord ^ mappedAddress, mappedAddress);
		        		} else s = String.format(" " + FORMAT_RAM_LABEL, valWord);
		        		sb.append(s);
		        	} else if(instance.isSRAMaddress(valWord, reg) && isSRAMseen(valWord, reg, i)) {
		        		sb.append(String.format(" " + FORMAT_SRAM_LABEL, instance.mapSRAMaddress(valWord, reg)));
                    } else sb.append(HexStrings.PREFIXED_HEX_STRINGS[valWord >> 8]).append(HexStrings.HEX_STRINGS[valWord & 255]);
		      	} else sb.append(HexStrings.PREFIXED_HEX_STRINGS[valWord >> 8]).append(HexStrings.HEX_STRINGS[valWord & 255]);
	      	}
	    }
	    else { // write single bytes	
	    	if(commaSeparator) {
		      	sb.append(HexStrings.PREFIXED_HEX_STRINGS[data[begin0]]);
		      	for (int i = begin0 + 1; i < end; i++)
		      		sb.append(',').append(HexStrings.PREFIXED_HEX_STRINGS[data[i]]);
	      	} else {
	      		for (int i = begin0; i < end; i++)
		      		sb.append(HexStrings.PREFIXED_HEX_STRINGS[data[i]]);
	      	}

      	}
	    String ret = sb.toString();
      	if(singleLine) {
      		singleByteDataBlockLines[data[begin0]] = ret;
      	}
      	return ret;
	}
	
	/**
	 * Replaces the label line at the given index and rewrites the lines of the instructions that refer to the given address.
	 */
	private static void updateLabel(int address, RamRomMap ramRomMap, Map<List<Symbol>> symbols, BitSet bitSet, BitSet bitSet2, BitSet bitSet3, Map<String> indexedMemory, List<SourceLine> sourceLines, int lineIndex) {
		
		String line = sourceLines.get(lineIndex).toString();
		
		String label = getLabel(address, symbols) + ":";

		// When the label text is unchanged, the referring lines are left alone as well.
		if(line.equals(label)) {
			// label has not changed
			return;
		}

		sourceLines.set(lineIndex, new SourceLine(label));

		// update the lines of the instructions that refer to this address
		IntHashSet seen = Z80Disassembler.seen.get(address);
		if(seen == null) {
			return;
		}

		// From the label line, this scans backward or forward to the line of each referring
		// instruction. The backward scan passes over lines with negative addresses.
		for(int i: seen.keys()) {
			int j = lineIndex, address0 = sourceLines.get(j).getAddress();

			if(i < address) {
				while(address0 < 0 || address0 > i) {
					address0 = sourceLines.get(--j).getAddress();
				}				
			} else if(i > address) {
				while(address0 < i) {
					address0 = sourceLines.get(++j).getAddress();
				}	
			}

			// Only a line whose address matches exactly is rewritten.
			if(address0 == i) {

				Z80Instruction instruction = sourceLines.get(j).getInstruction();
				
		    	// get comment (if any)
				String comment = null;
		    	for(String sComment: Symbols.findComment(address, symbols)) {
			    	if(sComment.length() <= 1) {
			    		sourceLines.add(SourceLine.EMPTY_LINE);
			    	}
			    	else if(sComment.charAt(1) != ';') {
			    		sourceLines.add(new SourceLine(sComment));
			    	} else comment = sComment.substring(1); //pass the comment to injectSymbols() if necessary 
				}

				sourceLines.set(j, new SourceLine(address0, "\t" + injectSymbols(address0, instruction, comment, ramRomMap, symbols, bitSet, bitSet2, bitSet3, indexedMemory), instruction));
			}

		}
	}
	
	/**
	 * Creates an anonymous name for children of the given address.
	 */
	private static String getAnonymousLabel(int address, Map<List<Symbol>> symbols) {
		return getAnonymousLabel(-1, address, symbols, new HashMap<String>());
	}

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
				return replace(asm, hex, PREFIXED_HEX_STRINGS[arg >> 8] + "00 | " + label);
			else
				return replace(asm, hex, PREFIXED_HEX_STRINGS[arg >> 8] + "00 | "
						+ String.format(FORMAT_PORT_LABEL, port));
		}

		return asm;
	}
	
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
	 * Replaces only the first occurrence of oldString, together with the '$' that marks it as hex
	 * if it has one. A null newString or a missing oldString returns s unchanged.
	 */
	protected static String replace(String s, String oldString, String newString)
	{
		if (newString == null)
		{
			return s;
		}
		
		if (s.contains("$" + oldString))
		{
			oldString = "$" + oldString;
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

	private void analyzeTables(int[] bytes, RamRomMap map) {
		analyzeRamCodeWrites(bytes, map);

		analyzeMemoryJumps(bytes, map);
		analyzeJumpTables(bytes, map);
		int lastSize = jumpTables.size();
		analyzePointerTables(bytes, map);
		// Jump and pointer tables feed each other. lastSize++ keeps the loop running after pointer
		// tables changed, with at most 10 extra rounds.
		for (int i = 0; jumpTables.size() != lastSize && i < 10; i++) {
			lastSize = jumpTables.size();
			int lastSizePT = pointerTables.size();
			analyzeJumpTables(bytes, map);
			if (pointerTables.size() != lastSizePT) {
				analyzePointerTables(bytes, map);
				lastSize++;
			}
		}

		// A data mark is dropped once its position is code or lies strictly inside a table; a
		// table's start byte keeps its mark.
		for (int pos : dataSeen.keySet()) {
			if (isCode(pos)) {
				dataSeen.remove(pos);
			}
			for (Table table : jumpTables) {
				if (pos > table.start && pos < table.end) {
					dataSeen.remove(pos);
				}
			}
			for (Table table : pointerTables) {
				if (pos > table.start && pos < table.end) {
					dataSeen.remove(pos);
				}
			}
		}
	}

	public static void printStatistics() {
		for (Table table : jumpTables) {
			if (table.end > table.start)
				System.out.println(table);
		}
		for (Table table : jumpTables) {
			// Size is given in 2-byte entries: 0x1000 to 0x1010 gives 8. Tables with end <= start
			// are not printed but are still counted in the totals.
			if (table.end > table.start)
				System.out.print(String.format(", { 0x%x, %d }", table.start, (table.end - table.start) / 2));
		}
		System.out.println();
		System.out.println(jumpTables.size() + " jump tables found!");

		for (Table table : pointerTables) {
			if (table.end > table.start)
				System.out.print(String.format(", { 0x%x, %d }", table.start, (table.end - table.start) / 2));
		}
		System.out.println();
		System.out.println(pointerTables.size() + " pointer tables found!");
		for (Table table : pointerTables) {
			if (table.end > table.start)
				System.out.println(table);
		}

		for (int i = functionPointers.nextSetBit(0); i >= 0; i = functionPointers.nextSetBit(i + 1)) {
			System.out.print(Integer.toHexString(i) + " ");
		}
		System.out.println();
		System.out.println(functionPointers.cardinality() + " function pointers found!");
	}

	/**
	 * Tables are half-open [start, end); each overlapping pair is printed twice, once in each
	 * order.
	 */
	public static boolean checkOverlap(PrintStream out) {
		boolean overlapFound = false;
		for (Table t1 : jumpTables) {
			for (Table t2 : jumpTables) {
				if (t1 == t2)
					continue;
				if (t1.end <= t2.start || t2.end <= t1.start)
					continue;
				overlapFound = true;
				out.println("Jump Table " + t2 + " overlaps with " + t1);
			}
		}
		for (Table t1 : pointerTables) {
			for (Table t2 : pointerTables) {
				if (t1 == t2)
					continue;
				if (t1.end <= t2.start || t2.end <= t1.start)
					continue;
				overlapFound = true;
				out.println("Pointer Table " + t2 + " overlaps with " + t1);
			}
		}
		if (overlapFound)
			out.println();

		return overlapFound;
	}

	private static boolean hasVisitedEntryAt(Table table, int[] bytes, RamRomMap map, int pos) {
		try {
			int destAddress = RESOLVE_ADDRESS(READ_WORD(bytes, pos), map, table.state);
			return tableEntrySeen.containsKey(destAddress);
		} catch (ResolveAddressException e) {
			return true;
		}
	}

	private void analyzeJumpTables(int[] bytes, RamRomMap map) {
		// The analysis budget is the ROM size, but at least 0x800000 bytes.
		analyzeJumpTables(bytes, map, null, Math.max(bytes.length, 0x800000));
	}

	private void analyzeJumpTables(int[] bytes, RamRomMap map, IntDeque codeStack, int byteLimit) {
		final int WORD = 2;
		final int SEP = 3;

		BitSet failedAddresses = new BitSet();

		int lastSize = 0, _lastSize = 0;
		ArrayList<Table> tableList;

		// Tables are replaced during a pass, so each pass walks a copy and restarts as soon as one
		// changes (_lastSize = 1); it ends when a full pass leaves the set unchanged.
		while (jumpTables.size() != lastSize || _lastSize != 0) {
			if (abort) {
				throw new AbortException("Abort by user.");
			}

			_lastSize = 0;
			lastSize = jumpTables.size();
			tableList = new ArrayList<Table>(jumpTables);

			tableLoop: for (Table table : tableList) {
				if(_lastSize != 0) { //Abort this run as soon as a table has been changed.
					break tableLoop;
				}

				int length = WORD;
				int ldSize = 1;
				int jumpRegTarget = 2;

				// The register pair whose source starts at the table start is taken, default 2; a
				// source multiplier of 3 (SEP) gives 3-byte entries, otherwise 2-byte words.
				if (table.state.getRegPairs()[0].getSource() != null && table.state.getRegPairs()[0].getSource().getMin() == table.start)
					jumpRegTarget = 0;
				if (table.state.getRegPairs()[1].getSource() != null && table.state.getRegPairs()[1].getSource().getMin() == table.start)
					jumpRegTarget = 1;
				if (table.state.getRegPairs()[2].getSource() != null && table.state.getRegPairs()[2].getSource().getMin() == table.start)
					jumpRegTarget = 2;
				if (table.state.getRegPairs()[jumpRegTarget].getSource() != null && table.state.getRegPairs()[jumpRegTarget].getSource().getMin() > 0) {
					ldSize = table.state.getRegPairs()[jumpRegTarget].getSource().getMin();
					if (table.state.getRegPairs()[jumpRegTarget].getSource().getMultiplier() == SEP) {
						length = table.state.getRegPairs()[jumpRegTarget].getSource().getMultiplier();
					}
				}

				Z80Instruction ldInstr = getInstruction(ldSize);
				// LD HL,nn
				if (ldInstr != null && ldInstr.getOpCode() == 0x21 && !isRAMaddress(ldInstr.getArg())) {
					// The JP scan stops one byte before any later table's start.
					int limit = table.end;

					for (Table t : jumpTables) {
						if (t.start > table.start && limit > t.start) {
							limit = t.start - 1;
						}
					}

					// Table of JP nn instructions: stop at the first entry that is no jump to an instruction start
					int i;
					for (i = table.start; i < limit && bytes[i] == 0xc3
							&& !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(bytes, i + 1), map, table.state)); i += 3) {
					}
					// A shorter run of JPs shrinks the table to [start, i), or drops it when
					// empty; the cut entries' analysis is undone and the pass restarts.
					if (table.end != i) {
						Table temp = null;
						removeTable(jumpTables, table);
						if (i - table.start > 0) {
							temp = new Table(table, table.start, i);
							jumpTables.add(temp);
							_lastSize = 1;
						}
						cleanUpJumpTable(temp, table, bytes, map);
						break tableLoop;
					}

					for (i = table.start; i < table.end; i += 3) {
						if (table.visitedAddresses.containsKey(i)) {
							continue;
						}
						try {
							IntDeque addressQueue = new ArrayIntDeque();
							table.visitedAddresses.put(i, addressQueue);
							// Each JP entry is decoded as code at its own position; byteLimit
							// shrinks by the number of addresses decoded.
							boolean analyzed = analyze(bytes, map, UNRESOLVE_ADDRESS(i, table.state), i, -1, new int[] { -1 }, new State(table.state), addressQueue, byteLimit);
							byteLimit -= addressQueue.size();
							if (!analyzed) {
								undoCode(addressQueue, map);
								// If the first JP fails, the table moves forward by one 3-byte
								// entry.
								if (i == table.start) {
									Table temp = null;
									removeTable(jumpTables, table);
									if (table.start + 3 < table.end) {
										temp = new Table(table, table.start + 3, table.end);
										jumpTables.add(temp);
										_lastSize = 1;
									}
									break;
								}
							}
							if (codeStack != null) {
								codeStack.pushAll(addressQueue);
							}
						} catch (ResolveAddressException e) {
							continue;
						}
					}
					continue tableLoop;
				} else {
					int i;
					for (i = table.start; i < table.end; i += length) {
						if (!isCode(i)) {
							break;
						}
					}
					// If the first entry is not code, the entries are checked; otherwise the
					// leading entries already decoded as code are cut off.
					if (table.start == i) {
						i = table.end;
						boolean foundInvalidEntry = false;
						int z;
						// Skip trailing empty entries
						for (z = table.end; z > table.start; z -= length) {
							if (READ_WORD(bytes, z - length) > 0) {
								break;
							}
						}
						for (Table t : jumpTables) {
							if (t == table)
								continue;
							if (t.start > table.start && z > t.start) {
								int x;
								for (x = table.start; x < z; x += length) {
									if (!hasVisitedEntryAt(table, bytes, map, x)) {
										break;
									}
								}
								// Another table starts inside this one. If this table has an
								// unseen entry before the other's end, and either ends inside it
								// or the other is at least half as long as this table's overhang
								// past it, this table stops before it; otherwise the other is
								// dropped. E.g. this 0x100-0x140, other 0x120-0x130: 0x20 >= 0x10,
								// so z becomes 0x11f.
								if (x < t.end && (table.end <= t.end || (t.end - t.start) * 2 >= table.end - t.end)) {
									z = t.start - 1;
									continue;
								}
								removeTable(jumpTables, t);
								break;
							}
							if (table.start != t.start) {
								continue;
							}
							// Same start: with the same index register and bank 1 the longer table
							// survives, otherwise the shorter one does.
							if (table.indexedBy != null && table.indexedBy.equals(t.indexedBy) && table.state.getBank1().equals(t.state.getBank1())) {
								if (table.end > t.end) {
									removeTable(jumpTables, t);
								} else if (table.end < t.end) {
									z = t.end - 1;
								}
							} else {
								if (table.end < t.end) {
									removeTable(jumpTables, t);
								} else if (table.end > t.end) {
									z = table.start - 1;
								}
							}
							break;
						}
						int j = table.start;
						dataLoop: for (; j < table.end && _lastSize == 0; j += length) {
							// A label after the start also ends the table; with no label
							// nextSetBit gives -1, which the mask turns into 0x7fffffff, too large
							// to limit anything.
							z = Math.min(z, (labels.nextSetBit(table.start + 1) & Integer.MAX_VALUE) - 1);
							int x = j;
							int lastLen = -1;

							// Find the first entry that is not a valid code address
							while (x < z) {
								int b = READ_WORD(bytes, x);
								// A word equal to the previous one was already checked.
								if (b == lastLen) {
									x += length;
									continue;
								}
								lastLen = b;

								if (!isROMaddress(b, table.state)) {
									ERROR_STREAM.println("Non-ROM entry " + Integer.toHexString(READ_WORD(bytes, x)) + " in " + table);
									break;
								} else {
									// DUMMY_STATE is a shared scratch copy of the banks, so
									// checking an entry leaves table.state unchanged.
									DUMMY_STATE.setBank0(table.state.getBank0());
									DUMMY_STATE.setBank1(table.state.getBank1());
									DUMMY_STATE.setBank2(table.state.getBank2());
									DUMMY_STATE.setBank3(table.state.getBank3());
									DUMMY_STATE.setSRAMenabled(table.state.isSRAMenabled());
									DUMMY_STATE.setSRAMbank(table.state.getSRAMbank());
									// With 3-byte entries and a non-unique bank source, the bank
									// is read per entry, at the source minimum plus the entry's
									// offset in the table.
									if (length == 3) {
										if (DUMMY_STATE.getBank1().getSource() != null && !DUMMY_STATE.getBank1().getSource().isUnique()) {
											DUMMY_STATE
													.setBank1(READ_BYTE(bytes, map, DUMMY_STATE
															.getBank1()
															.getSource()
															.newValue(
																	DUMMY_STATE.getBank1().getSource().getMin() + x - table.start,
																	DUMMY_STATE.getBank1().getSource().getMin() + x - table.start), DUMMY_STATE));
										}
										if (hasBank2()) {
											if (DUMMY_STATE.getBank2().getSource() != null && !DUMMY_STATE.getBank2().getSource().isUnique()) {
												DUMMY_STATE
														.setBank2(READ_BYTE(bytes, map, DUMMY_STATE
																.getBank2()
																.getSource()
																.newValue(
																		DUMMY_STATE.getBank2().getSource().getMin() + x - table.start,
																		DUMMY_STATE.getBank2().getSource().getMin() + x - table.start), DUMMY_STATE));
											}
										}
									}
									// An entry that points into the middle of an instruction ends
									// the table.
									if (isSubInstructionByte(RESOLVE_ADDRESS(b, map, DUMMY_STATE))) {
										break;
									}
								}
								x += length;
							}
							
							if (x < table.end) {
								Table temp = null;
								removeTable(jumpTables, table);
								if (x - table.start > 0) {
									temp = new Table(table, table.start, x);
									jumpTables.add(temp);
									_lastSize = 1;
								}
								cleanUpJumpTable(temp, table, bytes, map);
								break dataLoop;
							}

							int address = READ_WORD(bytes, j);

							State state = table.state;
							if (length == 3) {
								state = new State(table.state);
								if (state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
									state.setBank1(READ_BYTE(bytes, map,
											state.getBank1().getSource().newValue(state.getBank1().getSource().getMin() + j - table.start, state.getBank1().getSource().getMin() + j - table.start), state));
								}
								if (hasBank2()) {
									if (state.getBank2().getSource() != null && !state.getBank2().getSource().isUnique()) {
										state.setBank2(READ_BYTE(bytes, map,
												state.getBank2().getSource().newValue(state.getBank2().getSource().getMin() + j - table.start, state.getBank2().getSource().getMin() + j - table.start), state));
									}
								}
							}

							int destAddress = RESOLVE_ADDRESS(address, map, state);
							
							if (foundInvalidEntry && failedAddresses.get(destAddress)) {
								break dataLoop;
							}
							
							// i holds the proposed end. It equals table.end until the first failed
							// entry sets it to that entry's position; a second failure ends the
							// scan there.
							if (address > 0 && !tableEntrySeen.containsKey(destAddress)) {
								if (failedAddresses.get(destAddress)) {
									if (i != table.end) {
										break dataLoop;
									}
									i = j;
								} else {
									IntDeque addressQueue = new ArrayIntDeque();
									table.visitedAddresses.put(destAddress, addressQueue);

									boolean analyzed = analyze(bytes, map, address, j, -1, new int[] { -1 }, new State(state), addressQueue, byteLimit);
									byteLimit -= addressQueue.size();
									if (!analyzed) {
										failedAddresses.set(destAddress);
										undoCode(addressQueue, map);
										if (i == table.end) {
											i = j;
											foundInvalidEntry = true;
										} else {
											break dataLoop;
										}
									} else {
										markSeen(address, map, state, j);
									}
									// Only the first table position that targets an address is
									// recorded.
									if (!tableEntrySeen.containsKey(destAddress)) {
										tableEntrySeen.put(destAddress, j);
									}
									if (codeStack != null) {
										codeStack.pushAll(addressQueue);
									}
								}
							}
							if (address > 0 && tableEntrySeen.containsKey(destAddress) && !isSeen(address, map, state, j) && isCode(destAddress)) {
								markSeen(address, map, state, j);
							}
							
							// While a cut is pending, a later entry that resolves to code moves i
							// past that entry, so one bad entry followed by good ones does not
							// shorten the table.
							if (i != table.end && j != table.start && isCode(destAddress)) {
								i = j + length;
							}
						}

						if (_lastSize == 0 && i != table.end) {
							Table temp = null;
							removeTable(jumpTables, table);
							if (i - table.start > 0) {
								temp = new Table(table, table.start, i);
								jumpTables.add(temp);
								_lastSize = 1;
							}
							cleanUpJumpTable(temp, table, bytes, map);
							break tableLoop;
						}
					} else {
						Table temp = null;
						removeTable(jumpTables, table);
						if (table.end > i) {
							temp = new Table(table, i, table.end);
							jumpTables.add(temp);
							_lastSize = 1;
						}
						cleanUpJumpTable(temp, table, bytes, map);
						break tableLoop;
					}
				}
			}
		}

		// Once stable, a table loaded through a unique address chain marks its start as data from
		// that load. The undo records are then cleared.
		for (Table table : jumpTables) {
			Value addressChain = table.source.getSource();

			if (addressChain != null && addressChain.isUnique()) {
				markDataSeen(table.start, addressChain.getMin(), true);
			}

			table.visitedAddresses.clear();
		}
	}

	/**
	 * Undoes the analysis of oldTable entries that newTable no longer holds: those before
	 * newTable.start and from newTable.end on, or the whole table when newTable is null. A target
	 * stays in tableEntrySeen while it is still seen from elsewhere.
	 */
	private static void cleanUpJumpTable(Table newTable, Table oldTable, int[] bytes, RamRomMap map) {
		int leftEnd = oldTable.end;
		int rightStart = oldTable.start;

		if (newTable != null) {
			leftEnd = newTable.start;
			rightStart = newTable.end;
		}

		if (leftEnd > oldTable.start) {
			// Stops once no visited entries remain.
			for (int j = oldTable.start; j < leftEnd && !oldTable.visitedAddresses.isEmpty(); j += 2) {
				if (!instance.isROMaddress(READ_WORD(bytes, j), oldTable.state)) {
					ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, j)) + " in " + oldTable);
				} else {
					int destAddress = RESOLVE_ADDRESS(READ_WORD(bytes, j), map, oldTable.state);

					if (oldTable.visitedAddresses.containsKey(destAddress)) {
						unmarkSeen(READ_WORD(bytes, j), map, oldTable.state, j);
						if (!isSeen(READ_WORD(bytes, j), map, oldTable.state, j)) {
							tableEntrySeen.remove(destAddress);
						}
						undoCode(oldTable.visitedAddresses.get(destAddress), map);
						oldTable.visitedAddresses.remove(destAddress);
					}
				}
			}
		}

		if (rightStart < oldTable.end) {
			for (int j = oldTable.end - 2; j >= rightStart && !oldTable.visitedAddresses.isEmpty(); j -= 2) {
				if (!instance.isROMaddress(READ_WORD(bytes, j), oldTable.state)) {
					ERROR_STREAM.println(Integer.toHexString(READ_WORD(bytes, j)) + " in " + oldTable);
				} else {
					int destAddress = RESOLVE_ADDRESS(READ_WORD(bytes, j), map, oldTable.state);

					if (oldTable.visitedAddresses.containsKey(destAddress)) {
						// On this side the analysis is undone only if the entry was still marked
						// seen.
						boolean seen = isSeen(READ_WORD(bytes, j), map, oldTable.state, j);
						unmarkSeen(READ_WORD(bytes, j), map, oldTable.state, j);
						if(seen) {
							if (!isSeen(READ_WORD(bytes, j), map, oldTable.state, j)) {
								tableEntrySeen.remove(destAddress);
							}
							undoCode(oldTable.visitedAddresses.get(destAddress), map);
							oldTable.visitedAddresses.remove(destAddress);
						}
					}
				}
			}
		}
	}

private static final void analyzePointerTables(int[] gb, RamRomMap ramRomMap) {
	var seenPointerTables = new IntHashSet();
	int oldPointerTableCount = 0;
	int pointerTableCount = 0;
	int changed = 0;
	
	/* Remove broken pointer table from jump table position */
	var jumpTableMap = new BitSet();
	for (var table : jumpTables) {
		jumpTableMap.set(table.start, table.end);
	}
	for (var it = pointerTables.iterator();it.hasNext();) {
		var pointerTable = it.next();
		var set = jumpTableMap.get(pointerTable.start);
		if (set) {
			var table = getJumpTableAt(pointerTable.start);
			it.remove();
			// The data-seen mark is released only when the pointer table does not start exactly at
			// the jump table's start.
			if (pointerTable.start != table.start) {
				var value = pointerTable.source.getSource();
				if (value != null && value.isUnique()) {
					unmarkDataSeen(pointerTable.start, value.getMin());
				}
			}
		}
	}
	
	/* Remove broken pointer table from start */
	var arrayList = new ArrayList<Table>(pointerTables);
	for (var table : arrayList) {
		int p = table.start;
		while (p < table.end) {
			if (!isCode(p)) {
				/* Allow also pointer table inside other pointer table. */
				int pointer = READ_WORD(gb, p);
				if (!instance.isROMaddress(pointer, table.state)) {
					break;
				}
				int address = RESOLVE_ADDRESS(pointer, ramRomMap, table.state);
				if (!isCode(address)) {
					break;
				}
			}
			p += 2;
		}
		// A table with leading code or entries that point to code is restarted at the first data
		// entry, unless its start is fixed. The sub table is not added when that entry lies in a
		// jump table, and the data-seen mark moves from the old start to p.
		if (table.start != p) {
			removeTable(pointerTables, table);
			/* Sub table */
			if (!table.fixedStart && table.end - p > 0) {
				Value value = table.source.getSource();
				if (value != null && value.isUnique()) {
					unmarkDataSeen(table.start, value.getMin());
				}
				if (!jumpTableMap.get(p)) {
				pointerTables.add(new Table(table, p, table.end));
				/* Mark data seen */
				if (value != null && value.isUnique()) {
					markDataSeen(p, value.getMin(), true);
				}
				}
			}
		}
	}
	
	/* Remove broken pointer table from ending. */
	arrayList = new ArrayList<Table>(pointerTables);
	for (var table : arrayList) {
		/* The size of each entry. Align does matter, because of padding. */
		int entrySize = 2;
		/* A jump table starting inside the table shrinks the table */
		int end = Math.min(table.end, jumpTableMap.nextSetBit(table.start) & 0x7fffFFFF);
		// Rounds the end down to whole 2-byte entries, e.g. start 0x4000 and end 0x4007 give
		// 0x4006.
		int p = end - (end - table.start) % entrySize;
		/* Drop trailing empty entries */
		while (p > table.start && READ_WORD(gb, p - entrySize) <= 0) {
			p -= entrySize;
		}
		if (table.end != p) {
			removeTable(pointerTables, table);
			int tableSize = p - table.start;
			if (tableSize > 0) {
				tableSize = tableSize % entrySize;
				pointerTables.add(new Table(table, table.start, p - tableSize));
			} else {
				Value value = table.source.getSource();
				if (value != null && value.isUnique()) {
					unmarkDataSeen(table.start, value.getMin());
				}
			}
		}
	}
	
	/* Perform scan */
	var pointerTableTree = new TreeSet<Table>(new Comparator<Table>() {

		@Override
		public int compare(Table o1, Table o2) {
			// Orders by start, then by end. Two tables with equal start and end are one element
			// here, and higher() returns the next start or the longer table at the same start.
			return o1.start == o2.start ? o1.end - o2.end : o1.start - o2.start;
		}
		
	});
	pointerTableTree.addAll(pointerTables);
	// Repeats until a full pass neither changes the table count nor reshapes a table; changed
	// forces another round even when the count stays the same.
	for (pointerTableCount = pointerTables.size(); pointerTableCount != oldPointerTableCount || changed != 0; pointerTableCount = pointerTables.size()) {
		changed = 0;
		oldPointerTableCount = pointerTableCount;
		for (Table table : new ArrayList<Table>(pointerTables)) {
			int tableEnd = table.end;
			/* Correct overlapping -> Shrink end to begin of the table next */
			Table nextTable = pointerTableTree.higher(table);
			
			if (nextTable != null) {
				if (nextTable.start > table.start && tableEnd > nextTable.start) {
					// Ends the scan before the next table, e.g. this table at 0x4000-0x4010 and
					// the next at 0x4008 give 0x4007, so entries 0x4000 to 0x4006 are read.
					tableEnd = nextTable.start - 1;
				} else if (table.start == nextTable.start && table.end < nextTable.end) {
					if (table.indexedBy != null && table.indexedBy.equals(nextTable.indexedBy)) {
						/* The state is the same, then extend to the longer table. */
						if (table.state.getBank1().equals(nextTable.state.getBank1()) && (!instance.hasBank2() || table.state.getBank2().equals(nextTable.state.getBank2()))) {
							tableEnd = nextTable.end - 1;
						}
					} else {
						/* Avoid duplication */
						tableEnd = table.start - 1;
					}
				}
			}
			
			/* Resolve by labels too */
			tableEnd = Math.min(tableEnd, (labels.nextSetBit(table.start + 1) & 0x7fffFFFF) - 1);
			
			/* Start checking from table start */
			int pointer = table.start;
			// The label limit above uses the same mask, so with no later label the bound stays
			// near Integer.MAX_VALUE and only tableEnd applies.
			while (pointer < tableEnd) {
				int pointerValue = READ_WORD(gb, pointer);
				/* Stop at an empty entry. */
				if (pointerValue == 0xFFFF) {
					break;
				}
				if (instance.isROMaddress(pointerValue, table.state) && isCode(RESOLVE_ADDRESS(pointerValue, ramRomMap, table.state))) {
					break;
				}
				/* If pointer table follows, then work with the pointer table. */
				if (pointer != table.start && dataSeen.containsKey(pointer)) {
					if (!instance.isROMaddress(pointerValue, table.state)) {
						break;
					}
					if (!hasVisitedEntryAt(table, gb, ramRomMap, pointer)) {
						break;
					}
				}
				pointer += 2;
			}
			// The table becomes [start, pointer). This can be shorter, or longer when tableEnd was
			// extended to a longer table at the same start. An empty result frees the data-seen
			// mark only if no other table still starts there.
			if (table.end != pointer) {
				removeTable(pointerTables, table);
				pointerTableTree.remove(table);
				/* Sub table */
				if (pointer - table.start > 0) {
					Table pointerTable = new Table(table, table.start, pointer);
					
					pointerTables.add(pointerTable);
					pointerTableTree.add(pointerTable);
				} else {
					Value value = table.source.getSource();
					if (value != null && value.isUnique()) {
						if (getPointerTableStartingAt(table.start) == null) {
							unmarkDataSeen(table.start, value.getMin());
						}
					}
				}
				changed = 1;
			}
			
			/* Scan entries */
			tableEnd = table.end;
			// changed is shared by the whole pass, so once any table was reshaped, the remaining
			// tables skip the entry scan until the next round.
			if (changed == 0)
			for (pointer = table.start; pointer < tableEnd; pointer += 2) {
				int pointerValue = READ_WORD(gb, pointer);
				if (instance.isROMaddress(pointerValue, table.state)) {
					markDataSeen(pointerValue, ramRomMap, table.state, pointer, true);
					
					// tableEntrySeen makes each target address handled by only one table entry,
					// across all tables and passes.
					if (pointerValue > 0 && !tableEntrySeen.containsKey(RESOLVE_ADDRESS(pointerValue, ramRomMap, table.state))) {
						Map<Table> tables = entriesOfTablePointToTables.get(table.start);
						if (tables == null) {
							// A table that starts one entry after a registered table uses that
							// table's registrations.
							tables = entriesOfTablePointToTables.get(table.start - 2);
						}
						/* Pointer entry to jump table. There can be false positive to point to a table. So don't limit. */
						if (tables != null) {
							/* Pointer position */
							seenPointerTables.add(table.start);
							
							/* Entry point of the pointer table */
							int entryPointerTableAddress = READ_WORD(gb, table.start);
							if (!instance.isROMaddress(entryPointerTableAddress, table.state)) {
								// If the first word is not a ROM address, the current entry serves
								// as the entry point.
								entryPointerTableAddress = pointerValue;
							}
							entryPointerTableAddress = RESOLVE_ADDRESS(entryPointerTableAddress, ramRomMap, table.state);
							/* Alternative pointer table if multiple */
							int entryPointerTableAddress2;
							// Needs at least two entries, e.g. 4 bytes give (4)/2 = 2.
							if ((table.end - table.start) / 2 >= 2 && instance.isROMaddress(READ_WORD(gb, table.start + 2), table.state)) {
								entryPointerTableAddress2 = READ_WORD(gb, table.start + 2);
								entryPointerTableAddress2 = RESOLVE_ADDRESS(entryPointerTableAddress2, ramRomMap, table.state);
							} else {
								entryPointerTableAddress2 = entryPointerTableAddress;
							}
							/* The second pointer may only be the target of the first entry */
							if (entryPointerTableAddress2 != entryPointerTableAddress) {
								final int value;
								value = READ_WORD(gb, entryPointerTableAddress);
								if (instance.isROMaddress(value, table.state) && entryPointerTableAddress2 == RESOLVE_ADDRESS(value, ramRomMap, table.state)) {
									entryPointerTableAddress2 = entryPointerTableAddress;
								}
							}
							
							for (final var otherTableEntry : tables.entrySet()) {
								/* Entry point of pointer table to table. */
								Table otherTable = otherTableEntry.getValue();
								// When the map came from the fallback one entry earlier, its
								// tables start elsewhere, and the loop stops at the first of them.
								if (otherTable.start != table.start) {
									break;
								}
								Address source = otherTable.source;
								int entry = otherTableEntry.getKey();
								
								/* Different size if subtable. */
								if (tables.containsKey(entry - 2)) {
									continue;
								}
								
								State state = otherTable.state;
								
								/* Bank 2 taken from RAM: select the bank byte the table source reads */
								if (instance.hasBank2() && state.getBank2().getSource() != null
										&& state.getBank2().getSource().isRamAddress()) {
									Value ramValue = state.getRAMvalue(state.getBank2().getSource().getMin());
									if (source.getSource() == null || ramValue.getSource() == null
											|| !source.getSource().equals(ramValue.getSource().getSource())) {
										// Skips when the RAM bank value was not loaded from the
										// same source the table is read from.
										continue;
									}
									int offset = ramValue.getSource().getOffset();
									if (instance.isROMaddress(pointerValue + offset, state)) {
										// The bank-2 change goes into a copy of the state and a
										// copy of the table, so otherTable's original state is not
										// altered. The bank byte read passes through
										// dummyCartridge before it is stored.
										state = new State(state, false);
										dummyCartridge.setBank2(READ_BYTE(gb, RESOLVE_ADDRESS(pointerValue + offset, ramRomMap, state)));
										state.setBank2(new Value(dummyCartridge.getBank2()));
										otherTable = new Table(otherTable, state);
									}
								}
								
								/* Skip entries that are code or point to code already */
								while (entry < 2) {
									if (!isCode(entryPointerTableAddress + entry)) {
										final int pointer2;
										pointer2 = READ_WORD(gb, entryPointerTableAddress + entry);
										if (!instance.isROMaddress(pointer2, state)) {
											break;
										}
										if (!isCode(RESOLVE_ADDRESS(pointer2, ramRomMap, state))) {
											break;
										}
									}
									entry++;
								}

								while (entry < 2) {
									if (!isCode(entryPointerTableAddress2 + entry)) {
										final int pointer2;
										pointer2 = READ_WORD(gb, entryPointerTableAddress2 + entry);
										if (!instance.isROMaddress(pointer2, state)) {
											break;
										}
										if (!isCode(RESOLVE_ADDRESS(pointer2, ramRomMap, state))) {
											break;
										}
									}
									entry++;
								}
								
								if (instance.isROMaddress(pointerValue + entry, state) && !isCode(RESOLVE_ADDRESS(pointerValue + entry, ramRomMap, state))) {
									final int entryPointerTableAddress_ = RESOLVE_ADDRESS(pointerValue + entry, ramRomMap, state);
									if (jumpTableMap.get(entryPointerTableAddress_)) {
										break;
									}
									// A fixed-start candidate spans 256 entries (512 bytes). Later
									// passes trim its end, and a broken start never moves it.
									var compileEntry = new Table(otherTable, entryPointerTableAddress_, entryPointerTableAddress_ + 256*2, true);

									/* Destroy a table with the same source just before the address the new table points to */
									final int entryPointerTableAddress_2 = READ_WORD(gb, entryPointerTableAddress_);
									if (instance.isROMaddress(entryPointerTableAddress_2, state)) {
										final int jumpTableAddress2 = RESOLVE_ADDRESS(entryPointerTableAddress_2, ramRomMap, state);
										for (var parentTable : new ArrayList<Table>(pointerTables)) {
											// Only parent tables that start within 256 bytes at or
											// after the target are considered.
											if (parentTable.start < jumpTableAddress2 || parentTable.start - jumpTableAddress2 >= 256) {
												continue;
											}
											var pointer2_ = parentTable.source.add(0);
											if (pointer2_.equals(compileEntry.source.add(0))) {
												int value = parentTable.source.getOffset();
												// Drops a table whose source offset places its base
												// at the target, e.g. a parent at 0x5004 with offset
												// 4 and a target of 0x5000.
												if (jumpTableAddress2 >= parentTable.start - value && jumpTableAddress2 < parentTable.start) {
													removeTable(pointerTables, parentTable);
													pointerTableTree.remove(parentTable);
												}
											}
										}
									}
									
									var set2 = entriesOfTablePointToTablesOfTablesOfPointerTables.get(table.start);
									if (set2 == null) {
										/* Shared jump to table checking */
										set2 = entriesOfTablePointToTablesOfTablesOfPointerTables.get(table.start - 2);
									}
									if (set2 != null && set2.contains(entry)) {
										entriesOfTablePointToTablesOfPointerTables.set(compileEntry.start);
									}
									var set_ = entriesOfTablePointToTablesOfJumpTables.get(table.start);
									// The table.start >= 2 check keeps BitSet.get from receiving a
									// negative index, which would throw.
									if (set_) {
										entriesOfTablePointToJumpTables.set(entryPointerTableAddress_);
									} else
									if (entriesOfTablePointToTablesOfPointerTables.get(table.start)
										|| table.start >= 2 && entriesOfTablePointToTablesOfPointerTables.get(table.start - 2)) {
										/* Insert pointer table for checking */
										Map<Table> tt = entriesOfTablePointToTables.get(compileEntry.start);
										if (tt == null) {
											tt = new HashMap<Table>();
											entriesOfTablePointToTables.put(compileEntry.start, tt);
										}
										// Registering under key 0 makes the new table's own
										// entries count as pointers to tables in the next pass.
										tt.put(0, compileEntry);
									}
									
									pointerTables.add(compileEntry);
									pointerTableTree.add(compileEntry);
								}
							}
						}
						
						/* Alter table end for labels */
						int entryAddress = RESOLVE_ADDRESS(pointerValue, ramRomMap, table.state);
						tableEntrySeen.put(entryAddress, pointer);
						// A target inside this table ends the table at that target, aligned to an
						// entry, e.g. start 0x6000 and target 0x6005 give 0x6004.
						if (entryAddress >= pointer && entryAddress < tableEnd) {
							tableEnd = entryAddress - (entryAddress - table.start) % 2;
						}
					}
				}
				else if (instance.isRAMaddress(pointerValue)) {
					markRAMseen(pointerValue, pointer, 1);
				}
				else if (instance.isSRAMaddress(pointerValue, table.state)) {
					markSRAMseen(pointerValue, table.state, pointer, 1);
				}
			}
			if (tableEnd != table.end) {
				removeTable(pointerTables, table);
				pointerTableTree.remove(table);
				/* Sub table */
				if (tableEnd - table.start > 0) {
					Table pointerTable = new Table(table, table.start, tableEnd);
					pointerTables.add(pointerTable);
					pointerTableTree.add(pointerTable);
				} else {
					Value value = table.source.getSource();
					if (value != null && value.isUnique()) {
						unmarkDataSeen(table.start, value.getMin());
					}
					// A table that vanishes also loses its mark as pointing to jump tables.
					entriesOfTablePointToJumpTables.clear(table.start);
				}
				changed = 1;
			}
		}
	}
	
	/* Keep only the longest of the tables starting at the same address */
	for (Table table : new ArrayList<Table>(pointerTables)) {
		for (var otherTable : pointerTables) {
			if (otherTable.equals(table)) {
				continue;
			}
			if (table.start == otherTable.start) {
				if (table.end > otherTable.end) {
					/* Other table have to be removed */
					removeTable(pointerTables, otherTable);
				} else
				if (table.end < otherTable.end) {
					/* This very table has to be removed */
					removeTable(pointerTables, table);
				}
				// Stops right after a removal so the loop over pointerTables is not advanced after
				// the set changed. Equal ends remove neither table.
				break;
			}
		}
	}
	
	/* Find jump tables from jump tables of pointer tables */
	for (int a = entriesOfTablePointToJumpTables.nextSetBit(0); a >= 0; a = entriesOfTablePointToJumpTables.nextSetBit(a + 1)) {
		Table table = getPointerTableStartingAt(a);
		if (table == null) {
			continue;
		}
		for (int pos = table.start; pos < table.end; pos += 2) {
			int value = READ_WORD(gb, pos);
			if (!instance.isROMaddress(value,table.state)) {
				break;
			}
			value = RESOLVE_ADDRESS(value, ramRomMap, table.state);
			int address = value;
			int a2 = 0;
			/* Analyze if it is 256 list table */
			while (a2 < 256 && !hasLabel(address)
				&& !hasLabel(address + 1)
				&& instance.isROMaddress(READ_WORD(gb, address), table.state)
				&& !isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(gb, address), ramRomMap, table.state))) {
				// a2 counts bytes in steps of 2, so at most 128 entries are accepted.
				address += 2;
				a2+= 2;
			}
			// No entry qualified, so no jump table is made at this target.
			if (address <= value) {
				continue;
			}
			boolean exist = false;
			// A jump table already starting at this address is not added a second time.
			for (var table_ : jumpTables) {
				if (table_.start == value) {
					exist = true;
					break;
				}
			}
			if (!exist) {
				addTable(jumpTables, value, address, table.source, null, table.state);
			}
		}
	}
}
	
/**
 * Linear scan over the half-open range [start, end); the first match in set order wins.
 */
private static Table getPointerTableAt(int address) {
		for (var pointerTable : pointerTables) {
			if (address >= pointerTable.start && address < pointerTable.end) {
				return (pointerTable);
			}
		}
		return (null);
	}
	
private static Table getJumpTableAt(int address) {
		for (var pointerTable : jumpTables) {
			if (address >= pointerTable.start && address < pointerTable.end) {
				return (pointerTable);
			}
		}
		return (null);
	}
	
/**
 * Matches only an exact start; returns null when no table starts there.
 */
private static Table getPointerTableStartingAt(int address) {
	for (var pointerTable : pointerTables) {
		if (pointerTable.start == address) {
			return (pointerTable);
					}
				}
		return (null);
	}
	
private static void analyzeMemoryJumps(int[] gb, RamRomMap ramRomMap) {
	// The default budget is 16384 * 32 = 524288 instructions.
	analyzeMemoryJumps(gb, ramRomMap, null, 16384 * 32);
}

private static void analyzeMemoryJumps(int[] gb, RamRomMap ramRomMap, IntDeque newInstructions, int maxInstructionCount) {
	int oldMemoryJumpCount = 0;
	int memoryJumpCount = 0;
	
	/* Alter jumps that changes memory */
	for (memoryJumpCount = memoryJumps.size(); memoryJumpCount != oldMemoryJumpCount; memoryJumpCount = memoryJumps.size()) {
		oldMemoryJumpCount = memoryJumpCount;
		
		/* Scan labels */
		for (var label : new ArrayList<MemoryJump>(memoryJumps.values())) {
				Z80Instruction instruction = getInstruction(label.getSource());
			// Skips jumps whose source instruction no longer has this address as its argument.
			if (instruction == null || instruction.getArg() != label.getAddress())
				{
					continue;
				}
			
			/* Skip if it is already compiled */
			if (isSeen(label.getAddress(), ramRomMap, label.getState(), label.getSource())) {
					continue;
				}
			
			int resolvedLabelAddress = RESOLVE_ADDRESS(label.getAddress(), ramRomMap, label.getState());
			// Whether a label was there is read before analysis, so a failed analysis only removes
			// a label it created.
			boolean canRemoveLabel = !hasLabel(resolvedLabelAddress);
			
				/* Compile */
				{
					// Marked as seen before analysis and unmarked again if analysis fails.
					markSeen(label.getAddress(), ramRomMap, label.getState(), label.getSource());
					
					var stack = new ArrayIntDeque();
					// Analysis works on a copy of the label's state and gets half of the
					// instruction budget.
					if (!instance.analyze(gb, ramRomMap, label.getAddress(), label.getSource(), -1, new int[]{-1}, new State(label.getState()), stack, maxInstructionCount / 2)) {
						/* Remove labels, the new instructions can have conflict */
						undoCode(stack, ramRomMap);
						/* Cannot follow labels, then remove them, if it is necessary */
						unmarkSeen(label.getAddress(), ramRomMap, label.getState(), label.getSource());
						if (canRemoveLabel) {
							removeLabel(resolvedLabelAddress);
				}
			}
					else if (newInstructions != null) {
			newInstructions.pushAll(stack);
		}
				}
			}
			}
			}

/**
 * Scan RAM code writes.
 * 
 * @param gb
 * @param ramRomMap
 */
private static void analyzeRamCodeWrites(int[] gb, RamRomMap ramRomMap) {
	analyzeRamCodeWrites(gb, ramRomMap, null);
}

/**
 * Scan RAM code writes.
 * 
 * @param gb
 * @param ramRomMap
 * @param newInstructions
 *            Receives the new instructions, may be null
 */
private static void analyzeRamCodeWrites(int[] gb, RamRomMap ramRomMap, IntDeque newInstructions) {
	int oldRamCodeWriteCount = 0;
	int ramCodeWriteCount;
	
	/* Alter jumps that changes memory */
	for (ramCodeWriteCount = ramCodeWrites.size(); ramCodeWriteCount != oldRamCodeWriteCount; ramCodeWriteCount = ramCodeWrites.size()) {
		oldRamCodeWriteCount = ramCodeWriteCount;
		
		/* Scan labels */
		for (var ramCodeWrite : new ArrayList<RamCodeWrite>(ramCodeWrites.values())) {
			State state = ramCodeWrite.getState();
			final int address;
			final int pcOfLabel;
			final int romCodeStartAddress;
			address = ramCodeWrite.getAddress();
			romCodeStartAddress = ramCodeWrite.getRomAddress();
			pcOfLabel = ramCodeWrite.getFromAddress();
			
			/* Skip if it is already compiled */
			if (isSeen(address, ramRomMap, state, pcOfLabel)) {
					continue;
				}
			
			/* Compile */
				{
				if (instance.isRAMaddress(address)) {
					// Links the RAM address to its ROM code start before analysis.
					setRAMcodeAddress(instance.mapRAMaddress(address), romCodeStartAddress);
				}
				
					var tmpNewInstructions = new ArrayIntDeque();
					markSeen(address, ramRomMap, state, pcOfLabel);
					// Each RAM code write is analyzed with a budget of 16384 instructions.
					if (!instance.analyze(gb, ramRomMap, address, pcOfLabel, -1, new int[]{-1}, new State(state), tmpNewInstructions, 16384)) {
						/* Remove labels, the new instructions can have conflict */
						undoCode(tmpNewInstructions, ramRomMap);
				}
					else {
						if (newInstructions != null) {
							newInstructions.pushAll(tmpNewInstructions);
				}
						
if (!isCode(romCodeStartAddress) && instance.isRAMaddress(address)) {
							setRAMcodeAddress(instance.mapRAMaddress(address), romCodeStartAddress);
							
							/* Second analyze with the written RAM value unknown */
							var state2 = new State(state);
							tmpNewInstructions.clear();
							
							state2.setRAMvalue(address, new Value(255, Z80Disassembler.toAddress(pcOfLabel, ramRomMap, state)));
							if (!instance.analyze(gb, ramRomMap, address, pcOfLabel, -1, new int[]{-1}, state2, tmpNewInstructions, 16384)) {
								/* Remove labels, the new instructions can have conflict */
								undoCode(tmpNewInstructions, ramRomMap);
							} else {
								if (newInstructions != null) {
									newInstructions.pushAll(tmpNewInstructions);
								}
							}
						}
				}
			}
				}
			}
		}

/**
 * Convert pointer value to address
 * 
 * @param value
 * @param ramRomMap
 * @param state
 * @return
 */
private static final Address toAddress(Value value, RamRomMap ramRomMap, State state) {
	// The check order matters: an Address is returned as is, then RAM, SRAM and port addresses are
	// checked, then other non-ROM values, and only ROM values are mapped to a bank.
	if (value instanceof Address) {
			return ((Address)value);
		}
	if (instance.isRAMaddress(value)) {
		return (new Address(value, false, true, false, false));
		}
		if (instance.isSRAMaddress(value, state)) {
			return (new Address(value, false, false, true, false));
		}
		if (instance.isPortAddress(value)) {
			return (new Address(value, false, false, false, true));
		}
		if (!instance.isROMaddress(value, state)) {
			return (new Address(value, false, false, false, false));
		}
		// Resolves the minimum and maximum separately. A resolve failure yields an unknown
		// address.
		if (msx_2) {
			try {
				value = value.newValue(RESOLVE_ADDRESS(value.getMin(), ramRomMap, state), RESOLVE_ADDRESS(value.getMax(), ramRomMap, state));
			} catch (ResolveAddressException e) {
				return (Address.asUnknown(value));
			}
			return (new Address(value, true, false, false, false));
		}
		
		int address;
		
		// Banks 1 to 3 come from the state. An ambiguous bank source, or a bank number of 0, gives
		// an unknown address. A bank loaded from RAM uses the RAM value when that value is unique.
		// Other banks use bank 0 without the zero check.
		final int gameBoyBank = getRomBank(value.getMin());
		switch (gameBoyBank) {
		case 3:
			if (state.getBank3().getSource() != null && !state.getBank3().getSource().isUnique()) {
				/* Ambiguous bank state */
				return (Address.asUnknown(value));
			}
			address = state.getBank3().getMin();
			if (state.getBank3().getSource() != null && state.getBank3().getSource().isUnique()
				&& state.getBank3().getSource().isRamAddress()) {
				var stateBank = state.getRAMvalue(state.getBank3().getSource().getMin());
				if (stateBank.isUnique()) {
					address = stateBank.getMin();
			}
			}
			if (address == 0) {
				return (Address.asUnknown(value));
			}
			break;
		case 2:
			if (state.getBank2().getSource() != null && !state.getBank2().getSource().isUnique()) {
				/* Ambiguous bank state */
				return (Address.asUnknown(value));
			}
			address = state.getBank2().getMin();
			if (state.getBank2().getSource() != null && state.getBank2().getSource().isUnique()
					&& state.getBank2().getSource().isRamAddress()) {
				var stateBank = state.getRAMvalue(state.getBank2().getSource().getMin());
				if (stateBank.isUnique()) {
					address = stateBank.getMin();
			}
			}
			if (address == 0) {
				return (Address.asUnknown(value));
			}
			break;
		case 1:
			if (state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
				/* Ambiguous bank state */
				return (Address.asUnknown(value));
			}
			address = state.getBank1().getMin();
			if (state.getBank1().getSource() != null && state.getBank1().getSource().isUnique() && state.getBank1().getSource().isRamAddress()) {
				var stateBank = state.getRAMvalue(state.getBank1().getSource().getMin());
				if (stateBank.isUnique()) {
					address = stateBank.getMin();
			}
			}
			if (address == 0) {
				return (Address.asUnknown(value));
			}
			break;
		default:
			address = state.getBank0().getMin();
		}
		value = value.mapToBank(address, dummyCartridge.getBankSize());
		return (new Address(value,  true, false, false, false));
				}

protected static final Address toAddress(int address, final RamRomMap ramRomMap, State state) {
	// Only addresses in banks 0 to 2 are resolved; others keep their raw value.
	if (getRomBank(address) <= 2 && instance.isROMaddress(address, state)) {
		return (new Address(RESOLVE_ADDRESS(address, ramRomMap, state), instance.isROMaddress(address, state), instance.isRAMaddress(address), instance.isSRAMaddress(address, state), instance.isPortAddress(address)));
	}

	return (new Address(address, instance.isROMaddress(address, state), instance.isRAMaddress(address), instance.isSRAMaddress(address, state), instance.isPortAddress(address)));
}

/**
 * Any exception from resolving is swallowed and defaultValue is returned.
 */
protected static final int RESOLVE_ADDRESS(int romAddress, final RamRomMap ramRomMap, State state, int defaultValue) {
				try {
					return (RESOLVE_ADDRESS(romAddress, ramRomMap, state));
				} catch (Exception e) {
				}
				return (defaultValue);
}

  /**
   * Maps a 16-bit CPU address to an offset into the ROM image and throws outside 0..0xFFFF. A RAM
   * or SRAM value with a unique source that is not itself RAM or SRAM resolves to that source.
   * Otherwise RAM tries the given map and then the default map, where Integer.MIN_VALUE means no
   * entry.
   */
  protected static final int RESOLVE_ADDRESS(final int address, final RamRomMap ramRomMap, final State state) {
    if (address < 0 || address >= 64 * 1024) {
      throw new ArrayIndexOutOfBoundsException(address);
    }
    final boolean sramEnabled = state.isSRAMenabled();
    if (instance.isROMaddress(address, sramEnabled)) { // ROM
      dummyCartridge.setBank0(state.getBank0().getMin());
      dummyCartridge.setBank1(state.getBank1().getMin());
      dummyCartridge.setBank2(state.getBank2().getMin());
      dummyCartridge.setBank3(state.getBank3().getMin());
      return dummyCartridge.mapAddress(address);
    }
    if (instance.isRAMaddress(address)) { // RAM
      final Value value = state.getRAMvalue(address);
      if (value.getSource() != null && value.getSource().isUnique()) {
        if (value.getSource().isRamAddress()) {
          // ignore
        } else {
          return value.getSource().getMin();
        }
      }
      final int ramAddress = instance.mapRAMaddress(address);
      int romAddress = ramRomMap.toRomAddress(ramAddress);
      if (romAddress != Integer.MIN_VALUE) {
        return romAddress;
      }
      romAddress = defaultRamRomMap.toRomAddress(ramAddress);
      if (romAddress != Integer.MIN_VALUE) {
        return romAddress;
      }
      throw(new ResolveAddressException(address));
    } else if (instance.isSRAMaddress(address, sramEnabled)) { // SRAM
      final Value value = state.getSRAMvalue(address);
      if (value.getSource() != null && value.getSource().isUnique()) {
        if (value.getSource().isSramAddress()) {
          // ignore
        } else {
          return value.getSource().getMin();
        }
      }
      // The lookup starts one byte back. A hit at offset n - i gives the ROM address of that
      // copied instruction plus i. For example, SRAM offset 0x0105 with an entry at 0x0103
      // resolves to that entry's ROM address + 2.
      for (int i = 1; i < 4; i++) {
        final int romAddress = sramCode.get(instance.mapSRAMaddress(address, state) - i);
        if (romAddress != Integer.MIN_VALUE) {
          return romAddress + i;
        }
      }
      throw(new ResolveAddressException(address));
    }
    throw(new ResolveAddressException(address));
  }

  /**
   * Turns a ROM offset back into a CPU address through whichever slot holds its bank. With 8 KB
   * banks on msx_2 the pages start at 0xA000, 0x8000, 0x6000 and 0x4000. Otherwise there are 16 KB
   * pages at 0x8000 (only with bank 2), 0x4000 and 0x0000. If one bank sits in several slots, the
   * slot checked first wins.
   */
  private static final int UNRESOLVE_ADDRESS(final int address, final State state) {
    final int romBank = getRomBank(address);
    if (msx_2 && dummyCartridge.getBankSize() == 0x2000) {
      if (romBank == state.getBank3().getMin()) {
        return 0xA000 | (address & 0x1FFF);
      } else if (romBank == state.getBank2().getMin()) {
        return 0x8000 | (address & 0x1FFF);
      } else if (romBank == state.getBank1().getMin()) {
        return 0x6000 | (address & 0x1FFF);
      } else if (romBank == state.getBank0().getMin()) {
        return 0x4000 | (address & 0x1FFF);
      } else {
        throw(new ResolveAddressException(address));
      }
    } else {
      if (instance.hasBank2() && romBank == state.getBank2().getMin()) {
        return 0x8000 | (address & 0x3FFF);
      } else if (romBank == state.getBank1().getMin()) {
        return 0x4000 | (address & 0x3FFF);
      } else if (romBank == state.getBank0().getMin()) {
        return address & 0x3FFF;
      } else {
        throw(new ResolveAddressException(address));
      }
    }
  }
  
  // helper method for instruction retrieval
  protected Z80Instruction getInstruction(final int[] memory, final int address) {
    // The cache is used only when the memory array has the same size as the code array.
    if (code != null && memory.length == code.length && instructionStart != null) {
      final Z80Instruction inst = getInstruction(address);
      if (inst != null) {
        return inst;
      }
    }
    return Z80Instruction.parse(memory, address);
  }
  
  protected boolean isEntryPointOptional(int address) {
      return false;
  }

  private boolean analyze(final int[] memory, final RamRomMap ramRomMap, final int from, final int to, final int jumpTarget, final State initialState, final IntDeque deque) {
    addLabel(RESOLVE_ADDRESS(from, ramRomMap, initialState)); // initial label
    return analyze(memory, ramRomMap, from, to, -1, new int[]{jumpTarget}, initialState, deque, Math.max(memory.length, 256 * 1024));
  }

  private boolean analyze(final int[] memoryPatched, final RamRomMap ramRomMap, final int from, final int to, final int until, final int[] jumpTargets, final State initialState, final IntDeque deque, final int maxViewedAddresses) {
    return analyze(new DisassemblerState(memoryPatched, ramRomMap, maxViewedAddresses), from, to, until, jumpTargets, initialState, 1, deque);
  }

  private boolean analyze(DisassemblerState disassemblerState, final int from, final int to, final int until, final int[] jumpTargets, final State currentState, final int depth, final IntDeque deque) {
    final DisassemblerState state = new DisassemblerState(disassemblerState);
    final int[] memory = state.memory;
    final RamRomMap ramRomMap = state.ramRomMap;
    final int maxViewedAddresses = state.maxAddressesToVisit;
    try {
      currentState.setPC(from);
      // Code in slot 2, or in slot 1 when not msx_2, with an unknown bank (min 0) takes the bank
      // recorded for the target. If the bank is still unknown, nested calls return true so the
      // caller goes on, while the top level returns false.
      if (hasBank2() && currentState.getSlot() == 2 && currentState.getBank2().getMin() == 0) {
        currentState.setBank2(getBank2(to));
        if (currentState.getBank2().getMin() == 0) {
          unmarkSeen(currentState.getPC(), ramRomMap, currentState, to);
          ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(to).toUpperCase() + "!");
          if (depth > 1) {
            return true;
          } else {
            return false;
          }
        }
      } else if (!msx_2 && currentState.getSlot() == 1 && currentState.getBank1().getMin() == 0) {
        currentState.setBank1(getBank1(to));
        if (currentState.getBank1().getMin() == 0) {
          unmarkSeen(currentState.getPC(), ramRomMap, currentState, to);
          ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(to).toUpperCase() + "!");
          if (depth > 1) {
            return true;
          } else {
            return false;
          }
        }
      }
      int address = currentState.getAddress(ramRomMap);
      // An unchanged address outside ROM means the PC could not be mapped into the image.
      if (address == currentState.getPC() && !isROMaddress(currentState.getPC(), currentState)) {
        if (isRAMaddress(currentState.getPC())) {
          ERROR_STREAM.println("Execution of unknown RAM from " + Integer.toHexString(RESOLVE_ADDRESS(to, ramRomMap, currentState)).toUpperCase() + "!");
          return true;
        }
        return false;
      }
      // Recursion is capped at depth 215; a target that is not yet code loses its label.
      if (depth > 215) {
        if (!isCode(address)) {
          removeLabel(address);
        }
        ERROR_STREAM.println("Went too deep (" + depth + ") at " + Integer.toHexString(address) + "!");
        return false;
      }

      final int[] entryAddresses = getEntryPoints();
      final int maxEntryAddress = getMaxEntryPoint();

      int untilWrittenBefore = until;
      // until is compared as a ROM address when it resolves, and as given otherwise.
      if (untilWrittenBefore >= 0) {
        try {
          untilWrittenBefore = RESOLVE_ADDRESS(untilWrittenBefore, ramRomMap, currentState);
        } catch (ResolveAddressException e) {
          // keep the unresolved address
        }
      }
      
      boolean isLR35902 = instance instanceof LR35902Disassembler;
      Z80Instruction instruction = getInstruction(memory, address);
      Z80Instruction previous = instruction;
      while (address < memory.length) {
        if (address == untilWrittenBefore) {
          return true;
        }
        if (abort) {
          throw(new AbortException("Abort by user."));
        }
        // A revisit is fine at an instruction start but not inside another instruction. After 1000
        // revisits in a row with no new code, this path ends, which bounds loops.
        if (isCode(address)) {
          if (isSubInstructionByte(address)) {
            // overwriting the byte of another instruction, so this code is wrong
            seen.remove(address);
            removeLabel(address);          
            ERROR_STREAM.println("Unaligned instruction at " + Integer.toHexString(address) + "!");
            return true;
          } else {
            if (++state.addressesSinceLastDiscovery >= 1000) {
              return true;
            }
          }
        } else if (code[address] == 0) { // regular entry
          if (!instruction.isValid()) { // dealing with bad instruction
            seen.remove(address);
            removeLabel(address);
            ERROR_STREAM.println("Invalid instruction at " + Integer.toHexString(address) + "!");
            return false;
          } else { // OK, it's valid
            state.addressesSinceLastDiscovery = 0;
            setBank0(address, currentState.getBank0()); // explicitly set bank(s) and other flags like SRAM
            setBank1(address, currentState.getBank1());
            if (hasBank2()) {
              setBank2(address, currentState.getBank2());
            }
            if (hasBank3()) {
              setBank3(address, currentState.getBank3());
            }
            setSRAMenabled(address, currentState.isSRAMenabled());
            setSRAMbank(address, currentState.getSRAMbank());

            for (int offset = 0; offset < instruction.getSize(); offset++) { // traverse this area
              { // check if offset was marked (as data) by previous analysis
                // Data marks under the bytes of an unconditional jump or a RET move one byte
                // forward at each offset, so they end just past the instruction. A 3-byte JP at
                // 0x100 moves a mark from 0x100 to 0x103. Other instructions simply drop the
                // marks.
                final IntHashSet set = dataSeen.remove(address + offset);
                if (set != null && ((instruction.isJump() && !instruction.isConditional()) || instruction.isRet())) {
                  dataSeen.put(address + offset + 1, set);
                }
              }

              if (offset > 0) { // skip first byte of this instruction
                removeLabel(address + offset);
                
                if (address + offset <= maxEntryAddress) {
                    final int max = entryAddresses.length;
                    for (int i = 0; i != max; i++) {
                        final int entryAddress = entryAddresses[i];
                        if (address + offset == entryAddress
                          && code[entryAddress] > 0 && !isEntryPointOptional(address + offset)) {
                            // an entry point already marked as code must not become part of another instruction
                            ERROR_STREAM.println("Entry point " + Integer.toHexString(entryAddress) + " shouldn't be overwritten from " + Integer.toHexString(to));
                            return false;
                        }
                    }
                }

                // This interior byte already starts a counted instruction. If that instruction was
                // traversed more than once and is referenced, this returns msx_2 and leaves it
                // alone. Otherwise it is undone and must no longer be an instruction afterwards.
                if (code[address + offset] > 0 && isInstruction(address + offset)) {
                  if (code[address + offset] > 1 && seen.containsKey(address + offset)) {
                    ERROR_STREAM.println("Instruction to overwrite at " + Integer.toHexString(address + offset) + " is referenced by " + seen.get(address + offset));
                    return msx_2;
                  }
                  // we're overwriting real instructions
                  undoCode(address + offset, ramRomMap);
                  if (isInstruction(address + offset)) {
                    ERROR_STREAM.println("Failed to overwrite instruction at " + Integer.toHexString(address + offset) + "!");
                    return false;
                  } else {
                    ERROR_STREAM.println("Overwriting instruction at " + Integer.toHexString(address + offset) + "!");
                  }
                }
              }
            }
          }
        }

        // Each byte of a traversed instruction counts its visits, stopping at Byte.MAX_VALUE; zero
        // means it was never taken as code. A negative count is accepted only when it is -64; any
        // other negative value stops this path.
        for (int offset = 0; offset < instruction.getSize(); offset++) { // count touches or fail
          if (code[address + offset] < Byte.MAX_VALUE) {
            if (code[address + offset] < 0) {
              if (code[address + offset] != -64) {
                ERROR_STREAM.println("Negative code value at " + Integer.toHexString(address));
                return false;
              }
            } else {
              code[address + offset]++;
            }
          }
        }
        
        setInstruction(address, instruction);

        // record written addresses
        if (isSRAMaddress(currentState.getPC(), currentState)) { // SRAM
          final Value value = currentState.getSRAMvalue(currentState.getPC());
          if (value.getSource() != null && value.getSource().getSource() != null && getInstruction(value.getSource().getSource()) != null) {
            markSeen(currentState.getPC(), ramRomMap, currentState, value.getSource().getSource().getMin());
          }
          sramCode.put(mapSRAMaddress(currentState.getPC(), currentState), address);
        } else if (isRAMaddress(currentState.getPC())) { // RAM
          final Value value = currentState.getRAMvalue(currentState.getPC());
          if (value.getSource() != null && value.getSource().getSource() != null && getInstruction(value.getSource().getSource()) != null) {
            markSeen(currentState.getPC(), ramRomMap, currentState, value.getSource().getSource().getMin());
          }
          setRAMcodeAddress(mapRAMaddress(currentState.getPC()), address);
        }
        // Visited addresses are capped. Entry through the range analyze sets the cap to at least
        // 262,144.
        deque.push(address);
        if (deque.size() > maxViewedAddresses) {
          throw(new AbortException("Too many addresses visited! " + Integer.toHexString(address) + " from " + Integer.toHexString(to)));
        }

        // intercept illegal conditional RET inside an interrupt handler
        if (!isLR35902 && !msx_2 && (to == 0x0038 || to == 0x0066) && (instruction.getOpCode() & 0xFFC7) == 0xC0) {
          // 0xC0 (ret nz) 0xC8(ret z) 0xD0 (ret nc) 0xD8 (ret c) 0xE0 (ret po) 0xE8 (ret pe) 0xF0 (ret p) 0xF8 (ret m)
          ERROR_STREAM.println("Invalid return from interrupt handler at " + Integer.toHexString(address) + "!");
          return false;
        }

        // PC is advanced before analyzeInstruction, which also receives the fall-through address.
        currentState.addToPC(instruction.getSize());
        
        int newAddress = analyzeInstruction(state, instruction, address + instruction.getSize(), previous, currentState, to, jumpTargets, deque, depth + 1);

        if (isRAMaddress(currentState.getPC())) { // RAM
          setRAMcodeAddress(mapRAMaddress(currentState.getPC()), newAddress);
        }

        // A negative result means the next address comes from the state.
        if (newAddress < 0) {
          newAddress = currentState.getAddress(ramRomMap);
        }
        
        // A pending shouldReturn ends this level with that result. It is cleared first, so an
        // outer level does not see it again.
        if (Z80Disassembler.shouldReturn != null) {
          currentState.union(state.conditionalRetStates); // incorporate state mods in RETs
          
          final Boolean shouldReturn = Z80Disassembler.shouldReturn;
          Z80Disassembler.shouldReturn = null;
          return shouldReturn;
        }

        // If the new address's bank is in no slot, the current slot's bank becomes unknown (zero).
        // The next block then derives it again, falling back to the address's own bank.
        if (newAddress > dummyCartridge.getBankSize()) {
          final int romBank = getRomBank(newAddress);
          if (romBank != currentState.getBank3().getMin() && romBank != currentState.getBank2().getMin() && romBank != currentState.getBank1().getMin() && romBank != currentState.getBank0().getMin()) {
            // the bank of the new address is not selected in any slot, so the current slot's bank is unknown
            if (currentState.getSlot() == 3) {
              currentState.setBank3(Value.ZERO);
            } else if (currentState.getSlot() == 2) {
              currentState.setBank2(Value.ZERO);
            } else if (currentState.getSlot() == 1) {
              currentState.setBank1(Value.ZERO);
            } else if (currentState.getSlot() == 0) {
              currentState.setBank0(Value.ZERO);
            }
          }
        }

        if (hasBank2() && currentState.getSlot() == 2 && currentState.getBank2().getMin() == 0) {
          currentState.setBank2(getBank2(newAddress));
          if (currentState.getBank2().getMin() == 0) {
            currentState.setBank2(new Value(getRomBank(newAddress)));
            if (currentState.getBank2().getMin() == 0) {
              ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(newAddress).toUpperCase() + "!");
              return true;
            }
          }
        } else if (!msx_2 && currentState.getSlot() == 1 && currentState.getBank1().getMin() == 0) {
          currentState.setBank1(getBank1(newAddress));
          if (currentState.getBank1().getMin() == 0) {
            currentState.setBank1(new Value(getRomBank(newAddress)));
            if (currentState.getBank1().getMin() == 0) {
              ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(newAddress).toUpperCase() + "!");
              return true;
            }
          }
        }

        if (newAddress == to) {
          return true;
        }
        previous = instruction;
        address = currentState.getAddress(ramRomMap);
        instruction = getInstruction(memory, address);
      }
      return true;
    } catch (AbortException e) {
      ERROR_STREAM.println("Disassembly aborted: " + e.getMessage());
    } catch (Exception e) {
      // A ResolveAddressException is tolerated only when ALLOW_CALLS_TO_UNKNOWN_RAM is set. Aborts
      // and tolerated exceptions return true.
      if (!ALLOW_CALLS_TO_UNKNOWN_RAM || !(e instanceof ResolveAddressException)) {
        e.printStackTrace(ERROR_STREAM);
        return false;
      }
    }
    return true;
  }
	
	/** Analyzes a single instruction.
	 * @param dis disassembler state holding the memory and the RAM/ROM map
	 * @param currOp current instruction to analyze
	 * @param addr address following the instruction
	 * @param op2 previous instruction
	 * @param st register states
	 * @param handler entry point the analysis started from
	 * @param last address of the last jump in the first element
	 * @param ownPaths collects the analyzed paths
	 * @param depth current recursion depth
	 * @return address to continue from
	 */
	protected int analyzeInstruction(final DisassemblerState dis, final Z80Instruction currOp, int addr, final Z80Instruction op2, State st, final int handler, final int[] last, final IntDeque ownPaths, final int depth) {
		final int[] memory = dis.memory;
		final RamRomMap map = dis.ramRomMap;
		
		final Register[] regs = st.getRegs();
		final RegisterPair[] pairs = st.getRegPairs();
		final LinkedList<Value> stack = st.getStack();
		
		// The index prefix picks which pair stands in for HL. A prefix of 0xdd gives (6 & 5) = 4
		// and 0xfd gives (7 & 5) = 5; with no prefix the HL slot 2 is used.
		final int indexReplacement = currOp.getPrefix() > 0 ? (currOp.getPrefix() >> 5) & 5 : 2;
		
		if ((currOp.getOpCode() >> 6) == 0 && ((currOp.getOpCode() & 0xf) == 1 || (currOp.getOpCode() & 7) == 6)) {
			// 16 bit ld or 8 bit ld
            if ((currOp.getOpCode() & 0xf) == 1) {
            	// 16 bit ld
            	int pair = currOp.getOpCode() >> 4;
            	if (pair < 3) {
                    if (pair == 2)
                        pair = indexReplacement;
                    pairs[pair].ld(currOp.getArg(), addr-currOp.getSize(), false);
            	} else {
            		// Change stack pointer
            		// This invalidates all stack values
            		stack.clear();
            		// A new SP value makes every tracked stack entry and the return slot
            		// meaningless, so all of them are reset.
            		dis.retAddressStackPos = 0;
            		dis.retAddressValue = null;
            		st.setSpOffset(0);
            	}
            } else if ((currOp.getOpCode() & 7) == 6) {
                // 8 bit ld
                // Take bits 3, 4 and 5 to determine what registers to load into
                final int target = (currOp.getOpCode() >> 3) & 7;
                if (target == 6) {
                    // ld into memory
                	if (currOp.getPrefix() > 0 && op2.getOpCode() == currOp.getOpCode() && currOp.getDisplacement()-op2.getDisplacement() == 1 && op2.getDisplacement() == 0) {
                		final int pointer = (currOp.getArg() << 8) | op2.getArg();
                		if (pointer > 0 && pointer < 0x8000 && !isCode(pointer))
                			functionPointers.set(pointer);
                	}
                    WRITE_BYTE(memory, map, pairs[indexReplacement].getValue(), currOp.getDisplacement(), new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), st);
                } else {
                    // ld into register
                    regs[target].ld(new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)));
                }
            }
            
        } else if ((currOp.getOpCode() >> 6) == 0 && ((currOp.getOpCode() & 7) == 3 || (currOp.getOpCode() & 7) == 4 || (currOp.getOpCode() & 7) == 5)) {
        	// 16 bit inc or dec
            // 8 bit inc or dec
            if ((currOp.getOpCode() & 7) == 3) {
            	// 16 bit inc or dec
            	int pair = currOp.getOpCode() >> 4;
            	if (pair < 3) {
	            	if (pair == 2) {
	            		pair = indexReplacement;
	            	}
		            // Dec or inc
            		if ((currOp.getOpCode() & 8) != 0)
	                    pairs[pair].dec();
            		else
	                    pairs[pair].inc();
            	} else {
            		// Adjust stack pointer
	            	dis.retAddressStackPos += (currOp.getOpCode() & 8) != 0 ? 1 : -1;
            		st.setSpOffset(st.getSpOffset() + ((currOp.getOpCode() & 8) != 0 ? -1 : 1));
            	}
            } else if ((currOp.getOpCode() & 7) == 4) {
            	// inc
                // Take bits 3, 4 and 5 to determine what register to increment
                final int target = (currOp.getOpCode() >> 3) & 7;
                // The flag is true only when the previous instruction is JR NC with offset 1,
                // which jumps over exactly this one-byte INC.
                if (target != 6)
                    regs[target].inc(op2 != null && op2.getOpCode() == 0x30 && op2.getArg() == 1);
                else
                    WRITE_BYTE(memory, map, pairs[indexReplacement].getValue(), currOp.getDisplacement(), Value.newUnknownValue(0xff), st);
			} else if ((currOp.getOpCode() & 7) == 5) {
            	// dec
                // Take bits 3, 4 and 5 to determine what register to decrement
                final int target = (currOp.getOpCode() >> 3) & 7;
                if (target != 6)
                    regs[target].dec();
                else
                    WRITE_BYTE(memory, map, pairs[indexReplacement].getValue(), currOp.getDisplacement(), Value.newUnknownValue(0xff), st);
			}
            
		} else if ((currOp.getOpCode() >> 6) == 1) {
			LD_r_r(currOp, st, memory, map, indexReplacement);
            
        } else if ((currOp.getOpCode() >> 6) == 2) {
        	ALUOP_A_r(currOp, st, memory, map, indexReplacement);
        	
		} else if ((currOp.getOpCode() & 0xff00) == 0xcb00) {
            CB(currOp, st, memory, map, indexReplacement);
            
		} else if ((currOp.getOpCode() & 0xcf) == 0xc1) {
			// pop
			
            int pair = (currOp.getOpCode() >> 4) & 3;
            if (pair == 2)
                pair = indexReplacement;

            if (!stack.isEmpty()) {
            	// There is a previous push(), so we can use its values
	            pairs[pair].value = stack.pop();
            	
            	// Each push adds three entries: the high byte, then the low byte, then the pair
            	// value on top. A sits in the odd slot regs[7] while F is regs[6], so AF swaps the
            	// parity compared to BC (B = regs[0], C = regs[1]). The pops mirror the push
            	// order.
            	if (pair == 3) {
                    regs[pair << 1].setValue(stack.pop());
                    regs[(pair << 1) | 1].setValue(stack.pop());
            	} else {
                    regs[(pair << 1) | 1].setValue(stack.pop());
                    regs[pair << 1].setValue(stack.pop());
            	}
            	// A position of 0 means this pop takes the word where the return address was
            	// stored, so it is kept as the popped return value.
            	if (dis.retAddressStackPos == 0) {
            		dis.retAddressValue = pairs[pair].getValue();
            	}
            } else {
            	// There was no push preceding this, so the values are unknown
            	pairs[pair].value = null;
            	regs[(pair << 1) | 1].setValue(Value.newUnknownValue(0xff));
            	regs[pair << 1].setValue(Value.newUnknownValue(0xff));
            }
            
            // SP offset and return-address position move in opposite directions; a pop raises SP
            // by 2 and brings the return slot 2 bytes closer.
            st.setSpOffset(st.getSpOffset() + 2);
            dis.retAddressStackPos -= 2;
			
		} else if ((currOp.getOpCode() & 0xcf) == 0xc5) {
			// push
			
            int pair = (currOp.getOpCode() >> 4) & 3;
            if (pair == 2)
                pair = indexReplacement;
            
            // Push the pair to the stack
            if (pair == 3) {
            	stack.push(regs[(pair << 1) | 1].getValue());
            	stack.push(regs[pair << 1].getValue());
            } else {
            	stack.push(regs[pair << 1].getValue());
            	stack.push(regs[(pair << 1) | 1].getValue());
            }
            // The pair value is pushed last so that a pop sees it first.
            stack.push(pairs[pair].value);
            
            st.setSpOffset(st.getSpOffset() - 2);
            dis.retAddressStackPos += 2;
		
        } else {
		
			switch (currOp.getOpCode()) {
				
			case 0x02 :
				// LD (BC), A
	            WRITE_BYTE(memory, map, pairs[0].getValue(), regs[7].getValue(), st);
				break;
				
			case 0x07 :
				// RLCA
    			regs[7].rlc();
				break;
				
			case 0x08 :
				st.exAF();
				break;
				
			case 0x09 :
				// ADD HL,BC
				pairs[indexReplacement].add(pairs[0]);
				break;
				
			case 0x0a :
				// LD A, (BC)
				regs[7].setValue(READ_BYTE(memory, map, pairs[0].getValue(), st));
				break;
				
			case 0x0f:
			    // RRCA
    			regs[7].rrca();
			    break;
				
			case 0x10 :
				// DJNZ $xx
				// This is for jr only and will therefore be relative
				if (!isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize())) {
					final State newState = new State(st);
					newState.djnz();
	                if (isRAMaddress(st.getPC()))
	        			setRAMcodeAddress(mapRAMaddress(st.getPC()+currOp.getArg()), addr+currOp.getArg());
	                markSeen((st.getPC() + currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
					// An offset of 0 targets the next instruction, which the fall-through already
					// covers. A failed branch does not end the path when it started at the first
					// entry point.
					if (currOp.getArg()==0 || analyze(dis, (st.getPC()+currOp.getArg()) & 0xffff, addr-currOp.getSize(), -1, last, newState, depth+1, ownPaths) || getEntryPoints().length > 0 && handler == getEntryPoints()[0]) {
						break;
					} else {
						shouldReturn = Boolean.FALSE;
						return addr;
					}
				}
				break;

			case 0x12 :
				// LD (DE), A
	            WRITE_BYTE(memory, map, pairs[1].getValue(), regs[7].getValue(), st);
				break;
				
			case 0x17 :
				// RLA
    			regs[7].rl();
				break;

			case 0x18 :
				// JR +XXH
				if (currOp.getArg() == -currOp.getSize()) {
					// jr $ is often used to wait for an interrupt
					addPath(addr-currOp.getSize(), last[0]);
                    markSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
					shouldReturn = Boolean.TRUE;
					st.popPC();
					return addr;	// Do not follow through
				} else if (currOp.getArg() < 0 && isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize()) && isLoop(addr-currOp.getSize())) {	// Backward jump into an already seen loop
					shouldReturn = Boolean.TRUE;
					return addr;
                } else {
                    if (isRAMaddress(st.getPC()))
            			setRAMcodeAddress(mapRAMaddress(st.getPC()+currOp.getArg()), addr+currOp.getArg());
                    addPath(addr-currOp.getSize(), last[0]);
                    last[0] = addr-currOp.getSize();
                    markSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
                    // The PC wraps to 16 bits; for example, 0xfffe + 4 becomes 0x0002.
                    st.addToPC(currOp.getArg());
                    st.setPC(st.getPC() & 0xffff);
                }
				break;
				
			case 0x19 :
				// ADD HL,DE
				pairs[indexReplacement].add(pairs[1]);
				break;
				
			case 0x1a :
				// LD A, (DE)
				regs[7].setValue(READ_BYTE(memory, map, pairs[1].getValue(), st));
				break;
				
			case 0x1f:
				// RRA
    			regs[7].rr();
				break;
				
			case 0x20 :
				// JR NZ
			case 0x28 :
				// JR Z
				addr = JR_cc(dis, currOp, st, addr, handler, last, depth+1, ownPaths);
				if (shouldReturn != null)
					return addr;
				break;
				
			case 0x22 :
				// LD (nn), HL
				LD_nn_rr(currOp, st, memory, map, pairs[indexReplacement]);
				break;
				
			case 0x27 :
				// DAA
				regs[7].setValue(Value.newUnknownValue(regs[7].getSource(), 0x99));
				break;
				
			case 0x29 :
				// ADD HL,HL
				pairs[indexReplacement].add(pairs[indexReplacement]);
				break;
				
			case 0x2a :
				// LD HL, (nn)
				READ_WORD(pairs[indexReplacement], memory, map, new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), st);
				break;
				
			case 0x2f :
				// CPL
    			regs[7].cpl();
				break;
				
			case 0x30 :
				// JR NC
				
                if (op2.getOpCode() == 0xfe) {
                	// $fe is cp
                	// Since we compare like this:
                	//   a>x
                	// We adjust the following as such:
                	//   a = (a_min, x-1]  a = (x, a_max]
                	if (!isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize())) {
                    	markSeen((st.getPC() + currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
                    	final State correctedState = new State(st);
                        if (op2.getArg() > regs[7].getValue().getMin())
                    		correctedState.getRegs()[7].setValue(regs[7].getValue().newValue(op2.getArg(), regs[7].getValue().getMax()));
                    	if (currOp.getArg()==0 || analyze(dis, (st.getPC()+currOp.getArg()) & 0xffff, addr-currOp.getSize(), -1, last, correctedState, depth+1, ownPaths) || getEntryPoints().length > 0 && handler == getEntryPoints()[0]) {
                    	} else {
    						shouldReturn = Boolean.FALSE;
    						return addr;
    					}
                	}
					// With n <= 0, A can never be below n, so the fall-through cannot be reached.
					// The path ends unless this is the first entry point's handler.
					if (op2.getArg() <= 0 && (getEntryPoints().length <= 0 || handler != getEntryPoints()[0])) {
						// Stop going back
						shouldReturn = Boolean.TRUE;
						return addr;
					}
                	if (op2.getArg() <= regs[7].getValue().getMax())
                		regs[7].setValue(regs[7].getValue().newValue(regs[7].getValue().getMin(), op2.getArg()-1));
                	
                } else {
					addr = JR_cc(dis, currOp, st, addr, handler, last, depth+1, ownPaths);
					if (shouldReturn != null)
						return addr;
                }
				break;
				
			case 0x32 :
				// LD (nn), A
				WRITE_BYTE(memory, map, new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), regs[7].getValue(), st);
				break;
				
			case 0x38 :
				// JR C
				
                if (op2.getOpCode() == 0xfe && op2.getArg() > 0) {
                	// $fe is cp
                	// Since we compare like this:
                	//   a<x
                	// We adjust the following as such:
                	//   a = (a_min, x-1]  a = (x, a_max]
                	if (!isSeen((st.getPC()+currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize())) {
                    	markSeen((st.getPC() + currOp.getArg()) & 0xffff, map, st, addr-currOp.getSize());
                    	final State correctedState = new State(st);
                        if (op2.getArg() <= regs[7].getValue().getMax())
                    		correctedState.getRegs()[7].setValue(regs[7].getValue().newValue(regs[7].getValue().getMin(), op2.getArg()-1));
                    	if (currOp.getArg()==0 || analyze(dis, (st.getPC()+currOp.getArg()) & 0xffff, addr-currOp.getSize(), -1, last, correctedState, depth+1, ownPaths) || getEntryPoints().length > 0 && handler == getEntryPoints()[0]) {
                    	} else {
    						shouldReturn = Boolean.FALSE;
    						return addr;
    					}
                	}
                	if (op2.getArg() > regs[7].getValue().getMin())
                		regs[7].setValue(regs[7].getValue().newValue(op2.getArg(), regs[7].getValue().getMax()));
                	
                } else if (op2 instanceof LR35902Instruction && (op2.getOpCode() & 0xfff8) == 0xcb30) {
					// After a SWAP, rewrite the bytes as RET NZ and NOP and decode them again
                    addr -= currOp.getSize();
                    removeInstruction(addr);
                    code[addr] = (byte) 0xc0;
                    code[addr+1] = 0;
                    st.setPC(st.getPC()-1);
					
				} else {
					addr = JR_cc(dis, currOp, st, addr, handler, last, depth+1, ownPaths);
					if (shouldReturn != null)
						return addr;
                }
				break;
				
			case 0x39 :
				// ADD HL,SP
				pairs[indexReplacement].addSP();
				break;
				
			case 0x3a :
				// LD A, (nn)
				regs[7].setValue(READ_BYTE(memory, map, new Value(currOp.getArg(), toAddress(st.getPC() - currOp.getSize(), map, st)), st));
				break;
				
			case 0xc0 :
				// RET NZ
			case 0xc8 :
				// RET Z
			case 0xd0 :
				// RET NC
			case 0xd8 :
				// RET C
			case 0xe0 :
				// RET PO
			case 0xe8 :
				// RET PE
			case 0xf0 :
				// RET P
			case 0xf8 : {
				// RET M
				if (dis.retAddressStackPos > 0 && !stack.isEmpty()) {
					// Follow the return address on the stack in a copy of the state
					final State retState = new State(st);
					retState.getStack().pop();
					final Value returnAddrLO = (Value) retState.getStack().pop();
					final Value returnAddrHI = (Value) retState.getStack().pop();
					if (!returnAddrLO.isUnique() || !returnAddrHI.isUnique() || returnAddrHI.getSource().getMin()-returnAddrLO.getSource().getMin() != 1)
						break;
					final int convergence = returnAddrHI.getMin()<<8 | returnAddrLO.getMin();
					if (!isROMaddress(convergence, st) || isSeen(convergence, map, retState, returnAddrLO.getSource().getMin()))
						break;
					// Targets already proven bad are never analyzed again. On failure, the found
					// code and any label created here are removed.
					if (!badCode.get(convergence)) {
						final boolean preexisted = hasLabel(convergence);
						markSeen(convergence, map, retState, returnAddrLO.getSource().getMin());
						overridingRet.set(returnAddrLO.getSource().getMin());
						final ArrayIntDeque newPaths = new ArrayIntDeque();
						if (!analyze(dis, convergence, returnAddrLO.getSource().getMin(), -1, new int[] {-1}, retState, depth+1, newPaths)) {
							// Remove the code found along this path again
							undoCode(newPaths, map);
							if (!preexisted)
								removeLabel(convergence);
							badCode.set(convergence);
						} else
							ownPaths.pushAll(newPaths);
					}
				}
				// The state is saved as a snapshot because st goes on along the not-taken side of
				// the return.
				dis.conditionalRetStates.add(unmodifiableState(st));
				break;
			}
				
			case 0xc2 :
				// JP NZ, $xxxx
			case 0xca :
				// JP Z, $xxxx
			case 0xd2 :
				// JP NC, $xxxx
			case 0xda :
				// JP C, $xxxx
			case 0xe2 :
				// JP PO, $xxxx
			case 0xea :
				// JP PE, $xxxx
			case 0xf2 :
				// JP P, $xxxx
			case 0xfa :
				// JP M, $xxxx
				if (!isSeen(currOp.getArg(), map, st, addr-currOp.getSize())) {
					markSeen(currOp.getArg(), map, st, addr-currOp.getSize());
					if (!analyze(dis, currOp.getArg(), addr-currOp.getSize(), -1, new int[] {-1}, new State(st), depth+1, ownPaths) && !(getEntryPoints().length > 0 && handler == getEntryPoints()[0])) {
						shouldReturn = Boolean.FALSE;
						return addr;
					}
				}
				break;
				
			case 0xc3 : {
				// JP $xxxx
				for (final int entryPoint : instance.getEntryPoints()) {
					if (currOp.getArg() == entryPoint && isCode(entryPoint)) {
						// Jump back to an entry point
						shouldReturn = Boolean.TRUE;
						return addr;
					}
				}
				// RAM that holds a known JP nn (0xc3, low, high) is followed to its target. For
				// example, C3 34 12 at 0xc000 jumps to 0x1234. The table is keyed by 0xc001, the
				// address of the low byte, which keeps memoryJump and memoryTables in step.
				if (instance.isRAMaddress(currOp.getArg())) {
					final Value localValue = st.getRAMvalue(currOp.getArg());
					if (localValue != null && localValue.isUnique() && localValue.getMin() == 0xc3 && st.getRAMvalue(currOp.getArg()+1) != null && st.getRAMvalue(currOp.getArg()+1).isUnique() && st.getRAMvalue(currOp.getArg()+2) != null && st.getRAMvalue(currOp.getArg()+2).isUnique()) {
						// Jump to a known jump instruction in RAM
						final int target = st.getRAMvalue(currOp.getArg()+2).getMin() << 8 | st.getRAMvalue(currOp.getArg()+1).getMin();
						if (isSeen(target, map, st, addr-currOp.getSize()) && isLoop(addr-currOp.getSize())) {
							shouldReturn = Boolean.TRUE;
							return addr;
						}
						addPath(addr-currOp.getSize(), last[0]);
						last[0] = addr-currOp.getSize();
						markSeen(target, map, st, addr-currOp.getSize());
						st.setPC(target);
						// Add the memory table so we can create the memory jumps later
						if (!memoryTables.containsKey(currOp.getArg()+1)) {
							memoryTables.put(currOp.getArg()+1, new Table(0, 0, toAddress(currOp.getArg()+1, map, st), null, st));
							memoryJump.set(currOp.getArg()+1);
						}
						break;
					}
				} else if (isBiosAddress(currOp.getArg(), st)) {
					// BIOS jump
					shouldReturn = Boolean.TRUE;
					return addr;
				}
				if (isSeen(currOp.getArg(), map, st, addr-currOp.getSize()) && isLoop(addr-currOp.getSize())) {
					shouldReturn = Boolean.TRUE;
					return addr;
				}
				addPath(addr-currOp.getSize(), last[0]);
				last[0] = addr-currOp.getSize();
				markSeen(currOp.getArg(), map, st, addr-currOp.getSize());
				st.setPC(currOp.getArg());
				// The bytes after an unconditional jump do not continue this path, so -1 is
				// returned and the new PC holds the continuation.
				addr = -1;
				break;
			}
				
			case 0xc6 :
				// ADD A,$xx
            	regs[7].add(currOp.getArg());
				break;
				
			case 0xcc :
				// CALL Z, $xxxx
			case 0xdc :
				// CALL C, $xxxx
			case 0xfc :
				// CALL M, $xxxx
			case 0xd4 :
				// CALL NC, $xxxx
			case 0xf4 :
				// CALL P, $xxxx
			case 0xe4 :
				// CALL PO, $xxxx
			case 0xec :
				// CALL PE, $xxxx
			case 0xc4 :
				// CALL NZ, $xxxx
			case 0xcd : {
				// CALL $xxxx
				if (isBiosAddress(currOp.getArg(), st)) {
					// BIOS call
					break;
				}
				
				final State stateBefore = st;
				// A conditional call works on a copy, which is merged back into the original state
				// after the call. An unconditional call changes st directly.
				if (currOp.getOpCode() != 0xcd)
					st = new State(st);
				
				final int pcBefore = st.getPC();
				
				try {
					boolean resolved = false;
	                if (instance.isRAMaddress(currOp.getArg())) {
	                	// Check to see if we have prematurely encountered a function pointer to the RAM address
	                	if (memoryJump.get(currOp.getArg()+1)) {
	                		// Already seen this address, so we know a memory table follows
	                		// Check to see if we need to create a memory jump
	                		final Table table = memoryTables.get(currOp.getArg()+1);
	                		if (table != null) {
		                		if (table.start != 0)
		                			memoryJumps.put(table.source.getMin() << 16 | currOp.getArg()+1, new MemoryJump(table.source.getMin(), table.start, st));
		                		resolved = true;
	                		}
	                	} else {
		                	final Value localValue = st.getRAMvalue(currOp.getArg());
		                	if (localValue != null && localValue.isUnique() && localValue.getMin() == 0xc3 && st.getRAMvalue(currOp.getArg()+1) != null && st.getRAMvalue(currOp.getArg()+1).isUnique() && st.getRAMvalue(currOp.getArg()+2) != null && st.getRAMvalue(currOp.getArg()+2).isUnique()) {
		        				final int addr2 = st.getRAMvalue(currOp.getArg()+2).getMin() << 8 | st.getRAMvalue(currOp.getArg()+1).getMin();
		        				// Known jump instruction in RAM, so follow its target
		        				markSeen(addr2, map, st, addr-currOp.getSize());
		        		        if (!analyze(dis, addr2, addr-currOp.getSize(), -1, new int[] {-1}, st, depth+1, ownPaths) && !(getEntryPoints().length > 0 && handler == getEntryPoints()[0])) {
		    						shouldReturn = Boolean.FALSE;
		    						return addr;
		        		        }
		        				resolved = true;
		                	}
		                	// Add the memory table so we can create the memory jumps later
		                	if (!memoryTables.containsKey(currOp.getArg()+1)) {
		                		memoryTables.put(currOp.getArg()+1, new Table(0, 0, toAddress(currOp.getArg()+1, map, st), null, st));
		                		memoryJump.set(currOp.getArg()+1);
		                	}
	                	}
					}
	                if (!resolved) {
	                    // Check whether the called routine starts with a pop, taking the return address off the stack
	                    final int regSPold = st.getSpOffset();
	                    // A called ROM routine that starts with POP takes the return address off
	                    // the stack. For these the real return address is pushed and recorded, so
	                    // what the routine does with it can be checked afterwards.
	                    final boolean isRetCall = instance.isROMaddress(currOp.getArg(), st) && (getInstruction(memory, RESOLVE_ADDRESS(currOp.getArg(), map, st)).getOpCode() & 0xcf) == 0xc1;
	                    // Adjust stack pointer
	                    st.setSpOffset((op2 != null && op2.getOpCode() == 0x33) ? 1 : 0);
	                    if (isRetCall) {
	    					retAddresses.push(addr);
	    					// Pseudo push to SP
	    					st.pushPC();
	                    } else {
	    					// Pseudo push to SP
	    					st.setSpOffset(st.getSpOffset()+2);
	                    }
	                    // Remember stack size
	                    final int stackSize = stack.size();
	                    markSeen(currOp.getArg(), map, st, addr-currOp.getSize());
				        // On failure, the pseudo push and the SP offset are undone before the path
				        // is dropped.
				        if (!analyze(dis, currOp.getArg(), addr-currOp.getSize(), -1, new int[] {-1}, st, depth+1, ownPaths) && !(getEntryPoints().length > 0 && handler == getEntryPoints()[0])) {
	    					if (isRetCall)
	    						st.popPC();
	    					st.setSpOffset(regSPold);
	    					shouldReturn = Boolean.FALSE;
	    					return addr;
				        }
	                    // Restore SP
						st.setSpOffset(regSPold);
	                    // Restore stack
	    				if (isRetCall) {
	                        // Stack entries come in threes per pushed pair, so they are removed
	                        // three at a time until the stack is back to its size before the call.
	                        while (stack.size() > stackSize) {
	                            stack.pop();
	                            stack.pop();
	                            stack.pop();
	                        }
	                        st.setPC(pcBefore);
	        				final int returnAddr = st.popPC();
	        				// If the recorded return address was replaced, or the popped PC is not
	        				// the one before the call, the routine does not return to the call
	        				// site and this path ends.
	        				if (retAddresses.pop() != addr) {
	        					// A different return address than the one of this call was popped
	        					shouldReturn = Boolean.TRUE;
	        					return addr;
	        				}
	        				if (returnAddr != pcBefore) {
	        					// We return to a different position than originally intended
	        					shouldReturn = Boolean.TRUE;
	        					return addr;
	        				}
	    				}
	                }
				} catch (final ResolveAddressException e) {
					// A call into RAM whose contents are not known either ends the path with an
					// error or, if allowed, is stepped over.
					if (!ALLOW_CALLS_TO_UNKNOWN_RAM) {
						ERROR_STREAM.println("Call to unknown RAM from "+Integer.toHexString(addr-currOp.getSize()));
						shouldReturn = Boolean.FALSE;
						return addr;
					}
				}
				
				// The not-taken state takes in the result of the call, and both continue at the
				// instruction after the call.
				if (st != stateBefore)
					stateBefore.union(st);
				stateBefore.setPC(pcBefore);
				break;
			}
				
			case 0xc7 :	// RST 00H
			case 0xd7 :	// RST 10H
			case 0xdf :	// RST 18H
			case 0xe7 :	// RST 20H
			case 0xef :	// RST 28H
			case 0xf7 :	// RST 30H
			case 0xff :	// RST 38H
			case 0xcf : {	// RST 08H
				if (currOp.getOpCode() == 0xc7 && !allowRST0H()) {
					// Reset
					shouldReturn = Boolean.TRUE;
					return addr;
				}
				// The RST target is the opcode minus 0xc7; for example, 0xcf gives 0x08 and 0xff
				// gives 0x38. An RST placed at its own target would loop forever, so its code is
				// removed and the path fails.
				if (addr-currOp.getSize() == currOp.getOpCode()-0xc7) {
					// Reset loop
					ERROR_STREAM.println("RST "+Integer.toHexString(currOp.getOpCode()-0xc7)+"H encountered that loops to itself from "+Integer.toHexString(handler)+"!");
					shouldReturn = Boolean.FALSE;
					undoCode(addr-currOp.getSize(), map);
					return addr;
                } else if (currOp.getOpCode() == 0xff) {
    				// A second 0xff right after RST 38H, or RST 38H inside the 0x38 handler
    				// itself, is treated as invalid code.
    				if (memory[addr] == currOp.getOpCode()) {
    					ERROR_STREAM.println("Consecutive RST "+Integer.toHexString(currOp.getOpCode()-0xc7)+"H encountered at "+Integer.toHexString(addr-currOp.getSize())+"!");
    					shouldReturn = Boolean.FALSE;
    					return addr;
                    } else if (handler == 0x38) {
    					ERROR_STREAM.println("RST 38H encountered in interrupt handler at "+Integer.toHexString(addr-currOp.getSize())+"!");
    					shouldReturn = Boolean.FALSE;
    					return addr;
                    } else if (!allowRST38H()) {
    					ERROR_STREAM.println("RST "+Integer.toHexString(currOp.getOpCode()-0xc7)+"H encountered at "+Integer.toHexString(addr-currOp.getSize())+"!");
    					shouldReturn = Boolean.FALSE;
    					return addr;
                    } else if (isSeen(0x38, map, st, addr-currOp.getSize())) {
    					shouldReturn = Boolean.TRUE;
    					return addr;
                    }
                }
				
				// Push to retAddresses stack
				retAddresses.push(addr);
				
				// This holds the PC to return to, not a stack pointer.
				int currSP = st.getPC();
				st.pushPC();
                    final int stackSize = stack.size();
                    markSeen(currOp.getOpCode()-0xc7, map, st, addr-currOp.getSize());
			        if (!analyze(dis, currOp.getOpCode()-0xc7, addr-currOp.getSize(), -1, new int[] {-1}, st, depth+1, ownPaths)) {
				    					st.popPC();
				    					shouldReturn = Boolean.FALSE;
				    					return addr;
				        }
                    // Restore stack
                    while (stack.size() > stackSize) {
                        stack.pop();
                        stack.pop();
                        stack.pop();
                    }
                    
                    st.setPC(currSP);
				final int convergence = st.popPC();
				// The restart routine may move the return address up to 3 bytes past the RST to
				// skip inline data. For example, a delta of 2 resumes 2 bytes later. Any other
				// change ends the path.
				final int retDelta = retAddresses.pop() - addr;
				if (retDelta > 0 && retDelta <= 3) {
					// The return address was moved up to three bytes past the RST
                    st.addToPC(retDelta);
					currSP += retDelta;
				} else if (retDelta != 0) {
    					shouldReturn = Boolean.TRUE;
    					return addr;
				}
				// If the popped PC does not match the expected return point, the path ends after
				// this instruction.
				if (convergence != currSP)
				// Check convergence
					shouldReturn = Boolean.TRUE;
				break;
			}
				
			case 0xc9 :
				// RET
			case 0xed45 :
				// RETN
			case 0xed4d :
				// RETI
			case 0xed55 :
			case 0xed5d :
			case 0xed65 :
			case 0xed6d :
			case 0xed75 :
			case 0xed7d :
				// A RET right after LD SP,nn (0x31) returns to the word stored at nn. This is not
				// done when that target was already seen and this is a loop.
				if (op2.getOpCode() == 0x31 && (!isSeen(READ_WORD(memory, op2.getArg()), map, st, addr-currOp.getSize()) || !isLoop(addr-currOp.getSize()))) {
					// Stack pointer was set directly, so return to the word it points to
					addPath(addr-currOp.getSize(), last[0]);
					last[0] = addr-currOp.getSize();
                    markSeen(READ_WORD(memory, op2.getArg()), map, st, addr-currOp.getSize());
					st.setPC(READ_WORD(memory, op2.getArg()));
					break;
				}
				// PUSH rr followed by RET is handled as a jump through rr.
				if ((op2.getOpCode() & 0xcf) == 0xc5) {
					// PUSH rr followed by RET means jumping/calling into the address pointed to by rr
					int pair = (op2.getOpCode() >> 4) & 3;
					if (pair == 2)
						pair = indexReplacement;
					if (JP_rr(dis, currOp, st, pair, addr, depth+1, ownPaths))
						return addr;
				}

				if (dis.retAddressStackPos > 0 && !stack.isEmpty()) {
					// Follow the return address that was put on the stack
					stack.pop();
					Value returnAddrLO = stack.pop();
					Value returnAddrHI = stack.pop();
					// The value is not taken as a return address if its high byte can take more
					// than two values, if either byte has no source, or if the high byte was not
					// read one byte above the low byte or its extra source.
					if (returnAddrHI.getMax()-returnAddrHI.getMin()>1 || returnAddrHI.getSource() == null || returnAddrLO.getSource() == null || returnAddrHI.getSource().getMin()-returnAddrLO.getSource().getMin() != 1 && (returnAddrLO.getSource().getAdditional() == null || returnAddrHI.getSource().getMin()-returnAddrLO.getSource().getAdditional().getMin() != 1)) {
						// Do not treat as call
						shouldReturn = Boolean.TRUE;
						return addr;
					}
                        final int convergence = returnAddrHI.getMin()<<8 | returnAddrLO.getMin();
                        if (!isROMaddress(convergence, st) || isSeen(convergence, map, st, returnAddrLO.getSource().getMin())) {
                            // Do not treat as call
    						shouldReturn = Boolean.TRUE;
    						return addr;
                        } else {
						    // Save it as a jump table/function pointer
                        	if (returnAddrLO.getSource().getSource() != null && !isCode(returnAddrLO.getSource().getMin()))
                                addTable(jumpTables, returnAddrLO.getSource().getMin(), returnAddrLO.getSource().getMin()+2, returnAddrLO.getSource().getSource(), null, st);
	                        if (!badCode.get(convergence)) {
		                        final boolean preexisted = hasLabel(convergence);
		                        markSeen(convergence, map, st, returnAddrLO.getSource().getMin());
		                        overridingRet.set(returnAddrLO.getSource().getMin());
		                        final ArrayIntDeque newPaths = new ArrayIntDeque();
		                        if (!analyze(dis, convergence, returnAddrLO.getSource().getMin(), -1, new int[] {-1}, st, depth+1, newPaths)) {
		    						// Remove the code found along this path again
                                    undoCode(newPaths, map);
                                    if (!preexisted)
                                        removeLabel(convergence);
                                    badCode.set(convergence);
		                        } else
		                        	ownPaths.pushAll(newPaths);
	                        }
                        }
				}
				// A plain return always ends the current path.
				shouldReturn = Boolean.TRUE;
				return addr;

			case 0xce:
				// ADC A, $xx
				regs[7].adc(currOp.getArg());
				break;
				
			case 0xd3 :
				// OUT (nn), A
				markPortSeen(currOp.getArg(), addr-currOp.getSize());
				break;
				
			case 0xd6 :
			// SBC A,n (0xde) is tracked like SUB, without the carry.
			case 0xde :
				// SUB A,$xx
            	regs[7].sub(currOp.getArg());
				break;
				
			case 0xd9 :
				// EXX
				st.exx();
				break;
				
			case 0xdb :
				// IN A, (nn)
				regs[7].setValue(Value.newUnknownValue(0xff));
				markPortSeen(currOp.getArg(), addr-currOp.getSize());
				break;
			
			case 0xe3 : {
				// EX (SP), HL
				EX_SP_HL(dis, st, indexReplacement, addr);
			}
				break;

			case 0xe6 :
				// AND
            	regs[7].and(currOp.getArg());
				break;
				
			case 0xe9:
				// JP (HL)
				if (!JP_rr(dis, currOp, st, indexReplacement, addr, depth+1, ownPaths)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xeb :
				// EX DE, HL
				pairs[1].ex(pairs[2]);
				break;
			
			case 0xee :
				// XOR
            	regs[7].xor(currOp.getArg());
				break;

			case 0xf6:
				// OR A, $xx
            	regs[7].or(currOp.getArg());
				break;
				
			case 0xf9:
				// SP,HL
				st.ldSP(pairs[indexReplacement]);
				break;

			case 0xed40:
			case 0xed48:
			case 0xed50:
			case 0xed58:
			case 0xed60:
			case 0xed68:
			case 0xed70:
			case 0xed78:
				// IN r, (C)
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xed41:
			case 0xed49:
			case 0xed51:
			case 0xed59:
			case 0xed61:
			case 0xed69:
			case 0xed71:
			case 0xed79:
				// OUT (C), r
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xed42:
				// SBC HL, BC
				pairs[indexReplacement].sub(pairs[0]);
				break;
				
			case 0xed43:
				// LD (nn), BC
				LD_nn_rr(currOp, st, memory, map, pairs[0]);
				break;
				
			case 0xed44:
				// NEG
				regs[7].neg();
				break;
				
			case 0xed4a:
				// ADC HL, BC
				pairs[indexReplacement].add(pairs[0]);
				break;
				
			case 0xed4b:
				// LD BC, (nn)
				READ_WORD(pairs[0], memory, map, new Value(currOp.getArg(), toAddress(st.getPC()-currOp.getSize(), map, st)), st);
				break;
				
			case 0xed52:
				// SBC HL, DE
				pairs[indexReplacement].sub(pairs[1]);
				break;
				
			case 0xed53:
				// LD (nn), DE
				LD_nn_rr(currOp, st, memory, map, pairs[1]);
				break;
				
			case 0xed5a:
				// ADC HL, DE
				pairs[indexReplacement].add(pairs[1]);
				break;
				
			case 0xed5b:
				// LD DE, (nn)
				READ_WORD(pairs[1], memory, map, new Value(currOp.getArg(), toAddress(st.getPC()-currOp.getSize(), map, st)), st);
				break;
				
			case 0xed5f:
				// LD A, R
                regs[7].ld(Value.newUnknownValue(0xff));
				break;
				
			case 0xed62:
				// SBC HL, HL
				pairs[indexReplacement].sub(pairs[indexReplacement]);
				break;
				
			case 0xed6a:
				// ADC HL, HL
				pairs[indexReplacement].add(pairs[indexReplacement]);
				break;
				
			case 0xed73:
				// LD (nn), SP
				LD_nn_SP(currOp, st);
				break;
				
			case 0xeda0 :
				// LDI
				WRITE_BYTE(memory, map, pairs[1].getValue(), READ_BYTE(memory, map, pairs[2].getValue(), st), st);
				pairs[0].dec();
				pairs[1].inc();
				pairs[2].inc();
				break;
				
			case 0xeda2 :
			case 0xedaa :
			case 0xedb2 :
			case 0xedba :
				// INI, IND, INIR, INDR
				// (HL) should be unknown
				WRITE_BYTE(memory, map, pairs[2].getValue(), Value.newUnknownValue(0xff), st);
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xeda3 :
				// OUTI
				READ_BYTE(memory, map, pairs[2].getValue(), st);
				// Increment after read
				pairs[2].inc();
				// Decrement after write
				regs[0].dec();
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xeda8 :
				// LDD
				WRITE_BYTE(memory, map, pairs[1].getValue(), READ_BYTE(memory, map, pairs[2].getValue(), st), st);
				pairs[0].dec();
				pairs[1].dec();
				pairs[2].dec();
				break;
				
			case 0xedab :
				// OUTD
				READ_BYTE(memory, map, pairs[2].getValue(), st);
				// Decrement after read
				pairs[2].dec();
				// Decrement after write
				regs[0].dec();
				markPortSeen(regs[1].getValue());
				break;
				
			case 0xedb0 :
				// LDIR
				if (!LDIR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xedb3 :
				// OTIR
				if (!OTIR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xedb8:
				// LDDR
				if (!LDDR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			case 0xedbb:
				// OTDR
				if (!OTDR(currOp, st, addr, map, memory)) {
    				shouldReturn = Boolean.TRUE;
    				return addr;
				}
				break;
				
			}
		}
		
		return addr;
	}


	private static final void ALUOP_A_r(Z80Instruction inst,
			 							State state,
										int[] RAM,
										RamRomMap memoryMap, 
										int PC)
	{
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		// Índice 6 indica operando em memória, (HL) ou (IX/IY+d)
		int srcIndex = inst.getOpCode() & 0x07;
		
		// Bits 5-3 select the operation and bits 2-0 the source. The result always goes to
		// regs[7], the accumulator slot in the Z80 register encoding.
		switch((inst.getOpCode() >> 3) & 0x07)
		{
		case 0x00:		// ADD
			if(srcIndex == 0x06)
			{
				// For a memory operand both the resolved address and the byte read there are
				// passed on.
				regs[7].add(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].add(regs[srcIndex]);
			}
			break;
		case 0x01:		// ADC
			if(srcIndex == 0x06)
			{
				regs[7].adc(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].adc(regs[srcIndex]);
			}
			break;
		case 0x02:		// SUB
		case 0x03:		// SBC: tratado como SUB, sem o carry
			if(srcIndex == 0x06)
			{
				regs[7].sub(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].sub(regs[srcIndex]);
			}
			break;
		case 0x04:		// AND
			if(srcIndex == 0x06)
			{
				regs[7].and(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].and(regs[srcIndex]);
			}
			break;
		case 0x05:		// XOR
			if(srcIndex == 0x06)
			{
				regs[7].xor(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].xor(regs[srcIndex]);
			}
			break;
		case 0x06:		// OR
			if(srcIndex == 0x06)
			{
				regs[7].or(toAddress(regPairs[PC].getValue(), memoryMap, state),
						READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
			else
			{
				regs[7].or(regs[srcIndex]);
			}
			break;
		case 0x07:		// CP
			
			break;
		}
	}
	
	private static final void CB(Z80Instruction inst, 
								 State state,
								 int[] RAM,
								 RamRomMap memoryMap,
								 int PC)
	{
		int tempInt;
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		tempInt = (inst.getOpCode() >> 3) & 0x07;
		
		// Bits 7-6 select the group: shift/rotate, BIT, RES or SET. Bits 5-3 give the operation or
		// bit number, and bits 2-0 the register, where 6 means a memory operand. Example: 0xC6 is
		// 11 000 110, which is SET 0 on memory.
		switch((inst.getOpCode() >> 6) & 0x03)
		{
		case 0x00:
			switch((inst.getOpCode() >> 3) & 0x07)
			{
			case 0x00:	// RLC
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rlc(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rlc();
				}
				break;
			case 0x01:	// RRC
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rrc(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rrc();
				}
				break;
			case 0x02:	// RL
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rl(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rl();
				}
				break;
			case 0x03:	// RR
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).rr(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].rr();
				}
				break;
			case 0x04:	// SLA
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).sla(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].sla();
				}
				break;
			case 0x05:	// SRA
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).sra(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].sra();
				}
				break;
			case 0x06:	// SLL
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).sll(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].sll();
				}
				break;
			case 0x07:	// SRL
				if((inst.getOpCode() & 0x07) == 0x06)
				{
					WRITE_BYTE(RAM, 
							memoryMap, 
							regPairs[PC].getValue(),
							inst.getDisplacement(),
							READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).srl(),
							state);
				}
				else
				{
					regs[inst.getOpCode() & 0x07].srl();
				}
				break;
			}
			break;
		case 0x01:	// BIT
			if((inst.getOpCode() & 0x07) == 0x06)
			{
				// The value is discarded. Only the read itself matters for BIT, and BIT on a
				// register changes nothing here.
				READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state);
			}
			break;
		case 0x02:	// RES
			if((inst.getOpCode() & 0x07) == 0x06)
			{
				WRITE_BYTE(RAM, 
						  memoryMap, 
						  regPairs[PC].getValue(),
						  inst.getDisplacement(),
						  READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).resBit(tempInt),
						  state);
			}
			else
			{
				regs[inst.getOpCode() & 0x07].res(tempInt);
			}
			break;
		case 0x03:	// SET
			if((inst.getOpCode() & 0x07) == 0x06)
			{
				WRITE_BYTE(RAM, 
						  memoryMap, 
						  regPairs[PC].getValue(),
						  inst.getDisplacement(),
						  READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state).setBit(tempInt),
						  state);
			}
			else
			{
				regs[inst.getOpCode() & 0x07].set(tempInt);
			}
			break;
		}
	}
	
	
	private static final void LD_r_r(Z80Instruction inst,
									 State state,
									 int[] RAM,
									 RamRomMap memoryMap,
									 int PC)
	{
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		int destIndex = (inst.getOpCode() >> 3) & 0x07;
		int srcIndex = inst.getOpCode() & 0x07;
		
		// Both fields equal to 6 is opcode 0x76, HALT in the Z80 encoding and not a load, so
		// nothing is done for it.
		if(srcIndex == 6)
		{
			if(destIndex != 6)
			{
				regs[destIndex].ld(READ_BYTE(RAM, memoryMap, regPairs[PC].getValue(), inst.getDisplacement(), state));
			}
		}
		else
		{
			if(destIndex == 6)
			{
				WRITE_BYTE(RAM, 
						memoryMap, 
						regPairs[PC].getValue(),
						inst.getDisplacement(),
						regs[srcIndex].getValue(),
						state);
			}
			else
			{
				regs[destIndex].ld(regs[srcIndex]);
			}
		}

	}

	
	private static final boolean LDIR(Z80Instruction inst,
										State state,
										int currentAddress, 
										RamRomMap memoryMap, 
										int[] RAM)
	{
		RegisterPair[] regPairs = state.getRegPairs();
		
		// The block is expanded byte by byte only when BC (pair 0) and DE (pair 1) each hold a
		// single value and BC is above zero. Any other case copies just one byte, from HL to DE.
		if(regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0)
		{	
			int bc = regPairs[0].getMinValue();
			int de = regPairs[1].getMinValue();
			int hl = regPairs[2].getMinValue();
			
			
			// This rejects a block that would run past 0xFFFF. Example: DE=0xFFF0 with BC=0x10
			// gives exactly 0x10000 and is allowed, ending at 0xFFFF. BC=0x11 is rejected. The HL
			// bound is only checked when HL holds a single value.
			if(regPairs[2].getValue().isUnique() && ((de + bc > 0x10000) || (hl + bc > 0x10000)))
			{
				ERROR_STREAM.println("Invalid LDIR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				// The destination starts inside the source block, so the forward copy re-reads
				// bytes it has already written. The range is marked from HL with length BC + (DE -
				// HL) to cover both blocks. Example: HL=0x8000, DE=0x8001, BC=0x10 marks 0x11
				// bytes.
				if(de >= hl && de < hl + bc)
				{
					if(instance.isSRAMaddress(hl, state))
					{
						markSRAMseen(hl, state, (regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()), bc + (de - hl));
						markSRAMseen(hl, state, (regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()), bc + (de - hl));
					}
					else
					{	
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc + (de - hl));
						markRAMseen(hl, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc + (de - hl));
					}
				}
				else
				{
					if(instance.isRAMaddress(de))
					{
						markRAMseen(de, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isRAMaddress(hl))
					{	
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(de, state))
					{
						markSRAMseen(de, 
								state, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(hl, state))
					{	
						markSRAMseen(hl, 
								state, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					
					WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
							READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
									 state);
				}
				
				
				Value hlValue=null;

				// DE = HL + 1: preenchimento com um único byte
				if((de == (hl + 1)))
				{
					hlValue = READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
				}

				// The do-while runs at least once, which is sound because the guard above requires
				// BC > 0. The write address comes from the local de counter, while HL is read from
				// the register pair as it advances.
				do
				{
					WRITE_BYTE(RAM, memoryMap, de++, (hlValue != null ? hlValue : READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state)), state);
					regPairs[1].inc();
					regPairs[2].inc();
					regPairs[0].dec();
				}while(--bc > 0);
			}
		}
		else
		{
			WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
					   READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
					   state);
		}
		
		return true;
	}

	
	private static final boolean LDDR(Z80Instruction inst,
									  State state,
									  int currentAddress, 
									  RamRomMap memoryMap, 
									  int[] RAM)
	{
		RegisterPair[] regPairs = state.getRegPairs();
		
		if(regPairs[0].getValue().isUnique() && regPairs[1].getValue().isUnique() && regPairs[0].getMinValue() > 0)
		{
			int bc = regPairs[0].getMinValue();
			int de = regPairs[1].getMinValue();
			int hl = regPairs[2].getMinValue();
			
			
			if(regPairs[2].getValue().isUnique() && ((de - bc < 0) || (hl - bc < 0)))
			{
				ERROR_STREAM.println("Invalid LDDR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				// This is the mirror of the LDIR overlap test. The destination lies inside the
				// source block counted downward from HL.
				if(de <= hl && de > hl - bc)
				{
					if(instance.isSRAMaddress(hl, state))
					{ 
						markSRAMseen(hl, 
								state, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()), 
								bc + (hl - de));
					
						markSRAMseen(hl, 
								state, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()), 
								bc + (hl - de));
					}
					else
					{	
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc + (hl - de));
						markRAMseen(hl, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc + (hl - de));
					}
				}
				else
				{
					if(instance.isRAMaddress(de))
					{
						markRAMseen(de, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isRAMaddress(hl))
					{
						markRAMseen(hl, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(de, state))
					{
						markSRAMseen(de, 
								state, 
								(regPairs[1].getSource() == null ? 0 : regPairs[1].getSource().getMin()),
								bc);
					}
					if(instance.isSRAMaddress(hl, state))
					{
						markSRAMseen(hl, 
								state, 
								(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
								bc);
					}
					
					WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
							READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
									 state);
				}
				
				// Unlike LDIR there is no cached fill value. Every step reads the byte at the
				// current HL.
				Value hlValue;
				
				do
				{
					hlValue = READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
					
					WRITE_BYTE(RAM, memoryMap, de--, hlValue, state);
					
					regPairs[1].dec();
					regPairs[2].dec();
					regPairs[0].dec();
				}while(--bc > 0);
			}
		}
		else
		{	
	
			WRITE_BYTE(RAM, memoryMap, regPairs[1].getValue(),
					   READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state),
					   state);
		}
			
		return true;
	}
	

	private static final boolean OTIR(Z80Instruction inst,
								   State state,
								   int currentAddress, 
								   RamRomMap memoryMap, 
								   int[] RAM)
	{
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		// B (regs[0]) is the count and must hold a single value above zero. Otherwise only one
		// byte is read. The port comes from C (regs[1]).
		if(regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0)
		{
			int b = regs[0].getValue().getMin();
			int hl = regPairs[2].getMinValue();
				
			// This rejects a read run past 0xFFFF. Example: HL=0xFFF0 with B=0x10 reaches exactly
			// 0x10000 and is allowed.
			if(regPairs[2].getValue().isUnique() && ((hl + b > 0x10000)))
			{
				ERROR_STREAM.println("Invalid OTIR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				markPortSeen(regs[1].getValue());
				
				if(instance.isRAMaddress(hl))
				{
					markRAMseen(hl, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				if(instance.isSRAMaddress(hl, state))
				{
					markSRAMseen(hl, 
							state, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				
				// Output goes to a port, so memory is only read and never written. HL advances
				// once per byte.
				do
				{
					READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
					regPairs[2].inc();
					regs[0].dec();
				}while(--b > 0);
			}
		}
		else
		{
			markPortSeen(regs[1].getValue());
			
			READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
		}
		
		return true;
	}
	
	
	private static final boolean OTDR(Z80Instruction inst,
									   State state,
									   int currentAddress, 
									   RamRomMap memoryMap,
									   int[] RAM)
	{	
		Register[] regs = state.getRegs();
		RegisterPair[] regPairs = state.getRegPairs();
		
		if(regs[0].getValue().isUnique() && regs[0].getValue().getMin() > 0)
		{
			int b = regs[0].getValue().getMin();
			int hl = regPairs[2].getMinValue();
				
			// This rejects a downward run where HL minus the count falls below zero.
			if(regPairs[2].getValue().isUnique() && ((hl - b < 0)))
			{
				ERROR_STREAM.println("Invalid OTDR at " + Integer.toHexString(
						currentAddress - inst.getSize()));
				return false;
			}
			else
			{
				markPortSeen(regs[1].getValue());
				
				if(instance.isRAMaddress(hl))
				{
					markRAMseen(hl, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				if(instance.isSRAMaddress(hl, state))
				{
					markSRAMseen(hl, 
							state, 
							(regPairs[2].getSource() == null ? 0 : regPairs[2].getSource().getMin()),
							b);
				}
				
				do
				{
					READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
					regPairs[2].dec();
					regs[0].dec();
				}while(--b > 0);
			}
		}
		else
		{
			markPortSeen(regs[1].getValue());
			
			READ_BYTE(RAM, memoryMap, regPairs[2].getValue(), state);
		}
		
		return true;

	}
	
	
	private int JR_cc(final DisassemblerState disassemblerState,
						Z80Instruction inst,
						State state,
						int currentAddress,
						int entryPoint,
						int[] RAM,
						int recursion, 
						IntDeque invalidCodeAddresses)
	{
		RamRomMap memoryMap = disassemblerState.ramRomMap;
		
		if(isRAMaddress(state.getPC()))
		{
			setRAMcodeAddress(mapRAMaddress(state.getPC() + inst.getArg()), currentAddress + inst.getArg());
		}
		
		// An offset of 1 skips a single byte. The fall-through path, starting at the current PC,
		// is analysed on a copy of the state.
		if(inst.getArg() == 0x01)
		{	
			// Targets wrap at 0xFFFF. Example: PC=0xFFFF with offset 1 gives 0x0000.
			markSeen((state.getPC() + inst.getArg()) & 0xFFFF, 
					memoryMap,
					state,
					(currentAddress - inst.getSize()));
			
			int pc = (state.getPC() + inst.getArg()) & 0xFFFF;
			
			State stateAux = new State(state);
		
			
			if(!analyze(disassemblerState,
					state.getPC(), 
					currentAddress - inst.getSize(),
					pc,
					RAM, 
					stateAux,
					recursion + 1,
					invalidCodeAddresses))
			{
				// A failure below the first entry point is ignored and analysis goes on. Anywhere
				// else it clears shouldReturn and stops here.
				if(getEntryPoints().length > 0 && entryPoint == getEntryPoints()[0])
				{
					;
				}
				else
				{
					shouldReturn = false;

					return currentAddress;
				}
			}
			
			// The states are merged only if the copied path stopped exactly at the branch target,
			// so both paths meet there. Otherwise the state is left as it was and only PC moves.
			if(stateAux.getPC() == pc)
			{
				state.union(stateAux);
				
				currentAddress = stateAux.getAddress(memoryMap);
			}
			
			state.setPC(pc);
		}
		else
		{
			// The target is marked before it is analysed, so a loop that jumps back to it is not
			// followed again.
			if(!isSeen((state.getPC() + inst.getArg()) & 0xFFFF, 
					memoryMap,
					state,
					(currentAddress - inst.getSize())))
			{
				markSeen((state.getPC() + inst.getArg()) & 0xFFFF, 
						memoryMap,
						state,
						(currentAddress - inst.getSize())); // Marca a instrução como *já* executada
		
				// An offset of 0 targets the next instruction, which the caller reaches anyway, so
				// no separate path is analysed.
				if(inst.getArg() != 0x00)
				{
					if(!analyze(disassemblerState,
							(state.getPC() + inst.getArg()) & 0xFFFF,
							currentAddress - inst.getSize(),
							-1,
							RAM, 
							new State(state),
							recursion + 1,
							invalidCodeAddresses))
					{
						if(getEntryPoints().length > 0 && entryPoint == getEntryPoints()[0])
						{
							;
						}
						else
						{
							shouldReturn = false;
						
							return currentAddress;
						}
					}
				}
			}
		}
		
		return currentAddress;
	}

	private boolean JP_rr(DisassemblerState dState, Z80Instruction instruction, State state, int regPairIndex, int pc, int depth, IntDeque branchLabels){
		int[] memory = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		int retAddressStackPos = dState.retAddressStackPos;

		RegisterPair[] regs = state.getRegPairs();
		if (regs[regPairIndex].getValue().isUnique()){
			//register pair holds a unique value
			Value destinations = regs[regPairIndex].getValue();
			// This is an identity check: only the very Value object holding the return address
			// counts as a return, and no new path is followed.
			if (destinations == dState.retAddressValue){
				return false;
			}
			//add to paths and labels
			Address source = null;
			if (regs[regPairIndex].getSource() != null){
				source = regs[regPairIndex].getSource();
			}
			else if (regs[regPairIndex].lo.getSource() != null){
				source = regs[regPairIndex].lo.getSource();
			}
			int lastLabelPos = pc - instruction.getSize();
			// pc already points past this instruction. The seen-mark is keyed by where the pointer
			// was loaded from, falling back to this instruction's own address.
			int baseposition = source != null ? source.getMin() : lastLabelPos;
			if (isROMaddress(destinations, state) && !isSeen(destinations.getMin(), ramRomMap, state, baseposition)){
				if (source != null && source.getSource() != null && !isCode(baseposition)){
						addTable(jumpTables, baseposition, baseposition + 2, source.getSource(), null, state);
				}
				markSeen(destinations.getMin(), ramRomMap, state, baseposition);
				state.setPC(destinations.getMin());
				return true;
			}
			else {
				return false;
			}
		}
		else {
			//instruction uses indeterminate value
			Address address = regs[regPairIndex].getSource();
			if (address != null){
				if (regs[regPairIndex].isRAMsource()){
					Table table = memoryTables.get(address.getMin());
					// A new empty table is made only when the key is absent; a key already present
					// with a null value stays as it is.
					if (table == null){
						if (!memoryTables.containsKey(address.getMin())){
							table = new Table(0, 0, address, null, state);
							memoryTables.put(address.getMin(), table);
						}
					}
					else if (table.start > 0){
						// A copy of the table is queued so that it is tied to the current state.
						jumpTables.add(new Table(table, state));
					}
					memoryJump.set(address.getMin());
				}
				else if (!address.isUnique() && address.getMin() > 0){
					int tableStart = address.getMin();
					int remainingEntries = Math.min(memory.length - 1, address.getMax() + 1) - tableStart;
					// Entries are 3 bytes apart when the multiplier is 3, otherwise 2 (one word).
					int offset = address.getMultiplier() == 3 ? address.getMultiplier() : 2;
					
					// A span of -1 or -2 is treated as a 256-byte table that ends at the original
					// start address.
					if (tableStart > 256 && (remainingEntries == -1 || remainingEntries == -2)){
						remainingEntries = 256;
						tableStart -= remainingEntries;
					}
					
					Address indexAddress = address.getSource() != null ? address.getSource().getAdditional() : null;
					if (indexAddress != null && indexAddress.isRamAddress() && indexAddress.isUnique()){
						// Code just before a table that does not start with code means the table
						// begins here, so the index minimum resets to 0. Otherwise the start skips
						// index values already known not to occur: a minimum of 4 with offset 2
						// moves it 8 bytes.
						if (isCode(tableStart - 1) && !isCode(tableStart)){
							indexMinValues[mapRAMaddress(indexAddress.getMin())] = 0;
						}
						else {
							tableStart += indexMinValues[mapRAMaddress(indexAddress.getMin())] * offset;
						}
					}
					
					// Leading entries that are code or do not hold a ROM address are skipped.
					while (remainingEntries > 0){
						if (isCode(tableStart) || !isROMaddress(READ_WORD(memory, tableStart), state)){
							tableStart += offset;
							remainingEntries -= offset;
						}
						else {
							break;
						}
					}
					
					if (remainingEntries > 0 && indexAddress != null && indexAddress.isRamAddress()){
						// Records the lowest index that gives a usable entry. A start moved from
						// 0x5000 to 0x5006 with offset 2 gives 3.
						if (indexMinValues[mapRAMaddress(indexAddress.getMin())] < (tableStart - address.getMin())/offset){
							indexMinValues[mapRAMaddress(indexAddress.getMin())] = (tableStart - address.getMin())/offset;
						}
					}

					int tableStop = tableStart;
					int remainingEntries2 = 0;
					// The table ends at the first entry that has a label on either byte, holds no
					// ROM address, or points into the middle of an instruction.
					while (remainingEntries2 < remainingEntries && !hasLabel(tableStop) && !hasLabel(tableStop + 1) && isROMaddress(READ_WORD(memory, tableStop), state)){
						if (isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(memory, tableStop), ramRomMap, state))){
							break;
						}
						tableStop += offset;
						remainingEntries2 += offset;
					} // go through possible jump table entries

					if (tableStop > tableStart){
						addTable(jumpTables, tableStart, tableStop, regs[regPairIndex].getSource(), indexAddress, state);
					}
				}
				else if (regs[regPairIndex].getMinValue() > 0){
					int jumpTableStart = RESOLVE_ADDRESS(regs[regPairIndex].getMinValue(), ramRomMap, state);
					Address indexAddress = null;
					if (regs[regPairIndex].getSource() != null){
						indexAddress = regs[regPairIndex].getSource().getAdditional();
					}
					
					// Walks back over earlier 0xC3 (JP nn) bytes that are not code yet to find the
					// first entry of a table of 3-byte jumps; jumpTableStart - 3 stays
					// non-negative.
					while (jumpTableStart > 3){
						if (memory[jumpTableStart - 3] == 0xc3 && !isCode(jumpTableStart - 3)){
							jumpTableStart -= 3;
						}
						else {
							break;
						}
					}
					
					int jumpTableStop = jumpTableStart;
					while (memory[jumpTableStop] == 0xc3){
						// The word after the 0xC3 opcode is the jump target.
						if (isSubInstructionByte(RESOLVE_ADDRESS(READ_WORD(memory, jumpTableStop + 1), ramRomMap, state))){
							break;
						}
						jumpTableStop += 3;
					}
					if (jumpTableStop > jumpTableStart){
						addTable(jumpTables, jumpTableStart, jumpTableStop, toAddress(regs[regPairIndex].getValue(), ramRomMap, state), indexAddress, state);
					}
				}
				else if (regs[regPairIndex].isROMsource() && !isCode(address.getMin())){
					// handle pointer to some subroutine
					int subroutinePointer = READ_WORD(memory, address.getMin());
					if (instance.isROMaddress(subroutinePointer, state) && !isSubInstructionByte(RESOLVE_ADDRESS(subroutinePointer, ramRomMap, state))){
						
						ArrayIntDeque subBranchLabels = new ArrayIntDeque();
						// If the sub-analysis fails, the code it marked is undone; if it succeeds,
						// its branch labels pass to the caller.
						if (!analyze(dState, subroutinePointer, pc - instruction.getSize(), -1, new int[]{-1}, state, depth + 1, subBranchLabels)){
							undoCode(subBranchLabels, ramRomMap);
						}
						else{
							branchLabels.pushAll(subBranchLabels);
						}
					}
				}
				else if (address.getSource() != null){
					Address nextAddress = address.getSource().getAdditional();
					nextAddress = nextAddress != null ? nextAddress.getSource() : null;
					nextAddress = nextAddress != null ? nextAddress.getAdditional() : null;
					if (nextAddress != null && nextAddress.isRomAddress() && !nextAddress.isUnique()){
						entriesOfTablePointToTablesOfJumpTables.set(nextAddress.getMin());
					}
					else if (address.getMultiplier() == 2 && address.getSource().isRamAddress()){
						Table table = memoryTables.get(address.getSource().getMin());
						if (table == null){
							if (!memoryTables.containsKey(address.getSource().getMin())){
								table = new Table(0, 0, address.getSource(), null, state);
								memoryTables.put(address.getSource().getMin(), table);
							}
						}
						memoryJump.set(address.getSource().getMin());
					}
				}
			}
		}


		// With a return address tracked on the stack, the jump may really act as a return through
		// a word built on a copy of the state. The copy's stack needs three entries: the top is
		// dropped, then the low and high bytes are popped, and LinkedList.pop throws when it runs
		// out.
		if (retAddressStackPos != 0 && !state.getStack().isEmpty()){
			State stateCopy = new State(state);
			LinkedList<Value> stack = stateCopy.getStack();
			stack.pop();
			Value low = stack.pop();
			Value high = stack.pop();
			if (low.getSource() == null || high.getSource() == null || !low.isUnique() || !high.isUnique()){
				return false;
			}
			// Both bytes must come from adjacent memory, the high byte one above the low, so they
			// form one little-endian word. Low 0x34 from 0x8000 and high 0x12 from 0x8001 give
			// 0x1234.
			if ((high.getSource().getMin() - low.getSource().getMin()) != 1){
				return false;
			}
			int dest = (high.getMin() << 8) | low.getMin();
			
			if (isROMaddress(dest, state) && !isSeen(dest, ramRomMap, state, low.getSource().getMin())){
				boolean label = hasLabel(dest);
				markSeen(dest, ramRomMap, state, low.getSource().getMin());
				overridingRet.set(low.getSource().getMin());
				ArrayIntDeque subBranchLabels = new ArrayIntDeque();
				if (!analyze(dState, dest, low.getSource().getMin(), -1, new int[]{-1}, stateCopy, depth + 1, subBranchLabels)){
					undoCode(subBranchLabels, ramRomMap);
					// The label is removed only if it did not exist before markSeen added it, so
					// older labels survive a failed sub-analysis.
					if (!label){
						removeLabel(dest);
					}
				}
				else{
					branchLabels.pushAll(subBranchLabels);
				}
				// This path always returns false; JP_rr returns true only when it has set the
				// state's PC to a new unique target.
				return false;
			}
		}
		
		return false;
	}

	private static void EX_SP_HL(DisassemblerState dState, State state, int regPairIndex, int pc){
		int[] memory = dState.memory;
		RamRomMap ramRomMap = dState.ramRomMap;
		int retAddressStackPos = dState.retAddressStackPos;

		RegisterPair[] rp = state.getRegPairs();
		// EX (SP),HL followed by RET (0xC9) jumps to the value the register pair held.
		if (memory[pc] == 0xc9){
			//followed by RET
			Address address = rp[regPairIndex].getSource();
			
			if (rp[regPairIndex].isRAMsource()){
				Table table = memoryTables.get(address.getMin());
				if (table == null){
					if (!memoryTables.containsKey(address.getMin())){
						table = new Table(0, 0, address, null, state);
						memoryTables.put(address.getMin(), table);
					}
					memoryJump.set(address.getMin());
				}
				else if (table.start > 0){
					jumpTables.add(table);
				}
			}
			else if (rp[regPairIndex].hasMultipleSources() && address.isRomAddress()){
				int remainingEntries = Math.min(memory.length - 1, address.getMax() + 1) - address.getMin();
				if (!address.isUnique()){
					int tableStart = address.getMin();
					
					Address indexAddress = address.getSource().getAdditional();
					if (indexAddress != null && indexAddress.isUnique() && indexAddress.isRamAddress()){
						tableStart += indexMinValues[instance.mapRAMaddress(indexAddress.getMin())] * 2;
					}
	
					// An entry that is already code cannot belong to the table, so the first one
					// is skipped.
					if (isCode(tableStart)){
						tableStart += 2; remainingEntries -= 2;
					}
					
					int tableEnd = tableStart;
					int remainingEntries2 = 0;
					while (remainingEntries2 < remainingEntries && !hasLabel(tableEnd) && !hasLabel(tableEnd + 1) && instance.isROMaddress(READ_WORD(memory, tableEnd), state)){
						int destination = RESOLVE_ADDRESS(READ_WORD(memory, tableEnd), ramRomMap, state);
						if (!instance.isROMaddress(READ_WORD(memory, tableEnd), state) || isSubInstructionByte(destination)){
							break;
						}
						tableEnd += 2;
						remainingEntries2 += 2;
					}
	
					if (tableEnd > tableStart){
						if (remainingEntries != address.getMax() - address.getMin() && indexAddress != null && indexAddress.isUnique() && indexAddress.isRamAddress() && indexMinValues[instance.mapRAMaddress(indexAddress.getMin())] < (tableStart - address.getMin())/2){
							indexMinValues[instance.mapRAMaddress(indexAddress.getMin())] = (tableStart - address.getMin())/2;
						}
						addTable(jumpTables, tableStart, tableEnd, rp[regPairIndex].getSource(), indexAddress, state);
					}
				}
			}
		}
		
		// This swaps the tracked return-address marker the way the exchange does: 0 on top is
		// replaced by the register's value (resolved when in ROM), and anything else is replaced
		// by 0.
		if (retAddressStackPos == 0){
			if (!retAddresses.isEmpty()){
				if (retAddresses.pop() == 0){
					if (instance.isROMaddress(rp[regPairIndex].getMinValue(), state)){
						retAddresses.push(RESOLVE_ADDRESS(rp[regPairIndex].getMinValue(), ramRomMap, state));
					}
					else{
						retAddresses.push(rp[regPairIndex].getMinValue());
					}
				}
				else{
					retAddresses.push(0);
				}
			}
		}
		// The exchange runs only after the pre-exchange register value has been used above.
		state.exStackTopHL(regPairIndex);
	}
	
	protected static final void LD_nn_SP(Z80Instruction instruction, State state){
		state.saveSP(instruction.getArg());
	}

	private static final void LD_nn_rr(Z80Instruction instruction, State state, int[] memory, RamRomMap ramRomMap, RegisterPair rp){
		WRITE_WORD(memory, ramRomMap, 
				new Value(instruction.getArg(), toAddress(state.getPC() - instruction.getSize(), ramRomMap, state)), 
				rp.lo.getValue(), 
				rp.hi.getValue(), 
				state);
	}
	
	protected static void markPortSeen(Value port){
		// Only port values loaded from ROM are recorded, keyed by mapped port and the loading
		// address.
		if (port.getSource() != null && port.getSource().isRomAddress()){
			markPortSeen(instance.mapPortAddress(port.getMin()), port.getSource().getMin());
		}
	}

	protected static void markPortSeen(int port, int pc){
		IntHashSet addressesSeen = portSeen.get(port);
		if (addressesSeen == null){
			addressesSeen = new IntHashSet();
			portSeen.put(port, addressesSeen);
		}
		addressesSeen.add(pc);
	}

	private static void unmarkPortSeen(int port, int pc){
		try{
			IntHashSet addressesSeen = portSeen.get(port);
			if (addressesSeen != null && addressesSeen.contains(pc)){
				addressesSeen.remove(pc);
				// Empty sets are removed so that a missing key always means "not seen".
				if (addressesSeen.isEmpty()){
					portSeen.remove(port);
				}
			}
		}
		catch (Exception e){}
	}

	private static boolean isPortSeen(int port, int pc){
		// A pc that is not code never counts as having seen a port.
		if (!isCode(pc)){
			return false;
		}
		IntHashSet addressesSeen = portSeen.get(port);
		if (addressesSeen != null && addressesSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}
	
	public static boolean isPortRead(int mappedAddress, int pc){

		if (!isPortSeen(mappedAddress, pc)){
			return false;
		}
		Z80Instruction instr = getInstruction(pc);
		if (instr == null){
			return false;
		}
		if (instr.isPortRead()){
			return true;
		}
		else if (instr.isPortWrite()){
			return false;
		}
		
		// The direction is decided by the first port read or write found in this instruction and
		// up to three that follow it, looking one jump deep into each jump target. If none turns
		// up, the port counts as not read.
		pc += instr.getSize();
		int tries = 0;
		while (tries < 3){
			instr = getInstruction(pc);
			if (instr == null){
				return false;
			}
			if (instr.hasDestination()){
				Z80Instruction instr2 = getInstruction(instr.getDestination(pc, 0));
				if (instr2 != null){
					if (instr2.isPortRead()){
						return true;
					}
					else if (instr2.isPortWrite()){
						return false;
					}
				}
			}
			if (instr.isPortRead()){
				return true;
			}
			else if (instr.isPortWrite()){
				return false;
			}
			
			pc += instr.getSize();
			tries++;
		}
		
		return false;
	}

	private static void markRAMseen(Value seen, Address pc, int size){
		markRAMseen(seen, pc.getMin(), size);
	}

	private static void markRAMseen(Value seen, int pc, int size){
		markRAMseen(seen.getMin(), pc, size);
	}
	
	protected static void markRAMseen(int seen, int pc, int size){
		if (size <= 0){
			throw new IllegalArgumentException("size must be a natural number: " + size);
		}
		// Addresses outside RAM are ignored without error.
		if (instance.isRAMaddress(seen)){
			int mappedAddress = instance.mapRAMaddress(seen);
			IntHashSet pcsSeen = ramSeen.get(mappedAddress);
			if (pcsSeen == null){
				pcsSeen = new IntHashSet();
				ramSeen.put(mappedAddress, pcsSeen);
			}
			pcsSeen.add(pc);
			
			// Keeps the largest access size per mapped RAM address: a byte access and then a word
			// access leave 2.
			if (!ramSizes.containsKey(mappedAddress) || ramSizes.get(mappedAddress) < size){
				ramSizes.put(mappedAddress, size);
			}
		}
	}

	protected static boolean isRAMseen(int seen, int pc){
		IntHashSet pcsSeen = ramSeen.get(seen);
		if (pcsSeen != null && pcsSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}

	private static void markSRAMseen(Value seen, State state, Address pc, int size){
		markSRAMseen(seen, state, pc.getMin(), size);
	}

	private static void markSRAMseen(Value seen, State state, int pc, int size){
		markSRAMseen(seen.getMin(), state, pc, size);
	}
	
	private static void markSRAMseen(int seen, State state, int pc, int size){
		if (size <= 0){
			throw new IllegalArgumentException("size must be a natural number: " + size);
		}
		int mappedAddress = instance.mapSRAMaddress(seen, state);
		IntHashSet pcsSeen = sramSeen.get(mappedAddress);
		if (pcsSeen == null){
			pcsSeen = new IntHashSet();
			sramSeen.put(mappedAddress, pcsSeen);
		}
		pcsSeen.add(pc);
		// Any SRAM access also marks SRAM as enabled at this pc, and there is no RAM-range check
		// here.
		setSRAMenabled(pc, true);
		
		if (!sramSizes.containsKey(mappedAddress) || sramSizes.get(mappedAddress) < size){
			sramSizes.put(mappedAddress, size);
		}
	}
	
	private static boolean isSRAMseen(int seen, State state, int pc){
		IntHashSet pcsSeen = sramSeen.get(instance.mapSRAMaddress(seen, state));
		if (pcsSeen != null && pcsSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}

	private static void markDataSeen(int value, RamRomMap ramRomMap, State state, int pc, boolean singlePixel){
		if (!instance.isROMaddress(value, state)){
			throw new IllegalArgumentException(Integer.toHexString(value) + " is no ROM address.");
		}
		markDataSeen(RESOLVE_ADDRESS(value, ramRomMap, state), pc, singlePixel);
	}
	
	private static void markDataSeen(Value value, RamRomMap ramRomMap, State state, Address pc){
		markDataSeen(value, ramRomMap, state, pc.getMin());
	}

	private static void markDataSeen(Value value, RamRomMap ramRomMap, State state, int pc){
		Address a = toAddress(value, ramRomMap, state);
		markDataSeen(a, pc);
		// Records the bank mapping that was active at the accessing pc.
		setBank0(pc, state.getBank0());
		setBank1(pc, state.getBank1());
		setBank2(pc, state.getBank2());
		setBank3(pc, state.getBank3());
	}
	
	private static void markDataSeen(Address value, Address pc){
		if (!pc.isRomAddress()){
			throw new IllegalArgumentException(Integer.toHexString(pc.getMin()) + " is no ROM address.");
		}
		markDataSeen(value, pc.getMin());
	}
	
	private static void markDataSeen(Address value, int pc){
		if (!value.isRomAddress()){
			throw new IllegalArgumentException(Integer.toHexString(value.getMin()) + " is no ROM address.");
		}
		markDataSeen(value.getMin(), pc);
	}
	
	private static void markDataSeen(int value, Address pc){
		markDataSeen(value, pc.getMin());
	}

	private static void markDataSeen(int value, int pc){
		markDataSeen(value, pc, false);
	}

	/**
	 * Code bytes are never recorded as data. For word reads, a set within ±2 bytes is shared, and
	 * a non-exact set one byte higher is moved down to this address. For single-pixel reads,
	 * non-exact sets one or two bytes lower are moved up. Exact addresses are never moved
	 * afterwards.
	 */
	private static void markDataSeen(int value, int pc, boolean singlePixel){
		if (!isCode(value)){
			IntHashSet pcsSeen = dataSeen.get(value);
			if (!singlePixel){
				if (pcsSeen == null && !dataSeenExact.get(value + 1)){
					pcsSeen = dataSeen.get(value + 1);
					if (pcsSeen != null){
						dataSeen.put(value, pcsSeen); //HashSet von vorne nach hinten verschieben
						dataSeen.remove(value + 1);
					}
				}
				if (pcsSeen == null){
					pcsSeen = dataSeen.get(value + 2);
				}
				if (pcsSeen == null){
					pcsSeen = dataSeen.get(value - 1);
				}
				if (pcsSeen == null){
					pcsSeen = dataSeen.get(value - 2);
				}
			}
			else{
				if (pcsSeen == null && value > 1 && !dataSeenExact.get(value - 1)){
					pcsSeen = dataSeen.get(value - 1);
					if (pcsSeen != null){
						dataSeen.put(value, pcsSeen); //HashSet von hinten nach vorne verschieben
						dataSeen.remove(value - 1);
					}
				}
				if (pcsSeen == null && value > 2 && !dataSeenExact.get(value - 2)){
					pcsSeen = dataSeen.get(value - 2);
					if (pcsSeen != null){
						dataSeen.put(value, pcsSeen); //HashSet von hinten nach vorne verschieben
						dataSeen.remove(value - 2);
					}
				}
			}
			
			if (pcsSeen == null){
				pcsSeen = new IntHashSet();
				dataSeen.put(value, pcsSeen);
			}
			// Marking this address exact keeps later reads from moving its set.
			if (singlePixel){
				dataSeenExact.set(value);
			}
			pcsSeen.add(pc);
		}
	}

	private static void unmarkDataSeen(int value, RamRomMap ramRomMap, State state, int pc){
		try{
			unmarkDataSeen(RESOLVE_ADDRESS(value, ramRomMap, state), pc);
		}
		catch (Exception e){}
	}

	private static void unmarkDataSeen(int value, int pc){
		try{
			IntHashSet pcsSeen = dataSeen.get(value);
			if (pcsSeen != null && pcsSeen.contains(pc)){
				pcsSeen.remove(pc);
				if (pcsSeen.isEmpty()){
					dataSeen.remove(value);
				}
			}
		}
		catch (Exception e){}
	}

	private static boolean isDataSeen(int address, RamRomMap ramRomMap, State state, int pc){
		IntHashSet pcsSeen = dataSeen.get(RESOLVE_ADDRESS(address, ramRomMap, state));
		if (pcsSeen != null && pcsSeen.contains(pc)){
			return true;
		}
		else{
			return false;
		}
	}

	private static boolean isLoop(int destination){
		return isLoop(destination, 1, new HashMap<Boolean>());
	}
	
	private static boolean isLoop(int destination, int level, Map<Boolean> loopRecord){
		// Recursion stops at depth 32 or on abort, and the memo is shared only within one
		// top-level call.
		if (level > 32 || abort){
			return false;
		}
		Boolean knownLoop = loopRecord.get(destination);
		if (knownLoop != null){
			return knownLoop;
		}
		
		IntHashSet refs1 = path.get(destination);
		if (refs1 == null){
			loopRecord.put(destination, false);
			return false;
		}
		
		// path maps a target to its sources, so this follows the first predecessor backwards. Two
		// sets being the same object means they belong to the same node.
		IntHashSet refs2 = path.get(refs1.keys()[0]);
		if (refs2 == null){
			loopRecord.put(destination,false);
			return false;
		}

		// refs1 advances one step, refs2 two steps per iteration
		while (refs1 != null && refs2 != null){
			if (refs1 == refs2){
				loopRecord.put(destination, true);
				return true;
			}
			
			// A node with several predecessors is checked through each of them, except the
			// starting destination itself.
			if (refs1.size() > 1){
				for (int refLabel: refs1.keys()){
					if (refLabel == destination){
						continue;
					}
					if (isLoop(refLabel, level + 1, loopRecord)){
						loopRecord.put(destination, true);
						return true;
					}
				}
			}
			
			IntHashSet refs3 = path.get(refs2.keys()[0]);
			if (refs3 == null){
				loopRecord.put(destination, false);
				return false;
			}
			if (refs3 == refs1){
				loopRecord.put(destination, true);
				return true;
			}
			
			refs2 = path.get(refs3.keys()[0]);
			refs1 = path.get(refs1.keys()[0]);
		}
		loopRecord.put(destination, false);
		return false;
	}
	
	private static void addPath(int from, int to){
		// Edges are stored in reverse: the key is the target and the set holds the sources.
		IntHashSet refs = path.get(to);
		if (refs == null){
			refs = new IntHashSet();
			path.put(to, refs);
		}
		refs.add(from);
	}
	

	private static void markSeen(int destination, RamRomMap ramRomMap, State state, int pc){
		if (instance.isROMaddress(destination, state)){
			// Without msx_2, ROM addresses from 0x4000 to 0x7FFF need bank 1 mapped. At 0x8000 and
			// above, bank 2 must be non-zero in every mode. Otherwise nothing is marked.
			if (msx_2 || destination < 0x8000){
				if (!msx_2 && destination >= 0x4000 && state.getBank1().getMin() == 0){
					ERROR_STREAM.println("Didn't mark " + Integer.toHexString(destination) + " as seen from " + Integer.toHexString(pc));
					return;
				}
			}
			else{
				if (state.getBank2().getMin() == 0){
					ERROR_STREAM.println("Didn't mark " + Integer.toHexString(destination) + " as seen from " + Integer.toHexString(pc));
					return;
				}
			}
		}

		int dest = RESOLVE_ADDRESS(destination, ramRomMap, state);
		// Targets inside an instruction are rejected, and no label is added for them.
		if (isSubInstructionByte(dest)){
			ERROR_STREAM.println("Address to be seen is unaligned.");
			return;
		}
		IntHashSet pcsSeen = seen.get(dest);
		if (pcsSeen == null){
			pcsSeen = new IntHashSet();
			seen.put(dest, pcsSeen);
		}
		pcsSeen.add(pc);
		addLabel(dest);
	}
	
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

	/**
	 * Marks the given address as code, traces the code reachable from it and
	 * merges the new code into the source lines. Returns whether the source
	 * lines were changed.
	 */
	public static synchronized boolean setCode(List<SourceLine> source, int[] rom, RamRomMap ramRomMap, int address,
			int bank0, int bank1, int bank2, int bank3, int expectedAddress, boolean sramEnabled, int sramBank,
			Map<List<Symbols.Symbol>> symbols, Map<String> portNames, SectionProvider provider) {
		// Without the code markers nothing can be traced, so the call reports no change.
		if (code == null) {
			return false;
		}
		boolean changed = false;
		try {
			State state = new State();
			state.setBank0(new Value(bank0));
			state.setBank1(new Value(bank1));
			state.setBank2(new Value(bank2));
			state.setBank3(new Value(bank3));
			state.setSRAMenabled(sramEnabled);
			state.setSRAMbank(new Value(sramBank));
			getInstance();
			// Bank resolution is applied only when all four banks are known (non-negative);
			// otherwise the address is used as given.
			int resolved = bank0 >= 0 && bank1 >= 0 && bank2 >= 0 && bank3 >= 0
					? RESOLVE_ADDRESS(address, ramRomMap, state, -1) : address;
			// Tracing only starts where no instruction exists yet, and, when expectedAddress is
			// non-negative, only if the resolved address equals it.
			if (!isInstruction(resolved) && (expectedAddress < 0 || resolved == expectedAddress)) {
				if (resolved < code.length && code[resolved] > 0) {
					setData(source, rom, ramRomMap, resolved, symbols);
				}
				if (ramRomMap == null) {
					ramRomMap = defaultRamRomMap;
				}
				int ramCount = ramSeen.size();
				int sramCount = sramSeen.size();
				int portCount = portSeen.size();
				// These snapshots must be taken before tracing; afterwards new code and vanished
				// references are found by comparing against them.
				byte[] previousCode = new byte[code.length];
				System.arraycopy(code, 0, previousCode, 0, code.length);
				HashMap previousSeen = new HashMap<>(seen);
				HashMap previousDataSeen = new HashMap<>(dataSeen);
				IntDeque newCode = new ArrayIntDeque();
				boolean traced = setCode(rom, ramRomMap, address, bank0, bank1, bank2, bank3, sramEnabled, sramBank,
						newCode, true);
				// Runs before the traced check, so code addresses are cleared from dataSeen even
				// when tracing fails.
				removeCodeFromDataSeen();
				if (!traced) {
					return false;
				}
				BitSet romSymbolKeys = Symbols.getRomSymbolKeys(symbols);
				BitSet ramSymbolKeys = Symbols.getRamSymbolKeys(symbols);
				BitSet dataKeys = dataSeen.keyBitSet();
				TreeSet newLabels = new TreeSet<>();
				// New code lines, grouped by the address at which their run of code starts.
				Map codeRuns = new HashMap<>();
				int lastAddress = -1;
				int lastRunStart = -1;
				while (!newCode.isEmpty()) {
					int codeAddress = newCode.removeLast();
					Z80Instruction instruction = getInstruction(codeAddress);
					// Only addresses that were not code before this call produce new lines;
					// already known ones can only contribute labels.
					if (previousCode[codeAddress] <= 0) {
						// Walk back to the start of the contiguous run of new code within the bank.
						int runStart = codeAddress;
						// The mask assumes a power-of-two bank size, so the walk never crosses a
						// bank start; with 0x4000, address 0x4000 masks to 0 and stops.
						while ((runStart & dummyCartridge.getBankSize() - 1) > 0 && isCode(runStart - 1)
								&& previousCode[runStart - 1] == 0) {
							// Reaching the previously handled address reuses its run start instead
							// of walking the same bytes again.
							if (--runStart == lastAddress) {
								runStart = lastRunStart;
							}
						}
						lastAddress = codeAddress;
						lastRunStart = runStart;
						TreeSet run = (TreeSet) codeRuns.get(runStart);
						if (run == null) {
							// Lines are kept in address order; a second line with the same address
							// compares equal and is not added.
							run = new TreeSet<>(new Comparator<SourceLine>() {
								@Override
								public int compare(SourceLine first, SourceLine second) {
									return first.getAddress() - second.getAddress();
								}
							});
							codeRuns.put(runStart, run);
						}
						// A run gets a label at its first instruction, where the byte before is
						// not code.
						if (!isCode(codeAddress - 1)) {
							addLabel(codeAddress);
						}
						String inlineComment = null;
						for (String comment : Symbols.findComment(codeAddress, symbols)) {
							// A comment whose second character is ';' becomes the inline comment;
							// if several match, the last one wins.
							if (comment.length() > 1 && comment.charAt(1) == ';') {
								inlineComment = comment.substring(1);
							}
						}
						// In the RGBDS dialect no line is made for an address following an
						// instruction with opcode 16, unless the run is still empty.
						if (dialect instanceof RgbdsDialect && !run.isEmpty()) {
							Z80Instruction previous = getInstruction(codeAddress - 1);
							if (previous != null && previous.getOpCode() == 16) {
								continue;
							}
						}
						run.add(new SourceLine(codeAddress,
								new StringBuilder("\t")
								.append(injectSymbols(codeAddress, instruction, inlineComment, ramRomMap, symbols,
								romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), instruction));
						continue;
					}
					// The start address was checked above not to be an instruction, so meeting it
					// here as old code points to inconsistent tables.
					if (codeAddress == address) {
						ERROR_STREAM.println(new StringBuilder("Inconsistent state! Code doesn't have a corresponding SourceLine at ")
								.append(Integer.toHexString(codeAddress)).toString());
					}
					if (hasLabel(codeAddress)) {
						newLabels.add(codeAddress);
					}
				}
				changed = !codeRuns.isEmpty();
				// Definitions are only rewritten when the source begins with the head comment, and
				// only if tracing added RAM, SRAM or port references.
				if (source.get(0) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
					if (ramSeen.size() != ramCount || sramSeen.size() != sramCount) {
						dialect.updateRAMdefinitions(source, symbols, provider, ramSeen, sramSeen, ramSizes, sramSizes,
								FORMAT_RAM_LABEL, FORMAT_SRAM_LABEL);
						changed = true;
					}
					if (portSeen.size() != portCount) {
						dialect.updatePortDefinitions(source, portNames, portSeen, FORMAT_PORT_LABEL);
						changed = true;
					}
				}
				// Replace the data blocks that the new code runs overlap.
				for (Map.Entry entry : (Set<Map.Entry>) codeRuns.entrySet()) {
					SourceLine firstLine = (SourceLine) ((TreeSet) entry.getValue()).first();
					for (int blockIndex = 0; blockIndex < dataBlocks.size(); blockIndex++) {
						DataBlock block = dataBlocks.get(blockIndex);
						// The early break relies on dataBlocks being ordered by start.
						if (block.start > firstLine.getAddress()) {
							break;
						}
						// True when the run's first line lies inside this block, start <= address
						// < start + length.
						if (firstLine.getAddress() - block.start < block.length) {
							int blockEnd = block.start + block.length;
							for (int index = findBeginningOfDisassembly(source); index < source.size()
									&& source.get(index).getAddress() <= block.start + block.length; index++) {
								if (source.get(index).getAddress() == block.start) {
									int insertAt = removeDataBlock(source, index, blockIndex);
									// While the run reaches past blockEnd, following lines are
									// consumed: stale instruction lines and unaddressed lines not
									// followed by a label are removed, an adjacent data block is
									// merged, and otherwise the run's last line is dropped.
									while (((SourceLine) ((TreeSet) entry.getValue()).last()).getAddress()
											+ ((SourceLine) ((TreeSet) entry.getValue()).last()).getSize() > blockEnd) {
										while (source.get(insertAt).getInstruction() != null
												&& getInstruction(source.get(insertAt).getAddress()) == null
												|| source.get(insertAt).getAddress() < 0
												&& !hasLabel(source.get(insertAt + 1).getAddress())) {
											SourceLine removed = removeLine(source, insertAt);
											if (removed.getAddress() >= 0) {
												blockEnd = removed.getAddress() + removed.getSize();
											}
										}
										if (((SourceLine) ((TreeSet) entry.getValue()).last()).getAddress()
												+ ((SourceLine) ((TreeSet) entry.getValue()).last()).getSize() > blockEnd) {
											if (dataBlocks.get(blockIndex).start == blockEnd) {
												blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
												insertAt = removeDataBlock(source, insertAt, blockIndex);
												continue;
											}
											SourceLine polled = (SourceLine) ((TreeSet) entry.getValue()).pollLast();
											if (!polled.getInstruction().equals(getInstruction(polled.getAddress()))) {
												ERROR_STREAM.println("Conflicting instructions.");
											}
										}
									}
									// Rewrite what lies between the block start and the new code.
									int position = block.start;
									while (firstLine.getAddress() > position) {
										Z80Instruction instruction = getInstruction(position);
										for (; instruction != null && position < firstLine.getAddress(); position += instruction.getSize(), instruction = getInstruction(position)) {
											if (position + instruction.getSize() > firstLine.getAddress()) {
												if (dataBlocks.get(blockIndex).start >= position + instruction.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ")
															.append(Integer.toHexString(position)).toString());
													position = firstLine.getAddress();
													break;
												}
												int blockCount = dataBlocks.size();
												blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
												insertAt = removeDataBlock(source, insertAt, blockIndex);
												// Removing or splitting blocks shifts indexes, so
												// blockIndex is moved by the change in list size to
												// stay on the same block.
												blockIndex += dataBlocks.size() - blockCount;
											}
											String inlineComment = null;
											for (String comment : Symbols.findComment(position, symbols)) {
												if (comment.length() <= 1) {
													addLine(source, insertAt++, SourceLine.EMPTY_LINE);
													continue;
												}
												if (comment.charAt(1) != ';') {
													addLine(source, insertAt++, new SourceLine(comment));
													continue;
												}
												inlineComment = comment.substring(1);
											}
											if (hasLabel(position)) {
												// This opcode test also appears at the other places
												// where an empty line follows an instruction; the
												// checks must stay in agreement.
												if (insertAt > 0 && source.get(insertAt - 1) != null
														&& source.get(insertAt - 1).getInstruction() != null
														&& (source.get(insertAt - 1).getInstruction().getOpCode()
														== 24 || source.get(insertAt - 1).getInstruction()
														.getOpCode() == 195 || source.get(insertAt - 1)
														.getInstruction().getOpCode() == 201 || source.get(insertAt
														- 1).getInstruction().getOpCode() == 233
														|| (source.get(insertAt - 1).getInstruction().getOpCode()
														& 0xedc7) == 60741)) {
													addLine(source, insertAt++, SourceLine.EMPTY_LINE);
												}
												int lineCount = source.size();
												writeCodeLabels(source, insertAt, position, symbols);
												insertAt += source.size() - lineCount;
											}
											addLine(source, insertAt++,
													new SourceLine(position,
													new StringBuilder("\t")
													.append(injectSymbols(position, instruction, inlineComment, ramRomMap, symbols,
													romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), instruction));
											if (instruction.getOpCode() == 24 || instruction.getOpCode() == 195
													|| instruction.getOpCode() == 201 || instruction.getOpCode() == 233
													|| (instruction.getOpCode() & 0xedc7) == 60741) {
												addLine(source, insertAt++, SourceLine.EMPTY_LINE);
											}
										}
										if (firstLine.getAddress() > position) {
											int dataStart = position;
											position = firstLine.getAddress();
											int blockCount = dataBlocks.size();
											insertAt = addDataBlock(source, rom, ramRomMap, dataStart, position, insertAt,
													blockIndex, symbols);
											blockIndex += dataBlocks.size() - blockCount;
										}
									}
									// When the line before the run is data or ends with one of the
									// listed opcodes, a blank line is added and the run's first
									// address gets a label.
									Z80Instruction instruction = source.get(insertAt - 1).getInstruction();
									if (source.get(insertAt - 1) != SourceLine.EMPTY_LINE && (instruction == null
											|| instruction.getOpCode() == 24 || instruction.getOpCode() == 195
											|| instruction.getOpCode() == 201 || instruction.getOpCode() == 233
											|| (instruction.getOpCode() & 0xedc7) == 60741)) {
										addLine(source, insertAt++, SourceLine.EMPTY_LINE);
										addLabel(firstLine.getAddress());
									}
									// Insert the new code run itself.
									List newLines = new ArrayList<>();
									while (!((TreeSet) entry.getValue()).isEmpty()) {
										SourceLine polled = (SourceLine) ((TreeSet) entry.getValue()).pollFirst();
										if (hasLabel(polled.getAddress())) {
											writeCodeLabels(newLines, polled.getAddress(), symbols);
										}
										for (String comment : Symbols.findComment(position, symbols)) {
											if (comment.length() <= 1) {
												newLines.add(SourceLine.EMPTY_LINE);
												continue;
											}
											if (comment.charAt(1) != ';') {
												newLines.add(new SourceLine(comment));
											}
										}
										newLines.add(polled);
										Z80Instruction lineInstruction = polled.getInstruction();
										if (lineInstruction.getOpCode() == 24 || lineInstruction.getOpCode() == 195
												|| lineInstruction.getOpCode() == 201 || lineInstruction.getOpCode() == 233
												|| (lineInstruction.getOpCode() & 0xedc7) == 60741) {
											newLines.add(SourceLine.EMPTY_LINE);
										}
										position = polled.getAddress() + lineInstruction.getSize();
									}
									// Avoids two empty lines in a row where the run meets an
									// existing empty line.
									if (insertAt < source.size()
											&& source.get(insertAt) == SourceLine.EMPTY_LINE
											&& newLines.get(newLines.size() - 1) == SourceLine.EMPTY_LINE) {
										newLines.remove(newLines.size() - 1);
									}
									source.addAll(insertAt, newLines);
									// Rewrite what lies between the new code and the block end.
									int after = insertAt + newLines.size();
									// The part of the block after the run is re-emitted the same
									// way; runs met here have their overlapping data blocks
									// removed first.
									while (blockEnd > position) {
										Z80Instruction lineInstruction = getInstruction(position);
										for (; lineInstruction != null && position < blockEnd; position += lineInstruction.getSize(), lineInstruction = getInstruction(position)) {
											TreeSet run = (TreeSet) codeRuns.get(position);
											if (run != null) {
												int blockCount;
												for (; ((SourceLine) run.first()).getAddress()
														<= dataBlocks.get(blockIndex).start && ((SourceLine) run.last())
														.getAddress() >= dataBlocks.get(blockIndex).start; blockIndex += dataBlocks.size()
														- blockCount + 1) {
													blockCount = dataBlocks.size();
													blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
													after = removeDataBlock(source, after, blockIndex);
												}
											}
											if (position + lineInstruction.getSize() > blockEnd) {
												if (dataBlocks.get(blockIndex).start >= position + lineInstruction.getSize()) {
													ERROR_STREAM.println(new StringBuilder("An issue occurred at ")
															.append(Integer.toHexString(position)).toString());
													position = blockEnd;
													break;
												}
												int blockCount = dataBlocks.size();
												blockEnd = dataBlocks.get(blockIndex).start + dataBlocks.get(blockIndex).length;
												after = removeDataBlock(source, after, blockIndex);
												blockIndex += dataBlocks.size() - blockCount;
											}
											String inlineComment = null;
											for (String comment : Symbols.findComment(position, symbols)) {
												if (comment.length() <= 1) {
													addLine(source, after++, SourceLine.EMPTY_LINE);
													continue;
												}
												if (comment.charAt(1) != ';') {
													addLine(source, after++, new SourceLine(comment));
													continue;
												}
												inlineComment = comment.substring(1);
											}
											if (hasLabel(position)) {
												addLine(source, after++, SourceLine.EMPTY_LINE);
												int lineCount = source.size();
												writeCodeLabels(source, after, position, symbols);
												after += source.size() - lineCount;
											}
											SourceLine codeLine = new SourceLine(position,
													new StringBuilder("\t")
													.append(injectSymbols(position, lineInstruction, inlineComment, ramRomMap, symbols,
													romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), lineInstruction);
											addLine(source, after++, codeLine);
											if (lineInstruction.getOpCode() == 24 || lineInstruction.getOpCode() == 195
													|| lineInstruction.getOpCode() == 201
													|| lineInstruction.getOpCode() == 233
													|| (lineInstruction.getOpCode() & 0xedc7) == 60741) {
												addLine(source, after++, SourceLine.EMPTY_LINE);
											}
										}
										if (blockEnd > position) {
											int dataStart = position;
											position = blockEnd;
											int blockCount = dataBlocks.size();
											after = addDataBlock(source, rom, ramRomMap, dataStart, position, after, blockIndex, symbols);
											blockIndex += dataBlocks.size() - blockCount - 1;
										}
									}
									break;
								}
							}
							break;
						}
					}
				}
				// Newly referenced data gets a label.
				int[] dataSeenKeys = dataSeen.keySet();
				for (int k = 0; k < dataSeenKeys.length; k++) {
					int dataAddress = dataSeenKeys[k];
					if (!previousDataSeen.containsKey(dataAddress)
							&& (!(instance instanceof LR35902Disassembler) || dataAddress < 260 || dataAddress >= 336)) {
						newLabels.add(dataAddress);
						addLabel(dataAddress);
					}
				}
				// Lines that referred to targets which are no longer seen are rewritten.
				TreeSet staleReferences = new TreeSet<>();
				int[] previousSeenKeys = previousSeen.keySet();
				for (int k = 0; k < previousSeenKeys.length; k++) {
					int target = previousSeenKeys[k];
					if (!seen.containsKey(target)) {
						int[] referrers = ((IntHashSet) previousSeen.get(target)).keys();
						for (int r = 0; r < referrers.length; r++) {
							staleReferences.add(referrers[r]);
						}
					}
				}
				int[] previousDataSeenKeys = previousDataSeen.keySet();
				for (int k = 0; k < previousDataSeenKeys.length; k++) {
					int target = previousDataSeenKeys[k];
					if (!dataSeen.containsKey(target)) {
						int[] referrers = ((IntHashSet) previousDataSeen.get(target)).keys();
						for (int r = 0; r < referrers.length; r++) {
							staleReferences.add(referrers[r]);
						}
					}
				}
				Integer pending = null;
				String bytePrefix = dialect.getDataPrefix(1);
				String wordPrefix = dialect.getDataPrefix(2);
				// Source lines and pending addresses are both ascending, so a single pass matches
				// them; the loop ends once no address is left.
				for (int index = findBeginningOfDisassembly(source); index < source.size(); index++) {
					SourceLine line = source.get(index);
					if (pending == null || line.getAddress() > pending.intValue()) {
						if (staleReferences.isEmpty()) {
							break;
						}
						changed = true;
						pending = (Integer) staleReferences.pollFirst();
					}
					Z80Instruction instruction = line.getInstruction();
					if (pending.intValue() >= line.getAddress()
							&& pending.intValue() < line.getAddress() + line.getSize()) {
						if (instruction != null) {
							String inlineComment = null;
							for (String comment : Symbols.findComment(line.getAddress(), symbols)) {
								if (comment.length() <= 1) {
									// The index moves with each inserted line so it stays on the
									// instruction line being replaced.
									addLine(source, index++, SourceLine.EMPTY_LINE);
									continue;
								}
								if (comment.charAt(1) != ';') {
									addLine(source, index++, new SourceLine(comment));
									continue;
								}
								inlineComment = comment.substring(1);
							}
							source.set(index,
									new SourceLine(line.getAddress(),
									new StringBuilder("\t")
									.append(injectSymbols(line.getAddress(), instruction, inlineComment, ramRomMap, symbols,
									romSymbolKeys, ramSymbolKeys, dataKeys, portNames)).toString(), instruction));
						} else {
							State tableState = DUMMY_STATE;
							// Only dialect prefixes exactly three characters long can match this
							// prefix.
							String prefix = line.toString().substring(0, 3);
							if (wordPrefix.equals(prefix)) {
								Table table = null;
								// Jump tables are checked before pointer tables; a word line in
								// neither uses DUMMY_STATE.
								for (Table jumpTable : jumpTables) {
									if (line.getAddress() >= jumpTable.start && line.getAddress() < jumpTable.end) {
										table = jumpTable;
										break;
									}
								}
								if (table == null) {
									for (Table pointerTable : pointerTables) {
										if (line.getAddress() >= pointerTable.start && line.getAddress() < pointerTable.end) {
											table = pointerTable;
											break;
										}
									}
								}
								if (table != null) {
									tableState = table.state;
								}
							}
							if (bytePrefix.equals(prefix)) {
								source.set(index,
										new SourceLine(line.getAddress(), line.getSize(),
										getDataBlockLine(rom, ramRomMap, line.getAddress(), line.getAddress() + line.getSize(),
										1, tableState, symbols)));
							} else if (wordPrefix.equals(prefix)) {
								source.set(index,
										new SourceLine(line.getAddress(), line.getSize(),
										getDataBlockLine(rom, ramRomMap, line.getAddress(), line.getAddress() + line.getSize(),
										2, tableState, symbols)));
							}
						}
						pending = null;
					}
				}
				// Write the new labels, splitting data blocks where a label falls inside one.
				Integer pendingLabel = null;
				// A new label inside a data line splits its block: the block is removed and
				// re-added from its start to the label and from the label to its end.
				for (int index = findBeginningOfDisassembly(source); index < source.size(); index++) {
					SourceLine line = source.get(index);
					if (pendingLabel == null || line.getAddress() > pendingLabel.intValue()) {
						if (newLabels.isEmpty()) {
							// Returns as soon as every new label has been placed.
							return changed;
						}
						changed = true;
						pendingLabel = (Integer) newLabels.pollFirst();
					}
					if (pendingLabel.intValue() >= line.getAddress()
							&& pendingLabel.intValue() < line.getAddress() + line.getSize()) {
						if (!isCode(pendingLabel)) {
							for (int blockIndex = 0; blockIndex < dataBlocks.size(); blockIndex++) {
								DataBlock block = dataBlocks.get(blockIndex);
								if (line.getAddress() >= block.start && line.getAddress() < block.start + block.length) {
									int resumeIndex = index;
									// Walks back over unaddressed lines to the line where the
									// block starts.
									for (; source.get(index).getAddress() < 0
											|| source.get(index).getAddress() > block.start; index--) {}
									if (source.get(index).getAddress() == block.start
											&& !isCode(block.start)) {
										int insertAt = removeDataBlock(source, index, blockIndex);
										if (pendingLabel.intValue() != block.start) {
											insertAt = addDataBlock(source, rom, ramRomMap, block.start,
													pendingLabel.intValue(), insertAt, symbols);
										}
										addDataBlock(source, rom, ramRomMap, pendingLabel.intValue(), block.start + block.length,
												insertAt, symbols);
									} else {
										ERROR_STREAM.println(new StringBuilder("Failed to create label for ")
												.append(Integer.toHexString(pendingLabel.intValue())).toString());
									}
									pendingLabel = null;
									// The list changed, so the scan restarts from the saved
									// position; minus one offsets the loop increment.
									index = resumeIndex - 1;
									break;
								}
							}
							continue;
						}
						if (hasLabel(line.getAddress())) {
							// After an instruction line the labels are written before this line;
							// otherwise a preceding line starting with '+' or '-' is updated in
							// place.
							if (source.get(index - 1).getInstruction() != null) {
								int lineCount = source.size();
								writeCodeLabels(source, index, line.getAddress(), symbols);
								index += source.size() - lineCount;
							} else {
								String previous = source.get(index - 1).toString();
								if (!previous.isEmpty()) {
									char first = previous.charAt(0);
									if (first == '+' || first == '-') {
										updateLabel(line.getAddress(), ramRomMap, symbols, romSymbolKeys, ramSymbolKeys, dataKeys,
												portNames, source, index - 1);
									}
								}
							}
						}
					}
				}
				return changed;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return changed;
	}

	/**
	 * Sets the given single raw location to be part of machine code, but
	 * assuming all ROMs are paged in.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	static boolean setCode(int[] memory, RamRomMap map, int address) {
		// Bank values of -1 request auto detection of the bank from the raw address.
		return setCode(memory, map, address, -1, -1, -1, -1, false, 0);
	}

	/**
	 * Sets the given single raw location to be part of machine code.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	private static boolean setCode(int[] memory, RamRomMap map, int addresss, int slot) {
		// For Game Boy cartridges, bank 1 defaults to 1 rather than 0.
		int b0 = 0, b1 = (dummyCartridge instanceof GBCartridge)? 1 : 0, b2 = 0, b3 = 0;
		if(slot>=slots.length) {
			return false;
		}
		if(msx_2 && dummyCartridge.getBankSize() == 0x2000) {
			// With 8 KiB banks, the page is taken relative to 0x4000, so page 0 starts there. With
			// 16 KiB banks, page 3 is not assigned.
			int page = getRomBank(addresss - 0x4000);
			if(page == 3) {
				b3 = slot;
			} else if(page == 2) {
				b2 = slot;
			} else if(page == 1) {
				b1 = slot;
			} else if(page == 0) {
				b0 = slot;
			}
		} else {
			int page = addresss/0x4000;
			if(page == 2) {
				b2 = slot;
			} else if(page == 1) {
				b1 = slot;
			} else if(page == 0) {
				b0 = slot;
			}
		}
		return setCode(memory, map, addresss, b0, b1, b2, b3, false, 0);
	}

	/**
	 * Sets the given single raw location to be part of machine code.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	private static boolean setCode(int[] memory, RamRomMap map, int addressss,
				int b0, int b1, int b2, int b3, boolean sramEnabled, int sramBank) {
		// This starts with a fresh stack and skips the table, RAM write and memory jump follow-up
		// passes.
		return setCode(memory, map, addressss, b0, b1, b2, b3, sramEnabled, sramBank, new ArrayIntDeque(), false);
	}

	/**
	 * Sets the given single raw location to be part of machine code.
	 * @return {@code true} if the setting was successful;
	 * 		{@code false} if the given location seems to be outside of the ROM
	 */
	private synchronized static boolean setCode(int[] memory, RamRomMap map, int addressss,
			int b0, int b1, int b2, int b3, boolean sramEnabled, int sramBank, IntDeque recursiveStack, boolean checkUndocumentedDataArea) {
		int origAddresss = -1;
		// Any negative bank means the bank and the CPU address are derived from the raw address
		// and the slot layout.
		if(b0<0 || b1<0 || b2<0 || b3<0) {
			// -1 used for auto detection of bank
			origAddresss = addressss;
			b0 = 0;
			b1 = (dummyCartridge instanceof GBCartridge)? 1 : 0;
			b2 = 0;
			b3 = 0;
			int bank = getRomBank(addressss);
			if(bank>=slots.length) {
				return false;
			}
			// In MSX 2 mode, code is never marked on disk images.
			if(msx_2 && dummyCartridge instanceof MSXDisk) {
				// Code is not set in disks in MSX 2 mode
				return false;
			}
			// With 8 KiB banks, slot 0..3 selects the window at 0x4000, 0x6000, 0x8000 or 0xA000.
			// For example, raw 0x12345 in slot 2 becomes 0x8000 | 0x0345 = 0x8345.
			if(msx_2 && dummyCartridge.getBankSize() == 0x2000) {
				if(slots[bank] == 3) {
					b3 = bank;
					addressss = 0xA000 | addressss&0x1FFF;
				} else if(slots[bank] == 2) {
					b2 = bank;
					addressss = 0x8000 | addressss&0x1FFF;
				} else if(slots[bank] == 1) {
					b1 = bank;
					addressss = 0x6000 | addressss&0x1FFF;
				} else if(slots[bank] == 0) {
					b0 = bank;
					addressss = 0x4000 | addressss&0x1FFF;
				}
			} else {
				// With 16 KiB banks, slot 0..2 selects 0x0000, 0x4000 or 0x8000. For example, raw
				// 0x12345 in slot 1 becomes 0x4000 | 0x2345 = 0x6345.
				if(slots[bank] == 2) {
					b2 = bank;
					addressss = 0x8000 | addressss&0x3FFF;
				} else if(slots[bank] == 1) {
					b1 = bank;
					addressss = 0x4000 | addressss&0x3FFF;
				} else if(slots[bank] == 0) {
					b0 = bank;
					addressss &= 0x3FFF;
				}
				if(msx_2) {
					// This shifts by the gap between the first page and the header address, never
					// below zero. For example, first page 1 with header 0 adds 0x4000.
					addressss += Math.max(0, ((MSXCartridge)dummyCartridge).getFirstPage() * 0x4000 - ((MSXCartridge)dummyCartridge).getHeaderAddress());
				}
			}
		}
		// The abort flag is cleared for every new disassembly run.
		abort = false;
		State state = new State();
		state.setBank0(new Value(b0));
		state.setBank1(new Value(b1));
		state.setBank2(new Value(b2));
		state.setBank3(new Value(b3));
		state.setSRAMenabled(sramEnabled);
		state.setSRAMbank(new Value(sramBank));
		Z80Disassembler inst = getInstance();
		int address = RESOLVE_ADDRESS(addressss, map, state);
		// The raw address did not map back to itself under this bank state, so retry it as a plain
		// CPU address. That only makes sense below 0x10000, and it fails if that address also
		// resolves elsewhere.
		if(origAddresss >= 0 && address != origAddresss) {
			if(origAddresss >= 0x10000) {
				return false;
			}
			addressss = origAddresss;
			address = RESOLVE_ADDRESS(addressss, map, state);
			if(address != origAddresss) {
				return false;
			}
		}
		// A negative marking is the start of an earlier instruction; its bytes are cleared so it
		// can be analysed again. A positive marking is the middle of an instruction, so that
		// address is refused.
		if(address<code.length) {
			if(code[address]<0) {
				// Existing code here, reset.
				for(int i=inst.getInstruction(memory, address).getSize()-1; i>=0; --i) {
					code[address+i] = 0;
				}
			} else if(code[address]>0) {
				// Already marked here, do nothing.
				return false;
			}
		}
		// The label state before analysis decides below whether an added label must be kept.
		boolean label = hasLabel(address);
		// These are taken before analysis so that new tables, RAM code writes and memory jumps
		// found by it can be detected afterwards.
		int beforeJumpTableHash = jumpTables.hashCode();
		int beforePointerTableHash = pointerTables.hashCode();
		int beforeRamCodeWrites = ramCodeWrites.size();
		int beforeMemoryJumps = memoryJumps.size();
		// The analysis budget is at least 0x20000 and grows with the memory size. For example, 4
		// MiB of memory gives 0x40000.
		if(!inst.analyze(memory, map, addressss, addressss, -1, new int[] { -1 }, state, recursiveStack, Math.max(0x020000, memory.length/16))) {
			if(recursiveStack.isEmpty()) {
				recursiveStack.push(addressss);
			}
			IntDeque savedStack = new ArrayIntDeque();
			// At most 8 addresses are saved from undoing. Each one also keeps the chain of jumps
			// reaching it, for as long as the destination lists the jumping address as a referrer.
			while(!recursiveStack.isEmpty() && savedStack.size() < 8) {
				// Follow branch chains back from the failing addresses and keep them apart
				int a = recursiveStack.removeLast();
				savedStack.add(a);
				while(getInstruction(a) != null && getInstruction(a).getDestination(a, getSlotAt(a)) >= 0) {
					int destinationAddress = getInstruction(a).getDestination(a, getSlotAt(a));
					IntHashSet destinationReferences = seen.get(destinationAddress);
					if(destinationAddress == a || destinationReferences == null
							|| (!destinationReferences.contains(a))) {
						break;
					}
					a = destinationAddress;
					if(inst.isROMaddress(a, state)) {
						a = RESOLVE_ADDRESS(a, map, state);
					}
					if(recursiveStack.removeLastOccurrence(a)) {
						savedStack.add(a);
					}
				}
			}
			// Everything left on the stack is undone; the saved chains are then put back for the
			// later steps.
			undoCode(recursiveStack, map);
			while(!savedStack.isEmpty()) {
				recursiveStack.push(savedStack.pop());
			}
		}
		// Later steps work from the last address on the stack instead of the requested one.
		if(!recursiveStack.isEmpty()) {
			addressss = recursiveStack.getLast(); // Continue from the last address on the stack
		}
		if(!hasLabel(addressss) && getPrevInstruction(addressss) == null) {
			addLabel(addressss);
		}
		if(checkUndocumentedDataArea) {
			boolean tableInCode = false;
			for(Table table : jumpTables) {
				for(int tableIndex=table.start; tableIndex < table.end && !tableInCode; ++tableIndex) {
					if(isCode(tableIndex)) {
						tableInCode = true;
					}
				}
				if(tableInCode) {
					break;
				}
			}
			boolean pointerTableInCode = false;
			for(Table table : pointerTables) {
				for(int tableIndex=table.start; tableIndex < table.end && !pointerTableInCode; ++tableIndex) {
					if(isCode(tableIndex)) {
						pointerTableInCode = true;
					}
				}
				if(pointerTableInCode) {
					break;
				}
			}
			if(ramCodeWrites.size() != beforeRamCodeWrites) {
				analyzeRamCodeWrites(memory, map, recursiveStack);
			}
			if(memoryJumps.size() != beforeMemoryJumps) {
				analyzeMemoryJumps(memory, map, recursiveStack, Math.max(0x010000, memory.length/32));
			}
			if(tableInCode || jumpTables.hashCode() != beforeJumpTableHash) {
				inst.analyzeJumpTables(memory, map, recursiveStack, Math.max(0x020000, memory.length/16));
			}
			if(pointerTableInCode || pointerTables.hashCode() != beforePointerTableHash) {
				// When Jump Tables are found and we have new Pointer Tables, repeat the Jump Table analysis
				int jumpTableSize = jumpTables.size();
				analyzePointerTables(memory, map);
				// This loop is bounded at 10 rounds. Growth of the pointer tables bumps
				// jumpTableSize so that another jump table pass runs.
				for(int max=0; jumpTables.size() != jumpTableSize && max<10; ++max) {
					jumpTableSize = jumpTables.size();
					int pointerTableSize = pointerTables.size();
					inst.analyzeJumpTables(memory, map, recursiveStack, Math.max(0x020000, memory.length/16));
					if(pointerTables.size() != pointerTableSize) {
						analyzePointerTables(memory, map);
						++jumpTableSize;
					}
				}
			}
		}
		// Stack addresses where no instruction was decoded have the code linked from them undone
		// and are removed from the stack.
		if(!recursiveStack.isEmpty()) {
			IntIterator toConfirm = recursiveStack.intIterator();
			int a = toConfirm.next();
			while(toConfirm.hasNext()) {
				if(getInstruction(a) == null) {
					// There is no instruction found at this stack address. Undo code linked down.
					undoCode(a, map);
					toConfirm.remove();
				}
				a = toConfirm.next();
			}
		}
		// A label is dropped only if it was added here and the previous instruction can fall
		// through, being conditional or neither a jump nor a ret. Otherwise a label is required.
		if(!label && hasLabel(addressss) && getPrevInstruction(addressss) != null
				&& (getPrevInstruction(addressss).isConditional()
					|| (!getPrevInstruction(addressss).isJump() && !getPrevInstruction(addressss).isRet()))) {
			// The previous instruction may flow into this address; the added label is not needed.
			removeLabel(addressss);
		} else if (!hasLabel(addressss) && (getPrevInstruction(addressss) == null
				|| (!getPrevInstruction(addressss).isConditional()
					&& (getPrevInstruction(addressss).isJump() || getPrevInstruction(addressss).isRet())))) {
			// The previous instruction does not flow into this address, so we need a label.
			addLabel(addressss);
		}
		if(getInstruction(addressss) == null) {
			undoCode(recursiveStack, map);
			// The starting instruction could not be disassembled.
			ERROR_STREAM.println("Failed to disassemble from "+Integer.toHexString(addressss));
			return false;
		}
		return true;
	}

	/**
	 * Removes all {@link #dataSeen} addresses that point to code.
	 */
	private static void removeCodeFromDataSeen() {
		BitSet seenKeys = dataSeen.keyBitSet();
		for(int i=seenKeys.nextSetBit(0x00); i>=0; i=seenKeys.nextSetBit(i+1)) {
			if(isCode(i)) {
				dataSeen.remove(i);
			}
		}
		for(Table table : jumpTables) {
			// nextSetBit returns -1 when no key is left; the mask makes that 0x7FFFFFFF, which is
			// never below table.end and so ends the loop. Starting at start+1 keeps the key at the
			// table start itself.
			for(int tableIndex=seenKeys.nextSetBit(table.start+1) & Integer.MAX_VALUE;
					tableIndex < table.end;
					tableIndex=seenKeys.nextSetBit(tableIndex+1) & Integer.MAX_VALUE) {
				dataSeen.remove(tableIndex);
			}
		}
		for(Table table : pointerTables) {
			for(int tableIndex=seenKeys.nextSetBit(table.start+1) & Integer.MAX_VALUE;
					tableIndex < table.end;
					tableIndex=seenKeys.nextSetBit(tableIndex+1) & Integer.MAX_VALUE) {
				dataSeen.remove(tableIndex);
			}
		}
	}

	/**
	 * Updates the disassembly lines at the given address, converting a code
	 * block to data or vice versa.
	 * @return {@code true} if the lines were updated
	 */
	public static boolean updateLines(List<SourceLine> disassemblyLines, int[] memory, RamRomMap map, int address,
			Map<List<Symbols.Symbol>> useAutomaticVariableNames, Map<String> memoryLocationAliases, SectionProvider sectionProvider) {
		int lineAddress = address;
		if(isCode(lineAddress)) {
			// Code here; make sure we began with the beginning of the instruction
			while(isSubInstructionByte(lineAddress)) {
				--lineAddress;
			}
			// The non-short-circuit | makes both setData and setCode run; the result is true if
			// either changed the lines.
			return setData(disassemblyLines, memory, map, lineAddress, useAutomaticVariableNames)
					| setCode(disassemblyLines, memory, map, lineAddress, useAutomaticVariableNames,
							memoryLocationAliases, sectionProvider);
		}
		final String dataPrefix = dialect.getDataPrefix(1);
		final String dataWordPrefix= dialect.getDataPrefix(2);
		final String dataBlockPrefix = dialect.getDataPrefix(8);
		// Game Boy header data blocks lie only within 0x0104-0x014F.
		if(lineAddress < 0x0150 && lineAddress >= 0x0104 && instance instanceof LR35902Disassembler) {
			// Check if the given location is part of a data block
			for(int i=0; i<dataBlocks.size(); ++i) {
				DataBlock dataBlock = dataBlocks.get(i);
				// This relies on dataBlocks being sorted by start address.
				if(dataBlock.start>address) {
					break;
				}
				if(address>=dataBlock.start && address<dataBlock.start+dataBlock.length) {
					for(int j=findBeginningOfDisassembly(disassemblyLines); j<disassemblyLines.size(); ++j) {
						if(disassemblyLines.get(j).getAddress()==dataBlock.start &&
										dataBlock.start == 0x0104 && dataBlock.length == 0x004C) {
							int atLine = removeDataBlock(disassemblyLines, j, i);
							// Rewrite the cartridge header
							ArrayList<SourceLine> newDataBlock = new ArrayList<>();
							LR35902Disassembler.writeGBcartridgeHeader(newDataBlock, (GBCartridge)dummyCartridge, memory);
							// The block is put back at its index after removal, so dataBlocks
							// keeps its order.
							dataBlocks.add(i, dataBlock);
							disassemblyLines.addAll(atLine, newDataBlock);
							return true; // Header done; return
						}
					}
				}
			}
		}
		// First see if the given location is already part of the disassembly
		for(int j=findBeginningOfDisassembly(disassemblyLines); j<disassemblyLines.size(); ++j) {
			SourceLine disassemblyLine = disassemblyLines.get(j);
			if(address>=disassemblyLine.getAddress() && address-disassemblyLine.getAddress()<disassemblyLine.getSize()) {
				// Restart from three lines back when that line is a non-branching instruction
				if(j>=3 && disassemblyLines.get(j-3).getInstruction() != null && !disassemblyLines.get(j-3).getInstruction().isBranch()) {
					return updateLines(disassemblyLines, memory, map, disassemblyLines.get(j-3).getAddress(),
							useAutomaticVariableNames, memoryLocationAliases, sectionProvider);
				}
				State state = null;
				// Found it!!
				String firstPositions = disassemblyLine.toString().substring(0, Math.min(disassemblyLine.toString().length(), dataBlockPrefix.length())).trim();
				if(dataWordPrefix.equals(firstPositions)) {
					// Find the jump table if possible
					for(Table table : jumpTables) {
						if(disassemblyLine.getAddress()>=table.start && disassemblyLine.getAddress()<table.end) {
							// We are in a table; determine in which location
							state = table.state;
							// The offset is rounded down to an even value, one 2-byte entry. For
							// example, start+5 reads the word at start+4.
							int codeLocation = READ_WORD(memory, table.start + ((address - table.start) & ~1));
							setData(disassemblyLines, memory, map, codeLocation, useAutomaticVariableNames);
							setCode(disassemblyLines, memory, map, codeLocation, useAutomaticVariableNames,
									memoryLocationAliases, sectionProvider);
							// Lines have been rearranged; go to new position
							disassemblyLine = disassemblyLines.get(j);
							// Search alternately backwards and forwards from j for the line that
							// now holds the address.
							for(int k=0; k<=j || j+k<disassemblyLines.size(); ++k) {
								if(k<=j) {
									disassemblyLine = disassemblyLines.get(j-k);
								}
								if(address>=disassemblyLine.getAddress() && address-disassemblyLine.getAddress()<disassemblyLine.getSize()) {
									j -= k;
									break;
								}
								if(j+k<disassemblyLines.size()) {
									disassemblyLine = disassemblyLines.get(j+k);
								}
								if(address>=disassemblyLine.getAddress() && address-disassemblyLine.getAddress()<disassemblyLine.getSize()) {
									j += k;
									break;
								}
							}
							break;
						}
					}
					if(state == null) {
						for(Table table : pointerTables) {
							if(disassemblyLine.getAddress()>=table.start && disassemblyLine.getAddress()<table.end) {
								// We are in a table; determine in which location
								state = table.state;
								// This aligns to the word within the line. For example, for a line
								// at 0x1000, address 0x1003 gives 0x1002.
								int addressHai = address - ((address - disassemblyLine.getAddress()) & 1);
								int addressToMakeData = -1;
								// Only the first data reference from this word is removed. Its
								// target is then re-rendered as data.
								for(Map.Entry dataSeenEntry : dataSeen.entrySet()) {
									IntHashSet dataSeenReferences = (IntHashSet) dataSeenEntry.getValue();
									if(dataSeenReferences.remove(addressHai)) {
										// Remove the link, as the data is overruling this.
										addressToMakeData = dataSeenEntry.getKey();
										if(dataSeenReferences.isEmpty()) {
											dataSeen.remove(dataSeenEntry.getKey());
										}
										break;
									}
								}
								int codeLocation = READ_WORD(memory, addressHai);
								markDataSeen(codeLocation, map, state, addressHai, true);
								if(addressToMakeData >= 0) {
									int removedLink = addressToMakeData;
									for(int index=j; index<disassemblyLines.size() && disassemblyLines.get(index).getAddress()<=removedLink; ++ index) {
										if(removedLink>=disassemblyLines.get(index).getAddress()
												&& removedLink<disassemblyLines.get(index).getAddress()+disassemblyLines.get(index).getSize()) {
											for(int i=0; i<dataBlocks.size(); ++i) {
												DataBlock dataBlock = dataBlocks.get(i);
												if(dataBlock.start>removedLink) {
													break;
												}
												if(removedLink>=dataBlock.start && removedLink<dataBlock.start+dataBlock.length) {
													// Found it; put the data lines in this data block instead.
													// First, remove the present data block.
													int atLine = removeDataBlock(disassemblyLines, index, i);
													if(removedLink == dataBlock.start) {
														// Put the full datablock in data lines
														addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													} else {
														// The source line holds more data; first
														// part first
														atLine = addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																removedLink,
																atLine, useAutomaticVariableNames);
														// Then the rest
														addDataBlock(disassemblyLines, memory, map, removedLink,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													}
													break;
												}
											}
											break;
										}
									}
								}
								if(instance.isROMaddress(codeLocation, state)) {
									int resolvedCodeLocation = RESOLVE_ADDRESS(codeLocation, map, state);
									// If the data refers to a location in the data block, split the data block there
									for(int index=j; index<disassemblyLines.size() && disassemblyLines.get(index).getAddress()<=resolvedCodeLocation; ++ index) {
										if(resolvedCodeLocation>=disassemblyLines.get(index).getAddress()
												&& resolvedCodeLocation<disassemblyLines.get(index).getAddress()+disassemblyLines.get(index).getSize()) {
											for(int i=0; i<dataBlocks.size(); ++i) {
												DataBlock dataBlock = dataBlocks.get(i);
												if(dataBlock.start>resolvedCodeLocation) {
													break;
												}
												if(resolvedCodeLocation>=dataBlock.start && resolvedCodeLocation<dataBlock.start+dataBlock.length) {
													// Found it; put the data lines in this data block instead.
													// First, remove the present data block.
													int atLine = removeDataBlock(disassemblyLines, index, i);
													if(resolvedCodeLocation == dataBlock.start) {
														// Put the full datablock in data lines
														addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													} else {
														// The source line holds more data; first
														// part first
														atLine = addDataBlock(disassemblyLines, memory, map, dataBlock.start,
																resolvedCodeLocation,
																atLine, useAutomaticVariableNames);
														// Then the rest
														addDataBlock(disassemblyLines, memory, map, resolvedCodeLocation,
																dataBlock.start+dataBlock.length,
																atLine, useAutomaticVariableNames);
													}
													break;
												}
											}
											break;
										}
									}
								}
								break;
							}
						}
					}
				}
				// Data lines outside any table are re-rendered without bank information.
				if(state == null) {
					state = DUMMY_STATE;
				}
				if(dataPrefix.equals(firstPositions)) {
					disassemblyLines.set(j, new SourceLine(disassemblyLine.getAddress(), disassemblyLine.getSize(),
							getDataBlockLine(memory, map, disassemblyLine.getAddress(), disassemblyLine.getAddress()+disassemblyLine.getSize(), 1, state, useAutomaticVariableNames)));
				} else if(dataWordPrefix.equals(firstPositions)) {
					disassemblyLines.set(j, new SourceLine(disassemblyLine.getAddress(), disassemblyLine.getSize(),
							getDataBlockLine(memory, map, disassemblyLine.getAddress(), disassemblyLine.getAddress()+disassemblyLine.getSize(), 2, state, useAutomaticVariableNames)));
				} else if(dataBlockPrefix.equals(firstPositions)) {
					disassemblyLines.remove(j);
					List<SourceLine> replacedLines = new ArrayList<>();
					writeDataBlock(replacedLines, memory, map, disassemblyLine.getAddress(),
							disassemblyLine.getAddress()+disassemblyLine.getSize(),
							null, 1, null, false, useAutomaticVariableNames);
					int k=0;
					while(k<replacedLines.size() && replacedLines.get(k).getSize() == 0) {
						++k; // Skip leading lines without data
					}
					disassemblyLines.addAll(j, replacedLines.subList(k, replacedLines.size()-1));
				} else {
					return false;
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Internal method to find the beginning of the disassembly.
	 * @param disassemblyLines List of source lines that contains the disassembly
	 * @return Line number where we found the {@link SourceLine#DISASSEMBLY_HEAD_COMMENT}
	 */
	public static int findBeginningOfDisassembly(List<SourceLine> disassemblyLines) {
		// The cached index is reused only while that line is still the same head comment object.
		if(beginningOfDisassembly < disassemblyLines.size()
				&& disassemblyLines.get(beginningOfDisassembly) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
			return beginningOfDisassembly;
		}
		if(!disassemblyLines.isEmpty()
				&& disassemblyLines.get(0) == SourceLine.DISASSEMBLY_HEAD_COMMENT) {
			beginningOfDisassembly = 0;
			return 0;
		}
		// lastIndexOf gives -1 when the head comment is absent; masking with Integer.MAX_VALUE
		// turns that into 0x7FFFFFFF, so loops that start here and run to size() do nothing.
		return beginningOfDisassembly = disassemblyLines.lastIndexOf(SourceLine.DISASSEMBLY_HEAD_COMMENT) & Integer.MAX_VALUE;
	}

	private static int writeMSXcartridgeHeader(List<SourceLine> list, int[] memory, RamRomMap map, Map<List<Symbols.Symbol>> symbols) {
		final MSXCartridge dummyCartridge = (MSXCartridge) Z80Disassembler.dummyCartridge;
		int headerAddress = dummyCartridge.getHeaderAddress();
		int initAddress = dummyCartridge.getInitAddress();
		int statementAddress = dummyCartridge.getStatementAddress();
		int deviceAddress = dummyCartridge.getDeviceAddress();
		int textAddress = dummyCartridge.getTextAddress();
		addLabel(headerAddress);
		int headerLength = 10;
		if(initAddress > 0 && dummyCartridge.isROMaddress(initAddress)) {
			addTable(jumpTables, headerAddress + 2, headerAddress + 4, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
			markSeen(initAddress, map, DUMMY_STATE, headerAddress+2);
			// Recording the resolved target here makes undoCode keep its label even when no
			// instruction refers to it any more.
			Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(initAddress, map, DUMMY_STATE), headerAddress+2);
			// When the init routine starts inside the ten header bytes after the ID, those bytes
			// are code, so the header is cut short at the init address. The 0x3FFF mask compares
			// offsets within a 16 KB page. For example, a header at 0x4000 with init at 0x4006
			// gives a header length of 6.
			if((initAddress & 0x3FFF) <= (headerAddress & 0x3FFF) + 10) {
				headerLength = (initAddress & 0x3FFF) - (headerAddress & 0x3FFF);
			}
		}
		// A header of 4 bytes or less holds only the ID and the init pointer, so the statement,
		// device and text pointers are not read as table entries.
		if(headerLength > 4) {
			if(statementAddress > 0 && dummyCartridge.isROMaddress(statementAddress)) {
				addTable(jumpTables, headerAddress + 4, headerAddress + 6, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
				markSeen(statementAddress, map, DUMMY_STATE, headerAddress+4);
				Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(statementAddress, map, DUMMY_STATE), headerAddress+4);
			}
			if(deviceAddress > 0 && dummyCartridge.isROMaddress(deviceAddress)) {
				addTable(jumpTables, headerAddress + 6, headerAddress + 8, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
				markSeen(deviceAddress, map, DUMMY_STATE, headerAddress+6);
				Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(deviceAddress, map, DUMMY_STATE), headerAddress+6);
			}
			if(textAddress > 0 && dummyCartridge.isROMaddress(textAddress)) {
				addTable(jumpTables, headerAddress + 8, headerAddress + 10, toAddress(Value.ZERO, map, DUMMY_STATE), null, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
				markSeen(textAddress, map, DUMMY_STATE, headerAddress+8);
				Z80Disassembler.tableEntrySeen.put(RESOLVE_ADDRESS(textAddress, map, DUMMY_STATE), headerAddress+8);
			}
		}
		list.add(new SourceLine("MSXcartridgeHeader:"));
		list.add(new SourceLine(headerAddress+0, 2, dialect.getDataPrefix(1)+" \""+dummyCartridge.getID()+"\""));
		list.add(new SourceLine(headerAddress+2, headerLength-2, Z80Disassembler.getDataBlockLine(memory,map, headerAddress+2, headerAddress+2+headerLength-2, 2, null, symbols)));
		list.add(SourceLine.EMPTY_LINE);
		return headerLength;
	}

	/**
	 * Turns the block of instructions containing an address into data.
	 * @param list disassembly to change
	 * @param memory array containing code/data
	 * @param map memory map
	 * @param address address inside the instructions to turn into data
	 * @param symbols symbol table
	 * @return True when the instructions were turned into data.
	 */
	public static synchronized boolean setData(
			List<SourceLine> list,
			int[] memory,
			RamRomMap map,
			int address,
			Map<List<Symbols.Symbol>> symbols) {

		if(!isCode(address)) {
			return false;
		}
		if(map == null) {
			map = defaultRamRomMap;
		}


		int listindex = findBeginningOfDisassembly(list);
		SourceLine line;
		int instructionBlockAddress;
		while(listindex < list.size()) {
			line = list.get(listindex);
			if(address>=line.getAddress() && address-line.getAddress()<line.getSize()) {
				//address is here
				instructionBlockAddress = line.getAddress();
				while(list.get(listindex-1).getAddress()<0 && line!=SourceLine.EMPTY_LINE) {
					//go back to the beginning of the block of instructions
					listindex--;
					line = list.get(listindex);
				}
				while(line.getAddress() < 0) {
					//remove all lines of current datablock
					removeLine(list,listindex);
					line = list.get(listindex);
				}
				while(true) {
					//remove all lines of consecutive instructions
					
					
					int i = 0;
					// Forcing every byte's count to 1 makes the undoCode below drop it to 0 and
					// remove the instruction, however many paths had marked it.
					for(; i < line.getInstruction().getSize() ; i++) {
						Z80Disassembler.code[line.getAddress()+i] = 1;
					}
					// undoCode clears the seen entry for this address, so it is saved here and put
					// back below to keep the incoming references.
					final IntHashSet seenBefore = seen.get(line.getAddress());
					final boolean hasLabel = hasLabel(line.getAddress());
					undoCode(line.getAddress(), map);
					if(hasLabel) {
						//undoCode may have removed the label, add it back
						addLabel(line.getAddress());
					}
					if(seenBefore!=null && !seenBefore.isEmpty()) {
						seen.put(line.getAddress(), seenBefore);
					}
					final int destination = line.getInstruction().getDestination(line.getAddress(), Z80Disassembler.getSlotAt(line.getAddress()));
					boolean destInList = false;
					// The line before the destination is dropped only when the destination has no
					// label of its own and the preceding byte is still code. That line is then a
					// separator that would otherwise split the listing.
					if(destination>=0 && !Z80Disassembler.hasLabel(destination) && Z80Disassembler.isCode(destination-1) && list.get(listindex-2).getAddress()>=0){
						destInList = true;	
					}

					//listindex of destination code unknown
					if(destInList) {
						if(destination != line.getAddress()) {
							if(destination<line.getAddress()) {
								for(int j = listindex-1; j > 0 ; j--) {
									final SourceLine s = list.get(j);
									if(destination == s.getAddress()) {
										if(list.get(j-1).getAddress()<0) {
											removeLine(list, j-1);
											listindex--;
										}
										break;
									}
									if(s.getAddress()<destination) {
										break;									
									}
								}
							}else {
								for(int j = listindex+1; j < list.size(); j++) {
									final SourceLine s = list.get(j);
									if(destination == s.getAddress()) {
										if(list.get(j-1).getAddress()<0) {
											removeLine(list, j-1);
										}
										break;
									}
									if(s.getAddress()>=0 && s.getAddress()>destination) {
										break;
									}
								}
							}
						}else if(list.get(listindex-1).getAddress() < 0){
							//instruction jumping to itself with a datablock line or SourceLine.EMPTY_LINE in front
							listindex--;
							removeLine(list,listindex);
						}
					}

					// Instructions are removed one at a time until the next line is a
					// non-instruction line or an instruction that carries a label.
					removeLine(list, listindex);
					line = list.get(listindex);
					if(line.getInstruction() != null) {
						if(hasLabel(line.getAddress())) {
							break;
						}
					}else {
						break;
					}
				}
				// If the new data block ends right where an unlabelled data block starts, both are
				// replaced by one block covering both ranges.
				if(line.getInstruction()==null) {
					int tmpIndex = listindex;
					while(line.getAddress()<0) {
						line = list.get(++tmpIndex);
					}
					if(!hasLabel(line.getAddress())) {
						for(int j = 0; j < dataBlocks.size(); j++) {
							DataBlock b = dataBlocks.get(j);
							if(b.start > line.getAddress()) {
								break;
							}
							if(line.getAddress() == b.start) {
								//end of previous datablock equals start of next datablock
								//remove next datablock and add one datablock for both
								listindex = removeDataBlock(list, tmpIndex, j);
								addDataBlock(list,memory,map,instructionBlockAddress, b.start+b.length, listindex, j, symbols);
								return true;
							}
						}
					}
				}

				addDataBlock(list, memory, map, instructionBlockAddress, line.getAddress(), listindex,symbols);
				return true;
			}
			listindex++;
		}
		// The address was not found in the listing, but code marks are still released so later
		// disassembly does not treat it as code.
		if(findBeginningOfDisassembly(list)>0) {
			undoCode(address, map);
		}
		return false;
	}


	private static SourceLine removeLine(List<SourceLine> list, int index) {
		return list.remove(index);
	}

	private static void addLine(List<SourceLine> list, int index, SourceLine line) {
		list.add(index, line);
	}

	private static void addTable(
			Collection<Table> tables,
			int start,
			int end,
			Address indexedBy,
			Address definedBy,
			State state) {

		// Tables with an unmodifiable state are always added. Any other table is added only when
		// the collection has no entry equal to the same range with the unmodifiable dummy state.
		if(state instanceof UnmodifiableState) {
			tables.add(new Table(start, end, indexedBy, definedBy, state));
		}else {
			final Table table2Check = new Table(start, end, indexedBy, definedBy, Z80Disassembler.UNMODIFIABLE_DUMMY_STATE);
			if(!tables.contains(table2Check)) {
				tables.add(new Table(start, end, indexedBy, definedBy, state));
			}
		}
	}

	private static void removeTable(
			Collection<Table> tables,
			Table table) {
		tables.remove(table);
	}

	private static int removeDataBlock(List<SourceLine> list, int listindex, int b) {
		final DataBlock dataBlock = dataBlocks.get(b);
		SourceLine line = list.get(listindex);
		while(listindex < list.size()) {
			if(list.get(listindex).getAddress()>=0) {
				break;
			}
			listindex++;
		}
		if(list.get(listindex).getAddress() != dataBlock.start) {
			ERROR_STREAM.println("Failed to remove datablock because it is not in the given line."+dataBlock);
			return listindex;
		}
		// This walks back over the label and empty lines in front of the block, but stops at ORG
		// and SECTION lines so they stay in the listing.
		while(list.get(listindex-1).getAddress()<0 && line!=SourceLine.EMPTY_LINE) {
			//stop at ORG or section lines
			if(list.get(listindex-1).toString().startsWith(".ORG") || list.get(listindex-1).toString().startsWith("SECTION")) {
				break;
			}
			listindex--;
			line = list.get(listindex);
		}
		dataBlocks.remove(b);
		int i = listindex;
		//for each line till next instruction or setData address:
		while(line.getAddress() < 0) {
			line = list.get(++i);
		}
		// The scan stops on the block's last line, whose end equals the block end, and the
		// increment after the loop includes that line in the removal.
		while(line!=null 
				&& (line.getAddress()<0 
					|| (line.getAddress() >= dataBlock.start 
						&& line.getAddress()+line.getSize() < dataBlock.start + dataBlock.length
					)
				)
		) {
			if(i+1 < list.size()) {
				line = list.get(++i);
			}else {
				line = null;
			}
		}
		i++;
		//also remove the empty line after the datablock
		if(i<list.size() && list.get(i)==SourceLine.EMPTY_LINE) {
			i++;
		}
		// Returns the index where the removed block began, so a merged block can be inserted in
		// its place.
		list.subList(listindex, i).clear();

		return listindex;
	}

	private static int addDataBlock(
			List<SourceLine> list,
			int[] memory,
			RamRomMap map,
			int BLOCKstart,
			int BLOCKend,
			int listindex,
			Map<List<Symbols.Symbol>> symbols) {
		return addDataBlock(list, memory, map, BLOCKstart, BLOCKend, listindex, -1, symbols);
	}

	private static int addDataBlock(
			List<SourceLine> list,
			int[] memory,
			RamRomMap map,
			int BLOCKstart,
			int BLOCKend,
			int listindex,
			int b,
			Map<List<Symbols.Symbol>> symbols) {

		if(BLOCKend<=BLOCKstart) {
			throw new IllegalArgumentException("Datablock is empty!");
		}
		// With no position given, the new block goes before the first block starting at or after
		// BLOCKstart, which keeps dataBlocks sorted by start.
		if(b < 0) {
			b = dataBlocks.size();
			for(int j = 0 ; j < dataBlocks.size() ; j++) {
				if(dataBlocks.get(j).start>=BLOCKstart) {
					if(BLOCKstart == dataBlocks.get(j).start) {
						ERROR_STREAM.println("Datablocks starting at same address!");
					}
					b = j;
					break;
				}
			}
		}
		// Every data block is preceded by exactly one empty line.
		if(list.get(listindex-1) != SourceLine.EMPTY_LINE) {
			addLine(list, listindex++, SourceLine.EMPTY_LINE);		
		}

		State state = null;
		Address indexedBy = null;
		int bytes_per_row = 1;
		boolean isPointerTable = false;
		final List<Table> tmpList = new ArrayList<Table>(jumpTables);
		tmpList.addAll(pointerTables);
		for(Table table : tmpList) {
			if(BLOCKstart != table.start) {
				//not same start address
				if(table.start > BLOCKstart) {
					if(table.start < BLOCKend) {
						//split datablock at the start of the table
						final int dataBlocksSize = dataBlocks.size();
						// The recursive calls may insert several blocks, so b is advanced by the
						// number actually added to keep the second half after the first.
						listindex = addDataBlock(list, memory, map, BLOCKstart, table.start, listindex, b, symbols);
						b += dataBlocks.size() - dataBlocksSize;
						listindex = addDataBlock(list, memory, map, table.start, BLOCKend, listindex, b, symbols);
						return listindex;
					}
				}
			}else {
				//start addresses are the same
				if(BLOCKend > table.end) {
					//split datablock at the end of the table
					final int dataBlocksSize = dataBlocks.size();
					listindex = addDataBlock(list, memory, map, table.start, table.end, listindex, b, symbols);
					b += dataBlocks.size() - dataBlocksSize;
					listindex = addDataBlock(list, memory, map, table.end, BLOCKend, listindex, b, symbols);
					return listindex;
				}else {
					state = table.state;
					indexedBy = table.indexedBy;
					// A table of at least 2 bytes is printed as 16-bit entries.
					if(BLOCKend - BLOCKstart >= 2) {
						bytes_per_row = 2;
					}
					isPointerTable = pointerTables.contains(table);
					break;
				}
			}
		}

		final List<SourceLine> tmp = new ArrayList<SourceLine>();
		writeDataBlock(
			tmp,
			memory,
			map,
			BLOCKstart,
			BLOCKend,
			state,
			bytes_per_row,
			indexedBy,
			isPointerTable,
			symbols
		);
		list.addAll(listindex, tmp);

		listindex += tmp.size();
		// Only blocks that needed no further split reach here, so each dataBlocks entry matches
		// one written run of lines.
		dataBlocks.add(b, new DataBlock(BLOCKstart, BLOCKend-BLOCKstart));
		return listindex;
	}


	private static void undoCode(IntDeque stack, RamRomMap map) {

		while(!stack.isEmpty()) {
			// This pops and undoes every address, leaving the stack empty.
			undoCode(stack.pop(), map);
		}

	}

	private static void undoCode(int address, RamRomMap map) {

		// Addresses past the code array, and bytes whose count is 0x7F, are left untouched.
		if(address >= Z80Disassembler.code.length || Z80Disassembler.code[address]==0x7F) {
			return;
		}
		final Z80Instruction instruction = getInstruction(address);
		if(instruction != null) {
			for(int i = 0; i < instruction.getSize(); i++) {
				// The code array counts, per byte, how many decoded instructions cover it. The
				// address stops being code only when its count reaches 0.
				Z80Disassembler.code[address+i]--;
			}
		}
		if(Z80Disassembler.code[address] == 0) {
			if(instruction != null && instruction.hasDestination() && Z80Disassembler.instance.isROMaddress(instruction.getDestination(address, Z80Disassembler.getSlotAt(address)), Z80Disassembler.isSRAMenabled(address))) {
				// This reuses the shared DUMMY_STATE and overwrites its banks and SRAM settings
				// with those recorded for this address.
				final State state = DUMMY_STATE;
				state.setBank0(Z80Disassembler.getBank0(address));
				state.setBank1(Z80Disassembler.getBank1(address));
				state.setBank2(Z80Disassembler.getBank2(address));
				state.setBank3(Z80Disassembler.getBank3(address));
				state.setSRAMenabled(Z80Disassembler.isSRAMenabled(address));
				state.setSRAMbank(Z80Disassembler.getSRAMbank(address));
				unmarkSeen(instruction.getDestination(address, Z80Disassembler.getSlotAt(address)), map, state, address);
				if(!instruction.isBranch()) {
					unmarkDataSeen(instruction.getArg(), map, state, address);
				}
			}
			if(instruction != null && instruction.isPortAccess()) {
				unmarkPortSeen(instruction.getArg(), address);
			}
			removeInstruction(address);
			Z80Disassembler.seen.remove(address);
			// Labels of jump-table and pointer-table targets are kept even when the instruction is
			// removed.
			if(!Z80Disassembler.tableEntrySeen.containsKey(address)) {
				removeLabel(address);
			}
		} else if(Z80Disassembler.code[address] < 0) {
			// A negative count means more undos than marks for this byte.
			ERROR_STREAM.println(Integer.toHexString(address).toUpperCase()+": Too much undo!");
		}
	}

	protected static final Value READ_BYTE(int[] memory, RamRomMap map, Value address, State state) {
		return READ_BYTE(memory, map, address, 0, state);
	}

	/**
	 * Read the Z80 memory.
	 *
	 * @param memory    All memory.
	 * @param unaligned Offset added to the address.
	 * @param mem       Memory address to read from.
	 * @return Value read.
	 */
	protected static final Value READ_BYTE(int[] memory, RamRomMap mapper, Value mem, int unaligned, State state) {
		if (mem.isUnique()) {
			if (mem.getSource() != null && mem.getSource().isUnique()) {
				Address source = mem.getSource();
				Z80Instruction instruction = getInstruction(source);
				if (instruction != null && instruction.hasArg()) {
					Z80Instruction instruction2 = instance.getInstruction(memory, source.getMin() + instruction.getSize());
					// The argument matches either as one address within the same 16K page (low 14
					// bits), or as a pointer split over two instructions: the low byte comes from
					// this argument and bits 8-13 from the next instruction's argument.
					if (instruction2 != null && ((instruction.getArg() & 0x3fff) == (mem.getMin() & 0x3fff) ||
							((instruction2.hasArg() && (instruction.getArg() & 0xff) == (mem.getMin() & 0xff) &&
							(instruction2.getArg() & 0x3f) == ((mem.getMin() >> 8)& 0x3f))))) {
						if (toAddress(mem, mapper, state).isRomAddress()) {
							markDataSeen(mem, mapper, state, source);
							if (instruction.getArgSize() == 1 && instruction2.hasArg()
									&& (instruction2.getArg() & 0x3f) == ((mem.getMin() >> 8) & 0x3f)) {
								try {
									// Both directions are recorded. If markDataSeen throws, the
									// first entry stays and the reverse entry is not added.
									dataSeenPartial.put(source.getMin(), source.getMin() + instruction.getSize());
									markDataSeen(mem, mapper, state, source.getMin() + instruction.getSize());
									dataSeenPartial.put(source.getMin()+instruction.getSize(), source.getMin());
								} catch (ResolveAddressException e) {
									// Ignore
								}
							}
						} else if (toAddress(mem, mapper, state).isRamAddress()) {
							markRAMseen(mem, source, 1);
						} else if (toAddress(mem, mapper, state).isSramAddress()) {
							markSRAMseen(mem, state, source, 1);
						} else if (toAddress(mem, mapper, state).isPortAddress()) {
							markPortSeen(mem);
						}
					}
				}
			}
			// Always discards the RAM value stored at the address; the bookkeeping above has
			// already run.
			return READ_BYTE(memory, mapper, mem, unaligned, state, true);
		} else {
		  Value srcValue = mem;
		  if (srcValue.getSource() != null) {
		    Address stateSource;
			// A range of 0-65535 carries no address information, so the additional address is used
			// instead, unless the source is ROM with its own source.
			if (srcValue.getMin() == 0 && srcValue.getMax() == 65535
					&& (!srcValue.getSource().isRomAddress() || srcValue.getSource().getSource() == null)) {
				stateSource = srcValue.getSource().getAdditional();
			} else {
				stateSource = srcValue.getSource();
			}
		    if (stateSource != null && stateSource.getSource() != null) {
				if (stateSource.isRomAddress()) {
					Address tableStart = stateSource.getSource().getAdditional();
					Address tableOffset;
					// When the source's additional address is a known non-unique ROM pointer
					// table, the roles swap: it is the offset and the source is the start.
					if (tableStart != null && (!stateSource.getSource().isRomAddress() || stateSource.getSource().isUnique())
							&& tableStart.isRomAddress() && !tableStart.isUnique()
							&& getPointerTableStartingAt(tableStart.getMin()) != null) {
						tableOffset = tableStart;
						tableStart = stateSource.getSource();
					} else {
						tableOffset = stateSource.getSource();
					}
					if (tableOffset.isRamAddress() && tableOffset.isUnique()) {
						Table tableDef = memoryTables.get(tableOffset.getMin());
						if (tableDef != null) {
							// Table definition fetched. Table offset for memoryTables stored if needed.
							Map<Table> states = entriesOfTablePointToTables.get(tableDef.start);
							if (states == null) {
								states = new HashMap<Table>();
								entriesOfTablePointToTables.put(tableDef.start, states);
							}
							states.put(stateSource.getOffset(), new Table(tableDef.start, tableDef.end, stateSource, tableStart, new State(state, false)));
						}
						if (tableStart != null && tableStart.getSource() != null && tableStart.getSource().isRamAddress()
								&& tableStart.getSource().isUnique()) {
							memoryTableReadRead.set(tableStart.getSource().getMin());
						}
						memoryTableRead.set(tableOffset.getMin());
					} else if (tableOffset.isRomAddress() && !tableOffset.isUnique()) {
						Table tableDef = getPointerTableStartingAt(tableOffset.getMin());
						if (tableDef == null) {
							// The offset may point 2 bytes before the table's first entry.
							tableDef = getPointerTableStartingAt(tableOffset.getMin() + 2);
						}
						if (tableDef != null) {
							Map<Table> states = entriesOfTablePointToTables.get(tableDef.start);
							if (states == null) {
								states = new HashMap<Table>();
								entriesOfTablePointToTables.put(tableDef.start, states);
							}
							states.put(stateSource.getOffset(), new Table(tableDef.start, tableDef.end, stateSource, tableStart, new State(state, false)));
						}
					}
					int tableStartValue = stateSource.getMin();
					Address dataAddr = tableOffset;
					Z80Instruction instruction = getInstruction(dataAddr);
					// Uses whichever of the two addresses holds an instruction whose argument lies
					// 0 to 2 bytes below the table start within the 16K page. For example,
					// argument 0x4000 with table start 0x4002 gives -2 and is accepted.
					if (tableStart != null &&
							(instruction == null || !instruction.hasArg() ||
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) > 0 ||
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) < -2)) {
						dataAddr = tableStart;
						tableStart = tableOffset;
						instruction = getInstruction(dataAddr);
					}
					if (instruction != null && instruction.hasArg() &&
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) <= 0 &&
							(instruction.getArg() & 0x3fff) - (tableStartValue & 0x3fff) >= -2) {
						int tableStart_2 = stateSource.getMin();
						int tableEnd_2 = Math.min(memory.length-1, stateSource.getMax() + 1) - tableStart_2;
						// A length of -1 or -2 means the range gives no usable size. In that case
						// the 256 bytes before the start are scanned, e.g. start 0x5000 scans
						// 0x4F00-0x4FFF.
						if (tableStart_2 > 256 && (tableEnd_2 == -1 || tableEnd_2 == -2)) {
							tableEnd_2 = 256;
							tableStart_2 = tableStart_2 - tableEnd_2;
						}
						if (tableStart != null && tableStart.isRamAddress() && tableStart.isUnique()) {
								// Word entries: each step of the minimum index value moves the
								// start by 2 bytes.
								tableStart_2 += 2 * indexMinValues[instance.mapRAMaddress(tableStart.getMin())];
						}
						int tableEnd = tableStart_2;
						int intEnd = Math.min(1024, tableEnd_2);
						// Records of 16 bytes are walked one record at a time; anything else is
						// treated as a table of 2-byte words.
						int step = stateSource.getMultiplier() == 16 ? stateSource.getMultiplier() : 2;
						int val;
						for (int i = 0; i < intEnd; i+= step) {
							val = READ_WORD(memory, tableEnd);
							// 0xffff ends the table. Reads past the end of memory give 0, not
							// 0xffff.
							if (val == 0xffff) {
								// Unavaliable
								break;
							}
							if (instance.isROMaddress(val, state)) {
								// It is a rom address. It is not a pointer for the first dimension.
								if (tableEnd != tableStart_2 && isCode(tableEnd)) {
									// This value is not part of a table.
									break;
								}
								int tempAddr = RESOLVE_ADDRESS((val), mapper, state);
								if (tempAddr < val) {
									// Two dimensional not reached.
									break;
								}
								// The scan is cut at the nearest ROM address an entry points to,
								// so the table never covers the data it references. The
								// subtraction is masked to 31 bits, so a target below the table
								// start becomes a huge positive number and leaves intEnd
								// unchanged.
								intEnd = Math.min((tempAddr - tableStart_2 & 0X7FFFFFFF), intEnd);
							}
							tableEnd += step;
						}
						// Only tables of 1 to 1023 bytes are recorded.
						if (tableEnd > tableStart_2 && tableEnd - tableStart_2 < 1024) {
							if (step == 16) {
								// Stops at the first entry that points to code.
								for (int index = tableStart_2; index < tableEnd && (!instance.isROMaddress(READ_WORD(memory, index), state)
										|| !isCode(RESOLVE_ADDRESS(READ_WORD(memory, index), mapper, state))); index += stateSource.getMultiplier()) {
									addTable(pointerTables, index, index + 2, stateSource, tableStart, state);
								}
							} else {
								addTable(pointerTables, tableStart_2, tableEnd, stateSource, tableStart, state);
							}
						}
							
						markDataSeen(tableStartValue, dataAddr);
					}
				}
		    }
		    // Below happens when a filled table has a pointer that points beyond the table but the state contains an index value for the table within limits
		    Value extraValue = srcValue;
		    Address memIndexOffset = srcValue.getSource().getAdditional();
		    if (memIndexOffset != null && memIndexOffset.isRamAddress() && memIndexOffset.isUnique()) {
		    	// The table pointer may point past the table while the index stays within limits,
		    	// so it is moved back by the minimum index times the element size.
		    	extraValue = extraValue.add(indexMinValues[instance.mapRAMaddress(memIndexOffset.getMin())] * srcValue.getMultiplier());
		    }
		    if (toAddress(extraValue, mapper, state).isRomAddress()) {
		    	// A code byte here marks the next element, not data, so one element is skipped.
		    	boolean seemsCode = isCode(toAddress(extraValue, mapper, state).getMin());
	    		if (seemsCode) {
	    			// this it the adress of the next element in the table and NOT data bytes
			    	extraValue = extraValue.add(srcValue.getMultiplier());
		    	}
		    }
		    Address dataAddr = srcValue.getSource();
		    Z80Instruction instruction = getInstruction(dataAddr);
		    if (instruction != null && instruction.hasArg() &&
		    		(instruction.getArg() & 0x3fff) == (srcValue.getMin() & 0x3fff)) {
		    // Mark forward and backward references as pointer read.
			  Address memIndex2 = toAddress(extraValue, mapper, state);
			  if (memIndex2.isRomAddress()) {
				markDataSeen(memIndex2, dataAddr);
		    } else if (memIndex2.isRamAddress()) {
				markRAMseen(extraValue, dataAddr, 1);
			  } else if (memIndex2.isSramAddress()) {
				markSRAMseen(extraValue, state, dataAddr, 1);
			  } else if (memIndex2.isPortAddress()) {
				markPortSeen(extraValue);
			  }
		    }
		  	// A RAM pointer keeps every value stored into it. Each read re-reads all known
		  	// targets, and only the first state seen is kept.
		  	if (isRAMaddress(dataAddr)) {
		  		List<Value> pointerTarget = memoryPointers.get(dataAddr.getMin());
		  		if (pointerTarget == null) {
		  			pointerTarget = new ArrayList<Value>();
		  			memoryPointers.put(dataAddr.getMin(), pointerTarget);
		  		}
		  		if (!memoryPointerStates.containsKey(dataAddr.getMin())) {
		  			memoryPointerStates.put(dataAddr.getMin(), unmodifiableState(state));
		  		}
		  		for (Value i : pointerTarget) {
		  			READ_BYTE(memory, mapper, toAddress(i, mapper, state), state);
		  		}
		  		Table tableDef = memoryTables.get(dataAddr.getMin());
		  		if (tableDef != null && tableDef.start > 0) {
		  			// With bank 2 in use, an existing table is replaced only when it was seen
		  			// under the same bank 2 page.
		  			if (instance.hasBank2() && tableDef.state.getBank2().getMin() == state.getBank2().getMin()) {
		  				removeTable(pointerTables, tableDef);
		  			}
		  			pointerTables.add(new Table(tableDef, state));
		  		}
		  	}
		}
		// The byte's content is never known here. Only its address is carried as the source.
		return Value.newUnknownValue(toAddress(srcValue, mapper, state), 0xff);
	  }
	}

	/**
	 * Get instruction starting at this address.
	 * @param addr
	 * @return
	 */
	private static final Z80Instruction getInstruction(Address addr) {
		if (addr != null && addr.isRomAddress()) {
			return getInstruction(addr.getMin());
		}
		return null;
	}

	/**
	 * Get instruction starting at this address.
	 * @param addr
	 * @return
	 */
	static final Z80Instruction getInstruction(int addr) {
		if (!isInstruction(addr))
			return null;
		return instructions.get(addr);
	}

	/**
	 * <code>true</code> if an instruction starting at this address,
	 * <code>false</code> if the byte is data or otherwise unavaliable.
	 * @param addr
	 * @return
	 */
	public static final boolean isInstruction(int addr) {
		// The explicit check avoids the exception BitSet throws for a negative index.
		if (addr >= 0 && instructionStart.get(addr))
			return true;
		return false;
	}

	/**
	 * <code>true</code> if this is the second or later byte of an instruction,
	 * <code>false</code> if the byte is data, an instruction starts at this position
	 * or otherwise unavaliable.
	 * @param addr
	 * @return
	 */
	private static final boolean isSubInstructionByte(int addr) {
		if (isCode(addr) && ! instructionStart.get(addr))
			return true;
		return false;
	}

	private static final Z80Instruction getPrevInstruction(int addr) {
		// Looks back 1 to 3 bytes for the instruction that covers the previous byte.
		if (!isCode(addr - 1)) {
			return null;
		}
		for (int i = 1; i <= 3; ++i) {
			Z80Instruction instruction = getInstruction(addr - i);
			if (instruction != null) {
				return instruction;
			}
		}
		return null;
	}

	private static final void setInstruction(int addr, Z80Instruction instr) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// The first instruction stored at an address wins. Addresses at or past the code length
		// are silently ignored.
		if (addr < code.length && !instructionStart.get(addr)) {
			instructions.put(addr, instr);
			instructionStart.set(addr);
		}
	}

	private static final void removeInstruction(int addr) {
		instructions.remove(addr);
		instructionStart.clear(addr);
	}

	/**
	 * The ROM bank at address 0-16383.
	 * @param addr
	 * @return
	 */
	private static final Value getBank0(int addr) {
		Value res = bank0.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank0(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		// Page 0 is never stored because a missing entry already reads as Value.ZERO.
		if (bank.getMin() > 0) {
			bank0.put(addr, bank);
		}
	}

	/**
	 * The ROM bank at address 16384-32767.
	 * @param addr
	 * @return
	 */
	static final Value getBank1(int addr) {
		Value res = bank1.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank1(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			bank1.put(addr, bank);
		}
	}

	/**
	 * The ROM bank at address 32768-49151.
	 * @param addr
	 * @return
	 */
	static final Value getBank2(int addr) {
		Value res = bank2.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank2(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			bank2.put(addr, bank);
		}
	}

	/**
	 * The ROM bank at address 49152-65535.
	 * @param addr
	 * @return
	 */
	static final Value getBank3(int addr) {
		Value res = bank3.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setBank3(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			bank3.put(addr, bank);
		}
	}

	/**
	 * Set whether SRAM is enabled at this address.
	 * @param addr
	 * @param enabled <code>true</code> if SRAM should be enabled,
	 */
	private static final void setSRAMenabled(int addr, boolean enabled) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		sramEnabled.set(addr, enabled);
	}

	/**
	 * <code>true</code> if SRAM is enabled at this address.
	 * @param addr
	 * @return
	 */
	private static final boolean isSRAMenabled(int addr) {
		return sramEnabled.get(addr);
	}

	/**
	 * The mapped SRAM bank.
	 * @param addr
	 * @return
	 */
	private static final Value getSRAMbank(int addr) {
		Value res = sramBank.get(addr);
		if (res == null)
			return Value.ZERO;
		else
			return res;
	}

	private static final void setSRAMbank(int addr, Value bank) {
		if (addr < 0) {
			throw new IllegalArgumentException("Address must not be negative.");
		}
		if (bank.getMin() > 0) {
			sramBank.put(addr, bank);
		}
	}

	private static final Value READ_BYTE(int[] memory, RamRomMap mapper, Value mem, int unaligned, State state, boolean discardStoredValue) {
		if (mem.isStackPointerValue()) {
			int oldOffset = mem.getOffset();
			// Each 2-byte stack offset maps to 3 stack slots, and slot 0 is skipped: offset 0 ->
			// 1, 1 -> 2, 2 -> 4, 3 -> 5. Negative offsets stay negative and read as unknown.
			int offset = oldOffset >= 0 ? ((oldOffset / 2) * 3) + (oldOffset % 2) + 1 : oldOffset;
			if (offset >= 0 && offset < state.getStack().size()) {
				Value value = (Value) state.getStack().get(offset);
				if (value == null) {
					throw new IllegalStateException("Reading null from stack");
				} else {
					return value;
				}
			} else {
				return Value.newUnknownValue(255);
			}
		} else if (mem instanceof Address) {
			Address mem2 = (Address) mem;
			if (unaligned != 0) {
				mem = mem.add(unaligned);
			}
			if (!mem2.isRomAddress()) {
				return READ_BYTE(memory, mapper, mem.getMin(), null, state, discardStoredValue);
			} else {
				return new Value(memory[mem.getMin()], mem2);
			}
		} else {
			return READ_BYTE(memory, mapper, mem.getMin() + unaligned, toAddress(new Value(mem.getMin() + unaligned, mem.getSource()), mapper, state), state, discardStoredValue);
		}
	}

	private static final Value READ_BYTE(int[] memory, RamRomMap mapper, int addr, Address addrAddr, State state, boolean discardStoredValue) {
		if (addrAddr == null) {
			addrAddr = toAddress(addr, mapper, state);
		}
		// On MSX1 the mask 0xdfff matches both 0xdffc-0xdfff and 0xfffc-0xffff, e.g. 0xfffd &
		// 0xdfff = 0xdffd. These addresses return the paging registers, not memory.
		if (!msx_2 && !(instance instanceof LR35902Disassembler)) {
			if ((addr & 0xdfff) == 0xdffc) {
				// MSX RAM paging.
				return state.getRAMvalue(addr);
			} else if ((addr & 0xdfff) == 0xdffd) {
				// MSX RAM paging.
				return state.getBank0().newSource(addrAddr);
			} else if ((addr & 0xdfff) == 0xdffe) {
				// MSX RAM paging.
				return state.getBank1().newSource(addrAddr);
			} else if ((addr & 0xdfff) == 0xdfff) {
				// MSX RAM paging.
				return state.getBank2().newSource(addrAddr);
			}
		}
		// One byte past 0xffff wraps to 0x0000, so a word read at 0xffff still works.
		if (addr == 0x10000) {
			// Address wraps around to 0x0000.
			return new Value(memory[0], toAddress(0, mapper, state));
		}
		if (addr < 0 || addr > 0xffff) {
			throw new ArrayIndexOutOfBoundsException(addr);
		}
		if (addrAddr.isUnknown())
			return Value.newUnknownValue(addrAddr, 0xff);
		else if (addrAddr.isRomAddress()) {
			// ROM
			if (memory != null && RESOLVE_ADDRESS(addr, mapper, state) < memory.length) {
				return new Value(memory[RESOLVE_ADDRESS(addr, mapper, state)], addrAddr);
			} else {
				return Value.newUnknownValue(addrAddr, 0xff);
			}
		} else if (addrAddr.isRamAddress()) {
			// RAM
			Value value = state.getRAMvalue(addr);
			// The stored value is dropped but its source is kept, so the origin of the pointer is
			// still tracked.
			if (!discardStoredValue) {
				return value;
			} else {
				return Value.newUnknownValue(toAddress(addrAddr.newSource(value.getSource()), mapper, state), 0xff);
			}
		} else if (addrAddr.isSramAddress()) {
			// Rombank SRAM / expansion cartridge.
			Value value = state.getSRAMvalue(addr);
			if (!discardStoredValue) {
				return value;
			} else {
				return Value.newUnknownValue(toAddress(addrAddr.newSource(value.getSource()), mapper, state), 0xff);
			}
		} else {
			return Value.newUnknownValue(addrAddr, 0xff);
		}
	}

	private static final int READ_BYTE(int[] memory, int addr) {
		if (addr >= memory.length) {
			return 0;
		}
		return memory[addr];
	}

	private static final int READ_WORD(int[] memory, int addr) {
		// Little-endian: low byte first. Bytes past the end of memory read as 0.
		return (READ_BYTE(memory, addr + 1) << 8) | READ_BYTE(memory, addr);
	}

	/**
	 * Read two consecutive bytes to a RegisterPair.<br>
	 * Call markDataSeen() if read from instruction argument to store correct memory offset should it be use to access a table.<br>
	 * Updates the register to distinguish between the case it is Unknown for the same source value.<br>
	 *
	 * @param reg
	 * @param memory    Memory to read from.
	 * @param mem       Memory address to read from.
	 */
	private static final void READ_WORD(RegisterPair reg, int[] memory, RamRomMap mapper, Value mem, State state) {
		if (mem.isUnique() && mem.getSource() != null && mem.getSource().isUnique()) {
			Address source = mem.getSource();
			Z80Instruction instruction = getInstruction(source);
			if (instruction != null && instruction.hasArg()) {
				// Unlike the byte read, the argument must match the address exactly, not just
				// within the 16K page.
				if (instruction.getArg() == mem.getMin()) {
					Address memIndex2 = toAddress(mem, mapper, state);
					if (memIndex2.isRomAddress()) {
						markDataSeen(memIndex2, source);
					} else if (memIndex2.isRamAddress()) {
						markRAMseen(memIndex2, source, 2);
					} else if (memIndex2.isSramAddress()) {
						markSRAMseen(memIndex2, state, source, 2);
					} else if (memIndex2.isPortAddress()) {
						markPortSeen(memIndex2);
					}
				}
			}
		}
		reg.lo.ld(READ_BYTE(memory, mapper, mem, state));
		reg.hi.ld(READ_BYTE(memory, mapper, mem.inc(), state));
		// If the pair was read from RAM holding unique values set by an instruction, use those values.
		Address memPointer = reg.getSource();
		// When both RAM bytes hold unique values written by a known instruction, those values
		// replace the unknown values that were read.
		if (memPointer != null && memPointer.isRamAddress()) {
			Value el1 = state.getRAMvalue(memPointer.getMin());
			Value el2 = state.getRAMvalue(memPointer.getMin() + 1);
			if ((el1.isUnique() && el2.isUnique()) && getInstruction(el1.getSource()) != null) {
				reg.lo.ld(el1);
				reg.hi.ld(el2);
			}
		}
	}

	private static final void WRITE_WORD(int[] memory, RamRomMap mapper, Value addrValue, Value lo, Value hi, State state) {
		// Writes to a non-unique address are not simulated.
		if (addrValue.isUnique()) {
			if (addrValue.getSource() != null && addrValue.getSource().isUnique()) {
				Address source = addrValue.getSource();
				Z80Instruction instruction = getInstruction(source);
				if (instruction != null && instruction.hasArg()) {
					if (instruction.getArg() == addrValue.getMin()) {
						if (instance.isRAMaddress(addrValue)) {
							markRAMseen(addrValue, source, 2);
						} else if (instance.isSRAMaddress(addrValue, state)) {
							markSRAMseen(addrValue, state, source, 2);
						} else if (instance.isPortAddress(addrValue)) {
							markPortSeen(addrValue);
						}
					}
				}
			}
			WRITE_BYTE(memory, mapper, addrValue.getMin(), lo, state);
			WRITE_BYTE(memory, mapper, addrValue.getMin() + 1, hi, state);
		}
	}

	/**
	 * Writes to simulated memory.
	 * @param addrValue
	 * @param value
	 */
	protected static final void WRITE_BYTE(int[] memory, RamRomMap mapper, Value addrValue, Value value, State state) {
		WRITE_BYTE(memory, mapper, addrValue, 0, value, state);
	}

	/**
	 * Writes to simulated memory.
	 * @param addrValue
	 * @param unaligned Offset to write to 1 or 0.
	 * @param value
	 */
	protected static final void WRITE_BYTE(int[] memory, RamRomMap mapper, Value addrValue, int unaligned, Value value, State state) {
		// Stack writes are not simulated through this path.
		if (addrValue.isStackPointerValue()) {
			return;
		} else if (addrValue.isUnique()) {
			if (addrValue.getSource() != null && addrValue.getSource().isUnique()) {
				Address source = addrValue.getSource();
				Z80Instruction instruction = getInstruction(source);
				if (instruction != null && instruction.hasArg()) {
					if (instruction.getArg() == addrValue.getMin()) {
					  if (instance.isRAMaddress(addrValue.getMin())) {
						markRAMseen(addrValue, source, 1);
					  } else if (instance.isSRAMaddress(addrValue.getMin(), state)) {
						markSRAMseen(addrValue, state, source, 1);
					  } else if (instance.isPortAddress(addrValue.getMin())) {
						  markPortSeen(addrValue);
					  }
					}
				}
			}
			WRITE_BYTE(memory, mapper, addrValue.getMin() + unaligned, value, state);
		} else if (addrValue.getSource() != null && addrValue.getSource().isRomAddress()
				&& (addrValue.getSource().getMultiplier() == 2
					|| (addrValue.getSource().getSource() != null && addrValue.getSource().getSource().getMultiplier() == 2))) {
			READ_BYTE(memory, mapper, addrValue, state);
		}
	}

	/**
	 * Replays one symbolic byte write against the tracked machine state. The dummy cartridge
	 * learns any banking or SRAM change, the RAM and SRAM contents are recorded, and the write is
	 * checked for patterns of RAM code and jump tables. Addresses outside 0 to 0xFFFF throw, and
	 * port addresses are ignored.
	 */
	private static final void WRITE_BYTE(int[] memory, RamRomMap ramRomMap, int address, Value value, State state) {
		if (address < 0 || address >= 0x10000) {
			throw new ArrayIndexOutOfBoundsException(address);
		}

		if (instance.isPortAddress(address)) {
			// writes to ports do not have any effect
			return;
		}

		// The dummy cartridge is loaded with the lower bound of each bank range, so the
		// comparisons below are made against the state's minimums.
		dummyCartridge.setBank0(state.getBank0().getMin());
		dummyCartridge.setBank1(state.getBank1().getMin());
		dummyCartridge.setBank2(state.getBank2().getMin());
		dummyCartridge.setBank3(state.getBank3().getMin());
		dummyCartridge.setSRAMenabled(state.isSRAMenabled());
		dummyCartridge.setSRAMbank(state.getSRAMbank().getMin());
		int val = value.getMin();
		// A zero value whose source is a single RAM address is replaced by the value tracked at
		// that address, when that value is unique and nonzero.
		if (val == 0 && value.getSource() != null && value.getSource().isUnique() && value.getSource().isRamAddress()) {
			Value v = state.getRAMvalue(value.getSource().getMin());
			if (v.isUnique() && val != v.getMin()) {
				val = v.getMin();
			}
		}
		dummyCartridge.processWrite(address, val, 0);

		if (dummyCartridge instanceof SMSCartridge && ((SMSCartridge)dummyCartridge).isDBMapper()) {
			throw new UnsupportedOperationException("DB Mapper is unsupported");
		}

		// At most one register change is recorded per write, checked in the order SRAM bank, bank
		// 3, bank 2, bank 1, bank 0. A new Value replaces a range only when the cartridge's bank
		// falls outside the state's min..max; a bank inside the range keeps the existing range.
		if (state.getSRAMbank().getMin() != dummyCartridge.getSRAMbank()) {
			if (dummyCartridge.getSRAMbank() < state.getSRAMbank().getMin()
					|| dummyCartridge.getSRAMbank() > state.getSRAMbank().getMax()) {
				state.setSRAMbank(new Value(dummyCartridge.getSRAMbank(), value.getSource()));
			}
		} else {
			if (state.getBank3().getMin() != dummyCartridge.getBank3()) {
				if (dummyCartridge.getBank3() < state.getBank3().getMin()
						|| dummyCartridge.getBank3() > state.getBank3().getMax()) {
					state.setBank3(new Value(dummyCartridge.getBank3(), value.getSource()));
					// Records which slot a bank was last paged into. Bank 0 and banks at or beyond
					// slots.length are never recorded.
					if (state.getBank3().getMin() > 0 && state.getBank3().getMin() < slots.length) {
						slots[state.getBank3().getMin()] = 3;
					}
				}
			} else {
				if (state.getBank2().getMin() != dummyCartridge.getBank2()) {
					if (dummyCartridge.getBank2() < state.getBank2().getMin()
							|| dummyCartridge.getBank2() > state.getBank2().getMax()) {
						state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
						if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) {
							slots[state.getBank2().getMin()] = 2;
						}
					}
				} else {
					if (state.getBank1().getMin() != dummyCartridge.getBank1()) {
						if (dummyCartridge.getBank1() < state.getBank1().getMin()
								|| dummyCartridge.getBank1() > state.getBank1().getMax()) {
							state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
							if (state.getBank1().getMin() > 0 && state.getBank1().getMin() < slots.length) {
								slots[state.getBank1().getMin()] = 1;
							}
						}
					} else {
						if (state.getBank0().getMin() != dummyCartridge.getBank0()) {
							if (dummyCartridge.getBank0() < state.getBank0().getMin()
									|| dummyCartridge.getBank0() > state.getBank0().getMax()) {
								state.setBank0(new Value(dummyCartridge.getBank0(), value.getSource()));
								if (state.getBank0().getMin() > 0 && state.getBank0().getMin() < slots.length) {
									slots[state.getBank0().getMin()] = 0;
								}
							}
						} else {
							// even if the bank numbers haven't changed,
							// the addresses might have been mapped to a different ROM/RAM bank
							if (instance.hasBank3()) {
								// This branch checks only the highest slot the mapper has. The
								// bank 1 case below updates the range but never touches slots.
								if (dummyCartridge.getBank3() < state.getBank3().getMin()
										|| dummyCartridge.getBank3() > state.getBank3().getMax()) {
									state.setBank3(new Value(dummyCartridge.getBank3(), value.getSource()));
									if (state.getBank3().getMin() > 0 && state.getBank3().getMin() < slots.length) {
										slots[state.getBank3().getMin()] = 3;
									}
								}
							} else {
								if (instance.hasBank2()) {
									if (dummyCartridge.getBank2() < state.getBank2().getMin()
											|| dummyCartridge.getBank2() > state.getBank2().getMax()) {
										state.setBank2(new Value(dummyCartridge.getBank2(), value.getSource()));
										if (state.getBank2().getMin() > 0 && state.getBank2().getMin() < slots.length) {
											slots[state.getBank2().getMin()] = 2;
										}
									}
								} else {
									if (dummyCartridge.getBank1() < state.getBank1().getMin()
											|| dummyCartridge.getBank1() > state.getBank1().getMax()) {
										state.setBank1(new Value(dummyCartridge.getBank1(), value.getSource()));
									}
								}
							}
						}
					}
				}
			}
		}

		// even if nothing changes, it is possible that RAM and ROM addresses
		// have been toggled
		state.setSRAMenabled(dummyCartridge.isSRAMenabled());

		// SRAM is stored before the RAM check, so an SRAM write is kept even when the method
		// returns below.
		if (instance.isSRAMaddress(address, state)) {
			state.setSRAMvalue(address, value);
		}

		if (!instance.isRAMaddress(address)) {
			return;
		}

		state.setRAMvalue(address, value);

		// The mapped address is the key into ramCode and gates the jump table checks. RAM code
		// handling needs the value to come from exactly one ROM address, and skips a unique 0xC3
		// because that case is handled as a JP opcode further down.
		int romAddress = instance.mapRAMaddress(address);

		// possible RAM code?
		if (ramCode.containsKey(romAddress)
				&& value.getSource() != null
				&& value.getSource().isUnique()
				&& value.getSource().isRomAddress()
				&& (!value.isUnique() || value.getMin() != 0xC3)) {
			// read the instruction two bytes before this address
			int initialAddress = romAddress;
			boolean isCode = false;
			// Integer.MIN_VALUE means no instruction is recorded two bytes before this address.
			int instruction = ramCode.get(initialAddress - 2);
			if (instruction != Integer.MIN_VALUE) {
				Z80Instruction inst = getInstruction(instruction);
				if (inst != null && inst.isBranch()) {
					// is branching to a ROM address?
					// possibility of self-modifying code!
					int branchTo = (state.getRAMvalue(initialAddress).getMin() << 8)
							| state.getRAMvalue(initialAddress - 1).getMin();
					// The branch target is little-endian, with the high byte at initialAddress and
					// the low byte one below. For example, 0x34 then 0x12 gives 0x1234.
					if (instance.isROMaddress(branchTo, state)) {
						Address source = value.getSource();
						if (source != null && source.getSource() != null) {
							source = source.getSource();
							// The write is keyed by the source's own source when one exists,
							// otherwise by the current state's address.
							ramCodeWrites.put(source.getMin(), new RamCodeWrite(branchTo, branchTo, source.getMin(), state));
						} else {
							ramCodeWrites.put(state.getAddress(ramRomMap), new RamCodeWrite(branchTo, branchTo, state.getAddress(ramRomMap), state));
						}
					}
				}
			}
			// in case of JP nn
			if (ramCode.containsKey(romAddress - 1) && ramCode.containsKey(romAddress - 2)
					 && state.getRAMvalue(romAddress - 2).isUnique()
					 && state.getRAMvalue(romAddress - 2).getMin() == 0xC3) {
				// The two bytes before this one are RAM code, and the first of them is a unique
				// JP, so this write is the high operand byte. The start moves back to the opcode.
				isCode = true;
				initialAddress -= 2;
			}
			// Only the first byte of a run of RAM code is recorded. A byte whose predecessor is
			// also RAM code is skipped.
			if (!ramCode.containsKey(initialAddress - 1)) {
				// Shifts the start back into the written address space by the difference between
				// address and its mapped form. For example, address 0xE105 mapped to 0xC105 with
				// start 0xC103 gives 0xE103.
				initialAddress = initialAddress + (address - romAddress);
				Address source = state.getRAMvalue(initialAddress).getSource();
				int fromAddress;
				if (source != null && source.getSource() != null) {
					fromAddress = source.getSource().getMin();
				} else {
					fromAddress = state.getAddress(ramRomMap);
				}

				if (isCode) {
					int branchTo = (state.getRAMvalue(initialAddress + 2).getMin() << 8)
							| state.getRAMvalue(initialAddress + 1).getMin();
					if (instance.isRAMaddress(branchTo)) {
						Value v = state.getRAMvalue(instance.mapRAMaddress(branchTo));
						if (v.getSource() != null && v.getSource().isUnique() && v.getSource().isRomAddress()) {
							ramCodeWrites.put(v.getSource().getMin(),
									new RamCodeWrite(initialAddress, v.getSource().getMin(), fromAddress, state));
						}
					}
				}
				// The write itself is always recorded under its ROM source address. A later write
				// from the same source replaces the entry.
				ramCodeWrites.put(value.getSource().getMin(), new RamCodeWrite(initialAddress, value.getSource().getMin(), fromAddress, state));
			}
		}

		if (romAddress > 0) {
			// check possible jump tables
			if (value.getSource() != null && !value.getSource().isRamAddress()) {
				// writing a source address
				if (value.isUnique() && value.getMin() == 0xC3) {
					// writing unique JP xxxx value ...
					// could be start of a jump table
					Address srcAddress = value.getSource();
					// A JP opcode was written, so the two following bytes may already hold its
					// operand. The minimum bytes give newAddress and the maximum bytes give
					// maxAddress.
					Value value2 = state.getRAMvalue(address + 1);
					if (value2.getSource() != null) {
						Value value3 = state.getRAMvalue(address + 2);
						if (value3.getSource() != null) {
							int newAddress = ((value3.getMin() << 8) | (value2.getMin() & 0xFF));
							int maxAddress = ((value3.getMax() << 8) | (value2.getMax() & 0xFF));
							Value newValue = value2.newValue(newAddress, maxAddress);
							if (newValue.isUnique()) {
								// the jump target word follows the JP opcode
								address++;
								// From here on, address is the location of the operand word rather
								// than the opcode.
								Table table = memoryTables.get(address);
								if (table != null && memoryJump.get(address)) {
									// write target must be within ROM
									if (instance.isROMaddress(value2.getSource().getMin(), state)) {
										// The key packs the source ROM address into the upper 16
										// bits and the table address into the lower 16. For
										// example, 0x1234 and 0xC101 give 0x1234C101.
										memoryJumps.put((value2.getSource().getMin() << 16) | (address), new MemoryJump(value2.getSource().getMin(), newAddress, table.state));
									}
								} else {
									if (instance.isROMaddress(newAddress, state)) {
										memoryJump.set(address);
										if (!memoryTables.containsKey(address)) {
											memoryTables.put(address, new Table(newAddress, maxAddress, srcAddress, null, state));
										}
									}
								}

								// Each pointer location keeps a list of distinct targets. A target
								// is read at once only when a state was already stored for that
								// location.
								List<Value> pointers = memoryPointers.get(address);
								if (pointers == null) {
									pointers = new ArrayList<>();
									memoryPointers.put(address, pointers);
								}
								if (!pointers.contains(newValue)) {
									pointers.add(newValue);

									State s = memoryPointerStates.get(address);
									if (s != null) {
										READ_BYTE(memory, ramRomMap, newValue, s);
									}
								}
							}
						}
					}
				}

				// default
				int address2 = address - 1;
				// Treats this write as the high byte of a little-endian word whose low byte sits
				// at address - 1. For example, 0x12 written after 0x34 gives 0x1234.
				Value value2 = state.getRAMvalue(address2);
				Address srcAddress = value2.getSource();
				if (srcAddress == null) {
					// no possible jump table here
					return;
				}
				int newAddress = ((value.getMin() << 8) | (value2.getMin() & 0xFF));
				int maxAddress = ((value.getMax() << 8) | (value2.getMax() & 0xFF));
				Value newValue = value2.newValue(newAddress, maxAddress);
				if (newValue.isUnique()) {
					// if writing xx yy, then use the address of yy
					// as the pointer to the jump table
					// and xxyy as the target pointed to
					// Writes to RAM used as pointers during initialisation could
					// occasionally generate this false
					Table table = memoryTables.get(address2);
					// When the location is already a known jump, the target is checked against the
					// state saved with the table, not the current one.
					if (table != null && memoryJump.get(address2) && instance.isROMaddress(newAddress, table.state)) {
						memoryJumps.put((srcAddress.getMin() << 16) | (address2), new MemoryJump(srcAddress.getMin(), newAddress, table.state));
					} else {
						Value value3 = state.getRAMvalue(address2 - 1);
						// Otherwise, a unique JP opcode just before the word marks a newly found
						// jump.
						if (value3.isUnique() && value3.getMin() == 0xC3 && instance.isROMaddress(newAddress, state)) {
							// found some jump table
							memoryJump.set(address2);
							if (!memoryTables.containsKey(address2)) {
								memoryTables.put(address2, new Table(newAddress, maxAddress, srcAddress, null, state));
							}
						}
					}

					List<Value> pointers = memoryPointers.get(address2);
					if (pointers == null) {
						pointers = new ArrayList<>();
						memoryPointers.put(address2, pointers);
					}
					if (!pointers.contains(newValue)) {
						pointers.add(newValue);

						State s = memoryPointerStates.get(address2);
						if (s != null) {
							READ_BYTE(memory, ramRomMap, newValue, s);
						}
					}
				} else if (srcAddress.isRomAddress() && ((srcAddress.getMultiplier() == 2)
							|| (srcAddress.getMultiplier() == 16) // this is not the best criterion but a table at 16 could be a table consisting of pointers in pairs.
							// could be a table of addresses
							|| (srcAddress.getSource() != null && srcAddress.getSource().getMultiplier() == 2))) { // a table of jump table pointers??
					// read directly from ROM
					List<Value> pointers = memoryPointers.get(address2);
					if (pointers == null) {
						pointers = new ArrayList<>();
						memoryPointers.put(address2, pointers);
					}
					if (!pointers.contains(newValue)) {
						pointers.add(newValue);

						State s = memoryPointerStates.get(address2);
						if (s != null) {
							READ_BYTE(memory, ramRomMap, newValue, s);
						}
					}
					// A non-unique value read from a ROM table is handled as a read of a pointer
					// table. Its source is tagged according to how address2 was previously used.
					if (memoryJump.get(address2)) {
						if (srcAddress.getSource() != null &&
								!srcAddress.getSource().isUnique() &&
								memoryTables.get(address2) != null) {
							entriesOfTablePointToTablesOfJumpTables.set(srcAddress.getSource().getMin());
						}
					}
					if (memoryTableRead.get(address2)) {
						if (srcAddress.getSource() != null && !srcAddress.getSource().isUnique()) {
							entriesOfTablePointToTablesOfPointerTables.set(srcAddress.getSource().getMin());
						}
					}
					if (memoryTableReadRead.get(address2)) {
						if (srcAddress.getSource() != null && !srcAddress.getSource().isUnique()) {
							IntHashSet set = entriesOfTablePointToTablesOfTablesOfPointerTables.get(srcAddress.getSource().getMin());
							if (set == null) {
								set = new IntHashSet();
								entriesOfTablePointToTablesOfTablesOfPointerTables.put(srcAddress.getSource().getMin(), set);
							}
							// Collects the offsets of every entry in the outer table that led
							// here.
							set.add(srcAddress.getOffset());
						}
					}
				}

				// The scan continues only for a ROM source that spans several entries with a
				// stride of at least 2.
				if (!srcAddress.isRomAddress() || srcAddress.isUnique() || srcAddress.getMultiplier() < 2) {
					// unique value or not a table
					return;
				}
				// length starts as the table's first address and is advanced past each valid
				// entry.
				int length = srcAddress.getMin();
				if (length == 0) {
					// likely to be a jump rather than a table
					return;
				}

				// For example, min 0x1000 and max 0x100F give 0x10 bytes, which is 8 word entries.
				// A value of zero or less skips the scan.
				int bytesToRead = Math.min(memory.length - 1, srcAddress.getMax() + 1) - length;
				// may occasionally get bytesToRead <= 0;

				Address src = null;
				if (srcAddress.getSource() != null) {
					src = srcAddress.getSource().getAdditional();
				}
				// Skips 2 bytes for each index value known to be below the counter's minimum.
				if (src != null && src.isRamAddress() && src.isUnique()) {
					// use minimum value of counter to skip leading elements
					length += 2 * indexMinValues[instance.mapRAMaddress(src.getMin())];
				}

				// A table starting on code skips its first word.
				if (isCode(length)) {
					length += 2;
					bytesToRead -= 2;
				}

				// check to make sure the entries point to ROM first
				int oldLength = length;
				int index = 0;
				// The scan stops at the first word that is labelled, points outside ROM, or
				// resolves into the middle of an instruction.
				while ((index < bytesToRead) && !hasLabel(length) && !hasLabel(length + 1)
						&& instance.isROMaddress(READ_WORD(memory, length), state)) {
					int readAddr = RESOLVE_ADDRESS(READ_WORD(memory, length), ramRomMap, state);

					if (!instance.isROMaddress(READ_WORD(memory, length), state)) {
						break;
					}

					if (isSubInstructionByte(readAddr)) {
						break;
					}
					length += 2;
					index += 2;
				}
				if (length > oldLength) {
					if (bytesToRead != (srcAddress.getMax() - srcAddress.getMin())) {
						// only do this if the length is fixed
						// otherwise this will result in getting a shorter than expected length
						if (src != null && src.isRamAddress()) {
							// Only ever raises the minimum index. For example, oldLength 0x1004
							// with min 0x1000 gives 2.
							if (indexMinValues[instance.mapRAMaddress(src.getMin())] < (oldLength - srcAddress.getMin())/2) {
								indexMinValues[instance.mapRAMaddress(src.getMin())] = (oldLength - srcAddress.getMin())/2;
							}
						}
					}

					Table table = memoryTables.get(address2);
					if (table != null) {
						// update addresses to visit
						if (memoryJump.get(address2)) {
							// Entries between oldLength and length become jump targets, using the
							// state stored with the table.
							addTable(jumpTables, oldLength, length, srcAddress, src, table.state);
						}
					} else {
						if (!memoryTables.containsKey(address2)) {
							memoryTables.put(address2, new Table(oldLength, length, srcAddress, src, state));
						}
					}
				}
			}
		}
	}

	protected static final class DisassemblerState {
		/** Memory being disassembled */
		protected final int[]	memory;

		/** Maximum number of addresses to visit */
		protected final int maxAddressesToVisit;

		/** Map which determines ROM/RAM addresses */
		protected final RamRomMap	ramRomMap;

		/** Current position on stack */
		protected int			retAddressStackPos;

		protected Value retAddressValue;

		protected final List<State> conditionalRetStates = new ArrayList<>();

		protected int addressesSinceLastDiscovery;

		private DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit, int addressesSinceLastDiscovery) {
			this.memory = memory;
			// A null map falls back to defaultRamRomMap.
			this.ramRomMap = (ramRomMap != null) ? ramRomMap : defaultRamRomMap;
			this.maxAddressesToVisit = maxAddressesToVisit;
			this.addressesSinceLastDiscovery = addressesSinceLastDiscovery;
		}

		/**
		 * Constructs a fresh DisassemblerState with system default ROM/RAM map
		 *
		 * @param memory The memory to disassemble
		 * @param maxAddressesToVisit Maximum addresses to visit
		 */
		public DisassemblerState(int[] memory, int maxAddressesToVisit) {
			this(memory, null, maxAddressesToVisit);
		}

		/**
		 * Constructs a fresh DisassemblerState with the specified ram/rom map
		 * @param memory The memory to disassemble
		 * @param ramRomMap ROM/RAM map
		 * @param maxAddressesToVisit Maximum addresses to visit
		 */
		public DisassemblerState(int[] memory, RamRomMap ramRomMap, int maxAddressesToVisit) {
			this(memory, ramRomMap, maxAddressesToVisit, 0);
		}

		/**
		 * Constructs a DisassemblerState using the memory, map, limit and discovery count of DisassemblerState old
		 *
		 * @param old The DisassemblerState from which to copy
		 */
		public DisassemblerState(DisassemblerState old) {
			// The memory array is shared, not copied. The stack position, return value and
			// conditional return states start fresh.
			this(old.memory, old.ramRomMap, old.maxAddressesToVisit, old.addressesSinceLastDiscovery);
		}
	}

	public static class CpuLines {
		/** 2D list of blocks of CPUlines */
		private final List<SourceLine>[]	blocks;
		private final int						numberOfBlocks;

		public CpuLines(int numberOfBlocks) {
			this.numberOfBlocks = numberOfBlocks;
			blocks = new List[numberOfBlocks];
			for (int i = 0; i < blocks.length; i++) {
				blocks[i] = new ArrayList<>();
			}
		}

		public int getNumberOfBlocks() {
			return numberOfBlocks;
		}

		public List<SourceLine> getLines(int block) {
			return blocks[block];
		}

		/**
		 * Walks the blocks in order, subtracting each block's size. An index past the total
		 * returns null, and a negative index throws from List.get.
		 */
		public synchronized SourceLine get(int index) {
			int block;
			for (block = 0; block < blocks.length && index >= blocks[block].size(); block++) {
				index -= blocks[block].size();
			}
			if (block >= blocks.length) {
				return null;
			}
			return blocks[block].get(index);
		}

		/**
		 * Needs at least one block, otherwise blocks[0] throws.
		 */
		public synchronized int size() {
			int count = blocks[0].size();
			for (int i = 1; i < blocks.length; i++) {
				count += blocks[i].size();
			}
			return count;
		}

		public void clear() {
			for (List<SourceLine> block : blocks) {
				block.clear();
			}
		}
	}

	/**
	 * SourceMap implementation for connecting disassembled source lines
	 * and actual addresses of those lines
	 */
	static final class DisassemblerSourceMap implements SourceMap {
		/** Array storing memory line numbers */
		private final int[]		lineMap;
		/** Array storing memory filenames */
		private final File[]	fileMap;

		/**
		 * Constructs a DisassemblerSourceMap with the specified size
		 * @param size Must be enough to store all memory addresses
		 */
		DisassemblerSourceMap(int size) {
			lineMap = new int[size];
			fileMap = new File[size];
		}

		@Override
		public int getLineNumberROM(int address) {
			if (address < 0 || address >= lineMap.length) {
				return -1;
			}
			return lineMap[address];
		}

		@Override
		public File getFileROM(int address) {
			if (address < 0 || address >= fileMap.length) {
				return null;
			}
			return fileMap[address];
		}

		@Override
		public int getAddressROM(File file, int line) {
			for (int address = 0; address < lineMap.length; address++) {
				// Only file names are compared, so files with the same name in different
				// directories match. The lowest matching address wins.
				if (lineMap[address] == line && fileMap[address] != null && file.getName().equals(fileMap[address].getName())) {
					return address;
				}
			}
			return -1;
		}

		/**
		 * Adds a mapping between a Z80SourceLine and SourceLine
		 * @param srcLine The source line
		 * @param dstLine The destination (disassembled) line
		 */
		public void addMapping(Z80SourceLine srcLine, SourceLine dstLine) {
			// must be a map between disassembly and ROM
			int dstAddress = dstLine.getAddress();
			if (dstAddress < 0 || dstAddress >= lineMap.length) {
				// silently ignore addresses outside of range
				return;
			}

			int srcLineNumber = srcLine.getLineNumber();
			File srcFile = srcLine.getFile();

			int numBytes = dstLine.getSize();

			// could be more than one byte per line address in the disassembly
			for (int i = 0; i < numBytes; i++) {
				// Every byte of a multi-byte line maps to the same source line.
				lineMap[dstAddress + i] = srcLineNumber;
				fileMap[dstAddress + i] = srcFile;
			}
		}
	}

	/**
	 * SourceMap implementation for connecting disassembled source lines
	 * and actual addresses of those lines, backed by hash maps
	 */
	static final class DisassemblerCSourceMap extends AbstractCSourceMap {
		/** Maps addresses to filenames */
		private final Map<String> filenameMap = new HashMap<>();

		/** Maps addresses to line number */
		private final IntMap lineMap = new HashIntMap();

		/**
		 * Constructs a DisassemblerCSourceMap for the specified file
		 * @param file Input file
		 */
		public DisassemblerCSourceMap(File file) {
			super(file);
		}

		@Override
		public int getLineNumberROM(int address) {
			return lineMap.get(address);
		}

		@Override
		public File getFileROM(int address) {
			return findFile(filenameMap.get(address));
		}

		@Override
		public int getAddressROM(File file, int line) {
			Iterator iterator = filenameMap.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				// Iteration follows hash order, so when several addresses match, the one returned
				// is not necessarily the lowest.
				if (lineMap.get(entry.getKey()) == line && file.getName().equals(entry.getValue())) {
					return entry.getKey();
				}
			}
			return -1;
		}

		public void addMapping(int address, String filename, int lineNumber) {
			filenameMap.put(address, filename);
			lineMap.put(address, lineNumber);
		}

		@Override
		public boolean isValid() {
			// The map is valid as soon as any mapping has been added.
			return !filenameMap.isEmpty();
		}
	}

	/** Relates a jump from one address to another to a ROM state. */
	static final class MemoryJump {
		private final int source;
		private final int address;
		private final State state;

		/**
		 * Constructor.
		 */
		public MemoryJump(int source, int address, State state) {
			this.source = source;
			this.address = address;
			// For a ROM destination in slot 3, 2 or 1 (tested from the highest down), a slot whose
			// bank has minimum 0 is filled from the source address's bank. The state is copied
			// first so the caller's state is not changed. For example, with 0x4000-byte banks,
			// 0x8000 is checked against slot 2.
			if (instance.isROMaddress(address, state)) {
				if (address >= dummyCartridge.getBankSize()*3) {
					if (state.getBank3().getMin() == 0 && getBank3(source).getMin() != 0) {
						// fix missing
						state = new State(state);
						state.setBank3(getBank3(source));
					}
				} else if (address >= dummyCartridge.getBankSize()*2) {
					if (state.getBank2().getMin() == 0 && getBank2(source).getMin() != 0) {
						// fix missing
						state = new State(state);
						state.setBank2(getBank2(source));
					}
				} else if (address >= dummyCartridge.getBankSize()) {
					if (state.getBank1().getMin() == 0 && getBank1(source).getMin() != 0) {
						// fix missing
						state = new State(state);
						state.setBank1(getBank1(source));
					}
				}
				this.state = Z80Disassembler.unmodifiableState(state);
			} else {
				throw new IllegalArgumentException("A memory jump must jump to ROM.");
			}
		}

		/**
		 * Gets the source address of the jump.
		 */
		public int getSource() {
			return source;
		}

		/**
		 * Gets the destination address of the jump.
		 */
		public int getAddress() {
			return address;
		}

		/**
		 * Gets the ROM state at that moment.
		 */
		public State getState() {
			return state;
		}

		@Override
		public String toString() {
			return new StringBuilder(Integer.toHexString(source)).append(" ").
					append(Integer.toHexString(address)).toString();
		}
	}

	/** Contains data relevant to a parsing state for the self-validating disassembler. */
	private static class ParsingState {

		int bank;

		int slot;

		int returnOrg;

		int sectionEnd = Integer.MAX_VALUE;

		int indexPrevParsedLineWithSize;

		String sectionName;

		boolean beginningOfSection;

		boolean sectionDiscarded;

		boolean prevWasMismatched;

		boolean prevWasLabel;

		int addrBeforeChangeByLabel;

		/** Array with the ROM file's contents. */
		final int[] memory;

		/** Symbols. */
		final java.util.Map<String, List<Symbols.Symbol>> symbols;

		/** The disassembly lines. */
		final List<SourceLine> lines;

		/** The source sections. */
		final List<assembler.Section> sections;

		/** Sections grouped by bank -- the value at key -1 is the list for SUPERFREE sections. */
		final Map<List<assembler.Section>> sectionsByBank;

		/** The root/trunk/parent label. */
		String prevLabel;

		/** The stack of child/branch/leaf labels. */
		final LinkedList<String> childLabelStack = new LinkedList<>();

		/** Whether we're inside a DSTRUCT pseudo instruction. */
		boolean withinDstruct;

		/** Rept statements that are not determined yet, in reverse order of their key. */
		final java.util.Map<Integer, List<SourceLine>> undeterminedRepts = new TreeMap<>(Collections.reverseOrder());

		String lastAmbiguousLabel;

		/** The SDCC data area does not contain executable code. */
		boolean sdccDataArea;

		/** The result of parsing the computed source code. */
		final Z80ParseResult parseResult;

		/** Section provider for the disassembly feature, may be <code>null</code>. */
		final SectionProvider sectionProvider;

		/** Whether the source code is SDCC generated. */
		final boolean sdcc;

		/** The ROM bank map for this disassembly. */
		final ROMBankMap romBankMap;

		/** The memory map for this disassembly. */
		final MemoryMap memoryMap;

		/** Whether to insert NOP after a HALT instruction. */
		boolean autoNopAfterHalt;

		final Set<String> sectionMapped = new HashSet<>();

		final BitSet mapped = new BitSet();

		final BitSet labels = new BitSet();

		public ParsingState(List<SourceLine> lines, int[] memory, java.util.Map<String, List<Symbols.Symbol>> symbols, SectionProvider sectionProvider, Z80ParseResult parseResult, boolean sdcc) {
			this.lines = lines;
			this.memory = memory;
			this.symbols = symbols;
			this.sectionProvider = sectionProvider;
			this.sdcc = sdcc;
			this.parseResult = parseResult;

			ROMBankMap romBankMap = parseResult.getROMBankMap();
			// SDCC code without a ROM bank map gets a default one with as many banks as the bank
			// of the ROM's last byte plus one. Other code without a map keeps null, and the
			// mapping methods then return early.
			this.romBankMap = sdcc && romBankMap == null ?
					new DefaultROMBankMap(getRomBank(memory.length-1)+1, dummyCartridge.getBankSize()) : romBankMap;
			MemoryMap memoryMap = parseResult.getMemoryMap();
			this.memoryMap = memoryMap != null ? memoryMap : new NoMemoryMap();
			if (sectionProvider != null) {
				this.sections = new ArrayList<>(sectionProvider.getNumberOfSections());
				// With a section provider, only sections it gives an address for are kept.
				for (assembler.Section section : parseResult.getSections()) {
					if (sectionProvider.getSectionAddress(section.getName().toString()) >= 0) {
						sections.add(section);
					}
				}
			} else {
				this.sections = parseResult.getSections();	
			}
			this.sectionsByBank = groupSectionsByBank(sections);
		}

		private static Map<List<assembler.Section>> groupSectionsByBank(List<assembler.Section> sections) {
			Map<List<assembler.Section>> bankSections = new HashMap<>();
			for (assembler.Section section : sections) {
				// Empty, FORCE and OVERWRITE sections are never grouped; SUPERFREE ones go under
				// key -1.
				if (section.getSize() <= 0 || section.getMode() == assembler.Section.Mode.FORCE || section.getMode() == assembler.Section.Mode.OVERWRITE) {
					continue;
				}
				int bank = section.getMode() == assembler.Section.Mode.SUPERFREE ? -1 : section.getBank();
				List<assembler.Section> bankList = bankSections.get(bank);
				if (bankList == null) {
					bankList = new ArrayList<>();
					bankSections.put(bank, bankList);
				}
				bankList.add(section);
			}
			return bankSections;
		}

		public void setPrevLabel(String prevLabel) {
			// The label must be non-empty. Labels starting with '+' or '-', and labels inside a
			// DSTRUCT, never replace the parent, and a new parent clears the child stack.
			if (!withinDstruct && "+-".indexOf(prevLabel.charAt(0)) < 0) {
				this.prevLabel = prevLabel;
				childLabelStack.clear();
			}
		}

		public String resolveChildLabel(String label) {
			char c = label.charAt(0);
			String branch = label;
			while (!branch.isEmpty() && branch.charAt(0) == c) {
				branch = branch.substring(1);
			}
			// The level is the count of leading repeats of the first character, e.g. "..loop" has
			// level 2. Entries at that level or deeper are popped before the name is joined to the
			// nearest remaining parent.
			int level = label.length() - branch.length();
			while (!childLabelStack.isEmpty() && level <= childLabelStack.size()) {
				childLabelStack.pop();
			}
			if (childLabelStack.isEmpty()) {
				return this.prevLabel + c + branch;
			} else {
				return childLabelStack.peek() + c + branch;
			}
		}

		public void pushChildLabel(String label) {
			if (!withinDstruct) {
				childLabelStack.push(label);
			}
		}

		/**
		 * Builds the source map from the data established during parsing including the disassembly.
		 */
		public SourceMap createSourceMap() {
			DisassemblerSourceMap sourceMap = new DisassemblerSourceMap(memory.length);
			List<SourceLine> sourceLines = lines;
			List<Z80SourceLine> z80SourceLines = parseResult.getLines();
			// Lines are paired by index, up to the shorter of the two lists.
			for (int i = 0, l = Math.min(sourceLines.size(), z80SourceLines.size()); i < l; i++) {
				SourceLine sourceLine = sourceLines.get(i);
				sourceMap.addMapping(z80SourceLines.get(i), sourceLine);
			}
			return sourceMap;
		}

		public void mapEmptySections() {
			// identify empty spaces
			if (romBankMap == null || sectionProvider == null) {
				return;
			}
			int empty = -1;
			boolean mode = true;
			java.util.List<Section>[] emptySectionsPerBank = sectionProvider.getEmptyRomSections();
			// The number of banks is the ROM length divided by the size of bank 0.
			for (int bankNr = 0; bankNr < memory.length / romBankMap.getBankSize(0); bankNr++) {
				java.util.List<Section> emptySections;
				if (bankNr < emptySectionsPerBank.length) {
					emptySections = emptySectionsPerBank[bankNr];
				} else {
					emptySections = null;
				}
				if (emptySections != null) {
					for (Section section : emptySections) {
						int index = romBankMap.resolveAddress(bankNr, section.getOrg());
						int size = section.getSize();
						if (empty < 0) {
							// The fill byte is taken from the last byte of the first empty section
							// examined, and every later empty region must consist of that same
							// byte.
							empty = memory[index+size-1];
						}
						boolean equal = true;
						for (int i = size-1; equal && i >= 0; i--) {
							if (mapped.get(index+i) || memory[index+i] != empty) {
								equal = false;
							}
						}
						if (equal) {
							if (mode) {
								lines.add(SourceLine.EMPTY_LINE);
								lines.add(new SourceLine(";; EMPTY space"));
								mode = false;
							}
							lines.add(new SourceLine(section.toString()));
							lines.add(new SourceLine(index, size, dialect.getDataPrefix(8) + " " + size + "," + HexStrings.PREFIXED_HEX_STRINGS[empty]));
							mapped.set(index, index + size);
						}
					}
				} else if (!mode) {
					int index = romBankMap.getBankAddress(bankNr);
					int size = romBankMap.getBankSize(bankNr);
					boolean equal = true;
					for (int i = size-1; equal && i >= 0; i--) {
						if (mapped.get(index+i) || memory[index+i] != empty) {
							equal = false;
						}
					}
					if (equal) {
						lines.add(new SourceLine("; EMPTY space from " + Integer.toHexString(index).toUpperCase() + " to " +
										Integer.toHexString(index + size - 1).toUpperCase() + " (" + size + " bytes)"));
						lines.add(new SourceLine(index, size, dialect.getDataPrefix(8) + " " + size + "," + HexStrings.PREFIXED_HEX_STRINGS[empty]));
						mapped.set(index, index + size);
					}
				}
			}
		}

		public void mapFreeSections() {
			mapFreeSections(false);
		}

		public void mapSuperFreeSections() {
			mapFreeSections(true);
		}

		private void mapFreeSections(boolean superFree) {
			if (romBankMap == null) {
				return;
			}
			RamRomMap ramRomMap = defaultRamRomMap;
			// Larger sections come first. Ties are broken by smaller line span, then sections with
			// a sized line before those without, then a known first byte before an unknown one,
			// then by first byte, then by the second sized line's first byte. The TreeSet keeps
			// only one of any two sections that compare equal.
			Set<assembler.Section> freeSections = new TreeSet<assembler.Section>(new Comparator<assembler.Section>() {
				@Override
				public int compare(assembler.Section s1, assembler.Section s2) {
					if (s1.getSize() == s2.getSize()) {
						// put lesser overall size up front
						int s1OverallSize = s1.getEnd()-s1.getBegin();
						int s2OverallSize = s2.getEnd()-s2.getBegin();
						if (s1OverallSize != s2OverallSize) {
							return Integer.compare(s1OverallSize, s2OverallSize);
						}
						int s1IndexFirst = indexOfLineWithSize(s1);
						int s2IndexFirst = indexOfLineWithSize(s2);
						if (s1IndexFirst < 0) {
							if (s2IndexFirst < 0) {
								return 0;
							} else {
								return 1;
							}
						} else if (s2IndexFirst < 0) {
							return -1;
						}
						int s1First = parseResult.getLines().get(s1IndexFirst).getFirstByte();
						int s2First = parseResult.getLines().get(s2IndexFirst).getFirstByte();
						if (s1First < 0) {
							if (s2First < 0) {
								return 0;
							} else {
								return 1;
							}
						} else if (s2First < 0) {
							return -1;
						}
						if (s1First != s2First) {
							return Integer.compare(s1First, s2First);
						}
						int s1IndexLast = indexOfLineWithSize(s1, s1IndexFirst+1);
						int s2IndexLast = indexOfLineWithSize(s2, s2IndexFirst+1);
						if (s1IndexLast >= 0 && s2IndexLast >= 0) {
							return Integer.compare(
									parseResult.getLines().get(s1IndexLast).getFirstByte(),
									parseResult.getLines().get(s2IndexLast).getFirstByte());
						}
						return 0;
					}
					return Integer.compare(s2.getSize(), s1.getSize());
				}
			});
			for (assembler.Section section : sections) {
				// The XOR picks SUPERFREE sections only when superFree is set, and all other
				// non-FORCE, non-OVERWRITE sections otherwise.
				if (section.getMode() != assembler.Section.Mode.FORCE && section.getMode() != assembler.Section.Mode.OVERWRITE &&
						!(superFree ^ section.getMode() == assembler.Section.Mode.SUPERFREE) && !sectionMapped.contains(section.getName().toString())) {
					freeSections.add(section);
				}
			}
			List<Z80SourceLine> sourceLines = parseResult.getLines();
			// Disassembly lines and parsed lines are paired by index below, so both lists must
			// have the same length.
			if (lines.size() != sourceLines.size()) {
				throw new IllegalStateException("Cannot map free sections because the number of parsed lines does not match the number of disassembly lines.");
			}
			for (assembler.Section section : freeSections) {
				boolean mode = false;
				int i;
				// Leading size-0 lines are skipped; a label among them is attached to the first
				// placed byte.
				for (i = section.getBegin(); i < section.getEnd() && sourceLines.get(i).getSize() <= 0; i++) {
					if (hasLabel(i)) {
						mode = true;
					}
				}
				// Only sections whose first sized line has no address yet are placed.
				if (i < section.getEnd() && (lines.get(i).getAddress() < 0)) {
					int freeSpace = findSection(section);
					if (freeSpace >= 0 && !mapped.get(freeSpace) &&
							mapped.get(freeSpace, freeSpace+adjustRGBDSsectionSize(section)).cardinality() == 0) {
						while (i < section.getEnd()) {
							Z80SourceLine z80line = sourceLines.get(i);
							if (z80line.getSize() > 0) {
								if (mode) {
									addLabel(freeSpace);
									mode = false;
								}
								SourceLine line = lines.get(i);
								int firstByte = z80line.getFirstByte();
								// A line already holding an address, or a known first byte that
								// differs from memory or lies past its end, means this placement
								// fails.
								if ((firstByte >= 0 && (freeSpace >= memory.length || memory[freeSpace] != firstByte)) || line.getAddress() >= 0) {
									if (freeSpace < memory.length && instance instanceof LR35902Disassembler) {
										// The parsed 0xfa, 0xea or RST line is stored in memory's
										// compact or matching form. The line takes the size
										// decoded at freeSpace rather than the parsed size.
										if ((firstByte == 0xfa && memory[freeSpace] == 0xf0) ||
												(firstByte == 0xea && memory[freeSpace] == 0xe0) ||
												(firstByte == 0xc7 && (memory[freeSpace] & 0xc7) == 0xc7)) {
											// special case for the compact opcodes of the LR35902
											forceSetInstruction(freeSpace, z80line.getInstruction(), memory, ramRomMap);
											Z80Instruction regularInstruction = getInstruction(freeSpace);
											lines.set(i, new SourceLine(freeSpace, line.toString(), regularInstruction));
											mapped.set(freeSpace, freeSpace + regularInstruction.getSize());
											freeSpace += regularInstruction.getSize();
											i++;
											continue;
										} else if (memory[freeSpace] == 0) {
											// a STOP or HALT followed by padding: attach the extra byte to the previous instruction and retry this line
											int fs = freeSpace-1;
											if (fs >= 0 && memory[freeSpace-1] == 0) {
												--fs;
											}
											if (memory[fs] == 0x10 || memory[fs] == 0x76) {
												// attach extra byte
												int lowest = i-1;
												while (lowest >= 0 && (lines.get(lowest).getInstruction() == null ||
														lines.get(lowest).getInstruction().getOpCode() == 0)) {
													lowest--;
												}
												SourceLine sourceLine = lines.get(lowest);
												lines.set(lowest, new SourceLine(sourceLine.getAddress(), sourceLine.getSize()+1,
														sourceLine.toString(), sourceLine.getInstruction()));
												freeSpace += 1;
												continue;
											}
										}
									}
									// revert
									while (--i >= section.getBegin()) {
										line = lines.get(i);
										if (line.getSize() > 0) {
											// not a label
											mapped.clear(line.getAddress(), line.getAddress()+line.getSize());
											lines.set(i, new SourceLine(sourceLines.get(i).toString()));
										}
									}
									break;
								} else if (z80line.getInstruction() != null) {
									forceSetInstruction(freeSpace, z80line.getInstruction(), memory, ramRomMap);
								} else if (isCode(freeSpace)) {
									forceSetData(freeSpace, z80line.getSize(), ramRomMap);
								}
								lines.set(i, new SourceLine(freeSpace, z80line.getSize(), line.toString(), getInstruction(freeSpace)));
								mapped.set(freeSpace, freeSpace + z80line.getSize());
								freeSpace += z80line.getSize();
							} else if (hasLabel(i)) {
								mode = true;
							}
							i++;
						}
						// A section counts as mapped only when every line up to its end was
						// placed.
						if (i >= section.getEnd()) {
							sectionMapped.add(section.getName().toString());
						}
					}
				}
			}
		}

		private boolean hasLabel(int index) {
			String text = lines.get(index).toString();
			CharSequence prefix = WLAParser.parseLabel(text);
			// A line has a label if an identifier character comes right before the colon, or if
			// its label prefix starts with '+' or '-'.
			int label = text.length() > prefix.length() && text.charAt(prefix.length()) == ':' ? prefix.length() : -1;
			if ((label > 0 && Character.isJavaIdentifierPart(text.charAt(label-1))) ||
					(prefix.length() > 0 && "+-".indexOf(prefix.charAt(0)) >= 0)) {
				return true;
			}
			return false;
		}

		public int findSection(assembler.Section section) {
			if (romBankMap == null) {
				return -1;
			}
			if (sectionProvider != null) {
				int addr = sectionProvider.getSectionAddress(section.getName().toString());
				// A provider address past the end of the ROM gives -1.
				return addr < memory.length ? addr : -1;
			}
			int size = adjustRGBDSsectionSize(section);
			if (section.getMode() == assembler.Section.Mode.SUPERFREE) {
				int nrOfBanks = romBankMap.getNumberOfROMBanks();

				int min, prefixSize = 0;
				Z80SourceLine sourceLine = null;
				int index = indexOfLineWithSize(section);
				// This finds the first sized line with a known first byte; the sizes of sized
				// lines before it add up to prefixSize, so matching starts that far into a
				// candidate. With no such line the section cannot be located.
				while (index >= 0 && (sourceLine == null || sourceLine.getFirstByte() < 0)) {
					if (sourceLine != null) {
						prefixSize += sourceLine.getSize();
					}
					sourceLine = parseResult.getLines().get(index);
					index = indexOfLineWithSize(section, index+1);
				}
				if (sourceLine == null) {
					return -1;
				} else if (sourceLine.getFirstByte() < 0) {
					return -1;
				}

				int maxOffset = -1;
				min = prefixSize;
				int superFreePrefix = getLengthOfCommonPrefix(section, -1);
				for (int b = 0; b < nrOfBanks; b++) {
					int m = Math.max(superFreePrefix, getLengthOfCommonPrefix(section, b));
					int offset = romBankMap.getBankAddress(b);
					int max = offset + romBankMap.getBankSize(b);
					// Sections spanning 10 or more lines need a match at least 3 long, and never
					// shorter than the prefix shared with sections in the same bank or in
					// SUPERFREE.
					int minAdj = Math.max(min, section.getEnd()-section.getBegin() < 10 ? m : Math.max(3, m));
					int p = offset;
					int q = 0;
					for (int freeSpace = mapped.nextClearBit(offset); freeSpace+section.getSize() <= max && freeSpace < memory.length; freeSpace = mapped.nextClearBit(freeSpace+1)) {
						// q holds what is left of the current free run; it shrinks by the distance
						// moved since the last candidate p, and is recomputed only once the run is
						// used up.
						q -= (freeSpace - p);
						p = freeSpace;
						if (q <= 0) {
							// nextSetBit returns -1 when nothing after freeSpace is mapped, and
							// masking the negative difference with Integer.MAX_VALUE turns it into
							// a huge run length, so the rest of memory counts as one unbounded
							// free run. For example, freeSpace 0x100 gives -0x101, which becomes
							// 0x7FFFFEFF.
							q = (mapped.nextSetBit(freeSpace) - freeSpace) & Integer.MAX_VALUE;
						}
						if (q < size) {
							// The run is shorter than the section, so the search jumps to its end
							// and the loop's nextClearBit moves on to the next run.
							freeSpace += q-1;
							continue;
						}
						if (sourceLine.startsWith(memory, freeSpace+prefixSize)) {
							// keep the offset with the longest match
							m = getLengthOfMatch(section, freeSpace, minAdj);
							int x = freeSpace, y = maxOffset;
							// Each time a candidate x beats the best length so far, it is compared
							// with the previous best y at the raised minimum. The longer match
							// becomes maxOffset, and min carries over to every later candidate and
							// bank.
							while (m > min) {
								min = m;
								minAdj = min;
								m = getLengthOfMatch(section, y, min);
								if (min >= m) {
									maxOffset = x;
								} else {
									int t = x;
									x = y;
									y = t;
								}
							}
						}
					}
				}
				return maxOffset;
			}
			int min = getLengthOfCommonPrefix(section);
			min = section.getEnd()-section.getBegin() < 10 ? min : Math.max(3, min);
			int maxOffset = -1, m;
			int prefixSize = 0;
			Z80SourceLine sourceLine = null;
			int index = indexOfLineWithSize(section);
			while (index >= 0 && (sourceLine == null || sourceLine.getFirstByte() < 0)) {
				if (sourceLine != null) {
					prefixSize += sourceLine.getSize();
				}
				sourceLine = parseResult.getLines().get(index);
				index = indexOfLineWithSize(section, index+1);
			}
			if (sourceLine == null) {
				return -1;
			} else if (sourceLine.getFirstByte() < 0) {
				return -1;
			}

			int offset = romBankMap.getBankAddress(section.getBank());
			int max = offset + romBankMap.getBankSize(section.getBank());
			int p = offset;
			int q = 0;
			for (int freeSpace = mapped.nextClearBit(offset); freeSpace+section.getSize() <= max && freeSpace < memory.length; freeSpace = mapped.nextClearBit(freeSpace+1)) {
				q -= (freeSpace - p);
				p = freeSpace;
				if (q <= 0) {
					q = (mapped.nextSetBit(freeSpace) - freeSpace) & Integer.MAX_VALUE;
				}
				if (q < size) {
					freeSpace += q-1;
					continue;
				}
				if (sourceLine.startsWith(memory, freeSpace+prefixSize)) {
					// keep the offset with the longest match
					m = getLengthOfMatch(section, freeSpace, min);
					int x = freeSpace, y = maxOffset;
					while (m > min) {
						min = m;
						m = getLengthOfMatch(section, y, min);
						if (min >= m) {
							maxOffset = x;
						} else {
							int t = x;
							x = y;
							y = t;
						}
					}
				}
			}
			return maxOffset;
		}

		private int getLengthOfMatch(assembler.Section section, int address, int minLength) {
			// A negative address means no candidate has been kept yet, so it matches nothing.
			if (address < 0) {
				return 0;
			}
			int length = 0;
			int index = -1;
			// Counting stops once length exceeds minLength, so the result is exact only up to
			// about minLength plus one line; callers use it only to beat a minimum.
			while (length <= minLength && address < memory.length) {
				index = indexOfLineWithSize(section, index+1);
				Z80SourceLine sourceLine = index >= 0 ? parseResult.getLines().get(index) : null;
				if (sourceLine != null && sourceLine.startsWith(memory, address)) {
					if (sourceLine.getInstruction() != null) {
						Z80Instruction instruction = instance.getInstruction(memory, address);
						if (instruction != null && instruction.getSize() != sourceLine.getSize()) {
							// An LR35902 byte-sized encoding (0xf0 or 0xe0) may stand for a parsed
							// 0xfa or 0xea line. The match length still grows, but the address
							// advances by the shorter size found in memory.
							if (instruction instanceof LR35902Instruction && ((instruction.getOpCode() == 0xf0 && sourceLine.getInstruction().getOpCode() == 0xfa) ||
									(instruction.getOpCode() == 0xe0 && sourceLine.getInstruction().getOpCode() == 0xea))) {
								// special case for the compact opcodes of the LR35902
								length += sourceLine.getPrefixLength();
								address += instruction.getSize();
								continue;
							}
							break;
						}
					}
					length += sourceLine.getPrefixLength();
					address += sourceLine.getSize();
				} else {
					break;
				}
			}
			return length;
		}

		private int indexOfLineWithSize(assembler.Section section) {
			return indexOfLineWithSize(section, 0);
		}

		/**
		 * Returns the first line from max(begin, offset) to the section end with a positive size,
		 * or -1.
		 */
		private int indexOfLineWithSize(assembler.Section section, int offset) {
			List<Z80SourceLine> sourceLines = parseResult.getLines();
			for (int i = Math.max(section.getBegin(), offset); i < section.getEnd(); i++) {
				Z80SourceLine sourceLine = sourceLines.get(i);
				if (sourceLine.getSize() > 0) {
					return i;
				}
			}
			return -1;
		}

		private int getLengthOfCommonPrefix(assembler.Section section) {
			// The common prefix is the larger of the one shared with SUPERFREE sections and the
			// one shared with the section's own bank.
			return Math.max(getLengthOfCommonPrefix(section, -1), getLengthOfCommonPrefix(section, section.getBank()));
		}

		/**
		 * Find the length of the largest prefix common to all the sections.
		 * 
		 * @param section the section from which to compute the largest common prefix
		 * @param bank the id of the bank to search; use -1 to search superfree sections
		 */
		private int getLengthOfCommonPrefix(assembler.Section section, int bank) {
			List<assembler.Section> sections = sectionsByBank.get(bank);
			return getLengthOfCommonPrefix(section, sections);
		}
		private int getLengthOfCommonPrefix(assembler.Section section, List<assembler.Section> list) {
			if (section==null || list==null) {
				return 0;
			}
			int maxLength = 0;
			List<Z80SourceLine> myLines = parseResult.getLines();
			int indexOfLineWithSize = indexOfLineWithSize(section);
			if (indexOfLineWithSize<0) {
				return maxLength;
			}
			for (assembler.Section other:list) {
				// The section itself and sections already mapped are never compared.
				if (other!=section && !sectionMapped.contains(other.getName().toString())) {
					int prefixLength = 0;
					int otherIndexOfLineWithSize = indexOfLineWithSize(other);
					int i = indexOfLineWithSize;
					// Steps both sections in parallel through their sized lines and counts how
					// many match in a row. It stops at the first mismatch or when either section
					// runs out of sized lines.
					for (int j=otherIndexOfLineWithSize; i>=0 && j>=0 && myLines.get(i).matchesPrefix(myLines.get(j)); i=indexOfLineWithSize(section, i+1), j=indexOfLineWithSize(other, j+1), prefixLength++);
					if (prefixLength>maxLength) {
						maxLength = prefixLength;
					}
				}
			}
			return maxLength;
		}
		private int adjustRGBDSsectionSize(assembler.Section section) {
			int sectionSize = section.getSize();
			// Only the LR35902 disassembler adjusts the size; all others use the section size
			// unchanged.
			if (!(instance instanceof LR35902Disassembler)) {
				return sectionSize;
			}
			List<Z80SourceLine> myLines = parseResult.getLines();
			for (int i=section.getBegin(); i<section.getEnd(); i++) {
				Z80Instruction inst = myLines.get(i).getInstruction();
				if (inst==null) {
					continue;
				}
				// Masking bit 4 lets two opcodes match one test: 0xEA&0xEF and 0xFA&0xEF both give
				// 0xEA.
				int opcode = inst.getOpCode()&0xEF;
				if (opcode==0xEA) {
					sectionSize--;
				}
			}
			// A negative result is logged and the unadjusted size is used instead.
			if (sectionSize<0) {
				System.err.println(new StringBuilder("Reduced size of section ").append(section.getName()).append(" from ").append(section.getSize()).append(" to ").append(sectionSize).toString());
				return section.getSize();
			}
			return sectionSize;
		}
		public ParsingState(Z80ParseResult parseResult, List<SourceLine> lines) {
			this(lines, null, null, null, parseResult, false);
		}
		public void putUndeterminedRept(int index, List<SourceLine> content) {
			undeterminedRepts.put(index, content);
		}

		public void resolveUndeterminedRepts() {
			for (java.util.Map.Entry<Integer, List<SourceLine>> put:undeterminedRepts.entrySet()) {
				lines.addAll(put.getKey(), put.getValue());
			}
		}

	}

	protected static class Register {
		Value value;
		
		public Register() {
			// A register starts as an unknown value within 0..0xFF.
			value = Value.newUnknownValue(0xFF);
		}
		
		public void setValue(Value value) {
			if (value==null) {
				throw new IllegalArgumentException("value must not be null");
			}
			this.value = value;
		}

		public Value getValue() {
			return value;
		}
		
		public Register(Register r) {
			value = r.value;
		}
		
		void ld(Value operand) {
			setValue(operand);
		}
		
		void ld(Register r) {
			value = r.value;
			// An inverted range cannot be represented, so it is widened to the full byte range.
			if (value.max<value.min) {
				value = value.newValue(0, 255);
			}
		}
		
		void add(Register r) {
			value = value.add(r.value);
			ensureBoundaries();
		}
		
		void add(int i) {
			value = value.add(i);
			ensureBoundaries();
		}
		
		void adc(Address flagSrc, Value zFlag) {
			value = value.adc(zFlag).newSource(flagSrc);
			ensureBoundaries();
		}
		
		void adc(Register r) {
			value = value.adc(r.value);
			ensureBoundaries();
		}
		
		void adc(int i) {
			value = value.adc(i);
			ensureBoundaries();
		}
		
		void add(Address flagSrc, Value zFlag) {
			value = value.add(zFlag).newSource(flagSrc);
			ensureBoundaries();
		}
		
		void sub(Register r) {
			value = value.sub(r.value);
			// A subtraction that can go below zero wraps, so the whole byte range becomes
			// possible.
			if (value.min<0) {
				value = value.newValue(0, 255);
			}
			ensureBoundaries();
		}
		
		void sub(int i) {
			value = value.sub(i);
			if (value.min<0) {
				value = value.newValue(0, 255);
			}
			ensureBoundaries();
		}
		
		void sub(Address flagSrc, Value zFlag) {
			value = value.sub(zFlag).newSource(flagSrc);
			ensureBoundaries();
		}
		
		void inc(boolean del) {
			value = value.inc(del);
			ensureBoundaries();
		}
		
		void dec() {
			value = value.dec();
			ensureBoundaries();
		}
		
		void and(Register r) {
			value = value.and(r.value);
			ensureBoundaries();
		}
		
		void and(int i) {
			value = value.and(i);
		}
		
		void and(Address flagSrc, Value nz) {
			value = value.and(nz).newSource(flagSrc);
		}
		
		void xor(Register r) {
			// XOR of a register with itself is always zero, but only when no source Address is
			// attached; otherwise the general xor keeps the source.
			if (r==this && value.source==null) {
				value = Value.ZERO;
			}
			else {
				value = value.xor(r.value);
			}
		}
		
		void xor(int i) {
			value = value.xor(i);
		}
		
		void xor(Address flagSrc, Value nz) {
			value = value.xor(nz).newSource(flagSrc);
		}
		
		void or(Register r) {
			value = value.or(r.value);
		}
		
		void or(int i) {
			value = value.or(i);
		}
		
		void or(Address flagSrc, Value nz) {
			value = value.or(nz).newSource(flagSrc);
		}
		
		void cpl() {
			// Complementing reverses order, so the new minimum comes from the old maximum. For
			// example, 0x10..0x20 becomes 0xDF..0xEF.
			value = value.newValue((value.getMax()&0xFF)^0xFF, (value.getMin()&0xFF)^0xFF);
		}
		
		void rrca() {
			// Each bound is rotated right by one on its own, with bit 0 moving to bit 7.
			value = value.newValue(((value.getMin()&0b1)<<7)|(value.getMin()>>1), ((value.getMax()&0b1)<<7)|(value.getMax()>>1));
		}
		
		void res(int bit) {
			value = value.resBit(bit);
		}
		
		void set(int bit) {
			value = value.setBit(bit);
		}
		
		void neg() {
			// Masking after negation can leave max below min; that case falls back to the full
			// byte range.
			value = value.neg().and(0xFF);
			if (value.max<value.min) {
				value = value.newValue(0, 255);
			}
		}
		
		void rlc() {
			value = value.rlc().and(0xFF);
		}
		
		void rrc() {
			value = value.rrc();
		}

		void rl() {
			value = value.rl().and(0xFF);
		}
		
		void rr() {
			value = value.rr();
		}
		
		void sla() {
			value = value.sla().and(0xFF);
		}

		void sra() {
			value = value.sra();
		}
		
		void sll() {
			value = value.sll().and(0xFF);
		}
		
		void srl() {
			value = value.srl();
		}
		
		void swap() {
			value = value.swap();
		}
		
		void setSource(Address newSource) {
			value = value.newSource(newSource);
		}
		
		Address getSource() {
			return value.getSource();
		}
		
		void ensureBoundaries() {
			value = value.bound(0, 255);
		}
		
		@Override
		public String toString() {
			return value.toString();
		}
	}
	
	protected static class RegisterPair {
		final Register lo;
		final Register hi;
		Value value;
		
		public RegisterPair(Register hi, Register lo) {
			this(hi, lo, null);
		}
		
		public RegisterPair(Register hi, Register lo, Value value) {
			this.lo = lo;
			this.hi = hi;
			this.value = value;
		}
		
		public void ld(int value, int ss, boolean ram) {
			// Little-endian: lo takes the byte at ss and hi the byte at ss+1. Each byte is marked
			// as ROM or RAM according to ram.
			lo.ld(new Value(value&0xFF, new Address(ss, !ram, ram, false, false)));
			hi.ld(new Value(value>>8, new Address(ss+1, !ram, ram, false, false)));
		}
		
		public void add(RegisterPair rr) {
			if (lo.getValue().isUnique() && hi.getValue().isUnique()) {
				lo.setValue(lo.getValue().newMultiplier(rr.lo.getValue().getMultiplier()));
			}
			Address thisAddress = getSource();
			Address rrAddress = rr.getSource();
			// Decides which operand comes first, which decides whose source Address the sum keeps.
			// A ROM source is preferred over none or RAM; between two ROM sources, the one with
			// the lower minimum wins.
			if (rrAddress!=null && (thisAddress==null || thisAddress.isRamAddress() || (!rrAddress.isRamAddress() && getValue().getMin()<rr.getValue().getMin()))) {
				lo.setValue(rr.lo.getValue().add(lo.getValue()));
				hi.setValue(rr.hi.getValue().add(hi.getValue()));
			}
			else {
				lo.setValue(lo.getValue().add(rr.lo.getValue()));
				hi.setValue(hi.getValue().add(rr.hi.getValue()));
			}
			int min = lo.getValue().getMin();
			int max = lo.getValue().getMax();
			// Carries out of the low byte into the high byte. For example, lo 0xF0 plus 0x20 gives
			// 0x110, so 0x110>>8 adds 1 to hi.
			hi.setValue(hi.getValue().newValue(hi.getValue().getMin()+(min>>8), hi.getValue().getMax()+(max>>8)));
			// The low byte is wrapped to 8 bits only when the result is exact or the addend is
			// exact. Otherwise the range is left for ensureBoundaries to clamp.
			if (min==max || (rr.lo.getValue().isUnique() && rr.hi.getValue().isUnique())) {
				lo.setValue(lo.getValue().newValue(min&0xFF, max&0xFF));
			}
			// The high byte wrapped past 0xFF. An exact value wraps like 16-bit arithmetic; a
			// range that wrapped becomes unknown.
			if (hi.getValue().min>=0x100 && hi.getValue().max>=0x100) {
				if (hi.getValue().isUnique()) {
					hi.setValue(hi.getValue().newValue(hi.getValue().min-0x100, hi.getValue().max-0x100));
				}
				else {
					hi.setValue(hi.getValue().newValue(0, 255));
				}
			}
			ensureBoundaries();
		}
		
		public void addSP() {
			// Adding SP gives an unknown result because SP's value is not tracked here.
			lo.setValue(Value.newUnknownValue(0xFF));
			hi.setValue(Value.newUnknownValue(0xFF));
		}
		
		public void sub(RegisterPair rr) {
			lo.setValue(lo.getValue().sub(rr.lo.getValue()));
			hi.setValue(hi.getValue().sub(rr.hi.getValue()));
			hi.setValue(hi.getValue().newValue(hi.getValue().getMin()+(lo.getValue().getMin()>>8), hi.getValue().getMax()+(lo.getValue().getMax()>>8)));
			ensureBoundaries();
		}
		
		public void inc() {
			Address thisAddress = getSource();
			// A non-unique ROM source cannot be tracked per byte, so only the pair's cached value
			// is replaced. The registers stay unchanged.
			if (thisAddress!=null && thisAddress.isRomAddress() && !thisAddress.isUnique()) {
				value = Value.newCalculatedIncValue(getValue());
			}
			else {
				lo.setValue(lo.getValue().inc());
				// Carries into hi only when lo is exactly 0x100. A range that merely reaches 0x100
				// is clamped by ensureBoundaries instead.
				if (lo.getValue().max>=0x100 && lo.getValue().min==lo.getValue().max) {
					hi.setValue(hi.getValue().inc());
					lo.setValue(lo.getValue().newValue(0, 0));
				}
				ensureBoundaries();
			}
		}
		
		public void dec() {
			Address thisAddress = getSource();
			if (thisAddress!=null && thisAddress.isRomAddress() && !thisAddress.isUnique()) {
				value = Value.newCalculatedDecValue(getValue());
			}
			else {
				// The low byte may borrow. If lo is exactly 0, then 0x1200 becomes 0x11FF. If lo
				// is the range 0..N, hi becomes (hi-1)..hi. If that range wraps, for example hi
				// 0x00 giving 0xFF..0x00, both bytes become fully unknown.
				if (lo.getValue().min==0) {
					int minlo = 0;
					int maxlo = (lo.getValue().max-1)&0xFF;
					int minhi = (hi.getValue().getMin()-1)&0xFF;
					int maxhi = hi.getValue().getMax();
					if (lo.getValue().max==0) {
						minlo = 0xFF;
						maxhi = (maxhi-1)&0xFF;
					}
					else if (maxhi<=minhi) {
						minhi = 0;
						maxhi = 0xFF;
						maxlo = 0xFF;
					}
					hi.setValue(hi.getValue().newValue(minhi, maxhi));
					lo.setValue(lo.getValue().newValue(minlo, maxlo));
				}
				else {
					lo.setValue(lo.getValue().dec());
				}
			}
		}
		
		/**
		 * Swaps the cached pair value as well. Otherwise getValue could return the other pair's
		 * stale cache.
		 */
		public void ex(RegisterPair rr) {
			Value p = hi.getValue();
			hi.setValue(rr.hi.getValue());
			rr.hi.setValue(p);
			p = lo.getValue();
			lo.setValue(rr.lo.getValue());
			rr.lo.setValue(p);
			p = this.value;
			this.value = rr.value;
			rr.value = p;
		}
		
		public void ensureBoundaries() {
			lo.ensureBoundaries();
			hi.ensureBoundaries();
		}

		public Value getValue() {
			// Rebuilds the cache whenever the byte registers no longer agree with it in range,
			// source or multiplier.
			if (value==null || getMinValue()!=value.getMin() || getMaxValue()!=value.getMax() || getSource()!=value.getSource() || lo.getValue().getMultiplier()!=value.getMultiplier()) {
				value = lo.getValue().newValue(getMinValue(), getMaxValue());
			}
			return value;
		}
		
		public int getMinValue() {
			// Precedence gives (hi<<8)|(lo&0xFF). For example, hi 0x12 and lo 0x34 give 0x1234.
			return hi.getValue().getMin()<<8|lo.getValue().getMin()&0xFF;
		}
		
		public int getMaxValue() {
			return hi.getValue().getMax()<<8|lo.getValue().getMax()&0xFF;
		}
		
		public boolean isHighValueUnique() {
			return hi.getValue().isUnique();
		}

		public boolean isRAMsource() {
			Address src = getSource();
			if (src!=null && src.isRamAddress()) {
				return true;
			}
			return false;
		}
		
		public boolean isROMsource() {
			Address src = getSource();
			if (src!=null && !src.isRamAddress()) {
				return true;
			}
			return false;
		}
		
		public boolean hasMultipleSources() {
			Address src = getSource();
			if (src!=null && src.getMax()>src.getMin()) {
				return true;
			}
			return false;
		}
		
		public Address getSource() {
			if (hi.getSource()!=null && lo.getSource()!=null) {
				// The pair has a combined source only if hi was loaded from the byte just after
				// lo. A delta of 0 is also accepted while lo's source range stays under 0x100.
				int delta = hi.getSource().getMin()+hi.getSource().getOffset()-(lo.getSource().getMin()+lo.getSource().getOffset());
				if (delta==1 || (delta==0 && lo.getSource().getMax()-lo.getSource().getMin()<0x100)) {
					return lo.getSource();
				}
			}
			return null;
		}
		
		public Address getHighSource() {
			return hi.getSource();
		}
		
		@Override
		public String toString() {
			if (getSource()!=null) {
				return getValue().toString();
			}
			return new StringBuilder("(").append(hi).append(", ").append(lo).append(")").toString();
		}
	}
	
	public static class Reference implements Comparable<Reference> {
		protected final int address;
		
		protected Reference(int address) {
			this.address = address;
		}
		
		public int getAddress() {
			return address;
		}
		
		public boolean isCode() {
			return Z80Disassembler.isCode(address);
		}
		
		public int getLabelAddress(LabelProvider labelProvider) {
			int labelAddress = address;
			// Walks backwards from this address to the nearest usable label. A label whose only
			// recorded referrer is this address itself is passed over. Because && binds tighter
			// than ||, the labelAddress>=0 guard covers only the first group, not the
			// isSubInstructionByte or empty-label terms.
			while (labelAddress>=0 && (!hasLabel(labelAddress) || (seen.get(labelAddress)!=null && seen.get(labelAddress).size()==1 && seen.get(labelAddress).contains(address))) && !hasDataLabel(labelAddress) || isSubInstructionByte(labelAddress) || labelProvider.getLabels(labelAddress).isEmpty()) {
				labelAddress--;
			}
			return labelAddress;
		}
		
		public Collection<Reference> getChildren(LabelProvider labelProvider) {
			TreeSet<Reference> references = new TreeSet<>();
			IntHashSet seens = null;
			if (Z80Disassembler.isCode(address)) {
				// With no referrers recorded at this exact address, the referrers of its label
				// address are used instead.
				seens = seen.get(address);
				if (seens==null) {
					int lblAddr = getLabelAddress(labelProvider);
					if (lblAddr>=0) {
						seens = seen.get(lblAddr);
					}
				}
			}
			else {
				seens = dataSeen.get(address);
				if (seens==null) {
					int lblAddr = getLabelAddress(labelProvider);
					if (lblAddr>=0) {
						seens = dataSeen.get(lblAddr);
					}
				}
			}
			if (seens!=null) {
				for (int s:seens.keys()) {
					references.add(new Reference(s));
				}
			}
			return Collections.unmodifiableSet(references);
		}
		
		@Override
		public int compareTo(Reference r) {
			return Integer.compare(address, r.address);
		}
	}
	
	public static class PortReference extends Reference {
		private final boolean includeInput;
		private final boolean includeOutput;
		
		PortReference(int address, boolean includeInput, boolean includeOutput) {
			super(address);
			this.includeInput = includeInput;
			this.includeOutput = includeOutput;
		}
		
		@Override
		public int getLabelAddress(LabelProvider labelProvider) {
			return -3;
		}
		
		@Override
		public Collection<Reference> getChildren(LabelProvider labelProvider) {
			TreeSet<Reference> references = new TreeSet<>();
			IntHashSet seens = portSeen.get(address);
			if (seens!=null) {
				for (int s:seens.keys()) {
					// Only referrers in code are listed. They are filtered by whether each one
					// reads or writes this port.
					if (!Z80Disassembler.isCode(s)) {
						continue;
					}
					if (includeInput && includeOutput
						|| includeInput && isPortRead(address, s)
						|| includeOutput && !isPortRead(address, s)) {
						references.add(new Reference(s));
					}
				}
			}
			return Collections.unmodifiableSet(references);
		}
	}
	
	public static class SourceLine {
		private final int address;
		private final int size;
		private final String line;
		private final Z80Instruction inst;
		public static final SourceLine EMPTY_LINE = new SourceLine();
		public static final SourceLine DISASSEMBLING = new SourceLine("Disassembling...");
		public static final SourceLine DISASSEMBLY_HEAD_COMMENT = new SourceLine("; This disassembly was created using Emulicious (https://www.retro-debugger.example)");
		public static final SourceLine PORTS_HEAD_COMMENT = new SourceLine("; Ports");

		SourceLine(int address, int size, String line, Z80Instruction inst) {
			// Unaddressed lines must have size 0, and addressed lines must have a positive size of
			// at most 0x8000.
			if (address<0 && size>0) {
				throw new IllegalArgumentException(new StringBuilder("If address < 0 size must be 0 but was ").append(size).append(" in ").append(line).toString());
			}
			if (address>=0 && size<=0) {
				throw new IllegalArgumentException(new StringBuilder("Size must not be <= 0 for any line with an address but was ").append(size).append(" in ").append(line).toString());
			}
			if (size>0x8000) {
				throw new IllegalArgumentException(new StringBuilder("Size too large (").append(size).append(") in line: ").append(line).toString());
			}
			this.address = address;
			this.line = line;
			this.inst = inst;
			this.size = size;
		}
		
		SourceLine(int address, String line, Z80Instruction inst) {
			this(address, inst.getSize(), line, inst);
		}
		
		SourceLine(int address, int size, String line) {
			this(address, size, line, null);
		}
		
		public SourceLine(String line) {
			this(-1, 0, line);
		}
		
		private SourceLine() {
			this("");
		}

		public int getAddress() {
			return address;
		}

		public int getSize() {
			return size;
		}
		
		public Z80Instruction getInstruction() {
			return inst;
		}
		
		@Override
		public String toString() {
			return line;
		}
	}

  /**
   * Abstract machine state for one path: register values, bank selections, a modelled stack and
   * RAM/SRAM contents.
   */
  protected static class State {
   private int pc;
   
   private RegisterPair regPairPC;
   /**
    * Twelve registers form six pairs, but only eight have shadows, so only pairs 0-3 can be
    * swapped by exx and exAF.
    */
   private final Register[] regs=new Register[12],regsEx=new Register[8];
   private final RegisterPair[] regPairs=new RegisterPair[regs.length/2],regPairsEx=new RegisterPair[regsEx.length/2];
   
   private Value bank0,bank1,bank2,bank3;
   private boolean sramEnabled;
   private Value sramBank;
   
   /**
    * Each 16-bit stack word takes three entries: high byte, low byte, then the pair value on top.
    */
   private LinkedList<Value> stack=new LinkedList<>(),savedStack;
   
   private int spOffset,savedSpOffset;
   
   private final HashMapStack<Value> ram,sram;
   
   private int addressSavedStack;
   
   /**
    * With copyStack false the new state starts with an empty stack; savedStack and regPairPC are
    * never carried over.
    */
   public State(State state,boolean copyStack) {
    pc=state.pc;
    
    COPY_REGISTERS(state);
    
    bank0=state.bank0;
    bank1=state.bank1;
    bank2=state.bank2;
    bank3=state.bank3;
    sramEnabled=state.sramEnabled;
    sramBank=state.sramBank;

    if(copyStack)
     stack.addAll(state.stack);

    spOffset=state.spOffset;
    
    ram=new HashMapStack<>(state.ram);
    
    sram=new HashMapStack<>(state.sram);
   }
   
   public State(State state) {
    this(state,true);
   }
   
   public State() {
    for(int i=0;i<regs.length;i++) {
     regs[i]=new Register();
     
     // Pair 3 is built reversed: its low half is the odd register and its high half the even one,
     // unlike the other pairs.
     if((i&1)!=0) {      
      Register lo=i>>1==3?regs[i]:regs[i-1],
               hi=i>>1==3?regs[i-1]:regs[i];
 
      regPairs[i>>1]=new RegisterPair(lo,hi);
     }
    }
    
    for(int i=0;i<regsEx.length;i++) {
     regsEx[i]=new Register();
     
     if((i&1)!=0) {  
      Register lo=i>>1==3?regsEx[i]:regsEx[i-1],
               hi=i>>1==3?regsEx[i-1]:regsEx[i];
 
      regPairsEx[i>>1]=new RegisterPair(lo,hi);
     }
    }
    
    bank0=Value.ZERO;
    // Bank 1 starts as 1 only if the code is longer than one bank, and bank 2 as 2 only if it is
    // longer than two and there is a bank 2. With a bank size of 0x2000 and 0x5000 bytes of code,
    // both start non-zero.
    bank1=code!=null && code.length>dummyCartridge.getBankSize()?Value.ONE:Value.ZERO;
    bank2=code!=null && code.length>(dummyCartridge.getBankSize()*2) && instance.hasBank2()?Value.TWO:Value.ZERO;
    bank3=Value.ZERO;
    
    sramBank=Value.ZERO;
    
    ram=new HashMapStack<>();
    
    sram=new HashMapStack<>();
   }

   public Value getBank0() {
    return bank0;
   }

   public void setBank0(Value bank0) {
    this.bank0=bank0;
   }

   public Value getBank1() {
    return bank1;
   }

   public void setBank1(Value bank1) {
    this.bank1=bank1;
   }

   public Value getBank2() {
    return bank2;
   }

   public void setBank2(Value bank2) {
    this.bank2=bank2;
   }

   public Value getBank3() {
    return bank3;
   }

   public void setBank3(Value bank3) {
    this.bank3=bank3;
   }

   public boolean isSRAMenabled() {
    return sramEnabled;
   }

   public void setSRAMenabled(boolean sramEnabled) {
    this.sramEnabled=sramEnabled;
   }

   public Value getSRAMbank() {
    return sramBank;
   }

   public void setSRAMbank(Value sramBank) {
    this.sramBank=sramBank;
   }

   private final void COPY_REGISTERS(State state) {
    for(int i=0;i<state.regs.length;i++) {  
     regs[i]=new Register(state.regs[i]);
     
     if((i&1)!=0) {
      Register lo=i>>1==3?regs[i]:regs[i-1],
               hi=i>>1==3?regs[i-1]:regs[i];
      
      regPairs[i>>1]=new RegisterPair(lo,hi,state.regPairs[i>>1].value);
     }
    }
    
    // register 6 is not carried over, it becomes an unknown byte
    regs[6].setValue(Value.newUnknownValue(0xff));
    
    for(int i=0;i<state.regsEx.length;i++) {  
     regsEx[i]=new Register(state.regsEx[i]);
     
     if((i&1)!=0) {
      Register lo=i>>1==3?regsEx[i]:regsEx[i-1],
               hi=i>>1==3?regsEx[i-1]:regsEx[i];
      
      regPairsEx[i>>1]=new RegisterPair(lo,hi,state.regPairsEx[i>>1].value);
     }
    }
    
    // The same happens to register 6 of the shadow set.
    regsEx[6].setValue(Value.newUnknownValue(0xff));
   }
   
   public void exx() {
    for(int i=0;i<3;i++)
     regPairs[i].ex(regPairsEx[i]);
   }
   
   public void exAF() {
    regPairs[3].ex(regPairsEx[3]);
   }
   
   public void exStackTopHL(int regHL) {
    Value value0,value1,value2;
    
    // Entries come in triples, so a non-empty stack holds a whole word here. When it is empty, the
    // old top has no pair value (null) and unknown bytes.
    if(!stack.isEmpty()) {
     value0=stack.pop();
     value1=stack.pop();
     value2=stack.pop();
    }
    else {
     value0=null;
     value1=Value.newUnknownValue(0xff);
     value2=Value.newUnknownValue(0xff);
    }

    // Push in the same hi, lo, pair order as pushPC so popPC and addToSP stay aligned.
    stack.push(regPairs[regHL].hi.getValue());
    stack.push(regPairs[regHL].lo.getValue());
    stack.push(regPairs[regHL].value);

    regPairs[regHL].value=value0;    
    regPairs[regHL].lo.setValue(value1);
    regPairs[regHL].hi.setValue(value2);
   }
   
   public final int getPC() {
    return pc;
   }

   public void setPC(int pc) {
    // Only values of 0x10000 and above are rejected, so addToPC past 0xFFFF throws instead of
    // wrapping.
    if(pc>=0x10000)
     throw new IllegalArgumentException("PC is only 16 bit wide. "+Integer.toHexString(pc)+" doesn't fit into it.");

    this.pc=pc;
   }
   
   public int getSpOffset() {
    return spOffset;
   }

   public void setSpOffset(int spOffset) {
    this.spOffset=spOffset;
   }

   public final int getAddress(RamRomMap slotAndSegmentRegister) {
    return RESOLVE_ADDRESS(getPC(),slotAndSegmentRegister,this);
   }

   public final int getSlot() {
    // On MSX2, addresses from 0x4000 up are looked up 0x4000 lower: 0x4100 is looked up as 0x0100.
    return msx_2 && getPC()>=0x4000?getRomBank(getPC()-0x4000):getRomBank(getPC());
   }

   public void pushPC() {
    if(regPairPC==null)
     regPairPC=new RegisterPair(new Register(),new Register());
     
    regPairPC.ld(pc,pc-1,false);

    stack.push(regPairPC.hi.value);
    stack.push(regPairPC.lo.value);
    stack.push(regPairPC.value);
    
    spOffset-=2;
   }
   
   public Register[] getRegs() {
    return regs; 
   }

   public RegisterPair[] getRegPairs() {
    return regPairs; 
   }

   public LinkedList<Value> getStack() {
    return stack;
   }
   
   public void addToSP(int offset) {
    // Popping stops at an empty stack, and the method then returns without touching spOffset.
    while(offset>0) {
     if(stack.isEmpty())
      return;
     
     offset-=2;
     
     stack.pop();
     stack.pop();
     stack.pop();
    }
    
    while(offset<0) {
     stack.push(Value.newUnknownValue(0xff));
     stack.push(Value.newUnknownValue(0xff));
     stack.push(null);
     
     offset+=2;
    }
    
    spOffset+=offset;
   }
   
   public void saveSP(int addressSavedStack) {
    // Only the first call records a stack; later calls are ignored until ldSP has restored it.
    if(savedStack==null) {
     savedStack=stack;
     
     this.addressSavedStack=addressSavedStack;
     
     savedSpOffset=spOffset;
    }
   }
   
   public void ldSP(RegisterPair hl) {
    // The saved stack comes back only if HL's source is the single address passed to saveSP.
    // Otherwise SP is unknown, so a fresh empty stack is used and spOffset is kept.
    if(savedStack!=null && stack!=savedStack && hl.getSource()!=null && hl.getSource().isUnique() && hl.getSource().getMin()==addressSavedStack) {
     stack=savedStack;
     
     spOffset=savedSpOffset;
     
     savedStack=null;
    }
    else
     stack=new LinkedList<>();
   }
   
   /**
    * Widens each register to the min..max over all states and merges RAM and SRAM. Register pairs,
    * banks and the stack are left as they are. An empty collection does nothing.
    */
   public void union(Collection<State> states) {
    if(states.isEmpty())
     return;
    
    for(int i=0;i<regs.length;i++) {
     int min=regs[i].getValue().min,
         max=regs[i].getValue().max;
     
     for(State state:states) {
      if(state.regs[i].getValue().min<min)
       min=state.regs[i].getValue().min;
      
      if(state.regs[i].getValue().max>max)
       max=state.regs[i].getValue().max;
     }

     regs[i].setValue(regs[i].getValue().newValue(min,max));
    }

    for(State state:states) {    
     unionRAM(state);
     unionSRAM(state);
    }
   }
   
   public void union(State state) {
    for(int i=0;i<regs.length;i++) {
     int min=regs[i].getValue().min,
         max=regs[i].getValue().max;
     
     if(state.regs[i].getValue().min<min)
      min=state.regs[i].getValue().min;
      
     if(state.regs[i].getValue().max>max)
      max=state.regs[i].getValue().max;
     
     regs[i].setValue(regs[i].getValue().newValue(min,max));
    }
    
    unionRAM(state);
    unionSRAM(state);
   }
    
   private void unionRAM(State state) {
    // Only the other state's top layer is read. Addresses missing there keep this state's value;
    // addresses missing here take the other's value.
    for(Map.Entry<Value> entry:state.ram.topEntrySet()) {      
     Value value=ram.get(entry.getKey());
     
     if(value==null)
      value=entry.getValue();
     else
      value=value.newValue(Math.min(value.getMin(),entry.getValue().getMin()),Math.max(value.getMax(),entry.getValue().getMax()));
     
     ram.put(entry.getKey(),value);
    }
   }
   
   private void unionSRAM(State state) {
    for(Map.Entry<Value> entry:state.sram.topEntrySet()) {      
     Value value=sram.get(entry.getKey());
     
     if(value==null)
      value=entry.getValue();
     else
      value=value.newValue(Math.min(value.getMin(),entry.getValue().getMin()),Math.max(value.getMax(),entry.getValue().getMax()));
     
     sram.put(entry.getKey(),value);
    }
   }
   
   public Value getSRAMvalue(int address) {
    // Only the lower bound of sramBank picks the bank, even when the bank is not a single value.
    Value value=sram.get(instance.mapSRAMaddress(address,sramBank.getMin()));
    
    if(value==null)
     value=Value.newUnknownValue(0xff);
    
    return value;
   }
   
   public void setSRAMvalue(int address,Value value) {
    sram.put(instance.mapSRAMaddress(address,sramBank.getMin()),value);
   }
   
   public Value getRAMvalue(int address) {
    Value value=ram.get(instance.mapRAMaddress(address));
    
    if(value==null)
     value=Value.newUnknownValue(0xff);
    
    return value;
   }
   
   public void setRAMvalue(int address,Value value) {   
    ram.put(instance.mapRAMaddress(address),value);
   }
   
   public void djnz() {
    Value b=regs[0].value;
    
    // After a taken djnz, B is at least 1: B in 0..5 becomes 1..5, and B exactly 0 becomes 1..1.
    regs[0].value=b.newValue(1,Math.max(1,b.max));
   }
   
   public int popPC() {
    if(stack.isEmpty())
     return -1;
    
    // Discard the pair value; the two bytes beneath it give the address.
    stack.pop();
    
    Value valueLo=stack.pop(),
          valueHi=stack.pop();
    
    spOffset+=2;
    
    // Returns -1 unless both bytes are single values. Low 0x34 and high 0x12 give 0x1234.
    if(valueLo.isUnique() && valueHi.isUnique())
     return (valueHi.getMin()<<8)|valueLo.getMin();
    
    return -1;
   }
   
   public void addToPC(int offset) {
    setPC(pc+offset);
   }
  }
  
 /**
  * A jump table covering start..end with two bytes per entry.
  */
 static final class Table implements Comparable<Table> {
  final int start,end;
  final Address source,indexedBy;
  final State state;
  final HashMap<IntDeque> visitedAddresses;
  final boolean fixedStart;
  
  private Table(int start,int end,Address source,Address indexedBy,State state,HashMap<IntDeque> visitedAddresses,boolean fixedStart) {
   if(source==null)
    throw new IllegalArgumentException("source must not be null");
   
   if(state==null)
    throw new IllegalArgumentException("state must not be null");
   
   this.start=start;
   this.end=end;
   this.source=source;
   this.indexedBy=indexedBy;
   this.state=unmodifiableState(state);
   this.visitedAddresses=visitedAddresses;
   this.fixedStart=fixedStart;
  }
  
  public Table(int start,int end,Address source,Address indexedBy,State state) {
   this(start,end,source,indexedBy,state,new HashMap<IntDeque>(),false);
  }
  
  public Table(Table table,int start,int end,boolean fixedStart) {
   this(start,end,table.source,table.indexedBy,table.state,new HashMap<IntDeque>(),fixedStart);
      
   // Changing the start of a fixed-start table is allowed only if the copy stays fixed.
   if(!fixedStart && table.fixedStart && start!=table.start)
    throw new IllegalArgumentException();
  }
  
  public Table(Table table,int start,int end) {
   this(table,start,end,table.fixedStart);
  }
  
  /**
   * The copy gets a fresh visitedAddresses map and fixedStart false.
   */
  public Table(Table table,State state) {
   this(table.start,table.end,table.source,table.indexedBy,state);
  }

  @Override
  public int compareTo(Table o) {
   // Orders by size first, then by start. This agrees with equals, which compares only start and
   // end, so source and state do not count.
   return end-start-(o.end-o.start) == 0 ? start-o.start : end-start-(o.end-o.start);
  }

  @Override
  public int hashCode() {
   final int prime = 31;
   
   int result=1;
   
   result=prime*result+end;
   result=prime*result+start;
   
   return result;
  }

  @Override
  public boolean equals(Object obj) {
   if(this==obj)
    return true;
   
   if(obj==null)
    return false;
   
   if(!(obj instanceof Table))
    return false;
   
   Table other=(Table)obj;
   
   return end==other.end && start==other.start;
  }

  @Override
  public String toString() {
   return "$"+Integer.toHexString(start).toUpperCase()+" ("+(end-start)/2+" entries, indexed by "+(indexedBy!=null && indexedBy.isRamAddress() ? String.format("$%04X",indexedBy.getMin()) : "unknown")+")";
  }
 }
 
  /**
   * The state kept by a Table; the mutators overridden below throw.
   */
  protected static final class UnmodifiableState extends State {
   public UnmodifiableState(State state) {
    super(state);
   }

   @Override
   public void setBank0(Value bank0) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setBank1(Value bank1) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setBank2(Value bank2) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setBank3(Value bank3) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setSRAMenabled(boolean sramEnabled) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void exx() {
    throw new UnsupportedOperationException();
   }

   @Override
   public void exAF() {
    throw new UnsupportedOperationException();
   }
   
   @Override
   public void exStackTopHL(int regHL) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setPC(int pc) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void pushPC() {
    throw new UnsupportedOperationException();
   }

   @Override
   public void addToPC(int offset) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void addToSP(int offset) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void saveSP(int addressSavedStack) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void ldSP(RegisterPair hl) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void union(Collection<State> states) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void union(State state) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void setRAMvalue(int address,Value value) {
    throw new UnsupportedOperationException();
   }

   @Override
   public void djnz() {
    throw new UnsupportedOperationException();
   }

   @Override
   public int popPC() {
    throw new UnsupportedOperationException();
   }
  }



}
