/*
 * Stand-in for the server's API (branobex.object.Workflow): a workflow and the variables of its run.
 */
package branobex.object;

public class Workflow extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private Attributes<String, Object> variables = new Attributes<String, Object>();

	public Attributes<String, Object> getVariables() {
		return variables;
	}

	public Object get(String name) {
		return variables.get(name);
	}

	public void put(String name, Object value) {
		variables.put(name, value);
	}
}
