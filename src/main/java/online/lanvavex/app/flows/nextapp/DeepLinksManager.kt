/*
 * Forwards a detected deep link URL to the page as a "deepLink" message.
 */
package online.lanvavex.app.flows.nextapp

import online.lanvavex.app.app.App
import org.json.JSONObject

class DeepLinksManager {
    fun onDeepLinkDetected(deepLink: String) {
        App.di.bridgeManager.send("deepLink", JSONObject().put("url", deepLink))
    }
}
