package disassembler;

import assembler.SourceMap;

/**
 * A source map whose files are C sources, so the debugger debugs in C.
 */
public interface CSourceMap extends SourceMap {

	/**
	 * Whether the map holds any address.
	 */
	boolean isValid();
}
