/*
 * Stand-in for the server's API (branobex.server.Auditor): the audit actions that are enabled, and the
 * events logged, saved in the current context.
 */
package branobex.server;

import java.util.HashSet;
import java.util.Set;

import branobex.api.BranoBexContext;
import branobex.object.AuditEvent;

public class Auditor {

	private static final Set<String> enabledActions = new HashSet<String>();

	public static void enable(String action) {
		enabledActions.add(action);
	}

	public static boolean isEnabled(String action) {
		return enabledActions.contains(action);
	}

	public static void log(AuditEvent event) {
		BranoBexContext.getCurrentContext().saveObject(event);
	}
}
