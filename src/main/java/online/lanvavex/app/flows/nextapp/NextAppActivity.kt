/*
 * Hosts a web app in two WebViews: an online one that loads the app's pages, and an offline one
 * that shows stored HTML when the health check reports the service offline. Each view gets a
 * JavaScript object named "bridge", through which the page asks for the camera and for BLE
 * connections and commands. Native results go back through App.di.bridgeManager as typed JSON
 * messages. The first URL recorded in history fixes the app's domain. Later URLs are checked
 * against that domain to toggle the header bar, to allow geolocation and media permissions, and to
 * remember the last in-app page. Non-web link schemes are handed to other apps by intent.
 */
package online.lanvavex.app.flows.nextapp

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.Message
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import java.io.ByteArrayOutputStream
import org.json.JSONObject

import online.lanvavex.app.R
import online.lanvavex.app.app.App
import online.lanvavex.app.flows.camera.TakePhotoItem
import online.lanvavex.app.service.data.DataListener
import online.lanvavex.app.service.healthcheck.HealthCheckService
import online.lanvavex.app.service.healthcheck.HealthState
import online.lanvavex.app.service.wireless.WirelessError
import online.lanvavex.app.service.wireless.WirelessService
import online.lanvavex.app.utils.debuglog
import online.lanvavex.app.utils.warnToast

/**
 * Holds the host part of the first URL recorded in history. It is empty until then, and while it
 * is empty isNextAppUrl returns false for every URL.
 */
internal var nextAppDomain = ""

/**
 * Holds the last history URL that was on the app's domain. The header bar's back button reloads
 * this page.
 */
internal var lastNextAppUrl = ""

// Whether the url is on the web app's domain, the one that its first visited page gives
internal fun isNextAppUrl(url: String?) = nextAppDomain.isNotEmpty() && url?.split("/")?.getOrNull(2) == nextAppDomain

// Whether the web view shows the web app's own page: the stored offline page, or one on its domain
internal fun NextAppActivity.showsNextAppPage(webView: WebView) = webView == webViewOffline || isNextAppUrl(webView.url)

/**
 * The null check makes repeated calls harmless: only the first call creates a service.
 */
internal fun NextAppActivity.initHealthCheck() {
    if (healthCheckService != null) return

    // The state callback is posted to the UI thread because it changes view visibility. ONLINE
    // brings back the online view, OFFLINE swaps in the stored page, and any other state leaves
    // the views unchanged.
    healthCheckService = HealthCheckService { state ->
        this@initHealthCheck.runOnUiThread {
            when (state) {
                HealthState.ONLINE -> hideOfflineWebView()
                HealthState.OFFLINE -> showOfflineWebView()
                else -> {}
            }
        }
    }
}

internal fun NextAppActivity.showOfflineWebView() {
    webViewOnline.visibility = View.GONE
    svcUnavailable.visibility = View.GONE
    webViewOffline.visibility = View.VISIBLE
    // This runs after svcUnavailable has been hidden, so the "unavailable" view reappears only
    // when no offline HTML is stored.
    loadOfflineWebView()
}

internal fun NextAppActivity.hideOfflineWebView() {
    webViewOnline.visibility = View.VISIBLE
    webViewOffline.visibility = View.GONE
    svcUnavailable.visibility = View.GONE
}

internal fun NextAppActivity.initOnlineWebView() {
    initWebView(webViewOnline)
    webViewOnline.webViewClient = webClient(this)
    webViewOnline.webChromeClient = webChromeClient()
}

internal fun NextAppActivity.initOfflineWebView() = initWebView(webViewOffline)

internal fun NextAppActivity.loadOfflineWebView() {
    // The stored HTML is Base64-encoded and passed with the "base64" encoding, so characters such
    // as '#' or '%' in it are not read as URL syntax. When offlineHtml is null, the unavailable
    // view is shown in its place.
    App.di.userSettings.offlineHtml?.let {
        val base64 = Base64.encodeToString(it.toByteArray(), Base64.NO_WRAP)
        webViewOffline.loadData(base64, "text/html", "base64")
    } ?: run {
        svcUnavailable.visibility = View.VISIBLE
    }
}

@SuppressLint("SetJavaScriptEnabled")
internal fun NextAppActivity.initWebView(webView: WebView) {
    webView.setBackgroundColor(Color.TRANSPARENT)
    webView.settings.javaScriptEnabled = true
    webView.settings.loadWithOverviewMode = true
    webView.settings.useWideViewPort = true
    webView.settings.domStorageEnabled = true
    webView.settings.databaseEnabled = true
    webView.settings.databasePath = "/data/data/" + webViewOnline.context.packageName + "/databases/"
    webView.settings.blockNetworkLoads = false
    webView.settings.allowFileAccess = true
    webView.settings.allowFileAccessFromFileURLs = false
    webView.settings.allowContentAccess = true
    webView.settings.allowUniversalAccessFromFileURLs = false
    webView.settings.mediaPlaybackRequiresUserGesture = false
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
    // A separate bridge object is made for each WebView. The page reaches it as window.bridge. BLE
    // status reports false until connectBleService or sendBleCommand has created a wireless
    // service.
    val javaScriptInterface = NextAppJavaScriptInterface(this, webView)
    javaScriptInterface.setOnCameraRequested { configJsonStr -> launchCamera(configJsonStr) }
    javaScriptInterface.setOnConnectBleRequested { deviceType, deviceId, commandType, webMessageId ->
        connectBleService(deviceType, deviceId, commandType, webMessageId)
    }
    javaScriptInterface.setOnSendBleCommandRequested { deviceId, checksum, command, webMessageId ->
        sendBleCommand(deviceId, checksum, command, webMessageId)
    }
    javaScriptInterface.setOnBleStatusRequested { wirelessService?.hasPermission ?: false }
    webView.addJavascriptInterface(javaScriptInterface, "bridge")
    // A text zoom of 100 keeps the page's text size fixed whatever the system font scale is. An
    // initial scale of 0 leaves the scale to the WebView's default, which works with the overview
    // and wide-viewport settings above.
    webView.settings.textZoom = 100
    webView.setInitialScale(0)
}

internal fun NextAppActivity.webChromeClient() = object : WebChromeClient() {
    override fun onConsoleMessage(message: String?, lineNumber: Int, sourceID: String?) {
        super.onConsoleMessage(message, lineNumber, sourceID)
    }

    override fun onShowFileChooser(
        webView: WebView?,
        valueCallback: ValueCallback<Array<Uri>>,
        fileChooserParams: FileChooserParams
    ): Boolean {
        debuglog("onShowFileChooser")
        // A chooser request that is still open is answered with null before being replaced, so
        // every callback the WebView handed over gets exactly one answer.
        if (uploadMessage != null) {
            debuglog("uploadMsg null")
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
        }
        return try {
            uploadMessage = valueCallback
            val intent = fileChooserParams.createIntent()
            // Whatever file types the page accepts, the chooser is limited to images.
            intent?.type = "image/*"
            try {
                // Returning true tells the WebView that uploadMessage will be answered later, in
                // onActivityResult under FILE_CHOOSER_REQUEST. On failure the callback is dropped
                // and false is returned, and the WebView then answers the page itself.
                startActivityForResult(intent, NextAppActivity.FILE_CHOOSER_REQUEST)
                true
            } catch (e: ActivityNotFoundException) {
                debuglog("exception startActivityForResult")
                uploadMessage = null
                this@webChromeClient.runOnUiThread { warnToast("Cannot Open File Chooser") }
                false
            }
        } catch (e: ActivityNotFoundException) {
            debuglog("ActivityNotFoundException exception")
            uploadMessage = null
            this@webChromeClient.runOnUiThread { warnToast("Cannot Open File Chooser") }
            false
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Requests from origins off the app's domain are denied outright. For the app's own pages,
        // the runtime CAMERA permission is requested if it is missing. Only the video capture
        // resource is granted; any other resource in the request goes unanswered.
        if (!isNextAppUrl(request!!.origin.toString())) return request.deny()
        requestCameraPermission()
        val requestedResources = request.resources!!
        for (r in requestedResources) {
            if (r == PermissionRequest.RESOURCE_VIDEO_CAPTURE) {
                request.grant(arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE))
            }
        }
    }

    override fun onPermissionRequestCanceled(request: PermissionRequest?) {
        super.onPermissionRequestCanceled(request)
    }

    override fun onGeolocationPermissionsShowPrompt(
        origin: String,
        callback: GeolocationPermissions.Callback
    ) {
        // Location is allowed only for the app's domain, and the final false means the answer is
        // not kept, so the prompt comes back on the next request.
        callback.invoke(origin, isNextAppUrl(origin), false)
    }
}


internal fun NextAppActivity.webClient(activity: NextAppActivity) =
    object : WebViewClient() {
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            // Every TLS certificate error cancels the load; no page is shown over an invalid
            // certificate.
            handler.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
            super.shouldOverrideUrlLoading(view, request)

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            url?.let {
                val parseStrings = it.split("/")
                if (TextUtils.isEmpty(nextAppDomain)) {
                    // The first URL with a host becomes the app domain. After that, any other host
                    // shows the header bar, which offers a way back. A URL on the domain hides the
                    // bar and becomes lastNextAppUrl.
                    if (parseStrings.size > 2 && parseStrings[2] != nextAppDomain) {
                        nextAppDomain = parseStrings[2]
                    }
                } else {
                    if (parseStrings.size > 2 && parseStrings[2] != nextAppDomain) {
                        activity.runOnUiThread {
                            activity.headerBar.visibility = View.VISIBLE
                        }
                    } else {
                        activity.runOnUiThread {
                            activity.headerBar.visibility = View.GONE
                        }
                        lastNextAppUrl = it
                    }
                }
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            url: String?
        ): Boolean {
            if (url != null) {
                if (!TextUtils.isEmpty(url)) {
                    // The intent URI is parsed, marked BROWSABLE, and stripped of its component
                    // and selector, so only apps that declare browsable filters can receive it.
                    // The method returns true on every intent: path, even when parsing throws, so
                    // the WebView never tries to load such a URL itself.
                    if (url.startsWith("intent:")) {
                        try {
                            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                            intent.component = null
                            intent.selector = null
                            if (intent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(intent)
                                return true
                            }
                            // No app handles the intent: use the fallback URL, else the store page
                            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                            if (fallbackUrl != null) {
                                this@webClient.webViewOnline.loadUrl(fallbackUrl)
                                return true
                            }
                            val marketIntent = Intent(Intent.ACTION_VIEW).apply {
                                // The store link is built from the intent's package. When no
                                // package is set, it reads "id=null".
                                data = Uri.parse("market://details?id=" + intent.getPackage())
                            }
                            if (marketIntent.resolveActivity(activity.packageManager) != null) {
                                activity.startActivity(marketIntent)
                            }
                        } catch (e: Exception) {
                        }
                        return true
                    }
                    try {
                        when {
                            // The number is the URL with "sms:" removed: "sms:+15550100" becomes
                            // shareWithWhatsApp("+15550100"), which sends to "smsto:+15550100"
                            // within a fixed messaging package. installTheAppIfNeed runs first, so
                            // the app is either launched or its store page opened.
                            url.startsWith("sms:") -> {
                                val dataPackageName = "com.whatsapp"
                                installTheAppIfNeed(dataPackageName)
                                shareWithWhatsApp(url.replace("sms:", ""))
                                return true
                            }
                            url.startsWith("mailto:") -> {
                                // The empty subject and body extras are sent along with the mailto
                                // URI. The chooser lets the user pick the mail app.
                                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                                intent.putExtra(Intent.EXTRA_TEXT, "")
                                this@webClient.startActivity(Intent.createChooser(intent, "Send email..."))
                                return true
                            }
                            url.startsWith("tel:") -> {
                                // ACTION_DIAL only fills in the dialer, so no call permission is
                                // needed.
                                val intent = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                                this@webClient.startActivity(intent)
                                return true
                            }
                            url.startsWith("skype:") -> {
                                val dataPackageName = "com.skype.raider"
                                installTheAppIfNeed(dataPackageName)
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setData(Uri.parse(url))
                                this@webClient.startActivity(intent)
                                return true
                            }
                            url.startsWith("https://telegram.me") -> {
                                val dataPackageName = "org.telegram.messenger"
                                installTheAppIfNeed(dataPackageName)
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setData(Uri.parse(url))
                                this@webClient.startActivity(intent)
                            }
                            url.startsWith("viber:") -> {
                                val dataPackageName = "com.viber.voip"
                                installTheAppIfNeed(dataPackageName)
                                val intent = Intent(Intent.ACTION_VIEW)
                                intent.setData(Uri.parse(url))
                                this@webClient.startActivity(intent)
                                return true
                            }
                            // Returning false lets the WebView load http and https links itself.
                            // The next-to-last branch also returns true, and the loop sends any
                            // other scheme to whatever app can view it, dropping the link silently
                            // when none can.
                            url.startsWith("http:") || url.startsWith("https:") -> {
                                return false
                            }
                            else -> {
                                try {
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    this@webClient.startActivity(intent)
                                } catch (ex: Exception) {
                                }
                                return true
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // This is reached only when the when-block does not return, including when one
                    // of its branches throws. The URL is then loaded in this view and handled.
                    view.loadUrl(url)
                    return true
                }
            }
            return true
        }

        @SuppressLint("QueryPermissionsNeeded")
        private fun installTheAppIfNeed(packageName: String) {
            val packageManager = this@webClient.baseContext.packageManager
            try {
                packageManager.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES)
                val dataLaunchIntent = this@webClient.baseContext.packageManager.getLaunchIntentForPackage(packageName)
                this@webClient.startActivity(dataLaunchIntent)
            } catch (e: PackageManager.NameNotFoundException) {
                val intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                )
                this@webClient.startActivity(intent)
            }
        }

        private fun shareWithWhatsApp(number: String) {
            try {
                val uri = Uri.parse("smsto:$number")
                val intent = Intent(Intent.ACTION_SENDTO, uri)
                intent.setPackage("com.whatsapp")
                this@webClient.startActivity(Intent.createChooser(intent, ""))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        // This runs for every finished page, not only the first. The splash and spinner are
        // hidden, the online view is shown, and the current push token is sent to the page each
        // time.
        override fun onPageFinished(view: WebView, url: String) {
            this@webClient.stopSpinner()
            this@webClient.webViewOnline.setBackgroundColor(Color.TRANSPARENT)
            this@webClient.webViewOnline.visibility = View.VISIBLE
            this@webClient.imageSplashScreen.visibility = View.GONE
            App.di.messagingDispatch?.let {
                this@webClient.updateFcmId(it.pushToken)
            }
            App.di.mainActivityLaunched = true
        }

        override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
            super.onReceivedError(view, request, error)
        }

        override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
            super.onReceivedHttpError(view, request, errorResponse)
        }

        override fun onTooManyRedirects(view: WebView?, cancelMsg: Message?, continueMsg: Message?) {
            super.onTooManyRedirects(view, cancelMsg, continueMsg)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
        }
    }

/**
 * Shows the web app. Opened as the launcher it shows the splash and a spinner; AppUtils.showUrl
 * opens it again with the page's "url". A VIEW intent's link goes to the page as a deep link.
 */
class NextAppActivity : Activity(), DataListener<TakePhotoItem> {
    /**
     * Each request code is distinct so that onActivityResult and onRequestPermissionsResult can
     * tell the requests apart. FILE_CHOOSER_REQUEST is not private because the chrome client
     * extension above starts the chooser with it.
     */
    companion object {
        const val FILE_CHOOSER_REQUEST = 125
        private const val CAMERA_REQUEST = 126
        private const val CAMERA_PERMISSION_REQUEST = 127
        private const val BLE_PERMISSIONS_REQUEST = 128
    }

    lateinit var webViewOnline: WebView
    lateinit var webViewOffline: WebView
    lateinit var svcUnavailable: View
    lateinit var headerBar: View
    lateinit var imageSplashScreen: View
    private lateinit var spinner: View
    /**
     * These services are created lazily: healthCheckService by initHealthCheck, and
     * wirelessService by the first BLE connect or command.
     */
    var healthCheckService: HealthCheckService? = null
    var wirelessService: WirelessService? = null
    /**
     * Holds the file chooser callback still waiting for an answer. onShowFileChooser sets it, and
     * onActivityResult answers and clears it.
     */
    var uploadMessage: ValueCallback<Array<Uri>>? = null

    // The config of the photo the page asked for, until the camera answers
    private var cameraConfig: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_next_app)
        // The views must be bound before initOnlineWebView and the other init calls, because those
        // read these lateinit fields.
        webViewOnline = findViewById(R.id.webViewOnline)
        webViewOffline = findViewById(R.id.webViewOffline)
        svcUnavailable = findViewById(R.id.svcUnavailable)
        headerBar = findViewById(R.id.headerBar)
        imageSplashScreen = findViewById(R.id.imageSplashScreen)
        spinner = findViewById(R.id.spinner)
        findViewById<View>(R.id.headerBackButton).setOnClickListener { webViewOnline.loadUrl(lastNextAppUrl) }
        initOnlineWebView()
        initOfflineWebView()
        initHealthCheck()
        // The bridge is pointed at the online view before any URL loads, so messages sent during
        // the first page load reach that page.
        App.di.bridgeManager.webView = webViewOnline
        App.di.addCameraPhotosListener(this)
        intent.getStringExtra("url")?.let { webViewOnline.loadUrl(it) }
        onDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        onDeepLink(intent)
    }

    override fun onDestroy() {
        App.di.removeCameraPhotosListener(this)
        // The bridge's view is cleared only while it is still this activity's view, so a view set
        // by another instance stays in place.
        if (App.di.bridgeManager.webView == webViewOnline) {
            App.di.bridgeManager.webView = null
        }
        super.onDestroy()
    }

    private fun onDeepLink(intent: Intent) {
        intent.data?.let { App.di.deepLinkDetected(it.toString()) }
    }

    /**
     * This receives photo items from the listener registered in onCreate and passes each on to the
     * page as a "cameraPhoto" message with the photo and its config.
     */
    override fun onData(data: TakePhotoItem) {
        App.di.bridgeManager.send("cameraPhoto", JSONObject().put("photo", data.photo).put("config", data.config))
    }

    fun launchCamera(configJsonStr: String) {
        // The config is stored before the permission check, so onRequestPermissionsResult can call
        // launchCamera again with it once CAMERA is granted.
        cameraConfig = configJsonStr
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestCameraPermission()
            return
        }
        try {
            // The capture intent is sent without an output URI, so the result carries only the
            // small Bitmap in the "data" extra that onActivityResult reads.
            startActivityForResult(Intent(MediaStore.ACTION_IMAGE_CAPTURE), CAMERA_REQUEST)
        } catch (e: ActivityNotFoundException) {
            cameraConfig = null
            warnToast("Cannot Open Camera")
        }
    }

    fun requestCameraPermission() {
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), CAMERA_PERMISSION_REQUEST)
        }
    }

    fun connectBleService(deviceType: String?, deviceId: String, commandType: String?, webMessageId: String) {
        // The service chosen for deviceType is kept in wirelessService for later commands and
        // status checks. Its permission requests go through this activity under
        // BLE_PERMISSIONS_REQUEST, and the result comes back through permissionGranted.
        val service = App.di.wirelessService(this, deviceType)
        wirelessService = service
        service.onRequestPermissionsRequested = { permissions, _ ->
            requestPermissions(permissions, BLE_PERMISSIONS_REQUEST)
        }
        // A permission error ends the flow with a "bleConnect" message that carries the error.
        // Otherwise the device is connected, and the page gets connectError and result under the
        // same webMessageId.
        service.requestPermissions(commandType) { error ->
            if (error != null) {
                sendBleResult("bleConnect", webMessageId, error, null, null)
                return@requestPermissions
            }
            service.connectToDevice(deviceType.orEmpty(), deviceId) { connectError, result ->
                sendBleResult("bleConnect", webMessageId, connectError, result, null)
            }
        }
    }

    fun sendBleCommand(deviceId: String, checksum: String, command: String, webMessageId: String) {
        // This reuses the service from the last connect. Without one, it creates a default service
        // and keeps it for later calls.
        val service = wirelessService ?: App.di.wirelessService(this).also { wirelessService = it }
        service.sendCommand(deviceId, checksum, command, command) { error, result, response ->
            sendBleResult("bleCommand", webMessageId, error, result, response)
        }
    }

    private fun sendBleResult(type: String, webMessageId: String, error: WirelessError?, result: String?, response: String?) {
        // webMessageId lets the page match each reply to its request. JSONObject.put with a null
        // value removes the key, so a missing error, result or response is left out of the message
        // rather than sent as null.
        val message = JSONObject().put("webMessageId", webMessageId).put("error", error?.description)
        App.di.bridgeManager.send(type, message.put("result", result).put("response", response))
    }

    fun stopSpinner() {
        spinner.visibility = View.GONE
    }

    fun updateFcmId(token: String?) {
        // The token is sent as a "pushToken" message. A null token leaves the "token" key out.
        App.di.bridgeManager.send("pushToken", JSONObject().put("token", token))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FILE_CHOOSER_REQUEST -> {
                // A result that is not OK answers the callback with null. A multi-select result is
                // read from clipData, one URI per item. A single pick comes from data.data. When
                // neither is present, the answer is null.
                val clip = data?.clipData
                val uris = when {
                    resultCode != RESULT_OK -> null
                    clip != null -> Array(clip.itemCount) { clip.getItemAt(it).uri }
                    else -> data?.data?.let { arrayOf(it) }
                }
                uploadMessage?.onReceiveValue(uris)
                uploadMessage = null
            }
            CAMERA_REQUEST -> {
                val photo = data?.extras?.get("data") as? Bitmap
                if (resultCode == RESULT_OK && photo != null) {
                    // The thumbnail is compressed to JPEG at quality 90, Base64-encoded without
                    // line breaks, and dispatched along with the stored config.
                    val jpeg = ByteArrayOutputStream().also { photo.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                    val base64 = Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP)
                    App.di.cameraPhotosDispatcher.dispatch(TakePhotoItem(base64, cameraConfig.orEmpty()))
                }
                // The config is cleared on every camera result, including a cancel, so a stale
                // config cannot be attached to a later photo.
                cameraConfig = null
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array, as when the request is interrupted, counts as denied. The request
        // counts as granted only when every permission in it was granted.
        val granted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        when (requestCode) {
            BLE_PERMISSIONS_REQUEST -> if (granted) wirelessService?.permissionGranted()
            // The camera is relaunched only when a config is waiting. A grant that came from
            // onPermissionRequest, with no config pending, does nothing here.
            CAMERA_PERMISSION_REQUEST -> cameraConfig?.let { if (granted) launchCamera(it) else cameraConfig = null }
        }
    }
}
