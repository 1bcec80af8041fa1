// Stand-in for the SOAP runtime's tie contract: a skeleton that forwards calls to a target handed in by the host.
package com.syrorio.jbroker.web.portable;

public interface TieSkeleton {

    void setTarget(java.rmi.Remote target);

    java.rmi.Remote getTarget();
}
