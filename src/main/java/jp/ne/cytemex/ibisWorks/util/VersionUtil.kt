/*
 * Turns the app's own versionName into an integer that orders like the version, returning 0 when
 * the package lookup fails or the name does not parse.
 */
package jp.ne.cytemex.ibisWorks.util

import android.content.Context
import android.content.pm.PackageManager

object VersionUtil {

    fun get(context: Context): Int {
        return try {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName!!.toInt()
        } catch (e: PackageManager.NameNotFoundException) {
            0
        }
    }

    // Turns "major.minor.patch" into major followed by two-digit minor and patch; 0 if malformed
    private fun String.toInt(): Int {
        val items = split(".")
        if (items.size != 3) {
            return 0
        }

        val major = items[0].toIntOrNull() ?: return 0
        val minor = items[1].toIntOrNull() ?: return 0
        val patch = items[2].toIntOrNull() ?: return 0

        val minorString = String.format("%02d", minor)
        val patchString = String.format("%02d", patch)
        // For example 1.2.3 becomes 10203 and 2.10.0 becomes 21000; toIntOrNull yields 0 if the
        // joined digits overflow Int.
        return "$major$minorString$patchString".toIntOrNull() ?: 0
    }
}
