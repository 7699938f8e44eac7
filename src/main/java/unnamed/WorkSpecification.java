/*
 * Mutable settings read by PeriodicRequestBuilder.build: interval and flex in milliseconds, plus
 * constraints.
 */
package unnamed;

public final class WorkSpecification {
	public long intervalDuration;
	public long flexDuration;
	public WorkConstraints constraints;
}
