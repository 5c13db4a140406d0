package platform;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;

/**
 * The memories of the running system as the memory editor shows them: ROM, RAM, VRAM, SRAM, the
 * CPU memory map, the palette and additional memories, with their labels, data types, sources and
 * highlighting. ROM, RAM, VRAM and SRAM addresses are indices into their arrays; CPU addresses are
 * turned into those by mapAddress.
 */
public interface MemoryEditorModel {

	/**
	 * One memory shown in a tab of its own
	 */
	public static interface MemoryModel extends LabelProvider, SourceProvider {
		String getName();

		/**
		 * Addresses of this memory run from 0 to length() - 1, the range LabelProviderUtilities
		 * walks.
		 */
		int length();

		int readByte(int address);

		void writeByte(int address, int value);

		boolean hasLabel(int address);

		/**
		 * Takes an address of this memory, not a CPU address.
		 */
		boolean isInitialized(int address);

		String addressToString(int address);
	}

	// Memories

	int[] getROM();

	/**
	 * The array may be longer than the RAM; getRAMlength gives the part that counts.
	 */
	int[] getRAM();

	/**
	 * Returns the length of the RAM, which may be less than the length of its array
	 */
	int getRAMlength();

	/**
	 * VRAM addresses are indices into this array; MemoryTracer sizes its VRAM sources by its
	 * length.
	 */
	int[] getVRAM();

	int[] getSRAM();

	boolean hasSRAM();

	/**
	 * Returns the length of the CPU memory map
	 */
	int getMemoryLength();

	/**
	 * Returns the byte the CPU sees at an address, without side effects
	 */
	int getByte(int address);

	/**
	 * Changes the byte the CPU sees at an address
	 */
	void setByte(int address, int value);

	/**
	 * Each gets a tab of its own; an empty array adds no tabs.
	 */
	MemoryModel[] getAdditionalMemoryModels();

	// Palette

	int getNumberOfPaletteBytes();

	/**
	 * index runs from 0 to getNumberOfPaletteBytes() - 1, as for the other palette methods.
	 */
	int getPaletteByte(int index);

	void setPaletteByte(int index, int value);

	/**
	 * Returns the name of the palette a palette byte belongs to, or null
	 */
	String getPaletteName(int index);

	boolean isPaletteInitialized(int index);

	// Mapping of CPU addresses

	/**
	 * Maps an address of the CPU memory map to an address in the memory it lies in, with the
	 * banks currently selected
	 */
	int mapAddress(int address);

	/**
	 * Maps an address of the CPU memory map to an address in the memory it lies in, in a given bank
	 */
	int mapAddress(int address, int bank);

	/**
	 * The is...address methods take CPU addresses, unlike the label, data type and initialized
	 * methods of RAM, VRAM and SRAM, which take indices.
	 */
	boolean isROMaddress(int address);

	boolean isRAMaddress(int address);

	boolean isVRAMaddress(int address);

	boolean isSRAMaddress(int address);

	/**
	 * Returns the name of the memory that starts at an address of the CPU memory map, or null
	 */
	String getMemoryName(int address);

	/**
	 * Returns the name of the additional memory an address of the CPU memory map lies in, or null
	 */
	String getAdditionalMemoryLocationAt(int address);

	// Labels

	boolean hasLabel(int address);

	/**
	 * Returns the labels of a ROM address, or null
	 */
	List<String> getLabels(int address);

	/**
	 * Takes an index into getRAM, not a CPU address.
	 */
	boolean hasRAMlabel(int address);

	List<String> getRAMlabels(int address);

	boolean hasVRAMlabel(int address);

	List<String> getVRAMlabels(int address);

	boolean hasSRAMlabel(int address);

	List<String> getSRAMlabels(int address);

	// Data types of ROM addresses

	boolean hasDataType(int address);

	/**
	 * Takes a ROM index; a CPU address must go through mapAddress first.
	 */
	boolean isCode(int address);

	boolean isTileData(int address);

	boolean isTilemapData(int address);

	boolean isSpriteData(int address);

	boolean isSoundData(int address);

	boolean isPaletteData(int address);

	// Data types of RAM addresses

	boolean isRAMcode(int address);

	/**
	 * These take RAM indices, as the RAM labels do.
	 */
	boolean isTileDataInRAM(int address);

	boolean isTilemapDataInRAM(int address);

	boolean isSpriteDataInRAM(int address);

	boolean isSoundDataInRAM(int address);

	boolean isPaletteDataInRAM(int address);

	// Data types of SRAM addresses

	boolean isTileDataInSRAM(int address);

	/**
	 * These take SRAM indices.
	 */
	boolean isTilemapDataInSRAM(int address);

	boolean isSpriteDataInSRAM(int address);

	boolean isSoundDataInSRAM(int address);

	boolean isPaletteDataInSRAM(int address);

	// Whether a location was ever written

	boolean isCpuMemoryInitialized(int address);

	/**
	 * These take indices into their own memory, not CPU addresses.
	 */
	boolean isRamInitialized(int address);

	boolean isVramInitialized(int address);

	boolean isSramInitialized(int address);

	// Sources

	long getRAMsource(int address);

	/**
	 * A negative value means no source; other values mean something only to sourceToString and
	 * traceToString.
	 */
	long getVRAMsource(int address);

	long getSRAMsource(int address);

	/**
	 * index is a palette byte, as for getPaletteByte.
	 */
	long getColorSource(int index);

	/**
	 * Describes a source as returned by the get...source methods, or returns null if it is unknown
	 */
	String sourceToString(long source);

	/**
	 * Describes a source as returned by the get...source methods in the CPU memory map's tab, or
	 * returns null if it is unknown
	 */
	String traceToString(long source);

	// Debugger highlighting; null for none

	Color getBackgroundROM(int address);

	Color getBackgroundRAM(int address);

	Color getBackgroundVRAM(int address);

	Color getBackgroundSRAM(int address);

	Color getBackgroundAdditionalMemoryModel(String name, int address);

	// Context menus for the selection from one address to another

	void showPopupMenuROM(int from, int to, Component invoker, Point point);

	/**
	 * from and to are indices into the memory, not CPU addresses; from is the first address of the
	 * selection.
	 */
	void showPopupMenuRAM(int from, int to, Component invoker, Point point);

	void showPopupMenuVRAM(int from, int to, Component invoker, Point point);

	void showPopupMenuSRAM(int from, int to, Component invoker, Point point);

	/**
	 * name selects the additional memory; from and to are addresses within it.
	 */
	void showPopupMenuAdditionalMemoryModel(String name, int from, int to, Component invoker, Point point);

	// Addresses as text

	String cpuAddressToString(int address);

	/**
	 * Each takes an address of its own memory: an index into its array, not a CPU address.
	 */
	String romAddressToString(int address);

	String ramAddressToString(int address);

	String vramAddressToString(int address);

	String sramAddressToString(int address);

	String palAddressToString(int address);

	// Registers

	String[] getRegisterNames();

	/**
	 * index is a position in the array getRegisterNames returns.
	 */
	int getRegisterValue(int index);

	/**
	 * Returns whether a register is one of the additional ones, which are not shown in memory
	 */
	boolean isAdditionalRegister(int index);

	/**
	 * Returns whether the memory editor can follow the address a register holds
	 */
	boolean canFollowRegister(int index);

	/**
	 * Returns the address the video chip accesses next, or a negative value if there is none
	 */
	int getVRAMaddress();
}
