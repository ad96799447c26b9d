/*
 * Stand-in for the server's API (branobex.object.ObjectAttribute): an extended attribute of an ObjectConfig.
 */
package branobex.object;

import java.io.Serializable;

public class ObjectAttribute implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name;
	private String displayName;

	public ObjectAttribute(String name, String displayName) {
		this.name = name;
		this.displayName = displayName;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}
}
