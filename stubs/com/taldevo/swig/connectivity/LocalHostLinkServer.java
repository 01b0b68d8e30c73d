// Stand-in for the native core's LocalHostLinkServer binding: one of the links the link server manager offers the PC.
package com.taldevo.swig.connectivity;

public class LocalHostLinkServer extends ILink {
}
