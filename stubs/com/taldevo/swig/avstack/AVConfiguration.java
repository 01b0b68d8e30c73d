// Stand-in for the native core's AVConfiguration binding: the names of the streaming settings.
package com.taldevo.swig.avstack;

public class AVConfiguration {
	public static String getVIDEO_PIPELINE_TYPE() {
		return "video_pipeline_type";
	}

	public static String getVIDEO_PIPELINE_TYPE_GENERIC_TCP_LEGACY() {
		return "generic_tcp_legacy";
	}

	public static String getVIDEO_PIPELINE_TYPE_GENERIC_TCP() {
		return "generic_tcp";
	}
}
