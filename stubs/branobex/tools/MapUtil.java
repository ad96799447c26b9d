/*
 * Stand-in for the server's API (branobex.tools.MapUtil): dotted paths ("sys.application.name") through nested maps.
 */
package branobex.tools;

import java.util.HashMap;
import java.util.Map;

public class MapUtil {

	/**
	 * Walks the path through nested maps; null when a step is missing or is not a map.
	 */
	public static Object get(Map map, String path) {
		Object current = map;
		for (String step : path.split("\\.")) {
			if (!(current instanceof Map)) {
				return null;
			}
			current = ((Map) current).get(step);
		}
		return current;
	}

	/**
	 * Sets the value at the path, creating the maps along it that are missing.
	 */
	@SuppressWarnings("unchecked")
	public static void put(Map map, String path, Object value) {
		String[] steps = path.split("\\.");
		Map current = map;
		for (int i = 0; i < steps.length - 1; i++) {
			Object next = current.get(steps[i]);
			if (!(next instanceof Map)) {
				next = new HashMap<String, Object>();
				current.put(steps[i], next);
			}
			current = (Map) next;
		}
		current.put(steps[steps.length - 1], value);
	}
}
