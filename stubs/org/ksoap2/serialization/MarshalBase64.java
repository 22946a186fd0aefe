// Stand-in for ksoap2-android's MarshalBase64, written for this project.
// HttpTransportSE always writes byte[] values as base64, so registering does nothing.
package org.ksoap2.serialization;

public class MarshalBase64 {
	public void register(SoapSerializationEnvelope envelope) {
	}
}
