// Stand-in for the native core's InputFormat binding: the input format the core hands to the input target factory.
package com.taldevo.swig.input;

public class InputFormat {
}
