/*
 * Stand-in for the server's API (branobex.workflow.WorkflowContext): what a workflow step is given, the
 * context, the running workflow and the step's arguments.
 */
package branobex.workflow;

import branobex.api.BranoBexContext;
import branobex.object.Attributes;
import branobex.object.Workflow;

public class WorkflowContext {

	private final BranoBexContext context;
	private final Workflow workflow;
	private final Attributes<String, Object> arguments;

	public WorkflowContext(BranoBexContext context, Workflow workflow, Attributes<String, Object> arguments) {
		this.context = context;
		this.workflow = workflow;
		this.arguments = arguments;
	}

	public BranoBexContext getBranoBexContext() {
		return context;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	public Attributes<String, Object> getArguments() {
		return arguments;
	}

	public void setVariable(String name, Object value) {
		workflow.put(name, value);
	}
}
