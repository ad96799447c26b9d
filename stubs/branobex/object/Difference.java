/*
 * Stand-in for the server's API (branobex.object.Difference): the change of one attribute, with its old and
 * new values as strings and, for multi-valued attributes, the values added and removed.
 */
package branobex.object;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import branobex.tools.Util;

public class Difference implements Serializable {

	private static final long serialVersionUID = 1L;

	private String attribute;
	private String displayName;
	private String oldValue;
	private String newValue;
	private boolean multi;
	private List<String> addedValues;
	private List<String> removedValues;

	/**
	 * Null when the values are equal (null, an empty string and an empty list are equal, and lists
	 * are equal when they hold the same values in any order), else the difference.
	 */
	public static Difference diff(Object oldValue, Object newValue) {
		List<String> oldValues = values(oldValue);
		List<String> newValues = values(newValue);
		if (new HashSet<String>(oldValues).equals(new HashSet<String>(newValues))) {
			return null;
		}
		Difference diff = new Difference();
		diff.oldValue = string(oldValue);
		diff.newValue = string(newValue);
		diff.multi = oldValue instanceof Collection || newValue instanceof Collection;
		diff.addedValues = new ArrayList<String>(newValues);
		diff.addedValues.removeAll(oldValues);
		diff.removedValues = new ArrayList<String>(oldValues);
		diff.removedValues.removeAll(newValues);
		return diff;
	}

	private static List<String> values(Object value) {
		List<String> values = new ArrayList<String>();
		if (value instanceof Collection) {
			for (Object item : (Collection<?>) value) {
				values.add(String.valueOf(item));
			}
		} else if (value != null && !"".equals(value)) {
			values.add(value.toString());
		}
		return values;
	}

	private static String string(Object value) {
		return value instanceof Collection ? Util.listToCsv(values(value)) : value == null ? null : value.toString();
	}

	public String getAttribute() {
		return attribute;
	}

	public void setAttribute(String attribute) {
		this.attribute = attribute;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public String getOldValue() {
		return oldValue;
	}

	public void setOldValue(String oldValue) {
		this.oldValue = oldValue;
	}

	public String getNewValue() {
		return newValue;
	}

	public void setNewValue(String newValue) {
		this.newValue = newValue;
	}

	public boolean isMulti() {
		return multi;
	}

	public void setMulti(boolean multi) {
		this.multi = multi;
	}

	public List<String> getAddedValues() {
		return addedValues;
	}

	public void setAddedValues(List<String> addedValues) {
		this.addedValues = addedValues;
	}

	public List<String> getRemovedValues() {
		return removedValues;
	}

	public void setRemovedValues(List<String> removedValues) {
		this.removedValues = removedValues;
	}

	public String getAddedValuesCsv() {
		return Util.listToCsv(addedValues);
	}

	public String getRemovedValuesCsv() {
		return Util.listToCsv(removedValues);
	}

	@Override
	public String toString() {
		return (displayName != null ? displayName : attribute) + ": " + oldValue + " -> " + newValue
				+ (multi ? " (added " + addedValues + ", removed " + removedValues + ")" : "");
	}
}
