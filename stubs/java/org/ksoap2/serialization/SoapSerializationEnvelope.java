/*
 * Stand-in for the ksoap2 SOAP client: writes the request body (strings as xsd:string, Integers
 * as xsd:int) and gives the reply's first value.
 */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;

import java.util.Map;

public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET services expect the parameters qualified with the method's namespace. */
	public boolean dotNet;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public Object getResponse() throws SoapFault {
		if (bodyIn instanceof SoapFault) {
			throw (SoapFault) bodyIn;
		}
		return bodyIn;
	}

	/** The whole request document. */
	public String toXml() {
		SoapObject request = (SoapObject) bodyOut;
		StringBuilder sb = new StringBuilder();
		sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		sb.append("<v:Envelope xmlns:i=\"http://www.w3.org/2001/XMLSchema-instance\"")
				.append(" xmlns:d=\"http://www.w3.org/2001/XMLSchema\" xmlns:v=\"")
				.append(envelopeNamespace()).append("\"><v:Header /><v:Body>");
		sb.append("<n0:").append(request.name).append(" xmlns:n0=\"").append(escape(request.namespace)).append("\">");
		for (Map.Entry<String, Object> p : request.properties.entrySet()) {
			// Anything but an Integer is typed d:string in this stub, while ksoap2 itself writes
			// Long and Boolean values as d:long and d:boolean.
			String type = p.getValue() instanceof Integer ? "d:int" : "d:string";
			String tag = dotNet ? "n0:" + p.getKey() : p.getKey();
			sb.append('<').append(tag).append(" i:type=\"").append(type).append("\">")
					.append(escape(String.valueOf(p.getValue()))).append("</").append(tag).append('>');
		}
		sb.append("</n0:").append(request.name).append("></v:Body></v:Envelope>");
		return sb.toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
