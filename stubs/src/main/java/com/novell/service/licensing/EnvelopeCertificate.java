package com.novell.service.licensing;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the licence-file library's entry of an envelope (outside code the licensing plug-in calls):
 * one "[certificate ...]" block of an envelope file (see NLSEnvelope).
 */
public class EnvelopeCertificate
{
    String description;
    String activationKey;
    StringBuffer text = new StringBuffer("NLS CERTIFICATE\n");

    EnvelopeCertificate(String description)
    {
        this.description = description;
    }

    /** 1: a certificate, the only kind of entry this format has. */
    public int getCertificateType()
    {
        return 1;
    }

    public String getDescription()
    {
        return description;
    }

    /** The block's activationKey= line; null when it has none. */
    public String getActivationKey()
    {
        return activationKey;
    }

    /** The block as a certificate file. */
    public byte[] getCertificateData()
    {
        return text.toString().getBytes(StandardCharsets.UTF_8);
    }
}
