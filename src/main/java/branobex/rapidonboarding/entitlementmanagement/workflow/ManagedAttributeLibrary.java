package branobex.rapidonboarding.entitlementmanagement.workflow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import branobex.api.Aggregator;
import branobex.api.Differencer;
import branobex.api.ManagedAttributer;
import branobex.api.Provisioner;
import branobex.api.RequestManager;
import branobex.api.BranoBexContext;
import branobex.connector.Connector;
import branobex.connector.ConnectorFactory;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.AuditEvent;
import branobex.object.ChangeSummary;
import branobex.object.Configuration;
import branobex.object.Difference;
import branobex.object.Field;
import branobex.object.Filter;
import branobex.object.Form;
import branobex.object.FormItem;
import branobex.object.FormRef;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.object.ObjectAttribute;
import branobex.object.ObjectConfig;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.QueryOptions;
import branobex.object.Request;
import branobex.object.RequestDefinition;
import branobex.object.Resolver;
import branobex.object.ResourceObject;
import branobex.object.Rule;
import branobex.object.Schema;
import branobex.object.Source;
import branobex.object.Workflow;
import branobex.rapidapponboarding.logger.EntLogEnablement;
import branobex.rapidapponboarding.rule.EntitlementMgtGlobalInit;
import branobex.rapidapponboarding.rule.EntitlementMgtUtil;
import branobex.rapidonboarding.entitlementmanagement.transformer.ManagedAttributeTransformer;
import branobex.server.Auditor;
import branobex.tools.GeneralException;
import branobex.tools.MapUtil;
import branobex.tools.Util;
import branobex.tools.xml.XMLReferenceResolver;
import branobex.workflow.WorkflowContext;

/**
 * Holds no per-request state: apart from the fixed reservedDiffKeys list, every value a step needs
 * comes from the WorkflowContext arguments, the entitlement model map or the global configuration,
 * so one instance can serve any number of workflow steps.
 */
public class ManagedAttributeLibrary {

	/**
	 * Shared by every method; debug, warning and error output goes through the EntLogEnablement
	 * helpers with this logger rather than calling it directly, except for a few direct error and
	 * debug calls.
	 */
	private static Log entitlementMgtLogger = LogFactory.getLog("rapidapponboarding.rules");

	/**
	 * Names of workflow variables and step arguments; initializeWorkflowVariables and buildForms
	 * read them from the arguments and write overrides back onto the Workflow.
	 * WORKFLOW_CREATE_ENT_TYPE_FORM and WORKFLOW_CREATE_EDIT_ENTTYPE_SELECT_FORM hold the same
	 * string, so a write through either one lands on the same variable.
	 */
	private static final String WORKFLOW_IS_APP_CONFIG = "applicationConfigured";
	private static final String WORKFLOW_REQ_NOTIFICATIONS_VAL = "sendRequestNotifications";
	private static final String WORKFLOW_CREATE_ENT_TYPE_FORM = "objectTypeSelectFormName";
	private static final String WORKFLOW_CREATE_SKIP_ENT_TYPE_FORM = "skipObjectTypeSelectForm";
	private static final String WORKFLOW_EDIT_ENT_SELECT_FORM = "entitlementSelectForm";
	private static final String WORKFLOW_COMMON_ENT_FORM = "formName";
	private static final String WORKFLOW_COMMON_SKIP_CONFIRMATION_FORM = "skipConfirmationForm";
	private static final String WORKFLOW_COMMON_APP_FORM = "useAppForm";
	private static final String WORKFLOW_COMMON_CONFIRMATION_FORM = "confirmationFormName";
	private static final String WORKFLOW_CREATE_EDIT_ENTTYPE_NO_SELECT_FORM = "noObjectTypeSelectFormName";
	private static final String WORKFLOW_CREATE_EDIT_ENTTYPE_SELECT_FORM = "objectTypeSelectFormName";
	private static final String WORKFLOW_CREATE_EDIT_ENTTYPE_NO_PROV_FORM = "noObjectTypeProvisioningFormName";

	/**
	 * Keys in the global entitlement-management Configuration that name custom forms and skip
	 * flags per operation (create, edit, expiring, orphan); a form name is applied only when it is
	 * non-blank after trimming.
	 */
	private static final String WORKFLOW_CONFIG_ENT_TYPE_FORM = "createObjectTypeSelectCustomForm";
	private static final String WORKFLOW_CONFIG_CREATE_ENT_FORM = "createEntitlementCustomForm";
	private static final String WORKFLOW_CONFIG_CREATE_ENT_SKIP_CONFIRM_FORM = "createEntitlementSkipConfirmation";
	private static final String WORKFLOW_CONFIG_EDIT_ENT_SELC_FORM = "entitlementSelectCustomForm";
	private static final String WORKFLOW_CONFIG_CREATE_CONFIRM_FORM = "createEntitlementCustomConfirmationForm";
	private static final String WORKFLOW_CONFIG_EDIT_ENT_FORM = "editEntitlementCustomForm";
	private static final String WORKFLOW_CONFIG_EDIT_SKIP_CONFIRM_FORM = "editEntitlementSkipConfirmation";
	private static final String WORKFLOW_CONFIG_EDIT_CONFIRM_FORM = "editEntitlementCustomConfirmationForm";

	private static final String WORKFLOW_CONFIG_EXP_ENT_FORM = "expiringEntitlementCustomForm";
	private static final String WORKFLOW_CONFIG_EXP_SKIP_CONFIRM_FORM = "expiringEntitlementSkipConfirmation";
	private static final String WORKFLOW_CONFIG_EXP_CONFIRM_FORM = "expiringEntitlementCustomConfirmationForm";

	private static final String WORKFLOW_CONFIG_ORP_ENT_FORM = "orphanEntitlementCustomForm";
	private static final String WORKFLOW_CONFIG_ORP_SKIP_CONFIRM_FORM = "orphanEntitlementSkipConfirmation";
	private static final String WORKFLOW_CONFIG_ORP_CONFIRM_FORM = "orphanEntitlementCustomConfirmationForm";

	/**
	 * Workflow variables where buildForms stores the finished main form and confirmation form
	 * objects.
	 */
	private static final String WORKFLOW_CONFIRMATION_OBJ = "confirmationFormObj";
	private static final String WORKFLOW_FORM_OBJ = "formObj";

	/**
	 * Keys looked up by setApplicationSpecificVariables, first in the application's attributes and
	 * then in the global configuration, to find rule names for each operation's form and
	 * provisioning hooks.
	 */
	private static final String CREATE_PRE_FORM_EXCEPTION_RULE = "apEntMgmtCreatePreFormRule";
	private static final String CREATE_PRE_CONFIRMATION_FORM_EXCEPTION_RULE = "apEntMgmtCreatePreConfirmationFormRule";
	private static final String CREATE_POST_FORM_EXCEPTION_RULE = "apEntMgmtCreatePostFormRule";
	private static final String CREATE_PRE_PROV_EXCEPTION_RULE = "apEntMgmtCreatePreProvisionRule";
	private static final String CREATE_POST_PROV_EXCEPTION_RULE = "apEntMgmtCreatePostProvisionRule";

	private static final String EDIT_PRE_FORM_EXCEPTION_RULE = "apEntMgmtEditPreFormRule";
	private static final String EDIT_PRE_CONFIRMATION_FORM_EXCEPTION_RULE = "apEntMgmtEditPreConfirmationFormRule";
	private static final String EDIT_POST_FORM_EXCEPTION_RULE = "apEntMgmtEditPostFormRule";
	private static final String EDIT_PRE_PROV_EXCEPTION_RULE = "apEntMgmtEditPreProvisionRule";
	private static final String EDIT_POST_PROV_EXCEPTION_RULE = "apEntMgmtEditPostProvisionRule";

	private static final String EXPIRING_PRE_FORM_EXCEPTION_RULE = "apEntMgmtExpiringPreFormRule";
	private static final String EXPIRING_POST_FORM_EXCEPTION_RULE = "apEntMgmtExpiringPostFormRule";
	private static final String EXPIRING_PRE_PROV_EXCEPTION_RULE = "apEntMgmtExpiringPreProvisionRule";
	private static final String EXPIRING_POST_PROV_EXCEPTION_RULE = "apEntMgmtExpiringPostProvisionRule";

	private static final String ORPHAN_PRE_FORM_EXCEPTION_RULE = "apEntMgmtOrphanPreFormRule";
	private static final String ORPHAN_POST_FORM_EXCEPTION_RULE = "apEntMgmtOrphanPostFormRule";
	private static final String ORPHAN_PRE_PROV_EXCEPTION_RULE = "apEntMgmtOrphanPreProvisionRule";
	private static final String ORPHAN_POST_PROV_EXCEPTION_RULE = "apEntMgmtOrphanPostProvisionRule";

	/**
	 * Workflow variable names for rule hooks and provisioning flags;
	 * setApplicationSpecificVariables writes variables whose literal names equal the rule-hook
	 * values, and extractEntitlementPlanFromPlans and targetAgg write the status and flag
	 * variables.
	 */
	private static final String WORKFLOW_POST_PROV_EX_RULE = "postProvisioningProcessingRule";
	private static final String WORKFLOW_PRE_PROV_EX_RULE = "preProvisioningProcessingRule";
	private static final String WORKFLOW_POST_FORM_EX_RULE = "postFormProcessingRule";
	private static final String WORKFLOW_PRE_FORM_EX_RULE = "preFormProcessingRule";
	private static final String WORKFLOW_PRE_CONFIRMATION_FORM_EX_RULE = "preConfirmationFormProcessingRule";
	private static final String WORKFLOW_EX_ADMIN_APPROVER = "entitlementAdminApprover";
	private static final String WORKFLOW_ENTITLEMENT_PROV_STATUS = "entitlementProvStatus";
	private static final String WORKFLOW_TARGET_AGGREGATION = "targetAggregation";
	private static final String WORKFLOW_IDENTITY_PROVISIONING = "provisionIdentity";
	/**
	 * Argument holding the name of the rule that runWorkflowRule loads and executes.
	 */
	private static final String WORKFLOW_VAR_EXCEPTION_RULE = "ruleName";

	/**
	 * Difference attribute names that updateChangeSummary passes through with their own attribute
	 * and display name, without looking them up in the ManagedAttribute object config or checking
	 * them against the hierarchy and membership exclusions.
	 */
	List<String> reservedDiffKeys = Arrays.asList(new String[] { "Application", "Type", "Target", "Attribute", "Value",
			"Description", "Display Name", "Requestable", "Owner", "Assigned Scope" });

	/**
	 * Returns the value of the requested property for the given identity
	 *
	 * @param context     branobex context for request
	 * @param identity    identity name
	 * @param property    non-null property name
	 * @return a String representing the property value
	 * @throws GeneralException when an invalid request is found
	 */
	public String getIdentityPopertyVal(BranoBexContext context, String identity, String property)
			throws GeneralException {

		// Searches identities whose name equals the given value and projects only the requested
		// property, so each result row is an Object[] whose first cell is that property; the cell
		// is cast to String, so the property must hold text.
		QueryOptions ops = new QueryOptions();
		Filter nameFilter = Filter.eq("name", identity);
		ops.add(nameFilter);
		String result = null;
		Iterator it = context.search(Identity.class, ops, property);

		// Keeps the value from the last row returned; when nothing matches the loop never runs and
		// null is returned.
		while (it.hasNext()) {
			Object[] row = (Object[]) it.next();
			result = (String) row[0];
		}

		return result;
	}

	public void initializeWorkflowVariables(WorkflowContext wfcontext) throws GeneralException {

		// Seeds the workflow from the step arguments and the global configuration: requester names
		// from the launcher, a notification flag, operation-specific requester display names and
		// work-item descriptions, the predefined application and type for Create/Edit, and custom
		// form names and skip flags for each operation. Later writes deliberately overwrite
		// earlier ones, for example the Expiring/Expired/Orphan requester names replace the
		// launcher's display name.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start... initializeWorkflowVariables..");

		BranoBexContext context = wfcontext.getBranoBexContext();
		Workflow workflow = wfcontext.getWorkflow();
		Attributes<String, Object> args = wfcontext.getArguments();

		String launcher = Util.getString(args, "launcher");
		String source = Util.getString(args, "source");
		String requestType = Util.getString(args, "requestType");
		String flow = Util.getString(args, "flow");

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Default Workflow... launcher.." + launcher);

		// Two identity searches fill requesterDisplayName and requesterName; with no launcher both
		// variables keep whatever the workflow already holds.
		if (launcher != null) {
			workflow.put("requesterDisplayName", getIdentityPopertyVal(context, launcher, "displayName"));
			workflow.put("requesterName", getIdentityPopertyVal(context, launcher, "name"));
		}

		// May be null; the requester-name branches below check for that, but the Expiring, Orphan,
		// Create and Edit form branches read from it directly, so those operations need the
		// configuration present.
		Configuration entMgmtConfiguration = EntitlementMgtUtil.getConfigurationGlobal(context);

		// Comparison ignores case, and the flag is only ever set to true here, never cleared.
		if (requestType != null && (requestType.equalsIgnoreCase("EntitlementCreate")
				|| requestType.equalsIgnoreCase("EntitlementEdit"))) {

			workflow.put(WORKFLOW_REQ_NOTIFICATIONS_VAL, true);

		}

		String entitlementOperation = Util.getString(args, "entitlementOperation");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);

		// For Expiring, a configured requestor name replaces the launcher's display name written
		// above, and a configured work-item description is copied over when present.
		if (entMgmtConfiguration != null && entitlementOperation != null
				&& entitlementOperation.equalsIgnoreCase("Expiring")) {
			if (entMgmtConfiguration.containsKey("requestorExpiringName")) {
				workflow.put("requesterDisplayName", entMgmtConfiguration.get("requestorExpiringName"));
			}
			if (entMgmtConfiguration.containsKey("expiringWorkItemDescription")) {
				workflow.put("expiringWorkItemDescription", entMgmtConfiguration.get("expiringWorkItemDescription"));
			}
		}

		// Expired only swaps the requester display name; no work-item description is copied for
		// it.
		if (entMgmtConfiguration != null && entitlementOperation != null
				&& entitlementOperation.equalsIgnoreCase("Expired")) {
			if (entMgmtConfiguration.containsKey("requestorExpiredName")) {
				workflow.put("requesterDisplayName", entMgmtConfiguration.get("requestorExpiredName"));
			}
		}

		// Orphan mirrors the Expiring case with its own configuration keys for the requester name
		// and work-item description.
		if (entMgmtConfiguration != null && entitlementOperation != null
				&& entitlementOperation.equalsIgnoreCase("Orphan")) {
			if (entMgmtConfiguration.containsKey("requestorOrphanName")) {
				workflow.put("requesterDisplayName", entMgmtConfiguration.get("requestorOrphanName"));
			}
			if (entMgmtConfiguration.containsKey("orphanWorkItemDescription")) {
				workflow.put("orphanWorkItemDescription", entMgmtConfiguration.get("orphanWorkItemDescription"));
			}
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "source.." + source);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "flow.." + flow);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "requestType.." + requestType);

		// These stay null except for Create and Edit, and the Create branch further down relies on
		// both being non-null to skip the type-selection form.
		String noObjectTypeSelectFormName = null;
		String predefGrpId = null;
		String predefGrpType = null;
		if (entitlementOperation != null && (entitlementOperation.equalsIgnoreCase("Create")
				|| entitlementOperation.equalsIgnoreCase("Edit"))) {

			noObjectTypeSelectFormName = Util.getString(args, WORKFLOW_CREATE_EDIT_ENTTYPE_NO_SELECT_FORM);

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Default Workflow... noObjectTypeSelectFormName.." + noObjectTypeSelectFormName);

			// The map's keys become the predefined application id and its values are lists of
			// allowed types; sizes 0 and 1 are handled separately, and with two or more entries
			// nothing is predefined.
			Map allowedObjectTypesMap = EntitlementMgtUtil.getAllowedObjectTypesMap(context);

			// With no allowed types and a fallback form name supplied, the type-selection form is
			// replaced by that fallback and the application is marked as not configured.
			if (allowedObjectTypesMap.size() == 0 && noObjectTypeSelectFormName != null) {

				workflow.put(WORKFLOW_CREATE_EDIT_ENTTYPE_SELECT_FORM, noObjectTypeSelectFormName);
				workflow.put(WORKFLOW_IS_APP_CONFIG, false);

			}
			// With exactly one entry, its key becomes the application id and a type is taken only
			// if its list holds exactly one value: {"appA": ["group"]} gives appA/group, while
			// {"appA": ["group", "role"]} gives appA with a null type.
			if (allowedObjectTypesMap.size() == 1) {

				Set<Map.Entry<String, List>> set = allowedObjectTypesMap.entrySet();
				for (Map.Entry<String, List> entry : set) {

					predefGrpId = entry.getKey();
					List tmpVals = entry.getValue();
					if (!Util.isEmpty(tmpVals)) {
						if (tmpVals != null && tmpVals.size() == 1) {
							predefGrpType = (String) tmpVals.get(0);
						}
					} // if AllowedTypes is not empty

				} // for each entry

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "predefGrpId.." + predefGrpId);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "predefGrpType.." + predefGrpType);

			// Written for every Create or Edit even when null, which clears any earlier value of
			// these variables.
			workflow.put("entitlementApplicationId", predefGrpId);
			workflow.put("entitlementAttributeType", predefGrpType);

		}

		// These three argument values are only logged here; the branches below decide which form
		// names and flags end up on the workflow.
		String formName = Util.getString(args, "formName");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Default Workflow... formName.." + formName);

		String confirmationFormName = Util.getString(args, "confirmationFormName");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Default Workflow... confirmationFormName.." + confirmationFormName);

		Boolean skipConfirmationForm = Util.getBoolean(args, "skipConfirmationForm");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Default Workflow... skipConfirmationForm.." + skipConfirmationForm);

		// Each operation branch applies configuration in the same way: trimmed custom form names
		// replace the defaults only when non-blank, and a skip-confirmation flag is written only
		// when true, so a configured false never clears a true already set by the arguments.
		if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Expiring")) {

			String expEntitlementCustomForm = (String) entMgmtConfiguration.get(WORKFLOW_CONFIG_EXP_ENT_FORM);

			if (expEntitlementCustomForm != null) {
				expEntitlementCustomForm = expEntitlementCustomForm.trim();
			}

			if ((expEntitlementCustomForm != null) && (expEntitlementCustomForm.length() > 0)) {
				workflow.put("formName", expEntitlementCustomForm);
			}

			// containsAttribute guards the lookup, and Util.otob turns the stored object into a
			// boolean before it is tested.
			if (entMgmtConfiguration.containsAttribute(WORKFLOW_CONFIG_EXP_SKIP_CONFIRM_FORM)) {
				boolean expEntitlementSkipConfirmation = Util
						.otob(entMgmtConfiguration.get(WORKFLOW_CONFIG_EXP_SKIP_CONFIRM_FORM));
				if (expEntitlementSkipConfirmation) {
					workflow.put(WORKFLOW_COMMON_SKIP_CONFIRMATION_FORM, expEntitlementSkipConfirmation);
				}
			}

			String expEntitlementCustomConfirmationForm = (String) entMgmtConfiguration
					.get(WORKFLOW_CONFIG_EXP_CONFIRM_FORM);

			if (expEntitlementCustomConfirmationForm != null) {
				expEntitlementCustomConfirmationForm = expEntitlementCustomConfirmationForm.trim();
			}

			if ((expEntitlementCustomConfirmationForm != null) && (expEntitlementCustomConfirmationForm.length() > 0)) {
				workflow.put("confirmationFormName", expEntitlementCustomConfirmationForm);
			}

		} else if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Orphan")) {

			String orpEntitlementCustomForm = (String) entMgmtConfiguration.get(WORKFLOW_CONFIG_ORP_ENT_FORM);

			if (orpEntitlementCustomForm != null) {
				orpEntitlementCustomForm = orpEntitlementCustomForm.trim();
			}

			if ((orpEntitlementCustomForm != null) && (orpEntitlementCustomForm.length() > 0)) {
				workflow.put("formName", orpEntitlementCustomForm);
			}

			if (entMgmtConfiguration.containsAttribute(WORKFLOW_CONFIG_ORP_SKIP_CONFIRM_FORM)) {
				boolean orpEntitlementSkipConfirmation = Util
						.otob(entMgmtConfiguration.get(WORKFLOW_CONFIG_ORP_SKIP_CONFIRM_FORM));
				if (orpEntitlementSkipConfirmation) {
					workflow.put(WORKFLOW_COMMON_SKIP_CONFIRMATION_FORM, orpEntitlementSkipConfirmation);
				}
			}

			String orpEntitlementCustomConfirmationForm = (String) entMgmtConfiguration
					.get(WORKFLOW_CONFIG_ORP_CONFIRM_FORM);

			if (orpEntitlementCustomConfirmationForm != null) {
				orpEntitlementCustomConfirmationForm = orpEntitlementCustomConfirmationForm.trim();
			}

			if ((orpEntitlementCustomConfirmationForm != null) && (orpEntitlementCustomConfirmationForm.length() > 0)) {
				workflow.put("confirmationFormName", orpEntitlementCustomConfirmationForm);
			}

		} else if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Create")) {

			String objectTypeSelectFormName = Util.getString(args, WORKFLOW_CREATE_ENT_TYPE_FORM);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Default Workflow... objectTypeSelectFormName.." + objectTypeSelectFormName);

			Boolean skipObjectTypeSelectForm = Util.getBoolean(args, WORKFLOW_CREATE_SKIP_ENT_TYPE_FORM);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Default Workflow... skipObjectTypeSelectForm.." + skipObjectTypeSelectForm);

			boolean preDefinedApplicationAndAttribute = false;

			// Both values come from the single-entry allowed-types map; if either is missing the
			// user still has to pick the type.
			if ((predefGrpType != null && predefGrpId != null)) {
				preDefinedApplicationAndAttribute = true;
			}

			if (preDefinedApplicationAndAttribute) {
				workflow.put(WORKFLOW_CREATE_SKIP_ENT_TYPE_FORM, true);
			}

			// A configured custom type-selection form is written under the same variable as the
			// no-type fallback above, so when both apply the custom form wins.
			String createObjectTypeSelectCustomForm = (String) entMgmtConfiguration
					.get(WORKFLOW_CONFIG_ENT_TYPE_FORM);

			if (createObjectTypeSelectCustomForm != null) {
				createObjectTypeSelectCustomForm = createObjectTypeSelectCustomForm.trim();
			}

			if ((createObjectTypeSelectCustomForm != null) && (createObjectTypeSelectCustomForm.length() > 0)) {

				createObjectTypeSelectCustomForm = createObjectTypeSelectCustomForm.trim();

				if (createObjectTypeSelectCustomForm.length() > 0) {
					workflow.put(WORKFLOW_CREATE_EDIT_ENTTYPE_SELECT_FORM, createObjectTypeSelectCustomForm);
				}

			}

			// Overrides formName, which buildForms later loads as the base form.
			String createEntitlementCustomForm = (String) entMgmtConfiguration.get(WORKFLOW_CONFIG_CREATE_ENT_FORM);

			if (createEntitlementCustomForm != null) {
				createEntitlementCustomForm = createEntitlementCustomForm.trim();
			}

			if ((createEntitlementCustomForm != null) && (createEntitlementCustomForm.length() > 0)) {
				workflow.put("formName", createEntitlementCustomForm);
			}

			// Only a true value is written, so leaving the key out or setting it false keeps the
			// argument's skipConfirmationForm as it was.
			if (entMgmtConfiguration.containsAttribute(WORKFLOW_CONFIG_CREATE_ENT_SKIP_CONFIRM_FORM)) {
				boolean createEntitlementSkipConfirmation = Util
						.otob(entMgmtConfiguration.get(WORKFLOW_CONFIG_CREATE_ENT_SKIP_CONFIRM_FORM));
				if (createEntitlementSkipConfirmation) {
					workflow.put(WORKFLOW_COMMON_SKIP_CONFIRMATION_FORM, createEntitlementSkipConfirmation);
				}
			}

			// The trimmed name replaces confirmationFormName only when non-blank.
			String createEntitlementCustomConfirmationForm = (String) entMgmtConfiguration
					.get(WORKFLOW_CONFIG_CREATE_CONFIRM_FORM);

			if (createEntitlementCustomConfirmationForm != null) {
				createEntitlementCustomConfirmationForm = createEntitlementCustomConfirmationForm.trim();
			}

			if ((createEntitlementCustomConfirmationForm != null)
					&& (createEntitlementCustomConfirmationForm.length() > 0)) {

				createEntitlementCustomConfirmationForm = createEntitlementCustomConfirmationForm.trim();

				if (createEntitlementCustomConfirmationForm.length() > 0) {
					workflow.put("confirmationFormName", createEntitlementCustomConfirmationForm);
				}

			}

		} else if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Edit")) {

			String entitlementSelectForm = Util.getString(args, WORKFLOW_EDIT_ENT_SELECT_FORM);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Default Workflow... entitlementSelectForm.." + entitlementSelectForm);

			String entitlementSelectCustomForm = (String) entMgmtConfiguration
					.get(WORKFLOW_CONFIG_EDIT_ENT_SELC_FORM);

			if (entitlementSelectCustomForm != null) {
				entitlementSelectCustomForm = entitlementSelectCustomForm.trim();
			}

			if ((entitlementSelectCustomForm != null) && (entitlementSelectCustomForm.length() > 0)) {

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Custom Workflow... entitlementSelectForm.." + entitlementSelectCustomForm);

				workflow.put(WORKFLOW_EDIT_ENT_SELECT_FORM, entitlementSelectCustomForm);

			}

			// Written to formName, the variable buildForms reads for the base form.
			String editEntitlementCustomForm = (String) entMgmtConfiguration.get(WORKFLOW_CONFIG_EDIT_ENT_FORM);

			if (editEntitlementCustomForm != null) {
				editEntitlementCustomForm = editEntitlementCustomForm.trim();
			}

			if ((editEntitlementCustomForm != null) && (editEntitlementCustomForm.length() > 0)) {

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Custom Workflow... entitlementEditForm.." + editEntitlementCustomForm);

				workflow.put(WORKFLOW_COMMON_ENT_FORM, editEntitlementCustomForm);

			}

			// Provide a way to skip the confirmation form
			if (entMgmtConfiguration.containsAttribute(WORKFLOW_CONFIG_EDIT_SKIP_CONFIRM_FORM)) {
				boolean editEntitlementSkipConfirmation = Util
						.otob(entMgmtConfiguration.get(WORKFLOW_CONFIG_EDIT_SKIP_CONFIRM_FORM));
				if (editEntitlementSkipConfirmation) {
					workflow.put(WORKFLOW_COMMON_SKIP_CONFIRMATION_FORM, editEntitlementSkipConfirmation);
				}
			}

			// Provide a way to apply a custom confirmation form
			String editEntitlementCustomConfirmationForm = (String) entMgmtConfiguration
					.get(WORKFLOW_CONFIG_EDIT_CONFIRM_FORM);

			if (editEntitlementCustomConfirmationForm != null) {
				editEntitlementCustomConfirmationForm = editEntitlementCustomConfirmationForm.trim();
			}

			if ((editEntitlementCustomConfirmationForm != null) && (editEntitlementCustomConfirmationForm.length() > 0)) {

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Custom Workflow... editEntitlementConfirmationForm.." + editEntitlementCustomConfirmationForm);

				workflow.put(WORKFLOW_COMMON_CONFIRMATION_FORM, editEntitlementCustomConfirmationForm);

			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End... initializeWorkflowVariables..");

	}

	/**
	 * Builds the entitlement model map for the requested managed attribute
	 *
	 * @param wfc
	 * @return
	 * @throws GeneralException
	 */

	public Map<String, Object> getManagedAttributeModel(WorkflowContext wfc) throws GeneralException {
		// Resolves the application, finds or creates the managed attribute, gathers the
		// transformer options from the global configuration, and lets ManagedAttributeTransformer
		// turn the attribute into the model map that the later steps share.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start...getManagedAttributeModel ");
		BranoBexContext ctx = wfc.getBranoBexContext();
		Workflow workflow = wfc.getWorkflow();
		Attributes<String, Object> args = wfc.getArguments();
		String appId = Util.getString(args, "appId");
		String requestorName = Util.getString(args, "requesterName");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "...getManagedAttributeModel..appId " + appId);
		// appId is mandatory, since both the application lookup and the managed attribute lookup
		// key on it.
		if (appId == null) {
			throw new GeneralException("appId was null and is required.");
		}

		// appId may hold either an id or a name: the id lookup is tried first and the name lookup
		// second, and the step fails only if neither resolves.
		Application app = ctx.getObjectById(Application.class, appId);
		if (app == null) {
			app = ctx.getObjectByName(Application.class, appId);
			if (app == null) {
				throw new GeneralException("Unable to resolve application for '" + appId + "'");
			}
		}
		String value = Util.getString(args, "value");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "...getManagedAttributeModel..value " + value);
		String type = Util.getString(args, "type");
		// The schema attribute name for the type comes from the utility lookup and stays null when
		// no type was passed.
		String name = null;
		if (appId != null && type != null) {

			name = EntitlementMgtUtil.getAccountAttrSchemaType(ctx, appId, type, true);
		}
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "...getManagedAttributeModel..type " + type);
		ManagedAttribute attr = null;
		Map<String, Object> ops = new HashMap<String, Object>();

		Configuration entMgmtConfiguration = EntitlementMgtUtil.getConfigurationGlobal(ctx);
		boolean createOwnersWorkGroup = false;

		// Each option is taken from configuration only when stored as a Boolean; a missing key or
		// a value of any other type, such as the text "true", leaves the default false.
		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("createOwnersWorkGroup")
				&& entMgmtConfiguration.get("createOwnersWorkGroup") instanceof Boolean) {
			createOwnersWorkGroup = (boolean) entMgmtConfiguration.get("createOwnersWorkGroup");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"createOwnersWorkGroup from configuration " + createOwnersWorkGroup);
		}

		boolean createApproversWorkGroup = false;

		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("createApproversWorkGroup")
				&& entMgmtConfiguration.get("createApproversWorkGroup") instanceof Boolean) {
			createApproversWorkGroup = (boolean) entMgmtConfiguration.get("createApproversWorkGroup");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"createApproversWorkGroup from configuration " + createApproversWorkGroup);
		}

		if (appId != null) {
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Search for attribute with appId: " + appId + ", name: " + name + ", value: " + value + ", type: "
							+ type);
			// Looks up an existing managed attribute by application, attribute name, value and
			// type; when none exists a new, unsaved one is built from the same values, so Create
			// requests get a model too.
			attr = ManagedAttributer.get(ctx, appId, false, name, value, type);
			if (attr == null) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Creating Entitlement");
				attr = new ManagedAttribute();
				attr.setApplication(app);
				attr.setName(name);
				attr.setType(type);
				attr.setValue(value);
			}
		}

		boolean includePrevious = false;

		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("includePrevious")
				&& entMgmtConfiguration.get("includePrevious") instanceof Boolean) {
			includePrevious = (boolean) entMgmtConfiguration.get("includePrevious");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"includePrevious from configuration " + includePrevious);
		}

		boolean includeMembership = false;

		// The application attribute can override the global value only when the global key exists
		// as a Boolean: global true with the application false gives false, while a missing global
		// key with the application true stays false.
		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("includeMembership")
				&& entMgmtConfiguration.get("includeMembership") instanceof Boolean) {
			includeMembership = (boolean) entMgmtConfiguration.get("includeMembership");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"includeMembership from configuration " + includeMembership);

			if (app != null && app.getAttributeValue("apEntMgmtIdentityMembership") != null
					&& app.getAttributeValue("apEntMgmtIdentityMembership") instanceof Boolean) {

				boolean identMembershipApp = (boolean) app.getAttributeValue("apEntMgmtIdentityMembership");
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"override identMembershipApp from application " + identMembershipApp);
				includeMembership = identMembershipApp;
			}
		}

		boolean includeInheritance = false;

		// Inheritance follows the same rule as membership, using the application's hierarchy
		// attribute as the override.
		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("includeInheritance")
				&& entMgmtConfiguration.get("includeInheritance") instanceof Boolean) {
			includeInheritance = (boolean) entMgmtConfiguration.get("includeInheritance");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"includeInheritance from configuration " + includeInheritance);

			if (app != null && app.getAttributeValue("apEntMgmtHierarchyMembership") != null
					&& app.getAttributeValue("apEntMgmtHierarchyMembership") instanceof Boolean) {

				boolean entHierarchyApp = (boolean) app.getAttributeValue("apEntMgmtHierarchyMembership");
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"override entHierarchyApp from application " + entHierarchyApp);
				includeInheritance = entHierarchyApp;
			}
		}

		// collapseApprovers - boolean
		boolean collapseApprovers = false;

		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("collapseApprovers")
				&& entMgmtConfiguration.get("collapseApprovers") instanceof Boolean) {
			collapseApprovers = (boolean) entMgmtConfiguration.get("collapseApprovers");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"collapseApprovers from configuration " + collapseApprovers);
		}

		// collapseOwners - boolean
		boolean collapseOwners = false;

		if (entMgmtConfiguration != null && entMgmtConfiguration.containsKey("collapseOwners")
				&& entMgmtConfiguration.get("collapseOwners") instanceof Boolean) {
			collapseOwners = (boolean) entMgmtConfiguration.get("collapseOwners");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"collapseOwners from configuration " + collapseOwners);
		}
		
		// Defaults to 1000; a configured value replaces it only when positive, so 0 or a negative
		// number keeps 1000.
		Integer configInteger = EntitlementMgtUtil.getIntConfig(ctx,"maxMembershipToManage");

		int maxMembershipToManage = 1000;

		if (configInteger != null && configInteger > 0) {
			maxMembershipToManage = (int) configInteger;
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"maxMembershipToManage from configuration " + maxMembershipToManage);
		}

		// Global definitions are initialized before the transformer runs, since the transformer is
		// built with this context next.
		EntitlementMgtGlobalInit.globalDefinitionVariableInit(ctx);

		// These options travel with the request: later steps read the same names from the model
		// under transformerOptions, and generatePlansReferingEntitlementModeler builds its
		// transformer from that map.
		ops.put("includePrevious", includePrevious);
		ops.put("includeMembership", includeMembership);
		ops.put("includeInheritance", includeInheritance);
		ops.put("collapseApprovers", collapseApprovers);
		ops.put("collapseOwners", collapseOwners);
		ops.put("createOwnersWorkGroup", createOwnersWorkGroup);
		ops.put("createApproversWorkGroup", createApproversWorkGroup);
		ops.put("maxMembershipToManage", maxMembershipToManage);
		ops.put("requestorName", requestorName);

		ManagedAttributeTransformer transformer = new ManagedAttributeTransformer(ctx, ops);
		Map<String, Object> mapModel = transformer.toMap(attr);
		String entDisplayName = "";

		// The entitlement display name becomes a workflow variable only when the model has one.
		if (mapModel != null) {
			entDisplayName = (String) MapUtil.get(mapModel, "sys.displayName");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "...entDisplayName ... " + entDisplayName);
			if (entDisplayName != null) {
				workflow.put("entitlementDisplayName", entDisplayName);
			}
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End...getManagedAttributeModel " + mapModel);
		return mapModel;
	}

	/**
	 * Build a read only in place for Approval purposes of input form
	 *
	 * @param context
	 * @param form
	 * @return copy of input form with entire contents set to read only
	 * @throws GeneralException
	 */
	public static Form getReadOnlyForm(BranoBexContext context, Form form) throws GeneralException {

		// Works on a deep copy, so the caller's form is left untouched; the copy is marked
		// read-only and its top-level items are rebuilt through addFormItemToList, which strips
		// editable behaviour and expands FormRef entries inline.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Enter getReadOnlyForm");

		if (form == null) {
			throw new GeneralException("Passed in Form is null");
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Build Readonly Form For...." + form.getName());

		// The context is cast to XMLReferenceResolver for the copy, so it must implement that
		// interface.
		Form readOnlyForm = (Form) form.deepCopy((XMLReferenceResolver) context);

		// We set read Only on form but major purpose is to not display the Submit and
		// Cancel buttons
		readOnlyForm.setReadOnly(true);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Set Readonly Form Property");

		// A fresh list replaces the copy's items, so FormRef entries do not survive and only their
		// expanded contents remain.
		List<FormItem> newFormItems = new ArrayList<FormItem>();

		List<FormItem> oldFormItems = readOnlyForm.getItems();

		if (oldFormItems != null) {

			for (FormItem item : oldFormItems) {

				addFormItemToList(context, newFormItems, item, false, true);

			}

		}

		readOnlyForm.setItems(newFormItems);

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Exit getReadOnlyForm");

		return readOnlyForm;

	}

	private static void addFormItemToList(BranoBexContext context, List<FormItem> newFormItems, FormItem item,
			boolean ignoreButtons, boolean makeReadOnly) throws GeneralException {

		// Appends a processed copy of one form item: fields are deep-copied and stripped when
		// makeReadOnly is set, buttons are kept unless ignoreButtons is set, sections are
		// deep-copied with their direct Field children stripped, and a FormRef is replaced by the
		// recursively processed items of the referenced form. Items of any other kind are not
		// added.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Enter addFormItemToList");

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "ignoreButtons.." + ignoreButtons);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "makeReadOnly.." + makeReadOnly);

		// Null input is logged as a warning and skipped rather than thrown.
		if (item == null || newFormItems == null) {
			EntLogEnablement.isLogWarningEnabled(entitlementMgtLogger, "Exit addFormItemToList: Invalid args");
			return;
		}

		// Field instance
		if (item instanceof Field) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Item instance of Field..." + ((Field) item).getName());

			// Copy the field
			Field field = (Field) ((Field) item).deepCopy(context);

			// Mark field as read only and never required
			if (makeReadOnly) {

				field.setReadOnly(true);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Mark Read Only Field Item..." + field.getName());
				field.setRequired(false);

				// Only named fields lose their allowed values, script, value and value definition;
				// clearing the value lets the field show the workflow's data in the confirmation,
				// while validation is removed from every field.
				if (field.getName() != null) {
					/*
					 * For all input fields, remove any dynamic data as it's no longer needed The key here is to setValue to
					 * null or it wont be visible in confirmation
					 */
					field.setAllowedValuesDefinition(null);
					field.setScript(null);
					field.setValue(null);
					field.setValueDefinition(null);
				}

				field.setValidationScript(null);
				field.setValidationRule(null);

			}

			newFormItems.add(field);
			
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Add Field Item to New Form Items List..." + field.getName());

		} else if (item instanceof Form.Button) {

			// Buttons are added as-is, without a copy; when expanding a FormRef they are dropped
			// so a referenced form cannot add its own submit or cancel.
			if (!ignoreButtons) {

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Item instance of Button..." + ((Form.Button) item).getLabel());

				newFormItems.add(item);

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Add Buttons to New Form Items List.." + ((Form.Button) item).getLabel());

			}

		} else if (item instanceof Form.Section) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Item instance of Section..." + ((Form.Section) item).getName());

			// Copy
			Form.Section section = (Form.Section) ((Form.Section) item).deepCopy(context);

			if (makeReadOnly) {

				List<FormItem> sectionItems = section.getItems();

				if (sectionItems != null) {

					for (FormItem sectionItem : sectionItems) {

						// Field instance
						if (sectionItem instanceof Field) {

							EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
									"Item instance of Field..." + ((Field) sectionItem).getName());

							Field field = (Field) sectionItem;

							// Mark field as read only and never required
							field.setReadOnly(true);
							
							EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
									"Mark Read Only Section Item...." + ((Field) sectionItem).getName());

							field.setRequired(false);

							if (field.getName() != null) {
								/*
								 * For all input fields, remove any dynamic data as it's no longer needed The key here is to setValue to
								 * null or it wont be visible in confirmation
								 */
								field.setAllowedValuesDefinition(null);
								field.setScript(null);
								field.setValue(null);
								field.setValueDefinition(null);
							}

							field.setValidationScript(null);
							field.setValidationRule(null);

						} // Scan Items if They are Fields

					} // Scan Section Items

				} // Scan Items if Not Null

			} // Process Items in section If makeReadOnly

			newFormItems.add(section);

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Add Section to New Form Items List..." + section.getName());

		} else if (item instanceof FormRef) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Item instance of Form Reference..." + ((FormRef) item).getName());

			// ensure all the fields in the included section are set to read only... just in
			// case

			String name = ((FormRef) item).getName();

			// The referenced form is loaded by name and a missing one fails the whole build; its
			// items are not modified themselves, because the recursive call copies each field and
			// section before changing it.
			Form referencedForm = context.getObject(Form.class, name);

			if (referencedForm == null) {

				throw new GeneralException("Could not find referenced form: " + name);

			}

			List<FormItem> formItems = referencedForm.getItems();

			if (formItems != null) {

				for (FormItem subItem : formItems) {
					
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Recurssion of Form Reference Fields Start..." + ((FormRef) item).getName());

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Ignore Form Reference Buttons");

					// Recursion passes ignoreButtons as true and keeps the caller's makeReadOnly,
					// and a FormRef inside the referenced form is expanded the same way.
					addFormItemToList(context, newFormItems, subItem, true, makeReadOnly);

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Recurssion of Form Reference Fields End..." + ((FormRef) item).getName());

				}

			}

		}

	}

	/**
	 * Updates the entitlement model for purposes of auditing
	 *
	 * @param wfc
	 */
	public void updateEntitlementModeler(WorkflowContext wfc) throws GeneralException {

		// Rewrites the entitlement model in place for audit display: reverse-translates extended
		// attributes, and stores added and removed owners, stewards, custodians and members as
		// display names under sys.*, plus inheritance changes as display names (sys.*) and as
		// entitlement ids (deltas.*). updateChangeSummary reads these keys later.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Enter updateEntitlementModeler");

		Attributes<String, Object> args = wfc.getArguments();
		Workflow workflow = wfc.getWorkflow();
		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Before updateEntitlementModeler entitlementModel.." + entitlementModel);

		String entitlementOperation = (String) Util.get(args, "entitlementOperation");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);

		BranoBexContext ctx = wfc.getBranoBexContext();
		List<String> modelStewards = (List<String>) MapUtil.get(entitlementModel, "extended.entBusApprovers");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelStewards.." + modelStewards);
		List<String> modelCustodians = (List<String>) MapUtil.get(entitlementModel, "extended.additionalEntBusApprovers");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelCustodians.." + modelCustodians);
		List<String> modelOwnership = (List<String>) MapUtil.get(entitlementModel, "systemEntOwners");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelOwnership.." + modelOwnership);
		List<String> modelMembership = (List<String>) MapUtil.get(entitlementModel, "identityMembership");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelMembership.." + modelMembership);
		// These Boolean options are unboxed in the if tests below, so the model must carry each of
		// them under transformerOptions.
		Boolean includePrevious = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includePrevious");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includePrevious.." + includePrevious);
		Boolean includeMembership = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includeMembership");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includeMembership.." + includeMembership);
		Boolean includeInheritance = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includeInheritance");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includeInheritance.." + includeInheritance);
		Boolean createOwnersWorkGroup = (Boolean) MapUtil.get(entitlementModel,
				"transformerOptions.createOwnersWorkGroup");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "createOwnersWorkGroup.." + createOwnersWorkGroup);
		Boolean createApproversWorkGroup = (Boolean) MapUtil.get(entitlementModel,
				"transformerOptions.createApproversWorkGroup");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "createApproversWorkGroup.." + createApproversWorkGroup);
		String appId = (String) MapUtil.get(entitlementModel, "sys.application.id");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appId.." + appId);
		String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appName.." + appName);
		String type = (String) MapUtil.get(entitlementModel, "sys.type");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "type.." + type);
		String attribute = (String) MapUtil.get(entitlementModel, "sys.attribute");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "attribute.." + attribute);
		String value = (String) MapUtil.get(entitlementModel, "sys.nativeIdentity");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "value.." + value);
		Difference diff = null;
		// Loads the translation, comma-separated and related key lists from the global definitions
		// that are consulted below.
		EntitlementMgtGlobalInit.initializeKeyLists(ctx);

		// Translation and Reverse Translation
		ObjectConfig maOC = ManagedAttribute.getObjectConfig();
		List<ObjectAttribute> extendedAttributes = maOC.getObjectAttributes();
		if (extendedAttributes != null) {
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "extendedAttributes: " + extendedAttributes);

			// One by one custom attribute check
			for (ObjectAttribute oa : extendedAttributes) {

				String oaName = oa.getName();
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Extended Attribute Name: " + oaName);

				Object oaValue = MapUtil.get(entitlementModel, "extended." + oaName);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Extended Attribute Value: " + oaValue);
				Object previousOaValue = MapUtil.get(entitlementModel, "previous.extended." + oaName);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Before Extended Attribute Previous Value: " + previousOaValue);

				// Current Value Reverse Translation ...
				if (EntitlementMgtGlobalInit.translationKeys.contains(oaName)
						&& EntitlementMgtGlobalInit.commaSeparatedKeys.contains(oaName) && oaValue != null) {

					// The value must be a List to be translated; a non-list value leaves valueList
					// null and the model entry unchanged.
					List<String> valueList = null;
					if (oaValue != null && oaValue instanceof List) {
						valueList = (List<String>) oaValue;
					}
					// The translation map is found under the attribute name plus
					// TranslationKeysMap, so an attribute named region uses
					// regionTranslationKeysMap.
					Map translatKeysMap = (Map) EntitlementMgtUtil.getGlobalDefinitionAttribute(ctx,
							oaName + "TranslationKeysMap");
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatKeysMap.." + translatKeysMap);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "valueList.." + valueList);

					if (translatKeysMap != null && !(translatKeysMap.isEmpty()) && valueList != null && valueList.size() > 0) {
						oaValue = EntitlementMgtUtil.reverseTranslateKeys(ctx, valueList, translatKeysMap);
						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatedKeys.." + oaValue);
						// Update Modeler for Audit Display
						MapUtil.put(entitlementModel, "extended." + oaName, oaValue);
					} // end if

					// Read the value again
					Object afterOaValue = MapUtil.get(entitlementModel, "extended." + oaName);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "After Extended Attribute Value: " + afterOaValue);

				} // end current value reverse translation

				// Previous Value Reverse Translation ...
				if (EntitlementMgtGlobalInit.translationKeys.contains(oaName)
						&& EntitlementMgtGlobalInit.commaSeparatedKeys.contains(oaName) && previousOaValue != null) {

					List<String> prevValueList = null;
					if (previousOaValue != null && previousOaValue instanceof List) {
						prevValueList = (List<String>) previousOaValue;
					}
					Map translatKeysMap = (Map) EntitlementMgtUtil.getGlobalDefinitionAttribute(ctx,
							oaName + "TranslationKeysMap");
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatKeysMap.." + translatKeysMap);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "valueList.." + prevValueList);

					if (translatKeysMap != null && !(translatKeysMap.isEmpty()) && prevValueList != null
							&& prevValueList.size() > 0) {
						previousOaValue = EntitlementMgtUtil.reverseTranslateKeys(ctx, prevValueList, translatKeysMap);
						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatedKeys.." + oaValue);
						// Update Modeler for Audit Display
						MapUtil.put(entitlementModel, "previous.extended." + oaName, previousOaValue);
					} // end if

					// Read Update Again
					Object afterPreviousOaValue = MapUtil.get(entitlementModel, "previous.extended." + oaName);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
							"After Previous Extended Attribute Value: " + afterPreviousOaValue);

				} // End Previous Value Reverse Translation

			} // end for each custom attribute

		} // end if extended attributes

		// Owner Calc Modeler for Audit Display
		if (createOwnersWorkGroup) {

			List<String> prevOwnership = new ArrayList<String>();

			if (includePrevious) {

				prevOwnership = (List<String>) MapUtil.get(entitlementModel, "previous.systemEntOwners");
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevOwnership...." + prevOwnership);
			}

			List<String> addedOwners = new ArrayList<String>();
			List<String> removedOwners = new ArrayList<String>();
			// Calc Difference Owner Add Remove
			Identity diffOwner = null;
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelOwnership: " + modelOwnership);
			// Difference.diff can return null, which the check below treats as no change.
			diff = Difference.diff(prevOwnership, modelOwnership);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "diff .." + diff);

			if (diff != null) {

				List<String> added = diff.getAddedValues();

				if (Util.size(added) > 0) {

					for (String addedOwner : added) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedOwner: " + addedOwner);
						// Owners that do not resolve to an identity are left out of the lists;
						// found identities are decached right after use.
						diffOwner = ctx.getObject(Identity.class, addedOwner);

						if (diffOwner != null) {

							addedOwners.add(diffOwner.getDisplayableName());
							ctx.decache(diffOwner);

						}

					}

				}
				List<String> removed = diff.getRemovedValues();
				if (Util.size(removed) > 0) {

					for (String removedOwner : removed) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedOwner: " + removedOwner);

						diffOwner = ctx.getObject(Identity.class, removedOwner);

						if (diffOwner != null) {

							removedOwners.add(diffOwner.getDisplayableName());
							ctx.decache(diffOwner);

						}

					}

				}
			}

			MapUtil.put(entitlementModel, "sys.addedOwners", addedOwners);
			MapUtil.put(entitlementModel, "sys.removedOwners", removedOwners);
			// End of Owners Update Modeler for Audit Display
		}

		// Stewards Calc Modeler for Audit Purposes
		if (createApproversWorkGroup) {

			List<String> prevStewardApprovers = new ArrayList<String>();
			if (includePrevious) {

				prevStewardApprovers = (List<String>) MapUtil.get(entitlementModel, "previous.extended.entBusApprovers");
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevApprovers...." + prevStewardApprovers);

			}

			List<String> addedStewards = new ArrayList<String>();
			List<String> removedStewards = new ArrayList<String>();
			Identity diffSteward = null;

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelStewards: " + modelStewards);
			diff = Difference.diff(prevStewardApprovers, modelStewards);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "diff .." + diff);

			if (diff != null) {

				List<String> added = diff.getAddedValues();

				if (Util.size(added) > 0) {

					for (String addedSteward : added) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedStewards: " + addedSteward);
						diffSteward = ctx.getObject(Identity.class, addedSteward);

						if (diffSteward != null) {

							addedStewards.add(diffSteward.getDisplayableName());
							ctx.decache(diffSteward);

						}

					}

				}
				List<String> removed = diff.getRemovedValues();
				if (Util.size(removed) > 0) {

					for (String removedSteward : removed) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedSteward: " + removedSteward);

						diffSteward = ctx.getObject(Identity.class, removedSteward);

						if (diffSteward != null) {

							removedStewards.add(diffSteward.getDisplayableName());
							ctx.decache(diffSteward);

						}

					}

				}
			}

			MapUtil.put(entitlementModel, "sys.addedStewards", addedStewards);
			MapUtil.put(entitlementModel, "sys.removedStewards", removedStewards);

		} // end if

		// Custodians Calc Modeler for Audit Purposes
		if (createApproversWorkGroup) {

			List<String> prevCustodianApprovers = new ArrayList<String>();
			if (includePrevious) {

				prevCustodianApprovers = (List<String>) MapUtil.get(entitlementModel,
						"previous.extended.additionalEntBusApprovers");
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevApprovers..Custodians.." + prevCustodianApprovers);

			}

			List<String> addedCustodians = new ArrayList<String>();
			List<String> removedCustodians = new ArrayList<String>();
			Identity diffCustodian = null;

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelCustodians: " + modelCustodians);
			diff = Difference.diff(prevCustodianApprovers, modelCustodians);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "diff .." + diff);

			if (diff != null) {

				List<String> added = diff.getAddedValues();

				if (Util.size(added) > 0) {

					for (String addedCustodian : added) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedCustodian: " + addedCustodian);
						diffCustodian = ctx.getObject(Identity.class, addedCustodian);

						if (diffCustodian != null) {

							addedCustodians.add(diffCustodian.getDisplayableName());
							ctx.decache(diffCustodian);

						}

					}

				}
				List<String> removed = diff.getRemovedValues();
				if (Util.size(removed) > 0) {

					for (String removedCustodian : removed) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedCustodian: " + removedCustodian);

						diffCustodian = ctx.getObject(Identity.class, removedCustodian);

						if (diffCustodian != null) {

							removedCustodians.add(diffCustodian.getDisplayableName());
							ctx.decache(diffCustodian);

						}

					}

				}
			}

			MapUtil.put(entitlementModel, "sys.addedCustodians", addedCustodians);
			MapUtil.put(entitlementModel, "sys.removedCustodians", removedCustodians);

		} // end if

		// Identity Membership Modeler for Audit Purposes
		if (includeMembership) {

			List<String> prevMemberShip = new ArrayList<String>();

			if (includePrevious) {

				prevMemberShip = (List<String>) MapUtil.get(entitlementModel, "previous.identityMembership");
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevMemberShip...." + prevMemberShip);
			}

			List<String> addedMembers = new ArrayList<String>();
			List<String> removedMembers = new ArrayList<String>();
			Identity diffMember = null;
			// Overriding membership if the entitlement is expired
			if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Expired")) {

				List<String> modelOverrideMembership = new ArrayList<String>();
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Difference Override.identityMembership." + diff);
				diff = Difference.diff(prevMemberShip, modelOverrideMembership);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "diff .." + diff);

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Entitlement Model Override Membership.identityMembership." + diff);
				MapUtil.put(entitlementModel, "identityMembership", modelOverrideMembership);
			} else {

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelMembership: " + modelMembership);
				diff = Difference.diff(prevMemberShip, modelMembership);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "diff .." + diff);

			}

			if (diff != null) {

				List<String> added = diff.getAddedValues();

				if (Util.size(added) > 0) {

					for (String addedMember : added) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedMember: " + addedMember);
						diffMember = ctx.getObject(Identity.class, addedMember);

						if (diffMember != null) {

							addedMembers.add(diffMember.getDisplayableName());
							ctx.decache(diffMember);

						}

					}

				}
				List<String> removed = diff.getRemovedValues();
				if (Util.size(removed) > 0) {

					for (String removedMember : removed) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedMember: " + removedMember);

						diffMember = ctx.getObject(Identity.class, removedMember);

						if (diffMember != null) {

							removedMembers.add(diffMember.getDisplayableName());
							ctx.decache(diffMember);

						}

					}

				}
			}

			MapUtil.put(entitlementModel, "sys.addedMembers", addedMembers);
			MapUtil.put(entitlementModel, "sys.removedMembers", removedMembers);

		} // end if

		// Inheritance Calc Modeler for Audit Purposes
		if (includeInheritance) {

			// Parents

			List<String> addedParentIds = new ArrayList<String>();
			List<String> removedParentIds = new ArrayList<String>();

			// inheritedGroupIds
			// Parents Model
			List<String> modelParents = (List<String>) (MapUtil.get(entitlementModel, "inheritedGroupIds") != null
					? MapUtil.get(entitlementModel, "inheritedGroupIds")
					: new ArrayList<String>());
			// Parents Previous
			List<String> prevParents = (List<String>) (MapUtil.get(entitlementModel, "previous.inheritedGroupIds") != null
					? MapUtil.get(entitlementModel, "previous.inheritedGroupIds")
					: new ArrayList<String>());
			// Parents - Model Change Added/Removed
			List<String> addedParents = new ArrayList<String>();
			List<String> removedParents = new ArrayList<String>();

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelParents: " + modelParents);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevParents: " + prevParents);

			diff = Difference.diff(prevParents, modelParents);
			addedParentIds = new ArrayList<String>();
			removedParentIds = new ArrayList<String>();

			List<String> resultParentAdds = new ArrayList<String>();

			if (prevParents != null && modelParents != null) {

				// Set difference by contains: previous [g1, g2] and current [g2, g3] give adds
				// [g3] and, below, removes [g1].
				resultParentAdds = modelParents.stream().filter(elem -> !prevParents.contains(elem))
						.collect(Collectors.toList());

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "lambda added.parents." + resultParentAdds);

			if (resultParentAdds != null) {

				for (String addedValue : resultParentAdds) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "added..Value.parents." + addedValue);

					// Each value is resolved to a managed attribute id on the same application and
					// attribute; values that do not resolve are dropped from the delta lists.
					String id = EntitlementMgtUtil.getManagedEntitlementId(ctx, attribute, addedValue, appName, true);
					if (id != null) {
						addedParentIds.add(id);
					}

				} // end of for loop

			} // resultParentAdds not null

			List<String> resultParentRemoves = new ArrayList<String>();

			if (prevParents != null && modelParents != null) {

				resultParentRemoves = prevParents.stream().filter(elem -> !modelParents.contains(elem))
						.collect(Collectors.toList());

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "lambda removed.parents." + resultParentRemoves);

			if (resultParentRemoves != null) {

				for (String removedValue : resultParentRemoves) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removed..Value.parents." + removedValue);

					String id = EntitlementMgtUtil.getManagedEntitlementId(ctx, attribute, removedValue, appName, true);
					if (id != null) {
						removedParentIds.add(id);
					}

				} // end of for loop

			} // resultParentRemove not null

			if (diff != null) {

				List<String> added = diff.getAddedValues();

				if (Util.size(added) > 0) {

					// Display names for the added parents come back as a list from the utility
					// call and are appended only when non-empty.
					List names = EntitlementMgtUtil.getMADisplayableName(ctx, added, attribute, appName, true);
					if (names != null && names.size() > 0) {
						addedParents.addAll(names);
					}

				}
				List<String> removed = diff.getRemovedValues();
				if (Util.size(removed) > 0) {
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removed.." + removed);

					List names = EntitlementMgtUtil.getMADisplayableName(ctx, removed, attribute, appName, true);
					if (names != null && names.size() > 0) {
						removedParents.addAll(names);
					}

				}
			}

			MapUtil.put(entitlementModel, "sys.addedParents", addedParents);
			MapUtil.put(entitlementModel, "sys.removedParents", removedParents);

			MapUtil.put(entitlementModel, "deltas.addedParents", addedParentIds);
			MapUtil.put(entitlementModel, "deltas.removedParents", removedParentIds);

			// End Parents

			// Children
			List<String> modelChildrens = (List<String>) (MapUtil.get(entitlementModel, "inheritingGroupIds") != null
					? MapUtil.get(entitlementModel, "inheritingGroupIds")
					: new ArrayList<String>());
			// Children Previous
			List<String> prevChildrens = (List<String>) (MapUtil.get(entitlementModel, "previous.inheritingGroupIds") != null
					? MapUtil.get(entitlementModel, "previous.inheritingGroupIds")
					: new ArrayList<String>());

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelChildrens: " + modelChildrens);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevChildrens: " + prevChildrens);

			// Child objects to be added or removed
			List<String> addedChildrens = new ArrayList<String>();
			List<String> removedChildrens = new ArrayList<String>();

			diff = Difference.diff(prevChildrens, modelChildrens);
			List<String> addedChildrenIds = new ArrayList<String>();
			List<String> removedChildrenIds = new ArrayList<String>();

			List<String> resultChildAdds = new ArrayList<String>();

			if (prevChildrens != null && modelChildrens != null) {

				resultChildAdds = modelChildrens.stream().filter(elem -> !prevChildrens.contains(elem))
						.collect(Collectors.toList());

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "lambda added.childrens." + resultChildAdds);

			if (resultChildAdds != null) {

				for (String addedValue : resultChildAdds) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedValue.children." + addedValue);

					String id = EntitlementMgtUtil.getManagedEntitlementId(ctx, attribute, addedValue, appName, true);
					if (id != null) {
						addedChildrenIds.add(id);
					}

				} // end of for loop

			} // resultChildAdds not null

			List<String> resultChildRemoves = new ArrayList<String>();

			if (prevChildrens != null && modelChildrens != null) {

				resultChildRemoves = prevChildrens.stream().filter(elem -> !modelChildrens.contains(elem))
						.collect(Collectors.toList());

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "lambda removed.childres." + resultChildRemoves);

			if (resultChildRemoves != null) {

				for (String removedValue : resultChildRemoves) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedValue.children." + removedValue);

					String id = EntitlementMgtUtil.getManagedEntitlementId(ctx, attribute, removedValue, appName, true);
					if (id != null) {
						removedChildrenIds.add(id);
					}

				} // end of for loop

			} // resultChildRemoves not null

			if (diff != null) {

				List<String> added = diff.getAddedValues();

				if (Util.size(added) > 0) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "added.." + added);

					List names = EntitlementMgtUtil.getMADisplayableName(ctx, added, attribute, appName, true);

					if (names != null && names.size() > 0) {
						addedChildrens.addAll(names);
					}

				} // end of added.size==0 check

				List<String> removed = diff.getRemovedValues();
				if (Util.size(removed) > 0) {
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removed.." + removed);

					List names = EntitlementMgtUtil.getMADisplayableName(ctx, removed, attribute, appName, true);

					if (names != null && names.size() > 0) {
						removedChildrens.addAll(names);
					}

				} // end of removed.size==0 check

			}

			MapUtil.put(entitlementModel, "sys.addedChildrens", addedChildrens);
			MapUtil.put(entitlementModel, "sys.removedChildrens", removedChildrens);

			MapUtil.put(entitlementModel, "deltas.addedChildrens", addedChildrenIds);
			MapUtil.put(entitlementModel, "deltas.removedChildrens", removedChildrenIds);

		} // end if

		// Refreshes the entitlementDisplayName workflow variable from the model when a display
		// name is present.
		String entDisplayName = "";

		if (entitlementModel != null) {

			entDisplayName = (String) MapUtil.get(entitlementModel, "sys.displayName");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "...Create Entitlement entDisplayName ... " + entDisplayName);

			if (entDisplayName != null) {
				workflow.put("entitlementDisplayName", entDisplayName);
			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "After updateEntitlementModeler entitlementModel.." + entitlementModel);

	}

	/**
	 * Scans the plans for the entitlement plan (the one holding object requests) and for
	 * an identity plan (account requests for the entitlement's application), and sets the
	 * provisioning status, identity provisioning and target aggregation workflow variables
	 *
	 * @param wfc
	 * @return A ProvisioningPlan
	 * @throws GeneralException
	 */
	public ProvisioningPlan extractEntitlementPlanFromPlans(WorkflowContext wfc) throws GeneralException {

		// Selects the entitlement plan, records whether an identity plan exists, sets the
		// provisioning status for Expired and Expiring, and lets targetAgg set the
		// target-aggregation flag before publishing the plan as a workflow variable.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start extractEntitlementPlanFromPlans..");

		Attributes<String, Object> args = wfc.getArguments();
		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");
		Workflow workflow = wfc.getWorkflow();
		BranoBexContext context = wfc.getBranoBexContext();

		String appId = (String) MapUtil.get(entitlementModel, "sys.application.id");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appId.." + appId);

		String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appName.." + appName);

		String type = (String) MapUtil.get(entitlementModel, "sys.type");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "type.." + type);

		String entitlementOperation = (String) Util.get(args, "entitlementOperation");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);

		String entitlementProvStatus = (String) Util.get(args, WORKFLOW_ENTITLEMENT_PROV_STATUS);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"entitlementProvStatus.." + entitlementProvStatus);

		// Primitive booleans read from the arguments; they are only logged here, and the values
		// that count are read back from the workflow at the end.
		boolean targetAggregation = Util.getBoolean(args, WORKFLOW_TARGET_AGGREGATION);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"targetAggregation.." + targetAggregation);

		boolean provisionIdentity = Util.getBoolean(args, WORKFLOW_IDENTITY_PROVISIONING);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"provisionIdentity.." + provisionIdentity);

		// Plans are used only when the argument holds a List; otherwise both scans are skipped.
		List<ProvisioningPlan> plans = null;
		if (Util.get(args, "plans") != null && Util.get(args, "plans") instanceof List) {

			plans = (List<ProvisioningPlan>) Util.get(args, "plans");
		}
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "plans.." + plans);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "app anme.." + plans);

		ProvisioningPlan entitlementPlan = null;
		boolean hasIdentityPlan = false;
		boolean hasEntitlementPlan = false;

		// Scan for Entitlement Plan
		if (plans != null) {

			for (ProvisioningPlan plan : plans) {

				if (plan.getObjectRequests() != null && plan.getObjectRequests().size() > 0) {
					entitlementPlan = plan;
					EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "entitlementPlan..", entitlementPlan);
					hasEntitlementPlan = true;
					break;

				} // Only Entitlement Plan Contains Object Requests

			} // end plans scan for entitlement plan

		}

		// Scan for Identity Plan
		if (plans != null) {

			for (ProvisioningPlan plan : plans) {

				boolean isIdentityPlan = plan.isIdentityPlan();

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Is Identity Plan.." + isIdentityPlan);

				if (plan.getAccountRequests(appName) != null && plan.getAccountRequests(appName).size() > 0) {

					EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Identity Plan..", plan);
					hasIdentityPlan = true;

				} // Identity Plan Contains Account Requests for App Name

			} // end plans scan for identity plan

		}

		// Only ever set to true here, so an earlier true value is never cleared by this step.
		if (hasIdentityPlan) {
			workflow.put(WORKFLOW_IDENTITY_PROVISIONING, true);
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, " hasIdentityPlan.." + hasIdentityPlan);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, " hasEntitlementPlan.." + hasEntitlementPlan);

		/*
		 * Special Case Handling for Expired entitlements Provisioning status updates
		 *
		 * If there is no entitlement plan but an identity plan, we must be in an expired work item
		 *
		 * Set Provisioning Status to Success if the identity plan is found
		 */

		if (entitlementPlan == null && entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Expired")
				&& hasIdentityPlan) {
			workflow.put(WORKFLOW_ENTITLEMENT_PROV_STATUS, "Success");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					" Expired WorkItem..Provisioning Status Success");

		} else if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Expiring")) {

			workflow.put(WORKFLOW_ENTITLEMENT_PROV_STATUS, "Success");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					" Expiring WorkItem..Provisioning Status Success");

		}

		/*
		 * Turn off target aggregation if we know no external system will
		 * ever get provisioned to
		 *
		 * Filter out all attribute request we aren't intested in for Target Aggregation
		 */

		Attributes objReqAttr = null;
		// Starts true and flips to false once any attribute request in any non-Delete object
		// request names a schema attribute of the type; it is never reset between requests.
		boolean noAttributeSchemaMatched = true;

		if (hasEntitlementPlan & appId != null && type != null && entitlementPlan != null) {

			List<ProvisioningPlan.ObjectRequest> objectRequests = entitlementPlan.getObjectRequests();

			if (objectRequests != null && objectRequests.size() > 0) {

				for (ProvisioningPlan.ObjectRequest objRequest : objectRequests) {

					String objAppName = objRequest.getApplicationName();

					// Assigned for every object request, including Delete ones, so targetAgg
					// receives the arguments of the last object request in the plan.
					objReqAttr = objRequest.getArguments();
					// Schema attribute names for the entitlement type on the object request's
					// application decide whether the plan touches the target system.
					List attrNames = EntitlementMgtUtil.getApplicationEntitlementTypeSchemaAttributes(context,
							objAppName, type, false);

					List<ProvisioningPlan.AttributeRequest> attributeRequests = objRequest.getAttributeRequests();
					ProvisioningPlan.ObjectOperation objop = objRequest.getOp();

					// Delete requests cannot flip the flag; getOp must be non-null because equals
					// is called on it.
					if (!objop.equals(ProvisioningPlan.ObjectOperation.Delete)) {

						if (attributeRequests != null && attributeRequests.size() > 0 && objAppName != null) {

							for (ProvisioningPlan.AttributeRequest attributeRequest : attributeRequests) {

								String attrName = attributeRequest.getName();
								EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
										" Scanning Attribute Name.." + attrName);

								if (attrName != null && attrNames != null && attrNames.size() > 0 && attrNames.contains(attrName)) {

									noAttributeSchemaMatched = false;
									EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
											" Attribute Schema Matched With Plan Attribute..." + attrName);

								}

							}

						} // Scan Attribute Requests in Object Request For Target Aggregation and External
							// Provisioing

						if (noAttributeSchemaMatched) {

							EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, " No External Provisioning Required.");

						} else {

							EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, " External Provisioning Required.");

						}

					} // object operation is delete - no targeted aggregation required

				} // end of scan object requests loop

			} // object request isn't empty

		} // end hasEntitlementPlan & appId != null && type != null

		// Only with an entitlement plan is the target-aggregation flag recomputed; otherwise it
		// keeps its earlier value.
		if (hasEntitlementPlan) {

			targetAgg(context, workflow, appName, objReqAttr, entitlementOperation, noAttributeSchemaMatched);

		} // end hasEntitlementPlan

		// These casts unbox the workflow variables, so each must already hold a value, either from
		// the workflow's own declaration or from the puts above.
		boolean targetAgg = (boolean) workflow.get(WORKFLOW_TARGET_AGGREGATION);
		boolean identityProv = (boolean) workflow.get(WORKFLOW_IDENTITY_PROVISIONING);
		String entProvStatus = (String) workflow.get(WORKFLOW_ENTITLEMENT_PROV_STATUS);

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Aggregation targetAgg.." + targetAgg);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Provisioning identityProv.." + identityProv);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Provisioning entProvStatus.." + entProvStatus);

		// The plan variable is written only when an entitlement plan was found.
		if (entitlementPlan != null) {

			EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger,
					"Provisioning Scanning Internal or External extractEntitlementPlanFromPlans..", entitlementPlan);
			workflow.put("plan", entitlementPlan);

		}

		return entitlementPlan;

	}

	/**
	 * Decides whether targeted aggregation is required for the entitlement
	 *
	 * @param context                      SPContext
	 * @param workflow                     Workflow
	 * @param objAppName                   String
	 * @param objReqAttr                   Attribute
	 * @param entitlementOperation         String
	 * @param noAttributeSchemaMatched     boolean
	 * @throws GeneralException
	 */
	private void targetAgg(BranoBexContext context, Workflow workflow, String objAppName, Attributes objReqAttr,
			String entitlementOperation, boolean noAttributeSchemaMatched) throws GeneralException {

		// Sets targetAggregation to false for Expired, for Expiring, when no plan attribute
		// matched the schema, when the application is missing or cannot fetch single objects, or
		// when the object request asks for no provisioning; only the remaining case sets it to
		// true.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start targetAgg");

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "objAppName..." + objAppName);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "objReqAttr..." + objReqAttr);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation..." + entitlementOperation);

		if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Expired")) {

			workflow.put(WORKFLOW_TARGET_AGGREGATION, false);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					" No Target Aggregation Required for Expired Items");

		} else if (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Expiring")) {

			workflow.put(WORKFLOW_TARGET_AGGREGATION, false);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					" No Target Aggregation Required for Expiring Items");

		} else if (noAttributeSchemaMatched) {

			workflow.put(WORKFLOW_TARGET_AGGREGATION, false);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					" No Target Aggregation Required for Internal IdentityIQ Provisioning");

		} else {

			// The application is looked up by name and decached after the decision.
			Application app = context.getObjectByName(Application.class, objAppName);

			if (app != null && !app.supportsFeature(Application.Feature.NO_RANDOM_ACCESS)) {

				// This condition holds only when the request arguments exist and the
				// no-provisioning attribute is present and true: set true it gives false, while
				// absent or false it gives true. The value must be a Boolean for the cast.
				if ((objReqAttr != null) && (objReqAttr == null
						|| objReqAttr.get(ProvisioningPlan.ObjectRequest.ATT_OBJ_REQ_NO_PROVISIONING) != null)
						&& (objReqAttr == null
								|| objReqAttr.get(ProvisioningPlan.ObjectRequest.ATT_OBJ_REQ_NO_PROVISIONING) == null
								|| (boolean) objReqAttr
										.get(ProvisioningPlan.ObjectRequest.ATT_OBJ_REQ_NO_PROVISIONING))) {

					workflow.put(WORKFLOW_TARGET_AGGREGATION, false);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
							" No Target Aggregation Required. Application is not provisioning to external system");

				} else {

					workflow.put(WORKFLOW_TARGET_AGGREGATION, true);

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
							" Target Aggregation Enabled, Application is provisioning to external system");

				}

			} else {

				workflow.put(WORKFLOW_TARGET_AGGREGATION, false);

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						" No Target Aggregation Required. Application Doesn't Support Get Object Calls");

			}

			if (app != null) {
				context.decache(app);
			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End targetAgg");

	}

	/**
	 * Construct plans referencing an entitlement
	 *
	 * @param wfc
	 * @return
	 * @throws GeneralException
	 */
	public List<ProvisioningPlan> generatePlansReferingEntitlementModeler(WorkflowContext wfc)
			throws GeneralException {

		// Fails on a missing model, then builds a transformer from the model's stored
		// transformerOptions and lets it produce the plans for this operation and workflow.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start generatePlansReferingEntitlementModeler..");

		Attributes<String, Object> args = wfc.getArguments();
		String entitlementOperation = (String) Util.get(args, "entitlementOperation");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);

		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");

		if (entitlementModel == null) {
			throw new GeneralException("generatePlansReferingEntitlementModeler map model was null.");
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Instantiating ManagedAttributeTransformer with context..." + wfc.getBranoBexContext());

		ManagedAttributeTransformer transformer = new ManagedAttributeTransformer(wfc.getBranoBexContext(),
				(Map) entitlementModel.get("transformerOptions"));

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End generatePlansReferingEntitlementModeler..");

		return transformer.generatePlansReferingEntitlementModeler(entitlementModel, entitlementOperation,
				wfc.getWorkflow());

	}

	/**
	 * Execute identity plans by queuing a workflow request for each of them
	 *
	 * @param wfc
	 * @throws GeneralException
	 */
	public void executeIdentityPlans(WorkflowContext wfc) throws GeneralException {

		// Queues each identity plan, apart from a leading entitlement plan, as its own workflow
		// request, defaulting the workflow name and mapping the request scheme.
		BranoBexContext ctx = wfc.getBranoBexContext();
		Attributes<String, Object> args = wfc.getArguments();

		String identityWorkflow = Util.getString(args, "identityWorkflow");
		String identityRequestType = Util.getString(args, "identityRequestType");

		if (identityWorkflow == null) {
			identityWorkflow = "Workflow-FrameWork-Wrapper";
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Default identityWorkflow->" + identityRequestType);
		}

		// Null or Normal becomes CART REQUEST FEATURE, Bypass becomes REQUEST MANAGER FEATURE, and
		// any other value, including an empty string, is passed through unchanged.
		if (identityRequestType == null) {

			identityRequestType = "CART REQUEST FEATURE";
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Default identityRequestType->" + identityRequestType);

		} else if (identityRequestType.length() > 0 && identityRequestType.equalsIgnoreCase("Normal")) {

			identityRequestType = "CART REQUEST FEATURE";
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Normal Scheme identityRequestType->" + identityRequestType);

		} else if (identityRequestType.length() > 0 && identityRequestType.equalsIgnoreCase("Bypass")) {

			identityRequestType = "REQUEST MANAGER FEATURE";
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Bypass Scheme identityRequestType->" + identityRequestType);

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "identityRequestType->" + identityRequestType);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "identityWorkflow->" + identityWorkflow);

		List<ProvisioningPlan> plans = (List<ProvisioningPlan>) Util.get(args, "plans");

		/*
		 * Remove the entitlement plan as we dont want to execute it here
		 */

		if (plans != null && !plans.isEmpty()) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Identity Plans before removing objectrequests:" + plans.size());

			ProvisioningPlan tmpPlan = plans.get(0);
			if (tmpPlan.getObjectRequests() != null) {
				plans.remove(tmpPlan);
			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Identity Plans after removing objectrequests:" + (plans != null ? plans.size() : 0));
		String launcher = Util.getString(args, "launcher");

		if (plans != null && plans.size() > 0) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Identity Plans to be executed:" + plans.size());

			// Each plan gets its own argument map with the launcher, the plan and the request
			// type, plus approvalScheme none when the launcher already owns what the plan touches.
			for (ProvisioningPlan plan : plans) {

				Map<String, Object> wfArgs = new HashMap<String, Object>();
				wfArgs.put("launcher", launcher);

				boolean isImplicitOwnerApproval = isImplicitOwnerApproval(ctx, plan, launcher);
				if (isImplicitOwnerApproval) {
					wfArgs.put("approvalScheme", "none");
				}

				EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Execute Identity Plan..", plan);

				boolean isAddRequest = isIdentityPlanAddRequest(plan);

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Execute Identity Plan..isAddRequest.." + isAddRequest);

				wfArgs.put("plan", plan);
				wfArgs.put("requestType", args.get("requestType"));

				// The plan's native identity names the identity in the case name and the request
				// arguments.
				String identityName = plan.getNativeIdentity();

				requestManagerProcesserScheduling(ctx, identityWorkflow, identityRequestType, wfArgs, identityName,
						isAddRequest);

			}

		}

	}

	/**
	 * Method to handle scheduling of request processing
	 *
	 * @param context
	 * @param workflowName
	 * @param requestType
	 * @param workflowArguments
	 * @param identityName
	 * @param isAddRequest
	 * @throws GeneralException
	 */
	private void requestManagerProcesserScheduling(BranoBexContext context, String workflowName, String requestType,
			Map<String, Object> workflowArguments, String identityName, boolean isAddRequest) throws GeneralException {

		// The target workflow must exist; a missing one is logged and fails the step before
		// anything is queued.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Enter requestManagerProcesserScheduling: " + workflowName + " for " + workflowArguments);
		Workflow eventWorkflow = context.getObject(Workflow.class, workflowName);
		if (null == eventWorkflow) {
			entitlementMgtLogger.error("Could not find a workflow named: " + workflowName);
			throw new GeneralException("Invalid worklfow: " + workflowName);
		}

		String addCaseName = "Add";
		String removeCaseName = "Remove";

		// The Add and Remove defaults are replaced by these global definition values.
		addCaseName = (String) EntitlementMgtUtil.getGlobalDefinitionAttribute(context, "AddCaseName");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addCaseName: " + addCaseName);

		removeCaseName = (String) EntitlementMgtUtil.getGlobalDefinitionAttribute(context, "RemoveCaseName");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removeCaseName: " + removeCaseName);

		// The same millisecond timestamp appears in the case name and the event date, so an add
		// for jdoe at time 123456 is named "<add case name> jdoe-123456".
		long launchTime = new Date().getTime();
		String caseName = null;

		if (isAddRequest) {

			caseName = addCaseName + " " + identityName + "-" + launchTime;

		} else {

			caseName = removeCaseName + " " + identityName + "-" + launchTime;

		}

		Attributes<String, Object> reqArgs = new Attributes<String, Object>();
		reqArgs.put("requestDefinition", "Workflow Request");
		reqArgs.put("workflow", workflowName);
		reqArgs.put("requestName", caseName);

		// Base workflow arguments come first and the caller's map is merged over them, so a caller
		// key with the same name wins; all of them are then merged into the request arguments.
		Attributes<String, Object> wfArgs = new Attributes<String, Object>();

		wfArgs.put("workflow", eventWorkflow.getName());
		wfArgs.put("identityRequestType", requestType);
		wfArgs.put("flow", "AccessRequest");
		wfArgs.put("identityName", identityName);
		wfArgs.put("source", "LCM");

		/*
		 * Add additional caller variables
		 */

		if (workflowArguments != null) {

			wfArgs.putAll(workflowArguments);

		}

		reqArgs.putAll(wfArgs);

		// The request uses the Workflow Request definition and is named and dated like the case,
		// so the request manager can launch it from its queue.
		Request req = new Request();
		RequestDefinition reqdef = context.getObject(RequestDefinition.class, "Workflow Request");

		req.setDefinition(reqdef);
		req.setEventDate(new Date(launchTime));

		req.setName(caseName);
		req.setAttributes(reqdef, reqArgs);

		EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Add Request to queue: ", req);
		RequestManager.addRequest(context, req);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Exit requestManagerProcesserScheduling");

	}

	/**
	 * Simply checks if there is a provisioning request with an add operation
	 *
	 * @param plan
	 * @return
	 */
	private boolean isIdentityPlanAddRequest(ProvisioningPlan plan) {

		// check to see if we have an add
		boolean isAddRequest = false;

		// True as soon as any attribute request in any account request has the Add operation; a
		// null plan, no account requests or no adds give false.
		if (plan != null) {

			List<ProvisioningPlan.AccountRequest> acctReqs = plan.getAccountRequests();

			if (acctReqs != null) {
				for (ProvisioningPlan.AccountRequest acctReq : acctReqs) {
					List<ProvisioningPlan.AttributeRequest> attrReqs = acctReq.getAttributeRequests();

					if (attrReqs != null) {

						for (ProvisioningPlan.AttributeRequest attrReq : attrReqs) {

							if (ProvisioningPlan.Operation.Add == attrReq.getOperation()) {

								isAddRequest = true;

							}
						}

					}
				}
			}

		}

		return isAddRequest;

	}

	/**
	 * Returns true if there are no create requests in the plan and an assignment is owned by the launcher
	 * (or by a workgroup the launcher is in, when configured)
	 *
	 * @param context
	 * @param plan
	 * @param launcher
	 * @return
	 * @throws GeneralException
	 */
	private boolean isImplicitOwnerApproval(BranoBexContext context, ProvisioningPlan plan, String launcher) throws GeneralException {

		// Returns false at once for an unknown launcher or for any account request that creates an
		// account, even if an earlier request had already set the result. Otherwise it is true
		// when some requested value's managed attribute is owned by the launcher, or by a
		// workgroup the launcher belongs to when implicitApprovalIncludeWorkgroups is set.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start isImplicitOwnerApproval...");

		boolean isImplicitOwnerApproval = false;

		if (plan != null) {

			Identity launcherId = context.getObjectByName(Identity.class, launcher);

			if (launcherId == null) {
				entitlementMgtLogger.error(String.format("Cannot find launcher Identity: %s", launcher));
				return false;
			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"isImplicitOwnerApproval...got launcher " + launcherId);

			List<ProvisioningPlan.AccountRequest> acctReqs = plan.getAccountRequests();

			if (acctReqs != null) {
				for (ProvisioningPlan.AccountRequest acctReq : acctReqs) {

					ProvisioningPlan.AccountRequest.Operation op = acctReq.getOperation();

					if (ProvisioningPlan.AccountRequest.Operation.Create.equals(op)) {

						// Can't be only an ownership change if there is a Create operation
						return false;
					}

					Application app = context.getObjectByName(Application.class, acctReq.getApplication());
					List<ProvisioningPlan.AttributeRequest> attrReqs = acctReq.getAttributeRequests();

					if (attrReqs != null) {

						for (ProvisioningPlan.AttributeRequest attrReq : attrReqs) {

							// Convert value to joinable list whether list or string
							List values = new ArrayList<>();

							// The value must be a String or a List; anything else is treated as a
							// List.
							Object value = attrReq.getValue();

							if (value instanceof String) {

								values.add(value);

							} else {

								values.addAll((List) value);

							}

							for (Object val : values) {

								ManagedAttribute ma = ManagedAttributer.get(context, app, attrReq.getName(), (String) val);

								if (ma != null) {

									EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
											"isImplicitOwnerApproval...got managed attribute " + ma);
									Identity owner = ma.getOwner();
									EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
											"isImplicitOwnerApproval...got managed attribute owner " + owner);

									// Once true the result is never set back to false by later
									// values.
									if (launcherId.equals(owner)) {

										isImplicitOwnerApproval = true;

									}

									if (!isImplicitOwnerApproval && owner != null && owner.isWorkgroup()) {

										Configuration entMgmtConfiguration = EntitlementMgtUtil
												.getConfigurationGlobal(context);
										// Workgroup ownership counts only when the global
										// configuration enables it and the launcher is a member of
										// that workgroup.
										boolean includeWorkgroups = entMgmtConfiguration
												.getBoolean("implicitApprovalIncludeWorkgroups");

										if (entitlementMgtLogger.isDebugEnabled()) {
											entitlementMgtLogger.debug(
													String.format("Value for property: %s is: %s",
															"implicitApprovalIncludeWorkgroups", includeWorkgroups));
										}
										if (includeWorkgroups && launcherId.isInWorkGroup(owner)) {

											isImplicitOwnerApproval = true;

											if (entitlementMgtLogger.isDebugEnabled()) {
												entitlementMgtLogger
														.debug(String.format("Implicit approval set to true as launcher: %s is member of workgroup: %s",
																launcher, owner));
											}
										}
									}

									context.decache(ma);

								}

							}

						}

					}

				}

			}

			context.decache(launcherId);

		}
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End isImplicitOwnerApproval..." + isImplicitOwnerApproval);

		return isImplicitOwnerApproval;

	}

	/**
	 * Update differences list to include more details
	 *
	 * @param wfc
	 * @throws GeneralException
	 */
	public ChangeSummary updateChangeSummary(WorkflowContext wfc) throws GeneralException {

		// Rebuilds the summary's difference list: translates keys in old and new values, collapses
		// approver workgroups, renames attributes through the object config, drops hierarchy and
		// membership attributes, then appends multi-valued differences for owners, stewards,
		// custodians, members, parents and children from the sys.* lists left by
		// updateEntitlementModeler.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start updateChangeSummary...");

		Attributes<String, Object> args = wfc.getArguments();
		BranoBexContext context = wfc.getBranoBexContext();

		EntitlementMgtGlobalInit.initializeKeyLists(context);

		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementModel.." + entitlementModel);

		// These options are unboxed in if tests below, so the model must carry them under
		// transformerOptions.
		Boolean includePrevious = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includePrevious");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includePrevious.." + includePrevious);

		Boolean includeMembership = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includeMembership");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includeMembership.." + includeMembership);

		Boolean includeInheritance = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includeInheritance");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includeMembership.." + includeInheritance);

		String appId = (String) MapUtil.get(entitlementModel, "sys.application.id");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appId.." + appId);

		String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appName.." + appName);

		String type = (String) MapUtil.get(entitlementModel, "sys.type");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "type.." + type);

		String attribute = (String) MapUtil.get(entitlementModel, "sys.attribute");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "attribute.." + attribute);

		ObjectConfig config = ObjectConfig.getObjectConfig(ManagedAttribute.class);

		ChangeSummary changes = (ChangeSummary) Util.get(args, "changes");

		Boolean createOwnersWorkGroup = (Boolean) MapUtil.get(entitlementModel,
				"transformerOptions.createOwnersWorkGroup");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "createOwnersWorkGroup.." + createOwnersWorkGroup);

		Boolean createApproversWorkGroup = (Boolean) MapUtil.get(entitlementModel,
				"transformerOptions.createApproversWorkGroup");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "createApproversWorkGroup.." + createApproversWorkGroup);
		String requestType = (String) Util.get(args, "requestType");
		/*
		 * Modifications to support additional auditing
		 *
		 * 1) Changes to New and Old Values We need all changes to be transformed from their values
		 *
		 * Example Indicators have key resolution and can have many keys that need to be converted back to their display names when storing
		 *
		 * 2) Need to persist overridden membership Each change detail
		 *
		 * we allow for owners and stewards to persist assignments in workgroups
		 *
		 * 3) persist hierarchy changes to changeSummary
		 *
		 * to persist for each request
		 */

		/*
		 * Do we have a schema we need for audit
		 */

		Schema groupSchema = null;
		Application app = null;

		// The application must resolve by name and its schema for the entitlement type must exist;
		// either missing fails the step.
		if (appName != null) {

			app = context.getObjectByName(Application.class, appName);

		}
		if (app == null) {
			EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No Application on Entitlement:  ");
			throw new GeneralException("No Application on Entitlement: ");
		}
		if (type != null) {
			groupSchema = app.getSchema(type);
		}
		if (groupSchema == null) {
			EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "No defined schema type: " + type);
			throw new GeneralException("No defined schema type: " + type);
		}

		// Get Membership and hierarchy attributes to leave out of the differences
		List hierarchyAttributes = new ArrayList();
		// The hierarchy attribute, and the group member attribute when membership or inheritance
		// is on, are collected so their raw differences are dropped; the synthetic membership and
		// inheritance differences below replace them.
		if (includeInheritance) {

			String groupHierarchyAttribute = groupSchema.getHierarchyAttribute();
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "groupHierarchyAttribute: " + groupHierarchyAttribute);
			hierarchyAttributes.add(groupHierarchyAttribute);

		}

		if (includeMembership || includeInheritance) {

			String groupMemberAttr = groupSchema.getStringAttributeValue("groupMemberAttribute");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "groupMemberAttr: " + groupMemberAttr);
			hierarchyAttributes.add(groupMemberAttr);

		}

		Boolean collapseApprovers = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.collapseApprovers");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "hierarchyAttributes: " + hierarchyAttributes);

		// Null model input - return as is
		if (entitlementModel == null) {
			EntLogEnablement.isLogWarningEnabled(entitlementMgtLogger, "No Entitlement Model to add changes from");
			return changes;
		}

		// Construct Change Summary or Reference it
		if (changes == null) {
			changes = new ChangeSummary();
		}

		// get difference list from change - if it is not here we can make it
		List<Difference> oldDiffs = changes.getDifferences();
		if (oldDiffs == null) {
			oldDiffs = new ArrayList<Difference>();
		}

		List<Difference> newDiffs = new ArrayList<Difference>();

		EntitlementMgtGlobalInit.initializeKeyLists(context);

		if (oldDiffs != null) {

			List<String> translationKeys = EntitlementMgtGlobalInit.translationKeys;
			// Scan diffs to look for key transformation
			for (Difference difference : oldDiffs) {

				// Each difference is rebuilt from its attribute, display name, old value and new
				// value only; a rebuilt difference whose attribute stays null is dropped.
				Difference newdiff = new Difference(); // Clean Difference Object we are reconstructing
				String attributeName = difference.getAttribute();
				String displayName = difference.getDisplayName();
				Object oldValue = difference.getOldValue();
				Object newValue = difference.getNewValue();

				List<String> newOldValues = new ArrayList<String>();
				List<String> newNewValues = new ArrayList<String>();

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "attributeName.." + attributeName);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "oldValue.." + oldValue);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "newValue.." + newValue);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "displayName.." + displayName);

				// Translated attributes are split from comma-separated text, mapped through the
				// attribute's TranslationKeysMap and joined again, so "k1,k2" becomes the two
				// translated entries joined by a comma; an empty translation keeps the original
				// text.
				if (translationKeys.contains(attributeName)) {

					Map translatKeysMap = (Map) EntitlementMgtUtil.getGlobalDefinitionAttribute(context,
							attributeName + "TranslationKeysMap");
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "translatKeysMap.." + translatKeysMap);

					if (oldValue != null && oldValue instanceof String) {

						List<String> oldValues = Util.csvToList((String) oldValue);
						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "oldValues.." + oldValues);

						if (translatKeysMap != null && !(translatKeysMap.isEmpty()) && oldValues != null
								&& oldValues.size() > 0) {

							newOldValues = EntitlementMgtUtil.translateKeys(context, oldValues, translatKeysMap);
							EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "newOldValues.." + newOldValues);

						}

					}

					if (newValue != null && newValue instanceof String) {

						List<String> newValues = Util.csvToList((String) newValue);
						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "newValues.." + newValues);

						if (translatKeysMap != null && !(translatKeysMap.isEmpty()) && newValues != null
								&& newValues.size() > 0) {

							newNewValues = EntitlementMgtUtil.translateKeys(context, newValues, translatKeysMap);
							EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "newNewValues.." + newNewValues);

						}

					}

					if (newOldValues != null && newOldValues.size() > 0) {
						oldValue = Util.listToCsv(newOldValues);
					}

					if (newNewValues != null && newNewValues.size() > 0) {

						newValue = Util.listToCsv(newNewValues);

					}

				}

				// Only the old value is collapsed, and only for comma-separated approver keys with
				// collapseApprovers on; a List result is joined back to comma-separated text.
				if (EntitlementMgtGlobalInit.approverKeys.contains(attributeName)
						&& EntitlementMgtGlobalInit.commaSeparatedKeys.contains(attributeName) && collapseApprovers) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
							"Get Workgroup Members For Key ...->" + attributeName);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "oldValue ...->" + oldValue);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "newValue ...->" + newValue);

					/*
					 * Get Users In Workgroups
					 */

					oldValue = EntitlementMgtUtil.collapseApprovers(context, attributeName, oldValue);

					if (oldValue != null && oldValue instanceof List) {

						oldValue = Util.listToCsv((List) oldValue);
						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "oldValue ...->" + oldValue);

					}

				}

				// Reconstruct diff with old and new modifications
				newdiff.setOldValue((String) oldValue);
				newdiff.setNewValue((String) newValue);

				/*
				 * Extended Attributes will only be present for managed attribute
				 *
				 * Add only mappings that fall within our target object type
				 */

				if (!reservedDiffKeys.contains(attributeName) && attributeName != null && config != null) {

					/*
					 * Ignore Hierarchy and Membership Attributes Exclude all entitlements if includeMembership attribute as we are storing full membership in audit
					 */

					if (hierarchyAttributes != null && hierarchyAttributes.size() > 0
							&& hierarchyAttributes.contains(attributeName)) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
								"Ignore Hierarchy and/or Membership Attributes: " + attributeName);

					} else {

						// Modify attribute name and display name in CR
						ObjectAttribute objAttr = config.getObjectAttribute(attributeName);

						if (objAttr != null && objAttr.getDisplayName() != null) {
							newdiff.setAttribute(objAttr.getDisplayName());
							newdiff.setDisplayName(objAttr.getDisplayName());

						} else {

							newdiff.setAttribute(attributeName);
							newdiff.setDisplayName(displayName);

						}

					}

				} else if (attributeName != null) {

					/*
					 * Mark managed attribute values here
					 */
					newdiff.setAttribute(attributeName);
					newdiff.setDisplayName(displayName);

				}

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Attributes..");

				if (newdiff.getAttribute() != null) {

					/*
					 * Only add mapped items to differences list
					 */

					newDiffs.add(newdiff);

				}

			} // end difference processing content

		}

		// Additional Attributes
		if (createOwnersWorkGroup) {

			List<String> addedOwners = (List<String>) MapUtil.get(entitlementModel, "sys.addedOwners");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedOwners.." + addedOwners);

			List<String> removedOwners = (List<String>) MapUtil.get(entitlementModel, "sys.removedOwners");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedOwners.." + removedOwners);

			List<String> modelOwners = (List<String>) MapUtil.get(entitlementModel, "systemEntOwners");
			List<String> previousOwners = (List<String>) MapUtil.get(entitlementModel, "previous.systemEntOwners");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelOwners.." + modelOwners);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "previousOwners.." + previousOwners);

			Difference diff = new Difference();
			diff.setAttribute(EntitlementMgtGlobalInit.ownersDisplayName);
			diff.setDisplayName(EntitlementMgtGlobalInit.ownersDisplayName);
			diff.setMulti(true);

			if (modelOwners != null && modelOwners.size() > 0) {

				diff.setNewValue(Util.listToCsv(modelOwners));

			}

			if (previousOwners != null && previousOwners.size() > 0) {
				diff.setOldValue(Util.listToCsv(previousOwners));
			}

			diff.setAddedValues(addedOwners);
			diff.setRemovedValues(removedOwners);

			if (!Differencer.equal(modelOwners, previousOwners)) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Owners..");
				newDiffs.add(diff);
			}

		}

		// Stewards and custodians follow the owner pattern, both gated by
		// createApproversWorkGroup.
		if (createApproversWorkGroup) {

			List<String> addedStewards = (List<String>) MapUtil.get(entitlementModel, "sys.addedStewards");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedStewards.." + addedStewards);

			List<String> removedStewards = (List<String>) MapUtil.get(entitlementModel, "sys.removedStewards");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedStewards.." + removedStewards);

			List<String> modelStewards = (List<String>) MapUtil.get(entitlementModel, "extended.entBusApprovers");
			List<String> previousStewards = (List<String>) MapUtil.get(entitlementModel,
					"previous.extended.entBusApprovers");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelStewards.." + modelStewards);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "previousStewards.." + previousStewards);

			Difference diff = new Difference();
			diff.setAttribute(EntitlementMgtGlobalInit.stewardsDisplayName);
			diff.setDisplayName(EntitlementMgtGlobalInit.stewardsDisplayName);
			diff.setMulti(true);

			if (modelStewards != null && modelStewards.size() > 0) {

				diff.setNewValue(Util.listToCsv(modelStewards));

			}

			if (previousStewards != null && previousStewards.size() > 0) {
				diff.setOldValue(Util.listToCsv(previousStewards));
			}

			diff.setAddedValues(addedStewards);
			diff.setRemovedValues(removedStewards);
			if (!Differencer.equal(modelStewards, previousStewards)) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Stewards..");
				newDiffs.add(diff);
			}

		}

		if (createApproversWorkGroup) {

			List<String> addedCustodians = (List<String>) MapUtil.get(entitlementModel, "sys.addedCustodians");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedCustodians.." + addedCustodians);

			List<String> removedCustodians = (List<String>) MapUtil.get(entitlementModel, "sys.removedCustodians");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedCustodians.." + removedCustodians);

			List<String> modelCustodians = (List<String>) MapUtil.get(entitlementModel,
					"extended.additionalEntBusApprovers");
			List<String> previousCustodians = (List<String>) MapUtil.get(entitlementModel,
					"previous.extended.additionalEntBusApprovers");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "modelCustodians.." + modelCustodians);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "previousCustodians.." + previousCustodians);

			Difference diff = new Difference();
			diff.setAttribute(EntitlementMgtGlobalInit.custodiansDisplayName);
			diff.setDisplayName(EntitlementMgtGlobalInit.custodiansDisplayName);
			diff.setMulti(true);

			if (modelCustodians != null && modelCustodians.size() > 0) {

				diff.setNewValue(Util.listToCsv(modelCustodians));

			}

			if (previousCustodians != null && previousCustodians.size() > 0) {
				diff.setOldValue(Util.listToCsv(previousCustodians));
			}

			diff.setAddedValues(addedCustodians);
			diff.setRemovedValues(removedCustodians);
			if (!Differencer.equal(modelCustodians, previousCustodians)) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Custodians..");
				newDiffs.add(diff);
			}

		}

		// Members use the model's identityMembership, which updateEntitlementModeler empties for
		// Expired requests, so an expiry shows every previous member as removed.
		if (includeMembership) {

			List<String> addedMembers = (List<String>) MapUtil.get(entitlementModel, "sys.addedMembers");
			List<String> removedMembers = (List<String>) MapUtil.get(entitlementModel, "sys.removedMembers");
			List<String> identityMemberships = (List<String>) MapUtil.get(entitlementModel, "identityMembership");
			List<String> prevIdentityMemberships = (List<String>) MapUtil.get(entitlementModel,
					"previous.identityMembership");

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedMembers.." + addedMembers);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "identityMemberships.." + identityMemberships);

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"prevIdentityMemberships.." + prevIdentityMemberships);

			Difference diff = new Difference();
			diff.setAttribute(EntitlementMgtGlobalInit.membersDisplayName);
			diff.setDisplayName(EntitlementMgtGlobalInit.membersDisplayName);
			diff.setMulti(true);

			if (identityMemberships != null && identityMemberships.size() > 0) {

				diff.setNewValue(Util.listToCsv(identityMemberships));

			}

			if (prevIdentityMemberships != null && prevIdentityMemberships.size() > 0) {
				diff.setOldValue(Util.listToCsv(prevIdentityMemberships));
			}

			diff.setAddedValues(addedMembers);
			diff.setRemovedValues(removedMembers);
			if (!Differencer.equal(identityMemberships, prevIdentityMemberships)) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Members..");
				newDiffs.add(diff);
			}

		}

		/*
		 * Include inheritance attributes for audit
		 */
		if (includeInheritance) {

			List<String> addedParents = (List<String>) MapUtil.get(entitlementModel, "sys.addedParents");
			List<String> removedParents = (List<String>) MapUtil.get(entitlementModel, "sys.removedParents");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedParents.." + addedParents);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedParents.." + removedParents);

			List<String> inheritedGroupIds = (List<String>) MapUtil.get(entitlementModel, "inheritedGroupIds");
			List<String> prevInheritedGroupIds = null;

			if (includePrevious) {

				prevInheritedGroupIds = (List<String>) MapUtil.get(entitlementModel, "previous.inheritedGroupIds");

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "inheritedGroupIds.." + inheritedGroupIds);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevInheritedGroupIds.." + prevInheritedGroupIds);

			Difference diff = new Difference();
			diff.setAttribute(EntitlementMgtGlobalInit.inheritedEntGroupNames);
			diff.setDisplayName(EntitlementMgtGlobalInit.inheritedEntGroupNames);
			diff.setMulti(true);

			// Parent New Value
			if (inheritedGroupIds != null && inheritedGroupIds.size() > 0) {

				List names = EntitlementMgtUtil.getMADisplayableName(context, inheritedGroupIds, attribute, appName,
						true);

				if (names != null && names.size() > 0) {
					diff.setNewValue(Util.listToCsv(names));
				}

			}

			// Parent Old Value
			if (prevInheritedGroupIds != null && prevInheritedGroupIds.size() > 0) {

				List names = EntitlementMgtUtil.getMADisplayableName(context, prevInheritedGroupIds, attribute, appName,
						true);

				if (names != null && names.size() > 0) {
					diff.setOldValue(Util.listToCsv(names));
				}

			}

			diff.setAddedValues(addedParents);
			diff.setRemovedValues(removedParents);

			if (!Differencer.equal(inheritedGroupIds, prevInheritedGroupIds)) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Inherited Entitlements..");
				newDiffs.add(diff);
			}

			List<String> addedChildrens = (List<String>) MapUtil.get(entitlementModel, "sys.addedChildrens");
			List<String> removedChildrens = (List<String>) MapUtil.get(entitlementModel, "sys.removedChildrens");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "addedChildrens.." + addedChildrens);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "removedChildrens.." + removedChildrens);

			List<String> inheritingGroupIds = (List<String>) MapUtil.get(entitlementModel, "inheritingGroupIds");
			List<String> prevInheritingGroupIds = null;

			if (includePrevious) {

				prevInheritingGroupIds = (List<String>) MapUtil.get(entitlementModel, "previous.inheritingGroupIds");

			}

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "inheritingGroupIds.." + inheritingGroupIds);

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevInheritingGroupIds.." + prevInheritingGroupIds);

			diff = new Difference();
			diff.setAttribute(EntitlementMgtGlobalInit.inheritingEntGroupNames);
			diff.setDisplayName(EntitlementMgtGlobalInit.inheritingEntGroupNames);
			diff.setMulti(true);

			// Children New Value
			if (inheritingGroupIds != null && inheritingGroupIds.size() > 0) {

				List names = EntitlementMgtUtil.getMADisplayableName(context, inheritingGroupIds, attribute, appName,
						true);

				if (names != null && names.size() > 0) {
					diff.setNewValue(Util.listToCsv(names));
				}

			}

			// Children Old Value
			if (prevInheritingGroupIds != null && prevInheritingGroupIds.size() > 0) {

				List names = EntitlementMgtUtil.getMADisplayableName(context, prevInheritingGroupIds, attribute, appName,
						true);

				if (names != null && names.size() > 0) {
					diff.setOldValue(Util.listToCsv(names));
				}

			}

			diff.setAddedValues(addedChildrens);
			diff.setRemovedValues(removedChildrens);

			if (!Differencer.equal(inheritingGroupIds, prevInheritingGroupIds)) {
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override..Inheriting Entitlements..");
				newDiffs.add(diff);
			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Override Differences.." + newDiffs);
		// The rebuilt list replaces the summary's differences, so the raw differences that were
		// dropped or renamed are gone from the returned summary.
		changes.setDifferences(newDiffs);

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End updateChangeSummary...");

		return changes;

	}

	/**
	 * Perform targeted aggregation to update the entitlement in IdentityIQ.
	 * <p>
	 * Supports external provisioning for Account Groups
	 *
	 * @param wfc
	 * @return
	 * @throws GeneralException
	 */
	@SuppressWarnings("unchecked")
	public String performTargetedAggregationInternalorExternal(WorkflowContext wfc) throws GeneralException {

		// Resolves the managed attribute id, aligns the value with the stored native identity,
		// aggregates the group from the target system when the application supports group
		// provisioning for the type and targetAggregation is on, otherwise looks the id up, and
		// finally updates inheriting child references for that id.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start..performTargetedAggregationInternalorExternal");

		BranoBexContext context = wfc.getBranoBexContext();
		Attributes<String, Object> args = wfc.getArguments();

		String entitlementOperation = (String) Util.get(args, "entitlementOperation");
		boolean targetAggregation = Util.getBoolean(args, WORKFLOW_TARGET_AGGREGATION);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"targetAggregation.." + targetAggregation);

		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");

		String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
		String displayName = (String) MapUtil.get(entitlementModel, "sys.displayName");
		String type = (String) MapUtil.get(entitlementModel, "sys.type");
		String attrName = (String) MapUtil.get(entitlementModel, "sys.attribute");
		String value = (String) MapUtil.get(entitlementModel, "sys.nativeIdentity");
		String managedAttributeEntitlementId = (String) MapUtil.get(entitlementModel, "sys.id");

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"targetAggregation.." + targetAggregation);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Perform Targeted Aggregation..appName." + appName);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Perform Targeted Aggregation..value." + value);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Perform Targeted Aggregation..type." + type);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Perform Targeted Aggregation.displayName.." + displayName);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Perform Targeted Aggregation..attrName." + attrName);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Perform Targeted Aggregation..managedAttributeEntitlementId." + managedAttributeEntitlementId);

		// Get the old values for entitlements from the database
		ManagedAttribute oldObj = null;

		// Without a sys.id in the model, the id is found from attribute, value and application.
		if (managedAttributeEntitlementId == null) {
			managedAttributeEntitlementId = EntitlementMgtUtil.getManagedEntitlementId(context, attrName, value, appName, true);
		}

		oldObj = context.getObjectById(ManagedAttribute.class, managedAttributeEntitlementId);

		// When no stored managed attribute exists, the id is returned as found and no aggregation
		// or child update runs.
		if (oldObj == null) {

			EntLogEnablement.isLogWarningEnabled(entitlementMgtLogger, "Perform Targeted Aggregation..did not fetch object, no targeted aggregation."
					+ managedAttributeEntitlementId);
			return managedAttributeEntitlementId;

		}

		// Check if native identity value different than isNativeIdentity value in
		// ManagedAttribute
		String newValue = oldObj.getNativeIdentity();
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"Perform Targeted Aggregation...value from ManagedAttribute..." + newValue);

		// When the stored native identity differs from the model value, the stored one is used,
		// for example the model's "cn=A" is replaced by a stored "cn=B", and matching attribute
		// requests in the identity plans are rewritten to it.
		if (newValue != null && value != null) {

			if (!newValue.equals(value)) {

				value = newValue;
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Using new value for targeted aggregation..." + newValue);

				// Needs to update identity plan to proper nativeIdentity for aggregation ...
				List<ProvisioningPlan> plans = (List<ProvisioningPlan>) Util.get(args, "plans");
				if (plans != null && plans.size() > 0) {

					for (ProvisioningPlan plan : plans) {

						// We only need to change value for account requests
						if (plan.getObjectRequests() == null) {

							List<ProvisioningPlan.AccountRequest> ars = plan.getAccountRequests();
							for (ProvisioningPlan.AccountRequest ar : ars) {

								List<ProvisioningPlan.AttributeRequest> attrReqs = ar.getAttributeRequests();

								for (ProvisioningPlan.AttributeRequest attrReq : attrReqs) {

									String attrReqName = attrReq.getName();

									if (attrName.equals(attrReqName)) {

										attrReq.setValue(value);

									}

								}

							}

						}

					}

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Identity Plans to be executed:" + plans.size());

				}

			}

		}

		// id changes only when aggregation returns an object or the lookup branch runs.
		String id = "";
		ManagedAttribute newObj = null;
		try {
			Application appObject = context.getObjectByName(Application.class, appName);
			String appObjectName = appObject.getName();
			// The application's groupMgmtRefreshRule attribute is passed to the aggregator as its
			// accountGroupRefreshRule.
			String groupMgmtRefreshRule = (String) appObject.getAttributes().get("groupMgmtRefreshRule");
			String appConnName = appObject.getConnector();

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Application uses connector " + appConnName);

			if (appObject.supportsGroupProvisioning(type) && targetAggregation) {

				// A connector or aggregator that cannot be had fails the step; only an id is returned.
				Connector appConnector = ConnectorFactory.getConnector(appObject, null);
				if (null == appConnector) {
					String errorMessage = "Failed to construct an instance of connector [" + appConnName + "]";
					throw new GeneralException(errorMessage);
				}

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Connector instantiated, calling getObject() to read account details...");

				ResourceObject rObj = null;

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "***Finding the account details.... for groupDN : " + value);
				// Reads the single group object from the connector by value, asking for object
				// type group whatever the schema type is; a null result is only logged and still
				// passed to the aggregator.
				rObj = appConnector.getObject("group", value, null);

				if (rObj == null) {

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Resource Object is null");

				} else {

					EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Get Object Resource Object...", rObj);

				}

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Got object");
				// Aggregator options limit the run to a group aggregation of this one application,
				// with description and locale settings.
				Attributes<String, Object> argMap = new Attributes<String, Object>();
				argMap.put("accountGroupRefreshRule", groupMgmtRefreshRule);
				argMap.put("aggregationType", "group");
				argMap.put("applications", appName);
				argMap.put("descriptionAttribute", "description");
				argMap.put("descriptionLocale", "en_US");

				Aggregator agg = new Aggregator(context, argMap);

				if (agg == null) {
					String errorMessage = "Null Aggregator returned from constructor.  Unable to Aggregate!";
					entitlementMgtLogger.error(errorMessage);
					throw new GeneralException(errorMessage);
				}

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Calling aggregate() method... ");
				newObj = agg.aggregateGroup(appObject, rObj);

				if (newObj != null) {
					id = newObj.getId();
				}

			} else {

				id = EntitlementMgtUtil.getManagedEntitlementId(context, attrName, value, appName, true);

			}
		} catch (Exception ex) {

			EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, "Error in targeted aggregation" + ex.getMessage());
			throw new GeneralException(ex);
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "aggregation complete.");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End..performTargetedAggregationInternalorExternal");

		if (id != null) {

			/*
			 * Update inheriting child references for the resolved entitlement
			 */
			EntitlementMgtUtil.updateInheritingChildReferences(context, entitlementOperation, id, entitlementModel);
		}

		return id;

	}

	/**
	 * Runs a named rule
	 *
	 * @param wfc
	 * @return
	 * @throws GeneralException
	 */
	public Object runWorkflowRule(WorkflowContext wfc) throws GeneralException {
		/** Get the IdentityIQ context **/
		BranoBexContext context = wfc.getBranoBexContext();
		/** Get the arguments from the workflow context **/
		Attributes<String, Object> args = wfc.getArguments();

		// Runs the rule named by the ruleName argument with context, entitlementModel and every
		// workflow argument as inputs; arguments are added last, so a workflow argument with the
		// same key replaces the default one.
		String ruleName = (String) Util.get(args, WORKFLOW_VAR_EXCEPTION_RULE);

		/**
		 * Add several default arguments that people will most likely want to consume**
		 **/
		Map<String, Object> ruleArgs = new HashMap<String, Object>();

		// Add entitlementModel to the arguments
		Map<String, Object> entitlementModel;
		entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");

		// Add the context and the entitlement model, then all workflow arguments
		ruleArgs.put("context", context);
		ruleArgs.put("entitlementModel", entitlementModel);

		Object obj = null;

		if (args != null) {
			for (Map.Entry<String, Object> e : args.entrySet()) {
				ruleArgs.put(e.getKey(), e.getValue());
			}
		}
		// A missing rule fails the step; the rule is decached after it runs and its return value
		// is handed back unchanged.
		Rule rule = context.getObject(Rule.class, ruleName);

		if (rule == null) {
			throw new GeneralException("Rule " + ruleName + " not found");
		}
		obj = context.runRule(rule, ruleArgs);

		if (rule != null) {
			context.decache(rule);
		}

		return obj;

	}

	/**
	 * Sets custom configuration if one is specified
	 *
	 * @param wfc
	 * @throws GeneralException
	 *
	 */
	public void setApplicationSpecificVariables(WorkflowContext wfc) throws GeneralException {

		// Applies per-operation rule names and the admin approver to workflow variables, with the
		// application's own attributes taking precedence over the global configuration.
		BranoBexContext context = wfc.getBranoBexContext();
		Attributes<String, Object> args = wfc.getArguments();
		String appId = (String) Util.get(args, "appId");

		String flow = (String) Util.get(args, "flow");
		String entitlementOperation = (String) Util.get(args, "entitlementOperation");

		Configuration entMgmtConfiguration = EntitlementMgtUtil.getConfigurationGlobal(context);

		// appId is tried as an id first and then as a name, as in getManagedAttributeModel.
		Application app = context.getObjectById(Application.class, appId);

		if (app == null) {

			app = context.getObjectByName(Application.class, appId);

			if (app == null) {
				throw new GeneralException("Unable to resolve application for '" + appId + "'");
			}

		}

		// If we are working with an application
		if (app != null) {

			Attributes<String, Object> appAttrs = app.getAttributes();

			if (appAttrs == null) {
				appAttrs = new Attributes<String, Object>();
			}

			// <variable name on workflow> => <key name in application attributes/config>
			Map<String, String> checkOverrides = new HashMap<String, String>();

			// Operation names match exactly and with case; Expiring and Orphan have no
			// pre-confirmation hook, and any other operation leaves the map empty so nothing is
			// overridden.
			if ("Create".equals(entitlementOperation)) {

				checkOverrides.put("entitlementAdminApprover", "apEntMgmtAdminApprover");

				checkOverrides.put("preFormProcessingRule", CREATE_PRE_FORM_EXCEPTION_RULE);
				checkOverrides.put("preConfirmationFormProcessingRule",
						CREATE_PRE_CONFIRMATION_FORM_EXCEPTION_RULE);
				checkOverrides.put("postFormProcessingRule", CREATE_POST_FORM_EXCEPTION_RULE);
				checkOverrides.put("preProvisioningProcessingRule", CREATE_PRE_PROV_EXCEPTION_RULE);
				checkOverrides.put("postProvisioningProcessingRule", CREATE_POST_PROV_EXCEPTION_RULE);

			} else if ("Edit".equals(entitlementOperation)) {

				checkOverrides.put("entitlementAdminApprover", "apEntMgmtAdminApprover");

				checkOverrides.put("preFormProcessingRule", EDIT_PRE_FORM_EXCEPTION_RULE);
				checkOverrides.put("preConfirmationFormProcessingRule", EDIT_PRE_CONFIRMATION_FORM_EXCEPTION_RULE);
				checkOverrides.put("postFormProcessingRule", EDIT_POST_FORM_EXCEPTION_RULE);
				checkOverrides.put("preProvisioningProcessingRule", EDIT_PRE_PROV_EXCEPTION_RULE);
				checkOverrides.put("postProvisioningProcessingRule", EDIT_POST_PROV_EXCEPTION_RULE);

			} else if ("Expiring".equals(entitlementOperation)) {

				checkOverrides.put("entitlementAdminApprover", "apEntMgmtAdminApprover");

				checkOverrides.put("preFormProcessingRule", EXPIRING_PRE_FORM_EXCEPTION_RULE);
				checkOverrides.put("postFormProcessingRule", EXPIRING_POST_FORM_EXCEPTION_RULE);
				checkOverrides.put("preProvisioningProcessingRule", EXPIRING_PRE_PROV_EXCEPTION_RULE);
				checkOverrides.put("postProvisioningProcessingRule", EXPIRING_POST_PROV_EXCEPTION_RULE);

			} else if ("Orphan".equals(entitlementOperation)) {

				checkOverrides.put("entitlementAdminApprover", "apEntMgmtAdminApprover");

				checkOverrides.put("preFormProcessingRule", ORPHAN_PRE_FORM_EXCEPTION_RULE);
				checkOverrides.put("postFormProcessingRule", ORPHAN_POST_FORM_EXCEPTION_RULE);
				checkOverrides.put("preProvisioningProcessingRule", ORPHAN_PRE_PROV_EXCEPTION_RULE);
				checkOverrides.put("postProvisioningProcessingRule", ORPHAN_POST_PROV_EXCEPTION_RULE);

			}

			// For each variable, the application attribute wins, the global configuration is the
			// fallback, and a variable with neither value is left untouched. For example,
			// apEntMgmtEditPreFormRule set on the application becomes preFormProcessingRule for an
			// Edit.
			for (Map.Entry<String, String> e : checkOverrides.entrySet()) {

				String variableName = e.getKey();
				String configurationKey = e.getValue();
				Object overrideVal = appAttrs.get(configurationKey);
				if (overrideVal == null) {
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
							"No application override for " + variableName);
					// The global configuration must exist whenever the application lacks a key.
					overrideVal = entMgmtConfiguration.get(configurationKey);
				}

				if (overrideVal != null) {
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
							"Override " + variableName + ": " + overrideVal);
					wfc.setVariable(variableName, overrideVal);
				}

			}

		} // end app specific args retrieval

	}

	/**
	 * Audit state of request for status and diff delta changes Object Level Attributes may be considered
	 *
	 * @param wfc
	 * @throws GeneralException
	 */
	public void auditEntitlementRequest(WorkflowContext wfc) throws GeneralException {

		// Writes one audit event when the entmgt_audit action is enabled, then commits the
		// transaction.
		Attributes<String, Object> args = wfc.getArguments();
		BranoBexContext context = wfc.getBranoBexContext();

		String launcher = (String) Util.get(args, "launcher");
		String requesterDisplayName = (String) Util.get(args, "requesterDisplayName");

		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");
		ChangeSummary changes = (ChangeSummary) Util.get(args, "changes");
		String managedAttributeEntitlementId = (String) Util.get(args, "managedAttributeEntitlementId");
		ManagedAttribute managedAttribute = null;

		// A stored managed attribute, when its id is given and it resolves, supplies the
		// entitlement name, value and type instead of the model.
		if (managedAttributeEntitlementId != null) {

			managedAttribute = context.getObject(ManagedAttribute.class,
					managedAttributeEntitlementId);

		}

		String operation = (String) Util.get(args, "entitlementOperation");
		String entitlementName = (String) MapUtil.get(entitlementModel, "sys.displayName");
		String entitlementValue = (String) MapUtil.get(entitlementModel, "sys.nativeIdentity");
		String type = (String) MapUtil.get(entitlementModel, "sys.type");

		if (managedAttribute != null) {

			entitlementName = managedAttribute.getDisplayableName();
			entitlementValue = managedAttribute.getValue();
			type = managedAttribute.getType();

		}

		String status = (String) Util.get(args, WORKFLOW_ENTITLEMENT_PROV_STATUS);
		String failureNotes = (String) Util.get(args, "entitlementProvErros");

		String auditAction = "entmgt_audit";

		if (Auditor.isEnabled(auditAction)) {

			AuditEvent event = new AuditEvent();
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "action:" + auditAction);

			String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
			String comment = (String) MapUtil.get(entitlementModel, "displayOnly.comment");

			if (managedAttribute != null) {

				entitlementName = managedAttribute.getDisplayableName();
				entitlementValue = managedAttribute.getValue();
				type = managedAttribute.getType();

			}

			// Fixed event fields carry launcher, entitlement, application, type and value, with
			// the operation, comment, provisioning status and failure notes in string slots one to
			// four.
			event.setAction(auditAction);
			event.setSource(launcher);
			event.setTarget(entitlementName);
			event.setApplication(appName);
			event.setAttributeName(type);
			event.setAttributeValue(entitlementValue);
			event.setString1(operation);
			event.setString2(comment);

			event.setString3(status);
			event.setString4(failureNotes);

			if (changes != null) {

				List<Difference> diffs = changes.getDifferences();

				if (diffs != null) {

					for (Difference diff : diffs) {

						String diffAttr = diff.getDisplayName();

						if (diffAttr == null) {

							diffAttr = diff.getAttribute();

						}

						// Multi-valued differences record their added and removed values under
						// "<name>::added" and "<name>::removed" when non-empty; single values
						// record only the new value under the difference's display name, or its
						// attribute when the display name is null.
						if (diff.isMulti()) {

							String diffAdded = diff.getAddedValuesCsv();

							if (Util.isNotNullOrEmpty(diffAdded)) {
								event.setAttribute(diffAttr + "::added", diffAdded);
							}

							String diffRemoved = diff.getRemovedValuesCsv();

							if (Util.isNotNullOrEmpty(diffRemoved)) {
								event.setAttribute(diffAttr + "::removed", diffRemoved);
							}

						} else {

							String newVal = diff.getNewValue();
							event.setAttribute(diffAttr, newVal);

						}

					}

				}

			}

			Auditor.log(event);
			context.commitTransaction();

		}

	}

	/**
	 * Rollback entitlement changes if necessary
	 *
	 * Perform with caution
	 *
	 * @param wfc
	 * @throws GeneralException
	 */
	public void undoEntitlementChanges(WorkflowContext wfc) throws GeneralException {

		// Reverts only a create: a plan with one Delete object request for the entitlement is
		// compiled and executed; without a change summary nothing happens, and without a model the
		// step fails.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start undoEntitlementChanges..");

		BranoBexContext context = wfc.getBranoBexContext();
		Attributes<String, Object> args = wfc.getArguments();
		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");
		ChangeSummary changeSummary = (ChangeSummary) Util.get(args, "changes");
		String entitlementOperation = (String) Util.get(args, "entitlementOperation");

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "changeSummary.." + changeSummary);

		// Empty Input
		if (entitlementModel == null) {

			throw new GeneralException("Entitlement Model Is Emtpy...");

		}

		// No changes to revert
		if (changeSummary == null) {

			EntLogEnablement.isLogWarningEnabled(entitlementMgtLogger, "Nothing to revert. No change summary");
			return;

		}

		String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
		String entitlementValue = (String) MapUtil.get(entitlementModel, "sys.nativeIdentity");
		String type = (String) MapUtil.get(entitlementModel, "sys.type");

		ProvisioningPlan plan = new ProvisioningPlan();

		Attributes planAttr = new Attributes();
		// The source and requester are set both on the plan and on the provisioner arguments.
		planAttr.put("source", Source.GroupManagement);
		planAttr.put("requester", "spadmin");

		plan.setArguments(planAttr);

		ProvisioningPlan.ObjectRequest req = new ProvisioningPlan.ObjectRequest();
		req.setType(type);
		req.setApplication(appName);
		req.setNativeIdentity(entitlementValue);
		plan.add(req);

		// Was this a group create?
		if (changeSummary.isCreate()) {

			req.setOp(ProvisioningPlan.ObjectOperation.Delete);
			EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Plan Reversed To..", plan);
			Attributes<String, Object> provArgs = new Attributes<String, Object>();
			provArgs.put("source", Source.GroupManagement);
			provArgs.put("requester", "spadmin");
			Provisioner p = new Provisioner(context, provArgs);
			ProvisioningProject project = p.compile(plan, provArgs);

			if (project != null) {

				// Execution errors are logged, not rethrown, so the workflow continues after a
				// failed delete; compile errors still propagate.
				try {

					p.execute(project);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Delete Entitlement From Catalog..");

				} catch (Exception e) {

					EntLogEnablement.isLogErrorEnabled(entitlementMgtLogger, e);

				}

			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End undoEntitlementChanges..");

	}

	/**
	 * Builds the forms for approval review and confirmation
	 *
	 * @param wfc
	 * @throws Exception
	 */
	public void buildForms(WorkflowContext wfc) throws Exception {

		// Loads and deep-copies the base form named by formName, builds a confirmation form unless
		// it is skipped, puts a reference to the application's provisioning form at the top of
		// both forms for Create/Edit with useAppForm, flattens read-only forms and stores both on
		// the workflow.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start Building Forms..");

		BranoBexContext context = wfc.getBranoBexContext();
		Workflow workflow = wfc.getWorkflow();
		// The named form must exist, since it is deep-copied without a null check.
		Form baseForm = context.getObjectByName(Form.class, (String) workflow.get(WORKFLOW_COMMON_ENT_FORM));
		Form form = (Form) baseForm.deepCopy((Resolver) context);
		Form baseOrConfigConfirmationForm = null;
		Form confirmationForm = null;

		Attributes<String, Object> args = wfc.getArguments();

		Boolean skipConfirmationForm = Util.getBoolean(args, WORKFLOW_COMMON_SKIP_CONFIRMATION_FORM);
		Boolean useAppForm = Util.getBoolean(args, WORKFLOW_COMMON_APP_FORM);

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "useAppForm.." + useAppForm);

		String entitlementOperation = Util.getString(args, "entitlementOperation");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);

		String noProvisioningFormRef = Util.getString(args, WORKFLOW_CREATE_EDIT_ENTTYPE_NO_PROV_FORM);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "noProvisioningFormRef.." + noProvisioningFormRef);

		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");

		// Build the confirmation form unless it is skipped
		if (!skipConfirmationForm) {

			baseOrConfigConfirmationForm = context.getObjectByName(Form.class,
					(String) workflow.get(WORKFLOW_COMMON_CONFIRMATION_FORM));

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Confirmation from Configuration..");

			// Without a configured confirmation form, a read-only copy of the base form is used;
			// it is copied from the base form, not from the edited copy, so it gets its own
			// provisioning reference below.
			if (baseOrConfigConfirmationForm == null) {

				confirmationForm = (Form) baseForm.deepCopy((Resolver) context);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Confirmation Form from Base Form.."
						+ confirmationForm.getName());

				// A confirmation copied from the base form is shown read only
				confirmationForm.setReadOnly(true);

			} else {

				confirmationForm = (Form) baseOrConfigConfirmationForm.deepCopy((Resolver) context);
				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Confirmation from Configuration.."
						+ confirmationForm.getName());

			}

		}

		/*
		 * Add a reference to the application's provisioning form for the entitlement type (or the default form
		 * when there is none) at the top of the base form and the confirmation form
		 */
		if (useAppForm && entitlementModel != null && noProvisioningFormRef != null && entitlementOperation != null
				&& ((entitlementOperation.equalsIgnoreCase("Create")) || entitlementOperation.equalsIgnoreCase("Edit"))) {

			String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appName.." + appName);
			String type = (String) MapUtil.get(entitlementModel, "sys.type");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "type.." + type);

			if (appName != null && type != null) {

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
						"Get proivisoning form from app " + appName + " and type: " + type);
				Application app = context.getObjectByName(Application.class, appName);
				Form provisioningForm = null;

				if (app != null) {

					FormRef formref = null;

					// Edit uses the application's Update provisioning form for the type and Create
					// uses its Create form; the reference points at the form that provisioning
					// form refers to.
					if (entitlementOperation.equalsIgnoreCase("Edit")) {
						provisioningForm = app.getProvisioningForm(Form.Type.Update, type);

						if (provisioningForm != null) {
							formref = provisioningForm.getFormRef();
						}

					} else if (entitlementOperation.equalsIgnoreCase("Create")) {

						provisioningForm = app.getProvisioningForm(Form.Type.Create, type);

						if (provisioningForm != null) {
							formref = provisioningForm.getFormRef();
						}

					}

					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Have Provisioning Form: " + provisioningForm);
					EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Application Form Reference: " + formref);
					FormRef provFormRef = new FormRef();

					// When the application has no such form or its form is defined inline, the
					// fallback form name from the arguments is used instead.
					if (provisioningForm != null && formref != null) {

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
								"Application Form Reference Name: " + formref.getName());
						provFormRef.setName(formref.getName());

					} else { // Application Provisionig doesn't contain a form or it's form isn't referenced -
						// - outliner case handle gracefully

						EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
								"Either No Form Reference or Form Defined Directly: ");
						provFormRef.setName(noProvisioningFormRef);

					}

					// Add Form Reference To Base Form If Provided
					List<FormItem> formItems = form.getItems();

					if (formItems == null) {
						formItems = new ArrayList<FormItem>();
					}

					// Inserting at index 0 puts the provisioning fields above the entitlement
					// fields; the same FormRef object goes into both forms.
					formItems.add(0, provFormRef);
					form.setItems(formItems);

					if (!skipConfirmationForm && confirmationForm != null) {

						// Add Form Reference to Confirmation Form If Provided
						formItems = confirmationForm.getItems();

						if (formItems == null) {
							formItems = new ArrayList<FormItem>();
						}

						formItems.add(0, provFormRef);
						confirmationForm.setItems(formItems);

					}

				}

			}

		}

		/*
		 * If someone has left the form as only viewable then we need to make all the fields are readonly
		 */
		if (form != null && form.isReadOnly()) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Start Build Read Only Base Form  " + form.getName());
			form = getReadOnlyForm(context, form);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End Build Read Only Base Form  " + form.getName());

		} else {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Base Form can be Edited" + form.getName());

		}

		if (confirmationForm != null && confirmationForm.isReadOnly()) {

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"Start Build Read Only Confirmation Form  " + confirmationForm.getName());
			confirmationForm = getReadOnlyForm(context, confirmationForm);
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
					"End Build Read Only Confirmation Form  " + confirmationForm.getName());

		}

		// confirmationFormObj is written even when the confirmation is skipped, in which case it
		// holds null.
		workflow.put(WORKFLOW_FORM_OBJ, form);
		workflow.put(WORKFLOW_CONFIRMATION_OBJ, confirmationForm);

		if (!skipConfirmationForm && confirmationForm != null) {

			workflow.put(WORKFLOW_CONFIRMATION_OBJ, confirmationForm);

		}

		EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Main Form.. ", form);
		EntLogEnablement.isLogDebugEnabledToXml(entitlementMgtLogger, "Confirmation Form.. ", confirmationForm);
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End Building Forms");

	}

	/**
	 * Calls the create or update workgroup methods in the entitlement mgt util file
	 *
	 * @param wfc
	 * @throws Exception
	 */
	public void createOrUpdateWorkgroups(WorkflowContext wfc) throws Exception {

		// Creates or updates the owner, steward and custodian workgroups for the entitlement from
		// the model's lists, naming each from the entitlement id, the application and the
		// configured prefix keys.
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "Start...createOrUpdateWorkgroups ");

		EntitlementMgtGlobalInit.globalDefinitionVariableInit(wfc.getBranoBexContext());

		BranoBexContext context = wfc.getBranoBexContext();
		Attributes<String, Object> args = wfc.getArguments();
		Map<String, Object> entitlementModel = (Map<String, Object>) Util.get(args, "entitlementModel");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementModel.." + entitlementModel);

		String entitlementOperation = (String) Util.get(args, "entitlementOperation");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementOperation.." + entitlementOperation);

		Boolean createOwnersWorkGroup = (Boolean) MapUtil.get(entitlementModel,
				"transformerOptions.createOwnersWorkGroup");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "createOwnersWorkGroup.." + createOwnersWorkGroup);

		Boolean createApproversWorkGroup = (Boolean) MapUtil.get(entitlementModel,
				"transformerOptions.createApproversWorkGroup");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "createApproversWorkGroup.." + createApproversWorkGroup);

		Boolean collapseApprovers = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.collapseApprovers");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "collapseApprovers.." + collapseApprovers);

		Boolean collapseOwners = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.collapseOwners");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "collapseOwners.." + collapseOwners);

		String entitlementName = (String) MapUtil.get(entitlementModel, "sys.displayName");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "entitlementName.." + entitlementName);
		String appName = (String) MapUtil.get(entitlementModel, "sys.application.name");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "appName.." + appName);

		String type = (String) MapUtil.get(entitlementModel, "sys.type");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "type.." + type);

		// Target the entitlement id
		String managedAttributeEntitlementId = (String) MapUtil.get(entitlementModel, "sys.id");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger,
				"managedAttributeEntitlementId.." + managedAttributeEntitlementId);

		// Gets object addressable key
		String value = (String) MapUtil.get(entitlementModel, "sys.nativeIdentity");

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "value.." + value);

		// When the model has no native identity, the value is taken from the provisioning results
		// for the application.
		if (Util.isEmpty(value)) {

			/*
			 * May have been updated with more up to date value on provisioning
			 */
			value = EntitlementMgtUtil.findGroupNativeIdentifierInProvisioningResults(wfc, appName);

			if (entitlementMgtLogger.isDebugEnabled()) {
				entitlementMgtLogger.debug(String.format("Group nativeIdentity from ProvisioningProject: %s", value));
			}

		}

		String attribute = (String) MapUtil.get(entitlementModel, "sys.attribute");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "attribute.." + attribute);
		List<String> modelMembership = (List<String>) MapUtil.get(entitlementModel, "identityMembership");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "identityMembership.." + modelMembership);
		List<String> prevMemberShip = null;

		List<String> systemEntOwners = (List<String>) MapUtil.get(entitlementModel, "systemEntOwners");

		// Missing owner, steward and custodian lists become empty lists, so the size checks below
		// are safe.
		if (systemEntOwners == null) {
			systemEntOwners = new ArrayList<String>();
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "systemEntOwners.." + systemEntOwners);

		List<String> stewards = (List<String>) MapUtil.get(entitlementModel, "extended.entBusApprovers");

		if (stewards == null) {
			stewards = new ArrayList<String>();
		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "stewards.." + stewards);

		List<String> custodians = (List<String>) MapUtil.get(entitlementModel, "extended.additionalEntBusApprovers");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "custodians.." + custodians);

		if (custodians == null) {
			custodians = new ArrayList<String>();
		}

		Boolean includePrevious = (Boolean) MapUtil.get(entitlementModel, "transformerOptions.includePrevious");
		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "includePrevious.." + includePrevious);

		List<String> prevCustodians = null;
		List<String> prevStewards = null;

		if (includePrevious) {

			prevStewards = (List<String>) MapUtil.get(entitlementModel, "previous.extended.entBusApprovers");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevStewards.." + prevStewards);
			prevCustodians = (List<String>) MapUtil.get(entitlementModel, "previous.extended.additionalEntBusApprovers");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "prevCustodians.." + prevCustodians);
			prevMemberShip = (List<String>) MapUtil.get(entitlementModel, "previous.identityMembership");
			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "currentMemberShip.." + prevMemberShip);

		}

		// Without a sys.id, the id is resolved from attribute, value and application and used to
		// name the workgroups.
		if (managedAttributeEntitlementId == null) {
			managedAttributeEntitlementId = EntitlementMgtUtil.getManagedEntitlementId(context, attribute, value,
					appName, true);
		}

		String maAttrName = null;

		if (createOwnersWorkGroup) {

			String workGroupName = null;
			/*
			 * We want to return the workgroup name back if it is a single workgroup owner and no collapse is occurring
			 */
			if (systemEntOwners.size() == 1 && !collapseOwners) {

				Identity singleOwner = context.getObjectByName(Identity.class, systemEntOwners.get(0));

				if (singleOwner != null && singleOwner.isWorkgroup()) {
					workGroupName = systemEntOwners.get(0);

				}

			}

			maAttrName = "sysOwner";
			// The owner workgroup name comes from the entitlement id, the application and the
			// apWorkgroupPrefixOwners keys.
			workGroupName = EntitlementMgtUtil.generateWorkGroupName(context, managedAttributeEntitlementId, appName,
					"apWorkgroupPrefixOwners", "apWorkgroupPrefixOwnersSeparator");

			EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "workGroupName.." + workGroupName);

			// On Create, the workgroup is written only when there are owners; on Edit it is
			// written even with an empty list.
			if (workGroupName != null && workGroupName.length() > 0 && ((entitlementOperation != null
					&& entitlementOperation.equalsIgnoreCase("Create") && systemEntOwners != null
					&& systemEntOwners.size() > 0)
					|| (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Edit")))) {

				EntitlementMgtUtil.updateOrCreateWorkGroup(context, managedAttributeEntitlementId, maAttrName,
						workGroupName, systemEntOwners, entitlementOperation, Source.GroupManagement,
						collapseOwners);

			}

		}

		if (createApproversWorkGroup) {

			String workGroupNameStewards = null;
			/*
			 * We want to return the workgroup name back if it is a single workgroup stewards and no collapse is occurring
			 */
			if (stewards.size() == 1 && !collapseApprovers) {

				Identity singleOwner = context.getObjectByName(Identity.class, stewards.get(0));

				if (singleOwner != null && singleOwner.isWorkgroup()) {
					workGroupNameStewards = stewards.get(0);

				}

			}

			// Stewards use the level-one prefix keys and custodians the level-two keys, with the
			// same Create/Edit rule as owners and collapseApprovers passed through.
			if ((entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Create") && stewards != null
					&& stewards.size() > 0)
					|| (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Edit"))) {

				maAttrName = "entBusApprovers";
				workGroupNameStewards = EntitlementMgtUtil.generateWorkGroupName(context,
						managedAttributeEntitlementId, appName, "apWorkgroupPrefixLevelOne",
						"apWorkgroupPrefixLevelOneSeparator");

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "workGroupNameStewards.." + workGroupNameStewards);

				if (workGroupNameStewards != null && workGroupNameStewards.length() > 0 && stewards != null) {

					EntitlementMgtUtil.updateOrCreateWorkGroup(context, managedAttributeEntitlementId, maAttrName,
							workGroupNameStewards, stewards, entitlementOperation, Source.GroupManagement,
							collapseApprovers);

				}

			}

			String workGroupNameCustodians = null;
			/*
			 * We want to return the workgroup name back if it is a single workgroup custodian and no collapse is occurring
			 */
			if (custodians.size() == 1 && !collapseApprovers) {

				Identity singleOwner = context.getObjectByName(Identity.class, custodians.get(0));

				if (singleOwner != null && singleOwner.isWorkgroup()) {
					workGroupNameCustodians = custodians.get(0);

				}

			}

			if ((entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Create") && custodians != null
					&& custodians.size() > 0) || (entitlementOperation != null && entitlementOperation.equalsIgnoreCase("Edit"))) {

				// Custodians are stored under the additionalEntBusApprovers attribute of the
				// managed attribute.
				maAttrName = "additionalEntBusApprovers";
				workGroupNameCustodians = EntitlementMgtUtil.generateWorkGroupName(context,
						managedAttributeEntitlementId, appName, "apWorkgroupPrefixLevelTwo",
						"apWorkgroupPrefixLevelTwoSeparator");

				EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "workGroupNameCustodians.." + workGroupNameCustodians);

				if (workGroupNameCustodians != null && workGroupNameCustodians.length() > 0 && custodians != null) {

					EntitlementMgtUtil.updateOrCreateWorkGroup(context, managedAttributeEntitlementId, maAttrName,
							workGroupNameCustodians, custodians, entitlementOperation, Source.GroupManagement,
							collapseApprovers);

				}

			}

		}

		EntLogEnablement.isLogDebugEnabled(entitlementMgtLogger, "End...createOrUpdateWorkgroups ");

	}

}
