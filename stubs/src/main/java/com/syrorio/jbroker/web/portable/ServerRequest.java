// Stand-in for the SOAP runtime's incoming request: the SOAPAction header and the envelope's Body
// (document style: the operation's argument is the Body's first element).
package com.syrorio.jbroker.web.portable;

import java.io.EOFException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerRequest {

    private final String action;
    private final Element body;
    private String encodingStyle;

    ServerRequest(String action, Element body) {
        this.action = action;
        this.body = body;
    }

    /** The SOAPAction header as sent (quotes and all), or null. */
    public String getAction() {
        return action;
    }

    /** The local name of the Body's first element, or null when the Body is empty. */
    public String getMethod() {
        Element e = firstElement();
        return e == null ? null : e.getLocalName();
    }

    public void setEncodingStyleURI(String uri) {
        encodingStyle = uri;
    }

    /** Document style: the Body's first element; EOFException when the Body holds none. */
    public Object readObject(Class type, String namespace, String name) throws java.io.IOException {
        Element e = firstElement();
        if (e == null)
            throw new EOFException("SOAP Body is empty");
        return type.cast(e);
    }

    public ServerResponse createReply() {
        return new ServerResponse(null);
    }

    public ServerResponse createExceptionReply() {
        return new ServerResponse("Server");
    }

    private Element firstElement() {
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE)
                return (Element) n;
        }
        return null;
    }
}
