package com.oracle.producer.spi;

/** Allows for controlling which portlets are visible by a particular end user either
 * from the user context information or the registration data.
 *
 */
public interface IPortletAuthorizer extends IProducerDataStore
{
    /** Return true if the portlet is authorized for the user.
     *
     * @param portletHandle The portlet handle to check
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @return true if the portlet is authorized for this end user
     */
    public boolean isPortletAuthorized(String portletHandle,
                                       IConfigurationContext configurationContext,
                                       IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Return true if the portlet management operations are authorized.
     *
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @return true if import/export management operations are authorized
     */
    public boolean isImportExportAuthorized(IConfigurationContext configurationContext,
                                            IRequestContext requestContext)
                    throws WSRPFaultException;
}
