/*
 * Stand-in for the ksoap2 SOAP client: posts the envelope over HTTP and reads the reply, whose
 * first value, or fault, goes into the envelope's bodyIn.
 */
package org.ksoap2.transport;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {
	private static final int TIMEOUT = 20000;
	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope)
			throws HttpResponseException, IOException, XmlPullParserException {
		byte[] body = ((SoapSerializationEnvelope) envelope).toXml().getBytes("UTF-8");
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setConnectTimeout(TIMEOUT);
			conn.setReadTimeout(TIMEOUT);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			if (envelope.version == SoapEnvelope.VER12) {
				conn.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8");
			} else {
				conn.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
				conn.setRequestProperty("SOAPAction", "\"" + (soapAction == null ? "" : soapAction) + "\"");
			}
			OutputStream os = conn.getOutputStream();
			os.write(body);
			os.close();
			int status = conn.getResponseCode();
			InputStream in;
			if (status == HttpURLConnection.HTTP_OK) {
				in = conn.getInputStream();
			} else if (status == HttpURLConnection.HTTP_INTERNAL_ERROR && conn.getErrorStream() != null) {
				in = conn.getErrorStream(); // a SOAP fault
			} else {
				throw new HttpResponseException("HTTP request failed, HTTP status: " + status, status);
			}
			try {
				envelope.bodyIn = parse(in);
			} finally {
				in.close();
			}
		} finally {
			conn.disconnect();
		}
	}

	/** The first element of the body: a Fault, or a response whose first child holds the value. */
	private Object parse(InputStream in) throws XmlPullParserException, IOException {
		XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
		p.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
		p.setInput(in, null);
		while (!(p.next() == XmlPullParser.START_TAG && "Body".equals(p.getName()))) {
			if (p.getEventType() == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("no SOAP Body in the reply");
			}
		}
		p.nextTag();
		if ("Fault".equals(p.getName())) {
			String code = "", text = "";
			int depth = p.getDepth();
			while (!(p.next() == XmlPullParser.END_TAG && p.getDepth() == depth)) {
				if (p.getEventType() == XmlPullParser.START_TAG) {
					String name = p.getName();
					if ("faultcode".equals(name) || "Value".equals(name)) {
						code = p.nextText();
					} else if ("faultstring".equals(name) || "Text".equals(name)) {
						text = p.nextText();
					}
				}
			}
			return new SoapFault(code, text);
		}
		// Only the response element's first child is returned and any later ones are dropped,
		// unlike ksoap2, whose getResponse gives a Vector when a response holds several values.
		String namespace = p.getNamespace();
		if (p.next() == XmlPullParser.TEXT) {
			p.next();
		}
		if (p.getEventType() != XmlPullParser.START_TAG) {
			return null;
		}
		String name = p.getName();
		// nextText throws XmlPullParserException when this value has child elements, where ksoap2
		// would give a SoapObject for such a value.
		return new SoapPrimitive(namespace, name, p.nextText());
	}
}
