// Stand-in for the native core's ContactChange binding: the kinds of contact change sent to the PC.
package com.taldevo.swig.utils;

public enum ContactChange {
	CONTACTCHANGE_ADDED, CONTACTCHANGE_MODIFIED, CONTACTCHANGE_REMOVED
}
