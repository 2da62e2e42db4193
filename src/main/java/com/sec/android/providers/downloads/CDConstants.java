/*
 * Holds one public static boolean flag, false until some other code sets it.
 */
package com.sec.android.providers.downloads;

public class CDConstants {
	
	
   public  static boolean  bInternalSDFlag  = false;
	
	
}
