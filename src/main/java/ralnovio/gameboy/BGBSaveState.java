/*
 * Converts a Game Boy machine state to and from a file made of named blocks, where the first block
 * must be BGB_SIGNATURE, and appends a BESS trailer block when writing. The public constructor
 * copies a live GameBoy.State into flat fields, and load() fills the same fields by parsing blocks
 * from a file. getState() and makeCartridgeState() then expose those fields as read-only state
 * views, with no copying. writeToFile() serialises the fields in a fixed order and counts every
 * byte written, so that the BESS CORE and SGB blocks can hold absolute file offsets into the data
 * blocks written before them.
 */
package ralnovio.gameboy;

import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.sound.GBSoundController;
import components.video.GBLCDController;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Date;

import platform.Emulicious;

import system.GameBoy;
import system.GameBoyColor;

public class BGBSaveState extends GBSaveState {
    /**
     * Name of the first block in every file this class writes. load() returns null unless the
     * first name it reads equals this string.
     */
    private static final String BGB_SIGNATURE = "BGB1.0";
    /**
     * Debug switch. When true, load() prints the name and size of each block it does not
     * recognise; when false, those blocks are skipped silently.
     */
    private static final boolean PRINT_UNSUPPORTED_BLOCKS = false;
    /**
     * Cycle lengths indexed by the STAT mode bits (STAT & 3): mode 0 maps to 204, mode 1 to 456,
     * mode 2 to 80 and mode 3 to 172. setLCDstate uses this table to turn the LCD timer into a
     * position within the current line.
     */
    private static final int[] LCD_MODE_CYCLES = {204, 456, 80, 172};
    /**
     * Cycles per scanline, taken from the mode-1 entry (456) so that both values come from one
     * table.
     */
    private static final int CYCLES_PER_LINE = LCD_MODE_CYCLES[1];

    /**
     * Version pair written at the start of the BESS CORE block, as two little-endian shorts.
     */
    private static final short BESS_VERSION_MAJOR = 1;
    private static final short BESS_VERSION_MINOR = 1;
    /**
     * Four-byte model identifiers written into the CORE block. writeToFile picks the GBC one when
     * gbchw is set, the SGB one when sgbMode is set, and the DMG one otherwise.
     */
    private static final String BESS_MODEL_IDENTIFIER_DMG = "GDC ";
    private static final String BESS_MODEL_IDENTIFIER_GBC = "CCE ";
    private static final String BESS_MODEL_IDENTIFIER_SGB = "S   ";

    /**
     * Checksum bytes of the ROM. They are written verbatim as the rommd5 block, so the constructor
     * rejects null.
     */
    private byte[] md5;
    protected File romFile;
    /**
     * Version text written to the version block. It is a fixed string for converted states and
     * whatever the file held for loaded ones.
     */
    private String version;
    protected boolean gbcMode;
    protected boolean gbaMode;
    protected boolean gbchw;
    protected boolean sgbMode;
    protected boolean sgbBootValues;
    protected int af;
    protected int bc;
    protected int de;
    protected int hl;
    protected int pc;
    protected int sp;
    protected boolean ime;
    protected boolean ima;
    protected boolean halted;
    protected boolean stopped;
    protected boolean stopNoBlank;
    protected boolean prevIme;
    protected int lastOpCode;
    protected int clkOpc2;
    protected int clkOpc;
    protected int memTimeReg;
    protected int rjoy;
    protected int sb;
    protected int sc;
    protected int linkStatus;
    protected int div;
    protected int tima;
    protected int tma;
    protected int tac;
    protected int _if;
    protected int ie;
    protected int lcdc;
    protected int stat;
    protected int scy;
    protected int scx;
    protected int ly;
    protected int lyc;
    protected int winy;
    protected int winx;
    protected int dma;
    protected int oamDmaLeft;
    protected int divider;
    protected long totalClks;
    protected int vidTime;
    protected int iLines;
    protected int vidStatus;
    protected int lcdPos;
    protected boolean lcdInt;
    protected boolean delayedLcdInt;
    protected int vidInAcc;
    protected int spriteDuration;
    protected int spriteDuration2;
    protected boolean cpuQuirk;
    /**
     * Byte arrays are held as int[] with each element in 0..255. readArray masks each byte on
     * load, and writeBuffer truncates each int back to a byte on save.
     */
    protected int[] oam;
    protected int[] hram;
    protected int bgp;
    protected int obp0;
    protected int obp1;
    protected int key1;
    protected int vbk;
    protected int hdma1;
    protected int hdma2;
    protected int hdma3;
    protected int hdma4;
    protected int hdma5;
    protected int ir;
    protected int bcps;
    protected int ocps;
    protected int svbk;
    /**
     * CGB palette bytes: 0x80 entries, with the background palettes in the first 64 and the object
     * palettes in the next 64. Each palette takes 8 bytes, so getBGP(i) reads cpal[i*8..i*8+7] and
     * getOBP(i) reads from 64 + i*8. It stays null for DMG sources.
     */
    protected int[] cpal;
    protected boolean dmgBootRomPal;
    protected int[] wram;
    protected int[] vram;
    /**
     * Per-byte "initialised" flags for WRAM and HRAM. A loaded file carries no such flags, so
     * load() marks every byte as initialised.
     */
    protected boolean[] wramInitialized;
    protected boolean[] hramInitialized;
    protected boolean oddMode;
    protected int speedSwitchLeft;
    protected boolean hadBootrom;
    protected int readEolQuirkCount;
    protected boolean speedSwitchLastWasHalt;
    protected int regFF72;
    protected int regFF73;
    protected int regFF74;
    protected int regFF75;
    /**
     * Sound state is kept in index-addressed arrays. setSoundState, getState's sound view and
     * collectMemoryMapped must all use the same indices for each register, or a round trip will
     * move values between registers.
     */
    protected int[] s_st1;
    protected int[] s_st2;
    protected int[] s_ch1;
    protected int[] ch3regs;
    protected int[] ch3wave;
    protected int ch3StartTs;
    protected int ch3startSample;
    protected boolean ch3firstSample;
    protected int[] s_st3;
    protected int sgb_xfer_startbit;
    protected int sgb_xfer_busy;
    protected int sgb_xfer_offset;
    /**
     * Every sgb_* value is written only when sgb_chardata is non-null. That field alone decides
     * whether the SGB blocks and the BESS SGB block appear.
     */
    protected int[] sgb_xfer_data;
    protected int sgb_joypad_max;
    protected int sgb_joypad_current;
    protected int sgb_joypad_done;
    protected int sgb_screen_frozen;
    protected int[] sgb_chardata;
    protected int[] sgb_pct_map;
    protected int[] sgb_pal2;
    protected int[] sgb_pal;
    protected int[] sgb_rampal;
    protected int sgb_trn_status;
    protected int sgb_trn_select;
    protected int sgb_chr_trn_select;
    protected boolean sgb_hasborder;
    protected int[] sgb_atf;
    protected int[] sgb_attr2;
    protected int[] sgb_attr;
    protected boolean sgb_mltreq_done;
    protected int sgb_packet_max;
    protected int sgb_packet_current;
    protected int[] sgb_packet_data;
    protected boolean sgb_hidden;
    protected boolean sgb_initialBorder;
    protected boolean sgb_palset;
    protected int sgb_pct_prn_time;
    protected int rombank0;
    protected boolean mbcbank0_lockedmode;
    protected int mbc3l;
    /**
     * RTC register arrays. They are only filled by load() and are written back as-is; a null array
     * produces no block.
     */
    protected int[] mbc3t;
    protected int[] mbc3tl;
    protected int romb;
    protected int irombank;
    protected int srmb;
    protected int isrambank;
    protected boolean sramEnable;
    /**
     * Starts as an empty array rather than null, so that the CORE block, getRAM and
     * setCartridgeState-free loads always have a length to report when the file had no SRAM block.
     */
    protected int[] sram = new int[0];
    protected boolean mbc1mode;
    protected int rtc_interval;
    protected int rtc_fraction;

    /**
     * Used by load(), which starts from default field values and sets only those fields whose
     * blocks appear in the file.
     */
    protected BGBSaveState() {
    }

    /**
     * Snapshots a running machine. Both romFile and md5 must be non-null because writeToFile
     * writes them unconditionally. Register values are read from the HRam array by I/O offset
     * (index i means address 0xFF00+i), and index 255 holds IE. The CGB branch further down must
     * run after setLCDstate, because it resizes the vram array that setLCDstate created.
     */
    public BGBSaveState(GameBoy gb, File romFile, byte[] md5) {
        if (romFile == null) {
            throw new IllegalArgumentException("romFile must not be null");
        }
        if (md5 == null) {
            throw new IllegalArgumentException("md5 must not be null");
        }
        this.romFile = romFile;
        this.md5 = md5;
        version = "BGB1.5.x";

        // Records whether the hardware is a Color model. This is separate from gbcMode, which says
        // whether that hardware is running in CGB mode rather than DMG mode.
        gbchw = gb instanceof GameBoyColor;

        final GameBoy.State regularState = gb.getState();
        setCPUstate(regularState.getCPUstate());
        rjoy = regularState.getHRam()[0];
        sb = regularState.getHRam()[1];
        sc = regularState.getHRam()[2];
        div = regularState.getHRam()[4];
        tima = regularState.getHRam()[5];
        tma = regularState.getHRam()[6];
        tac = regularState.getHRam()[7];
        _if = regularState.getHRam()[15];
        ie = regularState.getHRam()[255];
        // Registers FF72 to FF75 and FF56 are copied the same way for every model; they have no
        // special handling for DMG.
        regFF72 = regularState.getHRam()[0x72];
        regFF73 = regularState.getHRam()[0x73];
        regFF74 = regularState.getHRam()[0x74];
        regFF75 = regularState.getHRam()[0x75];
        ir = regularState.getHRam()[0x56];
        wram = new int[regularState.getWRam().length];
        System.arraycopy(regularState.getWRam(), 0, wram, 0, wram.length);
        rjoy = regularState.getHRam()[0];
        // The stored divider is half the machine counter, and is halved again below in double
        // speed. For example, counter 0x1234 gives 0x91A, or 0x48D in double speed. getCounter
        // shifts it back by 1 or 2 bits, so an odd counter loses its low bit.
        divider = regularState.getCounter() >> 1;

        // HRAM proper is the 127 bytes at 0xFF80 to 0xFFFE, which are indices 128 to 254 of the
        // HRam array. IE at index 255 is kept separately in ie.
        hram = new int[127];
        hramInitialized = new boolean[regularState.getHRamInitialized().length];
        System.arraycopy(regularState.getHRamInitialized(), 0, hramInitialized, 0, hramInitialized.length);
        System.arraycopy(regularState.getHRam(), 128, hram, 0, hram.length);

        setLCDstate(regularState.getLCDstate());

        // ch3regs is first sized to the wave RAM and filled from HRam at offset 0x30.
        // setSoundState then replaces it with a fresh copy of the sound controller's wave pattern
        // RAM.
        ch3regs = new int[regularState.getSoundState().getWavePatternRAM().length];
        System.arraycopy(regularState.getHRam(), 0xff30 & 0xff, ch3regs, 0, ch3regs.length);
        setSoundState(regularState.getSoundState());
        setCartridgeState(regularState.getCartridgeState());

        // 255 is the value kept for KEY1 and SVBK when the machine is not a Color model.
        svbk = 255;
        key1 = 255;
        if (gb instanceof GameBoyColor) {
            gbcMode = !regularState.isDmgMode();
            if (gbcMode) {
                svbk = regularState.getRegSVBK();
                // KEY1 bit 7 records the current speed: 0xfe when in double speed and 0x7e
                // otherwise. getState's isDoubleSpeed and getCounter test exactly that bit.
                key1 = regularState.isDoubleSpeed() ? 0xfe : 0x7e;
                if (regularState.isDoubleSpeed()) {
                    divider >>= 1;
                }
            } else {
                // In DMG mode on Color hardware, only one WRAM bank and one VRAM bank are kept.
                // Arrays.copyOf truncates each array to 0x2000 bytes, or pads it with zeros when
                // shorter.
                svbk = 0x01;
                wram = Arrays.copyOf(wram, 0x2000);
                vram = Arrays.copyOf(vram, 0x2000);
                dmgBootRomPal = true;
            }
        }

        // totalClks is seeded from the already-scaled divider, not from a real clock count.
        totalClks = divider;

        stopped = regularState.isStopped();
        wramInitialized = new boolean[regularState.getWRamInitialized().length];
        System.arraycopy(regularState.getWRamInitialized(), 0, wramInitialized, 0, wramInitialized.length);
    }

    /**
     * Copies the CPU register pairs and the IME and HALT flags. The other CPU fields (ima,
     * prevIme, cpuQuirk and so on) keep their defaults for converted states.
     */
    private void setCPUstate(LR35902.State cpUstate) {
        pc = cpUstate.getRegPC();
        af = cpUstate.getRegAF();
        bc = cpUstate.getRegBC();
        de = cpUstate.getRegDE();
        hl = cpUstate.getRegHL();
        sp = cpUstate.getRegSP();
        ime = cpUstate.isFlagIME();
        halted = cpUstate.isHalted();
    }

    /**
     * Copies the video registers, VRAM and OAM. It derives vidTime and lcdPos from the controller
     * timer. CGB-only registers come from getters that throw UnsupportedOperationException on DMG
     * controllers, which routes that case to the 0xff defaults.
     */
    private void setLCDstate(GBLCDController.State lcDstate) {
        vram = new int[lcDstate.getVram().length];
        System.arraycopy(lcDstate.getVram(), 0, vram, 0, vram.length);
        winy = lcDstate.getRegWY();
        winx = lcDstate.getRegWX();
        stat = lcDstate.getRegSTAT();
        scy = lcDstate.getRegSCY();
        scx = lcDstate.getRegSCX();
        obp1 = lcDstate.getRegOBP1();
        obp0 = lcDstate.getRegOBP0();
        lyc = lcDstate.getRegLYC();
        ly = lcDstate.getRegLY();
        lcdc = lcDstate.getRegLCDC();
        dma = lcDstate.getRegDMA();
        bgp = lcDstate.getRegBGP();
        lcdInt = true;
        // vidTime holds the timer in half units; getState's getTimer multiplies by 2 to restore
        // it, so an odd timer loses its low bit.
        vidTime = lcDstate.getTimer() / 2;
        // Position within the frame in half units: completed lines times 456, plus the cycles
        // already spent in the current mode, halved. For example, LY=10 in mode 2 (80 cycles) with
        // timer 30 gives (4560 + 50) / 2 = 2305.
        lcdPos = (ly * CYCLES_PER_LINE + (LCD_MODE_CYCLES[stat & 3] - lcDstate.getTimer())) / 2;

        try {
            vbk = lcDstate.getRegVBK();
            hdma5 = lcDstate.getRegHDMA5();
            hdma4 = lcDstate.getRegHDMA4();
            hdma3 = lcDstate.getRegHDMA3();
            hdma2 = lcDstate.getRegHDMA2();
            hdma1 = lcDstate.getRegHDMA1();
            ocps = lcDstate.getRegOBPI();
            bcps = lcDstate.getRegBGPI();

            // Each getBGP/getOBP value packs one 8-byte palette little-endian into a long. The
            // inner loop unpacks it low byte first, so background palette p lands at
            // cpal[p*8..p*8+7] and object palette p at cpal[0x40 + p*8..]. Eight palettes of each
            // kind fill all 0x80 entries.
            cpal = new int[0x80];
            for (int i = 0; i < 64; i += 8) {
                long bgp = lcDstate.getBGP(i / 8);
                for (int k = 0; k < 8; ++k) {
                    cpal[i + k] = (int) (bgp & 0xff);
                    bgp >>= 8;
                }
            }
            for (int i = 0; i < 64; i += 8) {
                long obp = lcDstate.getOBP(i / 8);
                for (int k = 0; k < 8; ++k) {
                    cpal[0x40 + i + k] = (int) (obp & 0xff);
                    obp >>= 8;
                }
            }
        } catch (UnsupportedOperationException e) { // regular DMG has none of that
            vbk = 0xff;
            hdma5 = 0xff;
            hdma4 = 0xff;
            hdma3 = 0xff;
            hdma2 = 0xff;
            hdma1 = 0xff;
            ocps = 0xff;
            bcps = 0xff;
        }

        // OAM is copied last, so that it is copied in both the CGB path and the DMG fallback path.
        oam = new int[lcDstate.getOam().length];
        System.arraycopy(lcDstate.getOam(), 0, oam, 0, oam.length);
    }

    /**
     * Spreads the sound registers over s_st1 (29 entries), s_ch1 (88) and s_st2 (3), at the
     * indices that getState's sound view and collectMemoryMapped read back. ch3wave starts as a
     * copy of the wave RAM. Only single bits are kept for NR44 (bit 6) and NR30 (bit 7).
     */
    private void setSoundState(GBSoundController.State soundState) {
        ch3regs = new int[soundState.getWavePatternRAM().length];
        System.arraycopy(soundState.getWavePatternRAM(), 0, ch3regs, 0, soundState.getWavePatternRAM().length);

        ch3wave = new int[ch3regs.length];
        System.arraycopy(ch3regs, 0, ch3wave, 0, ch3regs.length);
        s_st1 = new int[29];
        s_ch1 = new int[88];
        s_st2 = new int[3];

        s_st1[0x16] = soundState.getRegNR50();
        s_st1[0x17] = soundState.getRegNR51();
        s_st1[0x18] = soundState.getRegNR52();
        s_ch1[0x53] = soundState.getRegNR44() >> 6 & 1;
        s_st1[0x15] = soundState.getRegNR43();
        s_ch1[0x55] = soundState.getRegNR42();
        s_ch1[0x54] = soundState.getRegNR41();
        s_ch1[0x39] = soundState.getRegNR34();
        s_ch1[0x38] = soundState.getRegNR33();
        s_ch1[0x4B] = soundState.getRegNR32();
        s_ch1[0x4A] = soundState.getRegNR31();
        s_st1[0x1A] = soundState.getRegNR30() >> 7 & 1;
        s_ch1[0x23] = soundState.getRegNR24();
        s_ch1[0x22] = soundState.getRegNR23();
        s_ch1[0x29] = soundState.getRegNR22();
        s_ch1[0x28] = soundState.getRegNR21();
        s_ch1[0x0D] = soundState.getRegNR14();
        s_ch1[0x0C] = soundState.getRegNR13();
        s_ch1[0x13] = soundState.getRegNR12();
        s_ch1[0x12] = soundState.getRegNR11();
        s_st1[0x14] = soundState.getRegNR10();
        // The channel-on flags in the low nibble of NR52 are stored twice: as a nibble in
        // s_st2[2], and as separate 0/1 values for bit 0, bit 1 and bit 3 in s_ch1.
        s_st2[2] = soundState.getRegNR52() & 0xf;
        s_ch1[0x10] = soundState.getRegNR52() & 1;
        s_ch1[0x26] = soundState.getRegNR52() >> 1 & 1;
        s_ch1[0x52] = soundState.getRegNR52() >> 3 & 1;
    }

    /**
     * Only GBCartridge.RegularState is accepted; any other cartridge state kind fails the cast
     * with ClassCastException. The bank numbers, RAM enable, banking mode and RAM contents are
     * kept. Clock and other MBC details are not.
     */
    private void setCartridgeState(GBCartridge.State cartridgeState) {
        GBCartridge.RegularState regularCartridgeState = (GBCartridge.RegularState) cartridgeState;
        romb = regularCartridgeState.getROMBankNumber();
        srmb = regularCartridgeState.getRAMBankNumber();
        sramEnable = regularCartridgeState.isRamEnabled();
        mbc1mode = regularCartridgeState.isModeRam();

        sram = new int[cartridgeState.getRAM().length];
        System.arraycopy(cartridgeState.getRAM(), 0, sram, 0, sram.length);
    }

    /**
     * Widens each signed byte to 0..255; for example, byte -1 becomes 255.
     */
    private static int[] readArray(byte[] data) {
        int[] array = new int[data.length];
        for (int i = 0; i < array.length; i++)
            array[i] = data[i] & 0xff;
        return array;
    }

    /**
     * Little-endian 64-bit read of the first 8 bytes. A block shorter than 8 bytes causes
     * ArrayIndexOutOfBoundsException.
     */
    private static long readLong(byte[] data) {
        return (long) (0xff & data[7]) << 56 | (long) (0xff & data[6]) << 48 |
                (long) (0xff & data[5]) << 40 | (long) (0xff & data[4]) << 32 |
                (long) (0xff & data[3]) << 24 | (long) (0xff & data[2]) << 16 |
                (long) (0xff & data[1]) << 8 | (long) (0xff & data[0]);
    }

    /**
     * Little-endian 32-bit read; for example, bytes 10 00 00 00 give 16. Needs at least 4 bytes.
     */
    private static int readInt(byte[] data) {
        return (0xff & data[3]) << 24 | (0xff & data[2]) << 16 | (0xff & data[1]) << 8 | (0xff & data[0]);
    }

    /**
     * Little-endian 16-bit read, masked to 0..0xffff; for example, bytes 34 12 give 0x1234.
     */
    private static int readShort(byte[] data) {
        return 0xffff & ((0xff & data[1]) << 8 | (0xff & data[0]));
    }

    /**
     * Parses the file as a sequence of blocks, each a NUL-terminated name, a 4-byte little-endian
     * size and that many data bytes. It returns null if the first name is not the signature or if
     * the file is empty. It throws IOException if WRAM or HRAM is missing. Blocks may come in any
     * order, and a repeated block overwrites the earlier value. Unrecognised names, including the
     * trailing BESS block written by writeToFile, are read and discarded.
     */
    public static BGBSaveState load(File file, File romFile) throws IOException {
        InputStream input = new BufferedInputStream(new FileInputStream(file));
        BGBSaveState state = new BGBSaveState();
        boolean first = true;
        byte[] intBuffer = new byte[4];
        String blockName = readString(input);
        while (blockName != null) {
            if (first) {
                if (!BGB_SIGNATURE.equals(blockName)) {
                    input.close();
                    return null;
                }
                first = false;
            }

            // The size field is read into a reused 4-byte buffer, and the data that follows is
            // always consumed, so the stream stays aligned on the next block name even for ignored
            // blocks.
            input.read(intBuffer);
            int blockSize = readInt(intBuffer);
            // The buffer is capped at input.available(), so a size larger than what the stream
            // reports yields a shorter array. Byte-type blocks read data[0] and need at least one
            // byte.
            byte[] data = new byte[Math.min(input.available(), blockSize)];
            input.read(data);

            if ("rommd5".equals(blockName)) {
                state.md5 = data;
            } else if ("romfile".equals(blockName)) {
                // writeToFile stores only the file name, not its path, so this File is relative to
                // the working directory. The fallback at the end of load() replaces it when it
                // does not exist.
                state.romFile = new File(new String(data));
            } else if ("version".equals(blockName)) {
                state.version = new String(data);
            } else if ("gbcmode".equals(blockName)) {
                state.gbcMode = data[0] != 0;
            } else if ("gbamode".equals(blockName)) {
                state.gbaMode = data[0] != 0;
            } else if ("gbchw".equals(blockName)) {
                state.gbchw = data[0] != 0;
            } else if ("sgbmode".equals(blockName)) {
                state.sgbMode = data[0] != 0;
            } else if ("sgbbootvalues".equals(blockName)) {
                state.sgbBootValues = data[0] != 0;
            } else if ("AF".equals(blockName)) {
                state.af = readShort(data);
            } else if ("BC".equals(blockName)) {
                state.bc = readShort(data);
            } else if ("DE".equals(blockName)) {
                state.de = readShort(data);
            } else if ("HL".equals(blockName)) {
                state.hl = readShort(data);
            } else if ("PC".equals(blockName)) {
                state.pc = readShort(data);
            } else if ("SP".equals(blockName)) {
                state.sp = readShort(data);
            } else if ("IME".equals(blockName)) {
                state.ime = data[0] != 0;
            } else if ("IMA".equals(blockName)) {
                state.ima = data[0] != 0;
            } else if ("HALT".equals(blockName)) {
                state.halted = data[0] != 0;
            } else if ("STOP".equals(blockName)) {
                state.stopped = data[0] != 0;
            } else if ("stopnoblank".equals(blockName)) {
                state.stopNoBlank = data[0] != 0;
            } else if ("previme".equals(blockName)) {
                state.prevIme = data[0] != 0;
            } else if ("lastopc".equals(blockName)) {
                state.lastOpCode = data[0] & 0xff;
            } else if ("clkopc2".equals(blockName)) {
                state.clkOpc2 = data[0] & 0xff;
            } else if ("clkopc".equals(blockName)) {
                state.clkOpc = data[0] & 0xff;
            } else if ("memtimereg".equals(blockName)) {
                state.memTimeReg = data[0] & 0xff;
            } else if ("RJOY".equals(blockName)) {
                state.rjoy = data[0] & 0xff;
            } else if ("SB".equals(blockName)) {
                state.sb = data[0] & 0xff;
            } else if ("SC".equals(blockName)) {
                state.sc = data[0] & 0xff;
            } else if ("linkstatus".equals(blockName)) {
                state.linkStatus = data[0] & 0xff;
            } else if ("DIV".equals(blockName)) {
                state.div = data[0] & 0xff;
            } else if ("TIMA".equals(blockName)) {
                state.tima = data[0] & 0xff;
            } else if ("TMA".equals(blockName)) {
                state.tma = data[0] & 0xff;
            } else if ("TAC".equals(blockName)) {
                state.tac = data[0] & 0xff;
            } else if ("IF".equals(blockName)) {
                state._if = data[0] & 0xff;
            } else if ("IE".equals(blockName)) {
                state.ie = data[0] & 0xff;
            } else if ("LCDC".equals(blockName)) {
                state.lcdc = data[0] & 0xff;
            } else if ("STAT".equals(blockName)) {
                state.stat = data[0] & 0xff;
            } else if ("SCY".equals(blockName)) {
                state.scy = data[0] & 0xff;
            } else if ("SCX".equals(blockName)) {
                state.scx = data[0] & 0xff;
            } else if ("LY".equals(blockName)) {
                state.ly = data[0] & 0xff;
            } else if ("LYC".equals(blockName)) {
                state.lyc = data[0] & 0xff;
            } else if ("WINY".equals(blockName)) {
                state.winy = data[0] & 0xff;
            } else if ("WINX".equals(blockName)) {
                state.winx = data[0] & 0xff;
            } else if ("DMA".equals(blockName)) {
                state.dma = data[0] & 0xff;
            } else if ("oamdmaleft".equals(blockName)) {
                state.oamDmaLeft = readInt(data);
            } else if ("divider".equals(blockName)) {
                state.divider = readInt(data);
            } else if ("totalclks".equals(blockName)) {
                state.totalClks = readLong(data);
            } else if ("vidtime".equals(blockName)) {
                state.vidTime = readInt(data);
            } else if ("ilines".equals(blockName)) {
                state.iLines = readInt(data);
            } else if ("vidstatus".equals(blockName)) {
                state.vidStatus = readInt(data);
            } else if ("lcdpos".equals(blockName)) {
                state.lcdPos = readInt(data);
            } else if ("lcdint".equals(blockName)) {
                state.lcdInt = data[0] != 0;
            } else if ("delayedlcdint".equals(blockName)) {
                state.delayedLcdInt = data[0] != 0;
            } else if ("vidinacc".equals(blockName)) {
                state.vidInAcc = data[0] & 0xff;
            } else if ("spriteduration".equals(blockName)) {
                state.spriteDuration = data[0] & 0xff;
            } else if ("spriteduration2".equals(blockName)) {
                state.spriteDuration2 = data[0] & 0xff;
            } else if ("cpuquirk".equals(blockName)) {
                state.cpuQuirk = data[0] != 0;
            } else if ("OAM".equals(blockName)) {
                state.oam = readArray(data);
            } else if ("HRAM".equals(blockName)) {
                state.hram = readArray(data);
            } else if ("BGP".equals(blockName)) {
                state.bgp = data[0] & 0xff;
            } else if ("OBP".equals(blockName)) {
                // OBP holds both object palettes in one 2-byte block: byte 0 is OBP0 and byte 1 is
                // OBP1, matching obp1 << 8 | obp0 on write.
                state.obp0 = data[0] & 0xff;
                state.obp1 = data[1] & 0xff;
            } else if ("dmgbootrompal".equals(blockName)) {
                state.dmgBootRomPal = data[0] != 0;
            } else if ("KEY1".equals(blockName)) {
                state.key1 = data[0] & 0xff;
            } else if ("VBK".equals(blockName)) {
                state.vbk = data[0] & 0xff;
            } else if ("HDMA1".equals(blockName)) {
                state.hdma1 = data[0] & 0xff;
            } else if ("HDMA2".equals(blockName)) {
                state.hdma2 = data[0] & 0xff;
            } else if ("HDMA3".equals(blockName)) {
                state.hdma3 = data[0] & 0xff;
            } else if ("HDMA4".equals(blockName)) {
                state.hdma4 = data[0] & 0xff;
            } else if ("HDMA5".equals(blockName)) {
                state.hdma5 = data[0] & 0xff;
            } else if ("IR".equals(blockName)) {
                state.ir = data[0] & 0xff;
            } else if ("BCPS".equals(blockName)) {
                state.bcps = data[0] & 0xff;
            } else if ("OCPS".equals(blockName)) {
                state.ocps = data[0] & 0xff;
            } else if ("SVBK".equals(blockName)) {
                state.svbk = data[0] & 0xff;
            } else if ("CPAL".equals(blockName)) {
                state.cpal = readArray(data);
            } else if ("WRAM".equals(blockName)) {
                state.wram = readArray(data);
            } else if ("VRAM".equals(blockName)) {
                state.vram = readArray(data);
            } else if ("oddmode".equals(blockName)) {
                state.oddMode = data[0] != 0;
            } else if ("speedswitchleft".equals(blockName)) {
                state.speedSwitchLeft = readInt(data);
            } else if ("readeolquirkcount".equals(blockName)) {
                state.readEolQuirkCount = data[0] & 0xff;
            } else if ("speedswitchlastwashalt".equals(blockName)) {
                state.speedSwitchLastWasHalt = data[0] != 0;
            } else if ("hadbootrom".equals(blockName)) {
                state.hadBootrom = data[0] != 0;
            } else if ("regff72".equals(blockName)) {
                state.regFF72 = data[0] & 0xff;
            } else if ("regff73".equals(blockName)) {
                state.regFF73 = data[0] & 0xff;
            } else if ("regff74".equals(blockName)) {
                state.regFF74 = data[0] & 0xff;
            } else if ("regff75".equals(blockName)) {
                state.regFF75 = data[0] & 0xff;
            } else if ("s_st1".equals(blockName)) {
                state.s_st1 = readArray(data);
            } else if ("s_st2".equals(blockName)) {
                state.s_st2 = readArray(data);
            } else if ("s_ch1".equals(blockName)) {
                state.s_ch1 = readArray(data);
            } else if ("ch3regs".equals(blockName)) {
                state.ch3regs = readArray(data);
            } else if ("ch3wave".equals(blockName)) {
                state.ch3wave = readArray(data);
            } else if ("ch3startts".equals(blockName)) {
                state.ch3StartTs = readInt(data);
            } else if ("ch3startsample".equals(blockName)) {
                state.ch3startSample = readInt(data);
            } else if ("ch3firstsample".equals(blockName)) {
                state.ch3firstSample = data[0] != 0;
            } else if ("s_st3".equals(blockName)) {
                state.s_st3 = readArray(data);
            } else if ("sgb_xfer_startbit".equals(blockName)) {
                state.sgb_xfer_startbit = data[0] & 0xff;
            } else if ("sgb_xfer_busy".equals(blockName)) {
                state.sgb_xfer_busy = data[0] & 0xff;
            } else if ("sgb_xfer_offset".equals(blockName)) {
                state.sgb_xfer_offset = readInt(data);
            } else if ("sgb_xfer_data".equals(blockName)) {
                state.sgb_xfer_data = readArray(data);
            } else if ("sgb_joypad_max".equals(blockName)) {
                state.sgb_joypad_max = readInt(data);
            } else if ("sgb_joypad_current".equals(blockName)) {
                state.sgb_joypad_current = readInt(data);
            } else if ("sgb_joypad_done".equals(blockName)) {
                state.sgb_joypad_done = readInt(data);
            } else if ("sgb_screen_frozen".equals(blockName)) {
                state.sgb_screen_frozen = readInt(data);
            } else if ("sgb_chardata".equals(blockName)) {
                state.sgb_chardata = readArray(data);
            } else if ("sgb_pct_map".equals(blockName)) {
                state.sgb_pct_map = readArray(data);
            } else if ("sgb_pal2".equals(blockName)) {
                state.sgb_pal2 = readArray(data);
            } else if ("sgb_pal".equals(blockName)) {
                state.sgb_pal = readArray(data);
            } else if ("sgb_rampal".equals(blockName)) {
                state.sgb_rampal = readArray(data);
            } else if ("sgb_trn_status".equals(blockName)) {
                state.sgb_trn_status = readInt(data);
            } else if ("sgb_trn_select".equals(blockName)) {
                state.sgb_trn_select = readInt(data);
            } else if ("sgb_chr_trn_select".equals(blockName)) {
                state.sgb_chr_trn_select = readInt(data);
            } else if ("sgb_hasborder".equals(blockName)) {
                state.sgb_hasborder = data[0] != 0;
            } else if ("sgb_atf".equals(blockName)) {
                state.sgb_atf = readArray(data);
            } else if ("sgb_attr2".equals(blockName)) {
                state.sgb_attr2 = readArray(data);
            } else if ("sgb_attr".equals(blockName)) {
                state.sgb_attr = readArray(data);
            } else if ("sgb_mltreq_done".equals(blockName)) {
                state.sgb_mltreq_done = data[0] != 0;
            } else if ("sgb_packet_max".equals(blockName)) {
                state.sgb_packet_max = readInt(data);
            } else if ("sgb_packet_current".equals(blockName)) {
                state.sgb_packet_current = readInt(data);
            } else if ("sgb_packet_data".equals(blockName)) {
                state.sgb_packet_data = readArray(data);
            } else if ("sgb_hidden".equals(blockName)) {
                state.sgb_hidden = data[0] != 0;
            } else if ("sgb_initialborder".equals(blockName)) {
                state.sgb_initialBorder = data[0] != 0;
            } else if ("sgb_palset".equals(blockName)) {
                state.sgb_palset = data[0] != 0;
            } else if ("sgb_pct_prn_time".equals(blockName)) {
                state.sgb_pct_prn_time = readInt(data);
            } else if ("rombank0".equals(blockName)) {
                state.rombank0 = readInt(data);
            } else if ("mbcbank0_lockedmode".equals(blockName)) {
                state.mbcbank0_lockedmode = data[0] != 0;
            } else if ("mbc3l".equals(blockName)) {
                state.mbc3l = data[0] & 0xff;
            } else if ("mbc3t".equals(blockName)) {
                state.mbc3t = readArray(data);
            } else if ("mbc3tl".equals(blockName)) {
                state.mbc3tl = readArray(data);
            } else if ("ROMB".equals(blockName)) {
                state.romb = readInt(data);
            } else if ("irombank".equals(blockName)) {
                state.irombank = readInt(data);
            } else if ("SRMB".equals(blockName)) {
                state.srmb = readInt(data);
            } else if ("isrambank".equals(blockName)) {
                state.isrambank = readInt(data);
            } else if ("sramenable".equals(blockName)) {
                state.sramEnable = data[0] != 0;
            } else if ("SRAM".equals(blockName)) {
                state.sram = readArray(data);
            } else if ("mbc1mode".equals(blockName)) {
                state.mbc1mode = data[0] != 0;
            } else if ("rtc_interval".equals(blockName)) {
                state.rtc_interval = readInt(data);
            } else if ("rtc_fraction".equals(blockName)) {
                state.rtc_fraction = readInt(data);
            } else {
                if (PRINT_UNSUPPORTED_BLOCKS)
                    System.out.println("Unsupported block " + blockName + " of size " + blockSize);
                // ignore
            }

            blockName = readString(input);
        }
        input.close();

        // A file with no block names at all leaves first set, and is treated like a wrong
        // signature.
        if (first) {
            return null;
        }

        if (state.wram == null || state.hram == null) {
            throw new IOException("Savestate is invalid");
        }

        // The file has no initialisation flags, so every WRAM and HRAM byte is marked as
        // initialised, sized to whatever arrays the file supplied.
        state.wramInitialized = new boolean[state.wram.length];
        Arrays.fill(state.wramInitialized, true);
        state.hramInitialized = new boolean[state.hram.length];
        Arrays.fill(state.hramInitialized, true);


        // The romFile argument is used only when the file named no ROM or the named one cannot be
        // found.
        if (state.romFile == null || !state.romFile.exists()) {
            state.romFile = romFile;
        }

        return state;
    }

    /**
     * Reads one NUL-terminated name of at most 255 bytes. Clean EOF before any byte returns null,
     * which ends load's loop. EOF after some bytes throws IllegalArgumentException. 256 bytes
     * without a terminator also return null, which load treats as the end of the file.
     */
    private static String readString(InputStream input) throws IOException {
        byte[] buffer = new byte[256];
        int bufferLength = 0;
        while (bufferLength < buffer.length) {
            int nextByte = input.read();
            if (nextByte < 0) {
                if (bufferLength != 0)
                    throw new IllegalArgumentException("Unexpected EOF");
                return null;
            }
            if (nextByte == 0) {
                return new String(buffer, 0, bufferLength);
            }
            buffer[bufferLength++] = (byte) nextByte;
        }
        return null;
    }

    @Override
    public void writeToFile(File file) throws IOException {
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        // Shared little-endian scratch buffer. Each write helper fills it with one header and
        // value, then flushes and clears it, so it is empty between blocks. It must also hold the
        // whole BESS tail built after the last block; exceeding its 768 bytes throws
        // BufferOverflowException.
        ByteBuffer bb = ByteBuffer.allocate(768).order(ByteOrder.LITTLE_ENDIAN);
        int backoff = 0;

        // The signature block has size 0 and no data, so load() reads an empty array for it. Its
        // header and the rommd5 header are flushed together by the next writeByteBuffer.
        putBlockHeader(BGB_SIGNATURE, 0, bb);
        putBlockHeader("rommd5", md5.length, bb);
        backoff += writeByteBuffer(output, bb);
        output.write(md5);
        backoff += md5.length;

        // Only the bare file name is stored, and its byte length is taken from the same getBytes()
        // encoding that is written.
        putBlockHeader("romfile", romFile.getName().getBytes().length, bb);
        backoff += writeByteBuffer(output, bb);
        output.write(romFile.getName().getBytes());
        backoff += romFile.getName().getBytes().length;

        // The size uses version.length() (chars) while the data uses getBytes(), so the two match
        // only while every character encodes to one byte.
        putBlockHeader("version", version.length(), bb);
        backoff += writeByteBuffer(output, bb);
        output.write(version.getBytes());
        backoff += version.length();

        // data offsets point past the block header (name, terminator and 4-byte size)
        int w3off, soff = 0, spal = 0, spal2 = 0, soff2 = 0, soffatf = 0, soffattr2 = 0, srampal = 0;
        backoff += writeBooleanBlock("gbcmode", gbcMode, bb, output);
        backoff += writeBooleanBlock("gbamode", gbaMode, bb, output);
        backoff += writeBooleanBlock("gbchw", gbchw, bb, output);
        backoff += writeBooleanBlock("sgbmode", sgbMode, bb, output);
        backoff += writeBooleanBlock("sgbbootvalues", sgbBootValues, bb, output);
        backoff += writeShortBlock("AF", af, bb, output);
        backoff += writeShortBlock("BC", bc, bb, output);
        backoff += writeShortBlock("DE", de, bb, output);
        backoff += writeShortBlock("HL", hl, bb, output);
        backoff += writeShortBlock("PC", pc, bb, output);
        backoff += writeShortBlock("SP", sp, bb, output);
        backoff += writeBooleanBlock("IME", ime, bb, output);
        backoff += writeBooleanBlock("IMA", ima, bb, output);
        backoff += writeBooleanBlock("HALT", halted, bb, output);
        backoff += writeBooleanBlock("STOP", stopped, bb, output);
        backoff += writeBooleanBlock("stopnoblank", stopNoBlank, bb, output);
        backoff += writeBooleanBlock("previme", prevIme, bb, output);
        backoff += writeByteBlock("lastopc", lastOpCode, bb, output);
        backoff += writeByteBlock("clkopc2", clkOpc2, bb, output);
        backoff += writeByteBlock("clkopc", clkOpc, bb, output);
        backoff += writeByteBlock("memtimereg", memTimeReg, bb, output);
        backoff += writeByteBlock("RJOY", rjoy, bb, output);
        backoff += writeByteBlock("SB", sb, bb, output);
        backoff += writeByteBlock("SC", sc, bb, output);
        backoff += writeByteBlock("linkstatus", linkStatus, bb, output);
        backoff += writeByteBlock("DIV", div, bb, output);
        backoff += writeByteBlock("TIMA", tima, bb, output);
        backoff += writeByteBlock("TMA", tma, bb, output);
        backoff += writeByteBlock("TAC", tac, bb, output);
        backoff += writeByteBlock("IF", _if, bb, output);
        backoff += writeByteBlock("IE", ie, bb, output);
        backoff += writeByteBlock("LCDC", lcdc, bb, output);
        backoff += writeByteBlock("STAT", stat, bb, output);
        backoff += writeByteBlock("SCY", scy, bb, output);
        backoff += writeByteBlock("SCX", scx, bb, output);
        backoff += writeByteBlock("LY", ly, bb, output);
        backoff += writeByteBlock("LYC", lyc, bb, output);
        backoff += writeByteBlock("WINY", winy, bb, output);
        backoff += writeByteBlock("WINX", winx, bb, output);
        backoff += writeByteBlock("DMA", dma, bb, output);
        backoff += writeIntBlock("oamdmaleft", oamDmaLeft, bb, output);
        backoff += writeIntBlock("divider", divider, bb, output);
        backoff += writeLongBlock("totalclks", totalClks, bb, output);
        backoff += writeIntBlock("vidtime", vidTime, bb, output);
        backoff += writeIntBlock("ilines", iLines, bb, output);
        backoff += writeIntBlock("vidstatus", vidStatus, bb, output);
        backoff += writeIntBlock("lcdpos", lcdPos, bb, output);
        backoff += writeBooleanBlock("lcdint", lcdInt, bb, output);
        backoff += writeBooleanBlock("delayedlcdint", delayedLcdInt, bb, output);
        backoff += writeByteBlock("vidinacc", vidInAcc, bb, output);
        backoff += writeByteBlock("spriteduration", spriteDuration, bb, output);
        backoff += writeByteBlock("spriteduration2", spriteDuration2, bb, output);
        backoff += writeBooleanBlock("cpuquirk", cpuQuirk, bb, output);


        // Offsets are computed before each writeBlock call because backoff only advances after the
        // call. The offset skips the name, the NUL and the 4-byte size.
        int soam = backoff + "OAM\0".length() + 4;
        backoff += writeBlock("OAM", oam, bb, output);
        int shram = backoff + "HRAM\0".length() + 4;
        backoff += writeBlock("HRAM", hram, bb, output);
        backoff += writeByteBlock("BGP", bgp, bb, output);
        // Packs OBP1 into the high byte, so the little-endian short is written as OBP0, then OBP1.
        backoff += writeShortBlock("OBP", obp1 << 8 | obp0, bb, output);
        backoff += writeBooleanBlock("dmgbootrompal", dmgBootRomPal, bb, output);
        backoff += writeByteBlock("KEY1", key1, bb, output);
        backoff += writeByteBlock("VBK", vbk, bb, output);
        backoff += writeByteBlock("HDMA1", hdma1, bb, output);
        backoff += writeByteBlock("HDMA2", hdma2, bb, output);
        backoff += writeByteBlock("HDMA3", hdma3, bb, output);
        backoff += writeByteBlock("HDMA4", hdma4, bb, output);
        backoff += writeByteBlock("HDMA5", hdma5, bb, output);
        backoff += writeByteBlock("IR", ir, bb, output);
        backoff += writeByteBlock("BCPS", bcps, bb, output);
        backoff += writeByteBlock("OCPS", ocps, bb, output);
        backoff += writeByteBlock("SVBK", svbk, bb, output);

        // CPAL data offset, or 0 when there are no CGB palettes; in that case writeBlock also
        // emits nothing. The object palettes start 64 bytes after the background palettes, which
        // gives cpalb.
        int spalb = cpal != null ? backoff + "CPAL\0".length() + 4 : 0;
        int cpalb = spalb >= 0 ? spalb + 64 : 0;
        backoff += writeBlock("CPAL", cpal, bb, output);

        int swram = backoff + "WRAM\0".length() + 4;
        backoff += writeBlock("WRAM", wram, bb, output);

        int svram = backoff + "VRAM\0".length() + 4;
        backoff += writeBlock("VRAM", vram, bb, output);
        backoff += writeBooleanBlock("oddmode", oddMode, bb, output);
        backoff += writeIntBlock("speedswitchleft", speedSwitchLeft, bb, output);
        backoff += writeByteBlock("readeolquirkcount", readEolQuirkCount, bb, output);
        backoff += writeBooleanBlock("speedswitchlastwashalt", speedSwitchLastWasHalt, bb, output);
        backoff += writeBooleanBlock("hadbootrom", hadBootrom, bb, output);
        backoff += writeByteBlock("regff72", regFF72, bb, output);
        backoff += writeByteBlock("regff73", regFF73, bb, output);
        backoff += writeByteBlock("regff74", regFF74, bb, output);
        backoff += writeByteBlock("regff75", regFF75, bb, output);
        backoff += writeBlock("s_st1", s_st1, bb, output);
        backoff += writeBlock("s_st2", s_st2, bb, output);
        backoff += writeBlock("s_ch1", s_ch1, bb, output);
        backoff += writeBlock("ch3regs", ch3regs, bb, output);
        backoff += writeBlock("ch3wave", ch3wave, bb, output);
        backoff += writeIntBlock("ch3startts", ch3StartTs, bb, output);
        backoff += writeIntBlock("ch3startsample", ch3startSample, bb, output);
        backoff += writeBooleanBlock("ch3firstsample", ch3firstSample, bb, output);
        // Null arrays, such as s_st3 for converted states, produce no block and add nothing to
        // backoff.
        backoff += writeBlock("s_st3", s_st3, bb, output);

        // SGB data is written only when sgb_chardata was loaded; the constructor never sets it.
        // The offsets of seven of these arrays are kept for the BESS SGB block.
        if (sgb_chardata != null) {
            backoff += writeByteBlock("sgb_xfer_startbit", sgb_xfer_startbit, bb, output);
            backoff += writeByteBlock("sgb_xfer_busy", sgb_xfer_busy, bb, output);
            backoff += writeIntBlock("sgb_xfer_offset", sgb_xfer_offset, bb, output);
            backoff += writeBlock("sgb_xfer_data", sgb_xfer_data, bb, output);
            backoff += writeIntBlock("sgb_joypad_max", sgb_joypad_max, bb, output);
            backoff += writeIntBlock("sgb_joypad_current", sgb_joypad_current, bb, output);
            backoff += writeIntBlock("sgb_joypad_done", sgb_joypad_done, bb, output);
            backoff += writeIntBlock("sgb_screen_frozen", sgb_screen_frozen, bb, output);
            soff = backoff + "sgb_chardata\0".length() + 4;
            backoff += writeBlock("sgb_chardata", sgb_chardata, bb, output);
            soff2 = backoff + "sgb_pct_map\0".length() + 4;
            backoff += writeBlock("sgb_pct_map", sgb_pct_map, bb, output);
            spal2 = backoff + "sgb_pal2\0".length() + 4;
            backoff += writeBlock("sgb_pal2", sgb_pal2, bb, output);
            // the palette data referenced by BESS starts 128 bytes into sgb_pal
            spal = backoff + "sgb_pal\0".length() + 4 + 128;
            backoff += writeBlock("sgb_pal", sgb_pal, bb, output);
            srampal = backoff + "sgb_rampal\0".length() + 4;
            backoff += writeBlock("sgb_rampal", sgb_rampal, bb, output);
            backoff += writeIntBlock("sgb_trn_status", sgb_trn_status, bb, output);
            backoff += writeIntBlock("sgb_trn_select", sgb_trn_select, bb, output);
            backoff += writeIntBlock("sgb_chr_trn_select", sgb_chr_trn_select, bb, output);
            backoff += writeBooleanBlock("sgb_hasborder", sgb_hasborder, bb, output);
            soffatf = backoff + "sgb_atf\0".length() + 4;
            backoff += writeBlock("sgb_atf", sgb_atf, bb, output);
            soffattr2 = backoff + "sgb_attr2\0".length() + 4;
            backoff += writeBlock("sgb_attr2", sgb_attr2, bb, output);
            backoff += writeBlock("sgb_attr", sgb_attr, bb, output);
            backoff += writeBooleanBlock("sgb_mltreq_done", sgb_mltreq_done, bb, output);
            backoff += writeIntBlock("sgb_packet_max", sgb_packet_max, bb, output);
            backoff += writeIntBlock("sgb_packet_current", sgb_packet_current, bb, output);
            backoff += writeBlock("sgb_packet_data", sgb_packet_data, bb, output);
            backoff += writeBooleanBlock("sgb_hidden", sgb_hidden, bb, output);
            backoff += writeBooleanBlock("sgb_initialborder", sgb_initialBorder, bb, output);
            backoff += writeBooleanBlock("sgb_palset", sgb_palset, bb, output);
            backoff += writeIntBlock("sgb_pct_prn_time", sgb_pct_prn_time, bb, output);
        }
        backoff += writeIntBlock("rombank0", rombank0, bb, output);
        backoff += writeBooleanBlock("mbcbank0_lockedmode", mbcbank0_lockedmode, bb, output);
        backoff += writeByteBlock("mbc3l", mbc3l, bb, output);
        backoff += writeBlock("mbc3t", mbc3t, bb, output);
        backoff += writeBlock("mbc3tl", mbc3tl, bb, output);
        backoff += writeIntBlock("ROMB", romb, bb, output);
        backoff += writeIntBlock("irombank", irombank, bb, output);
        backoff += writeIntBlock("SRMB", srmb, bb, output);
        backoff += writeIntBlock("isrambank", isrambank, bb, output);
        backoff += writeBooleanBlock("sramenable", sramEnable, bb, output);
        // Offset of the SRAM data. SRAM is written even when empty, in which case the block has
        // size 0 and the offset points just past its header.
        w3off = backoff + "SRAM\0".length() + 4;
        backoff += writeBlock("SRAM", sram, bb, output);
        backoff += writeBooleanBlock("mbc1mode", mbc1mode, bb, output);
        backoff += writeIntBlock("rtc_interval", rtc_interval, bb, output);
        backoff += writeIntBlock("rtc_fraction", rtc_fraction, bb, output);

        // From here the BESS tail accumulates in bb without being flushed. BESS block headers
        // carry the block's name text and a 4-byte size, with no NUL terminator.
        putBlockHeader(BESSSaveState.Block.NAME, Emulicious.TITLE.length(), bb);
        bb.put(Emulicious.TITLE.getBytes());

        // CORE size 208 = 2+2 version, 4 model, 12 for six register pairs, 4 flag bytes, 128 I/O
        // bytes, and 14 ints (seven size/offset pairs for WRAM, VRAM, SRAM, OAM, HRAM, background
        // palettes and object palettes).
        putBlockHeader(BESSSaveState.Block.CORE, 208, bb);
        bb.putShort(BESS_VERSION_MAJOR);
        bb.putShort(BESS_VERSION_MINOR);
        bb.put((gbchw ? BESS_MODEL_IDENTIFIER_GBC : (sgbMode ? BESS_MODEL_IDENTIFIER_SGB : BESS_MODEL_IDENTIFIER_DMG)).getBytes());
        bb.putShort((short) pc);
        bb.putShort((short) af);
        bb.putShort((short) bc);
        bb.putShort((short) de);
        bb.putShort((short) hl);
        bb.putShort((short) sp);
        bb.put((byte) (ime ? 1 : 0));
        bb.put((byte) ie);
        // Execution state byte: 2 when stopped, which takes precedence, 1 when halted, 0 when
        // running. The next byte is written as 0.
        bb.put((byte) (stopped ? 2 : (halted ? 1 : 0)));
        bb.put((byte) 0);

        // The 128 I/O register bytes for 0xFF00 to 0xFF7F, built the same way getHRam builds them.
        // IE is written separately above.
        putBuffer(collectMemoryMapped(new int[128]), bb);

        bb.putInt(wram.length);
        bb.putInt(swram);
        bb.putInt(vram.length);
        bb.putInt(svram);
        bb.putInt(sram != null ? sram.length : 0);
        bb.putInt(w3off);
        bb.putInt(oam.length);
        bb.putInt(soam);
        bb.putInt(hram.length);
        bb.putInt(shram);
        bb.putInt(cpal != null ? 64 : 0);
        bb.putInt(spalb);
        // The object palette size is whatever follows the first 64 CPAL bytes, which is 64 for the
        // 0x80-entry array built by setLCDstate.
        bb.putInt(cpal != null ? cpal.length - 64 : 0);
        bb.putInt(cpalb);

        try {
            // Replays the cartridge state through a fresh GBCartridge to get a list of (address,
            // value) writes. Each pair becomes a 2-byte address and a 1-byte value, so 4 ints give
            // 2 writes and a 6-byte block. Any exception is printed and the MBC block is skipped,
            // while the rest of the tail is still written.
            GBCartridge.WriteBasedState cstate = makeCartridgeState().toWriteBased();
            if (cstate != null) {
                int[] writes = cstate.getWrites();
                if (writes != null) {
                    putBlockHeader(BESSSaveState.Block.MBC, writes.length / 2 * 3, bb);
                    for (int i = 0; i < writes.length; i += 2) {
                        bb.putShort((short) writes[i]);
                        bb.put((byte) writes[i + 1]);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sgb_chardata != null) {
            int[] offsets = new int[7];
            offsets[0] = soff;
            offsets[1] = soff2;
            offsets[2] = spal;
            offsets[3] = spal2;
            offsets[4] = srampal;
            offsets[5] = soffattr2;
            offsets[6] = soffatf;
            int[] sizes = new int[offsets.length];
            sizes[0] = sgb_chardata.length;
            sizes[1] = sgb_pct_map != null ? sgb_pct_map.length : 0;
            sizes[2] = sgb_pal != null ? sgb_pal.length - 4 * 32 : 0;
            sizes[3] = sgb_pal2 != null ? sgb_pal2.length : 0;
            sizes[4] = sgb_rampal != null ? sgb_rampal.length : 0;
            sizes[5] = sgb_attr2 != null ? sgb_attr2.length : 0;
            sizes[6] = sgb_atf != null ? sgb_atf.length : 0;
            // Seven (size, offset) int pairs plus one byte: 7 * 2 * 4 + 1 = 57 bytes. The pair
            // order here follows the offsets array, which differs from the order in which the
            // arrays were written to the file.
            putBlockHeader(BESSSaveState.Block.SGB, offsets.length * 2 * 4 + 1, bb);
            for (int i = 0; i < offsets.length; i++) {
                bb.putInt(sizes[i]);
                bb.putInt(offsets[i]);
            }
            // High nibble is the joypad count, raised to at least 1; low nibble is the current
            // joypad. For example, max 0 and current 0 give 0x10, and max 4 and current 2 give
            // 0x42.
            bb.put((byte) (Math.max(1, sgb_joypad_max) << 4 | sgb_joypad_current));
        }

        putBlockHeader(BESSSaveState.Block.END, 0, bb);
        // The footer holds the absolute offset of the tail's first byte, which is the data of the
        // BESS block about to be written (backoff + 5 + 4), followed by the four-byte "BESS"
        // marker. This places the marker in the last 4 bytes of the file.
        bb.putInt(backoff + "BESS\0".length() + 4);
        bb.put("BESS".getBytes());
        // Copies the accumulated tail out of bb and clears it, because writeBlock reuses bb for
        // the outer block header.
        byte[] tail = Arrays.copyOf(bb.array(), bb.position());
        bb.clear();

        // The tail is wrapped as an ordinary named block, so load() reads it as an unknown block
        // and skips it.
        writeBlock("BESS", tail, bb, output);
        output.close();
    }

    /**
     * Booleans are stored as a single 0 or 1 byte, which load() reads back as data[0] != 0.
     */
    private static int writeBooleanBlock(String name, boolean value, ByteBuffer bb, OutputStream output) throws IOException {
        return writeByteBlock(name, value ? 1 : 0, bb, output);
    }

    /**
     * Each typed helper writes one header with a fixed size, the value in little-endian order, and
     * flushes. It returns the total byte count so the caller can keep backoff exact.
     */
    private static int writeByteBlock(String name, int value, ByteBuffer bb, OutputStream output) throws IOException {
        putBlockHeader(name, 1, bb);
        bb.put((byte) value);
        return writeByteBuffer(output, bb);
    }

    private static int writeShortBlock(String name, int value, ByteBuffer bb, OutputStream output) throws IOException {
        putBlockHeader(name, 2, bb);
        bb.putShort((short) value);
        return writeByteBuffer(output, bb);
    }

    private static int writeIntBlock(String name, int value, ByteBuffer bb, OutputStream output) throws IOException {
        putBlockHeader(name, 4, bb);
        bb.putInt(value);
        return writeByteBuffer(output, bb);
    }

    private static int writeLongBlock(String name, long value, ByteBuffer bb, OutputStream output) throws IOException {
        putBlockHeader(name, 8, bb);
        bb.putLong(value);
        return writeByteBuffer(output, bb);
    }

    /**
     * Emits nothing and returns 0 for a null array, so optional arrays simply vanish from the file
     * without disturbing the offset arithmetic.
     */
    private static int writeBlock(String name, int[] data, ByteBuffer bb, OutputStream output) throws IOException {
        int written = 0;
        if (data != null) {
            putBlockHeader(name, data.length, bb);
            written += writeByteBuffer(output, bb);
            written += writeBuffer(output, data);
        }
        return written;
    }

    /**
     * Used only for the final BESS block, after which no offset is needed, so it does not report a
     * byte count.
     */
    private static void writeBlock(String name, byte[] data, ByteBuffer bb, OutputStream output) throws IOException {
        if (data != null) {
            putBlockHeader(name, data.length, bb);
            writeByteBuffer(output, bb);
            output.write(data);
        }
    }

    /**
     * Header for the block format read by load(): name bytes, one NUL, then a 4-byte size in bb's
     * little-endian order.
     */
    private static void putBlockHeader(String name, int size, ByteBuffer bb) {
        bb.put(name.getBytes());
        bb.put((byte) 0);
        bb.putInt(size);
    }

    /**
     * Flushes what bb holds to the output and empties it for reuse. The returned count is bb's
     * position before clearing.
     */
    private static int writeByteBuffer(OutputStream output, ByteBuffer bb) throws IOException {
        int written = bb.position();
        output.write(bb.array(), 0, bb.position());
        bb.clear();
        return written;
    }

    /**
     * Narrows each int to its low 8 bits, so values outside 0..255 wrap.
     */
    private static int writeBuffer(OutputStream output, int[] buffer) throws IOException {
        byte[] buffer2 = new byte[buffer.length];
        for (int i = 0; i < buffer2.length; i ++) {
            buffer2[i] = (byte) buffer[i];
        }
        output.write(buffer2);
        return buffer2.length;
    }

    /**
     * Appends the low byte of each int to bb without writing to the output, for building the BESS
     * tail in memory.
     */
    private static void putBuffer(int[] buffer, ByteBuffer bb) {
        for (int i = 0; i < buffer.length; i ++) {
            bb.put((byte) buffer[i]);
        }
    }

    /**
     * BESS header: the block's toString() bytes and a 4-byte size, with no terminator, unlike the
     * NUL-terminated headers above.
     */
    private static void putBlockHeader(BESSSaveState.Block block, int size, ByteBuffer bb) {
        bb.put(block.toString().getBytes());
        bb.putInt(size);
    }

    /**
     * Fills indices 0 to 127 of mem with the I/O register bytes at 0xFF00+index. Unlisted
     * addresses read 0xff, and several registers get their unreadable bits forced to 1 by OR
     * masks. Larger arrays keep their other entries; getHRam relies on that to add IE and HRAM. It
     * needs ch3regs, s_ch1 and s_st1 to be non-null.
     */
    protected int[] collectMemoryMapped(int[] mem) {
        for (int i = 0; i < 128; i ++) {
            mem[i] = 0xff;
        }

        mem[0] = rjoy;
        mem[1] = sb;
        mem[2] = sc;
        mem[4] = div;
        mem[5] = tima;
        mem[6] = tma;
        mem[7] = tac;
        mem[0xf] = _if;
        // Wave RAM goes at 0x30 onward. A ch3regs longer than 0x50 entries would run past index
        // 127.
        for (int i=0;i<ch3regs.length;i++)
            mem[0xff30 - 0xff00 + i] = ch3regs[i];
        mem[0x4a] = winy;
        mem[0x4b] = winx;
        // Only bit 0 of VBK and bits 0 to 2 of SVBK come from the fields; the rest are forced to
        // 1. For example, vbk 1 gives 0xff and vbk 0 gives 0xfe.
        mem[0x4f] = 0xfe | vbk;
        mem[0x41] = stat;
        mem[0x42] = scy;
        mem[0x43] = scx;
        mem[0x6a] = 0x40 | ocps;
        // Registers 0x4C and 0x50 to 0x54 are always reported as 0xff here; the HDMA source and
        // destination values appear only in getState's LCD view.
        mem[0x4c] = 0xff;
        mem[0x49] = obp1;
        mem[0x48] = obp0;
        mem[0x45] = lyc;
        mem[0x44] = ly;
        mem[0x40] = lcdc;
        mem[0x55] = hdma5;
        mem[0x54] = 0xff;
        mem[0x53] = 0xff;
        mem[0x52] = 0xff;
        mem[0x51] = 0xff;
        mem[0x50] = 0xff;
        mem[0x46] = dma;
        mem[0x68] = 0x40 | bcps;
        mem[0x47] = bgp;
        mem[0x4d] = key1;
        mem[0x70] = 0xf8 | svbk;


        mem[0x72] = regFF72;
        mem[0x73] = regFF73;
        mem[0x74] = regFF74;
        mem[0x75] = regFF75;

        mem[0x56] = ir;

        // The sound registers are rebuilt from the same s_ch1 and s_st1 indices that setSoundState
        // fills, with write-only bits masked to 1. NR44 is rebuilt from its single stored bit, for
        // example 1 gives 0xbf | 0x40 = 0xff.
        mem[0x23] = 0xbf | ((s_ch1[0x53] & 1) << 6);
        mem[0x22] = s_st1[0x15];
        mem[0x21] = s_ch1[0x55];
        mem[0x20] = 0xff;
        mem[0x1e] = 0xbf | s_ch1[0x39];
        mem[0x1d] = 0xff;
        mem[0x1c] = 0x9f | s_ch1[0x4b];
        mem[0x1b] = 0xff;
        mem[0x1a] = 0x7f | ((s_st1[0x1a] & 1) << 7);
        mem[0x19] = 0xbf | s_ch1[0x23];
        mem[0x18] = 0xff;
        mem[0x17] = s_ch1[0x29];
        mem[0x16] = 0x3f | s_ch1[0x28];
        mem[0x14] = 0xbf | s_ch1[0x0d];
        mem[0x13] = 0xff;
        mem[0x12] = s_ch1[0x13];
        mem[0x11] = 0x3f | s_ch1[0x12];
        mem[0x10] = 0x80 | s_st1[0x14];
        mem[0x24] = s_st1[0x16];
        mem[0x25] = s_st1[0x17];
        mem[0x26] = s_st1[0x18];

        return mem;
    }

    /**
     * Builds a read-only cartridge view over the current fields. Reads are live, so later field
     * changes show through, and clone() returns the same object. Clock getters report zero and
     * getClockLastTime() reports null.
     */
    GBCartridge.RegularState makeCartridgeState() {
        return new GBCartridge.UnmodifiableRegularState() {
            @Override
            public GBCartridge.State clone() {
                return this;
            }

            @Override
            public GBCartridge.WriteBasedState toWriteBased() {
                try {
                    final GBCartridge cartridge = new GBCartridge(romFile.getPath(), null) {

                        @Override
                        protected void enableShutdownHook() {
                        }

                        @Override
                        protected void writeRAMtoFile() {
                        }

                        @Override
                        protected boolean readRAMfromFile() {
                            return false;
                        }
                    };
                    // Passing false selects GBCartridge.setState's alternate mode for that flag;
                    // the result is read straight back with getState().
                    cartridge.setState(this, false);
                    return cartridge.getState().toWriteBased();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public int getROMBankNumber() {
                return romb;
            }

            @Override
            public int getRAMBankNumber() {
                return srmb;
            }

            @Override
            public boolean isModeRam() {
                return mbc1mode;
            }

            @Override
            public boolean isRamEnabled() {
                return sramEnable;
            }

            @Override
            public int[] getRAM() {
                // Returns the field array itself, so a caller that changes it changes this save
                // state.
                return sram;
            }

            @Override
            public int getClockCycles() {
                return 0;
            }

            @Override
            public int getClockSeconds() {
                return 0;
            }

            @Override
            public int getClockMinutes() {
                return 0;
            }

            @Override
            public int getClockLatchedSeconds() {
                return 0;
            }

            @Override
            public int getClockLatchedMinutes() {
                return 0;
            }

            @Override
            public int getClockLatchedHours() {
                return 0;
            }

            @Override
            public int getClockLatchedDays() {
                return 0;
            }

            @Override
            public int getClockLatchedControl() {
                return 0;
            }

            @Override
            public Date getClockLastTime() {
                return null;
            }

            @Override
            public int getClockHours() {
                return 0;
            }

            @Override
            public int getClockDays() {
                return 0;
            }

            @Override
            public int getClockControl() {
                return 0;
            }
        };
    }

    @Override
    public GameBoy.State getState() {
        return new GameBoy.UnmodifiableState() {
            @Override
            public GameBoy.State clone() {
                return this;
            }

            @Override
            public boolean isPrevSTATline() {
                return lcdInt;
            }

            @Override
            public boolean isDoubleSpeed() {
                // Double speed requires CGB mode and KEY1 bit 7 set. For example, key1 0xfe yields
                // true only when gbcMode is set.
                if (gbcMode && (key1 & 0x80) != 0)
                    return true;
                return false;
            }

            @Override
            public boolean isDmgMode() {
                return !gbcMode;
            }

            @Override
            public boolean isBootROMenabled() {
                return false;
            }

            @Override
            public boolean isStopped() {
                return stopped;
            }

            @Override
            public int getDmaCounter() {
                return 0;
            }

            @Override
            public int getDmaSource() {
                return 0;
            }

            @Override
            public int getTimerDMA() {
                return 0;
            }

            @Override
            public boolean isDmaJustStarted() {
                return false;
            }

            @Override
            public boolean isDmaStillRunning() {
                return false;
            }

            @Override
            public int[] getWRam() {
                return wram;
            }

            @Override
            public GameBoy.TIMAState getTimaState() {
                return GameBoy.TIMAState.REGULAR;
            }

            @Override
            public GBSoundController.State getSoundState() {
                return new GBSoundController.UnmodifiableState() {
                    @Override
                    public GBSoundController.State clone() {
                        return this;
                    }

                    @Override
                    public boolean isWaveChannelJustEnabled() {
                        return false;
                    }

                    @Override
                    public int[] getWavePatternRAM() {
                        // Always 16 bytes taken from the start of ch3regs, which must therefore
                        // hold at least 16 entries.
                        int[] wavePatternRAM = new int[16];
                        for (int i=0;i<wavePatternRAM.length;i++)
                            wavePatternRAM[i] = ch3regs[i];
                        return wavePatternRAM;

                    }

                    @Override
                    public int getVolume(int i) {
                        // The envelope's current volume is not kept; a channel goes on at the
                        // initial volume in bits 4-7 of its NRx2. The wave channel has none.
                        switch (i) {
                            case 0:
                                return getRegNR12() >> 4;
                            case 1:
                                return getRegNR22() >> 4;
                            case 3:
                                return getRegNR42() >> 4;
                        }
                        return 0;
                    }

                    @Override
                    public int getSample(int i) {
                        return 0;
                    }

                    @Override
                    public int getLength(int i) {
                        return 0;
                    }

                    @Override
                    public int getRegNR52() {
                        return s_st1[0x18];
                    }

                    @Override
                    public int getRegNR51() {
                        return s_st1[0x17];
                    }

                    @Override
                    public int getRegNR50() {
                        return s_st1[0x16];
                    }

                    // Rebuilt from the single stored bit: stored 1 gives 0x40, stored 0 gives 0.
                    @Override
                    public int getRegNR44() {
                        return (s_ch1[0x53] & 1) << 6;
                    }

                    @Override
                    public int getRegNR43() {
                        return s_st1[0x15];
                    }

                    @Override
                    public int getRegNR42() {
                        return s_ch1[0x55];
                    }

                    @Override
                    public int getRegNR41() {
                        return s_ch1[0x54];
                    }

                    @Override
                    public int getRegNR34() {
                        return s_ch1[0x39];
                    }

                    @Override
                    public int getRegNR33() {
                        return s_ch1[0x38];
                    }

                    @Override
                    public int getRegNR32() {
                        return s_ch1[0x4B];
                    }

                    @Override
                    public int getRegNR31() {
                        return s_ch1[0x4A];
                    }

                    @Override
                    public int getRegNR30() {
                        return (s_st1[0x1A] & 1) << 7;
                    }

                    @Override
                    public int getRegNR24() {
                        return s_ch1[0x23];
                    }

                    @Override
                    public int getRegNR23() {
                        return s_ch1[0x22];
                    }

                    @Override
                    public int getRegNR22() {
                        return s_ch1[0x29];
                    }

                    @Override
                    public int getRegNR21() {
                        return s_ch1[0x28];
                    }

                    @Override
                    public int getRegNR14() {
                        return s_ch1[0x0D];
                    }

                    @Override
                    public int getRegNR13() {
                        return s_ch1[0x0C];
                    }

                    @Override
                    public int getRegNR12() {
                        return s_ch1[0x13];
                    }

                    @Override
                    public int getRegNR11() {
                        return s_ch1[0x12];
                    }

                    @Override
                    public int getRegNR10() {
                        return s_st1[0x14];
                    }

                    @Override
                    public int getNoiseCounter() {
                        return 0;
                    }

                    @Override
                    public int getNoiseCounterOffset() {
                        return 0;
                    }

                    @Override
                    public boolean isNoiseCounterJustReloaded() {
                        return false;
                    }

                    @Override
                    public boolean isLengthCounterEnabled(int i) {
                        // Length enable is bit 6 of each channel's NRx4. Channel indices 0 to 3
                        // map to NR14, NR24, NR34 and NR44; any other index reports false.
                        switch (i) {
                            case 0:
                                if ((getRegNR14() & 0x40) != 0)
                                    return true;
                                return false;
                            case 1:
                                if ((getRegNR24() & 0x40) != 0)
                                    return true;
                                return false;
                            case 2:
                                if ((getRegNR34() & 0x40) != 0)
                                    return true;
                                return false;
                            case 3:
                                if ((getRegNR44() & 0x40) != 0)
                                    return true;
                                return false;
                        }
                        return false;
                    }

                    @Override
                    public int getRegLinearFeedbackShift() {
                        return 0;
                    }

                    @Override
                    public int getPhase() {
                        return 0;
                    }

                    @Override
                    public int getOutput(int i) {
                        return 0;
                    }

                    @Override
                    public int getGeneratorPhase(int i) {
                        return 0;
                    }

                    @Override
                    public int getSweepCounter() {
                        return 0;
                    }

                    @Override
                    public int getSweepFrequency() {
                        return 0;
                    }

                    @Override
                    public int getSweepAddend() {
                        return 0;
                    }

                    @Override
                    public int getSweepRestartHold() {
                        return 0;
                    }

                    @Override
                    public boolean isSweepUnshifted() {
                        return false;
                    }

                    @Override
                    public GBSoundController.EnableState getEnableState() {
                        return GBSoundController.EnableState.ENABLED;
                    }

                    @Override
                    public int getDelayEnvelope(int i) {
                        return 0;
                    }

                    @Override
                    public boolean isEnvelopeCanClock(int i) {
                        return false;
                    }

                    @Override
                    public int getCounter(int i) {
                        return 0;
                    }

                    @Override
                    public int getSamples(int i) {
                        return 0;
                    }
                };
            }

            @Override
            public int getSerialCounter() {
                return 0;
            }

            @Override
            public boolean[] getWRamInitialized() {
                return wramInitialized;
            }

            @Override
            public boolean[] getHRamInitialized() {
                return hramInitialized;
            }

            @Override
            public int getRegSVBK() {
                return svbk;
            }

            @Override
            public GBLCDController.State getLCDstate() {
                return new GBLCDController.UnmodifiableState() {
                    @Override
                    public GBLCDController.State clone() {
                        return this;
                    }

                    @Override
                    public boolean isMode3lastCycles() {
                        return false;
                    }

                    @Override
                    public boolean isLineMainPart() {
                        // Reports true exactly when STAT's mode bits are 0.
                        if ((getRegSTAT() & 3) == 0)
                            return true;
                        return false;
                    }

                    @Override
                    public boolean isLineLastCycle() {
                        return false;
                    }

                    @Override
                    public boolean isFirstFrame() {
                        return false;
                    }

                    @Override
                    public boolean isHdmaReady() {
                        return false;
                    }

                    @Override
                    public boolean isWySatisfied() {
                        return false;
                    }

                    @Override
                    public int getWindowLine() {
                        return 0;
                    }

                    @Override
                    public int[] getVram() {
                        return vram;
                    }

                    @Override
                    public int getTimer() {
                        // Reverses the halving done in setLCDstate, so timer 31 stored as 15 comes
                        // back as 30.
                        return vidTime * 2;
                    }

                    @Override
                    public int getRegWY() {
                        return winy;
                    }

                    @Override
                    public int getRegWX() {
                        return winx;
                    }

                    @Override
                    public int getRegVBK() {
                        return vbk;
                    }

                    @Override
                    public int getRegSTAT() {
                        return stat;
                    }

                    @Override
                    public int getRegSCY() {
                        return scy;
                    }

                    @Override
                    public int getRegSCX() {
                        return scx;
                    }

                    @Override
                    public int getRegOPRI() {
                        return 0;
                    }

                    @Override
                    public int getRegOBPI() {
                        return ocps;
                    }

                    @Override
                    public int getRegOBP1() {
                        return obp1;
                    }

                    @Override
                    public int getRegOBP0() {
                        return obp0;
                    }

                    @Override
                    public int getRegLYC() {
                        return lyc;
                    }

                    @Override
                    public int getRegLY() {
                        return ly;
                    }

                    @Override
                    public int getRegLCDC() {
                        return lcdc;
                    }

                    @Override
                    public int getRegHDMA5() {
                        return hdma5;
                    }

                    @Override
                    public int getRegHDMA4() {
                        return hdma4;
                    }

                    @Override
                    public int getRegHDMA3() {
                        return hdma3;
                    }

                    @Override
                    public int getRegHDMA2() {
                        return hdma2;
                    }

                    @Override
                    public int getRegHDMA1() {
                        return hdma1;
                    }

                    @Override
                    public int getRegDMA() {
                        return dma;
                    }

                    @Override
                    public int getRegBGPI() {
                        return bcps;
                    }

                    @Override
                    public int getRegBGP() {
                        return bgp;
                    }

                    @Override
                    public int[] getOam() {
                        return oam;
                    }

                    @Override
                    public boolean hasCGBpalettes() {
                        // CGB palettes are reported whenever the file or source supplied a CPAL
                        // array, whatever its length.
                        return cpal != null ? true : false;
                    }

                    @Override
                    public long getOBP(int i) {
                        if (cpal == null)
                            return 0;
                        // Object palettes follow the 8 background palettes, so index i reads
                        // cpal[(i+8)*8 ..]. For example, i=0 reads cpal[64..71]. Any palette that
                        // would run past the array end reads as 0.
                        i += 8;
                        if (cpal != null && i * 8 + 7 < cpal.length) {
                            return ((long) cpal[i * 8 + 7] << 56) | ((long) cpal[i * 8 + 6] << 48) | ((long) cpal[i * 8 + 5] << 40) |
                                    ((long) cpal[i * 8 + 4] << 32) | ((long) cpal[i * 8 + 3] << 24) | ((long) cpal[i * 8 + 2] << 16) |
                                    ((long) cpal[i * 8 + 1] << 8) | cpal[i * 8];
                        }
                        return 0;
                    }

                    @Override
                    public int getMode3additionalTime() {
                        return 0;
                    }

                    @Override
                    public int getMode() {
                        // Reports 128 in CGB mode and 4 otherwise.
                        return gbcMode ? 128 : 4;
                    }

                    @Override
                    public int getLine153cycles() {
                        return 0;
                    }

                    @Override
                    public long getBGP(int i) {
                        if (cpal == null)
                            return 0;
                        // Packs 8 consecutive cpal bytes little-endian, the inverse of the
                        // unpacking loop in setLCDstate. For example, i=1 reads cpal[8..15], with
                        // cpal[8] as the low byte.
                        if (cpal != null && i * 8 + 7 < cpal.length) {
                            return ((long) cpal[i * 8 + 7] << 56) | ((long) cpal[i * 8 + 6] << 48) | ((long) cpal[i * 8 + 5] << 40) |
                                    ((long) cpal[i * 8 + 4] << 32) | ((long) cpal[i * 8 + 3] << 24) | ((long) cpal[i * 8 + 2] << 16) |
                                    ((long) cpal[i * 8 + 1] << 8) | cpal[i * 8];
                        }
                        return 0;
                    }
                };
            }

            @Override
            public int[] getHRam() {
                // Builds the full 256-byte 0xFF00 page: I/O registers from collectMemoryMapped, IE
                // at index 255, and the 127 HRAM bytes at 128 to 254. The qualified field name is
                // needed because the local array shadows it.
                int[] hram = new int[0x100];
                collectMemoryMapped(hram);
                hram[255] = ie;
                System.arraycopy(BGBSaveState.this.hram, 0, hram, 128, BGBSaveState.this.hram.length);
                return hram;
            }

            @Override
            public int getCounter() {
                // Inverse of the constructor's scaling, masked to 16 bits. For example, divider
                // 0x48D in double speed gives 0x1234, and divider 0x91A in normal speed gives the
                // same value.
                int res = (gbcMode && (key1 & 0x80) != 0) ? divider << 2 : divider << 1;
                return res & 0xffff;
            }

            @Override
            public GBCartridge.State getCartridgeState() {
                return makeCartridgeState();
            }

            @Override
            public LR35902.State getCPUstate() {
                return new LR35902.UnmodifiableState() {
                    @Override
                    public LR35902.State clone() {
                        return this;
                    }

                    @Override
                    public boolean isSkip() {
                        // The file's cpuquirk flag is exposed as the CPU skip flag.
                        return cpuQuirk;
                    }

                    @Override
                    public boolean isJustHalted() {
                        return false;
                    }

                    @Override
                    public boolean isHalted() {
                        return halted;
                    }

                    @Override
                    public boolean isLockedUp() {
                        return false;
                    }

                    @Override
                    public boolean isFlagIME() {
                        return ime;
                    }

                    @Override
                    public boolean isAfterEI() {
                        return false;
                    }

                    @Override
                    public int getRegPC() {
                        return pc;
                    }

                    @Override
                    public int getRegAF() {
                        return af;
                    }

                    @Override
                    public int getRegBC() {
                        return bc;
                    }

                    @Override
                    public int getRegDE() {
                        return de;
                    }

                    @Override
                    public int getRegHL() {
                        return hl;
                    }

                    @Override
                    public int getRegSP() {
                        return sp;
                    }

                    @Override
                    public int getCycleCount() {
                        return 0;
                    }
                };
            }
        };
    }

    /**
     * Loads the file with load(), so it returns null when the first block is not the signature or
     * the file is empty.
     */
    public static GBSaveState from(File ssFile, File romFile) throws IOException {
        return BGBSaveState.load(ssFile, romFile);
    }
}
