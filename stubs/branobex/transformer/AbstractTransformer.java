/*
 * Stand-in for the server's API (branobex.transformer.AbstractTransformer): turns an object into a map
 * model, with its base fields under "sys".
 */
package branobex.transformer;

import java.util.Map;

import branobex.api.BranoBexContext;
import branobex.object.BranoBexObject;
import branobex.tools.GeneralException;

public abstract class AbstractTransformer<T> {

	protected BranoBexContext context;

	private Map<String, Object> options;

	public abstract Map<String, Object> toMap(T object) throws GeneralException;

	public Map<String, Object> getOptions() {
		return options;
	}

	public void setOptions(Map<String, Object> options) {
		this.options = options;
	}

	/**
	 * Writes id, name, owner (the owner's name), transformerClass and transformerOptions.
	 */
	protected void appendBaseBranoBexObjectInfo(BranoBexObject object, Map<String, Object> sys) {
		sys.put("id", object.getId());
		sys.put("name", object.getName());
		sys.put("owner", object.getOwner() != null ? object.getOwner().getName() : null);
		sys.put("transformerClass", getClass().getName());
		sys.put("transformerOptions", options);
	}
}
