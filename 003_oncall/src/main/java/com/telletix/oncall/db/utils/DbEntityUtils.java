/*
 * Reads ids and debug text from entity references that may be Hibernate proxies, and loads proxies
 * or lazy collections on request. Ids come from a proxy's LazyInitializer or, for a plain entity,
 * from its public getId(). That getter is found by reflection once per class and cached in
 * idGetters. Debug text uses the same reflection to call a property getter on the loaded target.
 */
package com.telletix.oncall.db.utils;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.hibernate.Hibernate;
import org.hibernate.HibernateException;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;

/**
 * Helpers for entity references that may be Hibernate proxies or lazy collections. None of the id
 * helpers triggers a load, so they are safe in equals, hashCode and toString and on detached or
 * deserialized entities.
 */
public final class DbEntityUtils {

	// getId() of each entity class, looked up once.
	private static final ConcurrentMap<Class<?>, Method> idGetters = new ConcurrentHashMap<Class<?>, Method>();

	private DbEntityUtils() {
	}

	/**
	 * Returns the id of the referenced entity, or 0 for null. A proxy answers from its lazy
	 * initializer without loading; any other entity answers through its getId(), so the negative
	 * ids of unsaved placeholders come back as they are.
	 */
	public static long getLongFK(Object entity) {
		if (entity == null) {
			return 0;
		}
		if (entity instanceof HibernateProxy) {
			Serializable id = ((HibernateProxy) entity).getHibernateLazyInitializer().getIdentifier();
			// The id must be a Number, here and below, or the cast throws ClassCastException. A
			// null id reads as 0.
			return (id == null) ? 0 : ((Number) id).longValue();
		}
		Object id = invoke(idGetter(entity.getClass()), entity);
		return (id == null) ? 0 : ((Number) id).longValue();
	}

	/**
	 * Debug text for a reference: the named property when the entity is loaded, otherwise its id
	 * read without loading.
	 */
	public static String getValueOrFKDebug(Object entity, String property) {
		if (entity == null) {
			return "null";
		}
		// An unloaded proxy or collection is never touched beyond its id, so no query runs. A
		// loaded proxy is unwrapped below so that reflection sees the getters of the real class.
		if (!Hibernate.isInitialized(entity)) {
			return "(id=" + getLongFK(entity) + ")";
		}
		Object target = entity;
		if (entity instanceof HibernateProxy) {
			target = ((HibernateProxy) entity).getHibernateLazyInitializer().getImplementation();
		}
		// The property must not be empty. For example, name tries getName, then isName, and when
		// neither is public the id is printed instead.
		String suffix = Character.toUpperCase(property.charAt(0)) + property.substring(1);
		Method getter = findMethod(target.getClass(), "get" + suffix);
		if (getter == null) {
			getter = findMethod(target.getClass(), "is" + suffix);
		}
		if (getter == null) {
			return "(id=" + getLongFK(entity) + ")";
		}
		return String.valueOf(invoke(getter, target));
	}

	/**
	 * False for an uninitialized proxy or lazy collection, true for anything else.
	 */
	public static boolean isLoaded(Object o) {
		return Hibernate.isInitialized(o);
	}

	/**
	 * Loads a proxy or lazy collection while its session is open. Returns true when the object is
	 * loaded afterwards, false for null or when it cannot be loaded (no open session). An
	 * initialized proxy is serialized as its target.
	 */
	public static boolean loadIfPossible(Object o) {
		if (o == null) {
			return false;
		}
		try {
			Hibernate.initialize(o);
		} catch (HibernateException ex) {
			return false;
		}
		if (o instanceof HibernateProxy) {
			LazyInitializer li = ((HibernateProxy) o).getHibernateLazyInitializer();
			return !li.isUninitialized();
		}
		return Hibernate.isInitialized(o);
	}

	private static Method idGetter(Class<?> type) {
		Method m = idGetters.get(type);
		if (m == null) {
			m = findMethod(type, "getId");
			if (m == null) {
				throw new IllegalArgumentException("no getId() on " + type.getName());
			}
			// Concurrent first calls may both look the method up. putIfAbsent keeps one, and both
			// calls resolve the same public getter.
			idGetters.putIfAbsent(type, m);
		}
		return m;
	}

	private static Method findMethod(Class<?> type, String name) {
		try {
			// getMethod finds only public methods, inherited ones included. setAccessible lets a
			// public method of a non-public class be invoked.
			Method m = type.getMethod(name);
			m.setAccessible(true);
			return m;
		} catch (NoSuchMethodException ex) {
			return null;
		}
	}

	private static Object invoke(Method m, Object target) {
		try {
			return m.invoke(target);
		} catch (Exception ex) {
			// Both reflection failures and exceptions thrown by the getter itself are wrapped
			// here, with the original as the cause.
			throw new IllegalStateException("cannot call " + m.getName() + " on " + target.getClass().getName(), ex);
		}
	}
}
