/*
 * Base for request builders; it holds the WorkSpecification that subclasses read in build.
 */
package unnamed;

public abstract class RequestBuilder {
	public final WorkSpecification spec = new WorkSpecification();

	public abstract Object build();
}
