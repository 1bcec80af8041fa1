// Stand-in for the directory API's partition service: partition roots are the objects the seed file
// marks with partition=true.
package com.novell.admin.ns.nds;

import com.novell.application.console.snapin.ObjectEntry;

public class NDSPartitionService
{
    /** The full name of the nearest partition root at or above entry; the tree's top otherwise. */
    public String getPartitionRoot(ObjectEntry entry)
    {
        ObjectEntry e = entry;
        while (e.getParent() != null && !"true".equals(e.getAttributes().get("partition")))
            e = e.getParent();
        return e.getFullName();
    }
}
