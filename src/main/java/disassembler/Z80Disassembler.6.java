package disassembler;

import assembler.HexStrings;
import assembler.Z80Instruction;

import disassembler.Symbols.Symbol;
import disassembler.dialects.AssemblerDialect;
import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import system.RamRomMap;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

/**
 * Integrated Z80 Disassembler.
 */
public class Z80Disassembler {

    /**
     * The {@link RamRomMap} used when no other map is given.
     */
    static final RamRomMap defaultRamRomMap;
    
    private static int MAX_DATA_BLOCK_SIZE, DSB_DATA_BLOCK_SIZE;
    
    private static String FORMAT_CODE_LABEL;
    private static String FORMAT_DATA_LABEL;
    protected static String FORMAT_RAM_LABEL;
    private static String FORMAT_SRAM_LABEL;
    
    /**
     * Dummy state, used for writing data blocks if need be.
     */
    private static final State DUMMY_STATE;
    
    protected static Z80Disassembler instance;
    
    /**
     * Maps addresses to the set of addresses of the instructions that refer to them.
     */
    protected static HashMap<IntHashSet> seen;

    /**
     * Data addresses that have been seen during disassembly.
     */
    protected static HashMap<IntHashSet> dataSeen;
    
    /**
     * Maps bank numbers to pages.
     */
    private static int[] slots;
    
    /**
     * true if the MSX version is MSX2 and higher.
     */
    protected static boolean msx_2;
    
    /**
     * default assembler dialect, used for data blocks and jump tables etc.
     */
    protected static AssemblerDialect dialect;

    /**
     * The last label written that is not a child label.
     */
    private static String prevNonChildLabel;

    /**
     * Cached data lines for single bytes, indexed by byte value.
     */
    protected static String[] singleByteDataBlockLines;

    /**
     * Writes a data block, jump table or pointer table (depending on the entry size and the pointerTable flag),
     * preceded by a header comment and its labels and followed by an empty line.
     */
    private static void writeDataBlock(List<SourceLine> sourceLines, int[] data, RamRomMap ramRomMap, int beginAddress, int endAddress, State state, int entrySize, Address address, boolean pointerTable, Map<List<Symbol>> symbols) {
    	
    	if(entrySize == 2) {
    		String sIndexedBy = "unknown";
    		if(address != null && address.isRamAddress()) {
	            int min = address.getMin();
	            Symbol symbol = Symbols.findRAMSymbol(min, symbols);
	            if(symbol != null) {
	                sIndexedBy = symbol.getLabel();
	            } else sIndexedBy = String.format(FORMAT_RAM_LABEL, min);
    		}
            if(pointerTable) {
            	sourceLines.add(new SourceLine("; Pointer Table from " + Integer.toHexString(beginAddress).toUpperCase() + " to " + Integer.toHexString(endAddress - 1).toUpperCase() + " (" + (endAddress - beginAddress) / entrySize + " entries, indexed by " + sIndexedBy + ")"));
            } else sourceLines.add(new SourceLine("; Jump Table from " + Integer.toHexString(beginAddress).toUpperCase() + " to " + Integer.toHexString(endAddress - 1).toUpperCase() + " (" + (endAddress - beginAddress) / entrySize + " entries, indexed by " + sIndexedBy + ")"));
            
    	} else sourceLines.add(new SourceLine("; Data from " + Integer.toHexString(beginAddress).toUpperCase() + " to " + Integer.toHexString(endAddress - 1).toUpperCase() + " (" + (endAddress - beginAddress) / entrySize + " bytes)"));
    	
    	// write data block labels (if need be)
    	writeDataBlockLabels(sourceLines, beginAddress, symbols);
    	
        // Runs are only looked for in byte blocks, never in word or table entries.
        List<int[]> runs = entrySize > 1 ? Collections.<int[]>emptyList() : findRunsOfSameValue(data, beginAddress, endAddress);
    	
    	// Lines are written only for a non-empty block of table entries, of byte runs, or of at
    	// most MAX_DATA_BLOCK_SIZE bytes. A larger plain byte block becomes a single incbin line.
    	if(endAddress - beginAddress > 0 && (entrySize > 1 || !runs.isEmpty() || endAddress - beginAddress <= MAX_DATA_BLOCK_SIZE)) {
    		int i;
    		
    		// use a different 'resolved' State object if necessary
    		if(state != null && state.getBank1().getSource() != null && !state.getBank1().getSource().isUnique()) {
    			int address1;
    			i = beginAddress;
    			while(i < endAddress) {
    				// All banks are copied again on every pass, because the previous pass replaced
    				// bank 1 of DUMMY_STATE.
    				DUMMY_STATE.setBank0(state.getBank0());
    				DUMMY_STATE.setBank1(state.getBank1());
    				DUMMY_STATE.setBank2(state.getBank2());
    				DUMMY_STATE.setBank3(state.getBank3());
    				DUMMY_STATE.setSRAMenabled(state.isSRAMenabled());
    				DUMMY_STATE.setSRAMbank(state.getSRAMbank());
    				// The bank value is read at the source address plus the offset into the block.
    				// If the source starts at beginAddress + 2, address1 is i + 2 on every pass.
    				address1 = DUMMY_STATE.getBank1().getSource().getMin() + i - beginAddress;
    				DUMMY_STATE.setBank1(new Value(data[address1], new Address(address1, true, false, false, false)));

        			if(i + 2 < endAddress && i + 2 == address1) { // 3 bytes can be resolved in the current state
    	    			sourceLines.add(new SourceLine(i, 2, getDataBlockLine(data, ramRomMap, i, i + 2, 2, DUMMY_STATE, symbols)));
    	    			sourceLines.add(new SourceLine(i + 2, 1, getDataBlockLine(data, ramRomMap, i + 2, i + 3, 1, DUMMY_STATE, symbols)));
        			} 
        			else if(i + 2 < endAddress && i == address1) { // only a byte can be resolved in the current state
    	    			sourceLines.add(new SourceLine(i, 1, getDataBlockLine(data, ramRomMap, i, i + 1, 1, DUMMY_STATE, symbols)));
    	    			sourceLines.add(new SourceLine(i + 1, 2, getDataBlockLine(data, ramRomMap, i + 1, i + 3, 2, DUMMY_STATE, symbols)));
        			} 
        			else { // addresses are still not resolved
        				if(endAddress - i >= entrySize) {
        					sourceLines.add(new SourceLine(i, endAddress - i, getDataBlockLine(data, ramRomMap, i, endAddress, entrySize, state, symbols)));
        				}
        				break; // the rest is written using the given state
            		}
        			// Each resolved entry is a 3-byte word-plus-byte pair.
        			i +=3;
    			}
    			
    		} else { // the given state can be used as is
        		i = beginAddress;
        		// When there are no runs, run is null and runAddress is endAddress, so a single
        		// pass writes the whole block.
        		for(Iterator<int[]> iterator = runs.iterator(); i < endAddress;) {
        			int[] run = iterator.hasNext() ? iterator.next() : null;
        			int runAddress = run != null ? run[0] : endAddress;
        			// The strict < sends a final chunk of exactly 16 bytes to the line below. For
        			// i = 0x110 and runAddress = 0x120, that chunk is written there.
        			for(; i + 16 < runAddress; i += 16) {
        	    		sourceLines.add(new SourceLine(i, 16, getDataBlockLine(data, ramRomMap, i, i + 16, entrySize, state, symbols)));
        			}
        			if(i + entrySize <= runAddress) {
        	    		sourceLines.add(new SourceLine(i, runAddress - i, getDataBlockLine(data, ramRomMap, i, runAddress, entrySize, state, symbols)));
        				i += runAddress - i;
        			}
        			// This only applies when fewer than entrySize bytes were left before the run.
        			// Those bytes are written as single bytes.
        			if((runAddress - i) % entrySize != 0) {
		        		sourceLines.add(new SourceLine(runAddress - 1, (runAddress - i) % entrySize, getDataBlockLine(data, ramRomMap, runAddress - (runAddress - i) % entrySize, runAddress, 1, state, symbols)));
	    				i += (runAddress - i) % entrySize;
	    			}
			    	if(run != null) {
			    		// A run is written as its decimal length followed by the repeated byte
			    		// value.
			    		sourceLines.add(new SourceLine(i, run[1], dialect.getDataPrefix(8) + " " + run[1] + "," + HexStrings.PREFIXED_HEX_STRINGS[data[run[0]]]));
			    		i += run[1];
			    	}

        		}
    		}
    		// Bytes left over that do not fill a whole entry are written as single bytes.
    		if((endAddress - i) % entrySize != 0) {
	        	sourceLines.add(new SourceLine(endAddress - 1, (endAddress - i) % entrySize, getDataBlockLine(data, ramRomMap, endAddress - (endAddress - i) % entrySize, endAddress, 1, state, symbols)));
			}
		} else if(endAddress - beginAddress > MAX_DATA_BLOCK_SIZE) {
			sourceLines.add(new SourceLine(beginAddress, endAddress - beginAddress, dialect.getIncBinLine(null)));
		}
    	
    	// write an empty line after the data block
    	sourceLines.add(SourceLine.EMPTY_LINE);
	}
	
	/**
	 * Searches the given range for runs of more than DSB_DATA_BLOCK_SIZE bytes with the same value, and returns a List containing the begin address and length of each found run (defined in int[]'s with 2 elements, which have indexes 0 and 1, respectively.)
	 */
	private static List<int[]> findRunsOfSameValue(int[] data, int begin, int end) {
		// A range this short cannot hold a run longer than DSB_DATA_BLOCK_SIZE.
		if(end - begin <= DSB_DATA_BLOCK_SIZE) {
			return Collections.emptyList(); // no data runs found
		}
		int begin1, spaceCount = 0;
		List<int[]> runs = new ArrayList<int[]>();
		for(int i = begin; i < end; i++) {
			// i - begin - spaceCount is the number of bytes not covered by a run so far. Once it
			// reaches MAX_DATA_BLOCK_SIZE the search gives up early.
			if(i - begin - spaceCount >= MAX_DATA_BLOCK_SIZE) {
				return Collections.emptyList(); // most of the data goes uncompressed, so writing a DEFB-block is more efficient
			}
			begin1 = i;
			// This stops on the last byte of the run, and the outer i++ then steps past it.
			while(i + 1 < end && data[i + 1] == data[i]) {
				i++;
			}
			// Only runs strictly longer than DSB_DATA_BLOCK_SIZE are kept. spaceCount totals the
			// bytes they cover.
			if(i + 1 - begin1 > DSB_DATA_BLOCK_SIZE) {
				runs.add(new int[] { begin1, i + 1 - begin1 });
				spaceCount += i + 1 - begin1;
			}
		}
		// The same limit is checked again for the bytes after the last run.
		if(end - begin - spaceCount >= MAX_DATA_BLOCK_SIZE) {
			return Collections.emptyList(); // most of the data goes uncompressed, so writing a DEFB-block is more efficient
		}
		return runs;
	}
    
    /**
     * Writes the source line for one instruction, preceded by its comments and labels,
     * and returns the address of the next instruction.
     */
    protected int writeInstruction(List<SourceLine> sourceLines, int address, RamRomMap ramRomMap, Z80Instruction instruction, Map<List<Symbol>> symbols, BitSet bitSet, BitSet bitSet2, BitSet bitSet3, Map<String> indexedMemory) {
    	
    	// append a comment line if there is one available for this address    	
		String comment = null;
		// A comment of at most one character becomes an empty line. One whose second character is
		// not ';' gets its own line. Otherwise it is passed on without its first character, to be
		// written inline.
		for(String sComment: Symbols.findComment(address, symbols)) { 
	    	if(sComment.length() <= 1) {
	    		sourceLines.add(SourceLine.EMPTY_LINE);
	    	} else if(sComment.charAt(1) != ';') {
	    		sourceLines.add(new SourceLine(sComment));
	    	} else comment = sComment.substring(1); //pass the comment to injectSymbols() for inlined comment
		}
    	
    	// add label for this instruction, if it has one. Also add a comment indicating that this code is being executed in RAM
    	if(hasLabel(address)) {

    		// add a comment indicating a RAM address for this code
			int ramAddress = ramRomMap.toRamAddress(address);
			// A negative result means the address is not executed from RAM.
			if(ramAddress >= 0) {
				sourceLines.add(new SourceLine("; Executed in RAM at " + Integer.toHexString(ramAddress)));
			}
			
			// add label in label-style
			writeCodeLabels(sourceLines, address, symbols);

		}
    	
		// write the complete line for this instruction
    	sourceLines.add(new SourceLine(address, "\t" + injectSymbols(address, instruction, comment, ramRomMap, symbols, bitSet, bitSet2, bitSet3, indexedMemory), instruction));
    	
    	// if the instruction was 'ret' or 'jp' (unconditional), add an empty line afterwards
    	if((instruction.isRet() || instruction.isJump()) && !instruction.isConditional()) {
			sourceLines.add(SourceLine.EMPTY_LINE);
		}

    	// The next instruction starts right after this one's bytes.
    	return address + instruction.getSize();
	}
	
	/**
	 * Adds the given code label (or a comment that is also a label) at the end of the given list of SourceLine objects.
	 */
	private static void writeCodeLabels(List<SourceLine> sourceLines, int address, Map<List<Symbol>> symbols) {
		writeCodeLabels(sourceLines, sourceLines.size(), address, symbols);
	}
	
	/**
	 * Adds the given code label (or a comment that is also a label) at the given position in the given List of SourceLine objects.
	 */
	private static void writeCodeLabels(List<SourceLine> sourceLines, int index, int address, Map<List<Symbol>> symbols) {
		if(!writeSymbolLabels(sourceLines, index, address, symbols)) {
			sourceLines.add(index++, new SourceLine(getLabel(address, symbols) + ":"));
			// A generated label is not a symbol, so later symbols must not be shortened as its
			// children.
			prevNonChildLabel = null;
		}
	}
	
	/**
	 * Adds the given Symbol comments and labels (e.g. comments that are also labels) to the
	 * given List of SourceLine objects.
	 * Returns {true} if at least one label is added, {false} otherwise.
	 */
	private static boolean writeSymbolLabels(List<SourceLine> sourceLines, int index, int address, Map<List<Symbol>> symbols) {
		char childLabelChar = dialect.getChildLabelChar();
		List<Symbol> symbolList = Symbols.findSymbols(address, symbols);
		if(symbolList.isEmpty()) return false;
		for(Symbol symbol: reorderChildSymbols(symbolList)) {
			if(symbol.getComment() != null) {
				sourceLines.add(index++, new SourceLine(symbol.getComment()));
			}
			String sLabel = symbol.getLabel();
			int depth = 0;
			// A label that extends the previous parent label is shortened to its child part. Each
			// child separator found is kept and the text before it is cut, and depth counts the
			// separators. With child char '.', "main.a.b" after parent "main" becomes "..b" at
			// depth 2.
			if(prevNonChildLabel != null && sLabel.startsWith(prevNonChildLabel)) {
				for(int j = sLabel.indexOf(childLabelChar, depth); j >= 0; j = sLabel.indexOf(childLabelChar, depth)) {
					sLabel = sLabel.substring(0, depth) + sLabel.substring(j);
					depth++;
				}
			}
			// Only a label that was not shortened becomes the new parent for later labels.
			if(depth == 0) {
				prevNonChildLabel = sLabel;
			}
			sourceLines.add(index++, new SourceLine(sLabel + ":"));
		}
		return true;
	}
	
	/**
	 * Moves labels that are a prefix of the label before them one position to the front.
	 */
	private static List<Symbol> reorderChildSymbols(List<Symbol> symbolList) {
		if(symbolList == null || symbolList.size() <= 1) return symbolList;
		// A single backward pass can carry a short prefix label several places forward, so a
		// parent comes before its children. The given list is changed in place.
		for(int i = symbolList.size() - 1; i > 0; i--) {
			Symbol child = symbolList.get(i);
			Symbol parent = symbolList.get(i - 1);
			if(child.getLabel().length() < parent.getLabel().length() && parent.getLabel().startsWith(child.getLabel())) {
				symbolList.set(i - 1, child);
				symbolList.set(i, parent);
			}
		}
		return symbolList;
	}
	
	/**
	 * Writes the symbol labels for the given address, or a data label if the address is known to contain data.
	 */
	private static void writeDataBlockLabels(List<SourceLine> sourceLines, int beginAddress, Map<List<Symbol>> symbols) {
		int size = sourceLines.size();
		if(writeSymbolLabels(sourceLines, size, beginAddress, symbols)) {
			return;
		}
		// A generated data label is only used when no symbol labels the address. It is also
		// registered, so that hasLabel finds it.
		if(dataSeen.containsKey(beginAddress)) { // the address is known to contain data, so write a data label here
			sourceLines.add(size++, new SourceLine(String.format(FORMAT_DATA_LABEL, beginAddress) + ":"));
			addLabel(beginAddress);
		}
	}

	/**
	 * Writes an entry comment for the jump table or pointer table the given address is part of, if it is part of such table.
	 */
    private static void writeEntryComment(List<SourceLine> sourceLines, int[] data, int readPointer, int address, RamRomMap ramRomMap, Map<List<Symbol>> symbols) {
		int entrySize;
		// Code addresses are looked up in jump tables, all others in pointer tables.
		Table table = isCode(address) ? getJumpTableAt(readPointer) : getPointerTableAt(readPointer);
		if(table != null) {
			Register[] regs = table.state.getRegs();
			int instructionAddress = 1;
			entrySize = 2;
			// A positive source address of regs[5] names the instruction to check. A multiplier of
			// 3 means 3-byte entries.
			if(regs[5].getSource() != null && regs[5].getSource().getMin() > 0) {
				instructionAddress = regs[5].getSource().getMin();
				if(regs[5].getSource().getMultiplier() == 3) {
					entrySize = 3;
				}
			}
			Z80Instruction instruction = getInstruction(instructionAddress);
			// The comment is written if no instruction is found, if its opcode is not 33, or if
			// its argument is a RAM address.
			if(instruction == null || instruction.getOpCode() != 33 || instance.isRAMaddress(instruction.getArg())) {
				String entryComment = getEntryComment(data, table, readPointer, address, ramRomMap, entrySize, symbols);
				if(entryComment != null) {
					sourceLines.add(new SourceLine(entryComment));
				}
			}
		}
	}

    /**
     * Returns a comment line for a pointer to the given address, if it is part of a jumptable or pointer table.
     */
	private static String getEntryComment(int[] data, Table table, int readPointer, int address, RamRomMap ramRomMap, int entrySize, Map<List<Symbol>> symbols) {
		int dataWord = READ_WORD(data, readPointer);
		// Only words that point into ROM and resolve to the given address count as entries.
		if(instance.isROMaddress(dataWord, table.state) && address == RESOLVE_ADDRESS(dataWord, ramRomMap, table.state)) {
			// Entries are numbered from 1. With start 0x4000, readPointer 0x4006 and entrySize 2,
			// this is entry 4.
			int entry = (readPointer - table.start) / entrySize + 1;
			String ordinal = Integer.toString(entry);
			// The 11th to 13th of every hundred take "th", for example 112 gives "112th".
			if(entry % 100 / 10 == 1) {
				ordinal = ordinal + "th";
			} else {
				switch(entry % 10) {
					case 1:
						ordinal = ordinal + "st";
						break;
					case 2:
						ordinal = ordinal + "nd";
						break;
					case 3:
						ordinal = ordinal + "rd";
						break;
					default:
						ordinal = ordinal + "th";
						break;
				}
			}
			Symbol tableSymbol = Symbols.findSymbol(table.start, symbols);
			Value indexedByVal = null;
			Symbol sIndexedBy = null;
			if(table.indexedBy != null && table.indexedBy.isRamAddress()) {
				indexedByVal = table.indexedBy;
				sIndexedBy = Symbols.findRAMSymbol(indexedByVal.getMin(), symbols);
			}
			if(isCode(address)) {
				return "; " + ordinal + " entry of " + (tableSymbol != null ? tableSymbol.getLabel() : "Jump Table from " + Integer.toHexString(table.start).toUpperCase())
						+ " (indexed by " + (indexedByVal != null ? (sIndexedBy != null ? sIndexedBy.getLabel() : String.format(FORMAT_RAM_LABEL, indexedByVal.getMin())) : "unknown") + ")";
			} else {
				return "; " + ordinal + " entry of " + (tableSymbol != null ? tableSymbol.getLabel() : "Pointer Table from " + Integer.toHexString(table.start).toUpperCase())
						+ " (indexed by " + (indexedByVal != null ? (sIndexedBy != null ? sIndexedBy.getLabel() : String.format(FORMAT_RAM_LABEL, indexedByVal.getMin())) : "unknown") + ")";
			}
		}
		return null;
	}

	/**
     * Writes the data line(s) for the given data block, without a trailing empty line.
     */
    public static void writeSubDataBlockLine(List<SourceLine> sourceLines, int[] data, RamRomMap ramRomMap, int beginAddress, int endAddress, Map<List<Symbol>> symbols) {
        if(ramRomMap == null) {
            ramRomMap = defaultRamRomMap;
        }
        // An empty line is added first unless the list is empty or already ends with one.
        if(sourceLines.size() >= 1 && sourceLines.get(sourceLines.size() - 1) != SourceLine.EMPTY_LINE) {
	        sourceLines.add(SourceLine.EMPTY_LINE);
	    }
        writeDataBlock(sourceLines, data, ramRomMap, beginAddress, endAddress, null, 1, null, false, symbols);
	    // writeDataBlock always ends with an empty line, and that line is removed here.
	    sourceLines.remove(sourceLines.size() - 1); // remove the newly added empty line again
	}
    
	/**
	 * Returns a string representing the data block in the given range combined into data statements for the current assembler dialect.
	 */
	protected static String getDataBlockLine(int[] data, RamRomMap ramRomMap, int begin0, int end, int multiplier, State reg, Map<List<Symbol>> symbols) {
		
      	// The range must lie inside data and hold at least one whole entry.
      	if (end > data.length) {
      		throw new ArrayIndexOutOfBoundsException();
      	}
      	else if (end - begin0 < multiplier) {
      		throw new IllegalArgumentException("Cannot add a data blockline for an empty datablock.");
      	}
      	
      	// if possible, reuse earlier single byte data lines
    	boolean singleLine = multiplier == 1 && end - begin0 == 1;
      	// Single-byte lines are cached by byte value only. The first line built for a value is
      	// reused whatever map or state is passed later.
      	if(singleLine) {
      		String temp = singleByteDataBlockLines[data[begin0]];
      		if(temp != null) return temp;
      	}
      	
      	// resolve addresses if necessary
      	if(reg == null) {
			reg = DUMMY_STATE;
			reg.setSRAMenabled(isSRAMenabled(begin0));
			reg.setSRAMbank(getSRAMbank(begin0));
		}
	      	
      	String dataPrefix = dialect.getDataPrefix(multiplier);	
      	StringBuilder sb = new StringBuilder(dataPrefix.length() + (end - begin0) * multiplier * HexStrings.PREFIXED_HEX_STRINGS[data[begin0]].length());

      	boolean resolve;
      	Value bank;
      	boolean commaSeparator = dialect.requiresDataCommas();
      	
      	sb.append(dataPrefix);
	    if (multiplier == 2) { // write words
	      	int valWord;
	      	for (int i = begin0; i + (multiplier - 1) < end; i += multiplier) {
	    		// Words are little-endian, so the bytes 0x34, 0x12 give 0x1234.
	    		valWord = data[i] | (data[i + 1] << 8);
		      	if(!instance.isROMaddress(valWord, reg)) {
	        		bank = Value.ZERO;
	        		resolve = true; // not a ROM address, so no bank is needed
	        	} else if(valWord >= 0x8000) {  /* Slot 2 */
	        		bank = reg.getBank2();
	        		resolve = msx_2 || bank.getMin() < slots.length && slots[bank.getMin()] == 2;
	        	} else if(valWord >= 0x4000) {  /* Slot 1 */
	        		bank = reg.getBank1();
	            	resolve = msx_2 || bank.getMin() < slots.length && slots[bank.getMin()] == 1;
	        	} else {	 /* must be slot 0 */
	        		bank = reg.getBank0();
	        		resolve = bank.getMin() < slots.length && slots[bank.getMin()] == 0;
	        	}
	      		// Separators go between words only, never before the first.
	      		if(i != begin0 && commaSeparator) sb.append(',');
		      	// A word is replaced by a label only if it resolves, is non-zero, and its bank has
		      	// no source or a unique one. Otherwise it stays hex.
		      	if(resolve && valWord > 0 && (bank.getSource() == null || bank.getSource().isUnique())) {
		      		Symbol symbol = findSymbol(valWord, bank.getMin(), symbols);
		        	if(symbol != null) {
		        		sb.append(" ").append(symbol.getLabel());
		        	} else if(instance.isROMaddress(valWord, reg) && isDataSeen(valWord, ramRomMap, reg, i)) {
		        		sb.append(String.format(" " + FORMAT_DATA_LABEL, RESOLVE_ADDRESS(valWord, ramRomMap, reg)));
		        	} else if(instance.isROMaddress(valWord, reg) && isSeen(valWord, ramRomMap, reg, i)) {
		        		sb.append(String.format(" " + FORMAT_CODE_LABEL, RESOLVE_ADDRESS(valWord, ramRomMap, reg)));
		        	} else if(instance.isRAMaddress(valWord) && isRAMseen(instance.mapRAMaddress(valWord), i)) {
		        		String s;
		        		if(instance.isMirrorAddress(valWord)) {
		        			int mappedAddress = instance.mapMirrorAddress(valWord);
		        			// A mirror address is written as the XOR distance ORed with the RAM
		        			// label. For 0xE100 mirrored at 0xC100, that gives "$2000 | " and the
		        			// label.
		        			s = String.format(" $%04X | " + FORMAT_RAM_LABEL, valWord ^ mappedAddress, mappedAddress);
		        		} else s = String.format(" " + FORMAT_RAM_LABEL, valWord);
		        		sb.append(s);
		        	} else if(instance.isSRAMaddress(valWord, reg) && isSRAMseen(valWord, reg, i)) {
		        		sb.append(String.format(" " + FORMAT_SRAM_LABEL, instance.mapSRAMaddress(valWord, reg)));
                    } else sb.append(HexStrings.PREFIXED_HEX_STRINGS[valWord >> 8]).append(HexStrings.HEX_STRINGS[valWord & 255]);
		      	} else sb.append(HexStrings.PREFIXED_HEX_STRINGS[valWord >> 8]).append(HexStrings.HEX_STRINGS[valWord & 255]);
	      	}
	    }
	    else { // write single bytes	
	    	if(commaSeparator) {
		      	sb.append(HexStrings.PREFIXED_HEX_STRINGS[data[begin0]]);
		      	for (int i = begin0 + 1; i < end; i++)
		      		sb.append(',').append(HexStrings.PREFIXED_HEX_STRINGS[data[i]]);
	      	} else {
	      		for (int i = begin0; i < end; i++)
		      		sb.append(HexStrings.PREFIXED_HEX_STRINGS[data[i]]);
	      	}

      	}
	    String ret = sb.toString();
      	if(singleLine) {
      		singleByteDataBlockLines[data[begin0]] = ret;
      	}
      	return ret;
	}
	
	/**
	 * Replaces the label line at the given index and rewrites the lines of the instructions that refer to the given address.
	 */
	private static void updateLabel(int address, RamRomMap ramRomMap, Map<List<Symbol>> symbols, BitSet bitSet, BitSet bitSet2, BitSet bitSet3, Map<String> indexedMemory, List<SourceLine> sourceLines, int lineIndex) {
		
		String line = sourceLines.get(lineIndex).toString();
		
		String label = getLabel(address, symbols) + ":";

		// When the label text is unchanged, the referring lines are left alone as well.
		if(line.equals(label)) {
			// label has not changed
			return;
		}

		sourceLines.set(lineIndex, new SourceLine(label));

		// update the lines of the instructions that refer to this address
		IntHashSet seen = Z80Disassembler.seen.get(address);
		if(seen == null) {
			return;
		}

		// From the label line, this scans backward or forward to the line of each referring
		// instruction. The backward scan passes over lines with negative addresses.
		for(int i: seen.keys()) {
			int j = lineIndex, address0 = sourceLines.get(j).getAddress();

			if(i < address) {
				while(address0 < 0 || address0 > i) {
					address0 = sourceLines.get(--j).getAddress();
				}				
			} else if(i > address) {
				while(address0 < i) {
					address0 = sourceLines.get(++j).getAddress();
				}	
			}

			// Only a line whose address matches exactly is rewritten.
			if(address0 == i) {

				Z80Instruction instruction = sourceLines.get(j).getInstruction();
				
		    	// get comment (if any)
				String comment = null;
		    	for(String sComment: Symbols.findComment(address, symbols)) {
			    	if(sComment.length() <= 1) {
			    		sourceLines.add(SourceLine.EMPTY_LINE);
			    	}
			    	else if(sComment.charAt(1) != ';') {
			    		sourceLines.add(new SourceLine(sComment));
			    	} else comment = sComment.substring(1); //pass the comment to injectSymbols() if necessary 
				}

				sourceLines.set(j, new SourceLine(address0, "\t" + injectSymbols(address0, instruction, comment, ramRomMap, symbols, bitSet, bitSet2, bitSet3, indexedMemory), instruction));
			}

		}
	}
	
	/**
	 * Creates an anonymous name for children of the given address.
	 */
	private static String getAnonymousLabel(int address, Map<List<Symbol>> symbols) {
		return getAnonymousLabel(-1, address, symbols, new HashMap<String>());
	}
	
}
