/*
 * Keeps the app-wide objects and the web session in static volatile fields, so a value set on one
 * thread is seen by later reads on any other.
 */
package com.valrenix.lsccqa;

/**
 * The app-wide objects and the web side's session, set up by MainActivity and LSPlugin.
 */
public final class LSApp {
    public static volatile Uploader uploader;
    public static volatile Apis apis;
    private static volatile BLEDevices devices;
    private static volatile long sessionAID;
    private static volatile String sessionHATP;

    public static BLEDevices getDevices() {
        return devices;
    }

    public static void setDevices(BLEDevices bleDevices) {
        devices = bleDevices;
    }

    public static long getSessionAID() {
        return sessionAID;
    }

    public static String getSessionHATP() {
        return sessionHATP;
    }

    /**
     * Both values are replaced on each call, so passing a null hatp leaves no token set;
     * Page.start resets them with 0 and null.
     */
    public static void setSession(long aid, String hatp) {
        sessionAID = aid;
        sessionHATP = hatp;
    }
}
