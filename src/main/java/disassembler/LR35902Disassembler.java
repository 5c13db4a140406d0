package disassembler;

import assembler.LR35902Instruction;
import assembler.Z80Instruction;

import components.cartridge.GBCartridge;
import components.cpu.CpuInfo;

import java.util.List;

import system.RamRomMap;

import util.deque.IntDeque;
import util.map.Map;

/**
 * The disassembler of Game Boy code. It starts at $0100 and the interrupt handlers, sees the banks of the cartridge
 * in one slot at $4000, RAM from $C000 (echoed from $E000) and in HRAM from $FF80, and the I/O registers from $FF00 as
 * ports. It knows the instructions the Game Boy CPU has in the place of the Z80's.
 */
public class LR35902Disassembler extends Z80Disassembler {

	/** the start and the interrupt handlers: VBlank, STAT, timer, serial and joypad */
	private static final int[] ENTRY_POINTS = { 0x0100, 0x0040, 0x0048, 0x0050, 0x0058, 0x0060 };

	/**
	 * The machine cycles of each opcode, as "taken/not taken" where they differ; unprefixed, then CB for the
	 * operations on registers and on (HL) (BIT on (HL) takes 3).
	 */
	private static final String[] CYCLES = {
			"1 3 2 2 1 1 2 1 5 2 2 2 1 1 2 1", "1 3 2 2 1 1 2 1 3 2 2 2 1 1 2 1",
			"3/2 3 2 2 1 1 2 1 3/2 2 2 2 1 1 2 1", "3/2 3 2 2 3 3 3 1 3/2 2 2 2 1 1 2 1",
			"1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1", "1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1",
			"1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1", "2 2 2 2 2 2 1 2 1 1 1 1 1 1 2 1",
			"1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1", "1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1",
			"1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1", "1 1 1 1 1 1 2 1 1 1 1 1 1 1 2 1",
			"5/2 3 4/3 4 6/3 4 2 4 5/2 4 4/3 1 6/3 6 2 4", "5/2 3 4/3 1 6/3 4 2 4 5/2 4 4/3 1 6/3 1 2 4",
			"3 3 2 1 1 4 2 4 4 1 4 1 1 1 2 4", "3 3 2 1 1 4 2 4 3 2 4 1 1 1 2 4" };

	private static final CpuInfo CPU_INFO = new CpuInfo() {

		private int cycles(int opcode, int prefix, int taken) {
			if (prefix == 0xCB) {
				// For CB opcodes, register operations take 8 T-states, BIT n,(HL) takes 12, and
				// other (HL) operations take 16.
				return (opcode & 7) != 6 ? 8 : (opcode & 0xC0) == 0x40 ? 12 : 16;
			}
			// The row comes from the high nibble and the column from the low. For example, $20
			// reads "3/2" from row 2, column 0.
			String[] choices = CYCLES[opcode >> 4 & 0xF].split(" ")[opcode & 0xF].split("/");
			// Machine cycles times 4 give T-states. Index 0 picks the taken time and index 1 the
			// not-taken time; a single figure serves both. For example, "3/2" gives 12 or 8.
			return 4 * Integer.parseInt(choices[Math.min(taken, choices.length - 1)]);
		}

		@Override
		public int getMinCycles(int opcode, int prefix) {
			// This picks the not-taken time, which is the smaller one.
			return cycles(opcode, prefix, 1);
		}

		@Override
		public int getMaxCycles(int opcode, int prefix) {
			// This picks the taken time, which is the larger one.
			return cycles(opcode, prefix, 0);
		}
	};

	/** RET, standing for RETI */
	private static final Z80Instruction RET = Z80Instruction.parse(new int[] { 0xC9 }, 0);

	/**
	 * Makes the Game Boy disassembler the one used.
	 */
	public static Z80Disassembler createInstance() {
		// This flag is cleared on every call, even when a Game Boy instance already exists.
		msx_2 = false;
		if (!(instance instanceof LR35902Disassembler)) {
			// Any other disassembler is cleaned up before it is replaced. An existing Game Boy
			// instance is reused as it is.
			cleanUp();
			instance = new LR35902Disassembler();
		}
		return instance;
	}

	/**
	 * Writes the cartridge header, $0104 to $014F, as data with what each part is.
	 */
	public static void writeGBcartridgeHeader(List<SourceLine> lines, GBCartridge cartridge, int[] memory) {
		lines.add(new SourceLine("; Cartridge header"));
		// Each part runs from start up to, but not including, end. Together the parts cover $0104
		// to $014F with no gap.
		writeHeaderPart(lines, memory, 0x104, 0x134, "Nintendo logo");
		writeHeaderPart(lines, memory, 0x134, 0x144, "Title");
		writeHeaderPart(lines, memory, 0x144, 0x146, "New licensee code");
		writeHeaderPart(lines, memory, 0x146, 0x147, "SGB flag");
		writeHeaderPart(lines, memory, 0x147, 0x148, "Cartridge type");
		writeHeaderPart(lines, memory, 0x148, 0x149, "ROM size");
		writeHeaderPart(lines, memory, 0x149, 0x14A, "RAM size");
		writeHeaderPart(lines, memory, 0x14A, 0x14B, "Destination code");
		writeHeaderPart(lines, memory, 0x14B, 0x14C, "Old licensee code");
		writeHeaderPart(lines, memory, 0x14C, 0x14D, "Version");
		writeHeaderPart(lines, memory, 0x14D, 0x14E, "Header checksum");
		writeHeaderPart(lines, memory, 0x14E, 0x150, "Global checksum");
		lines.add(SourceLine.EMPTY_LINE);
	}

	private static void writeHeaderPart(List<SourceLine> lines, int[] memory, int start, int end, String name) {
		lines.add(new SourceLine("; " + name));
		// Each data line holds at most 16 bytes, so the 48-byte logo gives three lines.
		for (int i = start; i < end; i += 16) {
			int lineEnd = Math.min(end, i + 16);
			// Each line records its start address and byte count, so it maps back to those header
			// bytes.
			lines.add(new SourceLine(i, lineEnd - i, "\t" + getDataBlockLine(memory, defaultRamRomMap, i, lineEnd, 1, null, null)));
		}
	}

	@Override
	protected Z80Instruction getInstruction(int[] memory, int address) {
		// Decoded instructions are reused only when memory is as long as the decoded code.
		// Otherwise the bytes are decoded again.
		if (code != null && memory.length == code.length) {
			Z80Instruction instruction = getInstruction(address);
			if (instruction != null) {
				return instruction;
			}
		}
		return LR35902Instruction.parse(memory, address);
	}

	@Override
	protected CpuInfo getCpuInfo() {
		return CPU_INFO;
	}

	@Override
	protected int[] getEntryPoints() {
		return ENTRY_POINTS;
	}

	@Override
	protected int getMaxEntryPoint() {
		// $0100 is the highest address in the entry point list.
		return ENTRY_POINTS[0];
	}

	/**
	 * Only the interrupt handlers may be missing.
	 */
	@Override
	protected boolean isEntryPointOptional(int address) {
		return address != ENTRY_POINTS[0];
	}

	/**
	 * RST $00 is an ordinary call on the Game Boy, which doesn't start there.
	 */
	@Override
	protected boolean allowRST0H() {
		return true;
	}

	@Override
	protected boolean allowRST38H() {
		return false;
	}

	@Override
	protected boolean hasBank2() {
		// There is only one switchable slot, at $4000.
		return false;
	}

	@Override
	protected boolean hasBank3() {
		return false;
	}

	/**
	 * All banks but the first are seen at $4000.
	 */
	@Override
	protected int getDefaultSlot() {
		return 1;
	}

	@Override
	protected boolean isRAMaddress(int address) {
		// This covers work RAM, its echo up to $FDFF, and HRAM from $FF80 to $FFFE. $FE00 to $FF7F
		// and $FFFF are not RAM here.
		return address >= 0xC000 && address < 0xFE00 || address >= 0xFF80 && address < 0xFFFF;
	}

	@Override
	protected boolean isMirrorAddress(int address) {
		// The echo area, $E000 to $FDFF, repeats $C000 to $DDFF.
		return address >= 0xE000 && address < 0xFE00;
	}

	@Override
	protected int mapMirrorAddress(int address) {
		// For example, $E123 maps to $C123.
		return address - 0x2000;
	}

	@Override
	protected int mapRAMaddress(int address) {
		// Echo addresses fold down to their copy from $C000, and all others are kept as they are.
		return isMirrorAddress(address) ? mapMirrorAddress(address) : address;
	}

	/**
	 * The I/O registers from $FF00 to $FF7F and the interrupt enable register at $FFFF.
	 */
	@Override
	protected boolean isPortAddress(int address) {
		return address >= 0xFF00 && address < 0xFF80 || address == 0xFFFF;
	}

	@Override
	protected int mapPortAddress(int port) {
		// Only the low byte names the port, so $FF44 becomes $44 and $FFFF becomes $FF.
		return port & 0xFF;
	}

	/**
	 * An operand of LDH stands for $FF00 plus it: it gets the label of that port or of that HRAM.
	 */
	@Override
	protected String injectByteSymbol(int source, Z80Instruction instruction, String returnString, int b, RamRomMap map, Map<List<Symbols.Symbol>> symbols, Map<String> portLabels) {
		// Opcode AND $EF matches both LDH forms, $E0 and $F0. Only an HRAM target is handled here,
		// and ports go to the Z80 code.
		if ((instruction.getOpCode() & 0xEF) == 0xE0 && isRAMaddress(0xFF00 | b)) {
			Symbols.Symbol symbol = Symbols.findRAMSymbol(0xFF00 | b, symbols);
			// Without a symbol, a made-up label is used only if the byte was seen from this
			// source.
			if (symbol != null || isRAMseen(0xFF00 | b, source)) {
				// The hex text of b, with its first character dropped, is replaced by the label.
				return replace(returnString, assembler.HexStrings.PREFIXED_HEX_STRINGS[b].substring(1), symbol != null ? symbol.getLabel() : String.format(FORMAT_RAM_LABEL, 0xFF00 | b));
			}
		}
		return super.injectByteSymbol(source, instruction, returnString, b, map, symbols, portLabels);
	}

	/**
	 * A STOP takes the byte after it, as assemblers write it with one.
	 */
	@Override
	protected int writeInstruction(List<SourceLine> sourceLines, int address, RamRomMap ramRomMap, Z80Instruction instruction, Map<List<Symbols.Symbol>> symbols, java.util.BitSet romSymbols, java.util.BitSet ramSymbols,
			java.util.BitSet dataSeen, Map<String> portLabels) {
		int next = super.writeInstruction(sourceLines, address, ramRomMap, instruction, symbols, romSymbols, ramSymbols, dataSeen, portLabels);
		// This is null when the next address holds no decoded instruction.
		Z80Instruction following = getInstruction(next);
		// The merge happens only when a NOP follows and it has no label, so no label on that byte
		// is hidden.
		if (instruction.getOpCode() == 0x10 && following != null && following.getOpCode() == 0 && !hasLabel(next)) {
			SourceLine line = sourceLines.get(sourceLines.size() - 1);
			// The line is widened to 2 bytes to cover the padding byte, and the NOP is then
			// skipped.
			sourceLines.set(sourceLines.size() - 1, new SourceLine(address, 2, line.toString(), instruction));
			return next + 1;
		}
		return next;
	}

	@Override
	protected int analyzeInstruction(DisassemblerState dis, Z80Instruction op, int addr, Z80Instruction previous, State st, int handler, int[] last, IntDeque ownPaths, int depth) {
		int[] memory = dis.memory;
		RamRomMap map = dis.ramRomMap;
		Register[] regs = st.getRegs();
		RegisterPair[] pairs = st.getRegPairs();
		// addr is the address after the instruction, so pc is where it starts.
		int pc = addr - op.getSize();
		switch (op.getOpCode()) {
		case 0x08: // LD (nn),SP
			LD_nn_SP(op, st);
			return addr;
		case 0x10: // STOP
			// STOP changes no tracked state, and its padding byte is handled when writing.
			return addr;
		case 0x22: // LD (HL+),A
		case 0x32: // LD (HL-),A
			// The store uses HL before HL moves, as the CPU does.
			WRITE_BYTE(memory, map, pairs[2].getValue(), regs[7].getValue(), st);
			if (op.getOpCode() == 0x22) {
				pairs[2].inc();
			} else {
				pairs[2].dec();
			}
			return addr;
		case 0x2A: // LD A,(HL+)
		case 0x3A: // LD A,(HL-)
			// The read uses HL before HL moves, as the CPU does.
			regs[7].setValue(READ_BYTE(memory, map, pairs[2].getValue(), st));
			if (op.getOpCode() == 0x2A) {
				pairs[2].inc();
			} else {
				pairs[2].dec();
			}
			return addr;
		case 0xD9: // RETI
			// This is followed as the Z80 RET, opcode $C9.
			return super.analyzeInstruction(dis, RET, addr, previous, st, handler, last, ownPaths, depth);
		case 0xE0: // LDH (n),A
		case 0xF0: { // LDH A,(n)
			// The operand is the low byte, so $44 reaches $FF44.
			int address = 0xFF00 | op.getArg();
			Value pointer = new Value(address, toAddress(pc, map, st));
			// A port is marked by its low byte, and HRAM by its full address as one byte.
			if (isPortAddress(address)) {
				markPortSeen(mapPortAddress(address), pc);
			} else if (isRAMaddress(address)) {
				markRAMseen(address, pc, 1);
			}
			if (op.getOpCode() == 0xE0) {
				WRITE_BYTE(memory, map, pointer, regs[7].getValue(), st);
			} else {
				regs[7].setValue(READ_BYTE(memory, map, pointer, st));
			}
			return addr;
		}
		case 0xE2: // LD ($FF00+C),A
			// C selects the port, and the value written is not tracked.
			markPortSeen(regs[1].getValue());
			return addr;
		case 0xF2: // LD A,($FF00+C)
			markPortSeen(regs[1].getValue());
			// The port's value can't be known, so A becomes an unknown byte.
			regs[7].setValue(Value.newUnknownValue(0xFF));
			return addr;
		case 0xE8: // ADD SP,e
			st.addToSP(op.getArg());
			// SP and retAddressStackPos change by e with opposite signs.
			dis.retAddressStackPos -= op.getArg();
			return addr;
		case 0xF8: // LD HL,SP+e
			// H and L each get SP+e as a stack pointer value, and HL's own value is then cleared.
			regs[4].setValue(Value.newStackPointerValue(op.getArg()));
			regs[5].setValue(Value.newStackPointerValue(op.getArg()));
			pairs[2].value = null;
			return addr;
		case 0xEA: // LD (nn),A, in the place of the Z80's LD (nn),A
			// This is rewritten as the Z80 opcode $32 with nn low byte first, so $C123 becomes 32
			// 23 C1.
			return super.analyzeInstruction(dis, Z80Instruction.parse(new int[] { 0x32, op.getArg() & 0xFF, op.getArg() >> 8 }, 0), addr, previous, st, handler, last, ownPaths, depth);
		case 0xFA: // LD A,(nn)
			// This is rewritten as the Z80 opcode $3A with nn low byte first.
			return super.analyzeInstruction(dis, Z80Instruction.parse(new int[] { 0x3A, op.getArg() & 0xFF, op.getArg() >> 8 }, 0), addr, previous, st, handler, last, ownPaths, depth);
		default:
			// CB $30 to $37 are SWAP here, where the Z80 has other operations.
			if ((op.getOpCode() & 0xFFF8) == 0xCB30) { // SWAP
				int register = op.getOpCode() & 7;
				// Register 6 stands for (HL): the byte is read, swapped and written back.
				if (register == 6) {
					WRITE_BYTE(memory, map, pairs[2].getValue(), READ_BYTE(memory, map, pairs[2].getValue(), st).swap(), st);
				} else {
					regs[register].swap();
				}
				return addr;
			}
			// All other opcodes are left to the Z80 analysis.
			return super.analyzeInstruction(dis, op, addr, previous, st, handler, last, ownPaths, depth);
		}
	}
}
