/*
 * Implements PerformanceDataView so that every statistics getter returns null, whatever its
 * argument, and builds no stats object, not even an empty one.
 */
package com.telletix.oncall.mock;

import com.telletix.oncall.logic.PerformanceDataView;
import com.telletix.oncall.logic.perf.data.DatabaseStats;
import com.telletix.oncall.logic.perf.data.EmailStats;
import com.telletix.oncall.logic.perf.data.MsgParserStats;
import com.telletix.oncall.logic.perf.data.NotificationStats;
import com.telletix.oncall.logic.perf.data.OrionGlobalStats;
import com.telletix.oncall.logic.perf.data.OrionInstanceStats;
import com.telletix.oncall.logic.perf.data.SwisStats;
import com.telletix.oncall.logic.perf.data.WorkflowStats;

/**
 * Mock performance data view (returns no statistics).
 */ 
public class PerformanceDataViewMock implements PerformanceDataView {

    /**
     * Code that reads any of these results must check for null before using it.
     */
    @Override
    public OrionGlobalStats getOrionGlobalStats() {
        return null;
    }

    @Override
    public OrionInstanceStats getOrionInstanceStats(long orionId) {
        // The orionId argument is ignored, so any id, known or unknown, gives null.
        return null;
    }

    @Override
    public SwisStats getJSwisStats() {
        return null;
    }

    @Override
    public EmailStats getEmailStats() {
        return null;
    }

    @Override
    public MsgParserStats getMsgParserStats() {
        return null;
    }

    @Override
    public NotificationStats getNotificationStats() {
        return null;
    }

    @Override
    public WorkflowStats getWorkflowStats() {
        return null;
    }

    @Override
    public DatabaseStats getDatabaseStats() {
        return null;
    }

}
