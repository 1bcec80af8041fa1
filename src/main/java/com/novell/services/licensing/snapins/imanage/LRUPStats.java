package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Vector;

/**
 * This class implements the read of the LRUPStats structure returned by a Licensing Request.
 * 
 */

public class LRUPStats
{
    /**
     * Replaced by the status int at the start of the reply. It keeps this value only if that first
     * read fails.
     */
    public int result = NLSAPI.LRUP_ERROR_NO_DATA;
    public boolean treeCorrect;
    public boolean hasOverrides;
    public boolean advertisingSLP;      // advertising licensing service over SLP
    public boolean advertisingNDS;      // advertising licensing service over directory services
    public boolean advertisingSAP;      // advertising licensing service over SAP

    public boolean advertisingLocalSLP;
    public boolean advertisingLocalNDS;
    public boolean advertisingLocalSAP;
    public boolean isCollector;
    public boolean collectingNow;
    public int ipPortIn;      // server IP port used to receive client requests
    public int ipPortOut;     // server IP port that clients listen on if response listen needed
    public int spxSocketIn;   // server SPX socket used to receive client requests
    public int spxSocketOut;  // server SPX socket that clients listen on if response listen needed
    public int ipLocalPortIn;      // local server IP port used to receive client requests
    public int ipLocalPortOut;     // local server IP port that clients listen on if response listen needed
    public int spxLocalSocketIn;   // local server SPX socket used to receive client requests
    public int spxLocalSocketOut;  // local server SPX socket that clients listen on if response listen needed
    public int socketHighWater;
    public int currentSocketCount;
    public int nextCollection;
    public int lastCollection;
    public int visibleServers;
    public boolean limitSearchToTree;
    public int nextEnrollment;
    public int lastEnrollment;
    public String addr[];
    public String collectorName;
    public String traceFileName;
    
    /**
     * This method reads field by field from the LRUPStats structure
     * and parses it from the raw packet byte array to the java variables.
     * 
     * @param reply The raw packet byte array of the returned message.
     * @return boolean True if the read completed successfully.
     */
    public boolean parseReply(byte[] reply)
    {
    	// This local reports whether parsing succeeded, while this.result holds the status read
    	// from the reply.
    	boolean success = true;
        EndianInputStream dataIn = new EndianInputStream(reply);
	    try
        {
	        this.result = dataIn.readLoHiInt();
	        // Only a byte of exactly 1 counts as true.
	        treeCorrect = (dataIn.readByte() == 1 ? true : false);
	        hasOverrides = (dataIn.readByte() == 1 ? true : false);        
	        advertisingSLP = (dataIn.readByte() == 1 ? true : false);
	        advertisingNDS = (dataIn.readByte() == 1 ? true : false);
	        advertisingSAP = (dataIn.readByte() == 1 ? true : false);
	        advertisingLocalSLP = (dataIn.readByte() == 1 ? true : false);
	        advertisingLocalNDS = (dataIn.readByte() == 1 ? true : false);
	        advertisingLocalSAP = (dataIn.readByte() == 1 ? true : false);
	        isCollector = (dataIn.readByte() == 1 ? true : false);
	        collectingNow = (dataIn.readByte() == 1 ? true : false);
	        // Masking makes the 16-bit value unsigned; e.g. a raw short of -2 becomes 65534.
	        ipPortIn = dataIn.readLoHiShort() & 0xffff;
	        ipPortOut = dataIn.readLoHiShort() & 0xffff;
	        spxSocketIn = dataIn.readLoHiShort() & 0xffff;
	        spxSocketOut = dataIn.readLoHiShort() & 0xffff;

	        ipLocalPortIn = dataIn.readLoHiShort() & 0xffff;
	        ipLocalPortOut = dataIn.readLoHiShort() & 0xffff;
	        spxLocalSocketIn = dataIn.readLoHiShort() & 0xffff;
	        spxLocalSocketOut = dataIn.readLoHiShort() & 0xffff;
	        socketHighWater = dataIn.readLoHiInt();
	        currentSocketCount = dataIn.readLoHiInt();
	        nextCollection = dataIn.readLoHiInt();
	        lastCollection = dataIn.readLoHiInt();
	        visibleServers = dataIn.readLoHiInt();
	        // This flag is a four-byte int, unlike the one-byte flags above. It must be read with
	        // readLoHiInt to keep later offsets right.
	        limitSearchToTree = (dataIn.readLoHiInt() == 1 ? true : false);
	        nextEnrollment = dataIn.readLoHiInt();
	        lastEnrollment = dataIn.readLoHiInt();
	        // The address, collector name and trace file fields are fixed-size blocks of 2048, 64
	        // and 256 bytes. Each buffer must match its size for the next field to start at the
	        // right offset.
	        byte[] addressArray = new byte[2048]; 
	        dataIn.read(addressArray);
	        try
	        {
		        addr = parseAddresses(addressArray);
		        byte[] collectorNameBuffer = new byte[64];
		        dataIn.read(collectorNameBuffer);
		        collectorName = parseISO_8859_1String(collectorNameBuffer, 0, 64);
		        byte[] traceFileNameBuffer = new byte[256];
		        dataIn.read(traceFileNameBuffer);
		        traceFileName = parseISO_8859_1String(traceFileNameBuffer, 0, 256);
	        }
	        catch (UnsupportedEncodingException ex)
	        {
	        	success = false;
	        }		        	        	        
        }
        catch (IOException ex)
        {
        	success = false;
        }
        return success;     
    }

    /**
     * This method parses the address buffer, which contains 48-byte address entries
     * ended by an empty entry, and returns an address string array.
     * 
     * @param addressBuffer The array returned in message for address field.
     * @return String[]     The address fields in a string array.
     * @throws UnsupportedEncodingException
     */
    String[] parseAddresses(byte[] addressBuffer) throws UnsupportedEncodingException
    {
    	// Entries are 48 bytes, and the scan stops at the first entry whose first byte is 0, or
    	// at the end of the buffer.
    	int offset = 0;
    	Vector addressVector = new Vector();
    	while(offset + 48 <= addressBuffer.length && addressBuffer[offset] != 0)
    	{
    		addressVector.add(parseISO_8859_1String(addressBuffer, offset, 48));
    		offset += 48;
    	}
    	// With no entries the result is an empty array.
    	String[] result = new String[0];
    	result = (String[])addressVector.toArray(result);
    	return result;
    }
    
    /**
     * This method converts a section of a buffer to a String from ISO 8859-1.
     * The section is cut off at the first '\0'; if no '\0' follows the first
     * character, an empty string is returned.
     * 
     * @param buffer
     *            The buffer to read the field from.
     * @param offset
     *            The offset to start reading the field from.
     * @param length
     *            The length of the field to read.
     * @return string
     *            The converted string.            
     * @throws UnsupportedEncodingException
     */
    String parseISO_8859_1String(byte[] buffer, int offset, int length) throws UnsupportedEncodingException
    {
    	// ISO 8859-1 maps each byte to one char, so char positions match byte positions; e.g.
    	// "SRV1" followed by 0 gives "SRV1".
    	String conversion = new String(buffer, offset, length, "8859_1");
    	int endString = conversion.indexOf(0);
    	String result = "";
    	if(endString > 0)
    	{
    		result = conversion.substring(0, endString);
    	}
    	return result;
    }

}
