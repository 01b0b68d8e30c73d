// Stand-in for the native core's IInputTarget binding: the base of the app's input injection target.
package com.taldevo.swig.input;

public class IInputTarget {
}
