// Stand-in for the licensing service of a server, requests 1-12, 14 and 15 of its licensing NCP
// extension, in the request layouts NLSAPIAdapter writes and the reply layouts the plug-in's parsers read.
// Its state is the stand-in tree: product containers and certificates are tree objects, and a
// certificate keeps its units, installer, install time, expiry, server assignment, bytes and the users
// holding its units (seed "holder" records) in its attributes (see the licensing section of
// seed-tree.txt). It grants no unit to anyone, accepts no activation key and installs no expired
// certificate.
package com.novell.admin.ns.nds;

import com.novell.admin.common.exceptions.SPIException;
import com.novell.admin.common.util.EndianInputStream;
import com.novell.admin.common.util.EndianOutputStream;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.service.licensing.NLSCertificate;
import com.novell.service.licensing.ProductInfo;
import com.novell.admin.ns.nds.NLSServiceStandIn.Refusal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

class NLSLicensingStandIn
{
    static final int FAILED = 0xC0004000, BAD_TREE = 0xC0004001, NO_CONTEXT = 0xC0004002, NO_OBJECT = 0xC0004003,
        EXISTS = 0xC0004004, REFUSED = 0xC0004005, EXPIRED = 0xC0004006, NO_KEY = 0xC0004007,
        NOT_EMPTY = 0xC0004008, NOT_SERVER = 0xC0004009, BAD_FILE = 0xC000400D;
    static final String CONTAINER = "NLS:Product Container", CERTIFICATE = "NLS:License Certificate";
    static final String CONTEXTS = "|Organization|Organizational Unit|Country|Locality|";

    /** A reply is the data asked for, or only the status (0 when a request asks for no data); at most replySize bytes. */
    static boolean answer(NDSNCPExtension ext, int code, EndianInputStream in, EndianOutputStream out, int replySize) throws IOException
    {
        if (code < 1 || code > 15 || code == 13)
            return false;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 0;
        try
        {
            NDSNamespace ns = ext.getNamespace();
            // the first request hands the seed's holders to their certificates
            if (ns.getTreeEntry().getAttributes().put("holders loaded", "true") == null)
            {
                Vector seed = ns.getSeedRecords("holder");
                for (int i = 0; i < seed.size(); i++)
                    holders(ns.getObjectEntry(((String[]) seed.get(i))[0])).add(seed.get(i));
            }
            if (!ns.getTreeName().equalsIgnoreCase(in.readLoHiChars()))
                throw new Refusal(BAD_TREE);
            serve(ns, code, in, new EndianOutputStream(reply));
        }
        catch (Refusal r)
        {
            status = r.status;
        }
        catch (Exception e)
        {
            status = FAILED;
        }
        if (status != 0 || reply.size() == 0)
        {
            reply.reset();
            new EndianOutputStream(reply).writeLoHiInt(status);
        }
        out.write(reply.toByteArray(), 0, Math.max(0, Math.min(reply.size(), replySize)));
        return true;
    }

    static void serve(NDSNamespace ns, int code, EndianInputStream in, EndianOutputStream out) throws Exception
    {
        if (code == 3)
        {
            install(ns, context(ns, in.readLoHiChars()), in);
            return;
        }
        if (code >= 14)
        {
            ObjectEntry lsp = lookup(ns, in.readLoHiChars(), NO_OBJECT);
            Hashtable a = lsp.getAttributes();
            if (!"NLS:License Service Provider".equals(lsp.getTypeName()))
                throw new Refusal(NO_OBJECT);
            if (code == 15)
            {
                int method = in.readLoHiInt();
                if (method != 0 && method != 1)
                    throw new Refusal(REFUSED);
                a.put("searchMethod", String.valueOf(method));
                return;
            }
            out.writeLoHiInt(seconds(a.get("installed")));
            out.writeLoHiInt(Integer.parseInt((String) a.get("searchMethod")));
            out.writeLoHiChars((String) a.get("host"));
            return;
        }
        ObjectEntry context = context(ns, in.readLoHiChars());
        ObjectEntry container = found(child(context, in.readLoHiChars() + "+" + in.readLoHiChars() + "+" + in.readLoHiChars(), CONTAINER));
        if (code == 2)
        {
            if (!container.getChildEntries().isEmpty())
                throw new Refusal(NOT_EMPTY);
            remove(container);
        }
        else if (code == 8)
            containerInfo(container, out);
        else if (code == 11)
            release(container, in.readLoHiInt());
        else
        {
            String id = in.readLoHiChars();
            ObjectEntry cert = (code == 9 || code == 10) && id.length() == 0 ? null : found(child(container, id, CERTIFICATE));
            if (code == 9 || code == 10)
                users(container, cert, code, out);
            else if (code == 1)
                remove(cert);
            else if (code == 4)
                out.writeLoHiChars(text(cert.getAttributes().get("server")));
            else if (code == 5)
                assign(ns, cert, in.readLoHiChars());
            else if (code == 6)
                certificateInfo(cert, out);
            else if (code == 7)
                out.write(data(cert));
            else
                move(ns, cert, context(ns, in.readLoHiChars()));
        }
    }

    static void install(NDSNamespace ns, ObjectEntry context, EndianInputStream in) throws Exception
    {
        byte[] data = new byte[in.readLoHiInt()];
        in.readFully(data);
        in.skipBytes(in.readLoHiInt());  // the activation key: this stand-in accepts none
        NLSCertificate c = new NLSCertificate(data);
        if (!c.isValid())
            throw new Refusal(BAD_FILE);
        if (c.containsTag(61))
            throw new Refusal(NO_KEY);
        Object expires = c.getTagData(7);
        if (expires != null && LocalDate.parse(expires.toString()).isBefore(LocalDate.now()))
            throw new Refusal(EXPIRED);
        ProductInfo p = c.getProductInfo();
        String name = p.fVendor + "+" + p.fProduct + "+" + p.fVersion;
        ObjectEntry container = child(context, name, CONTAINER);
        if (container == null)
            container = create(ns, context, name, CONTAINER);
        Hashtable a = create(ns, container, c.getLicenseID(), CERTIFICATE).getAttributes();
        a.put("units", c.getTagData(6).toString());
        a.put("installer", ns.getUnrootedName(ns.getAuthenticatedIdentity(ns.getTreeEntry())));
        a.put("installed", LocalDateTime.now().withNano(0).toString());
        if (expires != null)
            a.put("expires", expires.toString());
        a.put("data", data);
    }

    static void certificateInfo(ObjectEntry cert, EndianOutputStream out) throws Exception
    {
        Hashtable a = cert.getAttributes();
        int units = Integer.parseInt((String) a.get("units"));
        int used = holders(cert).size();
        String expires = (String) a.get("expires");
        out.writeLoHiInt(units);
        out.writeLoHiInt(used);
        out.writeLoHiInt(units < 0 ? -1 : units - used);
        out.writeLoHiInt(seconds(a.get("installed")));
        out.writeLoHiInt(expires == null ? 0 : 1);
        out.writeLoHiInt(expires == null ? 0 : (int) ChronoUnit.DAYS.between(LocalDate.now(), LocalDate.parse(expires)));
        out.writeLoHiInt(data(cert).length);
        out.writeLoHiChars(text(a.get("installer")));
    }

    /** Sums over the container's certificates; the peak units used is raised when more are used now. */
    static void containerInfo(ObjectEntry container, EndianOutputStream out) throws Exception
    {
        int installed = 0, used = 0, date = 0;
        Vector certs = container.getChildEntries();
        for (int i = 0; i < certs.size(); i++)
        {
            ObjectEntry cert = (ObjectEntry) certs.get(i);
            int units = Integer.parseInt((String) cert.getAttributes().get("units"));
            int time = seconds(cert.getAttributes().get("installed"));
            installed = installed < 0 || units < 0 ? -1 : installed + units;
            used += holders(cert).size();
            date = date == 0 || time < date ? time : date;
        }
        Hashtable a = container.getAttributes();
        if (a.get("peak") == null || used > Integer.parseInt((String) a.get("peak")))
        {
            a.put("peak", String.valueOf(used));
            a.put("peakAt", LocalDateTime.now().withNano(0).toString());
        }
        out.writeLoHiInt(installed);
        out.writeLoHiInt(used);
        out.writeLoHiInt(installed < 0 ? -1 : installed - used);
        out.writeLoHiInt(date);
        out.writeLoHiInt(Integer.parseInt((String) a.get("peak")));
        out.writeLoHiInt(seconds(a.get("peakAt")));
    }

    /** 9: how many users hold units of the certificate (all of the container's when null); 10: their records. */
    static void users(ObjectEntry container, ObjectEntry cert, int code, EndianOutputStream out) throws Exception
    {
        Vector held = new Vector(), certs = container.getChildEntries();
        for (int i = 0; i < certs.size(); i++)
            if (cert == null || cert == certs.get(i))
                held.addAll(holders((ObjectEntry) certs.get(i)));
        if (code == 9)
            out.writeLoHiInt(held.size());
        for (int i = 0; code == 10 && i < held.size(); i++)
        {
            String[] h = (String[]) held.get(i);
            out.writeLoHiInt(Integer.parseInt(h[1]));
            out.writeLoHiInt(seconds(h[4]));
            byte[] address = new byte[100];
            String[] parts = h[3].split("\\.");
            for (int j = 0; j < 4; j++)
                address[j] = (byte) Integer.parseInt(parts[j]);
            out.writeLoHiInt(8);  // an IP address, 4 bytes long
            out.writeLoHiInt(4);
            out.write(address);
            ByteArrayOutputStream user = new ByteArrayOutputStream();
            new EndianOutputStream(user).writeLoHiChars(h[2]);
            out.write(Arrays.copyOf(user.toByteArray(), 1024));
        }
    }

    static void release(ObjectEntry container, int handle) throws Exception
    {
        Vector certs = container.getChildEntries();
        for (int i = 0; i < certs.size(); i++)
        {
            Vector held = holders((ObjectEntry) certs.get(i));
            for (int j = 0; j < held.size(); j++)
                if (Integer.parseInt(((String[]) held.get(j))[1]) == handle)
                {
                    held.remove(j);
                    return;
                }
        }
        throw new Refusal(NO_OBJECT);
    }

    /** An NCP server's unrooted name, or "" to clear the assignment. */
    static void assign(NDSNamespace ns, ObjectEntry cert, String serverName) throws Refusal
    {
        if (serverName.length() == 0)
        {
            cert.getAttributes().remove("server");
            return;
        }
        ObjectEntry server = lookup(ns, serverName, NOT_SERVER);
        if (!"NCP Server".equals(server.getTypeName()))
            throw new Refusal(NOT_SERVER);
        cert.getAttributes().put("server", ns.getUnrootedName(server));
    }

    static void move(NDSNamespace ns, ObjectEntry cert, ObjectEntry context) throws Exception
    {
        String name = cert.getParent().getName();
        ObjectEntry container = child(context, name, CONTAINER);
        if (container != null && child(container, cert.getName(), CERTIFICATE) != null)
            throw new Refusal(EXISTS);
        if (container == null)
            container = create(ns, context, name, CONTAINER);
        ns.moveEntry(cert, container);
    }

    /** The users holding units of a certificate: String[] {certificate, handle, user, address, since}. */
    static Vector holders(ObjectEntry cert)
    {
        Vector held = (Vector) cert.getAttributes().get("holders");
        if (held == null)
            cert.getAttributes().put("holders", held = new Vector());
        return held;
    }

    /** The certificate's bytes; a seed certificate's lines are joined by ';'. */
    static byte[] data(ObjectEntry cert) throws IOException
    {
        Object data = cert.getAttributes().get("data");
        if (data instanceof String)
            cert.getAttributes().put("data", data = ((String) data).replace(';', '\n').getBytes("UTF-8"));
        return (byte[]) data;
    }

    /** Takes the entry out of its parent's children; the entry keeps its parent, so its name stays readable. */
    static void remove(ObjectEntry entry)
    {
        entry.getParent().getChildEntries().remove(entry);
    }

    static ObjectEntry context(NDSNamespace ns, String name) throws Refusal
    {
        ObjectEntry context = lookup(ns, name, NO_CONTEXT);
        if (context.getParent() != null && CONTEXTS.indexOf("|" + context.getTypeName() + "|") < 0)
            throw new Refusal(NO_CONTEXT);
        return context;
    }

    static ObjectEntry lookup(NDSNamespace ns, String name, int status) throws Refusal
    {
        try
        {
            return name.length() == 0 ? ns.getTreeEntry() : ns.getObjectEntry(name);
        }
        catch (SPIException e)
        {
            throw new Refusal(status);
        }
    }

    /** The child of that name when it is of that class; a parent's children have distinct names. */
    static ObjectEntry child(ObjectEntry parent, String name, String className)
    {
        ObjectEntry e = NDSNamespace.findChild(parent, name);
        return e != null && e.getTypeName().equals(className) ? e : null;
    }

    static ObjectEntry found(ObjectEntry e) throws Refusal
    {
        if (e == null)
            throw new Refusal(NO_OBJECT);
        return e;
    }

    static ObjectEntry create(NDSNamespace ns, ObjectEntry parent, String name, String className) throws Refusal
    {
        try
        {
            return ns.createEntry(parent, name, className);
        }
        catch (SPIException e)
        {
            throw new Refusal(EXISTS);
        }
    }

    /** Seconds since 1970 of a local yyyy-mm-ddThh:mm[:ss] time; 0 when none. */
    static int seconds(Object time)
    {
        return time == null ? 0 : (int) LocalDateTime.parse((String) time).atZone(ZoneId.systemDefault()).toEpochSecond();
    }

    static String text(Object value)
    {
        return value == null ? "" : (String) value;
    }
}
