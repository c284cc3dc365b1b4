/*
 * Extends SwisServiceController to time verb invocations and queries, report them to
 * PerformanceTracker and log request details at debug level. invoke records one result in a
 * finally block after the superclass call. query records only failures itself. On success it wraps
 * the returned view in PerfTrackingSwisQueryView and leaves the timing in a thread-local, so the
 * query is recorded when that view renders.
 */
package com.telletix.oncall.swis;

import com.telletix.oncall.logic.PerformanceTracker;

import java.util.List;

import javax.validation.Valid;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.servlet.ModelAndView;

import telletix.informationservice.service.QueryRequest;
import telletix.informationservice.service.SwisServiceController;

public class PerfTrackingSwisServiceController extends SwisServiceController {
	private static final Logger logger = LoggerFactory.getLogger(PerfTrackingSwisServiceController.class);

	@Autowired
	private PerformanceTracker performanceTracker;
	
	@Override
	@RequestMapping(value = "/Invoke/{entity}/{verb}", method = RequestMethod.POST)
	@ResponseBody
	public Object invoke(@PathVariable("entity") String entity,
			@PathVariable("verb") String verb, @RequestBody List<Object> params)
			throws Throwable {
		long startNanos = System.nanoTime();
		// Set only by the catch below; Throwables that are not Exceptions skip that catch and
		// reach finally with this still null.
		Exception exception = null;
		
		try {
			// The guard avoids building the argument array when debug logging is off.
			if (logger.isDebugEnabled()) {
				logger.debug("jSWIS.invoke: entity={}, verb={}, params={}", new Object[]{entity, verb, params});
			}
			return super.invoke(entity, verb, params);
		} catch(Exception ex) {
			exception = ex;
			throw ex;
		} finally {
			// Elapsed time covers the debug logging plus the superclass call, and is recorded for
			// success and failure alike.
			performanceTracker.recordSwisVerbInvocation(exception == null, 
					System.nanoTime() - startNanos, entity, verb, exception);
		}
	}

	@Override
	@RequestMapping(value = "/Query", method = RequestMethod.POST)
	public ModelAndView query(@RequestBody @Valid QueryRequest queryRequest) {
		long startNanos = System.nanoTime();
		Exception exception = null;
		
		try {
			if (logger.isDebugEnabled()) {
				logger.debug("jSWIS.query: query='{}', params={}", queryRequest.getQuery(), queryRequest.getParameters());
			}
			ModelAndView modelAndView = super.query(queryRequest);
			// Swapping in the wrapper moves the final timing to render time; the wrapper is given
			// the same tracker.
			modelAndView.setView(new PerfTrackingSwisQueryView(modelAndView.getView(), performanceTracker));
			return modelAndView;
		} catch (RuntimeException ex) {
			exception = ex;
			throw ex;
		} finally {
			// On failure no render will follow, so the prepare time is also passed as the total; a
			// failure after 2,000 ns records 2,000 for both.
			long prepareDuration = System.nanoTime() - startNanos;
			if (exception == null) {
				// Must run on the thread that will render the view, because the state is stored in
				// a thread-local.
				PerfTrackingSwisQueryView.initSwisQueryPerf(startNanos, prepareDuration, queryRequest.getQuery(), queryRequest.getParameters(), performanceTracker);
			} else {
				performanceTracker.recordSwisQuery(false, 
						prepareDuration, prepareDuration,
						queryRequest.getQuery(), queryRequest.getParameters(), 
						exception);
			}
		}
	}
}
