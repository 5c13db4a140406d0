package platform;

import java.util.List;

/**
 * Gives the labels at an address.
 */
public interface LabelProvider {

	/**
	 * May return null for an address without labels; both lookups in LabelProviderUtilities check
	 * for it.
	 */
	List<String> getLabels(int address);
}
