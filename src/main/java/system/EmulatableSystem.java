package system;

import components.cartridge.Cartridge;
import components.cpu.MemoryMap;
import components.input.InputDevice;

import java.io.File;
import java.io.IOException;
import java.lang.instrument.UnmodifiableClassException;

import util.list.IntList;

/**
 * Represents the basic methods of an emulatable computer
 */

public interface EmulatableSystem extends MemoryMap {

    /**
     * Returns the state of the system
     * @return the state of the system
     */

    public State getState();

    /**
     * Creates a mutable state object
     * @return a mutable state object
     */

    public State createMutableState();

    /**
     * Inserts a cartridge into the system
     * @param c a cartridge
     */

    public void insertCartridge(Cartridge c);

    /**
     * Ejects the current cartridge, if any
     */

    public void ejectCartridge();

    /**
     * Release any resources held by the system
     */

    public void shutdown();

    /**
     * Sets the state of the system
     * @param newState the new state of the system
     * @param includeCartridgeDetails whether or not the cartridge should also be reset
     * @param includeComponentStates whether or not peripheral components should also be reset
     */

    public void setState(State newState, boolean includeCartridgeDetails, boolean includeComponentStates);

    /**
     * Loads a save file into the system
     * @param state a save file
     * @throws IOException if the file cannot be loaded
     */

    public void loadSAV(File state) throws IOException;

    /**
     * Resets the system
     */

    public void reset();

    /**
     * Executes the system for a given number of cycles
     * @param cycles the number of cycles to execute
     * @return the number of cycles actually executed, rounding up to the nearest instruction,
     *         frame or other unit of work.
     */

    public int execute(int cycles);

    /**
     * Executes the system for at least one cycle
     * @param cycles the number of cycles to execute
     * @return the number of cycles actually executed, rounding up to the nearest instruction,
     *         frame or other unit of work.
     */

    public int executeOnce(int cycles);

    /**
     * Returns the number of clock cycles executed per second
     * @return the number of clock cycles executed per second
     */

    public int getCyclesPerSecond();

    /**
     * Returns the number of clock cycles executed per frame
     * @return the number of clock cycles executed per frame
     */

    public int getCyclesPerFrame();

    /**
     * Uninitializes the byte at a given address in the system memory
     * @param address the address to uninitialize
     */

    public void uninitializeMemory(int address);

    /**
     * Returns the size of the system RAM
     * @return the size of the system RAM
     */

    public int getRAMlength();

    /**
     * Returns a list of the addresses of all RAM locations
     * @return a list of the addresses of all RAM locations
     */

    public IntList getAllRAMaddresses();

    /**
     * Returns the contents of the system RAM
     * @return the contents of the system RAM
     */

    public int[] getRAM();

    /**
     * Returns the contents of the system SRAM
     * @return the contents of the system SRAM
     */

    public int[] getSRAM();

    /**
     * Returns the contents of the system VRAM
     * @return the contents of the system VRAM
     */

    public int[] getVRAM();

    /**
     * Returns the byte at a given address in the CPU memory map
     * @param address an address in the CPU memory map
     * @return the byte at a given address in the CPU memory map
     */

	public int peekByte(int address);

    /**
     * Returns the byte at a given address in the system's memory map,
     * updating any internal state as a result of the reading of the byte
     * @param address an address in the CPU memory map
     * @return the byte at a given address in the system's memory map
     */

	public int getByte(int address);

    /**
     * Returns the byte at a given address in a given bank in the system's memory map,
     * updating any internal state as a result of the reading of the byte
     * @param address an address in range [0x0000, 0x8000) or [0xc000, 0x10000)
     * @param bank the bank to read the address from
     * @return the byte at a given address in a given bank in the system's memory map
     */

	public int getByte(int address, int bank);

    /**
     * Sets a byte at a given location in the CPU memory map
     * @param address an address in the CPU memory map
     * @param data a byte
     */

	public void pokeByte(int address, int data);

    /**
     * Sets a byte in a given bank at a given address in the system's memory map,
     * updating any internal state as a result of the writing of the byte
     * @param address an address in range [0x0000, 0x8000) or [0xc000, 0x10000)
     * @param bank the bank to write the address to
     * @param data the byte to write
     */

	public void setByte(int address, int bank, int data);

    /**
     * Returns the name of the memory at a given address
     * @param address an address
     * @return the name of the memory at a given address
     */

	public String getMemoryName(int address);

    /**
     * Returns the number of palette bytes in this system
     * @return the number of palette bytes in this system
     */

	public int getNumberOfPaletteBytes();

    /**
     * Returns the number of palette entries in this system
     * @return the number of palette entries in this system
     */

	public int getNumberOfPaletteEntries();

    /**
     * Returns a byte in the palette
     * @param index an index in the palette
     * @return a byte in the palette
     */

	public int getPaletteByte(int index);

    /**
     * Sets a byte in the palette
     * @param index an index in the palette
     * @param b a byte in the palette
     */

	public void setPaletteByte(int index, int b);

    /**
     * Returns the name of a palette entry
     * @param index an index in the palette
     * @return the name of a palette entry
     */

	public String getPaletteName(int index);

    /**
     * Returns a list of names that denote the registers in this system
     * @return a list of names that denote the registers in this system
     */

	public String[] getRegisterNames();

    /**
     * Returns the index of the program counter
     * @return the index of the program counter
     */

	public int indexOfPC();

    /**
     * Returns the names of the flags in this system (which may be empty)
     * @return the names of the flags in this system (which may be empty)
     */

	public String[] getFlagNames();

    /**
     * Returns the number of additional memory locations in this system
     * @return the number of additional memory locations in this system
     */

	public int getNumberOfAdditionalMemoryLocations();

    /**
     * Returns the name of the additional memory location at a given index
     * @param index an index
     * @return the name of the additional memory location at a given index
     */

	public String getAdditionalMemoryLocationName(int index);

    /**
     * Returns the length of the additional memory location at a given index
     * @param index an index
     * @return the length of the additional memory location at a given index
     */

	public int getAdditionalMemoryLocationLength(int index);

    /**
     * Returns the additional memory location at a given index
     * @param index an index
     * @return the additional memory location at a given index
     */

	public String getAdditionalMemoryLocationAt(int index);

    /**
     * Returns whether the memory location is memory-mapped
     * @param name a memory location name
     * @return whether the memory location is memory-mapped
     */

	public boolean isAdditionalMemoryLocationMemoryMapped(String name);

    /**
     * Returns the error codes that this system can produce
     * @return the error codes that this system can produce
     */

	public int[] getErrorCodes();

    /**
     * Returns a register value from a given register index
     * @param index a register index
     * @return a register value from a given register index
     */

	public int getRegisterValue(int index);

    /**
     * Returns the VRAM address
     * @return the VRAM address
     */

	public int getVRAMaddress();

    /**
     * Returns whether the register at the given index is an additional register
     * @param index a register index
     * @return whether the register at the given index is an additional register
     */

	public boolean isAdditionalRegister(int index);

    /**
     * Returns the name of the additional register at a given index
     * @param index an index
     * @return the name of the additional register at a given index
     */

	public String getAdditionalRegisterName(int index);

    /**
     * Returns the value of the additional register
     * @param index an index of an additional register
     * @return the value of the additional register
     */

	public int getAdditionalRegisterValue(int index);

    /**
     * Returns the size of the additional register at a given index
     * @param index an index of an additional register
     * @return the size of the additional register at a given index
     */

	public int getAdditionalRegisterSize(int index);

    /**
     * Returns whether the cartridge has battery-backed SRAM or not
     * @return whether the cartridge has battery-backed SRAM or not
     */

	public boolean hasSRAM();

    /**
     * Returns whether the given address is a ROM address or not
     * @param address an address
     * @return whether the given address is in the range of the ROM addresses or not
     */

	public boolean isROMaddress(int address);

    /**
     * Returns whether the given address is a ROM address or not
     * @param address an address
     * @param doBiosCheck whether BIOS addresses should be considered part of the ROM memory map or not
     * @return whether the given address is a ROM address or not
     */

	public boolean isROMaddress(int address, boolean doBiosCheck);

    /**
     * Returns whether the given address is a RAM address or not
     * @param address an address
     * @return whether the given address is a RAM address or not
     */

	public boolean isRAMaddress(int address);

    /**
     * Returns whether the given address is a RAM address or not
     * @param address an address
     * @param doBiosCheck whether BIOS addresses should be considered part of the ROM memory map or not
     * @return whether the given address is a RAM address or not
     */

	public boolean isRAMaddress(int address, boolean doBiosCheck);

    /**
     * Returns whether the given address is in the range of the SRAM or not
     * @param address an address
     * @return whether the address is in the range of the SRAM or not
     */

	public boolean isSRAMaddress(int address);

    /**
     * Returns whether the given address is in the range of the VRAM or not
     * @param address an address
     * @return whether the address is in the range of the VRAM or not
     */

	public boolean isVRAMaddress(int address);

    /**
     * Maps a real address to an address in the CPU memory map, taking
     * any address translations/generation of the hardware into account
     * @param address a physical address
     * @return an address in the CPU memory map
     */

	public int mapAddress(int address);

    /**
     * Maps a real address to an address in the CPU memory map given a bank,
     * taking any address translations/generation of the hardware into account
     * @param address a physical address
     * @param bank a bank index
     * @return an address in the CPU memory map
     */

	public int mapAddress(int address, int bank);

    /**
     * Maps a real address to an address in the CPU memory map given a bank,
     * taking any address translations/generation of the hardware into account
     * @param address a physical address
     * @param bank a bank index
     * @param doBiosCheck whether BIOS addresses should be taken into account
     * @return an address in the CPU memory map
     */

	public int mapAddress(int address, int bank, boolean doBiosCheck);

    /**
	 * Maps a virtual address to an address that can be used as an index of the
	 * RAM memory map
	 * @param address a virtual address
	 * @return an index into the RAM memory map
	 */

	public int mapVirtualAddress(int address);

    /**
     * Returns a string representation of an address in the CPU memory map
     * @param address an address in the CPU memory map
     * @return a string representation of the address in the CPU memory map
     */

	public String cpuAddressToString(int address);

    /**
     * Returns a string representation of an address with minimum width
     * @param address an address
     * @return a string representation of the address with minimum width
     */

	public String virtualAddressToString(int address);

    /**
     * Returns a string representation of an address in the ROM memory map
     * @param address an address in the ROM memory map
     * @return a string representation of the address in the ROM memory map
     */

	public String romAddressToString(int address);

    /**
     * Returns a string representation of an address in the RAM memory map
     * @param address an address in the RAM memory map
     * @return a string representation of the address in the RAM memory map
     */

	public String ramAddressToString(int address);

    /**
     * Returns a string representation of an address in the VRAM memory map
     * @param address an address in the VRAM memory map
     * @return a string representation of the address in the VRAM memory map
     */

	public String vramAddressToString(int address);

    /**
     * Returns a string representation of an address in the SRAM memory map
     * @param address an address in the SRAM memory map
     * @return a string representation of the address in the SRAM memory map
     */

	public String sramAddressToString(int address);

    /**
     * Returns a string representation of an address in the Palette memory map
     * @param address an address in the Palette memory map
     * @return a string representation of the address in the Palette memory map
     */

	public String palAddressToString(int address);

    /**
     * Plugs an input device into the system
     * @param port a port number
     * @param device an input device
     */

    public void plugInInputDevice(int port, InputDevice device);

    /**
     * Adds a system event listener
     * @param listener a system event listener
     */

    public void addSystemEventListener(SystemEventListener listener);

    /**
     * Removes a system event listener
     * @param listener a system event listener
     */

    public void removeSystemEventListener(SystemEventListener listener);

    /** Returns whether the RAM location is initialized or not
     * @param address address in the RAM memory map
     * @return whether the RAM location is initialized or not
     */

	public boolean isRamInitialized(int address);

    /** Returns whether the VRAM location is initialized or not
     * @param address address in the VRAM memory map
     * @return whether the VRAM location is initialized or not
     */

	public boolean isVramInitialized(int address);

    /** Returns whether the SRAM location is initialized or not
     * @param address address in the SRAM memory map
     * @return whether the SRAM location is initialized or not
     */

	public boolean isSramInitialized(int address);

    /** Returns whether the CPU memory location is initialized or not
     * @param address address in the CPU memory map
     * @return whether the CPU memory location is initialized or not
     */

	public boolean isCpuMemoryInitialized(int address);

    /** Returns whether the color palette location is initialized or not
     * @param address address in the color palette memory map
     * @return whether the color palette location is initialized or not
     */

	public boolean isPaletteInitialized(int address);

    /**
     * Represents the state of an emulatable computer
     */

    public static interface State {

        /**
         * Sets the state of the system
         */

        public void setState(State newState) throws UnmodifiableClassException;

        /**
         * Creates a copy of the state of the system
         * @return a clone of the state of the system
         */

		public State clone();
    }
}
