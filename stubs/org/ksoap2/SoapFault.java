// Stand-in for ksoap2-android's org.ksoap2.SoapFault, written for this project:
// the <Fault> of a SOAP 1.1 answer, with its faultcode and faultstring.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {
	public String faultcode;
	public String faultstring;

	public SoapFault(String faultcode, String faultstring) {
		super(faultstring);
		this.faultcode = faultcode;
		this.faultstring = faultstring;
	}
}
