/*
 * Tests what MainActivity does at start and how it answers the getDeviceInfo page message. At
 * start it must set up the WebView and show the title page, or the storage page when the stored
 * login state says so. getDeviceInfo must echo the request's fields and add device data. This
 * comes back to the page as Base64 JSON inside a window.postMessage script. A getter that throws
 * must pass its exception out of postMessage.
 */
package jp.ne.cytemex.ibisWorks

import android.app.ActivityManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import jp.ne.cytemex.ibisWorks.util.LoginStateUtil
import jp.ne.cytemex.ibisWorks.util.PageTransitionUtil
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun startShowsTitlePageLoggedOutAndStoragePageLoggedIn() {
        val app = startApp()
        val webView = app.findViewById<android.webkit.WebView>(R.id.webview)
        // The pages need both JavaScript and DOM storage.
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertNotNull(app.web.getJavascriptInterface("Android"))
        assertNotNull(app.web.webChromeClient)
        val page = app.web.lastLoadDataWithBaseURL
        assertEquals("file:///android_asset/", page.baseUrl)
        assertTrue(page.data.contains("<h1>ibisWorks</h1>"))

        // The state is written through the first activity; only a new start reads it.
        LoginStateUtil.setState(app, true)
        assertEquals(PageTransitionUtil.IBIS_STORAGE_DOMAIN + "/empty", startApp().web.lastLoadedUrl)
    }

    @Test
    fun deviceInfoAnswersThePageWithWhatTheNativeLibraryRead() {
        val resolver = RuntimeEnvironment.getApplication().contentResolver
        // Settings values are written before start, as the host and deviceId fields are read from
        // them.
        Settings.Global.putString(resolver, "device_name", "Pixel \"π\"")
        Settings.Secure.putString(resolver, Settings.Secure.ANDROID_ID, "0123abcd")
        val app = startApp()

        // The key holds a newline and an emoji to check that escaping and UTF-8 survive the round
        // trip.
        app.post("""{"command":"getDeviceInfo","parameters":{"command":"auth","version":3,"key":"鍵\n😀"}}""")

        val js = app.web.lastEvaluatedJavascript
        // The anchors require the script to be exactly one postMessage call, with the data as a
        // single Base64 string.
        val data = Regex("""^window\.postMessage\(\{direction: 'ibisAccount-response', response: \{data: '([A-Za-z0-9+/=]+)'}}, '\*'\);$""")
            .find(js)!!.groupValues[1]
        val info = JSONObject(String(Base64.getDecoder().decode(data), Charsets.UTF_8))
        val memory = ActivityManager.MemoryInfo()
        (app.getSystemService(ActivityManager::class.java)).getMemoryInfo(memory)
        // Android's JSONObject keeps insertion order, so this also checks the order in which the
        // fields are written.
        assertEquals(
            listOf("command", "version", "key", "host", "venderName", "deviceName", "osVersion", "deviceId", "cpu", "memory", "storage"),
            info.keys().asSequence().toList()
        )
        assertEquals("auth", info.getString("command"))
        assertEquals(3, info.getInt("version"))
        assertEquals("鍵\n😀", info.getString("key"))
        assertEquals("Pixel \"π\"", info.getString("host"))
        assertEquals(Build.MANUFACTURER, info.getString("venderName"))
        assertEquals(Build.MODEL, info.getString("deviceName"))
        // The OS version is the release string with a Version prefix.
        assertEquals("Version " + Build.VERSION.RELEASE, info.getString("osVersion"))
        assertEquals("0123abcd", info.getString("deviceId"))
        // All supported ABIs, joined by single spaces.
        assertEquals(Build.SUPPORTED_ABIS.joinToString(" "), info.getString("cpu"))
        assertEquals(memory.totalMem, info.getLong("memory"))
        assertEquals(StatFs(Environment.getDataDirectory().absolutePath).totalBytes, info.getLong("storage"))
    }

    @Test
    fun deviceInfoPassesOnTheExceptionOfAGetter() {
        // Robolectric, unlike a device, has no device name: SystemUtil.getHost throws.
        val app = startApp()
        // The exception must come out of postMessage itself rather than be turned into a page
        // answer.
        assertThrows(NullPointerException::class.java) {
            app.post("""{"command":"getDeviceInfo","parameters":{"command":"auth","version":3,"key":"k"}}""")
        }
    }
}
