package online.lanvavex.app.flows.nextapp

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import org.json.JSONObject

/**
 * The one way the app sends a message to the page: window.onAppMessage(message), where message is
 * a JSON object whose "type" names it. It runs on the UI thread.
 */
class BridgeManager {
    /**
     * The online WebView of the live NextAppActivity; messages are dropped while there is none, or
     * while it shows a page off the web app's domain.
     */
    var webView: WebView? = null

    fun send(type: String, message: JSONObject) {
        message.put("type", type)
        Handler(Looper.getMainLooper()).post {
            webView?.takeIf { isNextAppUrl(it.url) }?.evaluateJavascript("window.onAppMessage($message)", null)
        }
    }
}
