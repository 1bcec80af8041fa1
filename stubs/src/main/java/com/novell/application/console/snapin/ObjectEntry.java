// Stand-in for the console's directory object entry: one object of the in-memory tree that
// com.novell.admin.ns.nds.NDSNamespace (stand-in) builds from stubs/src/main/resources/seed-tree.txt.
package com.novell.application.console.snapin;

import com.novell.admin.ns.nds.NDSNamespace;

import java.util.Hashtable;
import java.util.Vector;

public class ObjectEntry
{
    private NDSNamespace namespace;
    private ObjectEntry parent;
    private String name;
    private String className;
    private Hashtable attributes = new Hashtable();
    private Vector children = new Vector();

    /** The tree's own entry when parent is null. */
    public ObjectEntry(NDSNamespace namespace, ObjectEntry parent, String name, String className)
    {
        this.namespace = namespace;
        this.name = name;
        this.className = className;
        setParent(parent);
    }

    public String getName()
    {
        return name;
    }

    /** Unrooted name, the tree name and a trailing dot: "Sales.Acme.ACME_TREE."; "ACME_TREE." for the tree. */
    public String getFullName()
    {
        return parent == null ? name + "." : name + "." + parent.getFullName();
    }

    /** The full name, as the console shows an object. */
    public String toString()
    {
        return getFullName();
    }

    public ObjectEntry getParent()
    {
        return parent;
    }

    /** Moves this entry (with its subtree) under another parent; null takes it out of the tree. */
    public void setParent(ObjectEntry newParent)
    {
        if (parent != null)
            parent.children.remove(this);
        parent = newParent;
        if (parent != null)
            parent.children.add(this);
    }

    public ObjectEntry getRoot()
    {
        return parent == null ? this : parent.getRoot();
    }

    public NDSNamespace getNamespace()
    {
        return namespace;
    }

    public String getTypeName()
    {
        return className;
    }

    public ObjectType getObjectType()
    {
        return new ObjectType(className);
    }

    /** The object's attributes by name (the seed file's key=value fields and what the services store). */
    public Hashtable getAttributes()
    {
        return attributes;
    }

    /** The direct children, as a live list. */
    public Vector getChildEntries()
    {
        return children;
    }
}
