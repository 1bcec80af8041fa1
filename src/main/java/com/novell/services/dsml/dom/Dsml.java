package com.novell.services.dsml.dom;

/**
 * Interface for DSML Service.
 */
public interface Dsml extends java.rmi.Remote {

    /**
     * Performs the batched operations specified in a DSML batchRequest,
     * and returns a batchResponse.
     * @param element the batchRequest element
     * @return the batchResponse element
     */
    public org.w3c.dom.Element batchRequest(org.w3c.dom.Element element) throws java.rmi.RemoteException;
}
