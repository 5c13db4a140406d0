package platform;

import components.cartridge.Cartridge;

import java.awt.Color;
import java.awt.Component;
import java.awt.Point;
import java.util.List;
import java.util.function.IntPredicate;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;

import platform.debugger.Debugger;
import system.DebuggableSystem;

/**
 * The memories of a running system for the memory editor. Labels and code come from an open
 * debugger through {@link #setDebugInfo(DebugInfo)}; without one the memories are shown without
 * labels and data types. The system keeps no other data types and no additional memories the
 * editor could read; the sources are the ROM addresses RAM was copied from and the writers
 * MemoryTracer notes. The context menus set the debugger's breakpoints and watchpoints.
 */
public class SystemMemoryEditorModel implements MemoryEditorModel {

	/**
	 * What an open debugger knows about the memories: the labels of its symbols and the code its
	 * disassembler found
	 */
	public static interface DebugInfo {
		/**
		 * @return the labels of a ROM address, or null
		 */
		List<String> getLabels(int romAddress);

		/**
		 * @return the labels of a RAM address, or null
		 */
		List<String> getRAMlabels(int ramAddress);

		/**
		 * @return the labels of an SRAM address, or null
		 */
		List<String> getSRAMlabels(int sramAddress);

		boolean isCode(int romAddress);

		boolean isRAMcode(int ramAddress);
	}

	private static final MemoryModel[] NO_MEMORY_MODELS = new MemoryModel[0];

	/**
	 * Static, so one open debugger serves every model.
	 */
	private static DebugInfo debugInfo;

	private final DebuggableSystem system;
	private final Cartridge cartridge;

	/**
	 * @param system the running system
	 * @param cartridge the cartridge inserted in it, which holds the ROM
	 */
	public SystemMemoryEditorModel(DebuggableSystem system, Cartridge cartridge) {
		this.system = system;
		this.cartridge = cartridge;
	}

	/**
	 * Sets what the debugger knows about the memories, null when no debugger is open
	 */
	public static void setDebugInfo(DebugInfo debugInfo) {
		// Affects every SystemMemoryEditorModel at once; null removes all labels and code.
		SystemMemoryEditorModel.debugInfo = debugInfo;
	}

	// Memories

	@Override
	public int[] getROM() {
		// ROM comes from the cartridge; the other memories come from the system.
		return cartridge.getRom();
	}

	@Override
	public int[] getRAM() {
		return system.getRAM();
	}

	@Override
	public int getRAMlength() {
		return system.getRAMlength();
	}

	@Override
	public int[] getVRAM() {
		return system.getVRAM();
	}

	@Override
	public int[] getSRAM() {
		return system.getSRAM();
	}

	@Override
	public boolean hasSRAM() {
		return system.hasSRAM();
	}

	@Override
	public int getMemoryLength() {
		return system.getMemoryLength();
	}

	@Override
	public int getByte(int address) {
		return system.peekByte(address);
	}

	@Override
	public void setByte(int address, int value) {
		// ROM and SRAM are changed in their arrays, as the CPU's writes there go to the mapper.
		if (isROMaddress(address))
			getROM()[mapAddress(address)] = value;
		else if (isSRAMaddress(address))
			getSRAM()[mapAddress(address)] = value;
		else
			system.pokeByte(address, value);
	}

	@Override
	public MemoryModel[] getAdditionalMemoryModels() {
		// The editor gets no additional tabs.
		return NO_MEMORY_MODELS;
	}

	// Palette

	@Override
	public int getNumberOfPaletteBytes() {
		return system.getNumberOfPaletteBytes();
	}

	@Override
	public int getPaletteByte(int index) {
		return system.getPaletteByte(index);
	}

	@Override
	public void setPaletteByte(int index, int value) {
		system.setPaletteByte(index, value);
	}

	@Override
	public String getPaletteName(int index) {
		return system.getPaletteName(index);
	}

	@Override
	public boolean isPaletteInitialized(int index) {
		return system.isPaletteInitialized(index);
	}

	// Mapping of CPU addresses

	@Override
	public int mapAddress(int address) {
		return system.mapAddress(address);
	}

	@Override
	public int mapAddress(int address, int bank) {
		return system.mapAddress(address, bank);
	}

	@Override
	public boolean isROMaddress(int address) {
		return system.isROMaddress(address);
	}

	@Override
	public boolean isRAMaddress(int address) {
		return system.isRAMaddress(address);
	}

	@Override
	public boolean isVRAMaddress(int address) {
		return system.isVRAMaddress(address);
	}

	@Override
	public boolean isSRAMaddress(int address) {
		return system.isSRAMaddress(address);
	}

	@Override
	public String getMemoryName(int address) {
		return system.getMemoryName(address);
	}

	@Override
	public String getAdditionalMemoryLocationAt(int address) {
		return system.getAdditionalMemoryLocationAt(address);
	}

	// Labels

	@Override
	public boolean hasLabel(int address) {
		// An address counts as labelled whenever the debugger returns a list, even an empty one.
		return getLabels(address) != null;
	}

	@Override
	public List<String> getLabels(int address) {
		// Read once, so setDebugInfo(null) between the check and the call does no harm.
		DebugInfo debugInfo = SystemMemoryEditorModel.debugInfo;
		return debugInfo != null ? debugInfo.getLabels(address) : null;
	}

	@Override
	public boolean hasRAMlabel(int address) {
		return getRAMlabels(address) != null;
	}

	@Override
	public List<String> getRAMlabels(int address) {
		DebugInfo debugInfo = SystemMemoryEditorModel.debugInfo;
		return debugInfo != null ? debugInfo.getRAMlabels(address) : null;
	}

	@Override
	public boolean hasVRAMlabel(int address) {
		// The debugger gives no VRAM labels.
		return false;
	}

	@Override
	public List<String> getVRAMlabels(int address) {
		return null;
	}

	@Override
	public boolean hasSRAMlabel(int address) {
		return getSRAMlabels(address) != null;
	}

	@Override
	public List<String> getSRAMlabels(int address) {
		DebugInfo debugInfo = SystemMemoryEditorModel.debugInfo;
		return debugInfo != null ? debugInfo.getSRAMlabels(address) : null;
	}

	// Data types: only code is known

	@Override
	public boolean hasDataType(int address) {
		// Code is the only data type known.
		return isCode(address);
	}

	@Override
	public boolean isCode(int address) {
		DebugInfo debugInfo = SystemMemoryEditorModel.debugInfo;
		return debugInfo != null && debugInfo.isCode(address);
	}

	@Override
	public boolean isTileData(int address) {
		return false;
	}

	@Override
	public boolean isTilemapData(int address) {
		return false;
	}

	@Override
	public boolean isSpriteData(int address) {
		return false;
	}

	@Override
	public boolean isSoundData(int address) {
		return false;
	}

	@Override
	public boolean isPaletteData(int address) {
		return false;
	}

	@Override
	public boolean isRAMcode(int address) {
		DebugInfo debugInfo = SystemMemoryEditorModel.debugInfo;
		return debugInfo != null && debugInfo.isRAMcode(address);
	}

	@Override
	public boolean isTileDataInRAM(int address) {
		return false;
	}

	@Override
	public boolean isTilemapDataInRAM(int address) {
		return false;
	}

	@Override
	public boolean isSpriteDataInRAM(int address) {
		return false;
	}

	@Override
	public boolean isSoundDataInRAM(int address) {
		return false;
	}

	@Override
	public boolean isPaletteDataInRAM(int address) {
		return false;
	}

	@Override
	public boolean isTileDataInSRAM(int address) {
		return false;
	}

	@Override
	public boolean isTilemapDataInSRAM(int address) {
		return false;
	}

	@Override
	public boolean isSpriteDataInSRAM(int address) {
		return false;
	}

	@Override
	public boolean isSoundDataInSRAM(int address) {
		return false;
	}

	@Override
	public boolean isPaletteDataInSRAM(int address) {
		return false;
	}

	// Whether a location was ever written

	@Override
	public boolean isCpuMemoryInitialized(int address) {
		return system.isCpuMemoryInitialized(address);
	}

	@Override
	public boolean isRamInitialized(int address) {
		return system.isRamInitialized(address);
	}

	@Override
	public boolean isVramInitialized(int address) {
		return system.isVramInitialized(address);
	}

	@Override
	public boolean isSramInitialized(int address) {
		return system.isSramInitialized(address);
	}

	// Sources: the ROM address a RAM byte was copied from, the writer MemoryTracer noted for a VRAM
	// or palette byte, -1 for none

	@Override
	public long getRAMsource(int address) {
		// Integer.MIN_VALUE from the map stands for a RAM byte not copied from ROM.
		int romAddress = system.getRamRomMap().toRomAddress(address);
		// A ROM address has no KNOWN bit, which tells it apart from MemoryTracer's sources in
		// sourceToString.
		return romAddress != Integer.MIN_VALUE ? romAddress : -1;
	}

	@Override
	public long getVRAMsource(int address) {
		return MemoryTracer.getSource(address, false);
	}

	@Override
	public long getSRAMsource(int address) {
		// Where SRAM content came from is not tracked.
		return -1;
	}

	@Override
	public long getColorSource(int index) {
		// Palette writes as MemoryTracer noted them.
		return MemoryTracer.getSource(index, true);
	}

	@Override
	public String sourceToString(long source) {
		// Tracer sources carry KNOWN. Any other non-negative value is a ROM address from
		// getRAMsource, and negative values are unknown.
		if (source >= 0 && (source & MemoryTracer.KNOWN) != 0)
			return MemoryTracer.sourceToString(source);
		return source >= 0 ? "ROM " + system.romAddressToString((int)source) : null;
	}

	@Override
	public String traceToString(long source) {
		// The CPU memory map's tab describes sources the same way.
		return sourceToString(source);
	}

	// No debugger highlighting

	@Override
	public Color getBackgroundROM(int address) {
		return null;
	}

	@Override
	public Color getBackgroundRAM(int address) {
		return null;
	}

	@Override
	public Color getBackgroundVRAM(int address) {
		return null;
	}

	@Override
	public Color getBackgroundSRAM(int address) {
		return null;
	}

	@Override
	public Color getBackgroundAdditionalMemoryModel(String name, int address) {
		return null;
	}

	// The context menus: the debugger's breakpoint on the first address and its watchpoints on the
	// range

	@Override
	public void showPopupMenuROM(int from, int to, Component invoker, Point point) {
		// ROM offsets go through Debugger.toBankedAddress. The other memories are searched in the
		// CPU map as it is banked now.
		showPopupMenu(Debugger.toBankedAddress(system, from), Debugger.toBankedAddress(system, to), invoker, point);
	}

	@Override
	public void showPopupMenuRAM(int from, int to, Component invoker, Point point) {
		showPopupMenu(system::isRAMaddress, from, to, invoker, point);
	}

	@Override
	public void showPopupMenuVRAM(int from, int to, Component invoker, Point point) {
		showPopupMenu(system::isVRAMaddress, from, to, invoker, point);
	}

	@Override
	public void showPopupMenuSRAM(int from, int to, Component invoker, Point point) {
		showPopupMenu(system::isSRAMaddress, from, to, invoker, point);
	}

	@Override
	public void showPopupMenuAdditionalMemoryModel(String name, int from, int to, Component invoker, Point point) {
		// An additional memory is matched by the name getAdditionalMemoryLocationAt gives its CPU
		// addresses.
		showPopupMenu(address -> name.equals(system.getAdditionalMemoryLocationAt(address)), from, to, invoker, point);
	}

	private void showPopupMenu(IntPredicate memory, int from, int to, Component invoker, Point point) {
		showPopupMenu(toAddress(memory, from), toAddress(memory, to), invoker, point);
	}

	/**
	 * The CPU address, as the debugger takes it, where the CPU sees the offset of the memory now,
	 * or null
	 */
	private String toAddress(IntPredicate memory, int offset) {
		// Walks the whole 16-bit CPU map and takes the lowest match. An offset not mapped now
		// gives null, which disables the menu items that need it.
		for (int address = 0; address < 0x10000; address++) {
			if (memory.test(address) && system.mapAddress(address) == offset)
				return String.format("$%04X", address);
		}
		return null;
	}

	/**
	 * Shows the menu for the range of addresses; its actions open the debugger, and are disabled
	 * where the CPU can't reach the range
	 */
	private void showPopupMenu(String from, String to, Component invoker, Point point) {
		JPopupMenu menu = new JPopupMenu();
		// A breakpoint needs only the first address.
		addBreakpointItem(menu, "Add Breakpoint", from, null, false, false);
		addBreakpointItem(menu, "Add Read Watchpoint", from, to, true, false);
		addBreakpointItem(menu, "Add Write Watchpoint", from, to, false, true);
		menu.show(invoker, point.x, point.y);
	}

	private void addBreakpointItem(JPopupMenu menu, String text, String from, String to, boolean read, boolean write) {
		JMenuItem item = menu.add(text);
		// Watchpoints need both ends mapped; the breakpoint needs only the first.
		item.setEnabled(from != null && (to != null || !read && !write));
		item.addActionListener(e -> {
			// A one-byte selection becomes a single address. If the debugger does not open,
			// nothing is added and no error is shown.
			String error = Emulicious.openDebugger(false) ? Debugger.addBreakpoint(from, from.equals(to) ? null : to, read, write) : null;
			if (error != null)
				JOptionPane.showMessageDialog(menu.getInvoker(), error, Emulicious.TITLE, JOptionPane.ERROR_MESSAGE);
		});
	}

	// Addresses as text

	@Override
	public String cpuAddressToString(int address) {
		return system.cpuAddressToString(address);
	}

	@Override
	public String romAddressToString(int address) {
		return system.romAddressToString(address);
	}

	@Override
	public String ramAddressToString(int address) {
		return system.ramAddressToString(address);
	}

	@Override
	public String vramAddressToString(int address) {
		return system.vramAddressToString(address);
	}

	@Override
	public String sramAddressToString(int address) {
		return system.sramAddressToString(address);
	}

	@Override
	public String palAddressToString(int address) {
		return system.palAddressToString(address);
	}

	// Registers

	@Override
	public String[] getRegisterNames() {
		return system.getRegisterNames();
	}

	@Override
	public int getRegisterValue(int index) {
		return system.getRegisterValue(index);
	}

	@Override
	public boolean isAdditionalRegister(int index) {
		return system.isAdditionalRegister(index);
	}

	@Override
	public boolean canFollowRegister(int index) {
		// Additional registers are not shown in memory, so they cannot be followed there.
		return !system.isAdditionalRegister(index);
	}

	@Override
	public int getVRAMaddress() {
		return system.getVRAMaddress();
	}
}
