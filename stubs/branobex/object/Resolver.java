/*
 * Stand-in for the server's API (branobex.object.Resolver): resolves object references by id or name.
 */
package branobex.object;

import branobex.tools.GeneralException;
import branobex.tools.xml.XMLReferenceResolver;

public interface Resolver extends XMLReferenceResolver {

	<T extends BranoBexObject> T getObjectById(Class<T> cls, String id) throws GeneralException;
}
