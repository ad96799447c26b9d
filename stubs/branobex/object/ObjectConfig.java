/*
 * Stand-in for the server's API (branobex.object.ObjectConfig): the extended attributes of a class of
 * objects, saved on the server under the class's simple name.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

import branobex.api.BranoBexContext;
import branobex.tools.GeneralException;

public class ObjectConfig extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private List<ObjectAttribute> objectAttributes = new ArrayList<ObjectAttribute>();

	/**
	 * The config of the class held by the server, an empty one when none was saved.
	 */
	public static ObjectConfig getObjectConfig(Class<?> cls) throws GeneralException {
		ObjectConfig config = BranoBexContext.getCurrentContext().getObjectByName(ObjectConfig.class, cls.getSimpleName());
		return config != null ? config : new ObjectConfig();
	}

	public List<ObjectAttribute> getObjectAttributes() {
		return objectAttributes;
	}

	public ObjectAttribute getObjectAttribute(String name) {
		for (ObjectAttribute attribute : objectAttributes) {
			if (attribute.getName().equals(name)) {
				return attribute;
			}
		}
		return null;
	}
}
