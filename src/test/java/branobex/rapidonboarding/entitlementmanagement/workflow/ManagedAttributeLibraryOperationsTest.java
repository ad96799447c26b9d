/*
 * Drives ManagedAttributeLibrary steps, in the order a workflow calls them, against the memberOf
 * entitlement PARENT of the example world. start builds a request launched by carol and fills its
 * variables and entitlement model, and plan updates the model and builds the plans. Each test then
 * checks the plans, the extracted entitlement plan and the workflow flags. Values a step returns
 * are put into the workflow, where later steps such as extractEntitlementPlanFromPlans read them.
 */
package branobex.rapidonboarding.entitlementmanagement.workflow;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.api.ManagedAttributer;
import branobex.api.Provisioner;
import branobex.object.Application;
import branobex.object.ChangeSummary;
import branobex.object.Configuration;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.Rule;
import branobex.object.Workflow;
import branobex.rapidapponboarding.rule.EntitlementMgtUtil;
import branobex.rapidonboarding.entitlementmanagement.example.EntitlementRequestExample;
import branobex.tools.GeneralException;
import branobex.tools.MapUtil;

/**
 * The Expiring, Expired and Orphan requests and the undo and rule steps of ManagedAttributeLibrary,
 * run as a workflow runs them on the stand-in server with the shipped settings.
 */
public class ManagedAttributeLibraryOperationsTest {

	/**
	 * One library instance serves every step of a test, and each step gets its own step object
	 * built from the same workflow.
	 */
	private final ManagedAttributeLibrary library = new ManagedAttributeLibrary();
	private BranoBexContext context;

	@Before
	public void setUp() throws Exception {
		// A new world for each test, so an entitlement deleted by the Orphan or undo test is
		// present again for the next one.
		context = EntitlementRequestExample.createWorld();
	}

	/**
	 * A workflow run of the operation on the existing entitlement, with its variables initialized
	 * and its model built.
	 */
	private Workflow start(String operation) throws Exception {
		Workflow workflow = EntitlementRequestExample.newRequest(context, operation, "carol");
		// value names the existing entitlement, so the model built next holds its current state,
		// such as the four members seen in expiredRemovesEveryMember.
		workflow.put("value", EntitlementRequestExample.PARENT);
		library.initializeWorkflowVariables(EntitlementRequestExample.step(context, workflow));
		workflow.put("entitlementModel", library.getManagedAttributeModel(EntitlementRequestExample.step(context, workflow)));
		return workflow;
	}

	/**
	 * Runs updateEntitlementModeler and generatePlansReferingEntitlementModeler, keeping the plans as
	 * the workflow does.
	 */
	private List<ProvisioningPlan> plan(Workflow workflow) throws Exception {
		library.updateEntitlementModeler(EntitlementRequestExample.step(context, workflow));
		List<ProvisioningPlan> plans = library.generatePlansReferingEntitlementModeler(EntitlementRequestExample.step(context, workflow));
		// Stored as the workflow does, since extractEntitlementPlanFromPlans reads the plans from
		// the workflow.
		workflow.put("plans", plans);
		return plans;
	}

	private ManagedAttribute parent() throws GeneralException {
		// Reads the entitlement from the context each time, so after a delete it returns null.
		return ManagedAttributer.get(context, context.getObjectByName(Application.class, EntitlementRequestExample.APP), "memberOf",
				EntitlementRequestExample.PARENT);
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> model(Workflow workflow) {
		return (Map<String, Object>) workflow.get("entitlementModel");
	}

	@Test
	public void expiringSetsItsRequesterAndFormsAndNeverAggregates() throws Exception {
		Configuration configuration = EntitlementMgtUtil.getConfigurationGlobal(context);
		// Spaces around the form name are trimmed when it is copied to formName.
		configuration.setAttribute("expiringEntitlementCustomForm", " Expiring Form ");
		configuration.setAttribute("expiringEntitlementSkipConfirmation", true);
		configuration.setAttribute("expiringEntitlementCustomConfirmationForm", "Expiring Confirmation");
		String id = parent().getId();

		Workflow workflow = start("Expiring");
		assertEquals("Entitlement Expiry", workflow.get("requesterDisplayName"));
		assertEquals("Review the entitlement that is about to expire", workflow.get("expiringWorkItemDescription"));
		assertEquals("Expiring Form", workflow.get("formName"));
		assertEquals(true, workflow.get("skipConfirmationForm"));
		assertEquals("Expiring Confirmation", workflow.get("confirmationFormName"));

		// A schema attribute changed: an Edit would aggregate it back from the target.
		model(workflow).put("cn", "All Staff EMEA");
		plan(workflow);
		ProvisioningPlan plan = library.extractEntitlementPlanFromPlans(EntitlementRequestExample.step(context, workflow));
		// The Expiring request sends the change as a Modify, and targetAggregation stays false
		// even though a schema attribute changed.
		assertEquals(ProvisioningPlan.ObjectOperation.Modify, plan.getObjectRequests().get(0).getOp());
		assertEquals("Success", workflow.get("entitlementProvStatus"));
		assertEquals(false, workflow.get("targetAggregation"));
		// Without aggregation, the step still returns the entitlement's id.
		assertEquals(id, library.performTargetedAggregationInternalorExternal(EntitlementRequestExample.step(context, workflow)));
	}

	@Test
	public void expiredRemovesEveryMember() throws Exception {
		List<String> members = Arrays.asList("alice", "bob", "carol", "dave");
		String id = parent().getId();

		Workflow workflow = start("Expired");
		assertEquals("Entitlement Expiry", workflow.get("requesterDisplayName"));
		// The model starts with all four current members.
		assertEquals(members, model(workflow).get("identityMembership"));

		// A schema attribute changed: an Expired request still builds no entitlement plan.
		model(workflow).put("cn", "All Staff EMEA");
		library.updateEntitlementModeler(EntitlementRequestExample.step(context, workflow));
		// Updating the model empties the membership, records the removed members by display name,
		// and adds nothing.
		assertEquals(new ArrayList<String>(), model(workflow).get("identityMembership"));
		assertEquals(Arrays.asList("Alice Smith", "Bob Smith", "Carol Smith", "Dave Smith"), MapUtil.get(model(workflow), "sys.removedMembers"));
		assertEquals(new ArrayList<String>(), MapUtil.get(model(workflow), "sys.addedMembers"));

		// Whatever the model says, every current member is removed.
		model(workflow).put("identityMembership", new ArrayList<String>(Arrays.asList("alice", "bob")));
		List<ProvisioningPlan> plans = library.generatePlansReferingEntitlementModeler(EntitlementRequestExample.step(context, workflow));
		workflow.put("plans", plans);
		// One plan per current member, in the same order as the membership list.
		assertEquals(members.size(), plans.size());
		for (int i = 0; i < plans.size(); i++) {
			ProvisioningPlan plan = plans.get(i);
			// These are identity plans: no object request, the member as native identity, and a
			// Remove of PARENT as the first attribute request.
			assertNull(plan.getObjectRequests());
			assertEquals(members.get(i), plan.getNativeIdentity());
			ProvisioningPlan.AttributeRequest remove = plan.getAccountRequests().get(0).getAttributeRequests().get(0);
			assertEquals(ProvisioningPlan.Operation.Remove, remove.getOperation());
			assertEquals(EntitlementRequestExample.PARENT, remove.getValue());
		}

		// No entitlement plan is extracted, yet the status is Success and provisionIdentity is
		// set.
		assertNull(library.extractEntitlementPlanFromPlans(EntitlementRequestExample.step(context, workflow)));
		assertEquals("Success", workflow.get("entitlementProvStatus"));
		assertEquals(true, workflow.get("provisionIdentity"));
		assertEquals(id, library.performTargetedAggregationInternalorExternal(EntitlementRequestExample.step(context, workflow)));
	}

	@Test
	public void orphanDeletesTheEntitlement() throws Exception {
		String id = parent().getId();

		Workflow workflow = start("Orphan");
		assertEquals("Orphan Entitlement Cleanup", workflow.get("requesterDisplayName"));
		assertEquals("Review the entitlement that has no owner", workflow.get("orphanWorkItemDescription"));

		// A changed attribute is not sent: the Delete request holds no attribute requests.
		model(workflow).put("cn", "All Staff EMEA");
		List<ProvisioningPlan> plans = plan(workflow);
		// A single plan, which the extract step returns as the entitlement plan.
		assertEquals(1, plans.size());
		ProvisioningPlan plan = library.extractEntitlementPlanFromPlans(EntitlementRequestExample.step(context, workflow));
		assertEquals(plans.get(0), plan);
		ProvisioningPlan.ObjectRequest delete = plan.getObjectRequests().get(0);
		assertEquals(ProvisioningPlan.ObjectOperation.Delete, delete.getOp());
		assertEquals(EntitlementRequestExample.PARENT, delete.getNativeIdentity());
		// The Delete of PARENT carries attribute requests of null, not an empty list.
		assertNull(delete.getAttributeRequests());
		assertEquals(false, workflow.get("targetAggregation"));

		// Compiling and executing the plan removes the entitlement; aggregation afterwards still
		// returns the id read before the delete.
		new Provisioner(context, null).execute(new Provisioner(context, null).compile(plan, null));
		assertNull(parent());
		assertEquals(id, library.performTargetedAggregationInternalorExternal(EntitlementRequestExample.step(context, workflow)));
	}

	@Test
	public void undoEntitlementChangesDeletesACreatedEntitlement() throws Exception {
		// The request is taken as the one that created the existing entitlement.
		Workflow workflow = start("Create");
		// Without a ChangeSummary marking a create, nothing is undone.
		library.undoEntitlementChanges(EntitlementRequestExample.step(context, workflow));
		assertNotNull(parent());

		ChangeSummary changes = new ChangeSummary();
		changes.setCreate(true);
		workflow.put("changes", changes);
		Object model = workflow.getVariables().remove("entitlementModel");
		try {
			// With the create marked but no entitlementModel, the step throws and the entitlement
			// stays.
			library.undoEntitlementChanges(EntitlementRequestExample.step(context, workflow));
			fail("a missing model must fail the step");
		} catch (GeneralException expected) {
		}
		assertNotNull(parent());

		workflow.put("entitlementModel", model);
		// With both the change summary and the model present, the created entitlement is deleted.
		library.undoEntitlementChanges(EntitlementRequestExample.step(context, workflow));
		assertNull(parent());
	}

	@Test
	public void runWorkflowRuleRunsTheNamedRule() throws Exception {
		Rule rule = new Rule();
		rule.setName("Expiring Pre Form");
		// The rule script sees the workflow variables ruleName, entitlementModel and launcher,
		// together with context.
		rule.setSource("return context.getObjectByName(branobex.object.Rule.class, ruleName).getName() + \" \" + entitlementModel.get(\"sys\").get(\"displayName\") + \" \" + launcher;");
		context.saveObject(rule);
		Workflow workflow = start("Expiring");
		workflow.put("ruleName", "Expiring Pre Form");

		// The rule's own name, the model's display name "All Staff" and the launcher carol, joined
		// by spaces.
		assertEquals("Expiring Pre Form All Staff carol", library.runWorkflowRule(EntitlementRequestExample.step(context, workflow)));

		workflow.put("ruleName", "No Such Rule");
		try {
			// An unknown rule name throws GeneralException instead of returning a value.
			library.runWorkflowRule(EntitlementRequestExample.step(context, workflow));
			fail("an unknown rule must fail the step");
		} catch (GeneralException expected) {
		}
	}
}
