/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (SwisConfig, SwisServiceController). Invokes verbs and runs queries.
 *
 * A verb call finds the entity in the loaded schemas, checks the verb is declared there, takes the
 * entity's bean from the application context and the bean's public method of that name (ignoring
 * case) and argument count, converts each JSON argument to the parameter's declared type with
 * Jackson 1, and calls the method on the bean as the context holds it (its Spring proxy), so that
 * @PreAuthorize and @Transactional apply. What the method throws comes out unchanged.
 */
package telletix.informationservice.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.type.TypeFactory;
import org.springframework.util.ClassUtils;

import telletix.data.query.EntityDef;
import telletix.data.query.SwisException;
import telletix.data.query.processor.EndpointInfo;
import telletix.data.query.processor.QueryProcessor;

public class InformationService {
	private final QueryProcessor queryProcessor;
	private final ObjectMapper mapper = new ObjectMapper()
			.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);

	public InformationService(QueryProcessor queryProcessor) {
		this.queryProcessor = queryProcessor;
	}

	public List<Map<String, Object>> query(String query, Map<String, Object> parameters) {
		return queryProcessor.query(query, parameters);
	}

	public Object invoke(String entityName, String verbName, List<Object> arguments) throws Throwable {
		EndpointInfo endpoint = queryProcessor.getEndpointInfo();
		EntityDef entity = endpoint.getEntity(entityName);
		if (entity == null) {
			throw new SwisException(404, "Entity " + entityName + " not found");
		}
		EntityDef.VerbDef verb = entity.getVerb(verbName);
		if (verb == null) {
			throw new SwisException(404, "Verb " + verbName + " not found on entity " + entity.getFullName());
		}
		List<Object> args = arguments == null ? Collections.emptyList() : arguments;
		Object bean = endpoint.getBean(entity);
		Method method = findMethod(ClassUtils.getUserClass(bean), entity, verb, args.size());

		Type[] types = method.getGenericParameterTypes();
		Object[] values = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			Object arg = args.get(i);
			if (arg == null && method.getParameterTypes()[i].isPrimitive()) {
				throw new SwisException(400, "Argument " + (i + 1) + " of " + entity.getFullName() + "." + verb.getName()
						+ " must not be null");
			}
			try {
				values[i] = mapper.convertValue(arg, TypeFactory.defaultInstance().constructType(types[i]));
			} catch (IllegalArgumentException ex) {
				throw new SwisException(400, "Argument " + (i + 1) + " of " + entity.getFullName() + "." + verb.getName()
						+ " can't be read: " + ex.getMessage(), ex);
			}
		}

		try {
			return method.invoke(bean, values);
		} catch (InvocationTargetException ex) {
			throw ex.getTargetException();
		}
	}

	private static Method findMethod(Class<?> type, EntityDef entity, EntityDef.VerbDef verb, int argumentCount) {
		List<Method> named = new ArrayList<Method>();
		Method found = null;
		for (Method method : type.getMethods()) {
			if (method.getName().equalsIgnoreCase(verb.getMethod()) && !Modifier.isStatic(method.getModifiers())
					&& !method.isBridge()) {
				named.add(method);
				if (method.getParameterTypes().length == argumentCount) {
					if (found != null) {
						throw new SwisException(500, "Verb " + entity.getFullName() + "." + verb.getName() + " is ambiguous");
					}
					found = method;
				}
			}
		}
		if (named.isEmpty()) {
			throw new SwisException(500, "Verb " + entity.getFullName() + "." + verb.getName() + " has no method on "
					+ type.getName());
		}
		if (found == null) {
			throw new SwisException(400, "Verb " + entity.getFullName() + "." + verb.getName() + " takes "
					+ named.get(0).getParameterTypes().length + " arguments, not " + argumentCount);
		}
		return found;
	}
}
