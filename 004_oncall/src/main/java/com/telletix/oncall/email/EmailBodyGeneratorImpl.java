/*
 * Renders a notification body by merging a Velocity template, chosen from message type and format,
 * with the caller's token values, and trims short SMS output.
 */
package com.telletix.oncall.email;

import com.telletix.oncall.common.data.NotificationMessageType;
import com.telletix.oncall.common.data.UserNotificationMessageFormat;

import java.io.File;
import java.io.StringWriter;
import java.util.Locale;
import java.util.Map;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.stereotype.Component;

@Component
public class EmailBodyGeneratorImpl implements EmailBodyGenerator {
  private final static Logger logger = LoggerFactory.getLogger(EmailBodyGeneratorImpl.class);
  
  private static final String MESSAGEBODIES = "messagebodies";
  private static final int SMS_LENGTH_LIMIT = 160;
  
  /**
   * Injected from the EmailTemplateEngine bean; because required is false, the field stays null
   * when no such bean exists.
   */
  @Autowired(required = false)
  @Qualifier("EmailTemplateEngine")
  private VelocityEngine ve;
  
  @Override
  public String getEmailBody(Locale locale, NotificationMessageType type, UserNotificationMessageFormat format,
      Map<TemplateObject, Object> values) {
    // The caller's locale is replaced here, so every lookup goes to the en_US folder.
    locale = new Locale("en", "US");
    StringWriter writer = new StringWriter();
    // For example, with slash as separator: messagebodies/en_US/<type filename>.<format
    // extension>.
    String resourceFilename = MESSAGEBODIES + File.separator + locale + File.separator + type.getFilename() + "."
        + format.getFileExtention();
    VelocityContext context = new VelocityContext();
    for (Map.Entry<TemplateObject, Object> e : values.entrySet()) {
      // Templates see each token under its enum constant name, such as MSG_TYPE or alert.
      context.put(e.getKey().name(), e.getValue());
    }
    ve.mergeTemplate(resourceFilename, "UTF-8", context, writer);
    String emailString = writer.toString();
    if(format.equals(UserNotificationMessageFormat.SHORT_SMS) && emailString.length() > SMS_LENGTH_LIMIT){
      // Keeps the first 159 characters, so a 200-character result comes back 159 long.
      emailString = emailString.substring(0, SMS_LENGTH_LIMIT - 1);
      logger.trace("cut sms message to fit sms length limit, " + SMS_LENGTH_LIMIT);
    }
    return emailString;
  }
  
}
