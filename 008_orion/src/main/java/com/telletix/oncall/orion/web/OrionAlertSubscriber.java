/*
 * Receives Orion alert indications posted as JSON to /Orion/AlertNotification/OnIndication and
 * passes them to OrionAlertProcessor. The caller is identified through the Spring Security
 * context, whose principal OrionAuthenticationManager sets to the matching OrionConfig after
 * checking the login name and password. Nothing is processed while LicenseEnforcement reports an
 * expired license. The request's subscriptionId must equal the config's, and indicationType must
 * name one of three alert events. Every call, whatever its outcome, ends by reporting success,
 * elapsed time, alert source and indication type to PerformanceTracker.
 */
package com.telletix.oncall.orion.web;

import com.telletix.oncall.common.LicenseEnforcement;
import com.telletix.oncall.logic.PerformanceTracker;
import com.telletix.oncall.orion.data.AlertIndicationType;
import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.OrionAlertProcessor;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

/***
 * 
 *           AlertNotificationSubscriber
 *        +------------------------|---+ 
 *        |                        | o |
 * +----------------+              |---+              +----------------+
 * |              o |              |                  |              o |
 * |----------------|              |                  |----------------|
 * |                |              |                  |                |
 * |     Orion      |--Subscribe-->|                  |     OnCall     |
 * |                |              |                  |                |
 * |                |<-onIndication|                  |                |
 * |                |              |                  |                |
 * +----------------+              |                  +----------------+
 *                             Alerts Svc           
 *                            
 * Class that handles incoming JSON messages from Orion
 * 
 * 
 */

@Controller
@RequestMapping("/Orion/AlertNotification")
public class OrionAlertSubscriber
{
   private final static Logger logger = LoggerFactory.getLogger(OrionAlertSubscriber.class);

   @Autowired
   private OrionAlertProcessor orionAlertProcessor;

   @Autowired
   private LicenseEnforcement licenseEnforcement;

   @Autowired
   private PerformanceTracker performanceTracker;

   @RequestMapping(value = "/OnIndication", method = RequestMethod.POST)
   public @ResponseBody
   void onIndication(@RequestBody OrionAlertSubscriberParams params)
   {
      // These are declared outside the try because the finally block reads them; a request that
      // fails before they are assigned is recorded with source 0 and a null type.
      boolean error = false;
      AlertIndicationType type = null;
      long alertSourceId = 0;
      long time = System.nanoTime();
      try
      {
         if (!licenseEnforcement.isExpired())
         {
            // A missing body leaves every field null, and a null subscriptionId then fails the
            // subscription check below.
            String subscriptionId = params == null ? null : params.subscriptionId;
            String indicationType = params == null ? null : params.indicationType;
            Map<String, Object> indicationProperties = params == null ? null : params.indicationProperties;
            Map<String, Object> sourceInstanceProperties = params == null ? null : params.sourceInstanceProperties;

            // Full property maps are logged only at trace level; debug shows just the two
            // identifiers.
            if (logger.isTraceEnabled())
               logger.trace("OrionAlertSubscriber.onIndication({}, {}, {}, {})", subscriptionId, indicationType, indicationProperties,
                            sourceInstanceProperties);
            else if (logger.isDebugEnabled())
               logger.debug("OrionAlertSubscriber.onIndication({}, {})", subscriptionId, indicationType);

            // extract the alertSourceId (either from login name from basic authentication principal)
            OrionConfig config = null;
            Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
            if (authentication != null)
            {
               Object principal = authentication.getPrincipal();
               // Any other principal type, or no authentication at all, leaves config null and
               // aborts as an internal error.
               if (principal instanceof OrionConfig)
                  config = (OrionConfig) principal;
            }
            if (config == null)
               throw new IllegalStateException("Internal error: invalid principal");

            // Assigned before validation so that rejected requests are still attributed to their
            // alert source in the performance record.
            alertSourceId = config.getAlertSourceId();

            // validate the parameters
            if (!config.getSubscriptionId().equals(subscriptionId))
               throw new IllegalArgumentException("Bad request: subscriptionId '" + subscriptionId + "' is not valid for login name '"
                     + config.getLoginName() + "'");

            // Matching is exact and case-sensitive: for example 'orion.alerttriggered' matches
            // nothing and leaves type null.
            if ("Orion.AlertTriggered".equals(indicationType))
               type = AlertIndicationType.TRIGGERED;
            else if ("Orion.AlertUpdated".equals(indicationType))
               type = AlertIndicationType.UPDATED;
            else if ("Orion.AlertReset".equals(indicationType))
               type = AlertIndicationType.RESET;

            if (type == null)
               throw new IllegalArgumentException("Bad request: invalid indicationType: '" + indicationType + "'");

            // handle empty maps
            indicationProperties = convertPropertiesMap(indicationProperties);
            // Null maps become new empty HashMaps so the processor never receives null; a non-null
            // map is passed on as the same instance.
            sourceInstanceProperties = convertPropertiesMap(sourceInstanceProperties);

            // process the data
            orionAlertProcessor.processIndication(config, type, indicationProperties, sourceInstanceProperties);
         }
         else
         {
            // An expired license throws nothing, so the call is recorded as successful with source
            // 0 and no type.
            logger.debug("license expired... orion alert disgarded");
         }
      }
      catch (Exception e)
      {
         // Every exception is swallowed here, so the handler returns normally and the failure
         // shows only in this log entry and the tracker record.
         logger.error("Failed to process Orion indication", e);
         error = true;
      }
      finally
      {
         // Elapsed time is in nanoseconds, and the type is passed as its toString text.
         performanceTracker.recordIndicationProcessing(!error, System.nanoTime() - time, alertSourceId, type == null ? null : type.toString());
      }
   }

   private Map<String, Object> convertPropertiesMap(Map<String, Object> map)
   {
      return map == null ? new HashMap<String, Object>() : map;
   }

   /**
    * Shape of the request body: JSON keys bind to these public fields by name, and absent keys
    * stay null.
    */
   public static final class OrionAlertSubscriberParams
   {
      public String subscriptionId;
      public String indicationType;
      public Map<String, Object> indicationProperties;
      public Map<String, Object> sourceInstanceProperties;
   }
}
