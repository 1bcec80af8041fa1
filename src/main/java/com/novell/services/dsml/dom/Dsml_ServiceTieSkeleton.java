/*
 * Forwards batchRequest to a Dsml target given through setTarget, which must be called first
 * because _target starts null and the cast rejects objects that are not Dsml.
 */
package com.novell.services.dsml.dom;

public abstract class Dsml_ServiceTieSkeleton extends Dsml_ServiceSkeleton implements com.syrorio.jbroker.web.portable.TieSkeleton {

	private Dsml _target;

	public void setTarget(java.rmi.Remote target) {
		_target = (Dsml)target;
	}

	public java.rmi.Remote getTarget() {
		return _target;
	}

	public org.w3c.dom.Element batchRequest(org.w3c.dom.Element element) throws java.rmi.RemoteException {

		return _target.batchRequest(element);

	}

}
