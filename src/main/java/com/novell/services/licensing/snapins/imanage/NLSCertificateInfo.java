package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.io.IOException;

/**
 * Object that encapsulates certificate info. Basically in charge of parsing a byte stream
 * from the NLS API and setting variables.
 */
public class NLSCertificateInfo
{
	public String publisher;
	public String product;
	public String version;
	public String id;	
	public int installedUnits;
	public int usedUnits;
	public int availableUnits;
	public int installationDate;
	public boolean hasExpiration;
	public int expirationDays;
	public int certificateDataSize;
	public String installer;

	/* Purpose: Parse data returned by getCertificateInfo().
	 * Parameters: reply - byte input stream we're going to parse.
	 */
	public boolean parseReply(byte[] reply)
	{
		boolean result = true;

		//setup input stream
		EndianInputStream dataIn = new EndianInputStream(reply);
		
		// The reads follow the reply layout. Reordering any one misreads all later fields.
		try
		{
			//get number of installed units
			installedUnits = dataIn.readLoHiInt();

			//get number of used units
			usedUnits = dataIn.readLoHiInt();

			//get number of available units
			availableUnits = dataIn.readLoHiInt();

			//get installation date
			installationDate = dataIn.readLoHiInt();

			//hasExpiration
			long hasExpirationData = dataIn.readLoHiInt();

			// Any non-zero value means the certificate expires.
			if (hasExpirationData == 0L)
				hasExpiration = false;
			else
				hasExpiration = true;

			//get expiration date
			expirationDays = dataIn.readLoHiInt();

			//get certificate data size
			certificateDataSize = dataIn.readLoHiInt();

			//get installer
			installer = dataIn.readLoHiChars();
		}
		catch (IOException ex)
		{
			// Fields read before the failure keep their values.
			result = false;
		}
		
		return result;
	}
}
