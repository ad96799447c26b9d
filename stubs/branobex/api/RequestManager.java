/*
 * Stand-in for the server's API (branobex.api.RequestManager): queues a request by saving it.
 */
package branobex.api;

import branobex.object.Request;
import branobex.tools.GeneralException;

public class RequestManager {

	public static void addRequest(BranoBexContext context, Request request) throws GeneralException {
		context.saveObject(request);
	}
}
