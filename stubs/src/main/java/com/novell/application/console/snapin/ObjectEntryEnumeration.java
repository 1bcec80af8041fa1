// Stand-in for the console's enumeration of directory objects.
package com.novell.application.console.snapin;

import java.util.Enumeration;

public interface ObjectEntryEnumeration extends Enumeration
{
    ObjectEntry next();
}
