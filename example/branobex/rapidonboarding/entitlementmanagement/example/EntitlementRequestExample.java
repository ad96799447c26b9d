/*
 * Builds a small in-memory world, then sends a Create and then an Edit of the same group
 * entitlement through the ManagedAttributeLibrary steps. Between steps the example does the
 * server's work: it provisions the extracted plan, builds the change summary and runs any requests
 * a step queues. Steps share state only through the workflow's variables. Each call gets a fresh
 * WorkflowContext, so a value a step returns must be put back into the workflow before the next
 * step can see it. Both runs share one context, so the Edit acts on whatever the Create left in
 * the catalog.
 */
package branobex.rapidonboarding.entitlementmanagement.example;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import branobex.api.BranoBexContext;
import branobex.api.Provisioner;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.ChangeSummary;
import branobex.object.Difference;
import branobex.object.Field;
import branobex.object.Form;
import branobex.object.FormRef;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.object.Request;
import branobex.object.RequestDefinition;
import branobex.object.Schema;
import branobex.object.Workflow;
import branobex.rapidapponboarding.rule.EntitlementMgtUtil;
import branobex.rapidonboarding.entitlementmanagement.workflow.ManagedAttributeLibrary;
import branobex.server.Auditor;
import branobex.tools.GeneralException;
import branobex.tools.MapUtil;
import branobex.workflow.WorkflowContext;

/**
 * The start: does the server's part for two entitlement requests, a Create and then an Edit of the same
 * entitlement, and runs each through the workflow steps of ManagedAttributeLibrary in the order a
 * workflow runs them, printing what each step returns or sets. The server itself is the stand-in in
 * stubs/.
 */
public class EntitlementRequestExample {

	public static final String APP = "Directory";
	/**
	 * GROUP is the value of the entitlement both requests act on. PARENT is the entitlement
	 * already in the catalog and the group every account holds.
	 */
	public static final String GROUP = "cn=Finance Readers,ou=groups";
	public static final String PARENT = "cn=All Staff,ou=groups";

	/**
	 * One library instance serves both runs and every step.
	 */
	private static final ManagedAttributeLibrary library = new ManagedAttributeLibrary();

	public static void main(String[] args) throws Exception {
		BranoBexContext context = createWorld();

		// The Create form names bob as owner and the workgroup "Finance Team" as business
		// approver, whose members are bob and carol. It makes alice and bob members.
		runRequest(context, "Create", "carol", model -> {
			MapUtil.put(model, "sys.displayName", "Finance Readers");
			MapUtil.put(model, "sys.description", "Read access to the finance share");
			model.put("systemEntOwners", new ArrayList<String>(Arrays.asList("bob")));
			MapUtil.put(model, "extended.entBusApprovers", new ArrayList<String>(Arrays.asList("Finance Team")));
			model.put("identityMembership", new ArrayList<String>(Arrays.asList("alice", "bob")));
		});

		// The Edit renames the group, adds dave as owner and additional approver, swaps bob for
		// dave in the membership and makes the group inherit PARENT.
		runRequest(context, "Edit", "carol", model -> {
			MapUtil.put(model, "sys.displayName", "Finance Readers EMEA");
			MapUtil.put(model, "sys.description", "Read access to the EMEA finance share");
			model.put("systemEntOwners", new ArrayList<String>(Arrays.asList("bob", "dave")));
			MapUtil.put(model, "extended.additionalEntBusApprovers", new ArrayList<String>(Arrays.asList("dave")));
			model.put("identityMembership", new ArrayList<String>(Arrays.asList("alice", "dave")));
			model.put("inheritedGroupIds", new ArrayList<String>(Arrays.asList(PARENT)));
		});
	}

	/**
	 * A new server holding the shipped settings and a small world: one application whose accounts hold
	 * groups, a few identities with accounts, one workgroup, one entitlement already in the catalog, the
	 * workflow, its request definition and its forms. The entitlement audit action is enabled.
	 */
	public static BranoBexContext createWorld() throws GeneralException {
		BranoBexContext context = new BranoBexContext();
		// The shipped settings are read from the classpath root before any object of the world is
		// built.
		context.importObjects(EntitlementRequestExample.class.getResourceAsStream("/entitlement-management-settings.xml"));

		Application app = new Application();
		app.setName(APP);
		app.setConnector("LDAP Connector");
		app.getFeatures().add(Application.Feature.GROUP_PROVISIONING);
		Schema account = new Schema("account");
		account.addAttribute("uid", null);
		// memberOf is the only account attribute given an object type, group, tying accounts to
		// the group schema.
		account.addAttribute("memberOf", "group");
		Schema group = new Schema("group");
		group.setIdentityAttribute("dn");
		group.setDisplayAttribute("cn");
		group.setHierarchyAttribute("parentGroups");
		group.setAttribute("groupMemberAttribute", "member");
		for (String attribute : new String[] { "dn", "cn", "description", "parentGroups", "member" }) {
			group.addAttribute(attribute, null);
		}
		app.getSchemas().addAll(Arrays.asList(account, group));
		// One provisioning form is added per Form.Type, each referring by name to "Directory Group
		// Form", which is saved further down.
		for (Form.Type type : Form.Type.values()) {
			Form provisioningForm = new Form();
			provisioningForm.setType(type);
			provisioningForm.setObjectType("group");
			provisioningForm.setFormRef(new FormRef());
			provisioningForm.getFormRef().setName("Directory Group Form");
			app.getProvisioningForms().add(provisioningForm);
		}
		context.saveObject(app);

		Identity team = identity(context, "Finance Team", null, null);
		team.setWorkgroup(true);
		for (String name : new String[] { "alice", "bob", "carol", "dave" }) {
			Identity identity = identity(context, name, Character.toUpperCase(name.charAt(0)) + name.substring(1) + " Smith", name + "@example.com");
			Link link = new Link(app, "uid=" + name + ",ou=people");
			// Every account starts with PARENT in memberOf, so getIdentityMembership for PARENT
			// lists all four identities.
			link.setAttribute("memberOf", new ArrayList<String>(Arrays.asList(PARENT)));
			identity.getLinks().add(link);
			// Only bob and carol join the workgroup, so collapseApprovers turns "Finance Team"
			// into [bob, carol].
			if (name.equals("bob") || name.equals("carol")) {
				identity.getWorkgroups().add(team);
			}
		}

		ManagedAttribute parent = new ManagedAttribute();
		parent.setApplication(app);
		parent.setAttribute("memberOf");
		parent.setType("group");
		parent.setValue(PARENT);
		parent.setDisplayName("All Staff");
		// alice already exists here, since the identity loop above saved her.
		parent.setOwner(context.getObjectByName(Identity.class, "alice"));
		context.saveObject(parent);

		Workflow workflow = new Workflow();
		workflow.setName("Workflow-FrameWork-Wrapper");
		context.saveObject(workflow);
		RequestDefinition definition = new RequestDefinition();
		definition.setName("Workflow Request");
		context.saveObject(definition);
		// Every field is required, and its script reads the model entry of the same name. For
		// "owners" the script is return entitlementModel.get("owners");
		context.saveObject(form("Entitlement Form", "displayName", "description", "owners", "stewards", "members"));
		context.saveObject(form("Directory Group Form", "cn", "description"));
		Auditor.enable("entmgt_audit");
		return context;
	}

	private static Identity identity(BranoBexContext context, String name, String displayName, String email) {
		Identity identity = new Identity();
		identity.setName(name);
		identity.setDisplayName(displayName);
		identity.setEmail(email);
		context.saveObject(identity);
		return identity;
	}

	private static Form form(String name, String... fieldNames) {
		Form form = new Form();
		form.setName(name);
		for (String fieldName : fieldNames) {
			Field field = new Field();
			field.setName(fieldName);
			field.setRequired(true);
			field.setScript("return entitlementModel.get(\"" + fieldName + "\");");
			form.getItems().add(field);
		}
		form.getItems().add(new Form.Button("Submit"));
		return form;
	}

	/**
	 * A workflow run of the entitlement request, with the variables the workflow declares.
	 */
	public static Workflow newRequest(BranoBexContext context, String operation, String launcher) throws GeneralException {
		// Each run works on a deepCopy of the saved workflow, and all request variables are put on
		// that copy.
		Workflow workflow = (Workflow) context.getObjectByName(Workflow.class, "Workflow-FrameWork-Wrapper").deepCopy(context);
		Application app = context.getObjectByName(Application.class, APP);
		workflow.put("launcher", launcher);
		// Gives "EntitlementCreate" or "EntitlementEdit".
		workflow.put("requestType", "Entitlement" + operation);
		workflow.put("entitlementOperation", operation);
		workflow.put("flow", "EntitlementManagement");
		workflow.put("source", "LCM");
		// appId carries the saved application's id, not its name.
		workflow.put("appId", app.getId());
		workflow.put("type", "group");
		workflow.put("value", GROUP);
		workflow.put("identityRequestType", "Normal");
		workflow.put("formName", "Entitlement Form");
		workflow.put("useAppForm", true);
		workflow.put("noObjectTypeProvisioningFormName", "Directory Group Form");
		workflow.put("skipConfirmationForm", false);
		workflow.put("targetAggregation", false);
		workflow.put("provisionIdentity", false);
		return workflow;
	}

	/**
	 * A step's context: its arguments are the workflow's variables.
	 */
	public static WorkflowContext step(BranoBexContext context, Workflow workflow) {
		// The arguments are a snapshot of the variables when the step is built. That is why a new
		// step is built for every call, after the variables it needs are put.
		Attributes<String, Object> arguments = new Attributes<String, Object>();
		arguments.putAll(workflow.getVariables());
		return new WorkflowContext(context, workflow, arguments);
	}

	/**
	 * The change a form makes to the entitlement model.
	 */
	public interface FormChange {
		void apply(Map<String, Object> model);
	}

	/**
	 * Runs one request through the workflow steps and the server's provisioning, printing each step.
	 */
	@SuppressWarnings("unchecked")
	public static Workflow runRequest(BranoBexContext context, String operation, String launcher, FormChange formChange) throws Exception {
		System.out.println("==== " + operation + " request of " + GROUP + " by " + launcher);
		Workflow workflow = newRequest(context, operation, launcher);

		library.initializeWorkflowVariables(step(context, workflow));
		library.setApplicationSpecificVariables(step(context, workflow));
		print("initializeWorkflowVariables, setApplicationSpecificVariables", workflow.getVariables());

		// The form change edits the returned map before it is stored as entitlementModel, which
		// buildForms needs. Printing the local map after updateEntitlementModeler shows that
		// step's effect only if it changes this map in place.
		Map<String, Object> model = library.getManagedAttributeModel(step(context, workflow));
		print("getManagedAttributeModel", model);
		formChange.apply(model);
		workflow.put("entitlementModel", model);

		library.buildForms(step(context, workflow));
		print("buildForms formObj", ((Form) workflow.get("formObj")).getItems());
		print("buildForms confirmationFormObj", ((Form) workflow.get("confirmationFormObj")).getItems());

		library.updateEntitlementModeler(step(context, workflow));
		print("updateEntitlementModeler", model);

		List<ProvisioningPlan> plans = library.generatePlansReferingEntitlementModeler(step(context, workflow));
		// The plans are stored only so that extractEntitlementPlanFromPlans can read them through
		// its step.
		workflow.put("plans", plans);
		print("generatePlansReferingEntitlementModeler", plans);

		ProvisioningPlan plan = library.extractEntitlementPlanFromPlans(step(context, workflow));
		// Both flags are read back from the workflow, where newRequest set them false, to show
		// whether the extract step changed them.
		print("extractEntitlementPlanFromPlans", plan + " targetAggregation=" + workflow.get("targetAggregation")
				+ " provisionIdentity=" + workflow.get("provisionIdentity"));

		// The server provisions the entitlement plan and builds the change summary from it.
		workflow.put("changes", changeSummary(context, plan));
		// The change summary is built before provisioning, so its old values come from the catalog
		// as it was before this request.
		Provisioner provisioner = new Provisioner(context, null);
		// A null project is not executed but is still stored.
		// findGroupNativeIdentifierInProvisioningResults then finds no native identity.
		ProvisioningProject project = provisioner.compile(plan, null);
		if (project != null) {
			provisioner.execute(project);
		}
		workflow.put("project", project);
		// Provisioning is always reported as successful here, whatever execute did.
		workflow.put("entitlementProvStatus", "Success");

		String id = library.performTargetedAggregationInternalorExternal(step(context, workflow));
		workflow.put("managedAttributeEntitlementId", id);
		print("performTargetedAggregationInternalorExternal", id);

		library.createOrUpdateWorkgroups(step(context, workflow));
		ManagedAttribute entitlement = context.getObjectById(ManagedAttribute.class, id);
		// Shows the entitlement's owner and the members of the workgroup named after it.
		print("createOrUpdateWorkgroups", "owner " + entitlement.getOwner() + " " + EntitlementMgtUtil.getWorkGroupMemberNames(context, entitlement.getOwner().getName())
				+ ", attributes " + entitlement.getAttributes());

		// The Requests are listed before and after executeIdentityPlans. Removing the earlier list
		// leaves only the requests that step added.
		List<Request> queued = context.getObjects(Request.class, null);
		library.executeIdentityPlans(step(context, workflow));
		List<Request> requests = context.getObjects(Request.class, null);
		requests.removeAll(queued);
		for (Request request : requests) {
			print("executeIdentityPlans", request.getName() + " " + request.getAttributes());
			// The server runs the queued request, provisioning its plan.
			provisioner.execute(provisioner.compile((ProvisioningPlan) request.getAttribute("plan"), null));
		}

		// The returned summary replaces the one built before provisioning.
		workflow.put("changes", library.updateChangeSummary(step(context, workflow)));
		print("updateChangeSummary", workflow.get("changes"));

		library.auditEntitlementRequest(step(context, workflow));
		List<?> events = context.getObjects(branobex.object.AuditEvent.class, null);
		// Prints the newest audit event, which relies on at least one existing. The audit action
		// is enabled in createWorld for this.
		print("auditEntitlementRequest", events.get(events.size() - 1));
		return workflow;
	}

	/**
	 * The change summary the server builds from the entitlement plan, before provisioning it.
	 */
	@SuppressWarnings("unchecked")
	public static ChangeSummary changeSummary(BranoBexContext context, ProvisioningPlan plan) throws GeneralException {
		// With a null plan the summary has an empty difference list and its create flag is left
		// unset.
		ChangeSummary changes = new ChangeSummary();
		changes.setDifferences(new ArrayList<Difference>());
		if (plan == null) {
			return changes;
		}
		// Only the first object request of the plan is read.
		ProvisioningPlan.ObjectRequest request = plan.getObjectRequests().get(0);
		changes.setCreate(request.getOp() == ProvisioningPlan.ObjectOperation.Create);
		Application app = context.getObjectByName(Application.class, request.getApplication());
		// The entitlement as it stands in the catalog, looked up by application id, native
		// identity and type. It is null for a Create of a new value, so every old value is null.
		ManagedAttribute current = branobex.api.ManagedAttributer.get(context, app.getId(), false, null, request.getNativeIdentity(), request.getType());
		String locale = EntitlementMgtUtil.getDefaultLocale(context);
		for (ProvisioningPlan.AttributeRequest attr : request.getAttributeRequests()) {
			String name = attr.getName();
			Object value = attr.getValue();
			Object old = current == null ? null : current.getAttribute(name);
			// sysDisplayName is compared with the current display name and reported as "Display
			// Name". If the catalog has "Finance Readers" and the plan has "Finance Readers EMEA",
			// one "Display Name" difference is added.
			if (name.equals("sysDisplayName")) {
				name = "Display Name";
				old = current == null ? null : current.getDisplayName();
			} else if (name.equals("sysDescriptions")) {
				name = "Description";
				// sysDescriptions maps locales to text, and only the default locale's entry is
				// compared.
				value = ((Map<String, String>) value).get(locale);
				old = current == null ? null : current.getDescription(locale);
			} else if (name.startsWith("sys")) {
				// Other sys-prefixed attributes are left out. Any remaining attribute is compared
				// with the same-named attribute of the current entitlement.
				continue;
			}
			Difference diff = Difference.diff(old, value);
			// A null diff is taken as no change and is not recorded.
			if (diff != null) {
				diff.setAttribute(name);
				changes.getDifferences().add(diff);
			}
		}
		return changes;
	}

	private static void print(String step, Object value) {
		// Prints a "-- step:" header with the value on the next line, indented three spaces.
		System.out.println("-- " + step + ":\n   " + value);
	}
}
