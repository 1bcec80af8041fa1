// Stand-in for the metering part of a server's licensing service: requests 200-202, 205-220 of its
// "NLSAPI Java Remote Adapter v1.3" NCP extension, in the request layouts NLSAPIAdapter writes and the
// reply layouts MeterProductCountInfo, MeterProductInfo, MeterConfigInfo, ServerConfigInfo,
// MeterDetailsInfo, NodalDetailsInfo, AuditDetailsInfo, RecommendCollectorInfo and LRUPStats read.
// Gathering usage from other servers is not done: every server's usage records and the configuration
// defaults come from the metering section of seed-tree.txt. A server keeps its metering and server
// configuration, the times of its LRUP commands and its open details handles in its attributes.
// Failures answer the LRUP codes of NLSAPI (LRUP_ERROR_*).
package com.novell.admin.ns.nds;

import com.novell.admin.common.util.EndianInputStream;
import com.novell.admin.common.util.EndianOutputStream;
import com.novell.application.console.snapin.ObjectEntry;
import com.novell.application.console.snapin.ObjectEntryEnumeration;
import com.novell.application.console.snapin.ResultModifier;
import com.novell.application.console.snapin.ResultModifierFilterEntry;
import com.novell.admin.ns.nds.NLSServiceStandIn.Refusal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.DateTimeException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class NLSMeteringStandIn
{
    static final String V13 = "NLSAPI Java Remote Adapter v1.3";
    static final int INVALID_HANDLE = 4, INVALID_START_DATE = 5, INVALID_END_DATE = 6, FROM_SERVER = 11,
        INVALID_REG_TIME = 18, INVALID_ROLLUP_TIME = 20, INVALID_DATA = 23, BUFFER_TOO_SMALL = 24, UNKNOWN_COMMAND = 26;
    /** Request 205's fields (name and size in bytes); 202 answers them with a version before and masterIsSet after isMaster. */
    static final String METER = "isMaster1 doRollup1 rollupFlag1 rollupDelay4 fixedRollupTime4 fixedRegistrationTime4 "
        + "registrationDelay4 advertiseSAP1 advertiseSLP1 advertiseNDS1 registrationFlag1 monthsFromEndDate4 "
        + "ipPortIn2 ipPortOut2 ipxSocketIn2 ipxSocketOut2";
    static final String PORTS = "ipPortIn2 ipPortOut2 ipxSocketIn2 ipxSocketOut2";

    /** Status, then the data asked for, at most replySize bytes; a failure is the status followed by zeros. */
    static boolean answer(NDSNCPExtension ext, int code, EndianInputStream in, EndianOutputStream out, int replySize) throws IOException
    {
        if (code < 200 || code > 220 || code == 203 || code == 204 || !V13.equals(ext.getName()))
            return false;
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        int status = 0;
        try
        {
            EndianOutputStream o = new EndianOutputStream(reply);
            if (code != 220)
                o.writeLoHiInt(0);
            serve(ext.getNamespace(), ext.getNCPExtensionServerOE(), code, in, o, replySize);
            // LRUPStats reads 2430 bytes where NLSAPIAdapter asks for 1914: its tail is cut off
            if (reply.size() > replySize && code != 212)
                throw new Refusal(BUFFER_TOO_SMALL);
        }
        catch (Refusal r)
        {
            status = r.status;
        }
        catch (IOException e)
        {
            status = INVALID_DATA;
        }
        catch (Exception e)
        {
            status = FROM_SERVER;
        }
        if (status != 0)
        {
            reply.reset();
            new EndianOutputStream(reply).writeLoHiInt(status);
            reply.write(new byte[Math.max(0, replySize - 4)]);
        }
        out.write(reply.toByteArray(), 0, Math.min(reply.size(), replySize));
        return true;
    }

    static void serve(NDSNamespace ns, ObjectEntry server, int code, EndianInputStream in, EndianOutputStream out, int replySize) throws Exception
    {
        Hashtable st = state(ns, server);
        Vector servers = servers(ns);
        ObjectEntry master = null;
        for (int i = 0; i < servers.size() && master == null; i++)
            if (get(state(ns, (ObjectEntry) servers.get(i)), "isMaster") == 1)
                master = (ObjectEntry) servers.get(i);
        long now = System.currentTimeMillis();
        if (code == 200 || code == 201)
        {
            Vector products = new Vector();
            ByteArrayOutputStream list = new ByteArrayOutputStream();
            Vector usage = ns.getSeedRecords("usage");
            for (int i = 0; i < usage.size(); i++)
            {
                String[] r = (String[]) usage.get(i);
                if (r[3].equalsIgnoreCase(ns.getUnrootedName(server)) && !products.contains(r[0]))
                {
                    products.add(r[0]);
                    new EndianOutputStream(list).writeLoHiChars(r[0]);
                }
            }
            if (code == 200)
            {
                out.writeLoHiInt(products.size());
                out.writeLoHiInt(list.size());
            }
            else
                out.write(list.toByteArray());
        }
        else if (code == 202)
        {
            out.writeLoHiInt(1); // structure version
            out.writeByte(get(st, "isMaster"));
            out.writeByte(master == null ? 0 : 1);
            fields(st, "", METER.substring(METER.indexOf(' ') + 1), null, out);
            out.writeLoHiChars(master == null ? "" : ns.getUnrootedName(master));
        }
        else if (code == 205)
        {
            Hashtable c = new Hashtable();
            fields(c, "", METER, in, null);
            if (!validTime(c, "rollupFlag", "fixedRollupTime", "rollupDelay"))
                throw new Refusal(INVALID_ROLLUP_TIME);
            if (!validTime(c, "registrationFlag", "fixedRegistrationTime", "registrationDelay"))
                throw new Refusal(INVALID_REG_TIME);
            for (int i = 0; get(c, "isMaster") == 1 && i < servers.size(); i++)
                state(ns, (ObjectEntry) servers.get(i)).put("isMaster", new Integer(0));
            st.putAll(c);
        }
        else if (code == 206)
            fields(st, "server.", "advertiseSLP1 advertiseSAP1 " + PORTS, null, out);
        else if (code == 207)
            fields(st, "server.", "advertiseSAP1 advertiseSLP1 " + PORTS, in, null);
        else if (code == 208 || code == 214 || code == 215 || code == 216)
            details(ns, server, servers, st, code, in, out, replySize);
        else if (code == 209)
        {
            int command = in.readLoHiInt();
            if (command == 1 || command == 2)
                st.put(command == 1 ? "collected" : "enrolled", new Long(now));
            else if (command == 3)
                defaults(ns, "serverconfig", "server.", st);
            else
                throw new Refusal(UNKNOWN_COMMAND);
        }
        else if (code == 210 || code == 211)
        {
            out.writeLoHiInt(servers.size());
            for (int i = 0; code == 211 && i < servers.size(); i++)
                out.writeLoHiChars(ns.getUnrootedName((ObjectEntry) servers.get(i)));
        }
        else if (code == 212)
            stats(ns, server, st, servers.size(), master, now, out);
        else if (code == 213)
        {
            out.writeLoHiInt(servers.size());
            out.writeLoHiChars(ns.getUnrootedName(master == null ? server : master));
        }
        else if (code == 217)
            ((Hashtable) st.get("handles")).remove(new Integer(in.readLoHiInt()));
        else if (code == 218 || code == 219)
        {
            String notFound = (String) handle(st, in.readLoHiInt())[2];
            if (code == 219)
                out.writeLoHiChars(notFound);
            else
                out.writeLoHiInt(notFound.length() == 0 ? 0 : 4 + 2 * notFound.length());
        }
        else
            out.writeLoHiInt(1); // 220: this server's service supports collection
    }

    /**
     * 208 and 216 (usage lines per user and per node), 214 and 215 (the same records as CSV text):
     * handle 0 selects the records of the products asked for (all for 214/215) whose last access is in
     * the date range, from every server of the posted list when all servers are asked, else from this
     * one; a reply holds the lines that fit and its handle goes on from there.
     */
    static void details(NDSNamespace ns, ObjectEntry server, Vector servers, Hashtable st, int code, EndianInputStream in,
        EndianOutputStream out, int replySize) throws Exception
    {
        int from = date(in, INVALID_START_DATE), to = date(in, INVALID_END_DATE);
        if (to < from)
            throw new Refusal(INVALID_END_DATE);
        int handle = in.readLoHiInt();
        boolean all = in.readLoHiInt() == 1;
        String[] names = in.readLoHiChars().split(",");
        Vector products = null;
        if (code == 208 || code == 216)
        {
            products = new Vector();
            for (int n = in.readLoHiInt(); n > 0; n--)
                products.add(in.readLoHiChars());
        }
        Object[] h;
        if (handle == 0)
        {
            Vector sources = new Vector();
            String notFound = "";
            for (int i = 0; all && i < names.length; i++)
            {
                String name = names[i].trim();
                int found = sources.size();
                for (int j = 0; j < servers.size(); j++)
                {
                    ObjectEntry s = (ObjectEntry) servers.get(j);
                    if (name.equalsIgnoreCase(s.getName()) || name.equalsIgnoreCase(ns.getUnrootedName(s)))
                        sources.add(ns.getUnrootedName(s).toLowerCase());
                }
                if (found == sources.size() && name.length() > 0)
                    notFound += (notFound.length() == 0 ? "" : ",") + name;
            }
            if (!all)
                sources.add(ns.getUnrootedName(server).toLowerCase());
            Vector lines = new Vector();
            Vector usage = ns.getSeedRecords("usage");
            for (int i = 0; i < usage.size(); i++)
            {
                String[] r = (String[]) usage.get(i);
                int last = Integer.parseInt(r[5].substring(0, 10).replace("-", ""));
                if (sources.contains(r[3].toLowerCase()) && (products == null || products.contains(r[0])) && last >= from && last <= to)
                    lines.add(r);
            }
            handle = get(st, "lastHandle") + 1;
            st.put("lastHandle", new Integer(handle));
            h = new Object[] {lines, new int[1], notFound};
            ((Hashtable) st.get("handles")).put(new Integer(handle), h);
        }
        else
            h = handle(st, handle);
        Vector lines = (Vector) h[0];
        int[] next = (int[]) h[1];
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count = 0;
        for (; next[0] < lines.size(); next[0]++, count++)
        {
            byte[] line = line(code, (String[]) lines.get(next[0]));
            if (13 + body.size() + line.length > replySize)
                break;
            body.write(line);
        }
        if (count == 0 && next[0] < lines.size())
            throw new Refusal(BUFFER_TOO_SMALL);
        out.writeLoHiInt(handle);
        out.writeByte(next[0] == lines.size() ? 1 : 0);
        out.writeLoHiInt(code == 214 || code == 215 ? body.size() : count);
        out.write(body.toByteArray());
    }

    static byte[] line(int code, String[] r) throws IOException
    {
        if (code == 214 || code == 215)
            return (r[0] + "," + r[code == 214 ? 1 : 2] + "," + r[3] + "," + r[5].substring(0, 10) + "\r\n").getBytes("UTF-8");
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        EndianOutputStream out = new EndianOutputStream(line);
        out.writeLoHiInt(Integer.parseInt(r[6]));
        for (int i = 5; i >= 4; i--)
        {
            LocalDateTime t = LocalDateTime.parse(r[i].replace(' ', 'T'));
            out.write(new byte[] {(byte) (t.getYear() - 1900), (byte) t.getMonthValue(), (byte) t.getDayOfMonth()});
            if (code == 208)
                out.write(new byte[] {(byte) t.getHour(), (byte) t.getMinute(), (byte) t.getSecond(), (byte) (t.getDayOfWeek().getValue() % 7)});
        }
        out.writeLoHiChars(r[0]);
        out.writeLoHiChars(r[1]);
        if (code == 216)
            out.writeLoHiChars(r[2]);
        out.writeLoHiChars(r[3]);
        return line.toByteArray();
    }

    /** LRUPStats: the service's (metering configuration) and local (server configuration) settings, times in seconds. */
    static void stats(NDSNamespace ns, ObjectEntry server, Hashtable st, int visible, ObjectEntry master, long now,
        EndianOutputStream out) throws IOException
    {
        Hashtable d = new Hashtable();
        defaults(ns, "serverconfig", "server.", d);
        boolean overrides = false;
        for (Enumeration e = d.keys(); e.hasMoreElements();)
        {
            Object key = e.nextElement();
            overrides |= !d.get(key).equals(st.get(key));
        }
        int slp = get(st, "server.advertiseSLP"), sap = get(st, "server.advertiseSAP");
        out.write(new byte[] {1, (byte) (overrides ? 1 : 0), (byte) get(st, "advertiseSLP"), (byte) get(st, "advertiseNDS"),
            (byte) get(st, "advertiseSAP"), (byte) (slp < 0 ? get(st, "advertiseSLP") : slp), (byte) get(st, "advertiseNDS"),
            (byte) (sap < 0 ? get(st, "advertiseSAP") : sap), (byte) get(st, "isMaster"), 0});
        fields(st, "", PORTS, null, out);
        fields(st, "server.", PORTS, null, out);
        out.writeLoHiInt(0); // socketHighWater: no client sockets in this stand-in
        out.writeLoHiInt(0); // currentSocketCount
        out.writeLoHiInt(next(st, "rollupFlag", "fixedRollupTime", "rollupDelay", "collected", now));
        out.writeLoHiInt(since(st, "collected", now));
        out.writeLoHiInt(visible);
        out.writeLoHiInt(1); // limitSearchToTree: one tree
        out.writeLoHiInt(next(st, "registrationFlag", "fixedRegistrationTime", "registrationDelay", "enrolled", now));
        out.writeLoHiInt(since(st, "enrolled", now));
        byte[] block = new byte[2048 + 64 + 256];
        Vector addresses = ns.getSeedRecords("meteraddress");
        for (int i = 0, n = 0; i < addresses.size(); i++)
        {
            String[] a = (String[]) addresses.get(i);
            if (a[0].equalsIgnoreCase(ns.getUnrootedName(server)) && n < 2048 / 48 - 1)
                copy(a[1], block, 48 * n++, 47);
        }
        copy(master == null ? "" : ns.getUnrootedName(master), block, 2048, 63);
        out.write(block);
    }

    static void copy(String text, byte[] block, int offset, int max) throws IOException
    {
        byte[] b = text.getBytes("ISO-8859-1");
        System.arraycopy(b, 0, block, offset, Math.min(b.length, max));
    }

    /** Seconds to the next collection or enrollment: the next weekly time, or the delay after the last one (or now). */
    static int next(Hashtable st, String flag, String time, String delay, String kept, long now)
    {
        if (get(st, flag) == 1)
        {
            int t = get(st, time);
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(now);
            c.set(Calendar.HOUR_OF_DAY, t >> 8 & 0xff);
            c.set(Calendar.MINUTE, t >> 16 & 0xff);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            c.add(Calendar.DATE, ((t & 0xff) - c.get(Calendar.DAY_OF_WEEK) + 7) % 7);
            if (c.getTimeInMillis() <= now)
                c.add(Calendar.DATE, 7);
            return (int) ((c.getTimeInMillis() - now) / 1000);
        }
        Long last = (Long) st.get(kept);
        return (int) Math.max(0, ((last == null ? now : last.longValue()) + get(st, delay) * 1000L - now) / 1000);
    }

    /** Seconds since the kept time, counting the one begun (so at least 1); 0 when there is none. */
    static int since(Hashtable st, String kept, long now)
    {
        Long last = (Long) st.get(kept);
        return last == null ? 0 : (int) ((now - last.longValue()) / 1000 + 1);
    }

    /** Weekly times pack day (1 = Sunday .. 7), hour and minute a byte each; delays are seconds. */
    static boolean validTime(Hashtable c, String flag, String time, String delay)
    {
        int t = get(c, time);
        if (get(c, flag) == 0)
            return get(c, delay) >= 0;
        return get(c, flag) == 1 && (t & 0xff) >= 1 && (t & 0xff) <= 7 && (t >> 8 & 0xff) < 24 && t >>> 16 < 60;
    }

    /** Year - 1900, month 1-12, day, one byte each, as yyyymmdd. */
    static int date(EndianInputStream in, int invalid) throws Exception
    {
        int year = in.readUnsignedByte() + 1900, month = in.readUnsignedByte(), day = in.readUnsignedByte();
        try
        {
            LocalDate.of(year, month, day);
        }
        catch (DateTimeException e)
        {
            throw new Refusal(invalid);
        }
        return year * 10000 + month * 100 + day;
    }

    static Object[] handle(Hashtable st, int handle) throws Refusal
    {
        Object[] h = (Object[]) ((Hashtable) st.get("handles")).get(new Integer(handle));
        if (h == null)
            throw new Refusal(INVALID_HANDLE);
        return h;
    }

    /** Reads (in != null) or writes the named fields: size 1 a byte, 2 a LoHi short, 4 a LoHi int. */
    static void fields(Hashtable st, String prefix, String list, EndianInputStream in, EndianOutputStream out) throws IOException
    {
        String[] names = list.split(" ");
        for (int i = 0; i < names.length; i++)
        {
            String key = prefix + names[i].substring(0, names[i].length() - 1);
            char size = names[i].charAt(names[i].length() - 1);
            if (in != null)
                st.put(key, new Integer(size == '1' ? in.readByte() : size == '2' ? in.readLoHiShort() & 0xffff : in.readLoHiInt()));
            else if (size == '1')
                out.writeByte(get(st, key));
            else if (size == '2')
                out.writeLoHiShort(get(st, key));
            else
                out.writeLoHiInt(get(st, key));
        }
    }

    static int get(Hashtable st, String key)
    {
        Integer value = (Integer) st.get(key);
        return value == null ? 0 : value.intValue();
    }

    /** The server's metering state, made from the seed defaults on first use. */
    static Hashtable state(NDSNamespace ns, ObjectEntry server)
    {
        Hashtable st = (Hashtable) server.getAttributes().get("metering");
        if (st == null)
        {
            st = new Hashtable();
            defaults(ns, "meterconfig", "", st);
            defaults(ns, "serverconfig", "server.", st);
            st.put("handles", new Hashtable());
            server.getAttributes().put("metering", st);
        }
        return st;
    }

    static void defaults(NDSNamespace ns, String kind, String prefix, Hashtable st)
    {
        Vector seed = ns.getSeedRecords(kind);
        for (int i = 0; i < seed.size(); i++)
        {
            String[] r = (String[]) seed.get(i);
            for (int j = 0; j < r.length; j++)
                st.put(prefix + r[j].substring(0, r[j].indexOf('=')), Integer.valueOf(r[j].substring(r[j].indexOf('=') + 1)));
        }
    }

    /** The servers of the tree with the v1.3 extension, nearest the top first. */
    static Vector servers(NDSNamespace ns) throws Exception
    {
        Vector found = new Vector();
        ObjectEntryEnumeration e = ns.getChildren(ns.getTreeEntry(), new ResultModifier("", 0, 0,
            new ResultModifierFilterEntry("", new String[] {"NCP Server"}), true));
        while (e.hasMoreElements())
        {
            ObjectEntry server = e.next();
            if (ns.getNCPExtension(V13, server) != null)
                found.add(server);
        }
        return found;
    }
}
