/*
 * Stand-in for the server's API (branobex.object.BranoBexObject): the base of the objects the server stores,
 * with an id, a name, an owner, a display name and an attributes map. Two objects are equal when their ids are.
 */
package branobex.object;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import branobex.tools.GeneralException;
import branobex.tools.Util;
import branobex.tools.xml.XMLReferenceResolver;

public class BranoBexObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private String name;
	private String displayName;
	private Identity owner;
	private Attributes<String, Object> attributes = new Attributes<String, Object>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * The display name, else the name.
	 */
	public String getDisplayableName() {
		return displayName != null ? displayName : name;
	}

	public Identity getOwner() {
		return owner;
	}

	public void setOwner(Identity owner) {
		this.owner = owner;
	}

	public Attributes<String, Object> getAttributes() {
		return attributes;
	}

	public void setAttributes(Attributes<String, Object> attributes) {
		this.attributes = attributes;
	}

	public Object getAttribute(String name) {
		return attributes == null ? null : attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		if (attributes == null) {
			attributes = new Attributes<String, Object>();
		}
		attributes.put(name, value);
	}

	public Object getAttributeValue(String name) {
		return getAttribute(name);
	}

	/**
	 * The attribute as a string; a list is joined as CSV.
	 */
	public String getStringAttributeValue(String name) {
		Object value = getAttribute(name);
		if (value instanceof List) {
			return Util.listToCsv((List) value);
		}
		return value == null ? null : value.toString();
	}

	/**
	 * A copy of this object and everything it holds.
	 */
	public Object deepCopy(XMLReferenceResolver resolver) throws GeneralException {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
				out.writeObject(this);
			}
			try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
				return in.readObject();
			}
		} catch (IOException | ClassNotFoundException e) {
			throw new GeneralException(e);
		}
	}

	public String toXml() throws GeneralException {
		return xml(getClass().getSimpleName(), "id=\"" + escape(id) + "\" name=\"" + escape(name) + "\"", attributes);
	}

	/**
	 * An element with the given tag and attributes, holding one entry element per map entry.
	 */
	static String xml(String tag, String xmlAttributes, Map<?, ?> entries) {
		StringBuilder xml = new StringBuilder("<" + tag + " " + xmlAttributes + ">");
		if (entries != null) {
			for (Map.Entry<?, ?> e : entries.entrySet()) {
				Object value = e.getValue() instanceof Collection ? Util.listToCsv(new java.util.ArrayList<Object>((Collection<?>) e.getValue())) : e.getValue();
				xml.append("<entry key=\"" + escape(e.getKey()) + "\" value=\"" + escape(value) + "\"/>");
			}
		}
		return xml.append("</" + tag + ">").toString();
	}

	static String escape(Object value) {
		return value == null ? "" : value.toString().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
	}

	@Override
	public boolean equals(Object other) {
		if (this == other) {
			return true;
		}
		return other instanceof BranoBexObject && id != null && id.equals(((BranoBexObject) other).id);
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : System.identityHashCode(this);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + (name != null ? name : id) + "]";
	}
}
