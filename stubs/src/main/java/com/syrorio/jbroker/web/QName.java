// Stand-in for the SOAP runtime's qualified name (namespace URI and local name), as the DSML skeleton uses it.
package com.syrorio.jbroker.web;

public class QName {

    private final String namespace;
    private final String localName;

    public QName(String namespace, String localName) {
        this.namespace = namespace;
        this.localName = localName;
    }
}
