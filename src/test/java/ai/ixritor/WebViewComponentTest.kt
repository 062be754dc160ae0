/*
 * Robolectric tests that launch the package's launcher activity, find the WebView it shows and
 * drive that WebView's clients directly. The init block builds a fresh activity for every test,
 * because JUnit makes a new instance per test. The shadow getters then expose the installed
 * WebViewClient, WebChromeClient, download listener and JavaScript interface. Each test calls one
 * of these the way WebView would and checks the side effect. That effect may be an Intent the
 * activity started, a DownloadManager request, a file in Downloads, evaluated JavaScript or a
 * result callback.
 */
package ai.ixritor

import ai.ixritor.ui.CustomWebViewClient
import ai.ixritor.ui.WebAppInterface
import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Message
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class WebViewComponentTest {
    private val activity: Activity
    private val webView: WebView

    init {
        val app = RuntimeEnvironment.getApplication()
        // The activity is found through the manifest's launcher entry rather than by name; the !!
        // fails every test if the package declares none.
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launch.component!!.className) as Class<Activity>
        // setup() drives the activity through create, start and resume, so onCreate's setContent
        // has already run when the WebView is looked up.
        activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        // Requires the WebView to be the first child of the content frame, which holds when it is
        // passed straight to setContentView.
        webView = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as WebView
    }

    /**
     * The getters re-read the shadow on each use, so a test always sees the clients that are
     * installed at that moment.
     */
    private val client get() = shadowOf(webView).webViewClient
    private val chromeClient get() = shadowOf(webView).webChromeClient

    /**
     * Builds a main-frame GET with a user gesture and no headers, so that the URL is the only
     * thing that differs between calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * Consumes the next started activity and gives its data only when it is an ACTION_VIEW Intent;
     * it gives null when nothing was started.
     */
    private fun nextViewedUrl() = shadowOf(activity).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.dataString

    @Test
    fun launchLoadsStartAddressIntoConfiguredWebView() {
        assertEquals(MainActivity.START_URL, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)
        assertTrue(shadowOf(webView).getJavascriptInterface("Android") is WebAppInterface)
        assertTrue(client is CustomWebViewClient)
        assertTrue(chromeClient != null && shadowOf(webView).downloadListener != null)
    }

    @Test
    fun linksOnStartHostStayAndOthersOpenOutside() {
        // false means WebView loads the link itself; this address has the same host and port as
        // START_URL.
        assertEquals(false, client.shouldOverrideUrlLoading(webView, request("http://localhost:8080/docs")))
        assertNull(nextViewedUrl())
        // true means the client took the link and started an ACTION_VIEW for it instead.
        assertEquals(true, client.shouldOverrideUrlLoading(webView, request("https://elsewhere.test/page")))
        assertEquals("https://elsewhere.test/page", nextViewedUrl())
    }

    @Test
    fun imagesAreFetchedOnceThenServedFromCache() {
        val image = byteArrayOf(1, 2, 3, 4)
        var fetches = 0
        // Port 0 makes the system choose a free port on loopback, and the handler counts each
        // fetch that reaches the server.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            fetches++
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, image.size.toLong())
            exchange.responseBody.use { it.write(image) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // Both requests use the same URL, query included, and each must still return all 4
            // bytes.
            repeat(2) {
                val response = client.shouldInterceptRequest(webView, request("$base/logo.png?v=1"))!!
                assertArrayEquals(image, response.data.readBytes())
            }
            // A single fetch for two requests shows that the second answer came from the client's
            // cache.
            assertEquals(1, fetches)
            // null lets WebView load the page itself, so an .html address is not intercepted.
            assertNull(client.shouldInterceptRequest(webView, request("$base/page.html")))
        } finally {
            // Stopping in finally frees the port even when an assertion above fails.
            server.stop(0)
        }
    }

    @Test
    fun blobDownloadIsWrittenToDownloadsUnderPlainName() {
        client.onPageFinished(webView, MainActivity.START_URL)
        // Only the presence of the handleBlobDownload call in the injected script is checked.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("Android.handleBlobDownload"))
        val bytes = "blob contents".toByteArray()
        val android = shadowOf(webView).getJavascriptInterface("Android") as WebAppInterface
        // The name "../notes.txt" must end up as notes.txt directly in Downloads, so the directory
        // parts are dropped.
        android.handleBlobDownload(Base64.getEncoder().encodeToString(bytes), "../notes.txt", "text/plain")
        val saved = File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "notes.txt")
        assertArrayEquals(bytes, saved.readBytes())

        shadowOf(webView).downloadListener.onDownloadStart("blob:http://localhost:8080/f00d", "agent", "attachment; filename=\"notes.txt\"", "text/plain", 13)
        // The blob URL is passed back to the page's own script rather than to DownloadManager. Its
        // slashes appear as \/ inside the JavaScript string, and the file name comes from the
        // Content-Disposition header.
        assertEquals("""handleBlobDownload("blob:http:\/\/localhost:8080\/f00d", "notes.txt")""", shadowOf(webView).lastEvaluatedJavascript)
    }

    @Test
    fun downloadsAreEnqueuedOrOpenedOutside() {
        val listener = shadowOf(webView).downloadListener
        listener.onDownloadStart("http://localhost:8080/get?id=7", "agent", "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val manager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // Reads the id of the first row of an unfiltered query, which is this test's only
        // download.
        val id = manager.query(DownloadManager.Query()).use { it.moveToFirst(); it.getLong(it.getColumnIndex(DownloadManager.COLUMN_ID)) }
        // The outer shadowOf exposes the title and MIME type of the request that was enqueued.
        val enqueued = shadowOf(shadowOf(manager).getRequest(id))
        assertEquals("report.pdf", enqueued.title)
        assertEquals("application/pdf", enqueued.mimeType)
        assertNull(nextViewedUrl())

        // An ftp address with no Content-Disposition is not enqueued; it is handed to another app
        // through ACTION_VIEW.
        listener.onDownloadStart("ftp://files.test/a.zip", "agent", "", "application/zip", 10)
        assertEquals("ftp://files.test/a.zip", nextViewedUrl())
    }

    @Test
    fun fileChooserHandsPickedUriOrNullToPage() {
        val received = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://files/picked.txt")
        // Two rounds run in turn: an accepted pick that carries a Uri, then a cancel that carries
        // no Intent.
        for ((resultCode, data) in listOf(Activity.RESULT_OK to Intent().setData(picked), Activity.RESULT_CANCELED to null)) {
            // true tells WebView that the client kept the callback and will call it.
            assertTrue(chromeClient.onShowFileChooser(webView, ValueCallback { received.add(it) }, null))
            val chooser = shadowOf(activity).nextStartedActivityForResult
            assertEquals(Intent.ACTION_CHOOSER, chooser.intent.action)
            // The result goes through onActivityResult with the chooser's request code, which
            // reaches the launcher callback.
            shadowOf(activity).receiveResult(chooser.intent, resultCode, data)
        }
        assertEquals(listOf(picked), received[0]!!.toList())
        // A cancel reports null to the page, not an empty array.
        assertNull(received[1])
    }

    @Test
    fun popupAddressOpensOutside() {
        val transport = webView.WebViewTransport()
        // The arguments are isDialog false and isUserGesture true. The client must fill the
        // transport with a new WebView and return true.
        assertTrue(chromeClient.onCreateWindow(webView, false, true, Message.obtain(Handler(activity.mainLooper), 0, transport)))
        val popup = transport.webView
        // The popup's client keeps no page for itself: it sends its first address out as
        // ACTION_VIEW.
        assertEquals(true, shadowOf(popup).webViewClient.shouldOverrideUrlLoading(popup, request("https://popup.test/offer")))
        assertEquals("https://popup.test/offer", nextViewedUrl())
    }
}
