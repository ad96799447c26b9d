/*
 * Tests ManagedAttributeLibrary against an in-memory world that EntitlementRequestExample rebuilds
 * before every test. A typical test starts a request workflow for an operation and requester,
 * builds the entitlement model, edits that map as a form would, and then runs later library steps
 * on it. Each test checks the workflow variables, plans, queued requests, workgroups or audit
 * events those steps leave. The workflow field is the shared state, and step() wraps whatever
 * workflow is current. The helpers therefore need a fixed order: model() replaces the workflow and
 * stores the model, and only then can plans() read that model and store its plans for the
 * extraction, queuing and aggregation steps.
 */
package branobex.rapidonboarding.entitlementmanagement.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.api.ManagedAttributer;
import branobex.object.Application;
import branobex.object.AuditEvent;
import branobex.object.ChangeSummary;
import branobex.object.Configuration;
import branobex.object.Difference;
import branobex.object.Field;
import branobex.object.Form;
import branobex.object.FormRef;
import branobex.object.Identity;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.Request;
import branobex.object.Workflow;
import branobex.rapidapponboarding.rule.EntitlementMgtGlobalInit;
import branobex.rapidapponboarding.rule.EntitlementMgtUtil;
import branobex.rapidonboarding.entitlementmanagement.example.EntitlementRequestExample;
import branobex.tools.GeneralException;
import branobex.tools.MapUtil;
import branobex.workflow.WorkflowContext;

public class ManagedAttributeLibraryTest {

	/**
	 * Entitlement values shared with the example world; PARENT already has the four members alice,
	 * bob, carol and dave, as entitlementModel asserts.
	 */
	private static final String PARENT = EntitlementRequestExample.PARENT;
	private static final String GROUP = EntitlementRequestExample.GROUP;

	/**
	 * JUnit 4 creates a new test-class instance for each test method, so every test gets its own
	 * library.
	 */
	private final ManagedAttributeLibrary library = new ManagedAttributeLibrary();
	private BranoBexContext context;
	private Application app;
	private Configuration config;
	private Workflow workflow;

	/**
	 * Runs before each test, so objects saved or changed by one test never reach another.
	 */
	@Before
	public void createWorld() throws Exception {
		context = EntitlementRequestExample.createWorld();
		app = context.getObjectByName(Application.class, EntitlementRequestExample.APP);
		// Tests put settings into this object's attributes and expect the library calls made later
		// in the same test to see them.
		config = EntitlementMgtUtil.getConfigurationGlobal(context);
	}

	/**
	 * Builds a fresh step context over the current workflow on every call, so it must come after
	 * workflow has been set by model() or newRequest.
	 */
	private WorkflowContext step() {
		return EntitlementRequestExample.step(context, workflow);
	}

	/** A new request of the entitlement with that value, and its model as getManagedAttributeModel builds it. */
	private Map<String, Object> model(String operation, String value) throws Exception {
		workflow = EntitlementRequestExample.newRequest(context, operation, "carol");
		// A null value stands for a create whose group is named only on the form.
		workflow.put("value", value);
		Map<String, Object> model = library.getManagedAttributeModel(step());
		// The stored map is the same object that is returned, so a test's later edits to it are
		// what the following steps read.
		workflow.put("entitlementModel", model);
		return model;
	}

	/**
	 * The model is updated before plans are generated, and the plans are stored under "plans" for
	 * extraction, queuing and aggregation. The list can be null when the model has no changes.
	 */
	private List<ProvisioningPlan> plans() throws Exception {
		library.updateEntitlementModeler(step());
		List<ProvisioningPlan> plans = library.generatePlansReferingEntitlementModeler(step());
		workflow.put("plans", plans);
		return plans;
	}

	/**
	 * Reuses the stored entitlement when one exists; otherwise it creates one. The display name is
	 * the text between "cn=" and the first comma: for "cn=Payroll,ou=groups", substring(3, 10)
	 * gives "Payroll". A value with no comma after index 3 would throw.
	 */
	private ManagedAttribute entitlement(String value) throws Exception {
		ManagedAttribute ma = ManagedAttributer.get(context, app, "memberOf", value);
		if (ma == null) {
			ma = new ManagedAttribute();
			ma.setApplication(app);
			ma.setAttribute("memberOf");
			ma.setType("group");
			ma.setValue(value);
			ma.setDisplayName(value.substring(3, value.indexOf(',')));
			context.saveObject(ma);
		}
		return ma;
	}

	/**
	 * Returns a mutable ArrayList, so the library can change the list, and equals compares it by
	 * content with whatever list type the library returns.
	 */
	private static List<String> list(String... values) {
		return new ArrayList<String>(Arrays.asList(values));
	}

	/**
	 * The first object request of the first plan; it throws if there is no plan or no request.
	 */
	private static ProvisioningPlan.ObjectRequest objectRequest(List<ProvisioningPlan> plans) {
		return plans.get(0).getObjectRequests().get(0);
	}

	@Test
	public void identityPropertyLookup() throws Exception {
		assertEquals("Alice Smith", library.getIdentityPopertyVal(context, "alice", "displayName"));
		// An unknown identity gives null rather than an exception.
		assertNull(library.getIdentityPopertyVal(context, "nobody", "displayName"));
	}

	@Test
	public void workflowVariablesForACreateRequest() throws Exception {
		// The padded name checks that the form name is trimmed before it is stored in formName.
		config.getAttributes().put("createEntitlementCustomForm", " Custom Entitlement Form ");
		workflow = EntitlementRequestExample.newRequest(context, "Create", "carol");
		library.initializeWorkflowVariables(step());
		assertEquals("Carol Smith", workflow.get("requesterDisplayName"));
		assertEquals("carol", workflow.get("requesterName"));
		assertEquals(true, workflow.get("sendRequestNotifications"));
		assertEquals(app.getId(), workflow.get("entitlementApplicationId"));
		assertEquals("group", workflow.get("entitlementAttributeType"));
		assertEquals(true, workflow.get("skipObjectTypeSelectForm"));
		assertEquals("Custom Entitlement Form", workflow.get("formName"));

		// with a second application allowed, none is predefined
		Application other = new Application();
		other.setName("Other");
		other.getSchemas().add(new branobex.object.Schema("group"));
		context.saveObject(other);
		workflow = EntitlementRequestExample.newRequest(context, "Edit", "carol");
		library.initializeWorkflowVariables(step());
		// containsKey separates a variable set to null from one that was never written.
		assertTrue(workflow.getVariables().containsKey("entitlementApplicationId"));
		assertNull(workflow.get("entitlementApplicationId"));
		assertNull(workflow.get("entitlementAttributeType"));
	}

	@Test
	public void applicationSpecificOverrides() throws Exception {
		// The application's own setting overrides the global one for the pre-form rule. The
		// post-form rule falls back to the global setting because the application has none. The
		// approver defaults to spadmin, and a rule set nowhere stays null.
		app.setAttribute("apEntMgmtCreatePreFormRule", "Directory Pre Form Rule");
		config.getAttributes().put("apEntMgmtCreatePostFormRule", "Global Post Form Rule");
		workflow = EntitlementRequestExample.newRequest(context, "Create", "carol");
		library.setApplicationSpecificVariables(step());
		assertEquals("Directory Pre Form Rule", workflow.get("preFormProcessingRule"));
		assertEquals("Global Post Form Rule", workflow.get("postFormProcessingRule"));
		assertEquals("spadmin", workflow.get("entitlementAdminApprover"));
		assertNull(workflow.get("preProvisioningProcessingRule"));
	}

	@Test
	public void entitlementModel() throws Exception {
		ManagedAttribute parent = entitlement(PARENT);
		// Stewards are stored as the workgroup name "Finance Team", and the model expands it into
		// the members bob and carol.
		parent.setAttribute("entBusApprovers", "Finance Team");
		Map<String, Object> model = model("Edit", PARENT);
		assertEquals(parent.getId(), MapUtil.get(model, "sys.id"));
		assertEquals("memberOf", MapUtil.get(model, "sys.attribute"));
		assertEquals(EntitlementRequestExample.APP, MapUtil.get(model, "sys.application.name"));
		assertEquals("alice", MapUtil.get(model, "sys.owner"));
		assertEquals(list("alice"), model.get("systemEntOwners"));
		assertEquals(list("alice", "bob", "carol", "dave"), model.get("identityMembership"));
		assertEquals(list("bob", "carol"), MapUtil.get(model, "extended.entBusApprovers"));
		// The previous snapshot copies the model as first built but holds no previous of its own,
		// so the chain stays one level deep.
		assertEquals(list("alice", "bob", "carol", "dave"), MapUtil.get(model, "previous.identityMembership"));
		assertEquals("All Staff", MapUtil.get(model, "previous.sys.displayName"));
		assertNull(MapUtil.get(model, "previous.previous"));
		assertEquals(true, MapUtil.get(model, "transformerOptions.includeInheritance"));
		assertEquals("All Staff", workflow.get("entitlementDisplayName"));
	}

	@Test
	public void createWithTheGroupEnteredOnTheForm() throws Exception {
		// On a create with no value, membership starts as an empty list. The native identity of
		// the Create request is then taken from the dn the form filled in.
		Map<String, Object> model = model("Create", null);
		assertEquals(list(), model.get("identityMembership"));
		model.put("dn", "cn=Payroll,ou=groups");
		MapUtil.put(model, "sys.displayName", "Payroll");
		ProvisioningPlan.ObjectRequest request = objectRequest(plans());
		assertEquals(ProvisioningPlan.ObjectOperation.Create, request.getOp());
		assertEquals("cn=Payroll,ou=groups", request.getNativeIdentity());
	}

	@Test
	public void ownerRulesForANewEntitlementAndAWorkgroupOwner() throws Exception {
		assertEquals(list(), model("Create", GROUP).get("systemEntOwners"));
		// A second, fresh create request, used to check that a new entitlement has no id yet.
		assertNull(MapUtil.get(model("Create", GROUP), "sys.id"));

		// A workgroup owner is listed as its members rather than by its own name.
		entitlement(PARENT).setOwner(context.getObjectByName(Identity.class, "Finance Team"));
		assertEquals(list("bob", "carol"), model("Edit", PARENT).get("systemEntOwners"));
	}

	@Test
	public void membershipOverTheLimitIsLeftOutAndBuildsNoMemberPlans() throws Exception {
		// The limit of 3 is below PARENT's four members. The model flags this and leaves
		// membership out, so only the one plan for the entitlement itself is built, without a
		// member-removal plan.
		config.getAttributes().put("maxMembershipToManage", 3);
		Map<String, Object> model = model("Edit", PARENT);
		assertEquals(true, MapUtil.get(model, "sys.maxMembershipExceeded"));
		assertFalse(model.containsKey("identityMembership"));
		MapUtil.put(model, "sys.displayName", "Everyone");
		List<ProvisioningPlan> plans = library.generatePlansReferingEntitlementModeler(step());
		assertEquals(1, plans.size());
	}

	@Test
	public void modelDeltasForAudit() throws Exception {
		ManagedAttribute payroll = entitlement("cn=Payroll,ou=groups");
		Map<String, Object> model = model("Edit", PARENT);
		// Owners, members, stewards and children are all changed here, so one update records every
		// kind of delta. Added and removed people are reported by display name; children are
		// reported by display name under sys and by id under deltas.
		model.put("systemEntOwners", list("alice", "bob"));
		model.put("identityMembership", list("alice", "bob", "carol"));
		MapUtil.put(model, "extended.entBusApprovers", list("bob"));
		model.put("inheritingGroupIds", list(payroll.getValue()));
		library.updateEntitlementModeler(step());
		assertEquals(list("Bob Smith"), MapUtil.get(model, "sys.addedOwners"));
		assertEquals(list(), MapUtil.get(model, "sys.removedOwners"));
		assertEquals(list("Dave Smith"), MapUtil.get(model, "sys.removedMembers"));
		assertEquals(list("Bob Smith"), MapUtil.get(model, "sys.addedStewards"));
		assertEquals(list("Payroll"), MapUtil.get(model, "sys.addedChildrens"));
		assertEquals(list(payroll.getId()), MapUtil.get(model, "deltas.addedChildrens"));
		assertEquals(list(), MapUtil.get(model, "deltas.addedParents"));
	}

	@Test
	public void translationOfACommaSeparatedKey() throws Exception {
		// translationKeys is static and visible to every test. The finally block resets it so
		// later tests do not translate.
		EntitlementMgtGlobalInit.translationKeys = list("additionalEntBusApprovers");
		try {
			Map<String, String> translations = new HashMap<String, String>();
			translations.put("dave", "Dave (EMEA)");
			config.getAttributes().put("additionalEntBusApproversTranslationKeysMap", translations);
			entitlement(PARENT).setAttribute("additionalEntBusApprovers", "dave,carol");

			Map<String, Object> model = model("Edit", PARENT);
			// The model shows translated names. The update turns them back into raw identity names
			// in both the current and previous views, while the rebuilt change summary renames the
			// attribute to Custodians and translates its old value.
			assertEquals(list("Dave (EMEA)", "carol"), MapUtil.get(model, "extended.additionalEntBusApprovers"));
			library.updateEntitlementModeler(step());
			assertEquals(list("dave", "carol"), MapUtil.get(model, "extended.additionalEntBusApprovers"));
			assertEquals(list("dave", "carol"), MapUtil.get(model, "previous.extended.additionalEntBusApprovers"));

			ChangeSummary changes = new ChangeSummary();
			Difference diff = Difference.diff("dave", "carol");
			diff.setAttribute("additionalEntBusApprovers");
			changes.setDifferences(new ArrayList<Difference>(Arrays.asList(diff)));
			workflow.put("changes", changes);
			Difference rebuilt = library.updateChangeSummary(step()).getDifferences().get(0);
			assertEquals("Custodians", rebuilt.getAttribute());
			assertEquals("Dave (EMEA)", rebuilt.getOldValue());
		} finally {
			EntitlementMgtGlobalInit.translationKeys = new ArrayList<String>();
		}
	}

	@Test
	public void plansFromTheModel() throws Exception {
		Map<String, Object> model = model("Edit", PARENT);
		// Only the display name and the membership change. The display name yields one
		// sysDisplayName request, and dropping dave yields a second plan that removes PARENT from
		// his account uid=dave,ou=people.
		MapUtil.put(model, "sys.displayName", "Everyone");
		model.put("identityMembership", list("alice", "bob", "carol"));
		List<ProvisioningPlan> plans = plans();
		ProvisioningPlan.ObjectRequest request = objectRequest(plans);
		assertEquals(ProvisioningPlan.ObjectOperation.Modify, request.getOp());
		assertEquals(1, request.getAttributeRequests().size());
		assertEquals("sysDisplayName", request.getAttributeRequests().get(0).getName());
		assertEquals("Everyone", request.getAttributeRequests().get(0).getValue());
		assertEquals(2, plans.size());
		ProvisioningPlan.AccountRequest remove = plans.get(1).getAccountRequests().get(0);
		assertEquals("dave", plans.get(1).getNativeIdentity());
		assertEquals("uid=dave,ou=people", remove.getNativeIdentity());
		assertEquals(ProvisioningPlan.Operation.Remove, remove.getAttributeRequests().get(0).getOperation());
		assertEquals(PARENT, remove.getAttributeRequests().get(0).getValue());

		// An unchanged model produces no plans at all, so plans() returns null.
		model("Edit", PARENT);
		assertNull(plans());

		// a stored entitlement without an attributes map: each attribute of the model is set
		entitlement(PARENT).setAttributes(null);
		model("Edit", PARENT).put("description", "Everyone in the company");
		request = objectRequest(plans());
		assertEquals("description", request.getAttributeRequests().get(0).getName());
		assertEquals("Everyone in the company", request.getAttributeRequests().get(0).getValue());
	}

	@Test
	public void parentListChangesAreOneSetAndRemovingEveryParentClearsIt() throws Exception {
		ManagedAttribute managers = entitlement("cn=Managers,ou=groups");
		ManagedAttribute payroll = entitlement("cn=Payroll,ou=groups");
		// payroll inherits from PARENT, so its model lists PARENT as a parent value.
		payroll.getInheritance().add(entitlement(PARENT));
		Map<String, Object> model = model("Edit", payroll.getValue());
		assertEquals(list(PARENT), model.get("inheritedGroupIds"));
		model.put("inheritedGroupIds", list(PARENT, managers.getValue()));
		// A parent change is sent as one Set of the whole new list, not as separate adds and
		// removes. Emptying the list sends a Set with a null value.
		ProvisioningPlan.AttributeRequest set = objectRequest(plans()).getAttributeRequests().get(0);
		assertEquals("parentGroups", set.getName());
		assertEquals(ProvisioningPlan.Operation.Set, set.getOperation());
		assertEquals(list(PARENT, managers.getValue()), set.getValue());

		model = model("Edit", payroll.getValue());
		model.put("inheritedGroupIds", list());
		set = objectRequest(plans()).getAttributeRequests().get(0);
		assertEquals("parentGroups", set.getName());
		assertNull(set.getValue());
	}

	@Test
	public void childrenAreAddedAndRemovedOnTheMemberAttribute() throws Exception {
		ManagedAttribute payroll = entitlement("cn=Payroll,ou=groups");
		ManagedAttribute managers = entitlement("cn=Managers,ou=groups");
		// managers inherits from PARENT, so PARENT's children start as managers.
		managers.getInheritance().add(entitlement(PARENT));
		Map<String, Object> model = model("Edit", PARENT);
		assertEquals(list(managers.getValue()), model.get("inheritingGroupIds"));
		model.put("inheritingGroupIds", list(payroll.getValue()));
		// Replacing managers with payroll gives two requests on the member attribute: an Add for
		// the new child first, then a Remove for the dropped child.
		List<ProvisioningPlan.AttributeRequest> requests = objectRequest(plans()).getAttributeRequests();
		assertEquals(2, requests.size());
		assertEquals("member", requests.get(0).getName());
		assertEquals(ProvisioningPlan.Operation.Add, requests.get(0).getOperation());
		assertEquals(list(payroll.getValue()), requests.get(0).getValue());
		assertEquals(ProvisioningPlan.Operation.Remove, requests.get(1).getOperation());
		assertEquals(list(managers.getValue()), requests.get(1).getValue());
	}

	@Test
	public void entitlementPlanExtraction() throws Exception {
		Map<String, Object> model = model("Create", GROUP);
		MapUtil.put(model, "sys.displayName", "Finance Readers");
		model.put("identityMembership", list("alice"));
		List<ProvisioningPlan> plans = plans();
		// The extracted plan is the entitlement's own Create plan, which is the first in the list.
		// It is stored as "plan", with identity provisioning on and no target aggregation for a
		// create.
		ProvisioningPlan plan = library.extractEntitlementPlanFromPlans(step());
		assertSame(plans.get(0), plan);
		assertEquals(ProvisioningPlan.ObjectOperation.Create, objectRequest(plans).getOp());
		assertSame(plan, workflow.get("plan"));
		assertEquals(true, workflow.get("provisionIdentity"));
		assertEquals(false, workflow.get("targetAggregation"));
	}

	/**
	 * A description change makes sure a plan exists. The helper returns the aggregation flag that
	 * extraction chose.
	 */
	private Object targetAggregation(String operation, String value) throws Exception {
		Map<String, Object> model = model(operation, value);
		model.put("description", "Finance share readers");
		plans();
		library.extractEntitlementPlanFromPlans(step());
		return workflow.get("targetAggregation");
	}

	@Test
	public void targetAggregationRulesInOrder() throws Exception {
		entitlement(PARENT);
		// An edit of a stored entitlement on an ordinary application is aggregated. The
		// NO_RANDOM_ACCESS feature turns that off, and clearing the features keeps it from
		// affecting the create case that follows.
		assertEquals(true, targetAggregation("Edit", PARENT));
		app.getFeatures().add(branobex.object.Application.Feature.NO_RANDOM_ACCESS);
		assertEquals(false, targetAggregation("Edit", PARENT));
		app.getFeatures().clear();
		// a new entitlement on an application that cannot provision its type is flagged and stays internal
		assertEquals(false, targetAggregation("Create", GROUP));
		assertEquals(true, objectRequest((List<ProvisioningPlan>) workflow.get("plans")).getArguments().get("noProvisioning"));
	}

	/**
	 * Keeping alice and carol out of PARENT's four members removes bob and dave, so two identity
	 * requests are queued.
	 */
	private List<Request> queue(String launcher, String identityRequestType) throws Exception {
		Map<String, Object> model = model("Edit", PARENT);
		MapUtil.put(model, "sys.displayName", "Everyone");
		model.put("identityMembership", list("alice", "carol"));
		plans();
		workflow.put("launcher", launcher);
		workflow.put("identityRequestType", identityRequestType);
		// The store keeps requests from earlier calls in the same test, so only the new ones are
		// returned.
		List<Request> before = context.getObjects(Request.class, null);
		library.executeIdentityPlans(step());
		List<Request> queued = context.getObjects(Request.class, null);
		queued.removeAll(before);
		return queued;
	}

	@Test
	public void identityPlansAreQueued() throws Exception {
		List<Request> queued = queue("alice", "Normal");
		assertEquals(2, queued.size());
		Request request = queued.get(0);
		// The name is "Remove bob-" followed by the event time in milliseconds. substring(11)
		// skips those 11 leading characters, leaving the number compared with the event date.
		assertTrue(request.getName().matches("Remove bob-\\d+"));
		assertEquals(request.getEventDate().getTime(), Long.parseLong(request.getName().substring(11)));
		assertEquals("Workflow Request", request.getDefinition().getName());
		assertEquals("bob", request.getAttribute("identityName"));
		assertEquals("CART REQUEST FEATURE", request.getAttribute("identityRequestType"));
		// The launcher alice is the entitlement owner, so the queued request needs no approval.
		assertEquals("none", request.getAttribute("approvalScheme"));
		assertEquals("EntitlementEdit", request.getAttribute("requestType"));
		assertTrue(((ProvisioningPlan) request.getAttribute("plan")).isIdentityPlan());
	}

	@Test
	public void requestTypeMappingAndImplicitOwnerApproval() throws Exception {
		// No type and Normal both map to the cart feature, and bypass maps to the manager feature.
		// Any other type is passed through unchanged. bob is not the owner, so approval stays on.
		assertEquals("CART REQUEST FEATURE", queue("bob", null).get(0).getAttribute("identityRequestType"));
		assertEquals("REQUEST MANAGER FEATURE", queue("bob", "bypass").get(0).getAttribute("identityRequestType"));
		assertEquals("Custom", queue("bob", "Custom").get(0).getAttribute("identityRequestType"));
		assertNull(queue("bob", "Normal").get(0).getAttribute("approvalScheme"));

		// bob belongs to the owning workgroup, but that counts for implicit approval only once
		// implicitApprovalIncludeWorkgroups is true. alice is not a member and still needs
		// approval.
		entitlement(PARENT).setOwner(context.getObjectByName(Identity.class, "Finance Team"));
		assertNull(queue("bob", "Normal").get(0).getAttribute("approvalScheme"));
		config.getAttributes().put("implicitApprovalIncludeWorkgroups", true);
		assertEquals("none", queue("bob", "Normal").get(0).getAttribute("approvalScheme"));
		assertNull(queue("alice", "Normal").get(0).getAttribute("approvalScheme"));
	}

	@Test
	public void changeSummaryIsRebuiltForAudit() throws Exception {
		Map<String, Object> model = model("Edit", PARENT);
		model.put("systemEntOwners", list("alice", "bob"));
		library.updateEntitlementModeler(step());
		ChangeSummary changes = new ChangeSummary();
		List<Difference> diffs = new ArrayList<Difference>();
		for (String[] change : new String[][] { { "entBusApprovers", "Finance Team", "bob" }, { "Display Name", "All Staff", "Everyone" },
				{ "member", null, "cn=Payroll,ou=groups" } }) {
			Difference diff = Difference.diff(change[1], change[2]);
			diff.setAttribute(change[0]);
			diffs.add(diff);
		}
		changes.setDifferences(diffs);
		workflow.put("changes", changes);

		// The steward difference keeps its position but is shown as Stewards, with the workgroup
		// expanded in its old value. The raw member difference is not kept, and the third entry is
		// a multi-valued Owners difference built from the model's owner change.
		List<Difference> rebuilt = library.updateChangeSummary(step()).getDifferences();
		assertEquals(3, rebuilt.size());
		assertEquals("Stewards", rebuilt.get(0).getDisplayName());
		assertEquals("bob,carol", rebuilt.get(0).getOldValue());
		assertEquals("Display Name", rebuilt.get(1).getAttribute());
		assertEquals("Owners", rebuilt.get(2).getAttribute());
		assertTrue(rebuilt.get(2).isMulti());
		assertEquals("alice,bob", rebuilt.get(2).getNewValue());
		assertEquals(list("Bob Smith"), rebuilt.get(2).getAddedValues());
	}

	@Test
	public void targetedAggregation() throws Exception {
		ManagedAttribute parent = entitlement(PARENT);
		ManagedAttribute payroll = entitlement("cn=Payroll,ou=groups");
		parent.setAttribute("description", "Everyone in the company");
		Map<String, Object> model = model("Edit", PARENT);
		// The model's native identity cn=Staff differs from the stored value. The aggregation
		// rewrites the plan's memberOf value to PARENT, copies the description and links payroll
		// as a child.
		MapUtil.put(model, "sys.nativeIdentity", "cn=Staff,ou=groups");
		MapUtil.put(model, "deltas.addedChildrens", list(payroll.getId()));
		ProvisioningPlan plan = new ProvisioningPlan();
		ProvisioningPlan.AccountRequest account = new ProvisioningPlan.AccountRequest();
		account.add(new ProvisioningPlan.AttributeRequest("memberOf", ProvisioningPlan.Operation.Add, "cn=Staff,ou=groups"));
		plan.add(account);
		workflow.put("plans", new ArrayList<ProvisioningPlan>(Arrays.asList(plan)));
		workflow.put("targetAggregation", true);

		assertEquals(parent.getId(), library.performTargetedAggregationInternalorExternal(step()));
		assertEquals(PARENT, account.getAttributeRequests().get(0).getValue());
		assertEquals("Everyone in the company", parent.getDescription("en_US"));
		assertEquals(list(PARENT), Arrays.asList(payroll.getInheritance().get(0).getValue()));

		// Without a connector the aggregation cannot run, and the step must throw instead of going
		// on quietly.
		app.setConnector(null);
		try {
			library.performTargetedAggregationInternalorExternal(step());
			fail("an aggregation that cannot run must fail the step");
		} catch (GeneralException expected) {
			assertTrue(expected.getMessage().contains("Failed to construct an instance of connector [null]"));
		}
	}

	@Test
	public void workgroupsForOwnersStewardsAndCustodians() throws Exception {
		ManagedAttribute parent = entitlement(PARENT);
		Map<String, Object> model = model("Edit", PARENT);
		model.put("systemEntOwners", list("bob", "dave"));
		MapUtil.put(model, "extended.entBusApprovers", list("Finance Team", "alice"));
		// Workgroup names follow role_application_displayName. The owner becomes the Owners
		// workgroup; the steward list expands Finance Team into bob and carol and adds alice; and
		// an empty Custodians workgroup is still created.
		library.createOrUpdateWorkgroups(step());

		assertEquals("Owners_Directory_All Staff", parent.getOwner().getName());
		assertTrue(parent.getOwner().isWorkgroup());
		assertEquals(list("bob", "dave"), EntitlementMgtUtil.getWorkGroupMemberNames(context, "Owners_Directory_All Staff"));
		assertEquals("Stewards_Directory_All Staff", parent.getAttribute("entBusApprovers"));
		assertEquals(list("alice", "bob", "carol"), EntitlementMgtUtil.getWorkGroupMemberNames(context, "Stewards_Directory_All Staff"));
		assertEquals("Custodians_Directory_All Staff", parent.getAttribute("additionalEntBusApprovers"));
		assertEquals(list(), EntitlementMgtUtil.getWorkGroupMemberNames(context, "Custodians_Directory_All Staff"));

		// A second run updates the existing Owners workgroup to the new member list.
		model.put("systemEntOwners", list("dave"));
		library.createOrUpdateWorkgroups(step());
		assertEquals(list("dave"), EntitlementMgtUtil.getWorkGroupMemberNames(context, "Owners_Directory_All Staff"));

		// without collapsing, the model lists the owner workgroup itself, which keeps its members
		config.getAttributes().put("collapseOwners", false);
		model = model("Edit", PARENT);
		assertEquals(list("Owners_Directory_All Staff"), model.get("systemEntOwners"));
		library.createOrUpdateWorkgroups(step());
		assertEquals(list("dave"), EntitlementMgtUtil.getWorkGroupMemberNames(context, "Owners_Directory_All Staff"));
	}

	@Test
	public void auditEvent() throws Exception {
		ManagedAttribute parent = entitlement(PARENT);
		Map<String, Object> model = model("Edit", PARENT);
		MapUtil.put(model, "displayOnly.comment", "Reorganisation");
		Difference name = Difference.diff("All Staff", "Everyone");
		name.setAttribute("Display Name");
		Difference owners = Difference.diff(list("alice"), list("bob"));
		owners.setDisplayName("Owners");
		owners.setAddedValues(list("Bob Smith"));
		owners.setRemovedValues(list("Alice Smith"));
		ChangeSummary changes = new ChangeSummary();
		changes.setDifferences(new ArrayList<Difference>(Arrays.asList(name, owners)));
		workflow.put("changes", changes);
		// The entitlement id, provisioning status and errors are read from the workflow and land
		// in the event's string fields.
		workflow.put("managedAttributeEntitlementId", parent.getId());
		workflow.put("entitlementProvStatus", "Failed");
		workflow.put("entitlementProvErros", "Directory unreachable");
		library.auditEntitlementRequest(step());

		List<AuditEvent> events = context.getObjects(AuditEvent.class, null);
		assertEquals(1, events.size());
		AuditEvent event = events.get(0);
		assertEquals("entmgt_audit", event.getAction());
		assertEquals("carol", event.getSource());
		assertEquals("All Staff", event.getTarget());
		assertEquals("group", event.getAttributeName());
		assertEquals(PARENT, event.getAttributeValue());
		assertEquals("Edit", event.getString1());
		assertEquals("Reorganisation", event.getString2());
		assertEquals("Failed", event.getString3());
		assertEquals("Directory unreachable", event.getString4());
		assertEquals("Everyone", event.getAttribute("Display Name"));
		// A multi-valued difference is recorded as separate added and removed attributes, keyed by
		// its display name plus a suffix.
		assertEquals("Bob Smith", event.getAttribute("Owners::added"));
		assertEquals("Alice Smith", event.getAttribute("Owners::removed"));
	}

	@Test
	public void formsReferenceTheProvisioningFormAndReadOnlyCopiesAreFlattened() throws Exception {
		model("Create", GROUP);
		// The editable form only references the provisioning form, while the confirmation copy
		// inlines its fields as read-only, optional and without scripts, and ends with a button.
		library.buildForms(step());
		Form form = (Form) workflow.get("formObj");
		assertEquals("Directory Group Form", ((FormRef) form.getItems().get(0)).getName());
		Form confirmation = (Form) workflow.get("confirmationFormObj");
		assertTrue(confirmation.isReadOnly());
		Field cn = (Field) confirmation.getItems().get(0);
		assertEquals("cn", cn.getName());
		assertTrue(cn.isReadOnly());
		assertFalse(cn.isRequired());
		assertNull(cn.getScript());
		assertTrue(confirmation.getItems().get(confirmation.getItems().size() - 1) instanceof Form.Button);
		// The stored form still has a required field, so the read-only copy does not change it.
		assertTrue(((Field) context.getObjectByName(Form.class, "Entitlement Form").getItems().get(0)).isRequired());

		// A reference to a form that cannot be found must fail with a message that names it.
		Form broken = new Form();
		FormRef missing = new FormRef();
		missing.setName("Missing Form");
		broken.getItems().add(missing);
		try {
			ManagedAttributeLibrary.getReadOnlyForm(context, broken);
			fail();
		} catch (GeneralException e) {
			assertEquals("Could not find referenced form: Missing Form", e.getMessage());
		}
	}
}
