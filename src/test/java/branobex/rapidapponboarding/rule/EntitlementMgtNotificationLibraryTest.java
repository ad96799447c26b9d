/*
 * Checks how EntitlementMgtNotificationLibrary renders email text, picks email subjects and
 * resolves email addresses. saveMapping stores a text-mapping Configuration and reloads the
 * library's cache, project builds a one-request provisioning project, and render asks for the
 * EntitlementCreate texts. A rendered result maps the application name to the Velocity output of
 * the mapped text, filled from request and application attributes. The mapping cache outlives any
 * single context, so each test saves its own mapping through saveMapping, and emptyCachedMapping
 * clears the cache once the class is done.
 */
package branobex.rapidapponboarding.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Configuration;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningPlan.AttributeRequest;
import branobex.object.ProvisioningPlan.ObjectOperation;
import branobex.object.ProvisioningPlan.ObjectRequest;
import branobex.object.ProvisioningProject;
import branobex.object.Workflow;
import branobex.rapidonboarding.entitlementmanagement.example.EntitlementRequestExample;

public class EntitlementMgtNotificationLibraryTest {

	private static final String APP = EntitlementRequestExample.APP;
	/**
	 * Name of the Configuration the library reads its text mapping from.
	 */
	private static final String MAPPING = "Configuration-Entitlement-Mgmt-EmailTextMapping";

	/**
	 * Replaces the mapping by attributes[EntitlementCreate][template][Directory][operation] = text and reloads the cache.
	 */
	private static void saveMapping(BranoBexContext context, String template, String operation, String text) throws Exception {
		Configuration mapping = context.getObjectByName(Configuration.class, MAPPING);
		if (mapping != null) {
			// Removing any earlier mapping first leaves only the new template, so a test cannot
			// pick up text saved by another.
			context.removeObject(mapping);
		}
		mapping = new Configuration();
		mapping.setName(MAPPING);
		mapping.setAttribute("EntitlementCreate", Collections.singletonMap(template,
				Collections.singletonMap(APP, Collections.singletonMap(operation, text))));
		context.saveObject(mapping);
		// Without this reload the library keeps serving the mapping it cached earlier, as
		// mappingIsCachedUntilForceLoad shows.
		EntitlementMgtNotificationLibrary.forceLoad(context);
	}

	/**
	 * One ObjectRequest on the application, with the operation and sysDisplayName = Finance Readers.
	 */
	private static ProvisioningProject project(ObjectOperation op) {
		ObjectRequest request = new ObjectRequest();
		request.setApplication(APP);
		request.setOp(op);
		request.add(new AttributeRequest("sysDisplayName", ProvisioningPlan.Operation.Set, "Finance Readers"));
		ProvisioningPlan plan = new ProvisioningPlan();
		plan.add(request);
		ProvisioningProject project = new ProvisioningProject();
		// The request's application name becomes the key of the rendered map.
		project.getPlans().add(plan);
		return project;
	}

	private static Map render(BranoBexContext context, ProvisioningProject project, String template) throws Exception {
		// EntitlementCreate selects the top-level entry of the mapping that saveMapping builds.
		return EntitlementMgtNotificationLibrary.generateDynamicTextEmailTemplate(context, project, template, "EntitlementCreate", null);
	}

	@AfterClass
	public static void emptyCachedMapping() throws Exception {
		// Loading from an empty context leaves the cache with no mapping, so templates saved here
		// do not reach other test classes.
		EntitlementMgtNotificationLibrary.forceLoad(new BranoBexContext());
	}

	@Test
	public void dynamicTextIsRenderedFromTheMappedTemplateWithRequestAndApplicationAttributes() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		context.getObjectByName(Application.class, APP).setAttribute("team", "IAM");
		// $sysDisplayName comes from the request and $team from the application, giving "Finance
		// Readers by IAM".
		saveMapping(context, "Group Created", "Create", "$sysDisplayName by $team");

		assertEquals(Collections.singletonMap(APP, "Finance Readers by IAM"), render(context, project(ObjectOperation.Create), "Group Created"));
	}

	@Test
	public void workItemAliasesAreLookedUpInTheWorkItemConfig() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		Attributes workItemConfig = new Attributes();
		workItemConfig.put("notifyEmailTemplate", "Approval Text");
		workItemConfig.put("reminderEmailTemplate", "Approval Text");
		workItemConfig.put("escalationEmailTemplate", "Approval Text");
		saveMapping(context, "Approval Text", "Create", "$sysDisplayName");
		Map expected = Collections.singletonMap(APP, "Finance Readers");
		// Each alias, whatever its case, resolves through workItemConfig to "Approval Text", which
		// is the mapped template.
		for (String alias : new String[] { "Approval", "reminder", "ESCALATION" }) {
			assertEquals(alias, expected, EntitlementMgtNotificationLibrary.generateDynamicTextEmailTemplate(context, project(ObjectOperation.Create),
					alias, "EntitlementCreate", workItemConfig, null));
		}
		// a mapped key missing from the work item config is looked up itself; no work item config keeps the alias
		saveMapping(context, "reminderEmailTemplate", "Create", "reminder $sysDisplayName");
		assertEquals(Collections.singletonMap(APP, "reminder Finance Readers"), EntitlementMgtNotificationLibrary.generateDynamicTextEmailTemplate(context,
				project(ObjectOperation.Create), "Reminder", "EntitlementCreate", new Attributes(), null));
		saveMapping(context, "Approval", "Create", "plain $sysDisplayName");
		assertEquals(Collections.singletonMap(APP, "plain Finance Readers"), EntitlementMgtNotificationLibrary.generateDynamicTextEmailTemplate(context,
				project(ObjectOperation.Create), "Approval", "EntitlementCreate", null, null));
	}

	@Test
	public void templateNameMappedInTheGlobalConfigurationIsUsedForTheLookup() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		// The name passed in, createdTemplate, is first looked up in the global configuration,
		// whose value "Group Created" names the template.
		EntitlementMgtUtil.getConfigurationGlobal(context).setAttribute("createdTemplate", "Group Created");
		saveMapping(context, "Group Created", "Create", "$sysDisplayName");

		assertEquals(Collections.singletonMap(APP, "Finance Readers"), render(context, project(ObjectOperation.Create), "createdTemplate"));
	}

	@Test
	public void requestContentsDecideTheTextAndItsValues() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		saveMapping(context, "Group Created", "Modify", "$sysDisplayName");
		ProvisioningProject project = project(null);
		ObjectRequest request = (ObjectRequest) project.getPlans().get(0).getAllRequests().get(0);
		request.add(new AttributeRequest("sysDisplayName", ProvisioningPlan.Operation.Set, null));
		ProvisioningPlan.AccountRequest account = new ProvisioningPlan.AccountRequest();
		account.setApplication(APP);
		account.setOperation(ProvisioningPlan.AccountRequest.Operation.Modify);
		account.add(new AttributeRequest("sysDisplayName", ProvisioningPlan.Operation.Set, "Account value"));
		project.getPlans().get(0).add(account);
		// no operation is looked up as Modify; a null value does not replace the earlier one; account requests give no text
		assertEquals(Collections.singletonMap(APP, "Finance Readers"), render(context, project, "Group Created"));

		// An application attribute with the same name takes precedence over the request's value.
		context.getObjectByName(Application.class, APP).setAttribute("sysDisplayName", "From Application");
		assertEquals(Collections.singletonMap(APP, "From Application"), render(context, project, "Group Created"));
	}

	@Test
	public void nothingRenderedGivesNull() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		saveMapping(context, "Group Created", "Create", "$sysDisplayName");

		// Delete has no text under "Group Created", so the result is null rather than an empty
		// map.
		assertNull(render(context, project(ObjectOperation.Delete), "Group Created"));
		// An unmapped template name gives null.
		assertNull(render(context, project(ObjectOperation.Create), "Other Template"));
		// The mapping holds only EntitlementCreate, so EntitlementEdit finds no texts.
		assertNull(EntitlementMgtNotificationLibrary.generateDynamicTextEmailTemplate(context, project(ObjectOperation.Create), "Group Created",
				"EntitlementEdit", null));
		// A null project gives null as well.
		assertNull(render(context, null, "Group Created"));
		// a request and application without attributes leave Velocity no variables
		ProvisioningProject empty = project(ObjectOperation.Create);
		((ObjectRequest) empty.getPlans().get(0).getAllRequests().get(0)).getAttributeRequests().clear();
		assertNull(render(context, empty, "Group Created"));
		// Null variables give null content.
		assertNull(EntitlementMgtNotificationLibrary.getDynamicContent(null, "Hi $who"));
	}

	@Test
	public void mappingIsCachedUntilForceLoad() throws Exception {
		BranoBexContext first = EntitlementRequestExample.createWorld();
		// The first context's mapping is loaded into the cache here.
		saveMapping(first, "Group Created", "Create", "old $sysDisplayName");
		BranoBexContext second = EntitlementRequestExample.createWorld();
		Configuration mapping = new Configuration();
		mapping.setName(MAPPING);
		mapping.setAttribute("EntitlementCreate", Collections.singletonMap("Group Created",
				Collections.singletonMap(APP, Collections.singletonMap("Create", "new $sysDisplayName"))));
		// Saved without forceLoad, so the cache still holds the first context's text.
		second.saveObject(mapping);

		// Rendering with the second context still gives the old text, so the cache does not follow
		// the context passed in.
		assertEquals(Collections.singletonMap(APP, "old Finance Readers"), render(second, project(ObjectOperation.Create), "Group Created"));
		EntitlementMgtNotificationLibrary.forceLoad(second);
		assertEquals(Collections.singletonMap(APP, "new Finance Readers"), render(second, project(ObjectOperation.Create), "Group Created"));
	}

	@Test
	public void emailSubjectPrefersTheGlobalSubjectAndIsWrittenToTheWorkflow() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		Configuration global = EntitlementMgtUtil.getConfigurationGlobal(context);
		global.setAttribute("createSubject", "Global subject");
		Workflow workflow = new Workflow();

		// The subject from the global configuration wins over the workflow subject passed in, and
		// it is also stored as the workflow's emailSubject variable.
		assertEquals("Global subject", EntitlementMgtNotificationLibrary.getEmailSubject(context, workflow, "createSubject", "Workflow subject"));
		assertEquals("Global subject", workflow.get("emailSubject"));
	}

	@Test
	public void emailSubjectFallsBackToTheWorkflowSubjectElseNull() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		// An empty global subject counts as absent.
		EntitlementMgtUtil.getConfigurationGlobal(context).setAttribute("emptySubject", "");
		Workflow workflow = new Workflow();

		assertEquals("Workflow subject", EntitlementMgtNotificationLibrary.getEmailSubject(context, workflow, "emptySubject", "Workflow subject"));
		assertEquals("Workflow subject", workflow.get("emailSubject"));
		// With neither subject present, the result is null and emailSubject keeps its earlier
		// value instead of being cleared.
		assertNull(EntitlementMgtNotificationLibrary.getEmailSubject(context, workflow, "missingSubject", ""));
		assertEquals("Workflow subject", workflow.get("emailSubject"));
	}

	@Test
	public void effectiveEmailsOfAnIdentity() throws Exception {
		// An identity name gives that identity's email.
		assertEquals("alice@example.com", EntitlementMgtNotificationLibrary.getEffectiveEmailsCsv(EntitlementRequestExample.createWorld(), "alice"));
	}

	@Test
	public void effectiveEmailsOfAWorkgroupAreItsMembersEmailsAndUnknownNamesGiveNull() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();

		// A workgroup gives its members' emails joined by commas, here bob's then carol's.
		assertEquals("bob@example.com,carol@example.com", EntitlementMgtNotificationLibrary.getEffectiveEmailsCsv(context, "Finance Team"));
		assertNull(EntitlementMgtNotificationLibrary.getEffectiveEmailsCsv(context, "nobody"));
		// An empty name is treated like an unknown one.
		assertNull(EntitlementMgtNotificationLibrary.getEffectiveEmailsCsv(context, ""));
	}
}
