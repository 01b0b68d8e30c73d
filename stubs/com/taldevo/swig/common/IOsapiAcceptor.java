// Stand-in for the native core's IOsapiAcceptor binding: the base of the app's RFCOMM acceptor.
package com.taldevo.swig.common;

public class IOsapiAcceptor {
}
