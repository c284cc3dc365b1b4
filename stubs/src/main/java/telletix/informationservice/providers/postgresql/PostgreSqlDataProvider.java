/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (SwisConfig). Runs SWQL on one PostgreSQL table or view: each name must be a declared
 * property (rendered as its quoted column), a few keywords and functions pass, every literal and
 * @parameter is bound, TOP n becomes LIMIT n. JOIN, GROUP BY, UNION and sub-selects are refused.
 * Plain JDBC on the DataSource, outside any transaction.
 */
package telletix.informationservice.providers.postgresql;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.sql.DataSource;

import telletix.data.query.EntityDef;
import telletix.data.query.IDataProvider;
import telletix.data.query.SwisException;
import telletix.data.query.SwqlQuery;
import telletix.data.query.SwqlQuery.SelectItem;
import telletix.data.query.SwqlQuery.Token;
import telletix.data.query.SwqlQuery.TokenType;
import telletix.data.query.processor.EndpointInfo;

public class PostgreSqlDataProvider implements IDataProvider {
	private static final Set<String> KEYWORDS = new HashSet<String>(Arrays.asList(
			"AND", "OR", "NOT", "IS", "NULL", "LIKE", "IN", "BETWEEN", "TRUE", "FALSE", "ASC", "DESC", "DISTINCT"));
	private static final Map<String, String> FUNCTIONS = new HashMap<String, String>();
	static {
		for (String name : Arrays.asList("COUNT", "MIN", "MAX", "SUM", "AVG", "LOWER", "UPPER", "COALESCE", "LENGTH", "ABS")) {
			FUNCTIONS.put(name, name);
		}
		FUNCTIONS.put("ISNULL", "COALESCE");
	}

	private DataSource dataSource;

	public void setDataSource(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	@Override
	public List<Map<String, Object>> query(EndpointInfo endpoint, EntityDef entity, SwqlQuery query,
			Map<String, Object> parameters) {
		if (entity.getTable() == null) {
			throw new SwisException(400, "Entity " + entity.getFullName() + " can't be queried");
		}
		List<Object> values = new ArrayList<Object>();
		StringBuilder sql = new StringBuilder("SELECT ");
		if (query.isDistinct()) {
			sql.append("DISTINCT ");
		}
		List<String> outputNames = new ArrayList<String>();
		for (SelectItem item : query.getItems()) {
			if (item.getTokens().size() == 1 && item.getTokens().get(0).is("*")) {
				throw new SwisException(400, "SELECT * is not supported; name the properties");
			}
			sql.append(outputNames.isEmpty() ? "" : ", ");
			render(sql, values, item.getTokens(), entity, query, parameters, null);
			outputNames.add(item.getOutputName());
		}
		sql.append(" FROM ").append(quote(entity.getTable()));
		if (!query.getWhere().isEmpty()) {
			sql.append(" WHERE ");
			render(sql, values, query.getWhere(), entity, query, parameters, null);
		}
		if (!query.getOrderBy().isEmpty()) {
			sql.append(" ORDER BY ");
			render(sql, values, query.getOrderBy(), entity, query, parameters, outputNames);
		}
		if (query.getTop() >= 0) {
			sql.append(" LIMIT ").append(query.getTop());
		}

		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (Connection connection = dataSource.getConnection();
				PreparedStatement statement = connection.prepareStatement(sql.toString())) {
			for (int i = 0; i < values.size(); i++) {
				bind(statement, i + 1, values.get(i));
			}
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					// Keyed by position, because PostgreSQL returns its labels in lower case.
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					for (int i = 0; i < outputNames.size(); i++) {
						row.put(outputNames.get(i), resultSet.getObject(i + 1));
					}
					rows.add(row);
				}
			}
		} catch (SQLException ex) {
			throw new SwisException(400, "Query failed: " + ex.getMessage(), ex);
		}
		return rows;
	}

	/**
	 * Appends the tokens as SQL. In ORDER BY (outputNames given) a name that is no property but an
	 * output name of the select list becomes that column's position.
	 */
	private static void render(StringBuilder sql, List<Object> values, List<Token> tokens, EntityDef entity,
			SwqlQuery query, Map<String, Object> parameters, List<String> outputNames) {
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (i > 0) {
				sql.append(' ');
			}
			switch (token.getType()) {
			case STRING:
				sql.append('?');
				values.add(token.getText());
				break;
			case PARAM:
				sql.append('?');
				values.add(SwqlQuery.parameter(parameters, token.getText()));
				break;
			case NUMBER:
				sql.append(token.getText());
				break;
			case SYMBOL:
				sql.append(token.is("!=") ? "<>" : token.getText());
				break;
			default:
				String word = token.getText().toUpperCase(Locale.ROOT);
				boolean call = i + 1 < tokens.size() && tokens.get(i + 1).is("(");
				EntityDef.PropertyDef property = entity.resolve(token.getText(), query.getAlias());
				if (call && FUNCTIONS.containsKey(word)) {
					sql.append(FUNCTIONS.get(word));
				} else if (KEYWORDS.contains(word)) {
					sql.append(word);
				} else if (property != null && !call) {
					sql.append(quote(property.getColumn()));
				} else if (outputNames != null && position(outputNames, token.getText()) > 0) {
					sql.append(position(outputNames, token.getText()));
				} else {
					throw new SwisException(400, "'" + token.getText() + "' is not a property of "
							+ entity.getFullName() + " or a supported function or keyword");
				}
			}
		}
	}

	private static int position(List<String> outputNames, String name) {
		for (int i = 0; i < outputNames.size(); i++) {
			if (outputNames.get(i).equalsIgnoreCase(name)) {
				return i + 1;
			}
		}
		return 0;
	}

	private static void bind(PreparedStatement statement, int index, Object value) throws SQLException {
		if (value == null) {
			statement.setNull(index, Types.NULL);
		} else if (value instanceof String) {
			// Sent untyped, so the server reads it as the type it is compared with (text, number,
			// timestamp).
			statement.setObject(index, value, Types.OTHER);
		} else if (value instanceof Number || value instanceof Boolean) {
			statement.setObject(index, value);
		} else {
			throw new SwisException(400, "Query parameter of type " + value.getClass().getSimpleName()
					+ " is not supported");
		}
	}

	private static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}
}
