// Stand-in for the directory API's namespace of a directory tree: a tree held in memory, read from a
// line-based seed file (stubs/src/main/resources/seed-tree.txt; its format is described at its top).
package com.novell.admin.ns.nds;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.ResultModifier;
import com.novell.application.console.snapin.ResultModifierFilterEntry;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Vector;

public class NDSNamespace
{
    private ObjectEntry tree;
    private String identity;
    private Hashtable records = new Hashtable();

    /** Builds a fresh tree from a seed file on the class path. */
    public static NDSNamespace load(String resourceName)
    {
        InputStream in = NDSNamespace.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null)
            throw new IllegalArgumentException("no seed file " + resourceName + " on the class path");
        try
        {
            return load(new InputStreamReader(in, "UTF-8"));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /** Builds a fresh tree from seed lines. */
    public static NDSNamespace load(Reader reader)
    {
        NDSNamespace ns = new NDSNamespace();
        BufferedReader in = new BufferedReader(reader);
        int lineNumber = 0;
        String line;
        try
        {
            while ((line = in.readLine()) != null)
            {
                lineNumber++;
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                String[] fields = line.split("\\|", -1);
                try
                {
                    ns.addRecord(fields);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("seed line " + lineNumber + ": " + e.getMessage(), e);
                }
            }
            in.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
        return ns;
    }

    private void addRecord(String[] fields) throws SPIException
    {
        String kind = fields[0];
        if (kind.equals("tree"))
            tree = new ObjectEntry(this, null, fields[1], "Tree Root");
        else if (kind.equals("identity"))
            identity = fields[1];
        else if (kind.equals("object"))
        {
            if (tree == null)
                throw new SPIException("object before the tree line");
            String name = fields[2];
            int dot = name.indexOf('.');
            ObjectEntry parent = dot < 0 ? tree : getObjectEntry(name.substring(dot + 1));
            ObjectEntry entry = createEntry(parent, dot < 0 ? name : name.substring(0, dot), fields[1]);
            for (int i = 3; i < fields.length; i++)
            {
                int eq = fields[i].indexOf('=');
                if (eq < 0)
                    throw new SPIException("attribute without '=': " + fields[i]);
                entry.getAttributes().put(fields[i].substring(0, eq), fields[i].substring(eq + 1));
            }
        }
        else
            getSeedRecords(kind).add(Arrays.copyOfRange(fields, 1, fields.length));
    }

    /** The fields after the kind of every seed line of a kind the loader does not handle itself. */
    public Vector getSeedRecords(String kind)
    {
        Vector list = (Vector) records.get(kind);
        if (list == null)
        {
            list = new Vector();
            records.put(kind, list);
        }
        return list;
    }

    public ObjectEntry getTreeEntry()
    {
        return tree;
    }

    public String getTreeName()
    {
        return tree.getName();
    }

    /** Takes an unrooted name ("Sales.Acme") or a full one ("Sales.Acme.ACME_TREE", trailing dot optional). */
    public ObjectEntry getObjectEntry(String name) throws SPIException
    {
        String rest = name.endsWith(".") ? name.substring(0, name.length() - 1) : name;
        String suffix = "." + getTreeName();
        if (rest.equalsIgnoreCase(getTreeName()))
            return tree;
        if (rest.length() > suffix.length() && rest.regionMatches(true, rest.length() - suffix.length(), suffix, 0, suffix.length()))
            rest = rest.substring(0, rest.length() - suffix.length());
        String[] parts = rest.split("\\.", -1);
        ObjectEntry entry = tree;
        for (int i = parts.length - 1; i >= 0 && entry != null; i--)
            entry = findChild(entry, parts[i]);
        if (entry == null)
            throw new SPIException("no object " + name + " in tree " + getTreeName());
        return entry;
    }

    static ObjectEntry findChild(ObjectEntry parent, String leafName)
    {
        Vector children = parent.getChildEntries();
        for (int i = 0; i < children.size(); i++)
        {
            ObjectEntry child = (ObjectEntry) children.get(i);
            if (child.getName().equalsIgnoreCase(leafName))
                return child;
        }
        return null;
    }

    /** The name without the tree name: "Sales.Acme"; "" for the tree's own entry. */
    public String getUnrootedName(ObjectEntry entry)
    {
        if (entry.getParent() == null)
            return "";
        String parentName = getUnrootedName(entry.getParent());
        return parentName.length() == 0 ? entry.getName() : entry.getName() + "." + parentName;
    }

    /** The direct children, as they are at the time of the call. */
    public ObjectEntryEnumeration getChildren(ObjectEntry entry) throws SPIException
    {
        return enumerate(new Vector(entry.getChildEntries()));
    }

    /**
     * The objects of the whole subtree below entry, nearest first, whose class is in the filter's type
     * list and whose leaf name equals its name filter ("" for any).
     */
    public ObjectEntryEnumeration getChildren(ObjectEntry entry, ResultModifier modifier) throws SPIException
    {
        ResultModifierFilterEntry filter = modifier.getFilterEntry();
        List types = Arrays.asList(filter.getTypeFilter());
        String nameFilter = filter.getNameFilter();
        Vector found = new Vector();
        Vector queue = new Vector(entry.getChildEntries());
        for (int i = 0; i < queue.size(); i++)
        {
            ObjectEntry next = (ObjectEntry) queue.get(i);
            if (types.contains(next.getTypeName())
                && (nameFilter.length() == 0 || nameFilter.equalsIgnoreCase(next.getName())))
                found.add(next);
            queue.addAll(next.getChildEntries());
        }
        return enumerate(found);
    }

    private static ObjectEntryEnumeration enumerate(final Vector list)
    {
        return new ObjectEntryEnumeration()
        {
            private int index = 0;

            public boolean hasMoreElements()
            {
                return index < list.size();
            }

            public Object nextElement()
            {
                return next();
            }

            public ObjectEntry next()
            {
                if (index >= list.size())
                    throw new NoSuchElementException();
                return (ObjectEntry) list.get(index++);
            }
        };
    }

    /** The logged-in user the seed file's identity line names. */
    public ObjectEntry getAuthenticatedIdentity(ObjectEntry tree) throws SPIException
    {
        // A real namespace reports who is logged in to the given tree; here the tree argument is
        // ignored and the seed file's identity line alone decides the answer.
        if (identity == null)
            throw new SPIException("no authenticated identity");
        return getObjectEntry(identity);
    }

    public NDSPartitionService getPartitionService(ObjectEntry entry)
    {
        return new NDSPartitionService();
    }

    /** The server's extension of that name when its "extensions" attribute lists it, else null. */
    public NDSNCPExtension getNCPExtension(String extensionName, ObjectEntry server) throws SPIException
    {
        if (!"NCP Server".equals(server.getTypeName()))
            throw new SPIException(getUnrootedName(server) + " is not an NCP server");
        String list = (String) server.getAttributes().get("extensions");
        if (list != null)
        {
            String[] names = list.split(",");
            for (int i = 0; i < names.length; i++)
                if (names[i].trim().equals(extensionName))
                    return new NDSNCPExtension(extensionName, server, this);
        }
        return null;
    }

    public ObjectEntry createEntry(ObjectEntry parent, String leafName, String className) throws SPIException
    {
        if (findChild(parent, leafName) != null)
            throw new SPIException("an object named " + leafName + " already exists in " + parent.getFullName());
        return new ObjectEntry(this, parent, leafName, className);
    }

    public void moveEntry(ObjectEntry entry, ObjectEntry newParent) throws SPIException
    {
        if (findChild(newParent, entry.getName()) != null)
            throw new SPIException("an object named " + entry.getName() + " already exists in " + newParent.getFullName());
        entry.setParent(newParent);
    }
}
