// Stand-in for the native core's VideoFormat binding: the video format the core hands to the source and encoder factories.
package com.taldevo.swig.avstack;

public class VideoFormat {
}
