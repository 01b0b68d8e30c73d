/*
 * Supplies an INetworkOptimizer subclass whose constructor ignores its context and adds no
 * behaviour of its own.
 */
package com.taldevo.network;

import android.content.Context;

import com.taldevo.swig.avstack.INetworkOptimizer;

/** The network optimizer the native stream stack gets from SwigFactory; it calls no Java member yet. */
public class NetworkOptimizer extends INetworkOptimizer {
    public NetworkOptimizer(Context context) {
    }
}
