// Stand-in for the native core's IVideoSource binding: the base of the app's video source.
package com.taldevo.swig.avstack;

public class IVideoSource {
}
