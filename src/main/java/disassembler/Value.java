package disassembler;

import java.util.Objects;

/**
 * A value the analysis knows as a range from min to max, with the address it was read from (its source, null if it
 * wasn't read from memory). The multiplier is the step between the values the range stands for (2 for an index
 * doubled to step through a table of words), the offset what was added to the value since it was read, and a stack
 * pointer value stands for the stack pointer plus its offset. Values are never changed; each operation makes a new
 * one.
 */
public class Value {

	public static final Value ZERO = new Value(0), ONE = new Value(1), TWO = new Value(2);

	/**
	 * For a unique value, min equals max. Operations on ranges widen the bounds so that they still
	 * cover every result.
	 */
	final int min, max;
	final Address source;
	final int multiplier;
	final int offset;
	final boolean stackPointer;

	public Value(int value) {
		this(value, null);
	}

	public Value(int value, Address source) {
		this(value, value, source, 1, 0, false);
	}

	Value(int min, int max, Address source, int multiplier, int offset, boolean stackPointer) {
		this.min = min;
		this.max = max;
		this.source = source;
		this.multiplier = multiplier;
		this.offset = offset;
		this.stackPointer = stackPointer;
	}

	/**
	 * Makes a value of the same kind as this one; an address stays an address.
	 */
	Value create(int min, int max, Address source, int multiplier, int offset, boolean stackPointer) {
		return new Value(min, max, source, multiplier, offset, stackPointer);
	}

	/**
	 * Returns a value anywhere from 0 to max.
	 */
	public static Value newUnknownValue(int max) {
		return newUnknownValue(null, max);
	}

	public static Value newUnknownValue(Address source, int max) {
		return new Value(0, max, source, 1, 0, false);
	}

	/**
	 * Returns the stack pointer plus the given offset.
	 */
	static Value newStackPointerValue(int offset) {
		return new Value(0, 0, null, 1, offset, true);
	}

	/**
	 * Returns the value plus one, as a pair of registers counts up.
	 */
	public static Value newCalculatedIncValue(Value value) {
		return value.add(1);
	}

	public static Value newCalculatedDecValue(Value value) {
		return value.add(-1);
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	public Address getSource() {
		return source;
	}

	public int getMultiplier() {
		return multiplier;
	}

	public int getOffset() {
		return offset;
	}

	public boolean isUnique() {
		return min == max;
	}

	public boolean isStackPointerValue() {
		return stackPointer;
	}

	public Value newValue(int min, int max) {
		return create(min, max, source, multiplier, offset, stackPointer);
	}

	public Value newSource(Address source) {
		return create(min, max, source, multiplier, offset, stackPointer);
	}

	public Value newMultiplier(int multiplier) {
		return create(min, max, source, multiplier, offset, stackPointer);
	}

	/**
	 * Maps an address seen through a slot to the ROM: the bank times the bank size plus the address within the slot.
	 */
	public Value mapToBank(int bank, int bankSize) {
		// Only min is reduced into the slot, so the width of the range is kept. For example, bank
		// 3, size $4000 and $8123-$8125 give $C123-$C125.
		int mapped = bank * bankSize + min % bankSize;
		return newValue(mapped, mapped + max - min);
	}

	/**
	 * Makes the value fit from lo to hi: a single value or a range that wrapped as a whole wraps around, any other
	 * range out of bounds becomes the whole range.
	 */
	public Value bound(int lo, int hi) {
		if (min >= lo && max <= hi) {
			return this;
		}
		int span = hi - lo + 1;
		// Equal wrap counts for min and max mean the whole range wrapped together. For example, lo
		// 0, hi $FF and $100-$105 give $00-$05, but $FE-$101 gives $00-$FF.
		if (Math.floorDiv(min - lo, span) == Math.floorDiv(max - lo, span)) {
			int wrapped = lo + Math.floorMod(min - lo, span);
			return newValue(wrapped, wrapped + max - min);
		}
		return newValue(lo, hi);
	}

	/**
	 * Adds a value. A value added to itself (the same source) multiplies; otherwise the sum keeps this value's source,
	 * which records the other source as the index added to it.
	 */
	public Value add(Value value) {
		// A value read from one address and added to itself steps by both multipliers. For
		// example, x+x steps by 2 through a table of words.
		if (source != null && source.equals(value.source)) {
			return create(min + value.min, max + value.max, source, multiplier + value.multiplier, offset, stackPointer);
		}
		Address newSource = source != null && value.source != null ? source.newAdditional(value.source) : source;
		return create(min + value.min, max + value.max, newSource, multiplier, offset, stackPointer);
	}

	public Value add(int value) {
		// Adding a constant is tracked in the offset, so what was added since the read stays
		// known.
		return create(min + value, max + value, source, multiplier, offset + value, stackPointer);
	}

	/**
	 * Adds a value and the carry, which may be set or not.
	 */
	public Value adc(Value value) {
		Value sum = add(value);
		// The carry may or may not be set, so only max grows by one.
		return sum.newValue(sum.min, sum.max + 1);
	}

	public Value adc(int value) {
		return newValue(min + value, max + value + 1);
	}

	public Value sub(Value value) {
		// Interval subtraction: the lowest result takes the other's max, and the highest takes its
		// min.
		return newValue(min - value.max, max - value.min);
	}

	public Value sub(int value) {
		return create(min - value, max - value, source, multiplier, offset - value, stackPointer);
	}

	public Value inc() {
		// Only a stack pointer value tracks the increment in its offset.
		return create(min + 1, max + 1, source, multiplier, stackPointer ? offset + 1 : offset, stackPointer);
	}

	/**
	 * Increments, or, if the increment may have been jumped over, gives either value.
	 */
	public Value inc(boolean maybeSkipped) {
		// Either value may be seen, so the range spans both the old and the incremented value.
		return maybeSkipped ? newValue(min, max + 1) : inc();
	}

	public Value dec() {
		return create(min - 1, max - 1, source, multiplier, stackPointer ? offset - 1 : offset, stackPointer);
	}

	public Value neg() {
		// Negating swaps the bounds, so min stays below max.
		return newValue(-max, -min);
	}

	/** Returns the lowest number of all ones in binary that is at least the given one. */
	private static int ones(int value) {
		// For example, 5 gives 7 and 8 gives 15. Zero and negatives give 0.
		return value <= 0 ? 0 : Integer.highestOneBit(value) * 2 - 1;
	}

	public Value and(Value value) {
		if (isUnique() && value.isUnique()) {
			return newValue(min & value.min, min & value.min);
		}
		// For non-negative ranges, AND cannot exceed the smaller max but can drop to 0.
		return newValue(0, Math.max(0, Math.min(max, value.max)));
	}

	public Value and(int mask) {
		if (isUnique()) {
			return newValue(min & mask, min & mask);
		}
		// A mask of all ones that covers the whole range changes no value, so the source and
		// multiplier are kept.
		if (min >= 0 && max <= mask && ones(mask) == mask) {
			return this;
		}
		return newValue(0, Math.max(0, Math.min(max, mask)));
	}

	public Value or(Value value) {
		if (isUnique() && value.isUnique()) {
			return newValue(min | value.min, min | value.min);
		}
		// OR is never below the larger min, and never sets a bit above the highest one of either
		// max.
		return newValue(Math.max(min, value.min), ones(max | value.max));
	}

	public Value or(int value) {
		return or(new Value(value));
	}

	public Value xor(Value value) {
		if (isUnique() && value.isUnique()) {
			return newValue(min ^ value.min, min ^ value.min);
		}
		return newValue(0, ones(max | value.max));
	}

	public Value xor(int value) {
		return xor(new Value(value));
	}

	/**
	 * Shifts or rotates left. A byte below $80 is doubled (the carry or bit shifted in may add one), which also doubles
	 * the step of its values.
	 */
	private Value left(int in) {
		if (isUnique()) {
			// The bit shifted out is kept as bit 8. When in is -1, the bit shifted in is not
			// known, so both results are possible.
			int shifted = min << 1 & 0x1FE;
			return in < 0 ? newValue(shifted, shifted | 1) : newValue(shifted | in, shifted | in);
		}
		if (min >= 0 && max < 0x80) {
			// An unknown bit in (-1) adds 0 to min and 1 to max. Doubling also doubles the step of
			// the values.
			return create(min << 1 | Math.max(in, 0), max << 1 | Math.abs(in), source, multiplier * 2, offset, stackPointer);
		}
		return newValue(0, 0xFF);
	}

	/**
	 * Shifts or rotates right; in is the bit shifted into bit 7, -1 if not known.
	 */
	private Value right(int in) {
		if (isUnique()) {
			// The value is masked to a byte first, so bits above bit 7 never shift in.
			int shifted = (min & 0xFF) >> 1;
			return in < 0 ? newValue(shifted, shifted | 0x80) : newValue(shifted | in << 7, shifted | in << 7);
		}
		if (in == 0 && min >= 0 && max <= 0xFF) {
			return newValue(min >> 1, max >> 1);
		}
		return newValue(0, 0xFF);
	}

	public Value rlc() {
		// Bit 7 rotates into bit 0. A range only doubles when it is below $80, where bit 7 is 0.
		return left(isUnique() ? (min >> 7) & 1 : 0);
	}

	public Value rl() {
		return left(-1);
	}

	public Value sla() {
		return left(0);
	}

	public Value sll() {
		return left(1);
	}

	public Value rrc() {
		// Bit 0 rotates into bit 7. It is only known for a single value.
		return right(isUnique() ? min & 1 : -1);
	}

	public Value rr() {
		return right(-1);
	}

	public Value sra() {
		// Bit 7 is kept. For a non-negative range below $80 it is 0, so the range can be halved.
		return right(isUnique() || max < 0x80 ? (min >> 7) & 1 : -1);
	}

	public Value srl() {
		return right(0);
	}

	public Value swap() {
		if (isUnique()) {
			// The nibbles are exchanged, for example $3A gives $A3.
			int swapped = (min & 0x0F) << 4 | (min & 0xF0) >> 4;
			return newValue(swapped, swapped);
		}
		return newValue(0, 0xFF);
	}

	public Value setBit(int bit) {
		if (isUnique()) {
			return newValue(min | 1 << bit, min | 1 << bit);
		}
		// Setting a bit gives at least that bit, and at most all ones up to max and the bit.
		return newValue(1 << bit, ones(Math.max(max, 0) | 1 << bit));
	}

	public Value resBit(int bit) {
		if (isUnique()) {
			return newValue(min & ~(1 << bit), min & ~(1 << bit));
		}
		// Clearing a bit can only lower a value, so max stays the bound.
		return newValue(0, Math.max(0, max));
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		// The classes are compared, so a subclass value never equals a plain Value with the same
		// fields.
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		Value other = (Value) obj;
		return min == other.min && max == other.max && multiplier == other.multiplier && offset == other.offset && stackPointer == other.stackPointer && Objects.equals(source, other.source);
	}

	@Override
	public int hashCode() {
		return Objects.hash(min, max, multiplier, offset, stackPointer, source);
	}

	@Override
	public String toString() {
		String range = isUnique() ? String.format("$%02X", min) : String.format("$%02X-$%02X", min, max);
		// A stack pointer value shows only its offset from the stack pointer.
		return stackPointer ? "sp+" + offset : range;
	}
}
