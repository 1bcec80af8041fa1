package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * This class implements the read of the MeterConfigInfo structure returned by a Licensing Request.
 * 
 */

public class MeterConfigInfo
{
   // Values for rollupFlag and registrationFlag
   public final byte USE_DELAY      = 0;
   /**
    * These are instance constants, read through an object as info.USE_FIXED_TIME. rollupFlag and
    * registrationFlag hold the raw byte from the reply and are compared against them.
    */
   public final byte USE_FIXED_TIME = 1;

   ///////////////////////////////////////
   // Instance Members
   ///////////////////////////////////////

   // Fields below are read in order from the reply
   public int result = NLSAPI.LRUP_ERROR_NO_DATA;
   public int version = 0;
   public boolean isMaster = false;       // if true this system is the master
   public boolean masterIsSet = false;
   public boolean doRollup = false;       // if true do rollups
   /**
    * -1 matches neither USE_DELAY nor USE_FIXED_TIME until a reply is parsed.
    */
   public byte rollupFlag = -1;
   public int rollupDelay = 0;             // number of seconds to delay before rollups
   public int fixedRollupTime = 0;        // weekly time to do rollups
   public int fixedRegistrationTime = 0;   // weekly time to do registrations
   public int registrationDelay = 0;       // number of seconds to delay before registration
   public boolean advertiseSAP = false;      // if true use SAP to advertise licensing service
   public boolean advertiseSLP = false;      // if true use SLP to advertise licensing service
   public boolean advertiseNDS = false;      // if true use NDS to advertise licensing service
   public byte registrationFlag = -1;
   public int monthsFromEndDate = -1;
   
   public int ipPortIn = -1;
   public int ipPortOut = -1;
   public int ipxSocketIn = -1;
   public int ipxSocketOut = -1;
   public String masterServer = null;   // name of the master licensing server, if set

   
   /**
    * This method reads field by field from the MeterConfigInfo structure
    * and parses it from the raw packet byte array to the java variables.
    * 
    * @param reply The raw packet byte array of the returned message.
    * @return boolean True if the read completed successfully.
    */
   public boolean parseReply(byte[] reply)
   {
      // Local success flag, separate from this.result, which holds the status from the reply.
      boolean result = true;
      EndianInputStream dataIn = new EndianInputStream(reply);
      try
      {
         // The read order must match the reply layout exactly. Each read consumes its bytes, so
         // one wrong size shifts every later field.
         this.result = dataIn.readLoHiInt();
         version = dataIn.readLoHiInt();
         isMaster = (dataIn.readByte() == 1 ? true : false);
         masterIsSet = (dataIn.readByte() == 1 ? true : false);
	        doRollup = (dataIn.readByte() == 1 ? true : false);
	        rollupFlag = dataIn.readByte();
	        rollupDelay = dataIn.readLoHiInt();        
	        fixedRollupTime = dataIn.readLoHiInt();
	        fixedRegistrationTime = dataIn.readLoHiInt();
	        registrationDelay = dataIn.readLoHiInt();
	        advertiseSAP = (dataIn.readByte() == 1 ? true : false);  
	        advertiseSLP = (dataIn.readByte() == 1 ? true : false);
	        advertiseNDS = (dataIn.readByte() == 1 ? true : false);
	        registrationFlag = dataIn.readByte();
	        monthsFromEndDate = dataIn.readLoHiInt();
	        // Masked to unsigned, so a port of 65535 does not come back as -1.
	        ipPortIn = dataIn.readLoHiShort()  & 0xffff;
        ipPortOut = dataIn.readLoHiShort()  & 0xffff;
        ipxSocketIn = dataIn.readLoHiShort() & 0xffff;
        ipxSocketOut = dataIn.readLoHiShort() & 0xffff;
        masterServer = dataIn.readLoHiChars();
      }
      catch (IOException ex)
      {
         result = false;
      }

      return result;

   }

}
