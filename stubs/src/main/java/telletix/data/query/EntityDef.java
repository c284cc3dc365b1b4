/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project. One entity of a loaded schema: where its rows come from (provider, table, properties)
 * and which bean answers its verbs.
 */
package telletix.data.query;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

public class EntityDef {

	public static class PropertyDef {
		private final String name;
		private final String column;

		public PropertyDef(String name, String column) {
			this.name = name;
			this.column = column;
		}

		public String getName() {
			return name;
		}

		/** The table column (SQL providers) or row key (metadata provider). */
		public String getColumn() {
			return column;
		}
	}

	public static class VerbDef {
		private final String name;
		private final String method;

		public VerbDef(String name, String method) {
			this.name = name;
			this.method = method;
		}

		public String getName() {
			return name;
		}

		/** The bean method, matched ignoring case. */
		public String getMethod() {
			return method;
		}
	}

	private final String fullName;
	private final String namespace;
	private final String provider;
	private final String table;
	private final String bean;
	private final Map<String, PropertyDef> properties = new LinkedHashMap<String, PropertyDef>();
	private final Map<String, VerbDef> verbs = new LinkedHashMap<String, VerbDef>();

	public EntityDef(String fullName, String namespace, String provider, String table, String bean) {
		this.fullName = fullName;
		this.namespace = namespace;
		this.provider = provider;
		this.table = table;
		this.bean = bean;
	}

	public String getFullName() {
		return fullName;
	}

	public String getNamespace() {
		return namespace;
	}

	/** The part after the last dot, e.g. "User" for "AlertManager.User". */
	public String getName() {
		return fullName.substring(fullName.lastIndexOf('.') + 1);
	}

	public String getProvider() {
		return provider;
	}

	public String getTable() {
		return table;
	}

	public String getBean() {
		return bean;
	}

	public void addProperty(PropertyDef property) {
		properties.put(key(property.getName()), property);
	}

	public void addVerb(VerbDef verb) {
		verbs.put(key(verb.getName()), verb);
	}

	public Collection<PropertyDef> getProperties() {
		return Collections.unmodifiableCollection(properties.values());
	}

	public Collection<VerbDef> getVerbs() {
		return Collections.unmodifiableCollection(verbs.values());
	}

	public VerbDef getVerb(String name) {
		return verbs.get(key(name));
	}

	/**
	 * Resolves a property reference of a query: "Name", or qualified by the query's alias, by the
	 * full entity name or by its short name ("u.Name", "AlertManager.User.Name", "User.Name").
	 * Returns null when it names no declared property.
	 */
	public PropertyDef resolve(String reference, String alias) {
		int dot = reference.lastIndexOf('.');
		if (dot >= 0) {
			String prefix = reference.substring(0, dot);
			if (!prefix.equalsIgnoreCase(fullName) && !prefix.equalsIgnoreCase(getName())
					&& (alias == null || !prefix.equalsIgnoreCase(alias))) {
				return null;
			}
		}
		return properties.get(key(reference.substring(dot + 1)));
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}
}
