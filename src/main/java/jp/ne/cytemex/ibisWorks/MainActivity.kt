/*
 * Hosts a WebView-based app shell that opens either the storage page or the title page, depending
 * on the saved login state. The WebView gets JavaScript, a bridge object named Android, a custom
 * navigation client, and a chrome client that logs console output and opens a file picker. On
 * every page start a script is injected that adds a version header to requests and relays page
 * events back through the bridge. The bridge's postMessage parses a JSON command and passes it to
 * private handlers that share text or files, save login state, answer device-info requests through
 * a native function, or download files. File-picker results return through onActivityResult via
 * the stored filePathCallback.
 */
package jp.ne.cytemex.ibisWorks

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.util.Base64

import jp.ne.cytemex.ibisWorks.util.DownloadUtil
import jp.ne.cytemex.ibisWorks.util.LoginStateUtil
import jp.ne.cytemex.ibisWorks.util.PageTransitionUtil
import jp.ne.cytemex.ibisWorks.util.SystemUtil
import jp.ne.cytemex.ibisWorks.util.VersionUtil

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    companion object {
        init {
            // The native library must be loaded before the external makeDeviceInfo can be called;
            // this companion init runs when the class is first used.
            System.loadLibrary("ibisWorks")
        }

        /**
         * onActivityResult matches this code to route results to the pending file-chooser
         * callback.
         */
        const val FILE_CHOOSER_REQUEST_CODE = 1
    }

    private lateinit var webView: WebView
    /**
     * Set in onShowFileChooser and cleared in onActivityResult after the result is passed on, so
     * each stored callback is answered at most once.
     */
    private var filePathCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.Theme_IbisStorage)
        setContentView(R.layout.activity_main)
        webView = findViewById(R.id.webview)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
        }
        // The injected script reaches WebAppInterface.postMessage through this name, as
        // Android.postMessage.
        webView.addJavascriptInterface(WebAppInterface(), "Android")
        webView.webViewClient = CustomWebViewClient()
        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage): Boolean {
                Log.d(
                    "WebView",
                    "${consoleMessage.message()} -- From line ${consoleMessage.lineNumber()} of ${consoleMessage.sourceId()}"
                )
                // Returning true marks the message as handled once it has been logged.
                return true
            }
            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean {
                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }
                (webView?.context as Activity).startActivityForResult(
                    Intent.createChooser(intent, "Select File"),
                    FILE_CHOOSER_REQUEST_CODE
                )
                // Returning true tells the WebView that the app will answer the callback later,
                // which happens in onActivityResult with the picked URI.
                if (filePathCallback != null) {
                    this@MainActivity.filePathCallback = filePathCallback
                }
                return true
            }
        }

        // The persisted flag written by loggedIn and loggedOut decides the first page.
        val isLoggedIn = LoginStateUtil.isLoggedIn(this)
        if (isLoggedIn) {
            PageTransitionUtil.openIbisStorage(webView)
        } else {
            PageTransitionUtil.openTitlePage(webView, this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == FILE_CHOOSER_REQUEST_CODE) {
            // A cancelled pick or missing data becomes null, which the page's file input treats as
            // no selection.
            val uri: Uri? = if (data == null || resultCode != RESULT_OK) null else data.data
            filePathCallback?.onReceiveValue(if (uri != null) arrayOf(uri) else null)
            filePathCallback = null
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    private fun injectJavaScript() {

        // The same version value is used three times: as the WORKS_VER variable, in the fetch
        // header and in the XHR header.
        val ver = VersionUtil.get(this)
        // The script wraps fetch and XMLHttpRequest.open to add X-WORKS_VER. It forwards
        // same-window messages whose direction is 'ibisAccount-invoke' as a getDeviceInfo command
        // and adds a marker div on load. Clicks on blob: links become a loadLocalData command that
        // carries the base64 part of the data URL (the text after the comma) and the link's
        // download attribute.
        webView.evaluateJavascript(
            """
            var WORKS_VER = ${ver};
            var OS_TYPE = 'Android';
            var IBIS_STORAGE_DOMAIN = '${PageTransitionUtil.IBIS_STORAGE_DOMAIN}';
            var originalFetch = window.fetch;
            window.fetch = function(input, init) {
                if (!init) init = {};
                if (!init.headers) init.headers = {};
                init.headers['X-WORKS_VER'] = '${ver}';
                return originalFetch(input, init);
            };
            var originalXHROpen = XMLHttpRequest.prototype.open;
            XMLHttpRequest.prototype.open = function() {
                originalXHROpen.apply(this, arguments);
                this.setRequestHeader('X-WORKS_VER', '${ver}');
            };
            // ibisAccountからのメッセージを受け取れるように設定する。
            window.addEventListener("message", (event) => {
                if (event.source == window
                    && event.data.direction == 'ibisAccount-invoke') { // ibisAccountからのメッセージだった場合、
                    Android.postMessage(JSON.stringify({
                        command: 'getDeviceInfo',
                        parameters: {
                            command: event.data.params.command,
                            version: event.data.params.version,
                            key: event.data.params.key
                        },
                    }));
                }
            });
            // accountUiにブラウザの機能拡張が有効になっているように見せるため以下のタグを埋め込む。
            window.addEventListener('load', function() {
                var div = document.createElement('div');
                div.setAttribute('id', 'ibisAccount-extension-installed-div');
                document.getElementsByTagName('body')[0].appendChild(div);
            });
            document.addEventListener('click', function(event) {
                if (event.target.tagName === 'A' && event.target.href.startsWith('blob:')) {
                    fetch(event.target.href)
                    .then(response => response.blob())
                    .then(blob => {
                        const reader = new FileReader();
                        reader.onloadend = () => {
                            const base64Data = reader.result.split(',')[1];
                            Android.postMessage(JSON.stringify({
                                command: 'loadLocalData',
                                parameters: {
                                    data: base64Data,
                                    filename: event.target.getAttribute('download')
                                },
                            }));
                        };
                        reader.readAsDataURL(blob);
                    });
                }
            });
        """, null
        )
    }

    private fun login() {
        // Runs for the "login" command from the page and moves the WebView to the storage page.
        PageTransitionUtil.openIbisStorage(webView)
    }

    private fun share(
        parameters: JSONObject,
    ) {
        // getString throws when "url" is absent, so the page must always send it.
        val url = parameters.getString("url")
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, url)
        }
        startActivity(Intent.createChooser(intent, "Share"))
    }

    private fun loggedIn() {
        // The saved state is what onCreate reads on the next launch to choose the storage page
        // over the title page.
        LoginStateUtil.setState(this, true)
    }

    private fun loggedOut() {
        LoginStateUtil.setState(this, false)
    }

    private fun getDeviceInfo(
        parameters: JSONObject,
    ) {
        val command = parameters.getString("command")
        val version = parameters.getInt("version")
        val key = parameters.getString("key")
        // SystemUtil.context is assigned this activity before the native call runs.
        SystemUtil.context = this

        // The native result goes inside single quotes in a JS string literal and is posted with
        // direction 'ibisAccount-response'; the injected listener only forwards
        // 'ibisAccount-invoke', so this reply is not sent back to the bridge.
        val jsCode = "window.postMessage({direction: 'ibisAccount-response', response: {data: '" + makeDeviceInfo(
            command,
            version,
            key
        ) + "'}}, '*');"
        // JavascriptInterface methods run on a background thread, but WebView calls must run on
        // the UI thread.
        runOnUiThread {
            webView.evaluateJavascript(
                jsCode,
                null
            )
        }
    }

    private fun loadLocalData(
        parameters: JSONObject,
    ) {
        val data = parameters.getString("data")
        val filename = parameters.getString("filename")

        // The decoder throws IllegalArgumentException on malformed base64.
        val decodedData = Base64.getDecoder().decode(data)
        // Slashes are removed so the file stays directly inside cacheDir; for example, "a/b.pdf"
        // becomes "ab.pdf". Any earlier file with the same name is overwritten.
        val file = File(cacheDir, filename.replace("/", ""))
        file.writeBytes(decodedData)
        shareFile(file)
    }

    private fun postDownload(
        parameters: JSONObject,
    ) {
        val url = parameters.getString("url")
        val postParameters = parameters.getString("postParameters")

        // The download runs synchronously on the bridge thread; a null result shows the error
        // alert instead of the share sheet.
        val file = DownloadUtil.postDownload(this, url, postParameters)
        if (file != null ) {
            shareFile(file)
        } else {
            runOnUiThread {
                webView.evaluateJavascript(
                    "alert('ファイルダウンロードでエラーが発生しました。');",
                    null
                )
            }
        }
    }

    private fun shareFile(file: File?) {
        file?.let {
            // The authority must match a FileProvider declared as packageName plus
            // ".fileprovider"; the read-grant flag lets the receiving app open the content URI.
            val uri = FileProvider.getUriForFile(this, "${packageName}.fileprovider", it)
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = getMimeType(it.name)
                putExtra(Intent.EXTRA_STREAM, uri)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            startActivity(Intent.createChooser(intent, "Share File"))
        }
    }

    private fun getMimeType(filename: String): String {
        // Takes the text after the last dot and lowercases it, so "Report.PDF" gives "pdf", which
        // maps to "application/pdf". A name with no dot or an unknown extension falls back to
        // application/octet-stream.
        val extension = filename.substringAfterLast('.', "")
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.lowercase()) ?: "application/octet-stream"
    }

    inner class WebAppInterface {
        @JavascriptInterface
        fun postMessage(message: String) {
            // JSONObject throws on invalid JSON; optJSONObject returns null when "parameters" is
            // missing, so the branches that use !! need the page to send it.
            val json = JSONObject(message)
            val command = json.getString("command")
            val parameters = json.optJSONObject("parameters")

            when (command) {
                "share" -> {
                    share(parameters!!)
                }
                "loggedIn" -> {
                    loggedIn()
                }
                "loggedOut" -> {
                    loggedOut()
                }
                "login" -> {
                    login()
                }
                "getDeviceInfo" -> {
                    getDeviceInfo(parameters!!)
                }
                "loadLocalData" -> {
                    loadLocalData(parameters!!)
                }
                "postDownload" -> {
                    postDownload(parameters!!)
                }
                else -> {
                    // Unknown commands are only printed.
                    println(command)
                }
            }
        }
    }

    private inner class CustomWebViewClient : WebViewClient() {
        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Each new page starts with fresh globals, so the wrappers and listeners must be
            // installed again on every navigation.
            injectJavaScript()
        }

        /**
         * Returning false lets the WebView load the URL and true cancels it. The checks run in
         * order: file: loads; blob: is cancelled because the injected click listener handles it;
         * .bin is downloaded and shared; pages accepted by PageTransitionUtil.check load or reload
         * with the header; everything else is cancelled.
         */
        override fun shouldOverrideUrlLoading(
            view: WebView?,
            request: WebResourceRequest?,
        ): Boolean {
            // ダウンロードページケース
            val startsFile = request?.url.toString().startsWith("file:")
            if (startsFile) {
                return false
            }

            // File のダウンロードケース
            val startsBlob = request?.url.toString().startsWith("blob:")
            if (startsBlob) {
                return true
            }

            // File のダウンロードケース
            val endWithBin = request?.url.toString().endsWith(".bin")
            if (endWithBin) {
                // Network I/O cannot run on the main thread, so the download gets its own thread;
                // on failure the alert returns to the UI thread.
                Thread {
                    val file = DownloadUtil.getDownload(this@MainActivity, request?.url.toString())
                    if (file != null ) {
                        shareFile(file)
                    } else {
                        runOnUiThread {
                            webView.evaluateJavascript(
                                "alert('ファイルダウンロードでエラーが発生しました。');",
                                null
                            )
                        }
                    }
                }.start()
                return true
            }

            if (PageTransitionUtil.check(webView, request!!.url, this@MainActivity)) {
                // Both header spellings are checked. When neither is present, the URL is loaded
                // again with X-WORKS_VER added, and the original navigation is cancelled by the
                // final return true.
                if (request.requestHeaders == null
                    || (request.requestHeaders["X-WORKS_VER"] == null && request.requestHeaders["x-works_ver"] == null)) {

                    // ヘッダーを追加してページを再読み込み
                    runOnUiThread {
                        view?.loadUrl(request.url.toString(),
                            mapOf("X-WORKS_VER" to VersionUtil.get(this@MainActivity).toString()))
                    }
                } else {
                    return false
                }
            }

            return true
        }
    }

    /**
     * Implemented in the library loaded by the companion init; its string becomes the data in the
     * 'ibisAccount-response' message.
     */
    external fun makeDeviceInfo(command: String, version: Int, key: String): String
}
