/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (SwisConfig). Holds the data providers by key and the entities of the loaded schemas,
 * and finds the bean that answers an entity's verbs in the application context.
 *
 * Schema format (read with DOM; the stand-in's own, nothing else reads it):
 *   <schema namespace="AlertManager">
 *     <entity name="AlertManager.User" provider="ocam" table="users" bean="userService">
 *       <property name="Id" column="id"/>     column defaults to the name
 *       <verb name="Create" method="create"/> method defaults to the name; matched ignoring case
 *     </entity>
 *   </schema>
 * Only declared properties can be queried and only declared verbs invoked.
 */
package telletix.data.query.processor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import telletix.data.query.EntityDef;
import telletix.data.query.IDataProvider;
import telletix.data.query.SwisException;

public class EndpointInfo {
	private final Map<String, IDataProvider> providers;
	private final Map<String, EntityDef> entities = new LinkedHashMap<String, EntityDef>();
	private ApplicationContext applicationContext;

	/**
	 * Loads the system schemas (classpath resources, in the given order), then every *.xml file of
	 * each schema directory. A missing or broken schema fails at once.
	 */
	public EndpointInfo(Map<String, IDataProvider> providers, List<String> schemaDirectories,
			List<String> systemSchemas) {
		this.providers = providers;
		for (String resource : systemSchemas) {
			InputStream in = EndpointInfo.class.getResourceAsStream(resource);
			if (in == null) {
				throw new IllegalStateException("Schema resource not found: " + resource);
			}
			load(in, resource);
		}
		for (String directory : schemaDirectories) {
			File[] files = new File(directory).listFiles();
			if (files == null) {
				throw new IllegalStateException("Schema directory not found: " + directory);
			}
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile() && file.getName().toLowerCase(Locale.ROOT).endsWith(".xml")) {
					try {
						load(new FileInputStream(file), file.getPath());
					} catch (java.io.FileNotFoundException ex) {
						throw new IllegalStateException("Schema file can't be read: " + file, ex);
					}
				}
			}
		}
	}

	public void setApplicationContext(ApplicationContext applicationContext) {
		this.applicationContext = applicationContext;
	}

	public Collection<EntityDef> getEntities() {
		return Collections.unmodifiableCollection(entities.values());
	}

	/** The entity of that full name (ignoring case), or null. */
	public EntityDef getEntity(String fullName) {
		return fullName == null ? null : entities.get(fullName.toLowerCase(Locale.ROOT));
	}

	public IDataProvider getProvider(EntityDef entity) {
		return entity.getProvider() == null ? null : providers.get(entity.getProvider());
	}

	/** The bean that answers the entity's verbs, looked up by name when first needed. */
	public Object getBean(EntityDef entity) {
		if (applicationContext == null) {
			throw new IllegalStateException("EndpointInfo has no application context");
		}
		try {
			return applicationContext.getBean(entity.getBean());
		} catch (BeansException ex) {
			throw new SwisException(500, "No bean '" + entity.getBean() + "' for entity " + entity.getFullName(), ex);
		}
	}

	private void load(InputStream in, String source) {
		Element root;
		try {
			try {
				root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
			} finally {
				in.close();
			}
		} catch (Exception ex) {
			throw new IllegalStateException("Schema can't be read: " + source, ex);
		}
		String namespace = root.getAttribute("namespace");
		NodeList entityNodes = root.getElementsByTagName("entity");
		for (int i = 0; i < entityNodes.getLength(); i++) {
			Element element = (Element) entityNodes.item(i);
			String name = element.getAttribute("name");
			if (name.isEmpty()) {
				throw new IllegalStateException("Entity without a name in " + source);
			}
			if (name.indexOf('.') < 0) {
				name = namespace + "." + name;
			}
			EntityDef entity = new EntityDef(name, namespace, attribute(element, "provider"),
					attribute(element, "table"), attribute(element, "bean"));
			NodeList children = element.getElementsByTagName("property");
			for (int j = 0; j < children.getLength(); j++) {
				Element property = (Element) children.item(j);
				String propertyName = property.getAttribute("name");
				String column = attribute(property, "column");
				entity.addProperty(new EntityDef.PropertyDef(propertyName, column == null ? propertyName : column));
			}
			children = element.getElementsByTagName("verb");
			if (children.getLength() > 0 && entity.getBean() == null) {
				throw new IllegalStateException("Entity " + name + " has verbs but no bean, in " + source);
			}
			for (int j = 0; j < children.getLength(); j++) {
				Element verb = (Element) children.item(j);
				String verbName = verb.getAttribute("name");
				String method = attribute(verb, "method");
				entity.addVerb(new EntityDef.VerbDef(verbName, method == null ? verbName : method));
			}
			if (entities.put(name.toLowerCase(Locale.ROOT), entity) != null) {
				throw new IllegalStateException("Entity " + name + " declared twice, in " + source);
			}
		}
	}

	private static String attribute(Element element, String name) {
		String value = element.getAttribute(name);
		return value.isEmpty() ? null : value;
	}
}
