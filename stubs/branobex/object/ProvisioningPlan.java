/*
 * Stand-in for the server's API (branobex.object.ProvisioningPlan): the changes to make, as object requests
 * (on entitlements) and account requests (on an identity's accounts), each holding attribute requests.
 */
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import branobex.tools.GeneralException;

public class ProvisioningPlan implements Serializable {

	private static final long serialVersionUID = 1L;

	public enum Operation {
		Set, Add, Remove
	}

	public enum ObjectOperation {
		Create, Modify, Delete
	}

	public static class AttributeRequest implements Serializable {

		private static final long serialVersionUID = 1L;

		private String name;
		private Operation op;
		private Object value;
		private String comments;
		private Attributes<String, Object> arguments;

		public AttributeRequest() {
		}

		public AttributeRequest(String name, Operation op, Object value) {
			this.name = name;
			this.op = op;
			this.value = value;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public Operation getOperation() {
			return op;
		}

		public void setOp(Operation op) {
			this.op = op;
		}

		public Object getValue() {
			return value;
		}

		public void setValue(Object value) {
			this.value = value;
		}

		public void setComments(String comments) {
			this.comments = comments;
		}

		public Attributes<String, Object> getArguments() {
			return arguments;
		}

		public void put(String name, Object value) {
			if (arguments == null) {
				arguments = new Attributes<String, Object>();
			}
			arguments.put(name, value);
		}

		@Override
		public String toString() {
			return op + " " + name + "=" + value + (arguments != null ? " " + arguments : "");
		}
	}

	public abstract static class AbstractRequest implements Serializable {

		private static final long serialVersionUID = 1L;

		private String application;
		private String nativeIdentity;
		private Attributes<String, Object> arguments;
		private List<AttributeRequest> attributeRequests;

		public String getApplication() {
			return application;
		}

		public String getApplicationName() {
			return application;
		}

		public void setApplication(String application) {
			this.application = application;
		}

		public String getNativeIdentity() {
			return nativeIdentity;
		}

		public void setNativeIdentity(String nativeIdentity) {
			this.nativeIdentity = nativeIdentity;
		}

		public Attributes<String, Object> getArguments() {
			return arguments;
		}

		public void setArguments(Attributes<String, Object> arguments) {
			this.arguments = arguments;
		}

		public List<AttributeRequest> getAttributeRequests() {
			return attributeRequests;
		}

		public void add(AttributeRequest request) {
			if (attributeRequests == null) {
				attributeRequests = new ArrayList<AttributeRequest>();
			}
			attributeRequests.add(request);
		}

		public abstract Enum<?> getOp();

		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + getOp() + " " + application + " " + nativeIdentity + " " + attributeRequests
					+ (arguments != null && !arguments.isEmpty() ? " " + arguments : "") + "]";
		}
	}

	public static class ObjectRequest extends AbstractRequest {

		private static final long serialVersionUID = 1L;

		/**
		 * Argument telling that the object is not provisioned to the application.
		 */
		public static final String ATT_OBJ_REQ_NO_PROVISIONING = "noProvisioning";

		private String type;
		private ObjectOperation op;

		public String getType() {
			return type;
		}

		public void setType(String type) {
			this.type = type;
		}

		@Override
		public ObjectOperation getOp() {
			return op;
		}

		public void setOp(ObjectOperation op) {
			this.op = op;
		}
	}

	public static class AccountRequest extends AbstractRequest {

		private static final long serialVersionUID = 1L;

		public enum Operation {
			Create, Modify, Delete
		}

		private Operation operation;

		public Operation getOperation() {
			return operation;
		}

		public void setOperation(Operation operation) {
			this.operation = operation;
		}

		@Override
		public Operation getOp() {
			return operation;
		}
	}

	private String nativeIdentity;
	private Attributes<String, Object> arguments;
	private final List<AbstractRequest> requests = new ArrayList<AbstractRequest>();

	public String getNativeIdentity() {
		return nativeIdentity;
	}

	public void setNativeIdentity(String nativeIdentity) {
		this.nativeIdentity = nativeIdentity;
	}

	public void setArguments(Attributes<String, Object> arguments) {
		this.arguments = arguments;
	}

	public void add(AbstractRequest request) {
		requests.add(request);
	}

	public void addRequest(AbstractRequest request) {
		add(request);
	}

	public List<AbstractRequest> getAllRequests() {
		return requests;
	}

	/**
	 * The object requests, null when the plan holds none.
	 */
	public List<ObjectRequest> getObjectRequests() {
		return requests(ObjectRequest.class, null);
	}

	/**
	 * The account requests, null when the plan holds none.
	 */
	public List<AccountRequest> getAccountRequests() {
		return requests(AccountRequest.class, null);
	}

	/**
	 * The account requests on the application, null when the plan holds none.
	 */
	public List<AccountRequest> getAccountRequests(String application) {
		return requests(AccountRequest.class, application);
	}

	private <T extends AbstractRequest> List<T> requests(Class<T> kind, String application) {
		List<T> found = new ArrayList<T>();
		for (AbstractRequest request : requests) {
			if (kind.isInstance(request) && (application == null || application.equals(request.getApplication()))) {
				found.add(kind.cast(request));
			}
		}
		return found.isEmpty() ? null : found;
	}

	/**
	 * A plan for an identity's accounts: account requests and no object request.
	 */
	public boolean isIdentityPlan() {
		return getAccountRequests() != null && getObjectRequests() == null;
	}

	public String toXml() throws GeneralException {
		StringBuilder body = new StringBuilder();
		for (AbstractRequest request : requests) {
			body.append("<" + request.getClass().getSimpleName() + " op=\"" + request.getOp() + "\" application=\""
					+ BranoBexObject.escape(request.getApplication()) + "\" nativeIdentity=\"" + BranoBexObject.escape(request.getNativeIdentity()) + "\">");
			if (request.getAttributeRequests() != null) {
				for (AttributeRequest attr : request.getAttributeRequests()) {
					body.append("<AttributeRequest op=\"" + attr.getOperation() + "\" name=\"" + BranoBexObject.escape(attr.getName())
							+ "\" value=\"" + BranoBexObject.escape(attr.getValue()) + "\"/>");
				}
			}
			body.append("</" + request.getClass().getSimpleName() + ">");
		}
		return "<ProvisioningPlan nativeIdentity=\"" + BranoBexObject.escape(nativeIdentity) + "\">" + body + "</ProvisioningPlan>";
	}

	@Override
	public String toString() {
		return "ProvisioningPlan[" + (nativeIdentity != null ? nativeIdentity + " " : "") + requests + "]";
	}
}
