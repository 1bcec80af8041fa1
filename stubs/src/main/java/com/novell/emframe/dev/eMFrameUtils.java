// Stand-in for the web console's utility class (no registry serves the console framework): localized
// strings from <bundle>.properties on the class path, the session's message, posted lists.
package com.novell.emframe.dev;

import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

public class eMFrameUtils
{
    /** The text of key in bundle for the browser locale, or null for a missing key or bundle. */
    public static String getLocalizedString( String bundle, String key, TaskContext context )
    {
        try
        {
            return ResourceBundle.getBundle( bundle, context.getBrowserLocale().getLocale() ).getString( key );
        }
        catch ( MissingResourceException e )
        {
            return null;
        }
    }

    /** Keeps the message the host shows with the next page. */
    public static void setMessage( String type, String title, String body, TaskContext context )
    {
        context.setMessage( type, title, body );
    }

    /** Splits the comma-separated list the host posts, trimming each item and dropping empty ones. */
    public static String[] unpack( String list, TaskContext context )
    {
        Vector items = new Vector();
        for ( StringTokenizer st = new StringTokenizer( list, "," ); st.hasMoreTokens(); )
        {
            String item = st.nextToken().trim();
            if ( item.length() > 0 )
                items.add( item );
        }
        return (String[]) items.toArray( new String[items.size()] );
    }
}
