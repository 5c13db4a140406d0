package platform;

import system.DebuggableSystem;
import system.SystemEventListener;

/**
 * Traces which code wrote each byte of the video memory and of the palettes of the running system:
 * on every VRAM write and every write the system reports for "palettes" it notes the instruction
 * that made it. A source is the virtual address of that instruction
 * (as DebuggableSystem.toVirtualAddress gives it) marked with KNOWN, so 0 stands for a byte whose
 * writer is not known.
 */
public final class MemoryTracer implements SystemEventListener {

	/**
	 * A bit above the 32 bits of the virtual address, so a known source is never 0, even for
	 * virtual address 0, and unwritten bytes can keep the array's default 0 as "unknown".
	 */
	static final long KNOWN = 1L << 32;

	/**
	 * Only one system is traced at a time; trace replaces it.
	 */
	private static MemoryTracer tracer;

	private final DebuggableSystem system;
	private final long[] vramSources;
	private final long[] paletteSources;

	private MemoryTracer(DebuggableSystem system) {
		this.system = system;
		// Sized once from the system; noteWriter drops writes beyond these arrays and getSource
		// reports indices beyond them as unknown.
		vramSources = new long[system.getVRAM().length];
		paletteSources = new long[system.getNumberOfPaletteBytes()];
		system.addSystemEventListener(this);
	}

	/**
	 * Starts tracing the given system in place of the one traced so far, or stops tracing for null
	 */
	static void trace(DebuggableSystem system) {
		if (tracer != null) {
			// Detach the old tracer first, so the old system stops writing into sources nobody
			// reads.
			tracer.system.removeSystemEventListener(tracer);
		}
		tracer = system != null ? new MemoryTracer(system) : null;
	}

	/**
	 * Returns the source of each VRAM byte, in the given array if it has the size of the VRAM, or
	 * null if no system is traced
	 */
	public static long[] getVRAMSources(long[] sources) {
		// Read once, so the check and the use see the same tracer even if trace runs in between.
		MemoryTracer tracer = MemoryTracer.tracer;
		if (tracer == null) {
			return null;
		}
		// The caller's array is reused when it has the right size; otherwise a new one is made.
		if (sources == null || sources.length != tracer.vramSources.length) {
			sources = new long[tracer.vramSources.length];
		}
		System.arraycopy(tracer.vramSources, 0, sources, 0, sources.length);
		return sources;
	}

	/**
	 * Returns the source of a VRAM byte or of a palette byte, or -1 if it is not known
	 */
	static long getSource(int index, boolean palette) {
		MemoryTracer tracer = MemoryTracer.tracer;
		// Without a tracer an empty array makes every index unknown.
		long[] sources = tracer == null ? new long[0] : palette ? tracer.paletteSources : tracer.vramSources;
		// 0 means the writer is not known and is reported as -1.
		return index < sources.length && sources[index] != 0 ? sources[index] : -1;
	}

	/**
	 * Describes a source, or returns null if it is not known
	 */
	static String sourceToString(long source) {
		MemoryTracer tracer = MemoryTracer.tracer;
		// Values without KNOWN, such as ROM addresses, are not sources of this tracer.
		if (tracer == null || source == -1 || (source & KNOWN) == 0) {
			return null;
		}
		// The cast drops KNOWN and keeps the low 32 bits, the virtual address.
		return tracer.system.virtualAddressToString((int) source);
	}

	@Override
	public void vramWrite(int address, int value, int type) {
		noteWriter(vramSources, address);
	}

	private void noteWriter(long[] sources, int index) {
		// Writes outside the traced arrays are dropped.
		if (index >= 0 && index < sources.length) {
			// The mask stops a negative virtual address from sign-extending over KNOWN: 0xFFFF8000
			// is stored as 0x1FFFF8000.
			sources[index] = KNOWN | system.toVirtualAddress(system.getPrevPC()) & 0xFFFFFFFFL;
		}
	}

	@Override
	public void memoryChanged(int address) {
	}

	@Override
	public void errorOccurred(int errorCode, int currentPC) {
	}

	@Override
	public void inputStateChanged(long changes) {
	}

	@Override
	public void messageSent(String message) {
	}

	@Override
	public void vramRead(int address, int value) {
	}

	@Override
	public void memoryLocationRead(String register, int index, int value) {
	}

	@Override
	public void memoryLocationWrite(String register, int index, int length, int value) {
		// Of the memory locations, only palette writes are traced.
		if ("palettes".equals(register)) {
			noteWriter(paletteSources, index);
		}
	}

	@Override
	public void vramAddressChanged() {
	}

	@Override
	public void vramAddressWriteCancelled() {
	}
}
