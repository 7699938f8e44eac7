/*
 * Clamps value into [min, max]: coerceIn(15, 0, 10) gives 10 and coerceIn(-3, 0, 10) gives 0.
 */
package unnamed;

public final class Ranges {
	public static int coerceIn(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}
}
