package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * This class holds the license service provider information returned by NetWare.
 */
public class NLSLSPInfo
{
    /** This is the date represented as seconds past January 1, 1970 */
    public int installationDate;
    public int searchMethod;
    public String hostServerName;

    /**
     * Parses the raw data returned from NetWare and sets
     * member variables with the data.
     * @param buffer The raw data from NetWare
     */
    public boolean parseReply(byte[] buffer)
    {
        // Reads two little-endian ints, then the host server name, in wire order. Returns false on
        // a short buffer, keeping any fields already read.
        boolean status = true;
        EndianInputStream buffin = new EndianInputStream( buffer );
        try
        {
            installationDate = buffin.readLoHiInt();
            searchMethod = buffin.readLoHiInt();
            hostServerName = buffin.readLoHiChars();
        }
        catch (IOException ex)
        {
            status = false;
        }
        return status;
    }
}
