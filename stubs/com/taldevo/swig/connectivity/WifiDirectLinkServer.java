// Stand-in for the native core's WifiDirectLinkServer binding: one of the links the link server manager offers the PC.
package com.taldevo.swig.connectivity;

public class WifiDirectLinkServer extends ILink {
}
