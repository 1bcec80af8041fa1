package com.novell.service.licensing;

import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Stand-in for the licence-file library's certificate (outside code the licensing plug-in calls), on a
 * plain text format of its own. A certificate file is:
 * <pre>
 * NLS CERTIFICATE
 * &lt;tag&gt;=&lt;value&gt;     one line per tag; a value of digits (a leading minus allowed) is a Long,
 *                   anything else a String; blank lines are skipped
 * </pre>
 * Tags: 2 publisher, 3 product, 4 version, 9 licence ID, 6 units (-1 unlimited), 49 server assignment
 * required (0/1), 61 an activation key is required, 35 the activation key, 7 expiry date (yyyy-mm-dd).
 * isValid() checks the form alone: the first line, every line parsed, tags 2, 3, 4, 9, 6 and 49 present
 * (6 and 49 numbers). It checks no key and no signature; whether a certificate may be installed is the
 * licensing service's decision.
 */
public class NLSCertificate
{
    private static final int[] REQUIRED = { 2, 3, 4, 9, 6, 49 };

    private byte[] data;
    private Hashtable tags = new Hashtable();
    private boolean parsed;
    private Locale locale = Locale.getDefault();

    public NLSCertificate(byte[] data)
    {
        this.data = data;
        Vector lines = lines(data);
        parsed = lines.size() > 0 && lines.get(0).equals("NLS CERTIFICATE");
        for (int i = 1; parsed && i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            int eq = line.indexOf('=');
            try
            {
                String value = line.substring(eq + 1);
                tags.put(Integer.valueOf(line.substring(0, Math.max(eq, 0))),
                    value.matches("-?[0-9]+") ? (Object) Long.valueOf(value) : value);
            }
            catch (NumberFormatException e)
            {
                parsed = false;
            }
        }
    }

    /** The trimmed, non-blank lines of a file. */
    static Vector lines(byte[] data)
    {
        Vector lines = new Vector();
        String[] all = new String(data, StandardCharsets.UTF_8).split("\r?\n|\r");
        for (int i = 0; i < all.length; i++)
            if (all[i].trim().length() > 0)
                lines.add(all[i].trim());
        return lines;
    }

    public boolean isValid()
    {
        for (int i = 0; i < REQUIRED.length; i++)
            if (!containsTag(REQUIRED[i]))
                return false;
        return parsed && getTagData(6) instanceof Long && getTagData(49) instanceof Long;
    }

    public boolean containsTag(int tag)
    {
        return tags.containsKey(Integer.valueOf(tag));
    }

    public static boolean containsTag(byte[] data, int tag)
    {
        return new NLSCertificate(data).containsTag(tag);
    }

    /** A Long or a String; null when the certificate has no such tag. */
    public Object getTagData(int tag)
    {
        return tags.get(Integer.valueOf(tag));
    }

    private String text(int tag)
    {
        Object value = getTagData(tag);
        return value == null ? null : value.toString();
    }

    public ProductInfo getProductInfo()
    {
        ProductInfo info = new ProductInfo();
        info.fVendor = text(2);
        info.fProduct = text(3);
        info.fVersion = text(4);
        return info;
    }

    public String getLicenseID()
    {
        return text(9);
    }

    public byte[] getCertificateData()
    {
        return data;
    }

    public void setLocale(Locale locale)
    {
        this.locale = locale;
    }

    private static String tagName(int tag)
    {
        switch (tag)
        {
            case 2: return "Publisher";
            case 3: return "Product";
            case 4: return "Version";
            case 9: return "Licence ID";
            case 6: return "Units";
            case 49: return "Server assignment required";
            case 61: return "Activation key required";
            case 35: return "Activation key";
            case 7: return "Expiry date";
            default: return "Tag " + tag;
        }
    }

    public String getFormattedTagAndData(int tag)
    {
        return tagName(tag) + ": " + getTagData(tag);
    }

    /** The tag's name followed by the first argument, formatted for the locale set. */
    public String getTagDescription(int tag, Object[] args)
    {
        return new MessageFormat(tagName(tag) + ": {0}", locale).format(args);
    }
}
