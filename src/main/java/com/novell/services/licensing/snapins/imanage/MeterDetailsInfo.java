package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * Object that encapsulates LRD info. Basically in charge of parsing a byte stream
 * from the LRUP API and setting variables.
 */
public class MeterDetailsInfo
{
	/**
	 * LRUP result code from the reply. Lines are parsed only when it is 0.
	 */
	public int result;
	public boolean detailsDone;
	public int LRUPhandle;
	public int linesLength;
	public Line[] lines;

	public class Line
	{
		public String userName;
		public String serverName;
		public String productName;
		public int accessCounter;
		public LRUPDateTimeInfo lastAccessTime;
		public LRUPDateTimeInfo firstAccessTime;

		public Line()
		{
		}

		/**
		 * Reads one line in wire order: counter, last and first access times, then the product,
		 * user and server strings. Reordering these reads shifts every later field. It always
		 * returns true, and an IOException reaches the caller.
		 */
		public boolean parseReply(EndianInputStream dataIn) throws IOException
		{
			accessCounter = dataIn.readLoHiInt();
			
			//get lastAccessTime
			lastAccessTime = new LRUPDateTimeInfo();
			lastAccessTime.parseReply(dataIn);
			
			//get firstAccessTime
			firstAccessTime = new LRUPDateTimeInfo();
			firstAccessTime.parseReply(dataIn);
			
			//get productName
			productName = dataIn.readLoHiChars();

			//get userName
			userName = dataIn.readLoHiChars();

			//get serverName
			serverName = dataIn.readLoHiChars();

			return true;
		}
	}

	/* A simple structure to hold LRD info.
	 */
	public MeterDetailsInfo()
	{
	}

	/* Purpose: Parse the meter details reply.
	 * Parameters: reply - byte input stream we're going to parse.
	 * Returns: boolean - true if we successfully parse the data.
	 * Approach: Read result and LRUPhandle and, on success, parse
	 * detailsDone, linesLength and lines.
	 */
	public boolean parseReply(byte[] reply)
	{
		// This local shadows the field. this.result keeps the reply code, and this local only
		// reports whether parsing worked.
		boolean result = true;

		//setup input stream
		EndianInputStream dataIn = new EndianInputStream(reply);

		try
		{
			//get result code
			this.result = dataIn.readLoHiInt();

			//get LRUPhandle
			LRUPhandle = dataIn.readLoHiInt();         

			if (this.result == 0)
			{
				//get detailsDone
				detailsDone = dataIn.readByte() == 1 ? true : false;

				//get linesLength
				linesLength = dataIn.readLoHiInt();    

				// With linesLength 0 no array is made, so lines keeps its earlier value, which is
				// null on a new object.
				if (linesLength != 0)
				{
					lines = new Line[linesLength];
				}
    
				for (int i = 0; i < linesLength; i++)
				{	
					lines[i] = new Line();
					lines[i].parseReply(dataIn);
				}
			}
		}
		catch (IOException ex)
		{
			// Lines are dropped on a read failure, but result, LRUPhandle and detailsDone may
			// already hold values.
			lines = null;
			result = false;
		}

		return result;
	}
}
