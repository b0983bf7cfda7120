/*
 * Downloads a URL over HTTP with the WebView's cookies and saves the body into the app cache
 * directory. Both public entry points go through download, which runs the request on a one-off
 * single-thread executor and blocks until it ends. The worker hands its result back through a
 * captured variable, so the caller gets the saved File, or null when the status is not 200 or an
 * exception occurs. getFilename picks the file name from Content-Disposition.
 */
package jp.ne.cytemex.ibisWorks.util

import android.content.Context
import android.webkit.CookieManager
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStreamWriter
import java.io.UnsupportedEncodingException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.concurrent.Executors

object DownloadUtil {

    fun getDownload(context: Context, originalUrl: String): File? {
        return download(context, originalUrl, "GET", null)
    }

    /**
     * postParameters is written unchanged as the UTF-8 request body; no encoding is applied here.
     */
    fun postDownload(context: Context, originalUrl: String, postParameters: String?): File? {
        return download(context, originalUrl, "POST", postParameters)
    }

    private fun download(
        context: Context,
        originalUrl: String,
        method: String,
        postParameters: String?
    ): File? {
        // Cookieを取得
        val cookie: String? = CookieManager.getInstance().getCookie(originalUrl)

        val es = Executors.newSingleThreadExecutor()
        // The worker writes this and the caller reads it after future.get(), which orders the
        // write before the read.
        var downloadFile: File? = null
        val future = es.submit(Runnable {
            try {
                // Executor内実行
                val url = URL(originalUrl)
                val connection = url.openConnection() as HttpURLConnection
                // setting
                connection.requestMethod = method
                connection.doOutput = method == "POST"

                // Allow Cookie
                cookie?.let {
                    connection.setRequestProperty("Cookie", it)
                }

                // メソッドに応じて送信
                when (method) {
                    "GET" -> connection.connect()
                    "POST" -> {
                        // POSTパラメータを設定
                        val bos = BufferedOutputStream(connection.outputStream)
                        val writer = OutputStreamWriter(bos, "UTF-8")
                        writer.write(postParameters)
                        writer.flush()
                        writer.close()
                        bos.close()
                    }
                }

                // ステータスコードが 200 の場合のみダウンロードを続ける
                if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                    // ファイル名を取得
                    val contentDisposition = connection.headerFields["Content-Disposition"]?.firstOrNull()
                    // File(...).name keeps only the last path segment, so any directory parts in
                    // the header name are dropped and the file goes straight into cacheDir. Empty,
                    // . and .. fall back to file.dat.
                    val filename = File(getFilename(contentDisposition, "file.dat")).name
                        .takeUnless { it.isEmpty() || it == "." || it == ".." } ?: "file.dat"
                    // ファイルを保存
                    val file = File(context.cacheDir, filename)
                    // FileOutputStream truncates an earlier file of the same name, so a later
                    // download with that name replaces it.
                    connection.inputStream.use { input ->
                        FileOutputStream(file).use { output ->
                            input.copyTo(output)
                        }
                    }
                    // 呼び出し元へ戻す
                    downloadFile = file
                } else {
                    println("ダウンロードに失敗しました: HTTP ${connection.responseCode}")
                }
                connection.disconnect()
            } catch (e: IOException) {
                println("ダウンロードに失敗しました: $e")
            } catch (e: Exception) {
                println("予期しないエラーが発生しました: $e")
            }
        })

        // 完了を待ち、スレッドが終了するようshutdown()する
        try {
            // Blocks the calling thread until the worker finishes; shutdown in finally then lets
            // the executor's thread end.
            future.get()

        } catch (e: Exception) {
            println("ダウンロードに失敗しました: $e")
        } finally {
            es.shutdown()
        }
        // 結果を返す
        return downloadFile
    }

    /**
     * Content-Dispositionヘッダからファイル名を抽出します。
     * @param contentDisposition Content-Dispositionヘッダ値
     * @param defaultFilename デフォルトファイル名
     * @return ファイル名
     */
    @Throws(UnsupportedEncodingException::class)
    private fun getFilename(contentDisposition: String?, defaultFilename:String): String {
        // With filename*=UTF-8''a%20b.txt, the text after the marker splits on the first '' into
        // UTF-8 and a%20b.txt, which decodes to a b.txt; a filename*= value with no '' yields the
        // default. Otherwise the text after filename= is used with its quotes trimmed, so
        // filename="r.pdf" gives r.pdf. A header with neither marker, or no header, gives the
        // default.
        return contentDisposition?.let { header ->
            if (header.substringAfter("filename*=", "").isNotEmpty()) {
                // UTF-8文字化け対応
                val filenameField = header.substringAfter("filename*=").split("''", limit = 2)
                if (filenameField.size == 2) {
                    URLDecoder.decode(filenameField[1], StandardCharsets.UTF_8.name())
                }else{
                    defaultFilename
                }
            }else{
                header.substringAfter("filename=", defaultFilename).trim('"')
            }
        } ?: defaultFilename
    }
}
