/*
 * Subclass of IOsapiSocket with an empty constructor and no members of its own.
 */
package com.taldevo.rfcomm;

import com.taldevo.swig.common.IOsapiSocket;

/** The Bluetooth RFCOMM socket the native core builds through SwigFactory. */
public class RfcommSocket extends IOsapiSocket {
    public RfcommSocket() {
    }
}
