/*
 * Builds login names from a fixed prefix plus random letters and digits, using one shared Random;
 * the class offers only static access.
 */
package com.telletix.oncall.orion.utils;

import java.util.Random;

public abstract class LoginNameGenerator
{
   private static final Random random = new Random();
   private static final String allowedChars = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ1234567890";

   private LoginNameGenerator()
   {
   }

   public static String generate()
   {
      StringBuilder sb = new StringBuilder("ACNotificationUser_");

      // Four picks from 62 characters give 62^4 = 14,776,336 possible suffixes.
      for (int i = 0; i < 4; i++)
      {
         sb.append(allowedChars.charAt(random.nextInt(allowedChars.length())));
      }

      return sb.toString();
   }
}
