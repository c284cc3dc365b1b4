/*
 * Stand-in for the SWIS base library (telletix.*), which can't be had. Written from its callers in
 * this project: the base of PerfTrackingSwisServiceController, which maps the two endpoints
 * (POST .../Invoke/{entity}/{verb} and POST .../Query) and calls these methods. Not a controller
 * itself and without mappings of its own.
 *
 * Failures of a call answer with a JSON body {"Message": text, "ErrorCode": 0, "ExceptionType": class},
 * the form the SWIS client side of this project reads (orion.swis.Swis). The status is the stand-in's
 * own for its failures (404 unknown entity or verb, 400 bad arguments or query), 403 for a refused
 * access, 401 for a missing authentication, and 400 for whatever else the call threw; the message is
 * the exception's own.
 */
package telletix.informationservice.service;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.servlet.ModelAndView;

import telletix.data.query.SwisException;

public class SwisServiceController {
	private static final Logger logger = LoggerFactory.getLogger(SwisServiceController.class);

	private final ObjectMapper mapper = new ObjectMapper();

	@Autowired
	private InformationService informationService;

	public Object invoke(String entity, String verb, List<Object> params) throws Throwable {
		return informationService.invoke(entity, verb, params);
	}

	public ModelAndView query(QueryRequest queryRequest) {
		List<Map<String, Object>> rows = informationService.query(queryRequest.getQuery(), queryRequest.getParameters());
		return new ModelAndView(new SwisQueryResultView(mapper), SwisQueryResultView.RESULTS, rows);
	}

	@ExceptionHandler(Exception.class)
	public void handleException(Exception ex, HttpServletResponse response) throws IOException {
		int status = HttpServletResponse.SC_BAD_REQUEST;
		if (ex instanceof SwisException) {
			status = ((SwisException) ex).getStatus();
		} else if (ex instanceof AccessDeniedException) {
			status = HttpServletResponse.SC_FORBIDDEN;
		} else if (ex instanceof AuthenticationException) {
			status = HttpServletResponse.SC_UNAUTHORIZED;
		}
		logger.debug("SWIS call failed with status {}", status, ex);
		Map<String, Object> body = new LinkedHashMap<String, Object>();
		body.put("Message", ex.getMessage() != null ? ex.getMessage() : ex.getClass().getSimpleName());
		body.put("ErrorCode", 0);
		body.put("ExceptionType", ex.getClass().getName());
		response.setStatus(status);
		response.setContentType("application/json;charset=UTF-8");
		mapper.writeValue(response.getOutputStream(), body);
	}
}
