package platform;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * Lookups over all addresses of a LabelProvider
 */
public final class LabelProviderUtilities {
	/**
	 * Only static lookups; no instances.
	 */
	private LabelProviderUtilities() {
	}

	/**
	 * Returns the labels of the addresses from 0 to length - 1 in the order of their addresses
	 * @param labelProvider the labels
	 * @param length the number of addresses
	 * @param filter keeps the labels it accepts, or null to keep all
	 * @return the labels
	 */
	public static List<String> getAllLabels(LabelProvider labelProvider, int length, Predicate<String> filter) {
		List<String> allLabels = new ArrayList<>();
		for (int address = 0; address < length; address++) {
			List<String> labels = labelProvider.getLabels(address);
			if (labels != null) {
				for (String label : labels) {
					// A null filter keeps every label. The labels of one address keep the order
					// the provider gives them in.
					if (filter == null || filter.test(label))
						allLabels.add(label);
				}
			}
		}
		return allLabels;
	}

	/**
	 * Returns the first address from 0 to length - 1 that has a label
	 * @param labelProvider the labels
	 * @param length the number of addresses
	 * @param label the label
	 * @return the address, or -1 if no address has the label
	 */
	public static int getLabelAddress(LabelProvider labelProvider, int length, String label) {
		for (int address = 0; address < length; address++) {
			List<String> labels = labelProvider.getLabels(address);
			// An address without labels returns null and is skipped rather than searched.
			if (labels != null && labels.contains(label))
				return address;
		}
		// Also the result for a length of 0 or less, since the loop never runs.
		return -1;
	}
}
