/*
 * Decides where a URL opened from the WebView goes and loads the app's own pages. check reduces
 * the URL with extractBaseUrl and compares it with the top pages and the two domains. Top pages
 * show the bundled title page, while .html pages on those domains and every other site go to an
 * external browser. Only other paths on the two domains return true, so they load in the WebView.
 */
package jp.ne.cytemex.ibisWorks.util

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.WebView

/**
 * ページ遷移を行うユーティリティ.
 *
 */
object PageTransitionUtil {
    // region ストレージドメイン取得用
    /**
     * ストレージドメイン（リリース）
     */
    private const val IBIS_STORAGE_DOMAIN_RELEASE = "https://storage.example"
    /**
     * ストレージドメイン（デバッグ）
     */
    private const val IBIS_STORAGE_DOMAIN_DEBUG = "http://192.168.3.55:3002"

    /**
     * アカウントドメイン（リリース）
     */
    private const val IBIS_ACCOUNT_DOMAIN_RELEASE = "https://account.example"
    /**
     * アカウントドメイン（デバッグ）
     */
    private const val IBIS_ACCOUNT_DOMAIN_DEBUG = "http://192.168.3.55:3000"
    // endregion

    /**
     * ストレージドメイン.
     */
    val IBIS_STORAGE_DOMAIN: String = IBIS_STORAGE_DOMAIN_RELEASE
    /**
     * アカウントドメイン.
     */
    val IBIS_ACCOUNT_DOMAIN: String = IBIS_ACCOUNT_DOMAIN_RELEASE

    /**
     * Each domain has three spellings because extractBaseUrl keeps the path as given: no path, a
     * single slash, or /index.html.
     */
    private val SITE_TOP_PAGES = listOf(
        IBIS_STORAGE_DOMAIN + "/index.html",
        IBIS_STORAGE_DOMAIN + '/',
        IBIS_STORAGE_DOMAIN,
        IBIS_ACCOUNT_DOMAIN + "/index.html",
        IBIS_ACCOUNT_DOMAIN + '/',
        IBIS_ACCOUNT_DOMAIN
    )

    private val IBIS_DOMAINS = listOf(IBIS_STORAGE_DOMAIN, IBIS_ACCOUNT_DOMAIN)

    /**
     * ページ遷移を行います.
     * @param webView WebView
     * @param url URL
     * @param context Activityコンテキスト
     */
    fun check(webView: WebView, url: Uri, context: Context): Boolean {
        val baseUrl = extractBaseUrl(url)
        return when {
            SITE_TOP_PAGES.contains(baseUrl) -> {
                // WebViewのトップページ表示
                openTitlePage(webView, context)
                false
            }

            else -> {
                // サイト内処理
                when {
                    // Requiring a slash right after the domain means that a longer host, or a
                    // different port, that starts with the same text counts as another site.
                    IBIS_DOMAINS.any { baseUrl.startsWith("$it/") } -> {
                        return if (baseUrl.endsWith(".html")) {
                            openBrowser(url, context)
                            false
                        } else {
                            true    // 通常処理 URLロード
                        }
                    }
                    else -> {
                        // その他（他サイト）
                        openBrowser(url, context)
                        return false
                    }
                }
            }
        }
    }

    /**
     * URLからコアとなる情報を抽出します.
     * @param url URI
     * @return コア情報
     */
    private fun extractBaseUrl(url: Uri):String {
        // Joins scheme, host, optional port and path, so the query and fragment are dropped. For
        // port 8080 it appends :8080; Uri reports -1 when no port is given, which adds nothing.
        return buildString {
            append("${url.scheme ?: ""}://")
            append(url.host ?: "")
            if (url.port != -1) {
                append(":${url.port}")
            }
            append(url.path ?: "")
        }
    }

    /**
     * インテントを使用して外部ブラウザを開きます.
     *
     * @param url 外部ブラウザで開きたいURL
     * @param context コンテキスト
     */
    fun openBrowser(url: Uri, context: Context) {
        val intent = Intent(Intent.ACTION_VIEW, url)
        // When no app can handle the intent, nothing is started and the URL is silently ignored.
        val componentName = intent.resolveActivity(context.packageManager)

        if (componentName != null) {
            context.startActivity(intent)
        }
    }

    /**
     * WebViewでタイトルページを表示します.
     * @param webView WebView
     * @param context Activityコンテキスト
     */
    fun openTitlePage(webView: WebView, context: Context) {
        val html = context.assets.open("index.html").bufferedReader().use { it.readText() }
        // Using the asset folder as the base URL lets relative links and resources in index.html
        // resolve to other bundled assets.
        webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "UTF-8", null)
    }

    /**
     * WebViewでストレージページを表示します。
     * @param webView WebView
     */
    fun openIbisStorage(webView: WebView) {
        webView.loadUrl("$IBIS_STORAGE_DOMAIN/empty")
    }
}
