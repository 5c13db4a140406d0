/*
 * Wraps a DebuggableSystem so that subclasses can intercept selected calls while every other call
 * passes through. Each decorator holds the next system in its chain, which may itself be a
 * decorator, and it also holds the innermost system that is not a decorator, found once in the
 * constructor by walking the getSystem() links. Non-final methods forward to the next link, so
 * stacked decorators each see state, execution, register, flag and bank calls. Final methods go
 * straight to the innermost system, so fixed facts such as memory layout, address mapping, names
 * and listener registration bypass every decorator. setSystem may relink the chain only while the
 * innermost system stays the same.
 */
package platform;

import components.OutputListener;
import components.cartridge.Cartridge;
import components.input.InputDevice;

import events.EventModel;

import java.io.File;
import java.io.IOException;

import system.DebuggableSystem;
import system.EmulatableSystem;
import system.RamRomMap;
import system.SystemEventListener;

import util.list.IntList;

/**
 * Subclasses change behaviour by overriding the non-final pass-through methods; the final ones
 * always answer from the innermost system.
 */
public abstract class DebuggableSystemDecorator implements DebuggableSystem {

  /**
   * Innermost system, resolved once and never reassigned; setSystem rejects any new chain that
   * ends elsewhere, so every final method keeps reaching the same object.
   */
  private final DebuggableSystem decoratedSystem;

  /**
   * Next link in the chain, which receives each non-final forwarded call; it may itself be another
   * decorator.
   */
  private DebuggableSystem system;
  
  /**
   * The innermost system is resolved from the given chain here; a null argument leaves both fields
   * null, since null fails the instanceof test.
   */
  public DebuggableSystemDecorator(DebuggableSystem system) {
    this.system = system;
    decoratedSystem = getDecoratedSystem(system);
  }
  
  public void setSystem(DebuggableSystem system) {
    // Linking a decorator to itself would make every forwarded call call this same object again
    // without end.
    if (system == this)
      throw new IllegalArgumentException("A decorator must not decorate itself");
    // Compares the innermost systems of the new and current chains by identity. For example, with
    // chain D -> B -> S, replacing B by C -> S is accepted, but replacing it by C -> T is
    // rejected, because the final methods keep using S.
    if (getDecoratedSystem(system) != getDecoratedSystem())
      throw new IllegalArgumentException("The decorated system must not be changed.");
    this.system = system;
  }

  /**
   * Returns the innermost system cached at construction rather than walking the present chain; the
   * check in setSystem keeps the two equal.
   */
  public final DebuggableSystem getDecoratedSystem() {
    return decoratedSystem;
  }

  /**
   * Follows getSystem() from decorator to decorator and returns the first link that is not a
   * decorator. For D1 -> D2 -> S it steps through D1 and D2 and returns S. For a plain system it
   * returns the argument itself.
   */
  private static DebuggableSystem getDecoratedSystem(DebuggableSystem system) {
    while (system instanceof DebuggableSystemDecorator) {
      system = ((DebuggableSystemDecorator) system).getSystem();
    }
    return system;
  }
  
  /**
   * Returns the next link, which can differ from the innermost system whenever decorators are
   * stacked.
   */
  public DebuggableSystem getSystem() {
    return system;
  }

  // system ==================================================================
  @Override
  public EmulatableSystem.State getState() {
    // Sent along the chain, so a decorator further in can alter the state that is reported.
    return system.getState();
  }

  @Override
  public EmulatableSystem.State createMutableState() {
    return system.createMutableState();
  }

  /**
   * Final and answered by the innermost system, so memory size is a fixed property that no
   * decorator can change.
   */
  @Override
  public final int getMemoryLength() {
    return decoratedSystem.getMemoryLength();
  }

  /**
   * Reads and writes pass through the chain so a decorator can observe or alter them. peekByte,
   * getByte, pokeByte and setByte below skip the chain and go straight to the innermost system.
   */
  @Override
  public int readByte(int addr, int type) {
    return system.readByte(addr, type);
  }

  @Override
  public void writeByte(int addr, int type, int value) {
    system.writeByte(addr, type, value);
  }

  @Override
  public void insertCartridge(Cartridge cartridge) {
    system.insertCartridge(cartridge);
  }

  @Override
  public void ejectCartridge() {
    system.ejectCartridge();
  }

  @Override
  public void shutdown() {
    system.shutdown();
  }

  @Override
  public void setState(EmulatableSystem.State state, boolean cut, boolean msgToPlatform) {
    system.setState(state, cut, msgToPlatform);
  }

  @Override
  public void loadSAV(File file) throws IOException {
    system.loadSAV(file);
  }

  @Override
  public void setInputState(long inputState) {
    system.setInputState(inputState);
  }

  @Override
  public void reset() {
    system.reset();
  }

  /**
   * Both execute and executeOnce pass the cycle budget along the chain and return whatever the
   * next link returns.
   */
  @Override
  public int execute(int cycles) {
    return system.execute(cycles);
  }

  @Override
  public int executeOnce(int cycles) {
    return system.executeOnce(cycles);
  }

  @Override
  public final int getCyclesPerSecond() {
    return decoratedSystem.getCyclesPerSecond();
  }

  @Override
  public final int getCyclesPerFrame() {
    return decoratedSystem.getCyclesPerFrame();
  }

  @Override
  public void uninitializeMemory(int seed) {
    system.uninitializeMemory(seed);
  }

  /**
   * The memory arrays come straight from the innermost system, so no decorator can substitute
   * different ones.
   */
  @Override
  public final int[] getRAM() {
    return decoratedSystem.getRAM();
  }

  @Override
  public final int[] getSRAM() {
    return decoratedSystem.getSRAM();
  }

  @Override
  public final int[] getVRAM() {
    return decoratedSystem.getVRAM();
  }

  @Override
  public final int getNumberOfPaletteBytes() {
    return decoratedSystem.getNumberOfPaletteBytes();
  }

  @Override
  public final int getNumberOfPaletteEntries() {
    return decoratedSystem.getNumberOfPaletteEntries();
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
  public final String getPaletteName(int index) {
    return decoratedSystem.getPaletteName(index);
  }

  @Override
  public final String[] getRegisterNames() {
    return decoratedSystem.getRegisterNames();
  }

  @Override
  public final int indexOfPC() {
    return decoratedSystem.indexOfPC();
  }

  @Override
  public final int getNumberOfAdditionalMemoryLocations() {
    return decoratedSystem.getNumberOfAdditionalMemoryLocations();
  }

  @Override
  public final String getAdditionalMemoryLocationName(int index) {
    return decoratedSystem.getAdditionalMemoryLocationName(index);
  }

  @Override
  public final int getAdditionalMemoryLocationLength(int index) {
    return decoratedSystem.getAdditionalMemoryLocationLength(index);
  }

  @Override
  public final String getAdditionalMemoryLocationAt(int index) {
    return decoratedSystem.getAdditionalMemoryLocationAt(index);
  }

  @Override
  public final boolean isAdditionalMemoryLocationMemoryMapped(String name) {
    return decoratedSystem.isAdditionalMemoryLocationMemoryMapped(name);
  }

  @Override
  public final int[] getErrorCodes() {
    return decoratedSystem.getErrorCodes();
  }

  @Override
  public int getRegisterValue(int reg) {
    return system.getRegisterValue(reg);
  }

  @Override
  public int getVRAMaddress() {
    return system.getVRAMaddress();
  }

  @Override
  public final boolean isAdditionalRegister(int reg) {
    return decoratedSystem.isAdditionalRegister(reg);
  }

  @Override
  public final String getAdditionalRegisterName(int index) {
    return decoratedSystem.getAdditionalRegisterName(index);
  }

  @Override
  public int getAdditionalRegisterValue(int index) {
    return system.getAdditionalRegisterValue(index);
  }

  @Override
  public final int getAdditionalRegisterSize(int index) {
    return decoratedSystem.getAdditionalRegisterSize(index);
  }

  @Override
  public final boolean hasSRAM() {
    return decoratedSystem.hasSRAM();
  }

  @Override
  public final boolean isROMaddress(int addr) {
    return decoratedSystem.isROMaddress(addr);
  }

  @Override
  public final boolean isROMaddress(int addr, boolean absolute) {
    return decoratedSystem.isROMaddress(addr, absolute);
  }

  @Override
  public final boolean isRAMaddress(int addr) {
    return decoratedSystem.isRAMaddress(addr);
  }

  @Override
  public final boolean isRAMaddress(int addr, boolean absolute) {
    return decoratedSystem.isRAMaddress(addr, absolute);
  }

  @Override
  public final boolean isSRAMaddress(int addr) {
    return decoratedSystem.isSRAMaddress(addr);
  }

  @Override
  public final boolean isVRAMaddress(int addr) {
    return decoratedSystem.isVRAMaddress(addr);
  }

  @Override
  public final int mapAddress(int addr) {
    return decoratedSystem.mapAddress(addr);
  }

  @Override
  public final int mapAddress(int addr, int bank) {
    return decoratedSystem.mapAddress(addr, bank);
  }

  @Override
  public final int mapAddress(int addr, int bank, boolean absolute) {
    return decoratedSystem.mapAddress(addr, bank, absolute);
  }

  @Override
  public final int mapVirtualAddress(int addr) {
    return decoratedSystem.mapVirtualAddress(addr);
  }

  @Override
  public void plugInInputDevice(int port, InputDevice device) {
    system.plugInInputDevice(port, device);
  }

  @Override
  public void setAddress(int reg, int value) {
    system.setAddress(reg, value);
  }

  @Override
  public final int getPrevPC() {
    return decoratedSystem.getPrevPC();
  }

  @Override
  public final int getPC() {
    return decoratedSystem.getPC();
  }

  @Override
  public final int getSP() {
    return decoratedSystem.getSP();
  }

  @Override
  public final int getStackPointer() {
    return decoratedSystem.getStackPointer();
  }

  @Override
  public final int getVirtualAddress() {
    return decoratedSystem.getVirtualAddress();
  }

  @Override
  public final int getROMsize() {
    return decoratedSystem.getROMsize();
  }

  @Override
  public final int toVirtualAddress(int addr) {
    return decoratedSystem.toVirtualAddress(addr);
  }

  /**
   * Skips the chain, so a decorator that overrides readByte does not see reads made through this
   * method.
   */
  @Override
  public final int peekByte(int addr) {
    return decoratedSystem.peekByte(addr);
  }

  @Override
  public final int getByte(int addr) {
    return decoratedSystem.getByte(addr);
  }

  @Override
  public final int getByte(int addr, int index) {
    return decoratedSystem.getByte(addr, index);
  }

  /**
   * Writes made here reach the innermost system without passing through any decorator, unlike
   * writes made with writeByte.
   */
  @Override
  public final void pokeByte(int addr, int value) {
    decoratedSystem.pokeByte(addr, value);
  }

  @Override
  public final void setByte(int addr, int index, int value) {
    decoratedSystem.setByte(addr, index, value);
  }

  @Override
  public final String getMemoryName(int index) {
    return decoratedSystem.getMemoryName(index);
  }

  @Override
  public void setMemoryAt(int index, int[] values) {
    system.setMemoryAt(index, values);
  }

  /**
   * Builds one value for each register name, taking every value from getRegisterValue, so the
   * result reflects any override of that method and any decorator further along the chain. For
   * example, with three register names it calls getRegisterValue with 0, 1 and 2.
   */
  public int[] getRegValues() {
    final int[] regValues = new int[getRegisterNames().length];
    for (int i = 0; i < regValues.length; i++) {
      regValues[i] = getRegisterValue(i);
    }
    return regValues;
  }

  @Override
  public void setRegValue(int index, int value) {
    system.setRegValue(index, value);
  }

  @Override
  public void setAdditionalRegValue(int index, int value) {
    system.setAdditionalRegValue(index, value);
  }

  @Override
  public final String getAdditionalRegisterDescription(int reg) {
    return decoratedSystem.getAdditionalRegisterDescription(reg);
  }

  @Override
  public final String[] getFlagNames() {
    return decoratedSystem.getFlagNames();
  }

  @Override
  public boolean isFlagSet(int index) {
    return system.isFlagSet(index);
  }

  @Override
  public void setFlagSet(int index, boolean value) {
    system.setFlagSet(index, value);
  }

  @Override
  public final int getNumberOfPorts() {
    return decoratedSystem.getNumberOfPorts();
  }

  @Override
  public final int getPortExtension() {
    return decoratedSystem.getPortExtension();
  }

  @Override
  public final int getRAMlength() {
    return decoratedSystem.getRAMlength();
  }

  @Override
  public final IntList getAllRAMaddresses() {
    return decoratedSystem.getAllRAMaddresses();
  }

  @Override
  public final int getStackStart() {
    return decoratedSystem.getStackStart();
  }

  @Override
  public final int getStackLength() {
    return decoratedSystem.getStackLength();
  }

  @Override
  public int getRAMvalue(int addr) {
    return system.getRAMvalue(addr);
  }

  @Override
  public int getBank0() {
    return system.getBank0();
  }

  @Override
  public int getBank1() {
    return system.getBank1();
  }

  @Override
  public int getBank2() {
    return system.getBank2();
  }

  @Override
  public int getBank3() {
    return system.getBank3();
  }

  @Override
  public int getBank(int index) {
    return system.getBank(index);
  }

  @Override
  public void setBank(int index, int bank) {
    system.setBank(index, bank);
  }

  /**
   * Not final, yet it asks the innermost system directly rather than the next link, so only an
   * override in a subclass changes the result.
   */
  @Override
  public int getRomBankSize() {
    return decoratedSystem.getRomBankSize();
  }

  @Override
  public boolean isSRAMenabled() {
    return system.isSRAMenabled();
  }

  @Override
  public void setSRAMenabled(boolean value) {
    system.setSRAMenabled(value);
  }

  @Override
  public int getSRAMbank() {
    return system.getSRAMbank();
  }

  @Override
  public int getScanline() {
    return system.getScanline();
  }

  @Override
  public boolean isHalted() {
    return system.isHalted();
  }

  @Override
  public boolean isVBlank() {
    return system.isVBlank();
  }

  @Override
  public boolean isInterruptsEnabled() {
    return system.isInterruptsEnabled();
  }

  @Override
  public void setInterruptsEnabled(boolean enabled) {
    system.setInterruptsEnabled(enabled);
  }

  @Override
  public void syncLazyState() {
    system.syncLazyState();
  }

  @Override
  public boolean isInterruptAddress(int addr) {
    return system.isInterruptAddress(addr);
  }

  @Override
  public boolean isConditionMet(int condition) {
    return system.isConditionMet(condition);
  }

  @Override
  public boolean canStepOver() {
    return system.canStepOver();
  }

  @Override
  public boolean isCartridgeEnabled() {
    return system.isCartridgeEnabled();
  }

  @Override
  public boolean isBiosEnabled() {
    return system.isBiosEnabled();
  }

  @Override
  public final RamRomMap getRamRomMap() {
    return decoratedSystem.getRamRomMap();
  }

  @Override
  public final EventModel createEventModel() {
    return decoratedSystem.createEventModel();
  }

  /**
   * Debug events are recorded on the innermost system and never on an intermediate decorator.
   */
  @Override
  public final void addDebugEvent(DebugEvent type, String value) {
    decoratedSystem.addDebugEvent(type, value);
  }

  @Override
  public void setDebugger(DebuggableSystem system) {
    // The parameter shadows the field of the same name, so the explicit "this" is what sends the
    // call to the next link rather than to the argument.
    this.system.setDebugger(system);
  }

  @Override
  public final String cpuAddressToString(int addr) {
    return decoratedSystem.cpuAddressToString(addr);
  }

  @Override
  public final String romAddressToString(int addr) {
    return decoratedSystem.romAddressToString(addr);
  }

  @Override
  public final String ramAddressToString(int addr) {
    return decoratedSystem.ramAddressToString(addr);
  }

  @Override
  public final String vramAddressToString(int addr) {
    return decoratedSystem.vramAddressToString(addr);
  }

  @Override
  public final String sramAddressToString(int addr) {
    return decoratedSystem.sramAddressToString(addr);
  }

  @Override
  public final String palAddressToString(int index) {
    return decoratedSystem.palAddressToString(index);
  }

  @Override
  public final String virtualAddressToString(int addr) {
    return decoratedSystem.virtualAddressToString(addr);
  }

  @Override
  public final boolean isRamInitialized(int addr) {
    return decoratedSystem.isRamInitialized(addr);
  }

  @Override
  public final boolean isVramInitialized(int addr) {
    return decoratedSystem.isVramInitialized(addr);
  }

  @Override
  public final boolean isSramInitialized(int addr) {
    return decoratedSystem.isSramInitialized(addr);
  }

  @Override
  public final boolean isCpuMemoryInitialized(int addr) {
    return decoratedSystem.isCpuMemoryInitialized(addr);
  }

  @Override
  public final boolean isPaletteInitialized(int index) {
    return decoratedSystem.isPaletteInitialized(index);
  }

  /**
   * Listeners are registered on the innermost system, so every decorator around it shares them,
   * and they remain registered across setSystem.
   */
  @Override
  public final void addSystemEventListener(SystemEventListener listener) {
    decoratedSystem.addSystemEventListener(listener);
  }

  @Override
  public final void removeSystemEventListener(SystemEventListener listener) {
    decoratedSystem.removeSystemEventListener(listener);
  }

  @Override
  public final void addPortListener(OutputListener listener) {
    decoratedSystem.addPortListener(listener);
  }

  @Override
  public final void removePortListener(OutputListener listener) {
    decoratedSystem.removePortListener(listener);
  }
}
