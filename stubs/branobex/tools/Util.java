/*
 * Stand-in for the server's API (branobex.tools.Util): conversions between objects, strings and CSV lists.
 */
package branobex.tools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class Util {

	public static boolean otob(Object o) {
		return o instanceof Boolean ? (Boolean) o : o != null && Boolean.parseBoolean(o.toString().trim());
	}

	public static int otoi(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return isEmpty(o == null ? null : o.toString().trim()) ? 0 : Integer.parseInt(o.toString().trim());
	}

	public static Object get(Map map, String key) {
		return map == null ? null : map.get(key);
	}

	public static String getString(Map map, String key) {
		Object value = get(map, key);
		return value == null ? null : value.toString();
	}

	public static boolean getBoolean(Map map, String key) {
		return otob(get(map, key));
	}

	public static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}

	public static boolean isEmpty(Collection c) {
		return c == null || c.isEmpty();
	}

	public static boolean isNotNullOrEmpty(String s) {
		return !isEmpty(s);
	}

	public static int size(Collection c) {
		return c == null ? 0 : c.size();
	}

	/**
	 * Splits on commas outside double quotes, trims each value and drops the quotes; null for null.
	 */
	public static List<String> csvToList(String csv) {
		if (csv == null) {
			return null;
		}
		List<String> values = new ArrayList<String>();
		StringBuilder value = new StringBuilder();
		boolean quoted = false;
		for (char c : csv.toCharArray()) {
			if (c == '"') {
				quoted = !quoted;
			} else if (c == ',' && !quoted) {
				values.add(value.toString().trim());
				value.setLength(0);
			} else {
				value.append(c);
			}
		}
		if (value.toString().trim().length() > 0 || !values.isEmpty()) {
			values.add(value.toString().trim());
		}
		return values;
	}

	/**
	 * Joins the values with commas; null for a null or empty list.
	 */
	public static String listToCsv(List list) {
		return listToQuotedCsv(list, '"', true, false, false);
	}

	/**
	 * Joins the values with commas. A value is quoted when it holds a comma or a quote, or always
	 * when onlyWhenNeeded is false; trim trims each value, space puts a blank after each comma.
	 */
	public static String listToQuotedCsv(List list, char quote, boolean onlyWhenNeeded, boolean trim, boolean space) {
		if (isEmpty(list)) {
			return null;
		}
		StringBuilder csv = new StringBuilder();
		for (Object item : list) {
			String value = item == null ? "" : item.toString();
			if (trim) {
				value = value.trim();
			}
			if (csv.length() > 0) {
				csv.append(space ? ", " : ",");
			}
			boolean needed = value.indexOf(',') >= 0 || value.indexOf(quote) >= 0;
			csv.append(needed || !onlyWhenNeeded ? quote + value.replace("" + quote, "") + quote : value);
		}
		return csv.toString();
	}
}
