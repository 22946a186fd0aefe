// Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope, written for this project:
// only the members the app's web-service manager uses.
package org.ksoap2;

public class SoapEnvelope {
	public static final int VER11 = 110;

	/** The answer's body: a SoapObject, or a SoapFault. Set by HttpTransportSE.call. */
	public Object bodyIn;
	/** The request, a SoapObject. */
	public Object bodyOut;

	public SoapEnvelope(int version) {
	}

	public void setOutputSoapObject(Object soapObject) {
		bodyOut = soapObject;
	}
}
