/*
 * Exercises MemoryDataStore as the storage behind an ExampleProducer: registration, portlet
 * instance lifecycle, preferences, state-change flags, export and import, and authorization. Each
 * test gets a fresh store and producer from init, which calls store.init with that producer before
 * any other store call. The shared request is for user alice with no registration handle. Faults
 * are checked by their type name through assertFault, so each case pins which fault the store
 * raises.
 */
package example;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import com.oracle.producer.spi.IPortletDataContext;
import com.oracle.producer.spi.IPortletDataContext.StateChangeFlag;
import com.oracle.producer.spi.IPropertyDescription;
import com.oracle.producer.spi.IRegistrationDataContext;
import com.oracle.producer.spi.WSRPFaultException;

import example.ExampleProducer.Request;

public class MemoryDataStoreTest
{
    /**
     * JUnit 4 creates a new test object per test method, so this final field still gives every
     * test an empty store.
     */
    private final MemoryDataStore store = new MemoryDataStore();
    private ExampleProducer producer;
    private Request request;

    @Before
    public void init() throws Exception
    {
        Map<String, Map<String, String[]>> portlets = new HashMap<>();
        // Lisbon and metric become the instance preferences at creation and later show up as the
        // reset values.
        portlets.put("weather", preferences("Lisbon", "metric"));
        portlets.put("news", new HashMap<>());
        // The singleton set names "units", whose stored values the preferences test shows are kept
        // at the producer default.
        producer = new ExampleProducer(store, portlets, Collections.singleton("units"));
        // "sports" is served by the store but not produced; "news" is produced but not served.
        store.init(Collections.singletonMap("wsrp-producer", new String[] {"weather", "sports"}), producer);
        // A null registration handle makes this an unregistered request, which the authorization
        // test relies on.
        request = producer.request("alice", null);
    }

    @Test
    public void initNeedsPortletHandlesAndDestroyForgetsAll() throws Exception
    {
        // init fails both when the "wsrp-producer" key is absent and when it maps to an empty
        // handle array.
        assertThrows(Exception.class, () -> new MemoryDataStore().init(Collections.<String, String[]>emptyMap(), producer));
        assertThrows(Exception.class, () -> new MemoryDataStore().init(Collections.singletonMap("wsrp-producer", new String[0]), producer));
        String registrationHandle = store.register(ExampleProducer.registration("a@example.com"), producer, request).getHandle();
        store.destroy();
        // After destroy, the earlier registration handle is unknown and "weather" is no longer
        // served, so both lookups fault.
        assertFault("InvalidRegistration", () -> producer.request("alice", registrationHandle));
        assertFault("InvalidHandle", () -> store.createPortletInstance("weather", producer, request));
    }

    @Test
    public void registration() throws Exception
    {
        // The only description checked is the contact email, which must be required, modifiable
        // and typed as an XML Schema string.
        IPropertyDescription description = store.getRegistrationPropertyDescriptions(producer, request).iterator().next();
        assertEquals(MemoryDataStore.CONTACT_EMAIL, description.getName());
        assertTrue(description.isRequired() && description.isModifiable());
        assertEquals("string", description.getXmlType().getLocalPart());
        assertFault("MissingParameters", () -> store.register(ExampleProducer.registration(null), producer, request));

        String handle = store.register(ExampleProducer.registration("a@example.com"), producer, request).getHandle();
        byte [] state = {1, 2};
        IRegistrationDataContext context = store.getRegistrationDataContext(handle, state, producer, request);
        // The state array is handed back by reference, not copied.
        assertSame(state, context.getState());
        assertEquals("Example consumer", context.getConsumerName());
        assertEquals("a@example.com", context.getRegistrationPropertyValues().get(MemoryDataStore.CONTACT_EMAIL));

        assertFault("MissingParameters", () -> context.modifyRegistration(ExampleProducer.registration(null), producer, request));
        context.modifyRegistration(ExampleProducer.registration("b@example.com"), producer, request);
        // The change is seen through a new request resolved from the handle, not only through the
        // context that made it.
        assertEquals("b@example.com", producer.request("alice", handle).getRegistrationDataContext()
                                              .getRegistrationPropertyValues().get(MemoryDataStore.CONTACT_EMAIL));

        store.deregister(context, producer, request);
        // After deregistering, lookup, a second deregister and a modify through the stale context
        // all fault with InvalidRegistration.
        assertFault("InvalidRegistration", () -> store.getRegistrationDataContext(handle, state, producer, request));
        assertFault("InvalidRegistration", () -> store.deregister(context, producer, request));
        assertFault("InvalidRegistration", () -> context.modifyRegistration(ExampleProducer.registration("c@example.com"), producer, request));
    }

    @Test
    public void portletInstancesAndPreferences() throws Exception
    {
        // "news" is produced but not served by the store, so creation fails with InvalidHandle.
        assertFault("InvalidHandle", () -> store.createPortletInstance("news", producer, request));
        IPortletDataContext created = store.createPortletInstance("weather", producer, request);
        assertTrue(created.isNewInstance());
        assertEquals("weather", created.getPOPHandle());
        // The first preferences come from the producer defaults, and the same unmodifiable map is
        // returned on every call.
        assertEquals("[Lisbon]", Arrays.toString(created.getPreferences().get("city")));
        assertSame(created.getPreferences(), created.getPreferences());
        assertThrows(UnsupportedOperationException.class, () -> created.getPreferences().clear());

        // imperial is stored for units, but the read-back below still shows metric.
        created.storePreferences(preferences("Porto", "imperial"));
        byte [] state = {7};
        IPortletDataContext read = store.getPortletInstance(created.getHandle(), state, StateChangeFlag.readWrite, producer, request);
        assertFalse(read.isNewInstance());
        assertSame(state, read.getState());
        assertEquals("[Porto]", Arrays.toString(read.getPreferences().get("city")));
        assertEquals("read-only units keep their value", "[metric]", Arrays.toString(read.getPreferences().get("units")));
        // Reset values for "city" are the string "false" followed by the default "Lisbon", and a
        // name with no default gives null.
        assertArrayEquals(new String[] {"false", "Lisbon"}, read.getPreferenceResetValues("city"));
        assertNull(read.getPreferenceResetValues("colour"));

        store.deletePortletInstance(created.getHandle(), producer, request);
        assertFault("InvalidHandle", () -> store.getPortletInstance(created.getHandle(), state, StateChangeFlag.readWrite, producer, request));
        assertFault("InvalidHandle", () -> store.deletePortletInstance(created.getHandle(), producer, request));
        // A context read before the delete cannot store any more either.
        assertFault("InvalidHandle", () -> read.storePreferences(preferences("Porto", "metric")));
    }

    @Test
    public void stateChangeFlags() throws Exception
    {
        String handle = store.createPortletInstance("weather", producer, request).getHandle();
        IPortletDataContext readOnly = instance(handle, StateChangeFlag.readOnly);
        // A readOnly context refuses every write with PortletStateChangeRequired.
        assertFault("PortletStateChangeRequired", () -> readOnly.storePreferences(preferences("Porto", "metric")));

        IPortletDataContext readWrite = instance(handle, StateChangeFlag.readWrite);
        // Under readWrite, cloneInstance keeps the same handle, so later writes go to the
        // original.
        readWrite.cloneInstance();
        assertEquals(handle, readWrite.getHandle());

        IPortletDataContext clone = instance(handle, StateChangeFlag.cloneBeforeWrite);
        // Under cloneBeforeWrite a write is refused until cloneInstance has moved the context to a
        // new handle.
        assertFault("PortletStateChangeRequired", () -> clone.storePreferences(preferences("Porto", "metric")));
        clone.cloneInstance();
        assertNotEquals(handle, clone.getHandle());
        clone.storePreferences(preferences("Porto", "metric"));
        assertEquals("[Porto]", Arrays.toString(instance(clone.getHandle(), StateChangeFlag.readWrite).getPreferences().get("city")));
        // Writing through the clone changed only the clone, and the original still has Lisbon.
        assertEquals("[Lisbon]", Arrays.toString(instance(handle, StateChangeFlag.readWrite).getPreferences().get("city")));

        IPortletDataContext orphan = instance(handle, StateChangeFlag.cloneBeforeWrite);
        store.deletePortletInstance(handle, producer, request);
        // Once the original is deleted, cloning from it fails with InvalidHandle, and because no
        // clone happened the write is still refused as a state change.
        assertFault("InvalidHandle", orphan::cloneInstance);
        assertFault("PortletStateChangeRequired", () -> orphan.storePreferences(preferences("Porto", "metric")));
    }

    @Test
    public void exportAndImportWithTheRequestsUser() throws Exception
    {
        IPortletDataContext original = store.createPortletInstance("weather", producer, request);
        original.storePreferences(preferences("Porto", "metric"));
        byte [] exportData = store.getExtraExportData(original);
        // Bytes from this store are recognised, and arbitrary text is not.
        assertTrue(store.isImportRecognized(exportData));
        assertFalse(store.isImportRecognized("other producer".getBytes("UTF-8")));

        // Import stores the copy under the caller's handle "copy" with the exported preferences
        // and the same producer-offered portlet.
        IPortletDataContext imported = store.importPortletInstance(exportData, "copy", null, producer, producer.request("alice", null));
        assertEquals("weather", imported.getPOPHandle());
        assertEquals("[Porto]", Arrays.toString(instance("copy", StateChangeFlag.readWrite).getPreferences().get("city")));
        // The same data imported by a different user is refused with AccessDenied.
        assertFault("AccessDenied", () -> store.importPortletInstance(exportData, "stolen", null, producer, producer.request("bob", null)));
        byte [] truncated = Arrays.copyOf(exportData, exportData.length - 3);
        // Recognition still succeeds on data cut short by three bytes, but the import itself then
        // fails with OperationFailed.
        assertTrue(store.isImportRecognized(truncated));
        assertFault("OperationFailed", () -> store.importPortletInstance(truncated, "broken", null, producer, request));

        // The overload taking a producer-offered handle and a preference map creates an instance
        // directly from those values.
        IPortletDataContext given = store.importPortletInstance("weather", preferences("Porto", "metric"), null, producer, request);
        assertEquals("[Porto]", Arrays.toString(given.getPreferences().get("city")));
    }

    @Test
    public void authorization() throws Exception
    {
        assertTrue(store.isPortletAuthorized("weather", producer, request));
        // A portlet is authorized only when it is both served by the store and produced, so
        // "sports" and "news" are both refused.
        assertFalse(store.isPortletAuthorized("sports", producer, request));
        assertFalse(store.isPortletAuthorized("news", producer, request));

        assertFalse(store.isImportExportAuthorized(producer, request));
        String handle = store.register(ExampleProducer.registration("a@example.com"), producer, request).getHandle();
        // Import and export are authorized only once the request carries a registration handle.
        assertTrue(store.isImportExportAuthorized(producer, producer.request("alice", handle)));
    }

    private IPortletDataContext instance(String handle,
                                         StateChangeFlag flag)
                    throws WSRPFaultException
    {
        // A null state is passed because these tests only look at handles and preferences.
        return store.getPortletInstance(handle, null, flag, producer, request);
    }

    private static Map<String, String[]> preferences(String city,
                                                     String units)
    {
        Map<String, String[]> preferences = new HashMap<>();
        preferences.put("city", new String[] {city});
        preferences.put("units", new String[] {units});
        return preferences;
    }

    private static void assertFault(String faultType,
                                    ThrowingRunnable call)
    {
        // The thrown fault's type name is compared, so a different fault or a non-WSRP exception
        // fails the test.
        assertEquals(faultType, assertThrows(WSRPFaultException.class, call).faultType());
    }
}
