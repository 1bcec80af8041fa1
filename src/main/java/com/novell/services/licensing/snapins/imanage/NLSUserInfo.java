package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
*
* This object represents a single user information object.
**/
public class NLSUserInfo
{
	/**
	* The connection handle for this line. This number identifies this
	* user.
	**/
	public int	handle;

	/**
	* The update time reported for this user.
	**/
	public int	updateTime;

	/**
	* Indicates whether the license is released; set to false when parsed.
	**/
	public boolean	release;

	/**
	* The description of this user.
	**/
	public String	user;

	/**
	* The description of the network address for this user.
	**/
	public String address;

	/**
	* Constructor
	**/
	public NLSUserInfo()
	{
	}

	/**
	* parseReply - Used for parsing the inputstream to populate this class.
	**/
	public boolean parseReply( EndianInputStream dataIn )
	{
		boolean result = true;
		try
		{
			// If the address does not parse, this.address keeps its previous value and parsing
			// continues.
			NLSAddressInfo addressInfo = new NLSAddressInfo();

			handle 		= dataIn.readLoHiInt();
			updateTime	= dataIn.readLoHiInt();
			if ( addressInfo.parseReply( dataIn ) ) {
				this.address = addressInfo.addr;
			}
			
			// The user name is stored in a fixed 1024 byte block.
			byte[] userData=new byte[1024];
			// The name is parsed from its own stream over this block. Reading the name cannot run
			// past the block into the next record.
			dataIn.read( userData);
			
			EndianInputStream userIn = new EndianInputStream( userData );
			user = userIn.readLoHiChars();
			
			// Every freshly parsed user starts out as not released.
			release = false;
		}
		catch( IOException ex )
		{
			result = false;
		}
		return result;
	}
}
