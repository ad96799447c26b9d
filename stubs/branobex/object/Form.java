/*
 * Stand-in for the server's API (branobex.object.Form): a form of fields, sections, buttons and references
 * to other forms; as an application's provisioning form it has a usage, an object type and may reference
 * the form that holds its fields.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Form extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	public enum Type {
		Create, Update
	}

	public static class Button extends BranoBexObject implements FormItem {

		private static final long serialVersionUID = 1L;

		private String label;

		public Button(String label) {
			this.label = label;
		}

		public String getLabel() {
			return label;
		}
	}

	public static class Section extends BranoBexObject implements FormItem {

		private static final long serialVersionUID = 1L;

		private List<FormItem> items = new ArrayList<FormItem>();

		public List<FormItem> getItems() {
			return items;
		}
	}

	private List<FormItem> items = new ArrayList<FormItem>();
	private boolean readOnly;
	private Type type;
	private String objectType;
	private FormRef formRef;

	public List<FormItem> getItems() {
		return items;
	}

	public void setItems(List<FormItem> items) {
		this.items = items;
	}

	public boolean isReadOnly() {
		return readOnly;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type type) {
		this.type = type;
	}

	public String getObjectType() {
		return objectType;
	}

	public void setObjectType(String objectType) {
		this.objectType = objectType;
	}

	public FormRef getFormRef() {
		return formRef;
	}

	public void setFormRef(FormRef formRef) {
		this.formRef = formRef;
	}
}
