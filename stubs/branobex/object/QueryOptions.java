/*
 * Stand-in for the server's API (branobex.object.QueryOptions): the filters a search must match.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class QueryOptions {

	private final List<Filter> filters = new ArrayList<Filter>();

	public void add(Filter filter) {
		filters.add(filter);
	}

	public List<Filter> getFilters() {
		return filters;
	}
}
