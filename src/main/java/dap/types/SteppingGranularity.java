package dap.types;

/**
 * How far a step request steps.
 */
public enum SteppingGranularity {
    /**
     * These are the upper-case forms of the protocol's statement, line and instruction values.
     */
    STATEMENT, LINE, INSTRUCTION
}
