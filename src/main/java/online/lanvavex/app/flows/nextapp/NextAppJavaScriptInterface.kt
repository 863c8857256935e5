package online.lanvavex.app.flows.nextapp

import android.webkit.JavascriptInterface
import android.webkit.WebView
import online.lanvavex.app.app.App

/**
 * Added to the WebViews as window.bridge. The page calls these on a background thread; each call
 * that does work runs it on the UI thread, and only while the web view shows the web app's own page.
 */
class NextAppJavaScriptInterface(private val activity: NextAppActivity, private val webView: WebView) {
    private var onCameraRequested: ((configJsonStr: String) -> Unit)? = null
    private var onConnectBleRequested: ((deviceType: String?, deviceId: String, commandType: String?, webMessageId: String) -> Unit)? = null
    private var onSendBleCommandRequested: ((deviceId: String, checksum: String, command: String, webMessageId: String) -> Unit)? = null
    private var onBleStatusRequested: (() -> Boolean)? = null

    fun setOnCameraRequested(listener: (configJsonStr: String) -> Unit) {
        onCameraRequested = listener
    }

    fun setOnConnectBleRequested(listener: (deviceType: String?, deviceId: String, commandType: String?, webMessageId: String) -> Unit) {
        onConnectBleRequested = listener
    }

    fun setOnSendBleCommandRequested(listener: (deviceId: String, checksum: String, command: String, webMessageId: String) -> Unit) {
        onSendBleCommandRequested = listener
    }

    fun setOnBleStatusRequested(listener: () -> Boolean) {
        onBleStatusRequested = listener
    }

    @JavascriptInterface
    fun takePhoto(configJson: String) = onUiThread { onCameraRequested?.invoke(configJson) }

    @JavascriptInterface
    fun bleConnect(deviceType: String?, deviceId: String, commandType: String?, webMessageId: String) =
        onUiThread { onConnectBleRequested?.invoke(deviceType, deviceId, commandType, webMessageId) }

    @JavascriptInterface
    fun bleSendCommand(deviceId: String, checksum: String, command: String, webMessageId: String) =
        onUiThread { onSendBleCommandRequested?.invoke(deviceId, checksum, command, webMessageId) }

    /** Whether the app holds the Bluetooth permissions. */
    @JavascriptInterface
    fun bleStatus(): Boolean = onBleStatusRequested?.invoke() ?: false

    @JavascriptInterface
    fun webAppInitialized() = onUiThread { App.di.webAppInitialized() }

    @JavascriptInterface
    fun analyticsEvent(event: String) = onUiThread { App.di.analyticsEvent(event) }

    @JavascriptInterface
    fun analyticsSetUserId(userId: String) = onUiThread { App.di.analyticsSetUserId(userId) }

    /** Stores the page shown while the health check finds the service offline. */
    @JavascriptInterface
    fun setOfflineHtml(html: String) = onUiThread { App.di.userSettings.offlineHtml = html }

    private fun onUiThread(action: () -> Unit) = activity.runOnUiThread { if (activity.showsNextAppPage(webView)) action() }
}
