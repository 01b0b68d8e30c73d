package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.swig.input.IInputTarget;

/**
 * The input target the native core injects the PC's input through (UIBC), by way of the
 * accessibility service. It keeps the context it is given.
 */
public class AccessibilityInputTarget extends IInputTarget {
    private final Context context;

    public AccessibilityInputTarget(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
