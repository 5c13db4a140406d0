package disassembler;
import assembler.Z80Instruction;

import components.cartridge.Cartridge;
import java.io.PrintStream;
import java.util.BitSet;
import system.RamRomMap;
import util.deque.IntDeque;
import util.map.HashIntMap;
import util.map.HashMap;
import util.set.IntHashSet;

public class Z80Disassembler {
  static final RamRomMap defaultRamRomMap;

  private static boolean ALLOW_CALLS_TO_UNKNOWN_RAM;
  private static PrintStream ERROR_STREAM;

  protected static Z80Disassembler instance;
  protected static HashMap<IntHashSet> seen;
  protected static HashMap<IntHashSet> dataSeen;
  protected static byte[] code;
  private static BitSet instructionStart; // marks real instructions in cache
  private static HashIntMap sramCode;
  private static boolean abort;

  protected static Boolean shouldReturn;
  protected static boolean msx_2;
  private static Cartridge dummyCartridge;

  /**
   * Maps a 16-bit CPU address to an offset into the ROM image and throws outside 0..0xFFFF. A RAM
   * or SRAM value with a unique source that is not itself RAM or SRAM resolves to that source.
   * Otherwise RAM tries the given map and then the default map, where Integer.MIN_VALUE means no
   * entry.
   */
  protected static final int RESOLVE_ADDRESS(final int address, final RamRomMap ramRomMap, final State state) {
    if (address < 0 || address >= 64 * 1024) {
      throw new ArrayIndexOutOfBoundsException(address);
    }
    final boolean sramEnabled = state.isSRAMenabled();
    if (instance.isROMaddress(address, sramEnabled)) { // ROM
      dummyCartridge.setBank0(state.getBank0().getMin());
      dummyCartridge.setBank1(state.getBank1().getMin());
      dummyCartridge.setBank2(state.getBank2().getMin());
      dummyCartridge.setBank3(state.getBank3().getMin());
      return dummyCartridge.mapAddress(address);
    }
    if (instance.isRAMaddress(address)) { // RAM
      final Value value = state.getRAMvalue(address);
      if (value.getSource() != null && value.getSource().isUnique()) {
        if (value.getSource().isRamAddress()) {
          // ignore
        } else {
          return value.getSource().getMin();
        }
      }
      final int ramAddress = instance.mapRAMaddress(address);
      int romAddress = ramRomMap.toRomAddress(ramAddress);
      if (romAddress != Integer.MIN_VALUE) {
        return romAddress;
      }
      romAddress = defaultRamRomMap.toRomAddress(ramAddress);
      if (romAddress != Integer.MIN_VALUE) {
        return romAddress;
      }
      throw(new ResolveAddressException(address));
    } else if (instance.isSRAMaddress(address, sramEnabled)) { // SRAM
      final Value value = state.getSRAMvalue(address);
      if (value.getSource() != null && value.getSource().isUnique()) {
        if (value.getSource().isSramAddress()) {
          // ignore
        } else {
          return value.getSource().getMin();
        }
      }
      // The lookup starts one byte back. A hit at offset n - i gives the ROM address of that
      // copied instruction plus i. For example, SRAM offset 0x0105 with an entry at 0x0103
      // resolves to that entry's ROM address + 2.
      for (int i = 1; i < 4; i++) {
        final int romAddress = sramCode.get(instance.mapSRAMaddress(address, state) - i);
        if (romAddress != Integer.MIN_VALUE) {
          return romAddress + i;
        }
      }
      throw(new ResolveAddressException(address));
    }
    throw(new ResolveAddressException(address));
  }

  /**
   * Turns a ROM offset back into a CPU address through whichever slot holds its bank. With 8 KB
   * banks on msx_2 the pages start at 0xA000, 0x8000, 0x6000 and 0x4000. Otherwise there are 16 KB
   * pages at 0x8000 (only with bank 2), 0x4000 and 0x0000. If one bank sits in several slots, the
   * slot checked first wins.
   */
  private static final int UNRESOLVE_ADDRESS(final int address, final State state) {
    final int romBank = getRomBank(address);
    if (msx_2 && dummyCartridge.getBankSize() == 0x2000) {
      if (romBank == state.getBank3().getMin()) {
        return 0xA000 | (address & 0x1FFF);
      } else if (romBank == state.getBank2().getMin()) {
        return 0x8000 | (address & 0x1FFF);
      } else if (romBank == state.getBank1().getMin()) {
        return 0x6000 | (address & 0x1FFF);
      } else if (romBank == state.getBank0().getMin()) {
        return 0x4000 | (address & 0x1FFF);
      } else {
        throw(new ResolveAddressException(address));
      }
    } else {
      if (instance.hasBank2() && romBank == state.getBank2().getMin()) {
        return 0x8000 | (address & 0x3FFF);
      } else if (romBank == state.getBank1().getMin()) {
        return 0x4000 | (address & 0x3FFF);
      } else if (romBank == state.getBank0().getMin()) {
        return address & 0x3FFF;
      } else {
        throw(new ResolveAddressException(address));
      }
    }
  }
  
  // helper method for instruction retrieval
  protected Z80Instruction getInstruction(final int[] memory, final int address) {
    // The cache is used only when the memory array has the same size as the code array.
    if (code != null && memory.length == code.length && instructionStart != null) {
      final Z80Instruction inst = getInstruction(address);
      if (inst != null) {
        return inst;
      }
    }
    return Z80Instruction.parse(memory, address);
  }
  
  protected boolean isEntryPointOptional(int address) {
      return false;
  }

  private boolean analyze(final int[] memory, final RamRomMap ramRomMap, final int from, final int to, final int jumpTarget, final State initialState, final IntDeque deque) {
    addLabel(RESOLVE_ADDRESS(from, ramRomMap, initialState)); // initial label
    return analyze(memory, ramRomMap, from, to, -1, new int[]{jumpTarget}, initialState, deque, Math.max(memory.length, 256 * 1024));
  }

  private boolean analyze(final int[] memoryPatched, final RamRomMap ramRomMap, final int from, final int to, final int until, final int[] jumpTargets, final State initialState, final IntDeque deque, final int maxViewedAddresses) {
    return analyze(new DisassemblerState(memoryPatched, ramRomMap, maxViewedAddresses), from, to, until, jumpTargets, initialState, 1, deque);
  }

  private boolean analyze(DisassemblerState disassemblerState, final int from, final int to, final int until, final int[] jumpTargets, final State currentState, final int depth, final IntDeque deque) {
    final DisassemblerState state = new DisassemblerState(disassemblerState);
    final int[] memory = state.memory;
    final RamRomMap ramRomMap = state.ramRomMap;
    final int maxViewedAddresses = state.maxAddressesToVisit;
    try {
      currentState.setPC(from);
      // Code in slot 2, or in slot 1 when not msx_2, with an unknown bank (min 0) takes the bank
      // recorded for the target. If the bank is still unknown, nested calls return true so the
      // caller goes on, while the top level returns false.
      if (hasBank2() && currentState.getSlot() == 2 && currentState.getBank2().getMin() == 0) {
        currentState.setBank2(getBank2(to));
        if (currentState.getBank2().getMin() == 0) {
          unmarkSeen(currentState.getPC(), ramRomMap, currentState, to);
          ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(to).toUpperCase() + "!");
          if (depth > 1) {
            return true;
          } else {
            return false;
          }
        }
      } else if (!msx_2 && currentState.getSlot() == 1 && currentState.getBank1().getMin() == 0) {
        currentState.setBank1(getBank1(to));
        if (currentState.getBank1().getMin() == 0) {
          unmarkSeen(currentState.getPC(), ramRomMap, currentState, to);
          ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(to).toUpperCase() + "!");
          if (depth > 1) {
            return true;
          } else {
            return false;
          }
        }
      }
      int address = currentState.getAddress(ramRomMap);
      // An unchanged address outside ROM means the PC could not be mapped into the image.
      if (address == currentState.getPC() && !isROMaddress(currentState.getPC(), currentState)) {
        if (isRAMaddress(currentState.getPC())) {
          ERROR_STREAM.println("Execution of unknown RAM from " + Integer.toHexString(RESOLVE_ADDRESS(to, ramRomMap, currentState)).toUpperCase() + "!");
          return true;
        }
        return false;
      }
      // Recursion is capped at depth 215; a target that is not yet code loses its label.
      if (depth > 215) {
        if (!isCode(address)) {
          removeLabel(address);
        }
        ERROR_STREAM.println("Went too deep (" + depth + ") at " + Integer.toHexString(address) + "!");
        return false;
      }

      final int[] entryAddresses = getEntryPoints();
      final int maxEntryAddress = getMaxEntryPoint();

      int untilWrittenBefore = until;
      // until is compared as a ROM address when it resolves, and as given otherwise.
      if (untilWrittenBefore >= 0) {
        try {
          untilWrittenBefore = RESOLVE_ADDRESS(untilWrittenBefore, ramRomMap, currentState);
        } catch (ResolveAddressException e) {
          // keep the unresolved address
        }
      }
      
      boolean isLR35902 = instance instanceof LR35902Disassembler;
      Z80Instruction instruction = getInstruction(memory, address);
      Z80Instruction previous = instruction;
      while (address < memory.length) {
        if (address == untilWrittenBefore) {
          return true;
        }
        if (abort) {
          throw(new AbortException("Abort by user."));
        }
        // A revisit is fine at an instruction start but not inside another instruction. After 1000
        // revisits in a row with no new code, this path ends, which bounds loops.
        if (isCode(address)) {
          if (isSubInstructionByte(address)) {
            // overwriting the byte of another instruction, so this code is wrong
            seen.remove(address);
            removeLabel(address);          
            ERROR_STREAM.println("Unaligned instruction at " + Integer.toHexString(address) + "!");
            return true;
          } else {
            if (++state.addressesSinceLastDiscovery >= 1000) {
              return true;
            }
          }
        } else if (code[address] == 0) { // regular entry
          if (!instruction.isValid()) { // dealing with bad instruction
            seen.remove(address);
            removeLabel(address);
            ERROR_STREAM.println("Invalid instruction at " + Integer.toHexString(address) + "!");
            return false;
          } else { // OK, it's valid
            state.addressesSinceLastDiscovery = 0;
            setBank0(address, currentState.getBank0()); // explicitly set bank(s) and other flags like SRAM
            setBank1(address, currentState.getBank1());
            if (hasBank2()) {
              setBank2(address, currentState.getBank2());
            }
            if (hasBank3()) {
              setBank3(address, currentState.getBank3());
            }
            setSRAMenabled(address, currentState.isSRAMenabled());
            setSRAMbank(address, currentState.getSRAMbank());

            for (int offset = 0; offset < instruction.getSize(); offset++) { // traverse this area
              { // check if offset was marked (as data) by previous analysis
                // Data marks under the bytes of an unconditional jump or a RET move one byte
                // forward at each offset, so they end just past the instruction. A 3-byte JP at
                // 0x100 moves a mark from 0x100 to 0x103. Other instructions simply drop the
                // marks.
                final IntHashSet set = dataSeen.remove(address + offset);
                if (set != null && ((instruction.isJump() && !instruction.isConditional()) || instruction.isRet())) {
                  dataSeen.put(address + offset + 1, set);
                }
              }

              if (offset > 0) { // skip first byte of this instruction
                removeLabel(address + offset);
                
                if (address + offset <= maxEntryAddress) {
                    final int max = entryAddresses.length;
                    for (int i = 0; i != max; i++) {
                        final int entryAddress = entryAddresses[i];
                        if (address + offset == entryAddress
                          && code[entryAddress] > 0 && !isEntryPointOptional(address + offset)) {
                            // an entry point already marked as code must not become part of another instruction
                            ERROR_STREAM.println("Entry point " + Integer.toHexString(entryAddress) + " shouldn't be overwritten from " + Integer.toHexString(to));
                            return false;
                        }
                    }
                }

                // This interior byte already starts a counted instruction. If that instruction was
                // traversed more than once and is referenced, this returns msx_2 and leaves it
                // alone. Otherwise it is undone and must no longer be an instruction afterwards.
                if (code[address + offset] > 0 && isInstruction(address + offset)) {
                  if (code[address + offset] > 1 && seen.containsKey(address + offset)) {
                    ERROR_STREAM.println("Instruction to overwrite at " + Integer.toHexString(address + offset) + " is referenced by " + seen.get(address + offset));
                    return msx_2;
                  }
                  // we're overwriting real instructions
                  undoCode(address + offset, ramRomMap);
                  if (isInstruction(address + offset)) {
                    ERROR_STREAM.println("Failed to overwrite instruction at " + Integer.toHexString(address + offset) + "!");
                    return false;
                  } else {
                    ERROR_STREAM.println("Overwriting instruction at " + Integer.toHexString(address + offset) + "!");
                  }
                }
              }
            }
          }
        }

        // Each byte of a traversed instruction counts its visits, stopping at Byte.MAX_VALUE; zero
        // means it was never taken as code. A negative count is accepted only when it is -64; any
        // other negative value stops this path.
        for (int offset = 0; offset < instruction.getSize(); offset++) { // count touches or fail
          if (code[address + offset] < Byte.MAX_VALUE) {
            if (code[address + offset] < 0) {
              if (code[address + offset] != -64) {
                ERROR_STREAM.println("Negative code value at " + Integer.toHexString(address));
                return false;
              }
            } else {
              code[address + offset]++;
            }
          }
        }
        
        setInstruction(address, instruction);

        // record written addresses
        if (isSRAMaddress(currentState.getPC(), currentState)) { // SRAM
          final Value value = currentState.getSRAMvalue(currentState.getPC());
          if (value.getSource() != null && value.getSource().getSource() != null && getInstruction(value.getSource().getSource()) != null) {
            markSeen(currentState.getPC(), ramRomMap, currentState, value.getSource().getSource().getMin());
          }
          sramCode.put(mapSRAMaddress(currentState.getPC(), currentState), address);
        } else if (isRAMaddress(currentState.getPC())) { // RAM
          final Value value = currentState.getRAMvalue(currentState.getPC());
          if (value.getSource() != null && value.getSource().getSource() != null && getInstruction(value.getSource().getSource()) != null) {
            markSeen(currentState.getPC(), ramRomMap, currentState, value.getSource().getSource().getMin());
          }
          setRAMcodeAddress(mapRAMaddress(currentState.getPC()), address);
        }
        // Visited addresses are capped. Entry through the range analyze sets the cap to at least
        // 262,144.
        deque.push(address);
        if (deque.size() > maxViewedAddresses) {
          throw(new AbortException("Too many addresses visited! " + Integer.toHexString(address) + " from " + Integer.toHexString(to)));
        }

        // intercept illegal conditional RET inside an interrupt handler
        if (!isLR35902 && !msx_2 && (to == 0x0038 || to == 0x0066) && (instruction.getOpCode() & 0xFFC7) == 0xC0) {
          // 0xC0 (ret nz) 0xC8(ret z) 0xD0 (ret nc) 0xD8 (ret c) 0xE0 (ret po) 0xE8 (ret pe) 0xF0 (ret p) 0xF8 (ret m)
          ERROR_STREAM.println("Invalid return from interrupt handler at " + Integer.toHexString(address) + "!");
          return false;
        }

        // PC is advanced before analyzeInstruction, which also receives the fall-through address.
        currentState.addToPC(instruction.getSize());
        
        int newAddress = analyzeInstruction(state, instruction, address + instruction.getSize(), previous, currentState, to, jumpTargets, deque, depth + 1);

        if (isRAMaddress(currentState.getPC())) { // RAM
          setRAMcodeAddress(mapRAMaddress(currentState.getPC()), newAddress);
        }

        // A negative result means the next address comes from the state.
        if (newAddress < 0) {
          newAddress = currentState.getAddress(ramRomMap);
        }
        
        // A pending shouldReturn ends this level with that result. It is cleared first, so an
        // outer level does not see it again.
        if (Z80Disassembler.shouldReturn != null) {
          currentState.union(state.conditionalRetStates); // incorporate state mods in RETs
          
          final Boolean shouldReturn = Z80Disassembler.shouldReturn;
          Z80Disassembler.shouldReturn = null;
          return shouldReturn;
        }

        // If the new address's bank is in no slot, the current slot's bank becomes unknown (zero).
        // The next block then derives it again, falling back to the address's own bank.
        if (newAddress > dummyCartridge.getBankSize()) {
          final int romBank = getRomBank(newAddress);
          if (romBank != currentState.getBank3().getMin() && romBank != currentState.getBank2().getMin() && romBank != currentState.getBank1().getMin() && romBank != currentState.getBank0().getMin()) {
            // the bank of the new address is not selected in any slot, so the current slot's bank is unknown
            if (currentState.getSlot() == 3) {
              currentState.setBank3(Value.ZERO);
            } else if (currentState.getSlot() == 2) {
              currentState.setBank2(Value.ZERO);
            } else if (currentState.getSlot() == 1) {
              currentState.setBank1(Value.ZERO);
            } else if (currentState.getSlot() == 0) {
              currentState.setBank0(Value.ZERO);
            }
          }
        }

        if (hasBank2() && currentState.getSlot() == 2 && currentState.getBank2().getMin() == 0) {
          currentState.setBank2(getBank2(newAddress));
          if (currentState.getBank2().getMin() == 0) {
            currentState.setBank2(new Value(getRomBank(newAddress)));
            if (currentState.getBank2().getMin() == 0) {
              ERROR_STREAM.println("Bank 2 unknown at " + Integer.toHexString(newAddress).toUpperCase() + "!");
              return true;
            }
          }
        } else if (!msx_2 && currentState.getSlot() == 1 && currentState.getBank1().getMin() == 0) {
          currentState.setBank1(getBank1(newAddress));
          if (currentState.getBank1().getMin() == 0) {
            currentState.setBank1(new Value(getRomBank(newAddress)));
            if (currentState.getBank1().getMin() == 0) {
              ERROR_STREAM.println("Bank 1 unknown at " + Integer.toHexString(newAddress).toUpperCase() + "!");
              return true;
            }
          }
        }

        if (newAddress == to) {
          return true;
        }
        previous = instruction;
        address = currentState.getAddress(ramRomMap);
        instruction = getInstruction(memory, address);
      }
      return true;
    } catch (AbortException e) {
      ERROR_STREAM.println("Disassembly aborted: " + e.getMessage());
    } catch (Exception e) {
      // A ResolveAddressException is tolerated only when ALLOW_CALLS_TO_UNKNOWN_RAM is set. Aborts
      // and tolerated exceptions return true.
      if (!ALLOW_CALLS_TO_UNKNOWN_RAM || !(e instanceof ResolveAddressException)) {
        e.printStackTrace(ERROR_STREAM);
        return false;
      }
    }
    return true;
  }
}
