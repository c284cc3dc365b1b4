/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project. Parses the SWQL subset the stand-in runs:
 *   SELECT [TOP n] [DISTINCT] item [AS name], ... FROM Entity [[AS] alias] [WHERE ...] [ORDER BY ...]
 * into tokens; the providers decide what the tokens of each clause may be.
 */
package telletix.data.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class SwqlQuery {

	public enum TokenType { IDENT, PARAM, STRING, NUMBER, SYMBOL }

	public static class Token {
		private final TokenType type;
		private final String text;

		Token(TokenType type, String text) {
			this.type = type;
			this.text = text;
		}

		public TokenType getType() {
			return type;
		}

		/** IDENT: the name (may hold dots); PARAM: the name without '@'; STRING: the value. */
		public String getText() {
			return text;
		}

		public boolean is(String word) {
			return (type == TokenType.IDENT || type == TokenType.SYMBOL) && text.equalsIgnoreCase(word);
		}
	}

	public static class SelectItem {
		private final List<Token> tokens;
		private final String outputName;

		SelectItem(List<Token> tokens, String outputName) {
			this.tokens = tokens;
			this.outputName = outputName;
		}

		public List<Token> getTokens() {
			return tokens;
		}

		public String getOutputName() {
			return outputName;
		}
	}

	private int top = -1;
	private boolean distinct;
	private final List<SelectItem> items = new ArrayList<SelectItem>();
	private String entityName;
	private String alias;
	private List<Token> where = Collections.emptyList();
	private List<Token> orderBy = Collections.emptyList();

	/** TOP n, or -1. */
	public int getTop() {
		return top;
	}

	public boolean isDistinct() {
		return distinct;
	}

	public List<SelectItem> getItems() {
		return items;
	}

	public String getEntityName() {
		return entityName;
	}

	public String getAlias() {
		return alias;
	}

	public List<Token> getWhere() {
		return where;
	}

	public List<Token> getOrderBy() {
		return orderBy;
	}

	/** The value of parameter @name, its key matched ignoring case. */
	public static Object parameter(Map<String, Object> parameters, String name) {
		for (Map.Entry<String, Object> entry : parameters.entrySet()) {
			if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name)) {
				return entry.getValue();
			}
		}
		throw new SwisException(400, "Query parameter @" + name + " has no value");
	}

	public static SwqlQuery parse(String text) {
		if (text == null || text.trim().isEmpty()) {
			throw new SwisException(400, "Empty query");
		}
		List<Token> tokens = tokenize(text);
		SwqlQuery query = new SwqlQuery();
		int pos = 0;
		if (!at(tokens, pos, "SELECT")) {
			throw new SwisException(400, "Query must start with SELECT");
		}
		pos++;
		if (at(tokens, pos, "TOP")) {
			Token n = pos + 1 < tokens.size() ? tokens.get(pos + 1) : null;
			if (n == null || n.getType() != TokenType.NUMBER || !n.getText().matches("\\d+")) {
				throw new SwisException(400, "TOP needs a whole number");
			}
			query.top = Integer.parseInt(n.getText());
			pos += 2;
		}
		if (at(tokens, pos, "DISTINCT")) {
			query.distinct = true;
			pos++;
		}
		int from = find(tokens, pos, "FROM");
		if (from < 0) {
			throw new SwisException(400, "Query has no FROM");
		}
		for (List<Token> item : split(tokens.subList(pos, from))) {
			query.items.add(selectItem(item));
		}
		pos = from + 1;
		if (pos >= tokens.size() || tokens.get(pos).getType() != TokenType.IDENT) {
			throw new SwisException(400, "FROM needs an entity name");
		}
		query.entityName = tokens.get(pos++).getText();
		if (at(tokens, pos, "AS")) {
			pos++;
		}
		if (pos < tokens.size() && tokens.get(pos).getType() == TokenType.IDENT
				&& !at(tokens, pos, "WHERE") && !at(tokens, pos, "ORDER")) {
			query.alias = tokens.get(pos++).getText();
		}
		int order = find(tokens, pos, "ORDER");
		while (order >= 0 && !at(tokens, order + 1, "BY")) {
			order = find(tokens, order + 1, "ORDER");
		}
		int end = order < 0 ? tokens.size() : order;
		if (at(tokens, pos, "WHERE")) {
			query.where = tokens.subList(pos + 1, end);
			if (query.where.isEmpty()) {
				throw new SwisException(400, "WHERE needs a condition");
			}
			pos = end;
		}
		if (order >= 0 && order == pos) {
			if (pos + 2 >= tokens.size()) {
				throw new SwisException(400, "ORDER BY needs a list");
			}
			query.orderBy = tokens.subList(pos + 2, tokens.size());
			pos = tokens.size();
		}
		if (pos < tokens.size()) {
			throw new SwisException(400, "Unsupported query text near '" + tokens.get(pos).getText() + "'");
		}
		return query;
	}

	private static SelectItem selectItem(List<Token> item) {
		if (item.isEmpty()) {
			throw new SwisException(400, "Empty item in the select list");
		}
		int n = item.size();
		if (n > 2 && item.get(n - 2).is("AS") && item.get(n - 1).getType() == TokenType.IDENT) {
			return new SelectItem(item.subList(0, n - 2), item.get(n - 1).getText());
		}
		if (n == 1 && item.get(0).getType() == TokenType.IDENT) {
			String name = item.get(0).getText();
			return new SelectItem(item, name.substring(name.lastIndexOf('.') + 1));
		}
		StringBuilder name = new StringBuilder();
		for (Token token : item) {
			name.append(token.getType() == TokenType.PARAM ? "@" : "").append(token.getText());
		}
		return new SelectItem(item, name.toString());
	}

	private static boolean at(List<Token> tokens, int pos, String word) {
		return pos < tokens.size() && tokens.get(pos).getType() == TokenType.IDENT && tokens.get(pos).is(word);
	}

	/** First position of keyword at bracket depth 0, from pos on, or -1. */
	private static int find(List<Token> tokens, int pos, String word) {
		int depth = 0;
		for (int i = pos; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.getType() == TokenType.SYMBOL) {
				depth += token.is("(") ? 1 : token.is(")") ? -1 : 0;
			} else if (depth == 0 && at(tokens, i, word)) {
				return i;
			}
		}
		return -1;
	}

	/** Splits at commas of bracket depth 0. */
	public static List<List<Token>> split(List<Token> tokens) {
		List<List<Token>> parts = new ArrayList<List<Token>>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (token.is("(")) {
				depth++;
			} else if (token.is(")")) {
				depth--;
			} else if (depth == 0 && token.is(",")) {
				parts.add(tokens.subList(start, i));
				start = i + 1;
			}
		}
		parts.add(tokens.subList(start, tokens.size()));
		return parts;
	}

	private static List<Token> tokenize(String text) {
		List<Token> tokens = new ArrayList<Token>();
		int depth = 0;
		int i = 0;
		int n = text.length();
		while (i < n) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') {
				StringBuilder value = new StringBuilder();
				i++;
				while (true) {
					if (i >= n) {
						throw new SwisException(400, "Unterminated string in query");
					}
					if (text.charAt(i) == '\'') {
						if (i + 1 < n && text.charAt(i + 1) == '\'') {
							value.append('\'');
							i += 2;
							continue;
						}
						i++;
						break;
					}
					value.append(text.charAt(i++));
				}
				tokens.add(new Token(TokenType.STRING, value.toString()));
			} else if (c == '@') {
				int start = ++i;
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_')) {
					i++;
				}
				if (i == start) {
					throw new SwisException(400, "'@' needs a parameter name");
				}
				tokens.add(new Token(TokenType.PARAM, text.substring(start, i)));
			} else if (Character.isDigit(c)) {
				int start = i;
				while (i < n && Character.isDigit(text.charAt(i))) {
					i++;
				}
				if (i + 1 < n && text.charAt(i) == '.' && Character.isDigit(text.charAt(i + 1))) {
					i++;
					while (i < n && Character.isDigit(text.charAt(i))) {
						i++;
					}
				}
				tokens.add(new Token(TokenType.NUMBER, text.substring(start, i)));
			} else if (Character.isLetter(c) || c == '_') {
				int start = i;
				while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '_'
						|| text.charAt(i) == '.')) {
					i++;
				}
				String name = text.substring(start, i);
				if (name.endsWith(".") || name.contains("..")) {
					throw new SwisException(400, "Bad name '" + name + "' in query");
				}
				tokens.add(new Token(TokenType.IDENT, name));
			} else {
				String two = i + 1 < n ? text.substring(i, i + 2) : "";
				if (two.equals("<>") || two.equals("!=") || two.equals("<=") || two.equals(">=")) {
					tokens.add(new Token(TokenType.SYMBOL, two));
					i += 2;
				} else if ("=<>(),+-*/".indexOf(c) >= 0) {
					depth += c == '(' ? 1 : c == ')' ? -1 : 0;
					if (depth < 0) {
						throw new SwisException(400, "Unbalanced ')' in query");
					}
					tokens.add(new Token(TokenType.SYMBOL, String.valueOf(c)));
					i++;
				} else {
					throw new SwisException(400, "Unexpected character '" + c + "' in query");
				}
			}
		}
		if (depth != 0) {
			throw new SwisException(400, "Unbalanced '(' in query");
		}
		return tokens;
	}

}
