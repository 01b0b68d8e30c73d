// Stand-in for the native core's SwigFactory binding: the app registers the factories through which
// the core creates the app's objects; whoever plays the core gets them back with getFactory_X().
package com.taldevo.swig.common;

import com.taldevo.swig.avstack.INetworkOptimizer;
import com.taldevo.swig.avstack.INetworkStateProvider;
import com.taldevo.swig.avstack.IVideoEncoder;
import com.taldevo.swig.avstack.IVideoSource;
import com.taldevo.swig.avstack.VideoFormat;
import com.taldevo.swig.connectivity.INetworkInterfaceMonitor;
import com.taldevo.swig.connectivity.IWifiUtil;
import com.taldevo.swig.input.IInputTarget;
import com.taldevo.swig.input.InputFormat;
import com.taldevo.swig.p2p.IWifiDirectClient;

public class SwigFactory {
	public static abstract class ISwigFactory_NetworkOptimizer {
		public abstract INetworkOptimizer create(KVStore kvStore);
	}

	public static abstract class ISwigFactory_NetworkStateProvider {
		public abstract INetworkStateProvider create(KVStore kvStore);
	}

	public static abstract class ISwigFactory_WifiDirectClient {
		public abstract IWifiDirectClient create(KVStore kvStore);
	}

	public static abstract class ISwigFactory_WifiUtil {
		public abstract IWifiUtil create(KVStore kvStore);
	}

	public static abstract class ISwigFactory_NetworkInterfaceMonitor {
		public abstract INetworkInterfaceMonitor create(KVStore kvStore);
	}

	public static abstract class ISwigFactory_VideoSource {
		public abstract IVideoSource create(KVStore config, VideoFormat format);
	}

	public static abstract class ISwigFactory_VideoEncoder {
		public abstract IVideoEncoder create(KVStore config, VideoFormat format);
	}

	public static abstract class ISwigFactory_InputInjectionTarget {
		public abstract IInputTarget create(KVStore kvStore, InputFormat inputFormat);
	}

	public static abstract class ISwigFactory_BluetoothRFCOMMAcceptorOsapi {
		public abstract IOsapiAcceptor create(KVStore kvStore);
	}

	public static abstract class ISwigFactory_BluetoothRFCOMMSocketOsapi {
		public abstract IOsapiSocket create(KVStore kvStore);
	}

	private static ISwigFactory_NetworkOptimizer factory_NetworkOptimizer;
	private static ISwigFactory_NetworkStateProvider factory_NetworkStateProvider;
	private static ISwigFactory_WifiDirectClient factory_WifiDirectClient;
	private static ISwigFactory_WifiUtil factory_WifiUtil;
	private static ISwigFactory_NetworkInterfaceMonitor factory_NetworkInterfaceMonitor;
	private static ISwigFactory_VideoSource factory_VideoSource;
	private static ISwigFactory_VideoEncoder factory_VideoEncoder;
	private static ISwigFactory_InputInjectionTarget factory_InputInjectionTarget;
	private static ISwigFactory_BluetoothRFCOMMAcceptorOsapi factory_BluetoothRFCOMMAcceptorOsapi;
	private static ISwigFactory_BluetoothRFCOMMSocketOsapi factory_BluetoothRFCOMMSocketOsapi;

	public static void registerFactory_NetworkOptimizer(ISwigFactory_NetworkOptimizer factory) {
		factory_NetworkOptimizer = factory;
	}

	public static ISwigFactory_NetworkOptimizer getFactory_NetworkOptimizer() {
		return factory_NetworkOptimizer;
	}

	public static void registerFactory_NetworkStateProvider(ISwigFactory_NetworkStateProvider factory) {
		factory_NetworkStateProvider = factory;
	}

	public static ISwigFactory_NetworkStateProvider getFactory_NetworkStateProvider() {
		return factory_NetworkStateProvider;
	}

	public static void registerFactory_WifiDirectClient(ISwigFactory_WifiDirectClient factory) {
		factory_WifiDirectClient = factory;
	}

	public static ISwigFactory_WifiDirectClient getFactory_WifiDirectClient() {
		return factory_WifiDirectClient;
	}

	public static void registerFactory_WifiUtil(ISwigFactory_WifiUtil factory) {
		factory_WifiUtil = factory;
	}

	public static ISwigFactory_WifiUtil getFactory_WifiUtil() {
		return factory_WifiUtil;
	}

	public static void registerFactory_NetworkInterfaceMonitor(ISwigFactory_NetworkInterfaceMonitor factory) {
		factory_NetworkInterfaceMonitor = factory;
	}

	public static ISwigFactory_NetworkInterfaceMonitor getFactory_NetworkInterfaceMonitor() {
		return factory_NetworkInterfaceMonitor;
	}

	public static void registerFactory_VideoSource(ISwigFactory_VideoSource factory) {
		factory_VideoSource = factory;
	}

	public static ISwigFactory_VideoSource getFactory_VideoSource() {
		return factory_VideoSource;
	}

	public static void registerFactory_VideoEncoder(ISwigFactory_VideoEncoder factory) {
		factory_VideoEncoder = factory;
	}

	public static ISwigFactory_VideoEncoder getFactory_VideoEncoder() {
		return factory_VideoEncoder;
	}

	public static void registerFactory_InputInjectionTarget(ISwigFactory_InputInjectionTarget factory) {
		factory_InputInjectionTarget = factory;
	}

	public static ISwigFactory_InputInjectionTarget getFactory_InputInjectionTarget() {
		return factory_InputInjectionTarget;
	}

	public static void registerFactory_BluetoothRFCOMMAcceptorOsapi(ISwigFactory_BluetoothRFCOMMAcceptorOsapi factory) {
		factory_BluetoothRFCOMMAcceptorOsapi = factory;
	}

	public static ISwigFactory_BluetoothRFCOMMAcceptorOsapi getFactory_BluetoothRFCOMMAcceptorOsapi() {
		return factory_BluetoothRFCOMMAcceptorOsapi;
	}

	public static void registerFactory_BluetoothRFCOMMSocketOsapi(ISwigFactory_BluetoothRFCOMMSocketOsapi factory) {
		factory_BluetoothRFCOMMSocketOsapi = factory;
	}

	public static ISwigFactory_BluetoothRFCOMMSocketOsapi getFactory_BluetoothRFCOMMSocketOsapi() {
		return factory_BluetoothRFCOMMSocketOsapi;
	}
}
