package com.oracle.producer.spi;

import java.util.Map;

import javax.servlet.ServletContext;

/** Provides access to all of the producer configuration information.
 *
 */
public interface IConfigurationContext
{
    /** Nice names for the fault types thrown by WSRPFaultException.
     *
     */
    public static enum WsrpFault
    {
        /**
         * Passed to createWsrpFaultException() to choose the fault type. Each name is spelled as
         * the WSRP fault it stands for, and faultType() reports the fault by name, so keep the
         * spelling when editing.
         */
        AccessDenied,
        InconsistentParameters,
        InvalidCookie,
        InvalidHandle,
        InvalidRegistration,
        InvalidSession,
        InvalidUserCategory,
        MissingParameters,
        /**
         * Tells the consumer it must modify its registration, through modifyRegistration(), before
         * the request can succeed.
         */
        ModifyRegistrationRequired,
        OperationFailed,
        OperationNotSupported,
        /**
         * For a request that needs to change portlet state the consumer has not allowed, as when
         * the instance's StateChangeFlag is readOnly.
         */
        PortletStateChangeRequired,
        ResourceSuspended
    }

    /** Return the servlet context for getting application resources, file i/o, logging etc.
     *
     * @return the web application's servlet context
     */
    public ServletContext getServletContext();

    /** Return the producer title that should be presented to consumers.
     *
     * @return the producer name
     */
    public String getProducerName();

    /** Check that an incoming portlet handle is one that the producer actually produces. Used to handle
     * overlapping portlet handles between producers running in the same server with different cookies.
     *
     * @param popHandle Portlet handle to check
     * @return true is this portlet handle is one produced by this producer.
     */
    public boolean isPOPHandleValid(String popHandle);

    /** Return the valid values and defaults for the preferences for a specific portlet handle so the
     * consumer can display those to the end-user. Be sure to include any changes made by the producer
     * when saving user preferences in the storePreferences() method.
     *
     * @param portletHandle Handle of the portlet for which to return preference values
     * @return A Map of String arrays mapped to preference names.
     */
    public Map<String, String[]> getPOPPreferenceValues(String portletHandle);

    /** Return true if the portlet preference named preferenceName is read only.
     *
     * @param portletHandle Handle of the portlet for which to return preference values
     * @param preferenceName Name of the read-only preference
     * @return True if the preference is read only
     */
    public boolean isPreferenceReadOnly(String portletHandle,
                                        String preferenceName);

    /** Used for throwing WSRP faults. Create and return a WSRPFaultException of the specific WSRP fault type.
     * @param wsrpFault The WSRP fault type
     * @param message The fault message
     * @param cause The underlying cause
     * @return A WSRPFaultException
     */
    public WSRPFaultException createWsrpFaultException(WsrpFault wsrpFault,
                                                       String message,
                                                       Throwable cause);

    /** Return the application name to which this configuration information applies. For logging purposes.
     *
     * @return THe application name
     */
    public String getApplicationName();
}
