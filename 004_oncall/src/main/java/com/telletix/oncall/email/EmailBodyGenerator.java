package com.telletix.oncall.email;

import com.telletix.oncall.common.data.NotificationMessageType;
import com.telletix.oncall.common.data.UserNotificationMessageFormat;

import java.util.Locale;
import java.util.Map;

/**
 * Renders a notification body from a template chosen by message type and format.
 */
public interface EmailBodyGenerator {
  
  /**
   * Templates see each key under its constant name, so renaming a constant changes the variable
   * the templates must use.
   */
  public enum TemplateObject {
    MSG_TYPE,
    URL,
    NOTIFICATION_ID,
    DATE_OF_ALERT,
    HIST_TIME,
    BAD_USER,
    ORIGINAL_EMAIL,
    EMAIL_ADDRESS,
    REPLY_SUBJECT,
    ONCALL_GROUPS,
	
    alert,
    noteUser,
    fromUser,
    notifiedUser,
    notifyAssignedTo,
  }
  
  /**
   * 
   * @param locale
   *          which locale the language is
   * @param type
   *          what kind of message it is
   * @param format
   *          which format to encode the message
   * @param values
   *          template tokens and their values
   * @return the completed mail body
   */
  public String getEmailBody(Locale locale, NotificationMessageType type, UserNotificationMessageFormat format,
      Map<TemplateObject, Object> values);
}
