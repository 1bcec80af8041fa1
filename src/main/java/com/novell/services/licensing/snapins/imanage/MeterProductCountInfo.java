package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

public class MeterProductCountInfo
{
	public int result;
	public int count;
	public int size;

	/* Purpose: Parse the metered product count reply.
	 * Parameters: reply - byte input stream we're going to parse.
	 * Returns: boolean - true if we successfully parse the data.
	 * Approach: Read and save the result, count and size values.
	 */
	public boolean parseReply(byte[] reply)
	{
		// This local shadows the field. this.result keeps the reply code, and the return value
		// reports only whether parsing worked.
		boolean result = true;

		//setup input stream
		EndianInputStream dataIn = new EndianInputStream(reply);

		try
		{
			//get result code
			this.result = dataIn.readLoHiInt();

			//get count
			count = dataIn.readLoHiInt();

			//get size
			size = dataIn.readLoHiInt();
		}
		catch (IOException ex)
		{
			// Fields read before the failure keep their values.
			result = false;
		}
		
		return result;
	}
}
