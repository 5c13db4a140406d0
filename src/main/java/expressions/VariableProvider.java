package expressions;

/**
 * This interface provides variable values to expressions.
 */

public interface VariableProvider {

  /**
   * A variable provider that does not provide any variables.
   */

  VariableProvider NO_VARIABLES = new VariableProvider() {

    // The empty provider: every name lookup fails, and all reads and mappings return 0.
    @Override
    public long getValue (String name, boolean isFloat) throws UnknownVariableException {
      throw new UnknownVariableException(name);
    }

    @Override
    public int readValue (int address, boolean indirect, boolean forceBankType) {
      return 0;
    }

    @Override
    public int readLocation (String name, int bankIndex, boolean inObject) {
      return 0;
    }

    @Override
    public int getBankAt (int address) {
      return 0;
    }

    @Override
    public long mapBank (int bankIndex, int address) {
      return 0;
    }

    @Override
    public boolean isConstant (String name) throws UnknownVariableException {
      throw new UnknownVariableException(name);
    }

    @Override
    public boolean isConstantRead (int size) {
      // With no variables, no read counts as constant.
      return false;
    }

  };

  /**
   * Returns the value of a variable.
   * 
   * @param name
   *          the name of the variable
   * @param isFloat
   *          a flag indicating whether to interpret the value as floating-point
   * @return the value
   * @throws UnknownVariableException
   *           if there is no such variable
   */

  public long getValue (String name, boolean isFloat) throws UnknownVariableException;

  /**
   * Gets a value from an address using the current assembler state.
   * 
   * @param address
   *          the address to read from
   * @param indirect
   *          a flag indicating whether this is an indirect read (via a
   *          pointer)
   * @param forceBankType
   *          specifies whether to always read from a bank (as opposed to
   *          reading from specific addresses)
   * @return the read value
   */

  public int readValue (int address, boolean indirect, boolean forceBankType);

  /**
   * Returns the location of a named block defined in an object.
   * 
   * @param name
   *          the name of the block
   * @param bankIndex
   *          the currently selected bank index
   * @param keep
   *          whether the requested block should be kept
   * @return the address in the project where the block is located
   * @throws UnknownVariableException
   *           if there is no such block
   */

  public int readLocation (String name, int bankIndex, boolean keep) throws UnknownVariableException;

  /**
   * Returns the bank type for the bank at the given address.
   * 
   * @param address
   *          the address to return the bank type for
   * @return the bank type
   */

  public int getBankAt (int address);

  /**
   * Maps a bank index to a starting address.
   * 
   * @param bankIndex
   *          the index of the bank
   * @param size
   *          the desired size of the bank
   * @return the bank mapping
   */

  public long mapBank (int bankIndex, int size);

  /**
   * Determines whether a label is constant or not.
   * 
   * @param name
   *          the name of the label
   * @return <code>true</code> if the label resolves to a constant (address),
   *         <code>false</code> if it resolves to a runtime value
   * @throws UnknownVariableException
   *           if there is no such label
   */

  public boolean isConstant (String name) throws UnknownVariableException;

  /**
   * Determines if the given address is constant, i.e. never changes its value.
   * 
   * @param address
   *          the address to be read
   * @return <code>true</code> if it is always read from the same address,
   *         <code>false</code> if it may be a dynamic read (through indexing)
   */

  public boolean isConstantRead (int address);

}
