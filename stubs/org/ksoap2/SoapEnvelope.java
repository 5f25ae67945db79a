// Stand-in for the ksoap2 library (not served by any registry here): the envelope base class
// with the SOAP version constant and the outgoing/incoming body slots used by the app's tasks.
package org.ksoap2;

/**
 * A SOAP envelope: what is sent ({@link #bodyOut}) and what came back ({@link #bodyIn}).
 */
public class SoapEnvelope {

    /** SOAP 1.0 envelope version; written on the wire as a SOAP 1.1 envelope. */
    public static final int VER10 = 100;

    /** The body to send, normally an {@code org.ksoap2.serialization.SoapObject}. */
    public Object bodyOut;

    /** The body received, set by the transport after a successful call. */
    public Object bodyIn;

    /** The version this envelope was made for. */
    public int version;

    public SoapEnvelope(int version) {
        this.version = version;
    }
}
