/*
 * Stand-in for the server's API (branobex.object.Attributes): an ordered map of attributes.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class Attributes<K, V> extends LinkedHashMap<K, V> {

	private static final long serialVersionUID = 1L;

	public List<K> getKeys() {
		return new ArrayList<K>(keySet());
	}
}
