/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (PerfTrackingSwisServiceController). The JSON body of POST .../Query:
 * {"query": "SELECT ...", "parameters": {"name": value, ...}}.
 */
package telletix.informationservice.service;

import java.util.Map;

public class QueryRequest {
	private String query;
	private Map<String, Object> parameters;

	public String getQuery() {
		return query;
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public Map<String, Object> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, Object> parameters) {
		this.parameters = parameters;
	}
}
