// Stand-in for the web console's authentication broker (no registry serves the console framework):
// hands out the logged-in session's API objects; "NDSNamespace" is the tree's ObjectEntry.
package com.novell.emframe.dev;

import com.novell.application.console.snapin.ObjectEntry;

public class AuthenticationBroker
{
    private final ObjectEntry tree;

    AuthenticationBroker( ObjectEntry tree )
    {
        this.tree = tree;
    }

    /** The API object of that name, or null for a name this host does not hand out. */
    public Object getAPIObject( String name )
    {
        return "NDSNamespace".equals( name ) ? tree : null;
    }
}
