/*
 * Holds one process-wide application code behind a lazily created, synchronized singleton; the
 * code stays null until setApplicationCode is called.
 */
package com.selvobex.performance;

public class ISUNotificationFactory
{
	private String applicationCode;
	
   private static ISUNotificationFactory uniqueInstance = null;
   
   public static synchronized ISUNotificationFactory getInstance()
   {
      if (uniqueInstance == null)
      { 
    	 uniqueInstance = new ISUNotificationFactory();
      }
      return uniqueInstance;
   }
   
   public String getApplicationCode() {
	return applicationCode;
   }
   
   public void setApplicationCode(String applicationCode) {
	this.applicationCode = applicationCode;
}
}
