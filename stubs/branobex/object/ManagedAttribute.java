/*
 * Stand-in for the server's API (branobex.object.ManagedAttribute): an entitlement of the catalog, the value
 * of an application's attribute, with descriptions per locale and the entitlements it inherits.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import branobex.tools.GeneralException;

public class ManagedAttribute extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private Application application;
	private String attribute;
	private String type;
	private String value;
	private boolean requestable;
	private Map<String, String> descriptions;
	private List<ManagedAttribute> inheritance = new ArrayList<ManagedAttribute>();

	/**
	 * The ManagedAttribute object config held by the server.
	 */
	public static ObjectConfig getObjectConfig() throws GeneralException {
		return ObjectConfig.getObjectConfig(ManagedAttribute.class);
	}

	public Application getApplication() {
		return application;
	}

	public void setApplication(Application application) {
		this.application = application;
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public String getNativeIdentity() {
		return value;
	}

	/**
	 * The display name, else the value.
	 */
	@Override
	public String getDisplayableName() {
		return getDisplayName() != null ? getDisplayName() : value;
	}

	public boolean isRequestable() {
		return requestable;
	}

	public void setRequestable(boolean requestable) {
		this.requestable = requestable;
	}

	public Map<String, String> getDescriptions() {
		return descriptions;
	}

	public void setDescriptions(Map<String, String> descriptions) {
		this.descriptions = descriptions;
	}

	public String getDescription(String locale) {
		return descriptions == null ? null : descriptions.get(locale);
	}

	public List<ManagedAttribute> getInheritance() {
		return inheritance;
	}

	public void setInheritance(List<ManagedAttribute> inheritance) {
		this.inheritance = inheritance;
	}

}
