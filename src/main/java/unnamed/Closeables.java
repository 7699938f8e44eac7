/*
 * Closes a resource and adds any close failure to the pending exception as a suppressed one.
 */
package unnamed;

import java.io.Closeable;

public final class Closeables {
	public static void closeFinally(Closeable closeable, Throwable cause) {
		try {
			closeable.close();
		} catch (Throwable closeError) {
			cause.addSuppressed(closeError);
		}
	}
}
