/*
 * Stand-in for the server's API (branobex.object.Field): an input field of a form, with its value, its
 * dynamic definitions and its validation.
 */
package branobex.object;

public class Field extends BranoBexObject implements FormItem {

	private static final long serialVersionUID = 1L;

	private boolean readOnly;
	private boolean required;
	private Object value;
	private Object script;
	private Object valueDefinition;
	private Object allowedValuesDefinition;
	private Object validationScript;
	private Object validationRule;

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public boolean isRequired() {
		return required;
	}

	public void setRequired(boolean required) {
		this.required = required;
	}

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public Object getScript() {
		return script;
	}

	public void setScript(Object script) {
		this.script = script;
	}

	public void setValueDefinition(Object valueDefinition) {
		this.valueDefinition = valueDefinition;
	}

	public void setAllowedValuesDefinition(Object allowedValuesDefinition) {
		this.allowedValuesDefinition = allowedValuesDefinition;
	}

	public void setValidationScript(Object validationScript) {
		this.validationScript = validationScript;
	}

	public void setValidationRule(Object validationRule) {
		this.validationRule = validationRule;
	}
}
