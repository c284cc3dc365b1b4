/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (SwisConfig). Runs a SWQL query: parses it, finds the entity in the loaded schemas
 * and hands it to the entity's data provider.
 */
package telletix.data.query.processor;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import telletix.data.query.EntityDef;
import telletix.data.query.IDataProvider;
import telletix.data.query.SwisException;
import telletix.data.query.SwqlQuery;

public class QueryProcessor {
	private final EndpointInfo endpointInfo;

	public QueryProcessor(EndpointInfo endpointInfo) {
		this.endpointInfo = endpointInfo;
	}

	public EndpointInfo getEndpointInfo() {
		return endpointInfo;
	}

	public List<Map<String, Object>> query(String swql, Map<String, Object> parameters) {
		SwqlQuery query = SwqlQuery.parse(swql);
		EntityDef entity = endpointInfo.getEntity(query.getEntityName());
		if (entity == null) {
			throw new SwisException(400, "Entity " + query.getEntityName() + " not found");
		}
		IDataProvider provider = endpointInfo.getProvider(entity);
		if (provider == null) {
			throw new SwisException(400, "Entity " + entity.getFullName() + " can't be queried");
		}
		Map<String, Object> values = parameters == null ? Collections.<String, Object>emptyMap() : parameters;
		return provider.query(endpointInfo, entity, query, values);
	}
}
