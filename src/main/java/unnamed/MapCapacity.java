/*
 * Initial hash map capacity for size entries at load factor 0.75: size 6 gives 9.
 */
package unnamed;

public final class MapCapacity {
	public static int forSize(int size) {
		return (int) (size / 0.75f) + 1;
	}
}
