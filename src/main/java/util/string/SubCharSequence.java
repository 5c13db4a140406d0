package util.string;

/**
 * A view of a range of another {@link CharSequence}, made without copying the
 * characters. Two SubCharSequences are equal when they hold the same
 * characters, and their hash code is that of the equal String, so they can be
 * used as keys of hash maps. A SubCharSequence never equals a String.
 * <p>
 * The viewed sequence must not change while the view is in use.
 */
public final class SubCharSequence implements CharSequence {
	// the sequence whose characters are read; never a SubCharSequence itself
	private final CharSequence base;
	// index in base of the first character
	private final int offset;
	/**
	 * Number of characters in the view, endIndex - beginIndex.
	 */
	private final int length;
	// the range in the sequence passed to from
	private final int beginIndex, endIndex;
	/**
	 * Zero means not yet computed, so a view whose characters hash to 0 computes it again on each
	 * call; the result is the same each time, so a race only repeats the work.
	 */
	private int hash;

	private SubCharSequence(CharSequence sequence, int beginIndex, int endIndex) {
		if (beginIndex < 0 || endIndex > sequence.length() || beginIndex > endIndex) {
			throw new IndexOutOfBoundsException("begin " + beginIndex + ", end " + endIndex + ", length " + sequence.length());
		}
		// A view of a view reads the outer base directly, so charAt goes through one level however
		// deep the nesting. Example: from("abcdefghij", 2, 8).subSequence(1, 3) has offset 3 and
		// holds "de", while its begin and end indexes stay 1 and 3.
		if (sequence instanceof SubCharSequence) {
			SubCharSequence s = (SubCharSequence)sequence;
			this.base = s.base;
			this.offset = s.offset + beginIndex;
		} else {
			this.base = sequence;
			this.offset = beginIndex;
		}
		this.length = endIndex - beginIndex;
		this.beginIndex = beginIndex;
		this.endIndex = endIndex;
	}

	/**
	 * @return sequence itself if it is a SubCharSequence, otherwise a view of all of it
	 */
	public static SubCharSequence from(CharSequence sequence) {
		// Returned as it is, so its begin and end indexes keep their range instead of becoming 0
		// and length.
		if (sequence instanceof SubCharSequence) {
			return (SubCharSequence)sequence;
		}
		return new SubCharSequence(sequence, 0, sequence.length());
	}

	/**
	 * @return a view of the characters of sequence from beginIndex up to, not
	 *         including, endIndex
	 * @throws IndexOutOfBoundsException if the range does not lie in sequence
	 */
	public static SubCharSequence from(CharSequence sequence, int beginIndex, int endIndex) {
		return new SubCharSequence(sequence, beginIndex, endIndex);
	}

	/**
	 * @return the index of the first character in the sequence this view was made from
	 */
	public int getBeginIndex() {
		return beginIndex;
	}

	/**
	 * @return the index after the last character in the sequence this view was made from
	 */
	public int getEndIndex() {
		return endIndex;
	}

	@Override
	public int length() {
		return length;
	}

	@Override
	public char charAt(int index) {
		if (index < 0 || index >= length) {
			throw new IndexOutOfBoundsException(Integer.toString(index));
		}
		return base.charAt(offset + index);
	}

	@Override
	public SubCharSequence subSequence(int start, int end) {
		return new SubCharSequence(this, start, end);
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof SubCharSequence)) {
			return false;
		}
		SubCharSequence other = (SubCharSequence)obj;
		// A hash of 0 counts as not known, so hashes only rule out equality when both have been
		// computed.
		if (other.length != length || hash != 0 && other.hash != 0 && hash != other.hash) {
			return false;
		}
		for (int i = 0; i < length; i++) {
			if (base.charAt(offset + i) != other.base.charAt(other.offset + i)) {
				return false;
			}
		}
		return true;
	}

	@Override
	public int hashCode() {
		int h = hash;
		if (h == 0) {
			for (int i = 0; i < length; i++) {
				// The same formula as String.hashCode, so the result equals the hash of
				// toString().
				h = 31 * h + base.charAt(offset + i);
			}
			hash = h;
		}
		return h;
	}

	@Override
	public String toString() {
		// Copies the characters, unlike subSequence of this class.
		return base.subSequence(offset, offset + length).toString();
	}
}
