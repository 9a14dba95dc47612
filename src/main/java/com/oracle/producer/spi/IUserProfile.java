package com.oracle.producer.spi;

import java.util.Map;

/** Provides access to the user profile including any Location and authentication information passed from the
 * WSRP consumer in the getter and setter method calls.
 *
 */
public interface IUserProfile
{
    /** Returns the user properties included in the userProfile portion of the UserContext section of
     * a WSRP client getter or setter operation or null if none are given.
     *
     * @return the user profile properties
     */
    public Map<String, Object> getUserProperties();
}
