package com.novell.service.licensing;

/**
 * Stand-in for the licence-file library's product description of a certificate (outside code the
 * licensing plug-in reads): publisher, product and version, tags 2, 3 and 4 (see NLSCertificate).
 */
public class ProductInfo
{
    public String fVendor;
    public String fProduct;
    public String fVersion;
}
