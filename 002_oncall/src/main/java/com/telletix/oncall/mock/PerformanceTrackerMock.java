/*
 * Implements PerformanceTracker with record methods whose bodies are all empty. Each call discards
 * its success flag, duration, payload and exception arguments and returns nothing. No state is
 * kept between calls, so the order or number of calls has no effect.
 */
package com.telletix.oncall.mock;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.db.entity.Alert;
import com.telletix.oncall.db.entity.AlertSource;
import com.telletix.oncall.db.entity.OrionSyncEvent;
import com.telletix.oncall.logic.LogicException;
import com.telletix.oncall.logic.PerformanceTracker;

import java.util.Map;

/**
 * The class has no fields, so one instance can be shared by many callers without any coordination.
 */
public class PerformanceTrackerMock implements PerformanceTracker {

    /**
     * Even a failure reported with a non-null exception has no effect here; the exception is
     * neither logged nor rethrown.
     */
    @Override
    public void recordOrionInitialization(boolean success, long duration, LogicException exception,
            AlertSource alertSource) {
        
    }

    @Override
    public void recordIndicationProcessing(boolean success, long duration, long orionInstanceId, String indicationType) {
        
    }

    @Override
    public void recordAcToOrionSync(boolean success, long duration, OrionSyncEvent orionSyncEvent,
            boolean retry, Exception exception) {
      
    }

    /**
     * Neither the query string nor the parameter map is read, so null for either is accepted.
     */
    @Override
    public void recordSwisQuery(boolean success, long duration, long queryPreparationTime, String query,
            Map<String, Object> parameters, Exception exception) {
    }

    @Override
    public void recordSwisVerbInvocation(boolean success, long duration, String entityType, String verbName,
            Exception exception) {
    }

    @Override
    public void recordEmailFetching(boolean success, long duration, int numberOfFetchedEmails, Exception exception) {
    }

    @Override
    public void recordEmailSending(boolean success, long duration, String intendedRecipient, String emailSubject,
            String emailMessageId, boolean htmlEmail, Exception exception) {
    }

    @Override
    public void recordIncomingEmail(boolean success, long duration, String contentType, InboundMessage msg,
            Exception exception) {
    }

    @Override
    public void recordMessageParsing(boolean success, long duration, ParsedMessageResult result,
            InboundMessage originalMessage, Exception exception) {
    }

    @Override
    public void recordNotificationSending(boolean success, long duration, NotificationData notificationData,
            Exception exception) {
    }

    /**
     * existingAlert is a boxed Boolean and may be null; like every other argument, it is never
     * read.
     */
    @Override
    public void recordWorkflowMsgProcessed(boolean success, long duration, ParsedMessageResult result, Alert alert,
            boolean dropped, Boolean existingAlert, Exception exception) {
    }

    @Override
    public void recordWorkflowJobExecution(boolean success, long duration, String jobName, String jobId,
            Exception exception) {
    }

    @Override
    public void recordManualAlertTrigger(boolean success, long duration, Exception exception) {
    }

    /**
     * This body is empty too: the SQL text, its parameter map and the logStatementEnabled flag are
     * ignored, so nothing is logged or counted even when that flag is true.
     */
    public void recordSqlQuery(boolean success, long duration, String sql, Map<Object, Object> parameters,
            boolean logStatementEnabled, Exception exception) {
    }

}
