/*
 * Stand-in for the server's API (branobex.api.ObjectUtil): the emails that reach an identity.
 */
package branobex.api;

import java.util.ArrayList;
import java.util.List;

import branobex.object.Identity;
import branobex.tools.GeneralException;

public class ObjectUtil {

	/**
	 * The identity's email, or for a workgroup without one its members' emails.
	 */
	public static List<String> getEffectiveEmails(BranoBexContext context, Identity identity) throws GeneralException {
		List<String> emails = new ArrayList<String>();
		if (identity.getEmail() != null) {
			emails.add(identity.getEmail());
		} else if (identity.isWorkgroup()) {
			for (Identity member : context.getObjects(Identity.class, null)) {
				if (member.isInWorkGroup(identity) && member.getEmail() != null) {
					emails.add(member.getEmail());
				}
			}
		}
		return emails;
	}
}
