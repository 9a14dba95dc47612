package com.oracle.producer.spi;

import java.util.Map;

/** An interface for a portlet instance.
 *
 */
public interface IPortletDataContext extends IBaseDataContext
{
    /** Used for the return value for getStateChangeFlag().
     *
     */
    public static enum StateChangeFlag
    {
        /**
         * Requested through getPortletInstance() and reported by getStateChangeFlag(). readOnly
         * means nothing about this instance may be written during the request, including
         * preferences sent to storePreferences().
         */
        readOnly,
        /**
         * readWrite means the instance may be changed in place, and cloneInstance() may be ignored
         * for it.
         */
        readWrite,
        /**
         * cloneBeforeWrite means cloneInstance() must be called before the first write, so the
         * existing instance stays as it was. The call may be skipped when isNewInstance() is true,
         * because that instance was just made by createPortletInstance(). cloneInstance() throws
         * WSRPFaultException when no clone can be made now, and no write should follow that
         * failure.
         */
        cloneBeforeWrite
    }

    /** Return the POP handle given for portlet context logging.
     *
     * @return Portlet logging handle
     */
    public String getPOPHandle();

    /** Return a flag indicating if the state for this portlet may be written or not.
     *
     * @return The StateChangeFlag
     */
    public StateChangeFlag getStateChangeFlag();

    /** Return the name/value map of preferences. This cannot be modified, a user must call storePreferences() to
     * set new values. The value returned from successive calls to this method must return the exact same data
     * or the consumer will treat that as a change in preference values and update the preferences on the consumer
     * causing an infinite loop of render -> getPreferences -> setPreferences -> render.
     *
     * @return A Map of name/String[] of the preference values
     */
    public Map<String, String[]> getPreferences() throws WSRPFaultException;

    /** Return a single value for the preference named preferenceName that matches the WSRP 2.0 reset spec. These values
     * are returned by a consumer call to resetDefaultValue(). The returned String[] is used to reset the default value
     * for a preference. A null return indicates the preference cannot be reset; otherwise element 0 of the returned
     * array will indicate if the return value is localized, the remaining elements (all but 0) are the values assigned
     * to the preference preferenceName.
     *
     * @param preferenceName Preference name for which to reset value(s)
     * @return The default values for the named preference
     */
    public String [] getPreferenceResetValues(String preferenceName);

    /** Return an indication of whether the preference named preferenceName is read only. The preference value
     * can only be changed by direct intervention in the IPortletDataContext. Setting its value by calling
     * storePreferences() will have no effect, so don't try. The methods for updating this value are not part
     * of this interface spec.
     *
     * @param name Preference name for which to return read-only value
     * @return Returns true if the name preference is read-only
     */
    public boolean isPreferenceReadOnly(String name);

    /** Store the preferences to the Producer portlet instance store or the WSRP Consumer
     * directly. The values given in p_preferences must be the values returned from a call
     * to getPreferences, except any preference values changed by the end-user. The call may
     * fail with a WSRPFaultException if a preference value has changed without intervention
     * by the end-user, that includes suppressing or replacing preference value assignments.
     *
     * @param p_preferences The preference values to store
     * @throws WSRPFaultException if one or more values is replaced without intervention by the end-user
     */
    public void storePreferences(Map<String, String[]> p_preferences) throws WSRPFaultException;

    /** Create a clone of a the portlet instance for a write operation assuming that isNewInstance() returns
     * false and the return value from getStateChangeFlag() is cloneBeforeWrite. For developers convenience, this
     * call may be ignored on isNewInstance() returning true or on a getStateChangeFlag() return of readWrite.
     *
     * @throws WSRPFaultException on detection of a cloneBeforeWrite, if a clone cannot be made at this time.
     */
    public void cloneInstance() throws WSRPFaultException;

    /** Returns true if this context was just created for a portlet handle as a result of a call to the
     * createPortletInstance() in the data store with the associated portlet handle.
     *
     * @return Returns true indicating if this context was just created for the caller.
     */
    public boolean isNewInstance();
}
