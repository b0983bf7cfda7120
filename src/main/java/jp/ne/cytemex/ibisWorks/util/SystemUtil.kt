/*
 * Reports device identity strings and total memory and storage sizes through static functions
 * callable from Java. The host name, device ID and memory lookups read the shared context and
 * throw if it is still null, so it must be assigned before they run. The other functions read
 * Build values or the data directory and need no context.
 */
package jp.ne.cytemex.ibisWorks.util

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings

object SystemUtil {
    /**
     * Shared by every context-dependent lookup below; assign it once before calling them.
     */
    @JvmStatic
    var context: Context? = null

    @JvmStatic
    fun getHost(): String {
        return Settings.Global.getString(context!!.contentResolver, "device_name")
    }

    @JvmStatic
    fun getVenderName(): String {
        return Build.MANUFACTURER
    }

    @JvmStatic
    fun getDeviceName(): String {
        return Build.MODEL
    }

    @JvmStatic
    fun getOsVersion(): String {
        // Prefixes the release string, for example giving Version 14.
        return "Version ${Build.VERSION.RELEASE}"
    }

    @JvmStatic
    fun getDeviceId(): String {
        return Settings.Secure.getString(context!!.contentResolver, Settings.Secure.ANDROID_ID)
    }

    @JvmStatic
    fun getCpu(): String {
        // Lists every supported ABI separated by spaces, for example arm64-v8a armeabi-v7a.
        return Build.SUPPORTED_ABIS.joinToString(" ")
    }

    @JvmStatic
    fun getMemory(): Long {
        val info = ActivityManager.MemoryInfo()
        val activityManager = context!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(info)
        return info.totalMem
    }

    @JvmStatic
    fun getStorage(): Long {
        val stat = StatFs(Environment.getDataDirectory().absolutePath)
        // Total size of the filesystem holding the data directory, not its free space.
        return stat.totalBytes
    }
}
