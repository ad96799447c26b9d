/*
 * Stand-in for the server's API (branobex.connector.ConnectorFactory). The target systems are not here, so
 * the connector it gives reads the group back from the catalog's entitlement of the application.
 */
package branobex.connector;

import java.util.Map;

import branobex.api.BranoBexContext;
import branobex.api.ManagedAttributer;
import branobex.object.Application;
import branobex.object.ManagedAttribute;
import branobex.object.ResourceObject;

public class ConnectorFactory {

	/**
	 * The application's connector, null when it names none.
	 */
	public static Connector getConnector(Application app, Map<String, Object> options) {
		if (app.getConnector() == null) {
			return null;
		}
		return (objectType, identity, opts) -> {
			ManagedAttribute ma = ManagedAttributer.get(BranoBexContext.getCurrentContext(), app, null, identity);
			if (ma == null) {
				return null;
			}
			ResourceObject group = new ResourceObject(identity, ma.getType());
			group.getAttributes().putAll(ma.getAttributes());
			return group;
		};
	}
}
