package com.novell.services.licensing.snapins.imanage;

import com.novell.admin.common.util.EndianInputStream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
*
* This class is used as an ArrayList of NLSUserInfo objects with a
* parseReply method to populate the list.
*
**/
public class NLSUserInfoList extends ArrayList
{
	/**
	* An inner class used as a comparison object for the Collections.sort method.
	**/
	class NLSUserInfoListComparator implements Comparator
	{
	    /**
	    * compare - required and used by the Collections.sort method
	    **/
	    public int compare( Object a, Object b )
	    {
	        NLSUserInfo userInfoA = (NLSUserInfo) a;
	        NLSUserInfo userInfoB = (NLSUserInfo) b;
	        // A null user name throws NullPointerException, which sort() reports as false.
	        return userInfoA.user.compareTo( userInfoB.user );
	    }
	}
	
	/**
	* sort - Uses the NLSUserInfoListComparator to sort the ArrayList
	**/
	public boolean sort()
	{
	    boolean result = true;
	    try
	    {
		    // The comparison is case-sensitive String ordering, so "Zed" sorts before "adam".
		    Collections.sort( this, new NLSUserInfoListComparator() );
		}
		catch( NullPointerException exp )
		{
		    result = false;
		}
		return result;
	}

	/**
	* parseReply - Used for parsing the inputstream to populate this list.
	**/
	public boolean parseReply( byte[] reply, int userCount )
	{
		boolean result = true;
		try
		{
			EndianInputStream dataIn = new EndianInputStream( reply );
			// Records are read back to back from one stream, so each record's parse must leave the
			// stream at the start of the next.
			for ( int i = 0 ; i < userCount ; i ++ )
			{
				NLSUserInfo userInfo = new NLSUserInfo();
				if ( !userInfo.parseReply( dataIn ) ) {
					// Users parsed before the failing record stay in the list.
					return false;
				}
				add ( userInfo );
			}				
		}
		catch( Exception ex )
		{
			// Any other exception, such as a short reply, also leaves the entries already added in
			// place.
			result = false;
		}
		return result;
	}
}
