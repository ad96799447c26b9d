/*
 * Checks how EntitlementMgtGlobalInit loads its public static fields from the global Configuration
 * of the example world. Every test starts from fields emptied by emptyFields, then calls one or
 * more of initGlobalVariables, initializeKeyLists and globalDefinitionVariableInit, and reads the
 * fields. restoreFields writes back every value saved before emptying, so no test leaks state to
 * later ones through the shared fields.
 */
package branobex.rapidapponboarding.rule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.object.Configuration;
import branobex.rapidonboarding.entitlementmanagement.example.EntitlementRequestExample;

public class EntitlementMgtGlobalInitTest {

	/**
	 * The public static fields are shared by the whole JVM: each test starts from empty ones and puts the
	 * old values back.
	 */
	private final Map<Field, Object> saved = new HashMap<Field, Object>();

	private BranoBexContext context;
	/**
	 * The same Configuration object the loaders read, so an attribute changed on it in a test is
	 * seen by the next loader call.
	 */
	private Configuration global;

	@Before
	public void emptyFields() throws Exception {
		for (Field field : EntitlementMgtGlobalInit.class.getFields()) {
			if (Modifier.isStatic(field.getModifiers())) {
				saved.put(field, field.get(null));
				// List fields get a fresh empty list, which the key-list loaders then fill.
				// Primitive fields keep their value, because null cannot be set on them.
				if (field.getType() == List.class) {
					field.set(null, new ArrayList<String>());
				} else if (!field.getType().isPrimitive()) {
					field.set(null, null);
				}
			}
		}
		// commitLimit is primitive and untouched by the loop, so it is given a fixed value and
		// every test starts from the same limit.
		EntitlementMgtGlobalInit.commitLimit = 1000;
		context = EntitlementRequestExample.createWorld();
		global = EntitlementMgtUtil.getConfigurationGlobal(context);
	}

	@After
	public void restoreFields() throws Exception {
		for (Map.Entry<Field, Object> e : saved.entrySet()) {
			e.getKey().set(null, e.getValue());
		}
	}

	@Test
	public void loadersFillTheFieldsFromTheShippedConfiguration() throws Exception {
		// Set true first, so the assertFalse below shows that the loaded configuration, not the
		// prior field value, decides the flag.
		EntitlementMgtGlobalInit.updateIIQMe = true;
		EntitlementMgtGlobalInit.initGlobalVariables(context);
		EntitlementMgtGlobalInit.initializeKeyLists(context);
		EntitlementMgtGlobalInit.globalDefinitionVariableInit(context);

		assertFalse(EntitlementMgtGlobalInit.updateIIQMe);
		assertEquals(Arrays.asList("entBusApprovers", "additionalEntBusApprovers"), EntitlementMgtGlobalInit.commaSeparatedKeys);
		assertEquals(Arrays.asList("entBusApprovers", "additionalEntBusApprovers"), EntitlementMgtGlobalInit.approverKeys);
		// translationKeys comes out empty after loading.
		assertTrue(EntitlementMgtGlobalInit.translationKeys.isEmpty());
		assertEquals("Inherited Entitlements", EntitlementMgtGlobalInit.inheritedEntGroupNames);
		assertEquals("Inheriting Entitlements", EntitlementMgtGlobalInit.inheritingEntGroupNames);
		assertEquals("Owners", EntitlementMgtGlobalInit.ownersDisplayName);
		assertEquals("Stewards", EntitlementMgtGlobalInit.stewardsDisplayName);
		assertEquals("Custodians", EntitlementMgtGlobalInit.custodiansDisplayName);
		assertEquals("Members", EntitlementMgtGlobalInit.membersDisplayName);
	}

	@Test
	public void selfServiceFlagsThatAreNotDefinedTakeTheirDefaults() throws Exception {
		// Both fields are set opposite to the result expected below, so the asserts show the
		// defaults were written rather than kept: selfCampaign becomes true and updateIIQMe false.
		EntitlementMgtGlobalInit.selfCampaign = false;
		EntitlementMgtGlobalInit.updateIIQMe = true;
		global.getAttributes().remove("selfCampaign");
		global.getAttributes().remove("updateIIQMe");
		// An explicit FALSE is read as given.
		global.setAttribute("createIIQMe", Boolean.FALSE);
		EntitlementMgtGlobalInit.initGlobalVariables(context);

		assertTrue(EntitlementMgtGlobalInit.selfCampaign);
		assertFalse(EntitlementMgtGlobalInit.createIIQMe);
		assertFalse(EntitlementMgtGlobalInit.updateIIQMe);
	}

	@Test
	public void commitLimitIsReadElseKeepsTheCurrentValue() throws Exception {
		global.setAttribute("commitLimit", "250");
		EntitlementMgtGlobalInit.initGlobalVariables(context);
		assertEquals(250, EntitlementMgtGlobalInit.commitLimit);

		// An unparsable value, and then a missing one, both leave the earlier 250 in place instead
		// of resetting it.
		global.setAttribute("commitLimit", "not a number");
		EntitlementMgtGlobalInit.initGlobalVariables(context);
		assertEquals(250, EntitlementMgtGlobalInit.commitLimit);

		global.getAttributes().remove("commitLimit");
		EntitlementMgtGlobalInit.initGlobalVariables(context);
		assertEquals(250, EntitlementMgtGlobalInit.commitLimit);
	}

	@Test
	public void listsAreLoadedOnceAndOnlyFromLists() throws Exception {
		List<String> loaded = new ArrayList<String>(Arrays.asList("loaded"));
		// A list that already holds entries is kept as the same instance rather than reloaded.
		EntitlementMgtGlobalInit.commaSeparatedKeys = loaded;
		// A plain string is not taken as a list, so translationKeys stays empty.
		global.setAttribute("translationKeys", "entBusApprovers");
		EntitlementMgtGlobalInit.initializeKeyLists(context);

		assertSame(loaded, EntitlementMgtGlobalInit.commaSeparatedKeys);
		assertTrue(EntitlementMgtGlobalInit.translationKeys.isEmpty());
		assertEquals(Arrays.asList("entBusApprovers", "additionalEntBusApprovers"), EntitlementMgtGlobalInit.approverKeys);
	}

	@Test
	public void firstDisplayNameWinsAndNonStringsAreSkipped() throws Exception {
		// A display name that is already set is not overwritten by the configuration.
		EntitlementMgtGlobalInit.ownersDisplayName = "Earlier Owners";
		// A Boolean in memberDisplayNames is skipped, so membersDisplayName stays null while the
		// other names still load.
		global.setAttribute("memberDisplayNames", Boolean.TRUE);
		EntitlementMgtGlobalInit.globalDefinitionVariableInit(context);

		assertEquals("Earlier Owners", EntitlementMgtGlobalInit.ownersDisplayName);
		assertNull(EntitlementMgtGlobalInit.membersDisplayName);
		assertEquals("Stewards", EntitlementMgtGlobalInit.stewardsDisplayName);
	}
}
