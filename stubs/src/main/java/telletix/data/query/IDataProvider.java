/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project. A provider answers the queries on the entities whose schema names it (provider="key").
 */
package telletix.data.query;

import java.util.List;
import java.util.Map;

import telletix.data.query.processor.EndpointInfo;

public interface IDataProvider {
	/**
	 * Rows of the query, each keyed by the query's output names in select order.
	 */
	List<Map<String, Object>> query(EndpointInfo endpoint, EntityDef entity, SwqlQuery query,
			Map<String, Object> parameters);
}
