// Stand-in for the web console's locale holder (no registry serves the console framework): the
// browser's locale.
package com.novell.webaccess.common;

import java.util.Locale;

public class I18NLocale
{
    private final Locale locale;

    public I18NLocale( Locale locale ) { this.locale = locale; }

    public Locale getLocale() { return locale; }
}
