// Stand-in for the directory API's NCP extension of a server: a named request service on one server
// object; requests go to the licensing-service stand-in (NLSServiceStandIn).
package com.novell.admin.ns.nds;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.application.console.snapin.ObjectEntry;

public class NDSNCPExtension
{
    private String name;
    private ObjectEntry server;
    private NDSNamespace namespace;

    NDSNCPExtension(String name, ObjectEntry server, NDSNamespace namespace)
    {
        this.name = name;
        this.server = server;
        this.namespace = namespace;
    }

    public ObjectEntry getNCPExtensionServerOE()
    {
        return server;
    }

    public String getName()
    {
        return name;
    }

    public NDSNamespace getNamespace()
    {
        return namespace;
    }

    public byte[] sendNCPRequest(byte[] request, int replySize) throws SPIException
    {
        // A real extension sends this over NCP to the server; here it is answered in-process.
        return NLSServiceStandIn.answer(this, request, replySize);
    }
}
