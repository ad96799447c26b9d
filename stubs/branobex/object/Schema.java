/*
 * Stand-in for the server's API (branobex.object.Schema): one object type of an application, with its
 * identity, display and hierarchy attributes and its attribute names, each mapped to the object type
 * of the entitlements it holds (null for a plain attribute).
 */
package branobex.object;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Schema extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private String objectType;
	private String identityAttribute;
	private String displayAttribute;
	private String hierarchyAttribute;
	private Map<String, String> attributeObjectTypes = new LinkedHashMap<String, String>();

	public Schema(String objectType) {
		this.objectType = objectType;
	}

	public String getObjectType() {
		return objectType;
	}

	public String getIdentityAttribute() {
		return identityAttribute;
	}

	public void setIdentityAttribute(String identityAttribute) {
		this.identityAttribute = identityAttribute;
	}

	public String getDisplayAttribute() {
		return displayAttribute;
	}

	public void setDisplayAttribute(String displayAttribute) {
		this.displayAttribute = displayAttribute;
	}

	public String getHierarchyAttribute() {
		return hierarchyAttribute;
	}

	public void setHierarchyAttribute(String hierarchyAttribute) {
		this.hierarchyAttribute = hierarchyAttribute;
	}

	public void addAttribute(String name, String entitlementObjectType) {
		attributeObjectTypes.put(name, entitlementObjectType);
	}

	public List<String> getAttributeNames() {
		return new ArrayList<String>(attributeObjectTypes.keySet());
	}

	/**
	 * The object type of the entitlements the attribute holds.
	 */
	public String getAttributeType(String attribute) {
		return attributeObjectTypes.get(attribute);
	}

	/**
	 * The attribute that holds entitlements of the object type.
	 */
	public String getGroupAttribute(String entitlementObjectType) {
		for (Map.Entry<String, String> e : attributeObjectTypes.entrySet()) {
			if (entitlementObjectType.equals(e.getValue())) {
				return e.getKey();
			}
		}
		return null;
	}
}
