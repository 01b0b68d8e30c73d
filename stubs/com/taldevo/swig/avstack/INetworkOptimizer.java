// Stand-in for the native core's INetworkOptimizer binding: the base of the app's network optimizer.
package com.taldevo.swig.avstack;

public class INetworkOptimizer {
}
