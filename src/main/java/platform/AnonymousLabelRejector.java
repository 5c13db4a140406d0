package platform;

import java.util.function.Predicate;

/**
 * Accepts only named labels: rejects the anonymous ones, which consist of '+' or '-' signs only
 * (such as "-", "++"), and empty ones.
 */
public final class AnonymousLabelRejector implements Predicate<String> {
	private static final AnonymousLabelRejector INSTANCE = new AnonymousLabelRejector();

	private AnonymousLabelRejector() {
	}

	public static AnonymousLabelRejector getInstance() {
		return INSTANCE;
	}

	@Override
	public boolean test(String label) {
		for (int i = 0; i < label.length(); i++) {
			char c = label.charAt(i);
			if (c != '+' && c != '-')
				return true;
		}
		// Reached for an empty label, or for one made only of '+' and '-' signs.
		return false;
	}
}
