/*
 * Serves SOAP requests as a servlet and routes them to batchRequest, which subclasses implement.
 * _invoke finds a case number from the SOAP action, then from the quoted action, then from the
 * method name. Case 0 reads one DOM Element, calls batchRequest and writes the returned Element
 * into the reply, and any Throwable becomes an exception reply.
 */
package com.novell.services.dsml.dom;

public abstract class Dsml_ServiceSkeleton extends com.syrorio.jbroker.web.portable.ServletSkeleton implements Dsml {

	private final static String portNs = "http://www.novell.com/services/dsml/dom";

	private final static String portName = "Dsml";

	private final static com.syrorio.jbroker.web.QName _portType = new com.syrorio.jbroker.web.QName(portNs, portName);

	private static java.util.Map _atable = new java.util.HashMap();

	private static java.util.Map _mtable = null;

	static  {
		// The key keeps its surrounding quotes, so an unquoted action #batchRequest matches only
		// on the quoting retry in _invoke.
		_atable.put("\"#batchRequest\"", new Integer(0));
		_mtable = new java.util.HashMap();
		_mtable.put("element", new Integer(0));
	}

	public Dsml_ServiceSkeleton() {
		super(_portType);
	}

	public void init() throws javax.servlet.ServletException {
		_setProperty("xmlrpc.schema.uri", "http://www.w3.org/2001/XMLSchema");
		_setProperty("version", "1.1");
	}

	public com.syrorio.jbroker.web.portable.ServerResponse _invoke(com.syrorio.jbroker.web.portable.ServerRequest _req) throws java.io.IOException {
		com.syrorio.jbroker.web.portable.ServerResponse _resp = null;

		try {
			Integer num = null;
			String action = _req.getAction();
			if (action != null) {
				num = (Integer)_atable.get(action);
			}
			if (num == null) {
				// Example: #batchRequest becomes "#batchRequest" and finds 0, while a null action
				// becomes "null" and misses.
				action = "\"" + action + "\"";
				num = (Integer)_atable.get(action);
			}
			if (num == null) {
				action = _req.getMethod();
				if (action == null) {
					// ___void is not in _mtable, so a request with neither an action nor a method
					// name fails to dispatch.
					action = "___void";
				}
				num = (Integer)_mtable.get(action);
			}
			if (num == null)
				throw new com.syrorio.jbroker.web.ServiceException("unable to dispatch SOAP request");

			switch (num.intValue()) {
				case 0: // Element batchRequest(org.w3c.dom.Element element)
				{
					_req.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
					org.w3c.dom.Element _arg0 = null;
					try {
						_arg0 = (org.w3c.dom.Element)_req.readObject(org.w3c.dom.Element.class, "http://schemas.silverstream.com/jBroker", "element");
					} catch (java.io.EOFException e) {
						// A missing argument reaches batchRequest as null rather than failing the
						// call.
						_arg0 = null;
					}
					org.w3c.dom.Element _ret = batchRequest(_arg0);
					_resp = _req.createReply();
	 				_req.setEncodingStyleURI("http://schemas.xmlsoap.org/soap/encoding/");
					_resp.writeObject(_ret, "http://schemas.silverstream.com/jBroker", "element");
					break;
				}
			}
		} catch (Throwable e) {
			// Stack traces print only when the SOAP_DEBUG system property is set, and the caller
			// gets the exception reply either way.
			if (System.getProperty("SOAP_DEBUG") != null) {
				e.printStackTrace();
			}
			_resp = _req.createExceptionReply();
			_resp.writeException(e, null, "exception");
		}

		return _resp;
	}

	public boolean isDocument(String action) {
		return true;
	}

}
