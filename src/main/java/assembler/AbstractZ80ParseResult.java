package assembler;

/**
 * Base of the parse results; a source without a memory map has none.
 */
public abstract class AbstractZ80ParseResult implements Z80ParseResult {

	@Override
	public MemoryMap getMemoryMap() {
		// Null, not a NoMemoryMap, so callers must check before use.
		return null;
	}
}
