package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * This class implements the parsing of an LRUP_DateInfo record.
 * 
 */

public class LRUPDateInfo
{
    public static final int LRUP_DATE_SIZE = 7;
    public byte year;
    public byte month;
    public byte day;
    
    /**
     * Read an LRUP_DateInfo block from the input stream.
     * 
     * @param dataIn
     *         The input stream.
     * @return boolean
     *         True if the read completed successfully.
     * @throws IOException
     */
    public boolean parseReply(EndianInputStream dataIn) throws IOException
    {
        // Reads one byte each, in record order. The method never returns false, so read failures
        // surface only as IOException.
        year = dataIn.readByte();
        month = dataIn.readByte();
        day = dataIn.readByte();
        
    	return true;
    }        
}
