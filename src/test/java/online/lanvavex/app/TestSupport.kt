package online.lanvavex.app

import android.os.Looper
import java.time.Duration
import online.lanvavex.app.flows.nextapp.NextAppActivity
import online.lanvavex.app.flows.nextapp.NextAppJavaScriptInterface
import online.lanvavex.app.flows.nextapp.nextAppDomain
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper, its clock moving on, until the condition holds (5 s at most, unless told). */
fun idleUntil(seconds: Long = 5, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + seconds * 1000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "condition not met in time" }
        Thread.sleep(10)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
    }
}

/**
 * Lets the app's init complete, then creates the activity that it opens, as a phone would, in a
 * process that has visited no page yet. The web engine's part, recording the page's visit, is done
 * here.
 */
fun openWebApp(): ActivityController<NextAppActivity> {
    nextAppDomain = ""
    idle()
    val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
    return Robolectric.buildActivity(NextAppActivity::class.java, intent).setup().also {
        val webView = it.get().webViewOnline
        shadowOf(webView).webViewClient.doUpdateVisitedHistory(webView, webView.url, false)
    }
}

val NextAppActivity.bridge get() = shadowOf(webViewOnline).getJavascriptInterface("bridge") as NextAppJavaScriptInterface

/** The last message the app sent to the page. */
fun NextAppActivity.lastPageMessage(): JSONObject {
    idle()
    val script = shadowOf(webViewOnline).lastEvaluatedJavascript
    return JSONObject(script.removePrefix("window.onAppMessage(").removeSuffix(")"))
}
