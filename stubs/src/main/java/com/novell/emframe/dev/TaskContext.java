// Stand-in for the web console's per-session task context (no registry serves the console
// framework): one session over a directory tree, its request, its message and its history.
package com.novell.emframe.dev;

import com.novell.admin.ns.nds.NDSNamespace;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.webaccess.common.I18NLocale;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

public class TaskContext
{
    private final Hashtable sessionCache = new Hashtable();
    private final AuthenticationBroker broker;
    private final ConsoleRequest request = new ConsoleRequest( this );
    private final I18NLocale locale = new I18NLocale( Locale.getDefault() );
    private final Vector history = new Vector();
    private String messageType, messageTitle, messageBody;

    public TaskContext( NDSNamespace ns )
    {
        broker = new AuthenticationBroker( ns.getTreeEntry() );
    }

    public Hashtable getSessionCache() { return sessionCache; }

    public AuthenticationBroker getAuthenticationBroker() { return broker; }

    public ConsoleRequest getHttpServletRequest() { return request; }

    public I18NLocale getBrowserLocale() { return locale; }

    /** The objects visited, as "<class>: <full name>", oldest first. */
    public Vector getHistory() { return history; }

    public void addToHistory( ObjectEntry entry )
    {
        addToHistory( entry.getTypeName(), entry.getFullName() );
    }

    public void addToHistory( String type, String name )
    {
        history.add( type + ": " + name );
    }

    void setMessage( String type, String title, String body )
    {
        messageType = type;
        messageTitle = title;
        messageBody = body;
    }

    public String getMessageType() { return messageType; }

    public String getMessageTitle() { return messageTitle; }

    public String getMessageBody() { return messageBody; }
}
