// Stand-in for the native core's IOsapiSocket binding: the base of the app's RFCOMM socket.
package com.taldevo.swig.common;

public class IOsapiSocket {
}
