/*
 * Stand-in for the server's API (branobex.object.ChangeSummary): the differences a request makes to an
 * object, and whether it creates it.
 */
package branobex.object;

import java.io.Serializable;
import java.util.List;

public class ChangeSummary implements Serializable {

	private static final long serialVersionUID = 1L;

	private boolean create;
	private List<Difference> differences;

	public boolean isCreate() {
		return create;
	}

	public void setCreate(boolean create) {
		this.create = create;
	}

	public List<Difference> getDifferences() {
		return differences;
	}

	public void setDifferences(List<Difference> differences) {
		this.differences = differences;
	}

	@Override
	public String toString() {
		return "ChangeSummary[create=" + create + ", " + differences + "]";
	}
}
