package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * License report information
 */
public class NodalDetailsInfo
{
	/**
	 * Zero means success; only then are the detail fields read.
	 */
	public int result;

    /**
    * The handle returned with this reply.
    **/
	public int LRUPhandle;

    
	/**
	 * True only when the reply byte is exactly 1.
	 */
	public boolean detailsDone;

    /**
    * The number of license records/Lines contained in this object.
    **/
	public int linesLength;

    /**
    * The array of record/Lines contained in this object.
    **/	
	public Line lines[];


	public class Line
	{

    /**
    * The number of times access was granted using this specific record.
    **/
    	public int accessCounter;

    /**
    * The date, time stamp on the last granted access.
    **/
    	public LRUPDateInfo lastAccessTime;

    /**
    * The date, time stamp on the first granted access.
    **/
    	public LRUPDateInfo firstAccessTime;

    /**
    * The name of the product.
    **/  	
    	public String productName;

    /**
    * The name of the user.
    **/  	    	
    	public String userName;

    /**
    * The network address for the user.
    **/  	    	
    	public String address;

    /**
    * The name of the server providing this user with a license.
    **/  	    	
    	public String serverName;

    /**
    * Constructor
    **/	
		public Line()
		{
		}
		
    /**
    * parseReply - Used for parsing the inputstream to populate this class.
    **/
    	public boolean parseReply( EndianInputStream dataIn )
    		throws IOException
    	{

        	// The wire order is: counter, last access, first access, then product, user, address
        	// and server strings.
        	accessCounter	= dataIn.readLoHiInt();
        	
        	lastAccessTime = new LRUPDateInfo();
        	lastAccessTime.parseReply( dataIn );
        	
        	firstAccessTime = new LRUPDateInfo();
        	firstAccessTime.parseReply( dataIn );

		    productName	= dataIn.readLoHiChars();
    		userName	= dataIn.readLoHiChars();
    		address		= dataIn.readLoHiChars();
		    serverName	= dataIn.readLoHiChars();

    		return true;
    	}
	}


    /**
    * Constructor
    **/
	public NodalDetailsInfo()
	{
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
			this.result	= dataIn.readLoHiInt();
			LRUPhandle	= dataIn.readLoHiInt();

			// The details are only present when the reply reports success.
			if ( this.result == 0 )
			{
				detailsDone = dataIn.readByte() == 1;

				linesLength	= dataIn.readLoHiInt();

				// Every line holds at least its access counter, so the count
				// cannot exceed what the reply is able to contain.
				if ( linesLength < 0 || linesLength > reply.length / 4 )
				{
					throw new IOException( "Invalid line count: " + linesLength );
				}

				// With zero lines, lines is not assigned and keeps its previous value, possibly
				// null.
				if ( linesLength != 0 ) {

					// There are users for this product to parse.

					lines = new Line[linesLength];
				}
				
				for ( int i = 0 ; i < linesLength ; i ++ )
				{
					lines[i] = new Line();
					// Line.parseReply always returns true; failures arrive only as IOException.
					lines[i].parseReply( dataIn );
				}
			}
		}
		catch( IOException ex )
		{
			// result, LRUPhandle and linesLength keep whatever was read before the failure.
			lines = null;
			result = false;
		}

		return result;
	}
}
