package com.oracle.producer.spi;

import java.util.Map;

/** All of the methods needed for the data store to support the WSRP exportPortlets() and importPortlets() methods.
 *
 */
public interface IExportableProducerDataStore extends IProducerDataStore
{
    /** Return any extra data to be added to the export-data from a POP instance. Allow the IProducerDataStore
     * implementation the ability to write out any extra information needed for import if local data access is needed.
     *
     * @param portletDataContext The portlet instance data for which the extra data is needed
     * @return Extra data to add to the exported data
     */
    public byte [] getExtraExportData(IPortletDataContext portletDataContext) throws WSRPFaultException;

    /** Import portlet instance(s). The data source is implementation dependent. The consumer's userContextKey
     * may be used to filter out import-data not belonging to the caller. The userContextKey may also be ignored.
     *
     * The consumer may pass in additional parameters to overwrite the import/export parameter values stored
     * in the import-data description. From the namedString object keyed by importPortletsScope, use the value specified
     * by either importValue or exportValue as necessary to set up any scoping for the implementation of importPortletInstance.
     *
     * @param handle The portlet handle for the imported portlet instance
     * @param preferences The preferences that override the preference set found in the exportData
     * @param state The state for the imported portlet instance
     * @param configurationContext The producer configuration information
     * @param requestContext The request context
     * @return A data context for the newly created data for the portlet instance
     */
    public IPortletDataContext importPortletInstance(String handle,
                                                     Map<String, String[]> preferences,
                                                     byte [] state,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Import portlet instance(s). The data source is implementation dependent. The consumer's userContextKey
     * may be used to filter out import-data not belonging to the caller. The userContextKey may also be ignored.
     *
     * The consumer may pass in additional parameters to overwrite the import/export parameter values stored
     * in the import-data description. From the namedString object keyed by importPortletsScope, use the value specified
     * by either importValue or exportValue as necessary to set up any scoping for the implementation of importPortletInstance.
     *
     * @param exportData The data from the exportPortlets() call
     * @param handle The portlet handle for the imported portlet instance
     * @param state The state for the imported portlet instance
     * @param configurationContext The producer configuration information
     * @param requestContext The request context
     * @return A data context for the newly created data for the portlet instance
     */
    public IPortletDataContext importPortletInstance(byte [] exportData,
                                                     String handle,
                                                     byte [] state,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
                    throws WSRPFaultException;

    /** Check to see if this data is a valid import data recognized by this Producer. If the data is recognized
     * and compatible, but its format cannot be interpreted, the data is allowed to be passed on to
     * importPortletInstance() and the Consumer should be issued an Producer OperationFailed error. If the data
     * is recognized and compatible, but a version change is recognized, the exception VersionMismatch should
     * be thrown to trigger opportunity for a consumer-driven format update. If the data is recognized but is either
     * incompatible or cannot be recognized, this method should return false to allow the next producer in the
     * Consumer's producer list to attempt handling the data for a particular import data element.
     *
     * @param exportData The data from the exportPortlets() call
     * @return true if this data was exported by this producer
     */
    public boolean isImportRecognized(byte [] exportData);
 
}
