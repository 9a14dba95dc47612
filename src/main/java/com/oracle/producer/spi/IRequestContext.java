package com.oracle.producer.spi;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Provides access to data needed by different interface implementations to determine the status of the data
 * needed for returning a particular operation result.
 *
 */
public interface IRequestContext
{
    /** The HttpServletRequest being processed.
     *
     * @return the HTTP servlet request for this request
     */
    public HttpServletRequest getHttpServletRequest();

    /** The HttpServletResponse being processed.
     *
     * @return the HTTP servlet response for this request
     */
    public HttpServletResponse getHttpServletResponse();

    /** Returns the set registration data context if the data store's getRegistrationDataContext method has
     * been called for this request.
     *
     * @return the set registration context for this request
     */
    public IRegistrationDataContext getRegistrationDataContext();

    /** The IUserContext passed in the WSRP request.
     *
     * @return the user context
     */
    public IUserContext getUserContext();

    /** Return the parsed WSDL SOAPMessage being processed. Cast the return value to a SOAPMessage to use it.
     *
     * @return SOAP message with the parsed WSRP client method name
     */
    public Object getParsedRequestMessage();
}
