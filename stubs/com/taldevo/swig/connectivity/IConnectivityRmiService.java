// Stand-in for the native core's IConnectivityRmiService binding: the app info sent in the handshake.
package com.taldevo.swig.connectivity;

public abstract class IConnectivityRmiService {
	public static class AppInfo {
		private String appVersion, osVersion, hardware, manufacturer, model;

		public void setAppVersion(String appVersion) { this.appVersion = appVersion; }
		public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
		public void setHardware(String hardware) { this.hardware = hardware; }
		public void setManufacturer(String manufacturer) { this.manufacturer = manufacturer; }
		public void setModel(String model) { this.model = model; }
		public String getAppVersion() { return appVersion; }
		public String getOsVersion() { return osVersion; }
		public String getHardware() { return hardware; }
		public String getManufacturer() { return manufacturer; }
		public String getModel() { return model; }
	}
}
