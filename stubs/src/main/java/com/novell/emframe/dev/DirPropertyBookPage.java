// Stand-in for the web console's property-book page on a directory object (no registry serves the
// console framework): the host sets the page's object, then calls show, save or apply; the page may
// name another template in m_template.
package com.novell.emframe.dev;

import com.novell.application.console.snapin.ObjectEntry;
import java.util.Properties;

public abstract class DirPropertyBookPage
{
    /** The directory object the page is open on. */
    public static class NSObject
    {
        private final ObjectEntry entry;

        NSObject( ObjectEntry entry ) { this.entry = entry; }

        public ObjectEntry getObjectEntry() { return entry; }
    }

    protected NSObject m_nsobj;
    /** The template the host shows instead of the page's own, or null. */
    protected String m_template;

    public void setObjectEntry( ObjectEntry entry )
    {
        m_nsobj = new NSObject( entry );
    }

    public String getTemplate() { return m_template; }

    public abstract void show( TaskContext tc, Properties resultStrings ) throws PageException;

    public abstract void save( TaskContext tc, Properties resultStrings ) throws PageException;

    public abstract void apply( TaskContext tc, Properties resultStrings ) throws PageException;
}
