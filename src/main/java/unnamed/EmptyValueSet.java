/*
 * Shared immutable empty raw Set; adding to it throws UnsupportedOperationException.
 */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class EmptyValueSet {
	public static final Set INSTANCE = Collections.emptySet();
}
