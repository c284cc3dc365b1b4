/*
 * Builds random strings from a fixed alphabet, with one SecureRandom shared by all calls.
 */
package com.telletix.oncall.orion.utils;

import java.security.SecureRandom;

public abstract class PasswordGenerator
{
   private static final SecureRandom random = new SecureRandom();
   private static final String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

   private PasswordGenerator()
   {
   }

   /**
    * Returns length characters drawn from the same 62 letters and digits as LoginNameGenerator,
    * from a SecureRandom because the result becomes the password of the Orion service account.
    */
   public static String Generate(int length)
   {
      // A length of 0 returns an empty string. A negative length throws from the StringBuilder
      // constructor.
      StringBuilder sb = new StringBuilder(length);

      for (int i = 0; i < length; i++)
      {
         // nextInt over the alphabet's length gives every character an equal chance.
         sb.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
      }

      return sb.toString();
   }
}
