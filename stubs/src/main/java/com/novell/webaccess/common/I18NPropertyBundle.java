// Stand-in for the web console's property bundle (no registry serves the console framework): the
// keys and texts of <name>.properties on the class path for a locale.
package com.novell.webaccess.common;

import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

public class I18NPropertyBundle extends Properties
{
    /** The bundle, loaded as ResourceBundle loads it, or null when it is missing. */
    public static I18NPropertyBundle getI18NPropertyBundle( String name, I18NLocale locale )
    {
        ResourceBundle rb;
        try
        {
            rb = ResourceBundle.getBundle( name, locale.getLocale() );
        }
        catch ( MissingResourceException e )
        {
            return null;
        }
        I18NPropertyBundle bundle = new I18NPropertyBundle();
        for ( Enumeration keys = rb.getKeys(); keys.hasMoreElements(); )
        {
            String key = (String) keys.nextElement();
            bundle.setProperty( key, rb.getString( key ) );
        }
        return bundle;
    }
}
