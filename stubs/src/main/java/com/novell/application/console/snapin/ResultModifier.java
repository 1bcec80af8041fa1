// Stand-in for the console's search modifier of a child listing; this stand-in uses only its filter
// entry (see NDSNamespace.getChildren(entry, modifier)) and ignores the other arguments.
package com.novell.application.console.snapin;

public class ResultModifier
{
    private ResultModifierFilterEntry filter;

    public ResultModifier(String name, int first, int count, ResultModifierFilterEntry filter, boolean subtree)
    {
        this.filter = filter;
    }

    public ResultModifierFilterEntry getFilterEntry()
    {
        return filter;
    }
}
