/*
 * Checks that ExampleProducer builds a WSRPFaultException whose fault type is the WsrpFault
 * constant's name and whose message starts with the given text and also includes the cause's
 * message.
 */
package example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.oracle.producer.spi.IConfigurationContext.WsrpFault;
import com.oracle.producer.spi.WSRPFaultException;

public class ExampleProducerTest
{
    @Test
    public void faultReportsItsTypeByNameAndCarriesItsCause()
    {
        // Empty portlet and read-only collections are enough because only fault creation is used
        // here, and the store is never initialised.
        ExampleProducer producer = new ExampleProducer(new MemoryDataStore(),
                                                       Collections.emptyMap(),
                                                       Collections.emptySet());
        WSRPFaultException fault = producer.createWsrpFaultException(WsrpFault.PortletStateChangeRequired,
                                                                     "Cannot write",
                                                                     new IllegalStateException("instance deleted"));
        assertEquals("PortletStateChangeRequired", fault.faultType());
        // The actual message is passed as the assertion text so a failure shows what the producer
        // produced.
        assertTrue(fault.getMessage(), fault.getMessage().startsWith("Cannot write"));
        assertTrue(fault.getMessage(), fault.getMessage().contains("instance deleted"));
    }
}
