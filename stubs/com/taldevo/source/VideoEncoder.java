// Stand-in for the native streaming stack's video encoder: it keeps what it is given; the stack
// would encode.
package com.taldevo.source;

import com.taldevo.swig.avstack.IVideoEncoder;
import com.taldevo.swig.avstack.VideoFormat;
import com.taldevo.swig.common.KVStore;

/** The encoder the native streaming stack asks for; it keeps the configuration and format given. */
public class VideoEncoder extends IVideoEncoder {
    private KVStore config;
    private VideoFormat format;

    public void setConfig(KVStore config) {
        this.config = config;
    }

    public void setFormat(VideoFormat format) {
        this.format = format;
    }

    public KVStore getConfig() {
        return config;
    }

    public VideoFormat getFormat() {
        return format;
    }
}
