/*
 * Subclass of IOsapiAcceptor with an empty constructor and no members of its own.
 */
package com.taldevo.rfcomm;

import com.taldevo.swig.common.IOsapiAcceptor;

/** The Bluetooth RFCOMM acceptor the native core builds through SwigFactory. */
public class RfcommAcceptor extends IOsapiAcceptor {
    public RfcommAcceptor() {
    }
}
