/*
 * Drives the account platform view through its channel, "<type>/3", and through the WebViewClient
 * that the view puts on its WebView. reports() lists, in order, the method names the view sends to
 * Dart on that channel. Every test calls open first, because the browser and its client exist only
 * after that call.
 */
package com.torvidex.flutter_hbb

import android.net.Uri
import android.net.http.SslCertificate
import android.net.http.SslError
import android.webkit.RenderProcessGoneDetail
import android.webkit.SslErrorHandler
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import io.flutter.plugin.platform.PlatformView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The address open loads; lastLoadedUrl and the page callbacks are compared against it.
 */
private const val PORTAL = "https://remote.portal.example/"

@RunWith(RobolectricTestRunner::class)
class AccountViewTest {
    private lateinit var activity: MainActivity
    private lateinit var view: PlatformView

    @Before
    fun start() {
        activity = startApp()
        // The id 3 given here becomes the suffix of the channel name that call and reports use.
        view = activity.flutterEngine!!.platformViewsController.create(ACCOUNT_VIEW_TYPE, 3)
    }

    private fun call(method: String) = activity.dart.call("$ACCOUNT_VIEW_TYPE/3", method).await()

    private val host get() = view.getView() as FrameLayout

    /**
     * open must answer null; the browser is then the host's first child, and its client is the one
     * Robolectric recorded on it.
     */
    private fun open(): Pair<WebView, WebViewClient> {
        assertNull(call("open").value)
        val browser = host.getChildAt(0) as WebView
        return browser to shadowOf(browser).webViewClient
    }

    /**
     * sentToDart holds channel and message pairs, so other channels' traffic is filtered out.
     */
    private fun reports() = activity.dart.sentToDart
        .filter { it.first == "$ACCOUNT_VIEW_TYPE/3" }
        .map { it.second.method }

    /**
     * mainFrame decides whether an error counts against the page, as
     * mainFrameErrorsFailThePageAndSubresourceErrorsDoNot shows.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private fun response(status: Int) = WebResourceResponse("text/html", "utf-8", status, "Status", null, null)

    @Test
    fun openLoadsThePortalAndBackStepsThroughHistory() {
        // With no browser yet, back answers false rather than failing.
        assertEquals(false, call("back").value)
        val (browser, _) = open()

        assertEquals(PORTAL, shadowOf(browser).lastLoadedUrl)
        assertEquals(false, call("back").value)
        // Once the browser can go back, back answers true and calls goBack exactly once.
        shadowOf(browser).setCanGoBack(true)
        assertEquals(true, call("back").value)
        assertEquals(1, shadowOf(browser).goBackInvocations)
        // A second open reuses the host, so it still holds one child.
        open()
        assertEquals(1, host.childCount)
    }

    @Test
    fun pageStartsAndFinishesReportLoadingReadyOrFailed() {
        val (browser, client) = open()
        client.onPageStarted(browser, PORTAL, null)
        client.onPageFinished(browser, PORTAL)
        assertEquals(listOf("loading", "ready"), reports())

        // A page that starts on another host makes the next finish report failed instead of ready.
        client.onPageStarted(browser, "https://elsewhere.example/", null)
        client.onPageFinished(browser, PORTAL)
        assertEquals(listOf("loading", "ready", "failed"), reports())
    }

    @Test
    fun mainFrameErrorsFailThePageAndSubresourceErrorsDoNot() {
        val (browser, client) = open()
        val error = object : WebResourceError() {
            override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
            override fun getDescription() = "lookup"
        }
        // Errors on subresources, including an HTTP 404, report nothing.
        client.onReceivedError(browser, request("$PORTAL/logo.png", mainFrame = false), error)
        client.onReceivedHttpError(browser, request("$PORTAL/logo.png", mainFrame = false), response(404))
        assertEquals(emptyList<String>(), reports())

        client.onReceivedError(browser, request(PORTAL), error)
        client.onReceivedHttpError(browser, request(PORTAL), response(400))
        assertEquals(listOf("failed", "failed"), reports())
        // After a main-frame failure, finishing the page adds no ready report.
        client.onPageFinished(browser, PORTAL)
        assertEquals(listOf("failed", "failed"), reports())
    }

    @Test
    fun certificateErrorsAreRefusedAndReportedOnlyOnThePortal() {
        val (browser, client) = open()
        var cancelled = 0
        val handler = object : SslErrorHandler() {
            override fun cancel() {
                cancelled++
            }
        }
        // Both errors are cancelled (cancelled reaches 2), but only the one for the portal address
        // is reported.
        client.onReceivedSslError(browser, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, "https://cdn.example/"))
        assertEquals(emptyList<String>(), reports())
        client.onReceivedSslError(browser, handler, SslError(SslError.SSL_UNTRUSTED, null as SslCertificate?, PORTAL))
        assertEquals(listOf("failed"), reports())
        assertEquals(2, cancelled)
    }

    @Test
    fun mainFrameNavigationStaysOnThePortal() {
        val (browser, client) = open()
        // false lets the WebView load the URL. Same-origin main-frame pages and any subframe stay
        // in; a different host, scheme, port or user-info part is overridden with true.
        assertFalse(client.shouldOverrideUrlLoading(browser, request("${PORTAL}account")))
        assertFalse(client.shouldOverrideUrlLoading(browser, request("https://cdn.example/frame", mainFrame = false)))
        listOf(
            "https://elsewhere.example/",
            "http://remote.portal.example/",
            "https://remote.portal.example:8443/",
            "https://user@remote.portal.example/",
        ).forEach { assertTrue(it, client.shouldOverrideUrlLoading(browser, request(it))) }
    }

    @Test
    fun aCrashedRendererOrDisposeDropsTheBrowser() {
        val (crashed, client) = open()
        val detail = object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        }
        // Returning true tells the WebView the crash was handled; the browser is destroyed and
        // removed from the host.
        assertTrue(client.onRenderProcessGone(crashed, detail))
        assertEquals(listOf("failed"), reports())
        assertEquals(0, host.childCount)
        assertTrue(shadowOf(crashed).wasDestroyCalled())

        val (browser, _) = open()
        assertNotSame(crashed, browser)
        // After dispose, the view's channel is no longer handled, so open answers notImplemented.
        view.dispose()
        assertTrue(shadowOf(browser).wasDestroyCalled())
        assertEquals(0, host.childCount)
        assertTrue(call("open").notImplemented)
    }
}
