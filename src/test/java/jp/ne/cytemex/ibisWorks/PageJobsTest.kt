/*
 * Tests how MainActivity reacts to page messages and WebView callbacks: login, login state,
 * sharing, which URLs the app keeps or sends elsewhere, the start-of-page script, version numbers,
 * the file chooser and console logging. Each test starts the activity with startApp. It then
 * drives it through post, the WebViewClient or the WebChromeClient, and reads the result from the
 * WebView shadow or the started intents. The login state survives from one startApp call to the
 * next, so a later start shows the effect of an earlier message.
 */
package jp.ne.cytemex.ibisWorks

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.util.Log
import android.webkit.ConsoleMessage
import jp.ne.cytemex.ibisWorks.util.PageTransitionUtil.IBIS_ACCOUNT_DOMAIN
import jp.ne.cytemex.ibisWorks.util.PageTransitionUtil.IBIS_STORAGE_DOMAIN
import jp.ne.cytemex.ibisWorks.util.LoginStateUtil
import jp.ne.cytemex.ibisWorks.util.VersionUtil
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.io.ByteArrayOutputStream
import java.io.PrintStream

@RunWith(RobolectricTestRunner::class)
class PageJobsTest {

    @Test
    fun titlePageLoginOpensTheStoragePage() {
        val app = startApp()
        // The title page's HTML must carry the script that posts the login command.
        assertTrue(app.web.lastLoadDataWithBaseURL.data.contains("Android.postMessage(JSON.stringify({command: 'login'}))"))
        app.post("""{"command":"login"}""")
        assertEquals("$IBIS_STORAGE_DOMAIN/empty", app.web.lastLoadedUrl)
    }

    @Test
    fun loginStateIsFollowedByTheNextStart() {
        // The first activity stores the state; a fresh start then opens the storage page.
        startApp().post("""{"command":"loggedIn"}""")
        assertEquals("$IBIS_STORAGE_DOMAIN/empty", startApp().web.lastLoadedUrl)
        startApp().post("""{"command":"loggedOut"}""")
        val next = startApp()
        // After loggedOut, no URL is loaded; the title page is shown as data with the asset base
        // URL.
        assertNull(next.web.lastLoadedUrl)
        assertEquals("file:///android_asset/", next.web.lastLoadDataWithBaseURL.baseUrl)
    }

    @Test
    fun shareOpensAChooserForTheUrl() {
        val app = startApp()
        app.post("""{"command":"share","parameters":{"url":"https://storage.example/f/1"}}""")
        val send = app.nextChosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("https://storage.example/f/1", send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun navigationRules() {
        // The state is set before the start, so the activity begins on the storage side.
        LoginStateUtil.setState(RuntimeEnvironment.getApplication(), true)
        val app = startApp()
        val client = app.web.webViewClient
        val webView = app.findViewById<android.webkit.WebView>(R.id.webview)
        // go returns what shouldOverrideUrlLoading returns: true means the app handled the URL,
        // and false means the WebView loads it.
        fun go(url: String, headers: Map<String, String> = emptyMap()) =
            client.shouldOverrideUrlLoading(webView, request(url, headers))

        // Asset pages load normally, while blob URLs are consumed without a load.
        assertFalse(go("file:///android_asset/index.html"))
        assertTrue(go("blob:https://storage.example/1234"))

        // The account domain is handled by showing the title page again.
        assertTrue(go("$IBIS_ACCOUNT_DOMAIN/"))
        assertEquals("file:///android_asset/", app.web.lastLoadDataWithBaseURL.baseUrl)

        // No browser known: nothing is started.
        assertTrue(go("https://other.example/page"))
        assertNull(shadowOf(app).nextStartedActivity)
        // A browser activity that handles https VIEW intents is registered, so external links can
        // now be opened.
        val browser = ComponentName("com.example.browser", "com.example.browser.Browser")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("https")
        })
        // Each URL is opened in the browser: a help page on the storage domain, a foreign site,
        // and a host that only begins with the storage domain's text.
        for (url in listOf("$IBIS_STORAGE_DOMAIN/help.html", "https://other.example/page", "$IBIS_STORAGE_DOMAIN.other.example/page")) {
            assertTrue(go(url))
            val view = shadowOf(app).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, view.action)
            assertEquals(Uri.parse(url), view.data)
        }

        // A storage URL without the version header is reloaded by the app with X-WORKS_VER added.
        assertTrue(go("$IBIS_STORAGE_DOMAIN/files"))
        assertEquals("$IBIS_STORAGE_DOMAIN/files", app.web.lastLoadedUrl)
        assertEquals(mapOf("X-WORKS_VER" to "10000"), app.web.lastAdditionalHttpHeaders)
        // With the header present, in either letter case, the WebView may load the page, so the
        // reload does not repeat.
        assertFalse(go("$IBIS_STORAGE_DOMAIN/files", mapOf("X-WORKS_VER" to "10000")))
        assertFalse(go("$IBIS_STORAGE_DOMAIN/files", mapOf("x-works_ver" to "10000")))
    }

    @Test
    fun pageStartRunsTheScriptWithTheVersion() {
        val app = startApp()
        // Starting a storage page evaluates a script that sets page globals and adds the version
        // header to requests.
        app.web.webViewClient.onPageStarted(app.findViewById(R.id.webview), "$IBIS_STORAGE_DOMAIN/files", null)
        val script = app.web.lastEvaluatedJavascript
        assertTrue(script.contains("var WORKS_VER = 10000;"))
        assertTrue(script.contains("var OS_TYPE = 'Android';"))
        assertTrue(script.contains("var IBIS_STORAGE_DOMAIN = '$IBIS_STORAGE_DOMAIN';"))
        assertTrue(script.contains("init.headers['X-WORKS_VER'] = '10000';"))
    }

    @Test
    fun versionNameRule() {
        val app = startApp()
        // The mutable package info lets each case change versionName before VersionUtil.get reads
        // it.
        val info = shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName)
        // The expected number is major*10000 + minor*100 + patch, so 1.10.0 gives 10000 + 1000 =
        // 11000. Two or four parts and non-numbers give 0. So does 300000.0.0, where 300000*10000
        // = 3,000,000,000 is above Int.MAX_VALUE.
        for ((name, number) in listOf(
            "1.2.3" to 10203, "1.10.0" to 11000, "2.0.99" to 20099,
            "1.2" to 0, "1.2.3.4" to 0, "1.x.3" to 0, "300000.0.0" to 0
        )) {
            info.versionName = name
            // The version name is the failure message, so a failing case shows which input broke.
            assertEquals(name, number, VersionUtil.get(app))
        }
    }

    @Test
    fun fileChooserHandsThePickedFileOrNoneToThePage() {
        val app = startApp()
        // Collects each value the chooser callback receives, in order.
        val picked = mutableListOf<Array<Uri>?>()
        val chrome = app.web.webChromeClient
        val uri = Uri.parse("content://files/1")
        // The first round picks a file and the second cancels, so the page should get the URI,
        // then null.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(uri), Activity.RESULT_CANCELED to null)) {
            // The lambda acts as the ValueCallback; null file chooser parameters must be accepted.
            assertTrue(chrome.onShowFileChooser(app.findViewById(R.id.webview), { picked.add(it) }, null))
            val started = shadowOf(app).nextStartedActivityForResult
            assertEquals(MainActivity.FILE_CHOOSER_REQUEST_CODE, started.requestCode)
            // The started intent is a chooser wrapping ACTION_GET_CONTENT in EXTRA_INTENT.
            val content = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_GET_CONTENT, content.action)
            // Delivers the result to the activity as if the picker had returned.
            shadowOf(app).receiveResult(started.intent, resultCode, data)
        }
        assertArrayEquals(arrayOf(uri), picked[0])
        assertNull(picked[1])
    }

    @Test
    fun consoleMessagesAreLoggedAndUnknownCommandsPrinted() {
        val app = startApp()
        app.web.webChromeClient.onConsoleMessage(ConsoleMessage("hello", "https://storage.example/a.js", 7, ConsoleMessage.MessageLevel.LOG))
        val log = ShadowLog.getLogsForTag("WebView").last()
        assertEquals(Log.DEBUG, log.type)
        // The log text joins message, line number and source as the page reported them.
        assertEquals("hello -- From line 7 of https://storage.example/a.js", log.msg)

        // The unknown command is expected on standard output, so System.out is captured for the
        // call.
        val out = ByteArrayOutputStream()
        val stdout = System.out
        System.setOut(PrintStream(out, true))
        try {
            app.post("""{"command":"unknown"}""")
        } finally {
            // Restoring in finally keeps System.out intact even if postMessage throws.
            System.setOut(stdout)
        }
        assertEquals("unknown", out.toString().trim())
        // An unknown command must start nothing.
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
