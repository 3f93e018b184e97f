package com.lanvino.common.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.lanvino.common.BuildConfig;
import com.lanvino.common.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

/** Shared helpers: debug crashes, device ids, and the build's own description ({@link Build}). */
public final class Utils {
    private static final String TAG = "Utils";

    private Utils() {
    }

    /**
     * Loads the native libraries of the SIP SDK. The SDK in this build is the Java stand-in, which has no
     * native part, so nothing is loaded.
     */
    public static void loadCPLibraries() {
        Log.i(TAG, "loadCPLibraries: the SDK has no native libraries to load");
    }

    /** A fault that must not happen: it throws in a debug build and is logged otherwise. */
    public static void crashInDebug(String tag, Throwable t) {
        Log.e(tag, "crashInDebug", t);
        if (BuildConfig.DEBUG) {
            throw new RuntimeException(t);
        }
    }

    public static void crashInDebug(String tag, String message) {
        Log.e(tag, "crashInDebug: " + message + Log.getCallerStackStr(0));
        if (BuildConfig.DEBUG) {
            throw new IllegalStateException(message);
        }
    }

    public static String getFormattedStackTraceString(Throwable t) {
        StringWriter writer = new StringWriter();
        t.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /** Whether this build may switch its logging off (then logging is off). */
    public static boolean canDisableLogs(Context context) {
        return context.getResources().getBoolean(R.bool.build_can_disable_logs);
    }

    public static boolean isScreenOn(Context context) {
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        return pm != null && pm.isInteractive();
    }

    /** The device's IMEI (or MEID), or null when it cannot be read. */
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getTelephonyId(Context context) {
        TelephonyManager tm = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return null;
        }
        try {
            String id = tm.getImei();
            return TextUtils.isEmpty(id) ? tm.getMeid() : id;
        } catch (SecurityException | UnsupportedOperationException e) {
            Log.w(TAG, "getTelephonyId: " + e.getMessage());
            return null;
        }
    }

    /** The IMEI-bound password: hex MD5 of "imei:securityCode". */
    public static String calculateIpcoPassword(String imei, String securityCode) {
        return hex("MD5", imei + ":" + securityCode);
    }

    public static Device getDevice(Context context) {
        return new Device();
    }

    static String hex(String algorithm, String text) {
        try {
            byte[] digest = MessageDigest.getInstance(algorithm).digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The device the app runs on. */
    public static final class Device {
        public String getFirmwareVersion() {
            return android.os.Build.VERSION.RELEASE;
        }
    }

    /** The build: its branding, flavour and version. */
    public static final class Build {
        private Build() {
        }

        public static boolean isDebug(Context context) {
            return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }

        /** Built and run from the IDE. */
        public static boolean isEclipse(Context context) {
            return context.getResources().getBoolean(R.bool.build_eclipse);
        }

        /** A build that the release build system did not stamp with a version code. */
        public static boolean isEclipseBuild(Context context) {
            return BuildConfig.VERSION_CODE <= 0;
        }

        public static boolean isGoodDynamicsBuild(Context context) {
            return context.getResources().getBoolean(R.bool.build_good_dynamics);
        }

        public static boolean isHockeyAppEnabled(Context context) {
            return context.getResources().getBoolean(R.bool.build_hockeyapp_enabled);
        }

        public static boolean isTabletBuild(Context context) {
            return AndroidUtils.Screen.isTablet(context);
        }

        /** The app is installed as a package the system knows and has enabled. */
        public static boolean isValidInstallation(Context context) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return info != null && info.applicationInfo != null && info.applicationInfo.enabled;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, "isValidInstallation: package not found", e);
                return false;
            }
        }

        public static String getBrandName(Context context) {
            return context.getString(R.string.build_brand_name);
        }

        public static String getVendorName(Context context) {
            return context.getString(R.string.build_vendor_name);
        }

        public static String getProjectName(Context context) {
            return context.getString(R.string.build_project_name);
        }

        /** yyyy-MM-dd */
        public static String getBuildDate(Context context) {
            return context.getString(R.string.build_date);
        }

        /** "versionName (versionCode)" of the installed package. */
        public static String getFullVersion(Context context) {
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                return info.versionName + " (" + info.getLongVersionCode() + ")";
            } catch (PackageManager.NameNotFoundException e) {
                return BuildConfig.VERSION_NAME + " (" + BuildConfig.VERSION_CODE + ")";
            }
        }

        /** What a crash report says about the build and the device. */
        public static String getHockeyAppCrashDescription(Context context) {
            return getBrandName(context) + " " + getFullVersion(context) + " built " + getBuildDate(context)
                    + "\nDevice: " + android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL
                    + ", Android " + android.os.Build.VERSION.RELEASE;
        }
    }

    /** The build's brand. */
    public static final class Brands {
        private Brands() {
        }

        public static boolean isBrand(Context context, String brand) {
            return Build.getBrandName(context).equalsIgnoreCase(brand);
        }
    }

    /** The system the app runs on. */
    public static final class System {
        private System() {
        }

        public static boolean isChromebook(Context context) {
            PackageManager pm = context.getPackageManager();
            return pm.hasSystemFeature("org.chromium.arc") || pm.hasSystemFeature("org.chromium.arc.device_management");
        }

        public static boolean isMIUI(Context context) {
            return "xiaomi".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        }

        public static boolean isEMUI(Context context) {
            return "huawei".equalsIgnoreCase(android.os.Build.MANUFACTURER)
                    || "honor".equalsIgnoreCase(android.os.Build.MANUFACTURER);
        }

        @SuppressLint({"MissingPermission", "HardwareIds"})
        @SuppressWarnings("deprecation")
        public static String getSystemSerialNumber() {
            try {
                return android.os.Build.getSerial();
            } catch (SecurityException e) {
                return android.os.Build.SERIAL;
            }
        }

        /** SHA-256 (hex) of the device's ANDROID_ID. */
        @SuppressLint("HardwareIds")
        public static String getHashedDeviceId(Context context) {
            String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return hex("SHA-256", id == null ? getSystemSerialNumber() : id);
        }
    }

    /** User-facing texts. */
    public static final class Text {
        private Text() {
        }

        /** "code reason" for a SIP response code (RFC 3261 reason phrases), else the server's own text. */
        public static String getSIPErrorString(Context context, int code, String statusMessage) {
            String reason;
            switch (code) {
                case 400: reason = "Bad Request"; break;
                case 401: reason = "Unauthorized"; break;
                case 403: reason = "Forbidden"; break;
                case 404: reason = "Not Found"; break;
                case 405: reason = "Method Not Allowed"; break;
                case 407: reason = "Proxy Authentication Required"; break;
                case 408: reason = "Request Timeout"; break;
                case 480: reason = "Temporarily Unavailable"; break;
                case 486: reason = "Busy Here"; break;
                case 500: reason = "Server Internal Error"; break;
                case 503: reason = "Service Unavailable"; break;
                case 504: reason = "Server Time-out"; break;
                default: reason = null;
            }
            if (reason != null) {
                return code + " " + reason;
            }
            if (code >= 200 && code < 300) {
                // a success is no error: its text (none for a registration) is kept as given
                return statusMessage;
            }
            return TextUtils.isEmpty(statusMessage) ? "Error " + code : statusMessage;
        }
    }
}
