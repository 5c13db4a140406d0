package output;

/**
 * Work arrays a viewer hands to its renderer, so they are allocated once per viewer and not on
 * every refresh.
 */
public class ViewerCache {

	private int[] guessedPalettes = new int[0];
	private int[][] tilemapAddresses = new int[0][];

	/**
	 * An array of at least the given length; its contents are whatever the last user left.
	 */
	public int[] getGuessedPalettes(int length) {
		if (guessedPalettes.length < length) {
			// The array only ever grows; a shorter request gets the larger array back.
			guessedPalettes = new int[length];
		}
		return guessedPalettes;
	}

	/**
	 * count arrays of at least the given length each; their contents are whatever the last user
	 * left.
	 */
	public int[][] getTilemapAddresses(int count, int length) {
		// All rows are always made together with one length, so the first row's length holds for
		// every row.
		if (tilemapAddresses.length < count || tilemapAddresses[0].length < length) {
			tilemapAddresses = new int[count][length];
		}
		return tilemapAddresses;
	}
}
