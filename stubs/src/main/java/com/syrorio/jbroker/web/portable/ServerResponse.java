// Stand-in for the SOAP runtime's reply: a SOAP 1.1 envelope whose Body holds the result element
// or a Fault; sent as text/xml, with HTTP 500 for a fault.
package com.syrorio.jbroker.web.portable;

import java.io.IOException;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ServerResponse {

    private final String faultCode;
    private final Document doc;
    private final Element body;

    /** faultCode: null for a normal reply, else "Client" or "Server". */
    ServerResponse(String faultCode) {
        this.faultCode = faultCode;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Element env = doc.createElementNS(ServletSkeleton.ENV_NS, "SOAP-ENV:Envelope");
        env.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:SOAP-ENV", ServletSkeleton.ENV_NS);
        doc.appendChild(env);
        body = doc.createElementNS(ServletSkeleton.ENV_NS, "SOAP-ENV:Body");
        env.appendChild(body);
    }

    /** Document style: an Element goes into the Body as it is; null leaves the Body empty. */
    public void writeObject(Object value, String namespace, String name) {
        if (value != null)
            body.appendChild(doc.importNode((Element) value, true));
    }

    public void writeException(Throwable t, Object detail, String name) {
        Element fault = doc.createElementNS(ServletSkeleton.ENV_NS, "SOAP-ENV:Fault");
        String msg = t.getMessage() != null ? t.getMessage() : t.getClass().getName();
        fault.appendChild(doc.createElementNS(null, "faultcode")).setTextContent("SOAP-ENV:" + faultCode);
        fault.appendChild(doc.createElementNS(null, "faultstring")).setTextContent(msg);
        body.appendChild(fault);
    }

    void send(HttpServletResponse res) throws IOException {
        res.setStatus(faultCode == null ? HttpServletResponse.SC_OK : HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        res.setContentType("text/xml; charset=utf-8");
        try {
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc),
                    new StreamResult(res.getOutputStream()));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
