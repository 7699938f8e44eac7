/*
 * Builds a WorkManager continuation for uniquely named work from wrapped periodic requests;
 * enqueue then starts it.
 */
package unnamed;

import androidx.work.ExistingWorkPolicy;
import androidx.work.impl.WorkContinuationImpl;

import java.util.ArrayList;
import java.util.List;

public final class UniqueWorkContinuation {
	public final WorkContinuationImpl continuation;

	public UniqueWorkContinuation(WorkScheduler scheduler, String name, int policy, List requests, int parents) {
		List work = new ArrayList();
		for (Object request : requests) {
			work.add(((PeriodicRequest) request).request);
		}
		// Every element of requests must be a PeriodicRequest; policy is one-based, so 1 selects
		// the first ExistingWorkPolicy constant and 0 would throw ArrayIndexOutOfBoundsException.
		continuation = new WorkContinuationImpl(scheduler.workManager, name, ExistingWorkPolicy.values()[policy - 1], work);
	}

	public final void enqueue() {
		continuation.enqueue();
	}
}
