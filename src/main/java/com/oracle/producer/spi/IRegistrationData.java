package com.oracle.producer.spi;

import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/** Provides the methods needed for storing registration values the producer needs to store from a consumer's
 * `register` operation call.
 *
 */
public interface IRegistrationData
{
    /** Return the registration property values for this consumer registration. If the consumer sent
     * any extensions with a register call, those will be returned here too.
     *
     * @return the registration properties and extensions
     * @throws WSRPFaultException on a registration data error
     */
    public Map<QName, Object> getRegistrationPropertyValues() throws WSRPFaultException;

    /** Return the consumer name.
     *
     * @return the consumer name
     */
    public String getConsumerName();

    /** Return the consumer agent string.
     *
     * @return the consumer agent
     */
    public String getConsumerAgent();

    /** Return the flag for whether or not getter operations are supported. 'method-get-supported' parameter
     * of the register operation call.
     *
     * @return if get method operations are supported
     */
    public boolean methodGetSupported();

    /** Return the set of consumer modes. 'registrationData/consumerModes/mode' attribute of
     * register operation inputs.
     *
     * @return set of consumer modes defined by the WSRP specification
     */
    public Set<String> getConsumerModes();

    /** Return the set of consumer window states.
     *
     * @return Set of window states
     */
    public Set<String> getConsumerWindowStates();

    /** Return the set of consumer user scopes. 'registrationData/consumerUserScopes/userScope' attribute
     * of register operation inputs.
     *
     * @return set of user scopes
     */
    public Set<String> getConsumerUserScopes();

    /** Return the set of supported extension QNames. 'registrationData/consumerExtensions/extension'
     * attribute of register operation inputs.
     *
     * @return set of consumer supported extension QNames
     */
    public Set<QName> getConsumerSupportedExtensions();
}
