package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

public class ServerConfigInfo
{
	/**
	* This object is populated when the admin wants to query the Server Configuration.
	* The result code of the request. It is LRUP_ERROR_NO_DATA until a reply has been parsed.
	**/
	public int result;

    /*
    * The following field represents the status of the Advertise via SAP.
    */
	public byte advertiseSAP;

    /*
    * The following field represents the status of the Advertise via SLP.
    */
	public byte advertiseSLP;

    /*
    * The following field represents the port number for IP communication for incoming NCPs.
    * When the value of this field is -1, the value has not been populated from the server.
    * This value is an unsigned short converted to an int.
    */
	public int ipPortIn;

    /*
    * The following field represents the port number for IP communication for outgoing NCPs.
    * When the value of this field is -1, the value has not been populated from the server.
    * This value is an unsigned short converted to an int.
    */
	public int ipPortOut;

    /*
    * The following field represents the socket number for IPX communication for incoming NCPs.
    * When the value of this field is -1, the value has not been populated from the server.
    * This value is an unsigned short converted to an int.
    */
	public int ipxSocketIn;
                                
    /*
    * The following field represents the socket number for IPX communication for outgoing NCPs.
    * When the value of this field is -1, the value has not been populated from the server.
    * This value is an unsigned short converted to an int.
    */
	public int ipxSocketOut;

	/**
	* Constructor
	**/
	public ServerConfigInfo()
	{
	    // LRUP_ERROR_NO_DATA and -1 mark values that have not been populated from a reply.
	    result = NLSAPI.LRUP_ERROR_NO_DATA;
	    advertiseSAP = 0;
	    advertiseSLP = 0;
	    ipPortIn = -1;
	    ipPortOut = -1;
	    ipxSocketIn = -1;
	    ipxSocketOut = -1;
	}

	/**
	* parseReply - Used for parsing the inputstream to populate this class.
	**/
	public boolean parseReply( byte[] reply )
	{
        boolean result = true;

		EndianInputStream dataIn = new EndianInputStream( reply );
		try
		{
			this.result			= dataIn.readLoHiInt();
			// The reply carries SLP before SAP, the reverse of the field declaration order.
			advertiseSLP		= dataIn.readByte();
			advertiseSAP		= dataIn.readByte();
			// The mask undoes sign extension. A raw 0xFFFF read as -1 becomes 65535, so -1 only
			// ever means "not read".
			ipPortIn			= dataIn.readLoHiShort() & 0xFFFF;
			ipPortOut			= dataIn.readLoHiShort() & 0xFFFF;
			ipxSocketIn			= dataIn.readLoHiShort() & 0xFFFF;
			ipxSocketOut		= dataIn.readLoHiShort() & 0xFFFF;
		}
		catch( IOException ex )
		{
			// Fields read before the failure keep their new values; the rest keep their -1 or 0
			// defaults.
			result = false;
		}

		return result;
	}
}
