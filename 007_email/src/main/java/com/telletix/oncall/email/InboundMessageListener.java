package com.telletix.oncall.email;

import com.telletix.oncall.common.data.InboundMessage;
import com.telletix.oncall.common.data.ParsedMessageResult;
import com.telletix.oncall.email.parser.MessageParserEngine;
import com.telletix.oncall.logic.PerformanceTracker;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.stereotype.Component;

@Component
public class InboundMessageListener implements MessageListener {
    private static final Logger logger = LoggerFactory.getLogger(InboundMessageListener.class);

    @Autowired
    private JmsTemplate workflowJmsQueue;

    @Autowired
    private MessageParserEngine msgParserEngine;

    @Autowired
    private PerformanceTracker performanceTracker;

    /**
     * On receiving a message from the message queue, the queue will attempt to process that message according to the rules
     * defined in the Message Parser Engine. It will then drop this result onto the Workflow Engine's queue
     * @param message
     */
    public void onMessage(Message message){
        Exception perfException = null;

        long perfStartNanos = System.nanoTime();
        // Stay null when the payload is not an InboundMessage or parsing throws, and are then
        // reported as null.
        ParsedMessageResult perfPmr = null;
        InboundMessage perfInbMsg = null;

        try {
            // Other message types are only logged and are recorded as a success, since no
            // exception is set.
            if ((message instanceof ObjectMessage) && (((ObjectMessage) message).getObject() instanceof InboundMessage)) {
                InboundMessage inbMsg = (InboundMessage) ((ObjectMessage) message).getObject();
                perfInbMsg = inbMsg;

                ParsedMessageResult pmr = msgParserEngine.processMessage(inbMsg);
                perfPmr = pmr;

                // Sent only after parsing returns, to the template's default destination.
                workflowJmsQueue.convertAndSend(pmr);
            } else {
                logger.info("Message not processed from queue, type was not ObjectMessage");
            }
        } catch (RuntimeException ex) {
            perfException = ex;
            // Rethrown after being noted, so the finally block records the failure and the
            // listener container still sees it.
            throw ex;
        } catch (JMSException ex) {
            // JMS failures are recorded and logged but not rethrown.
            perfException = ex;
            // TODO: mark somehow the queue processing of message failed
            logger.error("Parsing message failed with JMS exception", ex);
        } finally {
            performanceTracker.recordMessageParsing(perfException == null, System.nanoTime() - perfStartNanos,
                    perfPmr, perfInbMsg, perfException);
        }
    }

}
