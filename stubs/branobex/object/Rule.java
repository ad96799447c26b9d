/*
 * Stand-in for the server's API (branobex.object.Rule): a named BeanShell script.
 */
package branobex.object;

public class Rule extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private String source;

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}
}
