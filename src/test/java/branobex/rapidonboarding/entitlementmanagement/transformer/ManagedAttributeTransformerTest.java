package branobex.rapidonboarding.entitlementmanagement.transformer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import branobex.api.BranoBexContext;
import branobex.api.ManagedAttributer;
import branobex.object.Application;
import branobex.object.ManagedAttribute;
import branobex.rapidonboarding.entitlementmanagement.example.EntitlementRequestExample;
import branobex.tools.MapUtil;

public class ManagedAttributeTransformerTest {

	@Test
	public void toMapBuildsTheModelOfAnEntitlement() throws Exception {
		BranoBexContext context = EntitlementRequestExample.createWorld();
		ManagedAttribute parent = ManagedAttributer.get(context, context.getObjectByName(Application.class, EntitlementRequestExample.APP), "memberOf",
				EntitlementRequestExample.PARENT);
		parent.setAttribute("entBusApprovers", "Finance Team");
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("includeMembership", true);
		options.put("includePrevious", true);
		options.put("createOwnersWorkGroup", true);
		options.put("createApproversWorkGroup", true);
		options.put("collapseApprovers", true);

		Map<String, Object> model = new ManagedAttributeTransformer(context, options).toMap(parent);

		assertEquals("All Staff", MapUtil.get(model, "sys.displayName"));
		assertEquals(parent.getId(), MapUtil.get(model, "sys.id"));
		assertEquals(EntitlementRequestExample.APP, MapUtil.get(model, "sys.application.name"));
		assertEquals("alice", MapUtil.get(model, "sys.owner"));
		assertEquals(Arrays.asList("alice"), model.get("systemEntOwners"));
		assertEquals(Arrays.asList("alice", "bob", "carol", "dave"), model.get("identityMembership"));
		assertEquals(Arrays.asList("bob", "carol"), MapUtil.get(model, "extended.entBusApprovers"));
		assertEquals("All Staff", MapUtil.get(model, "previous.sys.displayName"));
		assertNull(MapUtil.get(model, "previous.previous"));
	}
}
