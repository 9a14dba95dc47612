/*
 * Keeps consumer registrations and portlet instances in two concurrent maps keyed by random UUID
 * handles, and answers the data-store SPI calls against those maps. init() fixes the served
 * portlet handles and the configuration context that every fault is built through, so it must come
 * before all other calls. Each registration or instance call returns a new context object.
 * RegistrationContext wraps the stored IRegistrationData. PortletContext holds one request's
 * snapshot of an immutable Instance: every write replaces the map entry with a new Instance and
 * respects the requested state-change flag. Export writes an instance's portlet handle, its
 * exporting user and its preferences to bytes, and import accepts them back only for the same
 * user.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.XMLConstants;
import javax.xml.namespace.QName;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IConfigurationContext.WsrpFault;
import com.oracle.producer.spi.IExportableProducerDataStore;
import com.oracle.producer.spi.ILocalizedString;
import com.oracle.producer.spi.IPortletAuthorizer;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.IRequestContextInitializer;
import com.oracle.producer.spi.WSRPFaultException;

/** An example data store that keeps consumer registrations and portlet instances in memory.
 *
 * resourcePaths: the portlet handles it serves are the values under the key "wsrp-producer".
 */
public class MemoryDataStore implements IExportableProducerDataStore, IPortletAuthorizer, IRequestContextInitializer
{
    /** The registration property that every consumer must send: a contact e-mail. */
    public static final QName CONTACT_EMAIL = new QName("urn:example", "contactEmail");

    /** First item of the export data, telling it apart from other producers' data. */
    private static final String EXPORT_FORMAT = "example.MemoryDataStore/1";

    /**
     * Maps each registration handle to the consumer's data as last registered or modified;
     * deregister() removes the entry.
     */
    private final Map<String, IRegistrationData> registrations = new ConcurrentHashMap<>();
    /**
     * Maps each instance handle to its current Instance. Entries are replaced whole and never
     * changed in place, so a context that has read one keeps a consistent snapshot.
     */
    private final Map<String, Instance> instances = new ConcurrentHashMap<>();
    /**
     * initializeRequestContext() sets it per thread, and only getExtraExportData() reads it, since
     * that method's signature carries no request. Nothing clears it, so a thread keeps its last
     * request.
     */
    private final ThreadLocal<IRequestContext> currentRequest = new ThreadLocal<>();
    /**
     * Empty until init() runs and again after destroy(), so createPortletInstance() faults with
     * InvalidHandle outside that span.
     */
    private Set<String> portletHandles = Collections.emptySet();
    /**
     * Must be set by init() before any call that can fault, because fault() builds every exception
     * through it.
     */
    private IConfigurationContext configurationContext;

    /** The stored data of a portlet instance. */
    private static class Instance
    {
        final String popHandle;
        final Map<String, String[]> preferences;

        Instance(String popHandle,
                 Map<String, String[]> preferences)
        {
            this.popHandle = popHandle;
            // The copy makes the Instance independent of the caller's map and arrays, so later
            // changes by the caller do not reach the store. A null map becomes an empty one.
            this.preferences = copy(preferences);
        }
    }

    public void init(Map<String, String[]> resourcePaths,
                     IConfigurationContext configurationContext)
                    throws Exception
    {
        // A missing key or an empty array throws IllegalArgumentException and leaves the store
        // uninitialised. Duplicate handles collapse into one set entry.
        String [] handles = resourcePaths.get("wsrp-producer");
        if (handles == null || handles.length == 0)
        {
            throw new IllegalArgumentException("resourcePaths has no portlet handles under \"wsrp-producer\"");
        }
        this.portletHandles = new HashSet<>(Arrays.asList(handles));
        this.configurationContext = configurationContext;
    }

    public void destroy()
    {
        // configurationContext is kept, so faults can still be built after destroy().
        registrations.clear();
        instances.clear();
        portletHandles = Collections.emptySet();
    }

    public void initializeRequestContext(IRequestContext requestContext)
    {
        // Replaces any earlier request on this thread.
        currentRequest.set(requestContext);
    }

    public IRegistrationDataContext register(IRegistrationData registrationData,
                                             IConfigurationContext configurationContext,
                                             IRequestContext requestContext)
                    throws WSRPFaultException
    {
        // Runs before a handle is made, so a registration without the contact e-mail is never
        // stored.
        checkRequired(registrationData);
        // A random UUID, so two registrations with identical data still get separate handles.
        String handle = UUID.randomUUID().toString();
        registrations.put(handle, registrationData);
        // No registration state is kept, so the context's state is null.
        return new RegistrationContext(handle, registrationData, null);
    }

    public IRegistrationDataContext getRegistrationDataContext(String registrationHandle,
                                                               byte [] state,
                                                               IConfigurationContext configurationContext,
                                                               IRequestContext requestContext)
                    throws WSRPFaultException
    {
        IRegistrationData data = registrations.get(registrationHandle);
        if (data == null)
        {
            throw fault(WsrpFault.InvalidRegistration, "Unknown registration handle " + registrationHandle, null);
        }
        // The state the caller passed comes back unchanged in the context; it is not stored.
        return new RegistrationContext(registrationHandle, data, state);
    }

    public void deregister(IRegistrationDataContext registrationDataContext,
                           IConfigurationContext configurationContext,
                           IRequestContext requestContext)
                    throws WSRPFaultException
    {
        // A null from remove() means the handle was never registered or is already deregistered,
        // and either case is an InvalidRegistration fault.
        if (registrations.remove(registrationDataContext.getHandle()) == null)
        {
            throw fault(WsrpFault.InvalidRegistration, "Unknown registration handle " + registrationDataContext.getHandle(), null);
        }
    }

    public Set<IPropertyDescription> getRegistrationPropertyDescriptions(IConfigurationContext configurationContext,
                                                                         IRequestContext requestContext)
    {
        // A new description is built on each call. Its single required property is the one
        // checkRequired() enforces, so a required description added here is demanded by register()
        // and modifyRegistration() as well.
        return Collections.<IPropertyDescription>singleton(new IPropertyDescription()
        {
            public QName getName()
            {
                return CONTACT_EMAIL;
            }

            public ILocalizedString getLabel()
            {
                return english("Contact e-mail");
            }

            public ILocalizedString getHint()
            {
                return english("For example admin@example.com");
            }

            public Class<?> getJavaType()
            {
                return String.class;
            }

            public QName getXmlType()
            {
                // xsd:string in the W3C XML Schema namespace, which matches the Java type String.
                return new QName(XMLConstants.W3C_XML_SCHEMA_NS_URI, "string");
            }

            public boolean isModifiable()
            {
                return true;
            }

            public boolean isRequired()
            {
                return true;
            }

            public ILocalizedString getDescription()
            {
                return english("The e-mail address of the consumer's administrator");
            }
        });
    }

    public IPortletDataContext createPortletInstance(String portletHandle,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
                    throws WSRPFaultException
    {
        // Only handles given to init() may be instantiated; the configuration context's own handle
        // check is not consulted here.
        if (!portletHandles.contains(portletHandle))
        {
            throw fault(WsrpFault.InvalidHandle, "No portlet " + portletHandle + " is served here", null);
        }
        // The defaults are copied from the configuration context, and a handle with no defaults
        // there yields an instance with no preferences.
        Instance instance = new Instance(portletHandle, configurationContext.getPOPPreferenceValues(portletHandle));
        String handle = UUID.randomUUID().toString();
        instances.put(handle, instance);
        // A new instance is always readWrite, reports isNewInstance() as true and has no state.
        return new PortletContext(handle, instance, null, IPortletDataContext.StateChangeFlag.readWrite, true);
    }

    public IPortletDataContext getPortletInstance(String instanceHandle,
                                                  byte [] state,
                                                  IPortletDataContext.StateChangeFlag stateChangeFlagRequested,
                                                  IConfigurationContext configurationContext,
                                                  IRequestContext requestContext)
                    throws WSRPFaultException
    {
        // instance() faults with InvalidHandle for an unknown handle. Otherwise the context keeps
        // the Instance stored at this moment and whichever flag the caller asks for.
        return new PortletContext(instanceHandle, instance(instanceHandle), state, stateChangeFlagRequested, false);
    }

    public void deletePortletInstance(String portletHandle,
                                      IConfigurationContext configurationContext,
                                      IRequestContext requestContext)
                    throws WSRPFaultException
    {
        // The parameter is looked up among instance handles, and an unknown or already deleted
        // handle is an InvalidHandle fault.
        if (instances.remove(portletHandle) == null)
        {
            throw fault(WsrpFault.InvalidHandle, "Unknown portlet instance " + portletHandle, null);
        }
    }

    /** The extra data holds the export format, the portlet handle, the user context key of the
     * exporting request and the preferences.
     */
    public byte [] getExtraExportData(IPortletDataContext portletDataContext) throws WSRPFaultException
    {
        // Writes, in order, the format, the portlet handle, the user key, the preference count and
        // then each preference's name, value count and values. importPortletInstance() reads them
        // back in this order. writeUTF puts a two-byte length before the modified UTF-8 bytes, so
        // weather takes 9 bytes.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes))
        {
            out.writeUTF(EXPORT_FORMAT);
            out.writeUTF(portletDataContext.getPOPHandle());
            // The user comes from the thread's current request, not from the context being
            // exported. If there is no request, user context or key, userContextKey() supplies its
            // fallback value.
            out.writeUTF(userContextKey(currentRequest.get()));
            Map<String, String[]> preferences = portletDataContext.getPreferences();
            out.writeInt(preferences.size());
            for (Map.Entry<String, String[]> preference : preferences.entrySet())
            {
                out.writeUTF(preference.getKey());
                out.writeInt(preference.getValue().length);
                for (String value : preference.getValue())
                {
                    // writeUTF throws UTFDataFormatException, an IOException, for a string longer
                    // than 65535 encoded bytes, and that becomes an OperationFailed fault.
                    out.writeUTF(value);
                }
            }
        }
        catch (IOException e)
        {
            throw fault(WsrpFault.OperationFailed, "Cannot write the export data", e);
        }
        // Taken after try-with-resources has closed the DataOutputStream, so every buffered byte
        // has reached the array.
        return bytes.toByteArray();
    }

    public boolean isImportRecognized(byte [] exportData)
    {
        try
        {
            // Only the first string is read. Data that is too short or has a broken leading string
            // throws an IOException and counts as not recognised.
            return EXPORT_FORMAT.equals(new DataInputStream(new ByteArrayInputStream(exportData)).readUTF());
        }
        catch (IOException e)
        {
            return false;
        }
    }

    public IPortletDataContext importPortletInstance(byte [] exportData,
                                                     String handle,
                                                     byte [] state,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
                    throws WSRPFaultException
    {
        String popHandle;
        String exportedBy;
        Map<String, String[]> preferences = new HashMap<>();
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(exportData)))
        {
            // The format string is read past without being compared; isImportRecognized() is where
            // the comparison happens.
            in.readUTF();
            popHandle = in.readUTF();
            exportedBy = in.readUTF();
            // A negative count reads no preferences. A negative value count throws
            // NegativeArraySizeException, which the RuntimeException branch turns into an
            // OperationFailed fault.
            for (int count = in.readInt(); count > 0; count--)
            {
                String name = in.readUTF();
                String [] values = new String[in.readInt()];
                for (int i = 0; i < values.length; i++)
                {
                    values[i] = in.readUTF();
                }
                preferences.put(name, values);
            }
        }
        catch (IOException | RuntimeException e)
        {
            throw fault(WsrpFault.OperationFailed, "Cannot read the export data", e);
        }
        // The import is refused with AccessDenied unless the importing request's user key equals
        // the exporter's. Both requests in main() carry the same key, so the import there passes.
        if (!exportedBy.equals(userContextKey(requestContext)))
        {
            throw fault(WsrpFault.AccessDenied, "The export data belongs to another user", null);
        }
        // Any instance already stored under this handle is replaced.
        return importInstance(handle, new Instance(popHandle, preferences), state);
    }

    /** The handle names both the new instance and its portlet.
     */
    public IPortletDataContext importPortletInstance(String handle,
                                                     Map<String, String[]> preferences,
                                                     byte [] state,
                                                     IConfigurationContext configurationContext,
                                                     IRequestContext requestContext)
    {
        // No export data is involved, so there is no user check, and the handle is stored as the
        // portlet handle as well.
        return importInstance(handle, new Instance(handle, preferences), state);
    }

    public boolean isPortletAuthorized(String portletHandle,
                                       IConfigurationContext configurationContext,
                                       IRequestContext requestContext)
    {
        // A portlet must be served by this store and also be valid in the configuration context.
        return portletHandles.contains(portletHandle) && configurationContext.isPOPHandleValid(portletHandle);
    }

    public boolean isImportExportAuthorized(IConfigurationContext configurationContext,
                                            IRequestContext requestContext)
    {
        // Only requests from a registered consumer may import or export.
        return requestContext.getRegistrationDataContext() != null;
    }

    private IPortletDataContext importInstance(String handle,
                                               Instance instance,
                                               byte [] state)
    {
        instances.put(handle, instance);
        // Imported instances report isNewInstance() as false and always get the readWrite flag.
        return new PortletContext(handle, instance, state, IPortletDataContext.StateChangeFlag.readWrite, false);
    }

    private Instance instance(String handle) throws WSRPFaultException
    {
        Instance instance = instances.get(handle);
        if (instance == null)
        {
            throw fault(WsrpFault.InvalidHandle, "Unknown portlet instance " + handle, null);
        }
        return instance;
    }

    private void checkRequired(IRegistrationData registrationData) throws WSRPFaultException
    {
        Map<QName, Object> values = registrationData.getRegistrationPropertyValues();
        // Passes a null request context, which getRegistrationPropertyDescriptions() does not
        // read.
        for (IPropertyDescription description : getRegistrationPropertyDescriptions(configurationContext, null))
        {
            // A null property map fails the first required property, and a key present but mapped
            // to null fails as well.
            if (description.isRequired() && (values == null || values.get(description.getName()) == null))
            {
                throw fault(WsrpFault.MissingParameters, "Missing registration property " + description.getName(), null);
            }
        }
    }

    private WSRPFaultException fault(WsrpFault wsrpFault,
                                     String message,
                                     Throwable cause)
    {
        // Every fault is the configuration context's own exception type, so its class depends on
        // the context given to init().
        return configurationContext.createWsrpFaultException(wsrpFault, message, cause);
    }

    private static String userContextKey(IRequestContext requestContext)
    {
        if (requestContext == null || requestContext.getUserContext() == null
            || requestContext.getUserContext().getUserContextKey() == null)
        {
            // Every missing link yields the same fallback value, so exports and imports without a
            // user key compare equal to each other.
            return "";
        }
        return requestContext.getUserContext().getUserContextKey();
    }

    private static ILocalizedString english(String text)
    {
        // ILocalizedString is built as a lambda that returns a one-entry map from English to the
        // text.
        return () -> Collections.singletonMap(Locale.ENGLISH, text);
    }

    /** Returns an unmodifiable copy whose arrays are copies too. */
    private static Map<String, String[]> copy(Map<String, String[]> preferences)
    {
        Map<String, String[]> copy = new HashMap<>();
        if (preferences != null)
        {
            for (Map.Entry<String, String[]> preference : preferences.entrySet())
            {
                // The arrays are cloned so that a caller writing into its own array after storing
                // cannot change the stored preferences.
                copy.put(preference.getKey(), preference.getValue().clone());
            }
        }
        // The unmodifiable wrapper is why a caller must copy the result of getPreferences() before
        // editing it, as main() does.
        return Collections.unmodifiableMap(copy);
    }

    /** A consumer registration as the data store hands it back.
     */
    private class RegistrationContext implements IRegistrationDataContext
    {
        private final String handle;
        private final byte [] state;
        /**
         * Not final, because modifyRegistration() swaps in the new data so that this context reads
         * what was stored.
         */
        private IRegistrationData data;

        RegistrationContext(String handle,
                            IRegistrationData data,
                            byte [] state)
        {
            this.handle = handle;
            this.data = data;
            this.state = state;
        }

        public String getHandle()
        {
            return handle;
        }

        public byte [] getState()
        {
            return state;
        }

        public void modifyRegistration(IRegistrationData registrationData,
                                       IConfigurationContext configurationContext,
                                       IRequestContext requestContext)
                        throws WSRPFaultException
        {
            checkRequired(registrationData);
            // replace() succeeds only while the handle is still registered, so a deregistered
            // handle faults instead of being registered again. The required check above runs
            // first, so incomplete data never reaches the map.
            if (registrations.replace(handle, registrationData) == null)
            {
                throw fault(WsrpFault.InvalidRegistration, "Unknown registration handle " + handle, null);
            }
            // Assigned only after the map is updated, so a fault leaves this context unchanged.
            data = registrationData;
        }

        public Map<QName, Object> getRegistrationPropertyValues() throws WSRPFaultException
        {
            // Returns the consumer's map as it was given.
            return data.getRegistrationPropertyValues();
        }

        public String getConsumerName()
        {
            return data.getConsumerName();
        }

        public String getConsumerAgent()
        {
            return data.getConsumerAgent();
        }

        public boolean methodGetSupported()
        {
            return data.methodGetSupported();
        }

        public Set<String> getConsumerModes()
        {
            return data.getConsumerModes();
        }

        public Set<String> getConsumerWindowStates()
        {
            return data.getConsumerWindowStates();
        }

        public Set<String> getConsumerUserScopes()
        {
            return data.getConsumerUserScopes();
        }

        public Set<QName> getConsumerSupportedExtensions()
        {
            return data.getConsumerSupportedExtensions();
        }
    }

    /** A portlet instance as one request sees it.
     */
    private class PortletContext implements IPortletDataContext
    {
        private final byte [] state;
        private final StateChangeFlag stateChangeFlag;
        private final boolean newInstance;
        /**
         * Changes only in cloneInstance(), which moves the context to the copy's new handle.
         */
        private String handle;
        /**
         * The snapshot this context reads and writes against. storePreferences() and
         * cloneInstance() replace it, but writes through other contexts do not reach it.
         */
        private Instance instance;
        /**
         * Set once cloneInstance() has made the copy, which lifts the cloneBeforeWrite restriction
         * for this context.
         */
        private boolean cloned;

        PortletContext(String handle,
                       Instance instance,
                       byte [] state,
                       StateChangeFlag stateChangeFlag,
                       boolean newInstance)
        {
            this.handle = handle;
            this.instance = instance;
            this.state = state;
            this.stateChangeFlag = stateChangeFlag;
            this.newInstance = newInstance;
        }

        public String getHandle()
        {
            return handle;
        }

        public byte [] getState()
        {
            return state;
        }

        public String getPOPHandle()
        {
            return instance.popHandle;
        }

        public StateChangeFlag getStateChangeFlag()
        {
            return stateChangeFlag;
        }

        public Map<String, String[]> getPreferences()
        {
            // Returns the unmodifiable map of this context's snapshot.
            return instance.preferences;
        }

        public String [] getPreferenceResetValues(String preferenceName)
        {
            // Reset values come from the configuration defaults for the portlet, not from the
            // stored preferences.
            Map<String, String[]> defaults = configurationContext.getPOPPreferenceValues(instance.popHandle);
            String [] values = defaults == null ? null : defaults.get(preferenceName);
            if (values == null)
            {
                return null;
            }
            // The array is one slot longer than the defaults: index 0 holds "false" and the
            // defaults follow, so city with default [Lisbon] gives [false, Lisbon]. A portlet or
            // name with no defaults gives null.
            String [] reset = new String[values.length + 1];
            reset[0] = "false";
            System.arraycopy(values, 0, reset, 1, values.length);
            return reset;
        }

        public boolean isPreferenceReadOnly(String name)
        {
            // The configuration context decides read-only status from the portlet handle and the
            // preference name.
            return configurationContext.isPreferenceReadOnly(instance.popHandle, name);
        }

        public void storePreferences(Map<String, String[]> p_preferences) throws WSRPFaultException
        {
            // A readOnly context, or a cloneBeforeWrite context not yet cloned, may not write and
            // gets a PortletStateChangeRequired fault.
            if (stateChangeFlag == StateChangeFlag.readOnly || mustCloneFirst())
            {
                throw fault(WsrpFault.PortletStateChangeRequired, "Portlet instance " + handle + " may not be written now", null);
            }
            Map<String, String[]> preferences = new HashMap<>();
            // The first pass keeps every given preference that may be written and drops any
            // read-only one in the input.
            for (Map.Entry<String, String[]> preference : p_preferences.entrySet())
            {
                if (!isPreferenceReadOnly(preference.getKey()))
                {
                    preferences.put(preference.getKey(), preference.getValue());
                }
            }
            // The second pass restores each read-only preference from the current snapshot, so
            // city [Porto] and units [imperial], with units read only, give city [Porto], units
            // [metric]. A writable preference missing from the input is dropped from the result.
            for (Map.Entry<String, String[]> preference : instance.preferences.entrySet())
            {
                if (isPreferenceReadOnly(preference.getKey()))
                {
                    preferences.put(preference.getKey(), preference.getValue());
                }
            }
            Instance written = new Instance(instance.popHandle, preferences);
            // replace() succeeds only while the handle is still stored, so a deleted instance
            // faults instead of coming back.
            if (instances.replace(handle, written) == null)
            {
                throw fault(WsrpFault.InvalidHandle, "Unknown portlet instance " + handle, null);
            }
            // Assigned only after the map has accepted the write, which keeps this context in step
            // with the store.
            instance = written;
        }

        public void cloneInstance() throws WSRPFaultException
        {
            // Only a cloneBeforeWrite context that is not yet cloned makes a copy; any other call,
            // including a second one, does nothing.
            if (mustCloneFirst())
            {
                // Re-reads the stored instance rather than this context's snapshot, so the copy
                // carries any writes made since then. A deleted original faults with
                // InvalidHandle.
                Instance original = instance(handle);
                Instance copy = new Instance(original.popHandle, original.preferences);
                // The copy gets a fresh handle and the original entry is left untouched;
                // getHandle() now reports the new handle.
                handle = UUID.randomUUID().toString();
                instances.put(handle, copy);
                instance = copy;
                cloned = true;
            }
        }

        public boolean isNewInstance()
        {
            return newInstance;
        }

        private boolean mustCloneFirst()
        {
            // True only for a cloneBeforeWrite context before cloneInstance() has run.
            return stateChangeFlag == StateChangeFlag.cloneBeforeWrite && !cloned;
        }
    }
}
