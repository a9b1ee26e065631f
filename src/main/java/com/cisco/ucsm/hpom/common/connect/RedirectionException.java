package com.cisco.ucsm.hpom.common.connect;

/**
 * Checked exception signalling a redirected request, with an optional message.
 */
public class RedirectionException extends Exception 
{
   
   
	private static final long serialVersionUID = 1L;
	public RedirectionException()
   {
   }
   /**
    * 
    * @param msg -  message passed in by the invoking class
    */
   public RedirectionException(String msg)
   {
      super(msg);
   }
}
