package com.oracle.producer.spi;

import java.rmi.RemoteException;

/** Thrown anytime there's an error in a WSRP call that needs to be sent back to the consumer as a fault.
 *
 */
public abstract class WSRPFaultException extends RemoteException
{
    public WSRPFaultException(String message, Throwable throwable)
    {
        // RemoteException keeps the throwable as its detail, and getMessage() appends that cause's
        // message.
        super(message, throwable);
    }

    /** Return the name of the WSRP fault type, the name matches the name of the fault.
     *
     * @return Name of the fault
     */
    public abstract String faultType();
}
