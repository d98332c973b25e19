/*
 * Stand-in for the ksoap2 SOAP client: a simple value of the reply, given by toString().
 */
package org.ksoap2.serialization;

public class SoapPrimitive {
	public final String namespace;
	public final String name;
	private final String value;

	public SoapPrimitive(String namespace, String name, String value) {
		this.namespace = namespace;
		this.name = name;
		this.value = value;
	}

	@Override
	public String toString() {
		return value;
	}
}
