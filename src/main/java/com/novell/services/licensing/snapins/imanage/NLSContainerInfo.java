package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * This class holds the license container information returned by NetWare.
 */
public class NLSContainerInfo
{
    public String publisher;
    public String product;
    public String version;
    public int installedUnits;
    public int usedUnits;
    public int availableUnits;
    /** This is the date represented as seconds past January 1, 1970 */
    public int installationDate;
    public int peakUnitsUsed;
    /** This is the date represented as seconds past January 1, 1970 */
    public int peakDate;

    /**
     * Parses the raw data returned from NetWare and sets
     * member variables with the data.
     * @param buffer The raw data from NetWare
     */
    public boolean parseReply(byte[] buffer)
    {
        // Reads six little-endian ints in wire order; publisher, product and version are not set
        // here. Returns false if the buffer is too short, keeping any fields read before the
        // failure.
        boolean status = true;
        EndianInputStream buffin = new EndianInputStream( buffer );
        try
        {
            installedUnits = buffin.readLoHiInt();
            usedUnits = buffin.readLoHiInt();
            availableUnits = buffin.readLoHiInt();
            installationDate = buffin.readLoHiInt();
            peakUnitsUsed = buffin.readLoHiInt();
            peakDate = buffin.readLoHiInt();
        }
        catch (IOException ex)
        {
            status = false;
        }
        return status;
    }
}
