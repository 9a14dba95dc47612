package com.oracle.producer.spi;

/** Calls the initializeRequestContext() method before any of the other interface methods are called.
 *
 */
public interface IRequestContextInitializer extends IProducerDataStore
{
    /** A  call to this method allows an implementation of this interface access to declare any context needed
     * by interface implementations while processing a WSRP getter or setter.
     *
     * @param requestContext Context for this request
     */
    public void initializeRequestContext(IRequestContext requestContext) throws WSRPFaultException;
}
