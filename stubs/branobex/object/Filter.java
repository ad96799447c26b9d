/*
 * Stand-in for the server's API (branobex.object.Filter): a property of an object (a dotted path of
 * getters) equal to a value.
 */
package branobex.object;

import java.io.Serializable;
import java.util.Objects;

public class Filter implements Serializable {

	private static final long serialVersionUID = 1L;

	private final String property;
	private final Object value;

	private Filter(String property, Object value) {
		this.property = property;
		this.value = value;
	}

	public static Filter eq(String property, Object value) {
		return new Filter(property, value);
	}

	public boolean matches(Object object) {
		return Objects.equals(property(object, property), value);
	}

	/**
	 * The value of the property, read through its getter, "is" getter or getAttribute.
	 */
	public static Object property(Object object, String path) {
		for (String step : path.split("\\.")) {
			if (object == null) {
				return null;
			}
			String getter = Character.toUpperCase(step.charAt(0)) + step.substring(1);
			try {
				object = object.getClass().getMethod("get" + getter).invoke(object);
			} catch (NoSuchMethodException e) {
				try {
					object = object.getClass().getMethod("is" + getter).invoke(object);
				} catch (NoSuchMethodException e2) {
					object = object instanceof BranoBexObject ? ((BranoBexObject) object).getAttribute(step) : null;
				} catch (ReflectiveOperationException e2) {
					throw new IllegalArgumentException(path, e2);
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(path, e);
			}
		}
		return object;
	}
}
