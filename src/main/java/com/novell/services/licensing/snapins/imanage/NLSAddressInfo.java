/*
 * Reads an address record made of two ints, type and length, followed by a fixed
 * NLSNDS_NETADDR_SIZE-byte block, then formats addr according to the type. Any exception makes
 * parseReply return false.
 */
package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

public class NLSAddressInfo
{
	public int type;
	public int len;
	public String addr;

	public boolean parseReply(EndianInputStream dataIn)
	{
		boolean result = true;

		try
		{
			//get address type
			type = dataIn.readLoHiInt();

			//get address length
			len = dataIn.readLoHiInt();
		
			byte[] addressData = new byte[NLSAPI.NLSNDS_NETADDR_SIZE];
		
			dataIn.read(addressData);

			parseAddressData(type, addressData);
		}
		catch (Exception ex)
		{
			result = false;
		}

		return result;
	}

	// put the address information into the string
	private void parseAddressData(int type, byte[] addressData)
	{
		if (type == NLSAPI.NLS_TRAN_TYPE_IPX)
			parseIPXAddressData(addressData);
		else if (type == NLSAPI.NLS_TRAN_TYPE_IP)
			parseIPAddressData(addressData);
		else
			addr = "";
	}

	private void parseIPXAddressData(byte[] addressData)
	{
		addr = "";

		// Each nibble is printed on its own so leading zeros are kept. For example, bytes 0x0A and
		// 0x01 give "0a01". The result is 8 hex digits, a slash, then 12 digits from bytes 4 to 9.
		for (int i = 0; i < 4; i++)
		{
			addr = addr +
				Integer.toHexString((addressData[i] & 0x00F0) >> 4);
				
			addr = addr +
				Integer.toHexString(addressData[i] & 0x000F);
		}

		addr = addr + "/";

		for (int i = 4; i < 10; i++)
		{
			addr = addr +
				Integer.toHexString((addressData[i] & 0x00F0) >> 4);
				
			addr = addr +
				Integer.toHexString(addressData[i] & 0x000F);
		}
	}

	private void parseIPAddressData(byte[] addressData)
	{
		// Masking with 0xFF turns signed bytes into 0 to 255, so byte -64 prints as 192.
		addr =
				Integer.toString(addressData[0] & 0x00FF) + "." +
				Integer.toString(addressData[1] & 0x00FF) + "." +
				Integer.toString(addressData[2] & 0x00FF) + "." +
				Integer.toString(addressData[3] & 0x00FF);
	}
}
