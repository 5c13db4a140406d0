package disassembler;
import assembler.Z80Instruction;
import assembler.Z80ParseResult;
import assembler.Z80SourceLine;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import platform.LabelProvider;
import util.map.HashMap;
import util.map.Map;
import util.set.IntHashSet;

public class Z80Disassembler {
	protected static class Register {
		Value value;
		
		public Register() {
			// A register starts as an unknown value within 0..0xFF.
			value = Value.newUnknownValue(0xFF);
		}
		
		public void setValue(Value value) {
			if (value==null) {
				throw new IllegalArgumentException("value must not be null");
			}
			this.value = value;
		}

		public Value getValue() {
			return value;
		}
		
		public Register(Register r) {
			value = r.value;
		}
		
		void ld(Value operand) {
			setValue(operand);
		}
		
		void ld(Register r) {
			value = r.value;
			// An inverted range cannot be represented, so it is widened to the full byte range.
			if (value.max<value.min) {
				value = value.newValue(0, 255);
			}
		}
		
		void add(Register r) {
			value = value.add(r.value);
			ensureBoundaries();
		}
		
		void add(int i) {
			value = value.add(i);
			ensureBoundaries();
		}
		
		void adc(Address flagSrc, Value zFlag) {
			value = value.adc(zFlag).newSource(flagSrc);
			ensureBoundaries();
		}
		
		void adc(Register r) {
			value = value.adc(r.value);
			ensureBoundaries();
		}
		
		void adc(int i) {
			value = value.adc(i);
			ensureBoundaries();
		}
		
		void add(Address flagSrc, Value zFlag) {
			value = value.add(zFlag).newSource(flagSrc);
			ensureBoundaries();
		}
		
		void sub(Register r) {
			value = value.sub(r.value);
			// A subtraction that can go below zero wraps, so the whole byte range becomes
			// possible.
			if (value.min<0) {
				value = value.newValue(0, 255);
			}
			ensureBoundaries();
		}
		
		void sub(int i) {
			value = value.sub(i);
			if (value.min<0) {
				value = value.newValue(0, 255);
			}
			ensureBoundaries();
		}
		
		void sub(Address flagSrc, Value zFlag) {
			value = value.sub(zFlag).newSource(flagSrc);
			ensureBoundaries();
		}
		
		void inc(boolean del) {
			value = value.inc(del);
			ensureBoundaries();
		}
		
		void dec() {
			value = value.dec();
			ensureBoundaries();
		}
		
		void and(Register r) {
			value = value.and(r.value);
			ensureBoundaries();
		}
		
		void and(int i) {
			value = value.and(i);
		}
		
		void and(Address flagSrc, Value nz) {
			value = value.and(nz).newSource(flagSrc);
		}
		
		void xor(Register r) {
			// XOR of a register with itself is always zero, but only when no source Address is
			// attached; otherwise the general xor keeps the source.
			if (r==this && value.source==null) {
				value = Value.ZERO;
			}
			else {
				value = value.xor(r.value);
			}
		}
		
		void xor(int i) {
			value = value.xor(i);
		}
		
		void xor(Address flagSrc, Value nz) {
			value = value.xor(nz).newSource(flagSrc);
		}
		
		void or(Register r) {
			value = value.or(r.value);
		}
		
		void or(int i) {
			value = value.or(i);
		}
		
		void or(Address flagSrc, Value nz) {
			value = value.or(nz).newSource(flagSrc);
		}
		
		void cpl() {
			// Complementing reverses order, so the new minimum comes from the old maximum. For
			// example, 0x10..0x20 becomes 0xDF..0xEF.
			value = value.newValue((value.getMax()&0xFF)^0xFF, (value.getMin()&0xFF)^0xFF);
		}
		
		void rrca() {
			// Each bound is rotated right by one on its own, with bit 0 moving to bit 7.
			value = value.newValue(((value.getMin()&0b1)<<7)|(value.getMin()>>1), ((value.getMax()&0b1)<<7)|(value.getMax()>>1));
		}
		
		void res(int bit) {
			value = value.resBit(bit);
		}
		
		void set(int bit) {
			value = value.setBit(bit);
		}
		
		void neg() {
			// Masking after negation can leave max below min; that case falls back to the full
			// byte range.
			value = value.neg().and(0xFF);
			if (value.max<value.min) {
				value = value.newValue(0, 255);
			}
		}
		
		void rlc() {
			value = value.rlc().and(0xFF);
		}
		
		void rrc() {
			value = value.rrc();
		}

		void rl() {
			value = value.rl().and(0xFF);
		}
		
		void rr() {
			value = value.rr();
		}
		
		void sla() {
			value = value.sla().and(0xFF);
		}

		void sra() {
			value = value.sra();
		}
		
		void sll() {
			value = value.sll().and(0xFF);
		}
		
		void srl() {
			value = value.srl();
		}
		
		void swap() {
			value = value.swap();
		}
		
		void setSource(Address newSource) {
			value = value.newSource(newSource);
		}
		
		Address getSource() {
			return value.getSource();
		}
		
		void ensureBoundaries() {
			value = value.bound(0, 255);
		}
		
		@Override
		public String toString() {
			return value.toString();
		}
	}
	
	protected static class RegisterPair {
		final Register lo;
		final Register hi;
		Value value;
		
		public RegisterPair(Register hi, Register lo) {
			this(hi, lo, null);
		}
		
		public RegisterPair(Register hi, Register lo, Value value) {
			this.lo = lo;
			this.hi = hi;
			this.value = value;
		}
		
		public void ld(int value, int ss, boolean ram) {
			// Little-endian: lo takes the byte at ss and hi the byte at ss+1. Each byte is marked
			// as ROM or RAM according to ram.
			lo.ld(new Value(value&0xFF, new Address(ss, !ram, ram, false, false)));
			hi.ld(new Value(value>>8, new Address(ss+1, !ram, ram, false, false)));
		}
		
		public void add(RegisterPair rr) {
			if (lo.getValue().isUnique() && hi.getValue().isUnique()) {
				lo.setValue(lo.getValue().newMultiplier(rr.lo.getValue().getMultiplier()));
			}
			Address thisAddress = getSource();
			Address rrAddress = rr.getSource();
			// Decides which operand comes first, which decides whose source Address the sum keeps.
			// A ROM source is preferred over none or RAM; between two ROM sources, the one with
			// the lower minimum wins.
			if (rrAddress!=null && (thisAddress==null || thisAddress.isRamAddress() || (!rrAddress.isRamAddress() && getValue().getMin()<rr.getValue().getMin()))) {
				lo.setValue(rr.lo.getValue().add(lo.getValue()));
				hi.setValue(rr.hi.getValue().add(hi.getValue()));
			}
			else {
				lo.setValue(lo.getValue().add(rr.lo.getValue()));
				hi.setValue(hi.getValue().add(rr.hi.getValue()));
			}
			int min = lo.getValue().getMin();
			int max = lo.getValue().getMax();
			// Carries out of the low byte into the high byte. For example, lo 0xF0 plus 0x20 gives
			// 0x110, so 0x110>>8 adds 1 to hi.
			hi.setValue(hi.getValue().newValue(hi.getValue().getMin()+(min>>8), hi.getValue().getMax()+(max>>8)));
			// The low byte is wrapped to 8 bits only when the result is exact or the addend is
			// exact. Otherwise the range is left for ensureBoundaries to clamp.
			if (min==max || (rr.lo.getValue().isUnique() && rr.hi.getValue().isUnique())) {
				lo.setValue(lo.getValue().newValue(min&0xFF, max&0xFF));
			}
			// The high byte wrapped past 0xFF. An exact value wraps like 16-bit arithmetic; a
			// range that wrapped becomes unknown.
			if (hi.getValue().min>=0x100 && hi.getValue().max>=0x100) {
				if (hi.getValue().isUnique()) {
					hi.setValue(hi.getValue().newValue(hi.getValue().min-0x100, hi.getValue().max-0x100));
				}
				else {
					hi.setValue(hi.getValue().newValue(0, 255));
				}
			}
			ensureBoundaries();
		}
		
		public void addSP() {
			// Adding SP gives an unknown result because SP's value is not tracked here.
			lo.setValue(Value.newUnknownValue(0xFF));
			hi.setValue(Value.newUnknownValue(0xFF));
		}
		
		public void sub(RegisterPair rr) {
			lo.setValue(lo.getValue().sub(rr.lo.getValue()));
			hi.setValue(hi.getValue().sub(rr.hi.getValue()));
			hi.setValue(hi.getValue().newValue(hi.getValue().getMin()+(lo.getValue().getMin()>>8), hi.getValue().getMax()+(lo.getValue().getMax()>>8)));
			ensureBoundaries();
		}
		
		public void inc() {
			Address thisAddress = getSource();
			// A non-unique ROM source cannot be tracked per byte, so only the pair's cached value
			// is replaced. The registers stay unchanged.
			if (thisAddress!=null && thisAddress.isRomAddress() && !thisAddress.isUnique()) {
				value = Value.newCalculatedIncValue(getValue());
			}
			else {
				lo.setValue(lo.getValue().inc());
				// Carries into hi only when lo is exactly 0x100. A range that merely reaches 0x100
				// is clamped by ensureBoundaries instead.
				if (lo.getValue().max>=0x100 && lo.getValue().min==lo.getValue().max) {
					hi.setValue(hi.getValue().inc());
					lo.setValue(lo.getValue().newValue(0, 0));
				}
				ensureBoundaries();
			}
		}
		
		public void dec() {
			Address thisAddress = getSource();
			if (thisAddress!=null && thisAddress.isRomAddress() && !thisAddress.isUnique()) {
				value = Value.newCalculatedDecValue(getValue());
			}
			else {
				// The low byte may borrow. If lo is exactly 0, then 0x1200 becomes 0x11FF. If lo
				// is the range 0..N, hi becomes (hi-1)..hi. If that range wraps, for example hi
				// 0x00 giving 0xFF..0x00, both bytes become fully unknown.
				if (lo.getValue().min==0) {
					int minlo = 0;
					int maxlo = (lo.getValue().max-1)&0xFF;
					int minhi = (hi.getValue().getMin()-1)&0xFF;
					int maxhi = hi.getValue().getMax();
					if (lo.getValue().max==0) {
						minlo = 0xFF;
						maxhi = (maxhi-1)&0xFF;
					}
					else if (maxhi<=minhi) {
						minhi = 0;
						maxhi = 0xFF;
						maxlo = 0xFF;
					}
					hi.setValue(hi.getValue().newValue(minhi, maxhi));
					lo.setValue(lo.getValue().newValue(minlo, maxlo));
				}
				else {
					lo.setValue(lo.getValue().dec());
				}
			}
		}
		
		/**
		 * Swaps the cached pair value as well. Otherwise getValue could return the other pair's
		 * stale cache.
		 */
		public void ex(RegisterPair rr) {
			Value p = hi.getValue();
			hi.setValue(rr.hi.getValue());
			rr.hi.setValue(p);
			p = lo.getValue();
			lo.setValue(rr.lo.getValue());
			rr.lo.setValue(p);
			p = this.value;
			this.value = rr.value;
			rr.value = p;
		}
		
		public void ensureBoundaries() {
			lo.ensureBoundaries();
			hi.ensureBoundaries();
		}

		public Value getValue() {
			// Rebuilds the cache whenever the byte registers no longer agree with it in range,
			// source or multiplier.
			if (value==null || getMinValue()!=value.getMin() || getMaxValue()!=value.getMax() || getSource()!=value.getSource() || lo.getValue().getMultiplier()!=value.getMultiplier()) {
				value = lo.getValue().newValue(getMinValue(), getMaxValue());
			}
			return value;
		}
		
		public int getMinValue() {
			// Precedence gives (hi<<8)|(lo&0xFF). For example, hi 0x12 and lo 0x34 give 0x1234.
			return hi.getValue().getMin()<<8|lo.getValue().getMin()&0xFF;
		}
		
		public int getMaxValue() {
			return hi.getValue().getMax()<<8|lo.getValue().getMax()&0xFF;
		}
		
		public boolean isHighValueUnique() {
			return hi.getValue().isUnique();
		}

		public boolean isRAMsource() {
			Address src = getSource();
			if (src!=null && src.isRamAddress()) {
				return true;
			}
			return false;
		}
		
		public boolean isROMsource() {
			Address src = getSource();
			if (src!=null && !src.isRamAddress()) {
				return true;
			}
			return false;
		}
		
		public boolean hasMultipleSources() {
			Address src = getSource();
			if (src!=null && src.getMax()>src.getMin()) {
				return true;
			}
			return false;
		}
		
		public Address getSource() {
			if (hi.getSource()!=null && lo.getSource()!=null) {
				// The pair has a combined source only if hi was loaded from the byte just after
				// lo. A delta of 0 is also accepted while lo's source range stays under 0x100.
				int delta = hi.getSource().getMin()+hi.getSource().getOffset()-(lo.getSource().getMin()+lo.getSource().getOffset());
				if (delta==1 || (delta==0 && lo.getSource().getMax()-lo.getSource().getMin()<0x100)) {
					return lo.getSource();
				}
			}
			return null;
		}
		
		public Address getHighSource() {
			return hi.getSource();
		}
		
		@Override
		public String toString() {
			if (getSource()!=null) {
				return getValue().toString();
			}
			return new StringBuilder("(").append(hi).append(", ").append(lo).append(")").toString();
		}
	}
	
	public static class Reference implements Comparable<Reference> {
		protected final int address;
		
		protected Reference(int address) {
			this.address = address;
		}
		
		public int getAddress() {
			return address;
		}
		
		public boolean isCode() {
			return Z80Disassembler.isCode(address);
		}
		
		public int getLabelAddress(LabelProvider labelProvider) {
			int labelAddress = address;
			// Walks backwards from this address to the nearest usable label. A label whose only
			// recorded referrer is this address itself is passed over. Because && binds tighter
			// than ||, the labelAddress>=0 guard covers only the first group, not the
			// isSubInstructionByte or empty-label terms.
			while (labelAddress>=0 && (!hasLabel(labelAddress) || (seen.get(labelAddress)!=null && seen.get(labelAddress).size()==1 && seen.get(labelAddress).contains(address))) && !hasDataLabel(labelAddress) || isSubInstructionByte(labelAddress) || labelProvider.getLabels(labelAddress).isEmpty()) {
				labelAddress--;
			}
			return labelAddress;
		}
		
		public Collection<Reference> getChildren(LabelProvider labelProvider) {
			TreeSet<Reference> references = new TreeSet<>();
			IntHashSet seens = null;
			if (Z80Disassembler.isCode(address)) {
				// With no referrers recorded at this exact address, the referrers of its label
				// address are used instead.
				seens = seen.get(address);
				if (seens==null) {
					int lblAddr = getLabelAddress(labelProvider);
					if (lblAddr>=0) {
						seens = seen.get(lblAddr);
					}
				}
			}
			else {
				seens = dataSeen.get(address);
				if (seens==null) {
					int lblAddr = getLabelAddress(labelProvider);
					if (lblAddr>=0) {
						seens = dataSeen.get(lblAddr);
					}
				}
			}
			if (seens!=null) {
				for (int s:seens.keys()) {
					references.add(new Reference(s));
				}
			}
			return Collections.unmodifiableSet(references);
		}
		
		@Override
		public int compareTo(Reference r) {
			return Integer.compare(address, r.address);
		}
	}
	
	public static class RamReference extends Reference {

		RamReference(int address) {
			super(address);
		}
		
		@Override
		public int getLabelAddress(LabelProvider labelProvider) {
			// A negative label address marks this as RAM, so no ROM label lookup applies. Each
			// reference kind uses its own negative marker.
			return -1;
		}

		@Override
		public Collection<Reference> getChildren(LabelProvider labelProvider) {
			TreeSet<Reference> references = new TreeSet<>();
			IntHashSet seens = ramSeen.get(address);
			if (seens!=null) {
				for (int s:seens.keys()) {
					references.add(new Reference(s));
				}
			}
			return Collections.unmodifiableSet(references);
		}
	}
	
	public static class SramReference extends Reference {

		SramReference(int address) {
			super(address);
		}
		
		@Override
		public int getLabelAddress(LabelProvider labelProvider) {
			return -2;
		}
		
		@Override
		public Collection<Reference> getChildren(LabelProvider labelProvider) {
			TreeSet<Reference> references = new TreeSet<>();
			IntHashSet seens = sramSeen.get(address);
			if (seens!=null) {
				for (int s:seens.keys()) {
					references.add(new Reference(s));
				}
			}
			return Collections.unmodifiableSet(references);
		}
	}
	
	public static class PortReference extends Reference {
		private final boolean includeInput;
		private final boolean includeOutput;
		
		PortReference(int address, boolean includeInput, boolean includeOutput) {
			super(address);
			this.includeInput = includeInput;
			this.includeOutput = includeOutput;
		}
		
		@Override
		public int getLabelAddress(LabelProvider labelProvider) {
			return -3;
		}
		
		@Override
		public Collection<Reference> getChildren(LabelProvider labelProvider) {
			TreeSet<Reference> references = new TreeSet<>();
			IntHashSet seens = portSeen.get(address);
			if (seens!=null) {
				for (int s:seens.keys()) {
					// Only referrers in code are listed. They are filtered by whether each one
					// reads or writes this port.
					if (!Z80Disassembler.isCode(s)) {
						continue;
					}
					if (includeInput && includeOutput
						|| includeInput && isPortRead(address, s)
						|| includeOutput && !isPortRead(address, s)) {
						references.add(new Reference(s));
					}
				}
			}
			return Collections.unmodifiableSet(references);
		}
	}
	
	private static class ParsingState {
		final Z80ParseResult parseResult;
		final List<SourceLine> lines;
		/**
		 * Kept in descending index order so that inserting at a higher index first leaves the
		 * lower insertion indexes still valid.
		 */
		final java.util.Map<Integer, List<SourceLine>> undeterminedRepts = new TreeMap<>(Collections.reverseOrder());
		final Set<String> sectionMapped = new HashSet<>();
		private int getLengthOfCommonPrefix(assembler.Section section, List<assembler.Section> list) {
			if (section==null || list==null) {
				return 0;
			}
			int maxLength = 0;
			List<Z80SourceLine> myLines = parseResult.getLines();
			int indexOfLineWithSize = indexOfLineWithSize(section);
			if (indexOfLineWithSize<0) {
				return maxLength;
			}
			for (assembler.Section other:list) {
				// The section itself and sections already mapped are never compared.
				if (other!=section && !sectionMapped.contains(other.getName().toString())) {
					int prefixLength = 0;
					int otherIndexOfLineWithSize = indexOfLineWithSize(other);
					int i = indexOfLineWithSize;
					// Steps both sections in parallel through their sized lines and counts how
					// many match in a row. It stops at the first mismatch or when either section
					// runs out of sized lines.
					for (int j=otherIndexOfLineWithSize; i>=0 && j>=0 && myLines.get(i).matchesPrefix(myLines.get(j)); i=indexOfLineWithSize(section, i+1), j=indexOfLineWithSize(other, j+1), prefixLength++);
					if (prefixLength>maxLength) {
						maxLength = prefixLength;
					}
				}
			}
			return maxLength;
		}
		private int adjustRGBDSsectionSize(assembler.Section section) {
			int sectionSize = section.getSize();
			// Only the LR35902 disassembler adjusts the size; all others use the section size
			// unchanged.
			if (!(instance instanceof LR35902Disassembler)) {
				return sectionSize;
			}
			List<Z80SourceLine> myLines = parseResult.getLines();
			for (int i=section.getBegin(); i<section.getEnd(); i++) {
				Z80Instruction inst = myLines.get(i).getInstruction();
				if (inst==null) {
					continue;
				}
				// Masking bit 4 lets two opcodes match one test: 0xEA&0xEF and 0xFA&0xEF both give
				// 0xEA.
				int opcode = inst.getOpCode()&0xEF;
				if (opcode==0xEA) {
					sectionSize--;
				}
			}
			// A negative result is logged and the unadjusted size is used instead.
			if (sectionSize<0) {
				System.err.println(new StringBuilder("Reduced size of section ").append(section.getName()).append(" from ").append(section.getSize()).append(" to ").append(sectionSize).toString());
				return section.getSize();
			}
			return sectionSize;
		}
		public ParsingState(Z80ParseResult parseResult, List<SourceLine> lines) {
			super();
			this.parseResult = parseResult;
			this.lines = lines;
		}
		public void putUndeterminedRept(int index, List<SourceLine> content) {
			undeterminedRepts.put(index, content);
		}

		public void resolveUndeterminedRepts() {
			for (java.util.Map.Entry<Integer, List<SourceLine>> put:undeterminedRepts.entrySet()) {
				lines.addAll(put.getKey(), put.getValue());
			}
		}
	}
	
	public static class SourceLine {
		private final int address;
		private final int size;
		private final String line;
		private final Z80Instruction inst;
		public static final SourceLine EMPTY_LINE = new SourceLine();
		public static final SourceLine DISASSEMBLING = new SourceLine("Disassembling...");
		public static final SourceLine DISASSEMBLY_HEAD_COMMENT = new SourceLine("; This disassembly was created using Emulicious (https://www.retro-debugger.example)");
		public static final SourceLine PORTS_HEAD_COMMENT = new SourceLine("; Ports");

		SourceLine(int address, int size, String line, Z80Instruction inst) {
			// Unaddressed lines must have size 0, and addressed lines must have a positive size of
			// at most 0x8000.
			if (address<0 && size>0) {
				throw new IllegalArgumentException(new StringBuilder("If address < 0 size must be 0 but was ").append(size).append(" in ").append(line).toString());
			}
			if (address>=0 && size<=0) {
				throw new IllegalArgumentException(new StringBuilder("Size must not be <= 0 for any line with an address but was ").append(size).append(" in ").append(line).toString());
			}
			if (size>0x8000) {
				throw new IllegalArgumentException(new StringBuilder("Size too large (").append(size).append(") in line: ").append(line).toString());
			}
			this.address = address;
			this.line = line;
			this.inst = inst;
			this.size = size;
		}
		
		SourceLine(int address, String line, Z80Instruction inst) {
			this(address, inst.getSize(), line, inst);
		}
		
		SourceLine(int address, int size, String line) {
			this(address, size, line, null);
		}
		
		public SourceLine(String line) {
			this(-1, 0, line);
		}
		
		private SourceLine() {
			this("");
		}

		public int getAddress() {
			return address;
		}

		public int getSize() {
			return size;
		}
		
		public Z80Instruction getInstruction() {
			return inst;
		}
		
		@Override
		public String toString() {
			return line;
		}
	}
	
	final static class RamCodeWrite {
		private final int address;
		private final int romAddress;
		private final int fromAddress;
		private final State state;
		
		public RamCodeWrite(int address, int romAddress, int fromAddress, State state) {
			this.address = address;
			this.romAddress = romAddress;
			this.fromAddress = fromAddress;
			// The stored state is the unmodifiable form, so later changes made through the
			// returned state are not possible.
			this.state = unmodifiableState(state);
		}

		public int getAddress() {
			return address;
		}

		public int getRomAddress() {
			return romAddress;
		}

		public int getFromAddress() {
			return fromAddress;
		}

		public State getState() {
			return state;
		}
	}
	
	protected static Z80Disassembler instance;
	
	protected static HashMap<IntHashSet> seen;
	protected static HashMap<IntHashSet> dataSeen;
	protected static HashMap<IntHashSet> ramSeen;
	protected static HashMap<IntHashSet> sramSeen;
	protected static HashMap<IntHashSet> portSeen;
	
}
