/*
 * Shows a WebView inside a FrameLayout as a Flutter platform view and drives it through a method
 * channel that belongs to this one view. The "open" call builds the browser on first use and loads
 * the portal URL, and "back" steps back through its history. WebViewClient callbacks use isPortal
 * to keep main-frame navigation on the portal origin, and they report progress to Dart as
 * "loading", "ready" or "failed". The callbacks share mainNavigationFailed: failNavigation sets
 * it, a portal page start clears it, and onPageFinished reads it. Both dispose and a crashed
 * renderer clear browser, so the next "open" builds a new one.
 */
package com.torvidex.flutter_hbb

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.view.View
import android.webkit.CookieManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout

import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The view id is added after a slash, so each view instance listens on its own channel.
 */
private const val CHANNEL_PREFIX = "biz.mekavion.zhangzhuo/account_view"

private const val PORTAL_HOST = "remote.portal.example"

private const val PORTAL_URL = "https://$PORTAL_HOST/"

internal class ZhangZhuoAccountView(
    context: Context,
    messenger: BinaryMessenger,
    id: Int,
) : PlatformView {
    private val host = FrameLayout(context)

    private val channel = MethodChannel(
        messenger,
        "$CHANNEL_PREFIX/$id",
    )

    /**
     * Stays null until the first "open", and becomes null again after dispose or a renderer crash.
     */
    private var browser: WebView? = null

    /**
     * Stops onPageFinished from sending "ready" for a load that already reported "failed".
     */
    private var mainNavigationFailed = false

    init {
        channel.setMethodCallHandler { call, result ->
            when (call.method) {
                "open" -> {
                    try {
                        // If building or loading the WebView throws, Dart gets an error result and
                        // the app does not crash.
                        getOrCreateBrowser().loadUrl(PORTAL_URL)
                        result.success(null)
                    } catch (_: RuntimeException) {
                        result.error("web_view_unavailable", null, null)
                    }
                }

                "back" -> {
                    val webView = browser
                    // The reply is true only when a history step was actually taken, and it is
                    // false when no browser exists yet.
                    val canGoBack = webView?.canGoBack() == true
                    if (canGoBack && webView != null) {
                        webView.goBack()
                    }
                    result.success(canGoBack)
                }

                else -> result.notImplemented()
            }
        }
    }

    override fun getView(): View = host

    override fun dispose() {
        // The handler is detached first, so no "open" can create a new browser during teardown.
        channel.setMethodCallHandler(null)
        browser?.apply {
            stopLoading()
            host.removeView(this)
            destroy()
        }
        browser = null
    }

    private fun getOrCreateBrowser(): WebView {
        browser?.let { return it }

        val webView = WebView(host.context)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            // A portal page served over https cannot load subresources over plain http.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, false)
        webView.webViewClient = object : WebViewClient() {
            // Main-frame navigations may only go to the portal origin.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                request: WebResourceRequest,
            ): Boolean = request.isForMainFrame && !isPortal(request.url)

            // The legacy overload has no main-frame flag, so it blocks every URL that is not a
            // portal URL.
            @Deprecated("Legacy navigation callback for Android 6 and older")
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String,
            ): Boolean = !isPortal(Uri.parse(url))

            override fun onPageStarted(
                view: WebView,
                url: String,
                favicon: Bitmap?,
            ) {
                // Any page start that is not a portal page is stopped and reported, even if it got
                // past the navigation checks.
                if (!isPortal(Uri.parse(url))) {
                    view.stopLoading()
                    failNavigation()
                    return
                }
                // A new portal load resets the failure flag from any earlier attempt.
                mainNavigationFailed = false
                channel.invokeMethod("loading", null)
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (!mainNavigationFailed && isPortal(Uri.parse(url))) {
                    channel.invokeMethod("ready", null)
                }
            }

            override fun onReceivedError(
                view: WebView,
                request: WebResourceRequest,
                error: WebResourceError,
            ) {
                // Errors on subresources such as images or scripts are ignored; only the document
                // itself counts.
                if (request.isForMainFrame) {
                    failNavigation()
                }
            }

            @Deprecated("Legacy error callback for Android 5")
            override fun onReceivedError(
                view: WebView,
                code: Int,
                description: String,
                failingUrl: String,
            ) {
                // On M and later the request-based overload above handles errors, so this check
                // prevents a second "failed" report.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    failNavigation()
                }
            }

            override fun onReceivedSslError(
                view: WebView,
                handler: SslErrorHandler,
                error: SslError,
            ) {
                // Every certificate error is refused, but "failed" is sent only when the error's
                // URL is on the portal.
                handler.cancel()
                if (isPortal(Uri.parse(error.url))) {
                    failNavigation()
                }
            }

            override fun onReceivedHttpError(
                view: WebView,
                request: WebResourceRequest,
                response: WebResourceResponse,
            ) {
                // For example, a 404 on the main document fails the page, while a 302 (below 400)
                // does not.
                if (request.isForMainFrame && response.statusCode >= 400) {
                    failNavigation()
                }
            }

            override fun onRenderProcessGone(
                view: WebView,
                detail: RenderProcessGoneDetail,
            ): Boolean {
                // Returning true tells WebView the crash was handled, so the app is not killed,
                // and the dead view is dropped.
                host.removeView(view)
                if (browser === view) {
                    browser = null
                }
                view.destroy()
                failNavigation()
                return true
            }
        }
        browser = webView
        host.addView(
            webView,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT,
            ),
        )
        return webView
    }

    // True only for https on the portal host, default port, without user info.
    private fun isPortal(url: Uri): Boolean {
        val port = url.port
        return url.scheme.equals("https", ignoreCase = true) &&
            url.host.equals(PORTAL_HOST, ignoreCase = true) &&
            (port == -1 || port == 443) &&
            url.userInfo == null
    }

    /**
     * Only the latest load is marked as failed; the next portal onPageStarted clears the mark.
     */
    private fun failNavigation() {
        mainNavigationFailed = true
        channel.invokeMethod("failed", null)
    }
}
