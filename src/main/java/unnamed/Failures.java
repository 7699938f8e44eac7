/*
 * Helpers that always throw IllegalArgumentException; invalidPath appends the file's path directly
 * after the message.
 */
package unnamed;

import java.io.File;

public final class Failures {
	public static void invalidPath(File file, String message) {
		throw new IllegalArgumentException(message + file);
	}

	public static void invalidArgument(String message) {
		throw new IllegalArgumentException(message);
	}
}
