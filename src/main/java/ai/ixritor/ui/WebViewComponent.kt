/*
 * Shows a web page inside Compose through a WebView set up for JavaScript, DOM storage, zoom,
 * popups, file uploads and downloads. The factory builds the view once, and update loads the url
 * and publishes the view through state. Requests whose path ends in an image extension are
 * answered from a file in the app cache directory, or fetched over HttpURLConnection and written
 * there. Ordinary downloads go to DownloadManager. blob: URLs can only be read inside the page, so
 * a script injected after every page load turns them into base64 and passes them to the "Android"
 * interface, which writes them to the public Downloads folder.
 */
package ai.ixritor.ui

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Message
import android.util.Base64
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Calls onCreate once with the new WebView before storing it in state. Because state defaults to a
 * remembered holder, a caller can pass its own holder to reach the view from outside.
 */
@Composable
fun WebViewComponent(
    url: String,
    modifier: Modifier = Modifier,
    onCreate: (WebView) -> Unit = {},
    state : MutableState<WebView?> = remember { mutableStateOf(null) }
) {
    @SuppressLint("SetJavaScriptEnabled")

    val context = LocalContext.current
    // Stays null when the context is not a ComponentActivity, and then the clients' external
    // ACTION_VIEW intents are dropped through the safe calls.
    val activity = context as? ComponentActivity

    // File upload handling
    val filePathCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
    val fileChooserParams = remember { mutableStateOf<WebChromeClient.FileChooserParams?>(null) }

    val fileChooserLauncher = rememberLauncherForActivityResult(
        contract = ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = filePathCallback.value
        // Cleared before the value is delivered, so a later result or a new chooser can never
        // answer this callback a second time.
        filePathCallback.value = null

        if (callback == null) return@rememberLauncherForActivityResult

        // Only the single returned URI is passed on. A missing URI or any non-OK result sends
        // null, which the WebView treats as a cancelled upload.
        if (result.resultCode == android.app.Activity.RESULT_OK) {
            val uri = result.data?.data
            callback.onReceiveValue(if (uri != null) arrayOf(uri) else null)
        } else {
            callback.onReceiveValue(null)
        }
    }

    // Custom WebChromeClient for popup windows and file uploads
    val customWebChromeClient = remember {
        // remember keeps one client across recompositions, so the callback state it captures stays
        // the same.
        object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?
            ): Boolean {
                // The popup gets a new WebView that is never added to the layout. Its
                // TempWebViewClient sends the popup's first navigation to an outside app, and
                // sendToTarget hands the new view back to the opener only after the transport
                // holds it.
                val webViewTransport = resultMsg?.obj as? WebView.WebViewTransport
                val tempWebView = WebView(context).apply {
                    settings.javaScriptEnabled = true
                    webViewClient = TempWebViewClient(activity)
                }
                webViewTransport?.webView = tempWebView
                resultMsg?.sendToTarget()
                return true
            }

            override fun onShowFileChooser(
                webView: WebView?,
                newFilePathCallback: ValueCallback<Array<Uri>>?,
                newFileChooserParams: FileChooserParams?
            ): Boolean {
                // An earlier chooser that was never answered is cancelled with null before its
                // callback is replaced.
                filePathCallback.value?.onReceiveValue(null)
                filePathCallback.value = newFilePathCallback
                fileChooserParams.value = newFileChooserParams

                val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
                    addCategory(Intent.CATEGORY_OPENABLE)
                    type = "*/*"
                }

                fileChooserLauncher.launch(Intent.createChooser(intent, "Select File"))
                // Returning true claims the request, so the WebView waits for the launcher result
                // to answer the callback.
                return true
            }
        }
    }

    // The factory runs once. update runs after it and again on recomposition, so the first load
    // and every reload both go through loadUrl there.
    AndroidView(
        factory = { viewContext ->
            WebView(viewContext).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )

                settings.apply {

                    javaScriptEnabled = true
                    domStorageEnabled = true
                    loadWithOverviewMode = true
                    useWideViewPort = true
                    setSupportZoom(true)
                    builtInZoomControls = true
                    displayZoomControls = false

                    // Enable file and content access
                    allowFileAccess = true
                    allowContentAccess = true

                    // Enable new window/popup support
                    setSupportMultipleWindows(true)
                    javaScriptCanOpenWindowsAutomatically = true

                    // Image loading settings
                    loadsImagesAutomatically = true
                    blockNetworkImage = false

                    // Cache settings
                    cacheMode = android.webkit.WebSettings.LOAD_DEFAULT
                }

                // Add JavaScript interface for blob downloads
                addJavascriptInterface(WebAppInterface(viewContext), "Android")

                // Set WebViewClient
                webViewClient = CustomWebViewClient(viewContext, activity, url)

                // Set custom WebChromeClient
                webChromeClient = customWebChromeClient

                // Set download listener
                setDownloadListener { downloadUrl, userAgent, contentDisposition, mimeType, contentLength ->
                    handleDownload(viewContext, this, downloadUrl, userAgent, contentDisposition, mimeType, contentLength)
                }

                // onCreate sees the fully configured view before state is set.
                onCreate(this)
                state.value = this
            }
        },
        modifier = modifier,
        update = { view ->
            view.loadUrl(url)
            state.value = view
        }
    )
}

// Function to inject JavaScript for blob downloads
private fun injectBlobDownloadHandler(webView: WebView?) {
    // Wraps document.createElement, so that setting a blob: href on a new anchor starts a download
    // instead of setting the attribute, and adds a click listener for blob: links.
    // handleBlobDownload reads the blob as a data URL and keeps only the part after the comma, the
    // base64 payload. handleDownload also calls this function by its global name.
    webView?.evaluateJavascript("""
        // Override the default download behavior for blob URLs
        const originalCreateElement = document.createElement;
        document.createElement = function(tagName) {
            const element = originalCreateElement.call(document, tagName);
            if (tagName.toLowerCase() === 'a') {
                const originalSetAttribute = element.setAttribute;
                element.setAttribute = function(name, value) {
                    if (name === 'href' && value && value.startsWith('blob:')) {
                        // Handle blob URL download
                        handleBlobDownload(value, element.download || 'download');
                        return;
                    }
                    return originalSetAttribute.call(this, name, value);
                };
            }
            return element;
        };
        
        // Override click events for blob URLs
        document.addEventListener('click', function(e) {
            const target = e.target;
            if (target.tagName === 'A' && target.href && target.href.startsWith('blob:')) {
                e.preventDefault();
                handleBlobDownload(target.href, target.download || 'download');
            }
        });
        
        // Function to handle blob downloads
        function handleBlobDownload(blobUrl, filename) {
            fetch(blobUrl)
                .then(response => response.blob())
                .then(blob => {
                    // Convert blob to base64
                    const reader = new FileReader();
                    reader.onload = function() {
                        const base64 = reader.result.split(',')[1];
                        const mimeType = blob.type || 'application/octet-stream';
                        Android.handleBlobDownload(base64, filename, mimeType);
                    };
                    reader.readAsDataURL(blob);
                })
                .catch(error => {
                    console.error('Error handling blob download:', error);
                });
        }
    """.trimIndent(), null)
}

// Image interception and caching for WebView
private fun interceptImageRequest(context: Context, request: WebResourceRequest): WebResourceResponse? {
    // Returning null lets the WebView load the resource itself.
    val url = request.url?.toString() ?: return null
    if (!isImageUrl(url)) return null

    return try {
        val cacheFile = getImageCacheFile(context, url)
        // A zero-length file counts as missing, so an empty cache file is fetched again.
        if (cacheFile.exists() && cacheFile.length() > 0L) {
            val mime = guessMimeTypeFromUrl(url) ?: "image/*"
            WebResourceResponse(mime, "utf-8", HttpURLConnection.HTTP_OK, "OK", corsHeaders(), FileInputStream(cacheFile))
        } else {
            fetchAndCacheImage(url, cacheFile)
        }
    } catch (e: Exception) {
        // Any failure falls back to the WebView's own loading.
        null
    }
}

private fun isImageUrl(url: String): Boolean {
    // The query and fragment are dropped first. For example, "/img/a.PNG?v=2#top" becomes
    // "/img/a.png" and matches, while "/img?f=a.png" does not.
    val cleaned = url.substringBefore('#').substringBefore('?').lowercase()
    return cleaned.endsWith(".png") || cleaned.endsWith(".jpg") || cleaned.endsWith(".jpeg") ||
            cleaned.endsWith(".gif") || cleaned.endsWith(".webp") || cleaned.endsWith(".bmp") ||
            cleaned.endsWith(".svg")
}

private fun getImageCacheFile(context: Context, url: String): File {
    // Created on first use under the app cache directory, which the system may clear.
    val dir = File(context.cacheDir, "webview_image_cache").apply { if (!exists()) mkdirs() }
    val fileName = urlToSafeName(url)
    return File(dir, fileName)
}

private fun urlToSafeName(url: String): String {
    // String.hashCode gives 32 bits, and toUInt makes the value non-negative, so the hex string is
    // at most 8 digits. URLs with equal hash codes map to the same file.
    val hash = url.hashCode().toUInt().toString(16)
    // Callers only pass URLs that isImageUrl accepted, so this is the image extension as written.
    // For example, "/p/b.JPG?x=1" gives "JPG" and the name "img_<hex>.JPG".
    val ext = url.substringBefore('#').substringBefore('?').substringAfterLast('.', missingDelimiterValue = "img")
    return "img_${hash}.$ext"
}

private fun guessMimeTypeFromUrl(url: String): String? {
    val ext = url.substringBefore('#').substringBefore('?').substringAfterLast('.', "")
    if (ext.isNotEmpty()) {
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
        if (mime != null) return mime
    }
    // Used when MimeTypeMap has no mapping for the extension.
    if (url.contains(".svg", ignoreCase = true)) return "image/svg+xml"
    return null
}

private fun fetchAndCacheImage(urlString: String, cacheFile: File): WebResourceResponse? {
    var conn: HttpURLConnection? = null
    return try {
        // Uses a 10 s connect timeout and a 15 s read timeout. These bound how long the page waits
        // for this image.
        conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            instanceFollowRedirects = true
            connectTimeout = 10000
            readTimeout = 15000
            setRequestProperty("Accept", "image/avif,image/webp,image/apng,image/*,*/*;q=0.8")
        }
        // Any non-200 status returns null, so the WebView makes the request itself and nothing is
        // cached.
        if (conn.responseCode != HttpURLConnection.HTTP_OK) return null
        // The whole body is read into memory, so the same bytes can both be cached and be served.
        val bytes = conn.inputStream.use { it.readBytes() }
        // A failed cache write still serves the downloaded image
        try {
            cacheFile.outputStream().use { it.write(bytes) }
        } catch (_: Exception) {
        }
        // Drops parameters, so "image/png; charset=x" becomes "image/png". With no Content-Type
        // header, the MIME type is guessed from the extension.
        val contentType = conn.contentType?.substringBefore(';')
        val mime = contentType ?: guessMimeTypeFromUrl(urlString) ?: "image/*"
        WebResourceResponse(mime, "utf-8", HttpURLConnection.HTTP_OK, "OK", corsHeaders(), ByteArrayInputStream(bytes))
    } catch (_: Exception) {
        null
    } finally {
        // The response is served from the byte copy, so the connection can be closed before the
        // WebView reads it.
        try { conn?.disconnect() } catch (_: Exception) {}
    }
}

/**
 * Added to every image this file serves, so pages from any origin can read the image, for example
 * from fetch or a canvas.
 */
private fun corsHeaders(): Map<String, String> = mapOf(
    "Access-Control-Allow-Origin" to "*",
    "Access-Control-Allow-Methods" to "GET, HEAD, OPTIONS",
    "Access-Control-Allow-Headers" to "*",
    "Access-Control-Expose-Headers" to "*",
    "Cross-Origin-Resource-Policy" to "cross-origin"
)

// Function to handle downloads
private fun handleDownload(
    context: Context,
    webView: WebView?,
    url: String,
    userAgent: String,
    contentDisposition: String,
    mimetype: String,
    contentLength: Long
) {
    try {
        // Check if it's a blob URL
        if (url.startsWith("blob:")) {
            // A blob URL only resolves inside the page: the script injected on page load fetches it for the JavaScript interface
            webView?.evaluateJavascript("handleBlobDownload(${JSONObject.quote(url)}, ${JSONObject.quote(extractFilename(contentDisposition, url))})", null)
            // Returning here keeps the blob: URL away from DownloadManager, which cannot resolve
            // it.
            return
        }
        
        // Create download request
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            // Set MIME type and other parameters
            setMimeType(mimetype)
            // The same name serves as the notification title and the file name in Downloads.
            val filename = extractFilename(contentDisposition, url)
            setTitle(filename)
            setDescription("Downloading file...")
            // The notification stays visible after the download completes.
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            
            // Set destination directory
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Both branches save to the public Downloads directory under the extracted name.
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            } else {
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename)
            }
        }
        
        // Enqueue the download
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The returned download id is not kept. Progress shows only in the notification.
        downloadManager.enqueue(request)
        
    } catch (e: Exception) {
        // Fall back to opening the URL externally
        try {
            // Any failure in building or enqueuing the request hands the URL to another app.
            // FLAG_ACTIVITY_NEW_TASK is needed because the context may not be an activity.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}

// Helper function to extract filename from content disposition or URL
private fun extractFilename(contentDisposition: String, url: String): String {
    // Try to extract filename from Content-Disposition header
    val filenameRegex = "filename=\"?([^\"]+)\"?".toRegex()
    // Takes the first filename= value, with or without quotes. For example, `attachment;
    // filename="report.pdf"` gives "report.pdf". The filename*= form does not match.
    val matchResult = filenameRegex.find(contentDisposition)
    if (matchResult != null) {
        val headerFilename = baseFileName(matchResult.groupValues[1])
        if (headerFilename.isNotEmpty()) {
            return headerFilename
        }
    }
    
    // Fallback to extracting from URL
    val urlFilename = baseFileName(url.substringAfterLast("/").substringBefore("?"))
    // substringAfterLast returns the whole URL when it contains no slash, and that case is
    // rejected. For example, "/files/a.zip?x=1" gives "a.zip".
    if (urlFilename.isNotEmpty() && urlFilename != url) {
        return urlFilename
    }
    
    // Default filename
    return "download_${System.currentTimeMillis()}"
}

// Keeps only the last path segment of a name so it stays a plain file name
private fun baseFileName(name: String): String {
    // Removes both slash styles and trims spaces. For example, "../../x.txt" gives "x.txt", and a
    // bare ".." gives "", which callers replace with their fallback.
    val base = name.substringAfterLast('/').substringAfterLast('\\').trim()
    return if (base == "." || base == "..") "" else base
}

// Keeps links on the start address's host in the WebView, caches images and prepares blob downloads
class CustomWebViewClient(
    private val context: Context,
    private val activity: ComponentActivity?,
    private val url: String
) : WebViewClient() {
    /**
     * The WebView calls this off the UI thread, which is why interceptImageRequest can block on a
     * network fetch here.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return request?.let { interceptImageRequest(context, it) } ?: super.shouldInterceptRequest(view, request)
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Runs after every finished page, because each new document loses the script that was
        // injected before.
        injectBlobDownloadHandler(view)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val link = request?.url ?: return false
        // Same host, so returning false lets the WebView load the link itself. Subdomains count as
        // different hosts.
        if (link.host == Uri.parse(url).host) return false
        // Other hosts open in an outside app. With no activity the link is dropped, because true
        // is still returned.
        activity?.startActivity(Intent(Intent.ACTION_VIEW, link))
        return true
    }
}

// Client of the hidden popup WebView: the popup's address opens outside
class TempWebViewClient(private val activity: ComponentActivity?) : WebViewClient() {
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // Every navigation of the popup is sent outside, and returning true means the popup itself
        // never loads anything.
        request?.url?.let { activity?.startActivity(Intent(Intent.ACTION_VIEW, it)) }
        return true
    }
}

// The "Android" object the injected blob download script calls
class WebAppInterface(context: Context) {
    @JavascriptInterface
    fun handleBlobDownload(base64: String, filename: String, mimeType: String) {
        val bytes = Base64.decode(base64, Base64.DEFAULT)
        // Writes straight to the public Downloads directory, creating it if it is absent.
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).apply { mkdirs() }
        // Keeping only the base name keeps the file inside Downloads, with "download" used when
        // the name comes out empty. A file already there under the same name is overwritten.
        File(downloads, baseFileName(filename).ifEmpty { "download" }).writeBytes(bytes)
    }
}
