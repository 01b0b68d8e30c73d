// Stand-in for the native streaming stack's screen source: it keeps what it is given; the stack
// would capture the screen.
package com.taldevo.source;

import android.content.Context;
import android.os.Looper;

import com.taldevo.swig.avstack.IVideoSource;
import com.taldevo.swig.avstack.VideoFormat;
import com.taldevo.swig.common.KVStore;

/**
 * The screen source the native streaming stack asks for through its factory. It keeps the
 * configuration, format, fast mouse and thread it is given; the stack itself captures and streams.
 */
public class VideoSource extends IVideoSource {
    private final Looper looper;
    private KVStore config;
    private VideoFormat format;
    private FastMouseClient fastMouse;

    public VideoSource(Context context, Looper looper) {
        this.looper = looper;
    }

    public void setConfig(KVStore config) {
        this.config = config;
    }

    public void setFormat(VideoFormat format) {
        this.format = format;
    }

    public void setFastMouse(FastMouseClient fastMouse) {
        this.fastMouse = fastMouse;
    }

    public Looper getLooper() {
        return looper;
    }

    public KVStore getConfig() {
        return config;
    }

    public VideoFormat getFormat() {
        return format;
    }

    public FastMouseClient getFastMouse() {
        return fastMouse;
    }
}
