// Stand-in for the SOAP runtime's service failure (e.g. a request no operation matches).
package com.syrorio.jbroker.web;

public class ServiceException extends Exception {

    public ServiceException(String message) {
        super(message);
    }
}
