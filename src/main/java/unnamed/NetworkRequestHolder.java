/*
 * Wraps a platform network request in WorkManager's NetworkRequestCompat, which WorkConstraints
 * passes on.
 */
package unnamed;

import androidx.work.impl.utils.NetworkRequestCompat;

public final class NetworkRequestHolder {
	public final NetworkRequestCompat compat;

	public NetworkRequestHolder(Object networkRequest) {
		compat = new NetworkRequestCompat(networkRequest);
	}
}
