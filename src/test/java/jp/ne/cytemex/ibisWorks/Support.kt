/*
 * Holds the helpers every test uses: start MainActivity, reach the WebView's shadow, post page
 * messages, unwrap chooser intents and build fake WebView requests. The helpers read what the
 * activity did from the WebView shadow and the started intents.
 */
package jp.ne.cytemex.ibisWorks

import android.content.Intent
import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWebView

/** Starts MainActivity as Android does: created, started and resumed. */
fun startApp(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()

/**
 * The shadow records the last URL, data, headers and script given to the WebView.
 */
val MainActivity.web: ShadowWebView get() = shadowOf(findViewById<WebView>(R.id.webview))

/** What a page sends through `Android.postMessage`. */
fun MainActivity.post(message: String) =
    (web.getJavascriptInterface("Android") as MainActivity.WebAppInterface).postMessage(message)

/** The intent a chooser that the activity started wraps. */
fun MainActivity.nextChosen(): Intent {
    // nextStartedActivity removes the intent it returns, so each call checks the next started
    // activity.
    val chooser = shadowOf(this).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
}

/**
 * A main-frame GET with a gesture; only the URL and headers vary between tests.
 */
fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = true
    override fun isRedirect() = false
    override fun hasGesture() = true
    override fun getMethod() = "GET"
    override fun getRequestHeaders() = headers
}
