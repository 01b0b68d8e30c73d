/*
 * Picks an IPv4 address for this device in a single walk over every interface that is up and not
 * loopback. A Wi-Fi Direct address ends the walk at once. Otherwise the first wlan address and the
 * first address of any kind are kept as candidates until the end.
 */
package com.taldevo.utils;

import com.taldevo.AppLog;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.Enumeration;

public class NetworkUtils {
    private static final String TAG = "NetworkUtils";

    // The address the PC reaches our HTTP server at: the Wi-Fi Direct group address if there is
    // one, else a Wi-Fi (wlan) address, else the first non-loopback IPv4 of an interface that is up.
    public static String getLocalIpAddress() {
        String wifi = null, first = null;
        try {
            Enumeration<NetworkInterface> nifs = NetworkInterface.getNetworkInterfaces();
            // A null enumeration is treated as an empty list, and the method then returns null.
            for (NetworkInterface nif : nifs == null ? Collections.<NetworkInterface>emptyList() : Collections.list(nifs)) {
                if (!nif.isUp() || nif.isLoopback()) {
                    continue;
                }
                for (InetAddress addr : Collections.list(nif.getInetAddresses())) {
                    if (!(addr instanceof Inet4Address) || addr.isLoopbackAddress()) {
                        continue;
                    }
                    String ip = addr.getHostAddress();
                    if (isP2pAddress(ip)) {
                        return ip;
                    }
                    if (wifi == null && nif.getName().startsWith("wlan")) {
                        wifi = ip;
                    }
                    if (first == null) {
                        first = ip;
                    }
                }
            }
        } catch (SocketException e) {
            // A SocketException keeps whatever candidates were found before it.
            AppLog.e(TAG, "getLocalIpAddress: " + e);
        }
        return wifi != null ? wifi : first;
    }

    // Android puts Wi-Fi Direct groups in the subnet 192.168.49.0/24.
    public static boolean isP2pAddress(String ip) {
        // A plain prefix test on the dotted string; null gives false.
        return ip != null && ip.startsWith("192.168.49.");
    }
}
