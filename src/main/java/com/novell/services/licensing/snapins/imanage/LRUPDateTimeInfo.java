package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * This class implements the parsing of an LRUP_DateTimeInfo buffer returned from
 * a Licensing Request. 
 * 
 */

public class LRUPDateTimeInfo extends LRUPDateInfo
{
    public static final int LRUP_DATE_SIZE = 7;
    public byte hour;
    public byte minute;  
    public byte second;
    public byte weekday;
    
    /**
     * Read an LRUP_DateTimeInfo block from the input stream.
     * 
     * @param dataIn
     *         The input stream.
     * @return boolean
     *         True if the read completed successfully.
     * @throws IOException
     */
    public boolean parseReply(EndianInputStream dataIn) throws IOException
    {
        // Reads all seven bytes itself instead of calling super.parseReply. The first three must
        // therefore stay in the same order as in LRUPDateInfo.
        year = dataIn.readByte();
        month = dataIn.readByte();
        day = dataIn.readByte();
        hour = dataIn.readByte();
        minute = dataIn.readByte();
        second = dataIn.readByte();
        weekday = dataIn.readByte();
    	return true;
    }        
}
