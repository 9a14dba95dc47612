package com.oracle.producer.spi;

import java.util.Locale;
import java.util.Map;

/** Returns a Map of descriptive localized strings mapped by Locale.
 *
 */
public interface ILocalizedString
{
    /** A Map a strings mapped by Locales. The returned Map may be null or empty if there are no
     * matching strings.
     *
     * @return Map of strings mapped by Locale
     */
    public Map<Locale, String> getValues();
}
