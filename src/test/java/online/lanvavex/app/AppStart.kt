package online.lanvavex.app

import android.content.Intent
import android.view.View
import online.lanvavex.app.flows.nextapp.NextAppActivity
import online.lanvavex.app.service.healthcheck.HealthState
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/**
 * Starts the app in its host, Robolectric, as a phone would: `mvn -B test -Dtest=AppStart`.
 * Robolectric creates App, which loads the config from stubs/remote-config.json; this does the
 * host's part (showing the activities the app opens, the web engine finishing the page) and prints
 * what shows. Its name keeps it out of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        ShadowLog.stream = System.out
        val launcher = Robolectric.buildActivity(NextAppActivity::class.java, Intent(Intent.ACTION_MAIN)).setup().get()
        show("launcher", launcher)
        val activity = openWebApp().get()
        val webView = activity.webViewOnline
        val url = shadowOf(webView).lastLoadedUrl
        println("APP page URL loaded: $url")
        webView.webViewClient.onPageFinished(webView, url)
        show("page loaded", activity)
        idleUntil { activity.healthCheckService?.state != HealthState.UNDEFINED }
        show("health check ${activity.healthCheckService?.state}", activity)
    }

    private fun show(moment: String, activity: NextAppActivity) {
        val views = mapOf(
            "online page" to activity.webViewOnline, "offline page" to activity.webViewOffline,
            "service unavailable" to activity.svcUnavailable, "header bar" to activity.headerBar,
            "splash" to activity.imageSplashScreen, "spinner" to activity.findViewById(R.id.spinner),
        )
        println("APP $moment, showing: " + views.filterValues { it.visibility == View.VISIBLE }.keys.joinToString())
    }
}
