/*
 * Stand-in for the server's API (branobex.object.AuditEvent): one audited action, with its attributes.
 */
package branobex.object;

public class AuditEvent extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	private String action;
	private String source;
	private String target;
	private String application;
	private String attributeName;
	private String attributeValue;
	private String string1;
	private String string2;
	private String string3;
	private String string4;

	public String getAction() {
		return action;
	}

	public void setAction(String action) {
		this.action = action;
	}

	public String getSource() {
		return source;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public String getTarget() {
		return target;
	}

	public void setTarget(String target) {
		this.target = target;
	}

	public String getApplication() {
		return application;
	}

	public void setApplication(String application) {
		this.application = application;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public void setAttributeValue(String attributeValue) {
		this.attributeValue = attributeValue;
	}

	public String getString1() {
		return string1;
	}

	public void setString1(String string1) {
		this.string1 = string1;
	}

	public String getString2() {
		return string2;
	}

	public void setString2(String string2) {
		this.string2 = string2;
	}

	public String getString3() {
		return string3;
	}

	public void setString3(String string3) {
		this.string3 = string3;
	}

	public String getString4() {
		return string4;
	}

	public void setString4(String string4) {
		this.string4 = string4;
	}

	@Override
	public String toString() {
		return "AuditEvent[" + action + " " + target + " by " + source + ": " + string1 + ", " + string3 + ", " + getAttributes() + "]";
	}
}
