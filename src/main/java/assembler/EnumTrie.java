package assembler;

import java.util.HashMap;
import java.util.Map;

/**
 * Looks up the constant of an enum whose name a text starts with, as keywords at the head of a source line.
 * Names are matched case-insensitively, and a name only matches as a whole word: the text must end after it
 * or go on with a character that cannot be part of a name. Of several matching names the longest wins.
 */
public class EnumTrie<E extends Enum<E>> {

	private final Node<E> root = new Node<E>();

	public EnumTrie(Class<E> enumClass) {
		for (E constant : enumClass.getEnumConstants()) {
			Node<E> node = root;
			String name = constant.name();
			// Keys are stored upper case, and get upper-cases each character too; that is what
			// makes matching case-insensitive.
			for (int i = 0; i < name.length(); i++)
				node = node.children.computeIfAbsent(Character.toUpperCase(name.charAt(i)), c -> new Node<E>());
			node.value = constant;
		}
	}

	/**
	 * Returns the constant whose name the given text starts with, or null if there is none.
	 */
	public E get(CharSequence text) {
		E found = null;
		Node<E> node = root;
		for (int i = 0; node != null; i++) {
			// A name counts only where the text ends or a non-name character follows; each later
			// hit overwrites found, so the longest name wins.
			if (node.value != null && (i >= text.length() || !isNameChar(text.charAt(i))))
				found = node.value;
			if (i >= text.length())
				break;
			node = node.children.get(Character.toUpperCase(text.charAt(i)));
		}
		return found;
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	private static class Node<E> {
		private final Map<Character, Node<E>> children = new HashMap<Character, Node<E>>();
		private E value;
	}
}
