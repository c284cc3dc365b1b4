/*
 * Registers a Velocity engine bean named EmailTemplateEngine, alongside beans imported from an XML
 * context on the classpath. Spring builds the engine through velocity() and then calls its init(),
 * which sets classpath template loading, turns off template caching under the development profile,
 * logs each property at info level and only then initializes the engine with them.
 */
package com.telletix.oncall.config;

import java.util.Map;
import java.util.Properties;

import org.apache.velocity.app.VelocityEngine;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.ImportResource;
import org.springframework.core.env.Environment;

@Configuration
@ImportResource("classpath:oncall-notification-context.xml")
public class NotificationConfig {
	
  private final static Logger logger = LoggerFactory.getLogger(NotificationConfig.class);

  @Autowired
  private Environment environment;

  @Bean(initMethod = "init", name = "EmailTemplateEngine")
  public VelocityEngine velocity() {
    VelocityEngine ve = new EmailTemplateEngine();
    return ve;
  }

  /**
   * Not static, so each instance keeps a reference to this configuration and can read the injected
   * environment in init().
   */
  class EmailTemplateEngine extends VelocityEngine {

   public void init() {

      Properties p = new Properties();
      p.setProperty("resource.loader", "class");
      p.setProperty("class.resource.loader.class", "org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader");

      if (environment.acceptsProfiles("development")) {
        p.setProperty("velocimacro.library.autoreload", "true");
        p.setProperty("class.resource.loader.cache", "false");
      }

      if (logger.isInfoEnabled()) {
        for (Map.Entry<Object, Object> entry : p.entrySet()) {
          logger.info(entry.getKey() + " : " + entry.getValue());
        }
      }
      // Must come last, because Velocity reads the properties only when it initializes.
      super.init(p);
    }
  }
}
