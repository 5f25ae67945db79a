// Stand-in for the ksoap2 library (not served by any registry here): a named, namespaced
// element with ordered properties, used both for requests and for parsed answers.
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

/**
 * A SOAP element: a name in a namespace and an ordered list of named properties. A property
 * value is a String for a text element, a nested SoapObject for an element with child
 * elements, or null for a nil element.
 */
public class SoapObject {

    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<String>();
    private final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    /** Appends a property; returns this object. */
    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    /** The value of the property at index; its toString() is the element's text. */
    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** Used by the transport to write the request. */
    public int getPropertyCount() {
        return propertyValues.size();
    }

    /** Used by the transport to write the request. */
    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    /** Used by the transport to write the request. */
    public String getNamespace() {
        return namespace;
    }

    /** Used by the transport to write the request. */
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            if (i > 0) {
                sb.append("; ");
            }
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i));
        }
        sb.append('}');
        return sb.toString();
    }
}
