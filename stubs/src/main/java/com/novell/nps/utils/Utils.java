// Stand-in for the web console's request utilities (no registry serves the console framework): the
// URL under which the console serves its modules' files.
package com.novell.nps.utils;

import javax.servlet.http.HttpServletRequest;

public class Utils
{
    private final HttpServletRequest request;

    public Utils( HttpServletRequest request ) { this.request = request; }

    public String getModulesUrl()
    {
        return request.getContextPath() + "/modules";
    }
}
