/*
 * Builds a periodic WorkManager request for a worker class that repeats every given number of
 * hours, with the flex window as long as the whole interval.
 */
package unnamed;

import androidx.work.PeriodicWorkRequest;

import java.util.concurrent.TimeUnit;

public final class PeriodicRequestBuilder extends RequestBuilder {
	public final Class workerClass;

	public PeriodicRequestBuilder(Class workerClass, int hours) {
		this.workerClass = workerClass;
		spec.intervalDuration = spec.flexDuration = TimeUnit.HOURS.toMillis(hours);
	}

	@Override
	public final Object build() {
		// spec.constraints must be set before build, or reading its constraints throws
		// NullPointerException.
		return new PeriodicRequest(new PeriodicWorkRequest.Builder(workerClass, spec.intervalDuration, TimeUnit.MILLISECONDS, spec.flexDuration, TimeUnit.MILLISECONDS).setConstraints(spec.constraints.constraints).build());
	}
}
