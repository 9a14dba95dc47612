package com.oracle.producer.spi;

/** Methods common for accessing the data stored for a portlet instance, registration data, or user data.
 *
 */
public interface IBaseDataContext
{
    /** Return the handle of the portet, registration, or user instance depending on the type of context.
     *
     * @return the persistent handle
     */
    public String getHandle();

    /** Return the raw state storage from the WSRP consumer. The returned state must be the exact state that is
     * stored on the consumer, another call to get this state must return the same bytes, the producer will
     * compare the returned state with the stored state string. Use a form of base64 encoding to convert your
     * data object to a byte[] if needed.
     *
     * @return the state string from the consumer
     */
    public byte [] getState() throws WSRPFaultException;
}
