/**
 * Consistency table that every Sprite method compares with its own check code before it runs.
 * Entries 8 to 13 match Sprite.checkCode8 to checkCode13.
 */
public final class Integrity {

	/**
	 * Each entry must change with its Sprite.checkCode; a mismatch gives the neutral result.
	 */
	public static int codes[] = { 0, 0, 0, 0, 0, 0, 0, 0, 47196, 2314, 38661, 25036, 39273, 27044 };
}
