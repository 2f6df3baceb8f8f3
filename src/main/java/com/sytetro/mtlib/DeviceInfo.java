/*
 * Keeps process-wide device facts in static fields and wraps platform queries about the build,
 * storage, installed packages and memory. setup must run before the display accessors, because
 * they dereference the stored Display. CustomView.surfaceChanged passes the GL renderer string to
 * setVariousSwitchFromRenderer once a context exists, which fixes the texture-resize flag for
 * later reads. Package and memory queries go through MainActivity's application context. Failed
 * package lookups are printed and turned into "0" or empty strings instead of being thrown.
 */
package com.sytetro.mtlib;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.StatFs;
import android.view.Display;

import com.sytetro.mtlib.debug.DLog;

/*
 * DeviceInfo
 */
public class DeviceInfo {
    private static String _deviceId;
    private static Display _display;

    // whether textures must be resized for this renderer
    private static boolean _isResizeTexture = false;

    public static boolean isReadyExternalStorage() {
        // True only for the exact mounted state; a read-only mount or any other state gives false.
        return (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED));
    }

    /*
     * setup: DeviceId
     */
    public static void setup(String deviceId, Display display) {
        // Keeps the Display itself, so width and height are read fresh from it on each call.
        _deviceId = deviceId;
        _display = display;
        DLog.d("Device display width:%d height:%d", _display.getWidth(),
                _display.getHeight());
    }

    /*
     * Device id
     */
    public static String getDeviceId() {
        return _deviceId;
    }

    /*
     * Device UserAgent
     */
    public static String getUserAgent() {
        // Format: Mtlib/0.0.1 (DEVICE; PRODUCT; RELEASE) followed by a space and the build
        // fingerprint.
        return "Mtlib/0.0.1 ("
                + android.os.Build.DEVICE
                + "; "
                + android.os.Build.PRODUCT
                + "; "
                + android.os.Build.VERSION.RELEASE + ") "
                + android.os.Build.FINGERPRINT;
    }

    public static void showDeviceInfo() {
        DLog.d("BOARD:" + android.os.Build.BOARD);
        DLog.d("BOOTLOADER:" + android.os.Build.BOOTLOADER);
        DLog.d("BRAND:" + android.os.Build.BRAND);
        DLog.d("CPU_ABI:" + android.os.Build.CPU_ABI);
        DLog.d("CPU_ABI2:" + android.os.Build.CPU_ABI2);
        DLog.d("DEVICE:" + android.os.Build.DEVICE);
        DLog.d("DISPLAY:" + android.os.Build.DISPLAY);
        DLog.d("FINGERPRINT:" + android.os.Build.FINGERPRINT);
        DLog.d("HARDWARE:" + android.os.Build.HARDWARE);
        DLog.d("HOST:" + android.os.Build.HOST);
        DLog.d("ID:" + android.os.Build.ID);
        DLog.d("MANUFACTURER:" + android.os.Build.MANUFACTURER);
        DLog.d("MODEL:" + android.os.Build.MODEL);
        DLog.d("PRODUCT:" + android.os.Build.PRODUCT);
        DLog.d("RADIO:" + android.os.Build.RADIO);
        DLog.d("TAGS:" + android.os.Build.TAGS);
        DLog.d("TIME:" + android.os.Build.TIME);
        DLog.d("TYPE:" + android.os.Build.TYPE);
        DLog.d("UNKNOWN:" + android.os.Build.UNKNOWN);
        DLog.d("USER:" + android.os.Build.USER);
        DLog.d("VERSION.CODENAME:" + android.os.Build.VERSION.CODENAME);
        DLog.d("VERSION.INCREMENTAL:" + android.os.Build.VERSION.INCREMENTAL);
        DLog.d("VERSION.RELEASE:" + android.os.Build.VERSION.RELEASE);
        DLog.d("VERSION.SDK:" + android.os.Build.VERSION.SDK);
        DLog.d("VERSION.SDK_INT:" + android.os.Build.VERSION.SDK_INT);
    }

    /*
     * Turns on texture resizing for certain GL renderers.
     */
    public static void setVariousSwitchFromRenderer(String renderer) {
        // The Adreno names must match exactly, so a string such as "Adreno 320" leaves the flag
        // unchanged, while any string beginning with "PowerVR" sets it.
        if (renderer.equals("Adreno 200") //
                || renderer.equals("Adreno")) {
            _isResizeTexture = true;
        } else if (renderer.startsWith("PowerVR")) {
            _isResizeTexture = true;
        }

        DLog.d("renderer[%s]  テクスチャリサイズ: %s",
                renderer,
                _isResizeTexture ? "YES" : "NO");
    }

    public static boolean isResizeTexture() {
        return _isResizeTexture;
    }

    /*
     * @return 0 if textures must be resized, otherwise 1
     */
    public static int isAnySizeOfTexture() {
        // Inverse of isResizeTexture as an int: 1 means textures of any size are usable.
        return _isResizeTexture ? 0 : 1;
    }

    /*
     * @return Display
     */
    public static Display getDisplay() {
        return _display;
    }

    public static int getDisplayWidth() {
        return _display.getWidth();
    }

    public static int getDisplayHeight() {
        return _display.getHeight();
    }

    /**
     * Multiplied by getBlockSize for the same path this gives free bytes; for example, 1000 blocks
     * of 4096 bytes is 4,096,000.
     */
    public static int getAvailableBlocks(String path) {
        StatFs sf = new StatFs(path);
        return sf.getAvailableBlocks();
    }

    public static int getBlockSize(String path) {
        StatFs sf = new StatFs(path);
        return sf.getBlockSize();
    }

    public static String getHardware() {
        return android.os.Build.HARDWARE;
    }

    public static String getOSVersion() {
        return android.os.Build.VERSION.RELEASE;
    }

    public static String getPlatfrom() {
        return android.os.Build.MODEL;
    }

    // -------------------------------
    // rooted
    // -------------------------------
    public static String getJailBroken() {
        // Stays "0" unless the package lookup below succeeds.
        String jb = "0";

        PackageManager packageManager = MainActivity.getAppContext().getPackageManager();

        try {
            // Succeeds only if a package with this exact name is installed; otherwise
            // NameNotFoundException leaves jb at "0".
            packageManager.getApplicationInfo("com.noshufou.android.su", 0);
            jb = "1";
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Debug
        DLog.d("DeviceInfo:check:rooted", "jb = " + jb);

        return jb;
    }

    // -------------------------------
    // App Version Short String
    // Usage) 1.0
    // -------------------------------
    public static String getAppVersion() {
        PackageManager pm = MainActivity.getAppContext().getPackageManager();
        // Returned unchanged when the lookup fails.
        String versionName = "";

        try {
            PackageInfo pi = pm.getPackageInfo(
                    MainActivity.getAppContext().getPackageName(), 0);
            versionName = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return versionName;
    }

    // -------------------------------
    // App Build CODE
    // Usage) 100 (integer)
    // -------------------------------
    public static String getBuildCode() {
        PackageManager pm = MainActivity.getAppContext().getPackageManager();
        String buildCode = "";
        int versionCode = 0;

        try {
            PackageInfo pi = pm.getPackageInfo(
                    MainActivity.getAppContext().getPackageName(), 0);
            // An integer code such as 100 becomes the string "100"; a failed lookup returns the
            // empty string.
            versionCode = pi.versionCode;

            buildCode = Integer.toString(versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return buildCode;
    }

    // ---------------------------------------------------------------------
    // Total PSS of this process, or -1 if unavailable
    // ---------------------------------------------------------------------
    public static int getTotalPss() {
        ActivityManager activityManager = (ActivityManager) MainActivity.getAppContext().getSystemService(Context.ACTIVITY_SERVICE);
        int myPid = android.os.Process.myPid();
        int[] pids = new int[1];
        pids[0] = myPid;
        // Asks about a single pid, this process, and takes its total PSS, which the platform
        // reports in kilobytes.
        Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
        if (0 < memoryInfoArray.length) {
            return memoryInfoArray[0].getTotalPss();
        } else {
            return -1;
        }
    }

    // ---------------------------------------------------------------------
    // / < API_LEVEL >
    // ---------------------------------------------------------------------
    public static int getAPILevel() {
        return android.os.Build.VERSION.SDK_INT;
    }
}
