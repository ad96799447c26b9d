/*
 * Converts a managed entitlement into a nested map model, and turns an edited copy of that model
 * back into provisioning plans. generateEntitlementModeler reads the entitlement, its application
 * schema, extended attributes, owners, membership and inheritance into a map with reserved
 * sections such as "sys", "extended" and, optionally, "previous". After the model is edited,
 * generatePlansReferingEntitlementModeler compares it with the stored entitlement, which is loaded
 * once by id and cached on the instance. It builds one entitlement plan with Create, Modify or
 * Delete, plus one Add or Remove plan for each identity whose membership changed. Both directions
 * read the option flags set in the constructor.
 */
package branobex.rapidonboarding.entitlementmanagement.transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Difference;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.object.ObjectAttribute;
import branobex.object.ObjectConfig;
import branobex.object.ProvisioningPlan;
import branobex.object.Schema;
import branobex.object.Source;
import branobex.object.Workflow;
import branobex.rapidapponboarding.logger.EntLogEnablement;
import branobex.rapidapponboarding.rule.EntitlementMgtGlobalInit;
import branobex.rapidapponboarding.rule.EntitlementMgtUtil;
import branobex.tools.GeneralException;
import branobex.tools.MapUtil;
import branobex.tools.Util;
import branobex.transformer.AbstractTransformer;

/**
 * Extends the platform's generic transformer for ManagedAttribute. toMap produces the model, and
 * plan building is reached through generatePlansReferingEntitlementModeler. Each instance holds at
 * most one cached stored entitlement, which every later plan-building call reuses.
 */
public class ManagedAttributeTransformer extends AbstractTransformer<ManagedAttribute> {

    //INITIALIZE LOGGING.
    private static Log entitlementMgtLogger = LogFactory.getLog("rapidapponboarding.rules");

    /**
     * These model keys are not diffed against the stored attributes map. Their stored value is
     * rebuilt from the inheritance API instead: parent values come from getInheritance and child
     * values from getInheritingEntitlements.
     */
    private static final List<String> inheritanceKeys = Arrays.asList(new String[] { "inheritedGroupIds", "inheritingGroupIds" });

    /**
     * These top-level model keys are skipped when the model is turned into attribute requests.
     * They hold system data, copies, deltas, display-only flags and owner lists. "extended" can be
     * skipped because baselineExtendedAttributes first copies its entries to top-level keys, and
     * those keys are diffed instead.
     */
    private static final List<String> ignoreFromPlanKeys = Arrays.asList(new String[] { "transformerOptions", "transformerClass", "identityMembership", "sys", "displayOnly", "extended", "previous", "deltas", "systemEntOwners" });

    /**
     * Set from the "includeMembership" option. When true, the model carries the member identities
     * under "identityMembership", and plan building adds a separate Add or Remove plan for each
     * identity.
     */
    private boolean includeMembers = false;

    /**
     * Enables the "inheritedGroupIds" and "inheritingGroupIds" sections and the delta-driven
     * hierarchy and member requests built from them. It also keeps the schema's hierarchy and
     * member attributes out of the top-level attribute copy.
     */
    private boolean includeInheritance = false;

    /**
     * Takes effect only together with createApproversWorkGroup. Approver comma-separated extended
     * attributes are then passed to EntitlementMgtUtil.collapseApprovers instead of being split
     * into a list.
     */
    private boolean collapseApprovers = false;

    /**
     * When the owner is a workgroup, "systemEntOwners" receives the workgroup's member names
     * instead of the owner, provided createOwnersWorkGroup is also set.
     */
    private boolean collapseOwners = false;

    /**
     * Read by toMap. When set, the model carries a second rendering of the same entitlement nested
     * under "previous".
     */
    private boolean includePrevious = false;

    /**
     * Switches how owners are handled. When true, the model gets a "systemEntOwners" list and
     * buildSystemAttributes emits no sysOwner request. When false, the owner is compared by name
     * through "sys.owner".
     */
    private boolean createOwnersWorkGroup = false;

    /**
     * Gates the approver branches for approver comma-separated keys. It also makes
     * baselineExtendedAttributes leave those keys out of the top-level copy, so they are not
     * diffed.
     */
    private boolean createApproversWorkGroup = false;

    /**
     * Upper bound on the member count. A count strictly above it sets "sys.maxMembershipExceeded"
     * and suppresses membership in both the model and the identity plans. With the default, 1001
     * members is over the limit, while exactly 1000 is still included.
     */
    private int maxMembershipToManage = 1000;

    /**
     * The stored entitlement looked up by the model's "sys.id". It is set on the first successful
     * lookup and then reused. Applying inheritance changes also updates it in place.
     */
    private ManagedAttribute cachedrefreshedEntitlement = null;


    /**
     * The key lists are initialised before any option is read, because generateEntitlementModeler
     * and baselineExtendedAttributes consult them. Each flag goes through Util.otob, so a missing
     * key leaves the flag false. maxMembershipToManage stays at 1000 unless its key is present,
     * and a null map keeps every default.
     */
    @SuppressWarnings({ "unchecked" })
    public ManagedAttributeTransformer(BranoBexContext ctx, Map<String, Object> optMap) {
        this.context = ctx;
        EntitlementMgtGlobalInit.initializeKeyLists(this.context);
        this.setOptions(optMap);

        if (optMap != null) {
            this.collapseApprovers = Util.otob(optMap.get("collapseApprovers"));
            this.collapseOwners = Util.otob(optMap.get("collapseOwners"));
            this.createOwnersWorkGroup = Util.otob(optMap.get("createOwnersWorkGroup"));
            this.createApproversWorkGroup = Util.otob(optMap.get("createApproversWorkGroup"));
            this.includeMembers = Util.otob(optMap.get("includeMembership"));
            this.includeInheritance = Util.otob(optMap.get("includeInheritance"));
            this.includePrevious = Util.otob(optMap.get("includePrevious"));
            if (optMap.get("maxMembershipToManage") != null) {
                this.maxMembershipToManage = Util.otoi(optMap.get("maxMembershipToManage"));
            }
        }
    }

    /**
     * includePrevious is passed on only when getOptions() returns a non-null map. Otherwise the
     * model is built without a "previous" section.
     */
    @Override
    public Map<String, Object> toMap(ManagedAttribute entitlement) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start toMap Override:");
        Map<String, Object> ops = getOptions();
        boolean includePrevious = false;
        if (ops != null) {
            includePrevious = this.includePrevious;
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End toMap Override:");
        return generateEntitlementModeler(entitlement, includePrevious);
    }

    /**
     * Builds the model in a fixed order: system info under "sys", the schema-derived attribute and
     * type, plain attributes copied to the top level, membership, sys fields, owners, extended
     * attributes under "extended", inheritance lists, and finally the optional "previous" copy.
     * Returns an empty map for a null entitlement. Throws GeneralException when the application or
     * group schema is missing. The entitlement object itself is changed when its attribute or type
     * had to be resolved.
     */
    public Map<String, Object> generateEntitlementModeler(ManagedAttribute entitlement, boolean addPrevious) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start generateEntitlementModeler:");
        // Makes sure translationKeys, commaSeparatedKeys and approverKeys are loaded before the
        // extended-attribute loop below tests names against them.
        EntitlementMgtGlobalInit.initializeKeyLists(this.context);
        Map<String, Object> retMap = new HashMap<String, Object>();

        if (entitlement == null) {
            return retMap;
        }
        if (addPrevious) {
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "First Recurssion to Set Modeler:");
        } else {

            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Adding Prevision Values On Modeler:");
        }
        // appendBaseBranoBexObjectInfo from the inherited transformer fills this map. Plan
        // building later reads "sys.id" from it to find the stored entitlement, so a model without
        // an id is treated as a new entitlement.
        Map<String, Object> sys = new HashMap<String, Object>();

        appendBaseBranoBexObjectInfo(entitlement, sys);
        retMap.put("sys", sys);
        // These values are copied to the top level as well. Both keys are in ignoreFromPlanKeys,
        // so they never become attribute requests.
        retMap.put("transformerClass", sys.get("transformerClass"));
        retMap.put("transformerOptions", sys.get("transformerOptions"));

        boolean isNewEnt = false;
        List<String> hierarchyAttributes = new ArrayList<String>();
        // The application name and id recorded below are how plan building finds the application
        // again: by id first, then by name.
        Application app = entitlement.getApplication();
        if (app == null) {
            EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No Application on Entitlement:  " );
            throw new GeneralException("No Application on Entitlement: ");
        }
        MapUtil.put(retMap, "sys.application.name", app.getName());
        MapUtil.put(retMap, "sys.application.id", app.getId());
        String attribute = entitlement.getAttribute();
        String type = entitlement.getType();
        // Whichever of attribute and type is missing is filled in from the application's account
        // schema and written back onto the entitlement, so the recursive "previous" call sees both
        // already set. When both are null, nothing is resolved and the schema check below throws.
        if ((attribute == null) && (type != null)) {
            Schema accountSchema = app.getAccountSchema();
            attribute = accountSchema.getGroupAttribute(type);
            entitlement.setAttribute(attribute);
            MapUtil.put(retMap, "sys.attribute", attribute);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Got attribute from schema for type " + type + ": " + attribute);
        } else if ((attribute != null) && (type == null)) {
            Schema accountSchema = app.getAccountSchema();
            type = accountSchema.getAttributeType(attribute);
            entitlement.setType(type);
            MapUtil.put(retMap, "sys.type", type);

            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Got attribute from schema for type " + attribute + ": " + type);
        }

        // The group schema for the type supplies the hierarchy and member attribute names. A null
        // type also leads here and throws.
        Schema groupSchema = null;
        if (type != null) {
            groupSchema = app.getSchema(type);
        }
        if (groupSchema == null) {
            EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No defined schema type: " + type);
            throw new GeneralException("No defined schema type: " + type);
        }
        // Attribute names collected in hierarchyAttributes are kept out of the top-level copy.
        // Their content is carried instead by "inheritedGroupIds", "inheritingGroupIds" and
        // "identityMembership". A name may be null if the schema does not define it.
        if (this.includeInheritance) {
            String groupHierarchyAttribute = groupSchema.getHierarchyAttribute();
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "groupHierarchyAttribute: " + groupHierarchyAttribute);
            hierarchyAttributes.add(groupHierarchyAttribute);
        }

        // The member attribute is excluded when either flag is on. Plan building writes child
        // entitlements to it through the inheritingGroupIds Add and Remove requests, and
        // identities are tracked separately.
        if (this.includeMembers || this.includeInheritance) {
            String groupMemberAttr = groupSchema.getStringAttributeValue("groupMemberAttribute");
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "groupMemberAttr: " + groupMemberAttr);
            hierarchyAttributes.add(groupMemberAttr);
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "hierarchyAttributes: " + hierarchyAttributes);


        Attributes<String, Object> attrs = entitlement.getAttributes();
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Entitlmenet Attrs: " + attrs);
        // Every remaining attribute, extended ones included, is copied to a top-level key of the
        // same name. These are the keys plan building diffs against the stored attributes map.
        if (attrs != null) {
            Set<String> keys = attrs.keySet();
            for (String key : keys) {
                if ((hierarchyAttributes != null) && (hierarchyAttributes.size() > 0) && (hierarchyAttributes.contains(key))) {
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Ignore Hierarchy and/or Membership Attributes: " + key);
                } else {
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Add Managed Entitlement Attributes to Return Map: " + key);
                    retMap.put(key, attrs.get(key));
                }
            }
        }
        // Membership is resolved through EntitlementMgtUtil. Example with the default limit of
        // 1000: 1200 members sets "sys.maxMembershipExceeded" and leaves "identityMembership" out.
        // With 1000 or fewer members, or a null result, the list is stored as returned.
        if (this.includeMembers) {
            List<String> refreshedCachedEntitlementMembers = EntitlementMgtUtil.getIdentityMembership(this.context, entitlement);
            if ((refreshedCachedEntitlementMembers != null) && (refreshedCachedEntitlementMembers.size() > this.maxMembershipToManage)) {
                MapUtil.put(retMap, "sys.maxMembershipExceeded", Boolean.valueOf(true));
            } else {
                MapUtil.put(retMap, "identityMembership", refreshedCachedEntitlementMembers);
            }
        }

        // These sys fields are written after the schema resolution above, so "sys.attribute" and
        // "sys.type" hold the final values. The description uses the default locale from
        // EntitlementMgtUtil.
        MapUtil.put(retMap, "sys.nativeIdentity", entitlement.getValue());
        MapUtil.put(retMap, "sys.attribute", entitlement.getAttribute());
        MapUtil.put(retMap, "sys.description", entitlement.getDescription(EntitlementMgtUtil.getDefaultLocale(this.context)));
        MapUtil.put(retMap, "sys.displayName", entitlement.getDisplayableName());
        MapUtil.put(retMap, "sys.type", entitlement.getType());
        MapUtil.put(retMap, "sys.requestable", Boolean.valueOf(entitlement.isRequestable()));
        // An entitlement without an id counts as new. isNewEnt later disables key translation for
        // its extended attributes.
        if (entitlement != null) {
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlement Id " + entitlement.getId());
            Identity entitlementOwner = entitlement.getOwner();
            if (entitlement.getId() == null) {
                isNewEnt = true;
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "isNewEnt " + isNewEnt);
            }
            // The owner branches are tried in order. A new entitlement with createOwnersWorkGroup
            // gets an empty owner list. A workgroup owner with collapseOwners is expanded to its
            // member names, which are stored only when createOwnersWorkGroup is set and the list
            // is non-empty. Otherwise a named owner becomes a one-element list, again only with
            // createOwnersWorkGroup. Without that flag, no "systemEntOwners" key is written at
            // all.
            if ((entitlement.getId() == null) && (this.createOwnersWorkGroup)) {
                List<String> entOwnerNames = new ArrayList<String>();
                MapUtil.put(retMap, "systemEntOwners", entOwnerNames);
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Requestor Name is Populated Using Forms ");
            } else if ((entitlementOwner != null) && (entitlementOwner.isWorkgroup()) && (this.collapseOwners)) {
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOwner: " + entitlementOwner.getName());
                List<String> workGroupMembers = EntitlementMgtUtil.getWorkGroupMemberNames(this.context, entitlementOwner.getName());
                if ((this.createOwnersWorkGroup) && (workGroupMembers != null) && (workGroupMembers.size() > 0)) {
                    MapUtil.put(retMap, "systemEntOwners", workGroupMembers);
                }
            } else if ((entitlementOwner != null) && (entitlementOwner.getName() != null)) {
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOwner: " + entitlementOwner.getName());
                if (this.createOwnersWorkGroup) {
                    List<String> entOwnerNames = new ArrayList<String>();
                    entOwnerNames.add(entitlementOwner.getName());
                    MapUtil.put(retMap, "systemEntOwners", entOwnerNames);
                }
            }
        }

        // Extended attributes are the ones declared in ManagedAttribute's ObjectConfig, and their
        // values are read from the entitlement. Names or values that are null are skipped
        // entirely, so no "extended" entry exists for them.
        ObjectConfig maOC = ManagedAttribute.getObjectConfig();
        List<ObjectAttribute> extendedAttributes = maOC.getObjectAttributes();
        if (extendedAttributes != null) {
            for (ObjectAttribute oa : extendedAttributes) {
                String oaName = oa.getName();
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Extended Attribute Name: " + oaName);

                Object oaValue = entitlement.getAttribute(oaName);

                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Extended Attribute Value: " + oaValue);

                if ((oaName != null) && (oaValue != null)) {
                    // The branches are tried in order and the first match wins. For an existing
                    // entitlement, a key that is both translatable and comma-separated is split,
                    // so "a,b" becomes [a, b], and mapped through the global
                    // "<name>TranslationKeysMap". If that map is missing or empty, or the value is
                    // not a String, the original value is kept unsplit. New entitlements skip this
                    // branch and fall through to the ones below.
                    if ((EntitlementMgtGlobalInit.translationKeys.contains(oaName)) && (EntitlementMgtGlobalInit.commaSeparatedKeys.contains(oaName)) && (oaValue != null) && (!isNewEnt)) {
                        List<String> valueList = null;
                        if ((oaValue != null) && ((oaValue instanceof String))) {
                            valueList = Util.csvToList((String) oaValue);
                        }
                        Map translatKeysMap = (Map) EntitlementMgtUtil.getGlobalDefinitionAttribute(this.context, oaName + "TranslationKeysMap");
                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatKeysMap.." + translatKeysMap);
                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "valueList.." + valueList);
                        if ((translatKeysMap != null) && (!translatKeysMap.isEmpty()) && (valueList != null) && (valueList.size() > 0)) {
                            oaValue = EntitlementMgtUtil.translateKeys(this.context, valueList, translatKeysMap);
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatedKeys.." + oaValue);

                        }
                    } else if ((EntitlementMgtGlobalInit.approverKeys.contains(oaName)) && (EntitlementMgtGlobalInit.commaSeparatedKeys.contains(oaName)) && (this.collapseApprovers) && (this.createApproversWorkGroup)) {
                        oaValue = EntitlementMgtUtil.collapseApprovers(this.context, oaName, oaValue);
                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Conversion Of Work Groups.." + oaName + "..Identities.." + oaValue);
                    } else if ((EntitlementMgtGlobalInit.approverKeys.contains(oaName)) && (EntitlementMgtGlobalInit.commaSeparatedKeys.contains(oaName)) && (this.createApproversWorkGroup)) {
                        List<String> valueList = null;
                        if ((oaValue != null) && ((oaValue instanceof String))) {
                            valueList = Util.csvToList((String) oaValue);
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Conversion Of String to List..Attribute Name.." + oaName + "..Attribute Value.." + valueList);
                            if (valueList != null) {
                                oaValue = valueList;
                            }
                        }
                    } else if (EntitlementMgtGlobalInit.commaSeparatedKeys.contains(oaName)) {
                        List<String> valueList = null;
                        if ((oaValue != null) && ((oaValue instanceof String))) {
                            valueList = Util.csvToList((String) oaValue);
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Conversion Of String to List..Attribute Name.." + oaName + "..Attribute Value.." + valueList);
                            if (valueList != null) {
                                oaValue = valueList;
                            }
                        }
                    }
                    // The value is stored under the dotted path "extended.<name>".
                    // baselineExtendedAttributes later reads "extended" back as a Map, so these
                    // entries land in one nested map.
                    MapUtil.put(retMap, "extended." + oaName, oaValue);
                }
            }
        }

        // Parents are listed by their value, not their id: parents with values "g1" and "g2" give
        // ["g1", "g2"]. Children come from EntitlementMgtUtil, keyed by this entitlement's id,
        // which is null for a new entitlement. Either key is omitted when its list is null or
        // empty.
        if (this.includeInheritance) {

            List<ManagedAttribute> parents = entitlement.getInheritance();

            if ((null != parents) && (!parents.isEmpty())) {
                List<String> inheritedMaIds = new ArrayList<String>();
                for (ManagedAttribute parent : parents) {

                    inheritedMaIds.add(parent.getValue());
                }
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "inheritedMaIds...." + inheritedMaIds);

                MapUtil.put(retMap, "inheritedGroupIds", inheritedMaIds);
            }
            String parentId = entitlement.getId();
            List<String> childrens = EntitlementMgtUtil.getInheritingEntitlements(this.context, parentId);
            if ((null != childrens) && (!childrens.isEmpty())) {

                List<String> inheritingMaIds = new ArrayList<String>();
                for (String childrenValue : childrens) {
                    inheritingMaIds.add(childrenValue);
                }

                MapUtil.put(retMap, "inheritingGroupIds", inheritingMaIds);
            }
        }
        // The nested rendering calls this method with addPrevious false, so recursion stops after
        // one level. It is built from the same entitlement state as the top level, but carries no
        // "previous" of its own.
        if (addPrevious) {
            Map<String, Object> previousMap = generateEntitlementModeler(entitlement, false);
            MapUtil.put(retMap, "previous", previousMap);
        }

        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End generateEntitlementModeler:" + retMap);
        return retMap;
    }



    /**
     * Returns the cached stored entitlement, loading it by "sys.id" on first use. Once set, the
     * cache is never cleared, so every later call returns that object whatever id the passed model
     * holds. A model without an id, with nothing cached, gives null, which callers treat as a new
     * entitlement. Nothing is cached in that case, so a later call looks again.
     */
    @SuppressWarnings("unchecked")
    private ManagedAttribute getCachedRefreshedEntitlement(Map<String, Object> entitlementModel) throws GeneralException {
        if (this.cachedrefreshedEntitlement != null) {
            EntLogEnablement.isLogTraceEnabled(entitlementMgtLogger, "Work on Cached Entitlement ");
            return this.cachedrefreshedEntitlement;
        }
        String id = (String) MapUtil.get(entitlementModel, "sys.id");
        if (id != null) {
            EntLogEnablement.isLogTraceEnabled(entitlementMgtLogger, "Work on Refreshed Entitlement ");
            this.cachedrefreshedEntitlement = this.context.getObject(ManagedAttribute.class, id);
        }
        return this.cachedrefreshedEntitlement;
    }


    /**
     * Entry point for plan building. The entitlement plan, if any, comes first, followed by
     * identity plans when membership is included. Building the entitlement plan also writes into
     * the model: the native identity, the display name, the new-entitlement flag and top-level
     * copies of extended values. Returns null rather than an empty list when nothing needs
     * provisioning.
     */
    public List<ProvisioningPlan> generatePlansReferingEntitlementModeler(Map<String, Object> entitlementModel, String entitlementOperation, Workflow workflow) throws GeneralException {
        EntLogEnablement.isLogTraceEnabled(entitlementMgtLogger, "generatePlansReferingEntitlementModeler "+entitlementOperation);
        List<ProvisioningPlan> plans = new ArrayList<ProvisioningPlan>();
        ProvisioningPlan entitlementPlan = null;
        // An "Expired" operation, compared case-insensitively, builds no entitlement plan.
        // getIdentityPlans still runs, and for this operation it removes the current members.
        if ((entitlementOperation != null) && (entitlementOperation.equalsIgnoreCase("Expired"))) {
            EntLogEnablement.isLogTraceEnabled(entitlementMgtLogger, "No Entitlement Provisioning "+entitlementOperation);
            entitlementPlan = null; // do nothing
        } else {
            entitlementPlan = getEntitlementPlanForChangeSummaryProvisioning(entitlementModel, entitlementOperation, workflow);
        }

        if (entitlementPlan != null) {
            plans.add(entitlementPlan);
        }

        if (this.includeMembers) {
            List<ProvisioningPlan> identityPlans = getIdentityPlans(entitlementModel, entitlementOperation);
            if (identityPlans != null) {
                plans.addAll(identityPlans);
            }
        }
        EntLogEnablement.isLogTraceEnabled(entitlementMgtLogger, "End generatePlansReferingEntitlementModeler "+entitlementOperation);

        return Util.size(plans) > 0 ? plans : null;
    }

    /**
     * Builds the single ObjectRequest plan by comparing each top-level model key with the stored
     * entitlement. Lookups and checks come first: the application by id then name, the group
     * schema by type, and a required attribute; any of these can throw GeneralException. Then the
     * operation is chosen, the keys are diffed, and buildSystemAttributes appends the system
     * fields. Returns null for a null model or when no attribute request results. A Delete plan is
     * returned without any attribute requests.
     */
    @SuppressWarnings("unchecked")
    private ProvisioningPlan getEntitlementPlanForChangeSummaryProvisioning(Map<String, Object> entitlementModel, String entitlementOperations, Workflow workflow) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start getEntitlementPlanForChangeSummaryProvisioning.." + entitlementOperations);
        ProvisioningPlan plan = null;
        if (entitlementModel == null) {
            return plan;
        }
        ManagedAttribute cachedRefreshedEntitlement = getCachedRefreshedEntitlement(entitlementModel);
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "cachedRefreshedEntitlement... " + cachedRefreshedEntitlement);

        // A new entitlement, or a stored one without an attributes map, has no stored attributes.
        // Every model key is then diffed against null, so each key with a value yields its own Set request.
        Attributes<String, Object> refreshedEntitlementAttrs = cachedRefreshedEntitlement != null && cachedRefreshedEntitlement.getAttributes() != null ? cachedRefreshedEntitlement.getAttributes() : new Attributes();

        EntLogEnablement.isLogTraceEnabled(entitlementMgtLogger, "Build Entitlement Plan against model: " + entitlementModel);

        // generateEntitlementModeler wrote these sys values. A model built elsewhere must supply
        // at least the application, a type with a group schema, and an attribute.
        String appId = (String) MapUtil.get(entitlementModel, "sys.application.id");
        String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
        String type = (String) MapUtil.get(entitlementModel, "sys.type");
        String attribute = (String) MapUtil.get(entitlementModel, "sys.attribute");

        Application app = null;
        if (appId != null) {
            app = this.context.getObjectById(Application.class, appId);
        }
        if ((app == null) && (appName != null)) {
            app = this.context.getObjectByName(Application.class, appName);
        }
        if (app == null) {
            EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No Application found for entitlement");
            throw new GeneralException("No Application found for entitlement");
        }
        Schema groupSchema = app.getSchema(type);
        if (groupSchema == null) {
            EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No defined schema type: " + type);
            throw new GeneralException("No defined schema type: " + type);
        }
        if (attribute == null) {
            EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No Attribute: " + attribute);
            throw new GeneralException("No Attribuute Defined: " + attribute);
        }
        // The schema's identity and display attributes name the model keys used as fallbacks when
        // "sys.nativeIdentity" or "sys.displayName" is absent. The hierarchy and member attribute
        // names are the targets of the inheritance requests below.
        String identityAttribute = groupSchema.getIdentityAttribute();
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "identityAttribute: " + identityAttribute);

        String displayAttribute = groupSchema.getDisplayAttribute();
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "displayAttribute: " + displayAttribute);

        String groupHierarchyAttribute = groupSchema.getHierarchyAttribute();
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "groupHierarchyAttribute: " + groupHierarchyAttribute);

        String groupMemberAttr = groupSchema.getStringAttributeValue("groupMemberAttribute");
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "groupMemberAttr: " + groupMemberAttr);

        // A missing native identity or display name is taken from the model key named by the
        // schema and written back into "sys". Identity plans built later therefore read the same
        // native identity. Example: with identity attribute "cn" and no sys value, model["cn"]
        // becomes "sys.nativeIdentity".
        String nativeIdentity = (String) MapUtil.get(entitlementModel, "sys.nativeIdentity");
        if (nativeIdentity == null) {
            nativeIdentity = (String) MapUtil.get(entitlementModel, identityAttribute);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Setting nativeIdentity from attribute " + identityAttribute + ": " + nativeIdentity);

            MapUtil.put(entitlementModel, "sys.nativeIdentity", nativeIdentity);
        }
        String displayName = (String) MapUtil.get(entitlementModel, "sys.displayName");
        if (displayName == null) {
            displayName = (String) MapUtil.get(entitlementModel, displayAttribute);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Setting displayName from attribute " + displayAttribute + ": " + displayName);

            MapUtil.put(entitlementModel, "sys.displayName", displayName);
        }
        // This must run before the key loop. It copies each "extended" entry to a top-level key,
        // so the loop diffs extended attributes against the stored attributes map.
        baselineExtendedAttributes(entitlementModel);
        plan = new ProvisioningPlan();
        Attributes planAttr = new Attributes();
        // The plan is tagged with the GroupManagement source and a fixed requester name.
        planAttr.put("source", Source.GroupManagement);
        planAttr.put("requester", "spadmin");

        plan.setArguments(planAttr);
        // The request targets the entitlement by application name, group type and native identity,
        // not by the object id.
        ProvisioningPlan.ObjectRequest req = new ProvisioningPlan.ObjectRequest();
        req.setType(type);
        req.setApplication(appName);
        req.setNativeIdentity(nativeIdentity);

        // Choosing the operation: no "sys.id" means Create and marks
        // "displayOnly.isNewEntitlement" in the model. An id with operation "Orphan", in any case,
        // means Delete. Any other id means Modify. The op is therefore always set before getOp()
        // is called below.
        String managedAttributeEntitlementId = (String) MapUtil.get(entitlementModel, "sys.id");
        boolean isNewEntitlement = false;
        if (managedAttributeEntitlementId == null) {
            MapUtil.put(entitlementModel, "displayOnly.isNewEntitlement", Boolean.valueOf(true));
            isNewEntitlement = true;
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Create Plan..");
            req.setOp(ProvisioningPlan.ObjectOperation.Create);
        } else if ((managedAttributeEntitlementId != null) && (entitlementOperations != null) && (entitlementOperations.equalsIgnoreCase("Orphan"))) {
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Delete Orphan Plan..");
            req.setOp(ProvisioningPlan.ObjectOperation.Delete);
        } else if (managedAttributeEntitlementId != null) {
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Modify Plan..");
            req.setOp(ProvisioningPlan.ObjectOperation.Modify);
        }
        Attributes objReqAttr = new Attributes();
        // Provisioning is checked per application and type. Only a new entitlement on which
        // provisioning is disabled gets the no-provisioning argument; Modify and Delete requests
        // never carry it.
        boolean provisioningEnabled = EntitlementMgtUtil.isProvisioningEnabled(this.context, appName, type, isNewEntitlement);

        if ((!provisioningEnabled) && (isNewEntitlement)) {
            objReqAttr.put(ProvisioningPlan.ObjectRequest.ATT_OBJ_REQ_NO_PROVISIONING, Boolean.valueOf(true));
        }
        req.setArguments(objReqAttr);
        // A Delete plan carries no attribute requests. It is returned before diffing and before
        // the empty-plan check at the end.
        if (req.getOp().equals(ProvisioningPlan.ObjectOperation.Delete)) {
            plan.add(req);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End getEntitlementPlan.." + entitlementOperations);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Return Delete Orphan Plan..");
            return plan;
        }
        // Each top-level key not in ignoreFromPlanKeys is compared with the stored attribute of
        // the same name. The loop walks the model's live HashMap key set and writes nothing to the
        // model, because a write here could disturb the iteration.
        Set<String> keys = entitlementModel.keySet();
        if (keys != null) {
            ProvisioningPlan.Operation operationRemove = ProvisioningPlan.Operation.Remove;
            ProvisioningPlan.Operation operationAdd = ProvisioningPlan.Operation.Add;
            ProvisioningPlan.Operation operationSet = ProvisioningPlan.Operation.Set;

            for (String key : keys) {
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "key... " + key);
                if (key != null) {
                    if (ignoreFromPlanKeys.contains(key)) {
                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Ignore Reserved Key... " + key);
                        continue;
                    }
                    Object valueFromEntitlementModel = entitlementModel.get(key);

                    Object refreshedEntitlementValue = refreshedEntitlementAttrs.get(key);

                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Old Value from Refreshed Cached Entitlement... " + refreshedEntitlementValue);

                    // For the two inheritance keys, the old value is rebuilt from the hierarchy
                    // API instead of the attributes map. Parent values come from the stored
                    // entitlement's inheritance, which is empty for a new one. Child values come
                    // from EntitlementMgtUtil by "sys.id".
                    if (inheritanceKeys.contains(key)) {
                        if (key.equalsIgnoreCase("inheritedGroupIds")) {
                            List<ManagedAttribute> mas = new ArrayList();
                            if (cachedRefreshedEntitlement != null) {
                                mas = cachedRefreshedEntitlement.getInheritance();
                            } else {
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "New Entitlement No Existing Inheritance... ");
                            }
                            List<String> values = new ArrayList<String>();
                            if ((mas != null) && (mas.size() > 0)) {
                                for (ManagedAttribute ma : mas) {
                                    values.add(ma.getValue());
                                }
                            }
                            refreshedEntitlementValue = values;
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Hierarchy API Refresh... " + refreshedEntitlementValue);
                        } else if (key.equalsIgnoreCase("inheritingGroupIds")) {
                            List<String> values = EntitlementMgtUtil.getInheritingEntitlements(this.context, (String) MapUtil.get(entitlementModel, "sys.id"));
                            refreshedEntitlementValue = values;
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Inheriting API Refresh... " + refreshedEntitlementValue);
                        }
                    }
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "New Value from Entitlement Modeler... " + valueFromEntitlementModel);
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Old Value from Refreshed Cached Entitlement... " + refreshedEntitlementValue);

                    // The diff only decides whether anything changed. For the inheritance keys,
                    // the actual additions and removals come from the model's "deltas" section, so
                    // a changed list without matching deltas yields no request.
                    Difference diff = Difference.diff(refreshedEntitlementValue, valueFromEntitlementModel);
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Difference of Old and New Value...for key.. " + key + "..Diff Obj.." + diff);
                    if (diff != null) {
                        List<String> addedValues = new ArrayList<String>();
                        List<String> removedValues = new ArrayList<String>();
                        // Applies the parent deltas to the stored inheritance list. Each id in
                        // "deltas.addedParents" and "deltas.removedParents" is loaded, and ids
                        // that load nothing are skipped. The resulting full list of parent values
                        // is sent as one Set on the hierarchy attribute. Example: stored parents
                        // [A, B], with C added and A removed, gives Set [B, C].
                        if ((key.equals("inheritedGroupIds")) && (this.includeInheritance)) {
                            List<ManagedAttribute> existingInheritance = new ArrayList();
                            if (cachedRefreshedEntitlement != null) {
                                existingInheritance = cachedRefreshedEntitlement.getInheritance();
                            } else {
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "New Entitlement No Existing Inheritance... ");
                            }
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Before existingInheritance... " + existingInheritance);
                            List<String> addedParents = (List<String>) MapUtil.get(entitlementModel, "deltas.addedParents");
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "parents added... " + addedParents);

                            List<String> removedParents = (List<String>) MapUtil.get(entitlementModel, "deltas.removedParents");
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "parents removedParents... " + removedParents);
                            boolean addedPa = false;
                            if ((null != addedParents) && (addedParents.size() > 0)) {
                                for (String parentId : addedParents) {
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "parents add... " + parentId);
                                    if (parentId != null) {
                                        ManagedAttribute ma = this.context.getObjectById(ManagedAttribute.class, parentId);
                                        if (ma != null) {
                                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "existingInheritance-> before addition" + existingInheritance);

                                            if (existingInheritance != null) {
                                                addedPa = true;
                                                existingInheritance.add(ma);
                                                addedValues.add(ma.getValue());
                                            }
                                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "existingInheritance-> after addition" + existingInheritance);
                                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "added parent->" + ma.getValue());
                                        }
                                    }
                                }
                            }
                            boolean removedPa = false;

                            if ((null != removedParents) && (removedParents.size() > 0)) {
                                for (String parentId : removedParents) {
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "parents removed... " + parentId);
                                    if (parentId != null) {
                                        ManagedAttribute ma = this.context.getObjectById(ManagedAttribute.class, parentId);
                                        if ((ma != null) && (existingInheritance != null)) {

                                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "existingInheritance-> before removal" + existingInheritance);
                                            removedPa = true;
                                            existingInheritance.remove(ma);
                                            removedValues.add(ma.getValue());
                                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "existingInheritance-> after removal" + existingInheritance);

                                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removed parent->" + ma.getValue());
                                        }
                                    }
                                }
                            }
                            // The stored entitlement's inheritance is also replaced in memory, so
                            // later reads of the cached object see the new parents. If removals
                            // leave no parents, the Set carries null instead of an empty list. If
                            // no parent was actually added or removed, nothing is emitted.
                            if (null != existingInheritance) {
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedPa... " + removedPa);
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedPa... " + addedPa);
                                if ((removedPa) || (addedPa)) {
                                    List setInheritingValues = new ArrayList();

                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "After existingInheritance... " + existingInheritance);
                                    if (cachedRefreshedEntitlement != null) {
                                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "SET INHERITANCE" + existingInheritance + "on Entitlement for All Parents... " + cachedRefreshedEntitlement.getValue());

                                        cachedRefreshedEntitlement.setInheritance(existingInheritance);
                                    }
                                    for (ManagedAttribute maModified : existingInheritance) {
                                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "maModified.. ");
                                        if (maModified != null) {
                                            setInheritingValues.add(maModified.getValue());
                                        }
                                    }
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "setInheritingValues.. " + setInheritingValues);
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedValues.. " + addedValues);
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedValues.. " + removedValues);

                                    if ((setInheritingValues != null) && (setInheritingValues.size() > 0)) {
                                        ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest(groupHierarchyAttribute, operationSet, setInheritingValues);
                                        req.add(attr);
                                    } else if ((setInheritingValues != null) && (setInheritingValues.size() == 0) && (removedPa) && (removedValues != null) && (removedValues.size() > 0)) {
                                        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "All Parent Inheritance is Removed.. " + removedValues);
                                        ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest(groupHierarchyAttribute, operationSet, null);
                                        req.add(attr);
                                    }
                                }
                            }
                        } else if ((key.equals("inheritingGroupIds")) && (this.includeInheritance)) {
                            List<String> addedChildrens = (List<String>) MapUtil.get(entitlementModel, "deltas.addedChildrens");
                            List<String> addedChildrenValues = new ArrayList<String>();
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedChildrens..." + addedChildrens);
                            List<String> removedChildrens = (List<String>) MapUtil.get(entitlementModel, "deltas.removedChildrens");
                            List<String> removedChildrensValues = new ArrayList<String>();
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedChildrens..." + removedChildrens);

                            List identityMembers = new ArrayList();
                            if (cachedRefreshedEntitlement != null) {
                                identityMembers = EntitlementMgtUtil.getIdentityMembership(this.context, cachedRefreshedEntitlement);
                            }
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "print out identityMembers..." + identityMembers);

                            if ((null != addedChildrens) && (addedChildrens.size() > 0)) {
                                for (String addedChildrenId : addedChildrens) {
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "children added... " + addedChildrenId);
                                    if (addedChildrenId != null) {
                                        ManagedAttribute child = this.context.getObjectById(ManagedAttribute.class, addedChildrenId);
                                        if (child != null) {
                                            addedChildrenValues.add(child.getValue());
                                            this.context.decache(child);
                                        }
                                    }
                                }
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "AttributeRequest Key ... Key->" + key);

                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "AttributeRequest Value ... Value->" + valueFromEntitlementModel);
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedChildrenValues->" + addedChildrenValues);
                                if ((addedChildrenValues != null) && (addedChildrenValues.size() > 0)) {
                                    ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest(groupMemberAttr, operationAdd, addedChildrenValues);
                                    req.add(attr);
                                }
                            }
                            if ((null != removedChildrens) && (removedChildrens.size() > 0)) {
                                for (String removedChildrenId : removedChildrens) {
                                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "children removed... " + removedChildrenId);
                                    if (removedChildrenId != null) {
                                        ManagedAttribute child = this.context.getObjectById(ManagedAttribute.class, removedChildrenId);
                                        if (child != null) {
                                            removedChildrensValues.add(child.getValue());
                                            this.context.decache(child);
                                        }
                                    }
                                }
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "AttributeRequest Key ... Key->" + key);

                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "AttributeRequest Value ... Value->" + valueFromEntitlementModel);
                                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedChildrensValues->" + removedChildrensValues);
                                if ((removedChildrensValues != null) && (removedChildrensValues.size() > 0)) {
                                    ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest(groupMemberAttr, operationRemove, removedChildrensValues);
                                    req.add(attr);
                                }
                            }
                        } else {
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "AttributeRequest Key ... key->" + key);
                            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "AttributeRequest Key ... value->" + valueFromEntitlementModel);
                            ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest(key, ProvisioningPlan.Operation.Set, valueFromEntitlementModel);
                            req.add(attr);
                        }
                    }
                }
            }
        }
        // System fields are compared separately, because they live under "sys" and map to
        // attribute names with a "sys" prefix.
        buildSystemAttributes(req, entitlementModel, cachedRefreshedEntitlement);

        // A Create or Modify request with no attribute requests produces no plan, so an unchanged
        // entitlement returns null.
        if (Util.size(req.getAttributeRequests()) == 0) {
            plan = null;
        } else {
            plan.addRequest(req);
        }
        if (plan != null) {
            EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Entitlement Plan.for Change Summary and Provisioning..", plan);
        } else {
            EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "No Entitlement Plan for Change Summary and Provisioning..", plan);
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End getEntitlementPlanForChangeSummaryProvisioning.." + entitlementOperations);

        return plan;
    }


    /**
     * Copies each entry of the model's "extended" map to a top-level key. This overwrites the
     * value copied from the attributes map, so the edited extended value is the one diffed.
     * Comma-separated keys holding a List are joined back into a quoted CSV string, reversing the
     * split done when the model was built, so the diffed value is a string again. With
     * createApproversWorkGroup, approver comma-separated keys are skipped, which leaves whatever
     * top-level copy the model already holds.
     */
    @SuppressWarnings("unchecked")
    private void baselineExtendedAttributes(Map<String, Object> entitlementModel) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start baselineExtendedAttributes..");
        // The key lists are loaded again here because the membership tests below depend on them.
        EntitlementMgtGlobalInit.initializeKeyLists(this.context);
        Map<String, Object> extendedMap = (Map<String, Object>) entitlementModel.get("extended");
        if (extendedMap != null) {
            for (Map.Entry<String, Object> e : extendedMap.entrySet()) {
                String key = e.getKey();
                Object value = e.getValue();
                String valueCsv = null;

                if (this.createApproversWorkGroup && EntitlementMgtGlobalInit.approverKeys.contains(key) && EntitlementMgtGlobalInit.commaSeparatedKeys.contains(key)) {
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Ignore Approval Key from Attribute Requests..." + key);

                    continue;
                }
                if ((value != null) && ((value instanceof List)) && (EntitlementMgtGlobalInit.commaSeparatedKeys.contains(key))) {
                    List valueList = (List) value;
                    // If the join returns null, the original List stays as the value.
                    valueCsv = Util.listToQuotedCsv(valueList, '"', true, true, false);
                    EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "List to CSV Conversion..." + valueCsv);
                    if (valueCsv != null) {
                        value = valueCsv;
                    }
                }
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Putting entitlement extended attribute at the base. " + key + ": " + value);
                MapUtil.put(entitlementModel, key, value);
            }
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End baselineExtendedAttributes..");
    }

    /**
     * Appends Set requests for system attributes whose model value differs from the stored
     * entitlement: owner, attribute, display name, descriptions, requestable and type. Without a
     * stored entitlement, each is compared against null.
     */
    @SuppressWarnings("unchecked")
    private void buildSystemAttributes(ProvisioningPlan.ObjectRequest req, Map<String, Object> entitlementModel, ManagedAttribute cachedRefreshedEntitlement) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start buildSystemAttributes..");
        String cachedRefreshedEntitlementOwnerName = null;
        if (cachedRefreshedEntitlement != null) {
            Identity refreshedEntitlementOwnerObj = cachedRefreshedEntitlement.getOwner();
            if (refreshedEntitlementOwnerObj != null) {
                cachedRefreshedEntitlementOwnerName = refreshedEntitlementOwnerObj.getName();
            }
        }
        String entitlementOwnerId = null;
        String entitlementOwnerName = null;
        // The owner is compared by name only when owner workgroups are not being created. With
        // createOwnersWorkGroup, the owner list lives in "systemEntOwners", which is in
        // ignoreFromPlanKeys, so no owner request is built at all.
        if (!this.createOwnersWorkGroup) {
            entitlementOwnerName = (String) MapUtil.get(entitlementModel, "sys.owner");
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::entitlementOwnerId=" + entitlementOwnerId);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::entitlementOwnerName=" + entitlementOwnerName);
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::cachedRefreshedEntitlementOwnerName=" + cachedRefreshedEntitlementOwnerName);

            doUpdateIfChanged(req, entitlementOwnerName, cachedRefreshedEntitlementOwnerName, "sysOwner");
        }
        String attribute = (String) MapUtil.get(entitlementModel, "sys.attribute");
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::attribute=" + attribute);

        String cachedRefreshedEntitlementAttribute = cachedRefreshedEntitlement != null ? cachedRefreshedEntitlement.getAttribute() : null;
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::cachedRefreshedEntitlementAttribute=" + cachedRefreshedEntitlementAttribute);

        doUpdateIfChanged(req, attribute, cachedRefreshedEntitlementAttribute, "sysAttribute");

        String maDisp = (String) MapUtil.get(entitlementModel, "sys.displayName");
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::maDisp=" + maDisp);

        String cachedRefreshedEntitlementMaDisp = (cachedRefreshedEntitlement != null) && (cachedRefreshedEntitlement.getDisplayName() != null) ? cachedRefreshedEntitlement.getDisplayName().toString() : null;
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::cachedRefreshedEntitlementMaDisp=" + cachedRefreshedEntitlementMaDisp);

        doUpdateIfChanged(req, maDisp, cachedRefreshedEntitlementMaDisp, "sysDisplayName");


        // Descriptions are kept per locale, and only the default-locale text is compared. On a
        // change, the full map is resent with that locale replaced. Example: stored {L: "old", M:
        // "x"} and model description "new", with default locale L, gives Set sysDescriptions {L:
        // "new", M: "x"}.
        Map<String, String> cachedRefreshedEntitlementDescriptions = cachedRefreshedEntitlement != null ? cachedRefreshedEntitlement.getDescriptions() : null;
        if (cachedRefreshedEntitlementDescriptions == null) {
            cachedRefreshedEntitlementDescriptions = new HashMap<String, String>();
        }
        String maDesc = (String) MapUtil.get(entitlementModel, "sys.description");
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::maDesc=" + maDesc);

        String cachedRefreshedEntitlementDesc = cachedRefreshedEntitlement != null ? cachedRefreshedEntitlement.getDescription(EntitlementMgtUtil.getDefaultLocale(this.context)) : null;
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::cachedRefreshedEntitlementDesc=" + cachedRefreshedEntitlementDesc);

        Difference descDiff = Difference.diff(maDesc, cachedRefreshedEntitlementDesc);
        if (descDiff != null) {
            Map<String, String> newDescs = new HashMap<String, String>();
            newDescs.putAll(cachedRefreshedEntitlementDescriptions);
            newDescs.put(EntitlementMgtUtil.getDefaultLocale(this.context), maDesc);
            ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest("sysDescriptions", ProvisioningPlan.Operation.Set, newDescs);
            req.add(attr);
        }
        // Util.otob turns a missing "sys.requestable" into false. A model without that key
        // therefore compares false against the stored flag.
        Boolean requestable = Util.otob(MapUtil.get(entitlementModel, "sys.requestable"));
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::requestable=" + requestable);

        Boolean cachedRefreshedEntitlementRequestable = cachedRefreshedEntitlement != null ? Boolean.valueOf(cachedRefreshedEntitlement.isRequestable()) : null;
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::cachedRefreshedEntitlementRequestable=" + cachedRefreshedEntitlementRequestable);

        doUpdateIfChanged(req, requestable, cachedRefreshedEntitlementRequestable, "sysRequestable");


        String maType = (String) MapUtil.get(entitlementModel, "sys.type");
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::maType=" + maType);

        String cachedRefreshedEntitlementMaType = cachedRefreshedEntitlement != null ? cachedRefreshedEntitlement.getType() : null;
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "In ManagedAttributeTransformer::cachedRefreshedEntitlementMaType=" + cachedRefreshedEntitlementMaType);

        doUpdateIfChanged(req, maType, cachedRefreshedEntitlementMaType, "sysManagedAttributeType");

        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End buildSystemAttributes..");
    }

    /**
     * Adds a Set of attrName with the new value only when Difference.diff reports a change between
     * the new and stored values. Equal values add nothing to the request.
     */
    private void doUpdateIfChanged(ProvisioningPlan.AbstractRequest req, Object newValue, Object cachedEntitlementValue, String attrName) {
        Difference attrDiff = Difference.diff(newValue, cachedEntitlementValue);
        if (attrDiff != null) {
            ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest(attrName, ProvisioningPlan.Operation.Set, newValue);
            req.add(attr);
        }
    }


    /**
     * Builds one plan per identity from the model's "identityMembership", compared against the
     * stored entitlement's current members. Returns an empty list, not null, when membership was
     * too large to model or is not included, so an absent member list is never compared with the
     * current members. For "Expired" with current members, each of them gets a remove plan.
     * Otherwise the diff's added values get add plans, followed by remove plans for its removed
     * values.
     */
    private List<ProvisioningPlan> getIdentityPlans(Map<String, Object> entitlementModel, String entitlementOperation) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start Identity Plans");
        List<ProvisioningPlan> plans = new ArrayList<ProvisioningPlan>();

        boolean maxMembershipExceeded = Util.otob(MapUtil.get(entitlementModel, "sys.maxMembershipExceeded"));
        if (maxMembershipExceeded) {
            EntLogEnablement.isLogWarningEnabled(entitlementMgtLogger, "Attempting to get identity plans when max membership is exceeded");

            return plans;
        }

        if (!this.includeMembers) {
            EntLogEnablement.isLogWarningEnabled(entitlementMgtLogger, "Attempting to get identity plans when include members is false");

            return plans;
        }

        @SuppressWarnings("unchecked")
        List<String> cachedEntitlementMemberShip = null;
        List<String> modelMembership = (List<String>) MapUtil.get(entitlementModel, "identityMembership");
        ManagedAttribute cachedEntitlement = getCachedRefreshedEntitlement(entitlementModel);
        if (cachedEntitlement != null) {
            cachedEntitlementMemberShip = EntitlementMgtUtil.getIdentityMembership(this.context, cachedEntitlement);
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "cachedEntitlementMemberShip..." + cachedEntitlementMemberShip);
        // The current membership is passed first and the model list second, the same order as the
        // attribute diff in the entitlement plan.
        Difference diff = Difference.diff(cachedEntitlementMemberShip, modelMembership);
        // Expired example: current members [u1, u2] produce two remove plans, whatever the model
        // lists.
        if (((entitlementOperation != null) && (entitlementOperation.equalsIgnoreCase("Expired"))) && (cachedEntitlementMemberShip != null) && (cachedEntitlementMemberShip.size() > 0)) {
            List<ProvisioningPlan> removePlans = null;
            removePlans = prepareIdentityPlans(entitlementModel, cachedEntitlementMemberShip, false);
            if (Util.size(removePlans) > 0) {
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Remove Membership Plan is Built Out");
                plans.addAll(removePlans);
            }
        } else if (diff != null) {
            List<String> added = diff.getAddedValues();
            if (Util.size(added) > 0) {
                List<ProvisioningPlan> addPlans = null;
                addPlans = prepareIdentityPlans(entitlementModel, added, true);
                if (Util.size(addPlans) > 0) {
                    plans.addAll(addPlans);
                }
            }
            List<String> removed = diff.getRemovedValues();
            if (Util.size(removed) > 0) {
                List<ProvisioningPlan> removePlans = null;
                removePlans = prepareIdentityPlans(entitlementModel, removed, false);
                if (Util.size(removePlans) > 0) {
                    plans.addAll(removePlans);
                }
            }
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End Get Identity Plans");

        return plans;
    }

    /**
     * Builds one plan per identity name. Each has one Modify account request on the entitlement's
     * application that adds or removes the entitlement value ("sys.nativeIdentity") on its
     * attribute ("sys.attribute"), with "displayOnly.comment" as the comment. Returns null for a
     * null or empty input; callers handle that through Util.size.
     */
    private List<ProvisioningPlan> prepareIdentityPlans(Map<String, Object> entitlementModel, List<String> values, boolean add) throws GeneralException {
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, " Start ....prepareIdentityPlans");
        if (values == null) {
            return null;
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prepareIdentityPlans");
        String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appName...." + appName);
        List<ProvisioningPlan> plans = new ArrayList<ProvisioningPlan>();
        // This setting is read once per call from the global definition. When it is true, every
        // remove request carries "assignment" set to true.
        boolean isRemoveAttributeAssignments = Util.otob(EntitlementMgtUtil.getGlobalDefinitionAttribute(this.context, "removeAttributeAssignments"));
        for (String value : values) {
            EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "value...." + value);
            ProvisioningPlan plan = new ProvisioningPlan();
            plan.setNativeIdentity(value);
            ProvisioningPlan.AccountRequest acct = new ProvisioningPlan.AccountRequest();
            // The account native identity is set only when exactly one account id resolves. With
            // none or several, the account request has no native identity, while the plan still
            // carries the identity name as its own native identity.
            List nativeIds = EntitlementMgtUtil.getNativeIdentity(this.context, value, entitlementModel);
            if ((nativeIds != null) && (nativeIds.size() == 1)) {
                acct.setNativeIdentity((String) nativeIds.get(0));
            } else {
                EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Multiple Account Native Ids....");
            }
            acct.setApplication(appName);
            acct.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
            ProvisioningPlan.AttributeRequest attr = new ProvisioningPlan.AttributeRequest();
            if (add) {
                attr.setOp(ProvisioningPlan.Operation.Add);
            } else {
                attr.setOp(ProvisioningPlan.Operation.Remove);
                if (isRemoveAttributeAssignments) {
                    attr.put("assignment", Boolean.TRUE);
                }
            }
            attr.setValue(MapUtil.get(entitlementModel, "sys.nativeIdentity"));
            attr.setName((String) MapUtil.get(entitlementModel, "sys.attribute"));
            attr.setComments((String) MapUtil.get(entitlementModel, "displayOnly.comment"));
            acct.add(attr);
            plan.add(acct);
            plans.add(plan);
        }
        EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, " End ....prepareIdentityPlans");
        return Util.size(plans) > 0 ? plans : null;
    }


}
