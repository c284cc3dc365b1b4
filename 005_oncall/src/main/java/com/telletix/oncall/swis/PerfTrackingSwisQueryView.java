/*
 * Wraps a query's View so that the query's timing is reported to PerformanceTracker once rendering
 * ends. The controller's query method stores the start time, preparation time, query text and
 * parameters in a thread-local through initSwisQueryPerf. render reads and clears that state on
 * the same thread and records success or the thrown exception. The total time it records runs from
 * query start to render end. finishSwisQueryPerf records any state still pending, for a view that
 * was never rendered, as a failure.
 */
package com.telletix.oncall.swis;

import com.telletix.oncall.logic.PerformanceTracker;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.servlet.View;

public class PerfTrackingSwisQueryView implements View {
	private static final Logger logger = LoggerFactory.getLogger(ThirdPartySwisController.class);
	
	/**
	 * Delegate that produces the actual response; content type and rendering both pass straight
	 * through to it.
	 */
	private final View view;
	private final PerformanceTracker performanceTracker;
		
	private static class SwisQueryPerfState {
		public SwisQueryPerfState(long startTime, long prepareDuration,
				String query, Map<String, Object> params,
				PerformanceTracker performanceTracker) {
			this.startTime = startTime;
			this.prepareDuration = prepareDuration;
			this.query = query;
			this.params = params;
			this.performanceTracker = performanceTracker;
		}

		public long startTime;
		public long prepareDuration;

		public String query;
		public Map<String,Object> params;
		
		public PerformanceTracker performanceTracker;
	}
	
	public PerfTrackingSwisQueryView(View view, PerformanceTracker performanceTracker) {
		this.view = view;
		this.performanceTracker = performanceTracker;
	}

	@Override
	public String getContentType() {
		return view.getContentType();
	}

	@Override
	public void render(Map<String, ?> model, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		Exception exception = null;
		try {
			view.render(model, request, response);
		} catch (Exception ex) {
			exception = ex;
			throw ex;
		} finally {
			// Runs whether rendering succeeds or throws. The state is removed before recording, so
			// a pooled thread never carries it into a later request even if recordSwisQuery
			// throws.
			long endTime = System.nanoTime();
			SwisQueryPerfState queryState = currentQueryTls.get();
			currentQueryTls.remove();
			// Null when initSwisQueryPerf did not run on this thread, for example when this view
			// is used outside the controller; in that case nothing is recorded.
			if (queryState != null) {
				// Total time counts from the controller's start, so a start at 1,000 ns and a
				// render end at 9,000 ns give 8,000 ns, with the prepare time passed separately.
				performanceTracker
						.recordSwisQuery(exception == null,
								endTime - queryState.startTime,
								queryState.prepareDuration, queryState.query,
								queryState.params, exception);
			}
		}
	}

	private static final ThreadLocal<SwisQueryPerfState> currentQueryTls = new ThreadLocal<SwisQueryPerfState>();
	
	public static void initSwisQueryPerf(long startTime, long prepareDuration,
			String query, Map<String, Object> params,
			PerformanceTracker performanceTracker) {
		currentQueryTls.set(new SwisQueryPerfState(startTime, prepareDuration, query, params, performanceTracker));
	}
	
	/**
	 * Records a query that is still pending on this thread as failed, with a synthetic exception,
	 * and clears the state. It does nothing if render has already used the state.
	 */
	public static void finishSwisQueryPerf() {
		SwisQueryPerfState queryState = currentQueryTls.get();
		currentQueryTls.remove();
		if (queryState != null) {
			long endTime = System.nanoTime();
			queryState.performanceTracker.recordSwisQuery(false, 
					endTime - queryState.startTime, queryState.prepareDuration,
					queryState.query, queryState.params, 
					new RuntimeException("Query view not rendered"));
		}
	}
}
