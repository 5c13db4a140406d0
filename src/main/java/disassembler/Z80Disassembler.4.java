package disassembler;
import assembler.MemoryMap;
import assembler.ROMBankMap;
import assembler.SourceMap;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import assembler.wladx.WLAParser;
import java.io.PrintStream;
import java.util.BitSet;
import java.util.List;
import java.util.Map;
import system.RamRomMap;

public class Z80Disassembler {
	
	protected static Z80Disassembler instance;
	
	static final RamRomMap defaultRamRomMap;
	
	private static BitSet labels;
	private static PrintStream ERROR_STREAM;
	
	private static SourceMap sourceMap;

	/**
	 * Matches one parsed source line against the ROM image and records it in parsingState.lines.
	 * Returns the address expected for the next line, or -1 when the position is unknown and must
	 * be recovered from a later label or directive.
	 */
	private static int readLine (ParsingState parsingState, Z80SourceLine parsedLine, int addr, int indexPrevParsedLineWithSize) {
		final RamRomMap ramRomMap = defaultRamRomMap;
		final List<SourceLine> lines = parsingState.lines;
		final Map<String,List<Symbols.Symbol>> symbols = parsingState.symbols;
		SectionProvider sectionProvider = parsingState.sectionProvider;
		ROMBankMap romBankMap = parsingState.romBankMap;
		MemoryMap memoryMap = parsingState.memoryMap;
		final BitSet labels = parsingState.labels;
		final BitSet mapped = parsingState.mapped;
		final int[] memory = parsingState.memory;
		final Z80ParseResult parseResult = parsingState.parseResult;
		final List<Z80SourceLine> parsedLines = parseResult.getLines();
		final boolean sdcc = parsingState.sdcc;
		final char childLabelChar = parseResult.getDialect().getChildLabelChar ();
		// Lines with negative size are kept verbatim and do not move addr.
		if (parsedLine.getSize() < 0) {
			lines.add (new SourceLine(parsedLine.toString()));
			return addr;
		}
		// Section markers (line number -1) reset per-section state; the address stays unknown
		// until a label or directive sets it.
		if (parsedLine.getSize() == 0 && parsedLine.getLineNumber() == -1 && parsedLine.toString().startsWith(";* BEGINNING OF ")) {
			parsingState.indexPrevParsedLineWithSize = -1;
			parsingState.sectionEnd = Integer.MAX_VALUE;
			parsingState.prevLabel = null;
			addr = -1;
		}
		String line = parsedLine.toString();
		try {
			// Masking -1 with 0x7FFFFFFF turns a missing quote into Integer.MAX_VALUE, so the
			// quote-aware split is used only when a quote comes before the first semicolon.
			String lineOnly = line;
			// strip the comment, ignoring semicolons inside a quoted string
			if ((line.indexOf('"') & 0x7FFFFFFF) < line.indexOf(';'))
				lineOnly = line.indexOf(';', line.lastIndexOf('"')+1) >= 0? line.substring(0, line.indexOf(';', line.lastIndexOf('"')+1)): line;
			else 
				lineOnly = line.indexOf(';') >= 0? line.substring(0, line.indexOf(';')): line;
			lineOnly = lineOnly.trim();
			if (lineOnly.isEmpty()) {
				lines.add (new SourceLine(line));
				return addr;
			}
			// Only the instance name after .DSTRUCT is kept, so it goes through label handling.
			// With no name, split()[1] throws and the catch below keeps the line unplaced.
			if (lineOnly.charAt(0) == '.' && lineOnly.length() > 1 && Character.toUpperCase(lineOnly.charAt(1)) == 'D' && lineOnly.toUpperCase().startsWith(".DSTRUCT")) {
				lineOnly = lineOnly.split("\\s+")[1];
				parsingState.withinDstruct = true;
			}
			if (!parsingState.sdccDataArea && (lineOnly.charAt(0) != '.' || lineOnly.charAt(0) == childLabelChar)) {
				// A label already at addr is dropped unless the previous line was also a label, so
				// stacked labels share one address.
				if (hasLabel(addr) && !parsingState.prevWasLabel)
					removeLabel (addr);
				boolean childLabel = lineOnly.charAt(0) == childLabelChar;
				if (childLabel)
					lineOnly = parsingState.resolveChildLabel(lineOnly);
				boolean prevLabelEmptyBeforeLoop = addr < 0;
				// Repeats for each label on the line, e.g. "a: b: ld a,b", until the rest no
				// longer starts with one.
				do {
					String symbolName;
					CharSequence label;
					int colonPos;
					
					// SDCC "name = ." or "name =." defines a label at the current location; the
					// name is the text before '='.
					if (sdcc && lineOnly.charAt(lineOnly.length()-1) == '.' && 
							lineOnly.length() > 3 && (
							lineOnly.charAt(lineOnly.length()-2) == '=' || 
							lineOnly.charAt(lineOnly.length()-2) == ' ' && lineOnly.charAt(lineOnly.length()-3) == '='
						) ) {
						label = symbolName = lineOnly.substring(0,lineOnly.indexOf('=')).trim();
						colonPos = label.length();
					} else {
						label = WLAParser.parseLabel(lineOnly);
						colonPos = lineOnly.length() > label.length() && lineOnly.charAt(label.length()) == ':'? label.length(): -1;
						symbolName = (colonPos > 0 && Character.isJavaIdentifierPart(lineOnly.charAt(colonPos-1)) || label.length() > 0 && "+-".indexOf(label.charAt(0)) >= 0? label: "").toString();
					}
					List<Symbols.Symbol> symbolList;
					if (symbolName.isEmpty() && lineOnly.indexOf(' ') < 0)
						symbolList = symbols.get(lineOnly);
					else {
						symbolList = symbols.get(label);
						if (symbolList == null)
							symbolList = symbols.get(!sdcc || symbolName.length() <= 32 || symbols.containsKey(symbolName)? symbolName: symbolName.substring(0, 32));
					}
					// Not a known symbol and not label syntax: the rest of the line is the
					// statement.
					if (symbolList == null && symbolName.isEmpty())
						break;
					if (!childLabel)
						parsingState.setPrevLabel (symbolName.isEmpty()? lineOnly: symbolName);
					else
						parsingState.pushChildLabel(symbolName.isEmpty()? lineOnly: symbolName);
					// More than one symbol with this name leaves the address open; it is resolved
					// by byte matching further down.
					if ((symbolList == null? 0: symbolList.size()) > 1) {
						parsingState.lastAmbiguousLabel = symbolName.isEmpty()? lineOnly: symbolName;
					} else
						parsingState.lastAmbiguousLabel = null;
					Symbols.Symbol name = symbolList != null && symbolList.size() == 1? symbolList.get(0): null;
					int atIndex = colonPos;
					parsingState.addrBeforeChangeByLabel = -1;
					if (name != null) {
						// In a non-SDCC section whose address was discarded, symbols starting with
						// '_' do not move addr.
						if (romBankMap != null && (sdcc || !parsingState.sectionDiscarded || (name.getLabel().charAt(0) != '_')) ) {
							if (instance.isROMaddress(name.getAddress(), false)) {
								parsingState.addrBeforeChangeByLabel = addr;
								addr = romBankMap.resolveAddress (name.getBank(), memoryMap.resolveAddress(parsingState.slot, name.getAddress()));
								// Unresolvable addresses, and child labels landing on mapped
								// bytes, keep the previous address.
								if (addr < 0 || childLabel && mapped.get(addr))
									addr = parsingState.addrBeforeChangeByLabel;
								// A zero byte right after 0x76 or 0x10 at the old address is taken
								// as filler, so the old address is kept rather than jumping to the
								// symbol.
								if (parsingState.addrBeforeChangeByLabel > 1 && 
										parsingState.addrBeforeChangeByLabel < memory.length && 
										memory[parsingState.addrBeforeChangeByLabel] == 0 &&
										(
											memory[parsingState.addrBeforeChangeByLabel-1] == 0x76 ||
											memory[parsingState.addrBeforeChangeByLabel-1] == 0x10
										)) {
									//do not discard previous address
									addr = parsingState.addrBeforeChangeByLabel;
									parsingState.addrBeforeChangeByLabel = -1;
								}
								if (addr >= parsingState.sectionEnd) {
									parsingState.sectionEnd = Integer.MAX_VALUE;
								}
							} else if (parsedLine.getSize() <= 0)
								addr = -1;
							parsingState.sectionDiscarded = false;
						}
						labels.clear();
						atIndex = Math.max(colonPos, name.getLabel().length());
					} else {
						atIndex = Math.max(colonPos, symbolName.length());
					}
					if (addr >= 0) {
						addLabel (addr);
						parsingState.prevWasLabel = true;
					}
					for (; atIndex<lineOnly.length() && ": \t".indexOf(lineOnly.charAt(atIndex)) >= 0; atIndex++)
						;
					lineOnly = lineOnly.substring(atIndex);
				} while (lineOnly.indexOf(':') > 0 && (Character.isJavaIdentifierPart(lineOnly.charAt(lineOnly.indexOf(':')-1)) || "+-".indexOf(lineOnly.charAt(lineOnly.indexOf(':')-1)) >= 0));
				// map preceding unmapped lines backwards from the label address
				if (!sdcc && !parsingState.beginningOfSection && addr >= 0 && (prevLabelEmptyBeforeLoop || parsingState.prevWasMismatched) && !mapped.get(addr)) {
					// Walks backwards from the label, giving each earlier sized line the address
					// just below the next. Example: label at 0x200 with earlier lines of 3 and 2
					// bytes gives 0x1FD and 0x1FB. It stops at an already placed line, a negative
					// address, overlap with mapped bytes, non-matching bytes, or a section, org or
					// bank boundary.
					int newAddr = addr;
					for (int i = parsingState.indexPrevParsedLineWithSize; i >= 0; i--) {
						Z80SourceLine prevLine = parsedLines.get(i);
						if (prevLine.getSize() > 0) {
							newAddr -= prevLine.getSize();
							SourceLine prevLineSrc = lines.get(i);
							if (prevLineSrc.getAddress() >= 0 || newAddr < 0 || mapped.get(newAddr, newAddr+prevLine.getSize()).cardinality() > 0 || !prevLine.startsWith(memory, newAddr))
								break;
							if (prevLine.getInstruction() != null) {
								forceSetInstruction(newAddr, prevLine.getInstruction(), memory, ramRomMap);
							} else {
								if (isCode(newAddr))
									forceSetData(newAddr, prevLine.getSize(), ramRomMap);
							}
							lines.set(i, new SourceLine(newAddr, prevLine.getSize(), prevLineSrc.toString(), getInstruction(newAddr)));
							mapped.set(newAddr, newAddr+prevLine.getSize());
						} else if (prevLine.getSize() == 0) {
							String prevSource = prevLine.toString();
							int length = prevSource.length();
							int startIndex;
							for (startIndex = 0; startIndex < length; startIndex++)
								if (prevSource.charAt(startIndex) > ' ')
									break;
							if (length > startIndex+2) {
								char ch = prevSource.charAt(startIndex);
								char ch2 = prevSource.charAt(startIndex+1);
								if (ch == '.' || ch == ';' && ch2 == '*' || ch == 'S' || ch == 's') {
									String directive = prevSource.substring(startIndex).toUpperCase();
									if (directive.startsWith(".SECTION") || directive.startsWith(".ORG") || directive.startsWith(".BANK") || directive.startsWith("SECTION") ||
											directive.startsWith(";* BEGINNING OF "))
										break;
								}
							}
						}
					}
				}
				if (lineOnly.isEmpty()) {
					lines.add (new SourceLine(line));
					return addr;
				}
				// A sized line past the end of memory is reported and kept unplaced.
				if (parsedLine.getSize() > 0 && addr >= memory.length) {
					ERROR_STREAM.println("Mismatched line exceeded memory: " + line);
					lines.add(new SourceLine(line));
					return addr;
				}
			}
			parsingState.prevWasLabel = false;
			if (!parsingState.sdccDataArea && parsedLine.getSize() > 0) {
				// Lines beyond the section end have no address.
				if (addr >= parsingState.sectionEnd)
					addr = -1;
				// A label moved addr back into bytes already claimed by an earlier data line, and
				// the bytes match here but not at the old address. That data line is cut to the
				// bytes before addr. Example: a line at 0x100 of size 8 with addr 0x104 gives
				// start 4, so it keeps 0x100..0x103.
				if (addr >= 0 && parsingState.addrBeforeChangeByLabel > addr && getRomBank(parsingState.addrBeforeChangeByLabel) == getRomBank(addr) && mapped.get(addr) && !parsedLine.startsWith(memory, parsingState.addrBeforeChangeByLabel) && parsedLine.startsWith(memory, addr)) {
					for (int i = indexPrevParsedLineWithSize-1; i >= 0; i--) {
						SourceLine prevLine = lines.get(i);
						if (prevLine.getSize() > 0 && parsingState.addrBeforeChangeByLabel >= prevLine.getAddress() && prevLine.getAddress() + prevLine.getSize() >= addr) {
							int start = prevLine.getInstruction() == null? addr-prevLine.getAddress(): 0;
							if (start > 0 && start < prevLine.getSize()) {
								for (int k = indexPrevParsedLineWithSize-1; k > i; k--)
									if (lines.get(k).getSize() > 0) {
										lines.set(k, new SourceLine(prevLine.toString()));
										mapped.clear(prevLine.getAddress(), prevLine.getAddress()+prevLine.getSize());
									}
								lines.set(i, new SourceLine (prevLine.getAddress(), start, prevLine.toString()));
								mapped.clear(addr, prevLine.getAddress()+prevLine.getSize());
								mapped.set(prevLine.getAddress(), prevLine.getAddress()+prevLine.getSize());
								break;
							}
						}
					}
				}
				parsingState.indexPrevParsedLineWithSize = indexPrevParsedLineWithSize;
				int prevPrevLabel = parsingState.addrBeforeChangeByLabel;
				parsingState.addrBeforeChangeByLabel = -1;
				// With an unknown address after an ambiguous label, each of its symbol addresses
				// is tried. The address is adopted only when exactly one of them matches the
				// line's bytes.
				if (addr < 0 && parsingState.lastAmbiguousLabel != null && parsedLine.getInstruction() != null && romBankMap != null) {
					String label = parsingState.lastAmbiguousLabel;
					List<Symbols.Symbol> symList = symbols.get(!sdcc || label.length() <= 32? label: label.substring(0, 32));
					int match = 0;
					int matchAddr = 0;
					for (Symbols.Symbol sym: symList) {
						int newAddr = romBankMap.resolveAddress (sym.getBank(), memoryMap.resolveAddress(parsingState.slot, sym.getAddress()));
						if (parsedLine.startsWith(memory, newAddr)) {
							matchAddr = newAddr;
							match++;
						}
					}
					if (match == 1) {
						addr = matchAddr;
					}
					parsingState.lastAmbiguousLabel = null;
				}
				// A line is placed only when none of its bytes are mapped yet.
				if (addr >= 0 && mapped.get(addr, addr+parsedLine.getSize()).cardinality() == 0) {
					if (parsingState.beginningOfSection && parsingState.sectionName != null)
						parsingState.sectionMapped.add(parsingState.sectionName);
					parsingState.beginningOfSection = false;
					Z80Instruction instruction = getInstruction(addr);
					Z80Instruction newInstruction = parsedLine.getInstruction();
					if (newInstruction != null) {
						if (instruction == null) {
							forceSetInstruction(addr, newInstruction, memory, ramRomMap);
							instruction = getInstruction(addr);
						}
						// Opcodes must match, with one exception: a source opcode of 0xC7 accepts
						// any memory opcode whose (op & 0xFFC7) is 0xC7, e.g. 0xDF & 0xFFC7 =
						// 0xC7.
						if ((instruction == null || instruction.getOpCode() != newInstruction.getOpCode()) && 
								((instruction == null || (instruction.getOpCode() & 0xFFC7) != 0xC7) || newInstruction.getOpCode() != 0xC7)) {
							// On LR35902, source 0xFA/0xEA is accepted where memory decoded
							// 0xF0/0xE0. The memory instruction and its size are kept, so addr
							// advances by 2, not the source's 3.
							if (instance instanceof LR35902Disassembler && instruction != null &&
									(newInstruction.getOpCode() == 0xFA && instruction.getOpCode() == 0xF0 || // LD (a16) accepted where LDH (a8) was disassembled
									 newInstruction.getOpCode() == 0xEA && instruction.getOpCode() == 0xE0)) {
								lines.add (new SourceLine(addr, parsedLine.toString(), instruction));
								mapped.set(addr, addr+instruction.getSize());
								parsingState.prevWasMismatched = false;
								return addr+instruction.getSize();
							}
							// A zero opcode just after a STOP (0x10) or HALT (0x76) is folded into
							// that earlier line as a filler byte. Later placed lines shift by its
							// size, and the same parsed line is retried one byte further on. After
							// a HALT, autoNopAfterHalt makes later HALT lines cover one extra
							// byte.
							if (instance instanceof LR35902Disassembler && instruction != null && instruction.getOpCode() == 0) {
								Z80Instruction startOfPrevInstr = getInstruction(addr-1);
								if (startOfPrevInstr != null && startOfPrevInstr.getOpCode() == 0)
									startOfPrevInstr = getInstruction(addr-2); // previous instruction w/ extra NOP byte
								if (startOfPrevInstr != null && (startOfPrevInstr.getOpCode() == 0x10 || startOfPrevInstr.getOpCode() == 0x76)) {
									//resolve bad STOP or HALT with other opcode
									int index = lines.size()-1;
									while (index >= 0 && (lines.get(index).getInstruction() == null || lines.get(index).getInstruction().getOpCode() == 0))
										index--;
									SourceLine prevLine = lines.get(index);
									if (prevLine.getInstruction().getOpCode() == 0x10 || prevLine.getInstruction().getOpCode() == 0x76) {
										lines.set(index, new SourceLine(prevLine.getAddress(), prevLine.getSize()+instruction.getSize(), prevLine.toString(), prevLine.getInstruction()));
										for (int j=index+1; j<lines.size(); j++) {
											SourceLine line2 = lines.get(j);
											if (line2.getSize() > 0)
												lines.set(j, new SourceLine(line2.getAddress()+instruction.getSize(), line2.getSize(), line2.toString(), line2.getInstruction()));
										}
										mapped.set(addr);
										parsingState.prevWasMismatched = false;
										if (startOfPrevInstr.getOpCode() == 0x76)
											parsingState.autoNopAfterHalt = true;
										return readLine (parsingState, parsedLine, addr+instruction.getSize(), indexPrevParsedLineWithSize);
									}
								}
								
							}
							// Falls back to the address held before the label moved addr, if an
							// unmapped instruction with the same opcode sits there.
							if (prevPrevLabel >= 0 && !mapped.get(prevPrevLabel) && getInstruction(prevPrevLabel) != null && getInstruction(prevPrevLabel).getOpCode() == newInstruction.getOpCode()) {
								addr = prevPrevLabel;
								instruction = getInstruction(addr);
							} else {
								ERROR_STREAM.println("Mismatched instruction at " + Integer.toHexString(addr) + " in " + parsedLine +
										": " + instruction + " != " + newInstruction);
								// The first mismatch still advances past the line so matching can
								// continue. A second one in a row gives up the address (-1).
								if (parsingState.prevWasMismatched) {	
									parsingState.prevWasMismatched = false;
									lines.add(new SourceLine(parsedLine.toString()));
									return -1;
								} else {
									parsingState.prevWasMismatched = true;
									lines.add(new SourceLine(parsedLine.toString()));
									return addr + (instruction != null? instruction.getSize(): parsedLine.getSize());
								}
							}
						}
						// After a HALT that had a filler byte, later HALT lines cover that extra
						// byte too.
						if (parsingState.autoNopAfterHalt && instruction.getOpCode() == 0x76) {
							lines.add(new SourceLine(addr, instruction.getSize()+1, parsedLine.toString(), instruction));
							mapped.set(addr, addr+parsedLine.getSize()+1);
							parsingState.prevWasMismatched = false;
							return addr + parsedLine.getSize() + 1;
						} else {
							lines.add(new SourceLine(addr, parsedLine.toString(), instruction));
						}
					} else {
						if (!(sourceMap instanceof CDBSourceMap))
							forceSetData (addr, parsedLine.getSize(), ramRomMap);
						if (!parsedLine.startsWith(memory, addr)) {
							ERROR_STREAM.println("Mismatched byte at " + Integer.toHexString(addr) + " in " + line +
									": " + (addr < memory.length? Integer.toHexString(memory[addr]): "EOF") + " != " + Integer.toHexString(parsedLine.getFirstByte()));
							if (parsingState.prevWasMismatched) {
								parsingState.prevWasMismatched = false;
								lines.add(new SourceLine(parsedLine.toString()));
								return -1;
							} else {
								// On LR35902, mismatches at 0x104..0x14F, the cartridge header,
								// never count towards the two-in-a-row limit.
								if (!(instance instanceof LR35902Disassembler) || addr < 0x104 || addr >= 0x150)
									parsingState.prevWasMismatched = true;
								lines.add(new SourceLine(parsedLine.toString()));
								return addr + parsedLine.getSize();
							}
						} else
							lines.add(new SourceLine(addr, parsedLine.getSize(), parsedLine.toString()));
					}
					mapped.set(addr, addr+parsedLine.getSize());
					parsingState.prevWasMismatched = false;
					return addr + parsedLine.getSize();
				}
				parsingState.beginningOfSection = false;
			}
			// PUSHS saves the current address and POPS restores it.
			if (Character.toUpperCase(lineOnly.charAt(0)) == 'P') {
				if ("POPS".equalsIgnoreCase(lineOnly)) {
					addr = parsingState.returnOrg;
					parsingState.sectionEnd = Integer.MAX_VALUE;
				} else if ("PUSHS".equalsIgnoreCase(lineOnly))
					parsingState.returnOrg = addr;
			}
			if (parsedLine.getSize() == 0 && parsedLine.getLineNumber() >= 0 && parsedLine.getPrefixLength() > 0 && lineOnly.contains("@")) {
				String[] args = lineOnly.split(",\\s?|\\s");
				if (args.length >= 3) {
					if ("ds".equalsIgnoreCase(args[0]) && "-".equals(args[2]))
						addr = parsedLine.getFirstByte();
				}
			}
			if (lineOnly.charAt(0) == '.' || Character.toUpperCase(lineOnly.charAt(0)) == 'S' || Character.toUpperCase(lineOnly.charAt(0)) == 'E') {
				String directive = lineOnly.toUpperCase();
				if (Character.toUpperCase(lineOnly.charAt(0)) == 'S') {
					if (directive.startsWith("SECTION")) {
						parsingState.sectionEnd = Integer.MAX_VALUE;
						parsingState.sectionName = null;
						parsingState.beginningOfSection = true;
						parsingState.indexPrevParsedLineWithSize = -1;
						parsingState.prevLabel = null;
						addr = -1;
						int nameStart = lineOnly.indexOf('"')+1;
						if (nameStart > 0) {
							int nameEnd = lineOnly.substring(nameStart).indexOf('"');
							if (nameEnd >= 0) {
								String name = lineOnly.substring(nameStart, nameStart+nameEnd);
								parsingState.sectionName = name;
								if (sectionProvider != null) {
									addr = sectionProvider.getSectionAddress(name);
									// An end of -1 becomes Integer.MAX_VALUE, i.e. no limit.
									parsingState.sectionEnd = sectionProvider.getSectionEnd(name) & 0x7FFFFFFF;
								}
							}
						}
						// Without a section provider, a bracketed value after ROM0 is used as the
						// address, e.g. "[$150]" gives 0x150. A missing comma masks to
						// Integer.MAX_VALUE, so the bracket may appear anywhere after ROM0.
						if (sectionProvider == null && addr < 0) {
							int pos = directive.indexOf("ROM0");
							if (pos >= 0) {
								int arg = directive.indexOf(',', pos) & 0x7FFFFFFF;
								int bankPos = directive.indexOf('[', pos);
								if (bankPos >= 0 && bankPos < arg) {
									String bankStr = directive.substring(bankPos+1, directive.indexOf(']'));
									int bank = bankStr.charAt(0) == '$'? Integer.parseInt(bankStr.substring(1), 16): Integer.parseInt(bankStr);
									addr = bank;
								}
							}
						}
					}
				} else if (parsingState.returnOrg >= 0 && directive.startsWith(".ENDS")) {
					addr = parsingState.returnOrg;
					parsingState.returnOrg = -1;
					parsingState.sectionEnd = Integer.MAX_VALUE;
				} else if (directive.startsWith(".SECTION")) {
					parsingState.sectionEnd = Integer.MAX_VALUE;
					parsingState.beginningOfSection = true;
					parsingState.indexPrevParsedLineWithSize = -1;
					parsingState.sectionDiscarded = true;
					parsingState.prevLabel = null;
					if (directive.contains("RETURNORG"))
						parsingState.returnOrg = addr;
					if (!directive.contains("FORCE") && !directive.contains("OVERWRITE"))
						addr = -1;
				} else if (directive.startsWith(".AREA")) {
					addr = -1;
					// Data, initialized and BSS areas skip byte matching entirely.
					parsingState.sdccDataArea = directive.contains("DATA") || directive.contains("INITIALIZED") | directive.contains("BSS");
				} else if (directive.startsWith(".RAMSECTION")) {
					addr = -1;
				} else if (directive.startsWith(".STRUCT")) {
					addr = -1;
				} else if (directive.startsWith(".ENDR") || directive.startsWith("ENDR")) {
					return resolveUndeterminedRept(parsingState, line, addr);
				} else if (directive.startsWith(".ENDST")) {
					parsingState.withinDstruct = false;
				} else if (".ASCIITABLE".equals(directive)) {
					addr = -1;
				} else if (directive.startsWith(".BANK")) {
					parsingState.indexPrevParsedLineWithSize = -1;
					// A .BANK line carries the bank in its first byte and the slot in its second.
					parsingState.bank = parsedLine.getFirstByte();
					parsingState.slot = parsedLine.getBytes()[1];
				} else if (directive.startsWith(".SLOT")) {
					parsingState.indexPrevParsedLineWithSize = -1;
					parsingState.bank = -1;
					parsingState.slot = parsedLine.getFirstByte();
				} else if (directive.startsWith(".ORG")) {
					parsingState.indexPrevParsedLineWithSize = -1;
					int org = parsedLine.getFirstByte();
					if (org < 0)
						addr = -1;
					else if (romBankMap == null)
						addr = org;
					else try {
						// A bank outside the map makes the address unknown instead of failing the
						// line.
						addr = romBankMap.resolveAddress (parsingState.bank, org);
					} catch (ArrayIndexOutOfBoundsException e) {
						addr = -1;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace(ERROR_STREAM);
		}
		lines.add(new SourceLine(line));
		return addr;
	}
	
}
