/*
 * Stand-in for the ksoap2 SOAP client (not served by the package registries here), written from
 * the calls in com.yh.util.WebServiceHelp: the envelope of a SOAP 1.1 or 1.2 request and reply.
 */
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;
	public static final int VER12 = 120;

	public static final String ENV11 = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String ENV12 = "http://www.w3.org/2003/05/soap-envelope";

	/** The request: a SoapObject. */
	public Object bodyOut;
	/** The reply: a SoapPrimitive, a SoapFault, or null when the reply carried no value. */
	public Object bodyIn;
	public final int version;

	public SoapEnvelope(int version) {
		this.version = version;
	}

	public String envelopeNamespace() {
		return version == VER12 ? ENV12 : ENV11;
	}
}
