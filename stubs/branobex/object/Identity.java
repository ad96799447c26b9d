/*
 * Stand-in for the server's API (branobex.object.Identity): a person or a workgroup, with an email, the
 * workgroups it belongs to and its accounts (links) on applications.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Identity extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private String email;
	private boolean workgroup;
	private List<Identity> workgroups = new ArrayList<Identity>();
	private List<Link> links = new ArrayList<Link>();

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public boolean isWorkgroup() {
		return workgroup;
	}

	public void setWorkgroup(boolean workgroup) {
		this.workgroup = workgroup;
	}

	public List<Identity> getWorkgroups() {
		return workgroups;
	}

	public boolean isInWorkGroup(Identity group) {
		return group != null && workgroups.contains(group);
	}

	public List<Link> getLinks() {
		return links;
	}
}
