/*
 * Stand-in for the server's API (branobex.object.RequestDefinition): the kind of a queued request.
 */
package branobex.object;

public class RequestDefinition extends BranoBexObject {

	private static final long serialVersionUID = 1L;
}
