/*
 * Tests how MainActivity turns page data and download links into files in its cache folder and
 * shares them. Each case runs the same path: a page message or a URL reaches the activity, and the
 * resulting file is written under the cache folder. It is then offered through a chooser around an
 * ACTION_SEND intent with a content URI and read permission. Downloads go to a TestServer, and a
 * failed download shows as the alert script being evaluated. FileProvider's root cache is cleared
 * before each test, because every test has its own cache folder.
 */
package jp.ne.cytemex.ibisWorks

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.webkit.CookieManager
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.ServerSocket
import java.util.Base64
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
class FileJobsTest {
    /**
     * The script the activity is expected to evaluate when a download fails, as the 404 and
     * closed-port cases show.
     */
    private val alert = "alert('ファイルダウンロードでエラーが発生しました。');"

    @Before
    fun forgetTheCacheFolderOfTheLastTest() {
        // FileProvider keeps its roots in a static map, and each Robolectric test has its own cache folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** Checks that the activity shared the file of that name in the cache folder, and returns its text. */
    private fun MainActivity.sharedFile(name: String, type: String): String {
        val send = nextChosen()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals(type, send.type)
        // The expected URI uses the fileprovider authority and the cache root, with the name
        // percent-encoded by Uri.encode, so a name like あ.csv must be encoded the same way.
        assertEquals(Uri.parse("content://jp.ne.cytemex.ibisWorks.fileprovider/cache/" + Uri.encode(name)),
            send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        // Only the read-grant bit is checked; other flags may be set too.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        return File(cacheDir, name).readText()
    }

    @Test
    fun savePageDataWritesTheFileIntoTheCacheAndSharesIt() {
        // The test adds the txt mapping itself; c.unknown gets none, so its expected type is
        // application/octet-stream.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("txt", "text/plain")
        val app = startApp()
        // The slash in a/b.txt is expected to be dropped, so the file lands directly in the cache
        // folder as ab.txt.
        for ((filename, type) in listOf("a/b.txt" to "text/plain", "c.unknown" to "application/octet-stream")) {
            val data = Base64.getEncoder().encodeToString("page data of $filename".toByteArray())
            app.post("""{"command":"loadLocalData","parameters":{"data":"$data","filename":"$filename"}}""")
            assertEquals("page data of $filename", app.sharedFile(filename.replace("/", ""), type))
        }
    }

    @Test
    fun postDownloadSendsTheFormWithTheCookieAndSharesTheNamedFile() {
        val app = startApp()
        // One header uses a quoted filename, the other the UTF-8 percent-encoded filename* form;
        // both must give the plain name.
        for ((disposition, name) in listOf("filename=\"report.csv\"" to "report.csv", "filename*=UTF-8''%E3%81%82.csv" to "あ.csv")) {
            TestServer("200 OK", "Content-Disposition: attachment; $disposition\r\n", "a,b\n1,2\n").use { server ->
                CookieManager.getInstance().setCookie(server.url, "session=s1")
                app.post("""{"command":"postDownload","parameters":{"url":"${server.url}/export","postParameters":"month=5&all=1"}}""")
                // single() also checks that exactly one request reached the server.
                val (head, body) = server.requests.single()
                assertEquals("POST /export HTTP/1.1", head[0])
                assertTrue(head.contains("Cookie: session=s1"))
                assertEquals("month=5&all=1", body)
                assertEquals("a,b\n1,2\n", app.sharedFile(name, "text/comma-separated-values"))
            }
        }
        // A 404 with an empty body must not share anything; the page gets the alert instead.
        TestServer("404 Not Found", "", "").use { server ->
            app.post("""{"command":"postDownload","parameters":{"url":"${server.url}/export","postParameters":""}}""")
            assertEquals(alert, app.web.lastEvaluatedJavascript)
        }
    }

    /** Runs the main looper's tasks until [done] holds, for at most five seconds. */
    private fun waitUntil(done: () -> Boolean) {
        // Sleeping between idles gives the download thread time to post its result to the main
        // looper.
        val end = System.currentTimeMillis() + 5000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Fails the test if five seconds pass without done() becoming true.
        assertTrue(done())
    }

    @Test
    fun binLinkIsDownloadedAndSharedOrAlerts() {
        val app = startApp()
        val client = app.web.webViewClient
        val webView = app.findViewById<android.webkit.WebView>(R.id.webview)
        // The server holds its answer until this latch is counted down, so the test can look at
        // the moment before the reply arrives.
        val answer = CountDownLatch(1)
        TestServer("200 OK", "Content-Disposition: attachment; filename=\"fw.bin\"\r\n", "firmware", answer).use { server ->
            // The callback runs on the UI thread: it returns before the server has answered.
            assertTrue(client.shouldOverrideUrlLoading(webView, request("${server.url}/files/fw.bin")))
            // Nothing may be started yet: the download still waits on the held server response.
            assertNull(shadowOf(app).peekNextStartedActivity())
            answer.countDown()
            waitUntil { shadowOf(app).peekNextStartedActivity() != null }
            assertEquals("GET /files/fw.bin HTTP/1.1", server.requests.single().first[0])
            assertEquals("firmware", app.sharedFile("fw.bin", "application/octet-stream"))
        }
        // Binds a free port and closes it at once, so the request goes to a port with no listener.
        val closedPort = ServerSocket(0).use { it.localPort }
        assertTrue(client.shouldOverrideUrlLoading(webView, request("http://127.0.0.1:$closedPort/fw.bin")))
        waitUntil { app.web.lastEvaluatedJavascript == alert }
    }
}
