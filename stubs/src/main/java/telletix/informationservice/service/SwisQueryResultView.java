/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project (PerfTrackingSwisServiceController wraps this view). Renders the rows of a query as
 * {"results": [ {...}, ... ]} with Jackson 1.
 */
package telletix.informationservice.service;

import java.util.Collections;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.springframework.web.servlet.View;

public class SwisQueryResultView implements View {
	public static final String RESULTS = "results";

	private final ObjectMapper mapper;

	public SwisQueryResultView(ObjectMapper mapper) {
		this.mapper = mapper;
	}

	@Override
	public String getContentType() {
		return "application/json;charset=UTF-8";
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		response.setContentType(getContentType());
		mapper.writeValue(response.getOutputStream(), Collections.singletonMap(RESULTS, model.get(RESULTS)));
	}
}
