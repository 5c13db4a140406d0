/*
 * Emulates a Master System console around a Z80 that uses this object as both its memory map and
 * its port map. The CPU reads and writes go through readByte/writeByte and readPort/writePort,
 * which decode addresses and ports to RAM, cartridge/card/BIOS slots, the VDP, the PSG and the
 * optional FM chip. execute drives the CPU in slices bounded by the VDP timer, then advances the
 * VDP, the sound-frame timer and the input devices. Listeners registered in init route chip events
 * to the display window, sound output, system event listeners and an optional event model. The
 * remaining methods serve a debugger: side-effect-free peeks and pokes, banked virtual addresses,
 * registers and state snapshots.
 */
package system;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.cartridge.SMSCartridge;
import components.cpu.MemoryMap;
import components.cpu.PortMap;
import components.cpu.Z80;
import components.input.AbstractSMSInputDevice;
import components.input.InputDevice;
import components.input.SMSButtons;
import components.input.SMSInputDevice;
import components.sound.SMSAudioMixer;
import components.sound.SMSJapaneseAudioMixer;
import components.sound.SN76489;
import components.sound.YM2413;
import components.video.SMS2VDP;
import components.video.TMS9918A;

import events.AbstractArrayListEventModel;
import events.Event;
import events.EventModel;
import events.systems.MasterSystemEventTypes;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Random;

import messages.Z80MessageParser;

import output.SMSDisplayWindow;
import output.SMSSoundOutput;

import util.list.AbstractIntList;
import util.list.IntList;
import util.map.HashIntBiMap;
import util.map.IntBiMap;

public class MasterSystem implements DebuggableSystem, PortMap {
	
	/**
	 * Z80 clock rates in cycles per second; the constructor copies one into CYCLES_PER_SECOND
	 * depending on the PAL flag.
	 */
	public static final int CYCLES_PER_SECOND_NTSC = 3579545;
	public static final int CYCLES_PER_SECOND_PAL  = 3546895;
	
	/**
	 * Codes passed to fireErrorOccurred; readByte also fires code -1 for reads of uninitialized
	 * RAM, which is not part of this set.
	 */
	public static final int ERROR_INVALID_VDP_ACCESS = 0, ERROR_ACCESS_MIRROR = 1, ERROR_ILLEGAL_MEMORY_SETUP = 2, ERROR_BREAKPOINT = 3;
	/**
	 * Array handed out by getErrorCodes, with the breakpoint code first.
	 */
	private static final int[] ERROR_CODES = { ERROR_BREAKPOINT, ERROR_INVALID_VDP_ACCESS, ERROR_ACCESS_MIRROR, ERROR_ILLEGAL_MEMORY_SETUP };
	
	/**
	 * Debugger memory locations; index i of the names pairs with index i of
	 * ADDITIONAL_MEMORY_LOCATION_LENGTHS.
	 */
	private static final String[] ADDITIONAL_MEMORY_LOCATION_NAMES = { "VDP", "PSG", "FM" };
	private static final int[] ADDITIONAL_MEMORY_LOCATION_LENGTHS = { 11, 11, 64 };
	/**
	 * Names for additional registers 4 and up; getAdditionalRegisterName subtracts 4 first, and
	 * the order matches the switch cases in getAdditionalRegisterValue.
	 */
	private static final String[] ADDITIONAL_REGISTER_NAMES = { "R", "I", "VA", "Line", "ROMB0", "ROMB1", "ROMB2", "SRAMB" };
	
	/**
	 * Empty-ROM placeholder used while no cartridge is inserted, so cartridge is not null;
	 * writePort and getMapperName compare against it by identity.
	 */
	private static final SMSCartridge NULL_CARTRIDGE = new SMSCartridge(new int[0]);
	
	/**
	 * Built once by createEmuliciousBIOS and shared by all instances; isEmuliciousBIOS compares
	 * bios against it by identity.
	 */
	private static SMSCartridge emuliciousBIOSsms;
	
	private final int FRAMES_PER_SECOND;
	private final int CYCLES_PER_SECOND;
	private final int CYCLES_PER_FRAME;
	/**
	 * Not final because init, not the constructor, assigns it from the PSG's rates, e.g. 3579545 /
	 * 60 = 59659 cycles with integer division.
	 */
	private int CYCLES_PER_SOUND_FRAME;
	
	private final SMSDisplayWindow window;
	private final SMSSoundOutput soundOutput;
	
	/**
	 * 8 KiB of work RAM seen at 0xC000-0xFFFF; every access masks with 0x1fff, so 0xE000-0xFFFF
	 * mirrors 0xC000-0xDFFF.
	 */
	private final int[] ram = new int[1024*8];
	/**
	 * The CPU gets this object as both memory map and port map; setDebugger can later replace the
	 * memory map.
	 */
	protected final Z80 cpu = new Z80(this, this);
	protected SMSCartridge cartridge = NULL_CARTRIDGE;
	protected SMSCartridge bios;
	private SMSCartridge card;
	protected SMS2VDP vdp;
	protected SN76489 psg;
	protected YM2413 fm;
	protected SMSAudioMixer audioMixer;
	protected SMSButtons buttons;
	/**
	 * Both controller slots start as NULL_DEVICE, so update, readData and setPins can be called on
	 * them before anything is plugged in.
	 */
	protected final SMSInputDevice[] inputDevices = { SMSInputDevice.NULL_DEVICE, SMSInputDevice.NULL_DEVICE };
	/**
	 * Last combined input state; handleInputChanges notifies listeners only when getInputState
	 * differs from it.
	 */
	private int prevInputState;
	
	/**
	 * Cycles left until the current sound frame ends; executeOnce counts it down, and the audio
	 * listeners use it to find their position inside the frame.
	 */
	protected int timerSound;
	
	/**
	 * The three ROM-source flags, RAM and I/O enables are recomputed by every memory-control write
	 * in writePort and by reset.
	 */
	protected boolean cartridgeEnabled;
	protected boolean cardEnabled;
	protected boolean biosEnabled;
	/**
	 * False while a BIOS is booting; writeByte only tracks RAM initialization and LDIR sources
	 * once this is true.
	 */
	private boolean biosDone;
	/**
	 * Last byte seen on the data bus; reads with no responding source and unmapped ports return
	 * it.
	 */
	private int valueMemoryBus;
	
	/**
	 * Last value written to 0x7FF8-0x7FFB or their mirrors 0xFFF8-0xFFFB, since the address test
	 * ignores bit 15 and bits 0-1.
	 */
	protected int reg3Dglasses;
	/**
	 * Per-port TR pin state from the I/O control value: notTRio clears the pin's data bit when it
	 * is an output, and trOut holds the level driven onto it.
	 */
	private int notTRio0 = 0xff, notTRio1 = 0xff, trOut0, trOut1;
	/**
	 * Same scheme for the TH pins: bit 6 for port 0 and bit 7 for port 1 of the odd I/O port.
	 */
	private int notTHio0 = 0xff, notTHio1 = 0xff, thOut0, thOut1;
	
	protected boolean ramEnabled;
	protected boolean ioEnabled;
	/**
	 * Maps RAM offsets to the mapped source address they were copied from by an LDIR; ramRomMap
	 * exposes this map to the debugger.
	 */
	private final IntBiMap ramSources = new HashIntBiMap();
	private final RamRomMap ramRomMap = new IntBiMapBasedRamRomMap(ramSources);
	/**
	 * One flag per RAM byte, set by writes after biosDone, setByte and setState; readByte reports
	 * reads of unset bytes.
	 */
	private final boolean[] ramInitialized = new boolean[ram.length];
	/**
	 * Null until createEventModel runs; every addEvent path checks it, so nothing is recorded
	 * before then.
	 */
	private AbstractArrayListEventModel eventModel;
	/**
	 * Cached RAM/SRAM address list, rebuilt by getAllRAMaddresses only when the total size
	 * changes.
	 */
	private IntList allRAMaddresses;
	
	private final LinkedList<SystemEventListener> systemEventListenerList = new LinkedList<SystemEventListener>();
	/**
	 * Array copy of systemEventListenerList, rebuilt on each add or remove; fire methods iterate
	 * this array, so a change made during dispatch affects only later dispatches.
	 */
	private SystemEventListener[] systemEventListeners = new SystemEventListener[0];
	private final LinkedList<OutputListener> portListenerList = new LinkedList<OutputListener>();
	/**
	 * Array copy of portListenerList, kept the same way as systemEventListeners.
	 */
	private OutputListener[] portListeners = new OutputListener[0];
	
	/**
	 * Receives the combined TH levels from I/O control writes so a TH rising edge can latch the
	 * VDP's H counter.
	 */
	private final VDP_IODevice VDP_IODEVICE = new VDP_IODevice();
	
	/**
	 * Convenience constructor: NTSC timing, PSG option 0 and no FM chip.
	 */
	protected MasterSystem(SMSDisplayWindow window, SMSSoundOutput soundOutput) {
		this(false, window, soundOutput, 0, false);
	}
	
	/**
	 * FRAMES_PER_SECOND and CYCLES_PER_SECOND must be set before init, because createVDP and the
	 * sound-chip constructors read them; CYCLES_PER_FRAME can only be read afterwards, once init
	 * has created the VDP.
	 */
	public MasterSystem(boolean pal, SMSDisplayWindow window, SMSSoundOutput soundOutput, int psgOption, boolean fm) {
		this.window = window;
		this.soundOutput = soundOutput;
		if (pal) {
			FRAMES_PER_SECOND = 50;
			CYCLES_PER_SECOND = CYCLES_PER_SECOND_PAL;
		} else {
			FRAMES_PER_SECOND = 60;
			CYCLES_PER_SECOND = CYCLES_PER_SECOND_NTSC;
		}
		init(window, soundOutput, psgOption, fm);
		CYCLES_PER_FRAME = vdp.getCyclesPerFrame();
	}
	
	protected SMS2VDP createVDP() {
		// Builds the VDP with 313 scanlines for 50 Hz and 262 for 60 Hz; subclasses may override
		// this to use another VDP.
		return FRAMES_PER_SECOND == 50 ? new SMS2VDP(313) : new SMS2VDP(262);
	}
	
	/**
	 * Creates the chips, connects them to the window and the sound output, and registers the
	 * listeners that translate chip events into window, sound, listener and event-model calls.
	 */
	protected void init(SMSDisplayWindow window, SMSSoundOutput soundOutput, int psgOption, boolean fm) {
		vdp = createVDP();
		psg = new SN76489(CYCLES_PER_SECOND, FRAMES_PER_SECOND, psgOption);
		if (fm)
			this.fm = new YM2413(CYCLES_PER_SECOND);
		
		// Length of one sound frame in CPU cycles, used by executeOnce and by the audio listeners.
		CYCLES_PER_SOUND_FRAME = psg.getCyclesPerSecond() / psg.getFramesPerSecond();
		// The mixer receives the FM chip even when it is null, i.e. when the machine was built
		// without FM.
		audioMixer = new SMSJapaneseAudioMixer(psg, this.fm);
		
		window.setVDP(vdp);
		soundOutput.setAudioMixer(audioMixer);

	    // Local copy so the anonymous listeners below can capture the CPU.
	    Z80 cpu = this.cpu;
	    // Dispatches VDP events by id; the low bits of value carry an address or register, and the
	    // higher bits carry extra data such as the write type.
	    vdp.addOutputListener(new OutputListener() {
	    	private final TMS9918A.State state = MasterSystem.this.vdp.getState();
	    	public void outputAvailable(int eventId, int value, int cycleOffset) {
		    	switch (eventId) {
		    	case 0x110000: // line finished
		    		if (value == MasterSystem.this.vdp.getScanlines() -2) {
			    		/** refresh input device status **/
					    handleInputChanges();
					    
					    /* PAUSE button (NMI line) */
					    cpu.setInterruptLine(2, isPauseButtonPressed());
					    if (isPauseButtonPressed())
					    	addEvent(MasterSystemEventTypes.NMI, 0);
					    
		    		} else if (value == MasterSystem.this.vdp.getScanlines() -1) {
		    			frameFinished();
		    		}
			    	window.renderLine();
			    	break;
		    	case 0x110001: // mode set
		    		window.setMode(value);
					break;
		    	case 0x110002: // CRAM write
					// Listeners get the 6-bit index, while the CRAM array is indexed with the low
					// 5 bits; bits 8 and up carry the write type.
					fireCRAMwrite(value & 0x3f, MasterSystem.this.vdp.getCRAM()[value & 0x1f], value>>8);
					if (eventModel != null)
						addEvent(MasterSystemEventTypes.CRAM, MasterSystem.this.vdp.getCRAM()[value&31], value >> 8, cycleOffset, value);
					break;
		    	case 0x110003: // color update
		    		// Bits 0-4 select the color, and bit 5 is passed to the window as a flag.
		    		window.updateColor((value&31), cycleOffset, ((value&32)!=0));
					break;
		    	case 0x110004: // VRAM write
		    		// Bits 0-16 hold the VRAM address; bit 17 marks the 4-byte pattern row
		    		// containing it as dirty, and bits 20-27 hold the write type.
		    		if ((value & 0x20000) != 0)
		    			window.makePatternDirty((value & 0x1ffff)>>2);
					fireVRAMwrite(value & 0x1ffff, MasterSystem.this.vdp.getVRAM()[value & 0x1ffff], (value&0xff00000)>>20);
					if (eventModel != null)
						addEvent(MasterSystemEventTypes.VRAM, MasterSystem.this.vdp.getVRAM()[value & 0x1ffff], (value&0xff00000)>>20, cycleOffset, value);
					break;
		    	case 0x110005: // VRAM read
		    		fireVRAMread(value & 0x1ffff, MasterSystem.this.vdp.getVRAM()[value & 0x1ffff]);
		    		if (eventModel != null)
						addEvent(MasterSystemEventTypes.VRAM, MasterSystem.this.vdp.getVRAM()[value & 0x1ffff], -1, cycleOffset, value);
		    		break;
		    	case 0x110006: // status read
		    		if (eventModel != null)
		    			addEvent(MasterSystemEventTypes.VDP_STATUS, MasterSystem.this.vdp.getRegStatus(0), -1, cycleOffset);
		    		break;
		    	case 0x110007:
		    		window.prepareSprites();
		    		break;
		    	case 0x110010:
		    		fireVRAMaddressChanged();
		    		break;
		    	case 0x110011: // register write
		    		// The register number is in the low 4 bits, the write type in bits 8 and up;
		    		// state.getReg supplies the register's value.
		    		fireVdpRegisterWrite(value & 0xf, state.getReg(value & 0xf), value>>8);
		    		break;
		    	case 0x110012: // register event
		    		// The value is packed as register in bits 0-3, old value in bits 8-15 and new
		    		// value from bit 16.
		    		handleVdpRegisterEvent(value & 0xf, (value>>8)&0xff, value>>16, cycleOffset);
		    		break;
		    	case 0x110013:
		    		fireVRAMaddressWriteCancelled();
		    		break;
		    	case 0x1100bf: // IRQ line
		    		cpu.setInterruptLine(1, value>0);
					if (value > 0){
						if(MasterSystem.this.vdp.getTimer() < 0)
							cycleOffset = 0;
						if (value == 2)
							cycleOffset++;
						addEvent(MasterSystemEventTypes.IRQ, cycleOffset);
					}
					break;
		    	case 0x1100ff: // invalid access
					fireErrorOccurred(ERROR_INVALID_VDP_ACCESS, value);
					break;
				}
	    	}
			
	    });
	    // PSG listener: it reports register writes with their previous values and flushes audio up
	    // to the current cycle.
	    psg.addOutputListener(new OutputListener() {
	    	private final SN76489.State state = MasterSystem.this.psg.getState();
	    	public void outputAvailable(int eventId, int value, int cycleOffset) {
	    		switch(eventId) {
	    		case 0x220000: {
	    			int chan = (value & 127)>>1;
	    			// Flattens a latch byte into register chan*3+k. Example: value 0x84 gives chan
	    			// (0x04)>>1 = 2; bit 0 is clear and bit 7 set, so k = 1^1 = 0 and reg = 6. For
	    			// channel 3, a set bit 0 gives reg 10.
	    			int reg = (chan==3 && (value&1)!=0)?chan*3+1 : chan*3+(((value&1)!=0)?2:((value&128)>>7)^1);
					firePsgRegisterWrite(reg, getOldValue(reg), value>>8);
					break; }
				case 0x22007f:
					// Flushes the buffer to the cycle reached in this sound frame. Example: frame
					// 59659, timerSound 20000, value 500 gives 59659 - 19500 = 40159 cycles.
					soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
					break;
	    		}
	    	}
	    	// Reverse of the mapping above. For channel 3, slot 0 is the noise register and the
	    	// others are volume. For channels 0-2, slot 2 is volume, slot 0 the full tone value
	    	// and slot 1 the tone shifted right by 8.
	    	private int getOldValue(int register) {
	    		int chan = register/3;
	    		if (chan == 3) {
	    			if (register%3 == 0)
	    				return state.getRegNoise();
	    			return state.getRegVolume(chan);
	    		}
	    		if (register%3 == 2)
	    			return state.getRegVolume(chan);
	    		return state.getRegTone(chan)>>(8*(register%3));
	    	}
	    });
	    if (this.fm != null) {
	    	// FM listener: register number in the low 6 bits and write type from bit 6; a negative
	    	// buffer position skips the flush.
	    	this.fm.addOutputListener(new OutputListener() {
	    		private final YM2413.State state = MasterSystem.this.fm.getState();

		    	public void outputAvailable(int eventId, int value, int cycleOffset) {
		    		switch(eventId) {
		    		case 0x330000:
		    			fireFmRegisterWrite(value&0x3f, state.getReg(value&0x3f), value>>6);
		    			break;
					case 0x33007f:
						if (value >= 0)
							soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME - (timerSound - value));
						break;
		    		}
		    	}
		    });
	    }
	}
	
	protected int getReg3Dglasses() {
		return reg3Dglasses;
	}
	
	/**
	 * Requires setButtons to have been called, since buttons has no default.
	 */
	protected boolean isPauseButtonPressed() {
		return buttons.isPauseButtonPressed();
	}
	
	/**
	 * Runs the port decode, then reports the result to the port listeners as a read.
	 */
	public int readPort(int port, int cycleOffset) {
		int ret = doReadPort(port, cycleOffset);
	    firePortRead(port, ret, cycleOffset);
	    return ret;
	}
	
	private int doReadPort(int port, int cycleOffset) {		
		// Bits 6-7 pick the range: 0x00-0x3F return the bus value, 0x40-0x7F the VDP counters,
		// 0x80-0xBF the VDP data/control ports, and 0xC0-0xFF I/O and FM.
		switch (port >> 6) {
		case 0:
			return valueMemoryBus;
		case 1:
			return vdp.readCounter(port&1, cycleOffset);
		case 2:
			return vdp.readByte(port&1, cycleOffset);
		case 3:
			int ret = 0xff;
			// With FM present, port 0xF2 ANDs the mixer's value into the 0xff default.
			if (port == 0xf2 && fm != null)
				ret &= audioMixer.readPort(port);
			if (ioEnabled){
				handleInputChanges();
				switch(port&0x1){
				case 0:
					// Even I/O port: bits 0-5 are device 0's data and bits 6-7 are device 1's low
					// two bits. Port 0's TR bit (bit 5) is masked and replaced by trOut0 when that
					// pin is an output.
					return (ret&((((inputDevices[1].readData(cycleOffset) & 3) << 6) | (inputDevices[0].readData(cycleOffset) & 63)) & notTRio0 | trOut0));
				case 1:
					int data0 = inputDevices[0].readData(cycleOffset);
					int data1 = inputDevices[1].readData(cycleOffset);
					// Odd I/O port: bits 0-3 are device 1's data bits 2-5 with its TR at bit 3,
					// bit 4 is the reset button, bit 5 is set, bit 6 is device 0's TH and bit 7 is
					// device 1's TH. Each pin is overridden by its output level when configured as
					// output.
					return (data1<<1 & 128) & notTHio1 | data0 & 64 & notTHio0 | thOut0 | thOut1 | (32) | //Always high.
						buttons.getResetButtonState() | (data1>>2) & 15 & notTRio1 |
						trOut1;
				}
			} else{
				// With I/O disabled, port 0xF2 still answers when FM is present; any other port
				// falls through to the bus value.
				if (port == 0xf2 && fm != null)
					return ret;
			}
			return valueMemoryBus;
		default:
			return valueMemoryBus;
		}
	}

	/**
	 * Ports 256 and up are not Z80 I/O and skip the port listeners: 0x100 reports a breakpoint,
	 * 0x152 parses a message and 0x176 logs a HALT event whose old value is value^1.
	 */
	public void writePort(int port, int value, int cycleOffset) {
		if (port >= 256){
			if (port == 0x100) {
				fireErrorOccurred(ERROR_BREAKPOINT, value);
				return;
			}
			if (port == 0x152)
				handleMessage();
			else if (port == 0x176)
				addEvent(MasterSystemEventTypes.HALT, value ^ 1, value, (228-(vdp.getTimer()-cycleOffset)) *3/2);
			return;
		}
		firePortWritten(port, value, cycleOffset);
		// The same bit 6-7 range split as doReadPort, applied to writes.
		switch (port & 192) {
		
		case 0x00:
			if ((port & 1) == 0) {
				// Memory control, active low: bit 6 enables the cartridge, bit 5 the card, bit 3
				// the BIOS, bit 4 RAM and bit 2 I/O. A slot that is empty stays disabled whatever
				// the bit says.
				cartridgeEnabled = cartridge != NULL_CARTRIDGE && (value & 0x40) == 0;
				cardEnabled = card != null && (value & 0x20) == 0;
				biosEnabled = bios != null && (value & 0x08) == 0;
				ramEnabled = (value & 0x10)==0;
				ioEnabled = (value & 0x04)==0;
					
				// exactly one ROM source must be mapped
				int count = 0;
				if (cardEnabled)
					count++;
				if (cartridgeEnabled)
					count++;
				if (biosEnabled)
					count++;
				if (count != 1) {
					fireErrorOccurred(ERROR_ILLEGAL_MEMORY_SETUP, value);
				} else {
					// biosDone is set the first time a valid setup leaves the BIOS unmapped, and
					// only reset clears it again.
					if (!biosEnabled)
						biosDone = true;
				}
			} else {
				// I/O control, ignored while I/O is disabled: bits 0-3 are the TR/TH directions
				// for ports 0 and 1 (1 means input), and bits 4-7 are their output levels.
				if(ioEnabled){
					notTRio0 = ~(((value&1)^1)<<5);
					notTRio1 = ~(((value&4)^4)<<1);
					trOut0 = (value<<1) & ~notTRio0;
					trOut1 = (value>>3) & ~notTRio1;
					
					notTHio0 = ~(((value&2)^2)<<5);
					notTHio1 = ~(((value&8)^8)<<4);
					thOut0 = (value<<1) & ~notTHio0;
					thOut1 = value & ~notTHio1;
					// (~notTHio)^mask is 0 for an output pin and the TH bit for an input, so an
					// input pin counts as high. The VDP sees high if either port's TH is high.
					VDP_IODEVICE.setPins(true,
							((thOut0|((~notTHio0)^0x40))|(thOut1|((~notTHio1)^0x80))) != 0, cycleOffset);
					
					// Each device gets its current TR and TH levels computed the same way.
					inputDevices[0].setPins((trOut0|((~notTRio0)^0x20)) != 0, (thOut0 | ((~notTHio0)^0x40)) != 0, cycleOffset);
					inputDevices[1].setPins((trOut1|((~notTRio1)^8)) != 0, (thOut1 | ((~notTHio1)^0x80)) != 0, cycleOffset);
				}
			}
			break;
		
		case 0x40:
			psg.processInput(port, value, cycleOffset);
			break;
		case 0x80:
			// Bit 0 of the port selects the VDP's data or control register.
			vdp.processInput(port&1, value, cycleOffset);
			break;
		case 0xC0:
			// Without an FM chip the whole 0xC0-0xFF range ignores writes; with one, 0xF2 goes to
			// the mixer and 0xF0/0xF1 to the chip.
			if (fm != null) {
				if (port == 0xf2)
					audioMixer.writePort(port, value);
				else if ((port&0xfe) == 0xf0) {
					fm.processInput(port&1, value, cycleOffset);
				}
			}
			break;
		}
	}
	
	/**
	 * Builds the image once into a 1176-byte array from three byte blocks at offsets 0, 649 and
	 * 1152, then caches it. The returned cartridge ignores writes and reads 0xff past its ROM.
	 */
	public static SMSCartridge createEmuliciousBIOS() {
		if (emuliciousBIOSsms != null)
			return emuliciousBIOSsms;
		int[] emuliciousCode = { 243, 237, 86, 49, 240, 223, 33, 128, 4, 1, 191, 24, 237, 179, 175, 211, 190, 33, 137, 2, 17, 10, 199, 1, 10, 0, 237, 176, 6, 10, 197, 1, 51, 51, 11, 120, 177, 32, 251, 193, 16, 244, 195, 10, 199 };
		int[] jump = { 62, 171, 50, 0, 192, 211, 62, 195, 0, 0 };
		int[] otherData = { 54, 128, 160, 129, 255, 130, 255, 131, 255, 132, 255, 133, 251, 134, 0, 136, 0, 137, 255, 138, 0, 135, 16, 192 };
		
		int[] all = new int[1176];
		System.arraycopy(emuliciousCode, 0, all, 0, emuliciousCode.length);
		System.arraycopy(jump, 0, all, 649, jump.length);
		System.arraycopy(otherData, 0, all, 1152, otherData.length);
		
		return emuliciousBIOSsms = new SMSCartridge(all) {
			public void processWrite(int addr, int value, int cycleOffset) {}
			public int readByte(int pos, int cycleOffset){
				if (pos < getRom().length)
					return super.readByte(pos, cycleOffset);
				return 0xff;
			}
		};
	}
	
	/**
	 * Takes effect at the next reset, which derives biosEnabled from this field.
	 */
	public void setBIOS(SMSCartridge bios) {
		this.bios = bios;
	}
	
	/**
	 * Decodes an I/O control value into the pin fields exactly as writePort does, but without
	 * notifying devices or the VDP; reset and setState use it.
	 */
	private void setPort3F(int value) {
		notTRio0 = ~(((value&1)^1)<<5);
		notTRio1 = ~(((value&4)^4)<<1);
		trOut0 = (value<<1) & ~notTRio0;
		trOut1 = (value>>3) & ~notTRio1;
		
		notTHio0 = ~(((value&2)^2)<<5);
		notTHio1 = ~(((value&8)^8)<<4);
		thOut0 = (value<<1) & ~notTHio0;
		thOut1 = value & ~notTHio1;
	}
	
	protected int makePort3FforState() {
		// Re-encodes the pin fields into the port value; input pins report their level bits as
		// set. After setPort3F(255) every term contributes its bit, so the result is 0xFF again.
		return (((~notTRio0)>>5)^1) | (((~notTRio1)>>1)^4) | ((trOut0 | (notTRio0&0x20))>>1) | ((trOut1 | (notTRio1&8))<<3) |
				(((~notTHio0)>>5)^2) | (((~notTHio1)>>4)^8) | ((thOut0 | (notTHio0&0x40))>>1) | ((thOut1 | (notTHio1&0x80)));
	}
	
	public int getMemoryLength() {
		return 64*1024;
	}
	
	/**
	 * Starts from -1 and ANDs in each enabled ROM source below 0xC000; if none is enabled, ret
	 * stays negative and the last bus value is returned unchanged.
	 */
	public int readByte(int address, int cycleOffset) {
		int ret = -1;
		if (address < 0xC000) {
			if (cartridgeEnabled) {
				ret &= cartridge.readByte(address, cycleOffset);
				if (isSRAMaddress(address))
					addEvent(MasterSystemEventTypes.SRAM, ret, -1, (228-vdp.getTimer()+cycleOffset) *3/2, address & 0x3fff);
			}
			if (biosEnabled)
				ret &= bios.readByte(address, cycleOffset);
			if (cardEnabled)
				ret &= card.readByte(address, cycleOffset);
		} else if (ramEnabled) {
			// Reading a never-written RAM byte fires error -1, unless the opcode bytes at the
			// previous PC match one of two exempt patterns: ED 67 followed by a byte whose top
			// five bits are 01111, or 2A whose operand points at the byte just below this one,
			// followed by 26.
			if (!ramInitialized[address & 0x1fff]) {
				int prevPC = getPrevPC();
				int opcode = peekByte(prevPC);
				if ((opcode != 0xed || peekByte(prevPC+1) != 0x67 || (peekByte(prevPC+2) & 0xf8) != 0x78) &&
						(opcode != 0x2a || (((address-1) & 0x1fff) != ((peekByte(prevPC+2)<<8 | peekByte(prevPC+1)) & 0x1fff) || peekByte(prevPC+3) != 0x26)))
					fireErrorOccurred(-1, address);
			}
			// 57344-65527 is 0xE000-0xFFF7, the mirror region except its top 8 bytes.
			if (address >= 57344 && address < 65528)
				fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
			ret = ram[address & 0x1fff];
			addEvent(MasterSystemEventTypes.RAM, ret, -1, (228-vdp.getTimer()+cycleOffset) *3/2, address & 0x1fff);
		}
		// A successful read also updates the bus value.
		return ret < 0? valueMemoryBus : (valueMemoryBus = ret);
	}
	
	public void writeByte(int address, int value, int cycleOffset) {
		// The 3D-glasses register is captured before any other decoding, so the write still
		// reaches ROM mappers or RAM.
		if ((address & 0x7ffc) == 0x7ff8)
			reg3Dglasses = value;
		if (address >= 0xC000) {
			// 0xFFF0-0xFFFF goes to every enabled ROM source's mapper and also to RAM below, since
			// the RAM branch is not exclusive.
			if (address >= 0xFFF0) {
				if (biosEnabled)
					bios.processWrite(address, value, cycleOffset);
				if (cartridgeEnabled) {
					// SRAM events are logged with the old byte read from the cartridge before the
					// write changes it.
					if (eventModel != null && isSRAMaddress(address))
						addEvent(MasterSystemEventTypes.SRAM, cartridge.readByte(address, cycleOffset), value,
								(228-vdp.getTimer()+cycleOffset) *3/2, address & 0x3fff);
					cartridge.processWrite(address, value, cycleOffset);
				}
				if (cardEnabled)
					card.processWrite(address, value, cycleOffset);
			}
			if (ramEnabled) {
				// Mirror writes are flagged only up to 0xFFEF, leaving the mapper area quiet.
				if ((address >= 0xE000) && (address < 0xFFF0))
					fireErrorOccurred(ERROR_ACCESS_MIRROR, address);
				address &= 0x1fff;
				if (biosDone) {
					ramInitialized[address] = true;
					int source = -1;
					// track the source address of LDIR copies
					if (peekByte(cpu.getPrevPC()) == 0xed && peekByte(cpu.getPrevPC()+1) == 176) {
						if (isRAMaddress(cpu.getRegisterValue(2)))
							source = ramSources.get(mapAddress(cpu.getRegisterValue(2)));
						else
							source = mapAddress(cpu.getRegisterValue(2));
					}
					if (source >= 0)
						ramSources.put(address, source);
					else
						ramSources.remove(address);
				}
				// The event is logged before the store, so it carries the old value.
				addEvent(MasterSystemEventTypes.RAM, ram[address], value, (228-vdp.getTimer()+cycleOffset) *3/2, address & 0x1fff);
				
				ram[address] = value;
			}
		} else {
			// Writes below 0xC000 go to cartridge and card mappers only; the BIOS sees writes only
			// in the 0xFFF0 area.
			if (cartridgeEnabled)
				cartridge.processWrite(address, value, cycleOffset);
			if (cardEnabled)
				card.processWrite(address, value, cycleOffset);
		}
	}
	
	/**
	 * Bit 0 of port picks the slot; the new device immediately gets the current TR and TH levels
	 * so it starts in step with the last I/O control write.
	 */
	public void plugInInputDevice(int port, InputDevice inputDevice) {
		if (!(inputDevice instanceof SMSInputDevice))
			throw new IllegalArgumentException(inputDevice+" is not compatible with "+getClass().getSimpleName());
		inputDevices[port&1] = (SMSInputDevice) inputDevice;
		if ((port & 1) == 0) {
			inputDevices[0].setPins((trOut0|((~notTRio0)^0x20)) != 0, (thOut0 | ((~notTHio0)^0x40)) != 0, 0);
		} else {
			inputDevices[1].setPins((trOut1|((~notTRio1)^8)) != 0, (thOut1 | ((~notTHio1)^0x80)) != 0, 0);
		}
		
		window.setInputDevice(port, inputDevice);
	}

	public void setButtons(SMSButtons buttons) {
		this.buttons = buttons;
	}
	
	public String getMapperName() {
		return cartridge != NULL_CARTRIDGE? cartridge.getMapperName() : "None";
	}
	
	@Override
	public void insertCartridge(Cartridge cartridge) {
		// Order matters: the mapper is probed on the new cartridge before reset puts the machine
		// in its power-on state.
		this.cartridge = (SMSCartridge) cartridge;
		predetectMapper();
		reset();
	}
	
	@Override
	public void ejectCartridge() {
		// Marks the cartridge disabled and restores the placeholder, so later memory-control
		// writes cannot re-enable it.
		cartridge.eject();
		cartridgeEnabled = false;
		cartridge = NULL_CARTRIDGE;
	}
	
	@Override
	public void shutdown() {
		ejectCartridge();
		ejectCard();
		bios = null;
	}
	
	/**
	 * Does not reset; the card is mapped only after a memory-control write enables it, since reset
	 * disables the card.
	 */
	public void insertCard(SMSCartridge card) {
		this.card = card;
	}
	
	public void ejectCard() {
		if (card != null)
			card.eject();
		card = null;
	}
	
	protected boolean isEmuliciousBIOS() {
		if (bios == emuliciousBIOSsms)
			return true;
		return false;
	}
	
	// runs the cartridge on a scratch CPU until its mapper has been detected or the attempts are used up
	private void predetectMapper() {
		// A scratch Z80 with its own 8 KiB RAM and dead ports runs the ROM; the live machine's RAM
		// and chips are untouched.
		final SMSCartridge cartridge = this.cartridge;
		// A mapper is already known, so no probing is needed.
		if (cartridge.getMapper() != 0)
			return;
		
		final int[] ram = new int[1024*8];
		Z80 z80 = new Z80(new MemoryMap() {

			public void writeByte(int address, int value, int cycleOffset) {
				if (address >= 0xC000) {
					// As in writeByte, 0xFFF0 and up reach both the cartridge's mapper and RAM.
					if (address >= 0xFFF0)
						cartridge.processWrite(address, value, cycleOffset);
					ram[address & 8191] = value;
				} else {
					cartridge.processWrite(address, value, cycleOffset);
				}
			}
			public int getMemoryLength() {
				return 64*1024;
			}
			public int readByte(int address, int cycleOffset) {
				if (address < 0xC000)
					return cartridge.readByte(address, cycleOffset);

				return ram[address & 8191];
			}
			
		}, new PortMap() {

			public void writePort(int port, int value, int cycleOffset) {}
			public int readPort(int port, int cycleOffset) {return 0;}
			
		});
		try {
			int CYCLES_PER_INTERRUPT = CYCLES_PER_SECOND/10;
			for (int i = 0; i < 10 && cartridge.getMapper() == 0; i++) {
				z80.execute(CYCLES_PER_INTERRUPT);
				z80.setInterruptLine(1, true);
				z80.execute(0);
				z80.setInterruptLine(1, false);
			}
		} catch(Exception e) {e.printStackTrace();}
		
		// Afterwards the cartridge's mapper is updated and the cartridge reset, so the probe run's
		// bank state is not carried into emulation.
		cartridge.updateMapper();
		
		cartridge.reset();
	}
	
	public boolean isCartridgeEnabled() {
		return cartridgeEnabled;
	}
	
	public boolean isBiosEnabled() {
		return biosEnabled;
	}
	
	public boolean isDBmapper() {
		return cartridge.isDBMapper();
	}
	
	public int getDBshift() {
		return cartridge.getDBbankShift();
	}
	
	public String getInputDeviceName(int port) {
		return SMSButtons.getInputDeviceName(inputDevices[port]);
	}
	
	public String[] getButtonNames(int port) {
		return SMSButtons.getButtonNames(inputDevices[port]);
	}
	
	/**
	 * Port 2 addresses the console buttons; ports 0 and 1 address the controllers.
	 */
	public boolean isButtonDown(int port, int button) {
		if (port == 2)
			return buttons.isButtonDown(button);
		return inputDevices[port].isButtonDown(button);
	}
	
	public void setButtonDownOverride(int port, int button, boolean down) {
		if (port == 2)
			buttons.setButtonDownOverride(button, down);
		else
			inputDevices[port].setButtonDownOverride(button, down);
	}
	
	public void reset() {
		ramEnabled = true;
		ioEnabled = true;
		// With a BIOS present, it boots alone: the cartridge is disabled and biosDone stays false
		// until a memory-control write unmaps the BIOS.
		biosEnabled = bios != null;
		cartridgeEnabled = !biosEnabled;
		biosDone = !biosEnabled;
		cardEnabled = false;
		prevInputState = 0;
		// 255 configures every TR/TH pin as an input.
		setPort3F(255);
		cpu.reset();
		vdp.reset();
		psg.reset();
		if (fm != null)
			fm.reset();
		audioMixer.reset();
		cartridge.reset();
		if (card != null)
			card.reset();
		ramSources.clear();
		// RAM contents survive a reset; only the initialization flags are cleared, with offset 0
		// marked as initialized.
		Arrays.fill(ramInitialized, false);
		ramInitialized[0] = true;
	}
	
	/**
	 * Returns zero or a negative overshoot, because the last CPU slice may run past the requested
	 * budget.
	 */
	public int execute(int cycles) {
		while (true) {
			cycles = executeOnce(cycles);
			if (cycles <= 0)
				break;
		}
		return cycles;
	}
	
	public int executeOnce(int cycles) {
	    // The CPU never runs past the VDP's next event, so line and interrupt events happen at the
	    // cycle where they are due.
	    int executed = cpu.execute(Math.min(cycles, vdp.getTimer()));
	    cycles -= executed;
		
		vdp.update(executed);
		
		timerSound -= executed;
		// A loop rather than an if, so a slice longer than a sound frame still finishes every
		// frame it crossed.
		while (timerSound <= 0) {
			timerSound += CYCLES_PER_SOUND_FRAME;
			soundOutput.updateBuffer(CYCLES_PER_SOUND_FRAME);
			soundOutput.finishFrame();
		}
	    
		/* update input device status */
		inputDevices[0].update(executed);
		inputDevices[1].update(executed);
		
		return cycles;
	}
	
	public int getCyclesPerSecond() {
		return CYCLES_PER_SECOND;
	}
	
	public int getCyclesPerFrame() {
		return CYCLES_PER_FRAME;
	}
	
	/**
	 * A value outside 0-255 fills RAM, VRAM and CRAM with random bytes; otherwise every byte gets
	 * that value. All colors and patterns are then marked dirty so the window rebuilds its caches.
	 */
	public void uninitializeMemory(int value) {
		int[] vram = vdp.getVRAM();
		int[] cram = vdp.getCRAM();
		if (value < 0 || value >= 256) {
			Random rand = new Random();
			for (int i = 0; i < ram.length; i++)
				ram[i] = rand.nextInt(256);
			for (int i = 0; i < vram.length; i++)
				vram[i] = rand.nextInt(256);
			for (int i = 0; i < cram.length; i++)
				cram[i] = rand.nextInt(256);
		} else {
			Arrays.fill(ram, value);
			Arrays.fill(vram, value);
			Arrays.fill(cram, value);
		}
		for (int i = 0; i < cram.length; i++)
			window.updateColor(i, 0, true);
		for (int i = 0; i < vram.length; i+=4)
			window.makePatternDirty(i>>2);
	}
	
	public int[] getRAM() {
		return ram;
	}
	
	public int[] getSRAM() {
		return cartridge.getSRAM();
	}
	public int[] getVRAM() {
		return vdp.getVRAM();
	}
	private int calcNumberOfBytesPerPaletteEntry() {
		// Example: max intensity 3 gives 4^3 = 64 colors and one byte per entry; max intensity 15
		// gives 4096 and two bytes.
		int levels = vdp.getColorMaxIntensity()+1;
		return levels*levels*levels >= 256?2:1;
	}
	public int getNumberOfPaletteBytes() {
		return getNumberOfPaletteEntries()*calcNumberOfBytesPerPaletteEntry();
	}
	public int getNumberOfPaletteEntries() {
		return vdp.getCRAM().length;
	}
	public int getPaletteByte(int pos) {
		int bytesPerEntry = calcNumberOfBytesPerPaletteEntry();
		// With two bytes per entry, pos 5 reads entry 2 shifted right by 8, i.e. its high byte.
		return vdp.getCRAM()[pos/bytesPerEntry] >> ((pos%bytesPerEntry)*8) & 255;
	}
	public void setPaletteByte(int pos, int value) {
		int bytesPerEntry = calcNumberOfBytesPerPaletteEntry();
		int mask = 255 << ((pos%bytesPerEntry)*8);
		// Replaces only the addressed byte of the entry, then refreshes that color in the window.
		vdp.getCRAM()[pos/bytesPerEntry] = (vdp.getCRAM()[pos/bytesPerEntry] & ~mask) | ((value << ((pos%bytesPerEntry)*8)));
		window.updateColor(pos/bytesPerEntry);
	}

	public String getPaletteName(int paletteIndex) {
		return null;
	}
		
	/**
	 * Bank 3 writes the address to CPU register 7 as is. Banks 0-2 switch their slot to the 16 KiB
	 * bank containing the address and write the in-slot offset; for example 0x14123 with bank 2
	 * selects bank 5 and writes 0x8123. Bank 0 keeps its bank when isSEGAmapper and the address is
	 * below 1024.
	 */
	public void setAddress(int address, int bank) {
		if (bank == 3)
			setRegValue(7, address);
		else if (bank == 2) {
			cartridge.setBank2(address/(16*1024));
			setRegValue(7, 0x8000|(address&(16*1024-1)));
		} else if (bank == 1) {
			cartridge.setBank1(address/(16*1024));
			setRegValue(7, 0x4000|(address&(16*1024-1)));
		} else if (bank == 0) {
			if (!cartridge.isSEGAmapper() || address >= 1024) {
				cartridge.setBank0(address/(16*1024));
			}
			setRegValue(7, address&(16*1024-1));
		}
	}
	
	public int getPrevPC() {
		return cpu.getPrevPC();
	}
	public int getPC() {
		return cpu.getPC();
	}
	
	public int getSP() {
		return cpu.getSP();
	}
	/**
	 * When SP-1 is in ROM and the previous SP-1 was not, the previous SP is reported instead of
	 * the current one.
	 */
	public int getStackPointer() {
		int sp = getSP();
		return isROMaddress(sp-1) && !isROMaddress(cpu.getPrevSP()-1) ? cpu.getPrevSP() : sp;
	}
	public int getVirtualAddress() {
		return toVirtualAddress(getPC());
	}
	/**
	 * Puts the slot's bank number into bits 16-23, e.g. 0x4123 with bank 1 = 3 gives 0x34123. SRAM
	 * adds bit 24 and the SRAM bank, and RAM addresses stay unchanged.
	 */
	public int toVirtualAddress(int address) {
		switch (address>>14) {
		case 0: return (getBank0()<<16) | address;
		case 1: return (getBank1()<<16) | address;
		case 2: {
			if (cartridge.isSRAMaddress(address))
				return 0x01000000 | (cartridge.getSRAMbank()<<16) | address;
			return (getBank2()<<16) | address;
		}
		case 3: return address;
		}
		// Reached only for addresses outside 0-0xFFFF.
		return 0;
	}
		
	public int getROMsize() {
		return cartridge.getRom().length;
	}

	/**Returns data without the involvement of emulation.
	 * Hardware addresses may appear to be modified*/
	public int getByte(int address) {
		// Bit 24 marks a virtual SRAM address, whose bits 16-23 are its bank.
		if ((address & 0x1000000) != 0)
			return getSRAM()[mapAddress(address&0xffff, (address>>16)&0xff)];
		return getByte(address&0xffff, address>>16);
	}
	
	/**Returns data without the involvement of emulation or video or audio processing.
	 * Hardware addresses and registers may appear to be modified
	 * @param address address to fetch from, within bank, in 0-0xffff range
	 * @param bank bank number, or a negative value to use the currently mapped bank
	 * @return data at specified address, or 0xff for unmapped addresses
	 **/
	public int getByte(int address, int bank) {
		// Maps through whichever region claims the address, ROM first; unlike peekByte it goes
		// through the bank mapping rather than the enabled-slot logic.
		if (bank < 0)
			bank = getBank(address);
		if (isROMaddress(address))
			return cartridge.getRom()[mapAddress(address, bank)];
		if (isRAMaddress(address))
			return ram[mapAddress(address, bank)];
		if (isSRAMaddress(address))
			return cartridge.getSRAM()[mapAddress(address, bank)];
		return 0xff;
	}
	
	/**Returns data without the involvement of emulation.
	 * No hardware addresses and registers will appear to be modified
	 * @param address address to fetch from, in 0-0xffff range
	 * @return data currently visible to the CPU at the specified address
	 */
	public int peekByte(int address) {
		// Mirrors readByte's combination of sources but passes offset 0, logs no events, fires no
		// errors and leaves the bus value alone; unmapped addresses give 0xff.
		int ret = 0xff;
		if (address < 0xC000) {
			if (cartridgeEnabled)
				ret &= cartridge.readByte(address, 0);
			if (biosEnabled)
				ret &= bios.readByte(address, 0);
			if (cardEnabled)
				ret &= card.readByte(address, 0);
		} else if (ramEnabled) {
			ret = ram[address & 0x1fff];
		}
		return ret;
	}
	
	/**Writes data without the involvement of emulation.
	 * Hardware addresses and registers will appear to be modified
	 * @param address address to write to, in 0-0xffff range
	 * @param value value to write
	 */
	public void pokeByte(int address, int value) {
		// Same decoding as writeByte, without events, mirror errors or LDIR tracking; a poked RAM
		// byte loses any recorded copy source.
		if ((address & 0x7ffc) == 0x7ff8)
			reg3Dglasses = value;
		if (address >= 0xC000) {
			if (address >= 0xFFF0) {
				if (biosEnabled)
					bios.processWrite(address, value, 0);
				if (cartridgeEnabled)
					cartridge.processWrite(address, value, 0);
				if (cardEnabled)
					card.processWrite(address, value, 0);
			}
			if (ramEnabled) {
				address &= 0x1fff;
				if (biosDone) {
					ramInitialized[address] = true;
					ramSources.remove(address);
				}
				ram[address] = value;
			}
		} else {
			if (cartridgeEnabled)
				cartridge.processWrite(address, value, 0);
			if (cardEnabled)
				card.processWrite(address, value, 0);
		}
	}

	/**
	 * Writes the backing array of every region whose test matches, so ROM can be patched; a RAM
	 * write also marks the byte as initialized.
	 */
	public void setByte(int address, int bank, int value) {
		if (isROMaddress(address)) {
			cartridge.getRom()[mapAddress(address, bank)] = value;
		}
		if (isSRAMaddress(address)) {
			cartridge.getSRAM()[mapAddress(address, bank)] = value;
		}
		if (isRAMaddress(address)) {
			int mapped = mapAddress(address, bank);
			ram[mapped] = value;
			ramInitialized[mapped] = true;
		}
	}
	
	public String getMemoryName(int address) {
		// Names are given only at 16-byte boundaries, one per 16 KiB slot or RAM.
		if ((address & 15) == 0) {
			switch (address>>14) {
			case 0: return "ROM Slot 0";
			case 1: return "ROM Slot 1";
			case 2: return "ROM Slot 2";
			case 3: return "RAM";
			}
		}
		return null;
	}

	public void setMemoryAt(int pos, int[] values) {
		// The start wraps into RAM, but the copy is cut at the end of RAM instead of wrapping. For
		// example pos 0xDFFE with 4 values copies 2.
		System.arraycopy(values, 0, ram, pos&(ram.length-1), Math.min(ram.length-(pos&(ram.length-1)), values.length));
	}
	
	public String[] getRegisterNames() {
		return cpu.getRegisterNames();
	}
	public int indexOfPC() {
		return cpu.indexOfPC();
	}
	public int getRegisterValue(int register) {
		return cpu.getRegisterValue(register);
	}
	public int getVRAMaddress() {
		return vdp.getAddress();
	}
	public boolean isAdditionalRegister(int register) {
		return cpu.isAdditionalRegister(register);
	}
	
	public String getAdditionalRegisterName(int register) {
		// Indexes 0-3 are CPU registers 8-11, indexes 4-11 come from ADDITIONAL_REGISTER_NAMES,
		// and anything later has no name.
		if (register < 4)
			return cpu.getRegisterNames()[8+register];
		register -= 4;
		return register < ADDITIONAL_REGISTER_NAMES.length ? ADDITIONAL_REGISTER_NAMES[register] : null;
	}
	
	public int getAdditionalRegisterValue(int register) {
		if (register < 4)
			return cpu.getRegisterValue(8+register);
		register -= 4;
		switch (register) {
		case 0: return cpu.getRegisterValue(12);
		case 1: return cpu.getRegisterValue(13);
		case 2: return getVRAMaddress();
		case 3: return vdp.getLine();
		case 4: return cartridge.getBank0();
		case 5: return cartridge.getBank1();
		case 6: return cartridge.getBank2();
		case 7: return cartridge.getSRAMbank();
		}
		return 0x0;
	}
	
	/**
	 * Sizes in bytes: 2 for indexes 0-3 and the VRAM address, 1 for the others, 0 for the line and
	 * -1 for unknown indexes.
	 */
	public int getAdditionalRegisterSize(int register) {
		if (register < 4)
			return 2;
		register -= 4;
		switch (register) {
		case 0:
		case 1:
		case 4:
		case 5:
		case 6:
		case 7:
			return 1;
		case 2:
			return 2;
		case 3:
			return 0;
		default:
			return -1;
		}
	}

	public boolean hasSRAM() {
		return cartridge.hasSRAM();
	}

	public boolean isROMaddress(int address) {
		return isROMaddress(address, false);
	}
	public boolean isROMaddress(int address, boolean anyRomRange) {
		// ROM counts only when exactly one of cartridge and card is on, the BIOS is off and the
		// cartridge reports a ROM address; anyRomRange accepts any address below 0xC000.
		if (((cartridgeEnabled ^ cardEnabled) && !biosEnabled && cartridge.isROMaddress(address)) ||
				(anyRomRange && address < 0xC000))
			return true;
		return false;
	}
	
	public boolean isRAMaddress(int address) {
		// Covers the mirror region 0xE000-0xFFFF as well.
		if (address >= 0xC000 && address < 65536) {
			return true;
		}
		return false;
	}
	public boolean isRAMaddress(int address, boolean fixed) {
		return isRAMaddress(address);
	}
	
	public boolean isSRAMaddress(int address) {
		if (cartridgeEnabled && cartridge.isSRAMaddress(address)) {
			return true;
		}
		return false;
	}
	
	public boolean isVRAMaddress(int address) {
		return false;
	}
	
	
	public int mapAddress(int address) {
		if (isRAMaddress(address))
			return address & (ram.length-1);
		// Non-RAM addresses always map through the cartridge, whichever ROM source is currently
		// enabled.
		return cartridge.mapAddress(address);
	}
	public int mapAddress(int address, int bank) {
		if (isRAMaddress(address))
			return address & (ram.length-1);
		return cartridge.mapAddress(address,bank);
	}
	public int mapAddress(int address, int bank, boolean addressIsSramBased) {
		return mapAddress(address, bank);
	}
	public int mapVirtualAddress(int address) {
		return mapAddress(address&0xffff, address>>16);
	}
	
	public void setRegValue(int register, int value) {
		cpu.setRegValue(register, value);
	}
	
	public void setAdditionalRegValue(int register, int value) {
		if (register < 4)
			cpu.setRegValue(8+register, value);
		else {
			register -= 4;
			switch (register) {
			case 0: cpu.setRegValue(12, value); break;
			case 1: cpu.setRegValue(13, value); break;
			case 4: cartridge.setBank0(value); break;
			case 5: cartridge.setBank1(value); break;
			case 6: cartridge.setBank2(value); break;
			case 7: cartridge.setSRAMbank(value); break;
			}
		}
	}
	
	public String getAdditionalRegisterDescription(int register) {
		return null;
	}
	public String[] getFlagNames() {
		return cpu.getFlagNames();
	}
	
	public boolean isFlagSet(int flag) {
		return cpu.isFlagSet(flag);
	}
	
	public void setFlagSet(int flag, boolean set) {
		int value = cpu.getRegisterValue(3);
		// Register 3 holds the flags; flag is a bit index into it.
		int o = !set ? value&~(1<<flag) : value|(1<<flag);
		cpu.setRegValue(3, o);
	}
	
	public int getNumberOfPorts() {
		return 256;
	}
	public int getPortExtension() {
		return 0;
	}
	
	public int getRAMlength() {
		return ram.length;
	}

	public IntList getAllRAMaddresses() {
		int numRAMaddresses = hasSRAM() ? getRAMlength()+getSRAM().length : getRAMlength();
		
		// numRAMaddresses is captured by the list, so a change in SRAM size forces a new list.
		if (allRAMaddresses == null || allRAMaddresses.size() != numRAMaddresses)
			allRAMaddresses = new AbstractIntList() {
				public int get(int index) {
					if (index < getRAMlength())
						return 0xC000+index;
					index -= getRAMlength();
					// Indexes past RAM are SRAM addresses: bank = index / 16 KiB, placed at
					// 0x8000. Example: index 0x2005 past RAM gives 0x0100A005.
					return 0x01000000 | ((index/(1024*16))<<16) | 0x8000 | (index & (1024*16-1));
				}
				public int size() {
					return numRAMaddresses;
				}
				
			};
		return allRAMaddresses;
	}
	public int getStackStart() {
		return 0xC000;
	}
	
	public int getStackLength() {
		return getRAMlength();
	}

	public int getRAMvalue(int address) {
		return ram[address & (ram.length-1)];
	}

	public int getBank0() {
		return cartridge.getBank0();
	}

	public int getBank1() {
		return cartridge.getBank1();
	}

	public int getBank2() {
		return cartridge.getBank2();
	}

	public int getBank3() {
		return cartridge.getBank3();
	}
	
	public int getBank(int address) {
		address &= 0xffff;
		// RAM has no banks and reports 0.
		return address < 0xC000 ? cartridge.getBank(address) : 0;
	}
	
	public void setBank(int address, int bank) {
		address &= 0xffff;
		if (address < 0xC000) {
			cartridge.setBank(address, bank);
		}
	}
	
	public int getRomBankSize() {
		return cartridge.getBankSize();
	}
	
	public boolean isSRAMenabled() {
		return cartridge.isSRAMenabled();
	}

	public void setSRAMenabled(boolean enabled) {
		cartridge.setSRAMenabled(enabled);
	}

	public int getSRAMbank() {
		return cartridge.getSRAMbank();
	}
	
	public int getScanline() {
		return vdp.getLine();
	}
	
	public boolean isHalted() {
		return cpu.isHalted();
	}
	public boolean isVBlank() {
		// Lines from the screen height onward count as blanking.
		return vdp.getLine() >= vdp.getScreenHeight();
	}
	public boolean isInterruptsEnabled() {
		return cpu.isInterruptsEnabled();
	}
	public void setInterruptsEnabled(boolean enabled) {
		cpu.setInterruptsEnabled(enabled);
	}
	public void syncLazyState() {}
	
	public boolean isInterruptAddress(int address) {
		// The two fixed Z80 entry points for maskable interrupts in mode 1 and for NMI.
		if (address == 0x38 || address == 0x66)
			return true;
		return false;
	}
	public boolean isConditionMet(int conditionIndex) {
		int registers = cpu.getRegisterValue(3);
		switch (conditionIndex) {
		// Conditions 0-7 test register 3's bits 6, 0, 2 and 7 in clear/set pairs; condition 8
		// checks that register 0's high byte is above 1.
		case 0: return (registers & (1<<6)) == 0;
		case 1: return (registers & (1<<6)) != 0;
		case 2: return (registers & (1<<0)) == 0;
		case 3: return (registers & (1<<0)) != 0;
		case 4: return (registers & (1<<2)) == 0;
		case 5: return (registers & (1<<2)) != 0;
		case 6: return (registers & (1<<7)) == 0;
		case 7: return (registers & (1<<7)) != 0;
		case 8: return (cpu.getRegisterValue(0)>>8) > 1;
		}
		return false;
	}
	public boolean canStepOver() {
		int opcode = peekByte(getPC());
		// Returns false for opcodes 0x18, 0xC3, 0xC9 and 0xE9, and for ED followed by a byte
		// matching 0x45 under mask 0xC7; any other instruction can be stepped over.
		if (opcode != 0x18 && opcode != 0xc3 && opcode != 0xc9 && opcode != 0xe9 && (opcode != 0xed || (peekByte(getPC()+1) & 0xc7) != 0x45))
			return true;
		return false;
	}
	public RamRomMap getRamRomMap() {
		return ramRomMap;
	}
	
	public int[] getErrorCodes() {
		return ERROR_CODES;
	}
	public int getNumberOfAdditionalMemoryLocations() {
		return ADDITIONAL_MEMORY_LOCATION_NAMES.length;
	}
	public String getAdditionalMemoryLocationName(int id) {
		return ADDITIONAL_MEMORY_LOCATION_NAMES[id];
	}
	public int getAdditionalMemoryLocationLength(int id) {
		return ADDITIONAL_MEMORY_LOCATION_LENGTHS[id];
	}
	public String getAdditionalMemoryLocationAt(int pos) {
		return null;
	}
	public boolean isAdditionalMemoryLocationMemoryMapped(String name) {
		return false;
	}
	public String cpuAddressToString(int addr) {
		switch (addr>>14) {
		case 0: return String.format("ROM%02X:%04X", getBank0(), addr);
		case 1: return String.format("ROM%02X:%04X", getBank1(), addr);
		case 2:
			if (cartridge.isSRAMaddress(addr))
				return String.format("SRAM%X:%04X", cartridge.getSRAMbank(), addr);
			return String.format("ROM%02X:%04X", getBank2(), addr);
		// Addresses from 0xE000 are labelled ECHO because they mirror RAM.
		case 3: return String.format(addr < 0xE000?"  RAM:%04X":" ECHO:%04X", addr);
		default: return null;
		}
	}
	public String virtualAddressToString(int addr) {
		// Bit 24 is the SRAM flag and bits 16-23 the bank, as produced by toVirtualAddress.
		boolean isSRAM = (addr>>24) != 0;
		int bankNumber = (addr >> 16) & 255;
		addr &= 0xffff;
		switch (addr>>14) {
		case 0:
		case 1: return String.format("ROM%02X:%04X", bankNumber, addr);
		case 2:
			if (isSRAM)
				return String.format("SRAM%X:%04X", bankNumber, addr);
			return String.format("ROM%02X:%04X", bankNumber, addr);
		case 3: return String.format(addr < 0xE000?"  RAM:%04X":" ECHO:%04X", addr);
		default: return null;
		}
	}
	public String romAddressToString(int addr) {
		// ROM offsets below 0xC000 print as themselves, and later ones print in the slot-2 window;
		// for example 0x14123 gives "05:8123".
		return addr < 0xC000?String.format("%02X:%04X", addr/(16*1024), addr):
			String.format("%02X:%04X", addr/(16*1024), 0x8000|(addr&((16*1024)-1)));
	}
	public String ramAddressToString(int addr) {
		return String.format("%04X", 0xC000|addr);
	}
	public String vramAddressToString(int addr) {
		return String.format("%04X", addr);
	}
	public String sramAddressToString(int addr) {
		// Bank digits are shown only when the SRAM is larger than 16 KiB.
		if (getSRAM().length <= 16384)
			return String.format("%04X", addr);
		return String.format("%X:%04X", addr/(16*1024), (addr&((16*1024)-1)));
	}
	public String palAddressToString(int addr) {
		// Sixteen colors per palette; for example 0x13 gives "PAL1:3".
		return String.format("PAL%X:%X", addr/16, addr&15);
	}
	
	public boolean isRamInitialized(int addr) {
		return ramInitialized[addr];
	}
	public boolean isVramInitialized(int addr) {
		return true;
	}
	public boolean isSramInitialized(int addr) {
		return true;
	}
	public boolean isCpuMemoryInitialized(int addr) {
		if (isRAMaddress(addr))
			return isRamInitialized(mapAddress(addr));
		else if (isVRAMaddress(addr))
			return isVramInitialized(mapAddress(addr));
		else if (isSRAMaddress(addr))
			return isSramInitialized(mapAddress(addr));
		return true;
	}
	public boolean isPaletteInitialized(int addr) {
		return true;
	}
	
	/**
	 * Creates the model on first call; from then on every addEvent call records into it.
	 */
	public EventModel createEventModel() {
		if (eventModel == null) {
			MasterSystemEventTypes[] eventTypes = MasterSystemEventTypes.values();
			String[][] VDP_BIT_LABELS = {
					{"Sync enable", "Extra height enable/TMS9918 mode select", "Mode 4 enable", "Shift sprites left 8 pixels", "Enable line interrupts", "Hide leftmost 8 pixels", "Horizontal scroll lock", "Vertical scroll lock"},
					{"Doubled (stretched) sprites", "Large (tiled) sprites", "Unused", "240-line mode/TMS9918 mode select", "224-line mode/TMS9918 mode select", "Enable frame interrupts", "Enable display"}
			};
			eventModel = new AbstractArrayListEventModel(eventTypes) {
				protected String pcToString(int pc) {
					return MasterSystem.this.virtualAddressToString(pc).trim();
				}
				protected String getDetails(Event event) {
					if (event.getType() < eventTypes.length) {
						switch(eventTypes[event.getType()]) {
						case VDP0: {
							int change = event.getNewValue()^event.getOldValue();
							// Bits 1 and 2 are mode bits, summarized by the VDP's mode name; each
							// other changed bit is listed as enabled or disabled.
							boolean updateMode = (change & 6) != 0;
							change &= ~6;
							StringBuilder sb = new StringBuilder();
							if (updateMode)
								sb.append("Mode: "+vdp.getModeName(event.getDetailsData()));
							for (int index = 0, c = 0x1; index < VDP_BIT_LABELS[0].length; index++, c<<=1) {
								if ((change & c) != 0) {
									if (sb.length() > 0)
										sb.append(", ");
									sb.append(VDP_BIT_LABELS[0][index]+" "+(((event.getNewValue() & c))!=0?"Enabled":"Disabled"));
								}
							}
							return sb.toString(); }
						case VDP1: {
							int change = event.getNewValue()^event.getOldValue();
							// In register 1, bits 3 and 4 are the mode bits; the rest are listed
							// as for register 0.
							boolean updateMode = (change & 0x18) != 0;
							change &= ~0x18;
							StringBuilder sb = new StringBuilder();
							if (updateMode)
								sb.append("Mode: "+vdp.getModeName(event.getDetailsData()));
							for (int index = 0, c = 0x1; index < VDP_BIT_LABELS[1].length; index++, c<<=1) {
								if ((change & c) != 0) {
									if (sb.length() > 0)
										sb.append(", ");
									sb.append(VDP_BIT_LABELS[1][index]+" "+(((event.getNewValue() & c))!=0?"Enabled":"Disabled"));
								}
							}
							return sb.toString(); }
						case VDP2: return "Name Table Base Address: "+String.format("%04X", event.getDetailsData());
						case VDP3: return "Color Table Base Address: "+String.format("%04X", event.getDetailsData());
						case VDP4: return "Pattern Generator Table Base Address: "+String.format("%04X", event.getDetailsData());
						case VDP5: return "Sprite Attribute Table Base Address: "+String.format("%04X", event.getDetailsData());
						case VDP6: return "Sprite Pattern Generator Table Base Address: "+String.format("%04X", event.getDetailsData());
						case VDP7: return "Foreground Color: "+(event.getNewValue() >>4)+", Backdrop Color: "+(event.getNewValue() & 15);
						case VDP8: return "Background X Scroll: "+event.getNewValue();
						case VDP9: return "Background Y Scroll: "+event.getNewValue();
						case VDP10: return "Line Counter: "+event.getNewValue();
						case RAM: return event.getNewValue() >= 0 ? "RAM write to "+ramAddressToString(event.getDetailsData()) : "RAM read from "+ramAddressToString(event.getDetailsData());
						case SRAM: return event.getNewValue() >= 0 ? "SRAM write to "+sramAddressToString(event.getDetailsData()) : "SRAM read from "+sramAddressToString(event.getDetailsData());
						case VRAM: return event.getNewValue() >= 0 ? "VRAM write to "+vramAddressToString(event.getDetailsData() & 0x1ffff) : "VRAM read from "+vramAddressToString(event.getDetailsData() & 0x1ffff);
						case CRAM: return "CRAM write to "+String.format("%02X", event.getDetailsData() & 0x1f);
						case HALT: return event.getNewValue() != 0 ? "Halted" : "Unhalted";
						default: break;
						}
					}
					return null;
				}
				protected int getCurrentScanline() {
					return MasterSystem.this.getScanline();
				}

				protected int getCurrentDot() {
					// The same cycle-to-dot conversion as the event offsets, 1.5 dots per cycle
					// across 228 cycles.
					return (228-vdp.getTimer())*3/2;
				}
				protected int getCurrentPC() {
					return MasterSystem.this.getVirtualAddress();
				}
				public int getBreakpointEventId() {
					return MasterSystemEventTypes.BREAKPOINT.ordinal();
				}
				public int getExceptionEventId() {
					return MasterSystemEventTypes.EXCEPTION.ordinal();
				}
				protected boolean isRead(Event event) {
					// Reads are logged with newValue -1, so a non-negative old value with a
					// negative new value identifies a read.
					return event.getOldValue() >= 0 && event.getNewValue() < 0;
				}
			};
		}
		return eventModel;
	}
	
	protected void handleVdpRegisterEvent(int register, int oldValue, int newValue, int cycleOffset) {
		if (eventModel != null) {
			// Registers without an event type are ignored; registers 0-6 also log the decoded mode
			// bits or table address.
			MasterSystemEventTypes eventType = MasterSystemEventTypes.get(register);
			if (eventType != null) {
				switch (eventType) {
				case VDP0:
				case VDP1: addEvent(eventType, oldValue, newValue, cycleOffset, vdp.getModeBits()); break;
				case VDP2: addEvent(eventType, oldValue, newValue, cycleOffset, getScreenMapBaseAddress()); break;
				case VDP3: addEvent(eventType, oldValue, newValue, cycleOffset, getColorTableAddress()); break;
				case VDP4: addEvent(eventType, oldValue, newValue, cycleOffset, getPatternGeneratorTableAddress()); break;
				case VDP5: addEvent(eventType, oldValue, newValue, cycleOffset, getSpriteAttributeTableAddress()); break;
				case VDP6: addEvent(eventType, oldValue, newValue, cycleOffset, getSpritePatternAddress()); break;
				default: addEvent(eventType, oldValue, newValue, cycleOffset); break;
				}
			}
		}
	}
	
	/**
	 * Overloads fill missing values with -1 and forward down to the full form, which records only
	 * when eventModel exists.
	 */
	protected void addEvent(MasterSystemEventTypes eventType, int cycleOffset) {
		addEvent(eventType, -1, -1, cycleOffset);
	}
	
	protected void addEvent(MasterSystemEventTypes eventType, int oldValue, int newValue, int cycleOffset) {
		addEvent(eventType, oldValue, newValue, cycleOffset, -1);
	}
	
	protected void addEvent(MasterSystemEventTypes eventType, int oldValue, int newValue, int cycleOffset, int detailsData) {
		addEvent(eventType, oldValue, newValue, cycleOffset, detailsData, null);
	}
	
	protected void addEvent(MasterSystemEventTypes eventType, int oldValue, int newValue, int cycleOffset, int detailsData, String details) {
		if (eventModel != null)
			eventModel.addEvent(eventType, getScanline(), cycleOffset, oldValue, newValue, getVirtualAddress(), detailsData, details);
	}
	public void addDebugEvent(DebuggableSystem.DebugEvent debugEvent, String details) {
		switch(debugEvent) {
		case BREAKPOINT: addEvent(MasterSystemEventTypes.BREAKPOINT, -1, -1, (228-vdp.getTimer())*3/2, -1, details); break;
		case EXCEPTION:	addEvent(MasterSystemEventTypes.EXCEPTION, -1, -1, (228-vdp.getTimer())*3/2, -1, details); break;
		default: break;
		}
	}
	
	/**
	 * Called from the VDP listener on the last scanline of each frame.
	 */
	protected void frameFinished() {
		inputDevices[0].frameFinished();
		inputDevices[1].frameFinished();
		
		if (eventModel != null)
			eventModel.finishFrame();
	}
	
	protected void handleInputChanges() {
		int inputState = getInputState();
		if (inputState != prevInputState) {
			fireInputStateChanged(inputState);
			prevInputState = inputState;
		}
	}
	
	public int getInputState() {
		// The three states are combined by bitwise OR.
		return inputDevices[0].getState() | inputDevices[1].getState() | buttons.getState();
	}
	
	public void setInputState(long input) {
		inputDevices[0].setState(input);
		inputDevices[1].setState(input);
		buttons.setState(input);
	}
	
	/**
	 * Passing null restores this object as the CPU's memory map; otherwise every CPU memory access
	 * goes through the debugger.
	 */
	public void setDebugger(DebuggableSystem debugger) {
		if (debugger == null)
			debugger = this;
		cpu.setMemoryMap(debugger);
	}
	
	public void setVdpReg(int register, int value) {
		vdp.setReg(register, value);
	}
	public void setPsgReg(int register, int value) {
		psg.setReg(register, value);
	}
	public void setFmReg(int register, int value) {
		fm.writeReg(register, value);
	}
	public boolean hasFM() {
		if (fm != null)
			return true;
		return false;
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
	
	protected void fireMessageSent(String message) {
		for (SystemEventListener m:systemEventListeners)
			m.messageSent(message);
	}
	
	protected void fireInputStateChanged(int inputState) {
		for (SystemEventListener m:systemEventListeners)
			m.inputStateChanged(inputState);
	}
	
	protected void fireErrorOccurred(int errorCode, int detailsData) {
		for (SystemEventListener m:systemEventListeners)
			m.errorOccurred(errorCode, detailsData);
	}
	
	protected void fireVRAMread(int loc, int value) {
		for (SystemEventListener m:systemEventListeners)
			m.vramRead(loc, value);
	}
	
	protected void fireVRAMwrite(int loc, int value, int type) {
		for (SystemEventListener m:systemEventListeners)
			m.vramWrite(loc, value, type);
	}
	
	protected void fireCRAMwrite(int reg, int value, int type) {
		for (SystemEventListener m:systemEventListeners) {
			m.memoryLocationWrite("palettes", reg, value, type);
		}
	}
	
	protected void fireVRAMaddressChanged() {
		for (SystemEventListener m:systemEventListeners)
			m.vramAddressChanged();
	}
	
	protected void fireVRAMaddressWriteCancelled() {
		for (SystemEventListener m:systemEventListeners)
			m.vramAddressWriteCancelled();
	}
	
	protected void fireVdpRegisterWrite(int reg, int value, int type) {
		for (SystemEventListener m:systemEventListeners)
			m.memoryLocationWrite("vdp", reg, value, type);
	}
	
	protected void firePsgRegisterWrite(int reg, int value, int type) {
		for (SystemEventListener m:systemEventListeners)
			m.memoryLocationWrite("psg", reg, value, type);
	}

	protected void fireFmRegisterWrite(int reg, int value, int type) {
		for (SystemEventListener m:systemEventListeners)
			m.memoryLocationWrite("fm", reg, value, type);
	}
	
	public void addSystemEventListener(SystemEventListener ml) {
		if (!systemEventListenerList.contains(ml)) {
			// Duplicates are ignored, and addFirst makes the newest listener the first one
			// notified.
			systemEventListenerList.addFirst(ml);
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
		}
	}
	
	public void removeSystemEventListener(SystemEventListener ml) {
		if (systemEventListenerList.remove(ml))
			systemEventListeners = systemEventListenerList.toArray(new SystemEventListener[systemEventListenerList.size()]);
	}
	
	protected void firePortWritten(int port, int value, int cycleOffset) {
		for (OutputListener m:portListeners)
			m.outputAvailable(port, value, cycleOffset);
	}
	
	protected void firePortRead(int port, int value, int cycleOffset) {
		// Bit 31 marks the value as a read, so port listeners get a negative value for reads and
		// the plain byte for writes.
		int readBit = 0x1<<31;
		for (OutputListener m:portListeners)
			m.outputAvailable(port, readBit | value, cycleOffset);
	}
	
	public void addPortListener(OutputListener ml) {
		if (!portListenerList.contains(ml)) {
			portListenerList.addFirst(ml);
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
		}
	}
	
	public void removePortListener(OutputListener ml) {
		if (portListenerList.remove(ml))
			portListeners = portListenerList.toArray(new OutputListener[portListenerList.size()]);
	}
	
	/**
	 * Registers the listener on every chip, the FM chip included when present.
	 */
	public void addOutputListener(OutputListener listener) {
		vdp.addOutputListener(listener);
		psg.addOutputListener(listener);
		if (fm != null)
			fm.addOutputListener(listener);
	}
	
	public void removeOutputListener(OutputListener listener) {
		vdp.removeOutputListener(listener);
		psg.removeOutputListener(listener);
		if (fm != null)
			fm.removeOutputListener(listener);
	}
	
	public EmulatableSystem.State createMutableState() {
		// Detaches from the live view by deep-copying it through StateClone.
		return getState().clone();
	}
	
	public MasterSystem.State getState() {
		// Sub-states are taken at call time, while the flags are read from the fields on each call
		// and the RAM array is shared. Without an FM chip a fresh chip's state is used, so
		// getFMstate is not null.
		final Z80.State cpuState = cpu.getState();
		final TMS9918A.State vdpState = vdp.getState();
		final SMSCartridge.State cartridgeState = cartridge.getState();
		final SN76489.State psgState = psg.getState();
		final YM2413.State fmState = fm != null ? fm.getState() : new YM2413(CYCLES_PER_SECOND).getState();
		final int[] ram = this.ram;
		return new UnmodifiableState() {
			public MasterSystem.State clone() {
				return new StateClone(this);
			}
			public boolean isCartridgeEnabled() {
				return MasterSystem.this.cartridgeEnabled;
			}

			public boolean isCardEnabled() {
				return MasterSystem.this.cardEnabled;
			}

			public boolean isBiosEnabled() {
				return MasterSystem.this.biosEnabled;
			}

			public boolean isRamEnabled() {
				return MasterSystem.this.ramEnabled;
			}

			public boolean isIoEnabled() {
				return MasterSystem.this.ioEnabled;
			}
			public boolean isPsgEnabled() {
				return audioMixer.isPsgEnabled();
			}
			public boolean isFmEnabled() {
				return audioMixer.isFmEnabled();
			}

			public int[] getRam() {
				return ram;
			}

			public int getReg3Dglasses() {
				return MasterSystem.this.reg3Dglasses;
			}

			public int getPort3F() {
				return MasterSystem.this.makePort3FforState();
			}

			public SMSCartridge.State getCartridgeState() {
				return cartridgeState;
			}

			public Z80.State getCPUstate() {
				return cpuState;
			}

			public TMS9918A.State getVDPstate() {
				return vdpState;
			}

			public SN76489.State getPSGstate() {
				return psgState;
			}

			public YM2413.State getFMstate() {
				return fmState;
			}
			public boolean[] getRamInitialized() {
				return MasterSystem.this.ramInitialized;
			}
		};
	}

	public void setState(EmulatableSystem.State state, boolean clone, boolean force) {
		if (state instanceof MasterSystem.State) {
			// The mapper is probed first, so the cartridge knows its mapper before its saved state
			// is applied.
			predetectMapper();
			MasterSystem.State myState = (MasterSystem.State) state;
			cartridgeEnabled = myState.isCartridgeEnabled();
			cardEnabled = myState.isCardEnabled();
			biosEnabled = myState.isBiosEnabled();
			ramEnabled = myState.isRamEnabled();
			ioEnabled = myState.isIoEnabled();
			audioMixer.setState(myState.isPsgEnabled(), myState.isFmEnabled());
			// RAM is copied up to the shorter length, while the initialization flags are copied at
			// full length and need matching sizes.
			System.arraycopy(myState.getRam(), 0, ram, 0, Math.min(ram.length, myState.getRam().length));
			System.arraycopy(myState.getRamInitialized(), 0, ramInitialized, 0, ramInitialized.length);
			// Pins are restored with setPort3F, so plugged devices and the VDP are not notified.
			setPort3F(myState.getPort3F());
			reg3Dglasses = myState.getReg3Dglasses();
			cartridge.setState(myState.getCartridgeState(), clone);
			cpu.setState(myState.getCPUstate());
			vdp.setState(myState.getVDPstate(), force);
			psg.setState(myState.getPSGstate());
			if (fm != null)
				fm.setState(myState.getFMstate());
		}
	}
	
	public static interface State extends EmulatableSystem.State {
		public boolean isCartridgeEnabled();
		public boolean isCardEnabled();
		public boolean isBiosEnabled();
		public boolean isRamEnabled();
		public boolean isIoEnabled();
		public boolean isPsgEnabled();
		public boolean isFmEnabled();
		public int[] getRam();
		public int getReg3Dglasses();
		public int getPort3F();
		public SMSCartridge.State getCartridgeState();
		public Z80.State getCPUstate();
		public TMS9918A.State getVDPstate();
		public SN76489.State getPSGstate();
		public YM2413.State getFMstate();
		public boolean[] getRamInitialized();
	}
	
	/**
	 * Deep copy of a State: arrays are duplicated and chip states cloned, so later emulation does
	 * not change it.
	 */
	private static class StateClone implements State {
		private boolean cartridgeEnabled, cardEnabled, biosEnabled;
		private boolean ramEnabled, ioEnabled;
		private boolean psgEnabled, fmEnabled;
		private final int[] ram;
		private int port3F, reg3Dglasses;
		private final SMSCartridge.State cartridge;
		private final Z80.State cpu;
		private final TMS9918A.State vdp;
		private final SN76489.State psg;
		private final YM2413.State fm;
		private final boolean[] ramInitialized;
		public StateClone(MasterSystem.State state) {
			cartridgeEnabled = state.isCartridgeEnabled();
			cardEnabled = state.isCardEnabled();
			biosEnabled = state.isBiosEnabled();
			ramEnabled = state.isRamEnabled();
			ioEnabled = state.isIoEnabled();
			psgEnabled = state.isPsgEnabled();
			fmEnabled = state.isFmEnabled();
			ram = new int[state.getRam().length];
			System.arraycopy(state.getRam(), 0, ram, 0, Math.min(ram.length, state.getRam().length));
			port3F = state.getPort3F();
			reg3Dglasses = state.getReg3Dglasses();
			cartridge = state.getCartridgeState().clone();
			cpu = state.getCPUstate().clone();
			vdp = state.getVDPstate().clone();
			psg = state.getPSGstate().clone();
			fm = state.getFMstate().clone();
			boolean[] arr = state.getRamInitialized();
			// Sized from ram, so the source's flag array must not be longer than its RAM.
			ramInitialized = new boolean[ram.length];
			System.arraycopy(arr, 0, ramInitialized, 0, arr.length);
		}
		@Override
		public void setState(EmulatableSystem.State state) throws UnmodifiableClassException {
			MasterSystem.State myState = (MasterSystem.State) state;
			cartridgeEnabled = myState.isCartridgeEnabled();
			cardEnabled = myState.isCardEnabled();
			biosEnabled = myState.isBiosEnabled();
			ramEnabled = myState.isRamEnabled();
			ioEnabled = myState.isIoEnabled();
			psgEnabled = myState.isPsgEnabled();
			fmEnabled = myState.isFmEnabled();
			System.arraycopy(myState.getRam(), 0, ram, 0, Math.min(ram.length, myState.getRam().length));
			port3F = myState.getPort3F();
			reg3Dglasses = myState.getReg3Dglasses();
			cartridge.setState(myState.getCartridgeState());
			cpu.setState(myState.getCPUstate());
			vdp.setState(myState.getVDPstate());
			psg.setState(myState.getPSGstate());
			fm.setState(myState.getFMstate());
			boolean[] arr = myState.getRamInitialized();
			System.arraycopy(arr, 0, ramInitialized, 0, arr.length);
		}
		@Override
		public State clone() {
			return new StateClone(this);
		}
		@Override
		public boolean isCartridgeEnabled() {
			return cartridgeEnabled;
		}
		@Override
		public boolean isCardEnabled() {
			return cardEnabled;
		}

		@Override
		public boolean isBiosEnabled() {
			return biosEnabled;
		}

		@Override
		public boolean isRamEnabled() {
			return ramEnabled;
		}

		@Override
		public boolean isIoEnabled() {
			return ioEnabled;
		}

		@Override
		public boolean isPsgEnabled() {
			return psgEnabled;
		}
		@Override
		public boolean isFmEnabled() {
			return fmEnabled;
		}

		@Override
		public int[] getRam() {
			return ram;
		}

		@Override
		public int getReg3Dglasses() {
			return reg3Dglasses;
		}

		@Override
		public int getPort3F() {
			return port3F;
		}

		@Override
		public SMSCartridge.State getCartridgeState() {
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
		public SN76489.State getPSGstate() {
			return psg;
		}

		@Override
		public YM2413.State getFMstate() {
			return fm;
		}
		@Override
		public boolean[] getRamInitialized() {
			return ramInitialized;
		}
	}
	
	/**
	 * Base for live views: they can be cloned, but setState throws.
	 */
	public static abstract class UnmodifiableState implements State {
		public abstract State clone();
		public void setState(EmulatableSystem.State state) throws UnmodifiableClassException {
			throw new UnmodifiableClassException();
		}
	}
	
	public void loadSAV(File f) throws IOException {
		this.cartridge.readRAMfromFile(f);
	}
	
	// forwards TH rising edges to the VDP's H counter latch
	private class VDP_IODevice extends AbstractSMSInputDevice {
		/**
		 * This device only receives pin changes from writePort and is never placed in
		 * inputDevices, so it is never read.
		 */
		public int readData(int cycleOffset) {
			throw new UnsupportedOperationException();
		}

		protected void handleRisingEdgeTH(int cycleOffset) {
			vdp.updateHcounter(cycleOffset);
		}
	}
}
