// Stand-in for the native core's INetworkStateProvider binding: the base of the app's network state provider.
package com.taldevo.swig.avstack;

public class INetworkStateProvider {
}
