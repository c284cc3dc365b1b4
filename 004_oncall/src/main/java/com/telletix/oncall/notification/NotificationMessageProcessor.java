/*
 * Dispatches each notification to the plugin registered for its type string and reports success,
 * duration and any error to the performance tracker. The registry is filled once at startup and
 * holds only the email plugin, so any other type fails with IllegalStateException.
 */
package com.telletix.oncall.notification;

import com.telletix.oncall.common.data.NotificationData;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.notification.plugins.EmailNotificationPlugin;
import com.telletix.oncall.notification.plugins.NotificationPlugin;

import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;
import org.springframework.stereotype.Component;

@Component
public class NotificationMessageProcessor {
  private static final Logger logger = LoggerFactory.getLogger(NotificationMessageProcessor.class);
  
  @Autowired
  private ApplicationContext applicationContext;
  
  @Autowired
  private PerformanceTracker performanceTracker;
  
  private NotificationPluginRegistry notifPluginRegistry = new NotificationPluginRegistry();
  
  /**
   * Runs after injection, because the email plugin needs the application context.
   */
  @PostConstruct
  public void init() {
    NotificationPlugin emailNotifPlugin = new EmailNotificationPlugin(applicationContext);
    notifPluginRegistry.registerPlugin(emailNotifPlugin);
  }
  
  public void processNotification(NotificationData data) {
    Exception perfException = null;
    long perfStartNanos = System.nanoTime();
    boolean perfSuccess = false;
    
    try {
      NotificationPlugin np = notifPluginRegistry.getPlugin(data.getNotificationType());
      if (np == null) {
        throw new IllegalStateException("Could not find a notification plugin of type " + data.getNotificationType());
      }

      // Plugins report their error through this reference and return a success flag instead of
      // throwing.
      AtomicReference<Exception> exceptionRef = new AtomicReference<>();
      perfSuccess = np.notify(data, exceptionRef);
      perfException = exceptionRef.get();

    } catch (RuntimeException ex) {
      // Runtime failures, including a missing plugin, are recorded and rethrown.
      perfException = ex;
      throw ex;

    } finally {
      // Records in every case, even when no plugin was found; success stays false unless notify
      // returned true.
      performanceTracker.recordNotificationSending(
        perfSuccess,
        System.nanoTime() - perfStartNanos,
        data,
        perfException);
    }
  }
}
