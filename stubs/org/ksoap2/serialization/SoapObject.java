// Stand-in for ksoap2-android's SoapObject, written for this project:
// a named element (namespace, name) with its properties in insertion order.
// In an answer, a property is the child element's text (a String) or, when the child
// has child elements of its own, a nested SoapObject.
package org.ksoap2.serialization;

import java.util.ArrayList;

public class SoapObject {
	private final String namespace;
	private final String name;
	private final ArrayList<String> propertyNames = new ArrayList<String>();
	private final ArrayList<Object> propertyValues = new ArrayList<Object>();

	public SoapObject(String namespace, String name) {
		this.namespace = namespace;
		this.name = name;
	}

	public SoapObject addProperty(String name, Object value) {
		propertyNames.add(name);
		propertyValues.add(value);
		return this;
	}

	public Object getProperty(int index) {
		return propertyValues.get(index);
	}

	public String getPropertyName(int index) {
		return propertyNames.get(index);
	}

	public int getPropertyCount() {
		return propertyValues.size();
	}

	public String getNamespace() {
		return namespace;
	}

	public String getName() {
		return name;
	}

	public String toString() {
		return name + propertyValues;
	}
}
