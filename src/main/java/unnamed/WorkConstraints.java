/*
 * Builds WorkManager Constraints from raw values, taking the network type as a one-based index
 * into NetworkType.
 */
package unnamed;

import androidx.work.Constraints;
import androidx.work.NetworkType;

import java.util.Set;

public final class WorkConstraints {
	public final Constraints constraints;

	public WorkConstraints(NetworkRequestHolder networkRequest, int networkType, boolean requiresCharging, boolean requiresDeviceIdle, boolean requiresBatteryNotLow, boolean requiresStorageNotLow, long triggerUpdateDelay, long triggerMaxDelay, Set triggers) {
		// Example: networkType 2 selects NetworkType.values()[1]; 0 would throw
		// ArrayIndexOutOfBoundsException.
		constraints = new Constraints(networkRequest.compat, NetworkType.values()[networkType - 1], requiresCharging, requiresDeviceIdle, requiresBatteryNotLow, requiresStorageNotLow, triggerUpdateDelay, triggerMaxDelay, triggers);
	}
}
