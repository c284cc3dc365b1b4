/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (SwisConfig). Answers the Metadata.* entities (Metadata.xml) from the loaded schemas:
 * Metadata.Entity, Metadata.Property and Metadata.Verb. The select list names properties only;
 * WHERE may only be "Property = literal|@param [AND ...]"; ORDER BY is refused.
 */
package telletix.informationservice.providers.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import telletix.data.query.EntityDef;
import telletix.data.query.IDataProvider;
import telletix.data.query.SwisException;
import telletix.data.query.SwqlQuery;
import telletix.data.query.SwqlQuery.SelectItem;
import telletix.data.query.SwqlQuery.Token;
import telletix.data.query.SwqlQuery.TokenType;
import telletix.data.query.processor.EndpointInfo;

public class MetadataProvider implements IDataProvider {

	@Override
	public List<Map<String, Object>> query(EndpointInfo endpoint, EntityDef entity, SwqlQuery query,
			Map<String, Object> parameters) {
		if (!query.getOrderBy().isEmpty()) {
			throw new SwisException(400, "ORDER BY is not supported on " + entity.getFullName());
		}
		List<String> keys = new ArrayList<String>();
		for (SelectItem item : query.getItems()) {
			keys.add(column(entity, query, item.getTokens().size() == 1 ? item.getTokens().get(0) : null));
		}
		Map<String, Object> conditions = conditions(entity, query, parameters);

		Set<List<Object>> seen = new LinkedHashSet<List<Object>>();
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> source : rows(endpoint, entity)) {
			if (query.getTop() >= 0 && rows.size() >= query.getTop()) {
				break;
			}
			if (!matches(source, conditions)) {
				continue;
			}
			Map<String, Object> row = new LinkedHashMap<String, Object>();
			List<Object> values = new ArrayList<Object>();
			for (int i = 0; i < keys.size(); i++) {
				row.put(query.getItems().get(i).getOutputName(), source.get(keys.get(i)));
				values.add(source.get(keys.get(i)));
			}
			if (!query.isDistinct() || seen.add(values)) {
				rows.add(row);
			}
		}
		return rows;
	}

	private static List<Map<String, Object>> rows(EndpointInfo endpoint, EntityDef entity) {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		String kind = entity.getName();
		for (EntityDef described : endpoint.getEntities()) {
			if (kind.equalsIgnoreCase("Entity")) {
				Map<String, Object> row = new LinkedHashMap<String, Object>();
				row.put("FullName", described.getFullName());
				row.put("Namespace", described.getNamespace());
				row.put("Name", described.getName());
				row.put("CanQuery", endpoint.getProvider(described) != null && !described.getProperties().isEmpty());
				row.put("HasVerbs", !described.getVerbs().isEmpty());
				rows.add(row);
			} else if (kind.equalsIgnoreCase("Property")) {
				for (EntityDef.PropertyDef property : described.getProperties()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("EntityName", described.getFullName());
					row.put("Name", property.getName());
					rows.add(row);
				}
			} else if (kind.equalsIgnoreCase("Verb")) {
				for (EntityDef.VerbDef verb : described.getVerbs()) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("EntityName", described.getFullName());
					row.put("Name", verb.getName());
					row.put("MethodName", verb.getMethod());
					rows.add(row);
				}
			} else {
				throw new SwisException(400, "Entity " + entity.getFullName() + " has no metadata rows");
			}
		}
		return rows;
	}

	private static String column(EntityDef entity, SwqlQuery query, Token token) {
		EntityDef.PropertyDef property = token == null || token.getType() != TokenType.IDENT ? null
				: entity.resolve(token.getText(), query.getAlias());
		if (property == null) {
			throw new SwisException(400, "Only properties of " + entity.getFullName() + " can be selected or compared");
		}
		return property.getColumn();
	}

	private static Map<String, Object> conditions(EntityDef entity, SwqlQuery query, Map<String, Object> parameters) {
		Map<String, Object> conditions = new LinkedHashMap<String, Object>();
		List<Token> where = query.getWhere();
		for (int i = 0; i < where.size(); i += 4) {
			if (i + 2 >= where.size() || !where.get(i + 1).is("=")
					|| (i + 3 < where.size() && !where.get(i + 3).is("AND"))) {
				throw new SwisException(400, "WHERE on " + entity.getFullName() + " supports only Property = value [AND ...]");
			}
			Token value = where.get(i + 2);
			Object expected;
			if (value.getType() == TokenType.PARAM) {
				expected = SwqlQuery.parameter(parameters, value.getText());
			} else if (value.getType() == TokenType.STRING || value.getType() == TokenType.NUMBER) {
				expected = value.getText();
			} else if (value.is("TRUE") || value.is("FALSE")) {
				expected = Boolean.valueOf(value.getText());
			} else {
				throw new SwisException(400, "WHERE on " + entity.getFullName() + " compares with literals or parameters only");
			}
			conditions.put(column(entity, query, where.get(i)), expected);
		}
		return conditions;
	}

	private static boolean matches(Map<String, Object> row, Map<String, Object> conditions) {
		for (Map.Entry<String, Object> condition : conditions.entrySet()) {
			if (!String.valueOf(row.get(condition.getKey())).equalsIgnoreCase(String.valueOf(condition.getValue()))) {
				return false;
			}
		}
		return true;
	}
}
