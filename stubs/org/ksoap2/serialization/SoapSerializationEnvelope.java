// Stand-in for the ksoap2 library (not served by any registry here): the serializing envelope
// the app's tasks fill with a SoapObject request and read the SoapObject answer from.
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;

/**
 * An envelope whose bodies are {@link SoapObject}s. The wire format (RPC style: one element
 * named after the method in the method's namespace, one unqualified child element per
 * property) is written and read by {@code org.ksoap2.transport.HttpTransportSE}.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    /**
     * Set by callers that talk to a .NET-style service. Kept for the callers; the request is
     * written in the same form either way.
     */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }
}
