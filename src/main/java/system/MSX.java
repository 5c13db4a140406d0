/*
 * Emulates an MSX or MSX2 computer: a Z80 CPU is wired to a VDP, several sound chips, a keyboard,
 * a clock chip and four primary slots. The slots hold BIOS, cartridge, disk ROM, RAM mapper and
 * sound-cartridge devices, and every memory and port access from the CPU is routed through them.
 * insertCartridge loads the ROM images into the slots and then calls reset; after that, execute
 * runs the CPU in chunks cut at the next VDP event and at each sound-frame boundary. Component
 * outputs come back through listener callbacks, which update the display, feed the debugger
 * listeners and log events. The class also gives debuggers address translation, register access
 * and save states.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.MSXCartridge;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.FrameInputDevice;
import components.input.InputDevice;
import components.input.MSXInputDevice;
import components.sound.AY38910;
import components.sound.MSXAudioMidiInterface;
import components.sound.MSXAudioMixer;
import components.sound.SCC;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.TMS9918A;
import components.video.V9938;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.systems.MSX2EventTypes;
import events.systems.MSXEventType;
import events.systems.MSXEventTypes;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import messages.Z80MessageParser;

import msx.ExpandedSlot;
import msx.MSXDOS2;
import msx.MSXDevice;
import msx.MSXDisk;
import msx.MSXFmPac;
import msx.MSXKeyboard;
import msx.MSXRTC;
import msx.MSXZ80Info;

import output.MSXDisplayWindow;
import output.MSXSoundOutput;

import platform.Emulicious;

import util.io.IOUtilities;
import util.list.AbstractIntList;
import util.list.IntList;
import util.map.HashIntBiMap;
import util.map.HashIntMap;
import util.map.IntBiMap;
import util.map.IntMap;

/**
 * The CPU is built with this object as both its memory map and its port map, so its memory
 * accesses arrive at readByte and writeByte and its I/O accesses at readPort and writePort.
 */
public class MSX implements DebuggableSystem, PortMap {
    public static final int CYCLES_PER_SECOND = 3579545;
    public static final int ERROR_BREAKPOINT = 0;
    public static final int ERROR_INVALID_VDP_ACCESS = 1;
    /**
     * Filled in the static block so each slot holds its own index. getErrorCodes returns this
     * array.
     */
    private static final int[] ERROR_CODES;
	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = new String[] {"VDP", "PSG", "FM"};
	/**
	 * The VDP entry is -1 because getAdditionalMemoryLocationLength replaces index 0 with the
	 * register count for the current VDP mode.
	 */
	private static final int[] ADDITIONAL_MEMORY_LOCATION_LENGTHS = new int[] {-1, 11, 64};
	/**
	 * These names follow the first four extra CPU registers, which getAdditionalRegisterName takes
	 * from the CPU itself, so "R" is additional index 4.
	 */
	private static final String[] ADDITIONAL_REGISTER_NAMES = new String[] {"R", "I", "VA", "Line"};
   static {
      ERROR_CODES=new int[2];
      ERROR_CODES[ERROR_BREAKPOINT]=ERROR_BREAKPOINT;
      ERROR_CODES[ERROR_INVALID_VDP_ACCESS]=ERROR_INVALID_VDP_ACCESS;
   }
   /**
    * An empty-ROM placeholder stands in when no cartridge is inserted, so cartridge is never null.
    * getMapperName compares against it by identity.
    */
   private static final MSXCartridge NULL_CARTRIDGE=new MSXCartridge(new int[0]); 
   /**
    * Set in init from the SN76489 clock and frame rate. If the chip reports the 3579545 and 60 it
    * was built with, integer division gives 59659 cycles per sound frame.
    */
   private int CYCLES_PER_SOUND_FRAME;
   private File biosFile;
	private File subRomFile;
	private File fmPacFile;
	private File msxDos2File;
	private DiskRom diskROM;
    private String fmPacRamFilename;
   protected final boolean pal;
   protected final MSXSoundOutput soundOutput;
   protected final MSXDisplayWindow window;
   protected final int[] ram;
   /**
    * setupMSX2 may replace this with a Z80 that uses altered cycle counts. defaultCpu keeps the
    * original so a later unpatched setup can restore it.
    */
   protected Z80 cpu=new Z80(MSXZ80Info.getInstance(), this, this);
   private final Z80 defaultCpu = cpu;
	protected final MSXRTC rtc = new MSXRTC();
   protected MSXCartridge cartridge=NULL_CARTRIDGE;
   protected V9938 vdp;
	protected SN76489 psgSN;
   protected AY38910 psg;
   protected SCC scc;
   protected YM2413 fm;
	protected MSXFmPac fmPac;
   protected MSXKeyboard keyboard;
	protected MSXAudioMidiInterface msxAudio;
	/**
	 * One entry per keyboard line, holding the pressed-key bits last reported. Port 0xA9 reads
	 * notify listeners only when a line's bits change; reset zeroes the array.
	 */
	private final int[] prevKeyStates=new int[MSXKeyboard.getNumberOfKeyboardLines()];
   /**
    * Counts down the CPU cycles left in the current sound frame. executeOnce refills it, and the
    * sound chips' time outputs use it to find their position inside the frame.
    */
   protected int timerSound;
   private boolean sccCartridgeEnabled;
   /**
    * Last value written to port 0xAA. Port 0xAB bit set/reset writes rebuild a whole byte from it.
    */
   private int ppiRegisterC;
   /**
    * Two bits per 16 KB page select which devices[] entry serves that page: bits 0-1 for page 0 up
    * to bits 6-7 for page 3.
    */
   private int primarySlotRegister;
	private final RamMapper ramMapper;
	/**
	 * Four primary slots, all EMPTY at first. setupMSX1 and setupMSX2 fill slots 0, 2 and 3,
	 * insertCartridge fills slot 1, and shutdown empties them again.
	 */
	private final MSXDevice[] devices = new MSXDevice[] {ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY, ExpandedSlot.EMPTY};
	/**
	 * Cleared by reset and set when execution first reaches cartridge, disk-ROM or patched-BIOS
	 * code. While it is set, every RAM write counts as initialization.
	 */
	protected boolean cartridgeEnabled;
	/**
	 * Source offset of the byte being written to RAM, or -1 for none. Each RamMapper.writeByte
	 * stores it in ramSources and then sets it back to -1.
	 */
	protected int ramSource;
	/**
	 * Maps a mapped RAM index to the source offset its byte came from. vramSources keeps the same
	 * kind of link for VRAM addresses.
	 */
	protected final IntBiMap ramSources=new HashIntBiMap();
	protected final IntMap vramSources=new HashIntMap();
	private final RamRomMap ramRomMap=new IntBiMapBasedRamRomMap(ramSources);
	private AbstractArrayListEventModel eventModel;
	/**
	 * Built lazily by getAllRAMaddresses and rebuilt only when the RAM length no longer matches
	 * its size.
	 */
	private IntList allRAMaddresses;
   public MSX(boolean pal, MSXDisplayWindow window, MSXSoundOutput soundOutput, int ramSizeShift, boolean v9938mode) {
	   this.pal = pal;
	   this.soundOutput = soundOutput;
	   this.window = window;
	   // RAM holds 65536 << ramSizeShift entries; for example, shift 2 gives 262144 bytes, which
	   // is 16 banks of 16 KB. RamMapper shares this same array.
	   ram = new int[65536 << ramSizeShift];
	   ramMapper = new RamMapper(ram);
	   // The VDP has to exist before init runs, because init attaches the window and the output
	   // listener to it.
	   vdp=new V9938(pal);
	   vdp.setV9938mode(v9938mode);
	   init(window, soundOutput);
   }
   /**
    * Creates the four sound chips, hands them to the sound output, and attaches one output
    * listener per chip. The sound-frame length can only be computed after psgSN exists.
    */
   protected void init(MSXDisplayWindow window, MSXSoundOutput soundOutput) {
      psg = new AY38910(CYCLES_PER_SECOND);
      psgSN = new SN76489(CYCLES_PER_SECOND, 60, 0);
      fm = new YM2413(CYCLES_PER_SECOND);
      scc = new SCC(CYCLES_PER_SECOND);
      
      window.setVDP(vdp);
      soundOutput.setPSGay(psg);
      soundOutput.setSCC(scc);
      soundOutput.setAudioMixer(new MSXAudioMixer(psgSN, fm));

		CYCLES_PER_SOUND_FRAME = psgSN.getCyclesPerSecond() / psgSN.getFramesPerSecond();

		// Turns each coded VDP output into a window update, a debugger notification and an event.
		// The cached register state supplies the values reported for register writes.
		vdp.addOutputListener(new OutputListener() {
			private final TMS9918A.State state = vdp.getState();
         @Override
         public void outputAvailable(int output, int value, int dot) {
            switch (output) {
               case 0x110000: { // line rendered
                  // The last scanline finishes a frame, so the keyboard frame hook and
                  // frameFinished run before that line is rendered.
                  if(value == vdp.getScanlines()-1) {
                     if(keyboard instanceof FrameInputDevice)
                        ((FrameInputDevice)keyboard).frameFinished();
                     frameFinished();
                  }
                  window.renderLine();
                  break;
               }
               case 0x110001: { // mode
                  window.setMode(value);
                  break;
               }
               case 0x110002: { // CRAM write
                  // The palette index is in the low bits of value and the written entry in bits 8
                  // and up; the present CRAM content is passed as the old value.
                  fireCRAMwrite(value & 0x1f, vdp.getCRAM()[value & 0x0f], value >> 8);
                  if(eventModel != null)
                     addEvent(MSXEventTypes.CRAM, vdp.getCRAM()[value & 0x0f], value >> 8, dot, value);
                  break;
               }
               case 0x110003: // color
                  window.updateColor(value & 0x0f, dot, (value&0x10) != 0);
                  break;
               case 0x110004: { // VRAM write
                  // Bits 0-16 of value hold the VRAM address and bits 20-27 the other field. For
                  // example, 0x0A01234 gives address 0x01234 and field 0x0A. Source tracking runs
                  // after listeners and the event log have seen the write.
                  fireVRAMwrite(value & 0x1ffff, vdp.getVRAM()[value & 0x1ffff], (value & 0xff00000) >> 20);
                  if(eventModel != null)
                     addEvent(MSXEventTypes.VRAM, vdp.getVRAM()[value & 0x1ffff], (value & 0xff00000) >> 20, dot, value);
                  handleVRAMwrite(value & 0x1ffff);
                  break;
               }
               case 0x110005: // VRAM read
                  fireVRAMread(value & 0x1ffff, vdp.getVRAM()[value & 0x1ffff]);
                  if(eventModel != null)
                     addEvent(MSXEventTypes.VRAM, vdp.getVRAM()[value & 0x1ffff], -1, dot, value);
                  break;
               case 0x110006: // status register read
                  // Status register 0 logs VDP_STATUS0. Index n above 0 logs the MSX2 type at
                  // VDP_STATUS1's ordinal plus n-1.
                  if(eventModel != null)
                  if (value > 0)
                     addEvent(MSX2EventTypes.get(MSX2EventTypes.VDP_STATUS1.ordinal()+value-1), vdp.getRegStatus(value), -1, dot);
                  else
                  addEvent(MSXEventTypes.VDP_STATUS0, vdp.getRegStatus(0), -1, dot);
                  break;
               case 0x110007: // sprites
                  window.prepareSprites();
                  break;
               case 0x110008: // display adjust
                  window.displayAdjustUpdated();
                  break;
               case 0x110010: // VRAM address
                  fireVRAMaddressChanged();
                  break;
               case 0x110011: // register write
                  // The register number is in the low byte and the new value in the bits above;
                  // the state lookup gives the value now held.
                  fireVdpRegisterWrite(value&0xff, state.getReg(value&0xff), value >> 8);
                  break;
               case 0x110012: // register event
                  // value packs the register in bits 0-7, its previous value in bits 8-15 and the
                  // new value from bit 16 up.
                  handleVdpRegisterEvent(value&0xff, (value >> 8)&0xff, value >> 16, dot);
                  break;
               case 0x1100BF: { // interrupt line
                  cpu.setInterruptLine(1, (value > 0));
                  if(value > 0)
                     addEvent(MSXEventTypes.IRQ, 0);
                  break;
               }
               case 0x1100FF: { // error
                  fireErrorOccurred(ERROR_INVALID_VDP_ACCESS, value);
               }
            }
         }
      });
      psg.addOutputListener(new OutputListener() {
		private final AY38910.State state = psg.getState();
         @Override
         public void outputAvailable(int output, int value, int dot) {
            switch (output) {
               case 0x440000: // register write
                  {
                     int register = value & 0x0f;
                     firePsgRegisterWrite(register, state.getReg(register), value >> 8);
                  }
                  break;
               case 0x44007F: // time
             
                  // Fills the sound buffer up to the chip's position in the current frame. For
                  // example, with a 59659-cycle frame, timerSound 20000 and value 0, it fills up
                  // to cycle 39659.
                  soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
                  
                  
                  break;
            }
         }
      });
      psgSN.addOutputListener(new OutputListener() {
		private final SN76489.State state = psgSN.getState();
         @Override
         public void outputAvailable(int output, int value, int dot) {
            switch (output) {
               case 0x220000: // register write
                  {
                	  int group = (value & 0x7F) >> 1;
                	  // Turns the SN write code into a register index of group*3 plus a sub-index.
                	  // Bit 0 set gives sub-index 2, or 1 in group 3; otherwise bit 7 set gives 0
                	  // and clear gives 1. Examples: 0x05 gives 8, 0x84 gives 6, 0x04 gives 7.
                	  int register = group == 3 && (value & 0x01) != 0 ? group*3+1 : group*3+((value&0x01) != 0 ? 2 : (((value & 0x80) >> 7) ^ 1));
                     
                     firePsgSnRegisterWrite(register, getOldValue(register), value >> 8);
                  }
                  break;
               case 0x22007F: // time
            	   soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
                  break;
            }
         }
         // Reads the value held before the write for the index scheme above: sub-index 2 and
         // noise-group index 10 are volumes, index 9 is the noise register, and tone indices 0 and
         // 1 give the tone value shifted right by 0 or 8 bits.
         private int getOldValue(int register) {
       	  int channel = register / 3;
       	  if (channel == 3) {
       		  if (register % 3 == 0)
       			  return state.getRegNoise();
       		  return state.getRegVolume(channel);
       	  }
       	  if (register % 3 == 2)
       		  return state.getRegVolume(channel);
       	  return state.getRegTone(channel) >> (8 * (register % 3));
         }
      });
      scc.addOutputListener(new OutputListener() {
         @Override
         public void outputAvailable(int output, int value, int dot) {
            switch (output) {
            case 0x55007F: // time
          
               soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
               
               
               break;
            }
         }
      });
      fm.addOutputListener(new OutputListener() {
		private final YM2413.State state = fm.getState();
         @Override
         public void outputAvailable(int output, int value, int dot) {
            switch (output) {
               case 0x330000: // register write
                  {
                     // Six-bit register number, with the new value from bit 6 up.
                     int register = value & 0x3f;
                     fireFmRegisterWrite(register, state.getReg(register), value >> 6);
                  }
                  break;
               case 0x33007F: // time
                  soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
                  
                  
                  break;
            }
         }
      });
   }

   @Override
   public int readPort(int port, int dot) {
	   // The value is computed first so that port listeners are told what was actually returned.
	   final int value = doReadPort(port, dot);
	   firePortRead(port, value, dot);
	   return value;
   }

   /**
    * Returns the byte for a hardware port. Ports with no handler print a trace line and read as
    * 0xFF.
    */
   private int doReadPort(int port, int dot) {
      switch (port) {
         case 0x98:
         case 0x99:
            // The low port bit tells the VDP which of its two read ports is meant.
            return vdp.readByte(port & 1, dot);
         case 0xA2:
            return psg.readByte(dot);
         case 0xA8:
            return primarySlotRegister;
         case 0xA9:
            int readData = keyboard.readData(dot);
            int keyStates = (~readData)&0xff;
            int selectedLine = keyboard.getSelectedLine();
            if(keyStates != prevKeyStates[selectedLine]) {
               fireInputStateChanged((selectedLine<<16)|keyStates);
               prevKeyStates[selectedLine] = keyStates;
            }
            return readData;
         case 0xAA:
            return 0xff;
         case 0xBA:
            break;
		case 0xB4:
		case 0xB5:
			return rtc.readByte(port&1);
         case 0xC0:
         case 0xC1:
         	if (msxAudio != null)
        	return msxAudio.readByte(port & 1);
         case 0xFC:
         case 0xFD:
         case 0xFE:
         case 0xFF:
        	 // Ports 0xFC-0xFF return the mapper bank for pages 0-3.
        	 return ramMapper.readMemoryMapperRegister(port-0xFC);
         default:
            System.out.println(Integer.toHexString(port) + " --> " + Integer.toHexString(0xff));
      }
      return 0xff;
   }

   @Override
   public void writePort(int port, int value, int dot) {
	   // Ports at 0x100 and above are requests from running code, not hardware: a breakpoint, a
	   // message, or a HALT event. They return early and are never passed to port listeners.
	   if (port >= 0x100) {
		   if (port == 0x100)
		   {
			   fireErrorOccurred(ERROR_BREAKPOINT, value);
		   }
		   else if (port == 0x152)
			   handleMessage();
		   else if (port == 0x176)
		   {
			   // value ^ 1 is logged as the old value and value as the new one. The dot works out
			   // as (228 - (timer - dot)) * 3 / 2; for example, timer 100 and dot 10 give 207.
			   addEvent(MSXEventTypes.HALT, value ^ 1, value, (228 - (vdp.getTimer() - dot))*3/2);
		   }
		   return;
	   }
      firePortWritten(port, value, dot);
      switch (port) {
         case 0x98:
         case 0x99:
         case 0x9A:
         case 0x9B:
            // The low two port bits select one of the VDP's four write ports.
            vdp.processInput(port & 3, value, dot);
            break;
         case 0xA0:
         case 0xA1:
            psg.processInput(port & 1, value, dot);
            break;
         case 0xA8:
            primarySlotRegister = value;
            break;
         case 0xAA:
            // Only the low nibble picks the keyboard line, but the whole byte is kept for the
            // bit-set path on port 0xAB.
            keyboard.setSelectedLine(value & 0xf);
            ppiRegisterC = value;
            break;
         case 0xAB:
            // Bits 1-3 pick a bit of register C and bit 0 gives its value; for example, 0x07 sets
            // bit 3. The rebuilt byte goes through port 0xAA again, so port listeners see a second
            // write.
            setRegisterCbitValue((value >> 1) & 7, value & 1, dot);
            break;
         case 0xB4:
         case 0xB5:
        	 rtc.writeByte(port & 1, value);
        	 break;
         case 0x90:
             break;
         case 0x10:
         case 0x11:
			// These ports reach the AY chip only for cartridges whose mapper number is 20;
			// otherwise the write is just printed.
			if (cartridge.getMapper() == 20)
				psg.processInput(port & 1, value, dot);
			else
				System.out.println(Integer.toHexString(port) + " <-- " + Integer.toHexString(value));
         	break;
         case 0xC0:
         case 0xC1:
         	if (msxAudio != null) {
        		msxAudio.processInput(port & 1, value, dot);
        		break;
         	}
         	break;
         case 0xFC:
         case 0xFD:
         case 0xFE:
         case 0xFF:
        	 ramMapper.writeMemoryMapperRegister(port-0xFC, value);
        	 break;
         case 6:
         	// Port 6 drives the SN chip only when slot 2 holds the MSX-DOS2 device directly, not
         	// inside an expanded slot.
         	if (devices[2] instanceof MSXDOS2)
         		psgSN.processInput(port, value, dot);
         	break;
         case 0x7C:
         case 0x7D:
         	// FM writes are dropped unless an FM-PAC ROM was loaded by the last slot setup.
         	if (fmPac != null)
        	fm.processInput(port & 1, value, dot);
        	break;
         case 0x3C:
         case 0x3F:
        	 psgSN.processInput(port & 1, value, dot);
        	 break;
         default:
            System.out.println(Integer.toHexString(port) + " <-- " + Integer.toHexString(value));
      }
   }

   private void setRegisterCbitValue(int bit, int bitValue, int dot) {
      // Clears the chosen bit and ORs in the new value; for example, register C 0x00 with bit 7
      // set to 1 writes 0x80.
      writePort(0xAA, (ppiRegisterC & ~(1<<bit))|(bitValue<<bit), dot);
   }
   public void setBIOS(String biosFilename) {
	      // null picks the default BIOS image under the MSX folder of the home directory, matching
	      // the current VDP mode. The file is only remembered here and is read at the next slot
	      // setup.
	      if(biosFilename == null)
	    	  biosFilename = new File(new File(Emulicious.getHomeDirectory(), "MSX"), vdp.isV9938mode() ? "cbios_msx2.rom" : "cbios_msx1.rom").getAbsolutePath();
		   biosFile=new File(biosFilename);
	   }
	   public void setSubROM(String subROMfile) {
		   if(subROMfile == null)
			   subROMfile = new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_sub.rom").getAbsolutePath();
		   subRomFile=new File(subROMfile);
	   }
	   public void setFmPacROM(String fmPacROMfile) {
		   // Only the file is recorded. It is used if it exists when the slots are next set up;
		   // otherwise a FMPAC.ROM next to the disk may be used on MSX2.
		   fmPacFile = fmPacROMfile != null ? new File(fmPacROMfile) : null;
	   }
	   public void setFmPacRamFilename(String fmPacRamFilename)
	   {
		   this.fmPacRamFilename = fmPacRamFilename;
	   }
	   public void setMSXDOS2ROM(String msxDos2ROMfile) {
		   msxDos2File = msxDos2ROMfile != null ? new File(msxDos2ROMfile) : null;
	   }
	   public void setDiskROM(String diskROMfile) {
		   try {
			// The ROM is read at once. If reading fails, the trace is printed and the previous
			// disk ROM stays in place.
			diskROM = diskROMfile != null ? new DiskRom(new File(diskROMfile), null) : null;
		} catch (IOException e) {
			e.printStackTrace();
		}
	   }
   @Override
   public int getMemoryLength() {
      return 0x10000;
   }

	@Override
	public int readByte(int address, int dot) {
		MSXDevice device = getDevice(address);
		
		// The first instruction fetched from a cartridge page while cartridgeEnabled is clear sets
		// the flag. For DI, LD SP,nn or LD A,n it also moves PC back by 1, 3 or 2 bytes, which is
		// the length of that opcode.
		if (!cartridgeEnabled && getEffectiveDevice(address) instanceof MSXCartridge && address == getPrevPC()) {
			int opcode = peekByte(address);
			if (opcode == 0xF3) // DI
			{
				cpu.setRegValue(7, cpu.getPC() - 1);
			} else if (opcode == 0x31) // LD SP,nn
			{
				cpu.setRegValue(7, cpu.getPC() - 3);
			} else if (opcode == 0x3E) // LD A,n
			{
				cpu.setRegValue(7, cpu.getPC() - 2);
			}
			cartridgeEnabled = true;
		}
		final int value;

			value = device.readByte(address, dot);
		
		// SRAM reads are logged with the old value and the address inside its 16 KB page.
		if (isSRAMaddress(address))
			addEvent(MSXEventTypes.SRAM, value, -1, (228 - vdp.getTimer() + dot)*3/2, address & 0x3fff);
        return value;
    }

	@Override
	public void writeByte(int address, int value, int dot) {
		// The current byte is read from the slot device before the write so the SRAM event can
		// show both the old and new values.
		if (eventModel != null && isSRAMaddress(address))
			addEvent(MSXEventTypes.SRAM, getDevice(address).readByte(address, 0), value, (228 - vdp.getTimer() + dot)*3/2, address & 0x3fff);
		getDevice(address).writeByte(address, value, dot);
	}
	private int getSlot(int page) {
		// For example, primarySlotRegister 0xF0 selects slot 3 for page 2 and slot 0 for page 0.
		return (primarySlotRegister >> (2 * page))&3;
   }
   private int getSecondarySlot(int page) {
	   MSXDevice device = devices[getSlot(page)];
	   // Non-expanded slots report secondary slot 0.
	   return device instanceof ExpandedSlot ? ((ExpandedSlot)device).getSlot(page) : 0;
   }
   private MSXDevice getDevice(int address) {
	return devices[getSlot(address >> 14)];
   }
   private MSXDevice getEffectiveDevice(int address) {
	   MSXDevice device = getDevice(address);
	   // Descends one level into an expanded slot, so callers get the RAM mapper or cartridge
	   // behind it.
	   return device instanceof ExpandedSlot ? ((ExpandedSlot) device).getDevice(address) : device;
   }
   /**
    * Builds a slot label for page 0-3: "3-2:01 RamMapper" for an expanded slot, or slot, bank and
    * then name for a plain one. The bank column is padded with spaces when there is no bank.
    */
   public String getDeviceName(int page) {
	   MSXDevice device = getDevice(page*0x4000);
	   if (device instanceof ExpandedSlot) {
		   String subDeviceName;
		   String bankText;
		   ExpandedSlot expandedSlot = (ExpandedSlot)device;
		   MSXDevice subDevice = expandedSlot.getDevice(page*0x4000);
		   if (subDevice instanceof RamMapper) {
			   RamMapper ramMapper = (RamMapper)subDevice;
			   subDeviceName = subDevice.getClass().getSimpleName();
			   bankText = String.format(":%02X", ramMapper.readMemoryMapperRegister(page));
		   }
		   else if (subDevice != null && subDevice.getClass() == MSXCartridge.class)
          {
              subDeviceName = "Cartridge";
			  bankText = String.format(":%02X", cartridge.getBank(page*0x4000));
          }
		   else {
			   // An empty sub-slot is shown as "Empty". Only the exact MSXCartridge class is
			   // called "Cartridge"; subclasses show their own simple name.
			   subDeviceName = subDevice != null ? subDevice.getClass().getSimpleName() : "Empty";
			   bankText = "   ";
		   }
		   return getSlot(page)+"-"+expandedSlot.getSlot(page)+bankText+" "+subDeviceName;
	   }
	   final String deviceName;
	   String bankText;
      if (device.getClass() == MSXCartridge.class)
      {
	       deviceName = "Cartridge";
	       bankText = String.format(":%02X   ", cartridge.getBank(page*0x4000));
      }
			   
	   else {
		   deviceName = device.getClass().getSimpleName();
		   bankText = "      ";
	   }
	   return getSlot(page)+bankText+deviceName;
   }
   public void setMSXAudio(MSXAudioMidiInterface msxAudio) {
	   this.msxAudio = msxAudio;
   }
   public void setSccCartridgeEnabled(boolean sccCartridgeEnabled) {
	   this.sccCartridgeEnabled = sccCartridgeEnabled;
   }
   @Override
   public void plugInInputDevice(int port, InputDevice device) {
      // The keyboard replaces any previous one, other MSX input devices attach to the AY chip's
      // ports, and any other device throws. The window only learns of devices that were accepted.
      if(device instanceof MSXKeyboard)
         keyboard = (MSXKeyboard)device;
      else if(device instanceof MSXInputDevice)
         psg.plugInInputDevice(port, (MSXInputDevice)device);
      else
         throw new IllegalArgumentException(device+" is not compatible with "+getClass().getSimpleName());
      window.setInputDevice(port, device);
   }

   public String getMapperName() {
      return (cartridge != NULL_CARTRIDGE) ? cartridge.getMapperName() : "None";
   }
   public boolean isDisk() {
	   return cartridge instanceof MSXDisk;
   }
   @Override
   public void insertCartridge(Cartridge cartridge) {
	   // If the BIOS image is missing, or on MSX2 the sub-ROM is missing, both fall back to the
	   // default images in the MSX folder of the home directory.
	   if (biosFile == null || !biosFile.exists() || vdp.isV9938mode() && (subRomFile == null || !subRomFile.exists())) {
			biosFile = new File(new File(Emulicious.getHomeDirectory(), "MSX"), vdp.isV9938mode() ? "cbios_msx2.rom" : "cbios_msx1.rom");
			subRomFile=new File(new File(Emulicious.getHomeDirectory(), "MSX"), "cbios_sub.rom"); 
		}
	   this.cartridge=(MSXCartridge)cartridge;
	      // A disk is not put into a slot itself. It goes into drive 0 of the disk ROM, and its
	      // parent folder decides whether the patched MSX2 setup is used. A setup IOException is
	      // only printed, which can leave slots partly built.
	      if(cartridge instanceof MSXDisk) {
	    	  if (diskROM != null)
	    		  diskROM.insertDisk(0, (MSXDisk)cartridge);
	          try {
	        	  File msx2parent = ((MSXDisk)cartridge).getMSX2parent();
	        	  // When this branch is taken the exists check passed, so the second argument is
	        	  // always true here and the patched BIOS path is chosen.
	        	  if (msx2parent != null && new File(msx2parent, "MSXDOS2.ROM").exists())
		          	  setupMSX2(msx2parent, new File(msx2parent, "MSXDOS2.ROM").exists());
	        	  else if(vdp.isV9938mode())
	        		  setupMSX2(null, false);
	        	  else
	        		  setupMSX1();
			} catch (IOException e) {
				e.printStackTrace();
			}
	      }
	      else {
	    	  // ROM cartridges get the SCC chip and occupy primary slot 1, placed after the base
	    	  // slots are built.
	    	  this.cartridge.setSCC(scc);
				if (vdp.isV9938mode())
					try {
						setupMSX2(null, false);
						devices[1] = this.cartridge;
					} catch (IOException e) {
						e.printStackTrace();
					}
				else
				{
					try {
						setupMSX1();
						devices[1] = this.cartridge;
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
	      }
	       
	   // reset runs after the slots are rebuilt, so every new device starts from its reset state
	   // and the primary slot register returns to 0.
	   reset();
   }
   public void insertDisk(int drive, String disk) {
	   if (diskROM != null)
		try {
			// A null name empties the drive. Without a disk ROM the call does nothing.
			diskROM.insertDisk(drive, disk != null ? new MSXDisk(new File(disk)) : null);
		} catch (IOException e) {
			e.printStackTrace();
		}
   }
	/**
	 * Loads the BIOS into slot 0 and builds slot 3 as an expanded slot from the SCC adapter (null
	 * unless enabled), the disk ROM, the RAM mapper and the FM-PAC, in that argument order. Slots
	 * 1 and 2 are not touched.
	 */
	private void setupMSX1() throws IOException
	{
		devices[0] = new Bios(biosFile);
		// The adapter forwards reads and writes to the SCC chip. Its getByte reads with dot 0
		// through its own readByte.
		MSXDevice scc = sccCartridgeEnabled ? new MSXDevice() {
            @Override
            public void writeByte(int address, int value, int dot) {
                MSX.this.scc.writeByte(address, value, dot);
            }

            @Override
            public int getByte(int address) {
               return readByte(address, 0);
            }

            @Override
            public int readByte(int address, int dot) {
                return MSX.this.scc.readByte(address, dot);
            }
            
            @Override
            public void reset() {
            }
        } : null;
        fmPac = fmPacFile != null && fmPacFile.exists() ? new MSXFmPac(fmPacFile, fm, fmPacRamFilename) : null;
        devices[3] = new ExpandedSlot(scc, diskROM, ramMapper, fmPac);
		
	}
	private void setupMSX2(File parentDir, boolean fillCpuInstr) throws IOException
	{
		vdp.setV9938mode(true);
		final Bios bios0;
		final Bios bios3;
		
		// Without the patch flag or a folder, the configured BIOS and sub-ROM are used unchanged.
		// A sub-ROM file of at least 48 KB is read from offset 0x8000 through a 16 KB window.
		if (!fillCpuInstr || parentDir == null) {
			bios0 = new Bios(biosFile);
			bios3 = new Bios(subRomFile, subRomFile.length() >= 0xC000 ? 0x8000 : 0, 0x4000);
        } else {
			// The patched BIOS sets cartridgeEnabled on every read. Each substitution first checks
			// that the expected bytes are present, so a ROM with different content is read
			// unaltered.
			bios0 = new Bios(new File(parentDir, "MSX2.ROM")) {
				@Override
				public int readByte(int address, int dot) {
					cartridgeEnabled = true;
					// When byte 0xD6E holds 0xCD, reading 0xD6E returns 0x76. Reading 0xD6F or
					// 0xD70 loads A from memory at 0xFCAF and returns the ROM bytes at 0xB51 or
					// 0xB52.
					if ((address == 0xD6E || address == 0xD6F || address == 0xD70) && super.readByte(0xD6E, dot) == 0xCD)
					{
						if (address == 0xD6E)
							return 0x76;
						int value = MSX.this.peekByte(0xFCAF);
						int af = MSX.this.cpu.getRegisterValue(3);
						MSX.this.cpu.setRegValue(3, value << 8 | af & 0xff);
						return super.readByte(0xB51 + address - 0xD6F, dot);
					}
					else if ((address == 0x7BC4 || address == 0x7BC5) && super.readByte(0x7BC4, dot) == 0x20)
						return 0;
					else if ((address == 0x7FF8 || address == 0x7FF9) && super.readByte(0x7FF8, dot) == 0x30)
						return 0;
					return super.readByte(address, dot);
				}
			};
			// The extension ROM is mapped through a 16 KB window at offset 0. Its reads substitute
			// bytes only where the expected bytes are present.
			bios3 = new Bios(new File(parentDir, "MSX2EXT.ROM"), 0, 0x4000) {
				@Override
				public int readByte(int address, int dot) {
					if ((address == 0x2ABE || address == 0x2ABF) && super.readByte(0x2ABE, dot) == 0x20)
						return 0;
					else if (address == 0x977 &&
							super.readByte(0x978, dot) == 0xCD && super.readByte(0x979, dot) == 0xE3 && super.readByte(0x97A, dot) == 0x08)
					{
						// Fill VRAM directly: HL = start, BC = length, A = value
						int hl = MSX.this.cpu.getRegisterValue(2);
						int bc = MSX.this.cpu.getRegisterValue(0);
						int fill = MSX.this.cpu.getRegisterValue(3) >> 8;
						
						
						// Returning 0xC9 at 0x977 makes the CPU return right after the fill, so
						// the routine at 0x8E3 never runs.
						Arrays.fill(getVRAM(), hl, hl + bc, fill);
						
						return 0xc9;
					}
					else if ((address == 0x41D || address == 0x41E || address == 0x41F || address == 0x420) && super.readByte(0x41D, dot) == 0x20)
						return 0;
					else if (super.readByte(0x1036, dot) == 0xCD && super.readByte(0x1037, dot) == 0x8B && super.readByte(0x1038, dot) == 0x29)
					{
						if (address == 0x1039)
							address = address + 1 - 1;
						if (address == 0x103B || address == 0x103C)
						{
							if (address == 0x103B && !isFlagSet(6))
							{
								vdp.update((313 - vdp.getLine())*228);
							}
							return 0;
						}
						else if (address == 0x1044 || address == 0x1045)
						{
							if (address == 0x1044 && isFlagSet(6))
							{
								vdp.update((192 - vdp.getLine())*228);
							}
							return 0;
						}
					}
					return super.readByte(address, dot);
				}
			};
        }
		if (fillCpuInstr)
		{
			// In this CPU variant HALT costs 100 times its usual minimum, JP cc,nnnn and RST 38H
			// keep their usual minimum, and every other opcode and prefix returns a minimum of 0.
			cpu = new Z80(new MSXZ80Info() {
				@Override
				public int getMinCycles(int opcode, int prefix)
				{
					if (prefix == 0)
					{
						if (opcode == 0x76) // HALT
							return 100*super.getMinCycles(opcode, prefix);
						else if ((opcode&0xC7) == 0xC2) // JP cc,nnnn
							return super.getMinCycles(opcode, prefix);
						else if (opcode == 0xFF) // RST 38H
							return super.getMinCycles(opcode, prefix);
					}
					return 0;
				}
			}, this, this);
		}
		else
			cpu = defaultCpu;
		devices[0] = bios0;

        // The SCC adapter exists when the patched path is taken or when the SCC cartridge option
        // is set.
        final MSXDevice scc = !fillCpuInstr && !sccCartridgeEnabled ? null : new MSXDevice() {

            @Override
            public void writeByte(int address, int value, int dot) {
                MSX.this.scc.writeByte(address, value, dot);
            }

            @Override
            public int getByte(int address) {
               return readByte(address, 0);
            }

            @Override
            public int readByte(int address, int dot) {
                return MSX.this.scc.readByte(address, dot);
            }

            @Override
            public void reset() {
            }
        };
        // Falls back to MSXDOS2.ROM in parentDir. With a null parentDir, java.io.File resolves the
        // bare name against the working directory.
        File msxDos2File = this.msxDos2File != null && this.msxDos2File.exists() ? this.msxDos2File : new File(parentDir, "MSXDOS2.ROM");
		// No MSX-DOS2 device is made when its file is missing, or when the cartridge ROM has 'M'
		// and 'B' at bytes 3 and 4.
		MSXDOS2 msxDos2 = !msxDos2File.exists() || cartridge.getRom().length >= 5 && cartridge.getRom()[3] == 'M' && cartridge.getRom()[4] == 'B' ? null : new MSXDOS2(msxDos2File);
        // Slot 2 gets an expanded slot holding both devices, or whichever one exists. If neither
        // exists it keeps its previous content.
        if (scc != null && msxDos2 != null) {
            devices[2] = new ExpandedSlot(scc, msxDos2);
        } else if(scc != null) {
            devices[2] = scc;
        } else if(msxDos2 != null) {
            devices[2] = msxDos2;
        }
        File fmPacFile = this.fmPacFile != null && this.fmPacFile.exists() ? this.fmPacFile : new File(parentDir, "FMPAC.ROM");
        fmPac = fmPacFile.exists() ? new MSXFmPac(fmPacFile, fm, fmPacRamFilename) : null;
        // Slot 3 combines the sub-ROM, disk ROM, RAM mapper and FM-PAC in that argument order.
        devices[3] = new ExpandedSlot(bios3, diskROM, ramMapper, fmPac);
		
	}

    public int[] getDiskMemory()
    {   
    	// Disk image memory is only available while a disk is inserted and a disk ROM is
    	// configured; otherwise this returns null.
    	if (diskROM != null && cartridge instanceof MSXDisk)
    		return diskROM.getDiskMemory();
        return null;
    }

   @Override
   public void ejectCartridge() {
      // The FM-PAC is shut down along with the cartridge, and the placeholder takes the
      // cartridge's place.
      cartridge.eject();
		if (fmPac != null)
			fmPac.shutdown();
      cartridge = NULL_CARTRIDGE;
   }

   @Override
   public void shutdown() {
      ejectCartridge();
		// Slots are emptied and the disk ROM dropped, so setDiskROM and insertCartridge must run
		// again before emulation resumes.
		Arrays.fill(devices, ExpandedSlot.EMPTY);
		diskROM = null;
   }

   @Override
   public boolean isCartridgeEnabled() {
      return cartridgeEnabled;
   }

   @Override
   public boolean isBiosEnabled() {
      return true;
   }

   @Override
   public void reset() {
      ppiRegisterC = 0;
      Arrays.fill(prevKeyStates, 0);
      // Resets the CPU, VDP and sound chips, then the cartridge and every slot device, which
      // clears the RAM mapper's init flags and bank registers. After that the source maps are
      // cleared, and slot register 0 puts slot 0 in all four pages.
      cpu.reset();
      vdp.reset();
      psg.reset();
      psgSN.reset();
      fm.reset();
      cartridgeEnabled = false;
		cartridge.reset();
		for (MSXDevice device : devices)
			device.reset();
      ramSource = -1;
      ramSources.clear();
      vramSources.clear();
      primarySlotRegister = 0;
   }

   @Override
   public int execute(int cycles) {
      do {
         // Loops until the budget is spent. The result is 0 or a negative overshoot; for example,
         // 100 requested in chunks of 60 and 48 returns -8.
         cycles = executeOnce(cycles);
      } while (cycles > 0);
      return cycles;
   }
   @Override
   public int executeOnce(int cycles) {
      // Runs at least 4 cycles even when cycles is 0 or negative, and never beyond the VDP timer.
      // For example, 1000 requested with timer 150 asks the CPU for 150.
      final int executedCycles = cpu.execute(Math.min(Math.max(4, cycles), vdp.getTimer()));
      cycles -= executedCycles;
      vdp.update(executedCycles);
      psg.updateInputDevices(executedCycles);
      timerSound -= executedCycles;

      // Each time the sound timer crosses zero, one whole frame is flushed. For example, 30 left
      // minus 40 executed gives -10, which becomes 59649 after one flush.
      while(timerSound <= 0) {
         timerSound += CYCLES_PER_SOUND_FRAME;
         soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME);
		 soundOutput.finishFrame();
      }
      return cycles;
   }

   @Override
   public int getCyclesPerSecond() {
      return CYCLES_PER_SECOND;
   }

   @Override
   public int getCyclesPerFrame() {
      return vdp.getCyclesPerFrame();
   }

	@Override
	public void uninitializeMemory(final int value) {
		final int[] vram = vdp.getVRAM();
		// A value outside 0-255 fills RAM and VRAM with random bytes; otherwise both are filled
		// with that value. RAM init flags are not changed.
		if (value < 0 || value >= 256) {
            final Random rand = new Random();
            for(int i=0; i<ram.length; i++)
                ram[i] = rand.nextInt(256);
            for(int i=0; i<vram.length; i++)
                vram[i] = rand.nextInt(256);
		} else {
			Arrays.fill(ram, value);
			Arrays.fill(vram, value);
		}
	}

	@Override
	public int[] getRAM() {
      return ram;
   }

   @Override
   public int[] getSRAM() {
      // Cartridge SRAM takes priority, then FM-PAC RAM; with neither, an empty array is returned.
      return cartridge.hasSRAM() ? cartridge.getSRAM() : fmPac != null ? fmPac.getRAM() : new int[0];
   }

   @Override
   public int[] getVRAM() {
      return vdp.getVRAM();
   }

   public int getNumberOfVdpRegisters() {
		// V9938 mode reports 47 registers and the older mode 8.
		return vdp.isV9938mode() ? 47 : 8;
	}

   private int calcNumberOfBytesPerPaletteEntry() {
	   final int colorLevels = vdp.getColorMaxIntensity() + 1;
	   // Two bytes are needed once the colour count reaches 256. For example, a max intensity of 7
	   // gives 8 levels and 512 colours, so 2 bytes; 3 gives 64 colours, so 1 byte.
	   return colorLevels * colorLevels * colorLevels >= 256 ? 2 : 1;
   }
   @Override
   public int getNumberOfPaletteBytes() {
      return getNumberOfPaletteEntries() * calcNumberOfBytesPerPaletteEntry();
   }
   @Override
   public int getNumberOfPaletteEntries() {
      return vdp.getCRAM().length;
   }

   @Override
   public int getPaletteByte(int index) {
	   final int bytesPerEntry = calcNumberOfBytesPerPaletteEntry();
      // Byte index n is byte n % bytesPerEntry of entry n / bytesPerEntry, low byte first. With 2
      // bytes per entry, index 5 is the high byte of entry 2.
      return (vdp.getCRAM()[index / bytesPerEntry] >> (index % bytesPerEntry) * 8) & 0xff;
   }

   @Override
   public void setPaletteByte(int index, int value) {
	   final int bytesPerEntry = calcNumberOfBytesPerPaletteEntry();
	   int mask = 0xff << ((index % bytesPerEntry) * 8);
      // Replaces only the addressed byte. For example, index 5, value 0x07 and entry 0x0123 give
      // mask 0xFF00 and result 0x0723. The window then refreshes that colour.
      vdp.getCRAM()[index / bytesPerEntry] = (vdp.getCRAM()[index / bytesPerEntry] & ~mask) | (value << (index % bytesPerEntry) * 8);
      window.updateColor(index / bytesPerEntry);
   }

	@Override
	public String getPaletteName(int index) {
		return null;
	}

	@Override
	public void setAddress(int address, int mode) {
		// For a disk, the RAM address from the map has bits 14-15 flipped to form PC. In mode 2,
		// ROM address 0x1A234 selects bank 6 and PC 0xA234; mode 1 uses the 0x4000 window instead.
		if (cartridge instanceof MSXDisk)
			setRegValue(7, getRamRomMap().toRamAddress(address) ^ 0xC000);
        else if (mode == 3)
            setRegValue(7, address);
        else if(mode == 2) {
            cartridge.setBank2(address/0x4000);
            setRegValue(7, 0x8000|(address&0x3fff));
        } else if(mode == 1) {
            cartridge.setBank1(address/0x4000);
            setRegValue(7, 0x4000|(address&0x3fff));
        } else if(mode == 0) {
            setRegValue(7, address&0x3fff);
        }
	}

	@Override
	public int getPrevPC()
	{
		return cpu.getPrevPC();
	}
	
	@Override
	public int getPC()
	{
		return cpu.getPC();
	}

	@Override
	public int getSP()
	{
		return cpu.getSP();
	}

	@Override
	public int getStackPointer()
	{
		final int sp = getSP();
		// When SP has just moved into ROM but the previous SP was not there, the previous SP is
		// shown so the stack view stays on valid memory.
		if (isROMaddress(sp-1) && !isROMaddress(cpu.getPrevSP()-1))
			return cpu.getPrevSP();
		return sp;
	}
	
	@Override
	public int getVirtualAddress()
	{
		return toVirtualAddress(getPC());
	}

	@Override
	public int toVirtualAddress(int address)
	{
		int segment = address >> 14;
		int slot = getSlot(segment);
		int secondarySlot = getSecondarySlot(segment);
		// Packs the 16-bit address with slot bits 16-17, secondary slot bits 18-19 and the bank
		// from bit 20. For example, 0x8123 in plain slot 1 with bank 5 becomes 0x518123.
		return (getBank(address) << 20) | (secondarySlot << 18) | (slot << 16) | address;
	}

	@Override
	public int getROMsize() {
		if (diskROM != null && cartridge instanceof MSXDisk)
        	return diskROM.getDisksSize();
        return cartridge.getRom().length;
   }

   @Override
   public int getByte(int address) {
		// Splits a virtual address into its low 16 bits and the bank from bit 20 up. The slot bits
		// are ignored.
		return getByte(address & 0xFFFF, address >> 20);
   }

	@Override
	public int getByte(int address, int bank)
	{
		// A negative bank means the bank currently mapped at that address. ROM reads go through
		// the cartridge, RAM through the mapper bank, and other addresses read as 0xFF.
		if (bank < 0)
			bank = getBank(address);
		if (isROMaddress(address))
        	return cartridge.getRom()[mapAddress(address, bank)];
        if (isRAMaddress(address))
			return ram[mapAddress(address, bank)];
		// The cartridges' SRAM is 2kB, mirrored across the page it is mapped to.
		if (isSRAMaddress(address))
			return cartridge.getSRAM()[address & 0x07FF];
		return 0xFF;
   }

	@Override
	public int peekByte(int address) {
		// Reads through the currently selected slot device's getByte. For RAM that skips the init
		// check and the event log.
		return getDevice(address).getByte(address);
   }
	@Override
	public void pokeByte(int address, int value) {
		// Writes through the selected slot with dot 0. For RAM this still logs an event and marks
		// the byte initialized if the rules allow it.
		getDevice(address).writeByte(address, value, 0);
	}
   @Override
	public void setByte(int address, int bank, int value) {
	    // ROM, SRAM and RAM are each checked in turn. A RAM write also marks the mapped byte
	    // initialized.
	    if (isROMaddress(address))
			cartridge.getRom()[mapAddress(address, bank)] = value;
		if (isSRAMaddress(address))
			cartridge.getSRAM()[address & 0x07FF] = value;
		if (isRAMaddress(address)) {
			int realAddr = mapAddress(address, bank);
			ram[realAddr] = value;
			ramMapper.ramInitialized[realAddr] = true;
		}
   }
    
    @Override
    public String getMemoryName(int address) {
        // Every 16-byte row start is labelled with address >> 14.
        if((address&15) == 0)
            return "Slot "+(address>>14);
        else
            return null;
    }

   @Override
   public void setMemoryAt(int address, int[] data) {
	   // The start is wrapped to the RAM size, which is a power of two, and the copy stops at the
	   // end of RAM. For example, 0x1FFF0 in 64 KB starts at 0xFFF0 and copies at most 16 values.
	   System.arraycopy(data, 0, ram, address&(ram.length-1), Math.min(ram.length-(address&(ram.length-1)), data.length));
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
   public int getRegisterValue(int index) {
      return cpu.getRegisterValue(index);
   }

   @Override
   public int getVRAMaddress() {
      return vdp.getAddress();
   }

   @Override
   public boolean isAdditionalRegister(int index) {
      return cpu.isAdditionalRegister(index);
   }

   @Override
   public String getAdditionalRegisterName(int index) {
      // The first four additional registers are CPU register names 8-11; after them come R, I, the
      // VRAM address and the scanline.
      if (index < 4)
         return cpu.getRegisterNames()[8+index];
      index -= 4;
      return index < ADDITIONAL_REGISTER_NAMES.length ? ADDITIONAL_REGISTER_NAMES[index] : null;
   }
   @Override
   public int getAdditionalRegisterValue(int index) {
      if(index < 4)
         return cpu.getRegisterValue(8+index);
      index -= 4;
      switch (index) {
      case 0:
         return cpu.getRegisterValue(12);
      case 1:
         return cpu.getRegisterValue(13);
      case 2:
         return getVRAMaddress();
      case 3:
         return vdp.getLine();
      default:
         return 0;
   }
      }
   @Override
   public int getAdditionalRegisterSize(int index) {
      if (index < 4)
         return 2;
      index -= 4;
      switch(index) {
      case 0: case 1:
         return 1;
      case 2:
         return 2;
      case 3:
         return 0;
      default:
         return -1;
      }
   }

	@Override
	public boolean hasSRAM() {
		if (!cartridge.hasSRAM() && fmPac == null)
			return false;
		return true;
	}

   @Override
   public boolean isROMaddress(int addr) {
       return isROMaddress(addr, false);
   }
   @Override
   public boolean isROMaddress(final int addr, final boolean ignoreBios) {
	   if (cartridge instanceof MSXDisk)
		   return false;
	   // A disk is never treated as ROM. Otherwise an address counts as ROM when the cartridge
	   // currently serves it and calls it ROM, or when ignoreBios is set and the address is below
	   // 0xC000.
	   if (getEffectiveDevice(addr) == cartridge && cartridge.isROMaddress(addr) || ignoreBios && addr < 0xC000)
           return true;
       else
           return false;
   }

   @Override
   public boolean isRAMaddress(final int addr) {
		return isRAMaddress(getDevice(addr), addr);
   }
   @Override
   public boolean isRAMaddress(final int addr, final boolean ignoreBios) {
		// The ignoreBios flag has no effect: only the top 16 KB counts as RAM.
		if (addr >= 0xC000)
			return true;
		else
			return false;
   }

   private static boolean isRAMaddress(MSXDevice device, int addr)
   {
	   // An expanded slot answers for its sub-device; a plain slot is RAM only when it is the
	   // mapper itself.
	   if (device instanceof ExpandedSlot)
		   return ((ExpandedSlot)device).isRAMaddress(addr);
	   return device instanceof RamMapper;
   }

   @Override
   public boolean isSRAMaddress(final int addr) {
	   if (cartridge instanceof MSXDisk)
		   return false;
       if (getEffectiveDevice(addr) == cartridge && cartridge.isSRAMaddress(addr))
           return true;
       else
           return false;
   }

   @Override
   public boolean isVRAMaddress(final int addr) {
      return false;
   }

	@Override
	public int mapAddress(int addr) {
		// RAM goes through the mapper bank; for example, 0xC123 with page-3 bank 0 gives index
		// 0x0123.
		if (isRAMaddress(addr))
			return ramMapper.mapAddress(addr);
      if (isROMaddress(addr))
          return cartridge.mapAddress(addr);
      return addr;
   }

	@Override
	public int mapAddress(int addr, int bank) {
		if (isRAMaddress(addr))
			return ramMapper.mapAddress(addr, bank);
		if (isROMaddress(addr))
            return cartridge.mapAddress(addr, bank);
        return addr;
    }
	@Override
	public int mapAddress(int addr, int bank, boolean ignoreBios) {
		// This variant uses the ignoreBios forms of both tests, so any address at 0xC000 or above
		// is mapped as RAM.
		if (isRAMaddress(addr, ignoreBios))
			return ramMapper.mapAddress(addr, bank);
		if (isROMaddress(addr, ignoreBios))
            return cartridge.mapAddress(addr, bank);
        return addr;
    }
	@Override
	public int mapVirtualAddress(int addr) {
		return mapAddress(addr&0xFFFF, addr >> 20);
	}
   @Override
   public void setRegValue(int index, int value) {
      cpu.setRegValue(index, value);
   }

	@Override
	public void setAdditionalRegValue(int index, int value) {
		// Indices 0-5 go to CPU registers 8-13. The VRAM address and the scanline cannot be
		// written.
		if (index < 4)
			cpu.setRegValue(8+index, value);
		else {
			index -= 4;
			switch (index) {
			case 0:
				cpu.setRegValue(12, value);
				break;
			case 1:
				cpu.setRegValue(13, value);
			}
		}
   }

   @Override
   public String getAdditionalRegisterDescription(
         int index) {
      return null;
   }

   @Override
   public String[] getFlagNames() {
      return cpu.getFlagNames();
   }

   @Override
   public boolean isFlagSet(int index) {
      return cpu.isFlagSet(index);
   }

   @Override
   public void setFlagSet(int index, boolean value) {
      // F is the low byte of register 3, so index 0 toggles bit 0 of AF.
      int af=cpu.getRegisterValue(3);
      if(!value)
         af&=~(1<<index);
      else
         af|=1<<index;
      cpu.setRegValue(3, af);
   }

   @Override
   public int getNumberOfPorts() {
      // The pseudo-ports from 0x100 up that writePort handles are not counted.
      return 0x100;
   }

   @Override
	public int getPortExtension() {
		return 0;
	}

	@Override
	public int getRAMlength() {
		return ram.length;
	}

	@Override
	public IntList getAllRAMaddresses() {
		final int numRAMaddresses = getRAMlength();
		if (allRAMaddresses == null || allRAMaddresses.size() != numRAMaddresses)
			allRAMaddresses = new AbstractIntList() {

				@Override
				public int get(int index) {
					// Each RAM index becomes a page-3 virtual address with its 16 KB bank in bits
					// 20 and up. For example, index 0x4005 gives 0x10C005.
					return 0xc000|(index / 0x4000)<<20|index&0x3fff;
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
        // Rounds SP-1 down to a 16 KB boundary inside 64 KB. For example, SP 0xF380 gives 0xC000,
        // and SP 0 wraps to 0xC000.
        return (getStackPointer()-1)&~(getStackLength()-1)&(getMemoryLength()-1);
    }

    @Override
    public int getStackLength() {
        return 0x4000;
    }

	@Override
	public int getRAMvalue(int virtualAddress) {
		// The virtual address is masked with the RAM length minus one.
		return ram[virtualAddress & (ram.length - 1)];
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
	public int getBank(int addr)
	{
		// The bank comes from the effective device, so cartridges and the mapper behind an
		// expanded slot are both found; anything else reports 0.
		addr &= 0xFFFF;
		MSXDevice device = getEffectiveDevice(addr);
		if (device instanceof MSXCartridge)
			return ((MSXCartridge)device).getBank(addr);
		if (device instanceof RamMapper)
			return ((RamMapper)device).getBank(addr);
		return 0;
	}
	@Override
	public void setBank(int addr, int bank)
	{
		addr &= 0xFFFF;
		// Only a cartridge sitting directly in the primary slot can have its bank set; expanded
		// slots are skipped.
		if (getDevice(addr) instanceof MSXCartridge)
			((MSXCartridge)getDevice(addr)).setBank(addr, bank);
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
	public void setSRAMenabled(boolean enabled) {
		cartridge.setSRAMenabled(enabled);
	}
	@Override
	public int getSRAMbank() {
		return cartridge.getSRAMbank();
	}

    @Override
    public int getScanline() {
        return vdp.getLine();
    }

    @Override
    public boolean isHalted() {
        return cpu.isHalted();
   }

    @Override
    public boolean isVBlank() {
        // Any line at or below the visible screen height counts as vertical blank.
        return vdp.getLine() >= vdp.getScreenHeight();
    }

    @Override
    public boolean isInterruptsEnabled() {
		return cpu.isInterruptsEnabled();
    }

    @Override
    public void setInterruptsEnabled(boolean enabled) {
    	cpu.setInterruptsEnabled(enabled);
    }

	@Override
	public void syncLazyState() {
	}

	@Override
	public boolean isInterruptAddress(int address) {
		if (address == 0x38)
			return true;
		return false;
	}

	@Override
	public boolean isConditionMet(int cond) {
    	final int af = cpu.getRegisterValue(3);
    	switch (cond) {
    	// The conditions test F bits: 0x40 is Z, 0x01 is C, 0x04 is P/V and 0x80 is S, taken from
    	// the low byte of AF.
    	case 0: if ((af & 0x40) == 0) return true; return false; // NZ
    	case 1: if ((af & 0x40) != 0) return true; return false; // Z
    	case 2: if ((af & 0x01) == 0) return true; return false; // NC
    	case 3: if ((af & 0x01) != 0) return true; return false; // C
    	case 4: if ((af & 0x04) == 0) return true; return false; // PO
    	case 5: if ((af & 0x04) != 0) return true; return false; // PE
    	case 6: if ((af & 0x80) == 0) return true; return false; // P
    	case 7: if ((af & 0x80) != 0) return true; return false; // M
		case 8:
			// Condition 8 tests the high byte of register 0.
			if ((cpu.getRegisterValue(0) >> 8) > 1)
				return true;
			return false; // B > 1
    	}
		return false;
	}

	@Override
	public boolean canStepOver() {
		int opcode = peekByte(getPC());
		// After ED, a second byte with bits 0-2 equal to 101 and bits 6-7 equal to 01 matches:
		// 0x45, 0x4D, 0x55 through 0x7D.
		if (opcode == 0x18 || opcode == 0xC3 || opcode == 0xC9 || opcode == 0xE9 || opcode == 0xED && (peekByte(getPC()+1) & 0xC7) == 0x45)
			return false; // JR d, JP nnnn, RET, JP (HL), RETN
		return true;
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
	public String getAdditionalMemoryLocationName(int index) {
		return ADDITIONAL_MEMORY_LOCATION_NAMES[index];
	}

	@Override
	public int getAdditionalMemoryLocationLength(int index) {
		// The VDP location's length follows the current mode instead of the table value.
		if (index == 0)
			return getNumberOfVdpRegisters();
		return ADDITIONAL_MEMORY_LOCATION_LENGTHS[index];
	}

	@Override
	public String getAdditionalMemoryLocationAt(int index) {
		return null;
	}

	@Override
	public boolean isAdditionalMemoryLocationMemoryMapped(String memoryName) {
		return false;
	}
	@Override
	public String cpuAddressToString(int addr) {
		return virtualAddressToString(toVirtualAddress(addr));
	}
	@Override
	public String virtualAddressToString(int virtualAddress) {
		
		// Reverses toVirtualAddress. For example, 0x518123 shows as "1:05:8123" in a plain slot,
		// and an expanded slot adds the secondary slot, as in "3-2:01:C123".
		int slot = (virtualAddress >> 16)&3;
		int secondarySlot = (virtualAddress >> 18)&3;
		int bank = virtualAddress >> 20;
		int address = virtualAddress&0xFFFF;
		if (devices[slot] instanceof ExpandedSlot)
			return String.format("%X-%X:%02X:%04X", slot, secondarySlot, bank, address);
		return String.format("%X:%02X:%04X", slot, bank, address);
   }

	@Override
	public String romAddressToString(int address) {
		// The first pass looks for a 16 KB window where the cartridge is mapped and its current
		// bank covers the ROM offset.
		for (int bank = 0; bank < 4; bank++)
		{
			int virtualAddress = (bank*0x4000)|(address&0x3FFF);
			if (getEffectiveDevice(virtualAddress) == cartridge && mapAddress(virtualAddress, getBank(virtualAddress)) == address)
				return String.format("%X:%02X:%04X", bank, getBank(virtualAddress), virtualAddress);
		}
		// The second pass assumes the bank equals the offset divided by the bank size, and checks
		// that the window would map it back.
		for (int bank = 0; bank < 4; bank++)
		{
			int virtualAddress = (bank*0x4000)|(address&0x3FFF);
			if (getEffectiveDevice(virtualAddress) == cartridge && mapAddress(virtualAddress, address / cartridge.getBankSize()) == address)
				return String.format("%X:%02X:%04X", bank, address / cartridge.getBankSize(), virtualAddress);
		}
		// When no window matches, a plain offset is shown, with five hex digits for ROMs over 64
		// KB.
		return String.format(cartridge.getRom().length > 0x10000 ? "%05X" : "%04X", address);
	}

	@Override
	public String ramAddressToString(int address) {
        // The bank is the RAM index divided by 16 KB. The first mapper page among 0-2 holding that
        // bank supplies the CPU window.
        final int bank = address / 0x4000;
        int slot = 0;
        // The loop stops at 3, so page 3 is used when no earlier page matches. With the default
        // registers {3,2,1,0}, index 0x8123 shows as "02:4123".
        for(;slot< 3; slot++) {
            if(ramMapper.readMemoryMapperRegister(slot) == bank)
                break;
        }
		return String.format("%02X:%04X", bank, slot*0x4000|address&0x3FFF);
	}

	@Override
	public String vramAddressToString(int addr) {
		return String.format(vdp.getVRAM().length >= 0x10000 ? "%05X" : "%04X", addr);
	}

	@Override
	public String sramAddressToString(int addr) {
		if (getSRAM().length <= 0x4000)
			return String.format("%04X", addr);
		return String.format("%X:%04X", addr/0x4000, addr&0x3FFF);
	}

	@Override
	public String palAddressToString(int addr) {
		return "PAL" + addr;
	}
	@Override
	public boolean isRamInitialized(int addr) {
	   return ramMapper.isInitialized(addr);
   }

   @Override
   public boolean isVramInitialized(int addr) {
      return true;
   }

   @Override
   public boolean isSramInitialized(int addr) {
      return true;
   }
	@Override
	public boolean isCpuMemoryInitialized(int address) {
		// Only RAM has real init tracking; VRAM, SRAM and other memory always count as
		// initialized.
		if (isRAMaddress(address))
			return isRamInitialized(mapAddress(address));
		if (isVRAMaddress(address))
			return isVramInitialized(mapAddress(address));
		if (isSRAMaddress(address))
			return isSramInitialized(mapAddress(address));
		return true;
	}
	@Override
	public boolean isPaletteInitialized(int index) {
		return true;
	}
	@Override
	public EventModel createEventModel() {
		if (eventModel == null) {
			// The event model is made once and cached, so the VDP mode at that moment fixes its
			// event types and labels.
			final MSXEventType[] eventTypes = vdp.isV9938mode() ? MSX2EventTypes.values() : MSXEventTypes.values();
			final String[][] bitLabels = new String[][] {
					new String[] {"External video input","Mode M3","Mode M4","Mode M5","H-Blank Interrupt Enable","Light pen/mouse on","DiGitize mode"},
					new String[] {"Sprite zoom","Sprite size","Unused","Mode M2","Mode M1","V-Blank Interrupt Enable","Screen output control","VRAM size control"}
			};
			final String[][] bitLabels2 = new String[][] {
					new String[] {"BW", "Disable OBJ Sprites", "VRAM Size and Speed", "Color Bus Direction", "Transparent From Palette", "Lightpen Select", "Mouse Select"},
					new String[] {"Dot Clock Direction", "NTSC", "Even Odd Display", "Interlace", "Simultaneous Mode", "Unused", "Overscan"}
			};
			// On MSX1, register 0 keeps two labels and register 1 seven, matching the bits that
			// mode has.
			if (!isMSX2()) {
				bitLabels[0] = Arrays.copyOf(bitLabels[0], 2);
				bitLabels[1] = Arrays.copyOf(bitLabels[1], 7);
			}
			
			eventModel = new AbstractArrayListEventModel(eventTypes) {
				@Override
				protected String pcToString(int pc) {
					return MSX.this.virtualAddressToString(pc).trim();
				}
	   
				@Override
				protected String getDetails(Event event) {
					// Types past this model's list are ignored. Everything else is looked up as an
					// MSX2 type, whose ordinals the MSX1 types share.
					if (event.getType() >= eventTypes.length)
						return null;
					switch ( MSX2EventTypes.get(event.getType()) ) {
					case VDP0:
						int bpDiff = event.getNewValue() ^ event.getOldValue();
						// Mode bits are 0xE on V9938 and 0x2 otherwise. They are reported as a
						// mode name from the captured mode bits and removed from the per-bit list.
						// For example, MSX1 0x00 to 0x01 gives "External video input Enabled".
						boolean modeChanged = (bpDiff & (vdp.isV9938mode() ? 0xE : 2)) != 0;
						bpDiff &= ~(vdp.isV9938mode() ? 0xE : 2);
						StringBuilder details = new StringBuilder();
						if (modeChanged)
							details.append("Mode: "+vdp.getModeName(event.getDetailsData()));
						for(int i=1, n=0; n<bitLabels[0].length; i<<=1, n++) {
							// Only print bits that have changed
							if ((bpDiff & i) != 0) {
								if (details.length() > 0)
									details.append(", ");
								details.append(bitLabels[0][n]).append(' ').append((event.getNewValue() & i) != 0 ? "Enabled" : "Disabled");
							}
						}
						return details.toString();
					case VDP1:
						bpDiff = event.getNewValue() ^ event.getOldValue();
						// For register 1, bits 0x18 are the mode bits; the rest are listed one by
						// one.
						modeChanged = (bpDiff & 0x18) != 0;
						bpDiff &= ~0x18;
						details = new StringBuilder();
						if (modeChanged)
							details.append("Mode: "+vdp.getModeName(event.getDetailsData()));
						for(int i=1, n=0; n<bitLabels[1].length; i<<=1, n++) {
							// Only print bits that have changed
							if ((bpDiff & i) != 0) {
								if (details.length() > 0)
									details.append(", ");
								details.append(bitLabels[1][n]).append(' ').append((event.getNewValue() & i) != 0 ? "Enabled" : "Disabled");
							}
						}
						return details.toString();
					case VDP4:
						return "Pattern Generator Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP2:
						return "Name Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP3: case VDP10:
						return "Color Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP5: case VDP11:
						return "Sprite Attribute Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP6:
						return "Sprite Pattern Generator Table Base Address: "+String.format("%04X", event.getDetailsData());
					case VDP7:
						return "Foreground Color: "+(event.getNewValue() >> 4)+", Backdrop Color: "+(event.getNewValue()&0xF);
					// Reads are logged with new value -1, so the sign picks "read" or "write".
					case RAM:
						if (event.getNewValue() >= 0)
							return "RAM write to "+ramAddressToString(event.getDetailsData());
						else
							return "RAM read from "+ramAddressToString(event.getDetailsData());
					case SRAM:
						if (event.getNewValue() >= 0)
							return "SRAM write to "+sramAddressToString(event.getDetailsData());
						else
							return "SRAM read from "+sramAddressToString(event.getDetailsData());
					case VRAM:
						if (event.getNewValue() >= 0)
							return "VRAM write to "+String.format("%04X", event.getDetailsData()&0x1FFFF);
						else
							return "VRAM read from "+String.format("%04X", event.getDetailsData()&0x1FFFF);
					case CRAM:
						return "CRAM write to "+String.format("%X", event.getDetailsData()&0xF);
					case HALT:
						return event.getNewValue() != 0 ? "Halted" : "Unhalted";
				      case VDP8:
				            bpDiff = event.getNewValue() ^ event.getOldValue();
				            details = new StringBuilder();
				            for(int i=1, n=0; n<bitLabels2[0].length; i<<=1, n++) {
				               // Only print bits that have changed
				               if ((bpDiff & i) != 0) {
				                  if (details.length() > 0)
				                     details.append(", ");
				                  details.append(bitLabels2[0][n]).append(' ').append((event.getNewValue() & i) != 0 ? "Enabled" : "Disabled");
				               }
				            }
				            return details.toString();
				      case VDP9:
				            bpDiff = event.getNewValue() ^ event.getOldValue();
				            details = new StringBuilder();
				            for(int i=1, n=0; n<bitLabels2[1].length; i<<=1, n++) {
				               // Only print bits that have changed
				               if ((bpDiff & i) != 0) {
				                  if (details.length() > 0)
				                     details.append(", ");
				                  details.append(bitLabels2[1][n]).append(' ').append((event.getNewValue() & i) != 0 ? "Enabled" : "Disabled");
				               }
				            }
				            return details.toString();
				      case VDP14:
				            return "VDP Address: "+String.format("%04X", event.getDetailsData());
				      case VDP15:
				            return "Status Register Index: "+event.getNewValue();
				      case VDP16:
				            return "Palette Index: "+String.format("%01X", event.getNewValue());
				      case VDP17:
				            // The low six bits are the register number, and bit 7 adds the
				            // auto-increment note.
				            return "Register Pointer: "+(event.getNewValue()&0x3F)+((event.getNewValue()&0x80) != 0 ? " (Auto Increment)" : "");
				      case VDP18:
				            // Each nibble is read as a signed 4-bit value. For example, 0x0F gives
				            // horizontal -1 and vertical 0.
				            return "Horizontal Display Adjust: "+(-(event.getNewValue()&8) | (event.getNewValue()&7))+", "+
				                  "Vertical Display Adjust: "+(-((event.getNewValue()>>4)&8) | ((event.getNewValue()>>4)&7));
				      case VDP19:
				            return "Interrupt Line: "+event.getNewValue();
				      case VDP23:
				            return "Display Offset: "+event.getNewValue();
				      case VDP32:
				            return "Source X Low: "+event.getNewValue();
				      case VDP33:
				            return "Source X High: "+(event.getNewValue()&1);
				      case VDP34:
				            return "Source Y Low: "+event.getNewValue();
				      case VDP35:
				            return "Source Y High: "+(event.getNewValue()&3);
				      case VDP36:
				            return "Destination X Low: "+event.getNewValue();
				      case VDP37:
				            return "Destination X High: "+(event.getNewValue()&1);
				      case VDP38:
				            return "Destination Y Low: "+event.getNewValue();
				      case VDP39:
				            return "Destination Y High: "+(event.getNewValue()&3);
				      case VDP40:
				            return "Number of X dots Low: "+event.getNewValue();
				      case VDP41:
				            return "Number of X dots High: "+(event.getNewValue()&3);
				      case VDP42:
				            return "Number of Y dots Low: "+event.getNewValue();
				      case VDP43:
				            return "Number of Y dots High: "+(event.getNewValue()&3);
				      case VDP44:
				            return "Data: "+String.format("%02X", event.getNewValue());
				      case VDP45:
				            return "Argument: "+String.format("%02X", event.getNewValue());
				      case VDP46:
				            return "Command: "+String.format("%02X", event.getNewValue());
				      default:
				            return null;
					}
				}
	   
				@Override
				protected int getCurrentScanline() {
					return getScanline();
				}
	   
				@Override
				protected int getCurrentDot() {
					// For example, VDP timer 28 gives dot (228-28)*3/2 = 300.
					return (228 - vdp.getTimer())*3/2;
				}
	   
				@Override
				protected int getCurrentPC() {
					return getVirtualAddress();
				}
	   
				@Override
				public int getBreakpointEventId() {
					return MSXEventTypes.BREAKPOINT.ordinal();
				}

				@Override
				public int getExceptionEventId() {
					return MSXEventTypes.EXCEPTION.ordinal();
				}
	   
				@Override
				protected boolean isRead(Event event) {
					// A read is an event with a real old value and a new value of -1, which
					// matches how RAM, VRAM and SRAM reads are logged.
					return event.getOldValue() >= 0 && event.getNewValue() < 0;
				}
			};
		}
		return eventModel;
	}
	protected void handleVdpRegisterEvent(final int reg, final int prevValue, final int newValue, final int dot)
	{
            if(eventModel != null) {
            	// Registers below VDP_STATUS0's ordinal map directly. Higher registers are shifted
            	// by VDP8's ordinal minus VDP_STATUS0's.
            	MSX2EventTypes event = MSX2EventTypes.get(reg < MSX2EventTypes.VDP_STATUS0.ordinal() ? reg : MSX2EventTypes.VDP8.ordinal()-MSX2EventTypes.VDP_STATUS0.ordinal()+reg);
				// Each register gets the detail data getDetails expects: the VDP address, the mode
				// bits or a table base address. Registers past the enum give null and are skipped.
				if (event != null) {
					switch (event) {
					case VDP14:
		               	addEvent(event, prevValue, newValue, dot, vdp.getAddress());
		                  break;
		               case VDP0: case VDP1:
		               	addEvent(event, prevValue, newValue, dot, vdp.getModeBits());
		                  break;
		               case VDP2:
		            	   addEvent(event, prevValue, newValue, dot, getScreenMapBaseAddress());
		                  break;
		               case VDP3: case VDP10:
		            	   addEvent(event, prevValue, newValue, dot, getColorTableAddress());
		                  break;
		               case VDP4:
		            	   addEvent(event, prevValue, newValue, dot, getPatternGeneratorTableAddress());
		                  break;
		              case VDP5: case VDP11:
		            	   addEvent(event, prevValue, newValue, dot, getSpriteAttributeTableAddress());
		                  break;
		               case VDP6:
		            	   addEvent(event, prevValue, newValue, dot, getSpritePatternAddress());
		                  break;
		               default:
		            	   addEvent(event, prevValue, newValue, dot);
		                  break;
					}
				}
			}
	}
	protected void addEvent(MSXEventType type, int dot) {
		addEvent(type, -1, -1, dot);
	}
	protected void addEvent(MSXEventType type, int old, int val, int dot) {
		addEvent(type, old, val, dot, -1);
	}
	protected void addEvent(MSXEventType type, int old, int val, int dot, int data) {
		addEvent(type, old, val, dot, data, null);
	}
	/**
	 * -1 marks an unused old, new or data field. Each event is stamped with the current scanline
	 * and the virtual PC; without an event model nothing is recorded.
	 */
	protected void addEvent(MSXEventType type, int old, int val, int dot, int data, String details) {
		if(eventModel != null)
			eventModel.addEvent(type, getScanline(), dot, old, val, getVirtualAddress(), data, details);
	}
	@Override
	public void addDebugEvent(DebugEvent event, String details) {
		switch (event) {
		case BREAKPOINT:
			// Both debug events take their dot from the VDP timer in the same way as
			// getCurrentDot.
			addEvent(MSXEventTypes.BREAKPOINT, -1, -1, (228 - vdp.getTimer())*3/2, -1, details);
			break;
		case EXCEPTION:
			addEvent(MSXEventTypes.EXCEPTION, -1, -1, (228 - vdp.getTimer())*3/2, -1, details);
			break;
		}
	}
	protected void frameFinished() {
		psg.frameFinished();
		if (eventModel != null)
			eventModel.finishFrame();
	}
	@Override
	public void setInputState(long inputState) {
		keyboard.setState(inputState);
	}
	@Override
	public void setDebugger(DebuggableSystem debugger) {
		// null puts this system back as the CPU's memory map. A debugger passed here receives
		// every CPU memory access.
		if (debugger == null)
			debugger = this;
		cpu.setMemoryMap(debugger);
	}
   public void setVdpReg(int reg, int val) {
      vdp.setReg(reg, val);
   }
   public void setPsgSnReg(int i, int val) {
      psgSN.setReg(i, val);
   }
   public void setFmReg(int i, int val) {
	      fm.writeReg(i, val);
	   }
	protected void handleVRAMwrite(int vramAddress) {
		// After an ED B3 (OTIR) instruction, the source linked to HL's RAM byte is copied to the
		// current VDP address. A source of 0 is not copied.
		if (peekByte(cpu.getPrevPC()) == 0xED && peekByte(cpu.getPrevPC()+1) == 0xB3) // OTIR
		{
			int source = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
			if (source > 0)
				vramSources.put(vdp.getAddress(), source);
		}
	}
	public boolean isMSX2()
	{
		return vdp.isV9938mode();
	}
	public int getScreenMapBaseAddress() {
		return vdp.getScreenMapBaseAddress();
	}
	public int getColorTableAddress() {
		return vdp.getColorTableAddress();
	}
	public int getPatternGeneratorTableAddress() {
		return vdp.getPatternGeneratorTableAddress();
	}
	public int getSpriteAttributeTableAddress() {
		return vdp.getSpriteAttributeTableAddress();
	}
	public int getSpritePatternAddress() {
		return vdp.getSpritePatternAddress();
	}
	private void handleMessage() {
		fireMessageSent(Z80MessageParser.parseMessage(this));
	}
	protected void fireMessageSent(String msg) {
		for (SystemEventListener listener : systemEventListeners)
			listener.messageSent(msg);
	}
	protected void fireInputStateChanged(int inputState)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.inputStateChanged(inputState);
	}
	protected void fireMemoryChanged(int address)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryChanged(address);
	}
	protected void fireErrorOccurred(int errorCode, int errorData)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.errorOccurred(errorCode, errorData);
	}
	protected void fireVRAMread(int address, int value) {
		for (SystemEventListener listener : systemEventListeners)
			listener.vramRead(address, value);
	}
	protected void fireVRAMwrite(int address, int value, int plane) {
		for (SystemEventListener listener : systemEventListeners)
			listener.vramWrite(address, value, plane);
	}
	protected void fireCRAMwrite(int address, int oldValue, int newValue) {
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("palettes", address, oldValue, newValue);
	}
	protected void fireVRAMaddressChanged() {
		for (SystemEventListener listener : systemEventListeners)
			listener.vramAddressChanged();
	}
	protected void fireVdpRegisterWrite(int address, int oldValue, int newValue)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("vdp", address, oldValue, newValue);
	}
	protected void firePsgRegisterWrite(int address, int oldValue, int newValue)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("psg", address, oldValue, newValue);
	}
	protected void firePsgSnRegisterWrite(int address, int oldValue, int newValue)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("sn", address, oldValue, newValue);
	}
	protected void fireFmRegisterWrite(int address, int oldValue, int newValue)
	{
		for (SystemEventListener listener : systemEventListeners)
			listener.memoryLocationWrite("fm", address, oldValue, newValue);
	}
	private final LinkedList<SystemEventListener> systemEventListenerList=new LinkedList<SystemEventListener>();
	private SystemEventListener[] systemEventListeners=new SystemEventListener[0];

	@Override
	public void addSystemEventListener(SystemEventListener systemEventListener) {
		// Each listener is added at most once, and new ones go to the front. The array copy is
		// rebuilt on every change, and the fire methods loop over that copy.
		if(!systemEventListenerList.contains(systemEventListener)) {
			systemEventListenerList.addFirst(systemEventListener);
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}

	@Override
	public void removeSystemEventListener(SystemEventListener systemEventListener) {
		if(systemEventListenerList.remove(systemEventListener))
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
	}
	protected void firePortWritten(int port, int value, int dot) {
		for (OutputListener portListener : portListeners)
			portListener.outputAvailable(port, value, dot);
	}

	protected void firePortRead(int port, int value, int dot) {
		// Reads set bit 31 so listeners can tell them apart from writes; for example, 0x12 is
		// reported as 0x80000012.
		for (OutputListener portListener : portListeners)
			portListener.outputAvailable(port, (1<<31)|value, dot);
	}

	private final LinkedList<OutputListener> portListenerList = new LinkedList<OutputListener>();
	private OutputListener[] portListeners = new OutputListener[0];

	@Override
	public void addPortListener(OutputListener portListener) {
		if(!portListenerList.contains(portListener)) {
			portListenerList.addFirst(portListener);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}

	@Override
	public void removePortListener(OutputListener portListener) {
		if(portListenerList.remove(portListener))
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
	}

	/**
	 * Listeners are attached to the VDP and the AY, SN and FM chips; the SCC is not included.
	 */
	public void addOutputListener(OutputListener outputListener) {
		vdp.addOutputListener(outputListener);
		psg.addOutputListener(outputListener);
		psgSN.addOutputListener(outputListener);
		fm.addOutputListener(outputListener);
   }

	public void removeOutputListener(OutputListener outputListener)
	{
		vdp.removeOutputListener(outputListener);
		psg.removeOutputListener(outputListener);
		psgSN.removeOutputListener(outputListener);
		fm.removeOutputListener(outputListener);
	}
	public interface State extends EmulatableSystem.State {
		// Primary slot register things
		int getPrimarySlotRegister();

		int getKeyboardLine();

		// RAM things
		int[] getRam();
		
		MSXCartridge.State getCartridgeState();
		
		Z80.State getCPUstate();

		TMS9918A.State getVDPstate();

		AY38910.State getPSGstate();

		SN76489.State getPSGSNstate();

		YM2413.State getFMstate();
		
	}

	@Override
	public EmulatableSystem.State createMutableState() {
		// A clone copies RAM and each component state, so the result is detached from the running
		// machine.
		return ((State) getState()).clone();
	}

	@Override
	public State getState() {
		final Z80.State cpuState = cpu.getState();
		final TMS9918A.State vdpState = vdp.getState();
		final MSXCartridge.State cartridgeState = cartridge.getState();
		final AY38910.State psgState = psg.getState();
		final SN76489.State psgSNstate = psgSN.getState();
		final YM2413.State fmState = fm.getState();
		final int[] ram = this.ram;
		// The returned view holds the component states fetched here and the live RAM array. It
		// reads the slot register and keyboard line from the machine on each call, and its
		// setState throws.
		return new UnmodifiableState() {
			@Override
			public State clone() {
				return new StateClone(this);
			}

			@Override
			public int getPrimarySlotRegister() {
				return MSX.this.primarySlotRegister;
			}

			@Override
			public int getKeyboardLine() {
				return MSX.this.keyboard.getSelectedLine();
			}

			@Override
			public int[] getRam() {
				return ram;
			}

			@Override
			public MSXCartridge.State getCartridgeState() {
				return cartridgeState;
			}

			@Override
			public Z80.State getCPUstate() {
				return cpuState;
			}

			@Override
			public TMS9918A.State getVDPstate() {
				return vdpState;
			}

			@Override
			public AY38910.State getPSGstate() {
				return psgState;
			}

			@Override
			public SN76489.State getPSGSNstate() {
				return psgSNstate;
			}

			@Override
			public YM2413.State getFMstate() {
				return fmState;
			}
		};
	}

	@Override
	public void setState(EmulatableSystem.State state, boolean cartridgeFlag, boolean vdpFlag) {
		if (state instanceof State) {
			State msxState = (State) state;
			// RAM is copied up to the shorter of the two lengths. The keyboard must already be
			// plugged in, and each component restores its own part.
			System.arraycopy(msxState.getRam(), 0, ram, 0, Math.min(ram.length, msxState.getRam().length));
			primarySlotRegister = msxState.getPrimarySlotRegister();
			keyboard.setSelectedLine(msxState.getKeyboardLine());
			cartridge.setState(msxState.getCartridgeState(), cartridgeFlag);
			cpu.setState(msxState.getCPUstate());
			vdp.setState(msxState.getVDPstate(), vdpFlag);
			psg.setState(msxState.getPSGstate());
			psgSN.setState(msxState.getPSGSNstate());
			fm.setState(msxState.getFMstate());
		}
	}

	private static class StateClone implements MSX.State {
		private int primarySlotRegister;
		private int keyboardLine;
		private final int[] ram;
		private final MSXCartridge.State cartridge;
		private final Z80.State cpu;
		private final TMS9918A.State vdp;
		private final AY38910.State psg;
		private final SN76489.State psgSN;
		private final YM2413.State fm;

		public StateClone(State state) {
			primarySlotRegister = state.getPrimarySlotRegister();
			keyboardLine = state.getKeyboardLine();
			// Allocates a new RAM array so the clone does not share memory with the machine.
			ram = new int[state.getRam().length];
			System.arraycopy(state.getRam(), 0, ram, 0, Math.min(ram.length, state.getRam().length));
			cartridge = state.getCartridgeState().clone();
			cpu = state.getCPUstate().clone();
			vdp = state.getVDPstate().clone();
			psg = state.getPSGstate().clone();
			psgSN = state.getPSGSNstate().clone();
			fm = state.getFMstate().clone();
		}
		@Override
		public int getPrimarySlotRegister() {
			return primarySlotRegister;
		}

		@Override
		public int getKeyboardLine() {
			return keyboardLine;
		}

		@Override
		public int[] getRam() {
			return ram;
		}
		@Override
		public MSXCartridge.State getCartridgeState() {
			return cartridge;
		}

		@Override
		public Z80.State getCPUstate() {
			return cpu;
		}

		@Override
		public TMS9918A.State getVDPstate() {
			return vdp;
		}

		@Override
		public AY38910.State getPSGstate() {
			return psg;
		}

		@Override
		public SN76489.State getPSGSNstate() {
			return psgSN;
		}

		@Override
		public YM2413.State getFMstate() {
			return fm;
		}

		/**
		 * Copies into the arrays and states this clone already owns instead of replacing them.
		 */
		@Override
		public void setState(EmulatableSystem.State state) throws UnmodifiableClassException {
			State state1 = (State) state;
			primarySlotRegister = state1.getPrimarySlotRegister();
			keyboardLine = state1.getKeyboardLine();
			System.arraycopy(state1.getRam(), 0, ram, 0, Math.min(ram.length, state1.getRam().length));
			cartridge.setState(state1.getCartridgeState());
			cpu.setState(state1.getCPUstate());
			vdp.setState(state1.getVDPstate());
			psg.setState(state1.getPSGstate());
			psgSN.setState(state1.getPSGSNstate());
			fm.setState(state1.getFMstate());
		}

		@Override
		public State clone() {
			return new StateClone(this);
		}
	}
	private class Bios implements MSXDevice {
		private final byte[] rom;
		private final int offset;
		private final int mask;

		public Bios(File romFile) throws IOException {
			this(romFile, 0, 0);
		}
		public Bios(File romFile, int offset, int romSize) throws IOException {
			// The whole file is read into memory at construction, and its bytes are patched in
			// memory; the file itself is left unchanged.
			rom = IOUtilities.toByteArray(new FileInputStream(romFile));
			if (romSize <= 0)
				romSize = rom.length;
			if (!vdp.isV9938mode() || "cbios_msx2.rom".equals(romFile.getName()))
				rom[0x2B] = (byte) ((rom[0x2B] & 0x7F) | (pal ? 0x80 : 0x00)); // PAL / NTSC flag
			// For the default MSX2 image, two more bytes are set by video standard.
			if ("cbios_msx2.rom".equals(romFile.getName()))
			{
				rom[0xFAD] = (byte) (pal ? 2 : 0);
				rom[0x25B4] = (byte) (pal ? 0x35 : 0x36);
			}
			this.offset = offset;
			// mask = romSize - 1, so reads wrap inside the window.
			mask = romSize - 1;
		}
		@Override
		public int readByte(int address, int dot) {
			// For example, a 64 KB sub-ROM at offset 0x8000 with mask 0x3FFF reads address 0x4123
			// from byte 0x8123.
			return rom[offset + (address&mask)]&0xFF;
		}

		@Override
		public void writeByte(int address, int value, int dot) {
		}

		@Override
		public void reset() {
		}

		@Override
		public int getByte(int address) {
			return readByte(address, 0);
		}
	}
	private class DiskRom implements MSXDevice {
		private final boolean DEBUG = false;
		private final byte[] rom;
        private final MSXDisk[] disks = new MSXDisk[2];
        
        public DiskRom(File romFile, MSXDisk disk) throws IOException {
        	rom = IOUtilities.toByteArray(new FileInputStream(romFile));
		}
        public void insertDisk(int drive, MSXDisk disk) {
        	disks[drive] = disk;
		}
		@Override
		public int readByte(int address, int dot) {
			// Disk BIOS entry points are emulated here instead of running the ROM code
			if (address >= 0x4010 && address < 0x4022 && cpu.getPrevPC() == address) {
				// Reached only when the CPU fetches an instruction at the entry address, so
				// ordinary data reads of these addresses still see the ROM.
				cartridgeEnabled = true;
        		switch (address) {
            		case 0x4010: {
            			int ret = handlePHYDIO(getA(), isCarrySet(), getB(), getC(), getDE(), getHL(), dot);
            			// The handler result goes back in registers: bits 0-6 go to A, bit 7 to
            			// carry, and bits 8-15 to B, with C cleared. For example, 0x0382 gives
            			// A=2, carry set and BC=0x0300. The returned 0xC9 makes the CPU return.
            			cpu.setRegValue(3, ((ret & 0x7F) << 8) | ((ret & 0x80) >> 7));
            			cpu.setRegValue(0, ret & 0xFF00);
            			return 0xc9;
            		}
            		case 0x4013: {
            			int ret = handleDSKCHG(getA(), getB(), getC(), getHL(), dot);
            			cpu.setRegValue(3, ((ret & 0x7F) << 8) | ((ret & 0x80) >> 7));
            			cpu.setRegValue(0, ret & 0xFF00);
            			return 0xc9;
            		}
            		case 0x4016: {
            			int ret = handleGETDBP(getA(), getB(), getC(), getHL(), dot);
            			cpu.setRegValue(3, ((ret & 0x7F) << 8) | ((ret & 0x80) >> 7));
            			cpu.setRegValue(0, ret & 0xFF00);
            			return 0xc9;
            		}
            		case 0x4019: {
            			return 0xc9;
            		}
            		case 0x401C: {
            			return 0xc9;
            		}
            		case 0x401F: {
            			return 0xc9;
            		}
            		default:
            			break;
        		}
			}
        	// Address 0x3FF8 in any page reads as 0. 0x4000-0x7FFF come from the ROM, and anything
        	// else reads as 0xFF.
        	if ((address & 0x3fff) == 0x3ff8)
	        	return 0;
            else if (address >= 0x4000 && address < 0x8000)
                return rom[address-0x4000]&0xFF;
            else
                return 0xFF;
		}

		@Override
		public void writeByte(int address, int value, int dot) {
            if(address!=0xbf00 && address!=0xFE00) {
				System.out.println(Integer.toHexString(address) + " <-- " + Integer.toHexString(value));
			}
		}
		private int handlePHYDIO(int drive, boolean write, int numOfSectors, int mediaDescriptor, int logSector, int address, int dot) { 
			// A missing drive gives error 0x82, with the requested sector count left in B.
			if (drive >= disks.length || disks[drive] == null)
				return (numOfSectors << 8)|0x82;
			int bytesPerLogicalSector = disks[drive].getBytesPerLogicalSector();
			int numOfLogicalSectorsToHandle = numOfSectors;
			// Stops the transfer before it passes 0xFFFF. For example, address 0xF000 with
			// 512-byte sectors allows 8 of 10 requested.
			if (address+numOfLogicalSectorsToHandle*bytesPerLogicalSector > 0x10000)
				numOfLogicalSectorsToHandle = (0x10000-address)/bytesPerLogicalSector;
			// Saves the current slot, switches page 1 to the slot stored at 0xF342 for the
			// transfer, and switches back on every exit path.
			int origSlt = getSlt();
			int oldSlot = peekByte(0xF342);
			enaSlt(oldSlot, 0x4000);
			// numOfSectors drops with each sector, so the B returned on error holds the sectors
			// not yet done.
			if (write)
			try {
				for(int i=logSector; numOfLogicalSectorsToHandle > 0; numOfLogicalSectorsToHandle--, numOfSectors--, i++) {
					for (int j=0; j<bytesPerLogicalSector; j++) {
						disks[drive].writeFilesystem(i*bytesPerLogicalSector + j, peekByte(address++));
						if (drive == 0) {
							ramSources.removeValue(address-1);
							fireMemoryChanged(address-1);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				enaSlt(origSlt, 0x4000);
				return (numOfSectors << 8)|0x8a;
			}
			else
			try {
				for(int i=logSector; numOfLogicalSectorsToHandle > 0; numOfLogicalSectorsToHandle--, numOfSectors--, i++) {
					for (int j=0; j<bytesPerLogicalSector; j++)	{
						// Tags each byte with its disk offset. Drive 1 offsets start after drive
						// 0's image, and pokeByte's RamMapper.writeByte stores the tag in
						// ramSources.
						ramSource = drive == 0 ? i*bytesPerLogicalSector + j : drive == 1 ? disks[0].getRom().length + i*bytesPerLogicalSector + j : -1;
						setByte(address++, disks[drive].readFilesystem(i*bytesPerLogicalSector + j));
						ramSource = -1;
					}
				}
			} catch (Exception e) {
				ramSource = -1;
				e.printStackTrace();
				enaSlt(origSlt, 0x4000);
					return (numOfSectors << 8)|0x84;
			}
			enaSlt(origSlt, 0x4000);
			return numOfSectors << 8;
		}
		private int handleDSKCHG(int drive, int a, int b, int c, int dot) {
			if (drive >= disks.length || disks[drive] == null)
				return 0x82;
			// A negative result for drive 1 or above tells memory listeners that every offset of
			// the second image region changed.
			int ret = disks[drive].handleDSKCHG(drive, a, b, c, dot);
			if (drive > 0 && ret < 0)
				for (int i=0; i<disks[0].getRom().length; i++) {
					fireMemoryChanged(disks[0].getRom().length + i);
				}
			return ret << 8;
		}
		private int handleGETDBP(int drive, int b, int c, int hl, int dot) {
			if (drive >= disks.length || disks[drive] == null)
				return 0x82;
			try {
				disks[drive].handleGETDBP(MSX.this, drive, b, c, hl, dot);
			} catch (Exception e) {
				return 0x84;
			}
			return 0;
		}
		public int[] getDiskMemory()
		{
			if (disks.length <= 0)
				return null;
			// Without a second disk, drive 0's image is returned. With one, drive 1 is appended
			// byte by byte for the length of drive 0's image.
			if (disks.length <= 1 || disks[1] == null)
				return disks[0].getRom();
			int[] mem = new int[2*disks[0].getRom().length];
			System.arraycopy(disks[0].getRom(), 0, mem, 0, disks[0].getRom().length);
			for (int i=0; i<disks[0].getRom().length; i++)
				mem[disks[0].getRom().length + i] = disks[1].readByte(i, 0);
			return mem;
		}

		public int getDisksSize() {
			if (disks.length <= 0)
				return 0;
			if (disks.length <= 1 || disks[1] == null)
				return disks[0].getRom().length;
			return 2*disks[0].getRom().length;
		}
		@Override
		public void reset() {
		}

		@Override
		public int getByte(int address) {
			 if((address&0x3fff) == 0x3ff8)
		        	return 0;
		        else if (address >= 0x4000 && address < 0x8000)
		            return rom[address-0x4000]&0xFF;
		        else
		            return 0xFF;
		}
		private void setByte(int address, int value) {
			// Goes through pokeByte, so the write uses the selected slot and is logged and
			// source-tracked like a CPU write.
			pokeByte(address, value&0xFF);
		}
		private int getA()
		{
			return cpu.getRegisterValue(3) >> 8;
		}
		private boolean isCarrySet() {
            return cpu.isFlagSet(0);
        }

        private int getB() {
            return cpu.getRegisterValue(0) >> 8;
        }

        private int getC() {
            return cpu.getRegisterValue(0)&0xff;
        }

        private int getDE() {
            return cpu.getRegisterValue(1);
        }

        private int getHL() {
            return cpu.getRegisterValue(2);
        }
        private void setA(int value) {
            cpu.setRegValue(3, (value&0xFF)<<8 | (cpu.getRegisterValue(3)&0xFF));
        }
		private void setHL(int value)
		{
			cpu.setRegValue(2, value);
		}
        private int getSP() {
            return cpu.getRegisterValue(6);
        }
        private void decSP() {
            cpu.setRegValue(6, getSP()-1);
        }
		private int getSlt() {
			call(0x402d);
			return getA();
		}

		private void enaSlt(int slot, int addr) {
			setA(slot);
            setHL(addr);
            call(0x0024);
		}
		// Runs the routine at dest on the emulated CPU until it returns
		private void call(int dest) {
            // Lowers SP by two without storing a return address. It then steps the CPU one
            // instruction at a time until SP climbs back to its old value, and restores PC so the
            // popped address is thrown away.
            final int spOrig = getSP();
            decSP();
            decSP();
			final int retAddr = cpu.getPC();
			cpu.setRegValue(7, dest);
            while(cpu.getSP() < spOrig)
                cpu.execute(0);
			cpu.setRegValue(7, retAddr);
        }
   }
    public class RamMapper implements MSXDevice {
        private final int[] ram;
       private final boolean[] ramInitialized;
        /**
         * One bank per 16 KB page; after reset, page 0 maps bank 3 and page 3 maps bank 0.
         */
        private final int[] memoryMapperRegisters = new int[] {3, 2, 1, 0};
        public RamMapper(int[] ram) {
			this.ram = ram;
			ramInitialized = new boolean[ram.length];
        }

        @Override
        public int readByte(int address, int dot) {
        	int innerAddress = mapAddress(address);
        	if (innerAddress < 0)
        		return 0xFF;
        	if (!ramInitialized[innerAddress])
        	{
        		// Known instruction patterns that read uninitialized RAM are not reported
				int pc = getPrevPC();
				int opcode = peekByte(pc);
				// Reading uninitialized RAM raises error code -1 with the CPU address, unless the
				// instruction at the previous PC matches one of the listed patterns.
				if (!(opcode == 0xED && peekByte(pc+1) == 0x67 && (peekByte(pc+2)&0xf8) == 0x78 || opcode == 0x2A && ((address-1)&0x1fff) ==
						(((peekByte(pc+2)<<8) | peekByte(pc+1))&0x1fff) && peekByte(pc+3) == 0x26))
					fireErrorOccurred(-1, address);
        	}
        	addEvent(MSXEventTypes.RAM, ram[innerAddress], -1, (228 - vdp.getTimer() + dot)*3/2, innerAddress);
            return ram[innerAddress];
        }

        @Override
        public int getByte(int address) {
        	int innerAddress = mapAddress(address);
        	if (innerAddress < 0)
        		return 0xFF;
            return ram[innerAddress];
        }

        @Override
        public void writeByte(int address, int value, int dot) {
        	int innerAddress = mapAddress(address);
        	if (innerAddress >= 0)
        	{
        		// Writes always count as initialization once cartridge code has run. Before that,
        		// they count only when PC is below 0x8000, the opcode at PC is not 0xBE, and the
        		// value is not the bitwise complement of the current byte.
        		if (isCartridgeEnabled())
        			ramInitialized[innerAddress] = true;
        		else if (getPC() < 0x8000 && peekByte(getPC()) != 0xBE && ram[innerAddress] != (value^0xff))
        			ramInitialized[innerAddress] = true;
        		addEvent(MSXEventTypes.RAM, ram[innerAddress], value, (228 - vdp.getTimer() + dot)*3/2, innerAddress);
        		ram[innerAddress] = value;
				// During CPU writes from ED B0 with HL in RAM, the source of HL's byte is carried
				// over. ED B2 carries the source of the VRAM byte just read.
				if (dot > 0 && peekByte(cpu.getPrevPC()) == 0xED) {
					if (peekByte(cpu.getPrevPC() + 1) == 0xB0 && isRAMaddress(cpu.getRegisterValue(2)))
						ramSource = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
					else if (peekByte(cpu.getPrevPC() + 1) == 0xB2)
						ramSource = vramSources.get(vdp.getAddress() - 1);
				}
				// The source is stored or the old one removed, then ramSource is reset so the next
				// write starts untagged.
				if (ramSource >= 0)
					ramSources.put(innerAddress, ramSource);
				else
					ramSources.remove(innerAddress);
				ramSource = -1;
        	}
        }
        public int getBank(int address) {
        	return memoryMapperRegisters[address >> 14];
        }
        public int mapAddress(int address) {
        	return mapAddress(address, memoryMapperRegisters[address >> 14]);
        }
        public int mapAddress(int address, int bank) {
        	// For example, 0xC123 with bank 5 maps to index 0x14123.
        	return (bank*0x4000) | (address & 0x3FFF);
        }
        public void writeMemoryMapperRegister(int page, int value) {
			// Clamps to the highest bank in RAM; for example, with 256 KB a write of 20 becomes
			// 15. The page number wraps to 0-3.
			memoryMapperRegisters[page&3] = Math.min((ram.length-1)/0x4000, value);
        }
        public int readMemoryMapperRegister(int page) {
        	return memoryMapperRegisters[page&3];
        }
    	public boolean isInitialized(int address) {
    		// Takes a mapped RAM index, not a CPU address.
    		return ramInitialized[address];
    	}
		public void printMemoryRegisters() {
			System.out.println("RAM mapper registers: "+memoryMapperRegisters[0]+" "+memoryMapperRegisters[1]+" "+memoryMapperRegisters[2]+" "+memoryMapperRegisters[3]);
		}
		@Override
		public void reset() {
			Arrays.fill(ramInitialized, false);
			for (int i=0; i<memoryMapperRegisters.length; i++)
				memoryMapperRegisters[i] = 3-i;
        }
    }
	public abstract static class UnmodifiableState implements MSX.State {
		@Override
		public abstract State clone();

		@Override
		public void setState(EmulatableSystem.State state) throws UnmodifiableClassException {
			// Writes to a live view are refused; a clone from clone gives a writable copy.
			throw new UnmodifiableClassException();
		}
	}
	@Override
	public void loadSAV(File file) throws IOException {
		// Loading a save file only affects the cartridge's RAM.
		cartridge.readRAMfromFile(file);
	}
}
