/*
 * Stand-in for the server's API (branobex.api.Differencer): compares two values as Difference does.
 */
package branobex.api;

import branobex.object.Difference;

public class Differencer {

	public static boolean equal(Object a, Object b) {
		return Difference.diff(a, b) == null;
	}
}
