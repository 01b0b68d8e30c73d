// Stand-in for the native core's IVideoEncoder binding: the base of the app's video encoder.
package com.taldevo.swig.avstack;

public class IVideoEncoder {
}
