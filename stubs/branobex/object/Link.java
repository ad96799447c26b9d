/*
 * Stand-in for the server's API (branobex.object.Link): an identity's account on an application; its
 * attributes hold the account's entitlement values.
 */
package branobex.object;

public class Link extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private Application application;
	private String nativeIdentity;

	public Link(Application application, String nativeIdentity) {
		this.application = application;
		this.nativeIdentity = nativeIdentity;
	}

	public Application getApplication() {
		return application;
	}

	public String getNativeIdentity() {
		return nativeIdentity;
	}
}
