/*
 * Receives JMS messages, unwraps object payloads as NotificationData and hands them to the
 * notification processor; any other message type is logged as unsupported and dropped.
 */
package com.telletix.oncall.notification;

import com.telletix.oncall.common.data.NotificationData;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.ObjectMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class NotificationMessageListener implements MessageListener {
  private static final Logger logger = LoggerFactory.getLogger(NotificationMessageListener.class);
  
  @Autowired
  private NotificationMessageProcessor notifMessageProcessor;

  @Override
  public void onMessage(Message message) {
    try {
      if (message instanceof ObjectMessage) {
        ObjectMessage objectMessage = (ObjectMessage) message;
        // Only JMSException is caught below, so a payload of another class throws
        // ClassCastException out of onMessage.
        NotificationData data = (NotificationData) objectMessage.getObject();
        notifMessageProcessor.processNotification(data);
      } else {
        logger.error("message type from queue is not supported");
      }
    } catch (JMSException e) {
      // Only the message text is logged at error level; the stack trace appears only at debug.
      logger.error("JMS exception processing notification data with message: " + e.getMessage());
      logger.debug("exception trace:", e);
    }
  }
  
}
