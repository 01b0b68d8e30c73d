// Stand-in for the input target through which the native core injects the PC's UIBC input:
// empty, as the core that would call it is a stand-in too.
package com.taldevo.bluephone;

import android.content.Context;

import com.taldevo.swig.input.IInputTarget;

/**
 * The input target the native core injects the PC's input through (UIBC), by way of the
 * accessibility service.
 */
public class AccessibilityInputTarget extends IInputTarget {
    public AccessibilityInputTarget(Context context) {
    }
}
