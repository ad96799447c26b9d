/*
 * Stand-in for the server's API (branobex.object.ResourceObject): an object read from an application by
 * its connector, with its identity, object type and attributes.
 */
package branobex.object;

import java.io.Serializable;

import branobex.tools.GeneralException;

public class ResourceObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String identity;
	private final String objectType;
	private final Attributes<String, Object> attributes = new Attributes<String, Object>();

	public ResourceObject(String identity, String objectType) {
		this.identity = identity;
		this.objectType = objectType;
	}

	public String getIdentity() {
		return identity;
	}

	public String getObjectType() {
		return objectType;
	}

	public Attributes<String, Object> getAttributes() {
		return attributes;
	}

	public String toXml() throws GeneralException {
		return BranoBexObject.xml("ResourceObject", "identity=\"" + BranoBexObject.escape(identity) + "\" objectType=\"" + BranoBexObject.escape(objectType) + "\"", attributes);
	}
}
