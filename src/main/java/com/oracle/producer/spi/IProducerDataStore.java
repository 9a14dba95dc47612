package com.oracle.producer.spi;

import java.util.Map;
import java.util.Set;

/** All of the methods needed for the data store to support the WSRP getters and setters.
 *
 */
public interface IProducerDataStore
{
    /** Initialize any data store objects necessary for the methods in the interface to function.
     * The resourcePaths parameter passed in the creator of the WSRP4J ProducerSessionBean class
     * will be used to read the datastore configuration information. Implementations should document
     * what they expect to see in this parameter. For development convenience, a typical simple
     * implementation is to have resourcePaths be the filename of the file to read. If anything is
     * wrong with the data in resourcePaths, throw an exception.
     *
     * @param resourcePaths This Map will contain a list of one or more keyed String[] that include anything
     * that this IProducerDataStore implementation might need to initialize it. Note that by "producer" here
     * we mean "wsrp-producer in producer.config" and not JPDK Producer which is an entirely different
     * entity. Values of the Map may be null.
     * <BR>"wsrp-producer" - These are the ProducerOfferings in the producer.config file that pertain to the producer
     * name (and JPDK test app) running this IProducerDataStore. There may be more than one.
     * <BR>"defaultPopLocale" - This value comes from params.defaultPopLocale in the producer.config file.
     * <BR>"cookie-<POPname>" - These are one or more keys, one for <POPname> found under each POECandidate
     * configuration.
     * <BR>"original-config" - This is the original config file, just in case that is needed (like extensions).
     *
     * @param configurationContext The configuration information
     * @throws Exception if anything is wrong initializing the backend
     */
    public void init(Map<String, String[]> resourcePaths,
                     IConfigurationContext configurationContext)
                    throws Exception;

    /** Destroy/close anything needed on termination.
     *
     */
    public void destroy();

    /** Register once per registration handle, the implementation is responsible for creating an
     * opaque registration handle to return in the IRegistrationDataContext.
     *
     * @param registrationData Data for this WSRP consumer regisration
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @return A RegistrationDataContext for this consumer
     * @throws WSRPFaultException
     */
    public IRegistrationDataContext register(IRegistrationData registrationData,
                                             IConfigurationContext configurationContext,
                                             IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Returns the IRegistrationDataContext for the registration handle. The WSRP state for the registration
     * handle is separately stored in the WSRP_state cookie that gets sent with every request. This method
     * will be called only once per request. Once the IRegistrationDataContext has been found, store it in the
     * requestContext so that it will be available when needed.
     *
     * @param registrationHandle The registration handle for this consumer registration
     * @param state Consumer-side state for this consumer registration
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @return A RegistrationDataContext for this consumer
     * @throws WSRPFaultException
     */
    public IRegistrationDataContext getRegistrationDataContext(String registrationHandle,
                                                               byte [] state,
                                                               IConfigurationContext configurationContext,
                                                               IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Deregisters the specified registration handle and frees all of its resources.
     *
     * @param registrationDataContext RegistrationDataContext for this consumer
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @throws WSRPFaultException
     */
    public void deregister(IRegistrationDataContext registrationDataContext,
                           IConfigurationContext configurationContext,
                           IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Returns PropertyDescription objects indicating acceptable Registration data.
     *
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @return Property descriptions for the registration properties
     * @throws WSRPFaultException
     */
    public Set<IPropertyDescription> getRegistrationPropertyDescriptions(IConfigurationContext configurationContext,
                                                                         IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Create a new persistent portlet instance for the given portlet handle.
     *
     * @param portletHandle The portlet handle for the portlet for which to create the new portlet instance
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @throws WSRPFaultException
     */
    public IPortletDataContext createPortletInstance(String portletHandle,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Returns the instance data context containing the persistent portlet instance data.
     *
     * @param instanceHandle The portlet instance handle
     * @param state The portlet instance state
     * @param stateChangeFlagRequested The requested stateChangeFlag
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @throws WSRPFaultException
     */
    public IPortletDataContext getPortletInstance(String instanceHandle,
                                                  byte [] state,
                                                  IPortletDataContext.StateChangeFlag stateChangeFlagRequested,
                                                  IConfigurationContext configurationContext,
                                                  IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Delete the persistent portlet instance.
     *
     * @param portletHandle The portlet handle for the portlet instance to delete
     * @param configurationContext Configuration information
     * @param requestContext Context for this request
     * @throws WSRPFaultException
     */
    public void deletePortletInstance(String portletHandle,
                                      IConfigurationContext configurationContext,
                                      IRequestContext requestContext)
                    throws WSRPFaultException;
}
