/*
 * Stand-in for the server's API (branobex.connector.Connector): reads objects from an application.
 */
package branobex.connector;

import java.util.Map;

import branobex.object.ResourceObject;
import branobex.tools.GeneralException;

public interface Connector {

	ResourceObject getObject(String objectType, String identity, Map<String, Object> options) throws GeneralException;
}
