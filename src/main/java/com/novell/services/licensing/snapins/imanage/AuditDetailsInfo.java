package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * This class is the java representation of a set of details from the audit 
 * trail GETDETAIL command.  It is used as a parameter to responses.
 **/
public class AuditDetailsInfo
{
    /**
     * Fields other than result are written only when result is 0; otherwise they keep whatever an
     * earlier parse left.
     */
    public int     result;
    public int     LRUPhandle;
    public int     returnBufferSize;
    public boolean detailsDone;
    public byte[] buffer;
    
    /**
     * parse the return reply buffer and store the results in the AuditDetailsInfo
     * object.
     */
    public boolean parseReply(byte[] reply)
    {
        boolean result = true;		// Assume I'll probably be successful.

        EndianInputStream dataIn = new EndianInputStream(reply);
        try
        {
			// Reads the result code in LoHi byte order, as readLoHiInt does.
			this.result = dataIn.readLoHiInt();
            if (this.result == 0)
            {
                LRUPhandle = dataIn.readLoHiInt();
                detailsDone = (dataIn.readByte() == 1);
                returnBufferSize = dataIn.readLoHiInt();
                // A zero size leaves buffer as it was, not empty.
                if (returnBufferSize != 0)
                {
                    buffer = new byte[returnBufferSize];
                    dataIn.read(buffer);
                }
            }
        }
        catch (IOException ex)
        {
            // Fields read before the failure keep their new values; only buffer is cleared.
            buffer = null;
            result = false;
        }

        return result;
    }
}
