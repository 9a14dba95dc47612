package com.oracle.producer.spi;

import java.util.List;

/** Provides methods for accessing information coming down from the WSRP consumer's userContext passed in the
 * getter and setter method calls.
 *
 */
public interface IUserContext
{
    /** Return the possibly null caller userContextKey.
     *
     * @return The user context key
     */
    public String getUserContextKey();

    /** Return the user profile, which may contains user information not accessible through one of the other
     * non-private interface methods.
     *
     * @return The user profile
     */
    public IUserProfile getUserProfile();

    /** Return a List of consumer-defined user categories.
     *
     * @return The user categories
     */
    public List<String> getUserCategories();
}
