package system;

import components.OutputListener;

import events.EventModel;

/**
 * Represents an emulatable computer that a debugger can inspect and control
 */

public interface DebuggableSystem extends EmulatableSystem {

    /**
     * The events a debugger adds to the event model of the system
     */

    public static enum DebugEvent {
        /**
         * Added through addDebugEvent together with a description.
         */
        BREAKPOINT, EXCEPTION
    }

    /**
     * Sets the state of the input devices, as returned by the system's input state
     * @param inputState the state of the input devices
     */

    public void setInputState(long inputState);

    /**
     * Sets the program counter to an address, selecting the bank it lies in
     * @param address an address
     * @param bank the slot whose bank is selected for the address
     */

    public void setAddress(int address, int bank);

    /**
     * Returns the address of the instruction executed last
     * @return the address of the instruction executed last
     */

    public int getPrevPC();

    /**
     * Returns the program counter
     * @return the program counter
     */

    public int getPC();

    /**
     * Returns the stack pointer
     * @return the stack pointer
     */

    public int getSP();

    /**
     * Returns the stack pointer to show the stack at
     * @return the stack pointer to show the stack at
     */

    public int getStackPointer();

    /**
     * Returns the program counter as a virtual address (bank and address)
     * @return the program counter as a virtual address
     */

    public int getVirtualAddress();

    /**
     * Returns the size of the ROM
     * @return the size of the ROM
     */

    public int getROMsize();

    /**
     * Returns the virtual address (bank and address) of an address in the CPU memory map,
     * with the banks currently selected
     * @param address an address in the CPU memory map
     * @return the virtual address
     */

    public int toVirtualAddress(int address);

    /**
     * Copies values into RAM
     * @param index the address in the RAM memory map to start at
     * @param values the values
     */

    public void setMemoryAt(int index, int[] values);

    /**
     * Sets a register
     * @param index a register index
     * @param value the new value
     */

    public void setRegValue(int index, int value);

    /**
     * Sets an additional register
     * @param index an index of an additional register
     * @param value the new value
     */

    public void setAdditionalRegValue(int index, int value);

    /**
     * Returns a description of an additional register
     * @param index an index of an additional register
     * @return a description of the additional register, or null
     */

    public String getAdditionalRegisterDescription(int index);

    /**
     * Returns whether a flag is set
     * @param index a flag index
     * @return whether the flag is set
     */

    public boolean isFlagSet(int index);

    /**
     * Sets or clears a flag
     * @param index a flag index
     * @param set whether the flag is set
     */

    public void setFlagSet(int index, boolean set);

    /**
     * Returns the number of I/O ports
     * @return the number of I/O ports
     */

    public int getNumberOfPorts();

    /**
     * Returns the address the I/O ports are mapped at in the CPU memory map, 0 if they have
     * their own address space
     * @return the address of port 0
     */

    public int getPortExtension();

    /**
     * Returns the lowest address the stack may use
     * @return the lowest address the stack may use
     */

    public int getStackStart();

    /**
     * Returns the size of the memory the stack may use
     * @return the size of the memory the stack may use
     */

    public int getStackLength();

    /**
     * Returns a byte of RAM
     * @param address an address
     * @return the byte of RAM at the address
     */

    public int getRAMvalue(int address);

    /**
     * Banks per slot, 0 to 3. The bank argument of setAddress names one of these slots, while
     * getBank and setBank work by address.
     */
    public int getBank0();

    public int getBank1();

    public int getBank2();

    public int getBank3();

    /**
     * Returns the bank mapped at an address of the CPU memory map
     * @param address an address in the CPU memory map
     * @return the bank mapped at the address
     */

    public int getBank(int address);

    /**
     * Maps a bank at an address of the CPU memory map
     * @param address an address in the CPU memory map
     * @param bank a bank
     */

    public void setBank(int address, int bank);

    /**
     * Returns the size of a ROM bank
     * @return the size of a ROM bank
     */

    public int getRomBankSize();

    /**
     * Cartridge save RAM: whether it is enabled, and which of its banks is selected.
     */
    public boolean isSRAMenabled();

    public void setSRAMenabled(boolean enabled);

    public int getSRAMbank();

    /**
     * Returns the scanline the display is at
     * @return the scanline the display is at
     */

    public int getScanline();

    /**
     * CPU and display states shown to a debugger. Of these, only the interrupt enable can be set
     * from here.
     */
    public boolean isHalted();

    public boolean isVBlank();

    public boolean isInterruptsEnabled();

    public void setInterruptsEnabled(boolean enabled);

    /**
     * Brings state that is updated lazily up to date, so it can be shown
     */

    public void syncLazyState();

    /**
     * Returns whether an address is where an interrupt handler starts
     * @param address an address
     * @return whether an interrupt handler starts at the address
     */

    public boolean isInterruptAddress(int address);

    /**
     * Returns whether a branch condition of the CPU is met
     * @param condition the index of the condition (NZ, Z, NC, C, ...)
     * @return whether the condition is met
     */

    public boolean isConditionMet(int condition);

    /**
     * Returns whether the instruction at the program counter can be stepped over
     * @return whether the instruction at the program counter can be stepped over
     */

    public boolean canStepOver();

    /**
     * Whether the cartridge and the BIOS are enabled.
     */
    public boolean isCartridgeEnabled();

    public boolean isBiosEnabled();

    /**
     * Returns the map of RAM contents copied from ROM
     * @return the map of RAM contents copied from ROM
     */

    public RamRomMap getRamRomMap();

    /**
     * Returns the event model of the system, created on the first call; events are recorded
     * from then on
     * @return the event model of the system
     */

    public EventModel createEventModel();

    /**
     * Adds an event of the debugger to the event model
     * @param debugEvent the kind of event
     * @param details a description of the event
     */

    public void addDebugEvent(DebugEvent debugEvent, String details);

    /**
     * Sets the system that the CPU accesses memory through, null for the system itself
     * @param debugger the system that the CPU accesses memory through
     */

    public void setDebugger(DebuggableSystem debugger);

    /**
     * Adds a listener to the port reads and writes
     * @param listener a listener
     */

    public void addPortListener(OutputListener listener);

    /**
     * Removes a listener to the port reads and writes
     * @param listener a listener
     */

    public void removePortListener(OutputListener listener);
}
