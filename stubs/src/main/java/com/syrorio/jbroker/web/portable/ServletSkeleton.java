// Stand-in for the SOAP runtime's servlet base of generated skeletons: reads a SOAP 1.1 envelope from the
// POST body (JDK DOM, namespace aware), hands it to the subclass's _invoke and writes the reply envelope
// back (text/xml; HTTP 500 for a fault). A body that is not a SOAP envelope gets a Client fault.
package com.syrorio.jbroker.web.portable;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.syrorio.jbroker.web.QName;
import com.syrorio.jbroker.web.ServiceException;

public abstract class ServletSkeleton extends HttpServlet {

    static final String ENV_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final QName portType;
    private final Map properties = new HashMap();

    protected ServletSkeleton(QName portType) {
        this.portType = portType;
    }

    public abstract ServerResponse _invoke(ServerRequest req) throws IOException;

    public void _setProperty(String name, String value) {
        properties.put(name, value);
    }

    protected void doPost(HttpServletRequest req, HttpServletResponse res) throws IOException {
        ServerResponse reply;
        try {
            reply = _invoke(new ServerRequest(req.getHeader("SOAPAction"), readBody(req.getInputStream())));
        } catch (Exception e) {
            reply = new ServerResponse("Client");
            reply.writeException(e, null, "exception");
        }
        reply.send(res);
    }

    /** Parses the envelope and returns its Body element. */
    private static Element readBody(InputStream in) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Element env = dbf.newDocumentBuilder().parse(in).getDocumentElement();
        if (ENV_NS.equals(env.getNamespaceURI()) && "Envelope".equals(env.getLocalName())) {
            for (Node n = env.getFirstChild(); n != null; n = n.getNextSibling()) {
                if (ENV_NS.equals(n.getNamespaceURI()) && "Body".equals(n.getLocalName()))
                    return (Element) n;
            }
        }
        throw new ServiceException("request is not a SOAP 1.1 envelope with a Body");
    }
}
