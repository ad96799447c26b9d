/*
 * Stand-in for the server's API (branobex.api.Provisioner): compiles a plan into a project and applies it
 * in memory: object requests to the catalog, account requests to the accounts (links) of the plan's
 * identity. The target systems are not here.
 */
package branobex.api;

import java.util.List;

import branobex.object.Application;
import branobex.object.Attributes;
import branobex.object.Identity;
import branobex.object.Link;
import branobex.object.ManagedAttribute;
import branobex.object.ProvisioningPlan;
import branobex.object.ProvisioningProject;
import branobex.tools.GeneralException;

public class Provisioner {

	private final BranoBexContext context;

	public Provisioner(BranoBexContext context, Attributes<String, Object> arguments) {
		this.context = context;
	}

	/**
	 * A project holding the plan, null for no plan.
	 */
	public ProvisioningProject compile(ProvisioningPlan plan, Attributes<String, Object> arguments) throws GeneralException {
		if (plan == null) {
			return null;
		}
		ProvisioningProject project = new ProvisioningProject();
		project.getPlans().add(plan);
		return project;
	}

	/**
	 * Create and Modify set the entitlement from the attribute requests; Delete removes it. Account
	 * requests change the attributes of the identity's account on their application.
	 */
	public void execute(ProvisioningProject project) throws GeneralException {
		for (ProvisioningPlan plan : project.getPlans()) {
			List<ProvisioningPlan.AccountRequest> accountRequests = plan.getAccountRequests();
			Identity identity = context.getObjectByName(Identity.class, plan.getNativeIdentity());
			for (ProvisioningPlan.AccountRequest request : accountRequests != null && identity != null ? accountRequests : List.<ProvisioningPlan.AccountRequest>of()) {
				for (Link link : identity.getLinks()) {
					if (link.getApplication().getName().equals(request.getApplication())
							&& (request.getNativeIdentity() == null || request.getNativeIdentity().equals(link.getNativeIdentity()))) {
						for (ProvisioningPlan.AttributeRequest attr : request.getAttributeRequests()) {
							link.setAttribute(attr.getName(), ManagedAttributer.change(link.getAttribute(attr.getName()), attr.getOperation(), attr.getValue()));
						}
					}
				}
			}
			List<ProvisioningPlan.ObjectRequest> requests = plan.getObjectRequests();
			for (ProvisioningPlan.ObjectRequest request : requests != null ? requests : List.<ProvisioningPlan.ObjectRequest>of()) {
				Application app = context.getObjectByName(Application.class, request.getApplication());
				if (app == null) {
					throw new GeneralException("Unknown application " + request.getApplication());
				}
				ManagedAttribute ma = ManagedAttributer.get(context, app.getId(), false, null, request.getNativeIdentity(), request.getType());
				if (request.getOp() == ProvisioningPlan.ObjectOperation.Delete) {
					if (ma != null) {
						context.removeObject(ma);
					}
					continue;
				}
				if (ma == null) {
					if (request.getOp() != ProvisioningPlan.ObjectOperation.Create) {
						throw new GeneralException("No entitlement " + request.getNativeIdentity() + " on " + app.getName());
					}
					ma = ManagedAttributer.create(app, request.getType(), request.getNativeIdentity());
				}
				for (ProvisioningPlan.AttributeRequest attr : request.getAttributeRequests() != null ? request.getAttributeRequests() : List.<ProvisioningPlan.AttributeRequest>of()) {
					ManagedAttributer.set(context, ma, attr);
				}
				context.saveObject(ma);
			}
		}
	}
}
