/*
 * An immutable wrapper around one InetAddress, stored exactly as given, null included.
 */
package com.taldevo.source;

import java.net.InetAddress;

/** The PC's address for the fast mouse channel. */
public class MouseAddress {
    private final InetAddress address;

    public MouseAddress(InetAddress address) {
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
