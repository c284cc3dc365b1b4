/*
 * Marshals JAXB-bound objects to XML strings and reads them back. Every call goes through
 * getContext, which builds a JAXBContext for a class on first use and caches it. Marshallers and
 * unmarshallers are created fresh for each call, because only the context is meant to be shared
 * between threads.
 */
package com.telletix.oncall.xmlutils;

import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.JAXBIntrospector;
import javax.xml.bind.Unmarshaller;

/**
 * Converts the JAXB-bound XML data of entities to and from text. One JAXBContext is kept per
 * class; a context built from an abstract base reaches its subtypes through @XmlSeeAlso.
 */
public final class EntityXmlUtils {

	private static final ConcurrentMap<Class<?>, JAXBContext> contexts = new ConcurrentHashMap<Class<?>, JAXBContext>();

	private EntityXmlUtils() {
	}

	/**
	 * The object's class must be an XML root element.
	 */
	public static String object2xml(Object o) throws JAXBException {
		StringWriter writer = new StringWriter();
		getContext(o.getClass()).createMarshaller().marshal(o, writer);
		return writer.toString();
	}

	public static <T> T xml2object(Class<T> c, String xml) throws JAXBException {
		Unmarshaller unmarshaller = getContext(c).createUnmarshaller();
		// JAXBIntrospector.getValue unwraps a JAXBElement, so a wrapped element also returns the
		// bound object. A root of another type makes the cast throw ClassCastException.
		return c.cast(JAXBIntrospector.getValue(unmarshaller.unmarshal(new StringReader(xml))));
	}

	public static <T> T xml2object(Class<T> c, InputStream in) throws JAXBException {
		Unmarshaller unmarshaller = getContext(c).createUnmarshaller();
		return c.cast(JAXBIntrospector.getValue(unmarshaller.unmarshal(in)));
	}

	private static JAXBContext getContext(Class<?> c) throws JAXBException {
		JAXBContext context = contexts.get(c);
		if (context == null) {
			context = JAXBContext.newInstance(c);
			// Two threads may build a context for the same class at once. Each uses its own
			// context, and only one of them is kept.
			contexts.putIfAbsent(c, context);
		}
		return context;
	}
}
