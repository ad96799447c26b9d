/*
 * Checks how EntAttributeReaderUtil reads identity properties, extended attributes and application
 * attributes into delimited strings, using objects from EntitlementRequestExample's world. Each
 * value found is followed by the delimiter, so a non-empty result ends with it, while a null
 * delimiter adds none. Values that are empty, null or absent add nothing.
 */
package branobex.rapidapponboarding.rule;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.object.Application;
import branobex.object.Identity;
import branobex.rapidonboarding.entitlementmanagement.example.EntitlementRequestExample;

public class EntAttributeReaderUtilTest {

	@Test
	public void identityPropertiesAreJoinedWithTheDelimiter() throws Exception {
		Identity alice = EntitlementRequestExample.createWorld().getObjectByName(Identity.class, "alice");

		assertEquals("alice@example.com;Alice Smith;", EntAttributeReaderUtil.getPropertiesForIdentity("email,displayName", alice, ";"));
	}

	@Test
	public void propertiesUseIsGettersAndSkipEmptyMissingAndNullValues() throws Exception {
		Identity team = EntitlementRequestExample.createWorld().getObjectByName(Identity.class, "Finance Team");

		// workgroup is read through its is-getter as "true". The empty name, the null email and
		// phone add nothing, and the two name entries leave "Finance Team" in the result once.
		assertEquals("true,Finance Team,", EntAttributeReaderUtil.getPropertiesForIdentity("workgroup,,email,phone, name,name", team, ","));
		// With the true flag and a null delimiter, the single value stands alone with nothing
		// appended.
		assertEquals("true", EntAttributeReaderUtil.getObjectData("workgroup", team, true, null));
		assertEquals("Finance Team|", EntAttributeReaderUtil.getObjectData("name", team, true, "|"));
		assertEquals("", EntAttributeReaderUtil.getObjectData("email", team, true, "|"));
	}

	@Test
	public void extendedAttributesAreJoinedWithTheDelimiter() throws Exception {
		Identity alice = EntitlementRequestExample.createWorld().getObjectByName(Identity.class, "alice");
		alice.setAttribute("department", "Finance");
		alice.setAttribute("costCenter", 42);

		// The Integer 42 is written as "42"; the empty name and the missing location are skipped.
		assertEquals("Finance,42,", EntAttributeReaderUtil.getExtendedAttributeValuesForIdentity("department,,location,costCenter", alice, ","));
		// An empty name list with a null object gives an empty string.
		assertEquals("", EntAttributeReaderUtil.getObjectData(Arrays.<String>asList(), null, false, ","));
	}

	@Test
	public void singleAttributeReadsApplicationsAsStringsAndOtherObjectsAsValues() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		Application app = context.getObjectByName(Application.class, EntitlementRequestExample.APP);
		app.setAttribute("regions", Arrays.asList("a", "b"));
		Identity alice = context.getObjectByName(Identity.class, "alice");
		alice.setAttribute("regions", Arrays.asList("a", "b"));

		// An application's list attribute is joined as "a,b", while the same list on an identity
		// is written through its toString() as "[a, b]" before the delimiter.
		assertEquals("a,b", EntAttributeReaderUtil.getObjectData("regions", app, false, null));
		assertEquals("[a, b];", EntAttributeReaderUtil.getObjectData("regions", alice, false, ";"));
		assertEquals("", EntAttributeReaderUtil.getObjectData("missing", app, false, ";"));
	}
}
