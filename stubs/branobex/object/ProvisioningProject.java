/*
 * Stand-in for the server's API (branobex.object.ProvisioningProject): the plans a provisioning compiled.
 */
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import branobex.tools.GeneralException;

public class ProvisioningProject implements Serializable {

	private static final long serialVersionUID = 1L;

	private final List<ProvisioningPlan> plans = new ArrayList<ProvisioningPlan>();

	public List<ProvisioningPlan> getPlans() {
		return plans;
	}

	public String toXml() throws GeneralException {
		StringBuilder xml = new StringBuilder("<ProvisioningProject>");
		for (ProvisioningPlan plan : plans) {
			xml.append(plan.toXml());
		}
		return xml.append("</ProvisioningProject>").toString();
	}
}
