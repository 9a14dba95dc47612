package com.oracle.producer.spi;

import javax.xml.namespace.QName;

/** Describes a registration property with the information needed to to present it to an admin.
 *
 */
public interface IPropertyDescription
{
    /** Return the name of the registration property. The name space and local parts of the QName will be
     * used to map the registration data from the IRegistrationData interface.
     *
     * @return The QName
     */
    public QName getName();

    /** Return the display label for the property.
     *
     * @return Returns the label
     */
    public ILocalizedString getLabel();

    /** Return the descriptive text for the property value.
     *
     * @return The hint
     */
    public ILocalizedString getHint();

    /** Return the Java type of the property.
     *
     * @return The Java type
     */
    public Class<?> getJavaType();

    /** Return the Schema type of the property.
     *
     * @return The Schema type
     */
    public QName getXmlType();

    /** Return whether the property may be modified by the admin.
     *
     * @return True if the property is modifiable by the admin
     */
    public boolean isModifiable();

    /** Return the required value for this property, false - property optional, true - property required.
     *
     * The property should be modifiable. Though the property may be optional, a value must be assigned for
     * this description to be useful.
     *
     * @return True if the property is required
     */
    public boolean isRequired();

    /** Return the description of the property.
     *
     * @return The Description
     */
    public ILocalizedString getDescription();
}
