/*
 * Checks that SubCharSequence keys in a HashMap are found by equal text cut from source lines in
 * several ways, and that a token's begin and end indexes refer to the sequence it was cut from.
 */
package util.string;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.util.HashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;

/**
 * The assemblers' parsers keep definitions and macros in maps keyed by
 * SubCharSequence and look them up with pieces cut from source lines.
 */
class SubCharSequenceTest {
	@Test
	void piecesOfLinesFindTheirKeys() {
		Map<SubCharSequence, CharSequence> definitions = new HashMap<>();
		definitions.put(SubCharSequence.from("COUNT"), "3");
		CharSequence line = "  ld a, COUNT + 1";
		CharSequence trimmed = StringUtilities.trim(line);
		// The trimmed line is "ld a, COUNT + 1", so indexes 6 to 11 cover exactly "COUNT".
		assertEquals("3", definitions.get(SubCharSequence.from(trimmed, 6, 11)));
		assertEquals("3", definitions.get(StringUtilities.subSequence(trimmed, 6, 11)));
		assertEquals("3", definitions.get(StringUtilities.trim(" COUNT ")));
		assertEquals("3", definitions.get(StringUtilities.concat("COU", "NT")));
		assertEquals("3", definitions.get(SubCharSequence.from("{COUNT}").subSequence(1, 6)));
		// Lookup is case-sensitive.
		assertEquals(null, definitions.get(SubCharSequence.from("count")));
		// Equal text does not make a SubCharSequence equal to a String.
		assertNotEquals(SubCharSequence.from("COUNT"), "COUNT");
	}

	@Test
	void tokenIndexesAreRelativeToTheSequencePassed() {
		CharSequence trimmed = StringUtilities.trim("  ld a, COUNT");
		SubCharSequence token = SubCharSequence.from(trimmed, 6, 11);
		// In the untrimmed line COUNT starts at 8; the token reports 6 because it indexes into
		// trimmed.
		assertEquals(6, token.getBeginIndex());
		assertEquals(11, token.getEndIndex());
		assertEquals("COUNT", token.toString());
	}
}
