/*
 * Checked exception, with an optional message, for failed NLS API calls.
 */
package com.novell.services.licensing.snapins.imanage;

public class NLSAPIException extends Exception
{
	public NLSAPIException()
	{
		super();
	}

	public NLSAPIException(String s)
	{
		super(s);
	}
}
