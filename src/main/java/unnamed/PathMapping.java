/*
 * Holds a provider authority and its path names mapped to root directories, as filled by
 * FileProvider.getPathStrategy.
 */
package unnamed;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class PathMapping {
	public final String authority;
	public final Map<String, File> roots = new HashMap<>();

	public PathMapping(String authority) {
		this.authority = authority;
	}
}
