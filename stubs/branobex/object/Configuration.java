/*
 * Stand-in for the server's API (branobex.object.Configuration): a named map of settings.
 */
package branobex.object;

import branobex.tools.Util;

public class Configuration extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	public Object get(String key) {
		return getAttribute(key);
	}

	public boolean containsKey(String key) {
		return getAttributes() != null && getAttributes().containsKey(key);
	}

	public boolean containsAttribute(String key) {
		return containsKey(key);
	}

	public boolean getBoolean(String key) {
		return Util.otob(get(key));
	}
}
