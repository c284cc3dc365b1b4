package com.telletix.oncall.orion.web;

import com.telletix.oncall.orion.data.OrionConfig;
import com.telletix.oncall.orion.logic.OrionConfigProvider;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.support.MessageSourceAccessor;
import org.springframework.security.authentication.AuthenticationManager;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.SpringSecurityMessageSource;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.stereotype.Component;

/**
 * Authentication manager for Orion service clients. Simple authentication mechanism based on 'OrionConfig' table is used. The convention used is that
 * the <code>username</code> contains the Orion login name and the <code>password</code> contains the Orion password.
 */
@Component
public class OrionAuthenticationManager implements AuthenticationManager
{
   private final static Logger logger = LoggerFactory.getLogger(OrionAuthenticationManager.class);

   @Autowired
   private OrionConfigProvider orionConfigProvider;

   private final MessageSourceAccessor messages = SpringSecurityMessageSource.getAccessor();

   /**
    * On success, returns a new token whose principal is the OrionConfig itself, which
    * OrionAlertSubscriber reads back. An unknown login, a wrong password and a malformed request
    * all end in the same BadCredentialsException, so callers cannot tell them apart.
    */
   public Authentication authenticate(Authentication authentication) throws AuthenticationException
   {
      // sanity check the authentication object
      // for orion, we expect it to be based on the 'username' == Orion login name and 'password' == Orion password
      // !!! the convention for principal requires that only one Orion config definition can be active in Oncall per login name !!!
      if (authentication instanceof UsernamePasswordAuthenticationToken && authentication.getPrincipal() != null && authentication.getCredentials() != null)
      {
         UsernamePasswordAuthenticationToken token = (UsernamePasswordAuthenticationToken) authentication;

         // Both values are taken with toString(); the null checks above guarantee they are
         // present.
         String loginName = token.getPrincipal().toString();
         String password = token.getCredentials().toString();

         OrionConfig config = orionConfigProvider.getOrionConfigByLoginName(loginName);
         if (config != null)
         {
            if (passwordMatches(password, config.getPassword()))
            {
               // Every authenticated Orion client gets this single role.
               GrantedAuthority rola = new SimpleGrantedAuthority("ORION_SERVICE_ROLE");

               UsernamePasswordAuthenticationToken result = new UsernamePasswordAuthenticationToken(config, password, Arrays.asList(rola));
               // Carries the incoming token's details over to the result.
               result.setDetails(token.getDetails());

               // authentication is OK
               return result;
            }
            else
            {
               logger.warn("Invalid login attempt - invalid password for login name: \"{}\"", loginName);
            }
         }
         else
         {
            logger.warn("Invalid login attempt - unknown login name: \"{}\"", loginName);
         }
      }
      else
      {
         logger.error("Internal error: invalid authentication request");
      }

      // authentication error -> throw badCredentials
      throw new BadCredentialsException(messages.getMessage("AbstractUserDetailsAuthenticationProvider.badCredentials"));
   }

   /**
    * The caller never passes a null given password. A null stored password never matches.
    * MessageDigest.isEqual compares the UTF-8 bytes in a time that does not depend on where they
    * first differ.
    */
   private static boolean passwordMatches(String given, String expected)
   {
      if (expected == null)
         return false;
      return MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
   }
}
