package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * Object that encapsulates MeterProduct info. Basically in charge of parsing a byte stream
 * from the LRUP API and setting variables.
 */
public class MeterProductInfo
{
	public int result;
	public String[] products;

	/* Purpose: Parse the metered products reply.
	 * Parameters: count - number of products, reply - byte input stream we're going to parse.
	 * Approach: Read the result and then save the products values.
	 */
	public boolean parseReply(int count, byte[] reply)
	{
		// count comes from the caller, not from the reply. It must match the number of strings
		// present, or reading runs past the data.
		boolean result = true;

		//setup input stream
		EndianInputStream dataIn = new EndianInputStream(reply);

		try
		{
			//get result
			this.result = dataIn.readLoHiInt();

			//get products
			products = new String[count];

			for (int i = 0; i < count; i++)
			{
				products[i] = dataIn.readLoHiChars();
			}
		}

		catch (IOException ex)
		{
			// products stays allocated, and entries after the failed read remain null.
			result = false;
		}

		return result;
	}
}
