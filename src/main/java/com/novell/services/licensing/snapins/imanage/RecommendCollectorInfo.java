package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

public class RecommendCollectorInfo
{
	/**
	* The result code of the request. It is LRUP_ERROR_NO_DATA until a reply has been parsed.
	**/
	public int result;

	/**
	* The count value read from the reply.
	**/
	public int count;

	/**
	* The recommendedServer field is the name of the server that is recommended as
	* the collector for this server.
	**/
	public String recommendedServer;

	/**
	* Constructor
	**/
	public RecommendCollectorInfo()
	{
	    // LRUP_ERROR_NO_DATA marks "no reply parsed yet", so callers can tell a fresh object from a
	    // parsed one.
	    result = NLSAPI.LRUP_ERROR_NO_DATA;
	    count = 0;
	    recommendedServer = null;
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
			// On an IOException, fields read before the failure keep their new values and later
			// ones keep their defaults.
			this.result				= dataIn.readLoHiInt();
			count				= dataIn.readLoHiInt();
			recommendedServer	= dataIn.readLoHiChars();
		}
		catch( IOException ex )
		{
			result = false;
		}

		return result;
	}
}
