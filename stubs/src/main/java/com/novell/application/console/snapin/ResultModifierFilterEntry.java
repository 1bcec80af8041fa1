// Stand-in for the console's search filter: a leaf-name filter ("" for any) and a list of object classes.
package com.novell.application.console.snapin;

public class ResultModifierFilterEntry
{
    private String nameFilter;
    private String[] typeFilter;

    public ResultModifierFilterEntry(String nameFilter, String[] typeFilter)
    {
        this.nameFilter = nameFilter;
        this.typeFilter = typeFilter;
    }

    public String getNameFilter()
    {
        return nameFilter;
    }

    public String[] getTypeFilter()
    {
        return typeFilter;
    }
}
