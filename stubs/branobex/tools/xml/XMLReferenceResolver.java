/*
 * Stand-in for the server's API (branobex.tools.xml.XMLReferenceResolver): resolves named object references.
 */
package branobex.tools.xml;

import branobex.object.BranoBexObject;
import branobex.tools.GeneralException;

public interface XMLReferenceResolver {

	<T extends BranoBexObject> T getObjectByName(Class<T> cls, String name) throws GeneralException;
}
