/*
 * Drives MemoryDataStore through the data-store SPI by playing the producer's side of every call.
 * It answers configuration questions from a fixed map of portlet handles to preference defaults
 * and a set of read-only preference names, and it turns each WsrpFault code into its own Fault
 * exception. request() starts every step: it hands the new Request to a store that initialises
 * requests before it looks up the registration. main() runs the steps in order: register and
 * modify a consumer, then create, write, clone, export and import a portlet instance, then check
 * authorization, delete and deregister. It prints each result, and expectFault() runs the steps
 * that must fault.
 */
package example;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.namespace.QName;

import com.oracle.producer.spi.IConfigurationContext;
import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IProducerDataStore;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRegistrationData;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.IRequestContext;
import com.oracle.producer.spi.IRequestContextInitializer;
import com.oracle.producer.spi.IUserContext;
import com.oracle.producer.spi.IUserProfile;
import com.oracle.producer.spi.WSRPFaultException;

/** A plain stand-in for the producer's part of the SPI. The WSRP producer is a host program that is not
 * rebuilt here: this class only hands a data store what the SPI's signatures need (the configuration, a
 * request context for each request, a consumer's registration data and a concrete WSRPFaultException),
 * and its main() walks once through each job of the SPI on MemoryDataStore.
 */
public class ExampleProducer implements IConfigurationContext
{
    private final IProducerDataStore dataStore;
    /**
     * Keyed by portlet handle. The key set decides which handles are valid, and the values are the
     * defaults that are copied into each new instance. In main() it holds one entry, weather, with
     * city [Lisbon] and units [metric].
     */
    private final Map<String, Map<String, String[]>> portlets;
    /**
     * Applies to every known portlet alike: a name in this set is read only in whichever portlet
     * it appears.
     */
    private final Set<String> readOnlyPreferences;

    /** @param dataStore The data store that this producer drives
     * @param portlets The preference defaults of each portlet it produces, by portlet handle
     * @param readOnlyPreferences The names of the preferences that are read only in every portlet
     */
    public ExampleProducer(IProducerDataStore dataStore,
                           Map<String, Map<String, String[]>> portlets,
                           Set<String> readOnlyPreferences)
    {
        this.dataStore = dataStore;
        this.portlets = portlets;
        this.readOnlyPreferences = readOnlyPreferences;
    }

    /** No servlet container here.
     */
    public ServletContext getServletContext()
    {
        return null;
    }

    public String getProducerName()
    {
        return "Example producer";
    }

    public boolean isPOPHandleValid(String popHandle)
    {
        // A handle is valid exactly when it has an entry in portlets, even if that entry's map is
        // empty.
        return portlets.containsKey(popHandle);
    }

    public Map<String, String[]> getPOPPreferenceValues(String portletHandle)
    {
        // Returns the map held in portlets itself, or null for an unknown handle. MemoryDataStore
        // copies it before it stores it in an instance.
        return portlets.get(portletHandle);
    }

    public boolean isPreferenceReadOnly(String portletHandle,
                                        String preferenceName)
    {
        // Both tests must hold. In main(), ("weather", "units") gives true, while ("news",
        // "units") gives false because news has no entry.
        return portlets.containsKey(portletHandle) && readOnlyPreferences.contains(preferenceName);
    }

    public WSRPFaultException createWsrpFaultException(WsrpFault wsrpFault,
                                                       String message,
                                                       Throwable cause)
    {
        // The store builds every fault through this method, so each WSRPFaultException it throws
        // is a Fault whose faultType() names its WsrpFault constant.
        return new Fault(wsrpFault, message, cause);
    }

    public String getApplicationName()
    {
        return "example";
    }

    /** Starts a request: the data store's initializeRequestContext() comes first; then, for a registered
     * consumer, the request keeps the registration context that getRegistrationDataContext() finds.
     *
     * @param userContextKey The user context key of the request
     * @param registrationHandle The consumer's registration handle, or null
     * @return The request context
     * @throws WSRPFaultException as the data store throws it
     */
    public Request request(String userContextKey,
                           String registrationHandle)
                    throws WSRPFaultException
    {
        Request request = new Request(userContextKey);
        // The store must learn of the request before the registration lookup, because
        // MemoryDataStore keeps the request in a thread-local that getExtraExportData() later
        // reads for the exporting user's key.
        if (dataStore instanceof IRequestContextInitializer)
        {
            ((IRequestContextInitializer) dataStore).initializeRequestContext(request);
        }
        if (registrationHandle != null)
        {
            // An unknown handle makes the store fault here, so a deregistered handle cannot start
            // a request. The field is written directly because the outer class may reach Request's
            // private members.
            request.registrationDataContext = dataStore.getRegistrationDataContext(registrationHandle, null, this, request);
        }
        return request;
    }

    /** The fault that createWsrpFaultException() returns.
     */
    public static class Fault extends WSRPFaultException
    {
        /**
         * Kept so that faultType() can report which SPI fault this is; the message and the cause
         * go to the superclass.
         */
        private final WsrpFault wsrpFault;

        public Fault(WsrpFault wsrpFault,
                     String message,
                     Throwable cause)
        {
            super(message, cause);
            this.wsrpFault = wsrpFault;
        }

        public String faultType()
        {
            // Returns the enum constant's name, such as InvalidHandle, which expectFault() prints
            // next to the message.
            return wsrpFault.name();
        }
    }

    /** The context of one request, with its user context and the user's profile.
     */
    public static class Request implements IRequestContext, IUserContext, IUserProfile
    {
        private final String userContextKey;
        /**
         * Null for an unregistered consumer. Only ExampleProducer.request() sets it, and it does
         * so after the store has initialised the request.
         */
        private IRegistrationDataContext registrationDataContext;

        public Request(String userContextKey)
        {
            this.userContextKey = userContextKey;
        }

        public HttpServletRequest getHttpServletRequest()
        {
            return null;
        }

        public HttpServletResponse getHttpServletResponse()
        {
            return null;
        }

        public IRegistrationDataContext getRegistrationDataContext()
        {
            return registrationDataContext;
        }

        public IUserContext getUserContext()
        {
            // The request is its own user context and its own user profile, so every lookup on it
            // reaches the same userContextKey.
            return this;
        }

        public Object getParsedRequestMessage()
        {
            return null;
        }

        public String getUserContextKey()
        {
            return userContextKey;
        }

        public IUserProfile getUserProfile()
        {
            return this;
        }

        public List<String> getUserCategories()
        {
            return Collections.singletonList("wsrp:full");
        }

        public Map<String, Object> getUserProperties()
        {
            // The login id is the user context key itself, and the returned map cannot be changed.
            return Collections.<String, Object>singletonMap("user.login.id", userContextKey);
        }
    }

    /** A consumer's registration data, as sent with register() or modifyRegistration().
     */
    public static class Registration implements IRegistrationData
    {
        private final String consumerName;
        /**
         * Held as passed. MemoryDataStore stores this object itself, so later reads return this
         * same map.
         */
        private final Map<QName, Object> propertyValues;

        public Registration(String consumerName,
                            Map<QName, Object> propertyValues)
        {
            this.consumerName = consumerName;
            this.propertyValues = propertyValues;
        }

        public Map<QName, Object> getRegistrationPropertyValues()
        {
            return propertyValues;
        }

        public String getConsumerName()
        {
            return consumerName;
        }

        public String getConsumerAgent()
        {
            return "example.1.0";
        }

        public boolean methodGetSupported()
        {
            return false;
        }

        public Set<String> getConsumerModes()
        {
            // Builds a new set on each call, so a caller may change the set it gets without
            // affecting later calls.
            return new HashSet<>(Arrays.asList("wsrp:view", "wsrp:edit"));
        }

        public Set<String> getConsumerWindowStates()
        {
            return new HashSet<>(Arrays.asList("wsrp:normal", "wsrp:maximized"));
        }

        public Set<String> getConsumerUserScopes()
        {
            return Collections.singleton("wsrp:perUser");
        }

        public Set<QName> getConsumerSupportedExtensions()
        {
            return Collections.emptySet();
        }
    }

    /** A call of the walk-through that is expected to fail.
     */
    private interface Call
    {
        /**
         * Unlike Runnable, run() may throw checked exceptions, so a lambda over an SPI call that
         * throws WSRPFaultException fits it.
         */
        void run() throws Exception;
    }

    /** Plays the producer's part once through each job of the SPI on MemoryDataStore and prints what
     * comes back. A call that fails where success is expected ends the run with its exception.
     *
     * @param args Not used
     * @throws Exception from the first call that fails unexpectedly
     */
    public static void main(String [] args) throws Exception
    {
        // These are the defaults for the one portlet, weather. units is also the only read-only
        // preference, and that is why storePreferences() later keeps it from changing.
        Map<String, String[]> defaults = new HashMap<>();
        defaults.put("city", new String[] {"Lisbon"});
        defaults.put("units", new String[] {"metric"});
        MemoryDataStore store = new MemoryDataStore();
        ExampleProducer producer = new ExampleProducer(store,
                                                       Collections.singletonMap("weather", defaults),
                                                       Collections.singleton("units"));
        // init() must run before any other store call, because it sets the served handles and the
        // configuration context that the store's fault() needs.
        store.init(Collections.singletonMap("wsrp-producer", new String[] {"weather"}), producer);

        // There is no registration yet, so this request's registration context is null; register()
        // does not need one.
        Request request = producer.request("alice", null);
        String registrationHandle = store.register(registration("admin@example.com"), producer, request).getHandle();
        print("register", registrationHandle);
        // A new request for each step makes the store look up the registration or instance again,
        // so each print shows what is stored rather than a context held from an earlier step.
        request = producer.request("alice", registrationHandle);
        IRegistrationDataContext registration = request.getRegistrationDataContext();
        print("getRegistrationDataContext", registration.getConsumerName() + " " + registration.getRegistrationPropertyValues());
        // Checks the required contact e-mail, replaces the stored data and updates this context.
        // The next request then reads the new value back from the store.
        registration.modifyRegistration(registration("ops@example.com"), producer, request);
        request = producer.request("alice", registrationHandle);
        print("modifyRegistration", request.getRegistrationDataContext().getRegistrationPropertyValues());
        for (IPropertyDescription description : store.getRegistrationPropertyDescriptions(producer, request))
        {
            print("getRegistrationPropertyDescriptions", description.getName() + " " + description.getLabel().getValues()
                  + " " + description.getXmlType() + (description.isRequired() ? " required" : ""));
        }

        IPortletDataContext instance = store.createPortletInstance("weather", producer, request);
        String instanceHandle = instance.getHandle();
        print("createPortletInstance", instanceHandle + " of " + instance.getPOPHandle() + " " + show(instance.getPreferences()));
        // A mutable copy, because getPreferences() returns an unmodifiable map.
        Map<String, String[]> preferences = new HashMap<>(instance.getPreferences());
        preferences.put("city", new String[] {"Porto"});
        preferences.put("units", new String[] {"imperial"});
        // Only city changes. units is read only, so the store keeps its stored value and the
        // printed map is city [Porto], units [metric].
        instance.storePreferences(preferences);
        request = producer.request("alice", registrationHandle);
        instance = store.getPortletInstance(instanceHandle, null, StateChangeFlag.readWrite, producer, request);
        print("storePreferences, units read only", show(instance.getPreferences()));
        // Reset values come from the configuration defaults, not from the stored instance, so city
        // gives [false, Lisbon].
        print("getPreferenceResetValues(city)", Arrays.toString(instance.getPreferenceResetValues("city")));

        // A readOnly context refuses storePreferences() with a PortletStateChangeRequired fault,
        // and nothing is written.
        IPortletDataContext readOnly = store.getPortletInstance(instanceHandle, null, StateChangeFlag.readOnly, producer, request);
        expectFault("storePreferences on readOnly", () -> readOnly.storePreferences(preferences));
        // With cloneBeforeWrite, storePreferences() faults until cloneInstance() has moved the
        // context to a fresh copy under a new handle.
        IPortletDataContext clone = store.getPortletInstance(instanceHandle, null, StateChangeFlag.cloneBeforeWrite, producer, request);
        clone.cloneInstance();
        preferences.put("city", new String[] {"Faro"});
        // Writes only the copy: city becomes Faro, while units keeps the copy's metric because it
        // is read only.
        clone.storePreferences(preferences);
        print("cloneInstance, then storePreferences", clone.getHandle() + " " + show(clone.getPreferences()));
        request = producer.request("alice", registrationHandle);
        // Reading the original handle again shows Porto and metric, which confirms that the clone
        // wrote to its own instance.
        instance = store.getPortletInstance(instanceHandle, null, StateChangeFlag.readWrite, producer, request);
        print("original unchanged", instanceHandle + " " + show(instance.getPreferences()));

        // The export records the user of this thread's current request, which producer.request()
        // set just above.
        byte [] exportData = store.getExtraExportData(instance);
        print("getExtraExportData", exportData.length + " bytes, isImportRecognized " + store.isImportRecognized(exportData));
        // The importing request carries the same user context key as the exporting one, so the
        // ownership check passes. A new instance then appears under the given handle, with the
        // exported portlet handle and preferences.
        IPortletDataContext imported = store.importPortletInstance(exportData, "imported-weather", null, producer, request);
        print("importPortletInstance", imported.getHandle() + " of " + imported.getPOPHandle() + " " + show(imported.getPreferences()));

        print("isPortletAuthorized(weather)", store.isPortletAuthorized("weather", producer, request));
        // True here because the request carries a registration context.
        print("isImportExportAuthorized", store.isImportExportAuthorized(producer, request));

        store.deletePortletInstance(instanceHandle, producer, request);
        print("deletePortletInstance", instanceHandle);
        // Uses the registration context of the latest request; the clone and the imported instance
        // stay in the store.
        store.deregister(request.getRegistrationDataContext(), producer, request);
        print("deregister", registrationHandle);
        Request lastRequest = producer.request("alice", null);
        // news is not among the handles passed to init(), so the store faults with InvalidHandle.
        // lastRequest is its own effectively final variable so that the lambda may capture it.
        expectFault("createPortletInstance(news)", () -> store.createPortletInstance("news", producer, lastRequest));
        store.destroy();
    }

    /** The consumer's registration data that the walk-through sends, with the contact e-mail given.
     */
    static Registration registration(String contactEmail)
    {
        // The only property is the one the store requires, so the registration passes
        // checkRequired() unless contactEmail is null.
        return new Registration("Example consumer", Collections.<QName, Object>singletonMap(MemoryDataStore.CONTACT_EMAIL, contactEmail));
    }

    private static void expectFault(String step,
                                    Call call)
                    throws Exception
    {
        try
        {
            // Only a WSRPFaultException counts as the expected fault; any other exception
            // propagates out of main().
            call.run();
        }
        catch (WSRPFaultException e)
        {
            print(step, "fault " + e.faultType() + ": " + e.getMessage());
            return;
        }
        // Reached only when the call returned normally, and the exception ends the walk-through.
        throw new IllegalStateException(step + " did not fail");
    }

    private static String show(Map<String, String[]> preferences)
    {
        // The TreeMap sorts by preference name and Arrays.toString shows the array contents, so
        // the output reads {city=[Lisbon], units=[metric]} whatever order the HashMap uses.
        Map<String, String> shown = new TreeMap<>();
        for (Map.Entry<String, String[]> preference : preferences.entrySet())
        {
            shown.put(preference.getKey(), Arrays.toString(preference.getValue()));
        }
        return shown.toString();
    }

    private static void print(String step,
                              Object result)
    {
        System.out.println(step + ": " + result);
    }
}
