package util.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;

/**
 * The disassembler and the RAM-to-ROM source maps test int lookups against
 * Integer.MIN_VALUE to tell that nothing is mapped.
 */
class IntMapMissTest {
	@Test
	void missingMappingsGiveMinValue() {
		IntMap map = new HashIntMap();
		map.put(0xC000, 0);
		// A stored 0 is a real value. Only Integer.MIN_VALUE means a miss, so a mapping to
		// MIN_VALUE itself looks absent.
		assertEquals(0, map.get(0xC000));
		assertEquals(Integer.MIN_VALUE, map.get(0xC001));
		// remove returns the removed value.
		assertEquals(0, map.remove(0xC000));
		assertEquals(Integer.MIN_VALUE, map.get(0xC000));

		IntBiMap biMap = new HashIntBiMap();
		biMap.put(0xC000, 0x1234);
		assertEquals(0x1234, biMap.get(0xC000));
		assertEquals(0xC000, biMap.getKey(0x1234));
		assertEquals(Integer.MIN_VALUE, biMap.get(0xC001));
		assertEquals(Integer.MIN_VALUE, biMap.getKey(0x1235));
	}

	@Test
	void biMapKeepsBothDirectionsInStep() {
		IntBiMap biMap = new HashIntBiMap();
		biMap.put(0xC000, 0x1234);
		// the same ROM byte copied again: the older RAM address loses its link
		biMap.put(0xC100, 0x1234);
		assertEquals(0xC100, biMap.getKey(0x1234));
		assertFalse(biMap.containsKey(0xC000));
		// overwriting the RAM byte drops the link both ways
		biMap.remove(0xC100);
		assertEquals(Integer.MIN_VALUE, biMap.getKey(0x1234));
		biMap.put(0xC200, 0x2000);
		// removeValue returns the key and drops the forward link as well.
		assertEquals(0xC200, biMap.removeValue(0x2000));
		assertEquals(Integer.MIN_VALUE, biMap.get(0xC200));
	}
}
