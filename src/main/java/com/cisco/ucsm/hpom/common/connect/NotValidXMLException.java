package com.cisco.ucsm.hpom.common.connect;

/**
 * Checked exception for a server reply that does not look like XML.
 */
public class NotValidXMLException extends Exception 
{
   
   private static final long serialVersionUID = 1L;
   public NotValidXMLException()
   {
   }
   /**
    * 
    * @param msg -  message passed in by the invoking class
    */
   public NotValidXMLException(String msg)
   {
      super(msg);
   }
}
