// Stand-in for the licensing service that answers a server's NCP extension: it reads the request
// code, answers the ping itself and hands every other code to the licensing and metering stand-ins.
package com.novell.admin.ns.nds;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.common.util.EndianInputStream;
import com.novell.admin.common.util.EndianOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class NLSServiceStandIn
{
    static final int PING = -5;

    /** Status of a request code that neither stand-in serves. */
    static final int NOT_SERVED = 0xC000400A;

    /** A request the licensing or metering stand-in refuses, with the status it answers. */
    static class Refusal extends Exception
    {
        final int status;

        Refusal(int status)
        {
            this.status = status;
        }
    }

    static byte[] answer(NDSNCPExtension ext, byte[] request, int replySize) throws SPIException
    {
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        try
        {
            EndianInputStream in = new EndianInputStream(request);
            EndianOutputStream out = new EndianOutputStream(reply);
            int code = in.readLoHiInt();
            if (code == PING)
                out.writeLoHiInt(in.readLoHiInt());
            else if (!NLSLicensingStandIn.answer(ext, code, in, out, replySize)
                     && !NLSMeteringStandIn.answer(ext, code, in, out, replySize))
                out.writeLoHiInt(NOT_SERVED);
            out.flush();
        }
        catch (IOException e)
        {
            throw new SPIException("NCP request failed: " + e);
        }
        return reply.toByteArray();
    }
}
