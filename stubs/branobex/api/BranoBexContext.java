/*
 * Stand-in for the server's API (branobex.api.BranoBexContext): the server's object store, kept in memory.
 * It finds objects by id or name, searches them with filters, runs BeanShell rules and imports settings
 * from XML. The context made last is the current one.
 */
package branobex.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import branobex.object.Attributes;
import branobex.object.BranoBexObject;
import branobex.object.Configuration;
import branobex.object.Filter;
import branobex.object.ObjectAttribute;
import branobex.object.ObjectConfig;
import branobex.object.QueryOptions;
import branobex.object.Resolver;
import branobex.object.Rule;
import branobex.tools.GeneralException;
import bsh.EvalError;
import bsh.Interpreter;

public class BranoBexContext implements Resolver {

	private static BranoBexContext current;

	private final Map<Class<?>, Map<String, BranoBexObject>> objects = new LinkedHashMap<Class<?>, Map<String, BranoBexObject>>();

	public BranoBexContext() {
		current = this;
	}

	public static BranoBexContext getCurrentContext() {
		return current;
	}

	/**
	 * Stores the object, giving it an id when it has none.
	 */
	public void saveObject(BranoBexObject object) {
		if (object.getId() == null) {
			object.setId(UUID.randomUUID().toString().replace("-", ""));
		}
		objects.computeIfAbsent(object.getClass(), c -> new LinkedHashMap<String, BranoBexObject>()).put(object.getId(), object);
	}

	public void removeObject(BranoBexObject object) {
		objects.getOrDefault(object.getClass(), new LinkedHashMap<String, BranoBexObject>()).remove(object.getId());
	}

	@Override
	public <T extends BranoBexObject> T getObjectById(Class<T> cls, String id) throws GeneralException {
		return id == null ? null : cls.cast(objects.getOrDefault(cls, new LinkedHashMap<String, BranoBexObject>()).get(id));
	}

	@Override
	public <T extends BranoBexObject> T getObjectByName(Class<T> cls, String name) throws GeneralException {
		QueryOptions ops = new QueryOptions();
		ops.add(Filter.eq("name", name));
		List<T> found = name == null ? new ArrayList<T>() : getObjects(cls, ops);
		return found.isEmpty() ? null : found.get(0);
	}

	public <T extends BranoBexObject> T getObject(Class<T> cls, String idOrName) throws GeneralException {
		T object = getObjectById(cls, idOrName);
		return object != null ? object : getObjectByName(cls, idOrName);
	}

	/**
	 * The stored objects of the class that match every filter of the options (all of them for null).
	 */
	public <T extends BranoBexObject> List<T> getObjects(Class<T> cls, QueryOptions ops) throws GeneralException {
		List<T> found = new ArrayList<T>();
		for (BranoBexObject object : objects.getOrDefault(cls, new LinkedHashMap<String, BranoBexObject>()).values()) {
			boolean matches = true;
			for (Filter filter : ops != null ? ops.getFilters() : new ArrayList<Filter>()) {
				matches &= filter.matches(object);
			}
			if (matches) {
				found.add(cls.cast(object));
			}
		}
		return found;
	}

	/**
	 * One row per matching object, holding the value of the property.
	 */
	public Iterator<Object[]> search(Class<? extends BranoBexObject> cls, QueryOptions ops, String property) throws GeneralException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (BranoBexObject object : getObjects(cls, ops)) {
			rows.add(new Object[] { Filter.property(object, property) });
		}
		return rows.iterator();
	}

	/**
	 * Objects are held in memory only, so there is no session cache to release.
	 */
	public void decache(Object object) {
	}

	/**
	 * Saved objects are stored at once, so there is nothing left to commit.
	 */
	public void commitTransaction() throws GeneralException {
	}

	/**
	 * Runs the rule's BeanShell source with each argument as a variable and returns its result.
	 */
	public Object runRule(Rule rule, Map<String, Object> arguments) throws GeneralException {
		try {
			Interpreter interpreter = new Interpreter();
			for (Map.Entry<String, Object> e : arguments.entrySet()) {
				interpreter.set(e.getKey(), e.getValue());
			}
			return interpreter.eval(rule.getSource());
		} catch (EvalError e) {
			throw new GeneralException(e);
		}
	}

	/**
	 * Saves the Configuration and ObjectConfig objects of an XML file. A configuration's entries hold
	 * a value attribute (a string) or one String, Boolean, Integer, List or Map element.
	 */
	public void importObjects(InputStream xml) throws GeneralException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xml).getDocumentElement();
			for (Element element : children(root)) {
				BranoBexObject object;
				if (element.getTagName().equals("Configuration")) {
					object = new Configuration();
					object.setAttributes(entries(element));
				} else if (element.getTagName().equals("ObjectConfig")) {
					ObjectConfig config = new ObjectConfig();
					for (Element attribute : children(element)) {
						config.getObjectAttributes().add(new ObjectAttribute(attribute.getAttribute("name"), attribute.getAttribute("displayName")));
					}
					object = config;
				} else {
					throw new GeneralException("Cannot import " + element.getTagName());
				}
				object.setName(element.getAttribute("name"));
				saveObject(object);
			}
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new GeneralException(e);
		}
	}

	private static List<Element> children(Element element) {
		List<Element> children = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				children.add((Element) node);
			}
		}
		return children;
	}

	private static Attributes<String, Object> entries(Element element) {
		Attributes<String, Object> entries = new Attributes<String, Object>();
		for (Element entry : children(element)) {
			entries.put(entry.getAttribute("key"), entry.hasAttribute("value") ? entry.getAttribute("value") : value(children(entry).get(0)));
		}
		return entries;
	}

	private static Object value(Element element) {
		String text = element.getTextContent().trim();
		switch (element.getTagName()) {
		case "Boolean":
			return Boolean.valueOf(text);
		case "Integer":
			return Integer.valueOf(text);
		case "List":
			List<Object> list = new ArrayList<Object>();
			for (Element item : children(element)) {
				list.add(value(item));
			}
			return list;
		case "Map":
			return entries(element);
		default:
			return text;
		}
	}
}
