/*
 * Wraps WorkManagerImpl; getInstance returns a new wrapper around
 * WorkManagerImpl.getInstance(context) on each call, for UniqueWorkContinuation to enqueue with.
 */
package unnamed;

import android.content.Context;

import androidx.work.impl.WorkManagerImpl;

public final class WorkScheduler {
	public final WorkManagerImpl workManager;

	public WorkScheduler(WorkManagerImpl workManager) {
		this.workManager = workManager;
	}

	public static WorkScheduler getInstance(Context context) {
		return new WorkScheduler(WorkManagerImpl.getInstance(context));
	}
}
