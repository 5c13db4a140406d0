package disassembler;
import assembler.SourceMap;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import components.cpu.CpuInfo;
import components.cpu.Z80Info;

import disassembler.dialects.AssemblerDialect;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import msx.MSXZ80Info;

import platform.LabelProvider;
import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler
{
        /**
         * A run of data bytes, starting at start and covering length bytes.
         */
        static final class DataBlock
        {
                public final int	start;
                public final int	length;
                
                public DataBlock( int start, int length ) {
                        this.start = start;
                        this.length = length;
                }
                
                @Override
                public String toString() {
                        // The end shown is inclusive. For example, start 0x4000 with length 0x10
                        // prints "4000 to 400F".
                        return Integer.toHexString( start ).toUpperCase() + " to " +
                                Integer.toHexString( start + length - 1 ).toUpperCase();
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
        private static boolean		ALLOW_CALLS_TO_UNKNOWN_RAM = false;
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
        
        protected static byte[]					code;
        private static HashMap<Z80Instruction>		instructions;						/* cached instructions */
        private static int[]					indexMinValues;
        private static BitSet					instructionStart;
        
        private static BitSet					functionPointers;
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
        private static HashMap<Table>			memoryTables;
        private static HashMap<MemoryJump>		memoryJumps;						/* known jumps that use another memory table */
        private static HashMap<RamCodeWrite>	ramCodeWrites;						/* keeps track of code written to ram */
        private static TreeSet<Table>			jumpTables;							/* dedicated jump tables */
        private static TreeSet<Table>			pointerTables;						/* dedicated pointer tables */
        private static HashMap<Value>			bank0, bank1, bank2, bank3;			/* state of the banks */
        private static BitSet					sramEnabled;						/* addresses where sram has been enabled */
        private static HashMap<Value>			sramBank;							/* state of the sram bank selection */
        private static int[]					slots;
        protected static HashIntBiMap			ramCode;							/* maps ram addresses of code (key) to their rom addresses (value) */
        private static HashIntMap				sramCode;							/* keeps track of which sram write operations (key=target) correspond with which rom address (value) */
        private static ArrayList<DataBlock>		dataBlocks;							// all datablocks
        private static IntDeque					retAddresses;
        private static boolean					abort;
        protected static Boolean				shouldReturn;
        private static int		beginningOfDisassembly		= 0;
        protected static boolean		msx_2 = false;
        private static int[]					msxEntryPoints;
        private static Cartridge dummyCartridge;
        private static SourceMap                sourceMap;
        protected static AssemblerDialect       dialect;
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
            if( msx_2 ) return MSXZ80Info.getInstance_2();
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



}
