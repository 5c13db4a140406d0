/*
 * Emulates a game cartridge. It holds the ROM image and optional battery RAM, and routes every CPU
 * read and write through one replaceable Mapper that turns a 16-bit bus address into a ROM or RAM
 * offset. All mapper variants are inner classes that share the outer page registers, RAM array and
 * RAM flags, so swapping the mapper keeps the current bank state. The constructors choose the
 * mapper from a CRC32 match when the header branding is missing; otherwise it starts as
 * AutoDetectMapper, which watches early writes, replaces itself with the first scheme they fit and
 * forwards the triggering write to it. RAM is saved to a file when a control write turns it off
 * (at most every five seconds), on reset and on shutdown, and State views and clones snapshot the
 * registers and RAM.
 */
package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.HashSet;

import patching.IPS;

import util.io.IOUtilities;

@SuppressWarnings("javadoc")
public class SMSCartridge extends Cartridge {
	
	/**
	 * Battery or extension RAM, one int per byte holding 0-255. It is empty until a RAM file is
	 * loaded or a mapper enables RAM, and hasSRAM reports false while it is empty. Mappers grow it
	 * in place, copying the old contents and filling new bytes with 0xFF.
	 */
	private int[] ram = new int[0];
	/**
	 * Mask applied to 16 KiB page numbers: the highest page index rounded up to the next value of
	 * the form 2^n - 1, so a masked page wraps instead of running past a power-of-two sized image.
	 * Each constructor assigns it once, before reset.
	 */
	private final int MASK_BANK;
	
	/**
	 * Page registers for the 16 KiB windows at 0x0000, 0x4000 and 0x8000, plus a fourth used by
	 * the 8 KiB mappers. They live in the outer class, so every Mapper reads and writes the same
	 * values. Their unit (16 KiB or 8 KiB) depends on the active mapper, and some mappers store -1
	 * to mark a window as unmapped.
	 */
	private int frame3ROMPageNumber, frame2ROMPageNumber, frame1ROMPageNumber, frame0ROMPageNumber; 
	/**
	 * Which 16 KiB page of ram appears in the 0x8000 window while RAM is enabled; the control
	 * register decoding yields 0 or 1.
	 */
	private int ramPageNumber;
	/**
	 * ramWriteProtect blocks RAM writes while RAM stays readable. ramEnabled selects RAM over ROM
	 * in the mapped window, and reset clears it.
	 */
	private boolean ramWriteProtect, ramEnabled;
	/**
	 * Dirty flag for ram. It is set only when a write stores a value that differs from the one
	 * already there, and cleared only after writeRAMtoFile has written the file.
	 */
	private boolean ramChanged;
	/**
	 * Time of the last RAM save triggered by a control write; saves that come within 5000 ms of it
	 * are skipped.
	 */
	protected long lastWriteMillis;
	/**
	 * sgROM is true for files ending in .sg or .sc and switches AutoDetectMapper to its adapter
	 * and RAM-extension checks. smsMode is taken from the file name and is only reported by
	 * isSmsMode.
	 */
	private boolean sgROM, smsMode;
	/**
	 * CRC32 values of whole ROM images. The constructors match them against calcCRC32 when the
	 * header branding is missing, and each set selects one mapper class.
	 */
	private static final HashSet<Integer> 
	checksumsHiComNin1mapper = new HashSet<Integer>(Arrays.asList(
			-1733361098,
			1858068931,
			-2119996849,
			-1926403747,
			-2101306537,
			1082715828,
			-72793784,
			-2093758354,
			15302815
	)), checksumsKoreanSuperGameMapper = new HashSet<Integer>(Arrays.asList(
			1310730914, -1168300170, -1472085833
	)), checksumsKoreanSuperGameMapper2 = new HashSet<Integer>(Arrays.asList(
			951297839, -754621294, -1425543980, 215877944, -1029982003,
			1712060140, -344485666, -424850101
	)), checksumsKoreanSuperGameMapper3 = new HashSet<Integer>(Arrays.asList(
			461985489, -638616215
	)), checksumsJaemiissneunMapper = new HashSet<Integer>(Arrays.asList(
			-166825492, 1401962855, 2137420933, -1062442666
	));
	
	/**
	 * Starts as the detecting mapper. The constructors may replace it on a CRC match, and
	 * AutoDetectMapper.processWrite replaces it once writes identify a scheme.
	 */
	private Mapper mapper = new AutoDetectMapper();
	
	/**
	 * Maps three 16 KiB ROM windows from registers at 0xFFFD-0xFFFF. Through the control register
	 * at 0xFFFC it can also put one of two 16 KiB RAM pages in the 0x8000 window. The first 0x400
	 * bytes come from the start of the ROM, whatever frame0 holds, until the slot0unprotected
	 * latch opens.
	 */
	public class SegaMapper implements Mapper {

		/**
		 * Latch that, once set, lets bank 0 cover 0x0000-0x03FF too. A write to 0x8000 whose value
		 * equals the current frame2 page sets it, and nothing here clears it, not even reset.
		 */
		private boolean slot0unprotected;
		
		@Override
		public boolean isROMaddress(int address) {
			// address >> 14 gives the 16 KiB slot 0-3. Slot 3 (0xC000 and up) is not cartridge ROM
			// here, and slot 2 is ROM only while RAM is off.
			switch(address >> 14){
			case 0:
			case 1:
				return true;
			case 2:
				return !ramEnabled;
			}
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			// True only for the 0x8000-0xBFFF window, with RAM enabled and a non-empty ram array.
			if(hasSRAM() && address < 0xC000 && !isROMaddress(address))
				return true;
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			// Reports bank 0 for the protected first 0x400 bytes, matching where readByte actually
			// fetches them.
			case 0: return address < 0x0400 && !slot0unprotected ? 0 : frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return ramEnabled ? ramPageNumber : frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			// 16384 * page has its low 14 bits clear, so OR-ing an in-slot offset acts as
			// addition. For example, frame1 = 5 and address 0x4123 give 0x14000 | 0x0123 =
			// 0x14123. In slot 0 the address is already below 0x4000 and needs no mask.
			case 0: return address < 0x0400 && !slot0unprotected ? address : 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return ramEnabled ? 16384 * ramPageNumber | address & 0x3fff : 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			// Same layout as mapAddress(int), but with the caller's bank in place of the register.
			// In slot 2 both branches compute the same offset, so the RAM flag does not change the
			// result.
			case 0: return address < 0x0400 && !slot0unprotected ? address : 16384 * bank | address;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return ramEnabled ? 16384 * bank | address & 0x3fff : 16384 * bank | address & 0x3fff;
			}
			return address;
		}

		@Override
		public void reset() {
			// Frames 1 and 2 get their defaults only if the ROM reaches them. For a ROM of 0x8000
			// bytes or less, frame2 keeps whatever value it had.
			if(rom.length > 0x8000) frame2ROMPageNumber = 2;
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
			ramPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			// Below 0x400 the raw address indexes rom until the latch opens; otherwise the frame0
			// page supplies the data.
			case 0: return addr < 0x0400 && !slot0unprotected ? rom[addr] : rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			// The RAM offset assumes ram is at least 16384 * (ramPageNumber + 1) long, which the
			// control-register handling below ensures whenever it enables RAM.
			case 2: return ramEnabled ? ram[16384 * ramPageNumber | addr & 0x3fff] : rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			// Opening the latch needs the exact value already held in frame2, so an arbitrary
			// write to 0x8000 does not qualify. The write still falls through to the RAM and
			// register checks.
			if(!slot0unprotected && address == 0x8000 && data == frame2ROMPageNumber){
				slot0unprotected = true;
			}
			// RAM writes are handled before register decoding; their addresses lie below 0xFFFC,
			// so they return at the next check.
			if(ramEnabled && !ramWriteProtect && address >= 0x8000 && address < 0xC000) {
				if(ram[16384 * ramPageNumber | address & 0x3fff] != data)
					ramChanged = true;
				ram[16384 * ramPageNumber | address & 0x3fff] = data;
			}
			// Only 0xFFFC-0xFFFF are registers; address & 3 picks control (0) or frames 0-2 (1-3).
			if(address < 0xfffc) return;
			switch(address & 3){
		    case 0:
		    	// ramEnabled still holds the old value here, so this saves only when RAM goes from
		    	// enabled to disabled, and no more than once per 5000 ms.
		    	if(ramEnabled && (data & 0x8) == 0){
					final long now = System.currentTimeMillis();
		    		if(now - lastWriteMillis >= 5000){
						writeRAMtoFile();
						lastWriteMillis = now;
		    		}
		    	}
				// Control byte: bit 4 write-protects RAM, bit 3 enables it, and bit 2 picks RAM
				// page 0 or 1.
				ramWriteProtect = (data & 0x10) != 0;
				ramEnabled = (data & 0x8) != 0;
				if(ramEnabled){
					enableShutdownHook();
				}
				ramPageNumber = (data & 0x4) >> 2;
				// Grows ram to cover the selected page, keeping the old bytes and filling the rest
				// with 0xFF. For example, 16384 bytes and page 1 become 32768 bytes, with the
				// first 16384 copied.
				if(ramEnabled && ram.length < 16384 * (ramPageNumber + 1)){
					int[] newRAM = ram;
					ram = new int[16384 * (ramPageNumber + 1)];
					Arrays.fill(ram, 0xFF);
					System.arraycopy(newRAM, 0, ram, 0, newRAM.length);
					if(newRAM.length > 0) System.out.println(newRAM.length + " bytes of RAM copied.");
				}
				// Logs any control value with a bit set outside 0x8C; the value has already been
				// applied above.
				if((data & ~0x8C) != 0){
					System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));
				}
				break;
			case 1:
                    // Page numbers are masked with MASK_BANK, so writing 9 with a mask of 7
                    // selects page 1.
                    frame0ROMPageNumber = data & MASK_BANK;
					break;
		    case 2:
		    	frame1ROMPageNumber = data & MASK_BANK;
		    	break;
		    case 3:
		    	frame2ROMPageNumber = data & MASK_BANK;
		    	break;
			default:
				System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));
				break;
			}
		}
		
	}
	
	/**
	 * The first 16 KiB is fixed at 0x0000, and two consecutive 16 KiB pages at 0x4000 and 0x8000
	 * are both chosen by one register written at address 0.
	 */
	public class Zemina4in1mapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return 0;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: return address;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return 16384 * bank | address & 0x3fff;
			}
			return address;
		}

		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 1;
			frame2ROMPageNumber = 1;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int address, int data) {
			if(address == 0) {
				// An upper nibble of all ones restores pages 1 and 1. Otherwise the inverted upper
				// nibble shifted right by 3 gives an even page: data 0xE0 gives 0xE0 ^ 0xF0 =
				// 0x10, then >> 3 = 2, so frames 1 and 2 become pages 2 and 3.
				if((data & 0xF0) == 0xF0){
					frame1ROMPageNumber = 1;
					frame2ROMPageNumber = 1;
				}
				else {
					frame1ROMPageNumber = ((data ^ 0xF0) & 0xF0) >> 3 & MASK_BANK;
					// frame2 is frame1 + 1 and is not masked again.
					frame2ROMPageNumber = frame1ROMPageNumber + 1;
				}
			}
		}
	}
	
	/**
	 * All three 16 KiB windows are switchable. A base register at 0xFFF0 picks an even page for
	 * slots 0 and 2 and the next page for slot 1; 0xFFFE and 0xFFFF then set slots 1 and 2
	 * relative to that base.
	 */
	public class MegaModeSuperGame30mapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address & 0x3fff;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: return 16384 * bank | address & 0x3fff;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return 16384 * bank | address & 0x3fff;
			}
			return address;
		}

		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 1;
			frame2ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int address, int data) {
			// With a mask of 31, data 3 at 0xFFF0 gives frame0 = 6, frame1 = 7 and frame2 = 6.
			// Data 2 at 0xFFFE then gives frame1 = (6 + 2) & 31 = 8.
			if(address == 0xFFF0){
				frame0ROMPageNumber = data << 1 & MASK_BANK; 
				frame1ROMPageNumber = frame0ROMPageNumber + 1;
				frame2ROMPageNumber = frame0ROMPageNumber; 
			}
			else if(address == 0xFFFE){
				// + binds tighter than &, so the sum of base and low nibble is masked as a whole.
				frame1ROMPageNumber = frame0ROMPageNumber + (data & 0x0F) & MASK_BANK;
			}
			else if(address == 0xFFFF){
				frame2ROMPageNumber = frame0ROMPageNumber + (data & 0x0F) & MASK_BANK;
			}
		}
	}
	
	/**
	 * Same window layout as MegaModeSuperGame30mapper, but the base register sits at 0xFFFA and
	 * takes the page unshifted.
	 */
	public class JiphapMapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address & 0x3fff;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: return 16384 * bank | address & 0x3fff;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return 16384 * bank | address & 0x3fff;
			}
			return address;
		}

		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 1;
			frame2ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int address, int data) {
			// For example, data 4 at 0xFFFA gives frame0 = 4, frame1 = 5 and frame2 = 4.
			if(address == 0xFFFA){
				frame0ROMPageNumber = data & MASK_BANK; 
				frame1ROMPageNumber = frame0ROMPageNumber + 1;
				frame2ROMPageNumber = frame0ROMPageNumber; 
			}
			else if(address == 0xFFFE){
				frame1ROMPageNumber = frame0ROMPageNumber + (data & 0x0F) & MASK_BANK;
			}
			else if(address == 0xFFFF){
				frame2ROMPageNumber = frame0ROMPageNumber + (data & 0x0F) & MASK_BANK;
			}
		}
	}
	
	/**
	 * One register at 0xFFFF switches a 32 KiB pair of pages into 0x0000-0x7FFF. The 0x8000 window
	 * stays on frame2, which reset sets to 0.
	 */
	public class HiComNin1mapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			// The two-argument form masks the address to 14 bits in every slot.
			return 16384 * bank | address & 0x3fff;
		}

		@Override
		public void reset() {
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: return rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			case 2: return rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			if(address == 0xFFFF){
				// A register value n selects pages 2n and 2n+1; for example, 3 gives 6 and 7
				// before masking.
				frame0ROMPageNumber = data * 2 & MASK_BANK; 
				frame1ROMPageNumber = data * 2 + 1 & MASK_BANK;
			}			
		}
	}
	
	/**
	 * Works on 8 KiB slot numbers (address >> 13). 0x0000-0x3FFF follows frame0 and 0x4000-0x7FFF
	 * follows frame1 as 16 KiB pages, while 0x8000-0x9FFF and 0xA000-0xBFFF follow frame2 and
	 * frame3 as 8 KiB pages. One register at 0xBFFC sets all four, and its top two bits choose
	 * among four layouts.
	 */
	public class KoreanSuperGameMapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 13){
			case 0: case 1: return frame0ROMPageNumber;
			case 2: case 3: return frame1ROMPageNumber;
			case 4: return frame2ROMPageNumber;
			case 5: return frame3ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 13){
			// Slots 0 and 1 keep the full address, which is below 0x4000, so no mask is needed.
			case 0: case 1: return 16384 * frame0ROMPageNumber | address;
			case 2: case 3: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			// A frame of -1 gives a negative offset (-8192 OR'd with the low 13 bits), which
			// readByte turns into -1 instead of indexing rom.
			case 4: return 8192 * frame2ROMPageNumber | address & 0x1fff;
			case 5: return 8192 * frame3ROMPageNumber | address & 0x1fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 13){
			case 0: case 1: return 16384 * bank | address;
			case 2: case 3: return 16384 * bank | address & 0x3fff;
			case 4: return 8192 * bank | address & 0x1fff;
			case 5: return 8192 * bank | address & 0x1fff;
			}
			return address;
		}
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 1;
			// Both 8 KiB frames start at -1, so reads of 0x8000-0xBFFF return -1 until layout 3 is
			// selected.
			frame2ROMPageNumber = -1;
			frame3ROMPageNumber = -1;
		}

		@Override
		public int readByte(int addr) {
			int mappedAddr = mapAddress(addr);
			return mappedAddr < 0 ? -1 : rom[mappedAddr];
		}

		@Override
		public void processWrite(int address, int data) {
			if(address == 0xBFFC){
				// data >> 6 picks the layout; bits 0-5 hold the page.
				switch(data >> 6){
				case 0: 
					
					// Layout 0 puts an even page at 0x0000 and the next page at 0x4000; data &
					// 0x3E drops the low bit.
					frame0ROMPageNumber = data & 0x3E & MASK_BANK;
					frame1ROMPageNumber = frame0ROMPageNumber + 1;
					frame2ROMPageNumber = -1;
					frame3ROMPageNumber = -1;
					break;
				case 1: 
					// Layout 1 puts the same 16 KiB page in both low windows.
					frame0ROMPageNumber = data & 0x3f & MASK_BANK;
					frame1ROMPageNumber = frame0ROMPageNumber;
					frame2ROMPageNumber = -1;
					frame3ROMPageNumber = -1;
					break;
				case 2: 
					// Layouts 2 and 3 fix 0x0000 to page 0x20 (after masking) and put the data
					// page at 0x4000.
					frame0ROMPageNumber = 0x20 & MASK_BANK;
					frame1ROMPageNumber = data & 0x3f & MASK_BANK;
					frame2ROMPageNumber = -1;
					frame3ROMPageNumber = -1;
					break;
				case 3: 
					frame0ROMPageNumber = 0x20 & MASK_BANK;
					frame1ROMPageNumber = data & 0x3f & MASK_BANK;
					// Layout 3 also maps the two 8 KiB halves of the frame1 page into
					// 0x8000-0xBFFF, upper half first and unmasked. For example, data 0xC5 with
					// enough pages gives frame1 = 5, frame2 = 11 and frame3 = 10.
					frame2ROMPageNumber = frame1ROMPageNumber * 2 + 1;
					frame3ROMPageNumber = frame1ROMPageNumber * 2;
					break;
				}
			}
		}
	}
	
	/**
	 * Six 8 KiB windows below 0xC000. The first is fixed to ROM offset 0; 0x2000-0x3FFF and
	 * 0xA000-0xBFFF share frame2; 0x4000 follows frame1, 0x6000 frame3 and 0x8000 frame0. All
	 * frames count 8 KiB pages.
	 */
	public class KoreanSuperGameMapper2 implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 13){
			case 0: return 0;
			case 1: case 5: return frame2ROMPageNumber;
			case 2: return frame1ROMPageNumber;
			case 3: return frame3ROMPageNumber;
			case 4: return frame0ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 13){
			case 0: return address & 0x1fff;
			case 1: case 5: return 8192 * frame2ROMPageNumber | address & 0x1fff;
			case 2: return 8192 * frame1ROMPageNumber | address & 0x1fff;
			case 3: return 8192 * frame3ROMPageNumber | address & 0x1fff;
			case 4: return 8192 * frame0ROMPageNumber | address & 0x1fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 13){
			case 0: return address & 0x1fff;
			case 1: case 5: return 8192 * bank | address & 0x1fff;
			case 2: return 8192 * bank | address & 0x1fff;
			case 3: return 8192 * bank | address & 0x1fff;
			case 4: return 8192 * bank | address & 0x1fff;
			}
			return address;
		}
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
			frame3ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int address, int data) {
			// The registers occupy 0x0000-0x03FF in 256-byte blocks, so any address there sets
			// frame (address >> 8).
			switch(address >> 8){
			case 0x00: 
				// MASK_BANK << 1 | 1 turns the 16 KiB page mask into an 8 KiB one; for example, 7
				// becomes 15.
				frame0ROMPageNumber = data & (MASK_BANK << 1 | 1);
				break;
			case 0x01: 
				frame1ROMPageNumber = data & (MASK_BANK << 1 | 1);
				break;
			case 0x02: 
				frame2ROMPageNumber = data & (MASK_BANK << 1 | 1);
				break;
			case 0x03: 
				frame3ROMPageNumber = data & (MASK_BANK << 1 | 1);
				break;
			}
		}
	}
	
	/**
	 * Maps one contiguous 32 KiB window at 0x4000-0xBFFF, starting at the 8 KiB page held in
	 * pageNumber. frame1 and frame2 are kept as the 16 KiB pages that cover that window, for
	 * callers that read the shared registers.
	 */
	public class Total128mapper implements Mapper {
		/**
		 * 8 KiB page number of the window start; reset sets it to 0x60.
		 */
		private int pageNumber;
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return 0;
			case 1: case 2: return pageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return address & 0x3fff;
			// address - 16384 gives a 0-0x7FFF offset into the 32 KiB window, which is OR'd with
			// the page start.
			case 1: case 2: return 8192 * pageNumber | address - 16384;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: return address & 0x3fff;
			case 1: case 2: return 8192 * bank | address - 16384;
			}
			return address;
		}
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			pageNumber = 0x60;
			frame1ROMPageNumber = pageNumber / 2 & MASK_BANK;
			frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: return rom[addr];
			case 1: case 2: return rom[8192 * pageNumber | addr - 16384];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			switch(address & 0xE000){
			case 0x2000: 
				// A write anywhere in 0x2000-0x3FFF stores the value XOR 0x1F, and a write in
				// 0x6000-0x7FFF stores it as is. For example, 0x1F written to 0x2000 selects page
				// 0.
				pageNumber = data ^ 0x1F;
				// An 8 KiB page p starts inside 16 KiB page p / 2; for example, p = 0x60 gives
				// 0x30 and 0x31 before masking.
				frame1ROMPageNumber = pageNumber / 2 & MASK_BANK;
				frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
				break;
			case 0x6000:
				pageNumber = data;
				frame1ROMPageNumber = pageNumber / 2 & MASK_BANK;
				frame2ROMPageNumber = (pageNumber / 2 + 1) & MASK_BANK;
				break;
			}
		}
	}
	
	/**
	 * Three 16 KiB windows are set by writes to exactly 0x0000, 0x4000 and 0x8000. A 0x4000 write
	 * with bit 7 set instead enables 8 KiB of RAM at 0xA000-0xBFFF, leaving 0x8000-0x9FFF on ROM.
	 */
	public class CodemastersMapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			switch(address >> 14){
			case 0: return true;
			case 1: return true;
			case 2: return !ramEnabled || address < 0xA000;
			}
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			if(hasSRAM() && address < 0xC000 && !isROMaddress(address))
				return true;
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return ramEnabled && address >= 0xA000 ? 0 : frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return ramEnabled && address >= 0xA000 ? address & 0x1fff 
					: 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}

		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: return 16384 * bank | address;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return ramEnabled && address >= 0xA000 ? address & 0x1fff 
					: 16384 * bank | address & 0x3fff;
			}
			return address;
		}

		@Override
		public void reset() {
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: return rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			// RAM is indexed by the low 13 bits of the address; the array is at least 0x2000 long
			// once RAM has been enabled through the 0x4000 register.
			case 2: return ramEnabled && addr >= 0xA000 ? ram[addr & 0x1fff] 
					: rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			// RAM writes are stored before register decoding; none of the three register addresses
			// lies in 0xA000-0xBFFF.
			if(ramEnabled && !ramWriteProtect && address >= 0xA000 && address < 0xC000){
				if(ram[address & 0x1fff] != data)
					ramChanged = true;
				ram[address & 0x1fff] = data;
			}
			// Leaves only 0x0000, 0x4000 and 0x8000: higher addresses, and any address with
			// nonzero low 14 bits, return here.
			if(address > 0x8000 || (address & 0x3FFF) != 0) return;
			switch(address){
			case 0x0000:
				frame0ROMPageNumber = data & MASK_BANK;
				break;
			case 0x4000:
				// Bit 7 enables RAM and keeps frame1 unchanged; with bit 7 clear, the value sets
				// frame1 and RAM is switched off.
				if((data & 0x80) != 0){
					ramEnabled = true;
					enableShutdownHook();
					// Allocates 8 KiB filled with 0xFF only when the array is shorter, so RAM
					// already loaded from a file is kept.
					if(ram.length < 0x2000){
						ram = new int[0x2000];
						Arrays.fill(ram, 0xFF);
					}
				}
				else {
					frame1ROMPageNumber = data & MASK_BANK;
					ramEnabled = false;
				}
				break;
			case 0x8000:
				frame2ROMPageNumber = data & MASK_BANK;
				break;
			}			
		}
	}
	
	/**
	 * Same layout as KoreanSuperGameMapper (16 KiB pages below 0x8000, 8 KiB pages above), driven
	 * by one register at 0xFFFE.
	 */
	public class SuperGame45Mapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 13){
			case 0: case 1: return frame0ROMPageNumber;
			case 2: case 3: return frame1ROMPageNumber;
			case 4: return frame2ROMPageNumber;
			case 5: return frame3ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 13){
			case 0: case 1: return 16384 * frame0ROMPageNumber | address;
			case 2: case 3: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 4: return 8192 * frame2ROMPageNumber | address & 0x1fff;
			case 5: return 8192 * frame3ROMPageNumber | address & 0x1fff;
			}
			return address;
		}

		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 13){
			case 0: case 1: return 16384 * bank | address;
			case 2: case 3: return 16384 * bank | address & 0x3fff;
			case 4: return 8192 * bank | address & 0x1fff;
			case 5: return 8192 * bank | address & 0x1fff;
			}
			return address;
		}

		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 1;
			frame2ROMPageNumber = -1;
			frame3ROMPageNumber = -1;
		}

		@Override
		public int readByte(int addr) {
			int mappedAddr = mapAddress(addr);
			return mappedAddr < 0 ? -1 : rom[mappedAddr];
		}

		@Override
		public void processWrite(int address, int data) {
			if(address == 0xfffe){
				// With bit 6 set, an even/odd 16 KiB pair (data & 0x1e and its odd partner) goes
				// to 0x0000 and 0x4000. With bit 6 clear, 0x0000 stays on page 0 and 0x4000 gets
				// data & 0x1f.
				frame0ROMPageNumber = (data & 0x40) == 0x40 ? data & 0x1e : 0;
				frame0ROMPageNumber &= MASK_BANK;
				frame1ROMPageNumber = (data & 0x40) == 0x40 ? data & 0x1e | 1 : data & 0x1f;
				frame1ROMPageNumber &= MASK_BANK;
				// Only when bits 6-5 are 01 do the 8 KiB windows map the two halves of page data &
				// 0x1f, upper half first; otherwise they become -1 and read as -1. For example,
				// data 0x23 gives frame0 = 0, frame1 = 3, frame2 = 7 and frame3 = 6 before
				// masking.
				frame2ROMPageNumber = (data & 0x60) == 0x20 ? (data & 0x1f) * 2 + 1 & (MASK_BANK << 1 | 1) : -1;
				frame3ROMPageNumber = (data & 0x60) == 0x20 ? (data & 0x1f) * 2 & (MASK_BANK << 1 | 1) : -1;
			}
		}		
	}
	
	/**
	 * Bank registers at 0xFFFD-0xFFFF, with a bank shift added to every page number. The shift is
	 * loaded through 0xFFFC only after the top two bits of the three bank writes have built the
	 * value 45 in dbSequence.
	 */
	public class DbMapper implements Mapper {
		/**
		 * Starts at 45, so an instance that AutoDetectMapper creates after seeing the sequence
		 * accepts the next 0xFFFC write as a shift. The forwarded triggering write rewrites its
		 * two bits with the same values. reset sets the field to 0, after which the three bank
		 * writes must rebuild it.
		 */
		private int dbSequence = 45;
		/**
		 * Added to every page number written from then on; getDBbankShift exposes it.
		 */
		private int bankShift;
		
		public int getBankShift(){
			return bankShift;
		}
		
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}

		@Override
		public int mapAddress(int address, int bank) {
			return 16384 * bank | address & 0x3fff;
		}

		@Override
		public void reset() {
			if(rom.length > 0x8000) frame2ROMPageNumber = 2;
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
			ramPageNumber = 0;
			dbSequence = 0;
			bankShift = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: return rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			case 2: return rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			if(address < 0xfffc) return;
			switch(address & 3){
            case 0:
            	if(dbSequence == 45){
        			// Applies the new shift to the pages already selected, so they move at once;
        			// for example, shift 4 turns frames 0, 1 and 2 into 4, 5 and 6 before masking.
        			// The sequence is then cleared, so another shift needs the three bank writes
        			// again.
        			bankShift = data & 0x3f;
        			frame0ROMPageNumber = (bankShift + frame0ROMPageNumber) & MASK_BANK;
        			frame1ROMPageNumber = (bankShift + frame1ROMPageNumber) & MASK_BANK;
        			frame2ROMPageNumber = (bankShift + frame2ROMPageNumber) & MASK_BANK;
    				dbSequence = 0;
            	}
				break;
            case 1:
            	frame0ROMPageNumber = (bankShift + data) & MASK_BANK;
            	// Each bank write stores its top two bits in its own pair of dbSequence bits:
            	// 0xFFFD in bits 0-1, 0xFFFE in bits 2-3 and 0xFFFF in bits 4-5. For example, top
            	// bits 01, 11 and 10 give 1 + 12 + 32 = 45.
            	dbSequence = (dbSequence & 0x3c) | ((data & 0xc0) >> 6);
				break;
            case 2:
            	frame1ROMPageNumber = (bankShift + data) & MASK_BANK;
            	dbSequence = (dbSequence & 0x33) | ((data & 0xc0) >> 4);
		    	break;
            case 3:
            	frame2ROMPageNumber = (bankShift + data) & MASK_BANK;
            	dbSequence = (dbSequence & 0xf) | ((data & 0xc0) >> 2);
		    	break;
            default:
				System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));
				break;
            }
		}		
	}
	
	/**
	 * Behaves like SegaMapper, with RAM in the 0x8000 window, while it watches writes for signs of
	 * another scheme. On the first sign it stores a new mapper in the outer mapper field and hands
	 * it the same write.
	 */
	public class AutoDetectMapper implements Mapper {

		/**
		 * Count of writes to 0xFFFC-0xFFFF that look like SegaMapper register use; writes judged
		 * inconclusive are subtracted again. Reaching 3 commits to SegaMapper (5 if
		 * hasCodemastersHeader is true), and any positive count blocks the FourPakAllActionMapper
		 * and KoreanMapper checks.
		 */
		private int segaMapperWrites;

		/**
		 * Same top-bit signature as DbMapper.dbSequence, built from writes to 0xFFFD-0xFFFF.
		 */
		private int dbSequence;
        /**
         * dahjeeAdapter means an 8 KiB RAM at 0x2000-0x3FFF was found for an .sg/.sc ROM.
         * notDahjeeAdapater means a write to 0x3B00 or 0x3B35 came first, which rules the adapter
         * out for good.
         */
        private boolean dahjeeAdapter;
        private boolean notDahjeeAdapater;
		
		@Override
		public boolean isROMaddress(int address) {
			switch(address >> 14){
			// With the adapter present, 0x2000-0x3FFF is RAM, so only the first 8 KiB of slot 0 is
			// ROM.
			case 0: return !dahjeeAdapter || address < 8192;
			case 1: return true;
			case 2: return !ramEnabled;
			}
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			if(hasSRAM() && address < 0xC000 && !isROMaddress(address))
				return true;
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0:
				if(dahjeeAdapter && address >= 8192)
					return 0;
				return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return ramEnabled ? ramPageNumber : frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: 
				if(dahjeeAdapter && address >= 8192)
					return address & 0x1fff;
				return 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return ramEnabled ? 16384 * ramPageNumber | address & 0x3fff : 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: 
				if(dahjeeAdapter && address >= 8192)
					return address & 0x1fff;
				return 16384 * bank | address;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return ramEnabled ? 16384 * bank | address & 0x3fff : 16384 * bank | address & 0x3fff;
			}
			return address;
		}

		@Override
		public void reset() {
			if(rom.length > 0x8000) frame2ROMPageNumber = 2;
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
			ramPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: 
				// Adapter RAM is indexed by the low 13 bits of the address.
				if(dahjeeAdapter && addr >= 8192)
					return ram[addr & 0x1fff];
				return rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			case 2: return ramEnabled ? ram[16384 * ramPageNumber | addr & 0x3fff] : rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			// A write to enabled, writable RAM in the 0x8000 window commits to SegaMapper. The
			// byte is stored here, and the block at the end passes the write to the new mapper
			// too, unless the .sg/.sc branch returns first.
			if(ramEnabled && !ramWriteProtect && address >= 0x8000 && address < 0xC000) {
				mapper = new SegaMapper();
				if(ram[ramPageNumber * 0x4000 | address & 0x3fff] != data)
					ramChanged = true;
				ram[ramPageNumber * 0x4000 | address & 0x3fff] = data;
			}
			// For .sg/.sc files only the adapter and RAM-extension checks run, and the method
			// returns before the detection chain below.
			if(sgROM){
				if(!notDahjeeAdapater && !dahjeeAdapter && (address == 0x3B00 || address == 0x3B35)) 
					notDahjeeAdapater = true;
              
              // Any write to 0x2000-0x3FFF before one of the ruling-out addresses turns on the
              // adapter, allocating 8 KiB if ram is shorter, and stores the byte there.
              if(!notDahjeeAdapater && address < 0x4000 && address >= 0x2000){
                  if(ram.length < 0x2000){
                	  System.out.println("Dahjee Adapter detected");
                      ram = new int[0x2000];
                      dahjeeAdapter = true;
                  }
                  ram[address & 0x1FFF] = data;
                  return;
              }
              
              // ROMs above 32 KiB skip the RAM-extension check.
              if(rom.length > 0x8000) return;

              // The first write to 0x8000-0xBFFF with RAM off enables 16 KiB of RAM there, keeping
              // a larger existing array. Later writes go through the RAM block at the top of this
              // method.
              if(!ramEnabled && address >= 0x8000 && address < 0xC000){
					System.out.println("SG-1000 RAM Extension detected");
					ramEnabled = true;
					enableShutdownHook();
					if(ram.length < 16384){
						ram = new int[16384];
						Arrays.fill(ram, 0xFF);
					}
					if(ram[address & 0x3fff] != data)
						ramChanged = true;
					ram[address & 0x3fff] = data;
              }
              return;
				
			}
			// Writes to 0x0000-0x0003 select KoreanMsxMapper unless the header has the branding or
			// passes hasCodemastersHeader.
			if(address <= 3 && !hasSEGAbranding() && !hasCodemastersHeader()){
				System.out.println("Korean MSX mapper detected");
				mapper = new KoreanMsxMapper();
			}
			else if(address == 0x2000 && data == 0x1F && !hasCodemastersHeader()){
				System.out.println("Total 128 mapper detected");
				mapper = new Total128mapper();
			}
			else if(address <= 0x8000 && (address & 0x3fff) == 0){
				if(ramEnabled) {
					mapper = new SegaMapper();
					mapper.processWrite(address, data);
					return;
				}
				boolean codeMastersWrite = false;
				switch(address){
				case 0x0000:
					break;
				case 0x4000: 
					if(frame1ROMPageNumber != data) {
						codeMastersWrite = true;
					}
					break; 
				case 0x8000: 
					if(frame2ROMPageNumber != (data & MASK_BANK)){
						codeMastersWrite = true;
					} break;
				}
				if(codeMastersWrite){
					System.out.println("Codemasters mapper detected");
					mapper = new CodemastersMapper();
				}
			}
			else if(segaMapperWrites <= 0 && (address == 0x3ffe || address == 0x7fff)){
				System.out.println("4 Pak All Action Mapper detected");
				mapper = new FourPakAllActionMapper();
			}
			else if(segaMapperWrites <= 0 && !ramEnabled && address == 0xa000){
				System.out.println("Korean mapper detected");
				mapper = new KoreanMapper();
			}
			else if(address >= 0xfffc){
				// For example, three plain bank writes to 0xFFFD-0xFFFF reach 3 and commit to
				// SegaMapper, unless hasCodemastersHeader is true, which holds out until 5.
				segaMapperWrites++;
				if(segaMapperWrites >= 3){
					if (segaMapperWrites >= 5 || !hasCodemastersHeader())
						mapper = new SegaMapper();
				}
				switch(address & 3){
                case 0:
                	// Same control-register handling as SegaMapper, except that enabling RAM also
                	// commits to SegaMapper unless hasCodemastersHeader is true.
                	if(ramEnabled && (data & 0x8) == 0){
    					final long now = System.currentTimeMillis();
    		    		if(now - lastWriteMillis >= 5000){
    						writeRAMtoFile();
    						lastWriteMillis = now;
    		    		}
    		    	}
					ramWriteProtect = (data & 0x10) != 0;
					ramEnabled = (data & 0x8) != 0;
					if(ramEnabled){
						enableShutdownHook();
						if(!hasCodemastersHeader())
							mapper = new SegaMapper();
					}
					ramPageNumber = (data & 0x4) >> 2;
					if(ramEnabled && ram.length < 16384 * (ramPageNumber + 1)){
						int[] newRAM = ram;
						ram = new int[16384 * (ramPageNumber + 1)];
						Arrays.fill(ram, 0xFF);
						System.arraycopy(newRAM, 0, ram, 0, newRAM.length);
						if(newRAM.length > 0) System.out.println(newRAM.length + " bytes of RAM copied.");
					}
					// Values with bits outside 0x8C are logged and taken back out of
					// segaMapperWrites, so they do not count toward the switch.
					if((data & ~0x8C) != 0){
						System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));

						segaMapperWrites--;
					}
					break;
				case 1:
	                    // Page values beyond the reset defaults (frame0 nonzero, frame1 above 1,
	                    // frame2 above 2) commit to SegaMapper at once. A 0 written to frame 0 is
	                    // taken back out of the count.
	                    frame0ROMPageNumber = data & MASK_BANK;
	                    if(frame0ROMPageNumber != 0)
	                    	mapper = new SegaMapper();
	                    else
	                    	segaMapperWrites--;
	                    dbSequence = (dbSequence & 0x3c) | (data & 0xc0) >> 6;
						break;
	            case 2:
	            	frame1ROMPageNumber = data & MASK_BANK;
	            	if(frame1ROMPageNumber > 1)
	                	mapper = new SegaMapper();
	            	dbSequence = (dbSequence & 0x33) | (data & 0xc0) >> 4;
			    	break;
	            case 3:
	            	frame2ROMPageNumber = data & MASK_BANK;
	            	if(frame2ROMPageNumber > 2)
	                	mapper = new SegaMapper();
	            	dbSequence = (dbSequence & 0xf) | (data & 0xc0) >> 2;
			    	break;
				default:
					System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(data));
					break;
				}
				// top bits of the three bank writes form the DB mapper signature
				if(dbSequence == 45){
					System.out.println("DB Mapper detected");
					mapper = new DbMapper();
				}
				
			}
			// Whatever mapper replaced this one handles the triggering write itself. For register
			// writes the shared state was already updated above, and the new mapper applies the
			// same values again.
			if(!(mapper instanceof AutoDetectMapper)){
				mapper.processWrite(address, data);
			}
		}
		
        /**
         * Mapper code for the outer getMapper while detection is still running: 7 once the adapter
         * has been found, otherwise 0.
         */
        public int getMapper(){
        	if(dahjeeAdapter) return 7;
        	return 0;
        }
	}
	
	/**
	 * Plain ROM with no registers: reads below 0xC000 index rom directly, mirrored when the image
	 * size is a power of two.
	 */
	public class NoMapper implements Mapper {

		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			return 0;
		}

		@Override
		public int mapAddress(int address) {

			// len & (len - 1) is zero only for a power of two, and then the address wraps with len
			// - 1; for example, 8 KiB turns 0x2345 into 0x0345. For other sizes only the low 16
			// bits are kept.
			return (rom.length & rom.length - 1) != 0 ? address & 0xFFFF : address & rom.length - 1;
		}

		@Override
		public int mapAddress(int address, int bank) {
			return mapAddress(address);
		}
		
		@Override
		public void reset() {
			// The mapping ignores the frame registers; reset still sets frames 1 and 2 as the
			// other mappers do and leaves frame0 as it was.
			if(rom.length > 0x8000) frame2ROMPageNumber = 2;
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int address, int data) {
		}		
	}
	
	/**
	 * Pages 0, 1 and 2 sit at 0x0000, 0x4000 and 0x8000 after reset; a write to exactly 0xA000
	 * switches the 16 KiB page at 0x8000.
	 */
	public class KoreanMapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			return 16384 * bank | address & 0x3fff;
		}

		@Override
		public void reset() {
			if(rom.length > 0x8000) frame2ROMPageNumber = 2;
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: return rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			case 2: return rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			if(address == 0xA000){
				frame2ROMPageNumber = data & MASK_BANK;
			}
		}
	}

	/**
	 * 8 KiB banking: 0x0000-0x3FFF is the fixed start of the ROM, and the four windows at 0x4000,
	 * 0x6000, 0x8000 and 0xA000 follow frames 0-3. The registers at addresses 0-3 store page
	 * numbers unmasked.
	 */
	public class KoreanMsxMapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 13){
			case 0: case 1: return 0;
			case 2: return frame0ROMPageNumber;
			case 3: return frame1ROMPageNumber;
			case 4: return frame2ROMPageNumber;
			case 5: return frame3ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 13){
			case 0: case 1: return address;
			case 2: return 8192 * frame0ROMPageNumber | address & 0x1fff;
			case 3: return 8192 * frame1ROMPageNumber | address & 0x1fff;
			case 4: return 8192 * frame2ROMPageNumber | address & 0x1fff;
			case 5: return 8192 * frame3ROMPageNumber | address & 0x1fff;
			}
			// Addresses from 0xC000 up map to 0.
			return 0;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			return 8192 * bank | address & 0x1fff;
		}

		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
			frame3ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 13){
			case 0: case 1: return rom[addr];
			case 2: return rom[8192 * frame0ROMPageNumber | addr & 0x1fff];
			case 3: return rom[8192 * frame1ROMPageNumber | addr & 0x1fff];
			case 4: return rom[8192 * frame2ROMPageNumber | addr & 0x1fff];
			case 5: return rom[8192 * frame3ROMPageNumber | addr & 0x1fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			switch(address){
			// Register order differs from window order: address 0 sets the 0x8000 window, 1 the
			// 0xA000 window, 2 the 0x4000 window and 3 the 0x6000 window.
			case 0x0000: frame2ROMPageNumber = data; break;
			case 0x0001: frame3ROMPageNumber = data; break;
			case 0x0002: frame0ROMPageNumber = data; break;
			case 0x0003: frame1ROMPageNumber = data; break;
			}
		}
	}
	
	/**
	 * Three 16 KiB windows, each with its own register at 0x3FFE, 0x7FFF or 0xBFFF.
	 */
	public class FourPakAllActionMapper implements Mapper {
		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber;
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			return 16384 * bank | address & 0x3fff;
		}

		@Override
		public void reset() {
			if(rom.length > 0x8000) frame2ROMPageNumber = 2;
			if(rom.length > 0x4000) frame1ROMPageNumber = 1;
			frame0ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			switch(addr >> 14){
			case 0: return rom[16384 * frame0ROMPageNumber | addr];
			case 1: return rom[16384 * frame1ROMPageNumber | addr & 0x3fff];
			case 2: return rom[16384 * frame2ROMPageNumber | addr & 0x3fff];
			}
			return 0;
		}

		@Override
		public void processWrite(int address, int data) {
			if(address == 0x3FFE){
				frame0ROMPageNumber = data & MASK_BANK;
			} else if(address == 0x7FFF) {
				frame1ROMPageNumber = data & MASK_BANK;
			} else if(address == 0xBFFF) {
				// The 0x8000 page adds the value to bits 4-5 of frame0; for example, frame0 = 0x12
				// and data 3 give 0x13 before masking.
				frame2ROMPageNumber = (frame0ROMPageNumber & 0x30) + data & MASK_BANK;
			}
		}
	}
	
	/**
	 * Writes to 0xBFF3/0xFFF3 and 0xBFFC/0xFFFC store two registers, mapper and mode, and every
	 * processWrite call then recomputes all frames from them. frame2 counts 16 KiB pages, but the
	 * 0x8000-0xBFFF window reads it as two 8 KiB halves.
	 */
	public class KoreanSuperGameMapper3 implements Mapper {
		/**
		 * Raw values of the two registers; reset sets both to 0.
		 */
		private int mapper, mode;

		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 13){
			case 0: case 1: return frame0ROMPageNumber;
			case 2: case 3: return frame1ROMPageNumber;
			// In layout 4 (mode >> 5 == 4) the two 8 KiB halves swap: slot 4 becomes (4 ^ 1) - 4 =
			// 1 and slot 5 becomes 0. For example, frame2 = 3 and address 0x8000 give 8 KiB page 7
			// in layout 4 and page 6 otherwise.
			case 4: case 5: return frame2ROMPageNumber * 2 + ((mode >> 5 == 4 ? (address >> 13) ^ 1 : address >> 13) - 4);
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 13){
			case 0: case 1: return 16384 * frame0ROMPageNumber | address & 0x3fff;
			case 2: case 3: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 4: case 5: 
				int p = frame2ROMPageNumber * 2 + ((mode >> 5 == 4 ? (address >> 13) ^ 1 : address >> 13) - 4);
				return 8192 * p | address & 0x1fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 13){
			case 0: case 1: return 16384 * bank | address & 0x3fff;
			case 2: case 3: return 16384 * bank | address & 0x3fff;
			case 4: case 5: 
				int p = bank * 2 + ((mode >> 5 == 4 ? (address >> 13) ^ 1 : address >> 13) - 4);
				return 8192 * p | address & 0x1fff;
			}
			return address;
		}

		@Override
		public void reset() {
			mapper = 0;
			mode = 0;
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 0;
			frame2ROMPageNumber = 0;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int address, int data) {
			// & 0xBFFF ignores bit 14, so each register answers at two addresses; address & 0xF (3
			// or 12) then tells the two registers apart.
			if(((address & 0xBFFF) == 0xBFF3) || ((address & 0xBFFF) == 0xBFFC)){
				switch(address & 0x000F){
				case 3:
					mapper = data;
					break;
				case 12:
					mode = data;
					break;
				default:
					break;
				}
			}
			// Bit 4 of mode adds 0x40 to the even part of mapper. For example, mode 0x10 and
			// mapper 0x05 give 0x44, and the layouts that add mapper & 1 turn it into 0x45.
			int page = (mode & 0x10) * 4 + (mapper & 0x3E);
			// This runs after every write, not only register writes, so the frames are re-derived
			// whatever address was written. A mode >> 5 of 6 or 7 leaves them as they were.
			switch(mode >> 5){
			case 0:
				frame0ROMPageNumber = page + (mapper & 1)
						& MASK_BANK;
				frame1ROMPageNumber = frame0ROMPageNumber;
				// 0xff & MASK_BANK equals MASK_BANK while the mask fits in 8 bits, which puts
				// frame2 on the highest page index the mask allows.
				frame2ROMPageNumber = 0xff & MASK_BANK;
				break;
			case 1:
				frame0ROMPageNumber = page & MASK_BANK;
				frame1ROMPageNumber = frame0ROMPageNumber + 1;
				frame2ROMPageNumber = 0xff & MASK_BANK;
				break;
			case 2:
				// 0x40 & MASK_BANK is 0x40 only when the mask has bit 6; with a mask of 31 it
				// gives page 0.
				frame0ROMPageNumber = 0x40 & MASK_BANK;
				frame1ROMPageNumber = page + (mapper & 1) & MASK_BANK;
				frame2ROMPageNumber = 0xff & MASK_BANK;
				break;
			case 3:
				frame0ROMPageNumber = 0x40 & MASK_BANK;
				frame1ROMPageNumber = 0xfe & MASK_BANK;
				frame2ROMPageNumber = page + (mapper & 1) & MASK_BANK;
				break;
			case 4:
				frame0ROMPageNumber = 0x40 & MASK_BANK;
				frame1ROMPageNumber = page + (mapper & 1) & MASK_BANK;
				frame2ROMPageNumber = frame1ROMPageNumber;
				break;
			case 5:
				frame0ROMPageNumber = 0x40 & MASK_BANK;
				frame1ROMPageNumber = page + (mapper & 1) & MASK_BANK;
				// Layout 5 pairs frame2 with frame1's even/odd partner, for example page 0x45 with
				// 0x44.
				frame2ROMPageNumber = frame1ROMPageNumber ^ 1;
				break;
			default:
				break;
			}
		}
	}
	
	/**
	 * KoreanMsxMapper with 0x0000-0x1FFF taken from the ROM's 8 KiB block at 0x1E000, which is the
	 * last 8 KiB of the 128 KiB image the constructors require for this mapper. 0x2000-0x3FFF
	 * still comes from the start of the ROM.
	 */
	public class NemesisMapper extends KoreanMsxMapper {
		@Override
		public int mapAddress(int address) {
			if(address < 8192){
				return 0x1E000 | address & 0x1FFF;
			}
			return super.mapAddress(address);
		}

		@Override
		public int readByte(int addr) {
			if(addr < 8192){
				return rom[0x1E000 | addr & 0x1FFF];
			}
			return super.readByte(addr);
		}
	}
	
	/**
	 * Builds a cartridge from a ROM already in memory; unlike the file constructor it neither
	 * strips a header nor pads the array to the bank mask.
	 */
	public SMSCartridge(int[] romArray) { 
		super(ensureMinimumRomSize(romArray, 0x4000));
		// CRC detection runs only for ROMs without the branding at 0x7FF0; a branded ROM keeps
		// AutoDetectMapper.
		if(!hasSEGAbranding()){
			int crc32 = calcCRC32();
			if(crc32 == -307152825) {
				System.out.println("Super Game 45 mapper detected");
				mapper = new SuperGame45Mapper();
			}
			else if(crc32 == 2094339175) {
				System.out.println("Zemina 4-in-1 mapper detected");
				mapper = new Zemina4in1mapper();
			}
			else if(crc32 == -1852093586) {
				System.out.println("Mega Mode Super Game 30 mapper detected");
				mapper = new MegaModeSuperGame30mapper();
			}
			else if(crc32 == -1059022682) {
				System.out.println("Jiphap mapper detected");
				mapper = new JiphapMapper();
			}
			else if(checksumsHiComNin1mapper.contains(crc32)) {
				System.out.println("Hi-Com N in 1 mapper detected");
				mapper = new HiComNin1mapper();
			}
			else if(checksumsKoreanSuperGameMapper.contains(crc32)) {
				System.out.println("Korean Super Game mapper detected");
				mapper = new KoreanSuperGameMapper();
			}
			else if(checksumsKoreanSuperGameMapper2.contains(crc32)) {
				System.out.println("Korean Super Game mapper 2 detected");
				mapper = new KoreanSuperGameMapper2();
			}
			else if(checksumsKoreanSuperGameMapper3.contains(crc32)) {
				System.out.println("Korean Super Game mapper 3 detected");
				mapper = new KoreanSuperGameMapper3();
			}
			else if(checksumsJaemiissneunMapper.contains(crc32)) {
				System.out.println("Jaemiissneun mapper detected");
				mapper = new JaemiissneunMapper();
			}
			else if(romArray.length == 0x20000 && 
					romArray[0] == 0x00 && romArray[1] == 0x00 && romArray[2] == 0x00 &&
					romArray[0x1E000] == 0xF3 && romArray[0x1E000 + 1] == 0xED && romArray[0x1E000 + 2] == 0x56){
				// A 128 KiB image that starts with three zero bytes and has a fixed three-byte
				// pattern at 0x1E000 gets NemesisMapper; no log line is printed for it.
				mapper = new NemesisMapper();
			}
		}

		// round the highest bank index up to a mask of the form 2^n - 1
		int bankMask;
		// For a 48 KiB ROM, (0xC000 - 1) / 0x4000 = 2, and 2 & 3 != 0, so the loop steps to 3,
		// where 3 & 4 == 0, giving MASK_BANK = 3. A 16 KiB ROM gives 0.
		for(bankMask = (romArray.length - 1) / 0x4000; (bankMask & (bankMask + 1)) != 0; bankMask++)
			;
		MASK_BANK = bankMask;
		
		// reset runs after mapper selection so that the chosen mapper sets the initial pages. Its
		// writeRAMtoFile call returns at once because ramChanged is still false.
		reset();
	}
	
	/**
	 * Loads the ROM through the base class, passing ips on, then strips a 512-byte header, pads
	 * the image to a power-of-two page count and picks a mapper.
	 */
	public SMSCartridge(String file, IPS ips) throws IOException {
		super(file, ips);
		sgROM = file.endsWith(".sg") || file.endsWith(".sc");
		smsMode = file.contains("[S]") || file.toLowerCase().endsWith(".sms");
		
		readRAMfromFile();
		
		// A length 512 past a multiple of 1024 marks a header; for example, 0x40200 bytes become
		// 0x40000 after the first 512 are dropped.
		if((rom.length & 1023) == 512){
				rom = Arrays.copyOfRange(rom, 512, rom.length);
				System.out.println("Header removed");
		}
		
		rom = ensureMinimumRomSize(rom, 0x4000);
		
		// round the highest bank index up to a mask of the form 2^n - 1
		int bankMask;
		for(bankMask = (rom.length - 1) / 0x4000; (bankMask & (bankMask + 1)) != 0; bankMask++)
			;
		MASK_BANK = bankMask;

		// Pads with 0xFF up to (MASK_BANK + 1) pages, so every page number masked with MASK_BANK
		// indexes inside rom; for example, 48 KiB grows to 64 KiB.
		if(rom.length != (MASK_BANK + 1) * 0x4000){
			int[] newRom = new int[(MASK_BANK + 1) * 0x4000];
			Arrays.fill(newRom, 0xFF);
			System.arraycopy(rom, 0, newRom, 0, rom.length);
			rom = newRom;
		}
		
		if(!hasSEGAbranding()){
			// Detection runs on the trimmed and padded rom, so the length test and byte checks of
			// the last branch see the final image.
			int crc32 = calcCRC32();
			if(crc32 == -307152825) {
				System.out.println("Super Game 45 mapper detected");
				mapper = new SuperGame45Mapper();
			}
			else if(crc32 == 2094339175) {
				System.out.println("Zemina 4-in-1 mapper detected");
				mapper = new Zemina4in1mapper();
			}
			else if(crc32 == -1852093586) {
				System.out.println("Mega Mode Super Game 30 mapper detected");
				mapper = new MegaModeSuperGame30mapper();
			}
			else if(crc32 == -1059022682) {
				System.out.println("Jiphap mapper detected");
				mapper = new JiphapMapper();
			}
			else if(checksumsHiComNin1mapper.contains(crc32)) {
				System.out.println("Hi-Com N in 1 mapper detected");
				mapper = new HiComNin1mapper();
			}
			else if(checksumsKoreanSuperGameMapper.contains(crc32)) {
				System.out.println("Korean Super Game mapper detected");
				mapper = new KoreanSuperGameMapper();
			}
			else if(checksumsKoreanSuperGameMapper2.contains(crc32)) {
				System.out.println("Korean Super Game mapper 2 detected");
				mapper = new KoreanSuperGameMapper2();
			}
			else if(checksumsKoreanSuperGameMapper3.contains(crc32)) {
				System.out.println("Korean Super Game mapper 3 detected");
				mapper = new KoreanSuperGameMapper3();
			}
			else if(checksumsJaemiissneunMapper.contains(crc32)) {
				System.out.println("Jaemiissneun mapper detected");
				mapper = new JaemiissneunMapper();
			}
			else if(rom.length == 0x20000 && 
					rom[0] == 0x00 && rom[1] == 0x00 && rom[2] == 0x00 &&
					rom[0x1E000] == 0xF3 && rom[0x1E000 + 1] == 0xED && rom[0x1E000 + 2] == 0x56){
				mapper = new NemesisMapper();
			}
		}

		reset();
	}
	
	/**
	 * Reads the 8 bytes at 0x7FF0-0x7FF7 as characters. A ROM shorter than 0x7FF8 gives a shorter
	 * or empty string, which fails the branding comparison.
	 */
	public String getBranding() {
		String str = "";
		for(int i = 0x7FF0; i < 0x7FF8 && i < rom.length; i++)
			str += (char) rom[i];
		return str;
	}
	
	/**
	 * Accepts only ROMs of at least 32 KiB where byte 0x7FE0 lies between 1 and the number of 16
	 * KiB pages, bytes 0x7FE1-0x7FE5 each hold two decimal digits (both nibbles at most 9), and
	 * bytes 0x7FEA-0x7FEF are all zero.
	 */
	public boolean hasCodemastersHeader(){
		if(rom.length < 0x8000)
			return false;
		if(rom[0x7fe0] <= 0 || rom[0x7fe0] > rom.length / 16384){
			return false;
		}
		for(int i = 0x7fe1; i < 0x7fe6; i++){
			if((rom[i] & 0x0F) >= 0x0A || (rom[i] & 0xF0) >= 0xA0){
				return false;
			}
		}
		for(int i = 0x7fea; i < 0x7ff0; i++){
			if(rom[i] != 0)
				return false;
		}
		return true;
	}
	
	public boolean hasSEGAbranding() {
		return "TMR SEGA".equals(getBranding());
	}
	
	/**
	 * Little-endian 16-bit value, with 0x7FFB as the high byte.
	 */
	public int getChecksum() {
		return rom[0x7ffb] << 8 | rom[0x7ffa];
	}

	/**
	 * A decimal digit from the high nibble of 0x7FFE followed by four hex digits from
	 * 0x7FFD:0x7FFC; for example, bytes 0x34, 0x12 and 0x50 give "51234".
	 */
	public String getProductCode() {
		return String.format("%d%04X", rom[0x7ffe] >> 4, rom[0x7ffd] << 8 | rom[0x7ffc]);
	}
	
	public int getVersion() {
		return rom[0x7ffe] & 0xf;
	}
	
	/**
	 * The region is the high nibble of 0x7FFF, and the size code below is its low nibble.
	 */
	public int getRegion() {
		return rom[0x7fff] >> 4;
	}

	public int getROMsizeID() {
		return rom[0x7fff] & 0xf;
	}
	
	
	public boolean isSmsMode() {
		return smsMode;
	}

	@Override
	public boolean isROMaddress(int addr) {
		return mapper.isROMaddress(addr);
	}

	@Override
	public boolean isSRAMaddress(int addr) {
		return mapper.isSRAMaddress(addr);
	}

	@Override
	public int mapAddress(int addr) {
		return mapper.mapAddress(addr);
	}
	
	@Override
	public int mapAddress(int addr, int bank) {
		return mapper.mapAddress(addr, bank);
	}
	
	/**
	 * These setters mask page numbers with MASK_BANK as the register writes do; setSRAMbank stores
	 * its value unmasked.
	 */
	@Override
	public void setBank0(int data) {
		frame0ROMPageNumber = data & MASK_BANK;
	}

	@Override
	public void setBank1(int data) {
		frame1ROMPageNumber = data & MASK_BANK;
	}

	@Override
	public void setBank2(int data) {
		frame2ROMPageNumber = data & MASK_BANK;
	}

	@Override
	public void setBank3(int data) {
		frame3ROMPageNumber = data & MASK_BANK;
	}

	@Override
	public void setSRAMenabled(boolean b) {
		ramEnabled = b;
	}

	@Override
	public void setSRAMbank(int data) {
		ramPageNumber = data;
	}

	@Override
	public int getBank0() {
		return frame0ROMPageNumber;
	}

	@Override
	public int getBank1() {
		return frame1ROMPageNumber;
	}

	@Override
	public int getBank2() {
		return frame2ROMPageNumber;
	}

	@Override
	public int getBank3() {
		return frame3ROMPageNumber;
	}

	@Override
	public int getBank(int addr) {
		return mapper.getBank(addr);
	}

	/**
	 * Routes by 16 KiB window; addresses from 0xC000 up change nothing, and frame3 can be set only
	 * through setBank3.
	 */
	@Override
	public void setBank(int addr, int page) {
        if (addr < 0x4000) {
        	setBank0(page);
        } else if (addr < 0x8000) {
        	setBank1(page);
        } else if (addr < 0xC000) {
        	setBank2(page);
		}
	}
	
	/**
	 * 8 KiB for KoreanMsxMapper (its subclass NemesisMapper included) and Total128mapper, 16 KiB
	 * for every other mapper.
	 */
	@Override
	public int getBankSize() {
		return mapper instanceof  KoreanMsxMapper || mapper instanceof  Total128mapper ? 0x2000 : 0x4000;
	}
	
	@Override
	public boolean isSRAMenabled() {
		return ramEnabled;
	}
	
	@Override
	public int getSRAMbank() {
		return ramPageNumber;
	}
	
	/**
	 * Saves RAM if it changed since the last save.
	 */
	@Override
	public void shutdown() {
		writeRAMtoFile();
	}

	/**
	 * Returns a numeric mapper code using instanceof, so the subclass NemesisMapper reports 8. The
	 * remaining CRC-selected classes, except HiComNin1mapper, fall through to 0.
	 */
	public int getMapper(){
		if(mapper instanceof NoMapper)
			return 10;
		if(mapper instanceof Total128mapper)
			return 9;
		if(mapper instanceof KoreanMsxMapper)
			return 8;
		if(mapper instanceof DbMapper)
			return 6;
		if(mapper instanceof HiComNin1mapper)
			return 5;
		if(mapper instanceof FourPakAllActionMapper)
			return 4;
		if(mapper instanceof KoreanMapper)
			return 3;
		if(mapper instanceof CodemastersMapper)
			return 2;
		if(mapper instanceof SegaMapper)
			return 1;
		if(mapper instanceof AutoDetectMapper) 
			return ((AutoDetectMapper) mapper).getMapper();
		return 0;
	}
	
	/**
	 * Drops the last six characters of the class name and appends " Mapper", so Zemina4in1mapper
	 * becomes "Zemina4in1 Mapper". While detection is still running it returns the adapter name or
	 * an empty string.
	 */
	public String getMapperName(){
		if(mapper instanceof AutoDetectMapper){
			if(((AutoDetectMapper) mapper).dahjeeAdapter)
				return "Dahjee Adapter";
			return "";
		}
		String name = mapper.getClass().getSimpleName();
		name = name.substring(0, name.length() - "Mapper".length());
		name += " Mapper";
		return name;
	}
	
	/**
	 * Copies the file bytes into ram as unsigned values 0-255, replacing the array when its length
	 * differs, so the RAM size follows the file.
	 */
	@Override
	public void readRAMfromFile(File ramFile) throws IOException {
		byte[] bRAM = IOUtilities.toByteArray(new FileInputStream(ramFile));
		if(ram == null || ram.length != bRAM.length)
			ram = new int[bRAM.length];
		for(int i = 0; i < ram.length; i++)
			ram[i] = bRAM[i] & 0xff;
	}
	
	protected void writeRAMtoFile() {
		// Does nothing when nothing changed since the last save. The flag is cleared only once the
		// file is written.
		if(!ramChanged) return;
		// Nothing is saved without a RAM file name. Failures are printed and leave ramChanged set,
		// so the next call tries again.
		if(ramFilename != null){
			try {
				File ramFile = makeRAMfile(); 
				// Parent directories are created only when the file does not exist yet.
				if(!ramFile.exists())
					ramFile.getParentFile().mkdirs();
				FileOutputStream fos = new FileOutputStream(ramFile);
				byte[] bRAM = new byte[ram.length];
				for(int i = 0; i < bRAM.length; i++)
					bRAM[i] = (byte) ram[i];
				fos.write(bRAM);
				fos.close();
				ramChanged = false;
			} catch (FileNotFoundException e) {
				System.err.println(e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean hasSRAM() {
		return ram != null && ram.length > 0;
	}
	
	@Override
	public int[] getSRAM() {
		return ram;
	}

	/**
	 * Saves changed RAM first, then turns RAM off and lets the current mapper reset its pages. The
	 * mapper object itself is kept, so detection results survive a reset.
	 */
	@Override
	public void reset() {
		writeRAMtoFile();
		ramEnabled = false;
		ramWriteProtect = false;
		mapper.reset();
	}

	@Override
	public int readByte(int addr, int data) {
		if(cheatHandler != null){
			if(addr == 0x38) cheatHandler.applyCheats();
			int result = mapper.readByte(addr);
			int value = cheatHandler.readCheat(addr, result);
			if(value >= 0)
				return value;
			return result;
		}
		return mapper.readByte(addr);
	}

	@Override
	public void processWrite(int addr, int data, int mode) {
		mapper.processWrite(addr, data);
	}
	
	/**
	 * A ROM of at most 48 KiB that is still on AutoDetectMapper switches to NoMapper; any other
	 * mapper is left alone.
	 */
	public void updateMapper(){
		if(rom.length <= 0xC000 && mapper instanceof AutoDetectMapper)
			mapper = new NoMapper();
	}
	
	public boolean isSEGAmapper(){
		if(getMapper() == 1) return true;
		return false;
	}
	
	public boolean isDBMapper(){
		if(getMapper() == 6) return true;
		return false;
	}
	
	/**
	 * Returns 0 unless DbMapper is active.
	 */
	public int getDBbankShift(){
		if(mapper instanceof DbMapper)
			return ((DbMapper) mapper).getBankShift();
		return 0;
	}
	
	/**
	 * Three 16 KiB windows with a base register and two relative registers, like
	 * MegaModeSuperGame30mapper, but the register addresses are decoded while ignoring bits 14 and
	 * 4.
	 */
	public class JaemiissneunMapper implements Mapper {

		@Override
		public boolean isROMaddress(int address) {
			if(address < 0xC000) return true;
			return false;
		}

		@Override
		public boolean isSRAMaddress(int address) {
			return false;
		}

		@Override
		public int getBank(int address) {
			switch(address >> 14){
			case 0: return frame0ROMPageNumber;
			case 1: return frame1ROMPageNumber; 
			case 2: return frame2ROMPageNumber;
			}
			return 0;
		}

		@Override
		public int mapAddress(int address) {
			switch(address >> 14){
			case 0: return 16384 * frame0ROMPageNumber | address & 0x3fff;
			case 1: return 16384 * frame1ROMPageNumber | address & 0x3fff;
			case 2: return 16384 * frame2ROMPageNumber | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public int mapAddress(int address, int bank) {
			switch(address >> 14){
			case 0: return 16384 * bank | address & 0x3fff;
			case 1: return 16384 * bank | address & 0x3fff;
			case 2: return 16384 * bank | address & 0x3fff;
			}
			return address;
		}
		
		@Override
		public void reset() {
			frame0ROMPageNumber = 0;
			frame1ROMPageNumber = 1;
			frame2ROMPageNumber = 1;
		}

		@Override
		public int readByte(int addr) {
			return rom[mapAddress(addr)];
		}

		@Override
		public void processWrite(int addr, int data) {
			// OR-ing in 0x4010 makes four addresses hit each case: 0xBFEE, 0xBFFE, 0xFFEE and
			// 0xFFFE all give 0xFFFE.
			switch(addr | 0x4010){
			case 0xFFF5:
				// The base page is doubled: data 3 gives frame0 = 6, and frames 1 and 2 both
				// become 7, the last two unmasked.
				frame0ROMPageNumber = data << 1 & MASK_BANK;
				frame1ROMPageNumber = frame0ROMPageNumber + 1;	
				frame2ROMPageNumber = frame0ROMPageNumber + 1;	
				break;
			case 0xFFFE:
				// The low five bits of the value are added to the base here, not the low four used
				// by MegaModeSuperGame30mapper.
				frame1ROMPageNumber = frame0ROMPageNumber + (data & 0x1F) & MASK_BANK;
				break;
			case 0xFFFF:
				frame2ROMPageNumber = frame0ROMPageNumber + (data & 0x1F) & MASK_BANK;
				break;
				default:
			}
		}
		
	}
	
	/**
	 * Returns a live view, not a copy: each getter reads the current field, and getRAM returns the
	 * ram array itself, so the view changes as the cartridge runs. clone produces a StateClone
	 * with its own copy of the values and RAM.
	 */
	public State getState() {
		return new UnmodifiableState(){
			
			@Override
			public State clone(){
				return new StateClone(this);
			}
			
			@Override
			public int getFrame3ROMPageNumber(){
				return frame3ROMPageNumber;
			}

			@Override
			public int getFrame2ROMPageNumber(){
				return frame2ROMPageNumber;
			}

			@Override
			public int getFrame1ROMPageNumber(){
				return frame1ROMPageNumber;
			}

			@Override
			public int getFrame0ROMPageNumber(){
				return frame0ROMPageNumber;
			}
			
			@Override
			public int getRamPageNumber(){
				return ramPageNumber;
			}
			
			@Override
			public boolean isRamWriteProtect(){
				return ramWriteProtect;
			}
			
			@Override
			public boolean isRamEnabled(){
				return ramEnabled;
			}
			
			@Override
			public int[] getRAM(){
				return ram;
			}
		};
	}
	
	/**
	 * Restores all page registers and RAM flags and grows ram to cover the restored page. RAM
	 * contents are copied unless onlyIfRAMEnabled is true and RAM is off, and only up to the
	 * shorter of the two arrays.
	 */
	public void setState(State state, boolean onlyIfRAMEnabled) {
		frame3ROMPageNumber = state.getFrame3ROMPageNumber();
		frame2ROMPageNumber = state.getFrame2ROMPageNumber();
		frame1ROMPageNumber = state.getFrame1ROMPageNumber();
		frame0ROMPageNumber = state.getFrame0ROMPageNumber();

		boolean stateWriteProtect = state.isRamWriteProtect();
		boolean stateRamEnabled = state.isRamEnabled();
		
		ramPageNumber = state.getRamPageNumber();
		ramWriteProtect = stateWriteProtect;
		ramEnabled = stateRamEnabled; 
		if(ramEnabled) enableShutdownHook();
		
        if(ramEnabled && ram.length < 0x4000 * (ramPageNumber + 1)){
            int[] newRAM = ram;
            ram = new int[0x4000 * (ramPageNumber + 1)];
            Arrays.fill(ram, 0xFF);
            System.arraycopy(newRAM, 0, ram, 0, newRAM.length);
            if(newRAM.length > 0) System.out.println(newRAM.length + " bytes of RAM copied.");
        }
		if(onlyIfRAMEnabled && !ramEnabled)
			return;
		System.arraycopy(state.getRAM(), 0, ram, 0, Math.min(ram.length, state.getRAM().length));
		
	}
	
	/**
	 * Snapshot of the bank registers, RAM flags and RAM contents; setState copies another State
	 * into this one.
	 */
	public static interface State {
		
		public void setState(State source) throws UnmodifiableClassException;
		
		public State clone();

		public int getFrame3ROMPageNumber();

		public int getFrame2ROMPageNumber();

		public int getFrame1ROMPageNumber();

		public int getFrame0ROMPageNumber();
		
		public int getRamPageNumber();
		
		public boolean isRamWriteProtect();
		
		public boolean isRamEnabled();
		
		public int[] getRAM();
		
	}
	
	/**
	 * Base for views that reject setState by throwing UnmodifiableClassException.
	 */
	public abstract static class UnmodifiableState implements State { 
		
		@Override
		public abstract State clone();

		@Override
		public void setState(State source) throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}
	}
	
	/**
	 * Detached snapshot whose RAM array is allocated once, at the length of the source it was
	 * built from.
	 */
	private static class StateClone implements State {

		private int frame3ROMPageNumber;
		private int frame2ROMPageNumber;
		private int frame1ROMPageNumber;
		private int frame0ROMPageNumber;
		private int ramPageNumber;
		private boolean ramWriteProtect;
		private boolean ramEnabled;
		/**
		 * Its length is fixed at construction, and setState copies exactly this many entries. A
		 * later source therefore needs at least that many RAM entries, or arraycopy throws
		 * IndexOutOfBoundsException.
		 */
		private final int[] ram;
		
		public StateClone(State source) {
			ram = new int[source.getRAM().length];
			setState(source);
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}
		
		@Override
		public void setState(State source) {
			frame3ROMPageNumber = source.getFrame3ROMPageNumber();
			frame2ROMPageNumber = source.getFrame2ROMPageNumber();
			frame1ROMPageNumber = source.getFrame1ROMPageNumber();
			frame0ROMPageNumber = source.getFrame0ROMPageNumber();
			ramPageNumber = source.getRamPageNumber();
			ramWriteProtect = source.isRamWriteProtect();
			ramEnabled = source.isRamEnabled();
			System.arraycopy(source.getRAM(), 0, ram, 0, ram.length);
				
		}
		
		@Override
		public int getFrame3ROMPageNumber(){
			return frame3ROMPageNumber;
		}

		@Override
		public int getFrame2ROMPageNumber(){
			return frame2ROMPageNumber;
		}

		@Override
		public int getFrame1ROMPageNumber(){
			return frame1ROMPageNumber;
		}

		@Override
		public int getFrame0ROMPageNumber(){
			return frame0ROMPageNumber;
		}
		
		@Override
		public int getRamPageNumber(){
			return ramPageNumber;
		}
		
		@Override
		public boolean isRamWriteProtect(){
			return ramWriteProtect;
		}
		
		@Override
		public boolean isRamEnabled(){
			return ramEnabled;
		}
		
		@Override
		public int[] getRAM(){
			return ram;
		}
	}

}
