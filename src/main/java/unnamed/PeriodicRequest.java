/*
 * Wraps a built PeriodicWorkRequest, which UniqueWorkContinuation unwraps before enqueueing.
 */
package unnamed;

import androidx.work.PeriodicWorkRequest;

public final class PeriodicRequest {
	public final PeriodicWorkRequest request;

	public PeriodicRequest(PeriodicWorkRequest request) {
		this.request = request;
	}
}
