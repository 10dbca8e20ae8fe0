/*
 * Holds shared mutable version numbers and the download addresses for the app package and the
 * version file. Both addresses are built once, when the class loads, from the tellazo.server
 * system property or its default host.
 */
package com.tellazo.util;

public class Constant {
    public static int localVersion = 0;
    public static int serverVersion = 0;

    public static final String appName = "ZView";
    public static final String downUrl = "http://" + System.getProperty("tellazo.server", "203.0.113.10") + "/apk/" + appName
            + ".apk";
    public static final String downUrlVersion = "http://" + System.getProperty("tellazo.server", "203.0.113.10") + "/apk/"
            + "version.xml";
}
