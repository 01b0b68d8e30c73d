// Stand-in for the native core's IBandwidthManager binding: the source server's bandwidth manager.
package com.taldevo.swig.avstack;

public class IBandwidthManager {
}
