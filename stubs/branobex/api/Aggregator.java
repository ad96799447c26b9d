/*
 * Stand-in for the server's API (branobex.api.Aggregator): writes an object read by a connector into the
 * catalog.
 */
package branobex.api;

import java.util.HashMap;
import java.util.Map;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.GeneralException;

public class Aggregator {

	private final BranoBexContext context;
	private final Attributes<String, Object> arguments;

	public Aggregator(BranoBexContext context, Attributes<String, Object> arguments) {
		this.context = context;
		this.arguments = arguments;
	}

	/**
	 * Creates or updates the entitlement of the group: its attributes, its display name from the
	 * schema's display attribute and its description from the descriptionAttribute argument, kept
	 * under the descriptionLocale argument. Null for no group.
	 */
	public ManagedAttribute aggregateGroup(Application app, ResourceObject group) throws GeneralException {
		if (group == null) {
			return null;
		}
		ManagedAttribute ma = ManagedAttributer.get(context, app.getId(), false, null, group.getIdentity(), group.getObjectType());
		if (ma == null) {
			ma = ManagedAttributer.create(app, group.getObjectType(), group.getIdentity());
		}
		for (Map.Entry<String, Object> e : group.getAttributes().entrySet()) {
			ManagedAttributer.set(context, ma, new ProvisioningPlan.AttributeRequest(e.getKey(), ProvisioningPlan.Operation.Set, e.getValue()));
		}
		Schema schema = app.getSchema(group.getObjectType());
		if (schema != null && group.getAttributes().get(schema.getDisplayAttribute()) != null) {
			ma.setDisplayName(group.getAttributes().get(schema.getDisplayAttribute()).toString());
		}
		Object description = group.getAttributes().get((String) arguments.get("descriptionAttribute"));
		if (description != null) {
			Map<String, String> descriptions = ma.getDescriptions() != null ? new HashMap<String, String>(ma.getDescriptions()) : new HashMap<String, String>();
			descriptions.put((String) arguments.get("descriptionLocale"), description.toString());
			ma.setDescriptions(descriptions);
		}
		context.saveObject(ma);
		return ma;
	}
}
