package online.lanvavex.app.flows.nextapp

import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.net.http.SslError
import android.os.Message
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

import online.lanvavex.app.app.App
import online.lanvavex.app.service.healthcheck.HealthCheckService
import online.lanvavex.app.service.healthcheck.HealthState
import online.lanvavex.app.utils.debuglog
import online.lanvavex.app.utils.warnToast

internal var nextAppDomain = ""

internal var lastNextAppUrl = ""

internal fun NextAppActivity.initHealthCheck() {
    if (healthCheckService != null) return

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
    webView.settings.allowFileAccessFromFileURLs = true
    webView.settings.allowContentAccess = true
    webView.settings.allowUniversalAccessFromFileURLs = true
    webView.settings.mediaPlaybackRequiresUserGesture = false
    webView.settings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
    val najsi = NextAppJavaScriptInterface(this)
    najsi.setOnCameraRequested { configJsonStr -> launchCamera(configJsonStr) }
    najsi.setOnConnectBleRequested { deviceType, deviceId, commandType, webMessageId ->
        connectBleService(deviceType, deviceId, commandType, webMessageId)
    }
    najsi.setOnSendBleCommandRequested { deviceId, checksum, command, webMessageId ->
        sendBleCommand(deviceId, checksum, command, webMessageId)
    }
    najsi.setOnBleStatusRequested { wirelessService?.hasPermission ?: false }
    webView.addJavascriptInterface(najsi, "bridge")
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
        if (uploadMessage != null) {
            debuglog("uploadMsg null")
            uploadMessage!!.onReceiveValue(null)
            uploadMessage = null
        }
        return try {
            uploadMessage = valueCallback
            val intent = fileChooserParams.createIntent()
            intent?.type = "image/*"
            try {
                startActivityForResult(intent, 125)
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
        requestCameraPermission()
        val requestedResources = request!!.resources!!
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
        callback.invoke(origin, true, false)
    }
}


internal fun NextAppActivity.webClient(activity: NextAppActivity) =
    object : WebViewClient() {
        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            handler.cancel()
        }

        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?) =
            super.shouldOverrideUrlLoading(view, request)

        override fun doUpdateVisitedHistory(view: WebView?, url: String?, isReload: Boolean) {
            super.doUpdateVisitedHistory(view, url, isReload)
            url?.let {
                val parseStrings = it.split("/")
                if (TextUtils.isEmpty(nextAppDomain)) {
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
                            url.startsWith("sms:") -> {
                                val dataPackageName = "com.whatsapp"
                                installTheAppIfNeed(dataPackageName)
                                shareWithWhatsApp(url.replace("sms:", ""))
                            }
                            url.startsWith("mailto:") -> {
                                val intent = Intent(Intent.ACTION_SENDTO, Uri.parse(url))
                                intent.putExtra(Intent.EXTRA_SUBJECT, "")
                                intent.putExtra(Intent.EXTRA_TEXT, "")
                                this@webClient.startActivity(Intent.createChooser(intent, "Send email..."))
                            }
                            url.startsWith("tel:") -> {
                                val `in` = Intent(Intent.ACTION_DIAL, Uri.parse(url))
                                this@webClient.startActivity(`in`)
                                return true
                            }
                            url.startsWith("skype:") -> {
                                val dataPackageName = "com.skype.raider"
                                installTheAppIfNeed(dataPackageName)
                                val intent1 = Intent(Intent.ACTION_VIEW)
                                intent1.setData(Uri.parse(url))
                                this@webClient.startActivity(intent1)
                            }
                            url.startsWith("https://telegram.me") -> {
                                val dataPackageName = "org.telegram.messenger"
                                installTheAppIfNeed(dataPackageName)
                                val intent1 = Intent(Intent.ACTION_VIEW)
                                intent1.setData(Uri.parse(url))
                                this@webClient.startActivity(intent1)
                            }
                            url.startsWith("viber:") -> {
                                val dataPackageName = "com.viber.voip"
                                installTheAppIfNeed(dataPackageName)
                                val intent1 = Intent(Intent.ACTION_VIEW)
                                intent1.setData(Uri.parse(url))
                                this@webClient.startActivity(intent1)
                            }
                            url.startsWith("http:") || url.startsWith("https:") -> {
                                return false
                            }
                            else -> {
                                try {
                                    val i = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                    this@webClient.startActivity(i)
                                } catch (ex: Exception) {
                                }
                                return true
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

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
