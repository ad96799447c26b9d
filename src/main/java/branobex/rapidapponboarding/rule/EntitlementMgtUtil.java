package branobex.rapidapponboarding.rule;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.api.ManagedAttributer;
import branobex.object.Application;
import branobex.object.Configuration;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.Schema;
import branobex.object.Source;
import branobex.rapidapponboarding.logger.EntLogEnablement;
import branobex.tools.GeneralException;
import branobex.tools.MapUtil;
import branobex.tools.Util;
import branobex.workflow.WorkflowContext;

/**
 * Lookups and updates shared by the entitlement management rules, the transformer and the workflow
 * library: the global configuration, the application schemas, the entitlement catalog, memberships
 * and the owner and approver workgroups. The trailing boolean of the catalog and schema lookups tells
 * whether the objects looked up are decached once read.
 */
public class EntitlementMgtUtil {

	private static final Log entitlementMgtLogger = LogFactory.getLog("rapidapponboarding.rules");

	/**
	 * Returns the global entitlement management configuration
	 * @param context	BranoBexContext
	 * @return the Configuration, or null when it is absent
	 * @throws GeneralException
	 */
	public static Configuration getConfigurationGlobal(BranoBexContext context) throws GeneralException {
		return context.getObjectByName(Configuration.class, EntitlementConstants.GLOBALENTCONFIGURATION);
	}

	/**
	 * Returns the attributes of the global configuration
	 * @param context	BranoBexContext
	 * @return the attributes, or null when the configuration is absent
	 * @throws GeneralException
	 */
	public static Map getConfigurationGlobalMap(BranoBexContext context) throws GeneralException {
		Configuration configuration = getConfigurationGlobal(context);
		return configuration != null ? configuration.getAttributes() : null;
	}

	/**
	 * Returns the value of a key of the global configuration
	 * @param context	BranoBexContext
	 * @param key		String
	 * @return the value, or null when the configuration or the key is absent
	 * @throws GeneralException
	 */
	public static Object getGlobalDefinitionAttribute(BranoBexContext context, String key) throws GeneralException {
		Map entries = getConfigurationGlobalMap(context);
		return entries != null ? entries.get(key) : null;
	}

	/**
	 * Returns the value of a key of the global configuration as an Integer
	 * @param context	BranoBexContext
	 * @param key		String
	 * @return the Integer, or null when the value is absent
	 * @throws GeneralException
	 */
	public static Integer getIntConfig(BranoBexContext context, String key) throws GeneralException {
		Object value = getGlobalDefinitionAttribute(context, key);
		return value != null ? Integer.valueOf(Util.otoi(value)) : null;
	}

	/**
	 * Returns the locale entitlement descriptions are kept under, the same one targeted aggregation
	 * writes them under
	 * @param context	BranoBexContext
	 * @return String
	 */
	public static String getDefaultLocale(BranoBexContext context) {
		return EntitlementConstants.TARGET_AGG_DESC_DEFAULT_VALUE_LOCALE_VALUE;
	}

	/**
	 * Maps the id of each application to the object types, other than account, of its schemas, that
	 * entitlements can be managed for. Applications with none are left out.
	 * @param context	BranoBexContext
	 * @return Map, never null
	 * @throws GeneralException
	 */
	public static Map<String, List<String>> getAllowedObjectTypesMap(BranoBexContext context) throws GeneralException {
		Map<String, List<String>> allowedObjectTypes = new HashMap<String, List<String>>();
		for (Application app : context.getObjects(Application.class, null)) {
			List<String> types = new ArrayList<String>();
			for (Schema schema : app.getSchemas()) {
				if (!"account".equals(schema.getObjectType())) {
					types.add(schema.getObjectType());
				}
			}
			if (!types.isEmpty()) {
				allowedObjectTypes.put(app.getId(), types);
			}
		}
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "allowedObjectTypes.." + allowedObjectTypes);
		return allowedObjectTypes;
	}

	/**
	 * Returns the account schema attribute that holds entitlements of the object type
	 * @param context		BranoBexContext
	 * @param appIdOrName	application id or name
	 * @param type			entitlement object type
	 * @param decache		decache the application once read
	 * @return the attribute name, or null when the application or attribute is not found
	 * @throws GeneralException
	 */
	public static String getAccountAttrSchemaType(BranoBexContext context, String appIdOrName, String type, boolean decache) throws GeneralException {
		Application app = context.getObject(Application.class, appIdOrName);
		if (app == null || app.getAccountSchema() == null) {
			return null;
		}
		String attribute = app.getAccountSchema().getGroupAttribute(type);
		if (decache) {
			context.decache(app);
		}
		return attribute;
	}

	/**
	 * Returns the attribute names of the application's schema for the object type
	 * @param context	BranoBexContext
	 * @param appName	String
	 * @param type		entitlement object type
	 * @param decache	decache the application once read
	 * @return List, empty when the application or schema is not found
	 * @throws GeneralException
	 */
	public static List<String> getApplicationEntitlementTypeSchemaAttributes(BranoBexContext context, String appName, String type, boolean decache) throws GeneralException {
		Application app = context.getObjectByName(Application.class, appName);
		Schema schema = app != null ? app.getSchema(type) : null;
		List<String> attributes = schema != null ? schema.getAttributeNames() : new ArrayList<String>();
		if (app != null && decache) {
			context.decache(app);
		}
		return attributes;
	}

	/**
	 * Tells whether the application provisions objects of the type
	 * @param context			BranoBexContext
	 * @param appName			String
	 * @param type				entitlement object type
	 * @param isNewEntitlement	whether the entitlement is being created
	 * @return boolean
	 * @throws GeneralException
	 */
	public static boolean isProvisioningEnabled(BranoBexContext context, String appName, String type, boolean isNewEntitlement) throws GeneralException {
		Application app = context.getObjectByName(Application.class, appName);
		boolean enabled = app != null && app.supportsGroupProvisioning(type);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "isProvisioningEnabled.." + appName + ".." + type + ".." + isNewEntitlement + ".." + enabled);
		return enabled;
	}

	/**
	 * Returns the id of the catalog entitlement with that application, attribute and value
	 * @param context	BranoBexContext
	 * @param attribute	String
	 * @param value		String
	 * @param appName	String
	 * @param decache	decache the entitlement once read
	 * @return the id, or null when none
	 * @throws GeneralException
	 */
	public static String getManagedEntitlementId(BranoBexContext context, String attribute, String value, String appName, boolean decache) throws GeneralException {
		ManagedAttribute ma = ManagedAttributer.get(context, context.getObjectByName(Application.class, appName), attribute, value);
		if (ma == null) {
			return null;
		}
		if (decache) {
			context.decache(ma);
		}
		return ma.getId();
	}

	/**
	 * Returns the displayable names of the catalog entitlements with those values, in order, leaving
	 * out values not in the catalog
	 * @param context	BranoBexContext
	 * @param values	List of entitlement values
	 * @param attribute	String
	 * @param appName	String
	 * @param decache	decache the entitlements once read
	 * @return List
	 * @throws GeneralException
	 */
	public static List<String> getMADisplayableName(BranoBexContext context, List<String> values, String attribute, String appName, boolean decache) throws GeneralException {
		List<String> names = new ArrayList<String>();
		Application app = context.getObjectByName(Application.class, appName);
		for (String value : values) {
			ManagedAttribute ma = ManagedAttributer.get(context, app, attribute, value);
			if (ma != null) {
				names.add(ma.getDisplayableName());
				if (decache) {
					context.decache(ma);
				}
			}
		}
		return names;
	}

	/**
	 * Returns the values of the catalog entitlements that inherit the entitlement with that id
	 * @param context	BranoBexContext
	 * @param id		entitlement id
	 * @return List, empty for a null id
	 * @throws GeneralException
	 */
	public static List<String> getInheritingEntitlements(BranoBexContext context, String id) throws GeneralException {
		List<String> children = new ArrayList<String>();
		if (id == null) {
			return children;
		}
		for (ManagedAttribute ma : context.getObjects(ManagedAttribute.class, null)) {
			if (ma.getInheritance() != null) {
				for (ManagedAttribute parent : ma.getInheritance()) {
					if (id.equals(parent.getId())) {
						children.add(ma.getValue());
					}
				}
			}
		}
		return children;
	}

	/**
	 * For Create and Edit, adds the entitlement to the inheritance of each entitlement whose id is in
	 * the model's deltas.addedChildrens and removes it from each in deltas.removedChildrens
	 * @param context		BranoBexContext
	 * @param operation		entitlement operation
	 * @param id			id of the parent entitlement
	 * @param entitlementModel	Map
	 * @throws GeneralException
	 */
	public static void updateInheritingChildReferences(BranoBexContext context, String operation, String id, Map<String, Object> entitlementModel) throws GeneralException {
		ManagedAttribute parent = context.getObjectById(ManagedAttribute.class, id);
		if (parent == null || !(EntitlementConstants.CREATE.equalsIgnoreCase(operation) || EntitlementConstants.EDIT.equalsIgnoreCase(operation))) {
			return;
		}
		for (String key : new String[] { EntitlementConstants.MODEL_DELTAS_ADDED_CHILDRENS, EntitlementConstants.MODEL_DELTAS_REMOVED_CHILDRENS }) {
			List<String> childIds = (List<String>) MapUtil.get(entitlementModel, key);
			for (String childId : childIds != null ? childIds : new ArrayList<String>()) {
				ManagedAttribute child = context.getObjectById(ManagedAttribute.class, childId);
				if (child == null) {
					continue;
				}
				List<ManagedAttribute> inheritance = child.getInheritance() != null ? child.getInheritance() : new ArrayList<ManagedAttribute>();
				inheritance.remove(parent);
				if (key.equals(EntitlementConstants.MODEL_DELTAS_ADDED_CHILDRENS)) {
					inheritance.add(parent);
				}
				child.setInheritance(inheritance);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Child Inheritance Updated.." + child.getValue() + ".." + inheritance);
				context.saveObject(child);
			}
		}
		context.commitTransaction();
	}

	/**
	 * Returns the names of the identities whose account on the entitlement's application holds its
	 * value in its attribute
	 * @param context		BranoBexContext
	 * @param entitlement	ManagedAttribute
	 * @return List, empty for an entitlement with no value yet
	 * @throws GeneralException
	 */
	public static List<String> getIdentityMembership(BranoBexContext context, ManagedAttribute entitlement) throws GeneralException {
		List<String> members = new ArrayList<String>();
		if (entitlement.getValue() == null) {
			return members;
		}
		for (Identity identity : context.getObjects(Identity.class, null)) {
			for (Link link : identity.getLinks()) {
				Object values = link.getAttribute(entitlement.getAttribute());
				if (link.getApplication().equals(entitlement.getApplication()) && (entitlement.getValue().equals(values)
						|| (values instanceof Collection && ((Collection) values).contains(entitlement.getValue())))
						&& !members.contains(identity.getName())) {
					members.add(identity.getName());
				}
			}
		}
		return members;
	}

	/**
	 * Returns the native identities of the identity's accounts on the model's application
	 * @param context		BranoBexContext
	 * @param identityName	String
	 * @param entitlementModel	Map
	 * @return List, empty when the identity is not found
	 * @throws GeneralException
	 */
	public static List<String> getNativeIdentity(BranoBexContext context, String identityName, Map<String, Object> entitlementModel) throws GeneralException {
		List<String> nativeIdentities = new ArrayList<String>();
		Identity identity = context.getObjectByName(Identity.class, identityName);
		String appName = (String) MapUtil.get(entitlementModel, EntitlementConstants.MODEL_SYS_APP_NAME);
		if (identity != null) {
			for (Link link : identity.getLinks()) {
				if (link.getApplication().getName().equals(appName)) {
					nativeIdentities.add(link.getNativeIdentity());
				}
			}
		}
		return nativeIdentities;
	}

	/**
	 * Returns the names of the workgroup's members
	 * @param context		BranoBexContext
	 * @param workgroupName	String
	 * @return List, empty when the workgroup is not found
	 * @throws GeneralException
	 */
	public static List<String> getWorkGroupMemberNames(BranoBexContext context, String workgroupName) throws GeneralException {
		List<String> members = new ArrayList<String>();
		Identity workgroup = context.getObjectByName(Identity.class, workgroupName);
		for (Identity identity : context.getObjects(Identity.class, null)) {
			if (identity.isInWorkGroup(workgroup)) {
				members.add(identity.getName());
			}
		}
		return members;
	}

	/**
	 * Replaces each workgroup among the approvers by its members' names, no name twice
	 * @param context	BranoBexContext
	 * @param attrName	approver attribute name
	 * @param value		CSV string or List of identity names
	 * @return List of identity names, or null for no value
	 * @throws GeneralException
	 */
	public static List<String> collapseApprovers(BranoBexContext context, String attrName, Object value) throws GeneralException {
		if (value == null) {
			return null;
		}
		List<String> names = value instanceof List ? (List<String>) value : Util.csvToList(value.toString());
		List<String> approvers = new ArrayList<String>();
		for (String name : names) {
			Identity identity = context.getObjectByName(Identity.class, name);
			List<String> collapsed = new ArrayList<String>();
			if (identity != null && identity.isWorkgroup()) {
				collapsed = getWorkGroupMemberNames(context, name);
			} else {
				collapsed.add(name);
			}
			for (String approver : collapsed) {
				if (!approvers.contains(approver)) {
					approvers.add(approver);
				}
			}
		}
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Collapsed " + attrName + ".." + approvers);
		return approvers;
	}

	/**
	 * Replaces each key by its value in the map, keeping the keys that have none
	 * @param context	BranoBexContext
	 * @param keys		List
	 * @param map		translation map
	 * @return List
	 */
	public static List<String> translateKeys(BranoBexContext context, List<String> keys, Map map) {
		List<String> translated = new ArrayList<String>();
		for (String key : keys) {
			translated.add(map.get(key) != null ? map.get(key).toString() : key);
		}
		return translated;
	}

	/**
	 * Replaces each value by the key that maps to it, keeping the values no key maps to
	 * @param context	BranoBexContext
	 * @param values	List
	 * @param map		translation map
	 * @return List
	 */
	public static List<String> reverseTranslateKeys(BranoBexContext context, List<String> values, Map map) {
		List<String> keys = new ArrayList<String>();
		for (String value : values) {
			String key = value;
			for (Object entry : map.entrySet()) {
				if (value.equals(((Map.Entry) entry).getValue())) {
					key = ((Map.Entry) entry).getKey().toString();
				}
			}
			keys.add(key);
		}
		return keys;
	}

	/**
	 * Builds the name of a workgroup of the entitlement: prefix, separator, application name,
	 * separator and the entitlement's displayable name, prefix and separator being the global values
	 * under those keys
	 * @param context		BranoBexContext
	 * @param entitlementId	String
	 * @param appName		String
	 * @param prefixKey		global key of the prefix
	 * @param separatorKey	global key of the separator
	 * @return the name, or null when the entitlement is not found
	 * @throws GeneralException
	 */
	public static String generateWorkGroupName(BranoBexContext context, String entitlementId, String appName, String prefixKey, String separatorKey) throws GeneralException {
		ManagedAttribute ma = context.getObjectById(ManagedAttribute.class, entitlementId);
		if (ma == null) {
			return null;
		}
		String prefix = (String) getGlobalDefinitionAttribute(context, prefixKey);
		String separator = (String) getGlobalDefinitionAttribute(context, separatorKey);
		return prefix + separator + appName + separator + ma.getDisplayableName();
	}

	/**
	 * Finds or creates the workgroup, makes its members exactly the named identities (workgroups among
	 * them replaced by their members when collapse is true, the workgroup's own name standing for its
	 * current members, never for itself) and points the entitlement at it: sysOwner sets its owner,
	 * any other name sets that attribute to the workgroup's name
	 * @param context		BranoBexContext
	 * @param entitlementId	String
	 * @param attrName		sysOwner or the approver attribute
	 * @param workgroupName	String
	 * @param identityNames	List of member names
	 * @param operation		entitlement operation
	 * @param source		Source of the change
	 * @param collapse		replace workgroups by their members
	 * @throws GeneralException
	 */
	public static void updateOrCreateWorkGroup(BranoBexContext context, String entitlementId, String attrName, String workgroupName,
			List<String> identityNames, String operation, Source source, boolean collapse) throws GeneralException {
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start updateOrCreateWorkGroup.." + workgroupName + ".." + operation + ".." + source);
		Identity workgroup = context.getObjectByName(Identity.class, workgroupName);
		if (workgroup == null) {
			workgroup = new Identity();
			workgroup.setName(workgroupName);
			workgroup.setWorkgroup(true);
			context.saveObject(workgroup);
		}
		List<String> names = new ArrayList<String>(identityNames);
		if (names.remove(workgroupName)) {
			names.addAll(getWorkGroupMemberNames(context, workgroupName));
		}
		List<String> members = collapse ? collapseApprovers(context, attrName, names) : names;
		for (Identity identity : context.getObjects(Identity.class, null)) {
			boolean member = members.contains(identity.getName()) && !workgroupName.equals(identity.getName());
			if (member != identity.isInWorkGroup(workgroup)) {
				if (member) {
					identity.getWorkgroups().add(workgroup);
				} else {
					identity.getWorkgroups().remove(workgroup);
				}
				context.saveObject(identity);
			}
		}
		ManagedAttribute ma = context.getObjectById(ManagedAttribute.class, entitlementId);
		if (ma != null) {
			if ("sysOwner".equals(attrName)) {
				ma.setOwner(workgroup);
			} else {
				ma.setAttribute(attrName, workgroupName);
			}
			context.saveObject(ma);
		}
		context.commitTransaction();
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End updateOrCreateWorkGroup.." + members);
	}

	/**
	 * Returns the native identity of the object request for the application in the workflow's
	 * provisioning project
	 * @param wfc		WorkflowContext
	 * @param appName	String
	 * @return the native identity, or null when none
	 */
	public static String findGroupNativeIdentifierInProvisioningResults(WorkflowContext wfc, String appName) {
		ProvisioningProject project = (ProvisioningProject) wfc.getWorkflow().get("project");
		if (project != null) {
			for (ProvisioningPlan plan : project.getPlans()) {
				List<ProvisioningPlan.ObjectRequest> requests = plan.getObjectRequests();
				for (ProvisioningPlan.ObjectRequest request : requests != null ? requests : new ArrayList<ProvisioningPlan.ObjectRequest>()) {
					if (request.getApplication() != null && request.getApplication().equals(appName)) {
						return request.getNativeIdentity();
					}
				}
			}
		}
		return null;
	}
}
