/*
 * Persists a single logged-in flag in a private SharedPreferences file. setState saves it with
 * apply, which writes asynchronously, and isLoggedIn reads false until a value has been stored.
 */
package jp.ne.cytemex.ibisWorks.util

import android.content.Context
import android.content.SharedPreferences

object LoginStateUtil {
    private const val KEY = "loginState"

    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences("jp.ne.cytemex.ibisWorks.PREFERENCE_FILE_KEY", Context.MODE_PRIVATE)

    fun setState(context: Context, state: Boolean) {
        getSharedPreferences(context).edit().apply {
            putBoolean(KEY, state)
            apply()
        }
    }

    fun isLoggedIn(context: Context): Boolean = getSharedPreferences(context).getBoolean(KEY, false)

}
