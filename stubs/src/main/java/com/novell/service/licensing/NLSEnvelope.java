package com.novell.service.licensing;

import java.util.Vector;

/**
 * Stand-in for the licence-file library's envelope (outside code the licensing plug-in calls), on a plain
 * text format of its own. An envelope file is:
 * <pre>
 * NLS ENVELOPE
 * description=&lt;text&gt;
 * activationKey=&lt;key&gt;            optional
 * [certificate &lt;description&gt;]    a block per certificate:
 * activationKey=&lt;key&gt;            optional
 * &lt;tag&gt;=&lt;value&gt;                 its certificate lines (see NLSCertificate)
 * </pre>
 * isValid() checks the form alone: the first two lines, every line in a block, at least one block, and
 * each block a certificate whose form is valid. It checks no key and no signature.
 */
public class NLSEnvelope
{
    private boolean valid;
    private String description;
    private String activationKey;
    private Vector certificates = new Vector();

    public NLSEnvelope(byte[] data)
    {
        Vector lines = NLSCertificate.lines(data);
        valid = lines.size() > 1 && lines.get(0).equals("NLS ENVELOPE")
            && ((String) lines.get(1)).startsWith("description=");
        if (!valid)
            return;
        description = ((String) lines.get(1)).substring(12);
        EnvelopeCertificate cert = null;
        int start = 2; // the line where an activationKey= line may stand
        for (int i = 2; i < lines.size(); i++)
        {
            String line = (String) lines.get(i);
            if (line.matches("\\[certificate( .*)?\\]"))
            {
                certificates.add(cert = new EnvelopeCertificate(line.substring(12, line.length() - 1).trim()));
                start = i + 1;
            }
            else if (i == start && line.startsWith("activationKey="))
            {
                if (cert == null)
                    activationKey = line.substring(14);
                else
                    cert.activationKey = line.substring(14);
            }
            else if (cert != null)
                cert.text.append(line).append('\n');
            else
                valid = false;
        }
        valid &= certificates.size() > 0;
        for (int i = 0; valid && i < certificates.size(); i++)
            valid = new NLSCertificate(((EnvelopeCertificate) certificates.get(i)).getCertificateData()).isValid();
    }

    public boolean isValid()
    {
        return valid;
    }

    public String getDescription()
    {
        return description;
    }

    /** The envelope's own activationKey= line; null when it has none. */
    public String getActivationKey()
    {
        return activationKey;
    }

    /** A Vector of EnvelopeCertificate, one per block. */
    public Vector getCertificates()
    {
        return certificates;
    }
}
