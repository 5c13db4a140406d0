package disassembler;

import java.util.Objects;

/**
 * A value that is an address: of ROM (as an offset into the ROM image), of RAM, of SRAM or of a port, or of none of
 * them when the bank it is in can't be told (unknown). An address to which an index was added keeps the address of
 * that index as its additional address, so a table can tell what it is indexed by.
 */
public class Address extends Value {

	/**
	 * These are bit flags, so one address can be several kinds at once. UNKNOWN is set only by
	 * asUnknown.
	 */
	private static final int ROM = 1, RAM = 2, SRAM = 4, PORT = 8, UNKNOWN = 16;

	private final int kind;
	private final Address additional;

	public Address(int address, boolean rom, boolean ram, boolean sram, boolean port) {
		this(new Value(address), rom, ram, sram, port);
	}

	public Address(Value address, boolean rom, boolean ram, boolean sram, boolean port) {
		// An Address keeps its additional address, while a plain Value has none.
		this(address.min, address.max, address.source, address.multiplier, address.offset, address.stackPointer,
				(rom ? ROM : 0) | (ram ? RAM : 0) | (sram ? SRAM : 0) | (port ? PORT : 0), address instanceof Address ? ((Address) address).additional : null);
	}

	private Address(int min, int max, Address source, int multiplier, int offset, boolean stackPointer, int kind, Address additional) {
		super(min, max, source, multiplier, offset, stackPointer);
		this.kind = kind;
		this.additional = additional;
	}

	@Override
	Value create(int min, int max, Address source, int multiplier, int offset, boolean stackPointer) {
		// A value derived from this address keeps both its kind and its additional address.
		return new Address(min, max, source, multiplier, offset, stackPointer, kind, additional);
	}

	/**
	 * Returns an address of the given value whose bank can't be told.
	 */
	public static Address asUnknown(Value value) {
		Address address = new Address(value, false, false, false, false);
		// This is rebuilt so that UNKNOWN is the only kind bit. Any additional address of the
		// value is kept.
		return new Address(address.min, address.max, address.source, address.multiplier, address.offset, address.stackPointer, UNKNOWN, address.additional);
	}

	/**
	 * Returns this address with the address of an index added to it.
	 */
	Address newAdditional(Address additional) {
		// The range, source and kind stay the same; only the additional address is replaced.
		return new Address(min, max, source, multiplier, offset, stackPointer, kind, additional);
	}

	public Address getAdditional() {
		return additional;
	}

	public boolean isRomAddress() {
		return (kind & ROM) != 0;
	}

	public boolean isRamAddress() {
		return (kind & RAM) != 0;
	}

	public boolean isSramAddress() {
		return (kind & SRAM) != 0;
	}

	public boolean isPortAddress() {
		return (kind & PORT) != 0;
	}

	public boolean isUnknown() {
		return (kind & UNKNOWN) != 0;
	}

	@Override
	public Address newSource(Address source) {
		return (Address) super.newSource(source);
	}

	@Override
	public boolean equals(Object obj) {
		// Addresses are equal only if their kind and additional address match as well as the
		// value.
		return super.equals(obj) && kind == ((Address) obj).kind && Objects.equals(additional, ((Address) obj).additional);
	}

	@Override
	public int hashCode() {
		// The additional address is left out of the hash. That is allowed, since equals compares
		// it too.
		return super.hashCode() * 31 + kind;
	}

	@Override
	public String toString() {
		// A unique value prints as one address, like $C000; any other prints as a range, like
		// $C000-$C0FF.
		String range = isUnique() ? String.format("$%04X", min) : String.format("$%04X-$%04X", min, max);
		// The first kind that matches gives the prefix, so ROM comes before RAM. An address that
		// is only unknown gets no prefix.
		return (isRomAddress() ? "ROM " : isRamAddress() ? "RAM " : isSramAddress() ? "SRAM " : isPortAddress() ? "port " : "") + range;
	}
}
