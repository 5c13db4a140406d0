package platform;

/**
 * Tells where the content of a memory location came from
 */
public interface SourceProvider {

	/**
	 * Returns a description of where the content at an address came from, or null if unknown
	 * @param address an address
	 * @return the description, or null
	 */
	String getSource(int address);
}
