/*
 * String-joining helpers; appendNumber returns a StringBuilder so callers can keep appending, e.g.
 * ("rtg-", 2) holds "rtg-2".
 */
package unnamed;

public final class Texts {
	public static String concat(String first, String second, String third) {
		return first + second + third;
	}

	public static String append(String text, String suffix) {
		return text + suffix;
	}

	public static StringBuilder appendNumber(String text, int number) {
		return new StringBuilder(text).append(number);
	}
}
