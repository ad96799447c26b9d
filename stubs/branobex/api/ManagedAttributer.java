/*
 * Stand-in for the server's API (branobex.api.ManagedAttributer): finds entitlements in the catalog and
 * writes attribute requests onto them.
 */
package branobex.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.tools.GeneralException;
import branobex.tools.Util;

public class ManagedAttributer {

	/**
	 * The catalog entitlement of the application with that attribute and value, null when none.
	 */
	public static ManagedAttribute get(BranoBexContext context, Application app, String attribute, String value) throws GeneralException {
		return app == null ? null : get(context, app.getId(), false, attribute, value, null);
	}

	/**
	 * The catalog entitlement of the application (id or name) with that value; a null attribute or
	 * type matches any.
	 */
	public static ManagedAttribute get(BranoBexContext context, String appIdOrName, boolean ignoreCase, String attribute, String value, String type) throws GeneralException {
		Application app = context.getObject(Application.class, appIdOrName);
		for (ManagedAttribute ma : context.getObjects(ManagedAttribute.class, null)) {
			if (app != null && app.equals(ma.getApplication()) && (attribute == null || attribute.equals(ma.getAttribute()))
					&& (type == null || type.equals(ma.getType())) && value != null
					&& (ignoreCase ? value.equalsIgnoreCase(ma.getValue()) : value.equals(ma.getValue()))) {
				return ma;
			}
		}
		return null;
	}

	/**
	 * A new entitlement of the application, on the account attribute that holds that type.
	 */
	static ManagedAttribute create(Application app, String type, String value) {
		ManagedAttribute ma = new ManagedAttribute();
		ma.setApplication(app);
		ma.setType(type);
		ma.setValue(value);
		ma.setAttribute(app.getAccountSchema() != null ? app.getAccountSchema().getGroupAttribute(type) : null);
		return ma;
	}

	/**
	 * Writes one attribute request: the sys* names set the entitlement's own fields, any other name
	 * sets, adds to or removes from that attribute, and the hierarchy attribute also sets the
	 * entitlements it inherits.
	 */
	@SuppressWarnings("unchecked")
	static void set(BranoBexContext context, ManagedAttribute ma, ProvisioningPlan.AttributeRequest request) throws GeneralException {
		String name = request.getName();
		Object value = request.getValue();
		if ("sysOwner".equals(name)) {
			ma.setOwner(value == null ? null : context.getObjectByName(Identity.class, value.toString()));
		} else if ("sysDisplayName".equals(name)) {
			ma.setDisplayName((String) value);
		} else if ("sysDescriptions".equals(name)) {
			ma.setDescriptions((Map<String, String>) value);
		} else if ("sysRequestable".equals(name)) {
			ma.setRequestable(Util.otob(value));
		} else if ("sysManagedAttributeType".equals(name)) {
			ma.setType((String) value);
		} else if ("sysAttribute".equals(name)) {
			ma.setAttribute((String) value);
		} else {
			Object newValue = change(ma.getAttribute(name), request.getOperation(), value);
			if (newValue == null) {
				ma.getAttributes().remove(name);
			} else {
				ma.setAttribute(name, newValue);
			}
			Schema schema = ma.getApplication().getSchema(ma.getType());
			if (schema != null && name.equals(schema.getHierarchyAttribute())) {
				List<ManagedAttribute> inheritance = new ArrayList<ManagedAttribute>();
				for (Object parentValue : newValue instanceof Collection ? (Collection<Object>) newValue : new ArrayList<Object>()) {
					ManagedAttribute parent = get(context, ma.getApplication(), ma.getAttribute(), parentValue.toString());
					if (parent != null) {
						inheritance.add(parent);
					}
				}
				ma.setInheritance(inheritance);
			}
		}
	}

	/**
	 * The attribute value after the operation: Set gives the value, Add and Remove add it to or
	 * remove it from the current values.
	 */
	@SuppressWarnings("unchecked")
	static Object change(Object current, ProvisioningPlan.Operation op, Object value) {
		if (op == ProvisioningPlan.Operation.Set) {
			return value;
		}
		List<Object> values = new ArrayList<Object>();
		if (current instanceof Collection) {
			values.addAll((Collection<Object>) current);
		} else if (current != null) {
			values.add(current);
		}
		List<Object> changed = value instanceof Collection ? new ArrayList<Object>((Collection<Object>) value) : List.of(value);
		values.removeAll(changed);
		if (op == ProvisioningPlan.Operation.Add) {
			values.addAll(changed);
		}
		return values;
	}
}
