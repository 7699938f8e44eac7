/*
 * Writes a warning to the Android log under the tag rtg_radio.
 */
package unnamed;

import android.util.Log;

public final class UpdateLog {
	public static void warn(String message) {
		Log.w("rtg_radio", message);
	}
}
