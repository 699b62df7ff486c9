/*
 * Reports whether any network interface other than loopback is up, as a connectivity check that
 * needs no Context.
 */
package com.draderen.rihannadailyoffical;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public final class NetworkUtils {
    private NetworkUtils() {
    }

    /**
     * True while a network interface other than loopback is up. It needs no Context, so it asks
     * java.net rather than ConnectivityManager; an interface being up does not prove a route.
     */
    public static boolean isAvailable() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            // getNetworkInterfaces may return null when no interfaces are found, and that counts
            // as unavailable.
            while (interfaces != null && interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (networkInterface.isUp() && !networkInterface.isLoopback()) {
                    return true;
                }
            }
        } catch (SocketException e) {
        }
        // Also the result when listing the interfaces throws SocketException.
        return false;
    }
}
