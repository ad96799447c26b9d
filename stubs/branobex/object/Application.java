/*
 * Stand-in for the server's API (branobex.object.Application): a target application with its schemas,
 * connector features, connector name and provisioning forms.
 */
package branobex.object;

import java.util.ArrayList;
import java.util.List;

public class Application extends BranoBexObject {

	private static final long serialVersionUID = 1L;

	public enum Feature {
		GROUP_PROVISIONING, NO_RANDOM_ACCESS
	}

	private List<Schema> schemas = new ArrayList<Schema>();
	private List<Feature> features = new ArrayList<Feature>();
	private List<Form> provisioningForms = new ArrayList<Form>();
	private String connector;

	public List<Schema> getSchemas() {
		return schemas;
	}

	public Schema getSchema(String objectType) {
		for (Schema schema : schemas) {
			if (schema.getObjectType().equals(objectType)) {
				return schema;
			}
		}
		return null;
	}

	public Schema getAccountSchema() {
		return getSchema("account");
	}

	public List<Feature> getFeatures() {
		return features;
	}

	public boolean supportsFeature(Feature feature) {
		return features.contains(feature);
	}

	/**
	 * Whether objects of the schema type are provisioned to the application.
	 */
	public boolean supportsGroupProvisioning(String objectType) {
		return getSchema(objectType) != null && supportsFeature(Feature.GROUP_PROVISIONING);
	}

	public String getConnector() {
		return connector;
	}

	public void setConnector(String connector) {
		this.connector = connector;
	}

	public List<Form> getProvisioningForms() {
		return provisioningForms;
	}

	/**
	 * The provisioning form of that usage for the schema type, null when there is none.
	 */
	public Form getProvisioningForm(Form.Type type, String objectType) {
		for (Form form : provisioningForms) {
			if (form.getType() == type && objectType.equals(form.getObjectType())) {
				return form;
			}
		}
		return null;
	}
}
