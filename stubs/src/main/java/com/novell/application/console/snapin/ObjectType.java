// Stand-in for the console's object type of a directory object: its object class name.
package com.novell.application.console.snapin;

public class ObjectType
{
    private String name;

    public ObjectType(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
