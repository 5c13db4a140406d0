/*
 * Emulates a cartridge's banking hardware. It decodes the header type byte into a mapper kind:
 * MBC1, MBC2, MBC3, MBC4 or MBC5, HuC1 or HuC3, or a ROM-only image that the wisdomTree flag
 * switches to 32 KiB banking. CPU writes below 0x8000 become bank register changes, and reads
 * resolve through romBankOffset and ramBankOffset. Reads enter through readByte and doReadByte,
 * writes through processWrite to a per-mapper handler, and update advances the real-time clock
 * from CPU cycle counts. For battery types, the file-based constructor loads saved RAM and clock
 * data, which is written back on reset, on shutdown, or when a game disables RAM. getState exposes
 * a live read-only view, and setState restores a state either field by field or by replaying
 * recorded register writes.
 */
package components.cartridge;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.lang.instrument.UnmodifiableClassException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import patching.IPS;

/**
 * The final fields hold the mapper configuration decided once from the header. The mutable fields
 * hold the registers, RAM and clock that reads, writes and update change, and the state classes
 * below expose or copy that mutable group.
 */
public class GBCartridge extends Cartridge {
    /**
     * Snapshot contract for the mutable cartridge state: RAM contents, the running and latched
     * clock registers, and the wall-clock time of the last clock save or latch. setState throws
     * UnmodifiableClassException for read-only implementations.
     */
    public interface State {
        void setState(State state) throws UnmodifiableClassException;
        State clone();

        /**
         * Converts to a form that restores mapper registers by replaying writes. A plain
         * StateClone throws UnsupportedOperationException here, so only the live view and
         * write-based clones support it.
         */
        WriteBasedState toWriteBased();

        int[] getRAM();

        /**
         * Cycles counted toward the next clock second; the live view reports cycles - prevCycles.
         */
        int getClockCycles();
        int getClockSeconds();
        int getClockMinutes();
        int getClockHours();
        int getClockDays();
        int getClockControl();
        int getClockLatchedSeconds();
        int getClockLatchedMinutes();
        int getClockLatchedHours();
        int getClockLatchedDays();
        int getClockLatchedControl();

        Date getClockLastTime();
    }

    /**
     * getWrites returns flat (address, value) pairs that setState(State, boolean) feeds to
     * processWrite in order; a null array means no registers are replayed.
     */
    public interface WriteBasedState extends State {
        int[] getWrites();
    }

    /**
     * Register values that setState(State, boolean) applies directly through setBank1 and
     * setSRAMbank rather than by replaying writes.
     */
    public interface RegularState extends State {

        int getROMBankNumber();
        int getRAMBankNumber();

        boolean isModeRam();
        boolean isRamEnabled();
    }

    /**
     * Base for live views: every setState call throws, so such a view can only be read or cloned.
     */
    public static abstract class UnmodifiableRegularState implements RegularState {

        @Override
        public abstract State clone();

        @Override
        public void setState(final State state) throws UnmodifiableClassException {
            throw new UnmodifiableClassException();
        }
    }

    /**
     * Same rule as UnmodifiableRegularState for write-based views: setState always throws.
     */
    public static abstract class UnmodifiableWriteBasedState implements WriteBasedState {

        @Override
        public abstract State clone();

        @Override
        public void setState(final State state) throws UnmodifiableClassException {
            throw new UnmodifiableClassException();
        }
    }

    /**
     * Detached copy of a RegularState. The constructor allocates its own RAM array sized to the
     * source and fills every field through setState, so later RAM changes in the cartridge do not
     * reach the copy.
     */
    private static class StateClone implements RegularState, Serializable{

        private static final long serialVersionUID = -3069680983897557365L;

        private int regROMBankNumber, regRAMBankNumber;
        private boolean modeRAM, ramEnabled;

        private final int[] ram;

        private int
                clockCycles,
                clockSeconds, clockMinutes, clockHours, clockDays, clockControl,
                clockLatchedSeconds, clockLatchedMinutes, clockLatchedHours, clockLatchedDays, clockLatchedControl;
        private Date clockLastTime;

        /**
         * ram is final, so it is sized here before setState copies into it.
         */
        public StateClone(State s) {
            ram = new int[s.getRAM().length];

            setState(s);
        }

        @Override
        public void setState(State state) {
            // A State that is not a RegularState makes this cast throw ClassCastException.
            RegularState rs = (RegularState)state;

            regROMBankNumber = rs.getROMBankNumber();
            regRAMBankNumber = rs.getRAMBankNumber();
            modeRAM = rs.isModeRam();
            ramEnabled = rs.isRamEnabled();

            // Copies exactly ram.length entries, the length fixed at construction, so the source
            // RAM must be at least that long.
            System.arraycopy(state.getRAM(), 0, ram, 0, ram.length);

            clockCycles = state.getClockCycles();

            clockSeconds = state.getClockSeconds();
            clockMinutes = state.getClockMinutes();
            clockHours = state.getClockHours();
            clockDays = state.getClockDays();
            clockControl = state.getClockControl();

            clockLatchedSeconds = state.getClockLatchedSeconds();
            clockLatchedMinutes = state.getClockLatchedMinutes();
            clockLatchedHours = state.getClockLatchedHours();
            clockLatchedDays = state.getClockLatchedDays();
            clockLatchedControl = state.getClockLatchedControl();

            clockLastTime = state.getClockLastTime();
        }

        @Override
        public State clone() {
            // Each clone gets a fresh RAM array through the copy constructor.
            return new StateClone(this);
        }

        @Override
        public WriteBasedState toWriteBased() {
            // A plain clone holds no recorded register writes, so it cannot produce the
            // write-based form.
            throw new UnsupportedOperationException();
        }

        @Override
        public int getROMBankNumber() {
            return regROMBankNumber;
        }

        @Override
        public int getRAMBankNumber() {
            return regRAMBankNumber;
        }

        @Override
        public boolean isModeRam() {
            return modeRAM;
        }

        @Override
        public boolean isRamEnabled() {
            return ramEnabled;
        }

        @Override
        public int[] getRAM() {
            return ram;
        }

        @Override
        public int getClockCycles() {
            return clockCycles;
        }

        @Override
        public int getClockSeconds() {
            return clockSeconds;
        }

        @Override
        public int getClockMinutes() {
            return clockMinutes;
        }

        @Override
        public int getClockHours() {
            return clockHours;
        }

        @Override
        public int getClockDays() {
            return clockDays;
        }

        @Override
        public int getClockControl() {
            return clockControl;
        }

        @Override
        public int getClockLatchedSeconds() {
            return clockLatchedSeconds;
        }

        @Override
        public int getClockLatchedMinutes() {
            return clockLatchedMinutes;
        }

        @Override
        public int getClockLatchedHours() {
            return clockLatchedHours;
        }

        @Override
        public int getClockLatchedDays() {
            return clockLatchedDays;
        }

        @Override
        public int getClockLatchedControl() {
            return clockLatchedControl;
        }

        @Override
        public Date getClockLastTime() {
            return clockLastTime;
        }
    }

    /**
     * Adds recorded mapper writes to a full copy. Because it is also a RegularState,
     * setState(State, boolean) tests for WriteBasedState first so that replay takes precedence.
     */
    private static class WriteBasedStateClone extends StateClone implements WriteBasedState {

        private static final long serialVersionUID = -74854830545372680L;


        private final int[] writes;

        public WriteBasedStateClone(State s, int[] writes) {
            super(s);
            // The writes array is kept as given, not copied.
            this.writes = writes;
        }

        @Override
        public WriteBasedState toWriteBased() {
            // Already write-based, so it returns itself.
            return this;
        }

        @Override
        public int[] getWrites() {
            return writes;
        }
    }

    /**
     * mbc is 0 to 5 for a decoded MBC type and -1 otherwise; huc is 1 or 3 for HuC types and -1
     * otherwise. processWrite dispatches on both.
     */
    private final int mbc, huc;
    /**
     * wisdomTree can be true only for images with no MBC or HuC whose data contains the title
     * string checked in detectIsWisdomTree; it moves both ROM areas to 32 KiB banking.
     */
    private final boolean
            wisdomTree,
            hasBattery, hasTimer, hasRumble;
    /**
     * Cartridge RAM with one int per byte, or per 4-bit cell for MBC2. Its length minus one is
     * used as an index mask, which holds because every size allocated here is a power of two or
     * zero.
     */
    private final int[] ram;
    /**
     * Writes store (value & ramMask) | (0xff ^ ramMask), so with ramMask 0x0f a write of 0x3a
     * stores 0xfa and the upper nibble always reads as ones.
     */
    private final int ramMask;
    /**
     * Split of the MBC1 ROM bank number. The low mbc1bankShift bits come from the 0x2000 register
     * and the bits above from the 0x4000 register. Shift 5 gives mask 0x1f; multicarts use shift 4
     * and mask 0x0f.
     */
    private final int mbc1bankMask,mbc1bankShift;
    /**
     * All-ones mask at least as large as the highest bank index, applied to bank numbers so that a
     * selection wraps inside a power-of-two range.
     */
    private final int MASK_ROM_BANK;
    /**
     * huc3mode is the low nibble last written to 0x0000-0x1fff and chooses what 0xa000-0xbfff
     * does. huc3accessIndex selects a clock nibble, and huc3accessFlags and huc3read feed the mode
     * 0x0c read.
     */
    private int huc3mode, huc3accessIndex, huc3accessFlags;
    private int huc3read;

    /**
     * Register values as the game wrote them; setROMBank and setRAMBank derive the offsets below
     * from them.
     */
    private int regROMBankNumber;
    private int regRAMBankNumber;

    /**
     * Adding an offset to a CPU address gives the array index. romBankOffset 0 maps 0x4000 to
     * rom[0x4000], which is bank 1, and ramBankOffset -0xa000 maps 0xa000 to ram[0].
     */
    private int romBankOffset, ramBankOffset = -0xa000; // offset = base - address
    /**
     * MBC1 mode bit. When it is true, the bank 0 area shows the upper bank bits and the RAM bank
     * register takes effect.
     */
    private boolean modeRAM, ramEnabled;

    /**
     * Running registers, advanced by updateRTC and readRTC. The latched copies are what the game
     * reads, and only a latch write refreshes them.
     */
    private int clockSeconds, clockMinutes, clockHours, clockDays, clockControl;
    private int clockLatchedSeconds, clockLatchedMinutes, clockLatchedHours, clockLatchedDays, clockLatchedControl;
    /**
     * Saved with the RTC block, and used by readRTC to add the time that has passed since the
     * save.
     */
    private Date clockLastTime = new Date();


    /**
     * Set when a RAM byte actually changes or a clock register is written. writeRAMtoFile does
     * nothing while it is false and clears it after a successful write.
     */
    private boolean ramChanged;
    private long lastWriteMillis; // used for ram write coalescing

    /**
     * cycles accumulates CPU cycles while the clock runs, and prevCycles marks the count at the
     * last whole-second tick; updateRTC works from their difference.
     */
    private int cycles;
    private int prevCycles;

    /**
     * Builds from an in-memory image. No save file is read here, and hasTimer and hasBattery stay
     * false for every type, so update never runs the clock.
     */
    public GBCartridge(int[] rom) {
        super(Cartridge.ensureMinimumRomSize(rom, 0x4000));

        int mbc = -1, huc = -1;
        boolean hasTimer = false, hasBattery = false, hasRumble = false;

        // Codes 0x1c-0x1e set hasRumble and then fall through into the MBC5 codes. Unlisted codes
        // leave mbc and huc at -1.
        switch (getType()) {
            case 0x00: mbc = 0; break;
            case 0x01: case 0x02: case 0x03:
                       mbc = 1; break;
            case 0x05: case 0x06:
                       mbc = 2; break;
            case 0x0f: case 0x10:
            case 0x11: case 0x12: case 0x13:
                       mbc = 3; break;
            case 0x15: case 0x16: case 0x17:
                       mbc = 4; break;
            case 0x1c: case 0x1d: case 0x1e:
                       hasRumble = true;
            case 0x19: case 0x1a: case 0x1b:
                       mbc = 5; break;
            case 0xfe: mbc = -1; huc = 3; break;
            case 0xff: mbc = -1; huc = 1; ramEnabled = true; break;
        }

        this.mbc = mbc;
        this.huc = huc;
        this.hasTimer = hasTimer; // cartridge with RTC
        this.hasBattery = hasBattery;
        this.hasRumble = hasRumble;

        // MBC2 always gets its built-in cells, whatever the header RAM size byte says; every other
        // type allocates what getRAMSize reports, which may be 0.
        if (mbc == 2) {
            ram = new int[0x200]; // 512 entries of 4 bits
            ramMask = 0x0f;
        } else {
            ram = new int[getRAMSize()];
            ramMask = 0xff;
        }
        // Cells not loaded from a file read as 0xff.
        Arrays.fill(ram, 0xff);

        // Must follow the mbc assignment, because isMBC1multicart returns false unless mbc is 1;
        // detectIsWisdomTree likewise reads mbc and huc.
        mbc1bankShift = isMBC1multicart() ? 4 : 5;
        mbc1bankMask = (1 << (mbc1bankShift)) - 1;
        wisdomTree = detectIsWisdomTree();

        int mask;
        // Starts from the highest bank index and counts up to the next value of the form 2^n - 1.
        // For a 0x28000-byte image, 0x27fff / 0x4000 = 9, and the loop stops at 15 because 15 & 16
        // == 0.
        for(mask = (rom.length-1)/0x4000; (mask & (mask+1)) != 0; mask++);
        MASK_ROM_BANK = mask;

        // Sets the power-on bank registers and offsets; hasBattery is false in this constructor,
        // so reset saves nothing.
        reset();
    }

    /**
     * Loads the image and IPS patch through the superclass, pads it, and decodes type, timer,
     * battery and rumble. It then loads saved RAM for battery types. Later steps read fields that
     * earlier steps set, so the order below matters.
     */
    public GBCartridge(String filename, IPS ips) throws IOException {
        super(filename, ips);
        rom = Cartridge.ensureMinimumRomSize(rom, 0x4000);

        // Pads to a whole number of 16 KiB banks with 0xff. A 0x5000-byte image has 0x1000 left
        // over, so it grows by 0x3000 to 0x8000.
        if((rom.length & (0x4000 - 1)) != 0){
            int[] rom_ = new int[rom.length + (0x4000 - (rom.length & (0x4000 - 1)))];
            Arrays.fill(rom_, 0xff);
            System.arraycopy(rom, 0, rom_, 0, rom.length);
            rom = rom_;
        }


        int mbc = -1, huc = -1;
        boolean hasTimer = false, hasBattery = false, hasRumble = false;

        // Same decoding as the array constructor, except that 0x0f and 0x10 also set hasTimer
        // before falling into MBC3, and unknown codes are reported on stderr.
        switch (getType()) {
            case 0x00: mbc = 0; break;
            case 0x01: case 0x02: case 0x03:
                mbc = 1; break;
            case 0x05: case 0x06:
                mbc = 2; break;
            case 0x0f: case 0x10:
                hasTimer = true;
            case 0x11: case 0x12: case 0x13:
                mbc = 3; break;
            case 0x15: case 0x16: case 0x17:
                mbc = 4; break;
            case 0x1c: case 0x1d: case 0x1e:
                hasRumble = true;
            case 0x19: case 0x1a: case 0x1b:
                mbc = 5; break;
            case 0xfe: mbc = -1; huc = 3; break;
            case 0xff: mbc = -1; huc = 1; ramEnabled = true; break;
            default: System.err.println("Unknown type: " + Integer.toHexString(getType())); break;
        }
        // The battery flag cuts across mapper kinds, so it is decoded separately. Every case sets
        // the same flag, so no break is needed between them.
        switch(getType()) {
            case 0x03: case 0x06: case 0x09: case 0x0d: case 0x0f:
            case 0x10: case 0x13: case 0x17: case 0x1b: case 0x1e:
            case 0xff:
                hasBattery = true;
        }

        this.mbc = mbc;
        this.huc = huc;
        this.hasTimer = hasTimer; // cartridge with RTC
        this.hasBattery = hasBattery;
        this.hasRumble = hasRumble;

        if (mbc == 2) {
            ram = new int[0x200]; // 512 entries of 4 bits
            ramMask = 0x0f;
        } else {
            ram = new int[getRAMSize()];
            ramMask = 0xff;
        }
        Arrays.fill(ram, 0xff);

        // Runs after ram and hasTimer are assigned. readRAMfromFile(File) below fills ram and
        // reads the clock block only when hasTimer is set.
        if (hasBattery) {
            readRAMfromFile();
            enableShutdownHook();
        }

        mbc1bankShift = isMBC1multicart() ? 4 : 5;
        mbc1bankMask = (1 << (mbc1bankShift)) - 1;
        wisdomTree = detectIsWisdomTree();

        int mask;
        for(mask = (rom.length-1)/0x4000; (mask & (mask+1)) != 0; mask++);
        MASK_ROM_BANK = mask;

        reset();
    }

    /**
     * Scans the whole image for the title string, with its space also matching a 0x00 byte; any
     * mismatch resets j to 0. Types with an MBC or HuC return false before scanning.
     */
    private boolean detectIsWisdomTree() {
        if (mbc > 0 || huc > 0) return false;

        String title = "WISDOM TREE";
        int wildcard = title.indexOf(' ');
        int i,j;
        for(i = 0, j = 0; i < rom.length; i++) {
            if (j == title.length()) return true;
            if (j == wildcard && (rom[i] == 0x00 || (char)rom[i] == ' ')) j++;
            else if(j < title.length() && rom[i] == title.charAt(j)) j++;
            else j = 0;
        }

        return false;
    }

    /**
     * Translates a CPU address to an array index the same way doReadByte reads. With bank 3
     * selected, romBankOffset is 0x8000, so 0x4123 maps to 0xc123.
     */
    @Override
    public int mapAddress(int location) {
        if(location < 0x4000) {
            if(wisdomTree) return location + romBankOffset;

            if (modeRAM) {
                // In MBC1 mode 1, the bank 0 area shows the bank with the low register bits
                // cleared. Bank 0x41 with mask 0x1f gives 0x40, which MASK_ROM_BANK 0x3f reduces
                // to 0 and MASK_ROM_BANK 0x7f keeps as 0x40.
                return ((regROMBankNumber & ~mbc1bankMask) & MASK_ROM_BANK) * 0x4000 | location;
            }

            return location;
        }else if(location < 0x8000)
            return location + romBankOffset;

        //in case of SRAM
        else if(isSRAMaddress(location))
            return (location + ramBankOffset) & (ram.length-1);

        // Addresses outside the ROM and RAM ranges come back unchanged.
        return location;
    }

    /**
     * Maps through an explicit bank instead of the current registers. The bank 0 area is never
     * remapped. RAM uses 8 KiB banks, so bank 2 and address 0xa123 give 0x4123 before the size
     * mask. A ROM bank of 0 is raised to 1 after masking.
     */
    @Override
    public int mapAddress(int location, int bank) {
        if(location < 0x4000) return location;
        //in case of SRAM
        else if(isSRAMaddress(location))
            return ((bank * 0x2000) | (location & 0x1fff)) & (ram.length-1);

        return Math.max(1, bank & MASK_ROM_BANK) * 0x4000 | (location & 0x3fff);
    }

    @Override
    public boolean isROMaddress(final int address) {
        if (address < 0x8000) {
            return true;
        }

        return false;
    }

    /**
     * False whenever ram is empty, so mapAddress then leaves 0xa000-0xbfff unmapped.
     */
    @Override
    public boolean isSRAMaddress(final int address) {
        if (hasSRAM() && address >= 0xa000 && address < 0xc000) {
            return true;
        }

        return false;
    }

    public boolean isTimerAddress(int address) {
        // MBC3+RTC uses the SRAM address range,
        // selected by RAM bank numbers 0x08-0x0c
        if(hasTimer && address >= 0xa000 && address < 0xc000) {
            return true;
        }

        return false;
    }
    // sub is ramBankNumber
    public int getTimerByte(int location, int sub) {
        if (isTimerAddress(location) && mbc == 3) {
            switch (sub) {
                case 0x08:
                    return clockLatchedSeconds;
                case 0x09:
                    return clockLatchedMinutes;
                case 0x0a:
                    return clockLatchedHours;
                case 0x0b:
                    return clockLatchedDays;
                case 0x0c:
                    return clockLatchedControl;
                case 0x0d:
                case 0x0e:
                case 0x0f:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                default:
                    // otherwise open bus
                    return 0xff;
            }
        }

        return 0xff;
    }

    /**
     * Writes the running clock for an explicit select, like the clock branch of processWrite.
     * Writing the seconds register also drops the cycles counted toward the next second.
     * ramChanged is set for every select so that the next save includes the clock.
     */
    public void setTimerByte(int location,int sub, int value) {
        if (isTimerAddress(location) && mbc == 3) {
            switch (sub) {
                case 0x08:
                    cycles = prevCycles;
                    clockSeconds = (value & 0x3f);
                    break; // 0-59, not 0-63
                case 0x09:
                    clockMinutes = (value & 0x3f);
                    break;
                case 0x0a:
                    clockHours = (value & 0x1f);
                    break; // 0-23, not 0-31
                case 0x0b:
                    clockDays = value;
                    break;
                case 0x0c:
                    clockControl = value;
                    break; // weird bits are masked, so just change it
            }
            ramChanged = true;
        }
    }

    /**
     * In 32 KiB mode this is romBankOffset / 0x8000; in MBC1 mode 1 it is the upper-bit bank that
     * doReadByte reads; otherwise it is 0.
     */
    @Override
    public int getBank0() {
        if(wisdomTree) return romBankOffset / 0x8000;

        if (modeRAM) {
            return (regROMBankNumber & ~mbc1bankMask) & MASK_ROM_BANK;
        }

        return 0;
    }

    /**
     * Masked the same way as setROMBank, so it reports the bank actually mapped even when the
     * register holds a larger value.
     */
    @Override
    public int getBank1() {
        return regROMBankNumber & MASK_ROM_BANK;
    }

    @Override
    public int getBank2() {
        return 0;
    }

    @Override
    public int getBank3() {
        return 0;
    }

    /**
     * 0x8000-0x9fff and 0xc000 upward belong to no cartridge bank and throw
     * ArrayIndexOutOfBoundsException carrying the address.
     */
    @Override
    public int getBank(int location) {
        if(location < 0x4000) return getBank0();
        else if(location < 0x8000) return getBank1();
        else if(location < 0xa000) throw new ArrayIndexOutOfBoundsException(location);
        else if(location < 0xc000) return getSRAMbank();
        else throw new ArrayIndexOutOfBoundsException(location);
    }

    /**
     * Addresses outside the three cartridge ranges are ignored.
     */
    @Override
    public void setBank(int location, int bank) {
        if(location < 0x4000) setBank0(bank);
        else if(location < 0x8000) setBank1(bank);
        else if(location >= 0xa000 && location < 0xc000) setSRAMbank(bank);
    }

    //If WisdomTree; return 0x8000
    @Override
    public int getBankSize() {
        return wisdomTree ? 0x8000 : 0x4000;
    }

    @Override
    public boolean isSRAMenabled() {
        return ramEnabled;
    }

    @Override
    public int getSRAMbank() {
        return regRAMBankNumber;
    }

    /**
     * Only 32 KiB mode lets bank 0 move; bank n makes the area start at rom[n * 0x8000].
     */
    @Override
    public void setBank0(int bank) {
        if(wisdomTree) romBankOffset = 0x8000 * bank;
    }

    /**
     * Sets the ROM bank directly, bypassing the MBC1 split into low and high fields. For MBC1 to
     * MBC3, bank 0 becomes 1, as in their write handlers.
     */
    @Override
    public void setBank1(int bank) {
        if(mbc >= 1 && mbc <= 3 && bank == 0) bank=1;

        regROMBankNumber = bank;
        setROMBank(regROMBankNumber);
    }

    // a stub
    @Override
    public void setBank2(int bank) {
    }

    // a stub
    @Override
    public void setBank3(int bank) {
    }

    @Override
    public void setSRAMenabled(boolean enabled) {
        ramEnabled = enabled;
    }

    /**
     * The register always takes the value, but setRAMBank moves the offset only when that bank
     * exists in ram.
     */
    @Override
    public void setSRAMbank(int bank) {
        regRAMBankNumber = bank;
        setRAMBank(regRAMBankNumber);
    }
    /**
     * Only battery types save, and writeRAMtoFile skips the file when nothing has changed since
     * the last save.
     */
    @Override
    public void shutdown() {
        if (hasBattery) {
            writeRAMtoFile();
        }
    }

    /**
     * Adds -x - 1 for each byte from 0x134 to 0x14c, so only the low byte of the sum is compared.
     * For example, 25 bytes of 0x01 give 25 * -2 = -50, whose low byte is 0xce.
     */
    public static int calcHeaderChecksum(int[] source) {
        int sum = 0;

        for (int cursor = 0x134; cursor < 0x14d; cursor++)
            sum += -source[cursor] - 1;

        return sum;
    }

    /**
     * Compares the stored byte at 0x14d with the low byte of the computed sum.
     */
    public boolean isHeaderChecksumValid() {
        return (rom[0x14d] == (calcHeaderChecksum(rom) & 0xff));
    }

    /**
     * Builds a fresh 48-entry table on each call, so callers may change it; entries that are not
     * assigned stay 0.
     */
    public static int[] getExpectedNintendoLogo() {
        int[] logo = new int[0x30];
        logo[0x00] = 0xce;
        logo[0x01] = 0xed;
        logo[0x02] = 0x66;
        logo[0x03] = 0x66;
        logo[0x04] = 0xcc;
        logo[0x05] = 0x0d;

        logo[0x07] = 0x0b;
        logo[0x08] = 0x03;
        logo[0x09] = 0x73;

        logo[0x0b] = 0x83;

        logo[0x0d] = 0x0c;

        logo[0x0f] = 0x0d;

        logo[0x11] = 0x08;
        logo[0x12] = 0x11;
        logo[0x13] = 0x1f;
        logo[0x14] = 0x88;
        logo[0x15] = 0x89;

        logo[0x17] = 0x0e;

        logo[0x18] = 0xdc;
        logo[0x19] = 0xcc;
        logo[0x1a] = 0x6e;
        logo[0x1b] = 0xe6;
        logo[0x1c] = 0xdd;
        logo[0x1d] = 0xdd;
        logo[0x1e] = 0xd9;
        logo[0x1f] = 0x99;
        logo[0x20] = 0xbb;
        logo[0x21] = 0xbb;
        logo[0x22] = 0x67;
        logo[0x23] = 0x63;
        logo[0x24] = 0x6e;
        logo[0x25] = 0x0e;
        logo[0x26] = 0xec;
        logo[0x27] = 0xcc;
        logo[0x28] = 0xdd;
        logo[0x29] = 0xdc;
        logo[0x2a] = 0x99;
        logo[0x2b] = 0x9f;
        logo[0x2c] = 0xbb;
        logo[0x2d] = 0xb9;
        logo[0x2e] = 0x33;
        logo[0x2f] = 0x3e;
        return logo;
    }

    /**
     * The table isHeaderLogoValid uses when its flag is true; unassigned entries stay 0.
     */
    public static int[] getExpectedAnaloguePocketLogo() {
        int[] logo = new int[0x30];

        logo[00] = 0x01;
        logo[01] = 0x10;
        logo[02] = 0xce;
        logo[03] = 0xef;

        logo[06] = 0x44;
        logo[07] = 0xaa;

        logo[0x09] = 0x74;

        logo[0x0b] = 0x18;
        logo[0x0c] = 0x11;
        logo[0x0d] = 0x95;

        logo[0x0f] = 0x34;

        logo[0x11] = 0x1a;

        logo[0x13] = 0xd5;

        logo[0x15] = 0x22;

        logo[0x17] = 0x69;
        logo[0x18] = 0x6f;
        logo[0x19] = 0xf6;
        logo[0x1a] = 0xf7;
        logo[0x1b] = 0x73;
        logo[0x1c] = 0x09;
        logo[0x1d] = 0x90;
        logo[0x1e] = 0xe1;
        logo[0x1f] = 0x10;
        logo[0x20] = 0x44;
        logo[0x21] = 0x40;
        logo[0x22] = 0x9a;
        logo[0x23] = 0x90;
        logo[0x24] = 0xd5;
        logo[0x25] = 0xd0;
        logo[0x26] = 0x44;
        logo[0x27] = 0x30;
        logo[0x28] = 0xa9;
        logo[0x29] = 0x21;
        logo[0x2a] = 0x5d;
        logo[0x2b] = 0x48;
        logo[0x2c] = 0x22;
        logo[0x2d] = 0xe0;
        logo[0x2e] = 0xf8;
        logo[0x2f] = 0x60;

        return logo;
    }

    /**
     * Compares the chosen table with the 48 bytes at 0x104 and stops at the first difference.
     */
    public boolean isHeaderLogoValid(boolean isAnaloguePocket) {
        int[] logo = isAnaloguePocket ? getExpectedAnaloguePocketLogo() : getExpectedNintendoLogo();

        boolean matches = true;

        for (int cursor = 0; matches && cursor < logo.length; cursor++)
            if (logo[cursor] != rom[0x104 + cursor])
                matches = false;

        return matches;
    }

    /**
     * Checks only the first 24 of the 48 bytes, against the default table.
     */
    public boolean isHeaderLogoHalfValid() {
        int[] logo = getExpectedNintendoLogo();

        boolean matches = true;

        for (int cursor = 0; matches && cursor < logo.length / 2; cursor++)
            if (logo[cursor] != rom[0x104 + cursor])
                matches = false;

        return matches;
    }

    /**
     * Looks for an image built from 256 KiB sub-images. It needs at least 17 banks, then tests
     * each 16-bank boundary for a copy of bank 0's 48 logo bytes at 0x104, and returns true at the
     * first boundary that matches.
     */
    private boolean isMBC1multicart() {

        if(mbc != 1) return false;

        int bleh = 16;
        if((rom.length-1)/0x4000 < bleh) return false;

        // a multicart repeats the header logo of bank 0 at every 16-bank boundary
        int step = bleh * 0x4000;
        for(int s = 1; s*step < rom.length; s++) {
            boolean matches = true;
            for (int cursor = 0; matches && cursor < 0x30; cursor++) {
                int address = s*step + 0x104 + cursor;
                // s*step is a multiple of 0x4000, so address & 0x3fff is the same offset inside
                // bank 0.
                if (rom[address] != rom[address & 0x3fff])
                    matches = false;
            }
            if(matches) return true;
        }

        return false;
    }

    /**
     * Copies the four bytes at 0x100 into a new array.
     */
    public int[] getEntryPoint() {
        int[] entryPoint = new int[4];

        System.arraycopy(rom, 0x100, entryPoint, 0, entryPoint.length);

        return entryPoint;
    }

    public int[] getNintendoLogo() {
        int[] nintendoLogo = new int[0x30];

        System.arraycopy(rom, 0x104, nintendoLogo, 0, nintendoLogo.length);

        return nintendoLogo;
    }

    /**
     * Builds the title from up to 16 bytes at 0x134, stopping at the first 0x00 or at a byte of
     * 0x80 or above.
     */
    public String getTitle() {
        String title = "";

        for (int i = 0; i < 16; i++) {
            if (rom[0x134 + i] == 0x00) {
                break;
            }
            // Stop at non-ASCII characters.
            if (rom[0x134 + i] >= 0x80) {
                break;
            }
            title += (char)rom[0x134 + i];
        }

        return title;
    }

    /**
     * Takes up to 4 bytes from 0x13f as characters, stopping at a 0x00; other byte values are used
     * as they are.
     */
    public String getManufacturerCode() {
        String manufacturerCode = "";

        for (int i = 0; i < 4; i++) {
            if (rom[0x13f + i] == 0x00) {
                break;
            }
            manufacturerCode += (char)rom[0x13f + i];
        }

        return manufacturerCode;
    }

    /**
     * Only the exact value 0xc0 at 0x143 counts as unsupported; 0x80 returns true here and also
     * true from isCGBSupported.
     */
    public boolean isDMGSupported() {
        if (rom[0x143] != 0xc0) {
            return true;
        }
        return false;
    }

    /**
     * Any value at 0x143 with bit 7 set counts as supported.
     */
    public boolean isCGBSupported() {
        if ((rom[0x143] & 0x80) != 0) {
            return true;
        }
        return false;
    }

    public boolean isSGBSupported() {
        // Super Game Boy functions flag.
        if (rom[0x146] == 0x03) {
            return true;
        }
        return false;
    }

    /**
     * The constructors call this before the mapper fields are set; a short image yields type 0,
     * which decodes to mbc 0.
     */
    public int getType() {
        // return rom[0x147], unless the ROM is too short to hold it
        if (rom.length > 0x147) {
            return rom[0x147];
        }

        return 0;
    }

    /**
     * Names codes that the constructors leave unmapped as well, with mbc and huc both -1. For 0x01
     * the label depends on isMBC1multicart, which needs mbc to be assigned already.
     */
    public String getTypeString() {
        String typeString = "Unknown";

        switch(getType()) {
            case 0x00: typeString = "ROM ONLY"; break;
            case 0x01: typeString = isMBC1multicart() ? "MBC1M" : "MBC1"; break;
            case 0x02: typeString = "MBC1+RAM"; break;
            case 0x03: typeString = "MBC1+RAM+BATTERY"; break;
            case 0x05: typeString = "MBC2"; break;
            case 0x06: typeString = "MBC2+BATTERY"; break;
            case 0x08: typeString = "ROM+RAM"; break;
            case 0x09: typeString = "ROM+RAM+BATTERY"; break;
            case 0x0f: typeString = "MBC3+TIMER+BATTERY"; break;
            case 0x10: typeString = "MBC3+TIMER+RAM+BATTERY"; break;
            case 0x11: typeString = "MBC3"; break;
            case 0x12: typeString = "MBC3+RAM"; break;
            case 0x13: typeString = "MBC3+RAM+BATTERY"; break;
            case 0x19: typeString = "MBC5"; break;
            case 0x1a: typeString = "MBC5+RAM"; break;
            case 0x1b: typeString = "MBC5+RAM+BATTERY"; break;

            case 0x1c: typeString = "MBC5+RUMBLE"; break;
            case 0x1d: typeString = "MBC5+RUMBLE+RAM"; break;
            case 0x1e: typeString = "MBC5+RUMBLE+RAM+BATTERY"; break;

            case 0x0b: typeString = "MMM01"; break;
            case 0x0c: typeString = "MMM01+RAM"; break;
            case 0x0d: typeString = "MMM01+RAM+BATTERY"; break;


            // Unmapped
            case 0x20: typeString = "MBC6"; break;
            case 0x22: typeString = "MBC7+SENSOR+RUMBLE+RAM+BATTERY"; break;

            // Unmapped
            case 0xfc: typeString = "POCKET CAMERA"; break;

            // Unmapped
            case 0xfd: typeString = "BANDAI TAMA5"; break;

            case 0xfe: typeString = "HuC3"; break;

            case 0xff: typeString = "HuC1+RAM+BATTERY"; break;
        }

        return typeString;
    }

    /**
     * Decodes the header size byte, not the image length. Code 5 gives 32 KiB << 5 = 1 MiB, 0x52
     * gives 72 banks of 16 KiB, and any unlisted code returns 0.
     */
    public int getROMSize() {
        // size = 32kB << rom[0x148], plus the 0x52-0x54 special sizes
        if(rom[0x148] < 0x08) {
            return (32 * 1024) << rom[0x148];
        }else if(rom[0x148] == 0x52) {
            return 72 * 16 *  1024;
        }else if(rom[0x148] == 0x53) {
            return 80 * 16 * 1024;
        }else if(rom[0x148] == 0x54) {
            return 96 * 16 * 1024;
        }

        return 0;
    }

    /**
     * An image too short to contain 0x149, or an unlisted code, gives 0, which leaves ram empty
     * and hasSRAM false.
     */
    public int getRAMSize() {
        if (rom.length > 0x149) {
            switch (rom[0x149]) {
                case 0x01:
                    return 2 * 1024; // 2 KByte
                case 0x02:
                    return 8 * 1024; // 8 KByte
                case 0x03:
                    return 32 * 1024; // 32 KByte (4 banks of 8KBytes each)
                case 0x04:
                    return 128 * 1024; // 128 KByte (16 banks of 8KBytes each)
                case 0x05:
                    return 64 * 1024; // 64 KByte (8 banks of 8KBytes each)
                case 0x00:
                default:
                    return 0;
            }
        }

        return 0;
    }

    /**
     * Only a destination byte of 0 counts as a Japanese release.
     */
    public boolean isJapaneseRelease() {
        if (rom[0x14a] == 0) {
            return true;
        }
        return false;
    }

    /**
     * A byte other than 0x33 at 0x14b is returned as a single character built from that byte. The
     * value 0x33 means the two characters at 0x144 and 0x145 are used instead.
     */
    public String getLicenseeCode() {
        String licenseeCode = "";
        if (rom[0x14b] != 0x33){
            licenseeCode = Character.toString((char)rom[0x14b]);
            return licenseeCode;
        }
        licenseeCode += (char)rom[0x144];
        licenseeCode += (char)rom[0x145];
        return licenseeCode;
    }
    /**
     * Returns the raw version byte at 0x14c.
     */
    public int getGameVersion() {
        return rom[0x14c];
    }

    /**
     * Points 0x4000-0x7fff at the masked bank. Bank 5 gives 5 * 0x4000 - 0x4000 = 0x10000, so
     * address 0x4000 reads rom[0x14000]. Bank 0 gives -0x4000, which maps the area onto bank 0.
     */
    private void setROMBank(int bank) {
        romBankOffset = ((bank & MASK_ROM_BANK) * 0x4000) - 0x4000; // offset = base - address
    }

    /**
     * A bank beyond the RAM size is ignored, leaving the previous bank mapped. Bank 2 of a 32 KiB
     * RAM gives -0x6000, so 0xa010 reads ram[0x4010]. With MBC2's 512 cells, ram.length / 0x2000
     * is 0, so the offset never leaves -0xa000.
     */
    private void setRAMBank(int bank) {
        if(bank < ram.length / 0x2000) {
            ramBankOffset = (bank * 0x2000) - 0xa000; // offset = base - address
        }
    }

    /**
     * Reads the 48-byte block that writeRAMtoFile appends: ten little-endian ints (40 bytes) and
     * then a long holding seconds. A short read or an IOException returns false before any clock
     * field is assigned.
     */
    private boolean readRTC(FileInputStream input) {
        try {
            byte[] data = new byte[48];
            if(input.read(data) < data.length) return false;

            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            clockSeconds = buffer.getInt();
            clockMinutes = buffer.getInt();
            clockHours = buffer.getInt();
            clockDays = buffer.getInt();
            clockControl = buffer.getInt();

            clockLatchedSeconds = buffer.getInt();
            clockLatchedMinutes = buffer.getInt();
            clockLatchedHours = buffer.getInt();
            clockLatchedDays = buffer.getInt();
            clockLatchedControl = buffer.getInt();

            // The file stores seconds, so the value is scaled back to milliseconds for Date.
            clockLastTime = new Date(buffer.getLong() * 1000L);


            // advance the clock by the time elapsed since the last save
            Date now = new Date();

            if(now.after(clockLastTime)) {
                // Whole elapsed seconds carry upward through each unit. For example, 90061 seconds
                // added to a zeroed clock become 1 day, 1 hour, 1 minute and 1 second.
                int seconds = (int)((now.getTime() - clockLastTime.getTime()) / 1000L);

                clockSeconds += seconds;
                clockMinutes += clockSeconds/60;
                clockSeconds %= 60;

                clockHours += clockMinutes/60;
                clockMinutes %= 60;

                clockDays += clockHours/24;
                clockHours %= 24;

                // Days 300, for example, become 44, with bit 0 of control toggled.
                if(clockDays >= 0x100) {
                    // assume days beyond 255 count as calendar overflow
                    clockControl ^= 0x01; // flip lowest bit
                    if((clockControl & 0x01) == 0) // set overflow bit when flipping back to 0
                        clockControl = clockControl | 0x80;
                    clockDays &= 0xff;
                }
            }
            // Stored even when the saved time lies in the future, so the next save records the
            // current time.
            clockLastTime = now;

            return true;

        } catch(IOException e) {
            return false;
        }
    }

    /**
     * Reads up to ram.length bytes, then the clock block for timer types, and converts each byte
     * to 0-255. Entries the read leaves unfilled become 0, because the byte buffer starts zeroed,
     * replacing the 0xff fill.
     */
    @Override
    public void readRAMfromFile(File file) throws IOException {
        FileInputStream input = new FileInputStream(file);

        byte[] ramdata = new byte[ram.length];
        input.read(ramdata);

        if(hasTimer) readRTC(input);
        input.close();

        for(int i=0; i< ram.length;i++)
            ram[i] = (ramdata[i] & 0xff);
    }

    /**
     * Writes one byte per RAM entry, keeping its low 8 bits. Timer types then get the 48-byte
     * block in the layout readRTC expects. On an IOException the trace is printed and ramChanged
     * stays true, so a later call tries again.
     */
    protected void writeRAMtoFile() {
        if(!ramChanged) return;
        try {
            File file = makeRAMfile();

            // Creates missing parent directories before the stream opens the file.
            if(!file.exists()) file.getParentFile().mkdirs();
            FileOutputStream output = new FileOutputStream(file);

            byte[] ramdata = new byte[ram.length];
            for (int i = 0; i < ramdata.length; i++)
                ramdata[i] = (byte)ram[i];

            output.write(ramdata);

            if(hasTimer) {
                ByteBuffer buffer = ByteBuffer.allocate(48).order(ByteOrder.LITTLE_ENDIAN);

                buffer.putInt(clockSeconds);
                buffer.putInt(clockMinutes);
                buffer.putInt(clockHours);
                buffer.putInt(clockDays);
                buffer.putInt(clockControl);

                buffer.putInt(clockLatchedSeconds);
                buffer.putInt(clockLatchedMinutes);
                buffer.putInt(clockLatchedHours);
                buffer.putInt(clockLatchedDays);
                buffer.putInt(clockLatchedControl);

                buffer.putLong(clockLastTime.getTime() / 1000L); // seconds, not milliseconds

                output.write(buffer.array());
            }

            output.close();
            ramChanged = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean hasSRAM() {
        if (ram != null && ram.length > 0) {
            return true;
        }

        return false;
    }

    public boolean hasTimer() {
        return hasTimer;
    }

    @Override
    public int[] getSRAM() {
        return ram;
    }

    /**
     * Saves battery RAM first, then returns the bank registers to power-on values: 0x4000-0x7fff
     * shows bank 1, RAM bank 0 is mapped and RAM is disabled. regROMBankNumber is 1 only when the
     * image holds more than one bank.
     */
    @Override
    public void reset() {
        if (hasBattery) {
            writeRAMtoFile();
        }
        ramEnabled = false;

        romBankOffset = 0;
        regROMBankNumber = rom.length > 0x4000 ? 0x01 : 0x00;

        ramBankOffset = -0xa000;
    }

    /**
     * When a cheat handler is set, a read of address 0x40 first calls applyCheats. readCheat may
     * then replace the value; a negative result keeps the real byte.
     */
    @Override
    public int readByte(int location, int cycles) {
        if(cheatHandler != null) {
            if (location == 0x40) cheatHandler.applyCheats();
            int val = doReadByte(location);

            int change = cheatHandler.readCheat(location, val);
            if(change >= 0) return change;

            return val;
        }

        return doReadByte(location);
    }
    /**
     * Returns 0-255, or -1 for an MBC3 clock select without a register and for disabled RAM. The
     * MBC3 clock registers are readable even while RAM is disabled.
     */
    private int doReadByte(int location) {
        if(location < 0x4000) {
            // Both ROM areas share romBankOffset in 32 KiB mode, so one bank spans 0x0000-0x7fff.
            if(wisdomTree) return rom[location + romBankOffset];

            if (modeRAM) {
                return rom[(((regROMBankNumber & ~mbc1bankMask) & MASK_ROM_BANK) * 0x4000) | location];
            } else {
                return rom[location];
            }
        }
        else if (location < 0x8000) {
            // MASK_ROM_BANK rounds up to 2^n - 1, so a bank past the end of the image can be
            // selected; such reads return 0xff.
            if(location + romBankOffset >= rom.length) return 0xff; // open bus
            return rom[location + romBankOffset];
        }

        // RTC registers, regardless of if RAM is enabled
        else if(mbc == 3) {
            // The RAM bank register doubles as the clock select. 0x08-0x0c return latched values,
            // 0x04-0x07 and 0x0d-0x0f return -1, and 0x00-0x03 fall through to RAM below.
            switch (regRAMBankNumber) {
                case 0x08:
                    return clockLatchedSeconds;
                case 0x09:
                    return clockLatchedMinutes;
                case 0x0a:
                    return clockLatchedHours;
                case 0x0b:
                    return clockLatchedDays;
                case 0x0c:
                    return clockLatchedControl;
                case 0x0d:
                case 0x0e:
                case 0x0f:
                case 0x04:
                case 0x05:
                case 0x06:
                case 0x07:
                    return -1;
                default:
                    break;
            }
        }

        else if(huc == 3) {
            // Modes 0x00 and 0x0a fall through to RAM. Mode 0x0c returns 1 when the access flags
            // are 2, and otherwise the nibble fetched by the last RTC read command. Other modes
            // return fixed values.
            switch(huc3mode) {
                case 0x0a: // read and semaphore
                    // hack: pretend it's always unlocked
                case 0x00: // read-only
                    // not specified
                    break;
                case 0x0c: // RTC access flags
                    return huc3accessFlags == 0x2 ? 0x1 : huc3read;

                case 0x0d: return 0x1;
                case 0x0e: return 0xff; // IR register (stubbed)
                default: return 0x1;
            }
        }

        // Masking with ram.length - 1 keeps the index inside ram for every power-of-two size.
        if(ramEnabled) return ram[(location + ramBankOffset) & (ram.length-1)];
        return -1;


    }

    /**
     * Writes below 0x8000 never change ROM; they go to the handler for the mapper kind. Writes to
     * 0xa000-0xbfff go to clock registers or HuC3 commands where those apply, and otherwise to RAM
     * if it is enabled. Other addresses, and mapper kinds without a case, do nothing.
     */
    @Override
    public void processWrite(int location, int value, int cycles) {
        if (location < 0x8000) {
            switch (mbc) {
                case 1:
                    processWriteMBC1(location, value);
                    break;
                case 2:
                    processWriteMBC2(location, value);
                    break;
                case 3:
                    processWriteMBC3(location, value, cycles);
                    break;
                case 5:
                    processWriteMBC5(location, value);
                    break;
                case 0:
                    // A ROM-only image reports every write to the mapper range unless it uses 32
                    // KiB banking, in which case the written address selects the bank.
                    if (wisdomTree) {
                        processWriteWisdomTree(location);
                    } else {
                        fireNonStandardAddressWrite(location);
                    }
                    break;
                case -1:
                    if (huc == 1) {
                        processWriteHuC1(location, value);
                    } else if (huc == 3) {
                        processWriteHuC3(location, value);
                    }
                    break;
            }
        } else if (location >= 0xa000 && location < 0xc000) {
            // As in doReadByte, the RAM bank register selects a clock register. ramChanged is set
            // for any MBC3 write here, and selects 0x08-0x0c return before touching RAM.
            if (mbc == 3) {
                switch (regRAMBankNumber) {
                    case 0x08:
                        this.cycles = prevCycles;
                        clockSeconds = (value & 0x3f);
                        break; // 0-59, not 0-63
                    case 0x09:
                        clockMinutes = (value & 0x3f);
                        break;
                    case 0x0a:
                        clockHours = (value & 0x1f);
                        break; // 0-23, not 0-31
                    case 0x0b:
                        clockDays = value;
                        break;
                    case 0x0c:
                        clockControl = value;
                        break; // weird bits are masked, so just change it
                }
                ramChanged = true;
                if (regRAMBankNumber >= 0x08 && regRAMBankNumber <= 0x0c) return;

            } else if (huc == 3) {
                // Modes 0x0c-0x0e ignore writes. Mode 0x0b treats the high nibble of value as a
                // command and the low nibble as its data. Mode 0x00, mode 0x0a and unlisted modes
                // reach the RAM path, which is enabled only in mode 0x0a.
                switch (huc3mode) {
                    case 0x00:
                    case 0x0a: // read and semaphore
                        // not specified
                        break;
                    case 0x0c: return; // RTC access flags
                    case 0x0d: return; // 0x1
                    case 0x0e: return; // IR register (stubbed)
                    case 0x0b: // RTC write enabled
                        switch(value >> 4) {
                            case 0x1: // RTC read value
                                // The access index selects a 4-bit nibble: 0-2 are minutes nibbles
                                // and 3-6 are days nibbles, so index 4 reads (clockDays >> 4) &
                                // 0xf. Every read command advances the index, even past 6.
                                if(huc3accessIndex < 3)
                                    huc3read = (clockMinutes >> (huc3accessIndex * 4)) & 0xf;
                                else if(huc3accessIndex < 7)
                                    huc3read = (clockDays >> ((huc3accessIndex - 3) * 4)) & 0xf;
                                huc3accessIndex++;
                                break;
                            case 0x2: // RTC write value
                            case 0x3:
                                // Replaces the selected nibble with the low nibble of value;
                                // command 0x2 writes without advancing the index.
                                if(huc3accessIndex < 3) { // minutes
                                    clockMinutes &= ~(0xf << (huc3accessIndex * 4)) &  clockMinutes;
                                    clockMinutes |= (value & 0xf) << (huc3accessIndex * 4);
                                }else if(huc3accessIndex < 7){ // days
                                    clockDays &= ~(0xf << ((huc3accessIndex - 3) * 4)) & clockDays;
                                    clockDays |= (value & 0xf) << ((huc3accessIndex - 3) * 4);
                                }
                                if((value>>4) == 0x3) huc3accessIndex++; // only 0x3 advances the index
                                break;
                            case 0x4: // RTC set rw address (low)
                                // Commands 0x4 and 0x5 set the low and high parts of the index
                                // respectively.
                                huc3accessIndex = (huc3accessIndex & 0xf0) | (value & 0xf);
                                break;
                            case 0x5: // RTC set rw address (high)
                                huc3accessIndex = (value & 0xf0) | (huc3accessIndex & 0xf);
                                break;
                            case 0x6: // RTC set access flags
                                huc3accessFlags = (value & 0xf);
                                break;
                        }
                        return;
                }
            }
            // ramChanged is set only when the stored value differs, so rewriting an equal byte
            // does not schedule a save.
            if(ramEnabled) {
                if (ram[(location + ramBankOffset) & (ram.length-1)] != ((value & ramMask) | (0xff ^ ramMask)))
                    ramChanged = true;
                ram[(location + ramBankOffset) & (ram.length-1)] = ((value & ramMask) | (0xff ^ ramMask));
            }
        }
    }

    /**
     * Counts CPU cycles only for timer types whose control bit 6 is clear; updateRTC turns each
     * whole 2^22 cycles into a second.
     */
    @Override
    public void update(int cpuCycles) {
        if(hasTimer && (clockControl & 0x40) == 0x00) {
            cycles += cpuCycles;
            updateRTC();
        }
    }

    /**
     * location >> 13 picks the register: 0 for 0x0000-0x1fff, 1 for 0x2000-0x3fff, 2 for
     * 0x4000-0x5fff and 3 for 0x6000-0x7fff. A write with address bits set other than bits 8, 13
     * and 14 is reported but still processed.
     */
    private void processWriteMBC1(int location, int value) {
        if((location & 0x1eff) != 0x00) {
            fireNonStandardAddressWrite(location);
        }

        switch(location >> 13) {
            case 0: // RAM Enable Register – lower 4 bits, 0x0a==enable
                // Disabling RAM on a battery type saves it, but at most once per 5000 ms. A
                // disable inside that window leaves the data for a later save.
                if ((value&0x0f) != 0x0a && ramEnabled && hasBattery) {
                    long time = System.currentTimeMillis();
                    if (time - lastWriteMillis >= 5000) {
                        writeRAMtoFile();
                        lastWriteMillis = time;
                    }
                }
                ramEnabled = (value&0x0f) == 0x0a && ram.length > 0; // must have RAM
                break;
            case 1: // Bank 1 register (normal/1-16Mbit ROM)
                // With shift 5, regROMBankNumber 0x20 and a write of 0x05 give 0x25, while a write
                // of 0 gives 0x21. A multicart keeps only the low 4 bits of the value.
                int bank = (value) & 31;
                if(bank == 0) bank=1;

                regROMBankNumber = (regROMBankNumber & (~mbc1bankMask)) | (bank & mbc1bankMask);
                setROMBank(regROMBankNumber);
                break;

            case 2: // Bank 2 [upper] register (RAM or >1-16Mbit ROM)
                regRAMBankNumber = value & 0x03;
                // The two bits are placed above the low field. With shift 5, a value of 2 and low
                // bits 0x03 give bank 0x43; a multicart gives 0x23. The RAM bank takes effect only
                // in mode 1.
                regROMBankNumber = ((value & 0x03) << mbc1bankShift) | (regROMBankNumber & mbc1bankMask);
                if(modeRAM) setRAMBank(regRAMBankNumber);
                setROMBank(regROMBankNumber); // yes, this is allowed in mode 1
                break;
            case 3: // Mode Register
                // Changing mode remaps RAM: mode 0 always shows bank 0, and mode 1 shows the bank
                // held in regRAMBankNumber.
                if (modeRAM && (value & 1) == 0) setRAMBank(0); //switching from RAM to ROM
                else if(!modeRAM && (value & 1) != 0) setRAMBank(regRAMBankNumber);//switching from ROM to RAM

                modeRAM = (value&1) != 0;
                break;

        }
    }
    /**
     * Only 0x0000-0x3fff matters. Address bit 8 chooses between RAM enable (bit clear) and the
     * 4-bit ROM bank register (bit set), so 0x2100 selects a bank and 0x0000 switches RAM.
     */
    private void processWriteMBC2(int location, int value) {
        switch(location >> 14) {
            case 0:
                /* RAM Enable Register – no upper bits!, 0x0a==enable
                 * ROM Bank Register – selected when address bit 8 is set
                 */

                if((location & 0x0100) == 0x0000) {
                    if ((value&0x0f) != 0x0a && ramEnabled && hasBattery) {
                        long time = System.currentTimeMillis();
                        if (time - lastWriteMillis >= 5000) {
                            writeRAMtoFile();
                            lastWriteMillis = time;
                        }
                    }
                    ramEnabled = (value&0x0f) == 0x0a;

                }else {
                    int bank = value & 0x0f; // only lower 4 bits
                    if(bank == 0) bank=1;

                    regROMBankNumber = bank;
                    setROMBank(regROMBankNumber);
                }
                break;
        }
    }

    /**
     * Registers are chosen by location >> 13, as for MBC1. Any address that is not on an 8 KiB
     * register boundary is reported but still processed.
     */
    private void processWriteMBC3(int location, int value, int cycles) {
        if ((location & 0x1fff) != 0) fireNonStandardAddressWrite(location);

        switch(location >> 13) {
            case 0:
                /* RAM Enable Register – lower 4 bits, 0x0a==enable */
                if ((value&0x0f) != 0x0a && ramEnabled && hasBattery) {
                    long time = System.currentTimeMillis();
                    if (time - lastWriteMillis >= 5000) {
                        writeRAMtoFile();
                        lastWriteMillis = time;
                    }
                }
                ramEnabled = (value&0x0f) == 0x0a && ram.length > 0; // must have RAM
                break;
            case 1:
                /* ROM Bank Register – all 8 bits, but only 7 are valid */
                if(value == 0) value=1;

                // Only a value of 0 is raised to 1 here; setROMBank applies MASK_ROM_BANK
                // afterwards.
                regROMBankNumber = value;
                setROMBank(regROMBankNumber);
                break;
            case 2:
                /* RAM Bank Register and RTC register select */
                regRAMBankNumber = value & 0xf;
                // The select keeps its low nibble for the clock, but only bits 0-1 pick a RAM
                // bank, so a select of 0x08 maps RAM bank 0 underneath.
                setRAMBank(regRAMBankNumber & 0x3);
                break;
            case 3:
                /* Latch Clock Data */
                if(hasTimer) {
                    // Any write to 0x6000-0x7fff latches. The passed cycles bring the running
                    // clock up to date, are then taken back out of the counter while the clock
                    // runs, and the running values are copied into the latched registers.
                    update(cycles);

                    if((clockControl & 0x40) == 0x00) { // active
                        this.cycles -= cycles;
                    }

                    clockLastTime = new Date();

                    clockLatchedSeconds = clockSeconds;
                    clockLatchedMinutes = clockMinutes;
                    clockLatchedHours = clockHours;
                    clockLatchedDays = clockDays;
                    // unused bits 1-5 of control are 0
                    clockLatchedControl = (clockControl & 0xc1);
                }
                break;
        }
    }

    /**
     * Turns the cycles since the last tick into whole seconds and moves prevCycles up to cycles.
     * Seconds gain s % 60, masked to 6 bits, and carry into minutes only when the result is
     * exactly 60. For example, 59 seconds plus one second become 0 and the minutes rise by one,
     * cascading to hours and days the same way.
     */
    private void updateRTC() {
        long s = (cycles-prevCycles) / 4194304; // 2^22 == osc, so you get a second after 2^22 cycles.
        if(s > 0) {
            prevCycles = cycles;

            // after counting up to 59 seconds, the minutes increment
            clockSeconds = (int)(((clockSeconds + s % 60) & 0x3f));
            if(clockSeconds == 60) {
                clockSeconds = 0;
                clockMinutes = ((clockMinutes + 1) & 0x3f);

                if(clockMinutes == 60) {
                    clockMinutes = 0;
                    clockHours = ((clockHours + 1) & 0x1f);

                    if(clockHours == 24) {
                        clockHours = 0;
                        clockDays++;

                        if(clockDays >= 0x100) {
                            clockDays = 0;
                            clockControl ^= 0x01; // flip lowest bit
                            if((clockControl & 0x01) == 0) // set overflow bit when flipping back to 0
                                clockControl = clockControl | 0x80;
                        }
                    }
                }
            }
        }
    }

    private void processWriteMBC5(int location, int value) {
        /* 0x0000 - 0x1FFF - RAM Enable Register – lower 4 bits, 0x00-none,0x0a==read/write
         * 0x2000 - 0x2FFF - ROM Bank (bits 1-8) – lower bits of Register (bits 1-8)
         * 0x3000 - 0x3FFF - ROM Bank (bits 9) – only the first bit is used of this register (bit 9)
         * 0x4000-0x5FFF - RAM Bank or upper ROM Bank bits (bits 10-12) – lower 4 bits (bits 10-12)
         * */

        switch(location >> 13) {
            case 0:
                if((location & 0x1fff) != 0) fireNonStandardAddressWrite(location);

                if ((value&0x0f) != 0x0a && ramEnabled && hasBattery) {
                    long time = System.currentTimeMillis();
                    if (time - lastWriteMillis >= 5000) {
                        writeRAMtoFile();
                        lastWriteMillis = time;
                    }
                }
                ramEnabled = (value&0x0f) == 0x0a && ram.length > 0; // must have something to read
                break;

            case 1:
                if((location & 0x0fff) != 0) fireNonStandardAddressWrite(location);

                // Address bit 12 selects which part of the 9-bit bank changes: 0x3000 sets bit 8
                // from bit 0 of value, and 0x2000 replaces the low 8 bits. Bank 0 is kept, unlike
                // in MBC1-3.
                if(((location & 0x1000) != 0))
                    regROMBankNumber = ((value & 0x01) << 8) | (regROMBankNumber&0xff);
                else
                    regROMBankNumber = (regROMBankNumber & 0x100) | value;
                setROMBank(regROMBankNumber);
                break;

            case 2:
                if((location & 0x1fff) != 0) fireNonStandardAddressWrite(location);

                // On rumble carts the value is cut to bits 0-2 before it is stored, so only RAM
                // banks 0-7 are reachable.
                if(hasRumble) value &= 7;
                regRAMBankNumber = value & 0xf;
                setRAMBank(regRAMBankNumber);
                break;

            case 3:
                // 0x6000-0x7fff holds no MBC5 register, so every write there is reported.
                fireNonStandardAddressWrite(location);
        }

    }

    /**
     * RAM is enabled by any low nibble except 0x0e. Bank values are stored unmasked and trimmed
     * only by setROMBank and setRAMBank.
     */
    private void processWriteHuC1(int location, int value) {
        switch(location >> 13) {
            case 0:
                if((value&0x0f) == 0x0e && ramEnabled && hasBattery) {
                    long time = System.currentTimeMillis();
                    if (time - lastWriteMillis >= 5000) {
                        writeRAMtoFile();
                        lastWriteMillis = time;
                    }
                }
                ramEnabled = (value&0x0f) != 0x0e;
                break;
            case 1: regROMBankNumber = value; setROMBank(regROMBankNumber); break;
            case 2: regRAMBankNumber = value; setRAMBank(regRAMBankNumber); break;
        }
    }

    /**
     * The low nibble written to 0x0000-0x1fff becomes huc3mode, which decides how 0xa000-0xbfff
     * behaves; only mode 0x0a enables plain RAM.
     */
    private void processWriteHuC3(int location, int value) {
        switch(location >> 13) {
            case 0:
                if((value&0x0f) != 0x0a && ramEnabled && hasBattery) {
                    long time = System.currentTimeMillis();
                    if (time - lastWriteMillis >= 5000) {
                        writeRAMtoFile();
                        lastWriteMillis = time;
                    }
                }
                huc3mode = (value&0x0f);
                ramEnabled = huc3mode == 0x0a; break;

            case 1: regROMBankNumber = value; setROMBank(regROMBankNumber); break;
            case 2: regRAMBankNumber = value; setRAMBank(regRAMBankNumber); break;
        }
    }

    /**
     * With MASK_ROM_BANK 15 (a 256 KiB image), MASK_ROM_BANK >> 1 is 7, so a write to 0x0003 sets
     * the offset to 3 * 0x8000 = 0x18000.
     */
    private void processWriteWisdomTree(int location) {
        // the written address selects a 32 KiB bank
        romBankOffset = (location & (MASK_ROM_BANK >> 1)) * 0x8000;
    }

    /**
     * Index 0 of each array stays 0, which is address 0x0000 of the RAM enable register, so every
     * sequence starts by enabling or disabling RAM. Mapper kinds without a case return null, and
     * setState then replays nothing.
     */
    int[] getMBCwrites() {
        // pairs of (address, value) that restore the current mapper registers
        int[] regs = null;

        switch(mbc) {
            case 1:
                regs = new int[8];

                regs[1] = ramEnabled ? 0x0a : 0x00;
                regs[2] = 0x2000;
                // Replaying the full bank through 0x2000 keeps only the low field. The upper bits
                // return through the 0x4000 write of regRAMBankNumber, and the 0x6000 write
                // restores the mode.
                regs[3] = regROMBankNumber;
                regs[4] = 0x4000;
                regs[5] = regRAMBankNumber;
                regs[6] = 0x6000;
                regs[7] = modeRAM ? 0x01 : 0x00;
                break;
            case 2:
                regs = new int[4];

                regs[1] = ramEnabled ? 0x0a : 0x00;
                // 0x0100 has address bit 8 set, so this write reaches the MBC2 ROM bank register.
                regs[2] = 0x0100;
                regs[3] = regROMBankNumber;
                break;
            case 3:
                regs = new int[8];

                regs[1] = ramEnabled ? 0x0a : 0x00;
                regs[2] = 0x2000;
                regs[3] = regROMBankNumber;
                regs[4] = 0x4000;
                regs[5] = regRAMBankNumber;
                // The value slot for 0x6000 stays 0; replaying the pair writes to the latch
                // register, which latches the clock on timer types.
                regs[6] = 0x6000;
                break;
            case 5:
                regs = new int[8];

                regs[1] = ramEnabled ? 0x0a : 0x00;
                regs[2] = 0x2000;
                regs[3] = regROMBankNumber & 0xff;
                regs[4] = 0x3000; // special
                // 0x3000 restores bank bit 8 after 0x2000 has set the low eight bits.
                regs[5] = (regROMBankNumber >> 8);
                regs[6] = 0x4000;
                regs[7] = regRAMBankNumber;
        }

        return regs;
    }


    /**
     * The returned view reads the cartridge fields each time a getter is called, so it follows
     * ongoing emulation, and getRAM hands out the live array. clone() and toWriteBased() take
     * detached copies with their own RAM array.
     */
    public State getState() {
        return new UnmodifiableRegularState() {

            @Override
            public State clone() {
                return new StateClone(this);
            }

            @Override
            public WriteBasedState toWriteBased() {
                return new WriteBasedStateClone(this, getMBCwrites());
            }

            @Override public int getROMBankNumber() {
                return regROMBankNumber;
            }

            @Override public int getRAMBankNumber() {
                return regRAMBankNumber;
            }

            @Override public boolean isModeRam() {
                return modeRAM;
            }

            @Override public boolean isRamEnabled() {
                return ramEnabled;
            }

            @Override public int[] getRAM() {
                return ram;
            }

            @Override public int getClockCycles() {
                // setState later restores this value as cycles, with prevCycles set to 0.
                return cycles - prevCycles;
            }

            @Override public int getClockSeconds() {
                return clockSeconds;
            }

            @Override public int getClockMinutes() {
                return clockMinutes;
            }

            @Override public int getClockHours() {
                return clockHours;
            }

            @Override public int getClockDays() {
                return clockDays;
            }

            @Override public int getClockControl() {
                return clockControl;
            }

            @Override public int getClockLatchedSeconds() {
                return clockLatchedSeconds;
            }

            @Override public int getClockLatchedMinutes() {
                return clockLatchedMinutes;
            }

            @Override public int getClockLatchedHours() {
                return clockLatchedHours;
            }

            @Override public int getClockLatchedDays() {
                return clockLatchedDays;
            }

            @Override public int getClockLatchedControl() {
                return clockLatchedControl;
            }

            @Override public Date getClockLastTime() {
                return clockLastTime;
            }
        };
    }
    /**
     * Write-based states are restored by replaying their pairs through processWrite with 0 cycles.
     * Other RegularStates set the ROM and RAM banks, the mode, the enable flag and the clock cycle
     * count directly.
     */
    public void setState(State state, boolean isSRAM) {
        if(state instanceof WriteBasedState) {
            // replay the recorded register writes
            int[] regs = ((WriteBasedState) state).getWrites();

            if(regs != null) {
                for (int i = 0; i < regs.length; i += 2) {
                    processWrite(regs[i], regs[i + 1], 0);
                }
            }
        } else if(state instanceof RegularState)
        {
            RegularState rstate = (RegularState)state;
            setBank1(rstate.getROMBankNumber());
            setSRAMbank(rstate.getRAMBankNumber());
            modeRAM = rstate.isModeRam();
            ramEnabled = rstate.isRamEnabled();
            prevCycles = 0;
            cycles = rstate.getClockCycles();
        }

        // don't overwrite battery-backed RAM loaded from a .sav when RAM is not enabled
        if((!isSRAM || ramEnabled || !hasBattery) && state.getRAM() != null) {
            // Copies the shorter of the two lengths, so restoring 8 KiB into a 32 KiB array leaves
            // the rest of ram unchanged.
            System.arraycopy(state.getRAM(), 0, ram, 0, Math.min(ram.length, state.getRAM().length));
        }
    }
}
