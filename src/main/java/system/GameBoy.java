/*
 * Emulates the Game Boy bus, connecting an LR35902 CPU to the cartridge, LCD controller, sound
 * controller, joypad and serial link, and exposes the whole machine through the DebuggableSystem
 * interface. The CPU calls readByte and writeByte with cycle stamps. These first bring the
 * divider/timer counter and OAM DMA up to that stamp, then dispatch by address region to the
 * cartridge, LCD, WRAM or the shared `memory` array that holds I/O registers and HRAM. Port
 * accesses arrive through a PortMap and go to writePort and onReadPort, while executeOnce runs the
 * CPU up to the next timed event and then advances timers, DMA, LCD and cartridge by the clocks
 * used. counterAdjustment records cycles of the current step already fed to the counter, so the
 * end-of-step update does not count them twice. Listeners and an optional event model receive
 * errors, memory accesses and register changes, and getState/setState snapshot the shared state.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.CartridgeEventListener;
import components.cartridge.GBCartridge;
import components.cpu.LR35902;
import components.cpu.PortMap;
import components.input.ButtonInputProvider;
import components.input.FrameInputDevice;
import components.input.GBJoypad;
import components.input.InputDevice;
import components.sound.GBSoundController;
import components.video.GBCLCDController;
import components.video.GBLCDController;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.EventType;
import events.systems.GameBoyEventTypes;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import messages.Z80MessageParser;

import network.Network;
import network.SerialTransferListener;

import output.GBDisplayWindow;
import output.GBSoundOutput;

import util.list.AbstractIntList;
import util.list.IntList;
import util.map.HashIntBiMap;
import util.map.IntBiMap;

public class GameBoy implements DebuggableSystem {

  /**
   * Clock rate reported by getCyclesPerSecond.
   */
  public static final int CYCLES_PER_SECOND = 4194304;

  /**
   * Returned by getCyclesPerFrame; executeOnce uses it to end frames while the display is off,
   * because the STAT-driven frame end in init only runs with the display enabled.
   */
  private static final int CYCLES_PER_FRAME = 70224;

  /**
   * Indexed by the low two bits of TAC; each entry is the counter bit whose falling edge
   * increments TIMA, so the TIMA period is twice the entry. Example: TAC 5 selects entry 1, value
   * 8, and TIMA ticks every 16 counter cycles.
   */
  private static final int[] TIMA_BITS = { 512, 8, 32, 128 };

  /**
   * Default counter bit for serial shifting, returned by getSerialBit; each falling edge of it
   * during a transfer calls serialTransferBit.
   */
  private static final int SERIAL_BIT = 128;

  /**
   * Counter bit whose edges clock the sound controller: a falling edge calls sound.clock and a
   * rising edge sound.risingClock; calcNextSoundClock uses twice this value as the period.
   */
  private static final int SOUND_BIT = 4096;

  /**
   * Codes passed to fireErrorOccurred. The LCD's error ports 0x110100-0x110104 become ERROR_LCD
   * plus the low nibble, so they land on 0x10-0x14, and wave RAM corruption from the sound
   * controller is 0x30.
   */
  public static final int ERROR_ILLEGAL_INSTRUCTION = 221;
  public static final int ERROR_BREAKPOINT = 0;
  public static final int ERROR_EXECUTE_VRAM = 1;
  public static final int ERROR_EXECUTE_OAM = 2;
  public static final int ERROR_EXECUTE_PORT = 3;
  public static final int ERROR_ACCESS_UNUSABLE = 4;
  public static final int ERROR_ACCESS_MIRROR = 5;
  public static final int ERROR_INACCESSIBLE_SRAM = 6;
  public static final int ERROR_HALT_BUG = 7;
  public static final int ERROR_CPU_OAM_BUS_CONFLICT = 8;
  public static final int ERROR_NON_STANDARD_MBC_ADDRESS_WRITE = 9;
  public static final int ERROR_INCORRECT_HEADER = 10;
  public static final int ERROR_LCD = 0x10;
  public static final int ERROR_INACCESSIBLE_VRAM = 0x10;
  public static final int ERROR_INACCESSIBLE_PALETTE = 0x11;
  public static final int ERROR_INACCESSIBLE_OAM = 0x12;
  public static final int ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK = 0x13;
  public static final int ERROR_OAM_BUG = 0x14;
  public static final int ERROR_SERIAL_TRANSFER = 0x20;
  public static final int ERROR_APU = 0x30;
  public static final int ERROR_WAVE_RAM_CORRUPTION = 0x30;

  /**
   * List returned by getErrorCodes so the debugger knows which codes this system may report.
   */
  private static final int[] ERROR_CODES = {
      ERROR_ILLEGAL_INSTRUCTION,
      ERROR_BREAKPOINT,
      ERROR_EXECUTE_VRAM,
      ERROR_EXECUTE_OAM,
      ERROR_EXECUTE_PORT,
      ERROR_NON_STANDARD_MBC_ADDRESS_WRITE,
      ERROR_INCORRECT_HEADER,
      ERROR_ACCESS_UNUSABLE,
      ERROR_ACCESS_MIRROR,
      ERROR_INACCESSIBLE_SRAM,
      ERROR_INACCESSIBLE_VRAM,
      ERROR_INACCESSIBLE_PALETTE,
      ERROR_INACCESSIBLE_OAM,
      ERROR_TURN_OFF_LCD_OUTSIDE_VBLANK,
      ERROR_CPU_OAM_BUS_CONFLICT,
      ERROR_OAM_BUG,
      ERROR_HALT_BUG,
      ERROR_WAVE_RAM_CORRUPTION,
  };

  /**
   * Parallel to ADDITIONAL_MEMORY_LOCATION_LENGTHS: HRAM has 0x80 bytes, OAM 0xa0 and I/O 0x80.
   */
  private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = { "HRAM", "OAM", "I/O" };

  private static final int[] ADDITIONAL_MEMORY_LOCATION_LENGTHS = { 0x80, 0xa0, 0x80 };

  /**
   * Indexed by port minus 0x40, LCDC at 0xff40 through WX at 0xff4b; the null slot is port 0x46,
   * which the additional-register methods treat as unnamed and getAdditionalRegisterValue reports
   * as -1.
   */
  private static final String[] PPU_REGISTER_NAMES = new String[] {
      "LCDC",
      "STAT",
      "SCY",
      "SCX",
      "LY",
      "LYC",
      null,
      "BGP",
      "OBP0",
      "OBP1",
      "WY",
      "WX",
  };

  /**
   * Indexed by port minus 0x10, NR10 at 0xff10 through NR52 at 0xff26; the null slots are ports
   * 0x15 and 0x1f, which getMemoryName returns as null and the additional-register methods skip.
   */
  private static final String[] APU_REGISTER_NAMES = new String[] {
      "NR10",
      "NR11",
      "NR12",
      "NR13",
      "NR14",
      null,
      "NR21",
      "NR22",
      "NR23",
      "NR24",
      "NR30",
      "NR31",
      "NR32",
      "NR33",
      "NR34",
      null,
      "NR41",
      "NR42",
      "NR43",
      "NR44",
      "NR50",
      "NR51",
      "NR52",
  };

  /**
   * Parallel to the dataPorts tables in the additional-register methods, which give each name's
   * index into `memory`; for example DIV at index 3 reads memory[0x04] and SVBK at index 2 reads
   * memory[0x70].
   */
  private static final String[] SYSTEM_VARIABLE_NAMES = new String[] {
      "IE",
      "IF",
      "SVBK",
      "DIV",
      "TIMA",
      "TMA",
      "TAC",
      "JOYP",
      "SB",
      "SC",
      "VBK",
  };

  /**
   * Cartridge bank values shown as the last three additional registers, read through getBank0,
   * getBank1 and getSRAMbank.
   */
  private static final String[] ADDITIONAL_VARIABLE_NAMES = new String[] {
      "ROMB0",
      "ROMB1",
      "RAMG",
  };

  /**
   * Empty cartridge installed whenever no real one is present, so the bus and debugger methods can
   * call cartridge methods unconditionally; getCartridgeType reports it as "None".
   */
  private static final GBCartridge NULL_CARTRIDGE = new GBCartridge(new int[0]);

  /**
   * Built once by createEmuliciousBootROM and shared by all instances; isEmuliciousBootROM
   * compares bootROM to it by identity.
   */
  private static GBCartridge emuliciousBootROM;

  /**
   * Work RAM indexed by address & 0x1fff here; its size comes from the constructor, and
   * wramInitialized is allocated with the same length.
   */
  protected final int[] wram;

  /**
   * I/O registers at indices 0x00-0x7f, HRAM at 0x80-0xfe and IE at 0xff, each indexed by the low
   * byte of its address; the same array is passed to the CPU constructor.
   */
  protected final int[] memory = new int[0x100];

  protected final LR35902 cpu;

  protected GBCartridge cartridge = NULL_CARTRIDGE;

  protected GBCartridge bootROM;

  protected GBLCDController lcd;

  protected GBSoundController sound = new GBSoundController();

  protected GBJoypad joypad;

  /**
   * Last value written to P1; joypad key states are computed from it, and latchedP1counter, the
   * counter value at that write, lets onReadPort pass how many cycles have passed since the select
   * lines changed.
   */
  protected int latchedP1;

  protected int latchedP1counter;

  /**
   * Last joypad state passed to fireInputStateChanged, so listeners hear only of changes.
   */
  private int prevKeyStates;

  /**
   * STAT as last seen while the display was on; the STAT listener compares its mode bits with the
   * new mode to detect line ends, frame ends and VBlank entry.
   */
  protected int prevSTAT;

  /**
   * Previous level of the combined STAT interrupt line; an interrupt is requested only when it
   * goes from low to high.
   */
  protected boolean prevSTATline;

  /**
   * Set by reset when a boot ROM exists and cleared by disableBootROM; while true, reads below
   * 0x100 come from bootROM and isCartridgeEnabled returns false.
   */
  private boolean bootROMenabled;

  /**
   * Free-running cycle counter kept to 18 bits (mask 0x3ffff). DIV is its bits 8-15, and falling
   * edges of selected bits drive TIMA, serial shifting and the sound clock.
   */
  protected int counter;

  /**
   * Cycles of the current CPU step already added to counter by a mid-step access; addToCounter
   * subtracts it from the next amount and then clears it.
   */
  protected int counterAdjustment;

  /**
   * OVERFLOWED from TIMA wrapping until the next 4-cycle step reloads it from TMA; RELOADED during
   * that step, when a TIMA write is dropped and a TMA write also lands in TIMA.
   */
  protected TIMAState timaState;

  /**
   * Bytes of OAM DMA still to copy: 0xa0 when a transfer starts and 0 when idle.
   */
  protected int dmaCounter;

  /**
   * Address of the next byte to copy; doDmaWrite post-increments it.
   */
  protected int dmaSource;

  /**
   * Cycles until the transfer ends, kept relative to the start of the current CPU step; timerDMA /
   * 4 is the number of bytes not yet due.
   */
  protected int timerDMA;

  /**
   * Set by a DMA register write so the next updateDMA call only clears it instead of counting
   * time.
   */
  protected boolean dmaJustStarted;

  /**
   * True when a new transfer starts while the previous one still had bytes left; it keeps the bus
   * blocked until updateDMA next runs.
   */
  protected boolean dmaStillRunning;

  private boolean stopped;

  /**
   * Written from the SerialTransferListener callbacks; volatile because serialTransferBit spins on
   * serialTransferFinished until the callback sets it. serialCounter counts the shifts left and
   * serialData holds the received byte.
   */
  protected volatile int serialCounter;

  protected volatile int serialData;

  protected volatile boolean serialTransferStarted = false;

  protected volatile boolean serialTransferFinished = false;

  /**
   * Last value seen on the cartridge/WRAM bus; a read that conflicts with a running OAM DMA
   * returns this instead of memory.
   */
  protected int memoryBusCartridge;

  /**
   * Last value seen on the VRAM bus, returned for reads of VRAM that conflict with a DMA from
   * VRAM.
   */
  protected int memoryBusVRAM;

  // debug info:

  private boolean logSerialTransfer;

  /**
   * Read only when setInputProvider builds a new joypad, so changing it affects the next joypad
   * created.
   */
  private boolean allowPressingOppositeDirections;

  /**
   * Marks each WRAM byte written after the boot ROM was switched off; readWRAM reports reads of
   * unmarked bytes with error code -1.
   */
  protected final boolean[] wramInitialized;

  /**
   * Same as wramInitialized for HRAM 0xff80-0xfffe, indexed by address minus 0xff80.
   */
  private final boolean[] hramInitialized = new boolean[0x7f];

  /**
   * Maps a WRAM offset, or a full HRAM address, to the mapped ROM address its current value was
   * copied from, as worked out by updateWRAMsource and writeHRAM; exposed through ramRomMap.
   */
  private final IntBiMap ramSources = new HashIntBiMap();

  private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);

  private final boolean analoguePocket;

  protected AbstractArrayListEventModel eventModel;

  /**
   * Cached view built by getAllRAMaddresses and rebuilt when its size no longer matches, for
   * example after SRAM size changes.
   */
  private IntList allRAMaddresses;

  /**
   * Master list of system listeners; systemEventListeners is an array copy rebuilt on each add or
   * remove, and the fire methods iterate that copy.
   */
  private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<>();

  private SystemEventListener[] systemEventListeners = {};

  /**
   * Master list of port listeners, copied into portListeners on each change in the same way as the
   * system listeners.
   */
  private final LinkedList<OutputListener> portListenerList = new LinkedList<>();

  private OutputListener[] portListeners = {};

  /**
   * Called by the input provider when a button goes down; the joypad interrupt (IF bit 0x10) is
   * requested only if one of the lines selected by P1 now reads low, meaning the low nibble of the
   * key states is not 0x0f.
   */
  private final ButtonInputProvider.ButtonListener buttonListener = new ButtonInputProvider.ButtonListener() {

    @Override
    public void buttonPressed() {
      if ((joypad.getKeyStates(memory[0x00], latchedP1) & 0x0f) != 0x0f) {
        requestInterrupt(0x10);
      }
    }
  };

  /**
   * Default setup: 0x2000 bytes of WRAM and isAnaloguePocket turned off.
   */
  public GameBoy(GBDisplayWindow window, ButtonInputProvider inputProvider,
      GBSoundOutput soundOutput, Network networkConnection) {
    this(window, inputProvider, soundOutput, networkConnection, false);
  }

  public GameBoy(GBDisplayWindow window, ButtonInputProvider inputProvider,
      GBSoundOutput soundOutput, Network networkConnection, boolean analoguePocket) {
    this(window, inputProvider, soundOutput, networkConnection, new int[0x2000], analoguePocket);
  }

  /**
   * init runs first so that lcd exists before the CPU is built. The PortMap sends every CPU port
   * access through writePort or onReadPort and logs events for indices that fall inside memory.
   */
  protected GameBoy(GBDisplayWindow window, ButtonInputProvider inputProvider,
      GBSoundOutput soundOutput, Network networkConnection, int[] wram, boolean analoguePocket) {
    init(window, inputProvider, soundOutput, networkConnection);
    this.analoguePocket = analoguePocket;
    // The CPU receives the LCD's OAM bug handler and `memory`, which is why lcd must already be
    // set up by init.
    cpu = new LR35902(this instanceof GameBoyColor, lcd.createOamBugHandler(), this,
        new PortMap() {

          @Override
          public void writePort(int index, int value, int cycleStamp) {
            // The old value is taken before GameBoy.writePort changes memory, so the logged event
            // shows the value before the write.
            int prevValue = index < memory.length ? memory[index] : 0;
            if (index < memory.length)
              handlePortEvent(index, prevValue, value, cycleStamp);
            // Runs for every index, including those beyond memory that carry CPU events such as
            // halt, stop and breakpoints.
            GameBoy.this.writePort(index, value, cycleStamp, window, networkConnection);
          }

          @Override
          public int readPort(int index, int cycleStamp) {
            // onReadPort refreshes memory[index] first, so handlePortEvent logs the refreshed
            // value with newValue -1 marking a read.
            onReadPort(index, cycleStamp);
            if (index < memory.length)
              handlePortEvent(index, memory[index], -1, cycleStamp);
            return 0;
          }

        }, memory);
    this.wram = wram;
    this.wramInitialized = new boolean[wram.length];
  }

  /**
   * Creates the LCD unless a subclass already did, connects display and sound output, and installs
   * listeners. These listeners turn LCD and sound controller output and serial link callbacks into
   * register values, interrupts, display calls and error reports. Called from the constructor
   * before cpu, wram and analoguePocket are assigned.
   */
  protected void init(GBDisplayWindow window, ButtonInputProvider inputProvider,
      GBSoundOutput soundOutput, Network networkConnection) {
    if (lcd == null)
      lcd = new GBLCDController();
    setInputProvider(inputProvider);
    window.setLCD(lcd);
    soundOutput.setController(sound);

    lcd.addOutputListener(new OutputListener() {

      // Ports up to 0xff carry register values from the LCD, with flag bits above the low byte;
      // ports from 0x110000 up are notifications about VRAM, OAM, frames and errors, which return
      // before memory is touched.
      @Override
      public void outputAvailable(int port, int out, int cycleStamp) {
        switch (port) {
        case 0x40: // LCDC
          // With flag bit 8 set and the display-enable bit 7 clear, the window shows a blank
          // screen; a GBCLCDController additionally needs more than 1668 cycles since the last
          // frame.
          if ((out & 0x180) == 0x100
              && (!(lcd instanceof GBCLCDController) || lcd.getCyclesSinceLastFrame() > 1668))
            window.renderBlankScreen();
          // The flag bits are stripped so that only the register byte is stored.
          out &= 0xff;
          cpu.sync();
          break;
        case 0x41: { // STAT
          // Bits 10, 9 and 8 flag the display just turned on, just turned off, and coincidence;
          // the coincidence flag counts only while the display is enabled.
          boolean justTurnedLCDon = (out & 0x400) != 0;
          boolean justTurnedLCDoff = (out & 0x200) != 0;
          boolean coincidenceFlag = (out & 0x100) != 0 && lcd.isLCDDisplayEnabled();
          out &= 0xff;
          int prevSTAT = GameBoy.this.prevSTAT;
          int newPrevSTAT = out;
          // On turn-off the previous STAT is stored instead of the new one, so memory keeps the
          // last mode.
          if (justTurnedLCDoff) {
            out = prevSTAT;
          }
          if (lcd.isLCDDisplayEnabled()) {
            GameBoy.this.prevSTAT = newPrevSTAT;
            if (!justTurnedLCDon) {
              int mode = newPrevSTAT & 3;
              // Mode 2 with coincidence, or an odd mode 0, is treated as mode 3, which has no
              // enable bit, so only the LYC condition can raise the line. Example: STAT 0x22 in
              // mode 2 without coincidence gives lineMode 2; 0x22 >> 2 & 8 tests bit 0x20, which
              // is set, so the line is high.
              int lineMode = coincidenceFlag && mode == 2 || lcd.isOddMode0() ? 3 : mode;
              boolean currentSTATline = lineMode < 3 && (newPrevSTAT >> lineMode & 8) != 0
                  || (newPrevSTAT & 0x44) == 0x44;
              // Only a low-to-high change of the combined line requests the STAT interrupt; in
              // mode 1 its offset is the negated current dot, otherwise the LCD timer.
              if (!prevSTATline && currentSTATline)
                requestInterrupt(0x02,
                    mode == 1 ? -lcd.calcCurrentDot() : lcd.getTimer());
              prevSTATline = currentSTATline;
              if (lcd.isOddMode0())
                out &= ~3;
              // Leaving mode 3 for mode 0 draws the finished line, mode 1 to mode 2 ends the
              // frame, and entering mode 1 from any other mode requests the VBlank interrupt.
              if ((prevSTAT & 3) == 3 && mode == 0)
                window.drawCurrentLine();
              if ((prevSTAT & 3) == 1 && mode == 2)
                frameFinished();
              if ((prevSTAT & 3) != 1 && mode == 1)
                requestInterrupt(0x01, -lcd.calcCurrentDot());
            }
          }
          break;
        }
        case 0x46: // DMA
          // Starts an OAM DMA of 0xa0 bytes from out * 0x100; timerDMA becomes 0xa0 * 4 + 4 = 644
          // cycles, and dmaStillRunning keeps the bus blocked if a previous transfer had bytes
          // left.
          dmaSource = out << 8;
          dmaJustStarted = true;
          dmaStillRunning = dmaCounter > 0;
          dmaCounter = 0xa0;
          timerDMA = dmaCounter * 4 + 4;
          cpu.sync();
          break;
        case 0x47: // BGP
        case 0x48: // OBP0
        case 0x49: // OBP1
          // Palette byte 0 is BGP, 1 OBP0 and 2 OBP1; old and new value are both passed as out.
          firePalettesWrite(port - 0x47, out, out);
          break;
        case 0x110000: // VRAM write
          // out packs the VRAM offset in bits 0-13 and the written byte in bits 16-23; with bit 14
          // set, offsets below 0x1800 within a bank mark tile (offset & 0x3fff) >> 1 dirty.
          if ((out & 0x4000) != 0 && (out & 0x1fff) < 0x1800)
            window.makeTileDirty((out & 0x3fff) >> 1);
          fireVRAMwrite(out & 0x3fff, lcd.getVRAM()[out & 0x3fff], (out & 0xff0000) >> 16);
          if (eventModel != null)
            addEvent(GameBoyEventTypes.VRAM, (out & 0xff0000) >> 16, lcd.getVRAM()[out & 0x3fff],
                cycleStamp, 0x4000 | out);
          return;
        case 0x110001: // VRAM read
          fireVRAMread(out & 0x3fff, lcd.getVRAM()[out & 0x3fff]);
          if (eventModel != null)
            addEvent(GameBoyEventTypes.VRAM, lcd.getVRAM()[out & 0x3fff], -1, cycleStamp, out);
          return;
        case 0x110002: // OAM write
          // OAM notifications use the same packing as VRAM: offset in the low bits, written byte
          // in bits 16-23.
          fireOamWrite(out & 0x3fff, lcd.getOAM()[out & 0x3fff], (out & 0xff0000) >> 16);
          if (eventModel != null)
            addEvent(GameBoyEventTypes.OAM, (out & 0xff0000) >> 16, lcd.getOAM()[out & 0x3fff],
                cycleStamp, 0x4000 | out);
          return;
        case 0x110003: // OAM read
          fireOamRead(out & 0x3fff, lcd.getOAM()[out & 0x3fff]);
          if (eventModel != null)
            addEvent(GameBoyEventTypes.OAM, lcd.getOAM()[out & 0x3fff], -1, cycleStamp, out);
          return;
        case 0x110010: // new frame
          window.renderFrame();
          return;
        case 0x110100: // LCD errors
        case 0x110101:
        case 0x110102:
        case 0x110103:
        case 0x110104:
          // Error ports 0x110100-0x110104 become codes 0x10-0x14.
          fireErrorOccurred(ERROR_LCD + (port & 0xf), out);
          return;
        }

        // In isAnaloguePocket mode, LCDC and STAT are stored bit-reversed, with LCDC moved to
        // 0x4e; memory[0x40] keeps the 0xff set by writePort and disableBootROM. Example: LCDC
        // 0x91 is stored as 0x89 at 0x4e.
        if (isAnaloguePocket() && (port == 0x40 || port == 0x41)) {
          out = out & ~0xff | reverseBits(out);
          if (port == 0x40)
            port = 0x4e;
        }

        // Values for ports beyond memory are not stored.
        if (port < memory.length)
          memory[port] = out;
      }

    });

    sound.addOutputListener(new OutputListener() {

      @Override
      public void outputAvailable(int port, int out, int cycleStamp) {
        // Port 0x28 reports wave RAM corruption, and port 0x27 carries audio samples, a negative
        // value ending the sound frame; every other port is a register value stored into memory.
        if (port == 0x28)
          fireErrorOccurred(ERROR_WAVE_RAM_CORRUPTION, out);
        else if (port == 0x27) {
          if (out < 0)
            soundOutput.finishFrame();
          else
            soundOutput.updateBuffer(out);
        } else {
          if (port == 0x26) { // NR52
            int changed = memory[port] ^ out;
            // When NR52 bit 7 goes from 0 to 1 while the sound bit of counter is high, the
            // controller is told to delay enabling.
            if ((changed & 0x80) != 0 && (out & 0x80) != 0) {
              if ((counter & getSoundBit()) != 0)
                sound.delayEnable();
              cpu.sync();
            }
            // Each channel status bit in the low nibble that goes from 1 to 0 tells the sound
            // output that the channel stopped.
            if ((changed & 0x0f) != 0)
              for (int channel = 0; channel < 4; channel++)
                if ((memory[port] & 1 << channel) != 0 && (out & 1 << channel) == 0)
                  soundOutput.channelDisabled(channel);
          }
          memory[port] = out;
        }
      }

    });

    networkConnection.setSerialTransferListener(new SerialTransferListener() {

      @Override
      public void transferStarted() {
        // serialCounter starts at 0x0f and falls by one per serial edge, so serialTransferBit
        // completes the transfer on the 16th falling edge.
        cpu.sync();
        serialTransferFinished = false;
        serialCounter = 0x0f;
        serialTransferStarted = true;
        if (logSerialTransfer)
          fireMessageSent(System.currentTimeMillis() + " Sending serial data:  $"
              + String.format("%02X", memory[0x01])
              + (memory[0x01] == 10 ? " '\\n'"
                  : memory[0x01] < 128 ? " '" + (char) memory[0x01] + "'" : "")
              + "\n");
      }

      @Override
      public void transferFinished(int incomingData) {
        // serialData is stored before serialTransferFinished is set, so serialTransferBit finds
        // the received byte as soon as it sees the flag.
        serialData = incomingData;
        serialTransferFinished = true;
        if (logSerialTransfer)
          fireMessageSent(System.currentTimeMillis() + " Received serial data: $"
              + String.format("%02X", incomingData) + "\n");
      }

    });
  }

  /**
   * Handles a CPU write to port index `port`: 0x00-0xff address 0xff00-0xffff, and higher values
   * are CPU events such as breakpoint, halt and stop. Timer-related writes first call
   * updateTimers(cycleStamp) and then set counterAdjustment to cycleStamp, so the end-of-step
   * update in executeOnce counts only the rest of the step. Listeners hear only of real ports.
   */
  protected void writePort(int port, int out, int cycleStamp, GBDisplayWindow window,
      Network networkConnection) {
    int prevValue = port < memory.length ? memory[port] : 0;
    switch (port) {
    case 0x00: { // P1
      int keyStates = joypad.getKeyStates(out, latchedP1);
      // A key line changing from 1 to 0 requests the joypad interrupt: changed & keyStates is
      // smaller than changed only when some changed bit is now 0. Example: stored 0x0f and new
      // 0x0e give changed 1 and 1 & 0x0e = 0, so the interrupt is requested.
      int changed = (keyStates ^ memory[port]) & 0x0f;
      if ((changed & keyStates) < changed)
        requestInterrupt(0x10);
      // The written value is stored only when both select bits are high; otherwise memory[0] keeps
      // the key states until onReadPort rebuilds it from latchedP1.
      if ((out & 0x30) == 0x30)
        memory[port] = out;
      latchedP1 = out;
      updateTimers(cycleStamp);
      counterAdjustment = cycleStamp;
      latchedP1counter = counter;
      break;
    }
    case 0x01: // SB
      updateTimers(cycleStamp);
      // Writing SB or SC during a transfer is reported as ERROR_SERIAL_TRANSFER but still applied.
      if (serialTransferStarted)
        fireErrorOccurred(ERROR_SERIAL_TRANSFER, out);
      memory[port] = out;
      counterAdjustment = cycleStamp;
      break;
    case 0x02: // SC
      updateTimers(cycleStamp);
      if (serialTransferStarted)
        fireErrorOccurred(ERROR_SERIAL_TRANSFER, out);
      // Unwritten SC bits are forced to 1: 0x7c leaves bits 0-1 and 7 from the write on
      // GameBoyColor outside dmgMode, and 0x7e leaves bits 0 and 7 otherwise.
      memory[port] = out
          | (this instanceof GameBoyColor && !((GameBoyColor) this).dmgMode ? 0x7c : 0x7e);
      // Bit 7 starts a transfer with the current SB and SC values.
      if ((out & 0x80) != 0)
        networkConnection.startSerialTransfer(memory[0x01], memory[0x02]);
      counterAdjustment = cycleStamp;
      break;
    case 0x04: // DIV
      updateTimers(cycleStamp);
      // Any write to DIV clears the whole counter; clearCounter turns the falling bits into TIMA,
      // serial and sound edges.
      clearCounter();
      counterAdjustment = cycleStamp;
      break;
    case 0x05: // TIMA
      updateTimers(cycleStamp);
      // A TIMA write during the reload step is dropped, and setting REGULAR afterwards means a
      // write while OVERFLOWED cancels the pending reload and interrupt.
      if (timaState != TIMAState.RELOADED)
        memory[port] = out;
      timaState = TIMAState.REGULAR;
      if ((memory[0x07] & 4) != 0)
        cpu.sync();
      counterAdjustment = cycleStamp;
      break;
    case 0x06: // TMA
      updateTimers(cycleStamp);
      memory[port] = out;
      // A TMA write during the reload step also replaces the value just loaded into TIMA.
      if (timaState == TIMAState.RELOADED) {
        memory[0x05] = out;
        timaState = TIMAState.REGULAR;
      }
      counterAdjustment = cycleStamp;
      break;
    case 0x07: // TAC
      updateTimers(cycleStamp);
      // setTAC may itself increment TIMA when the selected bit changes from high to low.
      setTAC(out);
      if ((memory[0x07] & 4) != 0)
        cpu.sync();
      counterAdjustment = cycleStamp;
      break;
    case 0x0f: // IF
      lcdProcessInput(port, out, cycleStamp);
      updateTimers(cycleStamp);
      // IF bits 5-7 always read as 1.
      memory[port] = 0xe0 | out;
      counterAdjustment = cycleStamp;
      break;
    case 0x10:
    case 0x11:
    case 0x12:
    case 0x13:
    case 0x14:
    case 0x16:
    case 0x17:
    case 0x18:
    case 0x19:
    case 0x1a:
    case 0x1b:
    case 0x1c:
    case 0x1d:
    case 0x1e:
    case 0x20:
    case 0x21:
    case 0x22:
    case 0x23:
    case 0x24:
    case 0x25:
    case 0x26:
    case 0x30:
    case 0x31:
    case 0x32:
    case 0x33:
    case 0x34:
    case 0x35:
    case 0x36:
    case 0x37:
    case 0x38:
    case 0x39:
    case 0x3a:
    case 0x3b:
    case 0x3c:
    case 0x3d:
    case 0x3e:
    case 0x3f:
      updateTimers(cycleStamp);
      counterAdjustment = cycleStamp;
      // The sound controller gets the cycles until its next clock, so it can place the write
      // within the current clock period.
      sound.processInput(port, out, calcNextSoundClock());
      break;
    case 0x40: // LCDC
      // In isAnaloguePocket mode 0x40 is a dead register reading 0xff; LCDC is written through
      // 0x4e instead.
      if (isAnaloguePocket()) {
        memory[port] = 0xff;
        break;
      }
      // fall through
    case 0x41: // STAT
      // In isAnaloguePocket mode STAT is stored as written but reaches the LCD bit-reversed.
      if (isAnaloguePocket()) {
        memory[port] = out;
        lcdProcessInput(port, reverseBits(out), cycleStamp);
        break;
      }
      // fall through
    case 0x42:
    case 0x43:
    case 0x44:
    case 0x45:
    case 0x46:
    case 0x47:
    case 0x48:
    case 0x49:
    case 0x4a:
    case 0x4b:
      memory[port] = out;
      lcdProcessInput(port, out, cycleStamp);
      break;
    case 0x4e:
      if (isAnaloguePocket()) {
        memory[port] = out;
        lcdProcessInput(0x40, reverseBits(out), cycleStamp);
      }
      break;
    case 0x50: // boot ROM disable
      // The boot ROM is disabled only when bit 0 goes from 0 to 1; the register then reads 0xff,
      // so later writes can never pass the test again.
      if ((memory[port] & 1) == 0 && (out & 1) != 0)
        disableBootROM();
      memory[port] = 0xff;
      break;
    case 0xff: // IE
      memory[port] = out;
      break;
    case 0x100: // breakpoint
      // Indices above 0xff are CPU events rather than registers, so they are neither stored nor
      // passed to port listeners.
      fireErrorOccurred(ERROR_BREAKPOINT, 0);
      break;
    case 0x152: // message
      handleMessage();
      break;
    case 0x176: // halt
      addHaltEvent(out, cycleStamp);
      break;
    case 0x178: // stop
      updateTimers(cycleStamp);
      handleStop();
      // cycleStamp - 4 leaves four more cycles of this step for the end-of-step timer update.
      counterAdjustment = cycleStamp - 4;
      if (stopped) {
        window.avoidFrameSkip();
        // On GameBoyColor, stopping during mode 3 renders the current frame; otherwise the stop
        // screen is shown.
        if (this instanceof GameBoyColor && (lcd.getRegSTAT() & 3) == 3)
          window.renderFrame();
        else
          window.renderStopScreen();
      }
      break;
    case 0x1dd: // illegal instruction
      fireErrorOccurred(ERROR_ILLEGAL_INSTRUCTION, out);
      break;
    case 0x276: // halt bug
      fireErrorOccurred(ERROR_HALT_BUG, out);
      break;
    default:
      // Unmapped ports 0x4c-0x7f read back as 0xff except when running as a GameBoyColor.
      if (port > 0x4b && port < 0x80 && !(this instanceof GameBoyColor))
        memory[port] = 0xff;
    }
    // prevValue was captured before the switch, so I/O listeners see the value before this write.
    if (port < memory.length) {
      firePortWritten(port, out, cycleStamp);
      fireIOwrite(port, prevValue, out);
    }
  }

  /**
   * Single route by which register writes reach the LCD; protected so subclasses may override it.
   */
  protected void lcdProcessInput(int port, int out, int cycleStamp) {
    lcd.processInput(port, out, cycleStamp);
  }

  /**
   * Refreshes memory[index] before the CPU read and reports it. P1 is rebuilt from the latched
   * select bits and the cycles since the latch, LCD ports and IF let the controller update itself,
   * and wave RAM is taken from the sound controller. Listeners then receive whatever memory now
   * holds.
   */
  protected void onReadPort(int index, int cycleStamp) {
    switch (index) {
    case 0x00: { // P1
      updateTimers(cycleStamp);
      counterAdjustment = cycleStamp;
      memory[index] = joypad.getKeyStates(memory[index], latchedP1,
          counter - latchedP1counter & 0x3ffff);
      int keyStates = joypad.getState();
      if (keyStates != prevKeyStates) {
        fireInputStateChanged(keyStates);
        prevKeyStates = keyStates;
      }
      break;
    }
    case 0x0f:
    case 0x40:
    case 0x41:
    case 0x42:
    case 0x43:
    case 0x44:
    case 0x45:
    case 0x46:
    case 0x47:
    case 0x48:
    case 0x49:
    case 0x4a:
    case 0x4b:
      lcd.readPort(index, cycleStamp);
      break;
    case 0x26:
      sound.readPort(index, calcNextSoundClock());
      break;
    case 0x30:
    case 0x31:
    case 0x32:
    case 0x33:
    case 0x34:
    case 0x35:
    case 0x36:
    case 0x37:
    case 0x38:
    case 0x39:
    case 0x3a:
    case 0x3b:
    case 0x3c:
    case 0x3d:
    case 0x3e:
    case 0x3f:
      memory[index] = sound.readPort(index, calcNextSoundClock());
      break;
    }
    firePortRead(index, memory[index], cycleStamp);
    fireIOread(index, memory[index]);
  }

  /**
   * Mirrors the low eight bits and drops any higher ones; for example 0x01 becomes 0x80 and 0x91
   * becomes 0x89.
   */
  protected int reverseBits(int value) {
    int out = 0;
    for (int j = 0; j < 8; j++) {
      out = out << 1 | value & 1;
      value >>= 1;
    }
    return out;
  }

  /**
   * True only for a system built with analoguePocket while the boot ROM is off, so writes made by
   * the boot ROM use the ordinary register layout.
   */
  public boolean isAnaloguePocket() {
    if (!analoguePocket || !isCartridgeEnabled()) {
      return false;
    }
    return true;
  }

  protected boolean isBootROMenabled() {
    return bootROMenabled;
  }

  protected void disableBootROM() {
    // bootROMenabled is cleared first because isAnaloguePocket depends on it below.
    bootROMenabled = false;
    // After the built-in image, bit 0 of the stored NR52 is set.
    if (isEmuliciousBootROM())
      memory[0x26] |= 0x01;
    // Converts the registers to the isAnaloguePocket layout at the moment that mode becomes
    // active: LCDC moves, bit-reversed, to 0x4e, 0x40 becomes 0xff and STAT is reversed.
    if (isAnaloguePocket()) {
      memory[0x4e] = reverseBits(memory[0x40]);
      memory[0x40] = 0xff;
      memory[0x41] = reverseBits(memory[0x41]);
    }
  }

  /**
   * False only when a cartridge fails its header checksum or logo check; addSystemEventListener
   * reports that as ERROR_INCORRECT_HEADER.
   */
  protected boolean isCartridgeHeaderValid() {
    if (cartridge != null && !(cartridge.isHeaderChecksumValid()
        && cartridge.isHeaderLogoValid(isAnaloguePocket())))
      return false;
    return true;
  }

  public int getBGandWindowDataAddress() {
    return lcd.getBGandWindowDataAddress();
  }

  public int getBGTileMapDisplayAddress() {
    return lcd.getBGTileMapDisplayAddress();
  }

  public int getWindowTileMapDisplayAddress() {
    return lcd.getWindowTileMapDisplayAddress();
  }

  private void handleMessage() {
    fireMessageSent(Z80MessageParser.parseMessage(this));
  }

  /**
   * Protected so subclasses can handle stop differently; here it always enters stop mode.
   */
  protected void handleStop() {
    enterStopMode();
  }

  protected void enterStopMode() {
    stopped = true;
    cpu.sync();
  }

  /**
   * Leaves stop mode by removing four cycles from the CPU count, advancing the LCD by 46092 cycles
   * and restarting the divider from 0.
   */
  protected void leaveStopMode() {
    cpu.reduceCycleCount(4);
    lcd.update(46092);
    counter = 0;
    stopped = false;
  }

  /**
   * Also the wake-up check: while stopped, a low nibble of the key states numerically below the
   * stored one leaves stop mode, and memory[0] then takes the new states. Example: stored 0x0f and
   * a pressed key giving 0x0e wakes the system.
   */
  protected boolean isStopped() {
    if (stopped) {
      int keyStates = joypad.getKeyStates(memory[0x00], latchedP1);
      if ((keyStates & 0xf) < (memory[0x00] & 0xf))
        leaveStopMode();
      memory[0x00] = keyStates;
    }
    return stopped;
  }

  @Override
  public int getMemoryLength() {
    return 0x10000;
  }

  @Override
  public int readByte(int address, int cycles) {
    // With accurate timing and a positive stamp, DMA and timers are brought up to the stamp first.
    // timerDMA gets the stamp added back so it stays relative to the start of the step, from which
    // executeOnce later subtracts the whole step, and counterAdjustment marks these cycles as
    // counted.
    if (cycles > 0 && cpu.isAccurateTiming()) {
      updateDMA(cycles);
      timerDMA += cycles;
      updateTimers(cycles);
      counterAdjustment = cycles;
      return doReadByte(address, cycles);
    } else
      return doReadByte(address, cycles);
  }

  protected int doReadByte(int address, int cycles) {
    return doReadByte(address, cycles, false);
  }

  /**
   * Dispatches on the 8 KiB region, address >> 13. While OAM DMA holds the bus, the DMA source
   * region decides which CPU reads conflict; a conflicting read reports ERROR_CPU_OAM_BUS_CONFLICT
   * and returns the last bus value instead of memory. ignoreDMA is true only for the DMA engine's
   * own reads.
   */
  private int doReadByte(int address, int cycles, boolean ignoreDMA) {
    switch (address >> 13) {
    case 0:
      // The boot ROM overlays only addresses below 0x100; above that the read falls through to the
      // cartridge.
      if (bootROMenabled && isBootromAddress(address))
        return memoryBusCartridge = bootROM.readByte(address, cycles);
    // fall through
    case 1:
    case 2:
    case 3:
      // DMA counts as active once its first byte is due: just after the register write timerDMA is
      // 644 and 644 / 4 = 161 is above 0xa0, so the bus stays free until time passes.
      if (!ignoreDMA && (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))
        if (dmaSource >= 0xe000 && dmaSource < 0xfe00) {
          fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
          return memoryBusCartridge;
        } else if (dmaSource < 0x8000 || (dmaSource >= 0xa000 && (!(this instanceof GameBoyColor) || dmaSource < 0xc000))) {
          fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
          return memoryBusCartridge;
        }
      return memoryBusCartridge = cartridge.readByte(address, cycles);
    case 4: // 0x8000-0x9fff
      if (!ignoreDMA && (dmaSource >= 0x8000 && dmaSource < 0xa000
          && (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))) {
        fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
        return memoryBusVRAM;
      }
      // A read at the address of the previous PC is taken as executing from VRAM and reported.
      if (address == cpu.getPrevPC())
        fireErrorOccurred(ERROR_EXECUTE_VRAM, address);
      return memoryBusVRAM = lcd.readByte(address, cycles);
    case 5: // 0xa000-0xbfff
      if (!ignoreDMA && (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))
        if (dmaSource >= 0xe000 && dmaSource < 0xfe00) {
          fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
          return memoryBusCartridge;
        } else if (dmaSource < 0x8000 || dmaSource >= 0xa000) {
          fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
          return memoryBusCartridge;
        }
      int value = cartridge.readByte(address, cycles);
      // A negative value from the cartridge means the SRAM could not be read; the error is
      // reported and the last bus value returned.
      if (value >= 0) {
        addEvent(GameBoyEventTypes.SRAM, value, -1, cycles, address & 0x1fff);
        return memoryBusCartridge = value;
      } else {
        fireErrorOccurred(ERROR_INACCESSIBLE_SRAM, address);
        return memoryBusCartridge;
      }
    case 6: // 0xc000-0xdfff
      if (!ignoreDMA && (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))
        if (dmaSource >= 0xe000 && dmaSource < 0xfe00) {
          fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
          return memoryBusCartridge;
        } else if (dmaSource < 0x8000 && !(this instanceof GameBoyColor) || dmaSource >= 0xa000) {
          fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
          return memoryBusCartridge;
        }
      return memoryBusCartridge = readWRAM(address, cycles);
    case 7: // 0xe000-0xffff:
      // 0xe000-0xfdff mirrors WRAM; every access is reported as ERROR_ACCESS_MIRROR and, on
      // non-colour hardware only, checked for DMA conflicts before WRAM is read through the same
      // offset.
      if (address < 0xfe00) { // 0xe000-0xfdff
        fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
        if (!ignoreDMA && (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)
            && !(this instanceof GameBoyColor))
          if (dmaSource >= 0xe000 && dmaSource < 0xfe00) {
            fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
            return memoryBusCartridge;
          } else if (dmaSource < 0x8000 || dmaSource >= 0xa000) {
            fireErrorOccurred(ERROR_CPU_OAM_BUS_CONFLICT, address);
            return memoryBusCartridge;
          }
        return memoryBusCartridge = readWRAM(address, cycles);
      } else if (ignoreDMA)
        return doReadByte(0xc000 | address & 0x1fff, 0, true);
      else if (address < 0xfea0) { // 0xfe00-0xfe9f
        // An opcode fetch from OAM is reported the same way as one from VRAM.
        if (address == cpu.getPrevPC())
          fireErrorOccurred(ERROR_EXECUTE_OAM, address);
        if (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)
          return 0xff; // reading from OAM during DMA transfer returns 0xff
        return lcd.readByte(address, cycles);
      } else if (address < 0xff00) { // 0xfea0-0xfeff
        // 0xfea0-0xfeff is reported as unusable but still read through the LCD.
        fireErrorOccurred(ERROR_ACCESS_UNUSABLE, address);
        return lcd.readByte(address, cycles);
      }
    // fall through
    default:
      // I/O reads go to the CPU, and their value becomes the cartridge bus value.
      if (address < 0xff80) { // 0xff00-0xff7f
        if (address == cpu.getPrevPC())
          fireErrorOccurred(ERROR_EXECUTE_PORT, address);
        return memoryBusCartridge = cpu.readByte(address);
      } else if (address < 0xffff) { // 0xff80-0xfffe
        // Code -1 reports a read of HRAM that was never written; the boot ROM's reads are not the program's.
        if (!hramInitialized[address - 0xff80] && !isBootROMenabled())
          fireErrorOccurred(-1, address);
        int data = cpu.readByte(address);
        fireHramRead(address - 0xff80, data);
        addEvent(GameBoyEventTypes.HRAM, data, -1, cycles, address - 0xff80);
        // After an HRAM read the cartridge bus value is set to 0xff instead of the data.
        memoryBusCartridge = 0xff;
        return data;
      } else // 0xffff
        return cpu.readByte(address);
    }
  }

  protected int readWRAM(int address, int cycles) {
    // Code -1 reports a read of WRAM that was never written; the boot ROM's reads are not the program's.
    if (!wramInitialized[address & 0x1fff] && !isBootROMenabled())
      fireErrorOccurred(-1, address);
    // The event logs the raw array entry, while the returned value comes from doReadWRAM, which
    // subclasses may override.
    addEvent(GameBoyEventTypes.WRAM, wram[address & 0x1fff], -1, cycles, address & 0x1fff);
    return doReadWRAM(address);
  }

  protected int doReadWRAM(int address) {
    return wram[address & 0x1fff];
  }

  @Override
  public void writeByte(int address, int data, int cycles) {
    // Same catch-up as readByte, but done for any stamp, not only positive ones.
    if (cpu.isAccurateTiming()) {
      updateDMA(cycles);
      timerDMA += cycles;
      updateTimers(cycles);
      counterAdjustment = cycles;
    }
    doWriteByte(address, data, cycles);
  }

  /**
   * ROM-range writes go to the cartridge as control writes. On non-colour hardware, SRAM, WRAM and
   * mirror writes are dropped while a DMA from ROM or from 0xa000-0xdfff holds the bus. OAM writes
   * are dropped during any DMA, and every other address ends at cpu.writeByte.
   */
  protected void doWriteByte(int address, int data, int cycles) {
    switch (address >> 13) {
    case 0:
    case 1:
    case 2:
    case 3:
      cartridge.processWrite(address, data, cycles);
      break;
    case 4: // 0x8000-0x9fff
      lcd.processWrite(address, data, cycles, false);
      break;
    case 5: // 0xa000-0xbfff
      if (this instanceof GameBoyColor || !(dmaSource < 0x8000 || dmaSource >= 0xa000 && dmaSource < 0xe000)
          || !(dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)) {
        // The old SRAM value for the event is read with cycle stamp 0 before the write is applied.
        addEvent(GameBoyEventTypes.SRAM, cartridge.readByte(address, 0), data, cycles, address & 0x1fff);
        cartridge.processWrite(address, data, cycles);
      }
      break;
    case 6: // 0xc000-0xdfff
      if (this instanceof GameBoyColor || !(dmaSource < 0x8000 || dmaSource >= 0xa000 && dmaSource < 0xe000)
          || !(dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))
        writeWRAM(address, data, cycles);
      break;
    case 7: // 0xe000-0xffff
      if (address < 0xfe00) { // 0xe000-0xfdff
        fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
        if (this instanceof GameBoyColor || !(dmaSource < 0x8000 || dmaSource >= 0xa000 && dmaSource < 0xe000)
            || !(dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))
          writeWRAM(address, data, cycles);
        break;
      }
      if (address < 0xfea0) { // 0xfe00-0xfe9f
        // OAM writes are ignored while the DMA has bytes due or is still running.
        if (!dmaStillRunning && (dmaCounter <= 0 || timerDMA / 4 > 0xa0))
          lcd.processWrite(address, data, cycles, false);
        break;
      }
      if (address < 0xff00) { // 0xfea0-0xfeff
        fireErrorOccurred(ERROR_ACCESS_UNUSABLE, address);
        lcd.processWrite(address, data, cycles, false);
        break;
      }
    // fall-through to default
    default:
      // HRAM writes log the old value from memory and record source and init flag in writeHRAM
      // before being passed on to cpu.writeByte like any other address from 0xff00.
      if (address >= 0xff80 && address < 0xffff) {
        addEvent(GameBoyEventTypes.HRAM, memory[address - 0xff00], data, cycles, address - 0xff80);
        writeHRAM(address, data);
      }
      cpu.writeByte(address, data);
    }
  }

  /**
   * Records the byte's ROM source first, marks it initialized only once the boot ROM is off, logs
   * old and new value, then stores it at address & 0x1fff.
   */
  protected void writeWRAM(int address, int data, int cycles) {
    int offset = address & 0x1fff;
    updateWRAMsource(offset);
    if (!isBootROMenabled())
      wramInitialized[offset] = true;
    addEvent(GameBoyEventTypes.WRAM, wram[offset], data, cycles, offset);
    wram[offset] = data;
  }

  /**
   * Works out which ROM address the byte being written came from, by reading back the instruction
   * bytes before the previous PC with peekByte. If the store matches (op & 0xcf) == 0x02 (LD
   * (rr),A) and the byte before matches 0x0a (LD A,(rr)), the source is the register pair given by
   * the load's upper nibble. Example: 0x12 at prevPC and 0x2a before it give register 2 minus 1.
   * ROM sources are stored as mapped addresses; anything else clears the entry.
   */
  protected void updateWRAMsource(int offset) {
    int instruction = peekByte(cpu.getPrevPC());
    int register = -1;
    int source;
    if ((instruction & 0xcf) == 0x02) {
      instruction = peekByte(cpu.getPrevPC() - 1);
      // An INC rr (mask 0x03) between load and store moves the load one byte further back; if it
      // stepped the same pair, the pair is corrected by one below.
      if ((instruction & 0xcf) == 0x03) {
        register = instruction >> 4;
        instruction = peekByte(cpu.getPrevPC() - 2);
      }
      if ((instruction & 0xcf) == 0x0a) {
        switch (instruction >> 4) {
        case 0:
          source = register == 0 ? cpu.getRegisterValue(0) - 1 & 0xffff
              : cpu.getRegisterValue(0);
          break;
        case 1:
          source = register == 1 ? cpu.getRegisterValue(1) - 1 & 0xffff
              : cpu.getRegisterValue(1);
          break;
        case 2:
          // Upper nibbles 2 and 3 are the post-increment and post-decrement loads, so the source
          // is one below or one above the current value, masked to 16 bits.
          source = cpu.getRegisterValue(2) - 1 & 0xffff;
          break;
        default:
          source = cpu.getRegisterValue(2) + 1 & 0xffff;
          break;
        }
      } else
        source = -1;
    } else
      source = -1;
    // A source counts only if isROMaddress accepts it, so while the boot ROM is on no sources are
    // recorded.
    if (source >= 0 && isROMaddress(source))
      ramSources.put(offset, mapAddress(source));
    else
      ramSources.remove(offset);
  }

  /**
   * Same source tracking as updateWRAMsource, but keyed by the full HRAM address and also
   * accepting 0xe2 (LD (C),A) as the store; it also notifies HRAM listeners and sets the init flag
   * once the boot ROM is off.
   */
  private void writeHRAM(int address, int data) {
    fireHramWrite(address - 0xff80, memory[address - 0xff00], data);
    int instruction = peekByte(cpu.getPrevPC());
    int register = -1;
    int source;
    if ((instruction & 0xcf) == 0x02 || instruction == 0xe2) {
      instruction = peekByte(cpu.getPrevPC() - 1);
      if ((instruction & 0xcf) == 0x03) {
        register = instruction >> 4;
        instruction = peekByte(cpu.getPrevPC() - 2);
      }
      if ((instruction & 0xcf) == 0x0a) {
        switch (instruction >> 4) {
        case 0:
          source = register == 0 ? cpu.getRegisterValue(0) - 1 & 0xffff
              : cpu.getRegisterValue(0);
          break;
        case 1:
          source = register == 1 ? cpu.getRegisterValue(1) - 1 & 0xffff
              : cpu.getRegisterValue(1);
          break;
        case 2:
          source = cpu.getRegisterValue(2) - 1 & 0xffff;
          break;
        default:
          source = cpu.getRegisterValue(2) + 1 & 0xffff;
          break;
        }
      } else
        source = -1;
    } else
      source = -1;
    if (source >= 0 && isROMaddress(source))
      ramSources.put(address, mapAddress(source));
    else
      ramSources.remove(address);
    if (!isBootROMenabled())
      hramInitialized[address - 0xff80] = true;
  }

  /**
   * Moves buttonListener from the old provider to the new one, so presses on only one provider can
   * raise the joypad interrupt. The new joypad gets 0 on GameBoyColor and 0x10 otherwise, plus the
   * current opposite-directions setting.
   */
  public void setInputProvider(ButtonInputProvider inputProvider) {
    if (joypad != null)
      joypad.getInputProvider().removeButtonListener(buttonListener);
    joypad = new GBJoypad(inputProvider, this instanceof GameBoyColor ? 0 : 0x10,
        allowPressingOppositeDirections);
    joypad.getInputProvider().addButtonListener(buttonListener);
  }

  public void setLogSerialTransfer(boolean logSerialTransfer) {
    this.logSerialTransfer = logSerialTransfer;
  }

  public void setAllowPressingOppositeDirections(boolean allowPressingOppositeDirections) {
    this.allowPressingOppositeDirections = allowPressingOppositeDirections;
  }

  /**
   * The cast throws ClassCastException for anything other than a GBCartridge. Non-standard MBC
   * writes are then forwarded as errors, the cartridge's Vin output is connected when it provides
   * one, and the whole system is reset.
   */
  @Override
  public void insertCartridge(Cartridge cartridge) {
    this.cartridge = (GBCartridge) cartridge;
    cartridge.addCartridgeEventListener(new CartridgeEventListener() {

      @Override
      public void nonStandardAddressWrite(int address) {
        fireErrorOccurred(ERROR_NON_STANDARD_MBC_ADDRESS_WRITE, address);
      }

    });
    if (cartridge instanceof GBSoundController.VinProvider)
      sound.setVinProvider((GBSoundController.VinProvider) cartridge);
    reset();
  }

  @Override
  public void ejectCartridge() {
    // The old cartridge is told to eject before the bus falls back to NULL_CARTRIDGE.
    cartridge.eject();
    cartridge = NULL_CARTRIDGE;
  }

  @Override
  public void shutdown() {
    // Ejects, drops the boot ROM and detaches buttonListener from the input provider.
    ejectCartridge();
    bootROM = null;
    joypad.getInputProvider().removeButtonListener(buttonListener);
  }

  protected boolean isEmuliciousBootROM() {
    if (bootROM != null && bootROM == emuliciousBootROM)
      return true;
    return false;
  }

  /**
   * Returns the cached image when present; otherwise fills a 0x100-byte array, leaving unset bytes
   * 0, and wraps it in a GBCartridge so it is read through the same readByte call as any boot ROM.
   */
  public static GBCartridge createEmuliciousBootROM() {
    if (emuliciousBootROM != null)
      return emuliciousBootROM;
    // small boot ROM image that ends by writing 1 to $FF50
    int[] rom = new int[0x100];
    rom[0x00] = 0x31;
    rom[0x01] = 0xFE;
    rom[0x02] = 0xFF;
    rom[0x0C] = 0x21;
    rom[0x0D] = 0x26;
    rom[0x0E] = 0xFF;
    rom[0x0F] = 0x0E;

    rom[0x10] = 0x11;

    rom[0x11] = 0x3E;
    rom[0x12] = 0x80;
    rom[0x13] = 0x32;
    rom[0x14] = 0xE2;
    rom[0x15] = 0x0C;
    rom[0x16] = 0x3E;
    rom[0x17] = 0xF3;
    rom[0x18] = 0xE2;
    rom[0x19] = 0x32;
    rom[0x1A] = 0x3E;
    rom[0x1B] = 0x77;
    rom[0x1C] = 0x77;
    rom[0x21] = 0x11;
    rom[0x22] = 0x04;
    rom[0x23] = 0x01;
    rom[0x24] = 0x21;
    rom[0x25] = 0x10;
    rom[0x26] = 0x80;
    rom[0x27] = 0x1A;
    rom[0x28] = 0xCD;
    rom[0x29] = 0x95;
    rom[0x2A] = 0x00;
    rom[0x2B] = 0xCD;
    rom[0x2C] = 0x96;
    rom[0x2D] = 0x00;
    rom[0x2E] = 0x13;
    rom[0x2F] = 0x7B;
    rom[0x30] = 0xFE;
    rom[0x31] = 0x34;
    rom[0x32] = 0x20;
    rom[0x33] = 0xF3;
    rom[0x34] = 0x11;
    rom[0x35] = 0xD8;
    rom[0x36] = 0x00;
    rom[0x37] = 0x06;
    rom[0x38] = 0x08;
    rom[0x39] = 0x1A;
    rom[0x3A] = 0x13;
    rom[0x3B] = 0x22;
    rom[0x3C] = 0x23;
    rom[0x3D] = 0x05;
    rom[0x3E] = 0x20;
    rom[0x3F] = 0xF9;
    rom[0x40] = 0x3E;
    rom[0x41] = 0x19;
    rom[0x42] = 0xEA;
    rom[0x43] = 0x10;
    rom[0x44] = 0x99;
    rom[0x45] = 0x21;
    rom[0x46] = 0x2F;
    rom[0x47] = 0x99;
    rom[0x48] = 0x0E;
    rom[0x49] = 0x0C;
    rom[0x4A] = 0x3D;
    rom[0x4B] = 0x28;
    rom[0x4C] = 0x08;
    rom[0x4D] = 0x32;
    rom[0x4E] = 0x0D;
    rom[0x4F] = 0x20;
    rom[0x50] = 0xF9;
    rom[0x51] = 0x2E;
    rom[0x52] = 0x0F;
    rom[0x53] = 0x18;
    rom[0x54] = 0xF3;

    rom[0x5B] = 0x3E;
    rom[0x5C] = 0x91;
    rom[0x5D] = 0xE0;
    rom[0x5E] = 0x40;
    rom[0x5F] = 0xC3;
    rom[0x60] = 0xE0;
    rom[0x61] = 0x00;

    rom[0x7C] = 0x0E;
    rom[0x7D] = 0x13;
    rom[0x7E] = 0x1E;
    rom[0x7F] = 0xC1;

    rom[0x80] = 0x7B;
    rom[0x81] = 0xE2;
    rom[0x82] = 0x0C;
    rom[0x83] = 0x3E;
    rom[0x84] = 0x07;
    rom[0x85] = 0xE2;

    rom[0x95] = 0x4F;
    rom[0x96] = 0x06;
    rom[0x97] = 0x04;

    rom[0x98] = 0xC5;
    rom[0x99] = 0xCB;
    rom[0x9A] = 0x11;
    rom[0x9B] = 0x17;
    rom[0x9C] = 0xC1;
    rom[0x9D] = 0xCB;
    rom[0x9E] = 0x11;
    rom[0x9F] = 0x17;
    rom[0xA0] = 0x05;
    rom[0xA1] = 0x20;
    rom[0xA2] = 0xF5;
    rom[0xA3] = 0x22;
    rom[0xA4] = 0x23;
    rom[0xA5] = 0x22;
    rom[0xA6] = 0x23;
    rom[0xA7] = 0xC9;

    rom[0xD8] = 0x3C;
    rom[0xD9] = 0x42;
    rom[0xDA] = 0xB9;
    rom[0xDB] = 0xA5;
    rom[0xDC] = 0xB9;
    rom[0xDD] = 0xA5;
    rom[0xDE] = 0x42;
    rom[0xDF] = 0x3C;

    rom[0xF1] = 0x0E;
    rom[0xF2] = 0x13;
    rom[0xF3] = 0x1E;
    rom[0xF4] = 0xD8;
    rom[0xF5] = 0x21;
    rom[0xF6] = 0x4D;
    rom[0xF7] = 0x01;
    rom[0xF8] = 0x3E;
    rom[0xF9] = 0xFF;
    rom[0xFA] = 0xC6;
    rom[0xFB] = 0x01;
    rom[0xFC] = 0x3E;
    rom[0xFD] = 0x01;
    rom[0xFE] = 0xE0;
    rom[0xFF] = 0x50;
    // Storing the instance in the static field lets later calls and isEmuliciousBootROM's identity
    // test see this exact object.
    return emuliciousBootROM = new GBCartridge(rom);
  }

  /**
   * In analoguePocket mode, the array returned by getRom is patched in place: the first occurrence
   * of the four-byte searchPattern is overwritten with the 0x30-byte patch, and nothing changes if
   * the pattern is absent.
   */
  public void setBootROM(GBCartridge bootROM) {
    this.bootROM = bootROM;
    if (analoguePocket) {
      int[] rom = bootROM.getRom();
      int[] searchPattern = { 0xce, 0xed, 0x66, 0x66 };
      int[] patch = new int[0x30];
      patch[0x00] = 0x01;
      patch[0x01] = 0x10;
      patch[0x02] = 0xCE;
      patch[0x03] = 0xEF;

      patch[0x06] = 0x44;
      patch[0x07] = 0xAA;
      patch[0x09] = 0x74;

      patch[0x0B] = 0x18;
      patch[0x0C] = 0x11;
      patch[0x0D] = 0x95;
      patch[0x0F] = 0x34;

      patch[0x11] = 0x1A;

      patch[0x13] = 0xD5;

      patch[0x15] = 0x22;

      patch[0x17] = 0x69;
      patch[0x18] = 0x6F;
      patch[0x19] = 0xF6;
      patch[0x1A] = 0xF7;
      patch[0x1B] = 0x73;
      patch[0x1C] = 0x09;
      patch[0x1D] = 0x90;
      patch[0x1E] = 0xE1;
      patch[0x1F] = 0x10;

      patch[0x20] = 0x44;
      patch[0x21] = 0x40;
      patch[0x22] = 0x9A;
      patch[0x23] = 0x90;
      patch[0x24] = 0xD5;
      patch[0x25] = 0xD0;

      patch[0x26] = 0x44;
      patch[0x27] = 0x30;

      patch[0x28] = 0xA9;

      patch[0x29] = 0x21;
      patch[0x2A] = 0x5D;
      patch[0x2B] = 0x48;
      patch[0x2C] = 0x22;
      patch[0x2D] = 0xe0;
      patch[0x2E] = 0xf8;
      patch[0x2F] = 0x60;

      // The bound i + 3 < rom.length keeps the four-byte comparison inside the array.
      for (int i = 0; i + 3 < rom.length; i++) {
        if (rom[i] == searchPattern[0] && rom[i + 1] == searchPattern[1]
            && rom[i + 2] == searchPattern[2] && rom[i + 3] == searchPattern[3]) {
          System.arraycopy(patch, 0, rom, i, patch.length);
          return;
        }
      }
    }
  }

  /**
   * A forced press also runs buttonListener, so it raises the joypad interrupt just as a real
   * press would.
   */
  public void setButtonDownOverride(int key, boolean down) {
    joypad.setButtonDownOverride(key, down);
    if (down)
      buttonListener.buttonPressed();
  }

  public boolean isButtonDown(int key) {
    return joypad.isButtonDown(key);
  }

  /**
   * bootROMenabled depends only on whether a boot ROM is set. The components are reset before the
   * register defaults are written, so these values win, and wave RAM is copied from the sound
   * controller's state.
   */
  @Override
  public void reset() {
    bootROMenabled = bootROM != null;
    prevKeyStates = 0;
    cpu.reset();
    // Unused ports 0x4c-0x7e read 0xff.
    Arrays.fill(memory, 0x4c, 0x7f, 0xff);
    // Bit 0 starts clear, so the boot ROM's final write of 1 passes the 0-to-1 test in writePort.
    memory[0x50] = 0xfe;
    lcd.reset();
    sound.reset();
    cartridge.reset();
    System.arraycopy(sound.getState().getWavePatternRAM(), 0, memory,
        0x30, sound.getState().getWavePatternRAM().length);
    memory[0x00] = 0xcf;
    memory[0x01] = 0;
    memory[0x02] = 0x7e;
    memory[0x05] = 0;
    memory[0x06] = 0;
    memory[0x07] = 0xf8;
    memory[0x0f] = 0xe1;
    memory[0x41] = 0x84;
    memory[0x46] = 0xff;
    memory[0xff] = 0;
    // The latch matches the P1 default, so the first key-state reads use the same select bits.
    latchedP1 = memory[0x00];
    // the emulicious boot ROM starts with a different DIV counter
    counter = isEmuliciousBootROM() ? 0x1a44 : 8;
    counterAdjustment = 0;
    stopped = false;
    dmaCounter = 0;
    ramSources.clear();
    Arrays.fill(wramInitialized, false);
    Arrays.fill(hramInitialized, false);
  }

  /**
   * Runs steps until the budget is used or stop mode begins. The result is the leftover: zero or
   * negative when the budget ran out, the last instruction's overshoot, and positive when stop
   * mode ended the loop early.
   */
  @Override
  public int execute(int cycles) {
    do {
      cycles = executeOnce(cycles);
    } while (cycles > 0 && !isStopped());
    return cycles;
  }

  /**
   * While stopped, only isStopped's wake check runs and the result is at most 0; for example 10
   * cycles give 0 and 2 give -2. Otherwise the CPU runs at least 4 cycles and no further than
   * calcNextTimeout allows. Timers, DMA, LCD and cartridge then advance by the cycles actually
   * used, with updateTimers subtracting what mid-step accesses already counted.
   */
  @Override
  public int executeOnce(int cycles) {
    if (isStopped())
      return Math.min(0, cycles - 4);
    int clocks = cpu.execute(Math.min(Math.max(4, cycles), calcNextTimeout(lcd.getTimer())));
    cycles -= clocks;

    updateTimers(clocks);
    updateDMA(clocks);
    lcd.update(clocks);
    cartridge.update(clocks);
    // With the display off, no STAT mode change ends frames, so a frame is closed once the LCD's
    // frame cycle count reaches getCyclesPerFrame.
    if (!lcd.isLCDDisplayEnabled() && lcd.getCyclesSinceLastFrame() >= getCyclesPerFrame())
      frameFinished();
    return cycles;
  }

  /**
   * Limits a CPU run: during a serial transfer or DMA only 4 cycles, so every serial edge and DMA
   * byte is handled in its own step; otherwise the LCD timer, or the next TIMA overflow when the
   * timer is enabled and that comes sooner.
   */
  protected int calcNextTimeout(int lcdTimer) {
    if (!serialTransferStarted && dmaCounter <= 0) {
      int timeout = lcdTimer;
      if ((memory[0x07] & 4) != 0) {
        int nextTIMAinterrupt = calcNextTIMAinterrupt();
        if (nextTIMAinterrupt < timeout)
          timeout = nextTIMAinterrupt;
      }
      return timeout;
    }
    return 4;
  }

  /**
   * Copies the bytes that became due. timerDMA / 4 is the count still pending after this step, so
   * each byte between dmaCounter and that count is written, 4 cycles apart and ending at the
   * step's end. Example: dmaCounter 0xa0, timerDMA 644 and 8 cycles give timerDMA 636 and
   * newLength 159, so one byte goes to 0xfe00 with stamp 4. Nothing moves while the CPU is halted.
   */
  protected void updateDMA(int cycles) {
    if (dmaJustStarted)
      dmaJustStarted = false;
    else if (dmaCounter > 0 && !cpu.isHalted()) {
      dmaStillRunning = false;
      timerDMA -= cycles;
      int newLength = Math.max(0, timerDMA / 4);
      int remaining = dmaCounter;
      int writeCycleStamp = cycles - (remaining - newLength) * 4;
      while (remaining > newLength) {
        doDmaWrite(0xfea0 - remaining--, writeCycleStamp);
        writeCycleStamp += 4;
      }
      // Reading the next source byte updates the bus value that conflicting CPU reads return.
      if (remaining > 0)
        doReadByte(dmaSource, writeCycleStamp, true);
      dmaCounter = remaining;
    }
  }

  protected void doDmaWrite(int address, int cycles) {
    // dmaSource is post-incremented so successive calls walk the source page; the final true marks
    // the write as coming from DMA.
    lcd.processWrite(address, doReadByte(dmaSource++, cycles, true), cycles, true);
  }

  /**
   * On the last edge it waits until the network side has delivered the reply, stores it in SB,
   * clears SC bit 7, requests the serial interrupt 0x08 and ends the transfer; earlier edges only
   * count down.
   */
  private void serialTransferBit() {
    if (serialCounter <= 0) {
      while (!serialTransferFinished)
        Thread.yield();
      memory[0x01] = serialData;
      memory[0x02] &= 0x7f;
      requestInterrupt(0x08);
      serialTransferStarted = false;
    } else
      serialCounter--;
  }

  /**
   * Protected so subclasses can change how the counter is advanced.
   */
  protected void updateTimers(int cycles) {
    addToCounter(cycles);
  }

  /**
   * Advances counter by the cycles not yet counted in this step and applies every edge this
   * produces. The loop walks in 4-cycle steps so that an overflowed TIMA reloads from TMA one step
   * after wrapping, and each falling edge of the TIMA bit increments TIMA. Example: TAC 5, counter
   * 0x0c and 8 cycles; the step to 0x10 clears bit 3 and TIMA goes up by one.
   */
  private void addToCounter(int cycles) {
    cycles -= counterAdjustment;
    counterAdjustment = 0;
    if (cycles <= 0)
      return;
    int newCounter = counter + cycles;
    int timAbit = getTIMAbit();
    int soundBit = getSoundBit();
    int serialBit = getSerialBit();
    for (int mask = counter; newCounter - mask >= 4;) {
      int old = mask;
      mask += 4;
      if (timaState == TIMAState.OVERFLOWED) {
        memory[0x05] = memory[0x06];
        requestInterrupt(0x04, newCounter - counter);
        // If fewer than 4 cycles remain after the reload step, the state stays RELOADED so a write
        // later in this step sees it.
        timaState = newCounter - mask < 4 ? TIMAState.RELOADED : TIMAState.REGULAR;
      } else
        timaState = TIMAState.REGULAR;
      // With the timer disabled the TIMA bit is 0 and the loop ends after handling a pending
      // reload.
      if (timAbit == 0)
        break;
      if ((mask & timAbit) < (old & timAbit))
        incTIMA();
    }
    // Serial and sound edges are checked once over the whole span, so at most one serial bit per
    // call; calcNextTimeout keeps steps at 4 cycles during transfers.
    if (serialTransferStarted && (newCounter & serialBit) < (counter & serialBit))
      serialTransferBit();
    int oldSound = counter & soundBit;
    int newSound = newCounter & soundBit;
    if (newSound != oldSound) {
      if (newSound < oldSound)
        // this is the falling edge:
        sound.clock(false);
      else
        // this is the rising edge:
        sound.risingClock();
    }
    // DIV is bits 8-15 of the new value, taken before the counter wraps at 0x40000; for example
    // 0x1234 gives DIV 0x12.
    memory[0x04] = newCounter >> 8 & 0xff;
    counter = newCounter & 0x3ffff;
  }

  protected void requestInterrupt(int interrupt) {
    requestInterrupt(interrupt, 0);
  }

  /**
   * Raises the CPU interrupt line for the given IF bit and logs the matching event with offset as
   * its cycle stamp; other bits are raised but not logged.
   */
  protected void requestInterrupt(int interrupt, int offset) {
    cpu.setInterruptLine(interrupt, true);
    GameBoyEventTypes eventType;
    switch (interrupt) {
    case 0x01:
      eventType = GameBoyEventTypes.VBLANK_IRQ;
      break;
    case 0x02:
      eventType = GameBoyEventTypes.STAT_IRQ;
      break;
    case 0x04:
      eventType = GameBoyEventTypes.TIMER_IRQ;
      break;
    case 0x08:
      eventType = GameBoyEventTypes.SERIAL_IRQ;
      break;
    case 0x10:
      eventType = GameBoyEventTypes.JOYPAD_IRQ;
      break;
    default:
      eventType = null;
    }
    if (eventType != null)
      addEvent(eventType, -1, -1, offset);
  }

  /**
   * DIV reset: the sound controller resyncs against the old counter before it becomes 0, and any
   * TIMA, serial or sound bit that was high now counts as falling. Example: TAC 5 and counter 0x18
   * have bit 3 set, so TIMA increments.
   */
  private void clearCounter() {
    int timAbit = getTIMAbit();
    int soundBit = getSoundBit();
    int temp = counter;
    sound.resync(calcNextSoundClock());
    counter = 0;
    if ((counter & timAbit) < (temp & timAbit))
      incTIMA();
    if (serialTransferStarted && (counter & SERIAL_BIT) < (temp & SERIAL_BIT))
      serialTransferBit();
    if ((counter & soundBit) < (temp & soundBit))
      sound.clock(true);
    memory[0x04] = counter >> 8 & 0xff;
  }

  protected int getSerialBit() {
    return SERIAL_BIT;
  }

  protected int getSoundBit() {
    return SOUND_BIT;
  }

  /**
   * Cycles until the sound bit next falls: with the default bit the period is 8192, so at counter
   * 0x1100 the result is 8192 - 4352 = 3840.
   */
  public int calcNextSoundClock() {
    int period = getSoundBit() << 1;
    return period - (counter & period - 1);
  }

  /**
   * Writing TAC can itself tick TIMA: if the old selected bit was high and the new one is low,
   * including 0 when the timer is disabled, TIMA increments. Example: counter 0x200, TAC 4 to 5
   * moves from bit 0x200 (set) to bit 8 (clear). Bits 3-7 are stored as 1.
   */
  protected void setTAC(int value) {
    int timAbit = getTIMAbit();
    memory[0x07] = 0xf8 | value & 7;
    int timAbit2 = getTIMAbit();
    if ((counter & timAbit) != 0 && (counter & timAbit2) == 0)
      incTIMA();
  }

  /**
   * memory holds ints, so TIMA can reach 0x100; wrapping to 0 starts OVERFLOWED, and the TMA
   * reload and interrupt follow in addToCounter's next 4-cycle step.
   */
  private void incTIMA() {
    if (++memory[0x05] >= 0x100) {
      memory[0x05] = 0;
      timaState = TIMAState.OVERFLOWED;
      cpu.sync();
    }
  }

  /**
   * Cycles until TIMA overflows: (0x100 - TIMA) periods minus the progress into the current one.
   * Example: TAC 5 (period 16), TIMA 0xff, counter 0x25 gives 16 - 5 = 11. Called only with TAC
   * bit 2 set, since a disabled timer gives period 0.
   */
  private int calcNextTIMAinterrupt() {
    if (timaState == TIMAState.OVERFLOWED)
      return 4;
    int period = getTIMAbit() << 1;
    return period * (0x100 - memory[0x05]) - counter % period;
  }

  private int getTIMAbit() {
    int tac = memory[0x07];
    // -((tac & 4) >> 2) is -1, all bits, when the enable bit is set and 0 otherwise, so a disabled
    // timer yields bit 0.
    return TIMA_BITS[tac & 3] & -((tac & 4) >> 2);
  }

  public int calcDotsUntilVBlank() {
    return lcd.calcDotsUntilVBlank();
  }

  @Override
  public void plugInInputDevice(int inputDeviceId, InputDevice inputDevice) {
    // Only GBJoypad devices are accepted; anything else throws IllegalArgumentException.
    if (!(inputDevice instanceof GBJoypad)) {
      throw new IllegalArgumentException(
          (inputDevice + " is not compatible with " + getClass().getSimpleName()));
    }
    joypad = (GBJoypad) inputDevice;
  }

  @Override
  public void uninitializeMemory(int initialValue) {
    int[] vram = lcd.getVRAM();
    int[] oam = lcd.getOAM();
    // Values outside 0-0xff fill I/O/HRAM, WRAM, VRAM and OAM with random bytes; otherwise every
    // byte gets initialValue.
    if (initialValue < 0 || initialValue >= 0x100) {
      Random r = new Random();
      for (int i = 0; i < memory.length; i++)
        memory[i] = r.nextInt(0x100);
      for (int i = 0; i < wram.length; i++)
        wram[i] = r.nextInt(0x100);
      for (int i = 0; i < vram.length; i++)
        vram[i] = r.nextInt(0x100);
      for (int i = 0; i < oam.length; i++)
        oam[i] = r.nextInt(0x100);
    } else {
      Arrays.fill(memory, initialValue);
      Arrays.fill(wram, initialValue);
      Arrays.fill(vram, initialValue);
      Arrays.fill(oam, initialValue);
    }
  }

  @Override
  public int[] getRAM() {
    return wram;
  }

  @Override
  public int[] getSRAM() {
    return cartridge.getSRAM();
  }

  @Override
  public int getCyclesPerSecond() {
    return CYCLES_PER_SECOND;
  }

  @Override
  public int getCyclesPerFrame() {
    return CYCLES_PER_FRAME;
  }

  @Override
  public int[] getVRAM() {
    return lcd.getVRAM();
  }

  public int[] getOAM() {
    return lcd.getOAM();
  }

  public int[] getMemory() {
    return memory;
  }

  @Override
  public int getNumberOfPaletteBytes() {
    return 3;
  }

  @Override
  public int getNumberOfPaletteEntries() {
    return 12;
  }

  @Override
  public int getPaletteByte(int byteNo) {
    // Byte 0 is BGP and bytes 1 and 2 are OBP0 and OBP1.
    return (int) (byteNo > 0 ? lcd.getOBP(byteNo - 1) : lcd.getRegBGP());
  }

  @Override
  public void setPaletteByte(int byteNo, int value) {
    if (byteNo > 0)
      lcd.setOBP(byteNo - 1, value);
    else
      lcd.setBGP(0, value);
  }

  @Override
  public String getPaletteName(int byteNo) {
    return byteNo > 0 ? "OBP" + (byteNo - 1) : "BGP";
  }

  @Override
  public String[] getFlagNames() {
    return cpu.getFlagNames();
  }

  @Override
  public String[] getRegisterNames() {
    return cpu.getRegisterNames();
  }

  @Override
  public int indexOfPC() {
    return cpu.indexOfPC();
  }

  @Override
  public int getRegisterValue(int regNo) {
    return cpu.getRegisterValue(regNo);
  }

  @Override
  public int getVRAMaddress() {
    return -1;
  }

  @Override
  public boolean isAdditionalRegister(int additionalRegNo) {
    return cpu.isAdditionalRegister(additionalRegNo);
  }

  /**
   * Additional registers are numbered in blocks: 0-11 the PPU names, 12 the remaining-dots value,
   * 13-23 the system variables, 24-46 the APU registers and 47-49 the cartridge bank values.
   * Example: 13 is system variable 0, IE, and 24 is APU index 0, NR10; numbers past the blocks
   * give null and unnamed slots give "".
   */
  @Override
  public String getAdditionalRegisterName(int additionalRegNo) {
    if (additionalRegNo < PPU_REGISTER_NAMES.length)
      return PPU_REGISTER_NAMES[additionalRegNo] != null ? PPU_REGISTER_NAMES[additionalRegNo] : "";
    int systemVariableIndex = additionalRegNo - (PPU_REGISTER_NAMES.length + 1);
    if (systemVariableIndex == -1)
      return "RDiM"; // remaining dots in current mode
    if (systemVariableIndex < SYSTEM_VARIABLE_NAMES.length)
      return SYSTEM_VARIABLE_NAMES[systemVariableIndex];
    int apuIndex = systemVariableIndex - SYSTEM_VARIABLE_NAMES.length;
    if (apuIndex < APU_REGISTER_NAMES.length)
      return APU_REGISTER_NAMES[apuIndex] != null ? APU_REGISTER_NAMES[apuIndex] : "";
    int variableIndex = apuIndex - APU_REGISTER_NAMES.length;
    if (variableIndex < ADDITIONAL_VARIABLE_NAMES.length)
      return ADDITIONAL_VARIABLE_NAMES[variableIndex];
    return null;
  }

  /**
   * Uses the same numbering as getAdditionalRegisterName; unnamed and out-of-range slots return
   * -1, PPU registers read memory[0x40 + n] and APU registers memory[0x10 + index].
   */
  @Override
  public int getAdditionalRegisterValue(int additionalRegNo) {
    if (additionalRegNo < PPU_REGISTER_NAMES.length)
      return PPU_REGISTER_NAMES[additionalRegNo] != null
          ? memory[0x40 + additionalRegNo]
          : -1;
    int systemVariableIndex = additionalRegNo - (PPU_REGISTER_NAMES.length + 1);
    if (systemVariableIndex == -1)
      return calcDotsInModeLeft();
    if (systemVariableIndex < SYSTEM_VARIABLE_NAMES.length) {
      final int[] dataPorts = { 0xff, 0x0f, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02, 0x4f };
      return systemVariableIndex < dataPorts.length
          ? memory[dataPorts[systemVariableIndex]]
          : -1;
    }
    int regNo = systemVariableIndex - SYSTEM_VARIABLE_NAMES.length;
    if (regNo < APU_REGISTER_NAMES.length)
      return APU_REGISTER_NAMES[regNo] != null ? memory[0x10 + regNo] : -1;
    int varNo = regNo - APU_REGISTER_NAMES.length;
    if (varNo < ADDITIONAL_VARIABLE_NAMES.length) {
      switch (varNo) {
      case 0:
        return cartridge.getBank0();
      case 1:
        return cartridge.getBank1();
      case 2:
        return cartridge.getSRAMbank();
      default:
        return -1;
      }
    }
    return -1;
  }

  /**
   * 0 for the remaining-dots entry, 1 for named registers and -1 for unnamed or out-of-range ones.
   */
  @Override
  public int getAdditionalRegisterSize(int additionalRegNo) {
    if (additionalRegNo == PPU_REGISTER_NAMES.length)
      return 0;
    String name = getAdditionalRegisterName(additionalRegNo);
    return name != null && !name.isEmpty() ? 1 : -1;
  }

  public int calcDotsInModeLeft() {
    return lcd.calcDotsInModeLeft();
  }

  @Override
  public boolean hasSRAM() {
    return cartridge.hasSRAM();
  }

  public boolean hasRTC() {
    return cartridge.hasTimer();
  }

  public boolean isBootromAddress(int address) {
    if (address < 0x100)
      return true;
    return false;
  }

  @Override
  public boolean isROMaddress(int address) {
    return isROMaddress(address, false);
  }

  /**
   * ROM addresses count only while the cartridge is mapped in, that is after the boot ROM is off,
   * unless evenIfNotEnabled is set.
   */
  @Override
  public boolean isROMaddress(int address, boolean evenIfNotEnabled) {
    if ((isCartridgeEnabled() || evenIfNotEnabled) && address < 0x8000)
      return true;
    return false;
  }

  @Override
  public boolean isRAMaddress(int address) {
    if (isWRAMaddress(address) || isHRAMaddress(address))
      return true;
    return false;
  }

  @Override
  public boolean isRAMaddress(int address, boolean evenIfDisabled) {
    return isRAMaddress(address);
  }

  /**
   * Includes the mirror 0xe000-0xfdff, so mirror addresses map to the same WRAM offsets.
   */
  public boolean isWRAMaddress(int address) {
    if (address >= 0xc000 && address < 0xfe00)
      return true;
    return false;
  }

  @Override
  public boolean isSRAMaddress(int address) {
    return cartridge.isSRAMaddress(address);
  }

  @Override
  public boolean isVRAMaddress(int address) {
    if (address >= 0x8000 && address < 0xa000)
      return true;
    return false;
  }

  public static boolean isOAMaddress(int address) {
    if (address >= 0xfe00 && address < 0xfea0)
      return true;
    return false;
  }

  public static boolean isHRAMaddress(int address) {
    if (address >= 0xff80 && address < 0xffff)
      return true;
    return false;
  }

  public static boolean isIOaddress(int address) {
    if (address == 0xffff || address >= 0xff00 && address < 0xff80)
      return true;
    return false;
  }

  /**
   * Turns a CPU address into an index into the array behind it: HRAM 0-0x7e, WRAM offset, VRAM
   * offset, low byte for OAM and I/O, and the cartridge's own mapping for ROM and SRAM. Example:
   * 0xe123 maps to WRAM offset 0x0123.
   */
  @Override
  public int mapAddress(int index) {
    if (isHRAMaddress(index))
      return index & 0x7f;
    if (isWRAMaddress(index))
      return index & 0x1fff;
    if (isVRAMaddress(index))
      return index & getVRAM().length - 1;
    if (isOAMaddress(index) || isIOaddress(index))
      return index & 0xff;
    return cartridge.mapAddress(index);
  }

  @Override
  public int mapAddress(int index, int bank) {
    if (isHRAMaddress(index))
      return index & 0x7f;
    if (isWRAMaddress(index))
      return index & 0x1fff;
    if (isVRAMaddress(index))
      return index & getVRAM().length - 1;
    if (isOAMaddress(index) || isIOaddress(index))
      return index & 0xff;
    return cartridge.mapAddress(index, bank);
  }

  @Override
  public int mapAddress(int index, int bank, boolean allowWritingToROM) {
    return mapAddress(index, bank);
  }

  @Override
  public int mapVirtualAddress(int address) {
    // Virtual addresses carry the bank in bits 16 and up and the CPU address in the low 16 bits.
    return mapAddress(address & 0xffff, address >> 16);
  }

  /**
   * Each fire method iterates the array snapshot, so adding or removing a listener during a
   * callback does not disturb the loop in progress.
   */
  protected void fireMessageSent(String message) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.messageSent(message);
  }

  protected void fireInputStateChanged(int keyStates) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.inputStateChanged(keyStates);
  }

  protected void fireErrorOccurred(int errorCode, int data) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.errorOccurred(errorCode, data);
  }

  protected void fireVRAMread(int offset, int data) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.vramRead(offset, data);
  }

  protected void fireVRAMwrite(int offset, int data, int bank) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.vramWrite(offset, data, bank);
  }

  protected void fireOamRead(int offset, int data) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationRead("oam", offset, data);
  }

  protected void fireOamWrite(int offset, int data, int bank) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationWrite("oam", offset, data, bank);
  }

  protected void fireHramRead(int offset, int data) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationRead("hram", offset, data);
  }

  protected void fireHramWrite(int offset, int oldData, int newData) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationWrite("hram", offset, oldData, newData);
  }

  protected void fireIOread(int offset, int data) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationRead("i/o", offset, data);
  }

  protected void fireIOwrite(int offset, int oldData, int newData) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationWrite("i/o", offset, oldData, newData);
  }

  protected void firePalettesWrite(int offset, int oldData, int newData) {
    for (SystemEventListener systemEventListener : systemEventListeners)
      systemEventListener.memoryLocationWrite("palettes", offset, oldData, newData);
  }

  /**
   * Newest listener first and duplicates ignored; when the cartridge header fails validation,
   * every listener, the new one included, receives ERROR_INCORRECT_HEADER right away.
   */
  @Override
  public void addSystemEventListener(SystemEventListener listener) {
    if (!systemEventListenerList.contains(listener)) {
      systemEventListenerList.addFirst(listener);
      systemEventListeners = systemEventListenerList
          .toArray(new SystemEventListener[systemEventListenerList.size()]);
      if (!isCartridgeHeaderValid())
        fireErrorOccurred(ERROR_INCORRECT_HEADER, 0);
    }
  }

  @Override
  public void removeSystemEventListener(SystemEventListener listener) {
    if (systemEventListenerList.remove(listener))
      systemEventListeners = systemEventListenerList
          .toArray(new SystemEventListener[systemEventListenerList.size()]);
  }

  @Override
  public void setAddress(int address, int bank) {
    // Bank 1 selects the ROM bank address / 0x4000 and sets register 7 to the address folded into
    // 0x4000-0x7fff. Example: 0x1c123 selects bank 7 and sets 0x4123.
    if (bank == 1) {
      cartridge.setBank1(address / 0x4000);
      address = 0x4000 | address & 0x3fff;
      setRegValue(7, address);
    } else
      setRegValue(7, address);
  }

  @Override
  public int getPrevPC() {
    return cpu.getPrevPC();
  }

  @Override
  public int getPC() {
    // While stopped the PC is reported two bytes back.
    if (stopped)
      return cpu.getPC() - 2;
    return cpu.getPC();
  }

  @Override
  public int getSP() {
    return cpu.getSP();
  }

  /**
   * Reports the CPU's previous SP instead when the current SP - 1 lies in ROM and the previous one
   * did not.
   */
  @Override
  public int getStackPointer() {
    int stackPointer = getSP();
    if (isROMaddress(stackPointer - 1) && !isROMaddress(cpu.getPrevSP() - 1))
      stackPointer = cpu.getPrevSP();
    return stackPointer;
  }

  @Override
  public int getVirtualAddress() {
    return toVirtualAddress(getPC());
  }

  /**
   * Adds the current ROM bank in bits 16 and up for 0x0000-0x7fff, for example 0x4567 in bank 3
   * becomes 0x34567; other addresses are returned unchanged.
   */
  @Override
  public int toVirtualAddress(int addr) {
    int bank;
    switch (addr >> 14) {
    case 0:
      bank = getBank0();
      return bank << 16 | addr;
    case 1:
      bank = getBank1();
      return bank << 16 | addr;
    default:
      return addr;
    }
  }

  @Override
  public int getROMsize() {
    return cartridge.getRom().length;
  }

  @Override
  public int getByte(int vAddress) {
    return getByte(vAddress & 0xffff, vAddress >> 16);
  }

  /**
   * Debugger read from the arrays behind each address, without bus side effects; a negative bank
   * means the bank currently mapped at that address. ROM is tested first and even while the boot
   * ROM is on, and the timer, P1 and wave RAM have their own sources before the plain I/O array.
   */
  @Override
  public int getByte(int rAddress, int bank) {
    if (bank < 0)
      bank = getBank(rAddress);
    if (isROMaddress(rAddress, true))
      return cartridge.getRom()[mapAddress(rAddress, bank)];
    if (isHRAMaddress(rAddress))
      return memory[rAddress - 0xff00];
    if (isWRAMaddress(rAddress))
      return wram[mapAddress(rAddress, bank)];
    if (isVRAMaddress(rAddress))
      return lcd.getVRAM()[mapAddress(rAddress, bank)];
    if (isOAMaddress(rAddress))
      return lcd.getOAM()[mapAddress(rAddress, bank)];
    if (isSRAMaddress(rAddress))
      return cartridge.getSRAM()[mapAddress(rAddress, bank)];
    if (cartridge.isTimerAddress(rAddress))
      return cartridge.getTimerByte(rAddress, bank);
    if (rAddress == 0xff00)
      return joypad.getKeyStates(memory[0x00], latchedP1);
    if (rAddress >= 0xff30 && rAddress < 0xff40)
      return sound.getState().getWavePatternRAM()[rAddress & 0xf];
    return memory[rAddress & 0xff];
  }

  /**
   * Follows doReadByte's dispatch and DMA conflict rules but reports no errors, logs no events and
   * leaves the bus values unchanged, so the source tracking and the debugger can call it in the
   * middle of an instruction.
   */
  @Override
  public int peekByte(int address) {
    // try to read without side effects:
    switch (address >> 13) {
    case 0:
      if (bootROMenabled && isBootromAddress(address))
        return bootROM.readByte(address, 0);
    // fall through
    case 1:
    case 2:
    case 3:
      if (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)
        if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
          return memoryBusCartridge;
        else if (dmaSource < 0x8000 || dmaSource >= 0xa000
            && (!(this instanceof GameBoyColor) || dmaSource < 0xc000))
          return memoryBusCartridge;
      return cartridge.readByte(address, 0);
    case 4: // 0x8000-0x9fff
      if (dmaSource >= 0x8000 && dmaSource < 0xa000 && (dmaCounter > 0 && timerDMA / 4 <= 0xa0
          || dmaStillRunning))
        return memoryBusVRAM;
      return lcd.peekByte(address);
    case 5: // 0xa000-0xbfff
      if (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)
        if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
          return memoryBusCartridge;
        else if (dmaSource < 0x8000 || dmaSource >= 0xa000)
          return memoryBusCartridge;
      int value = cartridge.readByte(address, 0);
      if (value >= 0)
        return value;
      else
        return memoryBusCartridge;
    case 6: // 0xc000-0xdfff
      if (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)
        if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
          return memoryBusCartridge;
        else if (dmaSource < 0x8000 && !(this instanceof GameBoyColor) || dmaSource >= 0xa000)
          return memoryBusCartridge;
      return doReadWRAM(address);
    case 7: // 0xe000-0xffff:
      if (address < 0xfe00) { // 0xe000-0xfdff
        if (!(this instanceof GameBoyColor)
            && (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning))
          if (dmaSource >= 0xe000 && dmaSource < 0xfe00)
            return memoryBusCartridge;
          else if (dmaSource < 0x8000 || dmaSource >= 0xa000)
            return memoryBusCartridge;
        return doReadWRAM(address);
      } else if (address < 0xfea0) { // 0xfe00-0xfe9f
        if (dmaCounter > 0 && timerDMA / 4 <= 0xa0 || dmaStillRunning)
          return 0xff;
        return lcd.peekByte(address);
      } else if (address < 0xff00) // 0xfea0-0xfeff
        return lcd.peekByte(address);
    // fall through
    default:
      if (address == 0xff00)
        return joypad.getKeyStates(memory[0x00], latchedP1);
      if (address >= 0xff30 && address < 0xff40)
        return sound.readWavePattern(address);
      else
        return memory[address & 0xff];
    }
  }

  @Override
  public void syncLazyState() {
    // Brings the sound controller up to the present so its state can be read.
    updateApu();
  }

  public String getCartridgeTitle() {
    return cartridge.getTitle();
  }

  public String getCartridgeType() {
    return cartridge == NULL_CARTRIDGE ? "None" : cartridge.getTypeString();
  }

  private void updateApu() {
    sound.update(calcNextSoundClock());
  }

  /**
   * Debugger write that skips timing and DMA checks but keeps components in step. ROM, SRAM and
   * timer addresses become cartridge writes exactly as from the CPU, LCD registers go through
   * processInput with the isAnaloguePocket remapping, sound registers go through the sound
   * controller, and wave RAM is updated in both the sound state and memory.
   */
  @Override
  public void pokeByte(int address, int value) {
    if (isROMaddress(address) || isSRAMaddress(address) || cartridge.isTimerAddress(address)) {
      cartridge.processWrite(address, value, 0);
    } else if (isHRAMaddress(address)) {
      memory[address - 0xff00] = value;
      hramInitialized[address - 0xff80] = true;
    } else if (isWRAMaddress(address)) {
      int mappedAddr = mapAddress(address);
      wram[mappedAddr] = value;
      wramInitialized[mappedAddr] = true;
    } else if (isVRAMaddress(address) || isOAMaddress(address)) {
      lcd.pokeByte(address, value);
    } else if (address >= 0xff00) {
      int reg = address & 0xff;
      if (reg >= 0x40 && reg <= 0x4f) {
        memory[reg] = value;
        // In isAnaloguePocket mode a write to 0x40 is only stored; 0x41 and 0x4e reach the LCD
        // bit-reversed, with 0x4e forwarded as LCDC.
        if (isAnaloguePocket()) {
          if (reg == 0x40)
            return;
          if (reg == 0x41 || reg == 0x4e) {
            value = reverseBits(value);
          }
          if (reg == 0x4e)
            reg = 0x40;
        }
        lcd.processInput(reg, value, 0);
      } else if (reg >= 0x10 && reg <= 0x26)
        sound.processInput(reg, value, -1);
      else if (reg >= 0x30 && reg < 0x40) {
        sound.getState().getWavePatternRAM()[reg & 0xf] = value;
        memory[reg] = value;
      } else
        memory[reg] = value;
    }
  }

  /**
   * Unlike pokeByte, ROM addresses are written straight into the ROM array of the given bank,
   * changing the program instead of sending a cartridge command; HRAM and I/O go through pokeByte.
   */
  @Override
  public void setByte(int address, int bank, int value) {
    if (isROMaddress(address, true)) {
      cartridge.getRom()[mapAddress(address, bank)] = value;
    } else if (isHRAMaddress(address)) {
      pokeByte(address, value);
    } else if (isWRAMaddress(address)) {
      int mappedAddr = mapAddress(address, bank);
      wram[mappedAddr] = value;
      wramInitialized[mappedAddr] = true;
    } else if (isVRAMaddress(address)) {
      lcd.getVRAM()[mapAddress(address, bank)] = value;
    } else if (isOAMaddress(address)) {
      lcd.getOAM()[mapAddress(address, bank)] = value;
    } else if (isSRAMaddress(address)) {
      cartridge.getSRAM()[mapAddress(address, bank)] = value;
    } else if (cartridge.isTimerAddress(address)) {
      cartridge.setTimerByte(address, bank, value);
    } else if (address >= 0xff00) {
      pokeByte(address, value);
    }
  }

  /**
   * Names for the debugger: IE and IF carry a per-bit breakdown, LCDC and STAT one from
   * ppuBitsToString, and other I/O registers just their name. Region names are given only at
   * 16-byte aligned addresses; everything else returns null.
   */
  @Override
  public String getMemoryName(int address) {
    if (address == 0xffff)
      return SYSTEM_VARIABLE_NAMES[0] + interruptBitsToString(0);
    if (address == 0xff30)
      return "Wave Pattern RAM";
    if (address >= 0xff00 && address < 0xff80)
      switch (address) {
      case 0xff00:
        return SYSTEM_VARIABLE_NAMES[7];
      case 0xff01:
        return SYSTEM_VARIABLE_NAMES[8];
      case 0xff02:
        return SYSTEM_VARIABLE_NAMES[9];
      case 0xff04:
        return SYSTEM_VARIABLE_NAMES[3];
      case 0xff05:
        return SYSTEM_VARIABLE_NAMES[4];
      case 0xff06:
        return SYSTEM_VARIABLE_NAMES[5];
      case 0xff07:
        return SYSTEM_VARIABLE_NAMES[6];
      case 0xff0f:
        return SYSTEM_VARIABLE_NAMES[1] + interruptBitsToString(1);
      case 0xff4f:
        return SYSTEM_VARIABLE_NAMES[10];
      case 0xff70:
        return SYSTEM_VARIABLE_NAMES[2];
      default:
        if (address >= 0xff10 && address <= 0xff26)
          return APU_REGISTER_NAMES[address - 0xff10];
        if (address >= 0xff40 && address <= 0xff4b)
          return PPU_REGISTER_NAMES[address - 0xff40] != null
              ? PPU_REGISTER_NAMES[address - 0xff40] + ppuBitsToString(address - 0xff40)
              : null;
      }
    if ((address & 0xf) == 0) {
      switch (address >> 13) {
      case 0:
      case 1:
        return "ROM Slot 0";
      case 2:
      case 3:
        return "ROM Slot 1";
      case 4:
        return "VRAM";
      case 5:
        return "SRAM";
      case 6:
        return "WRAM";
      case 7:
        if (address < 0xfe00)
          return "WRAM";
        else if (address < 0xfea0)
          return "OAM";
      }
      if (address < 0xff00)
        return "Unusable";
      else if (address < 0xff80)
        return null;
      return "HRAM";
    }
    return null;
  }

  /**
   * Only port 0 (LCDC) and port 1 (STAT) get a breakdown, listed from the top bit down; other
   * ports give "". For STAT, bit 7 is left out, bits 1-0 are shown together as the mode, bit 2 as
   * the coincidence flag and bits 3-6 as interrupt enables, all read through peekByte.
   */
  private String ppuBitsToString(int port) {
    String[][] lcdcBitLabels = new String[][] {
        { "BG/Window Display/Priority", "OBJ (Sprite) Display Enable",
            "OBJ (Sprite) Size",
            "BG Tile Map Display Select", "BG & Window Tile Data Select",
            "Window Display Enable", "Window Tile Map Display Select",
            "LCD Display Enable" },
        { null, "Mode Flag", "Coincidence Flag", "Mode 0 H-Blank Interrupt",
            "Mode 1 V-Blank Interrupt", "Mode 2 OAM Interrupt", "LYC=LY Coincidence Interrupt" } };
    String[][] lcdcBitValues = new String[][] {
        { "Off", "On" }, { "Off", "On" }, { "8x8", "8x16" },
        { "9800-9BFF", "9C00-9FFF" }, { "8800-97FF", "8000-8FFF" },
        { "Off", "On" }, { "9800-9BFF", "9C00-9FFF" }, { "Off", "On" } };
    String[] modeLabels = new String[] { "H-Blank", "V-Blank", "OAM", "Render" };
    if (port < lcdcBitLabels.length) {
      StringBuilder sb = new StringBuilder();
      int firstBit = port == 0 ? 0 : 1;
      for (int i = lcdcBitLabels[port].length - 1; i >= firstBit; i--) {
        int value = peekByte(0xff40 | port) >> i & 1;
        sb.append('\n');
        if (port == 1) {
          if (i == 1)
            sb.append("1-0 ").append('(').append(peekByte(0xff40 | port) & 3).append(')').append(" - ");
          else
            sb.append(i).append("    ").append('(').append(value).append(')').append(" - ");
        } else
          sb.append(i).append(' ').append('(').append(value).append(')').append(" - ");
        sb.append(lcdcBitLabels[port][i]);
        if (port == 0)
          sb.append(" (").append(lcdcBitValues[i][value]).append(")");
        else if (i > 2) {
          sb.append(" (").append(toEnabledString(value != 0)).append(')');
        } else if (i == 2)
          sb.append(" (").append(value != 0 ? "LYC=LY" : "LYC<>LY").append(')');
        else {
          int mode = peekByte(0xff40 | port) & 3;
          sb.append(" (").append(modeLabels[mode]).append(')');
        }
      }
      return sb.toString();
    } else
      return "";
  }

  private static String toEnabledString(boolean b) {
    return b ? "Enabled" : "Disabled";
  }

  /**
   * Lists bits 0-4 of IE (offset 0) or IF (offset 1), read through peekByte, adding "Enabled" or
   * "Requested" to each set bit.
   */
  private String interruptBitsToString(int offset) {
    String[] intLabels = new String[] {
        "V-Blank Interrupt",
        "LCD STAT Interrupt",
        "Timer Interrupt",
        "Serial Interrupt",
        "Joypad Interrupt",
    };
    String enabledStr = offset == 0 ? " (Enabled)" : " (Requested)";
    int port = offset == 0 ? 0xffff : 0xff0f;
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < intLabels.length; i++) {
      int value = peekByte(port) >> i & 1;
      sb.append('\n');
      sb.append(i).append(' ').append('(').append(value).append(')').append(" - ");
      sb.append(intLabels[i]);
      if (value != 0)
        sb.append(enabledStr);
    }
    return sb.toString();
  }

  @Override
  public void setMemoryAt(int address, int[] stuff) {
    // Copies into WRAM from the address wrapped to the WRAM size, stopping at its end; for example
    // 0xc100 with 0x2000 bytes of WRAM starts at offset 0x100.
    address &= wram.length - 1;
    System.arraycopy(stuff, 0, wram, address, Math.min(wram.length - address, stuff.length));
  }

  @Override
  public void setRegValue(int regNo, int value) {
    cpu.setRegValue(regNo, value);
  }

  /**
   * Values are masked to a byte. PPU registers go to memory and the LCD, with LCDC and STAT
   * bit-reversed in isAnaloguePocket mode; system variables go only to memory, APU registers
   * through pokeByte and bank values to the cartridge. The remaining-dots entry cannot be set.
   */
  @Override
  public void setAdditionalRegValue(int additionalRegNo, int value) {
    value &= 0xff;
    if (additionalRegNo < PPU_REGISTER_NAMES.length) {
      if (PPU_REGISTER_NAMES[additionalRegNo] != null) {
        memory[0x40 + additionalRegNo] = value;
        if (isAnaloguePocket() && additionalRegNo <= 1)
          value = reverseBits(value);
        lcd.processInput(0x40 + additionalRegNo, value, 0);
      }
    } else {
      int systemVariableIndex = additionalRegNo - (PPU_REGISTER_NAMES.length + 1);
      if (systemVariableIndex == -1)
        return; // remaining dots in current mode
      if (systemVariableIndex < SYSTEM_VARIABLE_NAMES.length) {
        final int[] dataPorts = { 0xff, 0x0f, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02, 0x4f };
        if (systemVariableIndex < dataPorts.length)
          memory[dataPorts[systemVariableIndex]] = value;
      } else {
        int regNo = systemVariableIndex - SYSTEM_VARIABLE_NAMES.length;
        if (regNo < APU_REGISTER_NAMES.length) {
          if (APU_REGISTER_NAMES[regNo] != null)
            pokeByte(0xff10 + regNo, value);
        } else {
          int varNo = regNo - APU_REGISTER_NAMES.length;
          if (varNo < ADDITIONAL_VARIABLE_NAMES.length) {
            switch (varNo) {
            case 0:
              cartridge.setBank0(value);
              break;
            case 1:
              cartridge.setBank1(value);
              break;
            case 2:
              cartridge.setSRAMbank(value);
              break;
            }
          }
        }
      }
    }
  }

  /**
   * Only LCDC, STAT, IE and IF have descriptions, taken from getMemoryName's bit breakdown; all
   * others return null.
   */
  @Override
  public String getAdditionalRegisterDescription(int additionalRegNo) {
    if (additionalRegNo < PPU_REGISTER_NAMES.length) {
      if (PPU_REGISTER_NAMES[additionalRegNo] != null && additionalRegNo <= 1)
        return getMemoryName(0xff40 + additionalRegNo);
    } else {
      int systemVariableIndex = additionalRegNo - (PPU_REGISTER_NAMES.length + 1);
      if (systemVariableIndex == -1)
        return "Remaining dots in current mode";
      if (systemVariableIndex < SYSTEM_VARIABLE_NAMES.length) {
        final int[] dataPorts = { 0xff, 0x0f, 0x70, 0x04, 0x05, 0x06, 0x07, 0x00, 0x01, 0x02, 0x4f };
        if (systemVariableIndex < dataPorts.length && systemVariableIndex <= 1)
          return getMemoryName(0xff00 | dataPorts[systemVariableIndex]);
      }
    }
    return null;
  }

  @Override
  public boolean isFlagSet(int flagIndex) {
    return cpu.isFlagSet(flagIndex);
  }

  @Override
  public void setFlagSet(int flagIndex, boolean set) {
    // Flag indices 0-3 map to bits 4-7 of register 3, F; for example index 3 sets or clears 0x80.
    flagIndex += 4;
    int regf = cpu.getRegisterValue(3);
    if (!set)
      regf &= ~(1 << flagIndex);
    else
      regf |= 1 << flagIndex;
    setRegValue(3, regf);
  }

  @Override
  public int getNumberOfPorts() {
    return 0x80;
  }

  @Override
  public int getPortExtension() {
    return 0xff00;
  }

  @Override
  public int getRAMlength() {
    return wram.length;
  }

  /**
   * Lists every RAM byte as a virtual address: WRAM first, with each 0x1000-byte bank after the
   * first placed at 0xd000 with the bank in bits 16 and up, then HRAM 0xff80-0xfffe, then SRAM in
   * 0x2000-byte banks at 0xa000. Example with 0x2000 bytes of WRAM: index 0x1234 gives 0x1d234.
   */
  @Override
  public IntList getAllRAMaddresses() {
    final int ramLength = getRAMlength();
    final int numRAMaddresses = hasSRAM() ? ramLength + (0xff - 0x80) + getSRAM().length
        : ramLength + (0xff - 0x80);
    if (allRAMaddresses == null || allRAMaddresses.size() != numRAMaddresses)
      allRAMaddresses = new AbstractIntList() {

        @Override
        public int get(int index) {
          if (index < ramLength)
            if (index < 0x1000)
              return 0xc000 + index;
            else
              return (index / 0x1000) << 16 | 0xd000 | index & 0xfff;
          int offset = index - ramLength;
          if ((0xff80 + offset) < 0xffff)
            return 0xff80 + offset;
          // 0xff - 0x80 = 0x7f HRAM entries are skipped to reach the SRAM offset.
          offset -= 0xff - 0x80;
          return (offset / 0x2000) << 16 | 0xa000 | offset & 0x1fff;
        }

        @Override
        public int size() {
          return numRAMaddresses;
        }

      };
    return allRAMaddresses;
  }

  @Override
  public int getStackStart() {
    // The HRAM page is used when SP - 1 is 0xff00 or above, the 8 KiB WRAM area otherwise; SP
    // 0x0000 counts as the top page because SP - 1 wraps to 0xffff.
    if ((getStackPointer() - 1 & 0xffff) >= 0xff00)
      return 0xff00;
    else
      return 0xc000;
  }

  @Override
  public int getStackLength() {
    if ((getStackPointer() - 1 & 0xffff) >= 0xff00)
      return 0x100;
    else
      return 0x2000;
  }

  @Override
  public int getRAMvalue(int address) {
    // I/O and HRAM addresses read memory by low byte; all others are treated as WRAM offsets.
    if (address >= 0xff00)
      return memory[address & 0xff];
    return wram[address & 0x1fff];
  }

  @Override
  public int getBank0() {
    return cartridge.getBank0();
  }

  @Override
  public int getBank1() {
    return cartridge.getBank1();
  }

  @Override
  public int getBank2() {
    return cartridge.getBank2();
  }

  @Override
  public int getBank3() {
    return cartridge.getBank3();
  }

  @Override
  public int getBank(int rAddress) {
    rAddress = rAddress & 0xffff;
    // Only cartridge-backed addresses have banks; everything else reports bank 0.
    if (isROMaddress(rAddress) || isSRAMaddress(rAddress) || cartridge.isTimerAddress(rAddress)) {
      return cartridge.getBank(rAddress);
    }
    return 0;
  }

  @Override
  public void setBank(int rAddress, int bank) {
    rAddress = rAddress & 0xffff;
    if (isROMaddress(rAddress) || isSRAMaddress(rAddress) || cartridge.isTimerAddress(rAddress)) {
      cartridge.setBank(rAddress, bank);
    }
  }

  @Override
  public int getRomBankSize() {
    return cartridge.getBankSize();
  }

  @Override
  public boolean isSRAMenabled() {
    return cartridge.isSRAMenabled();
  }

  @Override
  public void setSRAMenabled(boolean sramEnabled) {
    cartridge.setSRAMenabled(sramEnabled);
  }

  @Override
  public int getSRAMbank() {
    return cartridge.getSRAMbank();
  }

  @Override
  public int getScanline() {
    return lcd.getRegLY();
  }

  @Override
  public boolean isHalted() {
    // Counts as halted also just after a HALT and during stop mode.
    if (cpu.isHalted() || cpu.isJustHalted() || stopped)
      return true;
    return false;
  }

  @Override
  public boolean isVBlank() {
    if ((lcd.getRegSTAT() & 3) == 1)
      return true;
    return false;
  }

  @Override
  public boolean isInterruptsEnabled() {
    return cpu.isInterruptsEnabled();
  }

  @Override
  public void setInterruptsEnabled(boolean interruptsEnabled) {
    cpu.setInterruptsEnabled(interruptsEnabled);
  }

  @Override
  public boolean isInterruptAddress(int pc) {
    // The five interrupt vectors, one per IF bit.
    if (pc == 0x40 || pc == 0x48 || pc == 0x50 || pc == 0x58 || pc == 0x60)
      return true;
    return false;
  }

  @Override
  public boolean isConditionMet(int condition) {
    // Conditions 0-3 are zero clear, zero set, carry clear and carry set, tested on bits 0x80 and
    // 0x10 of F; any other number is false.
    int regf = cpu.getRegisterValue(3);
    switch (condition) {
    case 0:
      if ((regf & 0x80) == 0)
        return true;
      return false;
    case 1:
      if ((regf & 0x80) != 0)
        return true;
      return false;
    case 2:
      if ((regf & 0x10) == 0)
        return true;
      return false;
    case 3:
      if ((regf & 0x10) != 0)
        return true;
      return false;
    }
    return false;
  }

  @Override
  public boolean canStepOver() {
    // False when the next opcode is an unconditional JR, JP, RET or JP (HL), which cannot return
    // to the following instruction.
    int instruction = peekByte(getPC());
    if (instruction == 0x18 || instruction == 0xc3 || instruction == 0xc9 || instruction == 0xe9)
      return false;
    return true;
  }

  @Override
  public boolean isCartridgeEnabled() {
    return !bootROMenabled;
  }

  @Override
  public boolean isBiosEnabled() {
    return bootROMenabled;
  }

  @Override
  public RamRomMap getRamRomMap() {
    return ramRomMap;
  }

  @Override
  public int[] getErrorCodes() {
    return ERROR_CODES;
  }

  @Override
  public int getNumberOfAdditionalMemoryLocations() {
    return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
  }

  @Override
  public String getAdditionalMemoryLocationName(int memoryLocationNumber) {
    return ADDITIONAL_MEMORY_LOCATION_NAMES[memoryLocationNumber];
  }

  @Override
  public int getAdditionalMemoryLocationLength(int memoryLocationNumber) {
    return ADDITIONAL_MEMORY_LOCATION_LENGTHS[memoryLocationNumber];
  }

  @Override
  public String getAdditionalMemoryLocationAt(int address) {
    if (isHRAMaddress(address))
      return ADDITIONAL_MEMORY_LOCATION_NAMES[0];
    if (isOAMaddress(address))
      return ADDITIONAL_MEMORY_LOCATION_NAMES[1];
    if (isIOaddress(address))
      return ADDITIONAL_MEMORY_LOCATION_NAMES[2];
    return null;
  }

  @Override
  public boolean isAdditionalMemoryLocationMemoryMapped(String locationName) {
    // Only HRAM counts as memory-mapped; OAM and I/O do not.
    return ADDITIONAL_MEMORY_LOCATION_NAMES[0].equalsIgnoreCase(locationName);
  }

  /**
   * Labels an address with its region and, for ROM and SRAM, the bank currently mapped; for
   * example 0x4123 in bank 5 gives "ROM05:4123". Labels are padded with leading spaces to equal
   * width, and addresses beyond 16 bits give null.
   */
  @Override
  public String cpuAddressToString(int address) {
    switch (address >> 14) {
    case 0:
      if (bootROMenabled && isBootromAddress(address))
        return String.format(" BOOT:%04X", address);
      else
        return String.format("ROM%02X:%04X", getBank0(), address);
    case 1:
      return String.format("ROM%02X:%04X", getBank1(), address);
    case 2:
      return address < 0xa000 ? String.format(" VRAM:%04X", address)
          : String.format("SRAM%X:%04X", getSRAMbank(), address);
    case 3:
      if (address < 0xe000)
        return String.format(" WRAM:%04X", address);
      else if (address < 0xfe00)
        return String.format(" ECHO:%04X", address);
      else if (address < 0xfea0)
        return String.format("  OAM:%04X", address);
      else if (address < 0xff00)
        return String.format("  ---:%04X", address);
      else if (address < 0xff80)
        return String.format("  I/O:%04X", address);
      else if (address < 0xffff)
        return String.format(" HRAM:%04X", address);
      else
        return String.format("IE:%04X", address);
    default:
      return null;
    }
  }

  /**
   * Like cpuAddressToString, but the ROM bank comes from bits 16 and up of the argument, for
   * example 0x34567 gives "ROM03:4567"; the SRAM bank is still the current one.
   */
  @Override
  public String virtualAddressToString(int address) {
    int bank = address >> 16;
    address = address & 0xffff;
    switch (address >> 14) {
    case 0:
    case 1:
      return String.format("ROM%02X:%04X", bank, address);
    case 2:
      return address < 0xa000 ? String.format(" VRAM:%04X", address)
          : String.format("SRAM%X:%04X", getSRAMbank(), address);
    case 3:
      if (address < 0xe000)
        return String.format(" WRAM:%04X", address);
      else if (address < 0xfe00)
        return String.format(" ECHO:%04X", address);
      else if (address < 0xfea0)
        return String.format("  OAM:%04X", address);
      else if (address < 0xff00)
        return String.format("  ---:%04X", address);
      else if (address < 0xff80)
        return String.format("  I/O:%04X", address);
      else if (address < 0xffff)
        return String.format(" HRAM:%04X", address);
      else
        return String.format("IE:%04X", address);
    default:
      return null;
    }
  }

  /**
   * ROM file offset as bank:address, showing banks past 0 in the 0x4000-0x7fff window; for example
   * 0x12345 gives "04:6345".
   */
  @Override
  public String romAddressToString(int offset) {
    if (offset < 0x4000)
      return String.format("00:%04X", offset);
    return String.format("%02X:%04X", offset / 0x4000, 0x4000 | offset & 0x3fff);
  }

  @Override
  public String ramAddressToString(int offset) {
    return String.format("%04X", 0xc000 | offset);
  }

  @Override
  public String vramAddressToString(int offset) {
    return String.format("%04X", 0x8000 | offset);
  }

  @Override
  public String sramAddressToString(int offset) {
    // Single-bank SRAM shows only the address; larger SRAM adds the bank, for example offset
    // 0x2010 gives "1:A010".
    if (getSRAM().length <= 0x2000)
      return String.format("%04X", 0xa000 | offset);
    return String.format("%X:%04X", offset / 0x2000, 0xa000 | offset & 0x1fff);
  }

  @Override
  public String palAddressToString(int address) {
    return address == 0 ? "BGP" : "OBP" + (address - 1);
  }

  @Override
  public boolean isRamInitialized(int address) {
    // Takes a WRAM offset, not a CPU address.
    return wramInitialized[address];
  }

  public boolean isHramInitialized(int address) {
    return hramInitialized[address];
  }

  @Override
  public boolean isVramInitialized(int address) {
    return true;
  }

  @Override
  public boolean isSramInitialized(int address) {
    return true;
  }

  @Override
  public boolean isCpuMemoryInitialized(int address) {
    // Maps the CPU address to its array index first; VRAM, SRAM and all other addresses always
    // count as initialized.
    if (isHRAMaddress(address))
      return isHramInitialized(mapAddress(address));
    else if (isWRAMaddress(address))
      return isRamInitialized(mapAddress(address));
    else if (isVRAMaddress(address))
      return isVramInitialized(mapAddress(address));
    else if (isSRAMaddress(address))
      return isSramInitialized(mapAddress(address));
    else
      return true;
  }

  @Override
  public boolean isPaletteInitialized(int index) {
    return true;
  }

  /**
   * Created on first call and kept; until then addEvent and handlePortEvent record nothing.
   */
  @Override
  public EventModel createEventModel() {
    if (eventModel == null)
      eventModel = createGameBoyEventModel();
    return eventModel;
  }

  protected GameBoyEventModel createGameBoyEventModel() {
    return new GameBoyEventModel();
  }

  /**
   * Logs register accesses, where newValue -1 marks a read. LCD and palette registers log old and
   * new values, a DMA write logs its source as a virtual address, and sound registers log the
   * sound controller's stored register as the old value. For sound registers the details hold the
   * index within the channel, for example 0x18 gives 2 for CHANNEL2, which GameBoyEventModel uses
   * to pick its label.
   */
  protected void handlePortEvent(int port, int prevValue, int newValue, int cycleStamp) {
    if (eventModel != null) {
      GameBoyEventTypes type;
      switch (port) {
      case 0x40:
        type = GameBoyEventTypes.LCDC;
        break;
      case 0x41:
        type = GameBoyEventTypes.STAT;
        break;
      case 0x42:
        type = GameBoyEventTypes.SCY;
        break;
      case 0x43:
        type = GameBoyEventTypes.SCX;
        break;
      case 0x44:
        type = GameBoyEventTypes.LY;
        break;
      case 0x45:
        type = GameBoyEventTypes.LYC;
        break;
      case 0x46:
        addEvent(GameBoyEventTypes.DMA, prevValue, newValue, cycleStamp,
            toVirtualAddress(newValue << 8));
        type = null;
        break;
      case 0x47:
        type = GameBoyEventTypes.BGP;
        break;
      case 0x48:
        type = GameBoyEventTypes.OBP0;
        break;
      case 0x49:
        type = GameBoyEventTypes.OBP1;
        break;
      case 0x4a:
        type = GameBoyEventTypes.WY;
        break;
      case 0x4b:
        type = GameBoyEventTypes.WX;
        break;
      case 0x30:
      case 0x31:
      case 0x32:
      case 0x33:
      case 0x34:
      case 0x35:
      case 0x36:
      case 0x37:
      case 0x38:
      case 0x39:
      case 0x3a:
      case 0x3b:
      case 0x3c:
      case 0x3d:
      case 0x3e:
      case 0x3f:
        type = GameBoyEventTypes.WAVE;
        break;
      case 0x10:
        addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR10(), newValue, cycleStamp,
            port - 0x10);
        type = null;
        break;
      case 0x11:
        addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR11(), newValue, cycleStamp,
            port - 0x10);
        type = null;
        break;
      case 0x12:
        addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR12(), newValue, cycleStamp,
            port - 0x10);
        type = null;
        break;
      case 0x13:
        addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR13(), newValue, cycleStamp,
            port - 0x10);
        type = null;
        break;
      case 0x14:
        addEvent(GameBoyEventTypes.CHANNEL1, sound.getState().getRegNR14(), newValue, cycleStamp,
            port - 0x10);
        type = null;
        break;
      case 0x16:
        addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR21(), newValue, cycleStamp,
            port - 0x16);
        type = null;
        break;
      case 0x17:
        addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR22(), newValue, cycleStamp,
            port - 0x16);
        type = null;
        break;
      case 0x18:
        addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR23(), newValue, cycleStamp,
            port - 0x16);
        type = null;
        break;
      case 0x19:
        addEvent(GameBoyEventTypes.CHANNEL2, sound.getState().getRegNR24(), newValue, cycleStamp,
            port - 0x16);
        type = null;
        break;
      case 0x1a:
        addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR30(), newValue, cycleStamp,
            port - 0x1a);
        type = null;
        break;
      case 0x1b:
        addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR31(), newValue, cycleStamp,
            port - 0x1a);
        type = null;
        break;
      case 0x1c:
        addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR32(), newValue, cycleStamp,
            port - 0x1a);
        type = null;
        break;
      case 0x1d:
        addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR33(), newValue, cycleStamp,
            port - 0x1a);
        type = null;
        break;
      case 0x1e:
        addEvent(GameBoyEventTypes.CHANNEL3, sound.getState().getRegNR34(), newValue, cycleStamp,
            port - 0x1a);
        type = null;
        break;
      case 0x20:
        addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR41(), newValue, cycleStamp,
            port - 0x20);
        type = null;
        break;
      case 0x21:
        addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR42(), newValue, cycleStamp,
            port - 0x20);
        type = null;
        break;
      case 0x22:
        addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR43(), newValue, cycleStamp,
            port - 0x20);
        type = null;
        break;
      case 0x23:
        addEvent(GameBoyEventTypes.CHANNEL4, sound.getState().getRegNR44(), newValue, cycleStamp,
            port - 0x20);
        type = null;
        break;
      case 0x24:
        addEvent(GameBoyEventTypes.APU_CONTROL, sound.getState().getRegNR50(), newValue, cycleStamp,
            port - 0x24);
        type = null;
        break;
      case 0x25:
        addEvent(GameBoyEventTypes.APU_CONTROL, sound.getState().getRegNR51(), newValue, cycleStamp,
            port - 0x24);
        type = null;
        break;
      case 0x26:
        addEvent(GameBoyEventTypes.APU_CONTROL, sound.getState().getRegNR52(), newValue, cycleStamp,
            port - 0x24);
        type = null;
        break;
      default:
        type = null;
      }
      if (type != null)
        addEvent(type, prevValue, newValue, cycleStamp);
    }
  }

  protected void addHaltEvent(int value, int cycleStamp) {
    // The old value is the new one with bit 0 flipped, so 1 logs a change from 0 to 1.
    addEvent(GameBoyEventTypes.HALT, value ^ 1, value, cycleStamp);
  }

  protected void addEvent(EventType eventType, int prevValue, int newValue, int cycleStamp) {
    addEvent(eventType, prevValue, newValue, cycleStamp, -1);
  }

  protected void addEvent(EventType eventType, int prevValue, int newValue, int cycleStamp,
      int details) {
    addEvent(eventType, prevValue, newValue, cycleStamp, details, null);
  }

  /**
   * Events are stamped with the scanline, a dot that adds cycleStamp only while the display is on,
   * and the current virtual PC; nothing is recorded without an event model.
   */
  protected void addEvent(EventType eventType, int prevValue, int newValue, int cycleStamp,
      int details, String stringDetails) {
    if (eventModel != null)
      eventModel.addEvent(eventType, getScanline(),
          lcd.calcCurrentDot() + (lcd.isLCDDisplayEnabled() ? cycleStamp : 0), prevValue, newValue,
          getVirtualAddress(), details, stringDetails);
  }

  @Override
  public void addDebugEvent(DebugEvent debugEvent, String message) {
    switch (debugEvent) {
    case BREAKPOINT:
      addEvent(GameBoyEventTypes.BREAKPOINT, -1, -1, 0, -1, message);
      break;
    case EXCEPTION:
      addEvent(GameBoyEventTypes.EXCEPTION, -1, -1, 0, -1, message);
      break;
    }
  }

  /**
   * Closes the event frame, lets a frame-based input device advance, and resets the LCD's
   * cycles-since-frame count that executeOnce tests while the display is off.
   */
  protected void frameFinished() {
    if (eventModel != null)
      eventModel.finishFrame();
    if (joypad instanceof FrameInputDevice)
      ((FrameInputDevice) joypad).frameFinished();
    lcd.resetCyclesSinceLastFrame();
  }

  @Override
  public void setInputState(long inputState) {
    joypad.setState(inputState);
  }

  @Override
  public void setDebugger(DebuggableSystem debugger) {
    // The CPU reads and writes through the debugger when one is given; null restores this system
    // as the CPU's memory map.
    if (debugger == null)
      debugger = this;
    cpu.setMemoryMap(debugger);
  }

  protected void firePortWritten(int port, int value, int cycles) {
    for (OutputListener portListener : portListeners)
      portListener.outputAvailable(port, value, cycles);
  }

  protected void firePortRead(int port, int value, int cycles) {
    // Reads are told apart from writes by bit 31 set in the value.
    for (OutputListener portListener : portListeners)
      portListener.outputAvailable(port, 0x80000000 | value, cycles);
  }

  @Override
  public void addPortListener(OutputListener listener) {
    if (!portListenerList.contains(listener)) {
      portListenerList.addFirst(listener);
      portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
    }
  }

  @Override
  public void removePortListener(OutputListener listener) {
    if (portListenerList.remove(listener))
      portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
  }

  /**
   * Registers the listener with both the LCD and the sound controller, so it receives output from
   * both.
   */
  public void addOutputListener(OutputListener listener) {
    lcd.addOutputListener(listener);
    sound.addOutputListener(listener);
  }

  public void removeOutputListener(OutputListener listener) {
    lcd.removeOutputListener(listener);
    sound.removeOutputListener(listener);
  }

  @Override
  public EmulatableSystem.State createMutableState() {
    // getState returns a live view, so it is cloned into a StateClone for a snapshot that can be
    // changed.
    return ((EmulatableSystem.State) getState()).clone();
  }

  /**
   * Returns a read-only view. Component states are fetched once here, but the arrays and the
   * scalar fields are read from this system on every getter call, so the view follows the running
   * emulation. setState on it throws, and the three colour-only getters throw
   * UnsupportedOperationException.
   */
  @Override
  public State getState() {
    final GBCartridge.State cartridge = this.cartridge.getState();
    final LR35902.State cpu = this.cpu.getLR35902State();
    final GBLCDController.State lcd = this.lcd.getState();
    final GBSoundController.State sound = this.sound.getState();
    return new GameBoy.UnmodifiableState() {

      @Override
      public int[] getWRam() {
        return wram;
      }

      @Override
      public int[] getHRam() {
        return memory;
      }

      @Override
      public GBCartridge.State getCartridgeState() {
        return cartridge;
      }

      @Override
      public LR35902.State getCPUstate() {
        return cpu;
      }

      @Override
      public GBLCDController.State getLCDstate() {
        return lcd;
      }

      @Override
      public GBSoundController.State getSoundState() {
        return sound;
      }

      @Override
      public boolean isPrevSTATline() {
        return prevSTATline;
      }

      @Override
      public boolean isBootROMenabled() {
        return GameBoy.this.isBootROMenabled();
      }

      @Override
      public int getCounter() {
        return counter;
      }

      @Override
      public TIMAState getTimaState() {
        return timaState;
      }

      @Override
      public int getSerialCounter() {
        return serialCounter;
      }

      @Override
      public boolean isStopped() {
        return stopped;
      }

      @Override
      public int getDmaCounter() {
        return dmaCounter;
      }

      @Override
      public int getDmaSource() {
        return dmaSource;
      }

      @Override
      public int getTimerDMA() {
        return timerDMA;
      }

      @Override
      public boolean isDmaJustStarted() {
        return dmaJustStarted;
      }

      @Override
      public boolean isDmaStillRunning() {
        return dmaStillRunning;
      }

      @Override
      public GameBoy.State clone() {
        return new StateClone(this);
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
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean isDoubleSpeed() {
        throw new UnsupportedOperationException();
      }

      @Override
      public boolean isDmgMode() {
        throw new UnsupportedOperationException();
      }

    };
  }

  /**
   * Restores from any GameBoy.State and ignores other types. WRAM and its flags are copied up to
   * the shorter length, while the I/O array and HRAM flags are copied at full length, so the saved
   * ones must be at least as long. Cartridge and LCD get flags choosing whether to load their own
   * state.
   */
  @Override
  public void setState(EmulatableSystem.State state, boolean loadCartridgeState,
      boolean loadLcdState) {
    if (state instanceof State) {
      State gbState = (State) state;
      System.arraycopy(gbState.getWRam(), 0, wram, 0, Math.min(wram.length, gbState.getWRam().length));
      System.arraycopy(gbState.getWRamInitialized(), 0, wramInitialized, 0, Math.min(wramInitialized.length, gbState.getWRamInitialized().length));
      System.arraycopy(gbState.getHRam(), 0, memory, 0, memory.length);
      System.arraycopy(gbState.getHRamInitialized(), 0, hramInitialized, 0, hramInitialized.length);

      // A state saved with LCDC at 0x40, that is not 0xff there, is converted to the
      // isAnaloguePocket layout, as disableBootROM does.
      if (analoguePocket && memory[0x40] != 0xff) {
        memory[0x4e] = reverseBits(memory[0x40]);
        memory[0x40] = 0xff;
        memory[0x41] = reverseBits(memory[0x41]);
      }

      cartridge.setState(gbState.getCartridgeState(), loadCartridgeState);
      cpu.setLR35902State(gbState.getCPUstate());
      lcd.setState(gbState.getLCDstate(), loadLcdState);
      sound.setState(gbState.getSoundState());
      prevSTATline = gbState.isPrevSTATline();
      bootROMenabled = gbState.isBootROMenabled();
      counter = gbState.getCounter();
      timaState = gbState.getTimaState();
      serialCounter = gbState.getSerialCounter();
      stopped = gbState.isStopped();
      dmaCounter = gbState.getDmaCounter();
      dmaSource = gbState.getDmaSource();
      timerDMA = gbState.getTimerDMA();
      dmaJustStarted = gbState.isDmaJustStarted();
      dmaStillRunning = gbState.isDmaStillRunning();
    }
  }

  /**
   * Loads the battery save RAM data from the specified file.
   *
   * @param savFile the battery save RAM file
   * @throws IOException if there is a problem while reading `savFile`
   */
  @Override
  public void loadSAV(File savFile) throws IOException {
    cartridge.readRAMfromFile(savFile);
  }

  /**
   * Snapshot contract shared by the live view from getState and StateClone; the last three getters
   * are unsupported by both implementations in this class.
   */
  public interface State extends EmulatableSystem.State {

    int[] getWRam();

    int[] getHRam();

    GBCartridge.State getCartridgeState();

    LR35902.State getCPUstate();

    GBLCDController.State getLCDstate();

    GBSoundController.State getSoundState();

    boolean isPrevSTATline();

    boolean isBootROMenabled();

    int getCounter();

    TIMAState getTimaState();

    int getSerialCounter();

    boolean isStopped();

    int getDmaCounter();

    int getDmaSource();

    int getTimerDMA();

    boolean isDmaJustStarted();

    boolean isDmaStillRunning();

    boolean[] getWRamInitialized();

    boolean[] getHRamInitialized();

    int getRegSVBK();

    boolean isDoubleSpeed();

    boolean isDmgMode();

  }

  /**
   * Event model that formats GameBoy events: PCs become bank-qualified strings, and details are
   * built from each event's old value, new value and details field.
   */
  protected class GameBoyEventModel extends AbstractArrayListEventModel {

    private final GameBoyEventTypes[] eventTypes = GameBoyEventTypes.values();

    /**
     * Suffixed with " STAT Interrupt " in the constructor; the order matches STAT bits 6 down to
     * 3.
     */
    private final String[] statInterruptNames = { "LYC=LY", "Mode 2", "Mode 1", "Mode 0" };

    private final String[] lcdcBitLabels = new String[] {
        "BG/Window Display/Priority", "OBJ (Sprite) Display Enable",
        "OBJ (Sprite) Size",
        "BG Tile Map Display Select",
        "BG & Window Tile Data Select",
        "Window Display Enable",
        "Window Tile Map Display Select",
        "LCD Display Enable",
    };

    private final String[][] lcdcBitValues = new String[][] {
        { "Off", "On" },
        { "Off", "On" },
        { "8x8", "8x16" },
        { "9800-9BFF", "9C00-9FFF" },
        { "8800-97FF", "8000-8FFF" },
        { "Off", "On" },
        { "9800-9BFF", "9C00-9FFF" },
        { "Off", "On" },
    };

    private final String[] channel1Labels = new String[] {
        "NR10 - Channel 1 Sweep register",
        "NR11 - Channel 1 Sound length/Wave pattern duty",
        "NR12 - Channel 1 Volume Envelope",
        "NR13 - Channel 1 Frequency lo",
        "FF14 - NR14 - Channel 1 Frequency hi",
    };

    private final String[] channel2Labels = new String[] {
        "NR21 - Channel 2 Sound Length/Wave Pattern Duty",
        "NR22 - Channel 2 Volume Envelope",
        "NR23 - Channel 2 Frequency lo data",
        "FF19 - NR24 - Channel 2 Frequency hi data",
    };

    private final String[] channel3Labels = new String[] {
        "NR30 - Channel 3 Sound on/off",
        "NR31 - Channel 3 Sound Length",
        "NR32 - Channel 3 Select output level",
        "NR33 - Channel 3 Frequency\u2019s lower data",
        "NR34 - Channel 3 Frequency\u2019s higher data",
    };

    private final String[] channel4Labels = new String[] {
        "NR41 - Channel 4 Sound Length",
        "NR42 - Channel 4 Volume Envelope",
        "NR43 - Channel 4 Polynomial Counter",
        "NR44 - Channel 4 Counter/consecutive; Inital",
    };

    private final String[] apuControlLabels = new String[] {
        "NR50 - Channel control / ON-OFF / Volume",
        "NR51 - Selection of Sound output terminal",
        "NR52 - Sound on/off",
    };

    public GameBoyEventModel() {
      this(GameBoyEventTypes.values());
    }

    /**
     * The arrays are per instance, so the constructor's suffixing affects only this model.
     */
    public GameBoyEventModel(EventType[] eventTypes) {
      super(eventTypes);
      for (int i = 0; i < statInterruptNames.length; i++)
        statInterruptNames[i] += " STAT Interrupt ";
    }

    @Override
    protected String pcToString(int addr) {
      return GameBoy.this.virtualAddressToString(addr).trim();
    }

    /**
     * Event types are enum ordinals; LCDC writes list each changed bit with its new setting.
     * Example: 0x91 to 0x93 changes bit 1 and gives "OBJ (Sprite) Display Enable: On".
     */
    @Override
    protected String getDetails(Event event) {
      if (event.getType() >= eventTypes.length)
        // event probably loaded from file
        return null;
      switch (eventTypes[event.getType()]) {
      case LCDC:
        if (event.getNewValue() >= 0) {
          int change = event.getNewValue() ^ event.getOldValue();
          StringBuilder sb = new StringBuilder();
          for (int bit = 1, i = 0; i < lcdcBitLabels.length; bit <<= 1, i++) {
            if ((change & bit) != 0) {
              if (sb.length() > 0)
                sb.append(", ");
              sb.append(lcdcBitLabels[i])
                  .append(": ")
                  .append((event.getNewValue() & bit) != 0
                      ? lcdcBitValues[i][1]
                      : lcdcBitValues[i][0]);

            }
          }
          return sb.toString();
        }
        break;
      case STAT:
        // Writes that change bits 0-6 list the changed enable bits 6 down to 3; a read, with a
        // negative new value, shows the mode and LYC=LY flag from the old value.
        if (event.getNewValue() >= 0) {
          int change = event.getNewValue() ^ event.getOldValue();
          if ((change & 0x7f) != 0) {
            StringBuilder sb = new StringBuilder();
            for (int bit = 0x40, i = 0; i < statInterruptNames.length; bit >>= 1, i++) {
              if ((change & bit) != 0) {
                if (sb.length() > 0)
                  sb.append(", ");
                sb.append(statInterruptNames[i])
                    .append((event.getNewValue() & bit) != 0 ? "Enabled" : "Disabled");
              }
            }
            return sb.toString();
          }
        } else
          return "Mode "
              + (event.getOldValue() & 3)
              + ((event.getOldValue() & 4) != 0 ? ", LYC=LY" : "");
        break;
      case DMA:
        return "Requested OAM DMA Transfer from " + GameBoy.this.virtualAddressToString(event.getDetailsData()).trim() + " to OAM:FE00";
      case CHANNEL1:
        return channel1Labels[event.getDetailsData()];
      case CHANNEL2:
        return channel2Labels[event.getDetailsData()];
      case CHANNEL3:
        return channel3Labels[event.getDetailsData()];
      case CHANNEL4:
        return channel4Labels[event.getDetailsData()];
      case APU_CONTROL:
        return apuControlLabels[event.getDetailsData()];
      // For WRAM and VRAM the ':' is added only by the exact GameBoy class; for SRAM only when it
      // has a single bank, matching sramAddressToString, which otherwise adds its own bank prefix.
      case WRAM:
        if (event.getNewValue() >= 0)
          return "Write to WRAM" + (GameBoy.this.getClass() == GameBoy.class ? ":" : "") + GameBoy.this.ramAddressToString(event.getDetailsData());
        else
          return "Read from WRAM" + (GameBoy.this.getClass() == GameBoy.class ? ":" : "") + GameBoy.this.ramAddressToString(event.getDetailsData());
      case HRAM:
        if (event.getNewValue() >= 0)
          return "Write to HRAM:FF" + String.format("%02X", 0x80 + event.getDetailsData());
        else
          return "Read from HRAM:FF" + String.format("%02X", 0x80 + event.getDetailsData());
      case SRAM:
        if (event.getNewValue() >= 0)
          return "Write to SRAM" + (GameBoy.this.getSRAM().length <= 0x2000 ? ":" : "") + GameBoy.this.sramAddressToString(event.getDetailsData());
        else
          return "Read from SRAM" + (GameBoy.this.getSRAM().length <= 0x2000 ? ":" : "") + GameBoy.this.sramAddressToString(event.getDetailsData());
      case VRAM:
        // Bit 15 of the details marks a DMA write and the low 14 bits hold the offset.
        if (event.getNewValue() >= 0)
          return ((event.getDetailsData() & 0x8000) != 0 ? "DMA Write to VRAM" : "Write to VRAM")
              + (GameBoy.this.getClass() == GameBoy.class ? ":" : "") + GameBoy.this.vramAddressToString(event.getDetailsData() & 0x3fff);
        else
          return "Read from VRAM" + (GameBoy.this.getClass() == GameBoy.class ? ":" : "") + GameBoy.this.vramAddressToString(event.getDetailsData() & 0x3fff);
      case OAM:
        if (event.getNewValue() >= 0)
          return ((event.getDetailsData() & 0x8000) != 0 ? "DMA Write to OAM:FE" : "Write to OAM:FE") + String.format("%02X", event.getDetailsData() & 0x3fff);
        else
          return "Read from OAM:FE" + String.format("%02X", event.getDetailsData() & 0x3fff);
      case HALT:
        return event.getNewValue() != 0 ? "Halted" : "Unhalted";
      default:
        break;
      }
      return null;
    }

    @Override
    protected int getCurrentScanline() {
      return GameBoy.this.getScanline();
    }

    @Override
    protected int getCurrentDot() {
      return GameBoy.this.lcd.calcCurrentDot();
    }

    @Override
    protected int getCurrentPC() {
      return GameBoy.this.getVirtualAddress();
    }

    @Override
    public int getBreakpointEventId() {
      return GameBoyEventTypes.BREAKPOINT.ordinal();
    }

    @Override
    public int getExceptionEventId() {
      return GameBoyEventTypes.EXCEPTION.ordinal();
    }

    @Override
    protected boolean isRead(Event event) {
      // A read is an event with a valid old value and a negative new value, as the read paths log
      // it.
      if (event.getOldValue() >= 0 && event.getNewValue() < 0)
        return true;
      return false;
    }

  }

  /**
   * Serializable snapshot: the constructor copies the arrays and calls clone on each component
   * state.
   */
  protected static class StateClone implements State, Serializable {

    private static final long serialVersionUID = -1512033423979650425L;

    private final int[] wram;

    private final int[] memory;

    private final GBCartridge.State cartridge;

    private final LR35902.State cpu;

    private final GBLCDController.State lcd;

    private final GBSoundController.State sound;

    private boolean prevSTATline;

    private boolean bootROMenabled;

    private int counter;

    private TIMAState timaState;

    private int serialCounter;

    private boolean stopped;

    private int dmaCounter;

    private int dmaSource;

    private int timerDMA;

    private boolean dmaJustStarted;

    private boolean dmaStillRunning;

    private final boolean[] wramInitialized;

    private final boolean[] hramInitialized;

    public StateClone(State state) {
      wram = new int[state.getWRam().length];
      System.arraycopy(state.getWRam(), 0, wram, 0, Math.min(wram.length, state.getWRam().length));
      memory = new int[state.getHRam().length];
      System.arraycopy(state.getHRam(), 0, memory, 0, memory.length);
      cartridge = state.getCartridgeState().clone();
      cpu = state.getCPUstate().clone();
      lcd = state.getLCDstate().clone();
      sound = state.getSoundState().clone();
      prevSTATline = state.isPrevSTATline();
      bootROMenabled = state.isBootROMenabled();
      counter = state.getCounter();
      timaState = state.getTimaState();
      serialCounter = state.getSerialCounter();
      stopped = state.isStopped();
      boolean[] wRamInitialized = state.getWRamInitialized();
      wramInitialized = new boolean[wRamInitialized.length];
      System.arraycopy(wRamInitialized, 0, wramInitialized, 0, wRamInitialized.length);
      boolean[] hRamInitialized = state.getHRamInitialized();
      hramInitialized = new boolean[hRamInitialized.length];
      System.arraycopy(hRamInitialized, 0, hramInitialized, 0, hRamInitialized.length);
    }

    /**
     * Overwrites this snapshot in place by copying into the existing arrays; the source's flag
     * arrays must not be longer and its I/O array not shorter than these.
     */
    @Override
    public void setState(EmulatableSystem.State state) throws UnmodifiableClassException {
      State gbState = (State) state;
      System.arraycopy(gbState.getWRam(), 0, wram, 0, Math.min(wram.length, gbState.getWRam().length));
      System.arraycopy(gbState.getHRam(), 0, memory, 0, memory.length);
      cartridge.setState(gbState.getCartridgeState());
      cpu.setState(gbState.getCPUstate());
      lcd.setState(gbState.getLCDstate());
      sound.setState(gbState.getSoundState());
      prevSTATline = gbState.isPrevSTATline();
      bootROMenabled = gbState.isBootROMenabled();
      counter = gbState.getCounter();
      timaState = gbState.getTimaState();
      serialCounter = gbState.getSerialCounter();
      stopped = gbState.isStopped();
      boolean[] wRamInitialized = gbState.getWRamInitialized();
      System.arraycopy(wRamInitialized, 0, this.wramInitialized, 0, wRamInitialized.length);
      boolean[] hRamInitialized = gbState.getHRamInitialized();
      System.arraycopy(hRamInitialized, 0, this.hramInitialized, 0, hRamInitialized.length);
    }

    @Override
    public State clone() {
      return new StateClone(this);
    }

    @Override
    public int[] getWRam() {
      return wram;
    }

    @Override
    public int[] getHRam() {
      return memory;
    }

    @Override
    public GBCartridge.State getCartridgeState() {
      return cartridge;
    }

    @Override
    public LR35902.State getCPUstate() {
      return cpu;
    }

    @Override
    public GBLCDController.State getLCDstate() {
      return lcd;
    }

    @Override
    public GBSoundController.State getSoundState() {
      return sound;
    }

    @Override
    public boolean isPrevSTATline() {
      return prevSTATline;
    }

    @Override
    public boolean isBootROMenabled() {
      return bootROMenabled;
    }

    @Override
    public int getCounter() {
      return counter;
    }

    @Override
    public TIMAState getTimaState() {
      return timaState;
    }

    @Override
    public int getSerialCounter() {
      return serialCounter;
    }

    @Override
    public boolean isStopped() {
      return stopped;
    }

    @Override
    public int getDmaCounter() {
      return dmaCounter;
    }

    @Override
    public int getDmaSource() {
      return dmaSource;
    }

    @Override
    public int getTimerDMA() {
      return timerDMA;
    }

    @Override
    public boolean isDmaJustStarted() {
      return dmaJustStarted;
    }

    @Override
    public boolean isDmaStillRunning() {
      return dmaStillRunning;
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
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDoubleSpeed() {
      throw new UnsupportedOperationException();
    }

    @Override
    public boolean isDmgMode() {
      throw new UnsupportedOperationException();
    }

  }

  /**
   * Reload phases of TIMA stepped by addToCounter; see timaState.
   */
  public enum TIMAState {

    REGULAR, OVERFLOWED, RELOADED

  }

  /**
   * Base for live views: setState always throws UnmodifiableClassException and subclasses must
   * supply clone.
   */
  public static abstract class UnmodifiableState implements State {

    @Override
    public abstract State clone();

    @Override
    public void setState(EmulatableSystem.State state) throws UnmodifiableClassException {
      throw new UnmodifiableClassException();
    }

  }

}
