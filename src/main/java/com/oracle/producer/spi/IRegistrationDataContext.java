package com.oracle.producer.spi;

/** Methods for returning the consumer registration state. An object implementing this interface is returned
 * by the data store. These methods apply to manipulation of the consumer state for a single consumer.
 *
 */
public interface IRegistrationDataContext extends IBaseDataContext, IRegistrationData
{
    /** Update the local registration data. This is called as a result of receiving a `modifyRegistration`
     * operation from a consumer. The IRegistrationDataContext that gets returned from the call to
     * getRegistrationDataContext() should be the one modified.
     *
     * @param registrationData Registration data for this registration data context
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @throws WSRPFaultException
     */
    public void modifyRegistration(IRegistrationData registrationData,
                                   IConfigurationContext configurationContext,
                                   IRequestContext requestContext)
                    throws WSRPFaultException;
}
